package com.xj.anylogic.engine.graph;

import com.xj.anylogic.engine.graph.serialization.IReferenceContainer;
import com.xj.anylogic.engine.graph.serialization.IReferenceResolvable;

/**
 * Information attached to a vertex or an edge under a name (geometry, triangulation).
 * After reading, the owning graph re-links it through {@link #resolveReference}.
 */
public interface IGraphNodeInfo extends IReferenceResolvable, IReferenceContainer {

	/**
	 * Drops the links this info keeps; the info is not used afterwards.
	 */
	void dispose();
}
