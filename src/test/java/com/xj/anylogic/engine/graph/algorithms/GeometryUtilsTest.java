/*
 * Checks segment intersection, point and line distances, and an edge length that comes only from
 * the coordinates given to its two end vertices. Floating results are compared within small
 * tolerances.
 */
package com.xj.anylogic.engine.graph.algorithms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.impl.GeometryInfoFactoryImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class GeometryUtilsTest {

	@Test
	public void segmentsIntersectAtTheirCrossing() {
		// The two diagonals of the square from (0,0) to (2,2) cross at their common midpoint
		// (1,1).
		GeometryUtils.Point p = GeometryUtils.intersectionSegments(0, 0, 2, 2, 0, 2, 2, 0, true);
		assertEquals(1, p.getX(), 1e-9);
		assertEquals(1, p.getY(), 1e-9);
		// a vertical segment against a horizontal one
		assertTrue(GeometryUtils.isIntersectedLine(1, -1, 1, 1, 0, 0, 2, 0, true));
		// apart, parallel
		assertFalse(GeometryUtils.isIntersectedLine(0, 0, 1, 1, 3, 0, 4, 5, true));
		// Both segments are horizontal, at y = 0 and y = 1, so they never meet.
		assertFalse(GeometryUtils.isIntersectedLine(0, 0, 2, 0, 0, 1, 2, 1, true));
		// a shared end counts only when not excluded by the false flag
		assertNull(GeometryUtils.intersectionSegments(0, 0, 2, 2, 2, 2, 4, 0, false));
	}

	@Test
	public void distancesAndEdgeGeometry() {
		// From (1,1) to (4,5) the differences are 3 and 4, so the distance is 5.
		assertEquals(5, GeometryUtils.getDistance(1, 1, 4, 5), 1e-12);
		// The line through (0,0) and (10,0) is the x axis, so the distance from (2,3) is its y
		// value, 3.
		assertEquals(3, GeometryUtils.getDistanceFromPointToLine(2, 3, 0, 0, 10, 0), 1e-12);

		Graph graph = new Graph();
		GeometryInfoFactoryImpl factory = new GeometryInfoFactoryImpl();
		Vertex[] v = new Vertex[2];
		for (int i = 0; i < 2; i++) {
			v[i] = graph.addVertex();
			Map<String, Object> p = new HashMap<String, Object>();
			// Vertex 0 gets (0,0) and vertex 1 gets (3,4).
			p.put("X", 3.0 * i);
			p.put("Y", 4.0 * i);
			GeometryUtils.addGeometryInfo(v[i], factory, p);
		}
		Edge e = graph.addEdge(v[0], v[1]);
		IEdgeGeometryInfo info = GeometryUtils.addGeometryInfo(e, factory, Collections.<String, Object>emptyMap());
		// The edge spans the 3-4-5 right triangle set up by the loop, so its length is 5.
		assertEquals(5, info.getLength(), 1e-12);
	}
}
