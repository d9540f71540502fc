package com.xj.anylogic.engine;

/**
 * Something placed at a height in 3D space.
 */
public interface Locatable3D {

	/** @return the z coordinate */
	double getZ();

	/** @return the z offset of the location */
	double getZOffset();
}
