package com.xj.anylogic.engine.internal.support;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens web pages with the system browser.
 */
public final class BrowserLauncher {
	
	private BrowserLauncher() {
	}
	
	/**
	 * Opens the given address in the system browser.
	 * 
	 * @param url the address
	 * @throws Exception if the address is malformed or no browser can be started
	 */
	public static void open(String url) throws Exception {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			throw new UnsupportedOperationException(url);
		}
		Desktop.getDesktop().browse(new URI(url));
	}
}
