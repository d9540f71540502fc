/*
 * Tests ExperimentTimeSettings against the engine of a minimal experiment whose root is null, so
 * only engine values such as the start date, the stop time and the time unit take part. Every
 * settings object gets resolveDefaults before load and before any compute or format call. load
 * takes a flag choosing the start text (true) or the start date (false), then the start text, the
 * start date, the length text and a unit index. Results are read back in model time.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Date;

import org.junit.Test;

public class ExperimentTimeSettingsTest {

	/**
	 * The experiment's createRoot returns null and it sets no parameters, so building it only
	 * provides an engine; PresentationTest reuses it.
	 */
	static final class Simulation extends ExperimentSimulation<ActiveObject> {
		private static final long serialVersionUID = 1L;

		@Override
		public ActiveObject createRoot(Engine engine) {
			return null;
		}

		@Override
		public void setupRootParameters(ActiveObject root, boolean loadFromSnapshot) {
		}
	}

	@Test
	public void defaultsProposeAStartAfterTheCurrentTimeWithinTheStopTime() {
		Engine engine = new Simulation().getEngine();
		ExperimentTimeSettings settings = new ExperimentTimeSettings();
		settings.resolveDefaults(engine);
		// An idle engine starts at 0, which proposes 1; the default unit is one second, so the
		// proposed date is ten seconds after the start date.
		assertEquals("1", settings.getStartText());
		assertEquals(new Date(engine.getStartDate().getTime() + 10000L), settings.getStartDate());
		assertFalse(settings.isCalendarUsed());
		assertEquals("10 " + Messages.UNIT_MODEL_TIME, settings.formatLength());

		// With stop time 0.5, the proposed start of 1 would lie past the stop time, so the next
		// proposal is cut to 0.5.
		engine.setStopTime(0.5);
		ExperimentTimeSettings capped = new ExperimentTimeSettings();
		capped.resolveDefaults(engine);
		assertEquals("0.5", capped.getStartText());
	}

	@Test
	public void lengthsAndStartsAreConvertedToModelTime() {
		Simulation experiment = new Simulation();
		ExperimentTimeSettings settings = new ExperimentTimeSettings();
		settings.resolveDefaults(experiment.getEngine());
		// Unit index 0 keeps the text in model time: length 2.5 stays 2.5 and start text 5 gives
		// 5.
		settings.load(true, "5", null, "2.5", 0);
		assertEquals(2.5, settings.computeLength(experiment), 0);
		assertEquals(5, settings.computeStartTime(experiment), 0);
		// Two hours in a model whose time unit is one second.
		settings.load(true, "5", null, "2", 4);
		// 2 hours times 3600 seconds gives 7200.
		assertEquals(7200, settings.computeLength(experiment), 1e-9);
		assertEquals("2 " + Messages.UNIT_HOURS, settings.formatLength());
		Date start = new Date(experiment.getEngine().getStartDate().getTime() + 30000L);
		// With the flag false, the start comes from the date: 30000 ms after the engine start date
		// gives 30. Unit index 3 turns 1.5 into 90, a factor of 60.
		settings.load(false, "5", start, "1.5", 3);
		assertEquals(90, settings.computeLength(experiment), 1e-9);
		assertEquals(30, settings.computeStartTime(experiment), 1e-9);
	}

	@Test
	public void calendarOnlyUnitsAreRefusedWithoutACalendar() {
		Simulation experiment = new Simulation();
		ExperimentTimeSettings settings = new ExperimentTimeSettings();
		settings.resolveDefaults(experiment.getEngine());
		// Unit index 2 is accepted, and the format below shows that it reads as seconds.
		settings.load(true, "5", null, "3", 2);
		try {
			// Index 7 throws, but the catch shows that load had already stored the length 4 while
			// the unit stayed at the earlier index 2.
			settings.load(true, "5", null, "4", 7);
			fail();
		} catch (IllegalArgumentException e) {
			// The length is taken, the unit (months) is not.
			assertEquals("4 " + Messages.UNIT_SECONDS, settings.formatLength());
		}
	}
}
