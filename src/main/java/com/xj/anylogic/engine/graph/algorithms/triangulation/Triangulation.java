/*
 * Keeps a set of triangles over a graph, plus the bookkeeping that lets each vertex and edge find
 * the triangles on it. The constructor attaches triangulation info from the factory to every
 * vertex and edge already in the graph. addVertex and addEdge do the same for new elements, while
 * elements added straight to the graph get no info. Adding a triangle records it in the info of
 * its edges and vertices and links it with each triangle already on a shared edge. Removing a
 * triangle undoes both, and removing a vertex or an edge first removes every triangle on it.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.IGraphNodeInfo;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.GraphNodeInfos;
import com.xj.anylogic.engine.graph.algorithms.triangulation.impl.EdgeTriangulationInfoImpl;
import com.xj.anylogic.engine.graph.algorithms.triangulation.impl.TriangulationInfoFactoryImpl;
import com.xj.anylogic.engine.graph.algorithms.triangulation.impl.VertexTriangulationInfoImpl;
import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.IReferenceContainer;
import com.xj.anylogic.engine.graph.serialization.IReferenceResolvable;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.SerializationUtils;
import com.xj.anylogic.engine.graph.serialization.impl.ReferenceCollectionImpl;
import com.xj.anylogic.engine.graph.serialization.impl.UniqueIdentifiedImpl;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Класс, описывающий 3D-триангуляцию.
 *
 */
public class Triangulation extends UniqueIdentifiedImpl implements IReferenceContainer, IReferenceResolvable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the constructor assigns it, always with the default factory; each vertex and edge info
     * is created through it with an empty parameter map.
     */
    private ITriangulationInfoFactory infoFactory;

    private Graph graph;

    /**
     * Triangles in the order they were added. getTriangles returns this set itself, so changes
     * must go through addTriangle and removeTriangle to keep the edge and vertex infos and the
     * neighbour links in step.
     */
    private Set<Triangle> triangles;

    public Triangulation(Graph graph) {
        super();
        if (graph == null) {
            throw new IllegalArgumentException("Argument 'graph' is null");
        }
        this.graph = graph;
        this.infoFactory = new TriangulationInfoFactoryImpl(); // Default
        registerGraphElements();
    }

    /**
     * Runs once from the constructor, after graph and infoFactory are set; the loops read the
     * graph and the info helpers read the factory.
     */
    private void registerGraphElements() {
        this.triangles = new LinkedHashSet<>();
        for (Vertex vertex : this.graph.getVertices()) {
            addVertexInfo(vertex);
        }
        for (Edge edge : this.graph.getEdges()) {
            addEdgeInfo(edge);
        }
    }

    /**
     * Возвращает граф, для которого создана данная 3D-триангуляция.
     *
     * @return Граф.
     */
    public Graph getGraph() {
        return this.graph;
    }

    /**
     * Возвращает все треугольники из данной 3D-триангуляции.
     *
     * @return Треугольники.
     */
    public Set<Triangle> getTriangles() {
        return this.triangles;
    }

    /**
     * Создает новый треугольник из 3 ребер и добавляет его в 3D-триангуляцию.
     *
     * @param edge1 Первое ребро.
     * @param edge2 Второе ребро.
     * @param edge3 Третье ребро.
     * @return Треугольник.
     */
    public Triangle addTriangle(Edge edge1, Edge edge2, Edge edge3) {
        if (edge1 == null) {
            throw new IllegalArgumentException("Argumet 'edge1' is null");
        }
        if (edge2 == null) {
            throw new IllegalArgumentException("Argumet 'edge2' is null");
        }
        if (edge3 == null) {
            throw new IllegalArgumentException("Argumet 'edge3' is null");
        }
        // Graph membership is checked here, and Triangle's constructor then checks the triangle
        // shape and throws before anything is registered. There is no check for an existing
        // triangle on the same edges; findTriangles can answer that first.
        if (!this.graph.getEdges().contains(edge1)) {
            throw new IllegalArgumentException("Argumet 'edge1' not found in graph");
        }
        if (!this.graph.getEdges().contains(edge2)) {
            throw new IllegalArgumentException("Argumet 'edge2' not found in graph");
        }
        if (!this.graph.getEdges().contains(edge3)) {
            throw new IllegalArgumentException("Argumet 'edge3' not found in graph");
        }
        Triangle newTriangle = new Triangle(this, edge1, edge2, edge3);
        // Registration links the new triangle to the others on its edges. For example, a triangle
        // added on an edge already used by two others becomes a neighbour of both.
        registerTriangle(newTriangle);
        this.triangles.add(newTriangle);
        return newTriangle;
    }

    /**
     * Удаляет треугольник из 3D-триангуляции.
     *
     * @param triangle Треугольник.
     */
    public void removeTriangle(Triangle triangle) {
        if (triangle == null) {
            throw new IllegalArgumentException("Argument 'triangle' is null");
        }
        if (!this.triangles.contains(triangle)) {
            throw new IllegalArgumentException("Argument 'triangle' not found in triangulation");
        }
        // Unlinks the triangle from its edge and vertex infos and from its neighbours before
        // dropping it from the set; the Triangle keeps its own edge and vertex sets.
        unregisterTriangle(triangle);
        this.triangles.remove(triangle);
    }

    /**
     * Выполняет поиск треугольников, которые образованы тремя данными гранями.
     *
     * @param edge1 Первое ребро.
     * @param edge2 Второе ребро.
     * @param edge3 Третье ребро.
     * @return Треугольники, образованые указанными ребрами.
     */
    public Set<Triangle> findTriangles(Edge edge1, Edge edge2, Edge edge3) {
        if (edge1 == null) {
            throw new IllegalArgumentException("Argumet 'edge1' is null");
        }
        if (edge2 == null) {
            throw new IllegalArgumentException("Argumet 'edge2' is null");
        }
        if (edge3 == null) {
            throw new IllegalArgumentException("Argumet 'edge3' is null");
        }
        // Intersects the triangle sets of the three edge infos, so only triangles containing all
        // three edges remain. With T1 on e1, e2, e3 and T2 on e1, e4, e5, the call with e1, e2, e3
        // gives {T1}. Passing one edge three times gives every triangle on it. The result is a
        // new, unordered HashSet, and it is empty when nothing matches.
        Set<Triangle> result = new HashSet<>();
        IEdgeTriangulationInfo triangulationInfoEdge1 = TriangulationUtils.getTriangulationInfo(edge1);
        result.addAll(triangulationInfoEdge1.getTriangles());
        IEdgeTriangulationInfo triangulationInfoEdge2 = TriangulationUtils.getTriangulationInfo(edge2);
        result.retainAll(triangulationInfoEdge2.getTriangles());
        IEdgeTriangulationInfo triangulationInfoEdge3 = TriangulationUtils.getTriangulationInfo(edge3);
        result.retainAll(triangulationInfoEdge3.getTriangles());
        return result;
    }

    /**
     * Выполняет поиск треугольников, которые образованы данными вершинами.
     *
     * @param vertex1 Первая вершина.
     * @param vertex2 Вторая вершина.
     * @param vertex3 Третья вершина.
     * @return Треугольники, образованые указанными вершинами.
     */
    public Set<Triangle> findTriangles(Vertex vertex1, Vertex vertex2, Vertex vertex3) {
        if (vertex1 == null) {
            throw new IllegalArgumentException("Argumet 'vertex1' is null");
        }
        if (vertex2 == null) {
            throw new IllegalArgumentException("Argumet 'vertex2' is null");
        }
        if (vertex3 == null) {
            throw new IllegalArgumentException("Argumet 'vertex3' is null");
        }
        // Same intersection over the vertex infos; edges are not consulted, so the three vertices
        // alone select the triangles.
        Set<Triangle> result = new HashSet<>();
        IVertexTriangulationInfo triangulationInfoVertex1 = TriangulationUtils.getTriangulationInfo(vertex1);
        result.addAll(triangulationInfoVertex1.getTriangles());
        IVertexTriangulationInfo triangulationInfoVertex2 = TriangulationUtils.getTriangulationInfo(vertex2);
        result.retainAll(triangulationInfoVertex2.getTriangles());
        IVertexTriangulationInfo triangulationInfoVertex3 = TriangulationUtils.getTriangulationInfo(vertex3);
        result.retainAll(triangulationInfoVertex3.getTriangles());
        return result;
    }

    /**
     * Each of the three edges links neighbours and records the triangle, while each vertex only
     * records it.
     */
    private void registerTriangle(Triangle triangle) {
        // Зарегистрировать треугольник в гранях
        for (Edge edge : triangle.getEdges()) {
            registerEdgeTriangle(edge, triangle);
        }
        // Зарегистрировать треугольник в вершинах
        for (Vertex vertex : triangle.getVertices()) {
            registerVertexTriangle(vertex, triangle);
        }
    }

    private static void registerEdgeTriangle(Edge edge, Triangle triangle) {
        // Every triangle already on this edge becomes a neighbour in both directions before the
        // new one is recorded on the edge. For instance, with T1 and T2 on the edge, adding T3
        // links T3 with each of them. The identity check keeps a triangle from becoming its own
        // neighbour.
        EdgeTriangulationInfoImpl triangulationInfoEdge = TriangulationUtils.getTriangulationInfo(edge);
        Set<Triangle> incidents = triangulationInfoEdge.getTriangles();
        for (Triangle incident : incidents) {
            if (triangle != incident) {
                // Добавить треугольники к примыкающим
                incident.addIncident(triangle);
                triangle.addIncident(incident);
            }
        }
        triangulationInfoEdge.addTriangle(triangle);
    }

    private static void registerVertexTriangle(Vertex vertex, Triangle triangle) {
        VertexTriangulationInfoImpl triangulationInfo = TriangulationUtils.getTriangulationInfo(vertex);
        triangulationInfo.addTriangle(triangle);
    }

    private void unregisterTriangle(Triangle triangle) {
        // Отменить регистрацию треугольника в гранях
        for (Edge edge : triangle.getEdges()) {
            unregisterEdgeTriangle(edge, triangle);
        }
        // Отменить регистрацию треугольника в вершинах
        for (Vertex vertex : triangle.getVertices()) {
            unregisterVertexTriangle(vertex, triangle);
        }
    }

    private static void unregisterEdgeTriangle(Edge edge, Triangle triangle) {
        // Breaks both links with each other triangle on this edge, and takes the triangle off the
        // edge's info only after the loop over that info's triangles ends.
        EdgeTriangulationInfoImpl triangulationInfoEdge = TriangulationUtils.getTriangulationInfo(edge);
        Set<Triangle> incidents = triangulationInfoEdge.getTriangles();
        for (Triangle incident : incidents) {
            if (incident != triangle) {
                // Удалить треугольники у примыкающих
                incident.removeIncident(triangle);
                triangle.removeIncident(incident);
            }
        }
        triangulationInfoEdge.removeTriangle(triangle);
    }

    private static void unregisterVertexTriangle(Vertex vertex, Triangle triangle) {
        VertexTriangulationInfoImpl triangulationInfo = TriangulationUtils.getTriangulationInfo(vertex);
        triangulationInfo.removeTriangle(triangle);
    }

    /**
     * Добавляет ребро между двуми вершинами.
     *
     * @param sourceVertex Первая вершина.
     * @param targetVertex Вторая вершина.
     * @return Ребро.
     */
    public Edge addEdge(Vertex sourceVertex, Vertex targetVertex) {
        // No argument check here: the graph creates the edge, which then gets the triangulation
        // info that findTriangles and triangle registration read.
        final Edge newEdge = this.graph.addEdge(sourceVertex, targetVertex);
        addEdgeInfo(newEdge);
        return newEdge;
    }

    /**
     * Удаляет ребро вместе со всеми треугольниками.
     *
     * @param edge Ребро.
     */
    public void removeEdge(Edge edge) {
        if (edge == null) {
            throw new IllegalArgumentException("Argument 'edge' is null");
        }
        if (!this.graph.getEdges().contains(edge)) {
            throw new IllegalArgumentException("Argument 'edge' not found in graph");
        }
        EdgeTriangulationInfoImpl triangulationInfo = TriangulationUtils.getTriangulationInfo(edge);
        // The snapshot is needed because each removeTriangle takes the triangle off this edge's
        // info, whose set the loop would otherwise be walking. Triangles go before the edge leaves
        // the graph.
        final Set<Triangle> triangles = new LinkedHashSet<>(triangulationInfo.getTriangles());
        for (Triangle triangle : triangles) {
            removeTriangle(triangle);
        }
        this.graph.removeEdge(edge);
    }

    private void addEdgeInfo(Edge edge) {
        // Every edge and vertex info gets the same empty parameter map.
        TriangulationUtils.addTriangulationInfo(edge, this.infoFactory, Collections.emptyMap());
    }

    /**
     * Добавлет новую вершину.
     *
     * @return Вершина.
     */
    public Vertex addVertex() {
        // Same pattern as addEdge: the graph creates the vertex, then it receives its
        // triangulation info.
        final Vertex newVertex = this.graph.addVertex();
        addVertexInfo(newVertex);
        return newVertex;
    }

    /**
     * Удаляет вершину вместе со всеми треугольниками и ребрами.
     *
     * @param vertex Вершина.
     */
    public void removeVertex(Vertex vertex) {
        if (vertex == null) {
            throw new IllegalArgumentException("Argument 'vertex' is null");
        }
        if (!this.graph.getVertices().contains(vertex)) {
            throw new IllegalArgumentException("Argument 'vertex' not found in graph");
        }
        VertexTriangulationInfoImpl triangulationInfo = TriangulationUtils.getTriangulationInfo(vertex);
        // Snapshot for the same reason as in removeEdge, since removeTriangle updates this
        // vertex's info while the loop runs.
        final Set<Triangle> triangles = new LinkedHashSet<>(triangulationInfo.getTriangles());
        for (Triangle triangle : triangles) {
            removeTriangle(triangle);
        }
        this.graph.removeVertex(vertex);
    }

    private void addVertexInfo(Vertex vertex) {
        TriangulationUtils.addTriangulationInfo(vertex, this.infoFactory, Collections.emptyMap());
    }

    /**
     * Освобождает ресурсы, связанные с 3D-триангуляцией.
     */
    public void dispose() {
        // Each vertex and edge loses its triangulation info, which is then disposed. Both loops
        // need the graph, so it is released only afterwards; from then on getGraph returns null
        // and methods that read the graph fail.
        for (Vertex vertex : this.graph.getVertices()) {
            IGraphNodeInfo triangulationInfo = vertex.removeInfo(GraphNodeInfos.Triangulation.getName());
            triangulationInfo.dispose();
        }
        for (Edge edge : this.graph.getEdges()) {
            IGraphNodeInfo triangulationInfo = edge.removeInfo(GraphNodeInfos.Triangulation.getName());
            triangulationInfo.dispose();
        }
        this.graph = null;
        this.triangles.clear();
    }

    @Override
    public void resolveReference(IReferenceCollection rc) throws ReferenceNotFoundException {
        // The graph resolves its own references first, then each triangle rebuilds its transient
        // fields from rc.
        this.graph.resolveReference(rc);
        SerializationUtils.resolveReferences(this.triangles, rc);
    }

    @Override
    public IReferenceCollection getReferenceCollection() {
        // Gathers this triangulation (the triangles refer to it), the graph, the triangles and the
        // references each of them reports, which resolveReference later looks up by UID.
        ReferenceCollectionImpl result = new ReferenceCollectionImpl(this);
        result.addReference(this.graph);
        result.addReferences(this.triangles);
        result.addReferences(this.graph.getReferenceCollection());
        IReferenceCollection triangleCollection = SerializationUtils.getReferenceCollection(this.triangles);
        result.addReferences(triangleCollection);
        return result;
    }

}
