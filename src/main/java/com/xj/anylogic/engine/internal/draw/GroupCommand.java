/*
 * Wraps a 3D shape group, but visit and accept are both overridden as empty methods, so handing it
 * to a visitor has no effect.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.presentation.Shape3DGroup;

public final class GroupCommand extends DrawCommand {

	private static final long serialVersionUID = 3263927369519594717L;

	public final Shape3DGroup group;

	public GroupCommand(Shape3DGroup group) {
		this.group = group;
	}

	@Override
	final void visit(DrawVisitor visitor) {
	}

	@Override
	public final void accept(DrawVisitor visitor) {
	}
}
