/*
 * Describes one box for a presentation element, with its three dimensions, position and rotation,
 * and delivers it through the visitor's BoxCommand overload.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class BoxCommand extends PresentationCommand {

	private static final long serialVersionUID = 3263927369519594717L;

	public final float width;

	public final float height;

	public final float depth;

	public final double x;

	public final double y;

	public final double z;

	public final double rotation;

	public BoxCommand(PresentationElement p, double width, double height, double depth, double x,
			double y, double z, double rotation) {
		super(p);
		// The dimensions are narrowed to float when stored, while position and rotation stay
		// double, so very large or very precise sizes lose precision here.
		this.width = (float) width;
		this.height = (float) height;
		this.depth = (float) depth;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = rotation;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
