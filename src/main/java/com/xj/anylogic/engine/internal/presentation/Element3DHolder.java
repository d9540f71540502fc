package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.presentation.Element3D_xjal;

/**
 * Object that keeps a reference to the 3D element the renderer made for it.
 */
public interface Element3DHolder {

	/**
	 * Associates the 3D element (null drops the reference).
	 */
	void set3DElement_xjal(Element3D_xjal element);

	/**
	 * Returns the associated 3D element, or null.
	 */
	Element3D_xjal get3DElement_xjal();
}
