package com.xj.anylogic.engine.graph;

import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.SerializationUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Vertex of a {@link Graph}; made by {@link Graph#addVertex()}. It knows the edges that end at it.
 * Vertices compare by identity.
 */
public class Vertex extends GraphNode {

	private static final long serialVersionUID = 1L;

	/**
	 * Edges having this vertex as source or target; written as UIDs.
	 */
	private transient Set<Edge> incidents = new LinkedHashSet<Edge>();

	private List<String> incidentUids;

	Vertex(Graph graph) {
		super(graph);
	}

	/**
	 * Returns the edges that have this vertex as source or target (live set).
	 */
	public Set<Edge> getIncidents() {
		return incidents;
	}

	/**
	 * Returns the incident edges whose both ends belong to this vertex's own graph
	 * (an edge may join vertices of two graphs).
	 */
	public Set<Edge> getInternalEdges() {
		Set<Edge> result = new LinkedHashSet<Edge>();
		for (Edge edge : incidents) {
			if (edge.getSource().graph == graph && edge.getTarget().graph == graph)
				result.add(edge);
		}
		return result;
	}

	/**
	 * Finds an edge joining this vertex and the other one.
	 *
	 * @param other the other end
	 * @param directed true: only an edge from this vertex to the other; false: either direction
	 * @return the first such edge, or null
	 */
	public Edge findEdge(Vertex other, boolean directed) {
		for (Edge edge : incidents) {
			if (edge.getSource() == this && edge.getTarget() == other)
				return edge;
			if (!directed && edge.getSource() == other && edge.getTarget() == this)
				return edge;
		}
		return null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		this.incidentUids = SerializationUtils.collectUIDs(incidents);
		out.defaultWriteObject();
		this.incidentUids = null;
	}

	@Override
	public void resolveReference(IReferenceCollection rc) throws ReferenceNotFoundException {
		super.resolveReference(rc);
		this.incidents = new LinkedHashSet<Edge>(SerializationUtils.<Edge>collectReferences(rc, incidentUids));
		this.incidentUids = null;
	}
}
