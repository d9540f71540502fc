/*
 * Carries a single alpha value, tied to no presentation element, to the visitor's AlphaCommand
 * overload.
 */
package com.xj.anylogic.engine.internal.draw;

public final class AlphaCommand extends DrawCommand {

	public final float alpha;

	public AlphaCommand(float alpha) {
		this.alpha = alpha;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
