/*
 * Carries an arbitrary value for a presentation element to the visitor's ObjectCommand overload;
 * the value is neither typed nor checked.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public final class ObjectCommand extends PresentationCommand {

	public final Object value;

	public ObjectCommand(PresentationElement presentation, Object value) {
		super(presentation);
		this.value = value;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
