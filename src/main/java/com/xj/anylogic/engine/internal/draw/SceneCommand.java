package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;

/**
 * Command on a whole 3D scene (a 3D window).
 */
public final class SceneCommand extends PresentationCommand {

	/**
	 * What happens to a 3D window's scene; sent with
	 * {@link DrawVisitor#sendEvent}.
	 */
	public enum Batch {
		/** The window is shown: create its scene. */
		CREATE,
		/** The window is hidden: destroy its scene. */
		DESTROY,
		/** The window changed its size. */
		RESIZE
	}

	public SceneCommand(PresentationElement presentation) {
		super(presentation);
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
