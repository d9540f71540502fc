/*
 * Holds fixed RGB colours as shared static constants, each component in 0..255; the lower-case
 * black refers to the very same object as BLACK, not to a second instance.
 */
package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/**
 * Named colours used by the presentation.
 */
public final class UtilitiesColor {
	/**
	 * Private, so the class is only a holder of constants and is never instantiated.
	 */
	private UtilitiesColor() {
	}

	public static final Color BLACK = new Color(0, 0, 0);
	/** The same colour as {@link #BLACK}. */
	public static final Color black = BLACK;
	public static final Color BLUE = new Color(0, 0, 255);
	public static final Color DARK_BLUE = new Color(0, 0, 139);
	public static final Color GOLD = new Color(255, 215, 0);
	public static final Color LIME_GREEN = new Color(50, 205, 50);
	public static final Color RED = new Color(255, 0, 0);
	public static final Color ROYAL_BLUE = new Color(65, 105, 225);
	public static final Color SLATE_GRAY = new Color(112, 128, 144);
	public static final Color YELLOW = new Color(255, 255, 0);
}
