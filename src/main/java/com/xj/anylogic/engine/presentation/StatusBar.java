/*
 * Builds a toolbar-style status strip for a running experiment and keeps its labels current. The
 * constructor creates every label, progress bar and separator, lays them out in one row and hides
 * some sections; setSectionVisible and the popup menu toggle whole sections afterwards. While the
 * bar is on screen outside application mode, a java.util.Timer runs StatsUpdater with a 1000 ms
 * delay between runs, which samples step, frame and memory counters into volatile fields and calls
 * updateStatus(true). updateStatus always moves work onto the Swing event thread, where
 * updateLabels reads experiment and engine state into the labels and then notifies registered
 * ChangeListeners.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.ExperimentParamVariation;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.DisabledIcon;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.presentation.Presentation.ToolBarButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * While a simulation model is running, shows information about the execution progress and allows certain commands to be invoked.
 */
public class StatusBar extends JToolBar {

	private static final long serialVersionUID = -4689287268317406544L;
	
	/** Internal identifier, always 0.
	 * 
	 */
	public static final int STATUS = 0;
	/** Internal identifier, always 1.
	 * 
	 */
	public static final int TIME = 1;
	/** Internal identifier, always 2.
	 * 
	 */
	public static final int STEP = 2;
	/** Internal identifier, always 3.
	 * 
	 */
	public static final int EXPERIMENT = 3;
	/** Internal identifier, always 4.
	 * 
	 */
	public static final int SIMULATION = 4;
	/** Internal identifier, always 5.
	 * 
	 */
	public static final int DATE = 5;
	/** Internal identifier, always 6.
	 * 
	 */
	public static final int EPS = 6;
	/** Internal identifier, always 7.
	 * 
	 */
	public static final int FPS = 7;
	/** Internal identifier, always 8.
	 * 
	 */
	public static final int MEMORY = 8;
	/** Internal identifier, always 9.
	 * 
	 */
	public static final int SECONDS = 9;

	/**
	 * Source of the experiment, engine, panel frame counter and icons that every refresh reads;
	 * fixed at construction.
	 */
	private final Presentation presentation;
	/**
	 * Time of the last label refresh, compared in updateStatus to drop non-executed refresh
	 * requests that arrive within 200 ms of the previous one.
	 */
	private volatile long lastRefreshMillis = 0L;
	/**
	 * Non-null only between startTimer and stopTimer; both are synchronized and startTimer returns
	 * early when a timer exists, so at most one timer runs at a time.
	 */
	private Timer timer;
	/**
	 * Rates and memory figures are written by StatsUpdater on the timer thread and read by
	 * updateStatus on the event thread, hence volatile; the two rates stay 0 until the second
	 * sample, the memory fields until the first.
	 */
	private volatile double eventsPerSecond;
	private volatile double framesPerSecond;
	private volatile long usedMemory;
	private volatile long maxMemory;

	/**
	 * Components of the bar, grouped into sections of caption, values and separator that
	 * setSectionVisible shows or hides together; all are created in the constructor, so no section
	 * may be toggled before it finishes.
	 */
	private BoldLabel statusLabel;
	private ValueLabel runCount;
	private IconLabel status;
	private ValueLabel statusLabelText;
	private Separator statusSeparator;
	private BoldLabel timeLabel;
	private ValueLabel time;
	private IconLabel realTimeMode;
	private Separator timeSeparator;
	private BoldLabel stepLabel;
	private ValueLabel step;
	private IconLabel experiment;
	private IconLabel simulation;
	private Separator stepSeparator;
	private BoldLabel experimentLabel;
	private ProgressBar experimentProgressBar;
	private ValueLabel experimentText;
	private Separator experimentSeparator;
	private BoldLabel simulationLabel;
	/**
	 * Either a single ProgressBar or, for experiments with more than one parallel evaluator, a
	 * ProgressPanel; updateLabels and the timer methods check the runtime type before using it.
	 */
	private JComponent simulationProgress;
	private ValueLabel simulationText;
	private Separator simulationSeparator;
	private BoldLabel dateLabel;
	private ValueLabel date;
	private Separator dateSeparator;
	private ToolBarButton customizeButton;
	private Separator epsSeparator;
	private BoldLabel epsLabel;
	private ValueLabel epsValue;
	private Separator fpsSeparator;
	private BoldLabel fpsLabel;
	private ValueLabel fpsValue;
	private Separator memorySeparator;
	private BoldLabel memoryLabel;
	private ProgressBar memoryProgressBar;
	private ToolBarButton gcButton;
	private Separator secondsSeparator;
	private ValueLabel secondsValue;
	/**
	 * Created during field initialization, before the constructor body runs; at that point it only
	 * stores the outer reference, and it reads the labels only later when shown.
	 */
	private ContextMenu contextMenu = new ContextMenu();

	/**
	 * English symbols keep the decimal separator a dot whatever the default locale is.
	 * DecimalFormat is not thread-safe; the two private formats are used only on the event thread
	 * inside updateStatus.
	 */
	private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.ENGLISH);
	/**
	 * Package-visible and shared; updateLabels uses it for the model time label.
	 */
	final static DecimalFormat timeFormat = new DecimalFormat(Messages.statusBarTimeFormatPattern, SYMBOLS);
	private static final DecimalFormat FPS_FORMAT = new DecimalFormat(Messages.statusBarFpsFormatPattern, SYMBOLS);
	private static final DecimalFormat SECONDS_FORMAT = new DecimalFormat(Messages.statusBarSecondsFormatPattern, SYMBOLS);
	
	/** Sets the visibility of the section made up of a label and its value or values.
	 * 
	 * Note that <tt>TIME</tt>, <tt>STEP</tt>, <tt>EXPERIMENT</tt>, <tt>DATE</tt>, <tt>EPS</tt> and <tt>FPS</tt>
	 * are hidden by default.
	 * 
	 * @param section <tt>STATUS</tt>, <tt>TIME</tt>, <tt>STEP</tt>, <tt>EXPERIMENT</tt>, <tt>SIMULATION</tt>, 
	 * <tt>DATE</tt>, <tt>EPS</tt>, <tt>FPS</tt>, <tt>MEMORY</tt> or <tt>SECONDS</tt>.
	 * @param visible true / false to show / hide the section.
	 */
	public void setSectionVisible(int section, boolean visible) {
		// Each case toggles all components of one section, including its separator; an unknown
		// section number reaches the empty default and changes nothing. Left-hand sections carry
		// their separator after the values, while EPS, FPS, MEMORY and SECONDS carry it before the
		// label, matching the constructor's add order.
		switch (section) {
		case STATUS: {
			statusLabel.setVisible(visible);
			runCount.setVisible(visible);
			status.setVisible(visible);
			statusLabelText.setVisible(visible);
			statusSeparator.setVisible(visible);
			break;
		}
		case TIME: {
			timeLabel.setVisible(visible);
			time.setVisible(visible);
			timeSeparator.setVisible(visible);
			break;
		}
		case STEP: {
			stepLabel.setVisible(visible);
			step.setVisible(visible);
			// Showing STEP also shows both model type icons; the next updateStatus(true) hides
			// whichever one the model type does not select.
			simulation.setVisible(visible);
			experiment.setVisible(visible);
			stepSeparator.setVisible(visible);
			break;
		}
		case EXPERIMENT: {
			experimentLabel.setVisible(visible);
			experimentProgressBar.setVisible(visible);
			experimentText.setVisible(visible);
			experimentSeparator.setVisible(visible);
			break;
		}
		case SIMULATION: {
			simulationLabel.setVisible(visible);
			simulationProgress.setVisible(visible);
			simulationText.setVisible(visible);
			simulationSeparator.setVisible(visible);
			break;
		}
		case DATE: {
			dateLabel.setVisible(visible);
			date.setVisible(visible);
			dateSeparator.setVisible(visible);
			break;
		}
		case EPS: {
			epsSeparator.setVisible(visible);
			epsLabel.setVisible(visible);
			epsValue.setVisible(visible);
			break;
		}
		case FPS: {
			fpsSeparator.setVisible(visible);
			fpsLabel.setVisible(visible);
			fpsValue.setVisible(visible);
			break;
		}
		case MEMORY: {
			memorySeparator.setVisible(visible);
			memoryLabel.setVisible(visible);
			memoryProgressBar.setVisible(visible);
			// The GC button is a ToolBarButton and is toggled through its setVisibleDirect rather
			// than setVisible.
			gcButton.setVisibleDirect(visible);
			break;
		}
		// SECONDS has no bold caption, so the context menu reads secondsValue to reflect this
		// section's state.
		case SECONDS: {
			secondsSeparator.setVisible(visible);
			secondsValue.setVisible(visible);
			break;
		}
		default: {
		}
		}
	}

	/**
	 * Synchronized with stopTimer; a call while a timer already exists returns without creating
	 * another one.
	 */
	final synchronized void startTimer() {
		if (timer != null) {
			return;
		}
		timer = new Timer(Messages.statusBarTimerName);
		// The first sample is taken 100 ms after start, then one 1000 ms after the previous one.
		// Fixed-delay scheduling runs no missed ticks in a burst after a delay.
		timer.schedule(new StatsUpdater(), 100L, 1000L);
		// A ProgressPanel is handed the same timer; a plain ProgressBar gets nothing.
		if (simulationProgress instanceof ProgressPanel) {
			((ProgressPanel)simulationProgress).setTimer(timer);
		}
	}

	final synchronized void stopTimer() {
		if (timer == null) {
			return;
		}
		// A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and the
		// next startTimer builds a fresh one.
		timer.cancel();
		timer = null;
		if (simulationProgress instanceof ProgressPanel) {
			((ProgressPanel)simulationProgress).setTimer(null);
		}
	}

	/**
	 * Samples counters once per timer tick and turns the difference from the previous tick into
	 * per-second rates. Runs on the timer's own thread, so it only writes the volatile fields and
	 * leaves all Swing work to updateStatus.
	 */
	private final class StatsUpdater extends TimerTask {

		StatusBar statusBar = StatusBar.this;
		/**
		 * 0 marks that no sample has been taken yet; the first run only records baselines and
		 * leaves the rates untouched.
		 */
		private long lastTime = 0L;
		private long lastSteps;
		private long lastPanelValue;
		
		@Override
		public final void run() {
			// measure statistics
			long time = System.currentTimeMillis();
			long steps = statusBar.presentation.getExperiment().getStep();
			long panelValue = statusBar.presentation.getPanel().getFrameCount();
			// Example: steps 5000 then 7000 with dt 1000 ms give 1000.0 * 2000 / 1000 = 2000
			// events per second. The max with 0 turns a drop in the step count into 0 instead of a
			// negative rate; the frame rate has no such clamp.
			if (lastTime != 0) {
				// already measured - process measurements
				long dt = time - lastTime;
				statusBar.eventsPerSecond = Math.max(0, 1000.0 * (steps - lastSteps) / dt);
				statusBar.framesPerSecond = 1000.0 * (panelValue - lastPanelValue) / dt;
			}
			lastTime = time;
			lastSteps = steps;
			lastPanelValue = panelValue;
			// Used memory is the heap currently taken, total minus free, measured against the
			// maximum heap the runtime may grow to.
			statusBar.usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			statusBar.maxMemory = Runtime.getRuntime().maxMemory();
			// Passing true makes updateStatus refresh the rate, memory, run-count and seconds
			// labels in addition to the state labels, and bypasses the 200 ms throttle.
			statusBar.updateStatus(true);
		}
	}

	/**
	 * Entry point for every refresh. A call from any other thread is re-posted to the event
	 * dispatch thread with the same argument, so all Swing access below happens there.
	 */
	final void updateStatus(final boolean executed) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public final void run() {
					updateStatus(executed);
				}
			});
			return;
		}
		long time = System.currentTimeMillis();
		// Without executed, only updateLabels runs, at most once per window: calls 100 ms apart
		// refresh at 0, 300 and 600 ms, since a gap of exactly 200 fails the strict comparison.
		if (!executed) {
			// refresh labels at most once per 200 ms
			if (time - lastRefreshMillis > 200) {
				updateLabels();
				lastRefreshMillis = time;
			}
			return;
		}
		// A timed refresh restarts the window too, so a non-executed call right after it is
		// skipped.
		lastRefreshMillis = time;
		updateLabels();
		Experiment experiment = presentation.getExperiment();
		Engine engine = experiment.getEngine();

		// run count
		runCount.setText(Utilities.format(experiment.getRunCount()));
		// model type icons
		boolean hasModel = engine.getRoot() != null;
		// Types 1 and 3 show the experiment icon, types 2 and 3 the simulation icon; both stay
		// hidden without a root model or while the STEP section is hidden.
		int type = engine.getModelType();
		this.experiment.setVisible(hasModel && this.stepLabel.isVisible() && (type == 1 || type == 3));
		this.simulation.setVisible(hasModel && this.stepLabel.isVisible() && (type == 2 || type == 3));
		// Rates are rounded for display: 1999.6 events per second is passed to the formatter as
		// 2000.
		this.epsValue.setText(Utilities.format((int)Math.round(this.eventsPerSecond)));
		this.fpsValue.setText(FPS_FORMAT.format(this.framesPerSecond));
		// The bar turns red once used memory exceeds 70 percent of the maximum. Example: 800 MB
		// used of 1024 MB gives (int) 78.125 = 78 percent and red; 512 MB gives 50 and slate gray.
		this.memoryProgressBar.setForeground((this.usedMemory > 0.7 * this.maxMemory) ? UtilitiesColor.RED : UtilitiesColor.SLATE_GRAY);
		int percentMem = (int)(100 * (double)this.usedMemory / this.maxMemory);
		this.memoryProgressBar.setValue(percentMem);
		// Megabyte figures come from long integer division, so they are truncated before
		// Math.round sees them: 1.9 MB shows as 1.
		int usedMBs = Math.round(this.usedMemory / (1024L * 1024L));
		int maxMBs = Math.round(this.maxMemory / (1024L * 1024L));
		this.memoryProgressBar.setString(String.format(Messages.statusBarMemoryUsageFormat, Utilities.format(usedMBs), Utilities.format(maxMBs)));
		this.secondsValue.setText(SECONDS_FORMAT.format(experiment.getRunTimeSeconds()));
	}

	/**
	 * Maps the experiment state to the status icon and text, then fills the time, step, progress
	 * and date labels; a state not listed keeps the previous icon and text. Runs only on the event
	 * thread from updateStatus.
	 */
	private void updateLabels() {
		Experiment experiment = presentation.getExperiment();
		switch (experiment.getState()) {
		case Experiment.IDLE: {
			this.status.setIcon(presentation.icons.stoppedIcon);
			this.statusLabelText.setText(Messages.statusBarStoppedText);
			break;
		}
		case Experiment.PAUSED: {
			this.status.setIcon(presentation.icons.pausedIcon);
			this.statusLabelText.setText(Messages.statusBarPausedText);
			break;
		}
		case Experiment.RUNNING: {
			this.status.setIcon(presentation.icons.runningIcon);
			this.statusLabelText.setText(Messages.statusBarRunningText);
			break;
		}
		case Experiment.FINISHED: {
			this.status.setIcon(presentation.icons.stoppingRunIcon);
			this.statusLabelText.setText(Messages.statusBarStoppingRunText);
			break;
		}
		case Experiment.ERROR: {
			this.status.setIcon(presentation.icons.stoppingExperimentIcon);
			this.statusLabelText.setText(Messages.statusBarStoppingExperimentText);
			break;
		}
		case Experiment.PLEASE_WAIT: {
			this.status.setIcon(presentation.icons.initializingIcon);
			this.statusLabelText.setText(Messages.statusBarInitializingText);
			break;
		}
		default: {
		}
		}
		// time
		Engine engine = experiment.getEngine();
		// Without a root model the time, step and date labels show a dash instead of engine
		// values.
		boolean hasModel = experiment.getEngine().getRoot() != null;
		double time = engine.time();
		this.time.setText(hasModel ? timeFormat.format(time) : "-");
		// The real-time icon appears only with the TIME section shown, a model present and
		// real-time mode on; it is enabled, so drawn with its normal rather than its disabled
		// icon, only while real time is not being maintained.
		this.realTimeMode.setVisible(this.timeLabel.isVisible() && hasModel && engine.getRealTimeMode());
		if (this.realTimeMode.isVisible()) {
			// An exception from these engine queries leaves the icon's enabled state as it was.
			try {
				this.realTimeMode.setEnabled(this.timeLabel.isVisible() && engine.getRealTimeMode() && !engine.isRealTimeMaintained());
			} catch (Exception e) {
			}
		}
		// steps
		this.step.setText(hasModel ? Utilities.format(engine.getStep()) + " [" + Utilities.format(engine.getEventCount()) + "]" : "-");
		// experiment progress
		double progress = experiment.getProgress();
		// A negative progress means the experiment reports none: the bar is hidden and the
		// fallback text takes its place, but only if the EXPERIMENT section itself is shown.
		if (progress < 0) {
			// no progress data
			this.experimentProgressBar.setVisible(false);
			this.experimentText.setVisible(this.experimentLabel.isVisible());
		} else {
			// progress data available
			this.experimentProgressBar.setVisible(this.experimentLabel.isVisible());
			// Example: progress 0.456 rounds to 46 and the bar reads "46%".
			int percent = (int)Math.round(progress * 100);
			this.experimentProgressBar.setValue(percent);
			this.experimentProgressBar.setString(percent + "%");
			this.experimentText.setVisible(false);
		}
		// simulation / progress
		double[] progresses;
		// Optimization and parameter variation experiments report one progress value per run
		// through getSimulationProgress_xjal; any other experiment yields a one-element array from
		// the engine.
		if (experiment instanceof ExperimentOptimization) {
			progresses = ((ExperimentOptimization)experiment).getSimulationProgress_xjal(null);   
		} else if (experiment instanceof ExperimentParamVariation) {
	        progresses = ((ExperimentParamVariation)experiment).getSimulationProgress_xjal(null);
		} else {
			progresses = new double[] {engine.getProgress()};
		}
		boolean noProgress = true;
		// One non-negative entry is enough to count as progress data; an empty array counts as
		// none.
		for (double runProgress: progresses) {
			if (runProgress >= 0) {
				noProgress = false;
				break;
			}
		}
		if (noProgress) {
			// no progress data
			this.simulationProgress.setVisible(false);
			this.simulationText.setVisible(this.simulationLabel.isVisible());
		} else {
			// progress data available
			this.simulationProgress.setVisible(this.simulationLabel.isVisible());
			// The single bar shows the first entry rounded to a percent; a ProgressPanel receives
			// the whole array.
			if (this.simulationProgress instanceof ProgressBar) {
				ProgressBar pb = (ProgressBar)this.simulationProgress;
				int percent = (int)Math.round(progresses[0] * 100);
				pb.setValue(percent);
				pb.setString(percent + "%");
			} else {
				((ProgressPanel)this.simulationProgress).setProgresses(progresses);
			}
			this.simulationText.setVisible(false);
		}
		// date
		this.date.setText(hasModel ? Utilities.format(engine.date()) : "-");
		
		// Listeners hear about every label refresh, timed or throttled, after all labels are set.
		this.notifyChangeListeners();
	}

	/**
	 * Opens the popup upward: its y is the button's top minus the menu's preferred height, so the
	 * menu's bottom edge meets the button's top.
	 */
	final void showContextMenu() {
		contextMenu.show(this, customizeButton.getX(), customizeButton.getY() - contextMenu.getPreferredSize().height);
	}
	
	/**
	 * In MODE_APPLICATION no stats timer is started, so EPS, FPS and memory are not sampled.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		// Each time the bar gains a native peer outside application mode the timer is started;
		// startTimer ignores a repeat call.
		if (this.presentation.getMode() == Presentation.MODE_APPLICATION) {
			return;
		}
		startTimer();
	}

	@Override
	public void removeNotify() {
		// The finally block runs super.removeNotify on every path, including the early return in
		// application mode and an exception from stopTimer.
		try {
			if (this.presentation.getMode() == Presentation.MODE_APPLICATION) {
				return;
			}
			stopTimer();
		} finally {
			super.removeNotify();
		}
	}

	/**
	 * Bold left-aligned caption with 4 px of right padding, placed at the head of a section.
	 */
	final static class BoldLabel extends JLabel {
		private static final long serialVersionUID = 5732287288301324780L;

		BoldLabel(final String text) {
			setBorder(new EmptyBorder(0, 0, 0, 4));
			setFont(getFont().deriveFont(Font.BOLD));
			setText(text);
			setHorizontalAlignment(JLabel.LEFT);
		} 
	}
	
	/**
	 * Right-aligned value text with 2 px padding on each side; text may be null until the first
	 * refresh fills it.
	 */
	final static class ValueLabel extends JLabel {
		private static final long serialVersionUID = 7519619522599449976L;

		ValueLabel(final String text, final String toolTipText) {
			setBorder(new EmptyBorder(0, 2, 0, 2));
			setHorizontalAlignment(JLabel.RIGHT);
			setText(text);
			setToolTipText(toolTipText);
		}
	}
	
	/**
	 * Icon-only label with 1 px side padding, used for the status, real-time and model type icons.
	 */
	private final static class IconLabel extends JLabel {
		private static final long serialVersionUID = -1692452128819597098L;

		IconLabel(final ImageIcon icon, final String toolTipText) {
			setIcon(icon);
			setBorder(new EmptyBorder(0, 1, 0, 1));
			setToolTipText(toolTipText);
		}
	}
	
	/**
	 * Popup with one check item per section; show syncs the checks with current visibility and
	 * actionPerformed maps a toggled item back to setSectionVisible.
	 */
	private final class ContextMenu extends JPopupMenu implements ActionListener {
		
		private static final long serialVersionUID = -8062226304175127918L;
		private StatusBar statusBar;

		private final class MenuItem extends JCheckBoxMenuItem {
			
			private static final long serialVersionUID = 2739269860764275266L;
			private ContextMenu menu;

			/**
			 * Each item registers its enclosing menu as action listener; the item fields are
			 * initialized after the menu's super constructor, so the menu exists by then.
			 */
			MenuItem(String text) {
				super(text);
				this.menu = ContextMenu.this;
				this.addActionListener(this.menu);
			}
		}

		private MenuItem statusItem = new MenuItem(Messages.statusBarStatusMenuItem);
		private MenuItem timeItem = new MenuItem(Messages.statusBarTimeMenuItem);
		private MenuItem stepItem = new MenuItem(Messages.statusBarStepMenuItem);
		private MenuItem experimentItem = new MenuItem(Messages.statusBarExperimentMenuItem);
		private MenuItem simulationItem = new MenuItem(Messages.statusBarSimulationMenuItem);
		private MenuItem dateItem = new MenuItem(Messages.statusBarDateMenuItem);
		private MenuItem epsItem = new MenuItem(Messages.statusBarEpsMenuItem);
		private MenuItem fpsItem = new MenuItem(Messages.statusBarFpsMenuItem);
		private MenuItem memoryItem = new MenuItem(Messages.statusBarMemoryMenuItem);
		private MenuItem secondsItem = new MenuItem(Messages.statusBarSecondsMenuItem);

		/**
		 * Separators split the menu into the status item, the left-hand sections and the
		 * right-hand statistics.
		 */
		ContextMenu() {
			super();
			this.statusBar = StatusBar.this;
			EngineSupport.configurePopupMenu(this);
			this.add(statusItem);
			this.addSeparator();
			this.add(timeItem);
			this.add(stepItem);
			this.add(experimentItem);
			this.add(simulationItem);
			this.add(dateItem);
			this.addSeparator();
			this.add(epsItem);
			this.add(fpsItem);
			this.add(memoryItem);
			this.add(secondsItem);
		}

		@Override
		public final void show(Component component, int x, int y) {
			// Check states are read from the components each time the menu opens, so changes made
			// through setSectionVisible elsewhere are reflected.
			this.statusItem.setSelected(this.statusBar.statusLabel.isVisible());
			this.timeItem.setSelected(this.statusBar.timeLabel.isVisible());
			this.stepItem.setSelected(this.statusBar.stepLabel.isVisible());
			this.experimentItem.setSelected(this.statusBar.experimentLabel.isVisible());
			this.simulationItem.setSelected(this.statusBar.simulationLabel.isVisible());
			this.dateItem.setSelected(this.statusBar.dateLabel.isVisible());
			this.epsItem.setSelected(this.statusBar.epsLabel.isVisible());
			this.fpsItem.setSelected(this.statusBar.fpsLabel.isVisible());
			this.memoryItem.setSelected(this.statusBar.memoryLabel.isVisible());
			this.secondsItem.setSelected(this.statusBar.secondsValue.isVisible());
			super.show(component, x, y);
		}
		
		@Override public final void actionPerformed(ActionEvent event) {
			// By the time the action fires the check item has already toggled, so its selected
			// state is the new visibility.
			MenuItem source = (MenuItem)event.getSource();
			boolean visible = source.isSelected();
			if (source == statusItem) {
				this.statusBar.setSectionVisible(STATUS, visible);
			} else if (source == timeItem) {
				this.statusBar.setSectionVisible(TIME, visible);
			} else if (source == stepItem) {
				this.statusBar.setSectionVisible(STEP, visible);
			} else if (source == experimentItem) {
				this.statusBar.setSectionVisible(EXPERIMENT, visible);
			} else if (source == simulationItem) {
				this.statusBar.setSectionVisible(SIMULATION, visible);
			} else if (source == dateItem) {
				this.statusBar.setSectionVisible(DATE, visible);
			} else if (source == epsItem) {
				this.statusBar.setSectionVisible(EPS, visible);
			} else if (source == fpsItem) {
				this.statusBar.setSectionVisible(FPS, visible);
			} else if (source == memoryItem) {
				this.statusBar.setSectionVisible(MEMORY, visible);
			} else if (source == secondsItem) {
				this.statusBar.setSectionVisible(SECONDS, visible);
			}
		}
	}
	
	/**
	 * Fixed 0 to 100 range with painted text; between 50 and 100 px wide and 15 px high.
	 */
	private static final class ProgressBar extends JProgressBar {

		private static final long serialVersionUID = -6580513322817927349L;

		ProgressBar(final int value, final String toolTipText) {
			super(JProgressBar.HORIZONTAL, 0, 100);
			setMinimumSize(new Dimension(50, 15));
			setPreferredSize(new Dimension(100, 15));
			setMaximumSize(new Dimension(100, 15));
			setStringPainted(true);
			setFont(PresentationSupport.defaultFont);
			setToolTipText(toolTipText);
		}
	}
	
	/**
	 * Builds every component, then adds them in one row. On macOS the bar uses GridBagLayout with
	 * an explicit column per component; elsewhere components go to the toolbar's own layout with
	 * null constraints, with glue and struts instead of weights and insets.
	 */
	StatusBar(final Presentation presentation) {
		// platforms other than macOS use the toolbar's default layout
		boolean defaultLayout = EngineSupport.getPlatformId() != EngineSupport.PLATFORM_MAC;
		if (!defaultLayout) {
			this.setLayout(new GridBagLayout());
		}
		this.presentation = presentation;
		this.setFloatable(false);
		// Shared size for every separator in the row.
		final Dimension separatorSize = new Dimension(16, 22);
		this.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		this.setBorder(BorderFactory.createEmptyBorder(1, 8, 0, 4));
		PanelIcons icons = presentation.icons;
		this.statusLabel = new BoldLabel(Messages.statusBarStatusLabel);
		this.runCount = new ValueLabel(null, Messages.statusBarRunCountToolTip);
		this.status = new IconLabel(icons.stoppedIcon, Messages.statusBarStatusToolTip);
		this.statusLabelText = new ValueLabel(null, Messages.statusBarStatusToolTip);
		this.statusSeparator = new Separator(separatorSize);
		this.timeLabel = new BoldLabel(Messages.statusBarTimeLabel);
		this.time = new ValueLabel(null, Messages.statusBarTimeToolTip);
		this.realTimeMode = new IconLabel(icons.realTimeIcon, Messages.realTimeModeToolTip);
		this.realTimeMode.setDisabledIcon(new DisabledIcon(icons.realTimeIcon));
		this.realTimeMode.setEnabled(false);
		this.timeSeparator = new Separator(separatorSize);
		this.stepLabel = new BoldLabel(Messages.statusBarStepLabel);
		this.step = new ValueLabel(null, Messages.statusBarStepToolTip);
		this.experiment = new IconLabel(icons.experimentIcon, Messages.statusBarExperimentIconToolTip);
		this.simulation = new IconLabel(icons.simulationIcon, Messages.statusBarSimulationIconToolTip);
		this.stepSeparator = new Separator(separatorSize);
		this.experimentLabel = new BoldLabel(Messages.statusBarExperimentLabel);
		this.experimentProgressBar = new ProgressBar(100, Messages.statusBarExperimentProgressToolTip);
		this.experimentText = new ValueLabel(Messages.statusBarExperimentNoProgressText, null);
		this.experimentSeparator = new Separator(separatorSize);
		Experiment experiment = presentation.getExperiment();
		// Parallel when an optimization or parameter variation experiment has more than one
		// parallel evaluator; this picks the caption and whether simulation progress is a panel or
		// a single bar, and is decided only here.
		boolean parallel =
			experiment instanceof ExperimentOptimization && ((ExperimentOptimization)experiment).getParallelEvaluatorsCount() > 1 ||
			experiment instanceof ExperimentParamVariation && ((ExperimentParamVariation)experiment).getParallelEvaluatorsCount() > 1;
		this.simulationLabel = new BoldLabel(parallel ? Messages.statusBarParallelSimulationLabel : Messages.statusBarSimulationLabel);
		this.simulationProgress = parallel ? new ProgressPanel() : new ProgressBar(100, Messages.statusBarSimulationProgressToolTip);
		this.simulationText = new ValueLabel(Messages.statusBarSimulationNoProgressText, null);
		this.simulationSeparator = new Separator(separatorSize);
		this.dateLabel = new BoldLabel(Messages.statusBarDateLabel);
		this.date = new ValueLabel(null, Messages.statusBarDateToolTip);
		this.dateSeparator = new Separator(separatorSize);
		// ToolBarButtons are inner objects of the Presentation, created through it with an icon, a
		// command name and a tool tip.
		this.customizeButton = presentation.new ToolBarButton(icons.customizeIcon, "CustomizeStatusBar", Messages.statusBarCustomizeToolTip);
		this.epsSeparator = new Separator(separatorSize);
		this.epsLabel = new BoldLabel(Messages.statusBarEpsLabel);
		this.epsValue = new ValueLabel(null, Messages.statusBarEpsToolTip);
		this.fpsSeparator = new Separator(separatorSize);
		this.fpsLabel = new BoldLabel(Messages.statusBarFpsLabel);
		this.fpsValue = new ValueLabel(null, Messages.statusBarFpsToolTip);
		this.memorySeparator = new Separator(separatorSize);
		this.memoryLabel = new BoldLabel(Messages.statusBarMemoryLabel);
		this.memoryProgressBar = new ProgressBar(100, Messages.statusBarMemoryToolTip);
		this.gcButton = presentation.new ToolBarButton(icons.gcIcon, "GC", Messages.statusBarGcToolTip);
		this.secondsSeparator = new Separator(separatorSize);
		this.secondsValue = new ValueLabel(null, Messages.statusBarSecondsToolTip);
		// One constraints object is advanced column by column; each add receives a clone of its
		// current state, so later changes to gridx, weightx or insets leave components already
		// added alone.
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.gridy = 0;
		c.gridx = 0;
		this.add(this.statusLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.runCount, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.status, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.statusLabelText, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.statusSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.timeLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.time, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.realTimeMode, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.timeSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.stepLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.step, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.experiment, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.simulation, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.stepSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.experimentLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.experimentProgressBar, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.experimentText, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.experimentSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.simulationLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.simulationProgress, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.simulationText, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.simulationSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.dateLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.date, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.dateSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.customizeButton, defaultLayout ? null : c.clone()); c.gridx++;
		// The only component with weight 1 takes all extra width, pushing the EPS, FPS, memory and
		// seconds sections to the right edge.
		c.weightx = 1;
		this.add(defaultLayout ? Box.createHorizontalGlue() : new JPanel(), defaultLayout ? null : c.clone()); c.gridx++;
		c.weightx = 0;
		this.add(this.epsSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.epsLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.epsValue, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.fpsSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.fpsLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.fpsValue, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.memorySeparator, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.memoryLabel, defaultLayout ? null : c.clone()); c.gridx++;
		this.add(this.memoryProgressBar, defaultLayout ? null : c.clone()); c.gridx++;
		if (defaultLayout) {
			this.add(Box.createHorizontalStrut(3));
		}
		// The 3 px left inset before the GC button and the 5 px right inset after the seconds
		// value give the gaps the struts give in the default layout.
		c.insets = new Insets(0, 3, 0, 0);
		this.add(this.gcButton, defaultLayout ? null : c.clone()); c.gridx++;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(this.secondsSeparator, defaultLayout ? null : c.clone()); c.gridx++;
		c.insets = new Insets(0, 0, 0, 5);
		this.add(this.secondsValue, defaultLayout ? null : c.clone()); c.gridx++;
		c.insets = new Insets(0, 0, 0, 0);
		if (defaultLayout) {
			this.add(Box.createHorizontalStrut(5));
		}
		// Right-click on the bar opens the same menu that showContextMenu places above the
		// customize button.
		this.setComponentPopupMenu(this.contextMenu);	
		// Hiding runs last because setSectionVisible touches every component of a section; STATUS,
		// SIMULATION, MEMORY and SECONDS stay visible.
		this.setSectionVisible(TIME, false);
		this.setSectionVisible(STEP, false);
		this.setSectionVisible(EXPERIMENT, false);
		this.setSectionVisible(DATE, false);
		this.setSectionVisible(EPS, false);
		this.setSectionVisible(FPS, false);
	}

	/**
	 * Listeners are kept in the listenerList inherited from JComponent and called after every
	 * label refresh.
	 */
	final void addChangeListener(ChangeListener l) {
		this.listenerList.add(ChangeListener.class, l);
	}

	final void removeChangeListener(ChangeListener l) {
		this.listenerList.remove(ChangeListener.class, l);
	}

	/**
	 * listenerList stores class and listener in pairs, so the loop steps by two from the end,
	 * calling the newest listener first; one event object is created lazily and shared by all.
	 */
	private void notifyChangeListeners() {
		ChangeEvent e = null;
		Object[] listeners = this.listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (e == null) {
					e = new ChangeEvent(this);
				}
				((ChangeListener)listeners[i+1]).stateChanged(e);
			}
		}
	}
}
