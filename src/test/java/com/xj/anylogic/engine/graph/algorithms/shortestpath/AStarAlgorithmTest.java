/*
 * Tests the A* shortest-path search on small graphs, with costs taken either from vertex
 * coordinates or from a per-edge table with a zero heuristic. The vertex and edge helpers give
 * every node geometry info through the shared factory, so the geometry-based costs and
 * GeometryUtils.getPathLength can read coordinates and lengths. The vertices helper turns a found
 * path back into a vertex sequence so routes can be compared as lists. The cases cover edges
 * walked against their direction, a node filter, an unreachable target and a search whose source
 * is also its target.
 */
package com.xj.anylogic.engine.graph.algorithms.shortestpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.GraphPath;
import com.xj.anylogic.engine.graph.IGraphNodeFilter;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.GeometryUtils;
import com.xj.anylogic.engine.graph.algorithms.impl.GeometryInfoFactoryImpl;
import com.xj.anylogic.engine.graph.algorithms.shortestpath.impl.AStarAlgorithmGeometryCostsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AStarAlgorithmTest {

	/**
	 * Shared by the helpers. JUnit makes a new test instance for each test method, so each test
	 * starts with an empty graph.
	 */
	private final Graph graph = new Graph();
	private final GeometryInfoFactoryImpl factory = new GeometryInfoFactoryImpl();

	private Vertex vertex(double x, double y) {
		Vertex v = graph.addVertex();
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("X", x);
		p.put("Y", y);
		GeometryUtils.addGeometryInfo(v, factory, p);
		return v;
	}

	private Edge edge(Vertex a, Vertex b) {
		Edge e = graph.addEdge(a, b);
		GeometryUtils.addGeometryInfo(e, factory, Collections.<String, Object>emptyMap());
		return e;
	}

	/**
	 * Walks the path from the source, taking each edge's end opposite the current vertex. The list
	 * therefore has one more entry than the path has edges, and a path with no edges gives just
	 * the source.
	 */
	private static List<Vertex> vertices(GraphPath path, Vertex source) {
		List<Vertex> result = new ArrayList<Vertex>();
		Vertex v = source;
		result.add(v);
		for (Edge e : path.getEdges()) {
			v = e.getOpposite(v);
			result.add(v);
		}
		return result;
	}

	@Test
	public void geometryCostsGiveShortestPathAndItsLength() {
		// Via a, the route is 5 + 5 = 10. Via b, each leg is sqrt(9 + 1) = sqrt(10), so the route
		// is 2 * sqrt(10), about 6.32, and must win.
		Vertex s = vertex(0, 0), a = vertex(3, 4), b = vertex(3, -1), t = vertex(6, 0);
		edge(s, a);
		edge(a, t);
		// The edge runs from b to s, but the path uses it from s to b, so edges can be walked
		// either way.
		edge(b, s); // walked against its direction
		edge(t, b);
		// The third argument is the node filter; null is passed where nothing is to be excluded.
		AStarAlgorithm astar = new AStarAlgorithm(graph, new AStarAlgorithmGeometryCostsImpl(), null);
		GraphPath path = astar.compute(s, t);
		assertEquals(Arrays.asList(s, b, t), vertices(path, s));
		assertEquals(2 * Math.sqrt(10), GeometryUtils.getPathLength(path), 1e-9);
	}

	/** Costs by edge; records the direction flag passed for each edge. */
	private static final class TableCosts implements IAStarAlgorithmCosts {
		/**
		 * Input table, filled by the test. Looking up an edge missing from it would unbox null and
		 * throw a NullPointerException.
		 */
		final Map<Edge, Double> costs = new HashMap<Edge, Double>();
		/**
		 * Holds the last flag seen for each edge; a later query for the same edge overwrites it.
		 */
		final Map<Edge, Boolean> inverted = new HashMap<Edge, Boolean>();

		public double getEdgeGCost(Edge edge, boolean invert) {
			inverted.put(edge, invert);
			return costs.get(edge);
		}

		public double getVertexHCost(Vertex sourceVertex, Vertex targetVertex) {
			// A zero heuristic makes the search rank vertices by path cost alone, as Dijkstra's
			// algorithm does.
			return 0;
		}
	}

	@Test
	public void cheaperRouteFoundLaterWinsOverFirstQueuedOne() {
		Graph g = new Graph();
		Vertex s = g.addVertex(), x = g.addVertex(), a = g.addVertex(), y = g.addVertex(), t = g.addVertex();
		TableCosts costs = new TableCosts();
		// Trace: from S, X is queued at 10, A at 1 and Y at 5. A then lowers X to 3, X lowers Y to
		// 4 and T gets 13, and Y lowers T to 5. The search must therefore update Y's earlier cost
		// of 5.
		costs.costs.put(g.addEdge(s, x), 10.0);
		costs.costs.put(g.addEdge(s, a), 1.0);
		costs.costs.put(g.addEdge(s, y), 5.0);
		costs.costs.put(g.addEdge(a, x), 2.0);
		costs.costs.put(g.addEdge(x, y), 1.0);
		costs.costs.put(g.addEdge(y, t), 1.0);
		costs.costs.put(g.addEdge(x, t), 10.0);
		// Every vertex is bare, so the costs come only from the table.
		GraphPath path = new AStarAlgorithm(g, costs, null).compute(s, t);
		// S-Y-T costs 6; S-A-X-Y-T costs 5
		assertEquals(Arrays.asList(s, a, x, y, t), vertices(path, s));
	}

	@Test
	public void directionFlagTellsEdgeWalkedBackwards() {
		Graph g = new Graph();
		Vertex s = g.addVertex(), m = g.addVertex(), t = g.addVertex();
		TableCosts costs = new TableCosts();
		// The search leaves s along this edge's own direction.
		Edge forward = g.addEdge(s, m);
		// This edge points from t to m, but reaching t means walking it from m, against its
		// direction.
		Edge backward = g.addEdge(t, m);
		costs.costs.put(forward, 1.0);
		costs.costs.put(backward, 1.0);
		new AStarAlgorithm(g, costs, null).compute(s, t);
		// The flag is false for the edge used from its first vertex and true for the one used from
		// its second.
		assertFalse(costs.inverted.get(forward));
		assertTrue(costs.inverted.get(backward));
	}

	@Test
	public void filterNoPathAndSameVertex() {
		// A 5 by 5 square with corners s, a, b and t, plus a vertex lone that no edge touches.
		final Vertex s = vertex(0, 0), a = vertex(0, 5), b = vertex(5, 5), t = vertex(5, 0), lone = vertex(9, 9);
		edge(s, a);
		edge(a, b);
		edge(b, t);
		// The direct edge has length 5; the way round through a and b has length 15.
		final Edge direct = edge(s, t);
		IGraphNodeFilter filter = new IGraphNodeFilter() {
			public boolean accept(Vertex vertex) {
				return vertex != b;
			}

			public boolean accept(Edge edge) {
				return edge != direct;
			}
		};
		AStarAlgorithmGeometryCostsImpl costs = new AStarAlgorithmGeometryCostsImpl();
		// Without a filter, the single edge s-t is the shortest path.
		assertEquals(Arrays.asList(s, t), vertices(new AStarAlgorithm(graph, costs, null).compute(s, t), s));
		// the direct edge and vertex b are filtered out: no way left
		assertNull(new AStarAlgorithm(graph, costs, filter).compute(s, t));
		// lone has no edges, so no path exists and the result is null.
		assertNull(new AStarAlgorithm(graph, costs, null).compute(s, lone));
		// With source equal to target the result is an empty path rather than null, and its length
		// is 0.
		GraphPath self = new AStarAlgorithm(graph, costs, null).compute(s, s);
		assertTrue(self.getEdges().isEmpty());
		assertEquals(0, GeometryUtils.getPathLength(self), 0);
	}
}
