/*
 * Records, for one edge, the triangles that contain it, and each add or remove checks that the
 * triangle really has this edge. The object links are transient. Writing replaces them with the
 * UIDs of the edge and its triangles, and resolveReference must be called after reading to turn
 * those UIDs back into objects before the record is used.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation.impl;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.algorithms.triangulation.IEdgeTriangulationInfo;
import com.xj.anylogic.engine.graph.algorithms.triangulation.Triangle;
import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.SerializationUtils;
import com.xj.anylogic.engine.graph.serialization.impl.UniqueIdentifiedImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class EdgeTriangulationInfoImpl extends UniqueIdentifiedImpl implements IEdgeTriangulationInfo, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These links are null after deserialization until resolveReference rebuilds them.
     */
    private transient Edge edge;
    private transient Set<Triangle> triangles;
    /**
     * These fields hold UIDs only during writing and between reading and resolveReference; they
     * are null at other times.
     */
    private String edgeUID;
    private Set<String> triangleUIDs;

    public EdgeTriangulationInfoImpl(Edge edge) {
        this.edge = edge;
        this.triangles = new LinkedHashSet<Triangle>();
    }

    public Edge getEdge() {
        return edge;
    }

    @Override
    public Set<Triangle> getTriangles() {
        return triangles;
    }

    public void addTriangle(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        // A triangle whose edges do not include this edge is refused, so the set holds only
        // triangles that border it.
        if (!triangle.getEdges().contains(edge)) {
            throw new IllegalArgumentException("Incorrect 'triangle' state");
        }
        triangles.add(triangle);
    }

    public void removeTriangle(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        if (!triangle.getEdges().contains(edge)) {
            throw new IllegalArgumentException("Incorrect 'triangle' state");
        }
        triangles.remove(triangle);
    }

    @Override
    public void dispose() {
        edge = null;
        // The set is cleared in place, so a caller still holding the set returned by getTriangles
        // sees it empty.
        triangles.clear();
    }

    /**
     * Fills the UID fields just before the default write and clears them afterwards, so the live
     * record keeps no copies.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        this.edgeUID = edge.getUID();
        this.triangleUIDs = new LinkedHashSet<String>();
        this.triangleUIDs.addAll(SerializationUtils.collectUIDs(triangles));
        stream.defaultWriteObject();
        this.edgeUID = null;
        this.triangleUIDs = null;
    }

    @Override
    public void resolveReference(IReferenceCollection referenceCollection) throws ReferenceNotFoundException {
        edge = referenceCollection.getReference(edgeUID);
        triangles = new LinkedHashSet<Triangle>();
        triangles.addAll(SerializationUtils.collectReferences(referenceCollection, triangleUIDs));
        edgeUID = null;
        triangleUIDs = null;
    }

    /**
     * Returns an empty collection because this record offers no referenceable objects of its own.
     */
    @Override
    public IReferenceCollection getReferenceCollection() {
        return IReferenceCollection.EMPTY;
    }

}
