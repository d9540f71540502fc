/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

import java.util.Random;

/**
 * A decision variable: a value between a lower and an upper bound, either continuous (step 0,
 * the default) or taking the values lower bound + k * step only.
 */
public class COptQuestVariable {
	private String name;
	private double lowerBound = Double.NaN;
	private double upperBound = Double.NaN;
	private double stepSize;

	/** Creates a continuous variable; its bounds must be set before the search starts. */
	public COptQuestVariable() {
	}

	/** Sets the name by which constraint equations refer to this variable. */
	public void SetName(String name) {
		this.name = name;
	}

	/** Sets the lower bound. */
	public void SetLowerBound(double bound) throws COptQuestException {
		lowerBound = checkFinite(bound);
	}

	/** Sets the upper bound. */
	public void SetUpperBound(double bound) throws COptQuestException {
		upperBound = checkFinite(bound);
	}

	/** Sets the minimum increment of change; 0 makes the variable continuous. */
	public void SetStepSize(double stepSize) throws COptQuestException {
		if (!(stepSize >= 0) || Double.isInfinite(stepSize)) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Invalid step size: " + stepSize);
		}
		this.stepSize = stepSize;
	}

	private static double checkFinite(double bound) throws COptQuestException {
		if (Double.isNaN(bound) || Double.isInfinite(bound)) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Invalid bound: " + bound);
		}
		return bound;
	}

	String getName() {
		return name;
	}

	/** Throws unless both bounds are set and the lower one is not above the upper one. */
	void validate() throws COptQuestException {
		if (!(lowerBound <= upperBound)) {
			throw new COptQuestException(COptQuestException.INVALID_SETUP,
					"Variable " + name + " has no valid bounds: " + lowerBound + " .. " + upperBound);
		}
	}

	/** Number of values of a discrete variable, or -1 for a continuous one. */
	long count() {
		return stepSize > 0 ? (long) Math.floor((upperBound - lowerBound) / stepSize + 1e-9) + 1 : -1;
	}

	/** The k-th value of a discrete variable. */
	double valueAt(long k) {
		return Math.min(lowerBound + k * stepSize, upperBound);
	}

	/** Moves the value into the bounds and, for a discrete variable, onto the nearest step. */
	double snap(double value) {
		if (Double.isNaN(value)) {
			return lowerBound;
		}
		double v = Math.max(lowerBound, Math.min(upperBound, value));
		if (stepSize > 0) {
			long k = Math.round((v - lowerBound) / stepSize);
			return valueAt(Math.max(0, Math.min(count() - 1, k)));
		}
		return v;
	}

	/** A value drawn uniformly from the variable's range. */
	double randomValue(Random random) {
		if (stepSize > 0) {
			return valueAt((long) (random.nextDouble() * count()));
		}
		return lowerBound + random.nextDouble() * (upperBound - lowerBound);
	}

	/** A value near the given one: a move of 1%, 10% or 30% of the range, at least one step. */
	double neighbour(double value, Random random) {
		final double[] scales = { 0.01, 0.1, 0.3 };
		double move = random.nextGaussian() * (upperBound - lowerBound) * scales[random.nextInt(scales.length)];
		if (stepSize > 0) {
			long steps = Math.round(move / stepSize);
			if (steps == 0) {
				steps = random.nextBoolean() ? 1 : -1;
			}
			return snap(value + steps * stepSize);
		}
		return snap(value + move);
	}
}
