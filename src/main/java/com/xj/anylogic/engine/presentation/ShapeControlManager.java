package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.analysis.BarChart;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.PieChart;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.analysis.StackChart;
import com.xj.anylogic.engine.analysis.TimeColorChart;
import com.xj.anylogic.engine.analysis.TimePlot;
import com.xj.anylogic.engine.analysis.TimeStackChart;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * This class manages presentation elements -- all kinds of controls for parameters,
 * charts, etc. -- on the {@link Panel}.
 */
public class ShapeControlManager
{
	/**
	 * Controls created or confirmed by this manager. findControl returns the first match, so at
	 * most one entry per (p, i, j) is expected.
	 */
	private ArrayList<ShapeControl> controls = new ArrayList<ShapeControl>();
	Panel panel;
	
	/**
	 * Does nothing when no control matches (p, i, j).
	 */
	public void setControlValueToDefalt(Presentable p, int i, int j) {
		ShapeControl control = findControl(p, i, j);
		if(control == null)
			return;
		control.setValueToDefault();
	}

	/**
	 * @param p the presentable element to which the control belongs
	 * @param i the index of the control within the element
	 * @return the specified control, or <code>null</code> if there is none
	 */
	public ShapeControl findControl(Presentable p, int i, int j) {
		// This is a linear search, and the first control that matches (p, i, j) wins.
		for(ShapeControl control : controls)
			if(control.matches(p, i, j))
				return control;
		
		return null;
	}
	
	ShapeControlManager(Panel panel) {
		this.panel = panel;
	}
	
	/**
	 * Marks all controls as not confirmed
	 */
	final void deactivateAll() {
		for(ShapeControl control : controls)
			control.setConfirmed(false);		
	}
	
	/**
	 * Controls which are not confirmed (via calls to {@link #confirmControl(Presentable, int, int, int, int, int, int)})
	 * are hidden and removed from the internal list. Confirmed controls which are not shown yet are shown.
	 */
	final void updateControls() {
		// Iterates backwards so that removing the current entry shifts only entries already
		// visited.
		for (int i = controls.size() - 1; i >= 0; i--) {
			ShapeControl control = controls.get(i);
			if (!control.isConfirmed()) {
				// Unconfirmed controls are hidden before they leave the list, so a dropped control
				// is never left on screen.
				control.setShown(false);
				controls.remove(control);
			}
			else if (!control.isShown())
				control.setShown(true);
		}		
	}
	
	final boolean hasWindow3D() {
		for(ShapeControl control : controls)
			if(control instanceof ShapeWindow3D)
				return true;
		return false;
	}
	
	/**
	 * Updates the transforms of the confirmed {@link ShapeWindow3D} controls.
	 * @see ShapeWindow3D#updateTransforms()
	 */
	final void refreshWindows3D() {
		for(ShapeControl control : controls)
			if(control instanceof ShapeWindow3D && control.isConfirmed())
				((ShapeWindow3D)control).updateTransforms();
	}
	
	/**
	 * Creates a new control or confirms an already created one,
	 * then updates its bounds, enabled state and contents.
	 * 
	 * @param p the presentable element to which the control belongs
	 * @param i the index of the control within the element
	 * @param j the index of the subtype of the control
	 */
	public void confirmControl(Presentable p, int i, int j, int x, int y, int width, int height) {
		// The shape type is read on every call, but it is used only when a new control has to be
		// created.
		int shapeType = p.getShapeType(i);
		ShapeControl control = findControl(p, i, j);
		// A control is created only on its first confirmation. An unsupported shape type throws
		// RuntimeException before anything is added to the list.
		if(control == null) {
			switch (shapeType) {
				case Presentable.SHAPE_COMBOBOX: control = new ShapeComboBox        (p, i, j); break;
				case Presentable.SHAPE_LISTBOX: control = new ShapeListBox         (p, i, j); break;
				case Presentable.SHAPE_CHECKBOX: control = new ShapeCheckBox        (p, i, j); break;	
				case Presentable.SHAPE_RADIOBUTTONS: control = new ShapeRadioButtonGroup(p, i, j); break;	
				case Presentable.SHAPE_SLIDER: control = new ShapeSlider          (p, i, j); break;	
				case Presentable.SHAPE_TEXTFIELD: control = new ShapeTextField       (p, i, j); break;
				case Presentable.SHAPE_BUTTON: control = new ShapeButton          (p, i, j); break;	
				case Presentable.SHAPE_FILECHOOSER: control = new ShapeFileChooser     (p, i, j); break;
				case Presentable.SHAPE_PROGRESSBAR: control = new ShapeProgressBar     (p, i, j); break;
				case Presentable.SHAPE_CHART_PIE: control = new PieChart      (p, i, j); break;
				case Presentable.SHAPE_CHART_BAR: control = new BarChart      (p, i, j); break;
				case Presentable.SHAPE_CHART_PLOT: control = new Plot          (p, i, j); break;
				case Presentable.SHAPE_CHART_TIME_PLOT: control = new TimePlot      (p, i, j); break;
				case Presentable.SHAPE_CHART_TIME_STACK: control = new TimeStackChart (p, i, j); break;
				case Presentable.SHAPE_CHART_TIME_COLOR: control = new TimeColorChart (p, i, j); break;
				case Presentable.SHAPE_CHART_HISTOGRAM: control = new Histogram     (p, i, j); break;
				case Presentable.SHAPE_CHART_HISTOGRAM2D: control = new Histogram2D   (p, i, j); break;
				case Presentable.SHAPE_CHART_STACK: control = new StackChart  (p, i, j); break;

				default:
					throw new RuntimeException(String.format(Messages.SHAPE_TYPE_NOT_SUPPORTED, Integer.valueOf(shapeType)));
			}
			// An existing control that is already confirmed in this pass returns below. This keeps
			// bounds, enabled state and update() from running twice.
			controls.add(control);
		}
		else
			if(control.isConfirmed())
				return; // duplicate controls must be skipped

		// At this point 'control' is valid
		control.setConfirmed(true);

		// Bounds are reset only when at least one of x, y, width or height differs from the
		// component's current value.
		JComponent c = control.getJComponent();

		// Update bounds
		if(c.getX() != x || c.getY() != y || c.getWidth() != width || c.getHeight() != height)
			c.setBounds(x, y, width, height);
		
		// Update enabled state
		boolean controlEnabledState = p.isShapeControlEnabled(i, j);
		// The enabled state is written only when it changes.
		if (c.isEnabled() != controlEnabledState) {
			c.setEnabled(controlEnabledState);
		}
		
		// The control updates its contents after its bounds and enabled state are applied.
		control.update();
	}
		
	/**
	 * Called when a non-regular ShapeControl is confirmed during panel update.
	 * <p>
	 * The control is added to the list of existing controls if needed and its bounds are updated.
	 * Charts are refreshed.
	 * 
	 * @param control the control to be confirmed
	 */
	public void confirmControl(ShapeControl control, int x, int y, int width, int height) {
		// The contains check keeps the control from being listed twice. Unlike the other overload,
		// a control that is already confirmed still gets its bounds set and its chart refreshed.
		if(!controls.contains(control))
			controls.add(control);
		
		control.setConfirmed(true);
		JComponent c = control.getJComponent();
		
		// Update bounds
		if(c.getX() != x || c.getY() != y || c.getWidth() != width || c.getHeight() != height)
			c.setBounds(x, y, width, height);
		
		// Only charts are refreshed here. Other controls are left as they are.
		if (control instanceof Chart) {
			((Chart) control).refresh();
		}
	}

	/**
	 * Schedules the ShapeControl to asynchronously commit its value.
	 * <p>
	 * The update will take place after all previously scheduled tasks in the model queue
	 * complete.
	 * 
	 * @param control the {@link ShapeControl} to be scheduled for update
	 */
	final void scheduleControlUpdate(ShapeControl control) {
		// The commit does not run on the calling thread. It is queued on the experiment's
		// mutexModelActionQueue behind earlier tasks.
		Experiment experiment = panel.getPresentation().getExperiment();
		experiment.mutexModelActionQueue.submit(
				new ControlUpdateTask(this, experiment, control));
	}
}
