/*
 * Called by SerializationUtils.resolveReferences once per object, with a shared collection.
 */
package com.xj.anylogic.engine.graph.serialization;

public interface IReferenceResolvable {
	void resolveReference(IReferenceCollection referenceCollection) throws ReferenceNotFoundException;
}
