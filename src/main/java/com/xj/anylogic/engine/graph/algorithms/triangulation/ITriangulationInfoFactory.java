/*
 * Creates the triangulation info for a vertex or an edge, typed by the caller's generic parameter
 * and given a parameter map.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;

import java.util.Map;

public interface ITriangulationInfoFactory {

    public <T extends IVertexTriangulationInfo> T createVertexInfo(Vertex vertex, Map<String, Object> parameters);

    public <T extends IEdgeTriangulationInfo> T createEdgeInfo(Edge edge, Map<String, Object> parameters);

}
