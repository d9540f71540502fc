/*
 * Extends the line command with a start angle, a sweep angle and a thickness. Its final visit
 * overrides the line one, so visitors receive it through their ArcCommand overload and not the
 * LineCommand one.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class ArcCommand extends LineCommand {

	public final double startAngle;

	public final double sweepAngle;

	public final double thickness;

	public ArcCommand(PresentationElement p, double x1, double y1, int lineWidth,
			double startAngle, double sweepAngle, float size, double radius, double arcWidth, Object fillStyle,
			Object strokeStyle) {
		super(p, x1, y1, lineWidth, size, radius, fillStyle, strokeStyle);
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		// The constructor's arcWidth argument is stored under the name thickness.
		this.thickness = arcWidth;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
