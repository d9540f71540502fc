/*
 * Adds a start point and an integer line width to the bounded-shape fields. Its visit is not
 * final, so ArcCommand can redirect dispatch to its own overload.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

/**
 * Line from the given point, with fill and stroke styles.
 */
public class LineCommand extends BoundedCommand {

	public final double x1;

	public final double y1;

	public final int lineWidth;

	public LineCommand(PresentationElement p, double x1, double y1, int lineWidth, float size,
			double radius, Object fillStyle, Object strokeStyle) {
		super(p, radius, size, fillStyle, strokeStyle);
		this.x1 = x1;
		this.y1 = y1;
		this.lineWidth = lineWidth;
	}

	@Override
	void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
