/*
 * Maps a double range onto integer JSlider positions 0 to STEPS. setValueToDefault turns a value
 * into a position and getValue turns it back, so values are quantised to a thousandth of the
 * range.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import javax.swing.JComponent;
import javax.swing.JSlider;

/**
 * A slider over [minimum, maximum] of the shape in 1000 steps; a release runs executeShapeControlAction(i, j, value).
 */
public class ShapeSlider extends ShapeControl {
	private static final long serialVersionUID = -8331306618386002742L;

	private static final int STEPS = 1000;
	private final JSlider slider;
	private final double minimum, maximum;

	ShapeSlider(Presentable p, int i, int j) {
		super(p, i, j);
		minimum = p.getShapeControlMinimum(i, j);
		maximum = p.getShapeControlMaximum(i, j);
		slider = new JSlider(p.isShapeControlVertical(i, j) ? JSlider.VERTICAL : JSlider.HORIZONTAL, 0, STEPS, 0);
		applyShapeStyle(slider);
		setValueToDefault();
		slider.addChangeListener(e -> {
			if (!settingValue && !slider.getValueIsAdjusting())
				fireValueChanged();
		});
	}

	/** @return the value of the slider position */
	double getValue() {
		// Example: minimum 10, maximum 20 and position 250 give 10 + 10 * 250 / 1000 = 12.5. An
		// empty or inverted range always yields the minimum.
		return maximum > minimum ? minimum + (maximum - minimum) * slider.getValue() / STEPS : minimum;
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(shapeIndex, itemIndex, getValue());
	}

	@Override
	public JComponent getJComponent() {
		return slider;
	}

	@Override
	public void setValueToDefault() {
		double value = presentable.getShapeControlDefaultValueDouble(shapeIndex, itemIndex);
		// A default of 12.5 on [10, 20] gives position 250; results outside 0..1000 are clamped by
		// the slider's model.
		setQuietly(() -> slider.setValue(maximum > minimum ? (int) Math.round((value - minimum) / (maximum - minimum) * STEPS) : 0));
	}
}
