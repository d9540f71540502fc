/*
 * Holds the single registered renderer factory and hands out visitors from it, with every static
 * method synchronized on the class. Before first use, ensureLoaded initializes one class by name.
 * provider is private and is set only by register, so until register is called isAvailable is
 * false and getVisitor throws.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

public abstract class RendererProvider {

	private static RendererProvider provider = null;

	private static boolean loaded = false;

	public static synchronized void register(RendererProvider delegate) {
		// The first registration wins and later ones are ignored; loaded is also set, so the
		// class-name lookup is skipped.
		if (provider == null) {
			provider = delegate;
			loaded = true;
		}
	}

	public abstract DrawVisitor newVisitor(boolean useImageBuffer);

	public static synchronized DrawVisitor getVisitor(boolean useImageBuffer) {
		ensureLoaded();
		if (provider != null) {
			try {
				return provider.newVisitor(useImageBuffer);
			} catch (Throwable e) {
				// A failing factory is reported and dropped, so this call and later ones end in
				// the exception below until register is called again.
				EngineSupport.handleError(e);
				provider = null;
			}
		}
		throw EngineSupport
				.wrap(new RuntimeException(
						Messages.RENDERER_NOT_AVAILABLE));
	}

	private static synchronized void ensureLoaded() {
		if (loaded) return;
		try {
			String className = new EncodedStrings(new long[] {
					-7249963243979184212L, -3104972488817307360L,
					-5050929185692874039L, 6980001347171390358L,
					2890256729897969264L, -2040329226764581513L,
					-1929624228952913293L, -2772420357672769070L }).toString();
			Class.forName(className);
		} catch (Throwable t) {
			EngineSupport.handleError(t);
		}
		// Set even when loading fails, so the lookup by class name is tried only once.
		loaded = true;
	}

	public static synchronized boolean isAvailable() {
		ensureLoaded();
		return provider != null;
	}
}
