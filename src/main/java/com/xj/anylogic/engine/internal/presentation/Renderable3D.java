package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;

/**
 * Presentation element that can be shown in a 3D view.
 */
public interface Renderable3D extends PresentationElement {

	/**
	 * Returns the presentable (the context) this element belongs to, or null.
	 */
	Presentable getPresentable();
}
