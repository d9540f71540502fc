package com.xj.anylogic.engine.graph;

import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Edge of a {@link Graph} from a source to a target vertex; made by {@link Graph#addEdge}.
 * Searches may walk it both ways.
 */
public class Edge extends GraphNode {

	private static final long serialVersionUID = 1L;

	/**
	 * End vertices; written as UIDs.
	 */
	private transient Vertex source;

	private transient Vertex target;

	private String sourceUid;

	private String targetUid;

	Edge(Graph graph, Vertex source, Vertex target) {
		super(graph);
		this.source = source;
		this.target = target;
	}

	/**
	 * Returns the vertex the edge starts at.
	 */
	public Vertex getSource() {
		return source;
	}

	/**
	 * Returns the vertex the edge ends at.
	 */
	public Vertex getTarget() {
		return target;
	}

	/**
	 * Returns the other end of this edge (the same vertex for a loop).
	 *
	 * @throws IllegalArgumentException if the vertex is not an end of this edge
	 */
	public Vertex getOpposite(Vertex end) {
		if (end == source)
			return target;
		if (end == target)
			return source;
		throw new IllegalArgumentException("Argument 'end' is not an end of the edge");
	}

	/**
	 * Returns the end vertices (one for a loop).
	 */
	public Set<Vertex> getIncidents() {
		Set<Vertex> result = new LinkedHashSet<Vertex>();
		result.add(source);
		result.add(target);
		return result;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		this.sourceUid = source.getUID();
		this.targetUid = target.getUID();
		out.defaultWriteObject();
		this.sourceUid = null;
		this.targetUid = null;
	}

	@Override
	public void resolveReference(IReferenceCollection rc) throws ReferenceNotFoundException {
		super.resolveReference(rc);
		this.source = rc.getReference(sourceUid);
		this.target = rc.getReference(targetUid);
		this.sourceUid = null;
		this.targetUid = null;
	}
}
