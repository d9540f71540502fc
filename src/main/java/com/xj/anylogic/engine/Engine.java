package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.EngineSerialization;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.EngineThread;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * The discrete-event simulation engine: it keeps the model clock and the queue of scheduled
 * {@link EventOriginator}s and executes them in time order; originators scheduled for the same time
 * execute in the order they were scheduled.
 * <p>
 * States: 0 idle (no model), 1 paused, 2 running, 4 finished (stop time reached or
 * {@link #finish()}), 5 error, 6 please wait (the model is being created or destroyed).
 * {@link #start(ActiveObject)} creates the model and pauses; {@link #run()} runs on the engine's own
 * thread, {@link #runFast()} in the calling thread; {@link #stop()} destroys the model.
 * Events execute while the engine holds {@link #writeMutex} and then {@link #readMutex}.
 */
public class Engine implements Serializable {

	private static final long serialVersionUID = -4496052713749364087L;

	private static final int IDLE = 0;
	private static final int PAUSED = 1;
	private static final int RUNNING = 2;
	private static final int FINISHED = 4;
	private static final int ERROR = 5;
	private static final int PLEASE_WAIT = 6;

	/** Lateness in milliseconds beyond which the real-time pace counts as not maintained. */
	private static final long REAL_TIME_TOLERANCE = 100;

	/** Longest single wait of the real-time pacing, so that changes are seen soon. */
	private static final long REAL_TIME_SLICE = 50;

	// == Links == //

	private Experiment<?> experiment;
	private transient ExperimentCustom customExperiment;
	private transient Presentation presentation;
	private ActiveObject root;
	private Random defaultRandomGenerator;

	/**
	 * The edition flags; nothing gives an engine other flags.
	 */
	private transient BitFlags vmethods = new BitFlags(BitFlags.getMagic());

	// == Synchronization == //

	/** Held while the model is read or changed; taken after {@link #writeMutex}. */
	public transient Object readMutex = new Object();

	/** Held while the model is changed; taken before {@link #readMutex}. */
	public transient Object writeMutex = new Object();

	/** Guards the run loop's flags and its real-time waits. */
	private transient Object monitor = new Object();

	/**
	 * A window waiting for the user's answer; run, step and pause of a simulation dispose of it.
	 */
	transient java.awt.Window pendingAction;

	/**
	 * The pending user request to pause at a model time, or {@code null}.
	 */
	UserRequestEvent userRequest;

	/**
	 * When {@code true} (the default) the engine calls the experiment's
	 * {@link Experiment#onEngineFinished()} when a run finishes; an experiment that runs the engine
	 * as one of its evaluation tasks clears it and makes that call itself.
	 */
	boolean interactive = true;

	// == Clock and queue == //

	private volatile int state = IDLE;
	private volatile double time;
	private double startTime = 0;
	private double stopTime = Double.POSITIVE_INFINITY;
	private Date startDate;
	private long timeUnit = 1000;

	private transient EventNode nil;
	private transient EventNode treeRoot;
	private transient EventNode head;
	private transient EventNode tail;
	private transient int eventCount;

	// == Run == //

	private volatile boolean pauseRequested;
	private volatile boolean stopRequested;
	private volatile boolean finishRequested;
	private transient volatile Thread executingThread;
	private transient volatile boolean looping;

	private volatile boolean realTimeMode = false;
	private volatile double realTimeScale = 1;
	private transient volatile boolean realTimeMaintained = true;
	private transient volatile boolean realTimeWaiting;
	private transient volatile double realTimeBaseModel;
	private transient volatile long realTimeBaseWall;
	private transient volatile double realTimeLimit;

	private int runCount;
	private long step;
	private long runTimeMillis;
	private transient volatile long loopStartMillis;

	/**
	 * Creates an idle engine whose model time 0 is midnight of today.
	 */
	public Engine() {
		initQueue();
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		startDate = c.getTime();
		time = startTime;
	}

	// ================================================================================ links

	/**
	 * Links this engine to the experiment that runs it.
	 */
	public void setExperiment(final Experiment<?> experiment) {
		this.experiment = experiment;
	}

	/**
	 * Links this engine to the custom experiment that created it.
	 */
	public void setCustomExperiment(final ExperimentCustom experiment) {
		this.customExperiment = experiment;
	}

	/**
	 * Returns the experiment running this engine, or {@code null}.
	 */
	public Experiment<?> getExperiment() {
		return experiment;
	}

	/**
	 * Returns the top-level experiment: the experiment, or else the custom experiment, or
	 * {@code null}.
	 */
	public Object getRootExperiment() {
		return experiment != null ? experiment : customExperiment;
	}

	/**
	 * Returns the root object of the model, {@code null} while there is no model.
	 */
	public ActiveObject getRoot() {
		return root;
	}

	/**
	 * Links this engine to the presentation showing its model.
	 */
	public void setPresentation(final Presentation presentation) {
		this.presentation = presentation;
	}

	/**
	 * Returns the presentation showing this engine's model, or {@code null}.
	 */
	public Presentation getPresentation() {
		return presentation;
	}

	/**
	 * Sets the random generator the model draws from.
	 */
	public void setDefaultRandomGenerator(final Random random) {
		this.defaultRandomGenerator = random;
	}

	/**
	 * Returns the random generator the model draws from; a new one is made if none was set.
	 */
	public Random getDefaultRandomGenerator() {
		if (defaultRandomGenerator == null) {
			defaultRandomGenerator = new Random();
		}
		return defaultRandomGenerator;
	}

	/**
	 * Returns the edition flags of this engine.
	 */
	public BitFlags getVMethods() {
		return vmethods;
	}

	/**
	 * Returns the mode of the top-level experiment (1, 2 or 4, see {@code Experiment.mode}), 2 when
	 * there is none.
	 */
	public int getMode() {
		if (experiment != null) {
			return experiment.mode;
		}
		return customExperiment != null ? customExperiment.mode : 2;
	}

	/**
	 * Returns which icons the status bar shows: 2 for a simulation experiment, 1 for another
	 * experiment, 3 when a custom experiment runs beside the experiment, 0 with none.
	 */
	public int getModelType() {
		if (experiment == null) {
			return customExperiment != null ? 1 : 0;
		}
		int type = experiment instanceof ExperimentSimulation ? 2 : 1;
		return customExperiment != null ? 3 : type;
	}

	/**
	 * Returns the title of the model window: the experiment's name, or its class name if it has none.
	 */
	public String getHeaderText() {
		final Object top = getRootExperiment();
		if (experiment != null && experiment.getName() != null) {
			return experiment.getName();
		}
		return top == null ? "" : top.getClass().getSimpleName();
	}

	/**
	 * Returns the text shown in a pop-up when the model opens outside a window of its own; this
	 * engine has none, so it returns {@code null}.
	 */
	public String getPopUpText() {
		return null;
	}

	// ================================================================================ clock

	/**
	 * Returns the current model time. While the engine waits for the wall clock in real-time mode,
	 * the time advances smoothly towards the next event.
	 */
	public double time() {
		if (realTimeWaiting) {
			final double t = realTimeBaseModel
					+ (System.currentTimeMillis() - realTimeBaseWall) * realTimeScale / timeUnit;
			final double now = time;
			return t < now ? now : t > realTimeLimit ? realTimeLimit : t;
		}
		return time;
	}

	/**
	 * Returns the current model date.
	 */
	public Date date() {
		return timeToDate(time());
	}

	/**
	 * Returns the model time at which a run starts.
	 */
	public double getStartTime() {
		return startTime;
	}

	/**
	 * Returns the stop time; infinity means the model runs until finished or stopped.
	 */
	public double getStopTime() {
		return stopTime;
	}

	/**
	 * Sets the model time at which a run finishes; infinity for none.
	 */
	public void setStopTime(final double stopTime) {
		this.stopTime = stopTime;
	}

	/**
	 * Returns the date of the start time.
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Returns the date of the stop time, or {@code null} if there is no stop time.
	 */
	public Date getStopDate() {
		return Double.isInfinite(stopTime) ? null : timeToDate(stopTime);
	}

	/**
	 * Returns the length of one model time unit in milliseconds.
	 */
	public long getTimeUnit() {
		return timeUnit;
	}

	/**
	 * Returns {@code false}: model time runs in fixed units, so lengths in months and years are not
	 * measured by the calendar.
	 */
	public boolean isCalendarDateUsed() {
		return false;
	}

	/**
	 * Converts a model time to a date.
	 */
	public Date timeToDate(final double t) {
		return new Date(startDate.getTime() + Math.round((t - startTime) * timeUnit));
	}

	/**
	 * Converts a date to a model time.
	 */
	public double dateToTime(final Date date) {
		return startTime + (date.getTime() - startDate.getTime()) / (double) timeUnit;
	}

	// ================================================================================ state and counters

	/**
	 * Returns the state: 0 idle, 1 paused, 2 running, 4 finished, 5 error, 6 please wait.
	 */
	public int getState() {
		return state;
	}

	/**
	 * Returns {@code true} while a pause, stop or finish is requested and the run loop has not yet
	 * honoured it, or while the model is being created or destroyed.
	 */
	public boolean isBusy() {
		return state == PLEASE_WAIT
				|| (looping && (pauseRequested || stopRequested || finishRequested));
	}

	/**
	 * Returns the number of runs started on this engine.
	 */
	public int getRunCount() {
		return runCount;
	}

	/**
	 * Returns the number of events executed in the current run.
	 */
	public long getStep() {
		return step;
	}

	/**
	 * Returns the number of events waiting in the queue.
	 */
	public long getEventCount() {
		return eventCount;
	}

	/**
	 * Returns the wall-clock time, in milliseconds, spent executing the current run.
	 */
	public long getRunTimeMillis() {
		final long start = loopStartMillis;
		return looping && start != 0 ? runTimeMillis + System.currentTimeMillis() - start : runTimeMillis;
	}

	/**
	 * Returns the part of the run done, from 0 to 1, or -1 when there is no model or no stop time.
	 */
	public double getProgress() {
		final int s = state;
		if (s == IDLE || Double.isInfinite(stopTime)) {
			return -1;
		}
		if (s == FINISHED || stopTime <= startTime) {
			return 1;
		}
		final double p = (time() - startTime) / (stopTime - startTime);
		return p < 0 ? 0 : p > 1 ? 1 : p;
	}

	// ================================================================================ real time

	/**
	 * Returns {@code true} when {@link #run()} is paced by the wall clock.
	 */
	public boolean getRealTimeMode() {
		return realTimeMode;
	}

	/**
	 * Turns real-time pacing of {@link #run()} on or off.
	 */
	public void setRealTimeMode(final boolean mode) {
		synchronized (monitor) {
			rebaseRealTime();
			realTimeMode = mode;
			monitor.notifyAll();
		}
	}

	/**
	 * Returns how many model time units pass per their own length of wall-clock time.
	 */
	public double getRealTimeScale() {
		return realTimeScale;
	}

	/**
	 * Sets the real-time scale; it must be positive.
	 */
	public void setRealTimeScale(final double scale) {
		if (!(scale > 0)) {
			throw new IllegalArgumentException(String.valueOf(scale));
		}
		synchronized (monitor) {
			rebaseRealTime();
			realTimeScale = scale;
			monitor.notifyAll();
		}
	}

	/**
	 * Returns {@code false} when a running model in real-time mode lags behind the wall clock.
	 */
	public boolean isRealTimeMaintained() {
		return !realTimeMode || state != RUNNING || realTimeMaintained;
	}

	private void rebaseRealTime() {
		final double t = time();
		realTimeBaseWall = System.currentTimeMillis();
		realTimeBaseModel = t;
	}

	// ================================================================================ run control

	/**
	 * Clears the state of a previous run: counters, clock and queue. A model still present is
	 * destroyed first.
	 */
	public void resetForNewRun() {
		if (state != IDLE) {
			stop();
		}
		step = 0;
		runTimeMillis = 0;
		time = startTime;
		clearQueue();
		userRequest = null;
		pauseRequested = stopRequested = finishRequested = false;
	}

	/**
	 * Prepares a run from the beginning: {@link #resetForNewRun()}, then {@link #prepareExecution()}.
	 */
	public void prepareRun() {
		resetForNewRun();
		prepareExecution();
	}

	/**
	 * Prepares the next execution: drops requests left from an earlier one and restarts the
	 * real-time pacing from the current time.
	 */
	public void prepareExecution() {
		synchronized (monitor) {
			pauseRequested = stopRequested = finishRequested = false;
			rebaseRealTime();
			realTimeMaintained = true;
		}
	}

	/**
	 * Prepares a run at full speed in the calling thread: as {@link #prepareExecution()}, with
	 * real-time mode off.
	 */
	public void prepareFastRun() {
		prepareExecution();
		realTimeMode = false;
	}

	/**
	 * Creates and starts the model with the given root; the engine is then paused at the start time.
	 * An exception thrown by the model leaves the engine in the error state and is rethrown.
	 *
	 * @param root the root object, created with this engine
	 */
	public void start(final ActiveObject root) {
		if (state != IDLE) {
			throw new IllegalStateException(Messages.engineNotIdle);
		}
		this.root = root;
		runCount++;
		state = PLEASE_WAIT;
		try {
			synchronized (writeMutex) {
				synchronized (readMutex) {
					root.create();
					root.start();
				}
			}
		} catch (RuntimeException e) {
			state = ERROR;
			throw e;
		} catch (Error e) {
			state = ERROR;
			throw e;
		}
		if (state == PLEASE_WAIT) {
			state = PAUSED;
		}
		if (finishRequested) {
			finishRequested = false;
			enterFinished();
		}
	}

	/**
	 * Runs the paused model on the engine's own thread and returns at once. The run goes on until
	 * the stop time, {@link #finish()}, {@link #pause()}, {@link #stop()} or an error.
	 */
	public void run() {
		synchronized (monitor) {
			if (state != PAUSED || looping) {
				return;
			}
			state = RUNNING;
			looping = true;
		}
		final RunThread thread = new RunThread();
		executingThread = thread;
		thread.start();
	}

	/**
	 * Runs the paused model in the calling thread at full speed, without real-time pacing, and
	 * returns when the run pauses, finishes, stops or fails.
	 */
	public void runFast() {
		synchronized (monitor) {
			if (state != PAUSED || looping) {
				return;
			}
			state = RUNNING;
			looping = true;
		}
		executingThread = Thread.currentThread();
		loop(true);
	}

	/**
	 * Executes the next event (or reaches the stop time) while paused.
	 */
	public void step() {
		synchronized (monitor) {
			if (state != PAUSED || looping) {
				return;
			}
			looping = true;
		}
		executingThread = Thread.currentThread();
		loopStartMillis = System.currentTimeMillis();
		try {
			executeNext();
		} catch (Throwable t) {
			fail(t);
		} finally {
			endLoop();
		}
		afterLoop();
	}

	/**
	 * Pauses a running model after the current event. Called from another thread it returns when the
	 * engine has paused; called by the model it only requests the pause.
	 */
	public void pause() {
		prepareToPause();
		awaitLoopEnd();
	}

	/**
	 * Requests a running engine to pause after the current event, without waiting.
	 */
	public void prepareToPause() {
		synchronized (monitor) {
			if (state == RUNNING) {
				pauseRequested = true;
				monitor.notifyAll();
			}
		}
	}

	/**
	 * Ends the run: the engine finishes (FINISHED) after the current event and the experiment is told.
	 * The model stays until {@link #stop()}.
	 */
	public void finish() {
		synchronized (monitor) {
			if (looping || state == PLEASE_WAIT) {
				finishRequested = true;
				monitor.notifyAll();
			} else if (state != PAUSED) {
				return;
			}
		}
		if (!awaitLoopEnd() && state == PAUSED) {
			enterFinished();
		}
	}

	/**
	 * Stops the run and destroys the model; the engine becomes idle. Called by the model it only
	 * requests the stop, which happens after the current event.
	 */
	public void stop() {
		synchronized (monitor) {
			if (state == IDLE) {
				return;
			}
			if (looping) {
				stopRequested = true;
				monitor.notifyAll();
			}
		}
		if (awaitLoopEnd()) {
			return;
		}
		if (state != IDLE && state != PLEASE_WAIT) {
			destroyModel();
		}
	}

	/**
	 * Waits for the run loop to end unless called from the loop itself or by a holder of the model
	 * mutex (who would block it).
	 *
	 * @return {@code true} if the caller must leave the rest to the running loop
	 */
	private boolean awaitLoopEnd() {
		final Thread current = Thread.currentThread();
		if (executingThread == current || (looping && Thread.holdsLock(writeMutex))) {
			return looping;
		}
		synchronized (monitor) {
			while (looping) {
				try {
					monitor.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return true;
				}
			}
		}
		return false;
	}

	private void loop(final boolean fast) {
		loopStartMillis = System.currentTimeMillis();
		synchronized (monitor) {
			rebaseRealTime();
		}
		try {
			while (!requested()) {
				if (!fast && realTimeMode && !awaitRealTime()) {
					continue;
				}
				if (!executeNext()) {
					break;
				}
			}
		} catch (Throwable t) {
			fail(t);
		} finally {
			endLoop();
		}
		afterLoop();
	}

	private boolean requested() {
		return pauseRequested || stopRequested || finishRequested;
	}

	/**
	 * Waits until the wall clock reaches the time of the next event (or of the stop time).
	 *
	 * @return {@code true} when due, {@code false} when a request or a change ended the wait early
	 */
	private boolean awaitRealTime() throws InterruptedException {
		synchronized (monitor) {
			final EventNode next = head;
			final double target = Math.min(next == null ? Double.POSITIVE_INFINITY : next.time, stopTime);
			if (Double.isInfinite(target)) {
				return true;
			}
			final long due = realTimeBaseWall
					+ (long) Math.ceil((target - realTimeBaseModel) * timeUnit / realTimeScale);
			final long now = System.currentTimeMillis();
			if (now >= due) {
				realTimeMaintained = now - due <= REAL_TIME_TOLERANCE;
				return true;
			}
			realTimeMaintained = true;
			realTimeLimit = target;
			// cleared when the event is executed or the loop ends, so the clock keeps advancing between slices
			realTimeWaiting = true;
			monitor.wait(Math.min(due - now, REAL_TIME_SLICE));
			return false;
		}
	}

	/**
	 * Executes the next event under the model mutexes, or finishes at the stop time.
	 *
	 * @return {@code false} when the run has finished
	 */
	private boolean executeNext() {
		synchronized (writeMutex) {
			synchronized (readMutex) {
				final EventOriginator e;
				synchronized (monitor) {
					final EventNode n = head;
					if (n == null || n.time > stopTime) {
						if (!Double.isInfinite(stopTime)) {
							time = stopTime;
						}
						realTimeWaiting = false;
						finishRequested = true;
						return false;
					}
					removeNode(n);
					time = n.time;
					realTimeWaiting = false;
					step++;
					e = n.originator;
					e.node = null;
				}
				e.execute();
			}
		}
		return true;
	}

	private void fail(final Throwable t) {
		EngineSupport.handleError(t);
		pauseRequested = finishRequested = false;
		state = ERROR;
		reportError(t, null);
	}

	private void endLoop() {
		realTimeWaiting = false;
		runTimeMillis += System.currentTimeMillis() - loopStartMillis;
		loopStartMillis = 0;
	}

	/**
	 * Settles the state after the loop: stop, finish or pause, then releases the waiters.
	 */
	private void afterLoop() {
		try {
			if (stopRequested) {
				stopRequested = false;
				destroyModel();
			} else if (state == ERROR) {
				// the error has been reported; the model stays until stop()
			} else if (finishRequested) {
				finishRequested = false;
				pauseRequested = false;
				enterFinished();
			} else {
				pauseRequested = false;
				state = PAUSED;
			}
		} finally {
			synchronized (monitor) {
				executingThread = null;
				looping = false;
				monitor.notifyAll();
			}
		}
	}

	private void enterFinished() {
		state = FINISHED;
		if (interactive && experiment != null) {
			try {
				experiment.onEngineFinished();
			} catch (Throwable t) {
				fail(t);
			}
		}
	}

	private void destroyModel() {
		state = PLEASE_WAIT;
		try {
			synchronized (writeMutex) {
				synchronized (readMutex) {
					if (root != null) {
						root.onDestroy();
					}
				}
			}
		} catch (Throwable t) {
			EngineSupport.handleError(t);
			reportError(t, null);
		} finally {
			synchronized (writeMutex) {
				synchronized (readMutex) {
					clearQueue();
					root = null;
					userRequest = null;
					pauseRequested = stopRequested = finishRequested = false;
					state = IDLE;
				}
			}
		}
	}

	// ================================================================================ errors

	/**
	 * Throws a model error with the given text. It is declared to return the exception so that a
	 * caller may write {@code throw error(...)}.
	 */
	public RuntimeException error(final String message) {
		throw new RuntimeException(message);
	}

	/**
	 * Reports an error of the model: the engine enters the error state (if it has a model), the
	 * experiment's {@code onError} is called, and the error is shown by the presentation, or printed
	 * when there is none.
	 *
	 * @param t the error
	 * @param message a text telling where it happened, or {@code null}
	 */
	public void reportError(final Throwable t, final String message) {
		if (state != IDLE) {
			state = ERROR;
		}
		try {
			if (experiment != null) {
				experiment.onError(t);
			} else if (customExperiment != null) {
				customExperiment.onError(t);
			}
		} catch (Throwable e) {
			EngineSupport.handleError(e);
			e.printStackTrace();
		}
		final String text = message == null ? EngineSupport.getErrorMessage(t)
				: message + EngineSupport.messageSeparator + EngineSupport.getErrorMessage(t);
		if (presentation != null) {
			presentation.showErrorDialog(text, Messages.ERROR_TITLE);
		} else {
			System.err.println(text);
			t.printStackTrace();
		}
	}

	// ================================================================================ snapshots

	/**
	 * Loads the root object of the model from a snapshot file (written as the presentation saves
	 * it: header, then the engine holding the root). Snapshot loading is an edition feature:
	 * without it (size mask 0) the call is refused.
	 */
	public ActiveObject loadRootObjectFromSnapshot(final String fileName) {
		if (getVMethods().getSizeMask() == 0) {
			throw new RuntimeException(Messages.snapshotLoadingNotAvailable);
		}
		try (java.io.DataInputStream in = new java.io.DataInputStream(
				new java.io.BufferedInputStream(new java.io.FileInputStream(fileName)))) {
			if (!in.readUTF().startsWith(EngineSupport.snapshotPrefix)) {
				throw new IOException(Messages.NOT_A_SNAPSHOT_FILE);
			}
			in.readInt();
			in.readInt();
			final ObjectInputStream input = new ObjectInputStream(new java.util.zip.GZIPInputStream(in));
			input.readUTF();
			return ((Engine) input.readObject()).getRoot();
		} catch (IOException | ClassNotFoundException e) {
			throw EngineSupport.wrap(e);
		}
	}

	// ================================================================================ queue

	/**
	 * Schedules the originator at the given time, after the originators already there; a pending
	 * firing of it is cancelled first.
	 */
	final void schedule(final EventOriginator e, final double when) {
		if (!(when >= time)) {
			throw error(String.format(Messages.eventInPastFormat, when, time));
		}
		synchronized (monitor) {
			if (e.node != null) {
				removeNode(e.node);
			}
			final EventNode n = new EventNode(e, when);
			e.node = n;
			insertNode(n);
			monitor.notifyAll();
		}
	}

	/**
	 * Removes the originator from the queue.
	 */
	final void unschedule(final EventOriginator e) {
		synchronized (monitor) {
			final EventNode n = e.node;
			if (n != null) {
				removeNode(n);
				e.node = null;
			}
		}
	}

	/**
	 * Cancels every scheduled event of the given object.
	 */
	final void cancelEvents(final ActiveObject owner) {
		synchronized (monitor) {
			for (EventNode n = head; n != null;) {
				final EventNode next = n.next;
				if (n.originator != null && n.originator.ownerObject() == owner) {
					removeNode(n);
					n.originator.node = null;
				}
				n = next;
			}
		}
	}

	private void initQueue() {
		nil = new EventNode(null, 0);
		nil.leftChild = nil.rightChild = nil.parent = nil;
		treeRoot = nil;
		head = tail = null;
		eventCount = 0;
	}

	private void clearQueue() {
		synchronized (monitor) {
			for (EventNode n = head; n != null; n = n.next) {
				if (n.originator != null && n.originator.node == n) {
					n.originator.node = null;
				}
			}
			initQueue();
		}
	}

	/**
	 * Inserts a node into the tree after all nodes of equal time and links it into the list.
	 */
	private void insertNode(final EventNode z) {
		EventNode y = nil;
		EventNode x = treeRoot;
		EventNode pred = null;
		EventNode succ = null;
		while (x != nil) {
			y = x;
			if (z.time < x.time) {
				succ = x;
				x = x.leftChild;
			} else {
				pred = x;
				x = x.rightChild;
			}
		}
		z.parent = y;
		if (y == nil) {
			treeRoot = z;
		} else if (z.time < y.time) {
			y.leftChild = z;
		} else {
			y.rightChild = z;
		}
		z.leftChild = z.rightChild = nil;
		z.red = true;
		insertFixup(z);
		z.previous = pred;
		z.next = succ;
		if (pred != null) {
			pred.next = z;
		} else {
			head = z;
		}
		if (succ != null) {
			succ.previous = z;
		} else {
			tail = z;
		}
		eventCount++;
	}

	private void insertFixup(EventNode z) {
		while (z.parent.red) {
			final EventNode g = z.parent.parent;
			if (z.parent == g.leftChild) {
				final EventNode u = g.rightChild;
				if (u.red) {
					z.parent.red = false;
					u.red = false;
					g.red = true;
					z = g;
				} else {
					if (z == z.parent.rightChild) {
						z = z.parent;
						rotateLeft(z);
					}
					z.parent.red = false;
					z.parent.parent.red = true;
					rotateRight(z.parent.parent);
				}
			} else {
				final EventNode u = g.leftChild;
				if (u.red) {
					z.parent.red = false;
					u.red = false;
					g.red = true;
					z = g;
				} else {
					if (z == z.parent.leftChild) {
						z = z.parent;
						rotateRight(z);
					}
					z.parent.red = false;
					z.parent.parent.red = true;
					rotateLeft(z.parent.parent);
				}
			}
		}
		treeRoot.red = false;
	}

	private void rotateLeft(final EventNode x) {
		final EventNode y = x.rightChild;
		x.rightChild = y.leftChild;
		if (y.leftChild != nil) {
			y.leftChild.parent = x;
		}
		y.parent = x.parent;
		if (x.parent == nil) {
			treeRoot = y;
		} else if (x == x.parent.leftChild) {
			x.parent.leftChild = y;
		} else {
			x.parent.rightChild = y;
		}
		y.leftChild = x;
		x.parent = y;
	}

	private void rotateRight(final EventNode x) {
		final EventNode y = x.leftChild;
		x.leftChild = y.rightChild;
		if (y.rightChild != nil) {
			y.rightChild.parent = x;
		}
		y.parent = x.parent;
		if (x.parent == nil) {
			treeRoot = y;
		} else if (x == x.parent.rightChild) {
			x.parent.rightChild = y;
		} else {
			x.parent.leftChild = y;
		}
		y.rightChild = x;
		x.parent = y;
	}

	private void transplant(final EventNode u, final EventNode v) {
		if (u.parent == nil) {
			treeRoot = v;
		} else if (u == u.parent.leftChild) {
			u.parent.leftChild = v;
		} else {
			u.parent.rightChild = v;
		}
		v.parent = u.parent;
	}

	/**
	 * Removes a node from the tree and the list.
	 */
	private void removeNode(final EventNode z) {
		EventNode y = z;
		boolean yWasRed = y.red;
		EventNode x;
		if (z.leftChild == nil) {
			x = z.rightChild;
			transplant(z, z.rightChild);
		} else if (z.rightChild == nil) {
			x = z.leftChild;
			transplant(z, z.leftChild);
		} else {
			y = z.next; // the in-order successor: the minimum of the right subtree
			yWasRed = y.red;
			x = y.rightChild;
			if (y.parent == z) {
				x.parent = y;
			} else {
				transplant(y, y.rightChild);
				y.rightChild = z.rightChild;
				y.rightChild.parent = y;
			}
			transplant(z, y);
			y.leftChild = z.leftChild;
			y.leftChild.parent = y;
			y.red = z.red;
		}
		if (!yWasRed) {
			deleteFixup(x);
		}
		if (z.previous != null) {
			z.previous.next = z.next;
		} else {
			head = z.next;
		}
		if (z.next != null) {
			z.next.previous = z.previous;
		} else {
			tail = z.previous;
		}
		z.leftChild = z.rightChild = z.parent = z.previous = z.next = null;
		z.red = false;
		nil.parent = nil;
		eventCount--;
	}

	private void deleteFixup(EventNode x) {
		while (x != treeRoot && !x.red) {
			if (x == x.parent.leftChild) {
				EventNode w = x.parent.rightChild;
				if (w.red) {
					w.red = false;
					x.parent.red = true;
					rotateLeft(x.parent);
					w = x.parent.rightChild;
				}
				if (!w.leftChild.red && !w.rightChild.red) {
					w.red = true;
					x = x.parent;
				} else {
					if (!w.rightChild.red) {
						w.leftChild.red = false;
						w.red = true;
						rotateRight(w);
						w = x.parent.rightChild;
					}
					w.red = x.parent.red;
					x.parent.red = false;
					w.rightChild.red = false;
					rotateLeft(x.parent);
					x = treeRoot;
				}
			} else {
				EventNode w = x.parent.leftChild;
				if (w.red) {
					w.red = false;
					x.parent.red = true;
					rotateRight(x.parent);
					w = x.parent.leftChild;
				}
				if (!w.rightChild.red && !w.leftChild.red) {
					w.red = true;
					x = x.parent;
				} else {
					if (!w.leftChild.red) {
						w.rightChild.red = false;
						w.red = true;
						rotateLeft(w);
						w = x.parent.leftChild;
					}
					w.red = x.parent.red;
					x.parent.red = false;
					w.leftChild.red = false;
					rotateRight(x.parent);
					x = treeRoot;
				}
			}
		}
		x.red = false;
	}

	// ================================================================================ serialization

	private void writeObject(final ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		final EventNode[] nodes = new EventNode[eventCount];
		int i = 0;
		for (EventNode n = head; n != null; n = n.next) {
			nodes[i++] = n;
		}
		out.writeObject(nodes);
	}

	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		// registered first: the experiment read inside this engine takes it back as its engine
		EngineSerialization.engineRead(in, this);
		in.defaultReadObject();
		readMutex = new Object();
		writeMutex = new Object();
		monitor = new Object();
		vmethods = new BitFlags(BitFlags.getMagic());
		realTimeMaintained = true;
		initQueue();
		for (EventNode n : (EventNode[]) in.readObject()) {
			insertNode(n);
		}
		if (state == RUNNING || state == PLEASE_WAIT) {
			state = PAUSED;
		}
	}

	// ================================================================================ thread

	/**
	 * The engine's own thread, used by {@link Engine#run()}.
	 */
	private final class RunThread extends EngineThread {

		RunThread() {
			setName(Messages.engineThreadName);
			setDaemon(true);
		}

		@Override
		public Engine getEngine() {
			return Engine.this;
		}

		@Override
		public void run() {
			loop(false);
		}
	}

}
