package com.xj.anylogic.engine.internal.support;

/**
 * The parts of a described element that {@link ArgumentNames} can select.
 */
public enum ParamKind {
	/** The element's name. */
	NAME,
	/** The element's argument names. */
	ARGUMENTS
}
