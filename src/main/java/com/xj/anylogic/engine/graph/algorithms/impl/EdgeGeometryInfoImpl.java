/*
 * Holds a fixed geometric snapshot of a graph edge. When constructed, it reads the endpoint
 * coordinates from the geometry info of the edge's source and target vertices and stores the
 * distance between them. The edge itself is not serialized: writeObject stores its UID instead,
 * and resolveReference must be called after deserialization to turn that UID back into the edge.
 */
package com.xj.anylogic.engine.graph.algorithms.impl;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.algorithms.GeometryUtils;
import com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;
import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.impl.UniqueIdentifiedImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EdgeGeometryInfoImpl
	extends UniqueIdentifiedImpl
	implements IEdgeGeometryInfo, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so this is null after deserialization until resolveReference runs, and again
	 * after dispose.
	 */
	private transient Edge edge;
	private double sourceX;
	private double sourceY;
	private double targetX;
	private double targetY;
	private double length;

	/**
	 * Set only for the span of writeObject so the UID reaches the stream; otherwise null, except
	 * in a deserialized object still awaiting resolveReference.
	 */
	private String edgeUid;

	public EdgeGeometryInfoImpl(Edge edge) {

		if (edge == null) {
			throw new IllegalArgumentException("Argument 'edge' is null");
		}

		this.edge = edge;

		this.initialize();
	}

	/**
	 * Copies the coordinates once, so later moves of the vertices are not seen unless this runs
	 * again; it needs edge to be set first, as the constructor ensures.
	 */
	protected void initialize() {

		IVertexGeometryInfo geoSrc = GeometryUtils.getGeometryInfo(edge.getSource());
		this.sourceX = geoSrc.getX();
		this.sourceY = geoSrc.getY();

		IVertexGeometryInfo geoTrg = GeometryUtils.getGeometryInfo(edge.getTarget());
		this.targetX = geoTrg.getX();
		this.targetY = geoTrg.getY();

		this.length = Utilities.getDistance(sourceX, sourceY, targetX, targetY);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo#getEdge()
	 */
	public Edge getEdge() {
		return this.edge;
	}

	/**
	 * @see com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo#getSourceX()
	 */
	public double getSourceX() {
		return this.sourceX;
	}

	/**
	 * @see com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo#getSourceY()
	 */
	public double getSourceY() {
		return this.sourceY;
	}

	/**
	 * @see com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo#getTargetX()
	 */
	public double getTargetX() {
		return this.targetX;
	}

	/**
	 * @see com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo#getTargetY()
	 */
	public double getTargetY() {
		return this.targetY;
	}

	/**
	 * @see com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo#getLength()
	 */
	public double getLength() {
		return this.length;
	}

	public void dispose() {
		this.edge = null;
	}

	/**
	 * Puts the edge's UID in place for the default write, then clears it so the live object keeps
	 * no stale UID.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException {

		this.edgeUid = this.edge.getUID();
		out.defaultWriteObject();
		this.edgeUid = null;
	}

	/**
	 * If the lookup throws ReferenceNotFoundException, edgeUid stays set and edge stays null.
	 */
	public void resolveReference(IReferenceCollection resolver)
		throws ReferenceNotFoundException {

		this.edge = resolver.getReference(this.edgeUid);
		this.edgeUid = null;
	}

	/**
	 * Exposes no references of its own; resolveReference only consumes one.
	 */
	public IReferenceCollection getReferenceCollection() {
		return IReferenceCollection.EMPTY;
	}
}
