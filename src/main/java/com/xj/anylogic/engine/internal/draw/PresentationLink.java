/*
 * Links a source presentation element, which owns the command and decides whether it dispatches,
 * to a target element that is passed along unchanged.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public final class PresentationLink extends PresentationCommand {

	public final PresentationElement target;

	public PresentationLink(PresentationElement source, PresentationElement target) {
		super(source);
		this.target = target;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
