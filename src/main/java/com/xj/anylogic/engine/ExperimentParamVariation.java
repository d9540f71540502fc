package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for experiments that modify the root object parameters on each
 * iteration with the option to perform several simulation replications at each
 * iteration.
 * <p>
 * Before each iteration {@link #setupRootParameters(ActiveObject, int, boolean)} is called,
 * in which the varied parameters have to be changed.
 * {@link #evaluateStopConditions(ActiveObject)} function is also available to
 * be overridden by the experiment to dynamically stop the experiment.
 * <p>
 * If more than one thread is configured, iterations are evaluated in parallel.
 */
public abstract class ExperimentParamVariation<ROOT extends ActiveObject> extends ReplicatedExperiment<ROOT> {
	private static final long serialVersionUID = 3597701752984577672L;
	
	private int maxIterations = -1;
	private volatile int currentIterationIndex;
	private final AtomicInteger completedIterations = new AtomicInteger();
	private int currentReplicationIndex;
	private boolean useReplications;
	private boolean fixedReplications;
	private int minReplications;
	private int maxReplications;
	private double relativeError;
	private int confidenceLevelIndex;
	private boolean lastReplication;
	private volatile boolean stopped;
	private boolean finished;
	/** Error raised during a run; set together with {@link #stopped}. */
	private transient volatile Throwable error;
	
	/** Statistics object for iterating through the replications */
	private StatisticsDiscrete replicationStatistics = null;
	
	/** Cached numbers of values of each range parameter. */
	private int[] rangeParameterValuesNumbers = null;
	
	/** Iteration tasks left unfinished by a pause request. Stays empty unless
	 * iterations are evaluated in parallel. */
	private List<IterationTask> pendingIterations;
	
	/**
	 * Student t critical values. Row 0 is the infinity row and row k holds k degrees of freedom;
	 * column c is confidenceLevelIndex c + 1. For example, row 4 with confidenceLevelIndex 3 gives
	 * 2.776.
	 */
	private static final double[][] tCriticalValues = {
		{1.282,	1.645,	1.960,		2.326,		2.576,		3.291},		//<- infinity
		{3.078,	6.314,	12.706,		31.821,		63.657,		636.619},	//1.row -  degree of freedom
		{1.886,	2.920,	4.303,		6.965,		9.925,		31.599},	//2.row
		{1.638,	2.353,	3.182,		4.541,		5.841,		12.924},
		{1.533,	2.132,	2.776,		3.747,		4.604,		8.610},
		{1.476,	2.015,	2.571,		3.365,		4.032,		6.869},
		{1.440,	1.943,	2.447,		3.143,		3.707,		5.959},
		{1.415,	1.895,	2.365,		2.998,		3.499,		5.408},
		{1.397,	1.860,	2.306,		2.896,		3.355,		5.041},
		{1.383,	1.833,	2.262,		2.821,		3.250,		4.781},		//10.row
		{1.372,	1.812,	2.228,		2.764,		3.169,		4.587},
		{1.363,	1.796,	2.201,		2.718,		3.106,		4.437},
		{1.356,	1.782,	2.179,		2.681,		3.055,		4.318},
		{1.350,	1.771,	2.160,		2.650,		3.012,		4.221},
		{1.345,	1.761,	2.145,		2.624,		2.977,		4.140},
		{1.341,	1.753,	2.131,		2.602,		2.947,		4.073},
		{1.337,	1.746,	2.120,		2.583,		2.921,		4.015},
		{1.333,	1.740,	2.110,		2.567,		2.898,		3.965},
		{1.330,	1.734,	2.101,		2.552,		2.878,		3.922},
		{1.328,	1.729,	2.093,		2.539,		2.861,		3.883},		//20.row
		{1.325,	1.725,	2.086,		2.528,		2.845,		3.850},
		{1.323,	1.721,	2.080,		2.518,		2.831,		3.819},
		{1.321,	1.717,	2.074,		2.508,		2.819,		3.792},
		{1.319,	1.714,	2.069,		2.500,		2.807,		3.768},
		{1.318,	1.711,	2.064,		2.492,		2.797,		3.745},
		{1.316,	1.708,	2.060,		2.485,		2.787,		3.725},
		{1.315,	1.706,	2.056,		2.479,		2.779,		3.707},
		{1.314,	1.703,	2.052,		2.473,		2.771,		3.690},
		{1.313,	1.701,	2.048,		2.467,		2.763,		3.674},
		{1.311,	1.699,	2.045,		2.462,		2.756,		3.659},		//30.row
		{1.310,	1.697,	2.043,		2.457,		2.750,		3.646},
	};
	
	/**
	 * Constructs this experiment. Iterations are evaluated in parallel if more
	 * than one thread is configured.
	 */
	public ExperimentParamVariation() {
		// One evaluator pool is built only when more than one thread is configured. In that case
		// the pending list is synchronized, because evaluator threads add to it while
		// runModel walks it.
		super(EngineSupport.getProcessorCount() == 1);
		if (EngineSupport.getProcessorCount() > 1) {
			parallelEvaluators = new EvaluatorPool(this, false);
			pendingIterations = Collections.synchronizedList(new ArrayList<IterationTask>());
		} else {
			// This is an immutable empty list. Only IterationTask adds to it, and tasks are
			// created only in parallel mode.
			pendingIterations = Collections.emptyList();
		}
	}
	
	/**
	 * Constructs this experiment.
	 * 
	 * @param allowParallelEvaluation specifies, whether running experiment potentially in parallel is allowed.
	 * Use <code>false</code> value if experiment code relies on a single-threaded execution.
	 */
	public ExperimentParamVariation(boolean allowParallelEvaluation) {
		super(!allowParallelEvaluation || EngineSupport.getProcessorCount() == 1);
		if (allowParallelEvaluation && EngineSupport.getProcessorCount() > 1) {
			parallelEvaluators = new EvaluatorPool(this, false);
			pendingIterations = Collections.synchronizedList(new ArrayList<IterationTask>());
		} else {
			pendingIterations = Collections.emptyList();
		}
	}
	
	@Override
	public final double getProgress() {
		// Progress reports 1 only when no evaluator is still busy. Until then the base value is
		// used, even after a stop or the last enqueue.
		if (stopped || (finished && pendingIterations.isEmpty())) {
			if (parallelEvaluators == null) {
				return 1;
			}
			boolean idle = true;
			for (EvaluatorPool.EvaluatorThread evaluator : parallelEvaluators.evaluators) {
				if (evaluator.busy) {
					idle = false;
					break;
				}
			}
			if (idle) { //if everything is idle
				return 1;
			}
		}
		return super.getProgress();
	}
	
	@Override
	public int getCurrentIteration() {
		final IterationTask it = currentIterationTask();
		// The stored index is zero-based; the value returned is one-based.
		return (it != null ? it.iterationIndex : currentIterationIndex) + 1;
	}
	
	@Override
	public int getNumberOfCompletedIterations() {
		return completedIterations.get();
	}
	
	@Override
	public int getCurrentReplication() {
		IterationTask it = currentIterationTask();
		return (it != null ? it.replicationIndex : currentReplicationIndex) + 1;
	}
	
	@Override
	public final boolean isUseReplications() {
		return useReplications;
	}
	
	@Override
	public void setUseReplications(boolean value) {
		useReplications = value;
		// Turning replications off drops the statistics, so later runs add no confidence values;
		// turning them on again with variable replications set brings them back.
		if (!useReplications) {
			replicationStatistics = null;
		} else if (!fixedReplications && maxReplications > 0 && !isParallel() && replicationStatistics == null) {
			replicationStatistics = new StatisticsDiscrete();
		}
	}
	
	@Override
	public void setFixedReplicationsNumber(int value) {
		fixedReplications = true;
		minReplications = value;
		maxReplications = value;
		replicationStatistics = null;
	}
	
	@Override
	public void setVariableReplicationsNumber(int minReplicationsNumber,
			int maxReplicationsNumber, int confidenceLevelIndex,
			double maxRelativeError) {
		fixedReplications = false;
		// Every argument is checked before it is stored. A confidence index outside 1 to 6 would
		// fall outside the t-table columns.
		if (minReplicationsNumber < 1 || maxReplicationsNumber < minReplicationsNumber) {
			throw new RuntimeException(Messages.invalidReplicationsNumbers);
		}
		switch (confidenceLevelIndex) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			break;
		default:
			throw new RuntimeException(Messages.invalidConfidenceLevel);
		}
		minReplications = minReplicationsNumber;
		maxReplications = maxReplicationsNumber;
		if (maxRelativeError <= 0 || maxRelativeError >= 1) {
			throw new RuntimeException(Messages.invalidRelativeError);
		}
		relativeError = maxRelativeError;
		this.confidenceLevelIndex = confidenceLevelIndex;
		
		// Only the single-threaded path shares one statistics object. In parallel mode each
		// IterationTask owns its own.
		if (!isParallel() && replicationStatistics == null) {
			replicationStatistics = new StatisticsDiscrete();
		}
	}
	
	/** Returns the iteration task processed by the current evaluator thread,
	 * or {@code null} if iterations are not evaluated in parallel or the
	 * current thread is not an evaluator thread running such a task.
	 */
	private IterationTask currentIterationTask() {
		if (isParallel()) {
			Thread thread = Thread.currentThread();
			if (thread instanceof EvaluatorPool.EvaluatorThread) {
				EvaluatorPool.EvaluatorThread evaluator = (EvaluatorPool.EvaluatorThread) thread;
				Event event = evaluator.getCurrentEvent();
				if (IterationTask.class.isInstance(event)) {
					return (IterationTask) event;
				}
			}
		}
		return null;
	}
	
	/**
	 * Allows to judge whether the latest replication will be the last replication within the current iteration.
	 * @return {@code true} if after current replication, iteration simulation process will stop.
	 * Otherwise returns {@code false}.
	 */
	@Override
	public final boolean isLastReplication() {
		IterationTask it = currentIterationTask();
		return it != null ? it.iterationDone : lastReplication;
	}
	
	/**
	 * If this function returns true, the experiment will be stopped. The
	 * default implementation always returns false. Override this function to check the
	 * desired condition to dynamically stop the experiment. This function is called
	 * after every replication.
	 * 
	 * @param root
	 *            the root of the model
	 */
	public boolean evaluateStopConditions(ROOT root) {
		return false;
	}
	
	/**
	 * Returns the number of range parameters.
	 * @return range parameters number
	 */
	public int getRangeParametersNumber() {
		return 0;
	}
	
	/**
	 * Returns the number of different values that the given range parameter takes. 
	 * @param parameterIndex Number of range-parameter whose values number must be returned
	 * @return range parameter values number
	 */
	private int getRangeParameterValuesNumber(int parameterIndex) {
		// This array is computed once and cached. It is reached only when
		// getRangeParametersNumber() is positive, so a subclass overriding one of the two methods
		// must override the other as well.
		if (rangeParameterValuesNumbers == null) {
			rangeParameterValuesNumbers = calculateRangeParameterValuesNumbers();
		}
		return rangeParameterValuesNumbers[parameterIndex];
	}
	
	/**
	 * In this function current iteration range parameter with given index must be obtained and
	 * set to the parameter in {@code root} object.
	 * 
	 * @param root controlled root object
	 * @param parameterIndex Number of range-parameter that must be set to controlled parameter in {@code root} object
	 * @param valueIndex Index of this range-parameter value for current iteration
	 */
	public void setupRangeVariedParameter(ROOT root, int parameterIndex, int valueIndex, boolean loadFromSnapshot) {
	}
	
	/**
	 * Returns the number of maximum iterations.
	 * 
	 * @return the number of maximum iterations
	 */
	@Override
	public int getMaximumIterations() {
		// A value of -1 means not computed yet. The result is the product of all value counts;
		// with no range parameters it is 1. For example, counts {3, 2} give 6 iterations.
		if (maxIterations < 0) {
			maxIterations = 1;
			int parametersNumber = getRangeParametersNumber();
			for (int i = 0; i < parametersNumber; ++i) {
				maxIterations *= getRangeParameterValuesNumber(i);
			}	
		}
		return maxIterations;
	}
	
	/**
	 * Configure {@code root} object parameters for current iteration.
	 * 
	 * @param root the root of the model; its parameters are configured for the
	 *            iteration with number getCurrentIteration() - 1
	 */
	public void setupRootParameters(ROOT root, int iterationIndex, boolean loadFromSnapshot) {
		int parametersNumber = getRangeParametersNumber();
		// getCurrentIteration() reads the task's own index when called in an evaluator thread. The
		// index is split in mixed radix, with parameter 0 varying fastest. For example, with
		// counts {3, 2}, iteration 4 gives value 1 for parameter 0 and value 1 for parameter 1.
		int iteration = getCurrentIteration() - 1;
		for (int i = 0; i < parametersNumber; ++i) {
			int curValuesNumber = getRangeParameterValuesNumber(i);
			int nextIteration = iteration / curValuesNumber;
			setupRangeVariedParameter(root, i, iteration - nextIteration * curValuesNumber, loadFromSnapshot);
			iteration = nextIteration;
		}		
	}
	
	/**
	 * Implement this function to set the method of objective function
	 * value computation at a single replication.
	 * In the default implementation this function returns value Double.NaN.
	 * The returned value is used to compute a confidence interval
	 * during variable-number replications.
	 * @param root the root of the model
	 * @return the objective function value
	 */
	public double getValueForConfidenceComputation(ROOT root) {
		return Double.NaN;
	}
	
	/**
	 * Returns array with size {@code getRangeParametersNumber()} where each item
	 * specifies the number of different values that will take the corresponding
	 * parameter during the search.
	 * 
	 * @return array of range parameter values numbers
	 */
	public int[] calculateRangeParameterValuesNumbers() {
		return null;
	}
	
	/**
	 * Returns the value from the Student's t-distribution with given parameter
	 * 
	 * @param degreesOfFreedom row of the table; rows beyond the table use the infinity row
	 */
	private double getTCriticalValue(int degreesOfFreedom) {
		// The degrees of freedom pick the row. Any count of 32 or more uses the infinity row.
		if (degreesOfFreedom >= tCriticalValues.length) {
			return tCriticalValues[0][confidenceLevelIndex - 1];
		} else {
			return tCriticalValues[degreesOfFreedom][confidenceLevelIndex - 1];
		}
	}
	
	/**
	 * Returns the half-width of confidence interval for statistics object {@code statistics}
	 * with given {@code confidenceLevelIndex} (from 1 to 6 - confidence
	 * levels from 80% to 99,9 %, respectively)
	 * 
	 * @return half-width of the confidence interval
	 */
	private double computeConfidenceHalfWidth(StatisticsDiscrete statistics) {
		int n = statistics.count();
		// With no samples the half-width is 0.
		if (n == 0) {
			return 0;
		}
		double t = getTCriticalValue(n - 1);
		double stdDev = statistics.deviation(); 
		// For example, n = 4 (3 degrees of freedom, t = 3.182 at 95%) and a deviation of 2 give 3.182 * 2 / 2 = 3.182.
		return t * stdDev / Math.sqrt(n);
	}
	
	@Override
	final String getRunThreadName() {
		return Messages.parameterVariationTitle;
	}
	
	@Override
	final int runModel(boolean starting) {
		if (!isParallel()) { //traditional single-threaded processing
			return runSingleThreaded(starting);
		}
		// Resuming with no new pause re-enqueues every paused task. If a pause is requested again,
		// only the last task is resumed, and no new iterations are enqueued.
		boolean consume = true;
		if (starting) {
			currentIterationIndex = 0;
			completedIterations.set(0);
			pendingIterations.clear();
			stopped = false;
			finished = false;
			error = null;
		} else {
			synchronized (pendingIterations) {
				if (!pendingIterations.isEmpty()) {
					if (!isPauseRequested()) {
						for (IterationTask task: pendingIterations) {
							parallelEvaluators.enqueue(task);
						}
						pendingIterations.clear();
					} else {
						consume = false;
						//pause requested: resume only the last pending task
						parallelEvaluators.enqueue(pendingIterations.remove(pendingIterations.size() - 1));
					}
				}
			}
		}
		prepareRun();
		int maxIters = getMaximumIterations();
		Engine engine = getEngine();
		engine.prepareExecution();
		while (consume && !finished) {
			// The loop waits for an empty queue before each enqueue, so it never adds a task while
			// another is still queued. A stop seen after the wait ends enqueueing.
			parallelEvaluators.waitUntilQueueEmpty();
			if (stopped) {
				break;
			}
			parallelEvaluators.enqueue(new IterationTask(currentIterationIndex));
			//task enqueued, move forward
			if (currentIterationIndex + 1 < maxIters) {
				++currentIterationIndex;
			} else {
				finished = true;
			}
			//pause requested
			if (isPauseRequested()) {
				break;
			}
		}
		//wait until all evaluators are idle
		parallelEvaluators.waitUntilIdle();
		if (error != null) {
			stopped = true;
			throw EngineSupport.wrap(error);
		}
		// The method returns FINISHED after a stop, or after completion with nothing paused, and
		// PAUSED when work is left for a later call.
		if (stopped || (finished && pendingIterations.isEmpty())) {
			return FINISHED;
		}
		return PAUSED;
	}
	
	private int runSingleThreaded(boolean starting) {
		if (starting) {
			currentIterationIndex = 0;
			completedIterations.set(0);
			currentReplicationIndex = 0;
			lastReplication = false;
			stopped = false;
			finished = false;
			error = null;
			if (replicationStatistics != null) {
				replicationStatistics.reset();
			}
		}
		
		prepareRun();
		int maxIters = getMaximumIterations();
		Engine engine = getEngine();
		engine.prepareExecution();
		
		//Every loop of the while(...) runs one replication; a pause request
		//is honoured after any replication.
		while (!stopped && !finished) {
			// The previous run's step count is read before the engine is reset for the new run.
			stepCounter.addAndGet(engine.getStep());
			engine.resetForNewRun();
			ROOT root = loadOrCreateRoot(engine);
			setupRootParameters(root, currentIterationIndex, isLoadRootFromSnapshot());
			onBeforeSimulationRun(root);
			if (engine.getState() == IDLE) {
				engine.start(root);
			}
			
			final double value;
			try {
				engine.runFast();
				if (engine.getState() == ERROR) {
					throw new RuntimeException(String.format(Messages.iterationFailed, getCurrentIteration()));
				}
				if (engine.getState() == PAUSED) {
					throw new RuntimeException(String.format(Messages.iterationNotFinished, getCurrentIteration()));
				}
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				error = t;
				stopped = true;
				
			}
			
			// A stop request or an error forces this to be the last replication of the iteration.
			stopped |= evaluateStopConditions(root);
			//replication complete, save the iteration value
			value = (replicationStatistics != null ? getValueForConfidenceComputation(root) : 0.0);
			if (replicationStatistics != null) {
				replicationStatistics.add(value);
			}
			
			//if we have to do more replications than one
			if (!stopped && useReplications && currentReplicationIndex + 1 != maxReplications) {
				//variable replications number
				if (!fixedReplications && currentReplicationIndex + 1 >= minReplications) {
					double halfIntervalWidth = computeConfidenceHalfWidth(replicationStatistics);
					// For example, relativeError 0.05 and value 20 give a limit of 1.0. A
					// half-width of 0.8 ends the iteration.
					if (halfIntervalWidth <= relativeError * Math.abs(value)) {
						lastReplication = true;
					}
					if (!lastReplication) {
						double mean = replicationStatistics.mean();
						// The iteration also ends when the latest value lies outside the interval
						// around the mean.
						double absoluteError = Math.abs(mean - value);
						if (absoluteError > halfIntervalWidth) {
							lastReplication = true;
						}
					}
				}
			} else {
				//no further replications for this iteration
				lastReplication = true;
			}
			
			try {
				engine.stop();
				if (engine.getState() == ERROR) {
					throw new RuntimeException(String.format(Messages.iterationFailed, getCurrentIteration()));
				}
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				error = t;
				stopped = true;
			}
			
			// A failed or stopped replication still counts as a completed iteration, but the
			// iteration index does not advance.
			if (lastReplication) {
				//iteration complete
				onAfterIteration();
				completedIterations.incrementAndGet();
				
				if (!stopped) {
					if (currentIterationIndex + 1 < maxIters) {
						++currentIterationIndex;
						currentReplicationIndex = 0;
						lastReplication = false;
						if (replicationStatistics != null) {
							replicationStatistics.reset();
						}
					} else {
						finished = true;
					}
				}
			} else {
				++currentReplicationIndex;
			}
			if (error != null) {
				stopped = true;
				throw EngineSupport.wrap(error);
			}
			//pause requested
			if (isPauseRequested()) {
				break;
			}
		}
		if (stopped || finished) {
			return FINISHED;
		}
		return PAUSED;
	}
	
	private class IterationTask extends Event {
		private static final long serialVersionUID = 1041899025923861316L;
		
		private ExperimentParamVariation owner;
		private final int iterationIndex;
		private int replicationIndex = 0;
		private boolean iterationDone = false;
		private final StatisticsDiscrete replicationStatistics;
		private boolean continueRunning;
		
		private IterationTask(int index) {
			super(true, true);
			owner = ExperimentParamVariation.this;
			iterationIndex = index;
			// Each task keeps its own statistics, and only for variable replications, so parallel
			// iterations never share samples.
			replicationStatistics = (owner.useReplications && !owner.fixedReplications ? new StatisticsDiscrete() : null);
		}
		
		@Override
		final void onStart() {
			engine.interactive = false;
			owner.stepCounter.addAndGet(engine.getStep());
			try {
				engine.resetForNewRun();
				ActiveObject root = owner.loadOrCreateRoot(engine);
				owner.setupRootParameters(root, iterationIndex, owner.isLoadRootFromSnapshot());
				owner.onBeforeSimulationRun(root);
				if (engine.getState() != IDLE) {
					return;
				}
				engine.start(root);
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				// A start failure only records the error and the stop request. runModel
				// rethrows the error after the evaluators go idle.
				owner.error = t;
				owner.stopped = true;
				return;
			}
		}
		
		@Override
		final void process() {
			try {
				engine.runFast();
				if (engine.getState() == ERROR) {
					throw new RuntimeException(String.format(Messages.iterationFailed, owner.getCurrentIteration()));
				}
				if (engine.getState() == PAUSED) {
					throw new RuntimeException(String.format(Messages.iterationNotFinished, owner.getCurrentIteration()));
				}
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				owner.error = t;
				owner.stopped = true;
			}
		}
		
		@Override
		final void onFinish() {
			try {
				//Allow experiment to collect data from Engine before engine.stop() is called.
				owner.onEngineFinished();
			} catch (Throwable t) {
				EngineSupport.handleError(t);
				owner.error = t;
				owner.stopped = true;
			}
			ActiveObject root = engine.getRoot();
			
			//The experiment may request stopping
			if (owner.evaluateStopConditions(root)) {
				owner.stopped = true;
			}
			// These are the same stopping rules as the single-threaded loop, applied per task with
			// replicationIndex and iterationDone.
			final double value = (replicationStatistics != null ? owner.getValueForConfidenceComputation(root) : 0.0);
			if (replicationStatistics != null) {
				replicationStatistics.add(value);
			}
			
			//if we have to do more replications than one
			if (!owner.stopped && owner.useReplications && replicationIndex + 1 != owner.maxReplications) {
				//variable replications number
				if (!owner.fixedReplications && replicationIndex + 1 >= owner.minReplications) {
					double halfIntervalWidth = owner.computeConfidenceHalfWidth(replicationStatistics);
					if (halfIntervalWidth <= owner.relativeError * Math.abs(value)) {
						iterationDone = true;
					}
					if (!iterationDone) {
						double mean = replicationStatistics.mean();
						double absoluteError = Math.abs(mean - value);
						if (absoluteError > halfIntervalWidth) {
							iterationDone = true;
						}
					}
				}
			} else {
				//no further replications for this iteration
				iterationDone = true;
			}
			
			engine.stop();
			
			// repeat() returns this value. It is true only while this iteration still needs
			// replications and no pause is requested.
			continueRunning = !iterationDone;
			if (iterationDone) {
				//iteration complete
				owner.onAfterIteration();
				owner.completedIterations.incrementAndGet();
			} else {
				++replicationIndex;
			}
			
			//if requested to pause, stop repeating this task
			if (owner.isPauseRequested()) {
				continueRunning = false;
				//save partial replications results for later use
				if (!iterationDone) {
					owner.pendingIterations.add(this);
				}
			}
		}
		
		@Override
		final boolean repeat() {
			return continueRunning;
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The evaluator pool is recreated and started according to the thread count configured at
		// load time, unless parallel evaluation was disallowed (the pending list is then immutable).
		if (EngineSupport.getProcessorCount() > 1 && pendingIterations != Collections.<IterationTask>emptyList()) {
			parallelEvaluators = new EvaluatorPool(this, false);
			parallelEvaluators.startAll();
		}
	}
}
