package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.RunnableQueue;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.Container;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Random;

/**
 * Базовый класс X-Jal-эксперимента.<br/> <br/> Данный класс позволяет создать эксперимент, в котором будет исполняться
 * модель.
 */
public abstract class Experiment<ROOT extends ActiveObject> extends Utilities {
	
	/** version UID */
	private static final long serialVersionUID = -2331371218900966711l;
	
	// Published Constants
	/**
	 * simulation engine state flag IDLE - engine is stopped
	 */
	public static final int IDLE = 0;
	
	/**
	 * simulation engine state flag PAUSED - engine is paused and could be resumed with run/step
	 */
	public static final int PAUSED = 1;
	
	/**
	 * simulation engine state flag RUNNING - engine is running
	 */
	public static final int RUNNING = 2;
	
	/**
	 * simulation engine state flag FINISHED - engine has finished run
	 */
	public static final int FINISHED = 4;
	
	/**
	 * simulation engine state flag ERROR - engine got into error state
	 */
	public static final int ERROR = 5;
	
	/**
	 * simulation engine state flag PLEASE_WAIT
	 */
	public static final int PLEASE_WAIT = 6;
	
	/** command to open results file */
	public static final int OPEN_RESULTS = 0;
	
	/** command to save results file */
	public static final int SAVE_RESULTS = 1;
	
	/** command to open snapshot */
	public static final int OPEN_SNAPSHOT = 2;
	
	/** command to save snapshot */
	public static final int SAVE_SNAPSHOT = 3;
	
	/** command to run simulation */
	public static final int RUN = 4;
	
	/** command to step simulation */
	public static final int STEP = 5;
	
	/** command to pause simulation */
	public static final int PAUSE = 6;
	
	/** command to stop simulation */
	public static final int STOP = 7;
	
	// Protected fields
	/** simulation name; returned by getName method */
	private String name;
	
	/** true once onDestroy_xjal has been called */
	private boolean destroyed = false;
	
	/** snapshot file to load the root object from; null if not set */
	private String snapshotFileName = null;
	
	/** command line arguments */
	private String[] commandLineArguments = null;
	
	// Private fields
	/** mode of this Experiment, see {@link #resolveMode(Class)} */
	final int mode;
	
	/** main presentation; experiment sets it from method {@link #registerPresentation_xjal(Presentation)} */
	private transient Presentation presentation;
	
	/** queue of model execution commands; initialized in {@link #initQueues()} each time */
	public transient RunnableQueue modelExecutionCommandQueue;
	
	/** queue of model actions; initialized in {@link #initQueues()} each time */
	public transient RunnableQueue mutexModelActionQueue;
	
	// Constructor
	/**
	 * Constructor
	 */
	Experiment() {
		
		// initializes queues for commands
		this.initQueues();
		
		// do not delete these calls!!!
		EngineSupport.initialize();
		// Both support initializers run before resolveMode and before the package check, so they
		// take effect even when the constructor then throws.
		PresentationSupport.initialize();
		
		// mode is final and set only here. ExperimentCustom copies it from an owning Experiment,
		// so it is fixed before any subclass code can pass this object on.
		this.mode = resolveMode(this.getClass());
		
		// experiment classes may not be declared in the engine package
		if (this.getClass().getPackage().getName().equals(Engine.class.getPackage().getName())) {
			// Any experiment class declared in the engine package itself always fails here. The
			// canonical class name is the String.format argument, and the exception goes through
			// EngineSupport.wrap before being thrown.
			final Class<?> thisClass = this.getClass();
			throw EngineSupport.wrap(new RuntimeException(String.format(
					new EncodedStrings(new long[] { 6370314848326493843l, 6155585140794102918l, 7205626232876837705l,
							-377035900361378979l, 174790958935750592l, 6118339528422259929l, -8636750989196673430l,
							-8300495128059540276l }).toString(), thisClass.getCanonicalName())));
		}
	}
	
	// Private methods
	/**
	 * @param experimentClass
	 *            experiment class
	 * 
	 * @return mode of experiment, see {@link #mode}
	 */
	static int resolveMode(final Class<?> experimentClass) {
		// Returns 1, 4 or 2. It returns 1 when the outermost frame (the last element) matches an
		// encoded class and method name and EngineSupport.checkStack() returns true. It returns 4
		// when a frame of experimentClass with an encoded method name is called directly from a
		// frame with another encoded method name. Otherwise it returns 2.
		final StackTraceElement stack[] = Thread.currentThread().getStackTrace();
		
		if (new EncodedStrings(new long[] { 2630376011827666459l, 6615018942279074079l, -6809246392406092892l, 916361645074650345l })
				.toString().equals(stack[stack.length - 1].getClassName())
				&& new EncodedStrings(new long[] { 1155955779445536596l, 3164541796541974641l }).toString().equals(
						stack[stack.length - 1].getMethodName()) && EngineSupport.checkStack()) {
			return 1;
		}
		
		// Only the first frame of experimentClass with the matching method name is examined. The
		// break below stops the search whether or not its caller matches.
		for (int i = 0; i < stack.length; ++i) {
			final StackTraceElement element = stack[i];
			if (element.getClassName().equals(experimentClass.getCanonicalName())
					&& new EncodedStrings(new long[] { -494787531462748492l, 8880837026880843824l }).toString().equals(
							element.getMethodName())) {
				// Frame i + 1 is the caller of frame i. The bound check covers a match on the
				// outermost frame, which has no caller.
				if (i + 1 < stack.length
						&& new EncodedStrings(new long[] { 8353499180602445631l, -2866408868596884146l }).toString().equals(
								stack[i + 1].getMethodName())) {
					return 4;
				}
				
				break;
			}
		}
		
		return 2;
	}
	
	// Public interface methods
	/**
	 * Sets name of experiment. This method is used by users
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Gets name of experiment. This method can be used by users, returns usually the same name as it was set by
	 * setName() method
	 * 
	 * @return name of experiment
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @param message
	 *            error text
	 * @return engine error with the experiment name prepended to the text
	 */
	@Override
	public RuntimeException error(String message) {
		// String.valueOf turns a null name into "null" instead of throwing. For example, name
		// "Sim" and message "bad" give "Sim:" + messageSeparator + "bad".
		return this.getEngine().error(new StringBuilder(String.valueOf(this.getName())).append(":")
				.append(EngineSupport.messageSeparator).append(message).toString());
	}
	
	/**
	 * @return engine run count
	 */
	public int getRunCount() {
		return this.getEngine().getRunCount();
	}
	
	/**
	 * @return engine step
	 */
	public long getStep() {
		return this.getEngine().getStep();
	}
	
	/**
	 * Creates and initialize and returns Root object. This method is called by simulation engine
	 * 
	 * @param engine
	 * @return model's root object
	 */
	public abstract ROOT createRoot(final Engine engine);
	
	/**
	 * Is an empty function that is called immediately before the simulation engine starts the execution of a simulation
	 * run. It is primarily a good place to setup additional custom data structures, which are not related to the model
	 * and therefore should not be added as new model elements.
	 * 
	 * @param root
	 */
	public void onBeforeSimulationRun(final ROOT root) {}
	
	/**
	 * Is an empty function that is called after the simulation engine finishes the execution of a simulation run.
	 */
	public void onEngineFinished() {
		return;
	}
	
	/**
	 * Is an empty function that resets the experiment.
	 */
	public void reset() {
		return;
	}
	
	/**
	 * default presentation for the AWT/Swing environment
	 * 
	 * @param container
	 */
	public void setup(final Container container) {
		return;
	}
	
	/**
	 * Is an empty function to set up the simulation engine.
	 * 
	 * @param engine
	 *            simulation engine object to setup
	 */
	public void setupEngine(final Engine engine) {
		return;
	}
	
	/**
	 * User callback function that is called when a Experiment object is being destroyed
	 * <p>
	 * this custom function could be defined in a user's Experiments class
	 */
	public void onDestroy() {
		return;
	}
	
	/**
	 * Marks this experiment as destroyed; called from {@link #finalize()} if it has not been called before.
	 */
	public void onDestroy_xjal() {
		this.destroyed = true;
	}
	
	/**
	 * called to initialize default random number generator before the root object is created
	 * <p>
	 * in this method you can initialize generators with custom seeds, etc.
	 * <p>
	 * this custom function could be defined in a user's Experiment class
	 * 
	 * @param engine
	 *            object to setup
	 */
	public void initDefaultRandomNumberGenerator(final Engine engine) {
		// The Random is unseeded, so each run gets a different sequence unless a subclass
		// overrides this. It is called only when no snapshot file is set.
		engine.setDefaultRandomGenerator(new Random());
	}
	
	/**
	 * Is called upon unhandled exceptions which occur during model execution.
	 * 
	 * @param error
	 *            the exception
	 */
	public void onError(final Throwable error) {
		return;
	}
	
	// Finalizing
	/**
	 * Calls {@link #onDestroy_xjal()} if it has not been called yet.
	 * 
	 * @throws Throwable
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		// The flag stops onDestroy_xjal from being called a second time if it already ran before
		// finalization.
		if (!this.destroyed) {
			this.onDestroy_xjal();
		}
		super.finalize();
	}
	
	/**
	 * initializes engine and presentation support
	 */
	private static void initRuntime() {
		// do not delete these calls!!!
		EngineSupport.initialize();
		PresentationSupport.initialize();
	}
	
	/**
	 * loads the root object from the snapshot file if one was set, otherwise creates it by calling createRoot()
	 * 
	 * @param engine
	 *            simulation engine
	 * 
	 * @return root class object
	 */
	protected final ROOT loadOrCreateRoot(final Engine engine) {
		// The snapshot branch calls none of initDefaultRandomNumberGenerator, prepareEngine or
		// createRoot. Otherwise the generator is set before prepareEngine and createRoot, so root
		// creation uses it.
		if (this.snapshotFileName != null) {
			return (ROOT) engine.loadRootObjectFromSnapshot(this.snapshotFileName);
		} else {
			this.initDefaultRandomNumberGenerator(engine);
			this.prepareEngine();
			return this.createRoot(engine);
		}
	}
	
	/**
	 * Prepares the engine for the creation of the root object: links the engine of this experiment
	 * to it if it has no experiment yet.
	 */
	protected void prepareEngine() {
		final Engine engine = this.getEngine();
		if (engine.getExperiment() == null) {
			engine.setExperiment(this);
		}
	}
	
	/**
	 * Prepares a run of this experiment: initializes the engine and presentation support.
	 */
	void prepareRun() {
		initRuntime();
	}
	
	// Internal library methods
	public void setCommandLineArguments_xjal(final String[] args) {
		this.commandLineArguments = args;
	}
	
	/**
	 * @return {@link Engine#readMutex} object
	 */
	public Object getMutexRead_xjal() {
		return this.getEngine().readMutex;
	}
	
	/**
	 * @return {@link Engine#writeMutex} object
	 */
	public Object getMutexWrite_xjal() {
		return this.getEngine().writeMutex;
	}
	
	/**
	 * @param p
	 *            presentation, that will be registered self in this experiment
	 */
	public void registerPresentation_xjal(final Presentation p) {
		this.presentation = p;
	}
	
	/** Initializes commands queues. */
	private void initQueues() {
		// Both queues are transient. They are created here and again in readObject, so each
		// instance, including a deserialized one, starts with new queues.
		this.modelExecutionCommandQueue = new RunnableQueue(Messages.modelQueueName, 10, true);
		this.mutexModelActionQueue = new RunnableQueue(Messages.mutexQueueName, 5, true);
	}
	
	/** restores the transient queues after deserialization */
	@SuppressWarnings("unused")
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		// Deserialization does not run the constructor, and defaultReadObject leaves transient
		// fields null. The queues must therefore be rebuilt after it.
		this.initQueues();
	}
	
	// Abstract methods
	/**
	 * run function
	 */
	public abstract void run();
	
	/**
	 * step function
	 */
	public abstract void step();
	
	/**
	 * pause function
	 */
	public abstract void pause();
	
	/**
	 * stop function
	 */
	public abstract void stop();
	
	/**
	 * @return engine current state
	 */
	public abstract int getState();
	
	/**
	 * @return progress of simulation
	 */
	public abstract double getProgress();
	
	/**
	 * @return engine run time in seconds
	 */
	public abstract double getRunTimeSeconds();
	
	// Commands processing
	/**
	 * @return windows width for presentation
	 */
	public int getWindowWidth() {
		return 800;
	}
	
	/**
	 * @return windows height for presentation
	 */
	public int getWindowHeight() {
		return 600;
	}
	
	/**
	 * @return main presentation
	 */
	@Override
	public Presentation getPresentation() {
		return this.presentation;
	}
	
	/** close experiment: main presentation will be closed */
	public void close() {
		// presentation is transient and null until registerPresentation_xjal is called, so close
		// requires a registered presentation.
		this.getPresentation().close();
	}
	
	/**
	 * @param command
	 *            presentation command
	 * @return true if this command could be executed in current experiment state
	 */
	public boolean isCommandEnabled(final int command) {
		
		// The state is read once, so every case below tests the same value.
		int engineState = this.getState();
		
		switch(command) {
			case OPEN_RESULTS :
				return engineState == IDLE;
			case SAVE_RESULTS :
				return engineState == IDLE;
			case OPEN_SNAPSHOT :
				return (engineState == IDLE || engineState == PAUSED);
			case SAVE_SNAPSHOT :
				return (engineState == IDLE || engineState == PAUSED);
			case RUN :
				return (engineState == IDLE || engineState == PAUSED);
			case STEP :
				return (engineState == IDLE || engineState == PAUSED);
			case PAUSE :
				return engineState == RUNNING;
			case STOP :
				// STOP is enabled in PAUSED, RUNNING, FINISHED and ERROR, and in any other state
				// value except IDLE and PLEASE_WAIT.
				return !(engineState == IDLE || engineState == PLEASE_WAIT);
		}
		
		// Any command outside 0..7 falls through the switch and throws.
		throw new RuntimeException(String.format(Messages.unknownCommandFormat, command));
	}
	
	/**
	 * load root model object from the snapshot file when engine is created and before first model run
	 * 
	 * @param fileName
	 *            snapshot file name
	 */
	public final void setLoadRootFromSnapshot(final String fileName) {
		// A zero size mask rejects snapshot loading. In that case snapshotFileName keeps its
		// previous value.
		if (this.getEngine().getVMethods().getSizeMask() != 0) {
			this.snapshotFileName = fileName;
		} else {
			RuntimeException e = new RuntimeException(Messages.snapshotLoadingNotAvailable);
			StackTraceElement[] stack = e.getStackTrace();
			// Only the outermost frame is kept in the thrown trace. An empty trace is left as is.
			e.setStackTrace(stack.length > 0 ? new StackTraceElement[] { stack[stack.length - 1] } : stack);
			throw e;
		}
	}
	
	/**
	 * @return true if a snapshot file name to load the root object from was set
	 */
	public final boolean isLoadRootFromSnapshot() {
		return this.snapshotFileName != null;
	}
	
	/**
	 * @return snapshot file name to load object from
	 */
	public final String getSnapshotFileName() {
		return this.snapshotFileName;
	}
	
	/**
	 * @return command line arguments for current run
	 */
	public final String[] getCommandLineArguments() {
		// This never returns null; a missing value becomes an empty array once. The stored array
		// itself is returned, so caller changes to it are visible later.
		if (this.commandLineArguments == null) {
			this.commandLineArguments = new String[0];
		}
		return this.commandLineArguments;
	}
}
