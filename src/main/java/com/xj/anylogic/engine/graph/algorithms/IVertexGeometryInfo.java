package com.xj.anylogic.engine.graph.algorithms;

import com.xj.anylogic.engine.graph.IGraphNodeInfo;
import com.xj.anylogic.engine.graph.Vertex;

/**
 * Vertex position stored under GraphNodeInfos.Geometry, read for distances and intersection tests.
 */
public interface IVertexGeometryInfo extends IGraphNodeInfo {
	public final String X_PROPERTY = "X";
	public final String Y_PROPERTY = "Y";

	/** Returns vertex */
	public Vertex getVertex();

	/** Returns position x value */
	public double getX();

	/** Returns position y value */
	public double getY();
}
