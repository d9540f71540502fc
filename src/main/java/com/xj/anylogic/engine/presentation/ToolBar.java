/*
 * Builds the presentation's tool bar from grouped buttons whose command strings Presentation
 * handles. It keeps their enabled, selected and visible state in step with the experiment, the
 * engine and the panel. The constructor adds sections in a fixed order and records each one with a
 * caption; customize later offers these as check items that hide or show a whole section. update
 * polls state and does nothing until setExperiment has bound an experiment. The run pop-up shares
 * timeSettings with CustomRunControl, whose flag follows those settings each time the pop-up
 * closes.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The tool bar of a presentation: run control, model speed, frame rate, view, levels, files and
 * the logo. Each button sends its command to {@link Presentation#actionPerformed}; the literal
 * commands below are the ones that method compares by reference.
 */
final class ToolBar extends JToolBar {
    
    private static final long serialVersionUID = -3158391826606372419L;
    
    /** The zoom limits of Presentation.zoomBy; the zoom buttons are disabled at them. */
    private static final double MIN_ZOOM = 0.25;
    
    private static final double MAX_ZOOM = 10.0;
    
    /** Duration of the move to a view area, in milliseconds. */
    private static final int AREA_MOVE_TIME = 500;
    
    /**
     * Uses at most three decimals and a dot separator whatever the default locale, so 2.0 shows as
     * 2 and 0.12345 as 0.123.
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.###",
            new DecimalFormatSymbols(Locale.ENGLISH));
    
    /**
     * The source of icons, commands and the panel; the panel is fetched again on each use rather
     * than kept here.
     */
    private final Presentation presentation;
    
    /**
     * Null until setExperiment; update returns at once while it is null.
     */
    private Experiment<?> experiment;
    
    /** The run settings of the "run until / run for" pop-up, kept between its showings. */
    private final ExperimentTimeSettings timeSettings = new ExperimentTimeSettings();
    
    /**
     * While active, the Run command runs for the length last set in the pop-up.
     */
    final CustomRunControl customRunControl = new CustomRunControl();
    
    private final Presentation.ToolBarButton runButton;
    private final Presentation.PopupMenuButton runMenuButton;
    private final Presentation.ToolBarButton stepButton;
    private final Presentation.ToolBarButton pauseButton;
    private final Presentation.ToolBarButton stopButton;
    private final Presentation.ToolBarButton realTimeScale1Button;
    private final Presentation.ToolBarButton slowDownButton;
    private final Presentation.ToolBarButton speedUpButton;
    private final Presentation.ToolBarToggleButton virtualTimeButton;
    /**
     * Shows the real-time scale, such as x2, and is empty in virtual time.
     */
    private final JLabel speedLabel = new JLabel();
    private final Presentation.ToolBarToggleButton adaptiveFramesButton;
    private final Presentation.ToolBarButton framesRareButton;
    private final Presentation.ToolBarButton framesFrequentButton;
    /**
     * Shows either the adaptive balance or the fixed frame rate, as chosen in update.
     */
    private final JLabel framesLabel = new JLabel();
    private final Presentation.ToolBarButton zoomOutButton;
    private final Presentation.ToolBarButton zoomInButton;
    private final Presentation.ToolBarButton homeButton;
    private final Presentation.ToolBarButton showAreaButton;
    private final Presentation.ToolBarToggleButton fullScreenButton;
    private final Presentation.ToolBarButton levelTopButton;
    private final Presentation.ToolBarButton levelRootButton;
    private final Presentation.ToolBarButton levelUpButton;
    private final Presentation.ToolBarButton saveSnapshotButton;
    private final Presentation.ToolBarButton loadSnapshotButton;
    private final Presentation.ToolBarButton importButton;
    private final Presentation.ToolBarButton exportButton;
    private final Presentation.ToolBarButton customizeButton;
    /**
     * Filled by showStatus; it sits right after the customize button.
     */
    private final JLabel statusLabel = new JLabel();
    
    /** The sections that the customize menu can hide, with their captions. */
    private final List<Component[]> sections = new ArrayList<Component[]>();
    /**
     * Parallel to sections: entry i is the caption of section i.
     */
    private final List<String> sectionNames = new ArrayList<String>();
    
    ToolBar(final Presentation presentation) {
        this.presentation = presentation;
        setFloatable(false);
        // This client property asks the look and feel to draw button borders only while the mouse
        // is over them.
        putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        PanelIcons icons = presentation.icons;
        
        runButton = presentation.new ToolBarButton(icons.runIcon, "Run", Messages.toolBarRunTooltip);
        // Every menu built here is handed the same timeSettings object, so values entered in one
        // showing are there the next time.
        runMenuButton = presentation.new PopupMenuButton(runButton, Messages.toolBarRunMenuTooltip) {
            private static final long serialVersionUID = 1L;
            
            @Override
            protected JPopupMenu createPopupMenu() {
                JPopupMenu menu = new RunTimePopupMenu(presentation, ToolBar.this, timeSettings);
                // Whatever the pop-up did, the Run button follows its settings once it closes.
                menu.addPopupMenuListener(new PopupMenuListener() {
                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
                    
                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        updateButtons(true);
                    }
                    
                    @Override
                    public void popupMenuCanceled(PopupMenuEvent e) {}
                });
                return menu;
            }
        };
        stepButton = presentation.new ToolBarButton(icons.stepIcon, "Step", Messages.toolBarStepTooltip);
        pauseButton = presentation.new ToolBarButton(icons.pauseIcon, "Pause", Messages.toolBarPauseTooltip);
        stopButton = presentation.new ToolBarButton(icons.stopIcon, "Stop", Messages.toolBarStopTooltip);
        // addSection also records the group for the customize menu; the call order here is the
        // left-to-right order on screen.
        addSection(Messages.toolBarRunControlMenuItem, runButton, runMenuButton, stepButton, pauseButton, stopButton);
        
        realTimeScale1Button = presentation.new ToolBarButton(icons.realTimeIcon, "RTScaleX1",
                Messages.toolBarRealTimeScale1Tooltip);
        slowDownButton = presentation.new ToolBarButton(icons.slowDownIcon, "SlowDown", Messages.toolBarSlowDownTooltip);
        speedUpButton = presentation.new ToolBarButton(icons.speedUpIcon, "SpeedUp", Messages.toolBarSpeedUpTooltip);
        virtualTimeButton = presentation.new ToolBarToggleButton(icons.virtualTimeIcon, "VT",
                Messages.toolBarVirtualTimeTooltip);
        // The speed label sits between the slow-down and speed-up buttons, so hiding the section
        // hides it too.
        addSection(Messages.toolBarSpeedMenuItem, realTimeScale1Button, slowDownButton, speedLabel, speedUpButton,
                virtualTimeButton);
        
        adaptiveFramesButton = presentation.new ToolBarToggleButton(icons.adaptiveFramesIcon, "AdaptiveFR",
                Messages.toolBarAdaptiveFramesTooltip);
        framesRareButton = presentation.new ToolBarButton(icons.framesRareIcon, "FramesRare",
                Messages.toolBarFramesRareTooltip);
        framesFrequentButton = presentation.new ToolBarButton(icons.framesFrequentIcon, "FramesFrequent",
                Messages.toolBarFramesFrequentTooltip);
        addSection(Messages.toolBarFramesMenuItem, adaptiveFramesButton, framesRareButton, framesLabel,
                framesFrequentButton);
        
        zoomOutButton = presentation.new ToolBarButton(icons.zoomOutIcon, "ZoomOut", Messages.toolBarZoomOutTooltip);
        zoomInButton = presentation.new ToolBarButton(icons.zoomInIcon, "ZoomIn", Messages.toolBarZoomInTooltip);
        homeButton = presentation.new ToolBarButton(icons.homeIcon, "Home", Messages.toolBarHomeTooltip);
        showAreaButton = presentation.new ToolBarButton(icons.areaIcon, "ShowArea", Messages.toolBarShowAreaTooltip);
        fullScreenButton = presentation.new ToolBarToggleButton(icons.fullScreenIcon, "FullScreen",
                Messages.toolBarFullScreenTooltip);
        addSection(Messages.toolBarViewMenuItem, zoomOutButton, zoomInButton, homeButton, showAreaButton,
                fullScreenButton);
        
        levelTopButton = presentation.new ToolBarButton(icons.levelTopIcon, "LevelTop", Messages.toolBarLevelTopTooltip);
        levelRootButton = presentation.new ToolBarButton(icons.levelRootIcon, "LevelRoot",
                Messages.toolBarLevelRootTooltip);
        levelUpButton = presentation.new ToolBarButton(icons.levelUpIcon, "LevelUp", Messages.toolBarLevelUpTooltip);
        addSection(Messages.toolBarLevelsMenuItem, levelTopButton, levelRootButton, levelUpButton);
        
        // The encoded commands must be passed as the Presentation fields themselves.
        saveSnapshotButton = presentation.new ToolBarButton(icons.saveIcon, Presentation.saveModelCommand,
                Messages.toolBarSaveSnapshotTooltip);
        loadSnapshotButton = presentation.new ToolBarButton(icons.loadIcon, Presentation.loadSnapshotCommand,
                Messages.toolBarLoadSnapshotTooltip);
        importButton = presentation.new ToolBarButton(icons.importIcon, Presentation.importCommand,
                Messages.toolBarImportTooltip);
        exportButton = presentation.new ToolBarButton(icons.exportIcon, Presentation.exportCsvCommand,
                Messages.toolBarExportTooltip);
        addSection(Messages.toolBarFilesMenuItem, saveSnapshotButton, loadSnapshotButton, importButton, exportButton);
        
        customizeButton = presentation.new ToolBarButton(icons.customizeIcon, "CustomizeToolBar",
                Messages.toolBarCustomizeTooltip);
        // The customize button, status label, glue and logo belong to no section, so the customize
        // menu can never hide them; the glue pushes the logo to the right end.
        add(customizeButton);
        add(Box.createHorizontalStrut(8));
        add(statusLabel);
        add(Box.createHorizontalGlue());
        add(presentation.new FixedButton(icons.logoIcon, "Logo", Messages.toolBarLogoTooltip));
    }
    
    /**
     * Components are added in argument order and followed by a separator. The varargs array itself
     * is kept, and its first element later decides the section's check mark.
     */
    private void addSection(String name, Component... components) {
        for (Component c : components) {
            add(c);
        }
        addSeparator();
        sections.add(components);
        sectionNames.add(name);
    }
    
    /**
     * Binds the tool bar to the experiment; the run pop-up is offered for simulations only.
     */
    final void setExperiment(Experiment<?> experiment) {
        this.experiment = experiment;
        // This visibility can later be forced off again by setSectionVisible when the experiment
        // is not a simulation.
        runMenuButton.setVisibleDirect(experiment instanceof ExperimentSimulation);
        // Re-checks the view-area button for whatever the panel is showing now.
        switchTo(presentation.getPanel().getPresentable());
    }
    
    /**
     * Follows a change of the shown presentable: the view area button is enabled only when it has
     * view areas.
     */
    final void switchTo(Presentable presentable) {
        // A fresh map is built on each call just to test emptiness; a null presentable disables
        // the button.
        showAreaButton.setEnabledDirect(presentable != null && !getViewAreas(presentable).isEmpty());
    }
    
    private static Map<String, ViewArea> getViewAreas(Presentable presentable) {
        // LinkedHashMap keeps the order in which the presentable adds its areas, and showAreaMenu
        // lists them in that order.
        Map<String, ViewArea> areas = new LinkedHashMap<String, ViewArea>();
        presentable.getViewAreas(areas);
        return areas;
    }
    
    /**
     * Re-reads the state of the experiment, the engine and the panel; with <code>false</code>
     * every command is disabled.
     */
    final void update(boolean enabled) {
        Experiment<?> e = experiment;
        if (e == null) {
            // Before setExperiment, buttons keep the state they were constructed with.
            return;
        }
        // The engine and panel are fetched anew for every update, so a replaced panel is picked
        // up.
        Engine engine = e.getEngine();
        Panel panel = presentation.getPanel();
        // Each run-control button mirrors isCommandEnabled for its own command, masked by enabled.
        runButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.RUN));
        // While the custom run is active, the tooltip shows the run-for label and the formatted
        // length instead of the plain Run text.
        runButton.setToolTipDirect(customRunControl.isActive()
                ? Messages.runForLabel + " " + timeSettings.formatLength() : Messages.toolBarRunTooltip);
        // The run pop-up also serves "pause at" while the model runs.
        runMenuButton.setEnabledDirect(enabled && (e.isCommandEnabled(Experiment.RUN)
                || e.isCommandEnabled(Experiment.PAUSE)));
        stepButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.STEP));
        pauseButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.PAUSE));
        stopButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.STOP));
        
        boolean realTime = engine.getRealTimeMode();
        double scale = engine.getRealTimeScale();
        // The only disabled state is real time at scale 1; virtual time or scale 2 enables the
        // button.
        realTimeScale1Button.setEnabledDirect(enabled && (!realTime || scale != 1.0));
        // Slow-down and speed-up are off in virtual time and at the Presentation scale bounds, so
        // a scale equal to a bound disables that direction.
        slowDownButton.setEnabledDirect(enabled && realTime && scale > Presentation.minRealTimeScale);
        speedUpButton.setEnabledDirect(enabled && realTime && scale < Presentation.maxRealTimeScale);
        virtualTimeButton.setEnabledDirect(enabled);
        // The virtual-time toggle is selected whenever real-time mode is off, independent of
        // enabled.
        virtualTimeButton.setSelected(!realTime);
        // A scale of 2.5 shows as x2.5; virtual time clears the label.
        speedLabel.setText(realTime ? "x" + NUMBER_FORMAT.format(scale) : "");
        
        boolean adaptive = panel.isFrameManagementAdaptive();
        adaptiveFramesButton.setEnabledDirect(enabled);
        adaptiveFramesButton.setSelected(adaptive);
        framesRareButton.setEnabledDirect(enabled);
        framesFrequentButton.setEnabledDirect(enabled);
        // Adaptive mode shows the balance, otherwise the frame rate, each inserted as one string
        // into its message format.
        framesLabel.setText(adaptive
                ? String.format(Messages.toolBarBalanceFormat, NUMBER_FORMAT.format(panel.getFrameManagementBalance()))
                : String.format(Messages.toolBarFrameRateFormat, NUMBER_FORMAT.format(panel.getFrameRate())));
        
        // Zoom needs both enabled and the presentation's zoom switch; zoom-out turns off at 0.25
        // or below and zoom-in at 10 or above.
        boolean zoom = enabled && presentation.isZoomEnabled();
        zoomOutButton.setEnabledDirect(zoom && panel.getZoom() > MIN_ZOOM);
        zoomInButton.setEnabledDirect(zoom && panel.getZoom() < MAX_ZOOM);
        homeButton.setEnabledDirect(enabled);
        // Full screen is offered only in application mode, while its selected state follows
        // isFullScreen even when it is disabled.
        fullScreenButton.setEnabledDirect(enabled && presentation.getMode() == Presentation.MODE_APPLICATION);
        fullScreenButton.setSelected(presentation.isFullScreen());
        
        Presentable shown = panel.getPresentable();
        ActiveObject root = engine.getRoot();
        // Top is off while the experiment itself is shown and Root while the root is shown, both
        // compared by reference; Up is on whenever an ActiveObject is shown.
        levelTopButton.setEnabledDirect(enabled && shown != e);
        levelRootButton.setEnabledDirect(enabled && root != null && shown != root);
        levelUpButton.setEnabledDirect(enabled && shown instanceof ActiveObject);
        
        // Each file button maps to exactly one experiment command check.
        saveSnapshotButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.SAVE_SNAPSHOT));
        loadSnapshotButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.OPEN_SNAPSHOT));
        importButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.OPEN_RESULTS));
        exportButton.setEnabledDirect(enabled && e.isCommandEnabled(Experiment.SAVE_RESULTS));
        customizeButton.setEnabledDirect(enabled);
    }
    
    /**
     * Takes over the run settings of the pop-up (the Run button then runs for the length set
     * there after a "run for") and updates the buttons.
     */
    final void updateButtons(boolean enabled) {
        // The custom run is on exactly when timeSettings.isEndOnStop() holds; then every button is
        // refreshed.
        customRunControl.setActive(timeSettings.isEndOnStop());
        update(enabled);
    }
    
    /**
     * Shows or hides the tool bar (full screen hides it); an open pop-up is closed.
     */
    final void setDisplayed(boolean displayed) {
        if (!displayed) {
            runMenuButton.hidePopupMenu();
        }
        setVisible(displayed);
    }
    
    /**
     * Shows a status text at the end of the buttons.
     */
    final void showStatus(String status) {
        statusLabel.setText(status);
    }
    
    /**
     * Shows the menu of the view areas of the shown presentable; choosing one moves the view to
     * it.
     */
    final void showAreaMenu() {
        // Nothing happens when the panel shows no presentable.
        Presentable presentable = presentation.getPanel().getPresentable();
        if (presentable == null) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        for (Map.Entry<String, ViewArea> entry : getViewAreas(presentable).entrySet()) {
            // area is final so that each item's listener captures its own area.
            final ViewArea area = entry.getValue();
            JMenuItem item = new JMenuItem(entry.getKey());
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Moves the view to the area's x and y, animated over AREA_MOVE_TIME, which is
                    // 500 ms.
                    presentation.getPanel().setViewAnimated(area.getX(), area.getY(), AREA_MOVE_TIME);
                }
            });
            menu.add(item);
        }
        // With no areas the empty menu is never shown; otherwise it opens just below the area
        // button.
        if (menu.getComponentCount() > 0) {
            menu.show(showAreaButton, 0, showAreaButton.getHeight());
        }
    }
    
    /**
     * Shows the customization menu: animation settings, refresh, and the sections to show.
     */
    final void customize() {
        Panel panel = presentation.getPanel();
        JPopupMenu menu = new JPopupMenu();
        Presentation.CheckMenuItem antiAliasing = presentation.new CheckMenuItem(
                Messages.toolBarAntiAliasingMenuItem, null, "AntiAliasing");
        // The check marks start from the panel's current animation parameters each time the menu
        // is built.
        antiAliasing.setSelected(panel.isAnimationParameterEnabled(1));
        menu.add(antiAliasing);
        Presentation.CheckMenuItem enhanced = presentation.new CheckMenuItem(
                Messages.toolBarEnhancedAnimationMenuItem, null, "SDEnhancedAnimation");
        enhanced.setSelected(panel.isAnimationParameterEnabled(2));
        menu.add(enhanced);
        menu.add(presentation.new ActionMenuItem(Messages.toolBarDisableShadersMenuItem, null, "DisableShaders"));
        menu.add(presentation.new ActionMenuItem(Messages.toolBarRefreshMenuItem, null, "Refresh"));
        menu.addSeparator();
        for (int i = 0; i < sections.size(); i++) {
            final Component[] section = sections.get(i);
            // A section's check mark reads the visibility of its first component.
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(sectionNames.get(i), section[0].isVisible());
            item.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Sections are hidden or shown as a whole.
                    setSectionVisible(section, item.isSelected());
                }
            });
            menu.add(item);
        }
        menu.show(customizeButton, 0, customizeButton.getHeight());
    }
    
    private void setSectionVisible(Component[] section, boolean visible) {
        for (Component c : section) {
            // Tool bar buttons change visibility through setVisibleDirect, while labels and other
            // components use plain setVisible.
            if (c instanceof Presentation.ToolBarButton) {
                ((Presentation.ToolBarButton)c).setVisibleDirect(visible);
            } else if (c instanceof Presentation.ToolBarToggleButton) {
                ((Presentation.ToolBarToggleButton)c).setVisibleDirect(visible);
            } else {
                c.setVisible(visible);
            }
        }
        // The run pop-up button belongs to simulations only.
        if (visible && !(experiment instanceof ExperimentSimulation)) {
            // Without this, showing the run section again would reveal the pop-up button for an
            // experiment that is not a simulation.
            runMenuButton.setVisibleDirect(false);
        }
        // revalidate lays the bar out again after components appear or vanish, and repaint redraws
        // it.
        revalidate();
        repaint();
    }
    
    /**
     * State of the custom run: whether Run runs for the length set in the pop-up.
     */
    final class CustomRunControl {
        
        /**
         * Starts inactive, so Run behaves normally until a pop-up closes with its run-for setting
         * on.
         */
        private boolean active = false;
        
        final boolean isActive() {
            return active;
        }
        
        final void setActive(boolean active) {
            this.active = active;
        }
        
        /**
         * Returns the run length set in the pop-up, in model time units of the experiment.
         */
        final double getLength(ExperimentSimulation<?> experiment) {
            // Reads the enclosing tool bar's timeSettings, so the length reflects the latest
            // pop-up entries.
            return timeSettings.computeLength(experiment);
        }
    }
}
