package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of shapes drawn in its own frame. Members are Shapes, ReplicatedShapes, Integer shape indexes of the owner,
 * or other objects (such as lights) that are carried but not drawn. Later members paint over earlier ones, and clicks
 * and hit tests try the topmost first.
 */
public class ShapeGroup extends Shape {
	private static final long serialVersionUID = -1937021618542356812L;

	private final ArrayList<Object> shapes = new ArrayList<Object>();

	public ShapeGroup() {
	}

	/** Creates a group owned by presentable holding the given members. */
	public ShapeGroup(Presentable presentable, boolean visible, double x, double y, double rotation, Object... shapes) {
		this.presentable = presentable;
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		for (Object shape : shapes)
			add(shape);
	}

	/** @return the live list of members */
	public List<Object> getShapes() {
		return shapes;
	}

	/** Appends a member; a Shape is attached to this group. */
	public void add(Object shape) {
		shapes.add(shape);
		if (shape instanceof Shape)
			((Shape) shape).attachToGroup(this);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform parent, boolean isTriggerPresented) {
		if (!shouldDraw(isTriggerPresented))
			return;
		PresentationSupport.applyTransform(g, parent, x, y, rotation, scaleX, scaleY);
		AffineTransform at = g.getTransform();
		for (Object member : shapes) {
			if (member instanceof Shape)
				((Shape) member).draw(panel, g, at, isTriggerPresented);
			else if (member instanceof ReplicatedShape)
				((ReplicatedShape) member).draw(panel, g, at, isTriggerPresented);
			else if (member instanceof Integer)
				getPresentable().drawShape((Integer) member, panel, g, at, isTriggerPresented);
			g.setTransform(at);
		}
	}

	@Override
	public boolean contains(double x, double y) {
		if (!visible)
			return false;
		double lx = PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double ly = PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		for (int k = shapes.size() - 1; k >= 0; k--) {
			Object member = shapes.get(k);
			if (member instanceof Shape ? ((Shape) member).contains(lx, ly)
					: member instanceof ReplicatedShape ? ((ReplicatedShape) member).contains(lx, ly)
					: member instanceof Integer && getPresentable().contains((Integer) member, lx, ly))
				return true;
		}
		return false;
	}

	/** Offers the click to the members, topmost first; if none consumes it, a hit goes to {@link #onClick}. */
	@Override
	public boolean onClickAt(double x, double y, boolean isTriggerPresented) {
		if (!canHandleClick(isTriggerPresented))
			return lastClickHit = false;
		double lx = PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double ly = PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		for (int k = shapes.size() - 1; k >= 0; k--) {
			Object member = shapes.get(k);
			if (member instanceof Shape ? ((Shape) member).onClickAt(lx, ly, isTriggerPresented)
					: member instanceof ReplicatedShape ? ((ReplicatedShape) member).onClickAt(lx, ly, isTriggerPresented)
					: member instanceof Integer && getPresentable().onShapeClickAt((Integer) member, lx, ly, isTriggerPresented))
				return lastClickHit = true;
		}
		lastClickHit = contains(x, y);
		return lastClickHit && onClick(lx, ly);
	}
}
