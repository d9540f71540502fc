package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

/**
 * Image drawn on the element; the renderer reads the image from the element.
 */
public final class ImageCommand extends PresentationCommand {

	public ImageCommand(PresentationElement presentation) {
		super(presentation);
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
