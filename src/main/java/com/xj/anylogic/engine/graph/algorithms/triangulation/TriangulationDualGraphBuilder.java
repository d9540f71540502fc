/*
 * Builds a separate dual graph of a triangulation. Each triangle whose centroid can be computed
 * becomes one new vertex placed at that centroid. Triangles returned by each other's getIncidents
 * are joined by one edge. Every new vertex and edge gets geometry info from the factory. build()
 * first creates all vertices, then the edges. It stores the triangle-to-vertex map, which
 * getVertexDictionary returns afterwards.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.GeometryUtils;
import com.xj.anylogic.engine.graph.algorithms.IGeometryInfoFactory;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TriangulationDualGraphBuilder {
	private Triangulation triangulation;
	private IGeometryInfoFactory geometryInfofactory;
	
	/**
	 * Set only by build, so it is null until build runs and is replaced by each later call; it
	 * holds only triangles that received a vertex.
	 */
	private Map<Triangle, Vertex> vertexDictionary;

	public TriangulationDualGraphBuilder(Triangulation triangulation, IGeometryInfoFactory geometryInfofactory) {
		this.triangulation = triangulation;
		this.geometryInfofactory = geometryInfofactory;
	}

	public Triangulation getTriangulation() {
		return this.triangulation;
	}

	public IGeometryInfoFactory getGeometryInfoFactory() {
		return this.geometryInfofactory;
	}
	
	public Map<Triangle, Vertex> getVertexDictionary() {
		return this.vertexDictionary;
	}

	/**
	 * Vertices must all exist before edges are added, because addDualEdges looks up both ends in
	 * the centroid map; a triangle with a null centroid gets no vertex and therefore no edges.
	 */
	public Graph build() {
		Graph res = new Graph();
		Collection<Triangle> triangles = this.triangulation.getTriangles();

		Map<Triangle, Vertex> centroidPoints = addCentroidVertices(res, triangles);
		addDualEdges(res, centroidPoints);

		this.vertexDictionary = centroidPoints;

		return res;
	}
	
	private Map<Triangle, Vertex> addCentroidVertices(Graph graph, Collection<Triangle> triangles) {
		Map<Triangle, Vertex> centroidPoints = new LinkedHashMap<>();
		for (Triangle triangle : triangles) {
			Vertex centroidVertex = createCentroidVertex(graph, triangle);
			if (centroidVertex != null) {
				centroidPoints.put(triangle, centroidVertex);
			}
		}
		return centroidPoints;
	}

	private Set<Edge> addDualEdges(Graph graph, Map<Triangle, Vertex> centroidVertices) {
		Set<Edge> dualEdges = new LinkedHashSet<>();
		for (Triangle triangle : centroidVertices.keySet()) {
			Vertex curVrtx = centroidVertices.get(triangle);

			// Every adjacent pair is visited twice, once from each triangle, so a non-directional
			// findEdge check skips the second visit and the pair gets exactly one dual edge.
			for (Triangle oppositeTriangle : triangle.getIncidents()) {
				Vertex oppositeVrtx = centroidVertices.get(oppositeTriangle);
				if (oppositeVrtx == null) continue;
				
				Edge oppositeEdge = curVrtx.findEdge(oppositeVrtx, false);
				if (oppositeEdge != null) continue;

				Edge edge = addEdge(graph, curVrtx, oppositeVrtx);
				dualEdges.add(edge);
			}
		}

		return dualEdges;
	}

	private Vertex createCentroidVertex(Graph graph, Triangle triangle) {
		GeometryUtils.Point centroidPoint = TriangulationUtils.getCentroidPoint(triangle);
		if (centroidPoint == null) return null;

		Vertex res = addCentroidVertex(graph, triangle, centroidPoint.getX(), centroidPoint.getY());
		return res;
	}

	/**
	 * Subclasses may override this; the base version stores the centroid coordinates as X and Y
	 * geometry properties on a fresh vertex.
	 */
	protected Vertex addCentroidVertex(Graph graph, Triangle triangle, double x, double y) {
		Vertex vertex = graph.addVertex();

		Map<String, Object>info = new HashMap<>();
		info.put(IVertexGeometryInfo.X_PROPERTY, x);
		info.put(IVertexGeometryInfo.Y_PROPERTY, y);
		GeometryUtils.addGeometryInfo(vertex, this.geometryInfofactory, info);

		return vertex;
	}

	/**
	 * Dual edges carry geometry info built from an empty parameter map; subclasses may override
	 * how edges are created.
	 */
	protected Edge addEdge(Graph graph, Vertex source, Vertex target) {
		Edge res = graph.addEdge(source, target);
		GeometryUtils.addGeometryInfo(res, this.geometryInfofactory, Collections.<String, Object>emptyMap());
		return res;
	}
}
