/*
 * Helpers that reduce objects to lists of UIDs and turn such lists back into objects by looking
 * them up in a reference collection, which can be merged from several containers; resolvable
 * objects can also be handed that collection in one pass. Null collection arguments raise
 * IllegalArgumentException, but elements are not checked.
 */
package com.xj.anylogic.engine.graph.serialization;

import com.xj.anylogic.engine.graph.serialization.impl.ReferenceCollectionImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SerializationUtils {
	
	private SerializationUtils() {
	}
	
	/**
	 * Stops at the first object whose lookup throws; objects before it are already resolved and
	 * those after it are not touched.
	 */
	public static void resolveReferences(Collection<? extends IReferenceResolvable> resolvables, IReferenceCollection referenceContainer) throws ReferenceNotFoundException {
		if (resolvables == null) {
			throw new IllegalArgumentException("Argument 'resolvables' is null");
		}
		if (referenceContainer == null) {
			throw new IllegalArgumentException("Argument 'referenceContainer' is null");
		}
		
		for (IReferenceResolvable resolvable : resolvables) {
			resolvable.resolveReference(referenceContainer);
		}
	}
	
	public static List<String> collectUIDs(Collection<? extends IUniqueIdentified> uniqueIdentifieds) {
		if (uniqueIdentifieds == null) {
			throw new IllegalArgumentException("Argument 'uniqueIdentifieds' is null");
		}
		
		List<String> uids = new ArrayList<String>();
		for (IUniqueIdentified uniqueIdentified : uniqueIdentifieds) {
			uids.add(uniqueIdentified.getUID());
		}
		return uids;
	}
	
	/**
	 * Keeps the order of uids and repeats an object for a repeated UID; the first unknown UID
	 * aborts with ReferenceNotFoundException and no partial list is returned. T is not checked
	 * here, so a wrong element type fails only where the caller reads it.
	 */
	public static <T extends IUniqueIdentified> List<T> collectReferences(IReferenceCollection referenceCollection, Collection<String> uids) throws ReferenceNotFoundException {
		if (referenceCollection == null) {
			throw new IllegalArgumentException("Argument 'referenceCollection' is null");
		}
		if (uids == null) {
			throw new IllegalArgumentException("Argument 'uids' is null");
		}
		
		List<T> references = new ArrayList<T>(uids.size());
		for (String uid : uids) {
			references.add(referenceCollection.<T> getReference(uid));
		}
		return references;
	}
	
	/**
	 * When two containers hold the same UID, the one met last replaces the earlier entry; an empty
	 * input gives an empty collection.
	 */
	public static IReferenceCollection getReferenceCollection(Collection<? extends IReferenceContainer> referenceContainers) {
		if (referenceContainers == null) {
			throw new IllegalArgumentException("Argument 'referenceContainers' is null");
		}
		
		ReferenceCollectionImpl referenceCollection = new ReferenceCollectionImpl();
		for (IReferenceContainer referenceContainer : referenceContainers) {
			referenceCollection.addReferences(referenceContainer.getReferenceCollection());
		}
		return referenceCollection;
	}
}
