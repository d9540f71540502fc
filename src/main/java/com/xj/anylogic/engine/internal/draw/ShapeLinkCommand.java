/*
 * Links two top-level presentation groups. Mind the argument order: the second argument owns the
 * command and decides whether it dispatches, while the first is only stored as shape.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

public final class ShapeLinkCommand extends PresentationCommand {

	public final PresentationElement shape;

	public ShapeLinkCommand(ShapeTopLevelPresentationGroup shape,
			ShapeTopLevelPresentationGroup p) {
		super(p);
		this.shape = shape;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
