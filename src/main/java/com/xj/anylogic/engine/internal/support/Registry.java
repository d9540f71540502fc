package com.xj.anylogic.engine.internal.support;

import java.util.HashMap;

/**
 * A keyed store of values of one type (for example cached image buffers).
 *
 * @param <T> type of the stored values
 */
public final class Registry<T> extends HashMap<Object, T> {

	private static final long serialVersionUID = -2360547001419232651L;

	/**
	 * Creates an empty registry.
	 */
	public Registry() {
	}

}
