package com.xj.anylogic.engine;

/**
 * Path with vertical coordinates as well.
 *
 * @see AgentContinuous3D#moveTo(double, double, double, Path3D)
 */
public interface Path3D extends Path2D {

	/** @return z of the origin */
	double getZ();

	/** @return z offset of vertex i from the origin */
	double getPointDz(int i);
}
