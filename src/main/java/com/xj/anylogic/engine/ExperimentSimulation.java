package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSerialization;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Lifecycle;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * Base class for experiments that control execution of a simulation model
 * instance directly.
 * <p>
 * On experiment creation, the corresponding {@link Engine} object is associated
 * with the experiment and configured in {@code initDefaultRandomNumberGenerator(Engine)}
 * and {@code setupEngine(Engine)} methods.
 */
public abstract class ExperimentSimulation<ROOT extends ActiveObject> extends Experiment<ROOT> {
	private static final long serialVersionUID = 734693718657533833L;
	
	/**
	 * This field is transient; readObject restores it through EngineSerialization.
	 */
	transient Engine engine = new Engine();
	
	/**
	 * Constructs this experiment and initializes its engine object.
	 */
	public ExperimentSimulation() {
		// The engine is linked to this experiment before the two overridable setup calls. These
		// calls run before any subclass field initializers.
		engine.setExperiment(this);
		initDefaultRandomNumberGenerator(engine);
		setupEngine(engine);
	}
	
	@Override
	public Engine getEngine() {
		return engine;
	}
	
	@Override
	public int getState() {
		// Only the engine states IDLE, PAUSED, RUNNING, FINISHED, ERROR and PLEASE_WAIT pass
		// through; any other value, including 3, throws.
		switch (engine.getState()) {
		case IDLE:
			return IDLE;
		case PAUSED:
			return PAUSED;
		case RUNNING:
			return RUNNING;
		case FINISHED:
			return FINISHED;
		case ERROR:
			return ERROR;
		case PLEASE_WAIT:
			return PLEASE_WAIT;
		default:
			throw new RuntimeException(Messages.unknownEngineState);
		}
	}
	
	@Override
	public double getProgress() {
		return engine.getProgress();
	}
	
	@Override
	public double getRunTimeSeconds() {
		// Milliseconds become seconds: 2500 gives 2.5.
		return engine.getRunTimeMillis() / 1e3;
	}
	
	@Override
	public void run() {
		// While the engine is busy, the call is reposted to the execution queue and retried later
		// instead of blocking. step, pause and stop follow the same pattern.
		if (engine.isBusy()) {
			modelExecutionCommandQueue.submit(new Runnable() {
				public void run() {
					ExperimentSimulation.this.run();
				}
			});
			return;
		}
		if (!isCommandEnabled(RUN)) {
			return;
		}
		
		disposePendingAction();
		synchronized (engine) {
			if (engine.getState() == IDLE) {
				startModel();
			}
			engine.prepareExecution();
			engine.run();
		}
	}
	
	/**
	 * Runs or pauses the experiment, depending on whether the run command is
	 * enabled, and passes the given value to the engine in the mode selected
	 * by {@code pauseAtTime}.
	 * 
	 * @param pauseAtTime
	 *            {@code true} if {@code time} is the model time to pause at,
	 *            {@code false} if it is the model time to run for
	 * @param time
	 *            value passed to the engine
	 */
	@Deprecated
	public void customRunPause_xjal(final boolean pauseAtTime, final double time) {
		// The command state is captured once here. The queued action checks it again, because the
		// state may have changed by the time it runs.
		final boolean commandEnabled = isCommandEnabled(RUN);
		if (commandEnabled && engine.isBusy()) {
			return;
		}
		
		if (commandEnabled) {
			synchronized (engine) {
				if (engine.getState() == IDLE) {
					startModel();
				}
				engine.prepareExecution();
			}
		}
		mutexModelActionQueue.submit(new Runnable() {
			public void run() {
				// The write mutex is taken before the read mutex, the same order as in
				// disposePendingAction.
				synchronized (ExperimentSimulation.this.getMutexWrite_xjal()) {
					synchronized (ExperimentSimulation.this.getMutexRead_xjal()) {
						if (commandEnabled ? !ExperimentSimulation.this.isCommandEnabled(RUN) : !ExperimentSimulation.this.isCommandEnabled(PAUSE)) {
							return;
						}
						UserRequestEvent event = new UserRequestEvent(ExperimentSimulation.this.getEngine());
						if (pauseAtTime) {
							event.pauseAt(time);
						} else {
							event.pauseAfter(time);
						}
					}
				}
				// The engine is run only after the user request has been applied, on the execution
				// queue.
				if (commandEnabled) {
					ExperimentSimulation.this.modelExecutionCommandQueue.submit(new Runnable() {
						public void run() {
							synchronized (engine) {
								engine.run();
							}
							// A headless run has no presentation to refresh.
							if (ExperimentSimulation.this.getPresentation() != null) {
								ExperimentSimulation.this.getPresentation().refresh();
							}
						}
					});
				}
			}
		});
	}
	
	private void disposePendingAction() {
		// Disposal happens later on the action queue. The null check is repeated there because the
		// action may already be gone.
		if (engine.pendingAction == null) {
			return;
		}
		mutexModelActionQueue.submit(new Runnable() {
			public void run() {
				synchronized (ExperimentSimulation.this.getMutexWrite_xjal()) {
					synchronized (ExperimentSimulation.this.getMutexRead_xjal()) {
						if (engine.pendingAction != null) {
							engine.pendingAction.dispose();
							engine.pendingAction = null;
						}
					}
				}
			}
		});
	}
	
	@Override
	public void step() {
		if (engine.isBusy()) {
			modelExecutionCommandQueue.submit(new Runnable() {
				public void run() {
					ExperimentSimulation.this.step();
				}
			});
			return;
		}
		
		synchronized (engine) {
			if (!isCommandEnabled(STEP)) {
				return;
			}
			// From IDLE, a step only creates and starts the model and does not advance it.
			if (engine.getState() == IDLE) {
				startModel();
			} else {
				engine.step();
			}
		}
		
		disposePendingAction();
	}
	
	@Override
	public void pause() {
		if (engine.isBusy()) {
			modelExecutionCommandQueue.submit(new Runnable() {
				public void run() {
					ExperimentSimulation.this.pause();
				}
			});
			return;
		}
		
		synchronized (engine) {
			if (!isCommandEnabled(PAUSE)) {
				return;
			}
			engine.pause();
		}
		disposePendingAction();
	}
	
	public void finish() {
		engine.finish();
	}
	
	@Override
	public void stop() {
		if (engine.isBusy()) {
			modelExecutionCommandQueue.submit(new Runnable() {
				public void run() {
					ExperimentSimulation.this.stop();
				}
			});
			return;
		}
		synchronized (engine) {
			if (!isCommandEnabled(STOP)) {
				return;
			}
			engine.stop();
		}
		System.gc();
	}
	
	/**
	 * Sets up the parameters of the root object before the simulation run.
	 * 
	 * @param rootObject
	 *            the root object of the model
	 * @param loadFromSnapshot
	 *            whether the root object is loaded from a snapshot
	 */
	public abstract void setupRootParameters(ROOT rootObject, boolean loadFromSnapshot);
	
	/** Resets the experiment, creates the root object and starts the engine. */
	private void startModel() {
		reset();
		prepareRun();
		
		try {
			engine.resetForNewRun();
			ROOT root = loadOrCreateRoot(engine);
			setupRootParameters(root, isLoadRootFromSnapshot());
			onBeforeSimulationRun(root);
			if (engine.getState() != IDLE) {
				return;
			}
			engine.start(root);
		} catch (Throwable t) {
			// Start failures are reported through the engine instead of being thrown to the
			// caller.
			EngineSupport.handleError(t);
			engine.reportError(t, Messages.modelStartFailed);
		}
	}
	
	/**
	 * Returns the model time of the given date.
	 */
	public double dateToTime(final Date date) {
		return engine.dateToTime(date);
	}
	
	/**
	 * Returns the model time from now to the date {@code amount} units of the given calendar field
	 * later; a fractional part is a part of the following unit.
	 * 
	 * @param calendarField a {@link Calendar} field, for example {@link Calendar#MONTH}
	 * @param amount the number of units
	 */
	public double toTimeout(final int calendarField, final double amount) {
		final double now = engine.time();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(engine.timeToDate(now));
		final int whole = (int) Math.floor(amount);
		calendar.add(calendarField, whole);
		double time = engine.dateToTime(calendar.getTime());
		if (amount != whole) {
			calendar.add(calendarField, 1);
			time += (amount - whole) * (engine.dateToTime(calendar.getTime()) - time);
		}
		return time - now;
	}
	
	public final Lifecycle ep_xjal() {
		try {
			// The class is named by an encoded string and built with this experiment. Any failure
			// returns null.
			final EncodedStrings es = new EncodedStrings(new long[] { -860018118408990335L, 7536305049806872128L, 8652829087349601600L, 8634630386790754228L, -1852198329192675493L });
			return (Lifecycle) Class.forName(es.toString()).getDeclaredConstructor(ExperimentSimulation.class).newInstance(this);
		} catch (Throwable e) {
			EngineSupport.handleError(e);
			return null;
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		engine = EngineSerialization.readEngine(in);
	}
	
	@Override
	public void registerPresentation_xjal(Presentation presentation) {
		super.registerPresentation_xjal(presentation);
		// The engine receives the same presentation as the experiment.
		engine.setPresentation(presentation);
	}
}
