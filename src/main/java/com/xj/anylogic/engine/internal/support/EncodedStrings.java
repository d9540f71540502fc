package com.xj.anylogic.engine.internal.support;

import java.util.Arrays;

/**
 * A string the code keeps hidden as numbers. It is stored as given and never turned back into
 * plain text: {@link #toString()} gives the numbers as written.
 */
public final class EncodedStrings {

	// == Fields == //

	private final long[] data;

	// == Construction == //

	/**
	 * @param data the encoded numbers, kept as given
	 */
	public EncodedStrings(long[] data) {
		this.data = data;
	}

	// == Methods == //

	/**
	 * @return the numbers as written, e.g. "[12, -3]"; no plain text
	 */
	@Override
	public final String toString() {
		return Arrays.toString(this.data);
	}

}
