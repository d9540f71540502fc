/*
 * Per-vertex graph node info that exposes the triangles touching that vertex.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.IGraphNodeInfo;

import java.util.Set;

public interface IVertexTriangulationInfo extends IGraphNodeInfo {

    public Set<Triangle> getTriangles();

}
