/*
 * Subdivides a triangulation in place by splitting triangles around their centroids. For each
 * given triangle with a computable centroid, a new vertex is added at that point. The triangle is
 * then removed and replaced by one triangle per original edge, each with the centroid as apex.
 * Connecting edges are created as needed and shared between neighbouring pieces. The protected
 * overload returns which new triangles replaced each original, while the public entry point
 * discards that map.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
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

public class TriangulationFragmentator {
	private IGeometryInfoFactory geometryInfoFactory;

	public TriangulationFragmentator(IGeometryInfoFactory geometryInfoFactory) {
		if (geometryInfoFactory == null) throw new IllegalArgumentException("Argument 'geometryInfoFactory' is null");
		this.geometryInfoFactory = geometryInfoFactory;
	}

	public IGeometryInfoFactory getGeometryInfoFactory() {
		return this.geometryInfoFactory;
	}

	public void fragmentation(Triangulation triangulation) {
		if (triangulation == null) throw new IllegalArgumentException("Argument 'triangulation' is null");

		Collection<Triangle> existingTriangles = triangulation.getTriangles();
		fragmentation(triangulation, existingTriangles);
	}

	/**
	 * All centroid vertices are added before any triangle is split. As a result, the triangles
	 * produced by splitting are not in the map and are not split again during this call. Triangles
	 * without a centroid stay untouched and are absent from the result.
	 */
	protected Map<Triangle, Set<Triangle>> fragmentation(Triangulation triangulation, Collection<Triangle> existingTriangles) {
		Map<Triangle, Vertex> centroidPoints = addCentroidVertices(triangulation, existingTriangles);

		Map<Triangle, Set<Triangle>> res = fragmentTriangles(triangulation, centroidPoints);
		return res;
	}

	private Map<Triangle, Vertex> addCentroidVertices(Triangulation triangulation, Collection<Triangle> triangles) {
		Map<Triangle, Vertex> centroidPoints = new LinkedHashMap<>();
		for (Triangle triangle : triangles) {
			Vertex centroidVertex = createCentroidVertex(triangulation, triangle);
			if (centroidVertex != null) {
				centroidPoints.put(triangle, centroidVertex);
			}
		}
		return centroidPoints;
	}
	
	private Map<Triangle, Set<Triangle>> fragmentTriangles(Triangulation triangulation, Map<Triangle, Vertex> centroidVertices) {
		Map<Triangle, Set<Triangle>> res = new LinkedHashMap<>();

		for (Triangle triangle : centroidVertices.keySet()) {
			Set<Triangle> newTriangles = new LinkedHashSet<>();
			res.put(triangle, newTriangles);

			Vertex curVrtx = centroidVertices.get(triangle);

			// The edges are copied while the triangle still exists, so the loop below works from a
			// fixed set after the triangle is removed.
			Set<Edge> triangleEdges = new LinkedHashSet<>(triangle.getEdges());
			triangulation.removeTriangle(triangle);

			for (Edge edge : triangleEdges) {
				Vertex source = edge.getSource();
				Vertex target = edge.getTarget();

				// Spokes from the centroid are shared between neighbouring pieces, so each one is
				// reused when found. For example, in triangle ABC with centroid G, edge AB creates
				// GA and GB, edge BC reuses GB and creates GC, and edge CA reuses both. The result
				// is the three triangles GAB, GBC and GCA.
				Edge edge1 = curVrtx.findEdge(source, false);
				if (edge1 == null) {
					edge1 = addEdge(triangulation, curVrtx, source);
				}

				Edge edge2 = curVrtx.findEdge(target, false);
				if (edge2 == null) {
					edge2 = addEdge(triangulation, curVrtx, target);
				}

				Triangle newTriangle = triangulation.addTriangle(edge, edge1, edge2);
				newTriangles.add(newTriangle);
			}
		}

		return res;
	}

	private Vertex createCentroidVertex(Triangulation triangulation, Triangle triangle) {
		GeometryUtils.Point centroidPoint = TriangulationUtils.getCentroidPoint(triangle);
		if (centroidPoint == null) return null;

		Vertex res = addCentroidVertex(triangulation, triangle, centroidPoint.getX(), centroidPoint.getY());
		return res;
	}

	/**
	 * Subclasses may override this; the base version adds the vertex to the triangulation and
	 * gives it X and Y geometry info.
	 */
	protected Vertex addCentroidVertex(Triangulation triangulation, Triangle triangle, double x, double y) {
		Vertex vertex = triangulation.addVertex();

		Map<String, Object>info = new HashMap<>();
		info.put(IVertexGeometryInfo.X_PROPERTY, x);
		info.put(IVertexGeometryInfo.Y_PROPERTY, y);
		GeometryUtils.addGeometryInfo(vertex, this.geometryInfoFactory, info);

		return vertex;
	}
	
	/**
	 * Spokes receive geometry info built from an empty parameter map; subclasses may override how
	 * they are created.
	 */
	protected Edge addEdge(Triangulation triangulation, Vertex source, Vertex target) {
		Edge res = triangulation.addEdge(source, target);
		GeometryUtils.addGeometryInfo(res, this.geometryInfoFactory, Collections.<String, Object>emptyMap());
		return res;
	}
}
