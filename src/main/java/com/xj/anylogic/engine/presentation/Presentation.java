/*
 * Builds the on-screen presentation of an experiment and carries out the commands of its tool bar,
 * status bar and menus. The constructor checks the current call stack to decide how it was
 * launched, then picks or creates the container (a frame, an applet or a given container) and
 * creates the tool bar, status bar and panel. start() lays these out, binds them to the experiment
 * and refreshes them. actionPerformed selects a command by comparing the action command string by
 * identity, and either runs it on the calling thread or submits it to the experiment's
 * modelExecutionCommandQueue. Snapshots are written as an uncompressed version header followed by
 * a gzip object stream and are restored by swapping in the loaded experiment, while shutdown stops
 * the model, flushes both experiment queues, destroys the experiment and releases the GUI parts.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.BrowserLauncher;
import com.xj.anylogic.engine.internal.support.CountingOutputStream;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.ExtensionFileFilter;
import com.xj.anylogic.engine.internal.support.Holder;
import com.xj.anylogic.engine.internal.support.Lifecycle;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.ModelFileChooser;
import com.xj.anylogic.engine.internal.support.ResourceLookup;
import com.xj.anylogic.engine.internal.support.Version;
import com.xj.anylogic.engine.internal.progress.BusyGlassPane;
import com.xj.anylogic.engine.internal.progress.ProgressDialog;
import com.xj.anylogic.engine.internal.progress.ProgressMonitor;
import com.xj.anylogic.engine.internal.progress.ProgressTask;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Shows the presentation of an experiment and handles the commands of its tool bar, status bar and menus.
 */
public final class Presentation implements ActionListener {

    /**
     * Presentation mode constant for using presentation in an application window.
     * 
     * @see #Presentation(Experiment, int, Container)
     */
    public static final int MODE_APPLICATION = 0;


    /**
     * Presentation mode constant for using presentation in an applet window.
     * 
     * @see #Presentation(Experiment, int, Container)
     */
    public static final int MODE_APPLET = 1;


    /**
     * Presentation mode constant for using presentation inside a container.
     * 
     * @see #Presentation(Experiment, int, Container)
     */
    public static final int MODE_COMPONENT = 2;


    /**
     * Guarded by its own monitor: add, remove and getSnapshotListeners all synchronize on this
     * list, and notification loops over the array copy from getSnapshotListeners, so listener
     * calls run without the lock held.
     */
    private final List<SnapshotEventListener> snapshotListeners = new ArrayList<SnapshotEventListener>(0);

    /**
     * Parent folder of the last file picked in any file dialog here. It stays null until a file is
     * picked, and configureDialog then falls back to the user.dir system property.
     */
    private String lastDirectory = null;

    /**
     * Created on first use by getDateFormat and then reused for the timestamps in default snapshot
     * and CSV file names.
     */
    private DateFormat dateFormat = null;

    // --------------------------------------------------------------------------------------------

    /**
     * All supported real-time ratios.
     */
    private static double[] realTimeScales = { 0.002, 0.004, 0.010, 0.020, 0.040, 0.100, 0.200, 0.500, 1, 2,
            5, 10, 25, 50, 100, 250, 500 };


    /**
     * Minimum supported real-time ratio.
     */
    static final double minRealTimeScale = realTimeScales[0];


    /**
     * Maximum supported real-time ratio.
     */
    static final double maxRealTimeScale = realTimeScales[realTimeScales.length - 1];


    /**
     * Base zoom step in zoomBy: the zoom moves by a quarter of this below zoomThreshold and by
     * half of it above, which with 1.0 gives steps of 0.25 and 0.5.
     */
    private static double unitScale = 1.0;

    /**
     * Lower zoom limit. zoomBy stops stepping here and clamps its result to it.
     */
    private static double minZoom = 0.25;

    /**
     * Upper limit for the adaptive frame balance. changeFrameManagementBalance doubles or halves
     * the balance by balanceFactor between minBalance and this value, giving 0.25, 0.5, 1, 2, 4,
     * 8, 16.
     */
    private static double maxBalance = 16.0;

    /**
     * Multiplier used by changeFrameManagementBalance for one step in either direction.
     */
    private static double balanceFactor = 2.0;

    /**
     * Lowest fixed frame rate, 0.1 frames per second. changeFrameRate works in tenths of a frame
     * per second, so it becomes 1 there.
     */
    private static double minFrameRate = 1 * 0.1;

    /**
     * Highest fixed frame rate, 50 frames per second, which is 500 in the tenths used by
     * changeFrameRate.
     */
    private static double maxFrameRate = 5 * 10.0;

    /**
     * Lower limit for the adaptive frame balance. Stepping further down from here is ignored.
     */
    private static double minBalance = 0.25;

    /**
     * Upper zoom limit. zoomBy stops stepping here and clamps its result to it.
     */
    private static double maxZoom = 10.0;

    /**
     * Zoom value where the zoomBy step changes from a quarter to a half of unitScale.
     */
    private static double zoomThreshold = 1.0;


    /**
     * One Insets object shared by every ToolBarButton and ToolBarToggleButton. Insets is mutable,
     * so it must not be changed in place or all buttons using it would be affected.
     */
    static final Insets buttonMargin = new Insets(2, 2, 2, 2);

    // --------------------------------------------------------------------------------------------

    static final String importCommand = new EncodedStrings(
            new long[]{-8099892285126587462L, 9052478278372490L, -7043228103580979729L, -7599158614451150466L})
            .toString();

    /**
     * actionPerformed compares action commands with ==, so a component must carry this exact
     * String instance as its command. An equal string built somewhere else would match no branch,
     * and the event would be ignored.
     */
    static final String exportCsvCommand = new EncodedStrings(
            new long[]{-3225638456542406295L, 724498540622594170L, 3284061224911293952L, 9105408805695393403L})
            .toString();

    /**
     * Command for picking a snapshot file and restoring it through restoreSnapshot. Like the other
     * built command strings, it only matches by identity.
     */
    static final String loadSnapshotCommand = new EncodedStrings(
            new long[]{7424368633572767492L, 6492903615243720378L, -2499718366949795221L}).toString();

    /**
     * Command handled by saveModelInteractive, which picks a file and writes a snapshot of the
     * running model.
     */
    static final String saveModelCommand = new EncodedStrings(
            new long[]{2823619444230683088L, 5968771408170724306L, -4097941691632578180L}).toString();

    /**
     * The command fields set from string literals hold interned strings, so a component given the
     * same literal in any class of the program carries the identical instance and passes the ==
     * test in actionPerformed.
     */
    private static String runCommand = "Run";

    /**
     * Step runs later on the model execution queue, not on the thread that delivered the event.
     */
    private static String stepCommand = "Step";

    /**
     * Pause is queued on the model execution queue. pauseModel also switches off the tool bar's
     * custom run control.
     */
    private static String pauseCommand = "Pause";

    /**
     * Stop is queued on the model execution queue. stopModel also switches the view back to the
     * experiment before stopping.
     */
    private static String stopCommand = "Stop";

    /**
     * Turns real-time mode on and resets the real-time scale to 1 in one command.
     */
    private static String realTimeScale1Command = "RTScaleX1";

    /**
     * Moves the real-time scale to the next lower entry of realTimeScales.
     */
    private static String slowDownCommand = "SlowDown";

    /**
     * Moves the real-time scale to the next higher entry of realTimeScales.
     */
    private static String speedUpCommand = "SpeedUp";

    /**
     * Toggle whose selected state means virtual time, so actionPerformed passes the inverted state
     * to setRealTimeMode.
     */
    private static String virtualTimeCommand = "VT";

    private static String refreshCommand = "Refresh";

    /**
     * Toggle for adaptive frame management. In application mode it is refused with a message when
     * EngineSupport reports adaptive frame rate as restricted.
     */
    private static String adaptiveFrameCommand = "AdaptiveFR";

    /**
     * Fewer frames: raises the balance in adaptive mode and otherwise lowers the fixed frame rate.
     */
    private static String framesRareCommand = "FramesRare";

    /**
     * More frames: lowers the balance in adaptive mode and otherwise raises the fixed frame rate.
     */
    private static String framesFrequentCommand = "FramesFrequent";

    private static String antiAliasingCommand = "AntiAliasing";

    private static String enhancedAnimationCommand = "SDEnhancedAnimation";

    private static String disableShadersCommand = "DisableShaders";

    private static String zoomOutCommand = "ZoomOut";

    private static String zoomInCommand = "ZoomIn";

    private static String homeCommand = "Home";

    private static String fullScreenCommand = "FullScreen";

    /**
     * Shows the experiment itself.
     */
    private static String levelTopCommand = "LevelTop";

    /**
     * Shows the engine's root object.
     */
    private static String levelRootCommand = "LevelRoot";

    /**
     * Shows the owner of the displayed active object, or the experiment when there is no owner.
     */
    private static String levelUpCommand = "LevelUp";

    private static String showAreaCommand = "ShowArea";

    private static String customizeToolBarCommand = "CustomizeToolBar";

    private static String customizeStatusBarCommand = "CustomizeStatusBar";

    private static String logoCommand = "Logo";

    /**
     * Requests a garbage collection through System.gc.
     */
    private static String gcCommand = "GC";


    // --------------------------------------------------------------------------------------------

    Experiment<?> experiment;

    // --------------------------------------------------------------------------------------------

    // CONTEXT

    private final int mode;

    /**
     * A PresentationFrame created by the constructor in application mode, the JApplet in applet
     * mode, or the caller's container in component mode. getFrame and getApplet cast it according
     * to mode.
     */
    private final Container container;

    /**
     * Set from the call stack check in the constructor. It enables simulation control, offers the
     * exit alternative while closing, and makes shutdown end the JVM in application mode.
     */
    private final boolean launchedFromLauncher;

    /**
     * Can only be true when launchedFromLauncher is false. In application mode it also adds the
     * exit alternative while closing and ends the JVM at shutdown.
     */
    private final boolean launchedFromModel;

    /**
     * Created lazily by setSimulationRunning(true) from the simulation experiment. It is null
     * until then and is stopped and set back to null by restoreSnapshot, so a new one is made for
     * the loaded experiment.
     */
    private transient Lifecycle simulationControl = null;

    // --------------------------------------------------------------------------------------------

    // GUI

    boolean confirmWindowClose = false;

    /**
     * The tool bar, status bar and panel are created at the end of the constructor, in that order,
     * and are added to frame or applet content only by start().
     */
    final ToolBar toolBar;

    /**
     * Renders the current presentable. It also holds zoom, offsets and frame settings and the
     * snapshotInProgress flag used during snapshot work.
     */
    final Panel panel;

    /**
     * Its timer is started in start() and stopped in shutdown.
     */
    private final StatusBar statusBar;

    /**
     * True between entering and leaving full screen in setFullScreen. Each transition checks it,
     * so repeating the same request does nothing.
     */
    private boolean fullScreen = false;

    /**
     * Frame location, size and extended state saved on entering full screen and put back on
     * leaving it.
     */
    private Point savedLocation;

    private Dimension savedSize;

    private int savedExtendedState;

    /**
     * Panel size before full screen. It is also read by changePresentable while in full screen to
     * shift the offsets, so it is set before fullScreen becomes true.
     */
    private Dimension savedPanelSize;


    /**
     * Only zoomBy checks this flag. Panning is switched separately on the panel.
     */
    private boolean zoomEnabled = true;


    // --------------------------------------------------------------------------------------------

    /**
     * Default mouse pointer.
     */
    static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);


    /**
     * The "wait" or "busy" mouse pointer.
     */
    static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);


    /**
     * The "move" mouse pointer.
     */
    static final Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);


    /**
     * The south-east "resize" mouse pointer.
     */
    static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);


    /**
     * The "hand" mouse pointer.
     */
    static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    // --------------------------------------------------------------------------------------------

    final PanelIcons icons = new PanelIcons();

    /**
     * Detects the calling context and creates presentation of the given experiment.
     * 
     * @param experiment Experiment instance.
     * @param mode presentation mode; One of <code>MODE_APPLICATION</code> (with JFrame as window), <code>MODE_APPLET</code> (with JApplet as window), or <code>MODE_COMPONENT</code> (any Container)
     * @param container The container to place presentation into; must be <code>null</code> for application windows.
     * 
     * @throws NullPointerException If <code>experiment</code> is <code>null</code>.
     * @throws RuntimeException If <code>container</code> does not fit the mode or the calling context is not supported.
     */
    public Presentation(Experiment<?> experiment, int mode, Container container) {
        // The presentation is registered with the experiment before any check on the mode or the
        // call stack.
        this.experiment = experiment;
        this.experiment.registerPresentation_xjal(this);
        // When an applet is given in applet mode, it is attached for resource lookup before the
        // rest of the checks run.
        if (mode == MODE_APPLET && (container instanceof JApplet)) {
            ResourceLookup.attachApplet((JApplet)container);
        }

        // Finds the first stack frame that belongs to this class and whose method name equals a
        // fixed name built by EncodedStrings. The index i of that frame is where the checks below
        // start.
        StackTraceElement[] tr = Thread.currentThread().getStackTrace();
        int i = 0;
        for (; i < tr.length; ++i) {
            StackTraceElement e = tr[i];
            // Stack frames carry binary class names. For a top-level class this equals the
            // canonical name compared here.
            if (!e.getClassName().equals(getClass().getCanonicalName())) {
                continue;
            }
            if (new EncodedStrings(new long[]{9117488397211931330L, -8296739743903375711L}).toString()
                    .equals(e.getMethodName())) {
                break;
            }
        }
        // If no matching frame is found, the loop ends with i equal to the stack length and
        // construction is rejected.
        if (i >= tr.length) {
            throw EngineSupport.wrap(new RuntimeException(Messages.INVALID_CONSTRUCTION_CONTEXT));
        }

        // Requires at least two more frames after the matching one, and requires the next frame's
        // method name to equal another fixed name. Otherwise construction is rejected by the final
        // else branch.
        if (i + 2 < tr.length && new EncodedStrings(new long[]{1520159578035889228L, -8640016862370172547L})
                .toString().equals(tr[i + 1].getMethodName())) {
            // The last element is the outermost frame of the current thread, the method where the
            // thread began running.
            StackTraceElement creator = tr[tr.length - 1];
            // True only when the class and method of that outermost frame both match fixed names
            // and EngineSupport reports a launcher environment.
            launchedFromLauncher = new EncodedStrings(
                    new long[]{6357237567463627472L, 308812531794724659L, -5346703726804200679L,
                            7182617045458380211L}).toString().equals(creator.getClassName())
                    && new EncodedStrings(new long[]{-7979951856332124639L, -3695361194168797222L})
                            .toString().equals(creator.getMethodName())
                    && EngineSupport.isLauncherEnvironment();
            // True when the thread began in the experiment's own class, in a method with a fixed
            // name, and not from the launcher. So launchedFromLauncher and launchedFromModel are
            // never both true.
            launchedFromModel = !launchedFromLauncher && creator.getClassName()
                    .equals(experiment.getClass().getCanonicalName()) && new EncodedStrings(
                            new long[]{-3147272139840040961L, 7543448091647048374L}).toString()
                                    .equals(creator.getMethodName());

            // Each case of the switch either assigns the final container field or throws, so the
            // components below are only created for a valid mode and container.
            this.mode = mode;
            switch (mode) {
                case MODE_APPLICATION:
                    // Application mode always builds its own frame, titled with the engine's
                    // header text, so the caller must pass null.
                    if (container != null) {
                        throw new RuntimeException(Messages.APPLICATION_CONTAINER_NOT_NULL);
                    }
                    this.container = new PresentationFrame(this, this.experiment.getEngine().getHeaderText());
                    break;
                case MODE_APPLET:
                    // The applet's component name is set to the engine's header text.
                    if (container instanceof JApplet) {
                        this.container = container;
                        ((JApplet)container).setName(this.experiment.getEngine().getHeaderText());
                    } else {
                        throw new RuntimeException(Messages.CONTAINER_NOT_APPLET);
                    }
                    break;
                case MODE_COMPONENT:
                    // Component mode accepts any non-null container and leaves its layout to the
                    // caller.
                    if (container == null) {
                        throw new RuntimeException(Messages.CONTAINER_IS_NULL);
                    }
                    this.container = container;
                    break;
                default:
                    throw new RuntimeException(Messages.UNKNOWN_MODE);
            }

            // Frames, applets and any given container that has a root pane get a BusyGlassPane as
            // their glass pane.
            if (this.container instanceof RootPaneContainer) {
                ((RootPaneContainer)this.container).setGlassPane(new BusyGlassPane());
            }
            // CREATE COMPONENTS
            toolBar = new ToolBar(this);
            // Each component is given this presentation, so all of them can reach the experiment
            // and each other through it.
            statusBar = new StatusBar(this);
            panel = new Panel(this);
        } else {
            // Reached when the frame after the matching one does not have the expected method
            // name, or when too few frames follow it.
            throw EngineSupport.wrap(new RuntimeException(Messages.INVALID_CONSTRUCTION_CONTEXT));
        }
    }


    /**
     * Assembles content and sets the visibility and size of the presentation container.
     */
    public final void start() {
        // In application mode the frame gets its icons and an initial 800 by 600 size and is shown
        // before any content is laid out. setPanelSize later resizes it to fit the panel.
        if (mode == MODE_APPLICATION) {
            JFrame frame = (JFrame)container;

            try {
                // The method that takes a list of icon images is looked up by reflection, using a
                // name built by EncodedStrings. If the lookup or the call fails, the error is
                // reported and a single application icon is set.
                Method m = frame.getClass().getMethod(
                        new EncodedStrings(new long[]{-2652004290216024015L, -773593682822128386L,
                                -2626836087254336845L}).toString(),
                        List.class);
                m.invoke(frame, icons.getIconImages());
            } catch (Throwable t) {
                EngineSupport.handleError(t);
                // fall back to a single icon image
                frame.setIconImage(icons.appIcon.getImage());
            }

            frame.setSize(800, 600);
            frame.setVisible(true);
        }
        // The wait cursor stays on for the whole initialization and is put back to the default
        // cursor after refresh.
        container.setCursor(waitCursor);

        // Only frame and applet content panes are laid out here. In component mode the tool bar,
        // panel and status bar are not added to the caller's container by this method.
        if (mode == MODE_APPLICATION || mode == MODE_APPLET) {
            layoutComponents(mode == MODE_APPLICATION ? ((JFrame)container).getContentPane()
                    : (mode == MODE_APPLET ? ((JApplet)container).getContentPane() : container));
        }

        // INITIALIZE
        panel.setExperiment(experiment);
        // The panel and tool bar are bound to the experiment before panel.initialize and
        // setPanelSize. setPanelSize reads the tool bar and status bar heights.
        toolBar.setExperiment(experiment);
        statusBar.startTimer();
        panel.initialize();
        // Uses the experiment's window width and height. setPanelSize does nothing outside
        // application mode.
        setPanelSize(experiment.getWindowWidth(), experiment.getWindowHeight());
        refresh();
        container.setCursor(defaultCursor);

        // Application mode returns here, so the pop-up text check and message only happen in
        // applet and component modes.
        if (mode == MODE_APPLICATION) {
            return;
        }

        // get pop-up text
        String popUpText = experiment.getEngine().getPopUpText();
        // For applets, the code base URL has three fixed parts removed through
        // EngineSupport.removePart and is then matched against a fixed pattern. A match clears the
        // pop-up text, so no message is shown.
        if (popUpText != null && mode == MODE_APPLET) {
            try {
                String codeBase = getApplet().getCodeBase().toExternalForm();
                String part = EngineSupport.removePart(codeBase, new EncodedStrings(
                        new long[]{5183191344996981962L, 4440897656691561250L}).toString());
                part = EngineSupport.removePart(part,
                        new EncodedStrings(new long[]{1795259250255554155L, 7947480544142611485L})
                                .toString());
                part = EngineSupport.removePart(part, new EncodedStrings(
                        new long[]{-8008702124567237162L, 7941896933985164067L}).toString());
                if (EngineSupport.matches(part, new EncodedStrings(
                        new long[]{7906492231395251332L, -6771413230820765161L, 5546414233489123376L})
                                .toString())) {
                    popUpText = null;
                }
            } catch (Throwable t) {
                // A failure during this check is reported and leaves popUpText unchanged, so the
                // message is still shown.
                EngineSupport.handleError(t);
            }
        }
        if (popUpText != null) {
            final String msg = popUpText;
            // showMessageDialog moves itself to the event dispatch thread when needed.
            showMessageDialog(msg);
        }
    }


    /**
     * Replaces the container's layout with a BorderLayout: tool bar at the top, panel in the
     * center and status bar at the bottom.
     */
    private void layoutComponents(Container c) {
        c.setLayout(new BorderLayout());
        c.add(toolBar, BorderLayout.NORTH);
        c.add(panel, BorderLayout.CENTER);
        c.add(statusBar, BorderLayout.SOUTH);
    }

    /**
     * Closes the window and stops the model; terminates JVM if appropriate.
     */
    public final void close() {
        // Closes directly only on the event dispatch thread and only when the caller holds neither
        // model mutex. In every other case a PresentationCloseTask is queued on the model
        // execution queue and this method returns at once.
        if (SwingUtilities.isEventDispatchThread() && !Thread.holdsLock(experiment.getMutexRead_xjal())
                && !Thread.holdsLock(experiment.getMutexWrite_xjal())) {
            closeWindow();
        } else {
            experiment.modelExecutionCommandQueue.submit(new PresentationCloseTask(this));
        }
    }

    /**
     * Closes the window and stops the model; terminates JVM if appropriate.
     */
    final void closeWindow() {
        // Applet mode detaches resources and then shuts down on the current thread, with no
        // progress dialog.
        if (getMode() == MODE_APPLET) {
            ResourceLookup.detach(container);
            shutdown(null);
        } else {
            try {
                // Other modes run shutdown inside a progress dialog. An exit button is offered
                // only in application mode when launched from the launcher or the model.
                ProgressDialog.executeWithAlternative(getContainer(), Messages.CLOSING_MODEL,
                        mode == MODE_APPLICATION && (launchedFromLauncher || launchedFromModel)
                                ? Messages.EXIT_BUTTON : null,
                        new ProgressTask<Boolean>() {
                            // Runs the full shutdown with the dialog's progress monitor, so
                            // shutdown can show each stage as a message.
                            private Boolean performShutdown(ProgressMonitor progress) throws Throwable {
                                shutdown(progress);
                                return null;
                            }

                            @Override
                            public final Boolean run(ProgressMonitor progress) throws Throwable {
                                return performShutdown(progress);
                            }

                            @Override
                            public final Boolean runAlternative() {
                                // The alternative ends the JVM at once, without waiting for the
                                // remaining shutdown steps.
                                System.exit(0);
                                return null;
                            }
                        });
            } catch (Exception ex) {
                // An exception from the dialog ends closeWindow without any message.
                return;
            }
        }
    }

    /**
     * Disposes GUI and terminates the model.
     */
    private void shutdown(ProgressMonitor progress) {
        // The simulation control is stopped first, before any model command runs.
        if (isSimulationRunning()) {
            simulationControl.stop();
        }

        // The stop is issued before the flush when STOP is enabled or the state is RUNNING.
        if (experiment.isCommandEnabled(Experiment.STOP) || experiment.getState() == Experiment.RUNNING) {
            if (progress != null) {
                progress.setMessage(Messages.STOPPING_MODEL);
            }
            // stopModel also switches the view back to the experiment and refreshes the GUI.
            stopModel();
        }

        if (progress != null) {
            progress.setMessage(Messages.STOPPING_EXECUTION);
        }
        // Both queues are flushed with true: first the model execution command queue, then the
        // model action queue, so work already submitted is handled before the experiment is
        // destroyed.
        experiment.modelExecutionCommandQueue.flush(true);
        experiment.mutexModelActionQueue.flush(true);

        // STOP is checked again after both queues are flushed, because commands executed by
        // the flush can leave the model stoppable again.
        if (experiment.isCommandEnabled(Experiment.STOP)) {
            if (progress != null) {
                progress.setMessage(Messages.STOPPING_MODEL);
            }
            stopModel();
        }

        if (progress != null) {
            progress.setMessage(Messages.DESTROYING_MODEL);
        }
        // Destroys the experiment only after it has been stopped and both queues have been
        // flushed.
        experiment.onDestroy_xjal();
        // getFrame is non-null only in application mode, so only the frame that this presentation
        // created is disposed here.
        if (getFrame() != null) {
            if (progress != null) {
                progress.setMessage(Messages.CLOSING_WINDOW);
            }
            getFrame().dispose();
        }

        // DISPOSE COMPONENTS
        panel.release();
        statusBar.stopTimer();

        // Only an application-mode presentation launched from the launcher or the model ends the
        // JVM. Other presentations leave the JVM running.
        if (mode == MODE_APPLICATION && (launchedFromLauncher || launchedFromModel)) {
            System.exit(0);
        }
    }

    /**
     * Returns the presentation mode; one of {@link #MODE_APPLICATION}, {@link #MODE_APPLET}, or
     * {@link #MODE_COMPONENT}.
     * 
     * @return Presentation mode.
     */
    public final int getMode() {
        return mode;
    }

    /**
     * Returns the panel; for internal use only.
     * 
     * @return Panel.
     */
    public final Panel getPanel() {
        return panel;
    }

    /**
     * Returns the status bar; for internal use only.
     * 
     * @return Status bar.
     */
    public final StatusBar getStatusBar() {
        return statusBar;
    }

    /**
     * Returns the tool bar; for internal use only.
     * 
     * @return Tool bar.
     */
    public final ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * Returns the associated container.
     */
    public final Container getContainer() {
        return container;
    }

    /**
     * Returns the frame.
     */
    public final JFrame getFrame() {
        // The cast is chosen by mode, so this returns null for applets and component containers.
        return (mode == MODE_APPLICATION) ? (JFrame)container : null;
    }

    /**
     * Returns the applet.
     */
    public final JApplet getApplet() {
        // Returns null unless the mode is MODE_APPLET.
        return (mode == MODE_APPLET) ? (JApplet)container : null;
    }

    /**
     * Sets the presentable that will receive the navigation commands. If the specified presentable is
     * <code>null</code>, the experiment is reverted to.
     * 
     * @param presentable New presentable instance.
     */
    public final void setPresentable(Presentable presentable) {
        // Always animates the view, because go is passed as true.
        changePresentable(presentable, true);
    }

    /**
     * Change the presentable and goes to its presentation.
     */
    final void changePresentable(Presentable p, boolean go) {
        // Active objects are only accepted when the experiment is an ExperimentSimulation.
        // Otherwise the request is dropped without any message.
        if (p instanceof ActiveObject && !(getExperiment() instanceof ExperimentSimulation)) {
            return;
        }

        // The view animation starts before the check for a change, so requesting the presentable
        // that is already shown still runs it. Both coordinates are NaN and 200 is passed as the
        // time argument.
        if (go) {
            panel.setViewAnimated(Double.NaN, Double.NaN, 200);
        }

        Presentable old = panel.getPresentable();
        // The comparison happens before null is replaced by the experiment. Passing null while the
        // experiment is shown therefore still switches the panel and tool bar to the experiment
        // again and sends the view home.
        if (p == old) {
            return;
        }
        if (p == null) {
            p = experiment;
        }
        // The panel and the tool bar both switch, so the navigation buttons follow the new
        // presentable.
        panel.switchTo(p);
        toolBar.switchTo(p);

        // keep the view if switching between objects of the same replicated collection
        boolean sameReplCollection = sameReplicatedCollection(old, p);

        // For a new view in full screen, the offsets are shifted by half the extra frame size
        // divided by the zoom, as in setFullScreen. Example: frame width 1920, saved panel width
        // 800 and zoom 2 shift offsetX by (1920 - 800) / 4 = 280.
        if (!sameReplCollection) {
            panel.goHome();
            if (getFrame() != null && isFullScreen()) {
                // keep offsetX and offsetY
                double screenOffsetX = panel.getOffsetX()
                        + (getFrame().getWidth() - savedPanelSize.width) / (2.0 * panel.getZoom());
                double screenOffsetY = panel.getOffsetY()
                        + (getFrame().getHeight() - savedPanelSize.height) / (2.0 * panel.getZoom());
                panel.setOffsets(Panel.roundOffset(screenOffsetX), Panel.roundOffset(screenOffsetY));
            }
        }
        // The view and tool bar are updated in every case, even when the same replicated
        // collection keeps the view.
        panel.updateView();
        toolBar.update(true);
    }

    public final void onActiveObjectDestroyed(ActiveObject ao) {
        // Only the destroyed object that is currently displayed causes a switch back to the
        // experiment, with animation.
        if (ao == panel.getPresentable()) {
            changePresentable(experiment, true);
        }
    }

    /**
     * Returns the experiment.
     */
    public final Experiment<?> getExperiment() {
        return experiment;
    }

    /**
     * Returns whether the presentation window is in full-screen mode.
     * 
     * @see #setFullScreen(boolean)
     */
    public final boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Sets the size of the panel; the window is resized to fit it. Works only in application mode.
     */
    public final void setPanelSize(int width, int height) {
        // Does nothing for applets and component containers, whose size is set by their own
        // container.
        if (mode != MODE_APPLICATION) {
            return;
        }

        JFrame frame = (JFrame)container;
        // Validates first so the tool bar height, status bar height and frame insets are current.
        frame.validate();
        Insets insets = frame.getInsets();
        int w = insets.left + width + insets.right;
        // Example: insets top 30 and left, right and bottom 8, tool bar 40, status bar 25 and
        // panel 800 by 600 give a frame of 816 by 703.
        int h = toolBar.getHeight() + statusBar.getHeight() + height + insets.top + insets.bottom;
        frame.setSize(w, h);
        // Validates again so the panel takes the space left after the bars.
        frame.validate();
    }

    /**
     * Shows the given message in an information dialogue window.
     */
    public final void showMessageDialog(final String message) {
        // When called off the event dispatch thread, the dialog is posted with invokeLater and
        // this call returns before it is shown. On that thread it blocks until the dialog is
        // closed.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    showMessageDialog(message);
                }
            });
            return;
        }

        JOptionPane.showMessageDialog(getContainer(), message);
    }

    /**
     * Shows the given error message in an error dialogue window.
     */
    public final void showErrorDialog(final String message, final String title) {
        // Moves itself to the event dispatch thread in the same way as showMessageDialog. The
        // dialog uses the error message type.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    showErrorDialog(message, title);
                }
            });
            return;
        }

        JOptionPane.showMessageDialog(getContainer(), message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Enables or disables zooming.
     */
    public final void setZoomEnabled(boolean enabled) {
        // Only zoomBy reads this flag. The panel's own zoom setters do not check it.
        zoomEnabled = enabled;
    }

    /**
     * Returns whether zooming is allowed.
     */
    public final boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /**
     * Enables or disables panning.
     */
    public final void setPanningEnabled(boolean enabled) {
        // The panning flag is held by the panel, not by this object.
        panel.setPanningEnabled(enabled);
    }

    /**
     * Returns whether panning is allowed.
     */
    public final boolean isPanningEnabled() {
        return panel.isPanningEnabled();
    }

    /**
     * Activates or deactivates the simulation control.
     */
    final void setSimulationRunning(boolean go) {
        // canControlSimulation is a precondition for both starting and stopping. When it fails, an
        // exception is thrown even for a stop request.
        if (!canControlSimulation()) {
            throw EngineSupport.wrap(new RuntimeException(Messages.SIMULATION_CONTROL_UNAVAILABLE));
        }

        // The control is created only when starting. Stopping before any control exists returns
        // quietly.
        if (simulationControl == null) {
            if (!go) {
                return;
            }

            // The cast holds because canControlSimulation already required an
            // ExperimentSimulation.
            simulationControl = ((ExperimentSimulation)getExperiment()).ep_xjal();
        }

        // The experiment may not provide a control. Then the request fails with the same message
        // as the precondition.
        if (simulationControl == null) {
            throw EngineSupport.wrap(new RuntimeException(Messages.SIMULATION_CONTROL_UNAVAILABLE));
        }

        // A request for the state the control is already in is ignored, so repeated calls do
        // nothing.
        if (simulationControl.isRunning() == go) {
            return;
        }

        if (go) {
            simulationControl.start();
        } else {
            simulationControl.stop();
        }
    }

    /**
     * Returns whether the simulation control is active.
     */
    final boolean isSimulationRunning() {
        // False until a control has been created by setSimulationRunning.
        return simulationControl != null && simulationControl.isRunning();
    }

    final boolean canControlSimulation() {
        // All five conditions must hold: application mode, a simulation experiment, launch from
        // the launcher, a non-zero size mask from the engine's BitFlags (the same mask that gates
        // snapshots, import and export), and an existing frame.
        if (mode == MODE_APPLICATION && experiment instanceof ExperimentSimulation && launchedFromLauncher
                && ((BitFlags)experiment.getEngine().getVMethods()).getSizeMask() != 0 && getFrame() != null) {
            return true;
        }
        return false;
    }

    final boolean isStandalone() {
        // Reports the launcher flag found by the constructor's stack check.
        return launchedFromLauncher;
    }

    /**
     * Refreshes the GUI; runs on the event dispatching thread.
     */
    public final void refresh() {
        // When called off the event dispatch thread, the refresh is posted with invokeLater and
        // this call returns before it runs.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    refresh();
                }
            });
            return;
        }

        // Updates the panel, tool bar and status bar in that order, then the simulation control if
        // one has been created.
        panel.updateView();
        toolBar.update(true);
        statusBar.updateStatus(true);
        if (simulationControl != null) {
            simulationControl.update();
        }
    }

    // --------------------------------------------------------------------------------------------

    private void restoreSnapshot(final InputStream stream, final long fileLength)
            throws Exception {
        // Thread.holdsLock only checks the current thread. Restoring while this thread holds
        // either model mutex is refused before anything changes.
        if ((getExperiment() != null && (Thread.holdsLock(getExperiment().getMutexRead_xjal())
                || Thread.holdsLock(getExperiment().getMutexWrite_xjal())))) {
            throw new IllegalStateException(
                    Messages.MODEL_LOCK_HELD);
        }

        // The flag and the wait cursor are set before the dialog and always reset in the finally
        // block, even when the user declines or reading fails.
        panel.snapshotInProgress = true;
        getContainer().setCursor(waitCursor);
        try {
            // The local experiment declared below hides the field, so the field is written as
            // this.experiment in this method.
            final String experimentClassName = getExperiment().getClass().getName();
            // These holders and arrays are output slots. PresentationSnapshotReader fills them
            // inside the progress dialog, and they are read after execute returns.
            final Holder<Version> snapshotVersion = new Holder<Version>();
            final Holder<Engine> engine = new Holder<Engine>();
            final Holder<Experiment<?>> experiment = new Holder<Experiment<?>>();
            final Holder<Presentable> presentable = new Holder<Presentable>();
            final double[] offsets = new double[2];
            final double[] zoom = new double[1];
            final Holder<List> notePresentables = new Holder<List>();
            final Holder<List> noteStates = new Holder<List>();
            // The reader is given the file length, the stream and the current experiment class
            // name together with the slots it fills.
            ProgressDialog.execute(getContainer(), Messages.LOADING_SNAPSHOT, Messages.PRODUCT_NAME, false, 5000L,
                    new PresentationSnapshotReader(
                            this, fileLength, stream, snapshotVersion, experimentClassName, engine, experiment,
                            presentable, offsets, zoom, notePresentables, noteStates));

            // confirm loading a snapshot written by another version
            boolean versionDiffers = !snapshotVersion.value.equals(Version.CURRENT);
            if (versionDiffers) {
                // When the user declines, every loaded reference is dropped and the current
                // experiment is left running unchanged.
                if (JOptionPane.showConfirmDialog(getContainer(), String.format(Messages.SNAPSHOT_VERSION_MISMATCH,
                        snapshotVersion.value, Version.CURRENT), Messages.CONFIRMATION_TITLE,
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    engine.value = null;
                    experiment.value = null;
                    presentable.value = null;
                    notePresentables.value = null;
                    noteStates.value = null;
                    System.gc();
                    return;
                }
            }

            // The old simulation control is stopped and discarded, so a control for the loaded
            // experiment is created the next time one is needed.
            if (simulationControl != null) {
                simulationControl.stop();
                simulationControl = null;
            }

            // The old experiment is stopped if it can be stopped, then destroyed, and only then
            // replaced by the loaded one.
            if (this.experiment.isCommandEnabled(Experiment.STOP)) {
                stopModel();
            }
            this.experiment.onDestroy_xjal();
            this.experiment = experiment.value;
            // The loaded experiment's presentation field is transient, so it is registered here,
            // and the panel and tool bar are pointed at it as in start().
            this.experiment.registerPresentation_xjal(this);
            // Panel and tool bar are bound to the new experiment before setPresentable, so
            // switching presentable works on the loaded model.
            panel.setExperiment(this.experiment);
            toolBar.setExperiment(this.experiment);
            // A null presentable from the snapshot falls back to the loaded experiment. Zoom and
            // offsets are applied afterwards because setPresentable can send the view home.
            setPresentable(presentable.value);
            panel.setZoom(zoom[0]);
            panel.setOffsets(offsets[0], offsets[1]);
            // The panel restores its saved note presentables and their states from the lists the
            // reader produced.
            panel.restore(notePresentables.value, noteStates.value);
            refresh();
            System.gc();
        } finally {
            getContainer().setCursor(defaultCursor);
            panel.snapshotInProgress = false;
            panel.validate();
        }
    }

    /**
     * Only works when the engine's size mask is non-zero. Otherwise an error dialog is shown.
     */
    private void saveModelInteractive() {
        if (((BitFlags)experiment.getEngine().getVMethods()).getSizeMask() == 0) {
            showErrorDialog(Messages.FEATURE_NOT_AVAILABLE, Messages.FEATURE_NOT_AVAILABLE_TITLE);
        } else {
            try {
                ModelFileChooser dialog = new ModelFileChooser();
                configureDialog(dialog);
                // Default name is the file-name form of the experiment name, " - ", a timestamp in
                // the pattern yyyy-MM-dd_HH-mm, and the .als extension, inside the dialog's
                // current folder.
                dialog.setSelectedFile(new File(dialog.getCurrentDirectory(),
                        EngineSupport.toFileName(getExperiment().getName()) + " - "
                        + getDateFormat().format(new Date()) + ".als"));
                dialog.setDialogTitle(Messages.SAVE_SNAPSHOT_TITLE);
                dialog.setSaveDialog(true);
                // The snapshot filter uses an extension built by EncodedStrings and is also
                // selected as the active filter.
                ExtensionFileFilter filter = new ExtensionFileFilter(Messages.SNAPSHOT_FILES, new EncodedStrings(
                        new long[]{-7057547460911900529L, -5986314253598418597L}).toString());
                dialog.addFileFilter(filter);
                dialog.setFileFilter(filter);
                File file = null;
                // Repeats until the user approves a file that does not exist yet or confirms
                // overwriting it. Cancelling ends the method with nothing written.
                do {
                    if (dialog.showSaveDialog(getContainer()) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    file = dialog.getSelectedFile();
                    // The filter's extension is added only when the chosen filter is an
                    // ExtensionFileFilter.
                    if (dialog.getFileFilter() instanceof ExtensionFileFilter) {
                        file = ((ExtensionFileFilter)dialog.getFileFilter()).withExtension(file);
                    }
                    if (file.exists() && JOptionPane.showConfirmDialog(getContainer(), Messages.FILE_EXISTS,
                            dialog.getDialogTitle(), JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                        file = null; // the user wants to specify another name
                    }
                } while (file == null);
                // The folder is remembered before writing, so it is kept even if the write fails.
                lastDirectory = file.getParent();
                writeSnapshot(file);
            } catch (Exception ex) {
                ex.printStackTrace();
                String message = null;
                // A NotSerializableException message holds the class name. A class inside the
                // experiment's package is shown without the package prefix, so with package model
                // the name model.Agent becomes Agent.
                if (ex instanceof NotSerializableException) {
                    String s = ex.getMessage();
                    String prefix = getExperiment().getClass().getPackage().getName() + '.';
                    if (s.startsWith(prefix)) {
                        message = String.format(Messages.MODEL_CLASS_NOT_SERIALIZABLE, s.substring(prefix.length()));
                    } else {
                        message = String.format(Messages.CLASS_NOT_SERIALIZABLE, s);
                    }
                }

                // Any other exception is shown as its class name, its message and its chain of
                // causes.
                if (message == null) {
                    message = formatThrowable(ex);
                }

                // A FileNotFoundException also gets a hint appended after the formatted message.
                if (ex instanceof FileNotFoundException) {
                    message += String.format(Messages.FILE_NOT_FOUND_HINT);
                }

                showErrorDialog(message, Messages.ERROR_TITLE);
            }
        }
    }

    private void writeSnapshot(final File file)
            throws Exception {
        // The flag and the wait cursor are reset in the finally block whether writing succeeds or
        // fails.
        panel.snapshotInProgress = true;
        getContainer().setCursor(waitCursor);
        try {
            // existing file should have been confirmed already
            ProgressDialog.execute(getContainer(), Messages.SAVING_SNAPSHOT, Messages.PRODUCT_NAME, false, -1L,
                    new ProgressTask<Boolean>() {
                        // Checks the locks on the thread that runs the task, then pauses the
                        // experiment before taking both locks.
                        private Boolean write(final ProgressMonitor progress) throws Throwable {
                            Experiment experiment = getExperiment();
                            if ((experiment != null && (Thread.holdsLock(experiment.getMutexRead_xjal())
                                    || Thread.holdsLock(experiment.getMutexWrite_xjal())))) {
                                throw new IllegalStateException(Messages.MODEL_LOCK_HELD);
                            }
                            experiment.pause();

                            // The write mutex is taken before the read mutex, and both are held
                            // for the whole write, so the model cannot change while it is being
                            // serialized. Any other code taking both should use the same order.
                            synchronized (experiment.getMutexWrite_xjal()) {
                                synchronized (experiment.getMutexRead_xjal()) {
                                    DataOutputStream versionOutputStream = null;
                                    ObjectOutputStream output = null;
                                    // A holder is used because the anonymous stream class below
                                    // can only capture a final local.
                                    final Holder<Boolean> sizeReported = new Holder<Boolean>(Boolean.FALSE);
                                    try {
                                        // Bytes are counted only when there is a progress monitor
                                        // to report them to. Otherwise a plain file stream is
                                        // used.
                                        final OutputStream outputStream = progress!=null
                                                ? new CountingOutputStream(new FileOutputStream(file)) {
                                                    // 1048576 bytes, two to the power of 20.
                                                    private static final long MEGABYTE = 1048576L;

                                                    // The first size message is shown once 5 MB have
                                                    // been written.
                                                    private long nextReport = 5 * MEGABYTE;

                                                    @Override
                                                    public final void bytesWritten(long bytes) {
                                                        // Example: with nextReport at 5 MB, a total of 7.3
                                                        // MB shows 7 and then advances nextReport past the
                                                        // total to 8 MB, so sizes skipped in one write are
                                                        // never reported late.
                                                        if (bytes >= nextReport) {
                                                            progress.setMessage(String.format(Messages.SNAPSHOT_SIZE,
                                                                    bytes / MEGABYTE));
                                                            sizeReported.value = true;
                                                            do {
                                                                nextReport += MEGABYTE;
                                                            } while (bytes >= nextReport);
                                                        }
                                                    }
                                                }
                                                : new FileOutputStream(file);

                                        // The header is written uncompressed: a UTF string of the
                                        // snapshot prefix, the current version and a newline,
                                        // followed by the major and minor numbers as ints.
                                        versionOutputStream = new DataOutputStream(outputStream);
                                        versionOutputStream.writeUTF(EngineSupport.snapshotPrefix + Version.CURRENT
                                                + "\n");
                                        versionOutputStream.writeInt(Version.CURRENT.getMajor());
                                        versionOutputStream.writeInt(Version.CURRENT.getMinor());
                                        versionOutputStream.flush();
                                        // Cleared after the flush so the finally block does not
                                        // close this wrapper, which would close the file stream
                                        // needed by the object stream below.
                                        versionOutputStream = null;

                                        // All later data goes through a buffer and gzip into the
                                        // same file stream, so the byte count reports compressed
                                        // size.
                                        output = new ObjectOutputStream(
                                                new GZIPOutputStream(new BufferedOutputStream(
                                                        outputStream)));

                                        // Checks the engine's size mask a second time inside the
                                        // locked section.
                                        if (((BitFlags)
                                                experiment.getEngine().getVMethods())
                                                .getSizeMask() == 0) {
                                            // The thrown exception keeps only the outermost frame
                                            // of the current thread's stack trace, or the full
                                            // trace when that trace is empty.
                                            StackTraceElement[] trace = (new RuntimeException(
                                                    Messages.SNAPSHOTS_NOT_SUPPORTED)).getStackTrace();
                                            if (trace.length > 0) {
                                                RuntimeException re = new RuntimeException(
                                                        Messages.SNAPSHOTS_NOT_SUPPORTED);
                                                re.setStackTrace(
                                                        new StackTraceElement[]{trace[trace.length
                                                                - 1]});
                                                throw re;
                                            }
                                            throw new RuntimeException(
                                                    Messages.SNAPSHOTS_NOT_SUPPORTED);
                                        }
                                        // Write order: experiment class name, engine, experiment,
                                        // presentable, offsetX, offsetY, zoom, then the panel's
                                        // own data. Restoring must read the same order.
                                        output.writeUTF(experiment.getClass()
                                                .getName());
                                        output.writeObject(experiment.getEngine());
                                        output.writeObject(experiment);

                                        // write presentation state
                                        output.writeObject(panel.getPresentable());
                                        output.writeDouble(panel.getOffsetX());
                                        output.writeDouble(panel.getOffsetY());
                                        output.writeDouble(panel.getZoom());
                                        panel.write(output);
                                    } finally {
                                        if (versionOutputStream != null) {
                                            versionOutputStream.close();
                                        }
                                        if (output != null) {
                                            // Closing the object stream finishes the gzip data and
                                            // closes the file stream beneath it.
                                            output.close();
                                        }
                                        // The saved message only replaces a size message that was
                                        // actually shown.
                                        if (sizeReported.value && progress!=null) {
                                            progress.setMessage(Messages.SNAPSHOT_SAVED);
                                        }
                                        System.gc();
                                    }
                                }
                            }
                            // True is returned once the whole snapshot has been written and
                            // closed.
                            return true;
                        }

                        @Override
                        public final Boolean run(ProgressMonitor progress) throws Throwable {
                            return write(progress);
                        }
                    });
        } finally {
            getContainer().setCursor(defaultCursor);
            panel.snapshotInProgress = false;
            panel.validate();
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Adds a {@link SnapshotEventListener} that will be notified about model snapshot save and restore operations. If
     * the listener was added successfully, its {@link SnapshotEventListener#attach(Presentation)} method is
     * called. If this listener is already in the list of listeners, the method returns without any activity.
     * 
     * @param listener The new listener.
     * @throws IllegalArgumentException If the listener was <code>null</code>.
     */
    public final void addSnapshotEventListener(SnapshotEventListener listener) {
        // Null is rejected before taking the lock.
        if (listener == null) {
            throw new IllegalArgumentException(Messages.NULL_LISTENER);
        }

        // attach runs while the list lock is held. A listener already present is neither
        // added again nor notified.
        synchronized (snapshotListeners) {
            // contains uses equals, so a listener equal to one already in the list is neither
            // added nor attached.
            if (!snapshotListeners.contains(listener)) {
                snapshotListeners.add(listener);
                listener.attach(this);
            }
        }
    }

    /**
     * Removes the specified snapshot listener.
     * 
     * @param listener The listener to be removed.
     */
    public final void removeSnapshotEventListener(SnapshotEventListener listener) {
        synchronized (snapshotListeners) {
            // Removing a listener that is not in the list changes nothing.
            snapshotListeners.remove(listener);
        }
    }

    final SnapshotEventListener[] getSnapshotListeners() {
        synchronized (snapshotListeners) {
            // Returns a copy taken under the lock, so callers can loop over it while other threads
            // add or remove listeners.
            return snapshotListeners
                    .toArray(new SnapshotEventListener[snapshotListeners.size()]);
        }
    }

    private void notifySnapshotError(String snapshotFileName, Throwable cause) {
        // The error goes to System.err first and then to each listener, in the order they were
        // added.
        System.err.println(String.format(Messages.SNAPSHOT_ERROR,
                EngineSupport.getErrorMessage(cause)));

        for (SnapshotEventListener listener : getSnapshotListeners()) {
            listener.notifyError(snapshotFileName, cause);
        }
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Saves the model state; the command is queued for the model execution.
     * 
     * @param snapshotFileName File name to store the state in.
     */
    public final void saveSnapshot(String snapshotFileName) {
        // Without the size mask it throws on the caller's thread, with a stack trace cut to the
        // outermost frame. Otherwise the save is queued, so this returns before the file is
        // written.
        if (((BitFlags)experiment.getEngine().getVMethods()).getSizeMask() == 0) {
            StackTraceElement[] trace = (new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED)).getStackTrace();
            if (trace.length > 0) {
                RuntimeException re = new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED);
                re.setStackTrace(new StackTraceElement[]{trace[trace.length - 1]});
                throw re;
            }
            throw new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED);
        } else {
            // A PresentationSnapshotSaver runs later on the model execution queue with the given
            // file name.
            experiment.modelExecutionCommandQueue.submit(new PresentationSnapshotSaver(this, snapshotFileName));
        }
    }

    /**
     * Restores the model state; the command is queued for the model execution.
     * 
     * @param snapshotFileName File name to load state from.
     */
    public final void loadSnapshot(final String snapshotFileName) {
        // Uses the same gate and exception as saveSnapshot. Loading is queued as a
        // PresentationSnapshotLoader and happens after this returns.
        if (((BitFlags)experiment.getEngine().getVMethods()).getSizeMask() == 0) {
            StackTraceElement[] trace = (new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED)).getStackTrace();
            if (trace.length > 0) {
                RuntimeException re = new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED);
                re.setStackTrace(new StackTraceElement[]{trace[trace.length - 1]});
                throw re;
            }
            throw new RuntimeException(Messages.SNAPSHOTS_NOT_SUPPORTED);
        } else {
            experiment.modelExecutionCommandQueue.submit(new PresentationSnapshotLoader(this, snapshotFileName));
        }
    }

    // --------------------------------------------------------------------------------------------

    // starts the dialog in the last used directory
    private void configureDialog(ModelFileChooser dialog) {
        // Uses lastDirectory, or the user.dir system property before any file has been picked. A
        // path that is not an existing folder is ignored, and the chooser keeps its own default.
        File currentDirectory = new File(
                (lastDirectory != null) ? lastDirectory : System.getProperty("user.dir"));
        if (currentDirectory.exists() && currentDirectory.isDirectory()) {
            dialog.setCurrentDirectory(currentDirectory);
        }
    }

    // --------------------------------------------------------------------------------------------

    private DateFormat getDateFormat() {
        // One formatter is built on first use and reused. It has no seconds, so two saves in the
        // same minute get the same default name.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
        }
        return dateFormat;
    }

    /**
     * Example: an exception with message disk full whose cause has no message gives its class
     * name, ": disk full", then Messages.CAUSED_BY and the cause's class name.
     */
    private static String formatThrowable(Throwable t) {
        String s = describeThrowable(t);
        // Follows getCause down the chain and appends each cause in order.
        for (Throwable c = t.getCause(); c != null; c = c.getCause()) {
            s += Messages.CAUSED_BY + describeThrowable(c);
        }
        return s;
    }

    private static String describeThrowable(Throwable t) {
        // A null or empty message leaves only the class name, so no trailing colon appears.
        return (t.getMessage() != null && t.getMessage().length() > 0) ? t.getClass().getName() + ": "
                + t.getMessage() : t.getClass().getName();
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Command: run the model.
     */
    final void runModel() {
        // Uses the custom run length from the tool bar only when its custom run control is active
        // and the experiment is a simulation. Otherwise it runs normally. Unlike step, pause and
        // stop, this runs on the thread that delivered the event.
        if (!toolBar.customRunControl.isActive() || !(experiment instanceof ExperimentSimulation)) {
            experiment.run();
        } else {
            ((ExperimentSimulation)experiment)
                    .customRunPause_xjal(false,
                            toolBar.customRunControl
                                    .getLength((ExperimentSimulation)experiment));
        }
        refresh();
    }

    /**
     * Command: step through the model.
     */
    private void stepModel() {
        // Called from the model execution queue. The wait cursor is shown for the length of the
        // step.
        getContainer().setCursor(waitCursor);
        experiment.step();
        refresh();
        getContainer().setCursor(defaultCursor);
    }

    /**
     * Command: pause the model.
     */
    private void pauseModel() {
        // The custom run control is switched off before pausing, so a later run starts without the
        // custom length.
        toolBar.customRunControl.setActive(false);
        experiment.pause();
        refresh();
    }

    /**
     * Command: stop the model.
     */
    private void stopModel() {
        getContainer().setCursor(waitCursor);
        // Switches back to the experiment's view first when an inner object is displayed.
        if (panel.getPresentable() != experiment) {
            changePresentable(experiment, true);
        }
        experiment.stop();
        refresh();
        getContainer().setCursor(defaultCursor);
    }

    /**
     * Command: change real-time state.
     */
    private void setRealTimeMode(boolean mode) {
        // Only the engine's real-time flag changes. The tool bar is then updated to show it.
        Engine engine = experiment.getEngine();
        engine.setRealTimeMode(mode);
        toolBar.update(true);
    }

    /**
     * Command: change real-time scale.
     */
    private void changeRealTimeScale(boolean forward) {
        Engine engine = experiment.getEngine();
        final double scale = engine.getRealTimeScale();
        double newScale;
        if (forward) {
            // Stepping up: an exact hit moves to the next entry, and a value between entries moves
            // to the next larger one. Scale 1 gives 2, and scale 3, with insertion point 10, gives
            // 5. At 500 there is no higher entry and nothing changes.
            int idx = Arrays.binarySearch(realTimeScales, scale);
            if (idx < 0) {
                idx = -idx - 1;
            } else {
                idx++;
            }
            if (idx >= realTimeScales.length) {
                return;
            }

            newScale = realTimeScales[idx];
        } else {
            // Stepping down: the insertion point or exact index is lowered by one. Scale 3 gives
            // 2, scale 1 gives 0.5, and any scale above 500 gives 500. At 0.002 nothing changes.
            int idx = Arrays.binarySearch(realTimeScales, scale);
            if (idx < 0) {
                idx = -idx - 1;
            }
            idx--;
            if (idx < 0) {
                return;
            }

            newScale = realTimeScales[idx];
        }
        // The new scale is set on the engine and the tool bar is updated to show it.
        engine.setRealTimeScale(newScale);
        toolBar.update(true);
    }

    /**
     * Command: reset real-time scale.
     */
    private void resetRealTimeScale() {
        Engine engine = experiment.getEngine();
        // The real-time scale goes back to 1, an exact entry of realTimeScales, so later steps
        // move by one entry.
        engine.setRealTimeScale(1.0);
        toolBar.update(true);
    }

    /**
     * Command: change frame rate management policy.
     */
    private void setFrameManagementAdaptive(boolean adaptive) {
        // Switching the policy keeps both the balance and the fixed frame rate. Only the policy
        // flag changes.
        panel.setFrameManagementAdaptive(adaptive);
        toolBar.update(true);
    }

    /**
     * Command: change frame management balance.
     */
    private void changeFrameManagementBalance(boolean rarer) {
        final double prevBalance = panel.getFrameManagementBalance();
        final double balance;
        // Rarer doubles the balance, so 1 becomes 2. A balance at or above the maximum is left
        // unchanged, and one below the minimum jumps to 0.25.
        if (rarer) {
            if (prevBalance >= maxBalance) {
                return;
            }

            if (prevBalance < minBalance) {
                balance = minBalance;
            } else {
                balance = prevBalance * balanceFactor;
            }
        } else {
            // More frequent halves the balance, so 1 becomes 0.5. A balance at or below the
            // minimum is left unchanged, and one above the maximum drops to 16.
            if (prevBalance <= minBalance) {
                return;
            }

            if (prevBalance > maxBalance) {
                balance = maxBalance;
            } else {
                balance = prevBalance / balanceFactor;
            }
        }
        panel.setFrameManagementBalance(balance);
        toolBar.update(true);
    }

    /**
     * Command: change frame rate.
     */
    private void changeFrameRate(boolean higher) {
        // Works in tenths of a frame per second so the steps compare as ints. Going up from 0.1
        // fps gives 0.5, 1, 2, 5, 10, 15 and so on in steps of 5 up to 50.
        final int prevFrameRate = (int)Math.round(panel.getFrameRate() * 10);
        final int minRate = (int)Math.round(minFrameRate * 10);
        final int maxRate = (int)Math.round(maxFrameRate * 10);
        final int frameRate;
        if (higher) {
            if (prevFrameRate >= maxRate) {
                return;
            }

            if (prevFrameRate < minRate) {
                frameRate = minRate;
            } else if (prevFrameRate == 1) {
                frameRate = 5;
            } else if (prevFrameRate == 5) {
                frameRate = 10;
            } else if (prevFrameRate == 10) {
                frameRate = 20;
            } else if (prevFrameRate == 20) {
                frameRate = 50;
            } else {
                frameRate = prevFrameRate + 50;
            }
        } else {
            // Going down reverses the same steps: above 5 fps each step removes 5, then 5, 2, 1,
            // 0.5 and 0.1.
            if (prevFrameRate <= minRate) {
                return;
            }

            if (prevFrameRate > maxRate) {
                frameRate = maxRate;
            } else if (prevFrameRate == 50) {
                frameRate = 20;
            } else if (prevFrameRate == 20) {
                frameRate = 10;
            } else if (prevFrameRate == 10) {
                frameRate = 5;
            } else if (prevFrameRate == 5) {
                frameRate = 1;
            } else {
                frameRate = prevFrameRate - 50;
            }
        }
        // Off-step rates are clamped to the 1..500 range, so 4 fps going down gives 0.1 fps,
        // not -1, and 47 fps going up gives 50, not 52.
        panel.setFrameRate(Math.max(minRate, Math.min(maxRate, frameRate)) / 10.0);
        toolBar.update(true);
    }

    /**
     * Command: change anti-aliasing state.
     */
    private void setAntiAliasing(boolean enabled) {
        // Panel animation parameter 1 is switched by the anti-aliasing toggle.
        panel.setAnimationParameterEnabled(1, enabled);
        toolBar.update(true);
    }

    /**
     * Command: change enhanced animation state.
     */
    private void setEnhancedAnimation(boolean enabled) {
        // Panel animation parameter 2 is switched by the enhanced animation toggle.
        panel.setAnimationParameterEnabled(2, enabled);
        toolBar.update(true);
    }

    /**
     * Prints the status text to the error stream and the tool bar.
     * 
     * @param status Status text.
     */
    final void printStatus(String status) {
        // The status text goes both to System.err and to the tool bar.
        EngineSupport.print(System.err, status);
        toolBar.showStatus(status);
    }

    /**
     * Command: zoom.
     */
    final void zoomBy(int times, boolean in) {
        // do nothing if [setZoomEnabled(boolean)] attribute is disabled
        if (!zoomEnabled) {
            return;
        }

        // The zoom stays between 0.25 and 10. It moves by 0.25 below 1 and by 0.5 above 1. For
        // example, zooming in from 0.75 gives 1.0 and then 1.5. Zooming out from 1.0 gives 0.75.
        // Reaching a limit ends the steps, and the zoom reached so far is still applied.
        double zoom = panel.getZoom();
        // One step is taken per requested time. A start value outside the limits uses one step
        // just to reach the nearest limit.
        for (int i = 1; i <= times; ++i) {
            if (in) {
                if (zoom >= maxZoom) {
                    break;
                }
                if (zoom < minZoom) {
                    zoom = minZoom;
                    continue;
                }
                // Zooming in adds 0.5 when the zoom equals the threshold, while zooming out
                // subtracts only 0.25 there, so in from 1.0 gives 1.5.
                zoom += (zoom < zoomThreshold) ? unitScale / 4.0 : unitScale / 2.0;
            } else {
                if (zoom <= minZoom) {
                    break;
                }
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                    continue;
                }
                zoom -= (zoom <= zoomThreshold) ? unitScale / 4.0 : unitScale / 2.0;
            }
        }

        // A step can pass a limit. For example, 9.75 plus 0.5 is 10.25, which is clamped to 10.
        if (zoom > maxZoom) {
            zoom = maxZoom;
        } else if (zoom < minZoom) {
            zoom = minZoom;
        }

        panel.zoomTo(zoom, false);
        // At either limit, focus is moved to the tool bar.
        if (zoom <= minZoom || zoom >= maxZoom) {
            toolBar.requestFocus();
        }
        toolBar.update(true);
    }

    /**
     * Command: go to the home view.
     */
    final void goHome() {
        // Goes home without animation and updates the tool bar.
        panel.goHome();
        toolBar.update(true);
    }

    /**
     * Sets or resets the full-screen mode of the application window. The window is temporarily disposed while the
     * change is being made.
     */
    public final void setFullScreen(final boolean fullScreen) {
        // Only application mode has a frame to change. Other modes ignore the request.
        if (mode != MODE_APPLICATION) {
            return;
        }

        // When called off the event dispatch thread, the change is posted with invokeLater and
        // this call returns before it happens.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    setFullScreen(fullScreen);
                }
            });
            return;
        }

        JFrame frame = (JFrame)container;

        // Entering full screen happens only when not already in it. The frame state and panel size
        // are saved first for the way back.
        if (fullScreen && !this.fullScreen) {
            // save state
            savedLocation = frame.getLocation();
            savedSize = frame.getSize();
            savedExtendedState = frame.getExtendedState();
            savedPanelSize = panel.getSize();

            // change (order: frame > toolBar > statusBar)
            frame.dispose();
            frame.setUndecorated(true);
            frame.pack();

            // When full maximizing is not supported, the frame is placed at 0,0 and sized to the
            // screen instead.
            if (!GraphicsEnvironment.isHeadless()
                    && !Toolkit.getDefaultToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                frame.setLocation(0, 0);
                frame.setSize(screenSize.width, screenSize.height);
            } else {
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }

            // The tool bar and status bar are hidden, so the panel fills the screen.
            toolBar.setDisplayed(false);
            statusBar.setVisible(false);

            frame.setVisible(true);


            this.fullScreen = true;

            // On macOS, after maximizing, there is a 200 ms pause before the frame size
            // is read for the offsets.
            if (EngineSupport.getPlatformId() == EngineSupport.PLATFORM_MAC && frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {}
            }

            // keep offsetX and offsetY
            double screenOffsetX = panel.getOffsetX()
                    + (frame.getWidth() - savedPanelSize.width) / (2.0 * panel.getZoom());
            double screenOffsetY = panel.getOffsetY()
                    + (frame.getHeight() - savedPanelSize.height) / (2.0 * panel.getZoom());
            panel.setOffsets(Panel.roundOffset(screenOffsetX), Panel.roundOffset(screenOffsetY));
        } else if (!fullScreen && this.fullScreen) {
            // restore (order: frame > toolBar > statusBar)
            frame.dispose();
            frame.setUndecorated(false);
            frame.pack();
            frame.setLocation(savedLocation);
            frame.setSize(savedSize);
            frame.setExtendedState(savedExtendedState);
            frame.setVisible(true);
            toolBar.setDisplayed(true);
            statusBar.setVisible(true);

            this.fullScreen = false;

            toolBar.update(true);
            // Offsets are set to zero on the way back, rather than undoing the shift made on
            // entry.
            panel.setOffsets(0.0, 0.0);
        }
    }

    /**
     * Sets or resets the maximized state of the main window. Does not switch to full screen.
     */
    public final void setMaximized(boolean maximized) {
        // Both checks run on the calling thread before any move to the event dispatch thread.
        if (mode != MODE_APPLICATION) {
            return;
        }
        if (maximized == isMaximized()) {
            return;
        }

        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    setMaximized(maximized);
                }
            });
            return;
        }

        JFrame frame = (JFrame)container;

        if (maximized) {
            // Changes only the extended state, with no change to decoration or the bars.
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        } else {
            frame.setExtendedState(JFrame.NORMAL);
        }
    }

    /**
     * When set to true, a confirmation is requested upon closing the window.
     */
    public final void setConfirmWindowClose(boolean confirm) {
        confirmWindowClose = confirm;
    }

    /**
     * Maximized state of the main window.
     */
    public final boolean isMaximized() {
        // Requires both the horizontal and the vertical maximized bits, so a window maximized in
        // one direction only counts as not maximized.
        return (mode == MODE_APPLICATION && (((JFrame)container).getExtendedState()
                & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH);
    }

    // --------------------------------------------------------------------------------------------

    private static boolean sameReplicatedCollection(Presentable a, Presentable b) {
        // Both must be active objects that share the same non-null replicated collection. Two
        // objects without a collection do not count.
        if (a instanceof ActiveObject && b instanceof ActiveObject) {
            ActiveObject ao1 = (ActiveObject)a;
            ActiveObject ao2 = (ActiveObject)b;
            if (ao1.getReplicatedCollection() != null
                    && ao1.getReplicatedCollection() == ao2.getReplicatedCollection()) {
                return true;
            }
        }
        return false;
    }

    // --------------------------------------------------------------------------------------------

    final void openHomePage() {
        openWebSite(Messages.HOME_PAGE);
    }

    /**
     * Opens a given Web page with the standard Web browser.
     */
    public final void openWebSite(String webAddress) {
        // In applet mode the page opens through the applet context in a new browser window, and a
        // bad address is reported as an experiment error.
        if (mode == MODE_APPLET) {
            try {
                ((JApplet)container).getAppletContext().showDocument(new URL(webAddress), "_blank");
            } catch (MalformedURLException ex) {
                experiment.error(Messages.INVALID_URL + webAddress);
            }
        } else {
            try {
                // Outside applets, the system browser is used, and any failure is only printed to
                // System.err.
                BrowserLauncher.open(webAddress);
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
            }
        }
    }

    /**
     * Queues a view change to the model action queue.
     */
    final void setViewAsync(final double x, final double y, final int time) {
        // The view change is queued on the model action queue and runs later, not during this
        // call.
        experiment.mutexModelActionQueue.submit(new PresentationViewAction(this, x, y, time));
    }

    final void setBarsEnabled(final boolean enabled) {
        // Moves itself to the event dispatch thread, then passes the flag to both the tool bar and
        // the status bar updates.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public final void run() {
                    setBarsEnabled(enabled);
                }
            });
            return;
        }

        toolBar.update(enabled);
        statusBar.updateStatus(enabled);
    }

    // --------------------------------------------------------------------------------------------

    /**
     * @param e Any AWT/Swing event object that can be a parameter of a command.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only toggle buttons and check menu items give a selected state. Every other source gives
        // false.
        boolean state = false;
        if (source instanceof ToolBarToggleButton) {
            state = ((ToolBarToggleButton)source).isSelected();
        } else if (source instanceof CheckMenuItem) {
            state = ((CheckMenuItem)source).isSelected();
        }

        String command = e.getActionCommand();
        // Commands are matched by identity. A command string that is not one of these instances
        // falls through every branch and is ignored.
        if (command == importCommand) {
            if (((BitFlags)experiment.getEngine().getVMethods()).getSizeMask() == 0) {
                showErrorDialog(Messages.FEATURE_NOT_AVAILABLE, Messages.FEATURE_NOT_AVAILABLE_TITLE);
            } else {
                try {
                    ModelFileChooser dialog = new ModelFileChooser();
                    configureDialog(dialog);
                    dialog.setDialogTitle(Messages.OPEN_FILE_TITLE);
                    dialog.setSaveDialog(false);
                    ExtensionFileFilter filter = new ExtensionFileFilter(Messages.DATA_FILES,
                            new EncodedStrings(new long[]{-3990457969496310036L, 4112094255465351301L})
                                    .toString());
                    dialog.addFileFilter(filter);
                    dialog.setFileFilter(filter);
                    // Cancelling returns before the model is stopped, and before the switch,
                    // refresh and cursor reset that follow the try block.
                    if (dialog.showOpenDialog(getContainer()) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    File file = dialog.getSelectedFile();
                    if (dialog.getFileFilter() instanceof ExtensionFileFilter) {
                        file = ((ExtensionFileFilter)dialog.getFileFilter()).withExtension(file);
                    }
                    lastDirectory = file.getParent();
                    getContainer().setCursor(waitCursor);

                    // The model is stopped before the file is read. Any later error is shown, and
                    // the view still goes back to the experiment.
                    stopModel();

                    ProgressDialog.execute(getContainer(), Messages.READING_FILE, Messages.PRODUCT_NAME, false, -1L,
                            new PresentationImportTask(this, file));
                } catch (Exception ex) {
                    showErrorDialog(formatThrowable(ex), Messages.ERROR_TITLE);
                }
                // Runs after a successful import or after an error dialog, leaving the view on the
                // experiment and the cursor reset.
                changePresentable(experiment, true);
                refresh();
                getContainer().setCursor(defaultCursor);
            }
        } else if (command == exportCsvCommand) {
            if (((BitFlags)experiment.getEngine().getVMethods()).getSizeMask() == 0) {
                showErrorDialog(Messages.FEATURE_NOT_AVAILABLE, Messages.FEATURE_NOT_AVAILABLE_TITLE);
            } else {
                // Unlike import, exporting does not stop the model.
                try {
                    ModelFileChooser dialog = new ModelFileChooser();
                    configureDialog(dialog);
                    dialog.setSelectedFile(new File(dialog.getCurrentDirectory(), EngineSupport.toFileName(
                            getExperiment().getName()) + " - " + getDateFormat().format(new Date()) + ".csv"));
                    dialog.setDialogTitle(Messages.EXPORT_TITLE);
                    dialog.setSaveDialog(true);
                    ExtensionFileFilter filter = new ExtensionFileFilter(Messages.DATA_FILES, new EncodedStrings(
                            new long[]{161423993371181756L, 7062722433982830713L}).toString());
                    dialog.addFileFilter(filter);
                    dialog.setFileFilter(filter);
                    File file;
                    // Uses the same confirm-overwrite loop as saving a snapshot. Cancelling
                    // returns without exporting.
                    do {
                        if (dialog.showSaveDialog(getContainer()) != JFileChooser.APPROVE_OPTION) {
                            return;
                        }
                        file = dialog.getSelectedFile();
                        if (dialog.getFileFilter() instanceof ExtensionFileFilter) {
                            file = ((ExtensionFileFilter)dialog.getFileFilter()).withExtension(file);
                        }
                        if (file.exists() && JOptionPane.showConfirmDialog(getContainer(), Messages.FILE_EXISTS,
                                dialog.getDialogTitle(), JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                            file = null; // the user wants to specify another name
                        }
                    } while (file == null);
                    lastDirectory = file.getParent();
                    ProgressDialog.execute(getContainer(), Messages.EXPORTING, Messages.PRODUCT_NAME, false, -1L,
                            new PresentationExportTask(this, file));
                } catch (Exception ex) {
                    showErrorDialog(formatThrowable(ex), Messages.ERROR_TITLE);
                }
            }
        } else if (command == loadSnapshotCommand) {
            if (((BitFlags)experiment.getEngine().getVMethods()).getSizeMask() == 0) {
                showErrorDialog(Messages.FEATURE_NOT_AVAILABLE, Messages.FEATURE_NOT_AVAILABLE_TITLE);
            } else {
                File file = null;
                try {
                    ModelFileChooser dialog = new ModelFileChooser();
                    configureDialog(dialog);
                    dialog.setDialogTitle(Messages.LOAD_SNAPSHOT_TITLE);
                    dialog.setSaveDialog(false);
                    ExtensionFileFilter filter = new ExtensionFileFilter(Messages.SNAPSHOT_FILES, new EncodedStrings(
                            new long[]{-8750385364245846796L, 5133889899782531451L}).toString());
                    dialog.addFileFilter(filter);
                    dialog.setFileFilter(filter);
                    if (dialog.showOpenDialog(getContainer()) != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    file = dialog.getSelectedFile();
                    if (dialog.getFileFilter() instanceof ExtensionFileFilter) {
                        file = ((ExtensionFileFilter)dialog.getFileFilter()).withExtension(file);
                    }
                } catch (Throwable ex) {
                    // Any failure while choosing the file is reported and shown, and no snapshot
                    // is loaded.
                    EngineSupport.handleError(ex);
                    showErrorDialog(formatThrowable(ex), Messages.ERROR_TITLE);
                    ex.printStackTrace();
                    return;
                }
                lastDirectory = file.getParent();
                try {
                    // The file length is passed for the reader's progress.
                    restoreSnapshot(new FileInputStream(file), file.length());
                } catch (Exception ex) {
                    String message = String.format(Messages.SNAPSHOT_LOAD_ERROR, formatThrowable(ex));
                    // A FileNotFoundException gets only the formatted message. Other failures also
                    // get a hint.
                    if (!(ex instanceof FileNotFoundException)) {
                        message += Messages.SNAPSHOT_LOAD_ERROR_HINT;
                    }
                    showErrorDialog(message, Messages.ERROR_TITLE);
                }
            }
        } else if (command == saveModelCommand) {
            saveModelInteractive();
        } else if (command == runCommand) {
            runModel();
        } else if (command == stepCommand) {
            // Step, pause and stop are queued on the model execution queue, while run is handled
            // at once on the current thread.
            experiment.modelExecutionCommandQueue.submit(new Runnable() {
                @Override
                public final void run() {
                    stepModel();
                }
            });
        } else if (command == pauseCommand) {
            experiment.modelExecutionCommandQueue.submit(new Runnable() {
                @Override
                public final void run() {
                    pauseModel();
                }
            });
        } else if (command == stopCommand) {
            experiment.modelExecutionCommandQueue.submit(new Runnable() {
                @Override
                public final void run() {
                    stopModel();
                }
            });
        } else if (command == realTimeScale1Command) {
            setRealTimeMode(true);
            resetRealTimeScale();
        } else if (command == slowDownCommand) {
            changeRealTimeScale(false);
        } else if (command == speedUpCommand) {
            changeRealTimeScale(true);
        } else if (command == virtualTimeCommand) {
            // Selected means virtual time, so real-time mode is the inverse of the state.
            setRealTimeMode(!state);
        } else if (command == refreshCommand) {
            refresh();
        } else if (command == adaptiveFrameCommand) {
            // In application mode with adaptive frame rate restricted, the tool bar is updated
            // after the message so the toggle shows the unchanged setting.
            if (mode == MODE_APPLICATION && EngineSupport.isAdaptiveFrameRateRestricted()) {
                JOptionPane.showMessageDialog(container, Messages.ADAPTIVE_FRAME_RATE_UNSUPPORTED,
                        Messages.PRODUCT_NAME, JOptionPane.INFORMATION_MESSAGE);
                toolBar.update(true);
            } else {
                setFrameManagementAdaptive(state);
            }
        } else if (command == framesRareCommand) {
            // The same command means a balance step in adaptive mode and a frame rate step
            // otherwise.
            if (panel.isFrameManagementAdaptive()) {
                changeFrameManagementBalance(true);
            } else {
                changeFrameRate(false);
            }
        } else if (command == framesFrequentCommand) {
            if (panel.isFrameManagementAdaptive()) {
                changeFrameManagementBalance(false);
            } else {
                changeFrameRate(true);
            }
        } else if (command == antiAliasingCommand) {
            setAntiAliasing(state);
        } else if (command == enhancedAnimationCommand) {
            setEnhancedAnimation(state);
        } else if (command == zoomOutCommand) {
            zoomBy(1, false);
        } else if (command == zoomInCommand) {
            zoomBy(1, true);
        } else if (command == homeCommand) {
            goHome();
        } else if (command == showAreaCommand) {
            toolBar.showAreaMenu();
        } else if (command == fullScreenCommand) {
            setFullScreen(state);
        } else if (command == levelTopCommand) {
            setPresentable(experiment);
        } else if (command == levelRootCommand) {
            setPresentable(experiment.getEngine().getRoot());
        } else if (command == levelUpCommand) {
            // Going up from an object without an owner, or from the experiment, shows the experiment.
            Presentable presentable = panel.getPresentable();
            // Only an active object can have an owner. Any other presentable leads to the
            // experiment.
            ActiveObject activeObject = (presentable instanceof ActiveObject) ? ((ActiveObject)presentable).getOwner() : null;
            setPresentable((activeObject == null) ? experiment : activeObject);
        } else if (command == customizeToolBarCommand) {
            toolBar.customize();
        } else if (command == customizeStatusBarCommand) {
            statusBar.showContextMenu();
        } else if (command == logoCommand) {
            openHomePage();
        } else if (command == gcCommand) {
            // Only requests a collection. Nothing else changes.
            System.gc();
        } else if (command == disableShadersCommand) {
            panel.disableShaders();
        }
    }


    /**
     * Tool bar button that ignores the hide and show calls; for the internal use only.
     */
    final class FixedButton extends ToolBarButton {

        // for serialization
        private static final long serialVersionUID = -1842157059154167088L;

        /**
         * Besides the setVisible no-op it inherits, it ignores the older Component show and hide
         * methods. Component.setVisible calls show(boolean), so setVisibleDirect has no effect on
         * this button either.
         */
        public FixedButton(ImageIcon icon, String actionCommand, String tip) {
            super(icon, actionCommand, tip);
        }

        @Override
        public final void hide() {}

        @Override
        public final void show(final boolean writeStatus) {}

        @Override
        public final void show() {}
    }


    /**
     * Customized toolbar button used for the navigation commands.
     */
    class ToolBarButton extends JButton {

        // for serialization
        private static final long serialVersionUID = 4333162980551090461L;

        /**
         * Calls the superclass setters directly because the overrides below ignore them.
         * Presentation is added as listener only when a command is given, and PopupMenuButton
         * passes null and adds its own listener.
         */
        ToolBarButton(ImageIcon icon, String actionCommand, String tip) {
            super.setIcon(icon);
            super.setMargin(buttonMargin);
            if (actionCommand != null) {
                super.setActionCommand(actionCommand);
                super.addActionListener(Presentation.this);
            }
            super.setToolTipText(tip);
        }

        @Override
        public void setVisible(boolean visible) {
            // Public setters are no-ops, so only the Direct variants in this class can change
            // visibility, enabled state, icon, tooltip, command, listeners or margin.
            return;
        }

        void setVisibleDirect(boolean visible) {
            // setVisibleDirect is the only way to change visibility. PopupMenuButton overrides it
            // to also hide its menu.
            super.setVisible(visible);
        }

        @Override
        public void setEnabled(boolean enabled) {
            return;
        }

        void setEnabledDirect(boolean enabled) {
            super.setEnabled(enabled);
        }

        @Override
        public void setIcon(Icon defaultIcon) {
            return;
        }

        final void setIconDirect(Icon defaultIcon) {
            super.setIcon(defaultIcon);
        }

        @Override
        public void setDisabledIcon(Icon disabledIcon) {
            // The disabled icon, text and label cannot be changed at all, because there are no
            // Direct variants for them.
            return;
        }

        @Override
        public void setText(String text) {
            return;
        }

        @Override
        public void setLabel(String label) {
            return;
        }

        @Override
        public void setToolTipText(String text) {
            return;
        }

        final void setToolTipDirect(String text) {
            super.setToolTipText(text);
        }

        @Override
        public void setActionCommand(String actionCommand) {
            return;
        }

        final void setActionCommandDirect(String actionCommand) {
            super.setActionCommand(actionCommand);
        }

        @Override
        public void addActionListener(ActionListener listener) {
            return;
        }

        /**
         * Only way to add an action listener after construction. PopupMenuButton uses it to
         * receive its own clicks.
         */
        public final void addListenerDirect(ActionListener listener) {
            super.addActionListener(listener);
        }

        @Override
        public void setModel(ButtonModel model) {
            // Only the first model is accepted, which is the one set while the button is being
            // built. Later replacements are ignored, so the change listeners on that model stay
            // attached.
            if (super.model == null) {
                super.setModel(model);
            }
        }

        @Override
        public void setAction(Action a) {
            return;
        }

        @Override
        public void setMargin(Insets margin) {
            return;
        }

        final void setMarginDirect(Insets margin) {
            super.setMargin(margin);
        }
    }


    /**
     * Simple command menu item.
     */
    final class ActionMenuItem extends JMenuItem {

        // for serialization
        private static final long serialVersionUID = 5003051668694833607L;

        /**
         * Presentation handles the action. The given command must be one of the constant instances
         * for actionPerformed to match it.
         */
        ActionMenuItem(String caption, Icon icon, String actionCommand) {
            super(caption, icon);
            addActionListener(Presentation.this);
            setActionCommand(actionCommand);
        }
    }


    /**
     * Customized check box menu items.
     */
    final class CheckMenuItem extends JCheckBoxMenuItem {

        // for serialization
        private static final long serialVersionUID = -3993520023190423164L;

        /**
         * Its selected state is read by actionPerformed and passed to toggle commands as the
         * state.
         */
        CheckMenuItem(String caption, Icon icon, String actionCommand) {
            super(caption, icon);
            addActionListener(Presentation.this);
            setActionCommand(actionCommand);
        }
    }


    /**
     * Customized tool bar buttons with drop pop-up menu.
     * 
     * @see #createPopupMenu()
     */
    abstract class PopupMenuButton extends ToolBarButton implements ActionListener, ComponentListener,
            PropertyChangeListener, ChangeListener, PopupMenuListener {

        // for serialization
        private static final long serialVersionUID = 173963333308541722L;

        /**
         * The main tool bar button that this arrow button is paired with. Its enabled state,
         * visibility and rollover are mirrored here.
         */
        private final JButton button;

        /**
         * The menu currently shown, or null. It is cleared when that same menu hides or is
         * cancelled.
         */
        private JPopupMenu popupMenu = null;

        /**
         * Uses the arrow icon with a null command, so ToolBarButton does not register
         * Presentation. The left and right margins are set to zero.
         */
        public PopupMenuButton(ToolBarButton button, String tip) {
            super(icons.arrowIcon, null, tip);
            Insets margin = getMargin();
            margin.left = 0;
            margin.right = 0;
            setMarginDirect(margin);

            this.button = button;
            // Both button models report changes here, which keeps their rollover and selection in
            // step.
            button.getModel().addChangeListener(this);

            // Not focusable, so keyboard focus stays with the main button.
            setFocusable(false); // only button responds to events
            getModel().addChangeListener(this);
            addListenerDirect(this);
            button.addPropertyChangeListener("enabled", this);
            button.addComponentListener(this);
        }

        /**
         * Called on every click, so a new menu is built each time it opens.
         */
        protected abstract JPopupMenu createPopupMenu();

        public final boolean hasPopupMenu() {
            return (popupMenu != null);
        }

        public final void hidePopupMenu() {
            if (popupMenu != null) {
                popupMenu.setVisible(false);
            }
        }

        /**
         * Hiding the arrow also hides any open menu.
         */
        @Override
        final void setVisibleDirect(boolean visible) {
            super.setVisibleDirect(visible);
            if (!visible) {
                hidePopupMenu();
            }
        }

        /**
         * Disabling the arrow also closes any open menu.
         */
        @Override
        final void setEnabledDirect(boolean enabled) {
            super.setEnabledDirect(enabled);
            if (!enabled) {
                hidePopupMenu();
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // Keeps the arrow enabled exactly when the main button is enabled.
            setEnabledDirect(button.isEnabled());
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // While a menu is open, the main button's rollover is kept on. Otherwise the arrow
            // copies its rollover and looks selected while the main button is armed and pressed.
            if (e.getSource() == button.getModel()) {
                if (hasPopupMenu() && !button.getModel().isRollover()) {
                    button.getModel().setRollover(true);
                } else {
                    getModel().setRollover(button.getModel().isRollover());
                    setSelected(button.getModel().isArmed() && button.getModel().isPressed());
                }
            } else {
                // While a menu is open, the arrow stays selected. Otherwise the main button copies
                // the arrow's rollover.
                if (hasPopupMenu() && !getModel().isSelected()) {
                    getModel().setSelected(true);
                } else {
                    button.getModel().setRollover(getModel().isRollover());
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Any menu already open is hidden before a new one is built.
            if (popupMenu != null) {
                hidePopupMenu();
            }

            popupMenu = createPopupMenu();
            popupMenu.addPopupMenuListener(this);
            // The new menu opens directly below the main button, at its left edge.
            popupMenu.show(button, 0, button.getHeight());
        }

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            // The main button shows rollover and the arrow shows selected while the menu is
            // visible.
            button.getModel().setRollover(true);
            getModel().setSelected(true);
        }

        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            JPopupMenu popupMenu = (JPopupMenu)e.getSource();
            // The reference is cleared only for the current menu, so an event from an older menu
            // cannot clear a newer one.
            if (this.popupMenu == popupMenu) {
                this.popupMenu = null;
            }

            button.getModel().setRollover(false);
            getModel().setSelected(false);

            // The listener is removed from each menu as it hides, so old menus keep no link to
            // this button.
            popupMenu.removePopupMenuListener(this);
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e) {
            JPopupMenu popupMenu = (JPopupMenu)e.getSource();
            // Only clears the reference. The rollover and selection are reset in
            // popupMenuWillBecomeInvisible.
            if (this.popupMenu == popupMenu) {
                this.popupMenu = null;
            }
        }

        @Override
        public void componentResized(ComponentEvent e) {}

        @Override
        public void componentMoved(ComponentEvent e) {}

        @Override
        public void componentShown(ComponentEvent e) {
            // Showing or hiding the main button shows or hides the arrow with it.
            setVisibleDirect(button.isVisible());
        }

        @Override
        public void componentHidden(ComponentEvent e) {
            setVisibleDirect(button.isVisible());
        }
    }


    /**
     * Customized toggle (check state) button used for other toggle commands.
     */
    final class ToolBarToggleButton extends JToggleButton {

        // for serialization
        private static final long serialVersionUID = -4366197616639733732L;

        /**
         * Always registers Presentation and sets the command through the superclass, because the
         * public overrides below ignore those calls.
         */
        ToolBarToggleButton(ImageIcon icon, String actionCommand, String tip) {
            super.setIcon(icon);
            super.setMargin(buttonMargin);
            super.setActionCommand(actionCommand);
            super.addActionListener(Presentation.this);
            super.setToolTipText(tip);
        }

        @Override
        public final void setVisible(boolean visible) {}

        /**
         * Visibility and the enabled state can only be changed through these Direct methods. Icon,
         * text, tooltip, command, listeners and margin cannot be changed after construction.
         */
        final void setVisibleDirect(boolean visible) {
            super.setVisible(visible);
        }

        @Override
        public final void setEnabled(boolean enabled) {}

        final void setEnabledDirect(boolean enabled) {
            super.setEnabled(enabled);
        }

        @Override
        public final void setIcon(Icon defaultIcon) {}

        @Override
        public final void setText(String text) {}

        @Override
        public final void setLabel(String label) {}

        @Override
        public final void setToolTipText(String text) {}

        @Override
        public final void setActionCommand(String actionCommand) {}

        @Override
        public final void addActionListener(ActionListener listener) {}

        @Override
        public final void setModel(ButtonModel model) {
            // Only the first model is kept, as in ToolBarButton, so the selected state read by
            // actionPerformed always comes from that model.
            if (super.model == null) {
                super.setModel(model);
            }
        }

        @Override
        public final void setAction(Action a) {}

        @Override
        public final void setMargin(Insets margin) {}
    }
}
