package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentationElement;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

/**
 * A persistent presentation shape: placed in its parent frame at (x, y) with rotation and scale, drawn and
 * hit-tested in that frame. Its owner is kept in a transient field and given back by {@link #restoreOwner(Object)}.
 */
public abstract class Shape implements Serializable, Cloneable, PresentationElement, OwnerRestorable {
	private static final long serialVersionUID = 2740615930472146341L;

	double x, y, z, rotation, scaleX = 1.0, scaleY = 1.0;
	boolean visible = true;
	/** Whether the shape is shown in public (run-time) mode. */
	boolean shownAtRuntime = true;
	/** Whether the last {@link #onClickAt} hit this shape. */
	boolean lastClickHit;
	/** The owner; not serialized, restored by {@link #restoreOwner(Object)}. */
	protected transient Presentable presentable;
	private ShapeGroup group;

	protected Shape() {
	}

	/** @return the owner of this shape, or that of its group when it has none */
	public Presentable getPresentable() {
		return presentable != null || group == null ? presentable : group.getPresentable();
	}

	/** @return the group holding this shape, or null */
	public ShapeGroup getGroup() {
		return group;
	}

	/** Makes the given Presentable the owner; other objects are ignored. */
	@Override
	public void restoreOwner(Object owner) {
		if (owner instanceof Presentable)
			presentable = (Presentable) owner;
	}

	/**
	 * Draws the shape relative to parent when it should be drawn in this mode; may leave g transformed.
	 * @param isTriggerPresented public mode: shapes not shown at run time are skipped
	 */
	public abstract void draw(Panel panel, Graphics2D g, AffineTransform parent, boolean isTriggerPresented);

	/** @return whether the parent-frame point (x, y) lies on this shape */
	public abstract boolean contains(double x, double y);

	/**
	 * Handles a click at the parent-frame point (x, y): records whether the shape was hit and, if so, passes the
	 * local point to {@link #onClick(double, double)}.
	 * @return true if the click is consumed
	 */
	public boolean onClickAt(double x, double y, boolean isTriggerPresented) {
		if (!canHandleClick(isTriggerPresented))
			return lastClickHit = false;
		lastClickHit = contains(x, y);
		return lastClickHit && onClick(PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX),
			PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY));
	}

	/**
	 * Called when the shape is clicked; the default consumes nothing.
	 * @return true if the click is consumed
	 */
	public boolean onClick(double clickX, double clickY) {
		return false;
	}

	/** @return whether the shape is drawn in the given mode (visible, and shown at run time in public mode) */
	boolean shouldDraw(boolean isTriggerPresented) {
		return visible && (!isTriggerPresented || shownAtRuntime);
	}

	/** @return whether the shape takes clicks in the given mode (same rule as drawing) */
	boolean canHandleClick(boolean isTriggerPresented) {
		return shouldDraw(isTriggerPresented);
	}

	// A shape with a 3D placement changes through it, so that the change is sent to the 3D view.

	public void setX(double x) {
		if (getPlacement() != null)
			getPlacement().setX(x);
		else
			this.x = x;
	}

	public void setY(double y) {
		if (getPlacement() != null)
			getPlacement().setY(y);
		else
			this.y = y;
	}

	public void setPos(double x, double y) {
		if (getPlacement() != null)
			getPlacement().setPosition(x, y);
		else {
			this.x = x;
			this.y = y;
		}
	}

	public void setScale(double scale) {
		if (getPlacement() != null)
			getPlacement().setUniformSize(scale);
		else
			scaleX = scaleY = scale;
	}

	public void setScale(double scaleX, double scaleY) {
		if (getPlacement() != null)
			getPlacement().setSize(scaleX, scaleY);
		else {
			this.scaleX = scaleX;
			this.scaleY = scaleY;
		}
	}

	public void setScaleX(double scaleX) {
		if (getPlacement() != null)
			getPlacement().setWidth(scaleX);
		else
			this.scaleX = scaleX;
	}

	public void setScaleY(double scaleY) {
		if (getPlacement() != null)
			getPlacement().setHeight(scaleY);
		else
			this.scaleY = scaleY;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public void setVisible(boolean visible) {
		if (getPlacement() != null)
			getPlacement().setVisible(visible);
		else
			this.visible = visible;
	}

	/** @return a copy of this shape that belongs to no group */
	@Override
	public Shape clone() {
		try {
			Shape copy = (Shape) super.clone();
			copy.group = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a copy of this shape to the given group and returns it. */
	protected Shape createInGroup(ShapeGroup newParentGroup) {
		Shape copy = clone();
		newParentGroup.add(copy);
		return copy;
	}

	void attachToGroup(ShapeGroup newGroup) {
		group = newGroup;
	}

	/** Sends the 3D part of the shape to the panel; plain shapes have none. */
	void drawEmbedded(Panel panel, boolean select) {
	}

	/** @return the 3D placement of the shape, or null for a plain 2D shape */
	ShapePresentationBase<?> getPlacement() {
		return null;
	}
}
