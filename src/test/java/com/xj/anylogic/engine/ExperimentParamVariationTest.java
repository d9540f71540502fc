/*
 * Runs parameter-variation Sweep experiments, sequential or parallel, through the engine, and
 * checks the recorded runs, iteration summaries, counters and progress. Each run entry reads
 * "iteration.replication=value", so replication rules can be traced from the entries. Most tests
 * start an experiment with run or step, wait with awaitEnd for it to leave RUNNING and
 * PLEASE_WAIT, and then assert. Others drive an EvaluatorPool directly, or check that invalid
 * settings and edition-restricted experiment kinds throw.
 */
package com.xj.anylogic.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.testmodel.Sweep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Parameter variation, replications and parallel evaluation through the engine, and the two
 * experiment kinds refused by the edition check. The model is {@link Sweep.Model}.
 */
public class ExperimentParamVariationTest {

	/** Waits until the run thread has left the running state. */
	private static void awaitEnd(Experiment<?> e) throws InterruptedException {
		// Polls every 2 ms and fails after 5 s.
		long end = System.currentTimeMillis() + 5000;
		while (e.getState() == Experiment.RUNNING || e.getState() == Experiment.PLEASE_WAIT) {
			assertTrue("the experiment did not end", System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
	}

	private static List<String> sorted(List<String> list) {
		// Sorts a copy, so the experiment's own list stays in run order.
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}

	@Test
	public void rangeVariationRunsEveryCombinationOnce() throws Exception {
		Sweep sweep = new Sweep(false, 0);
		final List<Throwable> uncaught = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on the run thread would not fail the test by themselves, so they are
		// collected here, and the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			sweep.run();
			awaitEnd(sweep);
			sweep.lastThread.join(2000); // the run thread ends with no presentation to refresh
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(Collections.emptyList(), uncaught);

		assertEquals(Experiment.FINISHED, sweep.getState());
		// x varies fastest: (1,0) (2,0) (3,0) (1,10) (2,10) (3,10)
		assertEquals(Arrays.asList("1.1=10.0", "2.1=20.0", "3.1=30.0", "4.1=20.0", "5.1=30.0", "6.1=40.0"), sweep.runs);
		assertEquals(6, sweep.getNumberOfCompletedIterations());
		assertEquals(6, sweep.getRunCount());
		// Each run's step count equals its x, summed over both rows.
		assertEquals(1 + 2 + 3 + 1 + 2 + 3, sweep.getStep());
		assertEquals(1.0, sweep.getProgress(), 0);
	}

	@Test
	public void variableReplicationsStopAtTheConfidenceLimit() throws Exception {
		Sweep sweep = new Sweep(false, 2);
		// Offsets are per replication number and are the same for each iteration: the first two
		// replications differ by ±2, and the rest add nothing.
		sweep.offsets = new double[] { -2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		sweep.setUseReplications(true);
		// 95% level, error 8.5% of the value: x=1 (values 8, 12, 10, ...) needs 9 replications, where
		// the half-width 2.306 (8 degrees of freedom) * 1 / sqrt(9) = 0.77 is within 0.85; x=2 needs 6:
		// after 5, 2.776 (4 degrees of freedom) * 1.414 / sqrt(5) = 1.76 is not within 1.7
		sweep.setVariableReplicationsNumber(2, 12, ReplicatedExperiment.CONFIDENCE_LEVEL_95, 0.085);
		sweep.run();
		awaitEnd(sweep);

		assertEquals(Experiment.FINISHED, sweep.getState());
		assertEquals(9 + 6, sweep.runs.size());
		// The ninth entry is the last replication of x=1, and the fifteenth is the sixth and last
		// of x=2.
		assertEquals("1.9=10.0", sweep.runs.get(8));
		assertEquals("2.6=20.0", sweep.runs.get(14));
		assertEquals(Arrays.asList("1/0/true", "2/1/true"), sweep.iterations);
	}

	@Test
	public void replicationsStopAtTheMaximumAndFixedNumber() throws Exception {
		Sweep variable = new Sweep(false, 1);
		// A spread of ±5 keeps the 99.9% interval wider than 1% of the value, so the maximum of 4
		// stops the single iteration.
		variable.offsets = new double[] { -5, 5, -5, 5 };
		variable.setUseReplications(true);
		variable.setVariableReplicationsNumber(2, 4, ReplicatedExperiment.CONFIDENCE_LEVEL_99_9, 0.01);
		variable.run();
		awaitEnd(variable);
		assertEquals(4, variable.getRunCount());

		Sweep fixed = new Sweep(false, 2);
		fixed.setUseReplications(true);
		fixed.setFixedReplicationsNumber(3);
		fixed.run();
		awaitEnd(fixed);
		// With a fixed number, each iteration gets exactly 3 replications.
		assertEquals(Arrays.asList("1.1=10.0", "1.2=10.0", "1.3=10.0", "2.1=20.0", "2.2=20.0", "2.3=20.0"), fixed.runs);
	}

	@Test
	public void variableReplicationsSurviveSwitchingReplicationsOffAndOn() throws Exception {
		Sweep sweep = new Sweep(false, 2);
		sweep.setUseReplications(true);
		sweep.setVariableReplicationsNumber(2, 4, ReplicatedExperiment.CONFIDENCE_LEVEL_95, 0.1);
		sweep.setUseReplications(false);
		sweep.setUseReplications(true);
		sweep.run();
		awaitEnd(sweep);
		assertEquals(Experiment.FINISHED, sweep.getState());
		// The variable settings survive the toggle; with no offsets the values do not vary, so
		// each iteration stops at the minimum of 2.
		assertEquals(Arrays.asList("1.1=10.0", "1.2=10.0", "2.1=20.0", "2.2=20.0"), sweep.runs);
	}

	@Test
	public void invalidReplicationSettingsAreRefused() {
		Sweep sweep = new Sweep(false, 1);
		try {
			// A minimum above the maximum is refused, as are 7 as a confidence level and 1 as a
			// relative error.
			sweep.setVariableReplicationsNumber(3, 2, ReplicatedExperiment.CONFIDENCE_LEVEL_95, 0.1);
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.invalidReplicationsNumbers, e.getMessage());
		}
		try {
			sweep.setVariableReplicationsNumber(2, 3, 7, 0.1);
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.invalidConfidenceLevel, e.getMessage());
		}
		try {
			sweep.setVariableReplicationsNumber(2, 3, ReplicatedExperiment.CONFIDENCE_LEVEL_95, 1);
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.invalidRelativeError, e.getMessage());
		}
	}

	@Test
	public void parallelEvaluationEqualsSequential() throws Exception {
		Sweep sequential = new Sweep(false, 0);
		Sweep parallel = new Sweep(true, 0);
		// Skipped where fewer than two evaluators are available.
		assumeTrue(parallel.getParallelEvaluatorsCount() > 1);
		for (Sweep sweep : new Sweep[] { sequential, parallel }) {
			sweep.offsets = new double[] { -2, 2, 0, 0, 0, 0, 0, 0 };
			sweep.setUseReplications(true);
			sweep.setVariableReplicationsNumber(2, 8, ReplicatedExperiment.CONFIDENCE_LEVEL_95, 0.1);
			sweep.run();
			awaitEnd(sweep);
			assertEquals(Experiment.FINISHED, sweep.getState());
		}
		// Only the sets of runs are compared, since parallel runs may complete in another order.
		assertEquals(sorted(sequential.runs), sorted(parallel.runs));
		assertEquals(6, parallel.iterations.size());
		assertEquals(6, parallel.getNumberOfCompletedIterations());
		assertEquals(sequential.getRunCount(), parallel.getRunCount());
		// Steps and run counts add up to the same totals either way.
		assertEquals(sequential.getStep(), parallel.getStep());
		assertEquals(1.0, parallel.getProgress(), 0);
	}

	/** Sleeps in process and may fail there; records its hooks and its completion. */
	private static class Job extends Event {
		private final List<String> log;
		private final long millis;
		private final boolean fail;

		Job(List<String> log, long millis, boolean fail) {
			super(false, false);
			this.log = log;
			this.millis = millis;
			this.fail = fail;
		}

		@Override
		void onStart() {
			log.add("start");
		}

		@Override
		void process() {
			// An interrupt only ends the sleep early.
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
			if (fail) {
				// The test below expects this error to reach the owner's errors list.
				throw new IllegalStateException("job failed");
			}
		}

		@Override
		void onFinish() {
			log.add("finish");
		}

		@Override
		void onComplete() {
			log.add("complete " + sequence);
		}
	}

	/**
	 * Fails rather than hangs if the pool never becomes idle.
	 */
	@Test(timeout = 10000)
	public void orderedPoolCompletesInSequenceWithoutHooksAndSurvivesAFailingEvent() {
		Sweep.Failing owner = new Sweep.Failing();
		EvaluatorPool pool = new EvaluatorPool(owner, true);
		// Skipped where the pool has a single evaluator.
		assumeTrue(pool.evaluators.length > 1);
		pool.startAll();
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		// The slow first job would finish last, yet completions follow enqueue order 0, 1, 2 with
		// no start or finish entries, and the failing job still completes.
		pool.enqueue(new Job(log, 300, false));
		pool.enqueue(new Job(log, 0, true));
		pool.enqueue(new Job(log, 0, false));
		pool.waitUntilIdle();
		assertEquals(Arrays.asList("complete 0", "complete 1", "complete 2"), log);
		assertEquals("job failed", owner.errors.get(0).getMessage());
	}

	@Test
	public void compareRunsIsRefusedByTheEditionCheck() {
		try {
			// The edition check refuses comparison experiments in the constructor already.
			new Sweep.Compare();
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.experimentTypeNotAvailable, e.getMessage());
		}
	}

	@Test
	public void customEngineCreationIsRefusedByTheEditionCheck() {
		Sweep.Custom custom = new Sweep.Custom(null);
		try {
			// run refuses to create the custom experiment's engine.
			custom.run();
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.engineCreationBlocked, e.getMessage());
		}
		// the mode is taken from the owning experiment; an owner of another kind is refused
		ExperimentCustom owned = new Sweep.Custom(custom);
		assertEquals(((ExperimentCustom) custom).mode, owned.mode);
		try {
			// A String owner is refused, unlike null or another Custom.
			new Sweep.Custom("owner");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(Messages.invalidExperimentOwner, e.getMessage());
		}
	}

	@Test
	public void stepsCountIterationsReplicationsAndProgress() throws Exception {
		Sweep sweep = new Sweep(false, 3);
		sweep.setUseReplications(true);
		sweep.setFixedReplicationsNumber(2);

		// With 2 fixed replications over 3 iterations, a step runs one replication and pauses;
		// replication 2 of iteration 1 is next, and no iteration is complete yet.
		sweep.step(); // one replication
		assertEquals(Experiment.PAUSED, sweep.getState());
		assertEquals(1, sweep.getCurrentIteration());
		assertEquals(2, sweep.getCurrentReplication());
		assertEquals(0, sweep.getNumberOfCompletedIterations());
		assertEquals(0.0, sweep.getProgress(), 0);

		// The second replication ends iteration 1, so progress is 1 of 3.
		sweep.step(); // ends iteration 1
		assertEquals(2, sweep.getCurrentIteration());
		assertEquals(1, sweep.getCurrentReplication());
		assertEquals(1, sweep.getNumberOfCompletedIterations());
		assertEquals(1.0 / 3, sweep.getProgress(), 1e-12);

		// run carries out the remaining 4 replications, for 6 runs in all.
		sweep.run(); // the rest of the same variation
		awaitEnd(sweep);
		assertEquals(Experiment.FINISHED, sweep.getState());
		assertEquals(Arrays.asList("1/0/true", "2/1/true", "3/2/true"), sweep.iterations);
		assertEquals(6, sweep.getRunCount());

		sweep.stop();
		assertEquals(Experiment.IDLE, sweep.getState());
	}

	@Test
	public void pauseAndResumeContinueTheSameVariation() throws Exception {
		Sweep sweep = new Sweep(false, 4);
		// The sweep pauses itself after 2 of its 4 iterations, so progress is 0.5.
		sweep.pauseAt = 2;
		sweep.run();
		awaitEnd(sweep);
		// Waits for the run thread to end, so the resume below does not overlap it.
		sweep.lastThread.join(2000);
		assertEquals(Experiment.PAUSED, sweep.getState());
		assertEquals(2, sweep.getNumberOfCompletedIterations());
		assertEquals(0.5, sweep.getProgress(), 0);

		sweep.run();
		awaitEnd(sweep);
		assertEquals(Experiment.FINISHED, sweep.getState());
		// Resuming does not repeat finished iterations.
		assertEquals(Arrays.asList("1.1=10.0", "2.1=20.0", "3.1=30.0", "4.1=40.0"), sweep.runs);
	}

	@Test
	public void parallelPauseAndResumeRunEachReplicationOnce() throws Exception {
		Sweep sweep = new Sweep(true, 20);
		assumeTrue(sweep.getParallelEvaluatorsCount() > 1);
		sweep.setUseReplications(true);
		sweep.setFixedReplicationsNumber(2);
		sweep.pauseAt = 3;
		sweep.run();
		long end = System.currentTimeMillis() + 2000;
		while (sweep.getState() != Experiment.PAUSED && sweep.getState() != Experiment.FINISHED) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(2);
		}
		// the pause was called under the model mutexes, so it was deferred to the command queue
		sweep.modelExecutionCommandQueue.flush(true);
		sweep.run();
		awaitEnd(sweep);
		assertEquals(Experiment.FINISHED, sweep.getState());
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 20; i++) {
			expected.add(i + ".1=" + 10.0 * i);
			expected.add(i + ".2=" + 10.0 * i);
		}
		// Every one of the 20 iterations times 2 replications appears exactly once, whatever the
		// completion order.
		assertEquals(sorted(expected), sorted(sweep.runs));
		assertEquals(20, sweep.getNumberOfCompletedIterations());
	}

	@Test
	public void aFailingStepEndsInTheErrorStateAndReachesOnError() {
		Sweep.Failing sweep = new Sweep.Failing();
		// The first step succeeds; the second step's iteration throws.
		sweep.step();
		sweep.step(); // headless: the error is reported, not thrown to the caller
		assertEquals(Experiment.ERROR, sweep.getState());
		assertEquals("iteration 2 failed", sweep.errors.get(0).getMessage());
	}

	@Test
	public void stopConditionEndsTheVariation() throws Exception {
		Sweep sweep = new Sweep(false, 5);
		// The stop condition ends the sweep after 2 of its 5 iterations, and progress still
		// reaches 1.
		sweep.stopAfter = 2;
		sweep.run();
		awaitEnd(sweep);
		assertEquals(Experiment.FINISHED, sweep.getState());
		assertEquals(2, sweep.getNumberOfCompletedIterations());
		assertEquals(1.0, sweep.getProgress(), 0);
	}
}
