/*
 * Records, for one vertex, the triangles that use it as a corner, and each add or remove checks
 * that the triangle really has this vertex. The vertex and triangle links are transient and are
 * written as UIDs. After reading, resolveReference must be called to restore them from a reference
 * collection.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation.impl;

import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.triangulation.IVertexTriangulationInfo;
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

public class VertexTriangulationInfoImpl extends UniqueIdentifiedImpl implements IVertexTriangulationInfo,
        Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These fields are protected so subclasses can reach the live links; both are null after
     * deserialization until resolveReference runs.
     */
    protected transient Vertex vertex;
    protected transient Set<Triangle> triangles;
    /**
     * These fields are set only while writing and between reading and resolveReference.
     */
    private String vertexUID;
    private Set<String> triangleUIDs;

    public VertexTriangulationInfoImpl(Vertex vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("Argument 'vertex' is null");
        }
        this.vertex = vertex;
        this.triangles = new LinkedHashSet<Triangle>();
    }

    public Vertex getVertex() {
        return vertex;
    }

    @Override
    public Set<Triangle> getTriangles() {
        return triangles;
    }

    public void addTriangle(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        // A triangle without this vertex is refused, so the set holds only triangles around it.
        if (!triangle.getVertices().contains(vertex)) {
            throw new IllegalArgumentException("Incorrect 'triangle' state");
        }
        triangles.add(triangle);
    }

    public void removeTriangle(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        if (!triangle.getVertices().contains(vertex)) {
            throw new IllegalArgumentException("Incorrect 'triangle' state");
        }
        triangles.remove(triangle);
    }

    @Override
    public void dispose() {
        vertex = null;
        // The set is cleared in place, so a caller still holding the set returned by getTriangles
        // sees it empty.
        triangles.clear();
    }

    /**
     * The UIDs are taken from the current links, written by defaultWriteObject and then reset to
     * null.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        this.vertexUID = vertex.getUID();
        this.triangleUIDs = new LinkedHashSet<String>();
        this.triangleUIDs.addAll(SerializationUtils.collectUIDs(triangles));
        stream.defaultWriteObject();
        this.vertexUID = null;
        this.triangleUIDs = null;
    }

    @Override
    public void resolveReference(IReferenceCollection referenceCollection) throws ReferenceNotFoundException {
        // Looks up each stored UID in the given collection to rebuild the links in a new set, then
        // clears the UIDs.
        vertex = referenceCollection.getReference(vertexUID);
        triangles = new LinkedHashSet<Triangle>();
        triangles.addAll(SerializationUtils.collectReferences(referenceCollection, triangleUIDs));
        vertexUID = null;
        triangleUIDs = null;
    }

    @Override
    public IReferenceCollection getReferenceCollection() {
        return IReferenceCollection.EMPTY;
    }

}
