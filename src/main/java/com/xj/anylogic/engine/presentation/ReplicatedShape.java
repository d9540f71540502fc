package com.xj.anylogic.engine.presentation;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The replications of one persistent shape. They are drawn in index order, so the last one is on top and clicks try it
 * first.
 */
public class ReplicatedShape implements Serializable {
	private static final long serialVersionUID = -6302231542745046813L;

	private final ArrayList<Shape> shapes = new ArrayList<Shape>();

	/** Appends a replication. */
	public void add(Shape shape) {
		shapes.add(shape);
	}

	public int size() {
		return shapes.size();
	}

	public Shape get(int index) {
		return shapes.get(index);
	}

	/** Draws every replication relative to parent. */
	public void draw(Panel panel, Graphics2D g, AffineTransform parent, boolean isTriggerPresented) {
		for (Shape shape : shapes) {
			shape.draw(panel, g, parent, isTriggerPresented);
			g.setTransform(parent);
		}
	}

	/** @return true if a replication, tried from the last, consumes the click */
	public boolean onClickAt(double x, double y, boolean isTriggerPresented) {
		for (int k = shapes.size() - 1; k >= 0; k--)
			if (shapes.get(k).onClickAt(x, y, isTriggerPresented))
				return true;
		return false;
	}

	/** @return whether some replication contains the point */
	public boolean contains(double x, double y) {
		for (Shape shape : shapes)
			if (shape.contains(x, y))
				return true;
		return false;
	}
}
