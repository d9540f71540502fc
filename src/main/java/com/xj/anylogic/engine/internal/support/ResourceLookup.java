package com.xj.anylogic.engine.internal.support;

import java.awt.Container;

import javax.swing.JApplet;

/**
 * Looks up host settings by key, with a default. A setting comes from the attached applet's
 * parameters (when the model runs as an applet), otherwise from the system properties.
 */
@SuppressWarnings({ "deprecation", "removal" })
public final class ResourceLookup {

	/** Suffix that turns a settings base name into the base name of its resource bundle. */
	public static final String PATH_SUFFIX = ".resources";

	/** The applet whose parameters are read, or null. */
	private static volatile JApplet applet;

	private ResourceLookup() {
	}

	/**
	 * Makes the applet's parameters the first source of settings.
	 *
	 * @param host the applet the model runs in
	 */
	public static void attachApplet(JApplet host) {
		applet = host;
	}

	/**
	 * Stops reading the parameters of the given container if it is the attached applet.
	 *
	 * @param container the container being closed
	 */
	public static void detach(Container container) {
		if (container != null && container == applet)
			applet = null;
	}

	/**
	 * @param key          the setting's name
	 * @param defaultValue returned when the setting is not set (or cannot be read)
	 * @return the setting's value, or defaultValue
	 */
	public static String getString(String key, String defaultValue) {
		String value = null;
		try {
			final JApplet host = applet;
			if (host != null)
				value = host.getParameter(key);
			if (value == null)
				value = System.getProperty(key);
		} catch (RuntimeException e) {
			// an applet without a stub or a refused property read: use the default
			value = null;
		}
		return value != null ? value : defaultValue;
	}

}
