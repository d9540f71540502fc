/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

/**
 * An error reported by the optimizer: a number and a description.
 */
public class COptQuestException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Invalid argument, for example an unknown variable or a null solution. */
	static final int INVALID_ARGUMENT = -1;
	/** The problem is not set up completely, for example a variable without bounds. */
	static final int INVALID_SETUP = -2;
	/** A constraint equation cannot be read. */
	static final int INVALID_EQUATION = -3;

	private final int errorNumber;

	/**
	 * @param errorNumber the error number
	 * @param description the text describing the error
	 */
	public COptQuestException(int errorNumber, String description) {
		super(description);
		this.errorNumber = errorNumber;
	}

	/** Returns the text describing the error. */
	public String Description() {
		return getMessage();
	}

	/** Returns the error number. */
	public int ErrorNumber() {
		return errorNumber;
	}
}
