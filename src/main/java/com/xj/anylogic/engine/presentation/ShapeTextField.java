/*
 * Edits a string through a JTextField that starts with the presentable's default. Only Enter,
 * which fires the field's ActionEvent, reports a change, so typing alone never runs the action.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field; Enter runs executeShapeControlAction(i, j, text).
 */
public class ShapeTextField extends ShapeControl {
	private static final long serialVersionUID = 7407812340164386361L;

	private final JTextField field = new JTextField();

	ShapeTextField(Presentable p, int i, int j) {
		super(p, i, j);
		applyShapeStyle(field);
		setValueToDefault();
		field.addActionListener(e -> fireValueChanged());
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(shapeIndex, itemIndex, field.getText());
	}

	@Override
	public JComponent getJComponent() {
		return field;
	}

	@Override
	public void setValueToDefault() {
		String value = presentable.getShapeControlDefaultValueString(shapeIndex, itemIndex);
		// A null default shows as empty text.
		setQuietly(() -> field.setText(value == null ? "" : value));
	}
}
