/*
 * Gives a presentation element's font and a scale factor to the visitor's FontCommand overload;
 * both are stored exactly as passed, with no check on the scale.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

import java.awt.Font;

public final class FontCommand extends PresentationCommand {

	public final Font font;

	public final double scale;

	public FontCommand(PresentationElement p, Font font, double scale) {
		super(p);
		this.font = font;
		this.scale = scale;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
