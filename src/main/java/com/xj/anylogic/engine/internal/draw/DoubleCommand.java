/*
 * Sends a pair of double values for one presentation element to the visitor's DoubleCommand
 * overload; this class gives the two values no fixed meaning.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class DoubleCommand extends PresentationCommand {

	private static final long serialVersionUID = 3263927369519594717L;

	public final double first;

	public final double second;

	public DoubleCommand(PresentationElement presentation, double first, double second) {
		super(presentation);
		this.first = first;
		this.second = second;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
