/*
 * Popup for custom run and pause commands. It offers a plain run or pause button, a run-until (or
 * pause-at) row with a numeric time field or a date chooser, and, only when RUN is enabled, a
 * run-for row with a length field and a unit spinner. A status strip shows model time and date.
 * Every component is built lazily by its getter, and the constructor starts the whole chain
 * through getMainPanel. Bindings check input on keys and focus loss. A button click or Enter
 * copies the fields into the settings through commitSettings and then calls runOrPause, which
 * sends the experiment's custom run or pause command and hides the popup.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Localization;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.presentation.StringListSpinnerModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

final class RunTimePopupMenu extends JPopupMenu {
	private static final long serialVersionUID = -213854097616228149L;
	/**
	 * Package-visible because ApplyRunListener reads settings and toolBar directly; commitSettings
	 * writes the field values into it.
	 */
	final ExperimentTimeSettings settings;
	final Presentation presentation;
	final ToolBar toolBar;
	/**
	 * Read once in the constructor from whether RUN is enabled. It picks run or pause labels and
	 * icons, decides whether the length row exists, and is the value runOrPause checks against the
	 * live command state.
	 */
	private final boolean runEnabled;

	private JPanel timePanel;
	private JButton runPauseButton;
	private JPanel mainPanel;

	private JTextField timeField;

	private JButton toggleButton;

	private DateTimePanel dateChooser;

	private JButton timeButton;

	private JPanel lengthPanel;

	private JTextField lengthField;

	private JSpinner unitSpinner;

	private JButton lengthButton;

	private JToolBar statusToolBar;

	private StatusBar.ValueLabel timeLabel;

	private StatusBar.ValueLabel dateLabel;

	private JPanel contentPanel;

	/**
	 * This method initializes the main panel with both time and date panels
	 * 
	 * @return the main panel
	 */
	private JPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = new JPanel();

			mainPanel.setLayout(new GridBagLayout());
			mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

			GridBagConstraints g;
			(g = new GridBagConstraints()).fill = GridBagConstraints.BOTH;

			g.gridy = 0;
			g.gridx = 0;

			mainPanel.add(getRunPauseButton(), g.clone());

			++g.gridy;
			// Rows after the first get a 2-pixel top gap.
			g.insets.top = 2;

			mainPanel.add(getTimeButton(), g.clone());

			// Column 1 gets a left gap equal to the top gap (2) and takes all extra width through
			// weightx 1.
			g.insets.left = g.insets.top;
			g.gridx = 1;
			g.weightx = 1.0;

			mainPanel.add(getContentPanel(), g.clone());

			// The binding is not stored; it stays reachable through the listeners its constructor
			// adds to the field, the chooser and the button.
			new DateFieldBinding(getTimeField(), getDateChooser(),
					getTimeButton());

			// The length row exists only in run mode, so without RUN the status strip lands on row
			// 2 instead of row 3.
			if (runEnabled) {
				++g.gridy;
				g.insets.left = 0;
				g.gridx = 0;
				g.weightx = 0.0;

				mainPanel.add(getLengthButton(), g.clone());

				g.insets.left = g.insets.top;
				g.gridx = 1;
				g.weightx = 1.0;

				mainPanel.add(getLengthPanel(), g.clone());

				new TextFieldBinding(getLengthField(), getLengthButton());
			}

			++g.gridy;
			g.insets.left = 0;
			// The status strip spans both columns of the last row.
			g.gridwidth = 2;
			g.gridx = 0;
			g.weightx = 0.0;

			mainPanel.add(getStatusToolBar(), g.clone());

			// The initial focus follows the last end-on-stop setting: the length button if it is
			// set, otherwise the time field with its text selected.
			if (settings.isEndOnStop()) {
				getLengthButton().requestFocus();

			} else {
				getTimeField().selectAll();
				getTimeField().requestFocus();
			}

			Dimension d;

			// The preferred size is fixed to the larger of both modes, so toggling never resizes
			// the popup. For example, time mode 200x90 and date mode 260x95 give 260x95.
			if ((d = mainPanel.getPreferredSize()) != null) {
				Dimension copy = new Dimension(d);

				// Only with a calendar can the mode change (the toggle button is enabled only
				// then), so only then is the other mode measured.
				if (settings.isCalendarUsed()) {
					// measure the alternate mode too so the panel does not resize on toggle
					toggleTimeMode();

					if ((d = mainPanel.getPreferredSize()) != null) {
						copy.width = Math.max(copy.width, d.width);
						copy.height = Math.max(copy.height, d.height);
					}

					// The second toggle restores the original visibility.
					toggleTimeMode();
				}

				// Once this is set, the toggle listener's isPreferredSizeSet check is true and it
				// skips pack.
				mainPanel.setPreferredSize(copy);
			}
		}

		return mainPanel;
	}

	private JPanel getContentPanel() {
		if (contentPanel == null) {
			// The time panel and the date chooser share the centre box, and only one of them is
			// visible at a time; the toggle button sits on the east side.
			contentPanel = new JPanel(new BorderLayout(2, 2));

			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
			p.add(getTimePanel());
			p.add(getDateChooser());

			contentPanel.add(p, BorderLayout.CENTER);
			contentPanel.add(getToggleButton(), BorderLayout.EAST);
		}

		return contentPanel;
	}

	private JPanel getTimePanel() {
		if (timePanel == null) {
			timePanel = new JPanel(new BorderLayout());
			timePanel.add(getTimeField(), BorderLayout.CENTER);
			ComponentEnabler.setValid(timePanel, true);
			// Visible exactly when the settings use a computed start; getDateChooser applies the
			// opposite rule, so exactly one of the two shows at first.
			timePanel.setVisible(settings.isUseComputedStart());
		}

		return timePanel;
	}

	private JTextField getTimeField() {
		if (timeField == null) {
			timeField = new JTextField(7);
			timeField.setText(settings.getStartText());
		}

		return timeField;
	}

	private JButton getToggleButton() {
		if (toggleButton == null) {
			toggleButton = new JButton(this.presentation.icons.calendarIcon);
			toggleButton.setMargin(Presentation.buttonMargin);
			// Selected means the date chooser is the visible mode.
			toggleButton.setSelected(!settings.isUseComputedStart());
			toggleButton.setEnabled(settings.isCalendarUsed());
			toggleButton.setToolTipText(settings.isCalendarUsed() ? Messages.calendarToggleTooltip
					: Messages.calendarUnavailableTooltip);

			toggleButton.addActionListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					toggleTimeMode();

					// Here getMainPanel only returns the existing panel; pack runs only when no
					// fixed preferred size was stored.
					if (!getMainPanel().isPreferredSizeSet()) {
						pack();
					}
				}
			});
		}

		return toggleButton;
	}

	private void toggleTimeMode() {
		JComponent hide, show;
		// The time panel's visibility is the only record of which mode is active.
		boolean shown = isTimePanelShown();

		hide = shown ? getTimePanel() : getDateChooser();
		show = shown ? getDateChooser() : getTimePanel();

		hide.setVisible(false);
		show.setVisible(true);

		// Switching away from the time panel (shown true) marks the button selected, which keeps
		// selection equal to date mode.
		getToggleButton().setSelected(shown);
		// Invalidates the panel so the next layout uses the new visibility.
		getContentPanel().invalidate();
	}

	private DateTimePanel getDateChooser() {
		if (dateChooser == null) {
			Engine engine = presentation.getExperiment().getEngine();
			int state = engine.getState();
			// The chooser starts at the current engine date while running or paused, otherwise at the
			// start date.
			Date time = state == Experiment.RUNNING || state == Experiment.PAUSED ? engine.date()
					: engine.getStartDate();

			// The settings' start date is passed as the shown date, and the engine date chosen
			// above as the earliest date.
			dateChooser = new ValidatedDateField(this, Localization.getLocale(),
					settings.getStartDate(), time);

			dateChooser.setVisible(!settings.isUseComputedStart());
		}

		return dateChooser;
	}

	/**
	 * This method initializes timeButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getTimeButton() {
		if (timeButton == null) {
			timeButton = new JButton(runEnabled ? Messages.runUntilLabel : Messages.pauseAtLabel);
			timeButton.setIcon(runEnabled ? presentation.icons.runUntilIcon
					: presentation.icons.pauseAtIcon);
			timeButton.setHorizontalAlignment(SwingConstants.LEFT);
			timeButton.setToolTipText(Messages.runUntilTooltip);
		}

		return timeButton;
	}

	/**
	 * This method initializes lengthPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getLengthPanel() {
		if (lengthPanel == null) {
			lengthPanel = new JPanel(new BorderLayout(0, 0));
			lengthPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			lengthPanel.add(getLengthField(), BorderLayout.CENTER);

			lengthPanel.add(getUnitSpinner(), BorderLayout.EAST);
		}

		return lengthPanel;
	}

	/**
	 * This method initializes lengthField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getLengthField() {
		if (lengthField == null) {
			lengthField = new JTextField(7);
			lengthField.setText(settings.getLengthText());
		}

		return lengthField;
	}

	/**
	 * This method initializes lengthButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getLengthButton() {
		if (lengthButton == null) {
			lengthButton = new JButton(runEnabled ? Messages.runForLabel : Messages.pauseAfterLabel);
			lengthButton.setIcon(runEnabled ? presentation.icons.runForIcon
					: presentation.icons.pauseAfterIcon);
			lengthButton.setHorizontalAlignment(SwingConstants.LEFT);
			lengthButton.setToolTipText(Messages.runForTooltip);
		}

		return lengthButton;
	}

	/**
	 * This method initializes unitSpinner
	 * 
	 * @return javax.swing.JSpinner
	 */
	private JSpinner getUnitSpinner() {
		if (unitSpinner == null) {
			// Without a calendar the last two unit names are dropped. The result is a prefix of
			// unitNames, so indices stay the same in both lists.
			String[] unitChoices = settings.isCalendarUsed() ? ExperimentTimeSettings.unitNames
					: Arrays.copyOf(ExperimentTimeSettings.unitNames,
							ExperimentTimeSettings.unitNames.length - 2);

			unitSpinner = new JSpinner(new StringListSpinnerModel(
					unitChoices));

			if (unitSpinner.getEditor() instanceof JSpinner.DefaultEditor) {
				JTextField textField = ((JSpinner.DefaultEditor) unitSpinner
						.getEditor()).getTextField();

				// Read-only text means the unit changes only through the spinner arrows.
				textField.setEditable(false);
				textField.setHorizontalAlignment(SwingConstants.LEFT);
			}

			Dimension s;
			Dimension d = new Dimension();

			// Every choice is selected once to measure the widest preferred size, so the spinner
			// keeps one width while scrolling; the value left behind is overwritten below.
			for (String unitName : unitChoices) {
				unitSpinner.setValue(unitName);

				if ((s = unitSpinner.getPreferredSize()) != null) {
					d.width = Math.max(d.width, s.width);
					d.height = Math.max(d.height, s.height);
				}
			}

			if (d.width > 0 && d.height > 0) {
				unitSpinner.setPreferredSize(d);
			}

			// A stored index past the available choices falls back to the first one. For example,
			// with six choices an index of 6 selects choices[0].
			unitSpinner.setValue(settings.getUnitIndex() < unitChoices.length ? unitChoices[settings
					.getUnitIndex()] : unitChoices[0]);
		}

		return unitSpinner;
	}

	private JButton getRunPauseButton() {
		if (runPauseButton == null) {
			runPauseButton = new JButton(runEnabled ? Messages.runLabel : Messages.pauseLabel);
			runPauseButton
					.setIcon(runEnabled ? presentation.icons.runIcon
							: presentation.icons.pauseIcon);

			runPauseButton.setHorizontalAlignment(SwingConstants.LEFT);
			// The presentation, added as a listener next, receives the click with the command
			// "Run" or "Pause".
			runPauseButton.setActionCommand(runEnabled ? "Run" : "Pause");
			runPauseButton.addActionListener(this.presentation);
			// A second listener also commits the fields and clears end-on-stop on the same click.
			runPauseButton.addActionListener(new ApplyRunListener(this));
		}

		return runPauseButton;
	}

	private JToolBar getStatusToolBar() {
		if (statusToolBar == null) {
			statusToolBar = new JToolBar();

			// grid bag constraints are only used on macOS
			boolean defaultLayout = EngineSupport.getPlatformId() != EngineSupport.PLATFORM_MAC;
			if (!defaultLayout) {
				statusToolBar.setLayout(new GridBagLayout());
			}

			statusToolBar.setFloatable(false);

			Dimension separatorSize = new Dimension(16, 22);
			statusToolBar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);

			StatusBar.BoldLabel clockLabel = new StatusBar.BoldLabel(
					Messages.timeCaption);
			StatusBar.BoldLabel calendarLabel = new StatusBar.BoldLabel(
					Messages.dateCaption);

			GridBagConstraints g;
			g = new GridBagConstraints();
			g.weightx = 0.0D;
			g.weighty = 1.0D;
			g.fill = GridBagConstraints.NONE;
			g.anchor = GridBagConstraints.CENTER;
			g.gridy = 0;
			g.gridx = 0;
			// Items go left to right in row 0, one grid column each.
			statusToolBar.add(clockLabel,	defaultLayout ? null : g.clone());
			++g.gridx;

			statusToolBar.add(getTimeLabel(), defaultLayout ? null : g.clone());

			++g.gridx;

			if (settings.isCalendarUsed()) {
				statusToolBar.add(new JToolBar.Separator(separatorSize), defaultLayout ? null : g.clone());
				++g.gridx;
				statusToolBar.add(calendarLabel, defaultLayout ? null : g.clone());
				++g.gridx;
				statusToolBar.add(getDateLabel(), defaultLayout ? null : g.clone());
				++g.gridx;
			}

			// Sample text used only for measuring: the time label gets max(time, 10000) and the
			// date label gets today's wall-clock date, so the size fixed below fits such values.
			// refreshLabels then writes the real ones.
			getTimeLabel().setText(
					StatusBar.timeFormat.format(Math.max(
							presentation.getExperiment().time(), 10000)));
			if (settings.isCalendarUsed()) {
				getDateLabel().setText(Utilities.format(new Date()));
			}

			// Preferred and minimum sizes are fixed to copies of the measured size, so later label
			// text does not resize the strip.
			Dimension dim = statusToolBar.getPreferredSize();
			if (dim != null) {
				statusToolBar.setPreferredSize(new Dimension(dim));
				statusToolBar.setMinimumSize(new Dimension(dim));
			}

			refreshLabels();
		}

		return statusToolBar;
	}

	private void refreshLabels() {
		Engine engine = presentation.getExperiment().getEngine();
		// A null root is treated as not started, so the start time and start date are shown
		// instead of the current ones.
		final boolean active = engine.getRoot() != null;

		getTimeLabel().setText(
				StatusBar.timeFormat.format(active ? engine.time() : engine.getStartTime()));

		if (settings.isCalendarUsed()) {
			getDateLabel().setText(Utilities.format(active ? engine.date() : engine.getStartDate()));
		}
	}

	private StatusBar.ValueLabel getDateLabel() {
		if (dateLabel == null) {
			dateLabel = new StatusBar.ValueLabel(null, Messages.dateTooltip);
		}
		return dateLabel;
	}

	private StatusBar.ValueLabel getTimeLabel() {
		if (timeLabel == null) {
			timeLabel = new StatusBar.ValueLabel(null, Messages.timeTooltip);
		}
		return timeLabel;
	}

	private boolean isTimePanelShown() {
		return getTimePanel().isVisible();
	}

	RunTimePopupMenu(Presentation presentation, ToolBar toolBar,
			ExperimentTimeSettings settings) {
		EngineSupport.configurePopupMenu(this);

		// The cast requires an ExperimentSimulation; any other experiment throws
		// ClassCastException here.
		ExperimentSimulation experiment = (ExperimentSimulation) presentation
				.getExperiment();

		// Defaults are resolved before any getter reads the settings during getMainPanel below.
		settings.resolveDefaults(experiment.getEngine());

		// If the command state changes later, runOrPause refuses to act instead of rebuilding the
		// popup.
		runEnabled = experiment.isCommandEnabled(Experiment.RUN);

		// These must be assigned before getMainPanel, because its getters read presentation,
		// toolBar and settings.
		this.presentation = presentation;
		this.toolBar = toolBar;
		this.settings = settings;

		setLayout(new BorderLayout());

		add(getMainPanel(), BorderLayout.CENTER);

		addPopupMenuListener(new PopupVisibilityListener());
	}

	final void commitSettings() {
		// Passes the mode flag, both texts, the chooser's date (null if unreadable or too early)
		// and the unit's index in the full unitNames. That index matches the spinner's prefix
		// list.
		settings.load(isTimePanelShown(), getTimeField().getText(),
				getDateChooser().readDate(), getLengthField().getText(),
				indexOf(ExperimentTimeSettings.unitNames,
						getUnitSpinner().getValue()));
	}

	/**
	 * Matches with equals, or the first null element when value is null; returns -1 if nothing
	 * matches or the array is null.
	 */
	private static int indexOf(Object[] values, Object value) {
		if (values != null) {
			if (value != null) {
				for (int i = 0; i < values.length; i++) {
					if (value.equals(values[i])) {
						return i;
					}
				}
				return -1;
			}

			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					return i;
				}
			}
			return -1;
		}

		return -1;
	}

	/**
	 * Does nothing unless RUN is still enabled exactly when runEnabled and PAUSE exactly
	 * when not; the popup is hidden in every case, even on an exception.
	 */
	final void runOrPause(boolean untilTime) {
		try {
			ExperimentSimulation e = (ExperimentSimulation) presentation
					.getExperiment();

			if ((runEnabled != e.isCommandEnabled(Experiment.RUN))
					|| (!runEnabled != e.isCommandEnabled(Experiment.PAUSE))) {
				return;
			}

			// The time or date path sends the computed start time as the target and clears
			// end-on-stop.
			if (untilTime) {
				e.customRunPause_xjal(true, settings.computeStartTime(e));
				settings.setEndOnStop(false);

			} else {
				e.customRunPause_xjal(false, settings.computeLength(e));
				// This replaces the true set by TextFieldBinding just before the call, so
				// end-on-stop stays true only in run mode.
				settings.setEndOnStop(runEnabled);
			}

			presentation.refresh();

		} finally {
			setVisible(false);
		}

		// Reached only after a command was sent: the early return above hides the popup in finally
		// but skips this focus move.
		if (getTimeField().isFocusOwner() || getLengthField().isFocusOwner()
				|| getDateChooser().isFocusOwner()) {
			toolBar.requestFocus();
		}
	}

	/**
	 * Subscribes to status bar changes only while the popup is visible; both hiding and cancelling
	 * unsubscribe.
	 */
	final class PopupVisibilityListener implements ChangeListener,
			PopupMenuListener {
		public final void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			presentation.getStatusBar().addChangeListener(this);
		}

		public final void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			presentation.getStatusBar().removeChangeListener(this);
		}

		public final void popupMenuCanceled(PopupMenuEvent e) {
			presentation.getStatusBar().removeChangeListener(this);
		}

		public final void stateChanged(ChangeEvent e) {
			refreshLabels();
		}
	}

	/**
	 * Binding for the run-until row. It validates by the visible mode, and Enter in the date
	 * chooser also clicks the button.
	 */
	private class DateFieldBinding extends TextFieldBinding {
		private final DateTimePanel dateChooser;

		public DateFieldBinding(JTextField timeField, DateTimePanel dateChooser, JButton button) {
			super (timeField, button);
			this.dateChooser = dateChooser;
			dateChooser.addKeyListener(new KeyAdapter() {
				public final void keyReleased(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						DateFieldBinding.this.button.doClick();
					}
				}
			});
		}

		/**
		 * Field is marked invalid only when unparsable; the time panel when the number lies before
		 * the current engine time (running or paused) or start time. E.g. time 50, text 40: field
		 * valid, panel invalid, returns false. NaN fails the comparison, so bad text returns
		 * false.
		 */
		@Override
		final boolean isValid() {
			double t = parseNumber(textField.getText());
			boolean valid = !Double.isNaN(t);
			boolean past;

			ComponentEnabler.setValid(textField, valid);

			Engine engine = presentation.getExperiment().getEngine();
			int state = engine.getState();

			past = t >= (state == Experiment.RUNNING || state == Experiment.PAUSED ? engine.time() : engine.getStartTime());

			ComponentEnabler.setValid(getTimePanel(), !valid || past);

			return past;
		}

		@Override
		final void commitIfValid() {
			// A nested call that arrives while a commit is running returns at once.
			if (busy) {
				return;
			}

			busy = true;

			try {
				// Only the visible mode is validated. A failed check returns focus to the
				// offending input and sends nothing.
				if (isTimePanelShown()) {
					if (!isValid()) {
						textField.selectAll();
						textField.requestFocus();
						return;
					}

				} else {
					// readDate returns null for both unreadable and too-early dates.
					if (dateChooser.readDate() == null) {
						dateChooser.requestFocus();
						return;
					}
				}

				commitSettings();
				runOrPause(true);

			} finally {
				busy = false;
			}
		}
	}

	/**
	 * Base binding, used directly for the length row. Key events and focus loss only mark
	 * validity, while Enter or a button click goes through commitIfValid.
	 */
	private class TextFieldBinding implements ActionListener, FocusListener,
			KeyListener {
		boolean busy = false;

		final JTextField textField;
		final JButton button;

		public TextFieldBinding(JTextField textField, JButton button) {
			this.textField = textField;
			this.button = button;

			textField.addFocusListener(this);
			textField.addKeyListener(this);
			button.addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			commitIfValid();
		}

		void commitIfValid() {
			if (busy) {
				return;
			}

			busy = true;

			try {
				if (!isValid()) {
					textField.selectAll();
					textField.requestFocus();
					return;
				}

				commitSettings();
				// Marks a length-based run; runOrPause then overwrites it with runEnabled.
				settings.setEndOnStop(true);

				runOrPause(false);

			} finally {
				busy = false;
			}
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			isValid();
		}

		public void keyPressed(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
			isValid();

			// doClick fires the button's listeners, this binding included, so Enter goes through
			// commitIfValid.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				button.doClick();
			}
		}

		public void keyTyped(KeyEvent e) {
			isValid();
		}

		boolean isValid() {
			double t = parseNumber(textField.getText());
			// The length must be positive. NaN fails the comparison, so "0", "-3" and bad text are
			// invalid, and "2.5" is valid.
			boolean valid = t > 0;
			ComponentEnabler.setValid(textField, valid);
			return valid;
		}

		/**
		 * Trims the text first. Infinite results, such as "1e400", and any parse exception,
		 * including null text, all become NaN.
		 */
		static double parseNumber(String timeText) {
			double t;
			try {
				t = Double.parseDouble(timeText.trim());
				return Double.isInfinite(t) ? Double.NaN : t;

			} catch (Exception ex) {
				return Double.NaN;
			}
		}
	}
}
