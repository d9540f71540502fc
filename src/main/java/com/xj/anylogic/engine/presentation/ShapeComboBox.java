/*
 * A combo box listing the shape's texts, with the presentable's default string selected initially.
 * A user choice goes through fireValueChanged to action, which passes the selected text to
 * executeShapeControlAction.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A combo box of the shape's texts; a choice runs executeShapeControlAction(i, j, text).
 */
public class ShapeComboBox extends ShapeControl {
	private static final long serialVersionUID = 6102394838476542417L;

	private final JComboBox<String> box;

	ShapeComboBox(Presentable p, int i, int j) {
		super(p, i, j);
		String[] texts = p.getShapeControlTexts(i, j);
		// With null texts the box is empty, so getSelectedItem returns null and the action
		// receives a null text.
		box = new JComboBox<String>(texts == null ? new String[0] : texts);
		applyShapeStyle(box);
		setValueToDefault();
		// setSelectedItem also fires action events, so this guard keeps default resets from
		// running the action.
		box.addActionListener(e -> {
			if (!settingValue)
				fireValueChanged();
		});
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(shapeIndex, itemIndex, (String) box.getSelectedItem());
	}

	@Override
	public JComponent getJComponent() {
		return box;
	}

	@Override
	public void setValueToDefault() {
		// On a non-editable JComboBox, a default that is not in the list leaves the current
		// selection unchanged.
		setQuietly(() -> box.setSelectedItem(presentable.getShapeControlDefaultValueString(shapeIndex, itemIndex)));
	}
}
