/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A point of the search: values of the decision variables and the results reported for them.
 * The optimizer hands one solution per replication to {@code Evaluate}; the records of completed
 * iterations (best, n-th best) hold the results averaged over the iteration's replications.
 */
public class COptQuestSolution {
	private final COptQuestOptimization optimization;
	final Map<COptQuestVariable, Double> values = new ConcurrentHashMap<COptQuestVariable, Double>();
	final Map<COptQuestRequirement, Double> requirementValues = new ConcurrentHashMap<COptQuestRequirement, Double>();
	volatile int iteration = -1;
	volatile int replication;
	volatile double objectiveValue = Double.NaN;
	volatile boolean feasible;
	volatile boolean lastReplication;
	/** Set once the optimizer has taken the results in. */
	boolean done;

	COptQuestSolution(COptQuestOptimization optimization) {
		this.optimization = optimization;
	}

	COptQuestOptimization getOptimization() {
		return optimization;
	}

	/** Returns the iteration number (from 1), or -1 for a solution not yet part of the search. */
	public int GetIteration() {
		return iteration;
	}

	/** Returns the replication number (from 1); for the record of an iteration, its number of replications. */
	public int GetReplication() throws COptQuestException {
		return replication;
	}

	/** Returns the objective value (NaN if none was reported). */
	public double GetObjectiveValue() throws COptQuestException {
		return objectiveValue;
	}

	/** Returns the value of the given variable in this solution. */
	public double GetVariableValue(COptQuestVariable variable) throws COptQuestException {
		Double value = variable == null ? null : values.get(variable);
		if (value == null) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "The solution has no value for this variable");
		}
		return value;
	}

	/** Whether the constraints and requirements are met (known once the results are taken in). */
	public boolean IsFeasible() throws COptQuestException {
		return feasible;
	}

	/** Whether this is the last replication of its iteration (final once the results are taken in). */
	public boolean IsLastReplication() throws COptQuestException {
		return lastReplication;
	}

	/** Sets the value of a variable, for a suggested solution. */
	public void SetVariableValue(COptQuestVariable variable, double value) throws COptQuestException {
		if (variable == null || Double.isNaN(value)) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Invalid variable value");
		}
		values.put(variable, value);
	}

	/** Reports the objective value of this solution. */
	public void SetObjectiveValue(COptQuestUserControlledObjective objective, double value) {
		objectiveValue = value;
	}

	/** Reports the value of a requirement of the optimization for this solution. */
	public void SetRequirementValue(COptQuestRequirement requirement, double value) throws COptQuestException {
		if (!optimization.hasRequirement(requirement)) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Unknown requirement");
		}
		requirementValues.put(requirement, value);
	}
}
