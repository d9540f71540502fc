/*
 * Tests what a Presentation refuses: saving and loading snapshots, adding snapshot listeners, and
 * the status bar built on it. Each test starts from refusedPresentation, which expects the
 * constructor to throw for the minimal simulation of ExperimentTimeSettingsTest and then takes the
 * presentation the experiment kept anyway.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.xj.anylogic.engine.internal.support.Messages;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class PresentationTest {

	/**
	 * The construction check refuses, but the experiment was registered before it (see the
	 * constructor's comment); that half-built presentation is what the refused commands below
	 * run on.
	 */
	private static Presentation refusedPresentation() {
		ExperimentTimeSettingsTest.Simulation experiment = new ExperimentTimeSettingsTest.Simulation();
		try {
			new Presentation(experiment, Presentation.MODE_COMPONENT, new JPanel());
			fail();
		} catch (RuntimeException e) {
			// The message must be the construction-context one, so any other construction failure
			// would fail here instead.
			assertEquals(Messages.INVALID_CONSTRUCTION_CONTEXT, e.getMessage());
		}
		assertNotNull(experiment.getPresentation());
		return experiment.getPresentation();
	}

	@Test
	public void snapshotsAreRefusedWithTheEnginesFixedFlags() {
		Presentation presentation = refusedPresentation();
		try {
			presentation.saveSnapshot("model.als");
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.SNAPSHOTS_NOT_SUPPORTED, e.getMessage());
			// The exception carries exactly one stack frame rather than the full call path through
			// saveSnapshot.
			assertEquals(1, e.getStackTrace().length);
		}
		try {
			presentation.loadSnapshot("model.als");
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.SNAPSHOTS_NOT_SUPPORTED, e.getMessage());
		}
	}

	@Test
	public void snapshotListenersAreRefusedButStayInTheList() {
		Presentation presentation = refusedPresentation();
		try {
			// A null listener is refused with IllegalArgumentException, a different type and
			// message from the refusal of a real listener below.
			presentation.addSnapshotEventListener(null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(Messages.NULL_LISTENER, e.getMessage());
		}
		SnapshotEventListener listener = new SnapshotEventListener();
		try {
			presentation.addSnapshotEventListener(listener);
			fail();
		} catch (RuntimeException e) {
			assertEquals(Messages.SNAPSHOT_LISTENER_ERROR, e.getMessage());
		}
		// The real listener was kept although adding it threw, while the refused null was not
		// added, so the list holds exactly one.
		assertEquals(1, presentation.getSnapshotListeners().length);
	}

	@Test
	public void aThrottledStatusUpdateRefreshesTheLabelsBeforeAnyTimerTick() throws Exception {
		final StatusBar bar = new StatusBar(refusedPresentation());
		// updateStatus runs on the event dispatch thread and the test waits for it, so the label
		// read afterwards already holds the refreshed text.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				bar.updateStatus(false);
			}
		});
		// the time value (after status label, count, icon, text, separator and time label)
		assertEquals("-", ((JLabel) bar.getComponent(6)).getText());
	}
}
