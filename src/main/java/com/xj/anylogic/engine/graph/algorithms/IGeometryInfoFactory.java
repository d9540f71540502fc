/*
 * Creates the geometry info for a vertex or an edge; GeometryUtils.addGeometryInfo calls it and
 * attaches the result under the Geometry info name.
 */
package com.xj.anylogic.engine.graph.algorithms;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;

import java.util.Map;

public interface IGeometryInfoFactory {
	/**
	 * The caller chooses T, so a result of another type fails with ClassCastException only where
	 * it is used.
	 */
	public <T extends IVertexGeometryInfo> T createVertexInfo(Vertex vertex, Map<String, Object> userContext);

	public <T extends IEdgeGeometryInfo> T createEdgeInfo(Edge edge, Map<String, Object> userContext);
}
