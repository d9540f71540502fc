package com.xj.anylogic.engine.presentation;

/**
 * The renderer's handle for a 3D element. Shapes, lights and windows only keep it; the renderer
 * creates the subclasses.
 */
public abstract class Element3D_xjal {

	/**
	 * Creates a new element handle.
	 */
	protected Element3D_xjal() {
	}
}
