package com.xj.anylogic.engine.graph.algorithms.triangulation;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.Vertex;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Класс, реализующий операции построения триангуляции.
 *
 */
public class TriangulationBuilder {
	protected Graph graph;
	
	public TriangulationBuilder(Graph graph) {
		if (graph == null) throw new IllegalArgumentException("Argument 'graph' is null");
		this.graph = graph;
	}
	
	/**
	 * <code>Graph</code>, представляющий исходное множество вершин и ребер 
	 * для операций построения триангуляции.
	 */
	public Graph getGraph() {
		return this.graph;
	}
	
	/**
	 * Метод построения триангуляции по ребрам исходного графа:
	 * добавляет треугольник для каждой тройки вершин, попарно соединенных ребрами.
	 * @return Построенная триангуляция.
	 */
	public Triangulation build() {
		Triangulation result = new Triangulation(this.graph);
		
		// Triangles are added to result itself; the returned set lists only the ones added by this
		// call.
		addMissingTriangles(result);
		
		return result;
	}
	
	/**
	 * Метод добавление в сетку отсутствующие треугольники,
	 * образованные тремя ребрами графа.
	 * @return Сет добавленных треугольников.
	 */
	private Set<Triangle> addMissingTriangles(Triangulation triangulation) {
		Set<Triangle> res = new LinkedHashSet<>();

		Graph graph = triangulation.getGraph();
		for (Edge currentEdge : graph.getEdges()) {
			Vertex source = currentEdge.getSource();
			Vertex target = currentEdge.getTarget();
			// A self-loop has only one distinct end, so it cannot be a side of a triangle.
			if (source == target) {
				continue;
			}

			Set<Vertex> apexVertices = getApexVertices(currentEdge);
			for (Vertex apexVertex : apexVertices) {
				// Each triangle is reached once from each of its three sides. It is added only on
				// the first visit, when no triangle on these three vertices is found yet.
				Set<Triangle> triangles = triangulation.findTriangles(source, target, apexVertex);
				if (triangles.isEmpty()) {
					// Both edges exist, because the apex was found among the neighbours of each
					// end.
					Edge secondEdge = source.findEdge(apexVertex, false);
					Edge thirdEdge = target.findEdge(apexVertex, false);

					Triangle triangle = triangulation.addTriangle(secondEdge, thirdEdge, currentEdge);
					res.add(triangle);
				}
			}
		}

		return res;
	}
	
	/**
	 * Метод находит все вершины, смежные с обоими концами ребра,
	 * то есть апекс-вершины возможных треугольников на этом ребре.
	 * @param edge Ребро.
	 * @return Апекс-вершины.
	 */
	private static Set<Vertex> getApexVertices(Edge edge) {
		// Example: with edges A-B, A-C, B-C and A-D, and A-B as the given edge, A's other edges
		// end at C and D and B's end at C, so the only apex is C.
		Set<Vertex> apexVertices = new LinkedHashSet<>();

		Vertex source = edge.getSource();
		Vertex target  = edge.getTarget();

		Set<Edge> incidents = source.getIncidents();
		Set<Edge> targetIncidents = target.getIncidents();
		for (Edge e1 : incidents) {
			if (e1 == edge) {
				continue;
			}

			for (Edge e2 : targetIncidents) {
				if (e2 == edge) {
					continue;
				}

				Vertex e1Opposite = e1.getOpposite(source);
				Vertex e2Opposite = e2.getOpposite(target);
				if (e1Opposite == e2Opposite) {
					// Drops ends reached through self-loops or through edges parallel to the given
					// one.
					if (e1Opposite !=source && e1Opposite != target) {
						apexVertices.add(e1Opposite);
					}
				}
			}
		}

		return apexVertices;
	}
}
