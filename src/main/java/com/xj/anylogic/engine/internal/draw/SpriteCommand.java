/*
 * Carries a float position, separate double x and y scales, and a timestamp for a presentation
 * element; DrawVisitor.sendCamera and sendEvent pass a 3D window's camera in this type.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class SpriteCommand extends PresentationCommand {

	public final long timestamp;

	public final float x;

	public final float y;

	public final float z;

	public final double scaleY;

	public final double scaleX;

	public SpriteCommand(PresentationElement presentation, float x, float y, float z,
			double scaleX, double scaleY, long timestamp) {
		super(presentation);
		this.x = x;
		this.y = y;
		this.z = z;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.timestamp = timestamp;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
