package com.xj.anylogic.engine.internal.draw;

import java.awt.Color;

/**
 * Holds fill and stroke colors plus an alpha. As a plain draw command with no presentation
 * element, it always reaches the visitor when accepted.
 */
public final class ColorCommand extends DrawCommand {

	public final Color fillColor;

	public final Color strokeColor;

	public final float alpha;

	public ColorCommand(Color fillColor, Color strokeColor, float alpha) {
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.alpha = alpha;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
