/*
 * Supplies the key under which ReferenceCollectionImpl stores and finds an object.
 */
package com.xj.anylogic.engine.graph.serialization;

public interface IUniqueIdentified {
	String getUID();
}
