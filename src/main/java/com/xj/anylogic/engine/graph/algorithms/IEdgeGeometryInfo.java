package com.xj.anylogic.engine.graph.algorithms;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.IGraphNodeInfo;

/**
 * Edge geometry stored under GraphNodeInfos.Geometry. GeometryUtils reads the endpoints for
 * intersection tests and getLength for path length sums.
 */
public interface IEdgeGeometryInfo extends IGraphNodeInfo {
	public final String SOURCE_X_PROPERTY = "sourceX";
	public final String SOURCE_Y_PROPERTY = "sourceY";
	public final String TARGET_X_PROPERTY = "targetX";
	public final String TARGET_Y_PROPERTY = "targetY";
	public final String LENGTH_PROPERTY = "length";

	/** Returns edge */
	public Edge getEdge();

	/** Returns source position x value */
	public double getSourceX();

	/** Returns source position y value */
	public double getSourceY();

	/** Returns target position x value */
	public double getTargetX();

	/** Returns target position y value */
	public double getTargetY();

	/** Returns length of edge */
	public double getLength();
}
