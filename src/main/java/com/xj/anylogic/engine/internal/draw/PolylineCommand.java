package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

/**
 * Polyline drawn on the element; the renderer reads the points from the element.
 */
public final class PolylineCommand extends PresentationCommand {

	public PolylineCommand(PresentationElement presentation) {
		super(presentation);
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
