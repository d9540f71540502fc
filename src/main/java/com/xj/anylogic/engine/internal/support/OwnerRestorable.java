package com.xj.anylogic.engine.internal.support;

/**
 * An object that knows its owner and gets it back after being read from a stream.
 */
public interface OwnerRestorable {

	/**
	 * Makes the given object this one's owner.
	 */
	void restoreOwner(Object owner);
}
