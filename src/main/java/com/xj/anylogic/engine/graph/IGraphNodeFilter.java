package com.xj.anylogic.engine.graph;

/**
 * Decides which vertices and edges a graph search may use.
 */
public interface IGraphNodeFilter {

	/**
	 * @return whether the search may pass through the vertex
	 */
	boolean accept(Vertex vertex);

	/**
	 * @return whether the search may walk along the edge
	 */
	boolean accept(Edge edge);
}
