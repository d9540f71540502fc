package com.xj.anylogic.engine.graph;

import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.IReferenceResolvable;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;
import com.xj.anylogic.engine.graph.serialization.impl.UniqueIdentifiedImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common part of vertices and edges: the graph they belong to and the infos kept by name.
 * The link to the graph is written as its UID and restored by {@link #resolveReference}.
 */
abstract class GraphNode extends UniqueIdentifiedImpl implements IReferenceResolvable {

	private static final long serialVersionUID = 1L;

	transient Graph graph;

	private String graphUid;

	private final Map<String, IGraphNodeInfo> infos = new LinkedHashMap<String, IGraphNodeInfo>();

	GraphNode(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Stores the info under the name; an info already stored under it is replaced.
	 */
	public void addInfo(String name, IGraphNodeInfo info) {
		if (name == null)
			throw new IllegalArgumentException("Argument 'name' is null");
		if (info == null)
			throw new IllegalArgumentException("Argument 'info' is null");
		infos.put(name, info);
	}

	/**
	 * @return whether an info is stored under the name
	 */
	public boolean isSupportedInfo(String name) {
		return infos.containsKey(name);
	}

	/**
	 * @return the info stored under the name, or null
	 */
	public IGraphNodeInfo getInfo(String name) {
		return infos.get(name);
	}

	/**
	 * Removes the info stored under the name.
	 *
	 * @return the removed info, or null if there was none
	 */
	public IGraphNodeInfo removeInfo(String name) {
		return infos.remove(name);
	}

	/**
	 * The infos stored on this node, by name (live map).
	 */
	Map<String, IGraphNodeInfo> getInfos() {
		return infos;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		this.graphUid = this.graph.getUID();
		out.defaultWriteObject();
		this.graphUid = null;
	}

	/**
	 * Restores the link to the graph and re-links every info of this node.
	 */
	@Override
	public void resolveReference(IReferenceCollection rc) throws ReferenceNotFoundException {
		this.graph = rc.getReference(this.graphUid);
		this.graphUid = null;
		for (IGraphNodeInfo info : infos.values()) {
			info.resolveReference(rc);
		}
	}
}
