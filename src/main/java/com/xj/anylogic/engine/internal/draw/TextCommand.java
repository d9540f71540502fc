/*
 * Carries a text string and an integer font size for a presentation element, both stored
 * unchecked, to the visitor's TextCommand overload.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public class TextCommand extends PresentationCommand {

	public final String text;

	public final int fontSize;

	public TextCommand(PresentationElement p, String text, int fontSize) {
		super(p);
		this.text = text;
		this.fontSize = fontSize;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
