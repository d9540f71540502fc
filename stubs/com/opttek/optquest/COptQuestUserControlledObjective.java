/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

/**
 * The objective whose value the model reports for each evaluated solution. It is minimized
 * unless {@link #SetMaximize()} is called.
 */
public class COptQuestUserControlledObjective {
	/** z values of the confidence levels 1 to 6 (80%, 90%, 95%, 98%, 99%, 99.9%). */
	private static final double[] Z = { 1.282, 1.645, 1.960, 2.326, 2.576, 3.291 };

	private volatile boolean maximize;
	private int confidenceType;
	private int confidenceLevel = 1;
	private double allowableError;

	/** Creates an objective to be minimized. */
	public COptQuestUserControlledObjective() {
	}

	/** The objective is to be minimized. */
	public void SetMinimize() {
		maximize = false;
	}

	/** The objective is to be maximized. */
	public void SetMaximize() {
		maximize = true;
	}

	/**
	 * Sets how the number of replications is chosen: type 0 stops at the minimum number; type 1
	 * goes on, up to the maximum, until the half-width of the confidence interval of the mean
	 * (level 1 to 6: 80% to 99.9%) is at most {@code error} times the absolute mean.
	 */
	public void SetReplicationConfidence(int type, int level, double error) throws COptQuestException {
		if (type < 0 || type > 1 || level < 1 || level > Z.length || !(error >= 0)) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT,
					"Invalid replication confidence: " + type + ", " + level + ", " + error);
		}
		confidenceType = type;
		confidenceLevel = level;
		allowableError = error;
	}

	boolean isMaximize() {
		return maximize;
	}

	/** Whether n values with the given sum and sum of squares are precise enough to stop. */
	boolean isPrecise(int n, double sum, double sumOfSquares) {
		if (confidenceType == 0) {
			return true;
		}
		if (n < 2) {
			return false;
		}
		double mean = sum / n;
		double variance = Math.max(0, (sumOfSquares - n * mean * mean) / (n - 1));
		// Student t from z by the first terms of its expansion in 1 / degrees of freedom
		double z = Z[confidenceLevel - 1], df = n - 1;
		double t = z + (z * z * z + z) / (4 * df) + (5 * Math.pow(z, 5) + 16 * z * z * z + 3 * z) / (96 * df * df);
		return t * Math.sqrt(variance / n) <= allowableError * Math.abs(mean);
	}
}
