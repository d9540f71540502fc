package com.xj.anylogic.engine.graph.algorithms.shortestpath;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Graph;
import com.xj.anylogic.engine.graph.GraphPath;
import com.xj.anylogic.engine.graph.IGraphNodeFilter;
import com.xj.anylogic.engine.graph.Vertex;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Реализует алгоритм A* (A-Star). Стоимость пути
 * C(path) = G(path) + H(path),
 *
 * где: G(path) - пройденный путь; H(path) -
 * эвристическая (приблизительно вычисляемая) функция.
 */
public class AStarAlgorithm {

	private Graph graph;
	private IAStarAlgorithmCosts costs;
	private IGraphNodeFilter filter;

	/**
	 * Конструктор.
	 * 
	 * @param graph
	 *            Граф, на котором происходит поиск пути.
	 * @param costs
	 *            Функция вычисления стоимости ребер графа.
	 * @param filter
	 *            Фильтр элементов графа при поиске.
	 */
	public AStarAlgorithm(
			Graph graph,
			IAStarAlgorithmCosts costs,
			IGraphNodeFilter filter) {

		if (graph == null) {
			throw new IllegalArgumentException("Argument 'graph' is null");
		}
		if (costs == null) {
			throw new IllegalArgumentException("Argument 'costs' is null");
		}

		this.graph = graph;
		this.costs = costs;
		this.filter = filter;
	}

	/**
	 * @return Граф, на котором происходит поиск пути.
	 */
	public Graph getGraph() {
		return this.graph;
	}

	/**
	 * @return Функция вычисления стоимости ребер графа.
	 */
	public IAStarAlgorithmCosts getCosts() {
		return this.costs;
	}

	/**
	 * @return Фильтр элементов графа при поиске.
	 */
	public IGraphNodeFilter getFilter() {
		return this.filter;
	}

	/**
	 * Поиск пути по графу.
	 * 
	 * @param sourceVertex
	 *            Вершина от которой происходит поиск.
	 * @param targetVertex
	 *            Вершина к которой происходит поиск.
	 * 
	 * @return Путь от вершины sourceVertex к вершине
	 *         targetVertex.
	 */
	public GraphPath compute(
			Vertex sourceVertex,
			Vertex targetVertex) {
		return this.compute(sourceVertex, targetVertex, false);
	}

	/**
	 * Поиск пути по графу.
	 * 
	 * @param sourceVertex
	 *            Вершина от которой происходит поиск.
	 * @param targetVertex
	 *            Вершина к которой происходит поиск.
	 * @param useInternalEdges
	 *            Определяет, нужно ли использовать внутренние
	 *            ребра.
	 * 
	 * @return Путь от вершины sourceVertex к вершине
	 *         targetVertex.
	 */
	public GraphPath compute(
			Vertex sourceVertex,
			Vertex targetVertex,
			boolean useInternalEdges) {

		if (sourceVertex == null) {
			throw new IllegalArgumentException("Argument 'sourceVertex' is null");
		}
		if (targetVertex == null) {
			throw new IllegalArgumentException("Argument 'targetVertex' is null");
		}
		// Both endpoints must belong to this graph; membership is checked through getVertices.
		if (!this.graph.getVertices().contains(sourceVertex)) {
			throw new IllegalArgumentException("Argument 'sourceVertex' not found in graph");
		}
		if (!this.graph.getVertices().contains(targetVertex)) {
			throw new IllegalArgumentException("Argument 'targetVertex' not found in graph");
		}

		// Every vertex put in the queue gets a gCosts entry first, because the comparator unboxes
		// these values. The queue capacity is the vertex count, which is at least 1 because the
		// source was found above; PriorityQueue rejects a capacity below 1.
		Map<Vertex, Double> gCosts =
				new HashMap<Vertex, Double>();
		Map<Vertex, Double> hCosts =
				new HashMap<Vertex, Double>();
		Map<Vertex, Vertex> vertexPath =
				new HashMap<Vertex, Vertex>();
		// Множество вершин, размеченных как 'открытые'.
		Set<Vertex> openVertexSet = new HashSet<Vertex>();
		// Множество вершин, размеченных как 'закрытые'.
		Set<Vertex> closeVertexSet = new HashSet<Vertex>();
		// Очередь размеченных вершин. Вершины в очереди
		// отсортированы по возрастанию стоимости G - затрат
		// на пройденный до данной вершины путь.
		PriorityQueue<Vertex> open =
				new PriorityQueue<Vertex>(
						this.graph.getVertices().size(),
						new VertexCostComparator(gCosts));

		// Устанавливаем стоимость стартовой вершины, помечаем
		// ее как открытую, помещаем в очередь.
		gCosts.put(sourceVertex, 0.0);
		openVertexSet.add(sourceVertex);
		// A vertex enters the queue only while it is neither open nor closed, so each vertex is
		// queued at most once.
		open.add(sourceVertex);
		// Строящийся путь.
		GraphPath currentPath = null;
		// Пока не найден путь.
		while (!open.isEmpty()) {
			// Берем вершину с наименьшей стоимостью.
			Vertex vertex = open.poll();
			// A filtered-out source ends the search with a null result.
			if (!this.acceptVertex(vertex)) {
				continue;
			}
			// Если текущая вершина - целевая, путь построен.
			// Выходим.
			if (vertex == targetVertex) {
				// Targets are matched by identity, not equals.
				currentPath =
						this.buildPath(
								sourceVertex,
								targetVertex,
								vertexPath);
				break;
			}
			openVertexSet.remove(vertex);
			closeVertexSet.add(vertex);

			// The flag chooses between internal edges and incident edges; the two-argument compute
			// uses incident edges.
			Set<Edge> edges = useInternalEdges
					? vertex.getInternalEdges()
					: vertex.getIncidents();
			for (Edge edge: edges) {
				if (!acceptEdge(edge)) {
					continue;
				}
				Vertex opo = edge.getOpposite(vertex);
				if (!acceptVertex(opo)) {
					continue;
				}
				// Closed vertices are never expanded again.
				if (closeVertexSet.contains(opo)) {
					continue;
				}
				// Uses the cost of the vertex just polled plus the edge cost.
				double gCost = this.computeGCost(edge, opo, gCosts);
				if (!openVertexSet.contains(opo)) {
					vertexPath.put(opo, vertex);
					double hCost = this.computeHCost(opo, targetVertex);
					gCosts.put(opo, gCost);
					hCosts.put(opo, hCost);
					openVertexSet.add(opo);
					open.add(opo);
				}
				else {
					// A cheaper route to an open vertex replaces its cost and predecessor; the vertex
					// is taken out of the queue and put back so the queue order follows the new cost.
					if (gCosts.get(opo) > gCost) {
						open.remove(opo);
						gCosts.put(opo, gCost);
						vertexPath.put(opo, vertex);
						open.add(opo);
					}
				}
			}
		}
		// null when the queue empties before the target is reached.
		return currentPath;
	}

	/**
	 * Проверяет, проходит ли вершина фильтр.
	 */
	private boolean acceptVertex(Vertex vertex) {
		if (this.filter == null) {
			return true;
		}
		return this.filter.accept(vertex);
	}

	/**
	 * Проверяет, проходит ли ребро фильтр.
	 */
	private boolean acceptEdge(Edge edge) {
		if (this.filter == null) {
			return true;
		}
		return this.filter.accept(edge);
	}

	/**
	 * Вычисляет стоимость G пути до вершины vertex через
	 * ребро edge от противоположной вершины.
	 */
	private double computeGCost(
			Edge edge,
			Vertex vertex,
			Map<Vertex, Double> gCosts) {

		// opo here is the vertex being expanded, which always has a gCosts entry.
		Vertex opo = edge.getOpposite(vertex);
		double prevGCost = gCosts.get(opo);
		// invert is true when the edge is walked against its direction, i.e. the vertex being
		// reached is the edge's source.
		boolean invert = (edge.getSource() == vertex);
		double gCost = prevGCost +
				this.costs.getEdgeGCost(edge, invert);
		return gCost;
	}

	/**
	 * Вычисляет эвристическую стоимость H от вершины до
	 * целевой вершины.
	 */
	private double computeHCost(
			final Vertex vertex,
			final Vertex targetVertex) {

		return this.costs.getVertexHCost(vertex, targetVertex);
	}

	/**
	 * Восстанавливает путь от целевой вершины к исходной по
	 * сохраненным предшественникам.
	 */
	private GraphPath buildPath(
			Vertex sourceVertex,
			Vertex targetVertex,
			Map<Vertex, Vertex> vertexPath) {

		// Follows predecessors back from the target. For S to A to T, vertexPath holds A to S and
		// T to A. The loop adds T, then A, stops at S, and S is added after it, giving S, A, T.
		// When the target is the source, the path is that vertex alone.
		LinkedList<Vertex> vertices = new LinkedList<Vertex>();
		Vertex curVertex = targetVertex;
		while (curVertex != sourceVertex) {
			// A broken predecessor chain gives a null path.
			if (curVertex == null) {
				return null;
			}
			vertices.addFirst(curVertex);

			curVertex = vertexPath.get(curVertex);
		}
		vertices.addFirst(sourceVertex);
		return new GraphPath(this.graph, vertices);
	}

	/**
	 * compute must not be called after this.
	 */
	public void dispose() {
		this.graph = null;
		this.costs = null;
		this.filter = null;
	}

	/**
	 * Компаратор вершин, сравнивающий вершины по
	 * стоимости G - затратам на пройденный до вершины путь.
	 */
	private final class VertexCostComparator
			implements Comparator<Vertex> {

		private Map<Vertex, Double> costMap;

		/**
		 * @param costMap
		 *            Стоимости вершин.
		 */
		public VertexCostComparator(
				Map<Vertex, Double> costMap) {

			this.costMap = costMap;
		}

		/**
		 * Сравнивает вершины по стоимости; null считается
		 * наибольшим.
		 */
		public final int compare(
				Vertex vertex1,
				Vertex vertex2) {

			// null sorts after any vertex, and the same vertex compares equal without a cost
			// lookup.
			if (vertex1 == null) {
				return 1;
			}
			if (vertex2 == null) {
				return -1;
			}
			if (vertex1 == vertex2) {
				return 0;
			}
			// Затраты на пройденный путь.
			double totalCost1 = this.costMap.get(vertex1);
			double totalCost2 = this.costMap.get(vertex2);

			if (totalCost1 > totalCost2) {
				return 1;
			}
			if (totalCost1 < totalCost2) {
				return -1;
			}
			return 0;
		}
	}
}
