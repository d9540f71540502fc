/*
 * Drives the engine directly, using a Model whose startup runs code set by each test and Probe
 * events that log their label and the time they ran. Tests start the model and check the queue,
 * then run it fast, step it, pause it or pace it in real time, comparing logs, event counts, step
 * counts, times and states. State 1 is what start and a pause leave, 4 is what reaching the stop
 * time leaves, and 0 is what stop leaves.
 */
package com.xj.anylogic.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * The engine alone, without an experiment: event order, timers, pause, step and stop.
 */
public class EngineTest {

	/** A model whose startup is given by the test. */
	static final class Model extends ActiveObject {
		private static final long serialVersionUID = 1L;
		/**
		 * Must be set before engine.start, which runs onStartup; the event count checked right
		 * after start shows this.
		 */
		Runnable startup;

		Model(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void onStartup() {
			startup.run();
		}
	}

	/** An event that records its label and the time it ran. */
	static final class Probe extends DynamicEvent {
		private static final long serialVersionUID = 1L;
		final List<String> log;
		final String label;
		final Runnable then;

		Probe(ActiveObject owner, double timeout, List<String> log, String label, Runnable then) {
			super(owner, timeout);
			this.log = log;
			this.label = label;
			this.then = then;
		}

		@Override
		protected void execute() {
			// The entry is added before then runs, so any event that then schedules logs after
			// this one.
			super.execute();
			log.add(label + "@" + getOwnerEngine().time());
			if (then != null) {
				then.run();
			}
		}
	}

	@Test
	public void eventsRunInTimeOrderAndEqualTimesInScheduleOrder() {
		final Engine engine = new Engine();
		engine.setStopTime(100);
		final Model model = new Model(engine);
		final List<String> log = new ArrayList<String>();
		final List<String> random = new ArrayList<String>();
		model.startup = () -> {
			new Probe(model, 5, log, "a", null);
			// b schedules x with timeout 0 while it runs at time 2, so x runs at 2 but after d,
			// which was scheduled earlier.
			new Probe(model, 2, log, "b", () -> new Probe(model, 0, log, "x", null));
			new Probe(model, 5, log, "c", null);
			new Probe(model, 2, log, "d", null);
			new Probe(model, 0, log, "e", null);
			// many events on few distinct times, a few cancelled, exercise the tree
			Random r = new Random(7);
			List<Probe> probes = new ArrayList<Probe>();
			for (int i = 0; i < 400; i++) {
				// Times fall in 10..29, and labels run 000..399; the zero padding makes label
				// order match schedule order.
				probes.add(new Probe(model, 10 + r.nextInt(20), random, String.format("%03d", i), null));
			}
			// Cancelling i = 0, 3, ..., 399 removes 134 probes and leaves 266 to run.
			for (int i = 0; i < 400; i += 3) {
				probes.get(i).cancel();
			}
		};
		engine.start(model);
		assertEquals(1, engine.getState());
		// 5 fixed probes plus 266; x does not exist yet.
		assertEquals(405 - 134, engine.getEventCount());
		engine.runFast();

		assertEquals(4, engine.getState());
		// The run ends at the stop time, even though the last event comes before it.
		assertEquals(100, engine.time(), 0);
		// Events at equal times keep the order in which they were scheduled.
		assertEquals("[e@0.0, b@2.0, d@2.0, x@2.0, a@5.0, c@5.0]", log.toString());
		assertEquals(266, random.size());
		for (int i = 1; i < random.size(); i++) {
			String[] p = random.get(i - 1).split("@"), q = random.get(i).split("@");
			double tp = Double.parseDouble(p[1]), tq = Double.parseDouble(q[1]);
			assertTrue(tp < tq || (tp == tq && p[0].compareTo(q[0]) < 0));
		}
		// 6 fixed-probe executions, x included, plus the 266 random ones.
		assertEquals(272, engine.getStep());
		assertEquals(0, engine.getEventCount());
	}

	@Test
	public void timeoutRestartsFromInsideItsExecuteAndResetCancels() {
		final Engine engine = new Engine();
		engine.setStopTime(10);
		final Model model = new Model(engine);
		final List<String> log = new ArrayList<String>();
		final EventTimeout periodic = new EventTimeout(model) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void execute() {
				super.execute();
				// During its own execute the timer reports idle, and the restart inside schedules
				// the next firing 1.5 later.
				log.add(engine.time() + (isActive() ? " active" : " idle"));
				// It restarts only after the first two entries, so it fires at 1.5, 3.0 and 4.5.
				if (log.size() < 3) {
					restart(1.5);
				}
			}
		};
		final EventTimeout cancelled = new EventTimeout(model) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void execute() {
				log.add("cancelled timer fired");
			}
		};
		model.startup = () -> {
			periodic.restart(1.5);
			cancelled.restart(4);
			// a restart replaces the pending firing
			periodic.restart(1.5);
		};
		engine.start(model);
		assertTrue(periodic.isActive());
		assertEquals(1.5, periodic.getRest(), 0);
		// reset removes the pending firing at 4 before the run starts.
		cancelled.reset();
		assertFalse(cancelled.isActive());
		engine.runFast();

		assertEquals("[1.5 idle, 3.0 idle, 4.5 idle]", log.toString());
		assertFalse(periodic.isActive());
		// Once it has fired without a restart, no time is left.
		assertEquals(0, periodic.getRest(), 0);
	}

	@Test
	public void pauseFromAnEventThenStepAndStopDestroyTheModel() throws InterruptedException {
		final Engine engine = new Engine();
		final Ticker ticker = new Ticker(engine) {
			private static final long serialVersionUID = 1L;

			@Override
			public void onChange() {
				engine.pause();
			}
		};
		engine.start(ticker);
		// At time 3 the probe calls onChange, which pauses the engine.
		new Probe(ticker, 3, new ArrayList<String>(), "pause", ticker::onChange);
		// run does not wait for the pause here, so the loop below polls with a 2 s limit.
		engine.run();
		long deadline = System.currentTimeMillis() + 2000;
		while (engine.getState() != 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(2);
		}
		assertEquals(1, engine.getState());
		assertEquals(3, engine.time(), 0);
		final long steps = engine.getStep();

		// One step executes exactly one event.
		engine.step();
		assertEquals(1, engine.getState());
		assertEquals(steps + 1, engine.getStep());
		assertEquals(3, engine.time(), 0); // the tick at 3 came after the pause request
		engine.step();
		assertEquals(4, engine.time(), 0);

		// stop destroys the root, clears it from the engine and empties the queue.
		engine.stop();
		assertEquals(0, engine.getState());
		assertTrue(ticker.destroyed);
		assertNull(engine.getRoot());
		assertEquals(0, engine.getEventCount());
	}

	@Test
	public void realTimeModePacesTheRunAndTheClockAdvancesSteadilyBetweenEvents() throws InterruptedException {
		final Engine engine = new Engine(); // one model time unit is 1000 ms
		engine.setStopTime(2);
		engine.setRealTimeMode(true);
		engine.setRealTimeScale(10); // 2 model time units take 200 ms
		final Model model = new Model(engine);
		model.startup = () -> { };
		engine.start(model);
		engine.prepareExecution();
		final long start = System.currentTimeMillis();
		engine.run();
		// with no event before the stop time, any time strictly between 0 and 2 comes from the clock,
		// which never goes back during the wait, even when the scale is set again and cuts the wait short
		boolean between = false;
		double last = 0;
		while (engine.getState() != 4 && System.currentTimeMillis() - start < 2000) {
			// Setting the scale again on each pass checks that a restarted wait does not move the
			// clock back.
			engine.setRealTimeScale(10);
			final double t = engine.time();
			between |= t > 0 && t < 2;
			assertTrue(last + " then " + t, t >= last);
			last = t;
		}
		assertTrue(between);
		// 190 ms is the expected 200 ms less a small margin.
		assertTrue(System.currentTimeMillis() - start >= 190);
		assertEquals(4, engine.getState());
		assertEquals(2, engine.time(), 0);
	}

}
