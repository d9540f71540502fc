/*
 * Serializable holder of a Registry of DoubleBuffer objects that is never written out.
 */
package com.xj.anylogic.engine.internal.support;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

@SuppressWarnings("javadoc")
public final class ImageStore implements Serializable {

	// == Constants == //
	
	private static final long serialVersionUID = 1914434678193499827L;
	
	// == Fields == //
	
	private transient Registry<DoubleBuffer> cache = new Registry<DoubleBuffer>();
	
	// == Serialization == //
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Transient fields come back null after deserialization, so the cache is rebuilt empty
		// here; without this, getCache would return null.
		this.cache = new Registry<DoubleBuffer>();
	}
	
	// == Methods == //
	
	public final Registry<DoubleBuffer> getCache() {
		return this.cache;
	}
	
}
