package com.xj.anylogic.engine.presentation;

import java.io.Serializable;

/**
 * A point of a presentation (its top left corner) that a view can be moved to; the presentable names it in
 * getViewAreas.
 */
public class ViewArea implements Serializable {
	private static final long serialVersionUID = -5377651021391622016L;

	private final double x, y;

	public ViewArea(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
