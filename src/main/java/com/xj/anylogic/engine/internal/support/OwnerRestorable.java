package com.xj.anylogic.engine.internal.support;

/**
 * An object whose owner is not serialized and is given back after deserialization.
 */
public interface OwnerRestorable {

	/**
	 * Sets the owner again (after deserialization or copying).
	 *
	 * @param owner the new owner
	 */
	void restoreOwner(Object owner);

}
