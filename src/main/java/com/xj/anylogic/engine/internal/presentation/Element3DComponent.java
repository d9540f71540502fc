package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;

/**
 * 3D element holder that is shown as a part of a 3D scene.
 */
public interface Element3DComponent extends Renderable3D, Element3DHolder {

	/**
	 * Sets the presentation context used while the component has no owner.
	 */
	void setContextReference_xjal(Presentable contextPresentable);
}
