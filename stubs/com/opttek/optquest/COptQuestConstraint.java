/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A linear constraint on the decision variables: the sum of coefficient * variable over its
 * terms must not exceed the right-hand side. Solutions that break it are never proposed.
 */
public class COptQuestConstraint {
	private final Map<COptQuestVariable, Double> terms = new LinkedHashMap<COptQuestVariable, Double>();
	private double rightHandSide;

	/** Creates a constraint "sum of terms &lt;= right-hand side" with no terms and a right-hand side of 0. */
	public COptQuestConstraint() {
	}

	/** Sets the right-hand side. */
	public void SetRHS(double rightHandSide) {
		this.rightHandSide = rightHandSide;
	}

	/** Adds the term coefficient * variable to the left side (coefficients of one variable add up). */
	public void AddVariable(COptQuestVariable variable, double coefficient) throws COptQuestException {
		if (variable == null || Double.isNaN(coefficient) || Double.isInfinite(coefficient)) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Invalid constraint term");
		}
		terms.merge(variable, coefficient, Double::sum);
	}

	Iterable<COptQuestVariable> variables() {
		return terms.keySet();
	}

	/** Whether the given values satisfy the constraint (with a small tolerance for rounding). */
	boolean isSatisfied(Map<COptQuestVariable, Double> values) {
		double sum = 0;
		for (Map.Entry<COptQuestVariable, Double> term : terms.entrySet()) {
			sum += term.getValue() * values.get(term.getKey());
		}
		return sum <= rightHandSide + 1e-9 * Math.max(1, Math.abs(rightHandSide));
	}
}
