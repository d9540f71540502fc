/*
 * Stand-in for an outside optimizer library that no package registry serves. It was written only
 * from the calls that ExperimentOptimization makes, and holds just the members those calls use.
 */
package com.opttek.optquest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A search over decision variables. {@link #Optimize()} proposes solutions (the suggested ones
 * first, then points drawn from the whole range or near the best solution so far, on the
 * variables' steps, never one that breaks a linear constraint) and hands each replication to
 * {@link #Evaluate(COptQuestSolution)}, which subclasses override to run the model. With
 * {@link #SetEvaluate(int) SetEvaluate(1)} (the default) the return of {@code Evaluate} completes
 * the solution; with more, {@code Evaluate} may return at once and report finished solutions
 * through {@link #EvaluateComplete(COptQuestSolution)}, and {@code Evaluate(null)} is called to
 * wait for results. After each replication {@link #MonitorStatus(COptQuestSolution)} is called;
 * on the last replication of an iteration it receives the iteration's record (its objective and
 * requirement values averaged over the replications). The search ends when the iteration limit
 * is reached, no new solution can be found, auto-stop sees no improvement for
 * {@value #AUTO_STOP_ITERATIONS} iterations, or {@link #StopOptimization()} is called.
 */
public class COptQuestOptimization {
	static final int AUTO_STOP_ITERATIONS = 100;
	private static final int PROPOSAL_TRIES = 1000;
	private static final long ENUMERATION_LIMIT = 1000000;

	private final List<COptQuestVariable> variables = new ArrayList<COptQuestVariable>();
	private final List<COptQuestConstraint> constraints = new ArrayList<COptQuestConstraint>();
	private final List<COptQuestStringConstraint> stringConstraints = new ArrayList<COptQuestStringConstraint>();
	private final List<COptQuestRequirement> requirements = new CopyOnWriteArrayList<COptQuestRequirement>();
	private COptQuestUserControlledObjective objective;
	private final List<COptQuestSolution> suggested = new ArrayList<COptQuestSolution>();

	private volatile int maximumIterations = 100;
	private int evaluateCount = 1;
	private boolean useReplications;
	private int minimumReplications = 1;
	private int maximumReplications = 1;
	private boolean autoStop;
	private boolean rejectNonLinear;

	private Random random;
	private final Set<List<Double>> proposed = new HashSet<List<Double>>();
	private final List<Iteration> open = new ArrayList<Iteration>();
	private final List<COptQuestSolution> completed = new ArrayList<COptQuestSolution>();
	private volatile COptQuestSolution best;
	private volatile int completedIterations;
	private int startedIterations;
	private int outstanding;
	private int sinceImprovement;
	private volatile boolean stopRequested;

	/** Creates an empty optimization. */
	public COptQuestOptimization() {
		restart();
	}

	/**
	 * Creates an empty optimization. The number is accepted for the callers' sake; this
	 * stand-in has no use for it.
	 */
	public COptQuestOptimization(int capacity) {
		this();
	}

	/** Evaluates the solution (sets its objective and requirement values); does nothing here. */
	public void Evaluate(COptQuestSolution solution) throws COptQuestException {
	}

	/** Called after each evaluated replication, once its results are taken in; does nothing here. */
	public void MonitorStatus(COptQuestSolution solution) throws COptQuestException {
	}

	/** Reports that the evaluation of a solution handed to {@code Evaluate} has finished. */
	public void EvaluateComplete(COptQuestSolution solution) throws COptQuestException {
		if (solution == null || solution.getOptimization() != this || solution.done || solution.iteration < 0) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "The solution is not being evaluated");
		}
		complete(solution);
	}

	/** Sets how many solutions may be under evaluation at once (1: {@code Evaluate} completes each). */
	public void SetEvaluate(int count) {
		evaluateCount = Math.max(1, count);
	}

	/** Starts the search from the beginning and returns when it ends. */
	public void Optimize() throws COptQuestException {
		restart();
		search();
	}

	/** Continues the search (same history, best solution and counters) and returns when it ends. */
	public void OptimizeAdditional() throws COptQuestException {
		search();
	}

	/** Recomputes the feasibility of the completed iterations and the best solution. */
	public void Recalculate() throws COptQuestException {
		validate();
		synchronized (completed) {
			best = null;
			for (COptQuestSolution record : completed) {
				record.feasible = isFeasible(record);
				if (best == null || compare(record, best) < 0) {
					best = record;
				}
			}
		}
	}

	/** Forgets the search history; the variables, constraints and settings stay. */
	public void SearchRestart() throws COptQuestException {
		restart();
	}

	private void restart() {
		random = new Random(1);
		proposed.clear();
		open.clear();
		synchronized (completed) {
			completed.clear();
		}
		best = null;
		completedIterations = 0;
		startedIterations = 0;
		outstanding = 0;
		sinceImprovement = 0;
	}

	/** Ends the running search once the solutions under evaluation are taken in. */
	public void StopOptimization() {
		stopRequested = true;
	}

	/** Returns the iteration limit. */
	public int GetMaximumIterations() {
		return maximumIterations;
	}

	/** Sets the iteration limit (iterations, not replications). */
	public void SetMaximumIterations(int maximum) {
		maximumIterations = maximum;
	}

	/** Returns the number of iterations with all their replications evaluated. */
	public int GetNumberofCompletedIterations() {
		return completedIterations;
	}

	/** Returns the record of the best completed iteration (feasible ones first), or null. */
	public COptQuestSolution GetBestSolution() {
		return best;
	}

	/** Returns the record of the n-th best completed iteration (n from 1), or null if there are fewer. */
	public COptQuestSolution GetNthBestSolution(int n) throws COptQuestException {
		if (n < 1) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Invalid rank: " + n);
		}
		List<COptQuestSolution> ranked;
		synchronized (completed) {
			ranked = new ArrayList<COptQuestSolution>(completed);
		}
		Collections.sort(ranked, this::compare);
		return n <= ranked.size() ? ranked.get(n - 1) : null;
	}

	/** Creates an empty solution of this optimization, to be filled and suggested. */
	public COptQuestSolution CreateSolution() throws COptQuestException {
		return new COptQuestSolution(this);
	}

	/** Adds a solution to be evaluated before any other (missing values are drawn at random). */
	public void AddSuggestedSolution(COptQuestSolution solution) throws COptQuestException {
		if (solution == null || solution.getOptimization() != this) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "No suggested solution of this optimization");
		}
		suggested.add(solution);
	}

	/** Adds a decision variable. */
	public void AddVariable(COptQuestVariable variable) throws COptQuestException {
		if (variable == null || variables.contains(variable)) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Invalid or repeated variable");
		}
		variables.add(variable);
	}

	/** Adds a linear constraint. */
	public void AddConstraint(COptQuestConstraint constraint) {
		constraints.add(constraint);
	}

	/** Adds a constraint given by an equation (read when the search starts). */
	public void AddConstraint(COptQuestStringConstraint constraint) throws COptQuestException {
		if (constraint == null) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "No constraint");
		}
		stringConstraints.add(constraint);
	}

	/** Adds a requirement. */
	public void AddRequirement(COptQuestRequirement requirement) throws COptQuestException {
		if (requirement == null) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "No requirement");
		}
		requirements.add(requirement);
	}

	/** Sets the objective (there is one). */
	public void AddObjective(COptQuestUserControlledObjective objective) throws COptQuestException {
		if (objective == null || this.objective != null) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "The optimization takes one objective");
		}
		this.objective = objective;
	}

	/** If set, solutions that break an equation constraint are not proposed either (else they are evaluated and infeasible). */
	public void SetRejectNonLinear(boolean rejectNonLinear) {
		this.rejectNonLinear = rejectNonLinear;
	}

	/** Sets whether each iteration is evaluated by several replications. */
	public void SetUseReplications(boolean useReplications) throws COptQuestException {
		this.useReplications = useReplications;
	}

	/** Returns whether replications are used. */
	public boolean GetUseReplications() throws COptQuestException {
		return useReplications;
	}

	/** Sets the minimum number of replications per iteration. */
	public void SetMinimumReplications(int minimum) throws COptQuestException {
		minimumReplications = checkReplications(minimum);
	}

	/** Sets the maximum number of replications per iteration. */
	public void SetMaximumReplications(int maximum) throws COptQuestException {
		maximumReplications = checkReplications(maximum);
	}

	private static int checkReplications(int number) throws COptQuestException {
		if (number < 1) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "Invalid number of replications: " + number);
		}
		return number;
	}

	/** Sets whether the search ends by itself after {@value #AUTO_STOP_ITERATIONS} iterations without improvement. */
	public void SetAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}

	/** Has no effect: {@link #StopOptimization()} is obeyed either way. */
	public void SetUserControlledStop(boolean userControlledStop) {
	}

	boolean hasRequirement(COptQuestRequirement requirement) {
		return requirements.contains(requirement);
	}

	private void validate() throws COptQuestException {
		if (objective == null) {
			throw new COptQuestException(COptQuestException.INVALID_SETUP, "No objective");
		}
		if (variables.isEmpty()) {
			throw new COptQuestException(COptQuestException.INVALID_SETUP, "No variables");
		}
		Map<String, COptQuestVariable> names = new HashMap<String, COptQuestVariable>();
		for (COptQuestVariable variable : variables) {
			variable.validate();
			names.put(variable.getName(), variable);
		}
		for (COptQuestConstraint constraint : constraints) {
			for (COptQuestVariable variable : constraint.variables()) {
				if (!variables.contains(variable)) {
					throw new COptQuestException(COptQuestException.INVALID_SETUP, "A constraint uses a variable that was not added");
				}
			}
		}
		for (COptQuestStringConstraint constraint : stringConstraints) {
			constraint.parse(names);
		}
		if (useReplications && maximumReplications < minimumReplications) {
			throw new COptQuestException(COptQuestException.INVALID_SETUP, "Maximum replications below minimum");
		}
	}

	private void search() throws COptQuestException {
		validate();
		stopRequested = false;
		for (;;) {
			COptQuestSolution solution = stopRequested || outstanding >= evaluateCount ? null : next();
			if (solution != null) {
				outstanding++;
				Evaluate(solution);
				if (evaluateCount == 1 && !solution.done) {
					complete(solution);
				}
			} else if (outstanding > 0) {
				Evaluate(null);
			} else {
				return;
			}
		}
	}

	/** The next replication to evaluate: of an open iteration first, else of a new one; null if none. */
	private COptQuestSolution next() {
		for (Iteration iteration : open) {
			if (!iteration.inFlight) {
				return replicate(iteration);
			}
		}
		if (startedIterations >= maximumIterations || (autoStop && sinceImprovement >= AUTO_STOP_ITERATIONS)) {
			return null;
		}
		Map<COptQuestVariable, Double> values;
		if (!suggested.isEmpty()) {
			values = new HashMap<COptQuestVariable, Double>();
			Map<COptQuestVariable, Double> given = suggested.remove(0).values;
			for (COptQuestVariable variable : variables) {
				Double value = given.get(variable);
				values.put(variable, value != null ? variable.snap(value) : variable.randomValue(random));
			}
		} else {
			values = propose();
			if (values == null) {
				return null;
			}
		}
		proposed.add(key(values));
		Iteration iteration = new Iteration(++startedIterations, values);
		open.add(iteration);
		return replicate(iteration);
	}

	private COptQuestSolution replicate(Iteration iteration) {
		COptQuestSolution solution = new COptQuestSolution(this);
		solution.values.putAll(iteration.values);
		solution.iteration = iteration.number;
		solution.replication = iteration.finished + 1;
		// final at completion; exact for a fixed number of replications
		solution.lastReplication = !useReplications || solution.replication >= maximumReplications;
		iteration.inFlight = true;
		return solution;
	}

	/** New values: random or near the best solution, acceptable and not proposed before; null if none is left. */
	private Map<COptQuestVariable, Double> propose() {
		for (int i = 0; i < PROPOSAL_TRIES; i++) {
			COptQuestSolution centre = best;
			boolean local = centre != null && random.nextInt(10) < 7;
			Map<COptQuestVariable, Double> values = new HashMap<COptQuestVariable, Double>();
			for (COptQuestVariable variable : variables) {
				values.put(variable, local ? centre.values.get(variable) : variable.randomValue(random));
			}
			if (local) {
				do {
					COptQuestVariable variable = variables.get(random.nextInt(variables.size()));
					values.put(variable, variable.neighbour(values.get(variable), random));
				} while (random.nextBoolean());
			}
			if (isAcceptable(values) && !proposed.contains(key(values))) {
				return values;
			}
		}
		return enumerate();
	}

	/** The first acceptable grid point not proposed yet, if all variables are discrete and the grid is small. */
	private Map<COptQuestVariable, Double> enumerate() {
		long size = 1;
		for (COptQuestVariable variable : variables) {
			long count = variable.count();
			if (count < 0 || (size *= count) > ENUMERATION_LIMIT) {
				return null;
			}
		}
		for (long index = 0; index < size; index++) {
			Map<COptQuestVariable, Double> values = new HashMap<COptQuestVariable, Double>();
			long rest = index;
			for (COptQuestVariable variable : variables) {
				values.put(variable, variable.valueAt(rest % variable.count()));
				rest /= variable.count();
			}
			if (isAcceptable(values) && !proposed.contains(key(values))) {
				return values;
			}
		}
		return null;
	}

	private List<Double> key(Map<COptQuestVariable, Double> values) {
		List<Double> key = new ArrayList<Double>();
		for (COptQuestVariable variable : variables) {
			key.add(values.get(variable));
		}
		return key;
	}

	private boolean isAcceptable(Map<COptQuestVariable, Double> values) {
		for (COptQuestConstraint constraint : constraints) {
			if (!constraint.isSatisfied(values)) {
				return false;
			}
		}
		return !rejectNonLinear || satisfiesEquations(values);
	}

	private boolean satisfiesEquations(Map<COptQuestVariable, Double> values) {
		for (COptQuestStringConstraint constraint : stringConstraints) {
			if (!constraint.isSatisfied(values)) {
				return false;
			}
		}
		return true;
	}

	private boolean isFeasible(COptQuestSolution solution) {
		for (COptQuestConstraint constraint : constraints) {
			if (!constraint.isSatisfied(solution.values)) {
				return false;
			}
		}
		for (COptQuestRequirement requirement : requirements) {
			Double value = solution.requirementValues.get(requirement);
			if (value == null || !requirement.accepts(value)) {
				return false;
			}
		}
		return satisfiesEquations(solution.values);
	}

	/** Takes in the results of a replication, closes its iteration if it was the last, then monitors. */
	private void complete(COptQuestSolution solution) throws COptQuestException {
		solution.done = true;
		outstanding--;
		Iteration iteration = null;
		for (Iteration candidate : open) {
			if (candidate.number == solution.iteration) {
				iteration = candidate;
			}
		}
		if (iteration == null) {
			throw new COptQuestException(COptQuestException.INVALID_ARGUMENT, "The solution's iteration is not open");
		}
		iteration.inFlight = false;
		iteration.finished++;
		double value = solution.objectiveValue;
		iteration.sum += value;
		iteration.sumOfSquares += value * value;
		for (COptQuestRequirement requirement : requirements) {
			Double v = solution.requirementValues.get(requirement);
			iteration.requirementSums.merge(requirement, v != null ? v : Double.NaN, Double::sum);
		}
		solution.lastReplication = !useReplications || iteration.finished >= maximumReplications
				|| (iteration.finished >= minimumReplications
						&& objective.isPrecise(iteration.finished, iteration.sum, iteration.sumOfSquares));
		solution.feasible = isFeasible(solution);
		COptQuestSolution monitored = solution;
		if (solution.lastReplication) {
			open.remove(iteration);
			COptQuestSolution record = new COptQuestSolution(this);
			record.values.putAll(iteration.values);
			record.iteration = iteration.number;
			record.replication = iteration.finished;
			record.objectiveValue = iteration.sum / iteration.finished;
			for (Map.Entry<COptQuestRequirement, Double> sum : iteration.requirementSums.entrySet()) {
				record.requirementValues.put(sum.getKey(), sum.getValue() / iteration.finished);
			}
			record.lastReplication = true;
			record.done = true;
			record.feasible = isFeasible(record);
			synchronized (completed) {
				completed.add(record);
			}
			if (best == null || compare(record, best) < 0) {
				best = record;
				sinceImprovement = 0;
			} else {
				sinceImprovement++;
			}
			completedIterations++;
			monitored = record;
		}
		MonitorStatus(monitored);
	}

	/** Ranking: feasible first, then by objective in its direction (NaN last), then earlier iteration first. */
	private int compare(COptQuestSolution a, COptQuestSolution b) {
		if (a.feasible != b.feasible) {
			return a.feasible ? -1 : 1;
		}
		double x = a.objectiveValue, y = b.objectiveValue;
		if (Double.isNaN(x) != Double.isNaN(y)) {
			return Double.isNaN(x) ? 1 : -1;
		}
		if (x != y && !Double.isNaN(x)) {
			return objective.isMaximize() == (x > y) ? -1 : 1;
		}
		return Integer.compare(a.iteration, b.iteration);
	}

	/** An iteration: one point of the search and the sums of its replications' results. */
	private static final class Iteration {
		final int number;
		final Map<COptQuestVariable, Double> values;
		final Map<COptQuestRequirement, Double> requirementSums = new HashMap<COptQuestRequirement, Double>();
		int finished;
		boolean inFlight;
		double sum;
		double sumOfSquares;

		Iteration(int number, Map<COptQuestVariable, Double> values) {
			this.number = number;
			this.values = values;
		}
	}
}
