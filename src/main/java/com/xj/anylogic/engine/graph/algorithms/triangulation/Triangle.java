/*
 * Models one triangular face as three graph edges, the three vertices they join, and the set of
 * neighbouring triangles that share an edge with it. The owning triangulation builds it through
 * the protected constructor and keeps the neighbour sets in step through addIncident and
 * removeIncident; the query methods only read these sets. Live references sit in transient fields.
 * writeObject turns them into UID sets for Java serialization, and resolveReference turns the UIDs
 * back into objects through a reference collection.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.IReferenceContainer;
import com.xj.anylogic.engine.graph.serialization.IReferenceResolvable;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.SerializationUtils;
import com.xj.anylogic.engine.graph.serialization.impl.UniqueIdentifiedImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Класс, описывающий треугольник (грань) 3D-триангуляции.
 *
 */
public class Triangle extends UniqueIdentifiedImpl implements IReferenceContainer, IReferenceResolvable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Written out as triangulationUid and restored by resolveReference.
     */
    private transient Triangulation triangulation;

    /**
     * The three distinct vertices, in the order met while adding each edge's incidents;
     * getVertices returns this set itself, not a copy.
     */
    private transient Set<Vertex> vertices;

    private transient Set<Edge> edges;

    /**
     * Triangles sharing at least one edge with this one, as addIncident enforces.
     */
    private transient Set<Triangle> incidents;

    /**
     * The UID fields are non-null only inside writeObject and between deserialization and
     * resolveReference; both methods set them back to null when done.
     */
    private String triangulationUid;

    private Set<String> vertexUids;

    private Set<String> edgeUids;

    private Set<String> incidentUids;

    /**
     * resetCollections must run before initialize, because initialize adds into the sets it
     * creates; a RuntimeException from initialize means the edges do not form a triangle.
     */
    protected Triangle(Triangulation triangulation,
            Edge edge1,
            Edge edge2,
            Edge edge3) {
        super();
        if (triangulation == null) {
            throw new IllegalArgumentException("Argument 'triangulation' is null");
        }
        if (edge1 == null) {
            throw new IllegalArgumentException("Argument 'edge1' is null");
        }
        if (edge2 == null) {
            throw new IllegalArgumentException("Argument 'edge2' is null");
        }
        if (edge3 == null) {
            throw new IllegalArgumentException("Argument 'edge3' is null");
        }
        this.triangulation = triangulation;
        resetCollections();
        initialize(edge1, edge2, edge3);
    }

    private void resetCollections() {
        this.vertices = new LinkedHashSet<>();
        this.edges = new LinkedHashSet<>();
        this.incidents = new LinkedHashSet<>();
    }

    /**
     * Two checks define a triangle: three edges that stay distinct in the set, and exactly three
     * vertices among their ends. A-B, B-C, C-A gives the vertex union {A, B, C} and passes. A-B,
     * B-C, C-D gives four vertices and throws. Passing one edge twice leaves two edges and throws.
     */
    protected void initialize(Edge edge1, Edge edge2, Edge edge3) {
        this.edges.add(edge1);
        this.edges.add(edge2);
        this.edges.add(edge3);
        if (this.edges.size() != 3) {
            throw new RuntimeException("Cannot create triangle");
        }
        this.vertices.addAll(edge1.getIncidents());
        this.vertices.addAll(edge2.getIncidents());
        this.vertices.addAll(edge3.getIncidents());
        if (this.vertices.size() != 3) {
            throw new RuntimeException("Cannot create triangle");
        }
    }

    /**
     * Возвращает триангуляцию, которой принадлежит треугольник.
     *
     * @return Триангуляция.
     */
    public Triangulation getTriangulation() {
        return this.triangulation;
    }

    /**
     * Возвращает вершины, образующие треугольник.
     *
     * @return Вершины.
     */
    public Set<Vertex> getVertices() {
        return this.vertices;
    }

    /**
     * Возвращает ребра, образующие треугольник.
     *
     * @return Ребра.
     */
    public Set<Edge> getEdges() {
        return this.edges;
    }

    /**
     * Возвращает треугольники, которые инцидентны данному.
     *
     * @return Инцидентные треугольники.
     */
    public Set<Triangle> getIncidents() {
        return this.incidents;
    }

    /**
     * Добавляет инцицдентный данному другой треугольник.
     *
     * @param triangle Другой треугольник.
     */
    public void addIncident(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        // A neighbour must share at least one edge with this triangle. Adding one that is already
        // present changes nothing, because incidents is a set.
        Set<Edge> e = getEdge(triangle);
        if (e.isEmpty()) {
            throw new IllegalArgumentException("Incorrect 'triangle' state");
        }
        this.incidents.add(triangle);
    }

    /**
     * Удаляет инцидентный треугольник.
     *
     * @param triangle Другой треугольник.
     */
    public void removeIncident(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        // Unlike a repeated add, removing a triangle that is not a neighbour is an error rather
        // than a no-op.
        if (!this.incidents.contains(triangle)) {
            throw new IllegalArgumentException("Incorrect 'triangle' not found");
        }
        this.incidents.remove(triangle);
    }

    /**
     * Возвращяет все вершины данного треугольника, которые используются другим треугольником.
     *
     * @param triangle Другой треугольник.
     * @return Используемые вершины.
     */
    public Set<Vertex> getVertices(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        // Works on a copy, so neither triangle's vertex set changes; the result holds zero to
        // three shared vertices.
        Set<Vertex> result = new LinkedHashSet<>(this.vertices);
        result.retainAll(triangle.getVertices());
        return result;
    }

    /**
     * Возвращает ребро данного треугольника, которое используются другим треугольником.
     *
     * @param triangle Другой треугольник.
     * @return Используемое ребро.
     */
    public Set<Edge> getEdge(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        // Returns a set rather than one edge: a copy of this triangle's edges, kept only where the
        // other triangle has the same edge. It is empty when they share none, which is the test
        // addIncident uses.
        Set<Edge> result = new LinkedHashSet<>(this.edges);
        result.retainAll(triangle.getEdges());
        return result;
    }

    /**
     * Возвращяет треугольник, примыкающий к данному по ребру.
     *
     * @param edge Ребро, по которому примыкает треугольник.
     * @return Примыкающий треугольник.
     */
    public Triangle getOppositeTriangle(Edge edge) {
        if (edge == null) {
            throw new IllegalArgumentException("Argument 'edge' is null");
        }
        if (!this.edges.contains(edge)) {
            throw new IllegalArgumentException("Argument 'edge' not found in tirangle");
        }
        Triangle result = null;
        // Scans neighbours in insertion order and returns the first one whose edges include this
        // edge, or null when no neighbour lies across it.
        for (Triangle incident : this.incidents) {
            if (incident.getEdges().contains(edge)) {
                result = incident;
                break;
            }
        }
        return result;
    }

    /**
     * Возвращяет ребро, которые обрезуется двумя вершинами в треугольнике.
     *
     * @param sourceVertex Первая вершина.
     * @param targetVertex Вторая вершина.
     * @return Ребро, обрезуемое двумя вершинами.
     */
    public Edge getEdge(Vertex sourceVertex, Vertex targetVertex) {
        if (sourceVertex == null) {
            throw new IllegalArgumentException("Argument 'sourceVertex' is null");
        }
        if (targetVertex == null) {
            throw new IllegalArgumentException("Argument 'targetVertex' is null");
        }
        if (!this.vertices.contains(sourceVertex)) {
            throw new IllegalArgumentException("Argument 'sourceVertex' not found in triangle");
        }
        if (!this.vertices.contains(targetVertex)) {
            throw new IllegalArgumentException("Argument 'targetVertex' not found in triangle");
        }
        Edge result = null;
        // Endpoints are compared by identity in both orders, so edge direction does not matter;
        // null comes back when no edge of this triangle joins the two vertices.
        for (Edge edge : this.edges) {
            Vertex incident1 = edge.getSource();
            Vertex incident2 = edge.getTarget();
            if ((incident1 == sourceVertex && incident2 == targetVertex)
                    || (incident1 == targetVertex && incident2 == sourceVertex)) {
                result = edge;
                break;
            }
        }
        return result;
    }

    /**
     * Fills the UID sets from the live references just before default serialization writes the
     * non-transient fields, then clears them again. triangulation must be set here, or getUID is
     * called on null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Assign pre-serialization values
        this.triangulationUid = this.triangulation.getUID();
        this.vertexUids = new LinkedHashSet<>();
        this.vertexUids.addAll(SerializationUtils.collectUIDs(this.vertices));
        this.edgeUids = new LinkedHashSet<>();
        this.edgeUids.addAll(SerializationUtils.collectUIDs(this.edges));
        this.incidentUids = new LinkedHashSet<>();
        this.incidentUids.addAll(SerializationUtils.collectUIDs(this.incidents));
        // Perform serialization
        out.defaultWriteObject();
        // Release serialization fields
        this.triangulationUid = null;
        this.vertexUids = null;
        this.edgeUids = null;
        this.incidentUids = null;
    }

    /**
     * Runs after deserialization, while the transient fields are still null. It rebuilds
     * triangulation, vertices, edges and neighbours by looking each stored UID up in rc, then
     * drops the UID sets. Until it runs, the getters return null.
     */
    @Override
    public void resolveReference(IReferenceCollection rc) throws ReferenceNotFoundException {
        // Resolve references and initialize all fields
        this.triangulation = rc.getReference(this.triangulationUid);
        this.vertices = new LinkedHashSet<>();
        this.vertices.addAll(SerializationUtils.collectReferences(rc, this.vertexUids));
        this.edges = new LinkedHashSet<>();
        this.edges.addAll(SerializationUtils.collectReferences(rc, this.edgeUids));
        this.incidents = new LinkedHashSet<>();
        this.incidents.addAll(SerializationUtils.collectReferences(rc, this.incidentUids));
        // Release serialization fields
        this.triangulationUid = null;
        this.vertexUids = null;
        this.edgeUids = null;
        this.incidentUids = null;
    }

    /**
     * Adds no references of its own; the objects whose UIDs it stores are gathered by
     * Triangulation.getReferenceCollection, which adds the triangulation, the graph, every
     * triangle and the graph's references.
     */
    @Override
    public IReferenceCollection getReferenceCollection() {
        return IReferenceCollection.EMPTY;
    }

}
