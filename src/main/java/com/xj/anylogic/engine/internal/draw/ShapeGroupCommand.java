/*
 * Pairs a presentation element with a nested shape, which the two public constructors restrict to
 * a 3D shape group or an embedded object presentation.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeEmbeddedObjectPresentation;

public class ShapeGroupCommand extends PresentationCommand {

	public final PresentationElement shape;

	public ShapeGroupCommand(PresentationElement presentation,
			Shape3DGroup object) {
		// The cast selects the private constructor; without it, this call would resolve back to
		// this same constructor.
		this(presentation, (PresentationElement) object);
	}

	public ShapeGroupCommand(PresentationElement presentation,
			ShapeEmbeddedObjectPresentation object) {
		this(presentation, (PresentationElement) object);
	}

	private ShapeGroupCommand(PresentationElement presentation, PresentationElement object) {
		super(presentation);
		this.shape = object;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
