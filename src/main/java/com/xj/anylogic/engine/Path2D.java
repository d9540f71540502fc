package com.xj.anylogic.engine;

/**
 * Open polyline an agent can move along: an origin and vertex offsets from it, segment i joining
 * vertex i to vertex i + 1.
 *
 * @see AgentContinuous2D#moveTo(double, double, Path2D)
 */
public interface Path2D {

	/** @return x of the origin */
	double getX();

	/** @return y of the origin */
	double getY();

	/** @return the number of vertices */
	int getNPoints();

	/** @return x offset of vertex i from the origin */
	double getPointDx(int i);

	/** @return y offset of vertex i from the origin */
	double getPointDy(int i);
}
