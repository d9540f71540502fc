package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineSerialization;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Internal base class of experiments that run the model in a separate thread.
 */
abstract class ExperimentBase<ROOT extends ActiveObject> extends Experiment<ROOT> {

	private static final long serialVersionUID = -4736019522965827625L;

	/**
	 * The engine used to execute the experiment.
	 */
	private transient Engine engine;
	/**
	 * The current state of the experiment.
	 */
	private int state = IDLE;
	/**
	 * Set when the model execution is requested to pause.
	 */
	private volatile boolean paused = false;

	/**
	 * The time of the most recent start of the experiment in milliseconds.
	 * The field is only defined while the experiment is running.
	 */
	private long startTime;

	/**
	 * The total time that the experiment was running, in milliseconds.
	 */
	private long elapsedMillis;

	/**
	 * The thread currently running the model, if any.
	 */
	private transient Thread runThread;

    public ExperimentBase(boolean isRandomNumberGeneratorInitialized_xjal) {
		this.engine = createEngine();
	}

	/**
	 * Creates a new {@link Engine} bound to this experiment and set up by it.
	 */
	final Engine createEngine() {
	    Engine e = new Engine();
        e.setExperiment(this);
        initDefaultRandomNumberGenerator(e);

        setupEngine(e);
        return e;
    }

	@Override
	public Engine getEngine() {
		return engine;
	}

	@Override
	public final int getState() {
		return state;
	}

	@Override
	public double getProgress() {
		return state == IDLE ? 0
				: state == FINISHED || state == ERROR
						? 1.0
						: 0.1;
	}

	@Override
	public final double getRunTimeSeconds() {
		// Completed spans are already in elapsedMillis; only a running experiment adds the open
		// span, so 3000 ms stored plus 1500 ms since startTime gives 4.5 seconds.
		double time = elapsedMillis;
		if (state == RUNNING) {
			time += System.currentTimeMillis() - startTime;
		}
		return time / 1000.0;
	}

	@Override
	public final void run() {
		if (!isCommandEnabled(RUN)) {
			return;
		}

		// Initialize run/pause/resume
		final boolean preInitialized;
		// A fresh run initializes the runtime here, and the state stays PLEASE_WAIT until the run
		// thread is set up.
		if (state == IDLE) {
			preInitialized = false;
            state = PLEASE_WAIT;
            initRuntime();
        } else {
			preInitialized = true;
		}
		beforeRun();

		paused = false;
		// startTime is set before the thread starts, and the thread adds the span when runModel
		// returns, so thread start-up counts toward run time.
		startTime = System.currentTimeMillis();
        state = RUNNING;

        // Wait until the run thread has actually started
		String experimentLabel = getRunThreadName();
        final RunThread runThread = new RunThread(preInitialized, experimentLabel);
        runThread.start();
        // This returns only after the thread has stored itself in runThread, so a pause or stop
        // issued next can join it.
        runThread.awaitStart();
    }

    /**
     * Called in the {@link #run()} command. Returns the name given to the run thread.
     */
    abstract String getRunThreadName();

    /**
     * Called in the {@link #run()} command before the run thread starts: drops requests left on
     * the engine from an earlier execution.
     */
    void beforeRun() {
        getEngine().prepareExecution();
    }

    final boolean isPauseRequested() {
		return paused;
	}

    @Override
    public final void step() {
		if (!isCommandEnabled(STEP)) {
			return;
		}

		// Unlike run(), a step executes the model in the calling thread. The paused flag is set
		// first, so isPauseRequested() reports true for the whole step.
		final boolean preInitialized = (state == IDLE);
        state = PLEASE_WAIT;
        if (preInitialized) {
            initRuntime();
        }
		paused = true;
		startTime = System.currentTimeMillis();

		Throwable e = null;
		try
		{
			this.state = runModel(preInitialized);
		}
		catch (Throwable t)
		{
			EngineSupport.handleError(t);
			this.state = ERROR;
			e = t;
		}
		// Time is added even when runModel threw.
		elapsedMillis += System.currentTimeMillis() - startTime;

		// Headless (no presentation registered) the error is reported through the engine, as the
		// run thread does.
		if (e != null && this.getExperiment().getPresentation() == null) {
			getEngine().reportError(e, null);
		} else if (e != null) {
			this.getExperiment().getPresentation().showErrorDialog(EngineSupport.getErrorMessage(e), Messages.ERROR_TITLE);
		}
	}

	/**
	 * Runs the model and returns the new state of the experiment.
     */
    abstract int runModel(boolean preInitialized) throws Throwable;

    @Override
    public final void pause() {
		if (!isCommandEnabled(PAUSE)) {
			return;
		}

		// Joining the run thread while holding a model mutex could wait on a thread that needs
		// that mutex. The command is deferred to modelExecutionCommandQueue and returns at once.
		if (Thread.holdsLock(getMutexRead_xjal()) || Thread.holdsLock(getMutexWrite_xjal())) {
			modelExecutionCommandQueue.submit(new Runnable() {
				@Override
				public void run() { pause(); }
			});
			return;
		}

		state = PLEASE_WAIT;
		paused = true;
        // The run thread adds the span of this run when runModel returns.
        joinRunThread();
        state = PAUSED;
    }

    @Override
    public final void stop() {
		// A RUNNING experiment can be stopped even if STOP is disabled.
		if (!isCommandEnabled(STOP) && (getState() != RUNNING)) {
			return;
		}

		if (Thread.holdsLock(getMutexRead_xjal()) || Thread.holdsLock(getMutexWrite_xjal())) {
			modelExecutionCommandQueue.submit(new Runnable() {
				@Override
				public void run() { stop(); }
			});
			return;
		}

        state = PLEASE_WAIT;
		paused = true;
        // The run thread adds the span of this run when runModel returns.
        joinRunThread();
		state = IDLE;

		System.gc();
    }

    private void joinRunThread() {
        final Thread t = runThread;
        // The join is skipped when called on the run thread itself, since a thread joining itself
        // never returns.
        if (t != null && Thread.currentThread() != t) {
            try { t.join(); }
            catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    void initRuntime() {
		reset();
		elapsedMillis = 0;
	}

	private final class RunThread extends Thread {

		/**
		 * The experiment whose model is run by this thread.
		 */
		private ExperimentBase experiment;

		/**
		 * Whether the experiment had already been started before this run;
		 * the model is run with the negated flag.
		 */
		private final boolean preInitialized;

		private boolean started = false;
		private final Object startMonitor = new Object();
		
		public RunThread(boolean preInitialized, String label) {
			super();

			this.experiment = ExperimentBase.this;

			this.preInitialized = preInitialized;

			setName(label);
			setDaemon(true);
			setPriority(MIN_PRIORITY);
		}

		@Override
		public final void run() {
			// The field is set before the start signal, so awaitStart() never returns while
			// runThread still holds an older value.
			runThread = Thread.currentThread();
			synchronized(startMonitor) {
				started = true;
				startMonitor.notify();
			}

			Throwable thrown = null;

			try {
				// The flag is negated because run() sets it to false when it initialized the
				// runtime. runModel therefore gets true exactly when the runtime was just
				// initialized, as in step().
				experiment.state = experiment.runModel(!preInitialized);
			} catch (Throwable e) {
				EngineSupport.handleError(e);
				thrown = e;
				experiment.state = ERROR;
            }

			experiment.elapsedMillis += System.currentTimeMillis() - experiment.startTime;
			// A headless run has no presentation registered: its results are in and there is
			// nothing to refresh.
			if (experiment.getExperiment().getPresentation() != null) {
				experiment.getExperiment().getPresentation().refresh();
			}
			runThread = null;
			
			// The error is reported after runThread is cleared, so a pause or stop caused by the
			// report does not join this thread.
			if (thrown != null && experiment.getEngine() != null) {
			    experiment.getEngine().reportError(thrown, null);
			}
		}
		
		public final synchronized void awaitStart() {
			synchronized(startMonitor) {
	    		// The loop tolerates spurious wakeups. An interrupt is printed and the wait
	    		// continues.
	    		while (!started) {
	    			try {
	    				startMonitor.wait();
	    			} catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
				}
			}
		}
	}

	@Override
	public void registerPresentation_xjal(Presentation presentation) {
		super.registerPresentation_xjal(presentation);
		engine.setPresentation(presentation);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The engine is transient: the experiment takes the engine read last from the same stream
		// (a snapshot writes it before the experiment), or a new engine if the stream held none.
		engine = EngineSerialization.readEngine(in);
	}

}
