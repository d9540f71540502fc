package com.xj.anylogic.engine.internal.support;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds a text that the code keeps hidden from a reader, as the numbers it was written with. Nothing here
 * turns them back into the text: {@link #toString()} gives the numbers as written.
 */
public final class EncodedStrings implements Serializable {

	// == Constants == //

	private static final long serialVersionUID = 1L;

	// == Fields == //

	private final long[] data;

	// == Constructors == //

	/**
	 * Keeps the given numbers.
	 */
	public EncodedStrings(long[] data) {
		this.data = data.clone();
	}

	// == Methods == //

	/**
	 * Returns the kept numbers as written, not a plain text.
	 */
	@Override
	public String toString() {
		return Arrays.toString(data);
	}
}
