package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.support.EngineSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * A shape shown as a Swing component placed on the panel by {@link ShapeControlManager}. A control created for shape
 * (i, j) of a Presentable reads its properties from it and reports user actions to it: a change of value calls
 * {@link #fireValueChanged()}, which commits the value on the model thread and then runs {@link #action()}.
 */
public abstract class ShapeControl extends Shape {
	private static final long serialVersionUID = -2632785807104826622L;

	/** Shape index and replication of the control in its presentable (-1 for a control not described by index). */
	protected int shapeIndex = -1, itemIndex = -1;
	/** While set, a value change does not run the action. */
	protected boolean deferAction;
	/** While set, change events of the component are not reported (the value is being set by code). */
	protected boolean settingValue;
	/** Size of the control in its own frame. */
	protected double width, height;
	private transient boolean confirmed;
	/** Whether the control is shown; ShapeWindow3D also sets it when the renderer shows or hides it. */
	transient boolean shown;

	/** Creates a control with the given bounds. */
	protected ShapeControl(Presentable presentable, boolean visible, int x, int y, int width, int height) {
		this.presentable = presentable;
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/** Creates the control of shape (i, j) of presentable, placed as that shape. */
	protected ShapeControl(Presentable presentable, int i, int j) {
		this.presentable = presentable;
		this.shapeIndex = i;
		this.itemIndex = j;
		this.x = presentable.getShapeX(i, j);
		this.y = presentable.getShapeY(i, j);
		this.width = presentable.getShapeWidth(i, j);
		this.height = presentable.getShapeHeight(i, j);
	}

	/** Reports the committed value to the presentable. */
	public abstract void action();

	/** @return the component placed on the panel */
	public abstract JComponent getJComponent();

	/** Sets the value given by the presentable as default, without running the action. */
	public abstract void setValueToDefault();

	/** Confirms this control on the panel at the device rectangle of its bounds. */
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform parent, boolean isTriggerPresented) {
		if (panel == null || !shouldDraw(isTriggerPresented))
			return;
		Point2D a = parent.transform(new Point2D.Double(x, y), null);
		Point2D b = parent.transform(new Point2D.Double(x + width * scaleX, y + height * scaleY), null);
		panel.getShapeControlManager().confirmControl(this, (int) Math.round(Math.min(a.getX(), b.getX())),
			(int) Math.round(Math.min(a.getY(), b.getY())), (int) Math.round(Math.abs(b.getX() - a.getX())),
			(int) Math.round(Math.abs(b.getY() - a.getY())));
	}

	@Override
	public boolean contains(double x, double y) {
		return visible && PresentationSupport.rectangleContains(PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX),
			PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY), width, height);
	}

	/** Refreshes the component from the presentable. */
	public void update() {
		updateComponent();
	}

	/** Reads the properties that may change while shown; the default reads none. */
	void updateComponent() {
	}

	final boolean matches(Presentable p, int i, int j) {
		return presentable == p && shapeIndex == i && itemIndex == j;
	}

	final void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	final boolean isConfirmed() {
		return confirmed;
	}

	/** Adds the component to (or removes it from) the panel of the presentation, if there is one. */
	void setShown(boolean isVisible) {
		shown = isVisible;
		Presentation presentation = presentable == null ? null : presentable.getPresentation();
		Panel panel = presentation == null ? null : presentation.getPanel();
		if (panel == null)
			return;
		if (isVisible)
			panel.add(getJComponent());
		else
			panel.remove(getJComponent());
	}

	boolean isShown() {
		return shown;
	}

	/** @return whether the control is shown in the given mode */
	boolean visible(boolean isTriggerPresented) {
		return shouldDraw(isTriggerPresented);
	}

	/** Commits the current value of the component: runs the action. */
	void commitValue() {
		action();
	}

	/**
	 * Reports a change of value: unless the action is deferred, the commit is queued on the model thread through the
	 * control manager, or run at once when there is none.
	 */
	void fireValueChanged() {
		if (deferAction)
			return;
		ShapeControlManager manager = presentable == null ? null : presentable.getShapeControlManager();
		if (manager != null)
			manager.scheduleControlUpdate(this);
		else
			commitValue();
	}

	/** Runs a change of the component's value made by code: no change event is reported and no action runs. */
	final void setQuietly(Runnable change) {
		boolean defer = deferAction;
		deferAction = true;
		settingValue = true;
		try {
			change.run();
		} finally {
			settingValue = false;
			deferAction = defer;
		}
	}

	/** Applies the fill, line colour and font of shape (i, j) to the component. */
	final void applyShapeStyle(JComponent c) {
		applyFillColor(c, presentable.getShapeFillColor(shapeIndex, itemIndex));
		applyLineColor(c, presentable.getShapeLineColor(shapeIndex, itemIndex));
		c.setFont(presentable.getShapeFont(shapeIndex, itemIndex));
	}

	/** @return the text of shape (i, j) */
	final String shapeText() {
		return EngineSupport.toText(presentable.getShapeText(shapeIndex, itemIndex));
	}

	/** Uses the colour as background; null makes the component transparent. */
	static void applyFillColor(JComponent c, Color fillColor) {
		c.setOpaque(fillColor != null);
		if (fillColor != null)
			c.setBackground(fillColor);
	}

	/** Uses the colour for the text of the component; null keeps the default. */
	static void applyLineColor(JComponent c, Color lineColor) {
		if (lineColor != null)
			c.setForeground(lineColor);
	}
}
