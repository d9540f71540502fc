package com.xj.anylogic.engine.internal.support;

/**
 * The parts that describe an element annotated with {@link ArgumentNames}.
 */
public enum ParamKind {
	/** The element's name. */
	NAME,
	/** The element's argument names. */
	ARGUMENTS
}
