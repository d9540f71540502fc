/*
 * Per-edge graph node info that exposes the triangles containing that edge.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.IGraphNodeInfo;

import java.util.Set;

public interface IEdgeTriangulationInfo extends IGraphNodeInfo {

    public Set<Triangle> getTriangles();

}
