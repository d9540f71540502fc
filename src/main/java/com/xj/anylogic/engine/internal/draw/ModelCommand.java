package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

/**
 * 3D model drawn on the element; the renderer reads the model from the element.
 */
public final class ModelCommand extends PresentationCommand {

	public ModelCommand(PresentationElement presentation) {
		super(presentation);
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
