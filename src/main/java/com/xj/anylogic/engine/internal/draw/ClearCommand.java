/*
 * Carries only its presentation element; like every presentation command, it is dropped without
 * dispatch once that element is cleared.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public final class ClearCommand extends PresentationCommand {

	private static final long serialVersionUID = -3704149210655828907L;

	public ClearCommand(PresentationElement presentation) {
		super(presentation);
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
