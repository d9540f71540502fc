/*
 * Carries a three-axis offset with radius, size and fill style for one presentation element; the
 * base class clamps radius and size as it does for the other bounded shapes.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class OffsetCommand extends BoundedCommand {

	public final double offsetX;

	public final double offsetY;

	public final double offsetZ;

	public OffsetCommand(PresentationElement presentation, double radius, float size,
			double offsetX, double offsetY, double offsetZ, Object fillStyle,
			Object strokeStyle) {
		super(presentation, radius, size, fillStyle, null);
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.offsetZ = offsetZ;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
