/*
 * Lookup of objects by UID string; EMPTY wraps an empty set, so its getReference throws
 * ReferenceNotFoundException for any non-null uid.
 */
package com.xj.anylogic.engine.graph.serialization;

import com.xj.anylogic.engine.graph.serialization.impl.ReferenceCollectionImpl;

import java.util.Collection;
import java.util.Collections;

public interface IReferenceCollection {
	
	IReferenceCollection EMPTY = new ReferenceCollectionImpl(Collections.<IUniqueIdentified> emptySet());

	Collection<IUniqueIdentified> getReferences();
	
	public <T extends IUniqueIdentified> T getReference(String uid) throws ReferenceNotFoundException;
}
