/*
 * Tests building triangulations over graphs whose vertices carry coordinates. Triangulator builds
 * one from bare points, and its result is checked against the empty-circumcircle rule.
 * TriangulationBuilder finds triangles in edges already present. On top of that, the tests build
 * the dual graph, split the triangles, and remove a shared edge. A last test copies a
 * triangulation by Java serialization and relinks the copy through its reference collection. The
 * helpers attach coordinates through the factory, and xy reads them back.
 */
package com.xj.anylogic.engine.graph.algorithms.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.GeometryUtils;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;
import com.xj.anylogic.engine.graph.algorithms.impl.GeometryInfoFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TriangulationTest {

	/**
	 * Also handed to the classes that create vertices (Triangulator, the dual builder and the
	 * fragmentator); the dual graph's vertices later have coordinates that xy can read.
	 */
	private final GeometryInfoFactoryImpl factory = new GeometryInfoFactoryImpl();

	private Vertex vertex(Graph graph, double x, double y) {
		Vertex v = graph.addVertex();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("X", x);
		p.put("Y", y);
		GeometryUtils.addGeometryInfo(v, factory, p);
		return v;
	}

	private Edge edge(Graph graph, Vertex a, Vertex b) {
		Edge e = graph.addEdge(a, b);
		GeometryUtils.addGeometryInfo(e, factory, Collections.<String, Object>emptyMap());
		return e;
	}

	/**
	 * Returns the stored coordinates as {x, y}.
	 */
	private static double[] xy(Vertex v) {
		IVertexGeometryInfo g = GeometryUtils.getGeometryInfo(v);
		return new double[] { g.getX(), g.getY() };
	}

	/** Square ABCD with diagonal AC, as two triangles. */
	private Triangulation square(Graph graph) {
		// A(0,0), B(6,0), C(6,6) and D(0,6). The four sides plus the diagonal AC close exactly two
		// 3-cycles, ABC and ACD.
		Vertex a = vertex(graph, 0, 0), b = vertex(graph, 6, 0), c = vertex(graph, 6, 6), d = vertex(graph, 0, 6);
		edge(graph, a, b);
		edge(graph, b, c);
		edge(graph, c, d);
		edge(graph, d, a);
		edge(graph, a, c);
		return new TriangulationBuilder(graph).build();
	}

	@Test
	public void triangulatorGivesDelaunayTriangles() {
		Graph graph = new Graph();
		// Eight points in general position.
		double[][] points = { { 0, 0 }, { 10, 1 }, { 20, 0 }, { 5, 9 }, { 15, 10 }, { 10, 18 }, { 3, 15 }, { 12, 6 } };
		for (double[] p : points)
			vertex(graph, p[0], p[1]);
		// Taken before triangulating, so the vertex set afterwards can be compared with it in
		// order.
		List<Vertex> input = new ArrayList<Vertex>(graph.getVertices());

		Triangulation t = new Triangulator(graph, factory).triangulate();

		// the helper corners are gone together with their edges
		assertEquals(input, new ArrayList<Vertex>(graph.getVertices()));
		// Every edge left in the graph joins input points only.
		for (Edge e : graph.getEdges())
			assertTrue(input.containsAll(e.getIncidents()));
		// A triangulation of n points has 2n - 2 - h triangles, with h points on the hull. Since h
		// is at most n, this gives at least n - 2, so at least 6 for these 8 points.
		assertTrue(t.getTriangles().size() >= points.length - 2);
		for (Triangle tr : t.getTriangles()) {
			List<double[]> c = new ArrayList<double[]>();
			for (Vertex v : tr.getVertices())
				c.add(xy(v));
			// circumcentre
			double ax = c.get(0)[0], ay = c.get(0)[1], bx = c.get(1)[0], by = c.get(1)[1], cx = c.get(2)[0], cy = c.get(2)[1];
			// Twice the signed cross product of the corners. It is zero only for collinear
			// corners, which would leave the centre undefined.
			double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
			// Closed-form circumcentre coordinates; r is the distance from the centre to corner a.
			double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay) + (cx * cx + cy * cy) * (ay - by)) / d;
			double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx) + (cx * cx + cy * cy) * (bx - ax)) / d;
			double r = Math.hypot(ax - ux, ay - uy);
			for (Vertex v : input) {
				if (tr.getVertices().contains(v))
					continue;
				double[] p = xy(v);
				// The Delaunay rule: no other input point lies strictly inside the circumcircle.
				// The 1e-9 slack lets points lying on the circle pass.
				assertTrue("point inside a circumcircle", Math.hypot(p[0] - ux, p[1] - uy) >= r - 1e-9);
			}
		}
	}

	@Test
	public void builderFindsThreeCyclesAndLinksNeighbours() {
		Graph graph = new Graph();
		// The square with its diagonal yields exactly the two triangles ABC and ACD.
		Triangulation t = square(graph);
		assertEquals(2, t.getTriangles().size());
		List<Triangle> triangles = new ArrayList<Triangle>(t.getTriangles());
		Triangle first = triangles.get(0), second = triangles.get(1);
		// A triangle's incidents are its neighbours, so each triangle here has only the other one.
		assertEquals(Collections.singleton(second), first.getIncidents());
		// getEdge returns the edges shared with the given triangle; here that is the diagonal AC
		// alone.
		Edge shared = first.getEdge(second).iterator().next();
		assertSame(second, first.getOppositeTriangle(shared));

		// removing the shared edge takes both triangles with it
		t.removeEdge(shared);
		// Both triangles border AC, so deleting it leaves none.
		assertTrue(t.getTriangles().isEmpty());
		// The edge also leaves the underlying graph, not just the triangulation.
		assertFalse(graph.getEdges().contains(shared));
	}

	@Test
	public void dualGraphHasCentroidVerticesAndNeighbourEdges() {
		Triangulation t = square(new Graph());
		TriangulationDualGraphBuilder builder = new TriangulationDualGraphBuilder(t, factory);
		// The dual has one vertex per triangle and one edge per pair of neighbours, so 2 and 1
		// here.
		Graph dual = builder.build();
		assertEquals(2, dual.getVertices().size());
		assertEquals(1, dual.getEdges().size());
		// The dictionary maps each triangle to its dual vertex, which must sit at the centroid,
		// the mean of the triangle's three corners.
		for (Map.Entry<Triangle, Vertex> e : builder.getVertexDictionary().entrySet()) {
			double sx = 0, sy = 0;
			for (Vertex v : e.getKey().getVertices()) {
				sx += xy(v)[0];
				sy += xy(v)[1];
			}
			assertEquals(sx / 3, xy(e.getValue())[0], 1e-9);
			assertEquals(sy / 3, xy(e.getValue())[1], 1e-9);
		}
	}

	@Test
	public void fragmentatorSplitsEachTriangleInThree() {
		Graph graph = new Graph();
		Triangulation t = square(graph);
		// Each triangle gets a new inner vertex joined to its three corners. Two triangles
		// therefore become 6 and the 4 vertices become 6. The 5 edges gain 3 per new vertex,
		// giving 11.
		new TriangulationFragmentator(factory).fragmentation(t);
		assertEquals(6, t.getTriangles().size());
		assertEquals(6, graph.getVertices().size());
		assertEquals(5 + 6, graph.getEdges().size());
	}

	@Test
	public void roundTripRelinksThroughReferences() throws Exception {
		Graph graph = new Graph();
		// Three outer points with (5,3) inside them.
		for (double[] p : new double[][] { { 0, 0 }, { 10, 0 }, { 5, 8 }, { 5, 3 } })
			vertex(graph, p[0], p[1]);
		Triangulation t = new Triangulator(graph, factory).triangulate();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(t);
		out.close();
		// Reads back a full copy, which carries its own graph.
		Triangulation copy = (Triangulation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Called before anything else is asked of the copy; every check below depends on the links
		// it restores.
		copy.resolveReference(copy.getReferenceCollection());

		Graph g = copy.getGraph();
		assertEquals(t.getTriangles().size(), copy.getTriangles().size());
		// The copy's graph must have as many edges as the original graph.
		assertEquals(graph.getEdges().size(), g.getEdges().size());
		for (Triangle tr : copy.getTriangles()) {
			// Each triangle must point back to the copy, not to the original.
			assertSame(copy, tr.getTriangulation());
			assertTrue(g.getVertices().containsAll(tr.getVertices()));
			assertTrue(g.getEdges().containsAll(tr.getEdges()));
		}
		for (Vertex v : g.getVertices()) {
			// The geometry info must refer back to this very vertex object.
			assertSame(v, ((IVertexGeometryInfo) GeometryUtils.getGeometryInfo(v)).getVertex());
			// A vertex's triangulation info may list only triangles of the copy.
			assertTrue(copy.getTriangles().containsAll(TriangulationUtils.getTriangulationInfo(v).getTriangles()));
			// Incidence must hold both ways: each edge at v names v as one of its ends.
			for (Edge e : v.getIncidents())
				assertTrue(e.getIncidents().contains(v));
		}
		// the copy can still be changed
		Vertex added = copy.addVertex();
		// The relinked copy still attaches triangulation info to a vertex it adds.
		assertNotNull(TriangulationUtils.getTriangulationInfo(added));
	}
}
