/*
 * A push button for shape (i, j) of a presentable, styled and labelled from that shape. Each press
 * goes through fireValueChanged, which queues or runs action, and action calls
 * executeShapeControlAction(i, j). The button holds no value, so setValueToDefault does nothing,
 * and updateComponent refreshes the label.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * A push button; a press runs executeShapeControlAction(i, j) of the presentable.
 */
public class ShapeButton extends ShapeControl {
	private static final long serialVersionUID = 3581645062925128476L;

	private final JButton button = new JButton();

	ShapeButton(Presentable p, int i, int j) {
		super(p, i, j);
		applyShapeStyle(button);
		button.setText(shapeText());
		// There is no settingValue guard here, since code never sets a value, so every press is
		// reported.
		button.addActionListener(e -> fireValueChanged());
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(shapeIndex, itemIndex);
	}

	@Override
	public JComponent getJComponent() {
		return button;
	}

	@Override
	public void setValueToDefault() {
	}

	/** The label may change while shown. */
	@Override
	void updateComponent() {
		String text = shapeText();
		if (!text.equals(button.getText()))
			button.setText(text);
	}
}
