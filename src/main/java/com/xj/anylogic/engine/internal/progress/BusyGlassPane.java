package com.xj.anylogic.engine.internal.progress;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * Glass pane that, while visible, shows the wait cursor and takes all mouse and key input away
 * from the window below.
 */
public class BusyGlassPane extends JComponent {
	
	private static final long serialVersionUID = 2461406392466811604L;
	
	public BusyGlassPane() {
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Listeners that do nothing make the pane the target of every event.
		addMouseListener(new MouseAdapter() {});
		addMouseMotionListener(new MouseAdapter() {});
		addMouseWheelListener(new MouseAdapter() {});
		addKeyListener(new KeyAdapter() {});
		setFocusTraversalKeysEnabled(false);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			requestFocusInWindow();
		}
	}
}
