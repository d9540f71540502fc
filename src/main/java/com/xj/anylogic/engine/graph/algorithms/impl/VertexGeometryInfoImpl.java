/*
 * Pairs a graph vertex with x and y coordinates that are fixed at construction. The vertex is
 * transient: writeObject writes its UID in its place, and resolveReference restores the vertex
 * from a reference collection after deserialization.
 */
package com.xj.anylogic.engine.graph.algorithms.impl;

import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;
import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.impl.UniqueIdentifiedImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class VertexGeometryInfoImpl
	extends UniqueIdentifiedImpl
	implements IVertexGeometryInfo, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null after deserialization until resolveReference runs, and again after dispose.
	 */
	private transient Vertex vertex;
	private double x;
	private double y;

	/**
	 * Non-null only during writeObject and in a deserialized object that is not yet resolved.
	 */
	private String vertexUid;

	public VertexGeometryInfoImpl(Vertex vertex, double x, double y) {

		if (vertex == null) {
			throw new IllegalArgumentException("Argument 'vertex' is null");
		}

		this.vertex = vertex;
		this.x = x;
		this.y = y;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo#getVertex()
	 */
	public Vertex getVertex() {
		return this.vertex;
	}

	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo#getX()
	 */
	public double getX() {
		return this.x;
	}

	/* (non-Javadoc)
	 * @see com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo#getY()
	 */
	public double getY() {
		return this.y;
	}

	public void dispose() {
		this.vertex = null;
	}

	/**
	 * Puts the vertex UID in place for the default write and clears it afterwards.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {

		this.vertexUid = this.vertex.getUID();
		out.defaultWriteObject();
		this.vertexUid = null;
	}

	public void resolveReference(IReferenceCollection resolver)
		throws ReferenceNotFoundException {

		// If the lookup throws ReferenceNotFoundException, vertexUid stays set and vertex stays
		// null.
		this.vertex = resolver.getReference(this.vertexUid);
		this.vertexUid = null;
	}

	public IReferenceCollection getReferenceCollection() {
		return IReferenceCollection.EMPTY;
	}
}
