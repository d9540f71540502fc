/*
 * Runs ExperimentOptimization on a small quadratic model and checks the outcome of the search.
 * Each reset declares two integer variables from -10 to 10, and setup() then lets a test add
 * suggested solutions, constraints or replications. For each run, setupRootParameters copies the
 * current values into a Quad, and the model computes its value on startup. onEngineFinished then
 * reports that value plus noise() as the objective, and onAfterIteration records the iteration
 * number and thread. runAndWait polls getState and joins the recorded thread. The tests expect
 * state 4 after a search ends, 1 after a pause and 5 after a failing run.
 */
package com.xj.anylogic.engine.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestStringConstraint;
import com.opttek.optquest.COptQuestUserControlledObjective;
import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.OptimizationCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Optimizes a tiny model through {@link ExperimentOptimization}: (x - 3)^2 + (y + 1)^2 over the
 * integers -10..10, whose minimum 0 lies at (3, -1). The experiments live in this package because
 * experiment classes may not be declared in the engine package.
 */
public class ExperimentOptimizationTest {

	/** The model: computes its value from its parameters when it starts. */
	public static class Quad extends ActiveObject {
		/**
		 * x and y are set by setupRootParameters before startup; value is computed from them on
		 * startup.
		 */
		double x, y, value;

		Quad(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void onStartup() {
			// Zero only at (3,-1), which is on the integer grid.
			value = (x - 3) * (x - 3) + (y + 1) * (y + 1);
		}
	}

	static class QuadOptimization extends ExperimentOptimization<Quad> {
		/**
		 * Each variable takes 21 values, from -10 to 10 in steps of 1.
		 */
		final COptQuestVariable x = new COptQuestVariable();
		final COptQuestVariable y = new COptQuestVariable();
		final int maximumIterations;
		/**
		 * Synchronized because the callbacks may run on several threads in parallel mode.
		 */
		final List<Integer> iterations = Collections.synchronizedList(new ArrayList<Integer>());
		/**
		 * Counts finished model runs; with replications this is more than the number of
		 * iterations.
		 */
		final AtomicInteger runs = new AtomicInteger();
		/**
		 * Volatile because the run thread writes it while runAndWait reads it on the test thread.
		 */
		volatile Thread runThread;

		QuadOptimization(boolean parallel, int maximumIterations) {
			super(parallel);
			this.maximumIterations = maximumIterations;
		}

		@Override
		public Quad createRoot(Engine engine) {
			return new Quad(engine);
		}

		@Override
		public void reset() {
			// setup() is called last, so the subclasses can refer to x and y after they have been
			// added.
			setObjectiveMinimize();
			setParameterVariableName(x, "x");
			setParameterVariableName(y, "y");
			for (COptQuestVariable v : new COptQuestVariable[] { x, y }) {
				setParameterVariableLowerBound(v, -10);
				setParameterVariableUpperBound(v, 10);
				setParameterVariableStepSize(v, 1);
				addParameterVariable(v);
			}
			setMaximumIterations(maximumIterations);
			setup();
		}

		void setup() {
		}

		/** Added to the model's value; 0 unless overridden. */
		double noise() {
			return 0;
		}

		@Override
		public void setupRootParameters(Quad root, boolean load) {
			// Reads the values proposed for the run now starting.
			root.x = getCurrentParamValue(x);
			root.y = getCurrentParamValue(y);
		}

		@Override
		public void onEngineFinished() {
			runs.incrementAndGet();
			// The cast is needed because getRoot is not typed as Quad.
			setCurrentObjectiveValue(((Quad) getEngine().getRoot()).value + noise());
		}

		@Override
		public void onAfterIteration() {
			// Lets runAndWait join the thread that ran the callbacks.
			runThread = Thread.currentThread();
			iterations.add(getCurrentIteration());
		}
	}

	/** Runs (or resumes) the experiment and waits until its run thread has ended. */
	private static void runAndWait(QuadOptimization e) throws InterruptedException {
		// Cleared first so a resumed run joins only its own thread.
		e.runThread = null;
		e.run();
		// Waits about 2 seconds at most (1000 polls of 2 ms) while the state is 2 or 6. It then
		// joins the last run thread for up to 2 seconds so the callbacks have ended before
		// assertions.
		for (int i = 0; i < 1000 && (e.getState() == 2 || e.getState() == 6); i++) {
			Thread.sleep(2);
		}
		if (e.runThread != null) {
			e.runThread.join(2000);
		}
	}

	/**
	 * The expected iteration numbers, for example oneTo(3) is [1, 2, 3].
	 */
	private static List<Integer> oneTo(int n) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 1; i <= n; i++) {
			list.add(i);
		}
		return list;
	}

	@Test
	public void findsTheKnownMinimumStartingFromTheSuggestedSolution() throws Exception {
		final double[] first = new double[2];
		QuadOptimization e = new QuadOptimization(false, 150) {
			@Override
			void setup() {
				// The suggested point (-7,5) must be the first one evaluated.
				setParameterVariableSuggestedValue(x, -7);
				setParameterVariableSuggestedValue(y, 5);
				addSuggestedSolution();
			}

			@Override
			public void setupRootParameters(Quad root, boolean load) {
				super.setupRootParameters(root, load);
				// runs is still 0 only before the first run finishes, so only that run's
				// parameters are kept.
				if (runs.get() == 0) {
					first[0] = root.x;
					first[1] = root.y;
				}
			}
		};
		runAndWait(e);
		assertEquals(4, e.getState());
		assertEquals(-7, first[0], 0);
		assertEquals(5, first[1], 0);
		assertEquals(150, e.getNumberOfCompletedIterations());
		assertEquals(150, e.runs.get());
		// Each iteration is one run, numbered from 1 without gaps.
		assertEquals(oneTo(150), e.iterations);
		assertEquals(1, e.getProgress(), 0);
		assertEquals(0, e.getBestObjectiveValue(), 0);
		assertEquals(3, e.getBestParamValue(e.x), 0);
		assertEquals(-1, e.getBestParamValue(e.y), 0);
		assertTrue(e.isBestSolutionFeasible());
		e.selectNthBestSolution(2);
		// 1 is the next possible objective on the integer grid above 0, given by any grid
		// neighbour of (3,-1).
		assertEquals(1, e.getSelectedNthBestObjectiveValue(), 0);
	}

	@Test
	public void constraintAndRequirementExcludeTheUnconstrainedMinimum() throws Exception {
		// Declared outside setup so onEngineFinished can report the model's y against it.
		final COptQuestRequirement yAtLeast = new COptQuestRequirement();
		QuadOptimization e = new QuadOptimization(false, 200) {
			@Override
			void setup() {
				// x + y <= 0 moves the minimum to (2, -2); y >= -1.5 (a requirement on the model's y) to (1, -1)
				COptQuestConstraint sum = new COptQuestConstraint();
				// The linear constraint is applied by the optimizer to every proposed point, which
				// the loop below relies on.
				addLinearConstraintVariable(sum, x, 1);
				addLinearConstraintVariable(sum, y, 1);
				setLinearConstraintRHS(sum, 0);
				addConstraint(sum);
				setRequirementLowerBound(yAtLeast, -1.5);
				addRequirement(yAtLeast);
				// evaluated, and infeasible where broken; it does not bind at the minimum
				COptQuestStringConstraint square = new COptQuestStringConstraint();
				// With |x| limited to 2, the requirement's best point (1,-1) still satisfies it.
				setConstraintEquation(square, "x * x <= 2 ^ 2");
				addConstraint(square);
			}

			@Override
			public void onEngineFinished() {
				super.onEngineFinished();
				// Reported after each run, once the model has its y.
				setCurrentRequirementValue_xjal(yAtLeast, ((Quad) getEngine().getRoot()).y);
			}
		};
		runAndWait(e);
		assertEquals(4, e.getState());
		// (1 - 3)^2 + (-1 + 1)^2 = 4.
		assertEquals(4, e.getBestObjectiveValue(), 0);
		assertEquals(1, e.getBestParamValue(e.x), 0);
		assertEquals(-1, e.getBestParamValue(e.y), 0);
		assertTrue(e.isBestSolutionFeasible());
		// the ranking puts every feasible iteration before the infeasible ones, each group by objective
		boolean infeasibleSeen = false;
		// Reset when the first infeasible solution appears, because the objective order restarts
		// there.
		double previous = Double.NEGATIVE_INFINITY;
		for (int n = 1; n <= 200; n++) {
			e.selectNthBestSolution(n);
			double x = e.getSelectedNthBestParamValue(e.x), y = e.getSelectedNthBestParamValue(e.y);
			// Even infeasible solutions must keep x + y <= 0.
			assertTrue(x + y <= 0);
			boolean feasible = e.isSelectedNthBestSolutionFeasible();
			// A solution is feasible exactly when the requirement and the string constraint both
			// hold.
			assertEquals(y >= -1.5 && x * x <= 4, feasible);
			if (!feasible && !infeasibleSeen) {
				infeasibleSeen = true;
				previous = Double.NEGATIVE_INFINITY;
			}
			assertFalse(feasible && infeasibleSeen);
			assertTrue(e.getSelectedNthBestObjectiveValue() >= previous);
			previous = e.getSelectedNthBestObjectiveValue();
		}
		assertTrue(infeasibleSeen);
		e.selectNthBestSolution(201);
		// Rank 201 is beyond the 200 iterations run, so no iteration is selected.
		assertEquals(-1, e.getSelectedNthBestIteration());
	}

	@Test
	public void replicationsAreAveragedAndOneIterationEndsAfterItsLast() throws Exception {
		final List<Integer> replications = new ArrayList<Integer>();
		QuadOptimization e = new QuadOptimization(false, 40) {
			@Override
			void setup() {
				setUseReplications(true);
				// 40 iterations of 3 replications give 120 runs.
				setFixedReplicationsNumber(3);
			}

			@Override
			double noise() {
				// -1, 0, +1 over the three replications of an iteration: the mean is the model's value
				return runs.get() % 3 - 1;
			}

			@Override
			public void onAfterIteration() {
				super.onAfterIteration();
				// The callback comes once per iteration, after its last replication, when the
				// current replication is 3.
				assertTrue(isLastReplication());
				replications.add(getCurrentReplication());
			}
		};
		runAndWait(e);
		assertEquals(4, e.getState());
		assertEquals(120, e.runs.get());
		assertEquals(oneTo(40), e.iterations);
		assertEquals(Collections.nCopies(40, 3), replications);
		assertEquals(3, e.getBestReplicationsNumber());
		// The noise cancels in the mean, so the best objective is 0.
		assertEquals(0, e.getBestObjectiveValue(), 1e-12);
	}

	@Test
	public void parallelEvaluationCoversTheWholeGrid() throws Exception {
		QuadOptimization e = new QuadOptimization(true, 1000);
		// Skipped on machines with a single evaluator.
		assumeTrue(e.getParallelEvaluatorsCount() > 1);
		runAndWait(e);
		assertEquals(4, e.getState());
		// the search ends once every one of the 21 x 21 points was evaluated
		assertEquals(441, e.getNumberOfCompletedIterations());
		assertEquals(441, e.runs.get());
		// Sorted because parallel iterations may complete in any order.
		List<Integer> seen = new ArrayList<Integer>(e.iterations);
		Collections.sort(seen);
		assertEquals(oneTo(441), seen);
		assertEquals(0, e.getBestObjectiveValue(), 0);
		assertEquals(3, e.getBestParamValue(e.x), 0);
	}

	@Test
	public void pauseResumesTheSameSearchAndStopOptimizationEndsIt() throws Exception {
		QuadOptimization e = new QuadOptimization(false, 100) {
			@Override
			public void onAfterIteration() {
				super.onAfterIteration();
				// Pauses at iteration 5 and stops at iteration 12.
				if (getCurrentIteration() == 5) {
					pause();
				} else if (getCurrentIteration() == 12) {
					stopOptimization();
				}
			}
		};
		runAndWait(e);
		assertEquals(1, e.getState());
		// the pause is seen after the run that follows it
		assertEquals(6, e.getNumberOfCompletedIterations());
		double bestSoFar = e.getBestObjectiveValue();
		// The same object resumes and continues from iteration 7, so no iteration repeats and the
		// runs total 12.
		runAndWait(e);
		assertEquals(4, e.getState());
		assertEquals(oneTo(12), e.iterations);
		assertEquals(12, e.runs.get());
		// Resuming keeps the best found before the pause, so the best can only stay or improve.
		assertTrue(e.getBestObjectiveValue() <= bestSoFar);
	}

	@Test
	public void pauseAndStopCountTheRunTimeOnce() throws Exception {
		QuadOptimization e = new QuadOptimization(false, 100) {
			@Override
			public void onAfterIteration() {
				super.onAfterIteration();
				try {
					// Slows each iteration so the search is still running when the pause comes 100
					// ms in.
					Thread.sleep(5);
				} catch (InterruptedException x) {
				}
			}
		};
		long begin = System.currentTimeMillis();
		// run() starts the search and returns, so this thread can pause it.
		e.run();
		Thread.sleep(100);
		e.pause();
		// Measured after the pause, so it bounds the run time from above.
		double wall = (System.currentTimeMillis() - begin) / 1000.0;
		assertEquals(1, e.getState());
		assertTrue(e.getRunTimeSeconds() <= wall);
		Thread.sleep(100); // paused: not run time
		e.stop();
		// The 100 ms spent paused is not counted, and the run time still stays within the bound
		// after stop.
		assertTrue(e.getRunTimeSeconds() <= wall);
	}

	@Test
	public void aFailingRunEndsTheSearchInTheErrorState() throws Exception {
		QuadOptimization e = new QuadOptimization(false, 50) {
			@Override
			public void setupRootParameters(Quad root, boolean load) {
				// runs counts finished runs, so the fourth run fails during setup.
				if (runs.get() == 3) {
					throw new IllegalStateException("model failure");
				}
				super.setupRootParameters(root, load);
			}
		};
		runAndWait(e);
		assertEquals(5, e.getState());
		// The failed run never finishes, so only 3 runs are counted.
		assertEquals(3, e.runs.get());
		assertTrue(e.getNumberOfCompletedIterations() < 5);
	}

	@Test
	public void createOptimizationBuildsThePlainOptimizerAndDelegatesToTheCallback() throws Exception {
		Engine engine = new Engine();
		// Without a callback the exact class COptQuestOptimization is built, not a subclass.
		assertSame(COptQuestOptimization.class, ExperimentOptimization.createOptimization(engine).getClass());

		final COptQuestVariable v = new COptQuestVariable();
		final COptQuestUserControlledObjective objective = new COptQuestUserControlledObjective();
		final List<Engine> engines = new ArrayList<Engine>();
		final AtomicInteger monitored = new AtomicInteger();
		// With a callback, evaluate is called for each solution with the engine passed here, and
		// monitorStatus once per iteration.
		COptQuestOptimization o = ExperimentOptimization.createOptimization(engine, new OptimizationCallback() {
			@Override
			public void evaluate(COptQuestOptimization opt, COptQuestSolution solution, Engine en)
					throws COptQuestException {
				engines.add(en);
				// -|v - 0.25| is largest at v = 0.25, which lies on the 0.05 step grid.
				solution.SetObjectiveValue(objective, -Math.abs(solution.GetVariableValue(v) - 0.25));
			}

			@Override
			public void monitorStatus(COptQuestOptimization opt, COptQuestSolution solution, Engine en) {
				monitored.incrementAndGet();
			}
		});
		v.SetLowerBound(0);
		v.SetUpperBound(1);
		v.SetStepSize(0.05);
		o.AddVariable(v);
		objective.SetMaximize();
		o.AddObjective(objective);
		o.SetMaximumIterations(15);
		o.Optimize();
		assertEquals(15, engines.size());
		// The callback receives the same engine given to createOptimization.
		assertSame(engine, engines.get(0));
		assertEquals(15, monitored.get());
		assertEquals(15, o.GetNumberofCompletedIterations());
		assertNotNull(o.GetBestSolution());
		// Only 15 solutions exist, so rank 16 is null.
		assertNull(o.GetNthBestSolution(16));
		// With a maximized objective, the best solution scores at least as high as the second.
		assertTrue(o.GetBestSolution().GetObjectiveValue() >= o.GetNthBestSolution(2).GetObjectiveValue());
	}
}
