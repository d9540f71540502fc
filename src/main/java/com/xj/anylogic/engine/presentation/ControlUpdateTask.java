package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.support.EngineSupport;

import javax.swing.SwingUtilities;

/**
 * A helper class for updating controls.
 * <p>
 * Package-protected, Non-serializable
 */
final class ControlUpdateTask implements Runnable {
	/**
	 * Kept so that ErrorDialogTask can reach the panel through it.
	 */
	final ShapeControlManager manager;
	
	private final Experiment experiment;
	private final ShapeControl control;

	ControlUpdateTask(final ShapeControlManager manager, final Experiment experiment, final ShapeControl control) {
		this.manager = manager;
		this.experiment = experiment;
		this.control = control;
	}
	
	@Override
	public final void run() {
		Throwable exception = null;
		try {
			// The write mutex is taken before the read mutex, and both are held during
			// commitValue.
			synchronized (experiment.getMutexWrite_xjal()) {
				synchronized (experiment.getMutexRead_xjal()) {
					// In a simulation, controls of agents which do not belong
					// to the current root are skipped
					if (experiment instanceof ExperimentSimulation
							&& control.getPresentable() instanceof ActiveObject) {
						ActiveObject owner = (ActiveObject) control.getPresentable();

						// Walks up the owner chain to the top-level agent.
						while (owner.getOwner() != null) {
							owner = owner.getOwner();
						}

						if (owner != experiment.getEngine().getRoot()) {
							// This return leaves run() entirely, so neither the error dialog nor
							// the refresh below is scheduled.
							return;
						}

					}
					
					control.commitValue();
				}
			}
		} catch (final Throwable t) {
			// Any Throwable from the commit is reported and printed. It is not rethrown.
			exception = t;
			EngineSupport.logError(t);
			t.printStackTrace();
		}
		
		final String exceptionString = exception == null ? null: EngineSupport.getErrorMessage(exception);
		// Posted on the Swing event thread after every commit that reaches this point.
		// exceptionString stays null when the commit succeeded.
		SwingUtilities.invokeLater(new ErrorDialogTask(this, exceptionString));
	}
}
