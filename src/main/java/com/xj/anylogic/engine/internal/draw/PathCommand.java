/*
 * Carries a path of count points, given as separate x, y and z arrays, plus a closed flag and the
 * bounded-shape styles. count is stored alongside the arrays and is not compared with their
 * lengths.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class PathCommand extends BoundedCommand {

	public final double[] xs;

	public final double[] ys;

	public final double[] zs;

	public final boolean closed;

	public final int segments;

	public final int count;

	public PathCommand(PresentationElement presentation, int count, double[] x, double[] y,
			double[] z, boolean closed, float strokeWeight, double radius,
			Object fillStyle, Object strokeStyle) {
		super(presentation, radius, strokeWeight, fillStyle, strokeStyle);
		this.xs = x;
		this.ys = y;
		this.zs = z;
		this.count = count;
		// A closed path counts one segment per point and an open one counts one fewer, floored at
		// zero: count 4 gives 4 closed or 3 open, and count 0 gives 0 either way.
		this.segments = closed ? count : Math.max(0, count - 1);
		this.closed = closed;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
