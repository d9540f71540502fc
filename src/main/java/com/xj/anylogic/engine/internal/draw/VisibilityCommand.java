/*
 * Tells the visitor whether one presentation element is visible; once that element is cleared, the
 * command no longer dispatches at all.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class VisibilityCommand extends PresentationCommand {

	private static final long serialVersionUID = 4580888208608299375L;

	public final boolean visible;

	public VisibilityCommand(PresentationElement presentation, boolean visible) {
		super(presentation);
		this.visible = visible;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
