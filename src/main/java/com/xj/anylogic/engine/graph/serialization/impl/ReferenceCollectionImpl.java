/*
 * Mutable UID-keyed map of objects: each added object is stored under its getUID(), so a second
 * object with the same UID replaces the first. All collection and bulk overloads funnel into
 * addReference or removeReference, and there is no synchronization.
 */
package com.xj.anylogic.engine.graph.serialization.impl;

import com.xj.anylogic.engine.graph.serialization.IReferenceCollection;
import com.xj.anylogic.engine.graph.serialization.IUniqueIdentified;
import com.xj.anylogic.engine.graph.serialization.ReferenceNotFoundException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ReferenceCollectionImpl implements IReferenceCollection {
	
	/**
	 * Keyed by getUID() as read at add time; a UID that changes later leaves the entry under the
	 * old key.
	 */
	private Map<String, IUniqueIdentified> references = new HashMap<String, IUniqueIdentified>();
	
	public ReferenceCollectionImpl() {
	}
	
	public ReferenceCollectionImpl(IUniqueIdentified reference) {
		this();
		addReference(reference);
	}
	
	public ReferenceCollectionImpl(Collection<? extends IUniqueIdentified> references) {
		this();
		addReferences(references);
	}
	
	public ReferenceCollectionImpl(IReferenceCollection referenceCollection) {
		this();
		addReferences(referenceCollection);
	}
	
	public void addReference(IUniqueIdentified reference) {
		if (reference == null) {
			throw new IllegalArgumentException("Argument 'reference' is null");
		}
		
		references.put(reference.getUID(), reference);
	}
	
	/**
	 * A null element makes addReference throw partway, leaving the earlier elements added.
	 */
	public void addReferences(Collection<? extends IUniqueIdentified> references) {
		if (references == null) {
			throw new IllegalArgumentException("Argument 'references' is null");
		}
		
		for (IUniqueIdentified reference : references) {
			addReference(reference);
		}
	}
	
	public void addReferences(IReferenceCollection referenceCollection) {
		if (referenceCollection == null) {
			throw new IllegalArgumentException("Argument 'referenceCollection' is null");
		}
		
		addReferences(referenceCollection.getReferences());
	}
	
	/**
	 * Removal goes by UID alone, so it also drops a different object that shares the UID.
	 */
	public void removeReference(IUniqueIdentified reference) {
		if (reference == null) {
			throw new IllegalArgumentException("Argument 'reference' is null");
		}
		
		references.remove(reference.getUID());
	}
	
	public void removeReferences(Collection<? extends IUniqueIdentified> references) {
		if (references == null) {
			throw new IllegalArgumentException("Argument 'references' is null");
		}
		
		for (IUniqueIdentified reference : references) {
			removeReference(reference);
		}
	}
	
	public void removeReferences(IReferenceCollection referenceCollection) {
		if (referenceCollection == null) {
			throw new IllegalArgumentException("Argument 'referenceCollection' is null");
		}
		
		removeReferences(referenceCollection.getReferences());
	}
	
	/**
	 * A null uid gives IllegalArgumentException and an unknown one gives
	 * ReferenceNotFoundException, so the result is never null. The cast to T is unchecked; a
	 * mismatch shows up as ClassCastException in the caller.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IUniqueIdentified> T getReference(String uid) throws ReferenceNotFoundException {
		if (uid == null) {
			throw new IllegalArgumentException("Argument 'uid' is null");
		}
		
		IUniqueIdentified value = references.get(uid);
		if (value == null) {
			throw new ReferenceNotFoundException("Reference '" + uid + "' not found");
		}
		return (T) value;
	}
	
	/**
	 * Returns the map's live values view, not a copy, so later adds and removes show through it.
	 */
	@Override
	public Collection<IUniqueIdentified> getReferences() {
		return references.values();
	}
}
