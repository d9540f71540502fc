/*
 * Holds the engine's English texts as public static fields, grouped by area: common titles, engine
 * and experiment errors, agents, shapes, the presentation window, the parameter panel, time units,
 * the run-time popup menu, the status bar and the tool bar. The fields are not final, so any code
 * may assign a different text at run time, and later reads get the new value. Some are
 * String.format patterns whose argument order is fixed by the text, some are DecimalFormat
 * patterns, and the rest are plain labels joined to values by concatenation.
 */
package com.xj.anylogic.engine.internal.support;

/**
 * Texts shown to the user or put into exceptions and logs, in plain English. Fields whose name ends in
 * {@code Format} (and a few others noted) are {@link String#format} patterns with the arguments
 * their callers pass.
 */
@SuppressWarnings("javadoc")
public final class Messages {

	/**
	 * Private and empty so the class is never instantiated; every member is static and is read
	 * through the class name.
	 */
	private Messages() {
	}

	// == Product == //

	/** Neutral product name, used as the title of progress and information dialogs. */
	public static String PRODUCT_NAME = "Simulation Engine";
	/** Address opened by the Help / home page command. */
	public static String HOME_PAGE = "https://www.example.com/";

	// == Common titles and buttons == //

	public static String ERROR_TITLE = "Error";
	/**
	 * The plain titles and button texts in this group contain no format specifiers, so they can be
	 * used as they are, without String.format.
	 */
	public static String CONFIRMATION_TITLE = "Confirmation";
	public static String COPY = "Copy";
	public static String CLOSE = "Close";
	public static String EXIT_BUTTON = "Exit";
	/** Joins the descriptions of a throwable and of its cause. */
	public static String CAUSED_BY = "\nCaused by: ";

	// == Engine and experiments == //
	public static String engineNotIdle = "The engine already has a model; stop it first";
	/** Requested time, current time. */
	public static String eventInPastFormat = "Cannot schedule an event at %s, before the current time %s";
	/** The timeout. */
	public static String negativeTimeoutFormat = "Negative or undefined timeout: %s";
	/**
	 * Used as a thread name rather than as a user message, so a change here shows up in thread
	 * dumps and debugger views.
	 */
	public static String engineThreadName = "Engine";

	public static String invalidExperimentOwner = "The experiment owner must be an ExperimentCustom";
	/**
	 * Refusal texts like this one and experimentTypeNotAvailable name no class or value, so the
	 * same sentence can be used wherever the feature is refused.
	 */
	public static String engineCreationBlocked = "Engine creation is not available in this edition";
	public static String experimentTypeNotAvailable = "This experiment type is not available in this edition";
	public static String CHECK_FAILED = "The environment check failed";
	/**
	 * The three queue names differ from one another, so the queues can be told apart by name.
	 */
	public static String compareRunsQueueName = "Compare runs";
	public static String modelQueueName = "Model execution";
	public static String mutexQueueName = "Model actions";
	/**
	 * Another thread name, used like engineThreadName.
	 */
	public static String evaluatorThreadName = "Evaluator";
	/** Format: the command number. */
	public static String unknownCommandFormat = "Unknown command: %s";
	/**
	 * Plain text with no specifier, unlike unknownCommandFormat above, which needs exactly one
	 * argument: format(unknownCommandFormat, 7) gives "Unknown command: 7".
	 */
	public static String snapshotLoadingNotAvailable = "Snapshot loading is not available in this edition";
	public static String unknownEngineState = "Unknown engine state";
	/**
	 * Ends with a colon and no trailing space, so whatever follows it, such as the error, has to
	 * supply its own separator or line break.
	 */
	public static String modelStartFailed = "Error during model startup:";
	public static String pauseCommandName = "pause";
	public static String serializationNotSupported = "Serialization of this experiment is not supported";
	/**
	 * States both rules a valid pair must meet: with a minimum of 5 and a maximum of 3, or a
	 * minimum of 0, this text applies.
	 */
	public static String invalidReplicationsNumbers =
		"Invalid numbers of replications: the minimum must be positive and not greater than the maximum";
	public static String invalidConfidenceLevel = "Invalid confidence level";
	/**
	 * The stated range is 0 to 1, written as a fraction rather than a percentage.
	 */
	public static String invalidRelativeError = "Invalid relative error: it must be between 0 and 1";
	public static String parameterVariationTitle = "Parameter Variation";
	/** Format: the iteration number. */
	public static String iterationFailed = "Iteration %s failed: the model run ended with an error";
	/** Format: the iteration number. */
	public static String iterationNotFinished = "Iteration %s did not finish: the model run stopped before its end";
	/**
	 * A plain experiment name; optimizationErrorFormat below wraps one description in
	 * "Optimization error: %s".
	 */
	public static String optimizationExperimentName = "Optimization";
	/** Format: the optimizer's description of the error. */
	public static String optimizationErrorFormat = "Optimization error: %s";
	/** Format: the optimizer's description, then {@link #optQuestErrorDetail}, then {@link #optQuestErrorHint}. */
	public static String optQuestErrorFormat = "%s\n%s\n%s";
	/**
	 * Supplies the middle line of optQuestErrorFormat: format(optQuestErrorFormat, desc,
	 * optQuestErrorDetail, optQuestErrorHint) gives three lines, the optimizer's description
	 * first, then this sentence, then the hint.
	 */
	public static String optQuestErrorDetail = "The optimizer cannot handle this problem: it has too many variables or constraints.";
	/**
	 * The third and last argument of optQuestErrorFormat, so it ends the combined message.
	 */
	public static String optQuestErrorHint = "Reduce the number of optimization parameters or constraints and try again.";

	// == Agents == //

	public static String CONNECT_TO_SELF = "An agent cannot be connected to itself";
	/**
	 * Plain text with no specifier; UNKNOWN_DELIVERY_MODE just below needs one argument, the mode.
	 */
	public static String NULL_RECIPIENT = "The message recipient is null";
	/** Format: the delivery mode. */
	public static String UNKNOWN_DELIVERY_MODE = "Unknown message delivery mode: %s";
	public static String NO_ENVIRONMENT = "The agent does not belong to an environment";
	/**
	 * The INFO_*_LABEL texts end in ": " so a value can be appended directly; joined with
	 * EngineSupport.SEPARATOR they give "X: 1, Y: 2".
	 */
	public static String INFO_ENVIRONMENT_LABEL = "Environment: ";
	/**
	 * Shown after INFO_ENVIRONMENT_LABEL in place of a value, giving "Environment: set".
	 */
	public static String INFO_ENVIRONMENT_SET = "set";
	public static String INFO_CONNECTIONS_LABEL = "Connections: ";
	/**
	 * An error text, not a label: there is no specifier and no trailing space.
	 */
	public static String NEGATIVE_VELOCITY = "Velocity cannot be negative";
	public static String ARRIVAL_EVENT_NAME = "Arrival";
	public static String NOT_CONTINUOUS_2D_ENVIRONMENT = "The environment is not a continuous 2D environment";
	public static String INCOMPATIBLE_AGENT = "The distance to an agent of this kind cannot be measured";
	public static String ERROR_NOT_3D_ENVIRONMENT = "The environment is not a continuous 3D environment";
	/**
	 * Names the one pairing it refuses, a 3D agent with a GIS agent, whereas INCOMPATIBLE_AGENT
	 * covers any agent whose distance cannot be measured.
	 */
	public static String ERROR_GIS_AGENT_DISTANCE = "The distance between a 3D agent and a GIS agent cannot be measured";
	public static String ERROR_NOT_GIS_AGENT = "The agent is not a GIS agent";
	public static String ERROR_NOT_GIS_ENVIRONMENT = "The environment is not a GIS environment";
	public static String INFO_X_LABEL = "X: ";
	public static String INFO_Y_LABEL = "Y: ";
	public static String INFO_ROTATION_LABEL = "Rotation: ";
	public static String INFO_VELOCITY_LABEL = "Velocity: ";
	/**
	 * Followed either by INFO_TARGET_FORMAT filled with x and y, for example "(3.5, 2)", giving
	 * "Target: (3.5, 2)", or by INFO_NO_TARGET, giving "Target: none".
	 */
	public static String INFO_TARGET_LABEL = "Target: ";
	/** Format: target x and y. */
	public static String INFO_TARGET_FORMAT = "(%s, %s)";
	/**
	 * Stands in for the formatted coordinates when there is no target.
	 */
	public static String INFO_NO_TARGET = "none";
	/**
	 * Labels for 3D and GIS agents, each ending in ": " like the INFO labels.
	 */
	public static String LABEL_Z = "Z: ";
	public static String LABEL_VERTICAL_ROTATION = "Vertical rotation: ";
	/**
	 * Same text as INFO_ROTATION_LABEL, but a field of its own, so the GIS wording can be changed
	 * without touching the 2D label.
	 */
	public static String LABEL_GIS_ROTATION = "Rotation: ";
	public static String LABEL_HEADING = "Heading: ";
	/**
	 * Starts with a space because it is appended after a number: 5 becomes "5 m/s".
	 */
	public static String VELOCITY_SUFFIX = " m/s";
	/** Format: target x, y and z. */
	public static String TARGET_XYZ_FORMAT = "(%s, %s, %s)";
	/** Format: target longitude and latitude. */
	public static String TARGET_LON_LAT_FORMAT = "(%s, %s)";

	// == Shapes and presentation == //

	/** Format: a description of the shape. */
	public static String UNEXPECTED_PERSISTENT_SHAPE = "Unexpected persistent shape: %s";
	/** Format: the shape name and its index. */
	public static String EMBEDDED_OBJECT_IS_NULL = "The embedded object of shape %s (index %s) is null";
	/** Format: the shape and its presentable. */
	public static String shapeContainerMissing = "Shape %s of %s has no container to be drawn in";
	/** Format: the action name. */
	public static String OPERATION_NOT_SUPPORTED_FORMAT = "Operation not supported: %s";
	/**
	 * Passed as the argument of OPERATION_NOT_SUPPORTED_FORMAT, giving "Operation not supported:
	 * create a copy in a group"; it starts in lower case for that reason.
	 */
	public static String CREATE_IN_GROUP_ACTION = "create a copy in a group";
	/** Format: the shape type number. */
	public static String SHAPE_TYPE_NOT_SUPPORTED = "Shape type not supported: %s";
	/** Format: the class name. */
	public static String CLONE_FAILED = "Cannot clone %s";
	public static String INVALID_NAVIGATION_MODE = "Invalid navigation mode";
	/**
	 * Plain text with no specifier, unlike the shape errors around it that take arguments.
	 */
	public static String WINDOW_3D_PLACEHOLDER = "3D window";
	public static String RENDERER_NOT_AVAILABLE = "The 3D renderer is not available";
	/** Format: the file name. */
	public static String imageFileNotFound = "Image file not found: %s";
	/**
	 * Ends with a colon and takes no argument; imageNotLoadedLog below carries the same words as a
	 * format pattern with one %s for the file name or address.
	 */
	public static String imageNotLoaded = "Image not loaded:";
	/** Format: the file name or address. */
	public static String imageNotLoadedLog = "Image not loaded: %s";
	/**
	 * No specifier, so the drawing's name is not part of this text.
	 */
	public static String cadNotLoaded = "CAD drawing not loaded";
	/** Format: the control's class name. */
	public static String CONTROL_UNAVAILABLE_FORMAT = "%s is not available in this edition";

	// == Presentation window == //

	public static String INVALID_CONSTRUCTION_CONTEXT = "The presentation cannot be created in this context";
	/**
	 * The next two texts state what the container must be in each mode: null in application mode,
	 * an applet in applet mode.
	 */
	public static String APPLICATION_CONTAINER_NOT_NULL = "In application mode the container must be null";
	public static String CONTAINER_NOT_APPLET = "In applet mode the container must be an applet";
	public static String CONTAINER_IS_NULL = "The container is null";
	public static String UNKNOWN_MODE = "Unknown presentation mode";
	/**
	 * The texts ending in "..." through CLOSING_WINDOW describe work that is still in progress.
	 */
	public static String CLOSING_MODEL = "Closing the model...";
	public static String STOPPING_MODEL = "Stopping the model...";
	public static String STOPPING_EXECUTION = "Stopping the execution...";
	public static String DESTROYING_MODEL = "Destroying the model...";
	public static String CLOSING_WINDOW = "Closing the window...";
	public static String SIMULATION_CONTROL_UNAVAILABLE = "Simulation control is not available";
	/**
	 * Pairs with FEATURE_NOT_AVAILABLE_TITLE on the next line; this one is a full sentence ending
	 * in a period.
	 */
	public static String FEATURE_NOT_AVAILABLE = "This feature is not available in this edition.";
	public static String FEATURE_NOT_AVAILABLE_TITLE = "Feature not available";
	public static String OPEN_FILE_TITLE = "Open";
	public static String EXPORT_TITLE = "Export";
	public static String DATA_FILES = "Data files";
	public static String READING_FILE = "Reading the file...";
	public static String EXPORTING = "Exporting...";
	/**
	 * A yes/no question; the caller decides what answer means replace.
	 */
	public static String FILE_EXISTS = "The file already exists. Replace it?";
	public static String LOAD_SNAPSHOT_TITLE = "Load Snapshot";
	public static String SAVE_SNAPSHOT_TITLE = "Save Snapshot";
	public static String SNAPSHOT_FILES = "Snapshot files";
	/** Format: the error description. */
	public static String SNAPSHOT_LOAD_ERROR = "The snapshot cannot be loaded:\n%s";
	/**
	 * Starts with two line breaks, so text placed right after a formatted SNAPSHOT_LOAD_ERROR is
	 * separated from it by a blank line.
	 */
	public static String SNAPSHOT_LOAD_ERROR_HINT =
		"\n\nThe snapshot may have been saved by another version of the model.";
	/**
	 * Plain statement with no specifier; the thread is not named in it.
	 */
	public static String MODEL_LOCK_HELD = "The model lock is held by the current thread";
	/**
	 * The progress texts, such as this one and SAVING_SNAPSHOT, end in "...", the same style as
	 * the ProgressDialog messages.
	 */
	public static String LOADING_SNAPSHOT = "Loading the snapshot...";
	/** Format: the snapshot's version, then the current version. */
	public static String SNAPSHOT_VERSION_MISMATCH =
		"The snapshot was saved by version %s, this is version %s. Load it anyway?";
	/** Format: the class name without the model's package. */
	public static String MODEL_CLASS_NOT_SERIALIZABLE = "Model class %s does not implement java.io.Serializable";
	/** Format: the class name. */
	public static String CLASS_NOT_SERIALIZABLE = "Class %s does not implement java.io.Serializable";
	/** Passed through {@link String#format} without arguments. */
	public static String FILE_NOT_FOUND_HINT = "\n\nCheck that the file can be written.";
	/**
	 * Replaced by SNAPSHOT_SIZE once byte counts arrive; that pattern uses %d, so it needs an
	 * integer argument such as 12, and a double would make String.format throw.
	 */
	public static String SAVING_SNAPSHOT = "Saving the snapshot...";
	/** Format: the size written so far in megabytes. */
	public static String SNAPSHOT_SIZE = "Saving the snapshot... %d MB written";
	public static String SNAPSHOTS_NOT_SUPPORTED = "Snapshots are not supported in this edition";
	/**
	 * Past-tense confirmation shown once saving is done.
	 */
	public static String SNAPSHOT_SAVED = "The snapshot is saved";
	public static String NULL_LISTENER = "The listener is null";
	/** Format: the error description. */
	public static String SNAPSHOT_ERROR = "Snapshot error: %s";
	/**
	 * Differs from SNAPSHOTS_NOT_SUPPORTED in that this one refuses the listeners, not the
	 * snapshots themselves.
	 */
	public static String SNAPSHOT_LISTENER_ERROR = "Snapshot listeners are not available in this edition";
	/**
	 * Ends in ": " and takes no specifier, so the address is appended by concatenation.
	 */
	public static String INVALID_URL = "Invalid address: ";
	/**
	 * A full sentence with a final period, unlike the shorter error texts above.
	 */
	public static String ADAPTIVE_FRAME_RATE_UNSUPPORTED = "The adaptive frame rate is not supported in this mode.";

	// == Parameter panel == //

	public static String ACCESS_DENIED = "<access denied>";
	/** Format: the class, then the exception. */
	public static String READ_ERROR = "<cannot read the field of %s: %s>";
	/** Format: the number of data sets charted. */
	public static String PARTIAL_DATA = "Only the first %d elements are shown";
	/**
	 * The INVALID_* and range texts from here on have no specifiers, so none of them repeats the
	 * value the user typed.
	 */
	public static String EMPTY_VALUE = "The value is empty";
	public static String OUT_OF_RANGE = "The value is out of range";
	public static String INVALID_NUMBER = "The value is not a valid number";
	/**
	 * Names the only two accepted words, true and false.
	 */
	public static String INVALID_BOOLEAN = "The value must be true or false";
	public static String INVALID_CHAR = "The value must be a single character";
	/**
	 * A caption, with no colon.
	 */
	public static String TYPE_LABEL = "Type";

	// == Time units == //

	public static String UNIT_MODEL_TIME = "model time units";
	/**
	 * Unit names are lower-case plural nouns, from milliseconds up to years, for use after a
	 * number.
	 */
	public static String UNIT_MILLISECONDS = "milliseconds";
	public static String UNIT_SECONDS = "seconds";
	public static String UNIT_MINUTES = "minutes";
	public static String UNIT_HOURS = "hours";
	public static String UNIT_DAYS = "days";
	public static String UNIT_WEEKS = "weeks";
	public static String UNIT_MONTHS = "months";
	public static String UNIT_YEARS = "years";

	// == Run-time popup menu == //

	public static String calendarToggleTooltip = "Switch between model time and calendar date";
	/**
	 * Shown instead of calendarToggleTooltip when the model has no calendar.
	 */
	public static String calendarUnavailableTooltip = "The calendar is not used in this model";
	public static String runUntilLabel = "Run until";
	/**
	 * Each action has two captions, such as runUntilLabel and pauseAtLabel, and runForLabel and
	 * pauseAfterLabel; each pair shares one tooltip.
	 */
	public static String pauseAtLabel = "Pause at";
	public static String runUntilTooltip = "Run until the given time and pause";
	public static String runForLabel = "Run for";
	public static String pauseAfterLabel = "Pause after";
	public static String runForTooltip = "Run for the given duration and pause";
	/**
	 * The plain Run and Pause captions have no time argument.
	 */
	public static String runLabel = "Run";
	public static String pauseLabel = "Pause";
	/**
	 * The captions end with a colon; the tooltips on the next lines do not.
	 */
	public static String timeCaption = "Time:";
	public static String dateCaption = "Date:";
	public static String dateTooltip = "Model date";
	public static String timeTooltip = "Model time";

	// == Status bar == //

	/** {@link java.text.DecimalFormat} pattern of the model time. */
	public static String statusBarTimeFormatPattern = "#,##0.####";
	/** {@link java.text.DecimalFormat} pattern of the frame rate. */
	public static String statusBarFpsFormatPattern = "0.0";
	/** {@link java.text.DecimalFormat} pattern of the run time in seconds. */
	public static String statusBarSecondsFormatPattern = "0.0 sec";
	/**
	 * A name rather than a displayed text; the status bar texts proper follow.
	 */
	public static String statusBarTimerName = "Status bar";
	/** Format: used and maximum memory in megabytes (already formatted). */
	public static String statusBarMemoryUsageFormat = "%s of %s MB";
	/**
	 * The status-bar state words from Idle to Initializing...; the stopping states and
	 * initializing end in "..." as they describe work not yet finished.
	 */
	public static String statusBarStoppedText = "Idle";
	public static String statusBarPausedText = "Paused";
	public static String statusBarRunningText = "Running";
	public static String statusBarStoppingRunText = "Stopping run...";
	public static String statusBarStoppingExperimentText = "Stopping experiment...";
	public static String statusBarInitializingText = "Initializing...";
	/**
	 * Menu item names usually repeat the wording of the matching label without its colon, such as
	 * Status and "Status:".
	 */
	public static String statusBarStatusMenuItem = "Status";
	public static String statusBarTimeMenuItem = "Time";
	public static String statusBarStepMenuItem = "Step";
	public static String statusBarExperimentMenuItem = "Experiment progress";
	public static String statusBarSimulationMenuItem = "Simulation progress";
	public static String statusBarDateMenuItem = "Date";
	public static String statusBarEpsMenuItem = "Events per second";
	public static String statusBarFpsMenuItem = "Frames per second";
	/**
	 * With statusBarMemoryUsageFormat above, the memory item shows for example "120 of 512 MB",
	 * with both numbers formatted beforehand.
	 */
	public static String statusBarMemoryMenuItem = "Memory";
	/**
	 * Pairs with statusBarSecondsFormatPattern, whose " sec" is a literal suffix in DecimalFormat:
	 * 12.34 becomes "12.3 sec".
	 */
	public static String statusBarSecondsMenuItem = "Run time";
	public static String statusBarStatusLabel = "Status:";
	public static String statusBarRunCountToolTip = "Number of runs";
	public static String statusBarStatusToolTip = "Execution status";
	public static String statusBarTimeLabel = "Time:";
	public static String statusBarTimeToolTip = "Model time";
	/**
	 * Belongs to the tool bar's real-time mode indicator but is kept with the status bar texts.
	 */
	public static String realTimeModeToolTip = "Real time mode";
	public static String statusBarStepLabel = "Step:";
	public static String statusBarStepToolTip = "Number of events executed";
	public static String statusBarExperimentIconToolTip = "Experiment";
	public static String statusBarSimulationIconToolTip = "Simulation";
	public static String statusBarExperimentLabel = "Experiment:";
	public static String statusBarExperimentProgressToolTip = "Experiment progress";
	/**
	 * Same text as statusBarSimulationNoProgressText, but a field of its own, so the two can
	 * differ.
	 */
	public static String statusBarExperimentNoProgressText = "no progress information";
	/**
	 * Used instead of statusBarSimulationLabel when runs go in parallel; it is shown next to a run
	 * count.
	 */
	public static String statusBarParallelSimulationLabel = "Runs:";
	public static String statusBarSimulationLabel = "Simulation:";
	public static String statusBarSimulationProgressToolTip = "Simulation progress";
	public static String statusBarSimulationNoProgressText = "no progress information";
	public static String statusBarDateLabel = "Date:";
	public static String statusBarDateToolTip = "Model date";
	public static String statusBarCustomizeToolTip = "Customize the status bar";
	/**
	 * Short captions; the tooltips carry the full words, such as "Events per second".
	 */
	public static String statusBarEpsLabel = "EPS:";
	public static String statusBarEpsToolTip = "Events per second";
	public static String statusBarFpsLabel = "FPS:";
	public static String statusBarFpsToolTip = "Frames per second";
	public static String statusBarMemoryLabel = "Memory:";
	public static String statusBarMemoryToolTip = "Memory used";
	/**
	 * A tooltip only; there is no matching label or menu item.
	 */
	public static String statusBarGcToolTip = "Collect garbage";
	public static String statusBarSecondsToolTip = "Run time in seconds";

	// == Tool bar and window == //

	public static String toolBarRunTooltip = "Run";
	/**
	 * The trailing "..." marks that the control opens further choices rather than acting at once.
	 */
	public static String toolBarRunMenuTooltip = "Run until / run for...";
	public static String toolBarStepTooltip = "Step";
	public static String toolBarPauseTooltip = "Pause";
	public static String toolBarStopTooltip = "Stop";
	/**
	 * The speed tooltips describe the actions: scale 1, slower, faster, and virtual time as fast
	 * as possible.
	 */
	public static String toolBarRealTimeScale1Tooltip = "Real time scale 1";
	public static String toolBarSlowDownTooltip = "Slow down";
	public static String toolBarSpeedUpTooltip = "Speed up";
	public static String toolBarVirtualTimeTooltip = "Virtual time (as fast as possible)";
	public static String toolBarAdaptiveFramesTooltip = "Adaptive frame rate";
	/**
	 * Pairs with toolBarFramesFrequentTooltip, one for each direction of the frame rate.
	 */
	public static String toolBarFramesRareTooltip = "Fewer frames";
	public static String toolBarFramesFrequentTooltip = "More frames";
	public static String toolBarZoomOutTooltip = "Zoom out";
	public static String toolBarZoomInTooltip = "Zoom in";
	public static String toolBarHomeTooltip = "Home view";
	public static String toolBarShowAreaTooltip = "Show view area";
	public static String toolBarFullScreenTooltip = "Full screen";
	/**
	 * The three level tooltips go from the top level, through the root object, to one level up.
	 */
	public static String toolBarLevelTopTooltip = "Top level";
	public static String toolBarLevelRootTooltip = "Root object";
	public static String toolBarLevelUpTooltip = "Level up";
	public static String toolBarSaveSnapshotTooltip = "Save snapshot";
	public static String toolBarLoadSnapshotTooltip = "Load snapshot";
	public static String toolBarImportTooltip = "Import";
	public static String toolBarExportTooltip = "Export";
	public static String toolBarLogoTooltip = "About";
	public static String toolBarCustomizeTooltip = "Customize the tool bar";
	/**
	 * These menu items end with no colon or "...", so they read as toggles or direct commands.
	 */
	public static String toolBarAntiAliasingMenuItem = "Anti-aliasing";
	public static String toolBarEnhancedAnimationMenuItem = "Enhanced animation";
	public static String toolBarDisableShadersMenuItem = "Disable shaders";
	public static String toolBarRefreshMenuItem = "Refresh";
	public static String toolBarRunControlMenuItem = "Run control";
	public static String toolBarSpeedMenuItem = "Speed";
	public static String toolBarFramesMenuItem = "Frame rate";
	public static String toolBarViewMenuItem = "View";
	public static String toolBarLevelsMenuItem = "Levels";
	/**
	 * The last group caption; toolBarFrameRateFormat just below takes an already formatted rate:
	 * "24.0" gives "24.0 fps".
	 */
	public static String toolBarFilesMenuItem = "Files";
	/** Format: the frame rate (already formatted). */
	public static String toolBarFrameRateFormat = "%s fps";
	/** Format: the frame management balance (already formatted). */
	public static String toolBarBalanceFormat = "balance %s";
	/**
	 * A question, answered by the caller's confirmation dialog.
	 */
	public static String CLOSE_WINDOW_CONFIRMATION = "Close the model window?";
	/**
	 * Plain text; the formatted SNAPSHOT_WRONG_EXPERIMENT below takes the class found in the file
	 * first and the running one second, and swapping them reverses the sentence.
	 */
	public static String NOT_A_SNAPSHOT_FILE = "The file is not a snapshot";
	/** Format: the experiment class in the file, then the class of the running experiment. */
	public static String SNAPSHOT_WRONG_EXPERIMENT = "The snapshot belongs to experiment %s, not to %s";

	// == Support == //

	/** Format: the thread name. */
	public static String uncaughtFormat = "Uncaught exception in thread \"%s\":";
}
