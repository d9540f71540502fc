/*
 * Presents a read-only progress shape as a JProgressBar; user input runs nothing. updateComponent
 * pulls the value, maximum and label text from the presentable each time it is called, starting
 * once in the constructor.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

/**
 * A progress bar showing the shape's double value (negative: indeterminate) out of its maximum, with the text from
 * getShapeControlProgressString; it takes no action.
 */
public class ShapeProgressBar extends ShapeControl {
	private static final long serialVersionUID = -4409786004427811049L;

	private final JProgressBar bar = new JProgressBar();

	ShapeProgressBar(Presentable p, int i, int j) {
		super(p, i, j);
		applyShapeStyle(bar);
		bar.setOrientation(p.isShapeControlVertical(i, j) ? JProgressBar.VERTICAL : JProgressBar.HORIZONTAL);
		updateComponent();
	}

	@Override
	public void action() {
	}

	@Override
	public JComponent getJComponent() {
		return bar;
	}

	@Override
	public void setValueToDefault() {
	}

	@Override
	void updateComponent() {
		double progress = presentable.getShapeControlDefaultValueDouble(shapeIndex, itemIndex);
		// The maximum is truncated to int, so 99.9 becomes 99.
		int maximum = (int) presentable.getShapeControlMaximum(shapeIndex, itemIndex);
		bar.setIndeterminate(progress < 0);
		bar.setMaximum(maximum);
		// Negative progress is clamped to 0 while the bar is indeterminate; 42.6 rounds to 43.
		bar.setValue((int) Math.round(Math.max(progress, 0)));
		String text = presentable.getShapeControlProgressString(shapeIndex, itemIndex, progress, maximum);
		// A null text switches the painted string off instead of showing an empty label.
		bar.setStringPainted(text != null);
		bar.setString(text);
	}
}
