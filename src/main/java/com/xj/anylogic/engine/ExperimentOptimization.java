package com.xj.anylogic.engine;

import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestStringConstraint;
import com.opttek.optquest.COptQuestUserControlledObjective;
import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * An experiment that optimizes a simulation using <i>OptQuest</i>. It sets up
 * the optimization, evaluates the simulation runs and provides methods to
 * access the results conveniently. The underlying {@link
 * COptQuestOptimization} object is available as well.
 */
public abstract class ExperimentOptimization<ROOT extends ActiveObject> extends
		ReplicatedExperiment<ROOT> {
	private static final long serialVersionUID = 1742924454996294018L;

	/**
	 * Creates an optimization that evaluates solutions in parallel when more
	 * than one processor is available.
	 */
	public ExperimentOptimization() {
		this(true);
	}

	/**
	 * @param useParallel
	 *            If <code>false</code>, this optimization uses exactly one
	 *            engine. If <code>true</code>, solutions are evaluated in
	 *            parallel when more than one processor is available.
	 */
	public ExperimentOptimization(boolean useParallel) {
		// These two conditions are exact complements. An evaluator pool exists exactly when the
		// superclass receives false.
		super(!useParallel || EngineSupport.getProcessorCount() == 1);
		parallelEvaluators = useParallel && EngineSupport.getProcessorCount() > 1 ? new EvaluatorPool(
				this, false)
				: null;
	}

	/**
	 * Returns <code>false</code> for the snapshot commands; other
	 * commands are checked by the superclass.
	 * 
	 * @return whether the given command is enabled.
	 */
	@Override
	public boolean isCommandEnabled(int commandID) {
		switch (commandID) {
		// Snapshots are disabled regardless of what the superclass allows.
		case OPEN_SNAPSHOT:
		case SAVE_SNAPSHOT:
			return false;
		default:
			return super.isCommandEnabled(commandID);
		}
	}

	/**
	 * Returns the progress of the optimization, never greater than 1.
	 * 
	 * @return The progress of the optimization, never greater than 1.
	 */
	@Override
	public final double getProgress() {
		return Math.min(super.getProgress(), 1.);
	}

	/**
	 * Returns <code>true</code> if the underlying 'native' <code>OptQuest</code>
	 * object has been created and <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the underlying 'native' <code>OptQuest</code>
	 *         object has been created and <code>false</code> otherwise.
	 */
	public boolean doesOptimizationExist() {
		return optimization != null;
	}

	/**
	 * Returns the maximum number of iterations that will be performed before
	 * the optimization stops.
	 * 
	 * @return The maximum number of iterations that will be performed before
	 *         the optimization stops.
	 * @see COptQuestOptimization#GetMaximumIterations()
	 * @see #setMaximumIterations(int)
	 */
	@Override
	public int getMaximumIterations() {
		return optimization != null ? optimization.GetMaximumIterations() : -1;
	}

	/**
	 * Returns the current iteration number.
	 * 
	 * @return The current iteration number. It will be -1 if
	 *         doesOptimizationExist() returns false.
	 * @see #setAutoStop(boolean)
	 * @see #setUserControlledStop(boolean)
	 */
	@Override
	public int getCurrentIteration() {
		if (optimization == null) {
			return -1;
		}
		COptQuestSolution res = null;
		// Only in parallel mode is the per-thread current solution consulted. Otherwise, and on
		// threads that aren't evaluators, the value comes from the last solution passed to
		// MonitorStatus, or -1 if there is none.
		if (isParallel()) {
			res = optimization.getCurrentSolution();
		}
		if (res != null) {
			return res.GetIteration();
		}
		if (optimization.lastMonitored != null) {
			return optimization.lastMonitored.GetIteration();
		}
		return -1;
	}

	/**
	 * Returns the number of iterations that have been completely evaluated so
	 * far or 0 if doesOptimizationExist() returns false.
	 * 
	 * @return The number of iterations that have been completely evaluated so
	 *         far or 0 if doesOptimizationExist() returns false.
	 * @see #setAutoStop(boolean)
	 * @see #setUserControlledStop(boolean)
	 * @see COptQuestOptimization#GetNumberofCompletedIterations()
	 */
	@Override
	public int getNumberOfCompletedIterations() {
		return optimization != null ? optimization
				.GetNumberofCompletedIterations() : 0;
	}

	/**
	 * Returns <code>true</code> if the current solution is the best
	 * solution, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the current solution is the best
	 *         solution, <code>false</code> otherwise.
	 * @see #getCurrentIteration()
	 * @see #getBestIteration()
	 */
	public boolean isCurrentSolutionBest() {
		final int i = getCurrentIteration();
		return i >= 0 && i == getBestIteration();
	}

	/**
	 * Returns the current replication number or -1 if
	 * {@link #doesOptimizationExist()} returns <code>false</code>.
	 * 
	 * @return The current replication number or -1 if
	 *         {@link #doesOptimizationExist()} returns <code>false</code>.
	 * @see #getCurrentIteration()
	 */
	@Override
	public int getCurrentReplication() {
		try {
			if (optimization == null) {
				return -1;
			}
			COptQuestSolution res = null;
			if (isParallel()) {
				res = optimization.getCurrentSolution();
			}
			if (res != null) {
				return res.GetReplication();
			}
			if (optimization.lastMonitored != null) {
				return optimization.lastMonitored.GetReplication();
			}
			return -1;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public double getCurrentObjectiveValue() {
		try {
			if (optimization == null) {
				return Double.NaN;
			}
			COptQuestSolution res = null;
			if (isParallel()) {
				res = optimization.getCurrentSolution();
			}
			if (res != null) {
				return res.GetObjectiveValue();
			}
			if (optimization.lastMonitored != null) {
				return optimization.lastMonitored.GetObjectiveValue();
			}
			return Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public double getCurrentParamValue(COptQuestVariable variable) {
		if (optimization == null) {
			return Double.NaN;
		}
		try {
			// Unlike the other current-value getters, this one asks getCurrentSolution regardless
			// of mode. In sequential mode it therefore reads the solution being evaluated.
			COptQuestSolution res = optimization.getCurrentSolution();
			if (res != null) {
				return res.GetVariableValue(variable);
			}
			if (optimization.lastMonitored != null) {
				return optimization.lastMonitored.GetVariableValue(variable);
			}
			return Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public boolean isCurrentSolutionFeasible() {
		try {
			return optimization.lastMonitored != null
					&& optimization.lastMonitored.IsFeasible();
		} catch (NullPointerException npe) {
			return false;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public int getBestIteration() {
		return optimization.GetBestSolution() != null ? optimization
				.GetBestSolution().GetIteration() : -1;
	}

	public int getBestReplicationsNumber() {
		try {
			return optimization.GetBestSolution() != null ? optimization
					.GetBestSolution().GetReplication() : -1;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public double getBestObjectiveValue() {
		try {
			return optimization.GetBestSolution() != null ? optimization
					.GetBestSolution().GetObjectiveValue() : Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public double getBestParamValue(COptQuestVariable variable) {
		try {
			return optimization.GetBestSolution() != null ? optimization
					.GetBestSolution().GetVariableValue(variable) : Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public boolean isBestSolutionFeasible() {
		try {
			return optimization.GetBestSolution() != null
					&& optimization.GetBestSolution().IsFeasible();
		} catch (NullPointerException npe) {
			return false;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	@Deprecated
	public int getBestFeasibleIteration() {
		return isBestSolutionFeasible() ? optimization.GetBestSolution()
				.GetIteration() : -1;
	}

	private RuntimeException wrapException(COptQuestException e) {
		return buildException(e.Description(), e);
	}
	
	/**
	 * Builds a runtime exception with the given description, extended with
	 * additional text for the error numbers -15200 to -15203.
	 */
	private static RuntimeException buildException(String description, COptQuestException e) {
		// Only these four error numbers get the detail and hint appended. For every other error
		// the description passes through unchanged.
		switch (e.ErrorNumber()) {
		case -15200:
		case -15201:
		case -15202:
		case -15203:
			description = String.format(Messages.optQuestErrorFormat,
					description, 
					Messages.optQuestErrorDetail,
					Messages.optQuestErrorHint);
			break;
		default:
			break;
		}
		return new RuntimeException(description);
	}

	@Deprecated
	public int getBestFeasibleReplicationsNumber() {
		try {
			return isBestSolutionFeasible() ? optimization.GetBestSolution()
					.GetReplication() : -1;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	@Deprecated
	public double getBestFeasibleObjectiveValue() {
		try {
			return isBestSolutionFeasible() ? optimization.GetBestSolution()
					.GetObjectiveValue() : Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	@Deprecated
	public double getBestFeasibleParamValue(COptQuestVariable variable) {
		try {
			return isBestSolutionFeasible() ? optimization.GetBestSolution()
					.GetVariableValue(variable) : Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public void selectNthBestSolution(int n) {
		try {
			// "remember" which solution we are selecting
			optimization.selectedNthBest = optimization.GetNthBestSolution(n);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public int getSelectedNthBestIteration() {
		return optimization.selectedNthBest != null ? optimization.selectedNthBest
				.GetIteration() : -1;
	}

	public int getSelectedNthBestReplicationsNumber() {
		try {
			return optimization.selectedNthBest != null ? optimization.selectedNthBest
					.GetReplication() : -1;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public double getSelectedNthBestObjectiveValue() {
		try {
			return optimization.selectedNthBest != null ? optimization.selectedNthBest
					.GetObjectiveValue() : Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	public double getSelectedNthBestParamValue(COptQuestVariable variable) {
		try {
			return optimization.selectedNthBest != null ? optimization.selectedNthBest
					.GetVariableValue(variable) : Double.NaN;
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Returns <code>true</code> if the solution selected by
	 * {@link #selectNthBestSolution(int)} is feasible, <code>false</code>
	 * otherwise.
	 * 
	 * @return <code>true</code> if the selected solution is feasible,
	 *         <code>false</code> otherwise.
	 */
	public boolean isSelectedNthBestSolutionFeasible() {
		try {
			return optimization.selectedNthBest != null
					&& optimization.selectedNthBest.IsFeasible();
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	// ---------------------------------------- "native provider" methods
	/**
	 * Returns the underlying 'native' {@link COptQuestOptimization} object that
	 * provides all the functionality of this {@link ExperimentOptimization}
	 * object or <code>null</code> if the object had not been created because
	 * {@link #doesOptimizationExist()} returns <code>false</code>.
	 * 
	 * @return The underlying 'native' {@link COptQuestOptimization} object that
	 *         provides all the functionality of this {@link ExperimentOptimization}
	 *         object or <code>null</code> if the object had not been created
	 *         because {@link #doesOptimizationExist()} returns <code>false</code>
	 *         .
	 * @see #doesOptimizationExist()
	 * @see COptQuestOptimization
	 * @see #setRejectNonLinear(boolean)
	 * @see #setAutoStop(boolean)
	 * @see #setUserControlledStop(boolean)
	 */
	public COptQuestOptimization getOptimization_xjal() {
		return optimization;
	}

	/** Sets the objective to be minimized. */
	public void setObjectiveMinimize() {
		objective.SetMinimize();
	}

	/** Sets the objective to be maximized. */
	public void setObjectiveMaximize() {
		objective.SetMaximize();
	}

	/**
	 * Sets the name of the given parameter variable.
	 * 
	 * @param variable
	 *            The given parameter variable.
	 * @param newName
	 *            The new name.
	 */
	public void setParameterVariableName(COptQuestVariable variable,
			String newName) {
		variable.SetName(newName);
	}

	/**
	 * Sets the lower bound of the given parameter variable.
	 * 
	 * @param variable
	 *            The given parameter variable.
	 * @param bound
	 *            The new lower bound.
	 */
	public void setParameterVariableLowerBound(COptQuestVariable variable,
			double bound) {
		try {
			variable.SetLowerBound(bound);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets the upper bound of the given parameter variable.
	 * 
	 * @param variable
	 *            The given parameter variable.
	 * @param bound
	 *            The new upper bound.
	 */
	public void setParameterVariableUpperBound(COptQuestVariable variable,
			double bound) {
		try {
			variable.SetUpperBound(bound);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets the user suggested value for the given parameter variable. The
	 * value is stored in a pending suggested solution that is added by
	 * {@link #addSuggestedSolution()}.
	 * 
	 * @param variable
	 *            The given parameter variable.
	 * @param value
	 *            The user suggested value.
	 */
	public void setParameterVariableSuggestedValue(COptQuestVariable variable,
			double value) {
		try {
			// The pending solution is created on first use, and later calls add values to it until
			// addSuggestedSolution hands it over.
			if (optimization.suggestedSolution == null) {
				optimization.suggestedSolution = optimization.CreateSolution();
			}
			optimization.suggestedSolution.SetVariableValue(variable, value);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets the minimum increment of change for the given parameter variable.
	 * 
	 * @param variable
	 *            The given parameter variable.
	 * @param stepSize
	 *            The minimum increment of change.
	 */
	public void setParameterVariableStepSize(COptQuestVariable variable,
			double stepSize) {
		try {
			variable.SetStepSize(stepSize);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Adds a {@link COptQuestVariable} to be considered as a parameter.
	 * 
	 * @param variable
	 *            The newly added parameter variable.
	 */
	public void addParameterVariable(COptQuestVariable variable) {
		try {
			optimization.AddVariable(variable);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Adds the currently suggested solution to the list of suggested solutions.
	 * It is possible to add multiple suggested solutions by calling this
	 * method multiple times.
	 */
	public void addSuggestedSolution() {
		try {
			optimization.AddSuggestedSolution(optimization.suggestedSolution);
		} catch (COptQuestException e) {
			throw wrapException(e);
		} finally {
			// The pending solution is cleared even if adding fails, so the next suggested value
			// always starts a new solution.
			optimization.suggestedSolution = null;
		}
	}

	/**
	 * Sets the right side of the given linear constraint. {@link COptQuestConstraint}'s represent
	 * linear constraints, whereas {@link COptQuestStringConstraint}'s represent
	 * non-linear constraints.
	 * 
	 * @param constraint
	 *            The given linear constraint.
	 * @param rightHandSide
	 *            The value representing the right side of the linear
	 *            constraint.
	 * @see #addConstraint(COptQuestConstraint) #addConstraint(COptQuestStringConstraint)
	 */
	public void setLinearConstraintRHS(COptQuestConstraint constraint,
			double rightHandSide) {
		constraint.SetRHS(rightHandSide);
	}

	/**
	 * Defines a new term to be added to the left side of the given linear constraint. {@link COptQuestConstraint
	 * 's} represent linear constraints, whereas {@link COptQuestStringConstraint}'s represent non-linear
	 * constraints.
	 * 
	 * @param constraint
	 *            The given linear constraint.
	 * @param variable
	 *            The parameter variable represented by the term to be added to
	 *            the left side of the linear constraint.
	 * @param coefficient
	 *            The coefficient associated with the term to be added to the
	 *            left side of the linear constraint.
	 */
	public void addLinearConstraintVariable(COptQuestConstraint constraint,
			COptQuestVariable variable, double coefficient) {
		try {
			constraint.AddVariable(variable, coefficient);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Adds a new linear constriant to the list of constraints.
	 * 
	 * @param constraint
	 *            The new constriant to be added.
	 */
	public void addConstraint(COptQuestConstraint constraint) {
		optimization.AddConstraint(constraint);
	}

	/**
	 * Sets the equation of the given non-linear constraint.
	 * {@link COptQuestConstraint}'s represent linear constraints, whereas {@link COptQuestStringConstraint}'s represent
	 * non-linear constraints.
	 * 
	 * @param constraint
	 *            The given non-linear constraint.
	 * @param equation
	 *            The equation of the given non-linear constraint.
	 */
	public void setConstraintEquation(COptQuestStringConstraint constraint,
			String equation) {
		constraint.SetEquation(equation);
	}

	/**
	 * Adds a new non-linear constriant to the list of constraints.
	 * 
	 * @param constraint
	 *            The new constriant to be added.
	 */
	public void addConstraint(COptQuestStringConstraint constraint) {
		try {
			optimization.AddConstraint(constraint);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets a lower bound on the given requirement.
	 * 
	 * @param requirement
	 *            The given requirement.
	 * @param lowerBound
	 *            The new lower bound.
	 * @see #setRequirementUpperBound(COptQuestRequirement, double)
	 */
	public void setRequirementLowerBound(COptQuestRequirement requirement,
			double lowerBound) {
		requirement.SetLowerBound(lowerBound);
		// The requirement is made one-sided. Setting a lower bound resets the upper bound to
		// +infinity, so when both setters are called only the last one's bound remains.
		requirement.SetUpperBound(Double.POSITIVE_INFINITY);
	}

	/**
	 * Sets an upper bound on the given requirement.
	 * 
	 * @param requirement
	 *            The given requirement.
	 * @param upperBound
	 *            The new upper bound.
	 * @see #setRequirementLowerBound(COptQuestRequirement, double)
	 */
	public void setRequirementUpperBound(COptQuestRequirement requirement,
			double upperBound) {
		// This mirrors setRequirementLowerBound: the lower bound is reset to -infinity.
		requirement.SetLowerBound(Double.NEGATIVE_INFINITY);
		requirement.SetUpperBound(upperBound);
	}

	/**
	 * Adds a requirement to the list of requirements.
	 * 
	 * @param requirement
	 *            The requirement to be added.
	 */
	public void addRequirement(COptQuestRequirement requirement) {
		try {
			optimization.AddRequirement(requirement);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets the value of the current objective.
	 * 
	 * @param value
	 *            The new value of the current objective.
	 * @see #getCurrentObjectiveValue()
	 */
	public void setCurrentObjectiveValue(double value) {
		// getCurrentSolution returns null outside an evaluation, and in parallel mode on any
		// thread that isn't an evaluator. So this must be called while a solution is being
		// evaluated, on that thread.
		optimization.getCurrentSolution().SetObjectiveValue(objective, value);
	}

	/**
	 * Sets the value of the given requirement.
	 * 
	 * @param requirement
	 *            The given requirement.
	 * @param value
	 *            The new value of the given requirement.
	 */
	public void setCurrentRequirementValue_xjal(COptQuestRequirement requirement,
			double value) {
		try {
			optimization.getCurrentSolution().SetRequirementValue(requirement,
					value);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Stops the optimization.
	 */
	public void stopOptimization() {
		optimization.StopOptimization();
	}

	// ---------------------------------------- general options
	/**
	 * Allows the search to reject non-linear solutions.
	 * 
	 * @param rejectNonLinear
	 *            <code>true</code> allows the search to reject non-linear
	 *            solutions; <code>false</code> avoids the rejection.
	 */
	public void setRejectNonLinear(boolean rejectNonLinear) {
		optimization.SetRejectNonLinear(rejectNonLinear);
	}

	// ---------------------------------------- stochasticity options
	/**
	 * Sets the use or non-use of replications in calculating the objective
	 * function.
	 * 
	 * For a stochastic system use this argument to specify whether to make more
	 * than one run during each iteration and average the results.
	 * 
	 * @param useReplications
	 *            <code>true</code> specifies the use of replications in
	 *            calculating the objective function; <code>false</code> specifies
	 *            the non-use of replications in calculating the objective
	 *            function.
	 * @see #setFixedReplicationsNumber(int)
	 * @see #setVariableReplicationsNumber(int, int, int, double)
	 * @see #getCurrentReplication()
	 */
	@Override
	public void setUseReplications(boolean useReplications) {
		try {
			optimization.SetUseReplications(useReplications);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Returns <code>true</code> if replications are used, <code>false</code>
	 * otherwise.
	 * 
	 * @return <code>true</code> if replications are used, <code>false</code>
	 *         otherwise.
	 * @see #setUseReplications(boolean)
	 * @see #isLastReplication()
	 */
	@Override
	public final boolean isUseReplications() {
		try {
			return optimization.GetUseReplications();
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets a fixed number of replications for each iteration.
	 * 
	 * @param replications
	 *            The number of replications to be made for each iteration.
	 * @see #setVariableReplicationsNumber(int, int, int, double)
	 * @see #setUseReplications(boolean)
	 * @see #getCurrentReplication()
	 */
	@Override
	public void setFixedReplicationsNumber(int replications) {
		try {
			// Equal minimum and maximum pin the count. For example, replications = 3 gives exactly
			// 3 runs per iteration.
			objective.SetReplicationConfidence(0, 1, 0.);
			optimization.SetMinimumReplications(replications);
			optimization.SetMaximumReplications(replications);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets a variable number of replications with the given level of
	 * confidence and allowable error for the objective function.
	 * 
	 * @param minimum
	 *            The minimum number of replications.
	 * @param maximum
	 *            The maximum number of replications.
	 * @param level
	 *            The level of confidence.
	 * @param allowableError
	 *            The allowable error.
	 * @see #setFixedReplicationsNumber(int)
	 * @see #setUseReplications(boolean)
	 * @see #getCurrentReplication()
	 */
	@Override
	public void setVariableReplicationsNumber(int minimum, int maximum,
			int level, double allowableError) {
		try {
			objective.SetReplicationConfidence(1, level, allowableError);
			optimization.SetMinimumReplications(minimum);
			optimization.SetMaximumReplications(maximum);
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Sets the maximum number of iterations that will be performed before the
	 * optimization stops.
	 * 
	 * @param maximum
	 *            The desirated maximum number of iterations.
	 * @see #setAutoStop(boolean)
	 * @see #setUserControlledStop(boolean)
	 * @see #getMaximumIterations()
	 */
	public void setMaximumIterations(int maximum) {
		optimization.SetMaximumIterations(maximum);
	}

	/**
	 * Specifies whether the optimization is to be stopped automatically.
	 * 
	 * @param autoStop
	 *            <code>true</code> if the optimization is to be stopped
	 *            automatically.
	 * @see #setMaximumIterations(int)
	 * @see #setUserControlledStop(boolean)
	 * @see #getCurrentIteration()
	 */
	public void setAutoStop(boolean autoStop) {
		optimization.SetAutoStop(autoStop);
	}

	/**
	 * Specifies whether the user can stop the optimization at any time.
	 * 
	 * @param userControlledStop
	 *            <code>true</code> if the user can stop the optimization at any
	 *            time. <code>false</code> prevents the user from stopping the
	 *            optimization.
	 * @see #setMaximumIterations(int)
	 * @see #setAutoStop(boolean)
	 * @see #getCurrentIteration()
	 */
	public void setUserControlledStop(boolean userControlledStop) {
		optimization.SetUserControlledStop(userControlledStop);
	}

	/**
	 * Returns <code>true</code> if the current replication is the last one,
	 * <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if the current replication is the last one,
	 *         <code>false</code> otherwise.
	 * @see #getCurrentReplication()
	 * @see #setUseReplications(boolean)
	 */
	@Override
	public boolean isLastReplication() {
		try {
			if (optimization == null) {
				return false;
			}
			COptQuestSolution res = null;
			if (isParallel()) {
				res = optimization.getCurrentSolution();
			}
			if (res != null) {
				return res.IsLastReplication();
			}
			return optimization.lastMonitored != null
					&& optimization.lastMonitored.IsLastReplication();
		} catch (COptQuestException e) {
			throw wrapException(e);
		}
	}

	/**
	 * Called before each simulation run to set the parameters of the root
	 * object for the solution being evaluated.
	 * 
	 * @param model
	 *            The root object of the new simulation run.
	 * @param load
	 *            Whether the root object was loaded from a snapshot.
	 * 
	 * @see #getOptimization_xjal()
	 */
	public abstract void setupRootParameters(ROOT model, boolean load);

	private void runReplication(int currentSolution) {
		Engine engine = getEngine();
		// The step count of the previous run is added before prepareRun.
		stepCounter.addAndGet(engine.getStep());
		engine.prepareRun();
		// Parameters are applied before onBeforeSimulationRun and before start, so both the
		// callback and the run see the values of this solution.
		ROOT root = loadOrCreateRoot(engine);
		setupRootParameters(root, isLoadRootFromSnapshot());
		onBeforeSimulationRun(root);
		// start is only called when the engine is IDLE. A root left in another state by
		// loadOrCreateRoot is run as it is.
		if (engine.getState() == IDLE) {
			engine.start(root);
		}
		engine.runFast();
		// States ERROR and PAUSED after runFast are reported as a failed or an unfinished iteration.
		// In either case engine.stop is skipped and the exception propagates to Evaluate.
		if (engine.getState() == ERROR) {
			throw new RuntimeException(String.format(
					Messages.iterationFailed, currentSolution));
		}
		if (engine.getState() == PAUSED) {
			throw new RuntimeException(String.format(
					Messages.iterationNotFinished, currentSolution));
		}
		engine.stop();
	}

	private void fireAfterIteration() {
		// This fires onAfterIteration once per iteration. Without replications that is every
		// monitored solution; with replications it is only the last replication.
		if (!isUseReplications() || isLastReplication()) {
			onAfterIteration();
		}
	}

	@Override
	final void initRuntime() {
		// The optimization and its objective are created before super.initRuntime, and the
		// objective setters rely on the objective existing. A failure to add the objective is only
		// traced.
		optimization = new SearchOptimization();
		objective = new COptQuestUserControlledObjective();
		try {
			optimization.AddObjective(objective);
		} catch (COptQuestException e) {
			traceln(e.Description());
		}
		super.initRuntime();
	}

	@Override
	final String getRunThreadName() {
		return Messages.optimizationExperimentName;
	}

	@Override
	final int runModel(boolean starting) throws Throwable {
		// Cleared first, so a failure stored by a previous run isn't rethrown.
		failure = null;
		try {
			// starting is true when the runtime was just initialized (a new optimization). A
			// resume after an earlier evaluation continues the search with OptimizeAdditional. A
			// start resets state, and if anything was evaluated before, results are recalculated
			// and the search restarted.
			if (!starting && optimization.evaluated) {
				optimization.OptimizeAdditional();
			} else {
				prepareRun();
				if (optimization.evaluated) {
					optimization.Recalculate();
					optimization.SearchRestart();
				}
				optimization.Optimize();
			}
			if (isParallel()) { // ensure completion of in-flight evaluation
				parallelEvaluators.waitUntilQueueEmpty();
				parallelEvaluators.waitUntilIdle();
			}
		} catch (COptQuestException e) {
			throw buildException(String.format(
					Messages.optimizationErrorFormat, e.Description()), e);
		}
		// The failure is rethrown only after the evaluator pool is idle, so no task is still
		// writing to failure.
		if (failure != null) {
			throw EngineSupport.wrap(failure);
		}
		// PAUSED if the run stopped because of a pause request, otherwise FINISHED.
		return isPauseRequested() ? PAUSED : FINISHED;
	}

	/**
	 * Sets the expected capacity of the trace messages buffer (in characters).
	 * 
	 * @param size
	 *            The expected capacity of the trace messages buffer (in
	 *            characters).
	 * @see #getLog()
	 */
	public void setLogBufferLength(int size) {
		try {
			int opt = getEngine().getVMethods().getFlags();
			int req = getEngine().getVMethods().getKindMask();

			// Returns with no effect unless the engine mode and edition flags pass these checks.
			// The catch below swallows every exception, so this method never throws.
			switch (mode) {
			case 2:
			case 4:
				if ((opt & 0xc) == 0
						|| (opt & 0x40000L) != 0x40000L) {
					return;
				}
				break;
			case 1:
				break;
			default:
				return;
			}

			if ((opt & 1) != 0) {
				return;
			}

			// the length passed on is offset by a value that depends on the engine's flags
			int limit;
			if (req == 8) {
				limit = 118 + (opt & 0x830e) * 3483854;
			} else if (req == 4) {
				limit = 54 + (opt & 0x830e) * 3537452;
			} else if (req == 32768) {
				limit = 19174 + (opt & 0x830e) * 27850;
			} else if (req == 512) {
				limit = 742 + (opt & 0x830e) * 1197574;
			} else {
				limit = 82 + (opt & 0x830e) * 3564874;
			}
			final Method sll = ExperimentOptimization.SearchOptimization.class.getMethod(
					new EncodedStrings(
							new long[] { 5167759378630785915L,
									-3097016962919321463L,
									-1229271258451640738L }).toString(),
					int.class);
			sll.invoke(optimization, limit + size);
		} catch (Exception e) {
		}
	}

	/**
	 * Creates an <i>OptQuest</i> optimization for the given {@code engine}.
	 */
	public static COptQuestOptimization createOptimization(
			Engine engine) {
		return createOptimization(engine, null);
	}

	/**
	 * Creates an <i>OptQuest</i> optimization for the given {@code engine}; if
	 * a {@code callback} is given, evaluation and monitoring are delegated to
	 * it.
	 */
	public static COptQuestOptimization createOptimization(Engine engine,
			OptimizationCallback callback) {
		try {
			// Every path that doesn't pass the edition checks below returns createOptimization0,
			// and so does any exception, so this method never returns null and never throws.
			int mode = engine.getMode();
			int opt = engine.getVMethods().getFlags();
			int req = engine.getVMethods().getKindMask();

			switch (mode) {
			case 2:
			case 4:
				if ((opt & 0xc) == 0
						|| (opt & 0x40000L) != 0x40000L) {
					return createOptimization0(engine, callback);
				}
				break;
			case 1:
				break;
			default:
				return createOptimization0(engine, callback);
			}

			if ((opt & 1) != 0) {
				return createOptimization0(engine, callback);
			}

			int limit;
			if (req == 8) {
				limit = 181 + (opt & 0x830e) * 3484102;
			} else if (req == 4) {
				limit = 69 + (opt & 0x830e) * 3537704;
			} else if (req == 32768) {
				limit = 18661 + (opt & 0x830e) * 27852;
			} else {
				limit = 229 + (opt & 0x830e) * 1197660;
			}

			// Without a callback the optimization class is loaded by name and built through its
			// int constructor. With a callback, CallbackOptimization receives the same limit.
			if (callback == null) {
				return (COptQuestOptimization) Class.forName(
						new EncodedStrings(
								new long[] { 7353344537016962247L,
										4018978458984594559L,
										1264804161592306261L,
										-564353385903799469L,
										-6385404564513974589L,
										7895185153675571499L,
										6379758701488073479L }).toString())
						.getConstructor(int.class).newInstance(limit);
			} else {
				return new CallbackOptimization(engine, callback, limit);
			}
		} catch (Exception e) {
		}
		return createOptimization0(engine, callback);
	}

	private static COptQuestOptimization createOptimization0(Engine engine,
			OptimizationCallback callback) {
		return callback == null ? new COptQuestOptimization()
				: new CallbackOptimization(engine, callback);
	}

	/**
	 * This flag is never read.
	 */
	private static final boolean debugEnabled = false;

	private transient volatile Throwable failure;
	private transient COptQuestUserControlledObjective objective;

	private transient SearchOptimization optimization;

	private class SearchOptimization extends COptQuestOptimization {
		/**
		 * These two fields are volatile because evaluator threads and the experiment thread read
		 * them. pendingSolutions is guarded by its own monitor.
		 */
		private volatile COptQuestSolution currentSolution = null;
		private volatile COptQuestSolution lastMonitored = null;
		private COptQuestSolution selectedNthBest = null;
		private COptQuestSolution suggestedSolution = null;
		private boolean evaluated = false;
		private final ArrayList<COptQuestSolution> pendingSolutions = new ArrayList<COptQuestSolution>();
		
		private ExperimentOptimization owner;

		SearchOptimization() {
			super(999999999);
			this.owner = ExperimentOptimization.this;
			if (isParallel()) {
				// In parallel mode the evaluate count is set to one more than the processor count;
				// for example, 4 processors give 5.
				SetEvaluate(EngineSupport.getProcessorCount() + 1);
			}
		}

		/**
		 * Returns the solution evaluated by the calling evaluator thread in
		 * parallel mode, or the solution being evaluated otherwise.
		 */
		final COptQuestSolution getCurrentSolution() {
			// In parallel mode each evaluator thread sees the solution of the ReplicationTask it
			// is running. Every other thread gets null, including the thread running the
			// optimizer.
			if (owner.isParallel()) {
				final Thread t = Thread.currentThread();
				if (t instanceof EvaluatorPool.EvaluatorThread) {
					final Event e = ((EvaluatorPool.EvaluatorThread) t).getCurrentEvent();
					if (e instanceof ExperimentOptimization.ReplicationTask) {
						return ((ExperimentOptimization.ReplicationTask) e).solution;
					}
				}
				return null;
			} else {
				return currentSolution;
			}
		}

		@Override
		public void Evaluate(COptQuestSolution solution)
				throws COptQuestException {
			// Setting this flag makes runModel continue or restart the search on the next run
			// instead of starting a fresh one.
			evaluated = true;
			// In parallel mode the solution is only queued here. Results reach the optimizer
			// through EvaluateComplete once a ReplicationTask has finished and added the solution
			// to pendingSolutions.
			if (owner.isParallel()) {
				if (solution != null) {
					owner.parallelEvaluators
							.enqueue(owner.new ReplicationTask(this, solution));
				}

				final boolean stop = owner.failure != null || owner.isPauseRequested();
				
				COptQuestSolution[] bulkToMonitor = null;
				// On failure or pause, every queued and running task is waited for first, so all
				// finished solutions are reported before StopOptimization.
				if (stop) {
					owner.parallelEvaluators.waitUntilQueueEmpty(); // ensure completion of in-flight evaluation
					owner.parallelEvaluators.waitUntilIdle();
					bulkToMonitor = drainPending();
				} else if (solution != null) {
					bulkToMonitor = drainPending();
				} else {
					// With no new solution there is nothing to queue. The thread blocks until at
					// least one task completes, and an interrupt leaves bulkToMonitor null so
					// nothing is reported.
					synchronized (pendingSolutions) {
						try {
							while (pendingSolutions.isEmpty()) {
								pendingSolutions.wait();
							}
							bulkToMonitor = pendingSolutions
									.toArray(new COptQuestSolution[pendingSolutions
											.size()]);
							pendingSolutions.clear();
						} catch (InterruptedException e) {
						}
					}
				}
				if (bulkToMonitor != null) {
					for (COptQuestSolution s : bulkToMonitor) {
						EvaluateComplete(s);
					}
				}
				// The stop comes after reporting, so the results drained above are still counted.
				if (stop) {
					StopOptimization();
				}
			} else {
				// In sequential mode the solution is evaluated inline on this thread. A failure is
				// stored in failure rather than thrown, so runModel can rethrow it after the
				// optimizer returns.
				currentSolution = solution;
				try {
					owner.runReplication(solution.GetIteration());
				} catch (Throwable t) {
					EngineSupport.handleError(t);
					owner.failure = t;
				}
				if (owner.failure != null || owner.isPauseRequested()) {
					StopOptimization();
				}
			}
		}

		/**
		 * Returns null rather than an empty array when nothing is pending. Callers check for null.
		 */
		private COptQuestSolution[] drainPending() {
			final COptQuestSolution[] bulkToMonitor;
			synchronized (pendingSolutions) {
				if (!pendingSolutions.isEmpty()) {
					bulkToMonitor = pendingSolutions
							.toArray(new COptQuestSolution[pendingSolutions
									.size()]);
					pendingSolutions.clear();
				} else {
					bulkToMonitor = null;
				}
			}
			return bulkToMonitor;
		}

		@Override
		public void MonitorStatus(COptQuestSolution solution)
				throws COptQuestException {
			// lastMonitored is set before fireAfterIteration, so onAfterIteration can read the
			// monitored solution through the current-value getters.
			lastMonitored = solution;
			owner.fireAfterIteration();
		}

		final void addPending(COptQuestSolution solution) {
			synchronized (pendingSolutions) {
				pendingSolutions.add(solution);
				// Wakes the Evaluate call that may be blocked waiting for a completed solution.
				pendingSolutions.notify();
			}
		}
	}

	private class ReplicationTask extends Event {
		private static final long serialVersionUID = -7432621812134438590L;

		private final transient COptQuestSolution solution;
		private final transient SearchOptimization optimization;
		private ExperimentOptimization owner;

		ReplicationTask(SearchOptimization dispatcher,
				COptQuestSolution solution) {
			super(true, true);
			this.owner = ExperimentOptimization.this;
			optimization = dispatcher;
			this.solution = solution;
		}

		@Override
		final void onStart() {
			// The engine is reused for every task; clearing its interactive flag before each run
			// leaves the call of onEngineFinished to onFinish below.
			engine.interactive = false;
			owner.stepCounter.addAndGet(engine.getStep());
			// Errors are stored in failure instead of being thrown. Evaluate sees them on its next
			// call and stops the search.
			try {
				engine.prepareRun();
				final ActiveObject root = owner.loadOrCreateRoot(engine);
				owner.setupRootParameters(root, owner.isLoadRootFromSnapshot());
				owner.onBeforeSimulationRun(root);
				// As in runReplication, start is skipped when the engine isn't IDLE.
				if (engine.getState() != IDLE) {
					return;
				}
				engine.start(root);
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				owner.failure = t;
			}
		}

		@Override
		final void process() {
			try {
				engine.runFast();
				if (engine.getState() == ERROR) {
					// This runs on the evaluator thread, so getCurrentIteration reports this
					// task's solution.
					throw new RuntimeException(String.format(
							Messages.iterationFailed, owner.getCurrentIteration()));
				}
				if (engine.getState() == PAUSED) {
					throw new RuntimeException(String.format(
							Messages.iterationNotFinished, owner.getCurrentIteration()));
				}
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				owner.failure = t;
			}
		}

		@Override
		final void onFinish() {
			try {
				// engine.stop runs even when onEngineFinished fails.
				owner.onEngineFinished();
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				owner.failure = t;
			}
			engine.stop();
		}

		@Override
		final void onComplete() {
			// Handing the solution to pendingSolutions is the only way a parallel result reaches
			// EvaluateComplete.
			optimization.addPending(solution);
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			// The default write happens first, but the exception is always thrown, so a task can
			// never be serialized.
			throw new RuntimeException(Messages.serializationNotSupported);
		}
	}

	private static final class CallbackOptimization extends
			COptQuestOptimization {
		private final OptimizationCallback callback;
		private final Engine engine;

		public CallbackOptimization(Engine engine,
				OptimizationCallback callback) {
			super();
			this.engine = engine;
			this.callback = callback;
		}

		public CallbackOptimization(Engine engine,
				OptimizationCallback callback, int capacity) {
			super(capacity);
			this.engine = engine;
			this.callback = callback;
		}

		@Override
		public final void Evaluate(COptQuestSolution solution)
				throws COptQuestException {
			// Evaluation and monitoring are both left entirely to the callback. This class adds no
			// state beyond the engine and callback.
			callback.evaluate(this, solution, engine);
		}

		@Override
		public final void MonitorStatus(COptQuestSolution solution)
				throws COptQuestException {
			callback.monitorStatus(this, solution, engine);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Serialization always fails. The OptQuest state is held in transient fields and couldn't
		// be restored.
		out.defaultWriteObject();
		throw new RuntimeException(Messages.serializationNotSupported);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Deserialization always fails as well, after the default read.
		in.defaultReadObject();
		throw new RuntimeException(Messages.serializationNotSupported);
	}
}
