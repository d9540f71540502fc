package com.xj.anylogic.engine.internal.presentation;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Greyed-out copy of an icon, for components that are disabled.
 */
public final class DisabledIcon implements Icon {
	
	private final Image image;
	private final int width;
	private final int height;
	
	/**
	 * @param icon the icon to grey out
	 */
	public DisabledIcon(ImageIcon icon) {
		this.image = GrayFilter.createDisabledImage(icon.getImage());
		this.width = icon.getIconWidth();
		this.height = icon.getIconHeight();
	}
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.drawImage(image, x, y, width, height, c);
	}
	
	@Override
	public int getIconWidth() {
		return width;
	}
	
	@Override
	public int getIconHeight() {
		return height;
	}
}
