package com.xj.anylogic.engine.graph.algorithms.shortestpath;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;

/**
 * Содержит функции вычисления стоимостей при
 * использовании A*.
 */
public interface IAStarAlgorithmCosts {

	/**
	 * Вычисляет g стоимость ребра для A*.
	 * 
	 * @param edge
	 *            Ребро.
	 * @param invert
	 *            Определяет, следует ли инвертировать
	 *            направление ребра.
	 * 
	 * @return Стоимость ребра.
	 */
	public double getEdgeGCost(
			Edge edge,
			boolean invert);

	/**
	 * Вычисляет эвристическую h стоимость вершины для A*.
	 * 
	 * @param sourceVertex
	 *            Вершина, для которой вычисляется стоимость.
	 * @param targetVertex
	 *            Целевая вершина поиска.
	 * 
	 * @return Стоимость вершины.
	 */
	public double getVertexHCost(Vertex sourceVertex, Vertex targetVertex);
}
