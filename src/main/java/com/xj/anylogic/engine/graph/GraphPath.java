package com.xj.anylogic.engine.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Path through a graph: a chain of vertices from the source to the target.
 */
public class GraphPath {

	private final List<Vertex> vertices;

	/**
	 * @param graph the graph the path runs in (the edges are found through the vertices)
	 * @param vertices the vertices from source to target; consecutive ones must be joined by an edge
	 */
	public GraphPath(Graph graph, List<Vertex> vertices) {
		if (vertices == null)
			throw new IllegalArgumentException("Argument 'vertices' is null");
		this.vertices = Collections.unmodifiableList(new ArrayList<Vertex>(vertices));
	}

	/**
	 * Returns the edges between consecutive vertices, in order; an edge is taken in either
	 * direction. A path of one vertex has no edges.
	 *
	 * @throws IllegalStateException if two consecutive vertices are not joined by an edge
	 */
	public List<Edge> getEdges() {
		List<Edge> result = new ArrayList<Edge>();
		for (int i = 1; i < vertices.size(); i++) {
			Edge edge = vertices.get(i - 1).findEdge(vertices.get(i), false);
			if (edge == null)
				throw new IllegalStateException("No edge between path vertices " + (i - 1) + " and " + i);
			result.add(edge);
		}
		return result;
	}
}
