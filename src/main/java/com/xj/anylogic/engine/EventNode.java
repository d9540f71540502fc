package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A node holding an {@link EventOriginator} together with its time.
 * The links to other nodes are not serialized.
 */
final class EventNode implements Serializable {

	private static final long serialVersionUID = 5088971888460551712L;

	/**
	 * The timestamp of the underlying originator.
	 */
	double time;

	/**
	 * The underlying entity, may be {@code null}.
	 */
	EventOriginator originator;

	/**
	 * The tree links, list links and color are transient. A deserialized node has none of them,
	 * its red flag is false, and it must be linked again.
	 */
	transient EventNode leftChild;
	transient EventNode rightChild;
	transient EventNode parent;

	transient EventNode previous;
	transient EventNode next;

	transient boolean red;

	/**
	 * Creates a node for the given originator and time.
	 */
	EventNode(final EventOriginator originator, final double time) {
		this.originator = originator;
		this.time = time;
	}

	@Override
	public final String toString() {
		final String name = originator == null ? "[null]" : originator.getFullName();
		// For example, time 2.5 and name "x" give "2.5:  x".
		return time + ":  " + name;
	}

}
