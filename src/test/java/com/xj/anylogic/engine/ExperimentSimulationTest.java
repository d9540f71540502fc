/*
 * Tests drive a TickSimulation experiment whose root is a Ticker, and they check the state, model
 * time, tick count and callbacks that each command leaves behind. run returns before the model
 * reaches its stop time, so tests poll with await until the expected state or time appears before
 * they assert. Each test builds its own experiment, so no state is shared between tests. Stop
 * returns the experiment to IDLE, destroys the root and clears it from the engine. The tests also
 * cover stepping from idle, run-until and run-for, errors at a tick or at creation, the
 * enabled-command table and refused snapshot loading.
 */
package com.xj.anylogic.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.testmodel.TickSimulation;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * A simulation experiment run headless: run to the stop time, pause/step/stop, run until, errors,
 * and the commands enabled in each state.
 */
public class ExperimentSimulationTest {

	/**
	 * Polls the condition every 2 ms against wall-clock time and throws an AssertionError after
	 * 1500 ms, so a hung or slow engine fails the test instead of blocking it forever.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 1500;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(2);
		}
	}

	@Test
	public void runsToTheStopTimeOnTheEngineThread() throws InterruptedException {
		TickSimulation experiment = new TickSimulation(50);
		experiment.run();
		// run has already returned here, so the test waits for FINISHED before it reads the
		// engine's time and counters.
		await(() -> experiment.getState() == Experiment.FINISHED);

		Engine engine = experiment.getEngine();
		assertEquals(50, engine.time(), 0);
		// The Ticker fires once per time unit starting at time 1, so a stop time of 50 gives
		// exactly 50 ticks.
		assertEquals(50, ((Ticker) engine.getRoot()).ticks);
		assertEquals(1, experiment.finishedCalls);
		assertEquals(1, experiment.getProgress(), 0);
		assertEquals(1, experiment.getRunCount());
		assertTrue(experiment.getRunTimeSeconds() >= 0);

		// The root is captured before stop because stop leaves engine.getRoot() null, and only
		// this reference can show that onDestroy ran.
		Ticker root = (Ticker) engine.getRoot();
		experiment.stop();
		assertEquals(Experiment.IDLE, experiment.getState());
		assertTrue(root.destroyed);
		assertNull(engine.getRoot());
	}

	@Test
	public void pauseStepAndStop() throws InterruptedException {
		// An infinite stop time keeps the model going until it is paused or stopped, and it leaves
		// progress undefined, which getProgress reports as -1.
		TickSimulation experiment = new TickSimulation(Double.POSITIVE_INFINITY);
		Engine engine = experiment.getEngine();
		// a step from idle only creates the model
		experiment.step();
		assertEquals(Experiment.PAUSED, experiment.getState());
		assertEquals(0, engine.time(), 0);
		assertEquals(-1, experiment.getProgress(), 0);
		// The second step runs one event, the first tick at time 1.
		experiment.step();
		assertEquals(1, engine.time(), 0);

		experiment.run();
		// The test waits for more than 100 steps so that the pause really interrupts a running
		// model.
		await(() -> engine.getStep() > 100);
		experiment.pause();
		assertEquals(Experiment.PAUSED, experiment.getState());
		double paused = engine.time();
		long steps = engine.getStep();
		// A step from PAUSED runs one event, and each event is a tick one unit after the last, so
		// both the step count and the time grow by exactly one.
		experiment.step();
		assertEquals(steps + 1, engine.getStep());
		assertEquals(paused + 1, engine.time(), 0);

		Ticker root = (Ticker) engine.getRoot();
		experiment.stop();
		assertEquals(Experiment.IDLE, experiment.getState());
		assertTrue(root.destroyed);
	}

	@Test
	public void runUntilAndRunForPauseAtTheRequestedTime() throws InterruptedException {
		TickSimulation experiment = new TickSimulation(100);
		Engine engine = experiment.getEngine();
		// Run-until to absolute time 7.5 stops between events, after the ticks at times 1 to 7, so
		// the count is 7 and the time is exactly 7.5, not 8.
		experiment.customRunPause_xjal(true, 7.5);
		await(() -> engine.time() == 7.5 && experiment.getState() == Experiment.PAUSED);
		assertEquals(7, ((Ticker) engine.getRoot()).ticks);

		// Run-for 2 goes on from 7.5 to 9.5, taking the ticks at 8 and 9, so the count becomes 9.
		experiment.customRunPause_xjal(false, 2);
		await(() -> engine.time() == 9.5 && experiment.getState() == Experiment.PAUSED);
		assertEquals(9, ((Ticker) engine.getRoot()).ticks);
		experiment.stop();
	}

	@Test
	public void modelErrorsEndInErrorStateAndReachOnError() throws InterruptedException {
		TickSimulation experiment = new TickSimulation(100);
		// The tick at time 3 throws, so the run ends in ERROR at time 3 and the finish callback
		// never runs.
		experiment.failAt = 3;
		experiment.run();
		await(() -> experiment.getState() == Experiment.ERROR);
		assertEquals(3, experiment.getEngine().time(), 0);
		assertEquals("tick 3 failed", experiment.errors.get(0).getMessage());
		assertEquals(0, experiment.finishedCalls);
		// In ERROR only STOP is enabled, which matches the error row of the table in
		// commandsEnabledPerState.
		assertTrue(experiment.isCommandEnabled(Experiment.STOP));
		assertFalse(experiment.isCommandEnabled(Experiment.RUN));
		experiment.stop();
		assertEquals(Experiment.IDLE, experiment.getState());

		// a failure while the model is created
		experiment.failAt = -1;
		// failAt is reset so that only creation fails. run then reaches ERROR before it returns,
		// so no await is needed, and the new error goes into errors after the earlier one at index
		// 0.
		experiment.failOnCreate = true;
		experiment.run();
		assertEquals(Experiment.ERROR, experiment.getState());
		assertEquals("create failed", experiment.errors.get(1).getMessage());
		experiment.stop();
	}

	@Test
	public void commandsEnabledPerState() {
		TickSimulation experiment = new TickSimulation(1);
		// commands 0..7: open/save results, open/save snapshot, run, step, pause, stop
		String[] expected = {
				"11111100", // 0 idle
				"00111101", // 1 paused
				"00000011", // 2 running
				"00000001", // 4 finished
				"00000001", // 5 error
				"00000000", // 6 please wait
		};
		int[] states = { 0, 1, 2, 4, 5, 6 };
		for (int s = 0; s < states.length; s++) {
			// forcedState puts the experiment into each listed state in turn, so isCommandEnabled
			// can be read without running the model.
			experiment.forcedState = states[s];
			StringBuilder actual = new StringBuilder();
			// This builds one digit per command from 0 to 7. For example, idle gives "11111100":
			// everything except pause and stop is enabled.
			for (int command = 0; command <= 7; command++) {
				actual.append(experiment.isCommandEnabled(command) ? '1' : '0');
			}
			assertEquals("state " + states[s], expected[s], actual.toString());
		}
		// Command 8 is out of range, so a RuntimeException whose message names 8 is expected, and
		// reaching the next line means the index was accepted.
		try {
			experiment.isCommandEnabled(8);
			throw new AssertionError("command 8 accepted");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("8"));
		}
	}

	@Test
	public void snapshotLoadingIsRefusedByTheEditionFlags() {
		TickSimulation experiment = new TickSimulation(1);
		// The engine's size mask is 0 here, and with it both the experiment setter and the engine
		// loader must throw Messages.snapshotLoadingNotAvailable.
		assertEquals(0, experiment.getEngine().getVMethods().getSizeMask());
		try {
			experiment.setLoadRootFromSnapshot("model.snapshot");
			throw new AssertionError("snapshot loading accepted");
		} catch (RuntimeException e) {
			assertEquals(Messages.snapshotLoadingNotAvailable, e.getMessage());
		}
		// The refused setter leaves the load-from-snapshot flag unset.
		assertFalse(experiment.isLoadRootFromSnapshot());
		try {
			experiment.getEngine().loadRootObjectFromSnapshot("model.snapshot");
			throw new AssertionError("snapshot loading accepted");
		} catch (RuntimeException e) {
			assertEquals(Messages.snapshotLoadingNotAvailable, e.getMessage());
		}
	}

}
