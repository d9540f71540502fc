/*
 * Pairs each given vertex or edge with a new triangulation record linked to it, and rejects null
 * arguments.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation.impl;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.triangulation.IEdgeTriangulationInfo;
import com.xj.anylogic.engine.graph.algorithms.triangulation.ITriangulationInfoFactory;
import com.xj.anylogic.engine.graph.algorithms.triangulation.IVertexTriangulationInfo;

import java.io.Serializable;
import java.util.Map;

/**
 * Creates a new triangulation record for each vertex or edge. The params map is ignored.
 * Serializable, because a Triangulation keeps its factory when it is written.
 */
public class TriangulationInfoFactoryImpl implements ITriangulationInfoFactory, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IVertexTriangulationInfo> T createVertexInfo(Vertex vertex, Map<String, Object> params) {
        if (vertex == null) {
            throw new IllegalArgumentException("Argument 'vertex' is null");
        }
        // The unchecked cast returns the concrete record as whichever interface subtype the caller
        // asks for; asking for a different subtype fails with ClassCastException where the result
        // is assigned.
        return (T) new VertexTriangulationInfoImpl(vertex);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IEdgeTriangulationInfo> T createEdgeInfo(Edge edge, Map<String, Object> params) {
        if (edge == null) {
            throw new IllegalArgumentException("Argument 'edge' is null");
        }
        return (T) new EdgeTriangulationInfoImpl(edge);
    }

}
