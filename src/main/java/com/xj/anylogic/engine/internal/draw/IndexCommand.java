/*
 * Carries one integer for a presentation element; DrawVisitor.sendNavigationMode uses this type to
 * pass a 3D window's navigation mode.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

public final class IndexCommand extends PresentationCommand {

	public final int index;

	public IndexCommand(PresentationElement presentation, int index) {
		super(presentation);
		this.index = index;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
