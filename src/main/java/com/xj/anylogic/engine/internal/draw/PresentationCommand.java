/*
 * Base for commands tied to a presentation element. accept is final and dispatches only while that
 * element is non-null, so a null element or a later clearPresentation turns the command into a
 * no-op for every visitor.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public abstract class PresentationCommand extends DrawCommand {

	private static final long serialVersionUID = -1619768594011182611L;

	private PresentationElement presentation;

	PresentationCommand(PresentationElement presentation) {
		this.presentation = presentation;
	}

	public final PresentationElement getPresentation() {
		return presentation;
	}

	public final void clearPresentation() {
		presentation = null;
	}

	@Override
	public final void accept(DrawVisitor visitor) {
		if (presentation != null) {
			super.accept(visitor);
		}
	}
}
