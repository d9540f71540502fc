/*
 * Sends a width and height, as floats, for a presentation element to the visitor's SizeCommand
 * overload, with no clamping of zero or negative values.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public final class SizeCommand extends PresentationCommand {

	public final float width;

	public final float height;

	public SizeCommand(PresentationElement presentation, float width, float height) {
		super(presentation);
		this.width = width;
		this.height = height;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
