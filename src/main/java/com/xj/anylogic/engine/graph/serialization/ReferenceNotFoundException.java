/*
 * Checked exception raised when a UID has no entry in a reference collection; the constructors
 * mirror those of Exception.
 */
package com.xj.anylogic.engine.graph.serialization;

public class ReferenceNotFoundException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public ReferenceNotFoundException() {
	}
	
	public ReferenceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public ReferenceNotFoundException(String message) {
		super(message);
	}
	
	public ReferenceNotFoundException(Throwable cause) {
		super(cause);
	}
}
