/*
 * Mutable box for one value, null by default; the public field and the accessors use the same
 * unsynchronized slot.
 */
package com.xj.anylogic.engine.internal.support;

@SuppressWarnings("javadoc")
public final class Holder<T> {
	
	// == Fields == //
	
	public T value;
	
	// == Construction == //
	
	public Holder(T value) {
		this.value = value;
	}
	
	public Holder() {
		this(null);
	}
	
	// == Methods == //
	
	public final T getValue() {
		return this.value;
	}
	
	public final void setValue(T newValue) {
		this.value = newValue;
	}
	
}
