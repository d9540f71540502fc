/*
 * Exposes an object's references so SerializationUtils.getReferenceCollection can merge them.
 */
package com.xj.anylogic.engine.graph.serialization;

public interface IReferenceContainer {
	IReferenceCollection getReferenceCollection();
}
