/*
 * Bundles several draw commands under one presentation element, so a visitor can handle them
 * together through its CommandList overload.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public final class CommandList extends PresentationCommand {

	private static final long serialVersionUID = -3704149210655828907L;

	public final DrawCommand[] commands;

	public CommandList(PresentationElement p, DrawCommand... commands) {
		super(p);
		// The varargs array is kept by reference, so a caller that passes an explicit array shares
		// it with this command.
		this.commands = commands;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
