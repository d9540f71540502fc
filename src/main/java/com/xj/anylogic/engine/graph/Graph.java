package com.xj.anylogic.engine.graph;

import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.IReferenceContainer;
import com.xj.anylogic.engine.graph.serialization.IReferenceResolvable;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.impl.ReferenceCollectionImpl;
import com.xj.anylogic.engine.graph.serialization.impl.UniqueIdentifiedImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Graph of vertices and edges; each vertex keeps the edges that end at it, and vertices and edges
 * keep infos by name. After reading it back, call
 * {@code resolveReference(getReferenceCollection())} (or the owner's) to re-link its parts.
 */
public class Graph extends UniqueIdentifiedImpl implements IReferenceContainer, IReferenceResolvable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept in insertion order: algorithms visit vertices in this order.
	 */
	private final Set<Vertex> vertices = new LinkedHashSet<Vertex>();

	private final Set<Edge> edges = new LinkedHashSet<Edge>();

	/**
	 * Creates an empty graph.
	 */
	public Graph() {
	}

	/**
	 * Returns all vertices (live set, in the order they were added).
	 */
	public Set<Vertex> getVertices() {
		return vertices;
	}

	/**
	 * Returns all edges (live set, in the order they were added).
	 */
	public Set<Edge> getEdges() {
		return edges;
	}

	/**
	 * Creates a new vertex with no infos and adds it to this graph.
	 */
	public Vertex addVertex() {
		Vertex vertex = new Vertex(this);
		vertices.add(vertex);
		return vertex;
	}

	/**
	 * Creates an edge from source to target, adds it to this graph and to both ends' incident
	 * edges. The ends may belong to another graph.
	 */
	public Edge addEdge(Vertex source, Vertex target) {
		if (source == null)
			throw new IllegalArgumentException("Argument 'source' is null");
		if (target == null)
			throw new IllegalArgumentException("Argument 'target' is null");
		Edge edge = new Edge(this, source, target);
		edges.add(edge);
		source.getIncidents().add(edge);
		target.getIncidents().add(edge);
		return edge;
	}

	/**
	 * Removes the edge from its graph and from both ends' incident edges.
	 */
	public void removeEdge(Edge edge) {
		edge.graph.edges.remove(edge);
		edge.getSource().getIncidents().remove(edge);
		edge.getTarget().getIncidents().remove(edge);
	}

	/**
	 * Removes the vertex together with every edge that ends at it.
	 */
	public void removeVertex(Vertex vertex) {
		for (Edge edge : new ArrayList<Edge>(vertex.getIncidents())) {
			removeEdge(edge);
		}
		vertices.remove(vertex);
	}

	/**
	 * Re-links the vertices and edges read back, and their infos. The collection must hold
	 * this graph, its vertices and edges, and whatever the infos refer to.
	 */
	@Override
	public void resolveReference(IReferenceCollection rc) throws ReferenceNotFoundException {
		for (Vertex vertex : vertices) {
			vertex.resolveReference(rc);
		}
		for (Edge edge : edges) {
			edge.resolveReference(rc);
		}
	}

	/**
	 * Returns this graph, its vertices and edges and the references of their infos.
	 */
	@Override
	public IReferenceCollection getReferenceCollection() {
		ReferenceCollectionImpl result = new ReferenceCollectionImpl(this);
		result.addReferences(vertices);
		result.addReferences(edges);
		for (Vertex vertex : vertices) {
			for (IGraphNodeInfo info : vertex.getInfos().values())
				result.addReferences(info.getReferenceCollection());
		}
		for (Edge edge : edges) {
			for (IGraphNodeInfo info : edge.getInfos().values())
				result.addReferences(info.getReferenceCollection());
		}
		return result;
	}
}
