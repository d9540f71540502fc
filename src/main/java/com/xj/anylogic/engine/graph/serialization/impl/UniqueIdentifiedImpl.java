/*
 * Base for serializable objects identified by a random UUID string made at construction;
 * deserialization restores the saved uid instead of drawing a new one.
 */
package com.xj.anylogic.engine.graph.serialization.impl;

import com.xj.anylogic.engine.graph.serialization.IUniqueIdentified;

import java.io.Serializable;
import java.util.UUID;

public abstract class UniqueIdentifiedImpl implements IUniqueIdentified, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	protected String uid = UUID.randomUUID().toString();
	
	protected UniqueIdentifiedImpl() {
	}
	
	@Override
	public String getUID() {
		return uid;
	}
}
