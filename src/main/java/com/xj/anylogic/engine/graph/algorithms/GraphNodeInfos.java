package com.xj.anylogic.engine.graph.algorithms;

/**
 * Common graph node info names
 */
public enum GraphNodeInfos {
	/** Geometry info name */
	Geometry("GeometryInfo"),

	/** Triangulation info names */
	Triangulation("TriangulationInfo");

	private GraphNodeInfos(String name) {
		fLabel = name;
	}

	/**
	 * Key under which the info is stored on vertices and edges.
	 */
	public final String getName() {
		return fLabel;
	}

	private String fLabel;
}
