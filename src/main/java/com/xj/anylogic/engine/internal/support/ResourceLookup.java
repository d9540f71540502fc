package com.xj.anylogic.engine.internal.support;

import java.awt.Container;

import javax.swing.JApplet;

/**
 * Looks up stored settings by key, with a default for a setting that is not stored. Settings are the
 * system properties and, while an applet is attached, that applet's parameters, which come first.
 */
@SuppressWarnings({ "deprecation", "removal" })
public final class ResourceLookup {

	// == Constants == //

	/** The suffix that turns a base name into a resource path. */
	public static final String PATH_SUFFIX = "/";

	// == Fields == //

	private static volatile JApplet applet;

	// == Constructors == //

	private ResourceLookup() {
	}

	// == Methods == //

	/**
	 * Returns the stored setting of the key, or the default when there is none.
	 */
	public static String getString(String key, String defaultValue) {
		final JApplet host = applet;
		final String value = host == null ? null : host.getParameter(key);
		return value != null ? value : System.getProperty(key, defaultValue);
	}

	/**
	 * Attaches an applet: its parameters are looked up first.
	 */
	public static void attachApplet(JApplet host) {
		applet = host;
	}

	/**
	 * Detaches the container if it is the attached applet.
	 */
	public static void detach(Container container) {
		if (applet == container) {
			applet = null;
		}
	}
}
