package com.xj.anylogic.engine.internal.support;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A keyed store of values, safe for use from several threads.
 */
public final class Registry<T> extends ConcurrentHashMap<String, T> {

	private static final long serialVersionUID = 1L;
}
