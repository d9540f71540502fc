/*
 * Builds geometry info objects for graph elements. Vertex info takes its coordinates from the
 * params map, while edge info derives its coordinates from the edge's endpoints.
 */
package com.xj.anylogic.engine.graph.algorithms.impl;

import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.Vertex;
import com.xj.anylogic.engine.graph.algorithms.IEdgeGeometryInfo;
import com.xj.anylogic.engine.graph.algorithms.IGeometryInfoFactory;
import com.xj.anylogic.engine.graph.algorithms.IVertexGeometryInfo;

import java.util.Map;

public class GeometryInfoFactoryImpl
	implements IGeometryInfoFactory {

	/*
	 * (non-Javadoc)
	 * @see
	 * com.xj.anylogic.engine.graph.algorithms.
	 * IGeometryInfoFactory
	 * #createVertexInfo(com.xj.anylogic.engine.graph.
	 * Vertex, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IVertexGeometryInfo> T createVertexInfo(
		Vertex vertex,
		Map<String, Object> params) {

		if (vertex == null) {
			throw new IllegalArgumentException("Argument 'vertex' is null");
		}
		if (params == null) {
			throw new IllegalArgumentException("Argument 'params' is null");
		}
		// Both coordinates are required, but presence is checked by key only, so a key mapped to
		// null passes here.
		if (!params.containsKey(IVertexGeometryInfo.X_PROPERTY)) {
			throw new IllegalArgumentException("Argument 'params' not contains 'X' property");
		}
		if (!params.containsKey(IVertexGeometryInfo.Y_PROPERTY)) {
			throw new IllegalArgumentException("Argument 'params' not contains 'Y' property");
		}

		// A value that is not a Double fails this cast with ClassCastException, and a null value
		// fails when unboxed for the constructor's double parameters.
		Double x = (Double) params.get(IVertexGeometryInfo.X_PROPERTY);
		Double y = (Double) params.get(IVertexGeometryInfo.Y_PROPERTY);

		// Unchecked cast: if the caller's T is not a supertype of VertexGeometryInfoImpl, the
		// ClassCastException appears at the caller's assignment.
		return (T) new VertexGeometryInfoImpl(vertex, x, y);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.xj.anylogic.engine.graph.algorithms.
	 * IGeometryInfoFactory
	 * #createEdgeInfo(com.xj.anylogic.engine.graph.
	 * Edge, java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	public <T extends IEdgeGeometryInfo> T createEdgeInfo(
		Edge edge,
		Map<String, Object> params) {

		if (edge == null) {
			throw new IllegalArgumentException("Argument 'edge' is null");
		}

		// params is not read here; the coordinates come from the edge's endpoints inside the
		// EdgeGeometryInfoImpl constructor.
		return (T) new EdgeGeometryInfoImpl(edge);
	}

}
