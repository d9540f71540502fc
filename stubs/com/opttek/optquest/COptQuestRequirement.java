/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

/**
 * A bounded output of the model: a solution is feasible only if the value reported for each
 * requirement lies within its bounds (both infinite by default).
 */
public class COptQuestRequirement {
	private volatile double lowerBound = Double.NEGATIVE_INFINITY;
	private volatile double upperBound = Double.POSITIVE_INFINITY;

	/** Creates a requirement without bounds. */
	public COptQuestRequirement() {
	}

	/** Sets the lowest acceptable value (negative infinity for none). */
	public void SetLowerBound(double bound) {
		lowerBound = bound;
	}

	/** Sets the highest acceptable value (positive infinity for none). */
	public void SetUpperBound(double bound) {
		upperBound = bound;
	}

	/** Whether the value lies within the bounds; a value never reported (NaN) does not. */
	boolean accepts(double value) {
		return value >= lowerBound && value <= upperBound;
	}
}
