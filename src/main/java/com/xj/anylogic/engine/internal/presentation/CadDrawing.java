package com.xj.anylogic.engine.internal.presentation;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * STAND-IN: the CAD file format is unknown and not rebuilt, so no drawing is ever read
 * ({@link CadReader#read} always fails). This type only carries the painting call the image cache
 * makes on a drawing.
 */
public abstract class CadDrawing {

	/**
	 * Paints the drawing scaled to the given size.
	 *
	 * @param names the layer names
	 * @param selected which layers are highlighted (may be null)
	 * @param colors the layer colors
	 * @param settings drawing attributes ({@link com.xj.anylogic.engine.Presentable#CAD_ANTIALIASING})
	 */
	public abstract void paint(Graphics2D g, int width, int height, String[] names, boolean[] selected,
			Color[] colors, int settings);
}
