/*
 * Builds a Delaunay triangulation of graph vertices by inserting them one at a time. A
 * super-triangle that encloses all the points is created first. Each vertex is then inserted by
 * removing every triangle whose circumcircle contains it and filling the resulting cavity from its
 * boundary edges. Finally the super-triangle's three vertices are removed. All changes go into a
 * new Triangulation bound to the graph, and the shorter overloads default the vertices and the
 * structure edges to the graph's own. New edges get geometry from the caller's factory, while the
 * super-triangle vertices get coordinates through an internal factory.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.GeometryUtils;
import com.xj.anylogic.engine.graph.algorithms.IGeometryInfoFactory;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;
import com.xj.anylogic.engine.graph.algorithms.impl.GeometryInfoFactoryImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Delaunay triangulation using the Bowyer-Watson algorithm.
 */
public class Triangulator {

    /**
     * Tolerance passed to TriangulationUtils.inCircumcircle on every circumcircle test.
     */
    private static final double EPSILON = 1e-6;
    /**
     * A vertex closer than this to a vertex of the triangles it would replace is not inserted; for
     * example, a point 0.5 away from such a vertex is skipped.
     */
    private static final double MIN_DISTANCE = 1;

    private Graph graph;
    private IGeometryInfoFactory geometryInfoFactory;
    /**
     * Used only for the three super-triangle vertices, which receive their coordinates as X and Y
     * properties; the caller's factory is used for edges.
     */
    private IGeometryInfoFactory internalGeometryInfoFactory;

    public Triangulator(Graph graph, IGeometryInfoFactory geometryInfoFactory) {
        if (graph == null) {
            throw new IllegalArgumentException("Argument 'graph' is null");
        }
        if (geometryInfoFactory == null) {
            throw new IllegalArgumentException("Argument 'geometryInfoFactory' is null");
        }
        this.internalGeometryInfoFactory = new GeometryInfoFactoryImpl();
        this.graph = graph;
        this.geometryInfoFactory = geometryInfoFactory;
    }

    public Graph getGraph() {
        return graph;
    }

    public IGeometryInfoFactory getGeometryInfoFactory() {
        return geometryInfoFactory;
    }

    public Triangulation triangulate() {
        // The insertion-ordered set makes vertices go in the order the graph lists them and drops
        // duplicates.
        Set<Vertex> vertices = new LinkedHashSet<Vertex>();
        vertices.addAll(graph.getVertices());
        return triangulate(vertices);
    }

    public Triangulation triangulate(Collection<Vertex> vertices) {
        // By default every edge of the graph is a structure edge, which insertion never deletes.
        Set<Edge> structureEdges = new LinkedHashSet<Edge>();
        structureEdges.addAll(graph.getEdges());
        return triangulate(vertices, structureEdges);
    }

    public Triangulation triangulate(Collection<Vertex> vertices, Collection<Edge> structureEdges) {
        if (vertices == null) {
            throw new IllegalArgumentException("Argument 'vertices' is null");
        }
        if (structureEdges == null) {
            throw new IllegalArgumentException("Argument 'structureEdges' is null");
        }
        Triangulation triangulation = new Triangulation(graph);

        // Creating "super-triangle" that must be large enough to completely contain the all triangulated vertexes
        Triangle superTriangle = createSuperTriangle(triangulation, vertices);

        insertVertices(triangulation, vertices, structureEdges);

        // This runs after all insertions, because every insertion needs a circumcircle that
        // contains the new vertex, and the super-triangle supplies the first one.
        removeTriangleVertices(triangulation, superTriangle);

        return triangulation;
    }

    /**
     * Takes the bounding box and places a triangle well outside it. With points (0,0) and (10,4),
     * dMax is 10 and the center is (5,2), which gives corners (-15,-8), (5,22) and (25,-8). An
     * empty collection makes the first next() throw NoSuchElementException.
     */
    private Triangle createSuperTriangle(Triangulation triangulation, Collection<Vertex> vertices) {
        Iterator<Vertex> verticesIterator = vertices.iterator();
        IVertexGeometryInfo vertexInfo = GeometryUtils.getGeometryInfo(verticesIterator.next());
        double minX = vertexInfo.getX();
        double minY = vertexInfo.getY();
        double maxX = minX;
        double maxY = minY;
        while (verticesIterator.hasNext()) {
            vertexInfo = GeometryUtils.getGeometryInfo(verticesIterator.next());
            double x = vertexInfo.getX();
            double y = vertexInfo.getY();
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        double dx = maxX - minX;
        double dy = maxY - minY;
        double dMax = (dx > dy) ? dx : dy;
        double dCenterX = 0.5 * (maxX + minX);
        double dCenterY = 0.5 * (maxY + minY);

        Vertex v1 = createVertex(triangulation, dCenterX - 2 * dMax, dCenterY - dMax);
        Vertex v2 = createVertex(triangulation, dCenterX, dCenterY + 2 * dMax);
        Vertex v3 = createVertex(triangulation, dCenterX + 2 * dMax, dCenterY - dMax);
        return createTriangle(triangulation, v1, v2, v3);
    }

    /**
     * For each vertex, collects the triangles whose circumcircle contains it, deletes them and
     * joins the vertex to every edge that belonged to only one of them. An edge seen twice lies
     * between two removed triangles and so is inside the cavity; it is deleted from the
     * triangulation unless it is a structure edge. Returns the created triangles that survive
     * later insertions.
     */
    private Set<Triangle> insertVertices(Triangulation triangulation, Collection<Vertex> vertices, Collection<Edge> structureEdges) {
        Set<Triangle> result = new LinkedHashSet<Triangle>();
        for (Vertex vertex : vertices) {
            Set<Edge> edges = new LinkedHashSet<Edge>();
            Set<Edge> repeatedEdges = new LinkedHashSet<Edge>();
            Set<Triangle> trianglesInCircumcircle = findCircumcircleTriangles(triangulation.getTriangles(), vertex);
            // Only the cavity triangles' vertices are checked for nearness, not every vertex in
            // the triangulation.
            Set<Vertex> neighborVertices = new LinkedHashSet<Vertex>();
            for (Triangle triangle : trianglesInCircumcircle) {
                neighborVertices.addAll(triangle.getVertices());
            }
            // Skip too close vertices
            if (isNearAnyVertex(neighborVertices, vertex)) {
                continue;
            }
            for (Iterator<Triangle> triangleIterator = trianglesInCircumcircle.iterator(); triangleIterator.hasNext(); ) {
                Triangle triangle = triangleIterator.next();
                Collection<Edge> triangleEdges = triangle.getEdges();
                for (Edge triangleEdge : triangleEdges) {
                    if (edges.contains(triangleEdge)) {
                        repeatedEdges.add(triangleEdge);
                    } else {
                        edges.add(triangleEdge);
                    }
                }
                // Removing the triangle from result keeps the returned set limited to triangles
                // that still exist.
                triangulation.removeTriangle(triangle);
                result.remove(triangle);
            }
            // What remains in edges is the cavity boundary, and each boundary edge gets one new
            // triangle with the inserted vertex.
            edges.removeAll(repeatedEdges);
            for (Edge repeatedEdge : repeatedEdges) {
                if (!structureEdges.contains(repeatedEdge)) {
                    triangulation.removeEdge(repeatedEdge);
                }
            }
            for (Edge e : edges) {
                result.add(createTriangle(triangulation, vertex, e.getSource(), e.getTarget()));
            }
        }
        return result;
    }

    /**
     * Returns true at the first vertex within MIN_DISTANCE; an empty collection gives false.
     */
    private static boolean isNearAnyVertex(Collection<Vertex> vertices, Vertex vertex) {
        boolean result = false;
        for (Vertex v : vertices) {
            if (GeometryUtils.getDistance(v, vertex) < MIN_DISTANCE) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads the first three vertices from each triangle's vertex collection and keeps the
     * triangles whose circumcircle holds the vertex.
     */
    private static Set<Triangle> findCircumcircleTriangles(Collection<Triangle> triangles, Vertex vertex) {
        Set<Triangle> triangleInCircumcircle = new LinkedHashSet<Triangle>();
        IVertexGeometryInfo vertexInfo = GeometryUtils.getGeometryInfo(vertex);
        double dVertexX = vertexInfo.getX();
        double dVertexY = vertexInfo.getY();
        for (Triangle triangle : triangles) {
            Iterator<Vertex> verticesIterator = triangle.getVertices().iterator();
            Vertex v0 = verticesIterator.next();
            IVertexGeometryInfo v0Info = GeometryUtils.getGeometryInfo(v0);
            Vertex v1 = verticesIterator.next();
            IVertexGeometryInfo v1Info = GeometryUtils.getGeometryInfo(v1);
            Vertex v2 = verticesIterator.next();
            IVertexGeometryInfo v2Info = GeometryUtils.getGeometryInfo(v2);
            if (TriangulationUtils.inCircumcircle(dVertexX, dVertexY,
                    v0Info.getX(), v0Info.getY(),
                    v1Info.getX(), v1Info.getY(),
                    v2Info.getX(), v2Info.getY(),
                    EPSILON)) {
                triangleInCircumcircle.add(triangle);
            }
        }
        return triangleInCircumcircle;
    }

    private static void removeTriangleVertices(Triangulation triangulation, Triangle triangle) {
        // The loop runs over a copy rather than the triangle's own vertex collection while
        // removeVertex changes the triangulation.
        Set<Vertex> vertices = new LinkedHashSet<Vertex>(triangle.getVertices());
        for (Vertex vertex : vertices) {
            triangulation.removeVertex(vertex);
        }
    }

    /**
     * Throws a RuntimeException if a triangle on these three vertices already exists. Otherwise it
     * builds the three sides through getOrCreateEdge, so neighbouring triangles share edge
     * objects.
     */
    private Triangle createTriangle(Triangulation triangulation, Vertex v0, Vertex v1, Vertex v2) {
        Collection<Triangle> triangles = triangulation.findTriangles(v0, v1, v2);
        if (!triangles.isEmpty()) {
            // A triangle on these vertices must not exist yet
            throw new RuntimeException();
        }
        Edge e0 = getOrCreateEdge(triangulation, v0, v1);
        Edge e1 = getOrCreateEdge(triangulation, v1, v2);
        Edge e2 = getOrCreateEdge(triangulation, v2, v0);
        return triangulation.addTriangle(e0, e1, e2);
    }

    /**
     * Looks for an existing edge from v1 to v2 first, so an edge between two triangles is created
     * only once. A new edge gets geometry info from the caller's factory with no parameters.
     */
    private Edge getOrCreateEdge(Triangulation triangulation, Vertex v1, Vertex v2) {
        Edge edge = v1.findEdge(v2, false);
        if (edge != null) {
            return edge;
        }
        edge = triangulation.addEdge(v1, v2);
        GeometryUtils.addGeometryInfo(edge, geometryInfoFactory, Collections.<String, Object>emptyMap());
        return edge;
    }

    /**
     * The coordinates go under the X and Y property keys into geometry info made by the internal
     * factory.
     */
    private Vertex createVertex(Triangulation triangulation, double x, double y) {
        Vertex vertex = triangulation.addVertex();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(IVertexGeometryInfo.X_PROPERTY, x);
        params.put(IVertexGeometryInfo.Y_PROPERTY, y);
        GeometryUtils.addGeometryInfo(vertex, internalGeometryInfoFactory, params);
        return vertex;
    }

}
