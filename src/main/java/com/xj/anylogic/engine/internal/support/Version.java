package com.xj.anylogic.engine.internal.support;

import java.io.Serializable;

/**
 * Version of the library as written into the header of a snapshot file; compared by value.
 */
public final class Version implements Serializable {
	
	private static final long serialVersionUID = 3520418725591620351L;
	
	/** The version of this build. */
	public static final Version CURRENT = new Version(1, 0);
	
	private final int major;
	private final int minor;
	
	/**
	 * @param major major version number
	 * @param minor minor version number
	 */
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}
	
	/** Returns the major version number. */
	public int getMajor() {
		return major;
	}
	
	/** Returns the minor version number. */
	public int getMinor() {
		return minor;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof Version && ((Version) o).major == major && ((Version) o).minor == minor;
	}
	
	@Override
	public int hashCode() {
		return major * 31 + minor;
	}
	
	/** Returns "major.minor", for example "1.0". */
	@Override
	public String toString() {
		return major + "." + minor;
	}
}
