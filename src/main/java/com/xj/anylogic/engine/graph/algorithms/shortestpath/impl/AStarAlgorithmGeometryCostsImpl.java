/*
 * Supplies the two costs an A* search needs from vertex and edge geometry. The cost of crossing an
 * edge is the length held in its geometry info. The estimate between two vertices is the
 * straight-line distance between their coordinates. Both methods reject null arguments with
 * IllegalArgumentException.
 */
package com.xj.anylogic.engine.graph.algorithms.shortestpath.impl;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.GeometryUtils;
import com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;
import com.xj.anylogic.engine.graph.algorithms.shortestpath.IAStarAlgorithmCosts;

/**
 * Класс реализации {@link IAStarAlgorithmCosts}.
 * Расстояние расчетирется на основе координат узлов графа.
 *
 */
public class AStarAlgorithmGeometryCostsImpl implements IAStarAlgorithmCosts {

    @Override
    public double getEdgeGCost(Edge edge, boolean reversed) {
        if (edge == null) {
            throw new IllegalArgumentException("Argument 'edge' is null");
        }
        // The reversed flag is never read, so an edge costs the same length in either direction.
        IEdgeGeometryInfo geometryInfo = GeometryUtils.getGeometryInfo(edge);
        double result = geometryInfo.getLength();
        return result;
    }

    @Override
    public double getVertexHCost(Vertex sourceVertex, Vertex targetVertex) {
        if (sourceVertex == null) {
            throw new IllegalArgumentException("Argument 'sourceVertex' is null");
        }
        if (targetVertex == null) {
            throw new IllegalArgumentException("Argument 'targetVertex' is null");
        }
        // Euclidean distance between the vertices
        IVertexGeometryInfo srcVertexGeoInfo = GeometryUtils.getGeometryInfo(sourceVertex);
        double srcVertexX = srcVertexGeoInfo.getX();
        double srcVertexY = srcVertexGeoInfo.getY();
        IVertexGeometryInfo tgtVertexGeoInfo = GeometryUtils.getGeometryInfo(targetVertex);
        double tgtVertexX = tgtVertexGeoInfo.getX();
        double tgtVertexY = tgtVertexGeoInfo.getY();
        // Only X and Y enter the distance; for example (0,0) and (3,4) give sqrt(9 + 16) = 5.
        double result = Math.sqrt(Math.pow(srcVertexX - tgtVertexX, 2d) + Math.pow(srcVertexY - tgtVertexY, 2d));
        return result;
    }

}
