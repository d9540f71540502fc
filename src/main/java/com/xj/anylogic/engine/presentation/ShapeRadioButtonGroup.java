/*
 * Builds one JRadioButton per presentable text in a single row or column and joins them in a
 * ButtonGroup, so at most one button is selected. The index of the selected button, found by
 * scanning, is what the action passes on.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A group of radio buttons, one per text of the shape, laid out vertically or horizontally; a choice runs
 * executeShapeControlAction(i, j, index).
 */
public class ShapeRadioButtonGroup extends ShapeControl {
	private static final long serialVersionUID = 2497103357325520384L;

	private final JPanel panel;
	private final JRadioButton[] buttons;

	ShapeRadioButtonGroup(Presentable p, int i, int j) {
		super(p, i, j);
		String[] texts = p.getShapeControlTexts(i, j);
		int n = texts == null ? 0 : texts.length;
		boolean vertical = p.isShapeControlVertical(i, j);
		// Vertical gives n rows by 1 column, otherwise 1 row by n columns. With no texts the grid
		// is 0 by 1 or 1 by 0, which GridLayout accepts because only one dimension is zero.
		panel = new JPanel(new GridLayout(vertical ? n : 1, vertical ? 1 : n));
		applyShapeStyle(panel);
		buttons = new JRadioButton[n];
		ButtonGroup group = new ButtonGroup();
		for (int k = 0; k < n; k++) {
			buttons[k] = new JRadioButton(texts[k]);
			applyShapeStyle(buttons[k]);
			group.add(buttons[k]);
			panel.add(buttons[k]);
			buttons[k].addItemListener(e -> {
				// Selecting a button also fires a deselect event on the previous one, so only the
				// newly selected button reports, giving one change per choice.
				if (!settingValue && ((JRadioButton) e.getSource()).isSelected())
					fireValueChanged();
			});
		}
		setValueToDefault();
	}

	/** @return the index of the selected button, or -1 */
	private int selected() {
		for (int k = 0; k < buttons.length; k++)
			if (buttons[k].isSelected())
				return k;
		return -1;
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(shapeIndex, itemIndex, selected());
	}

	@Override
	public JComponent getJComponent() {
		return panel;
	}

	@Override
	public void setValueToDefault() {
		int index = presentable.getShapeControlDefaultValueInt(shapeIndex, itemIndex);
		// An out-of-range default such as -1 leaves the selection unchanged, and on construction
		// no button is selected.
		if (index >= 0 && index < buttons.length)
			setQuietly(() -> buttons[index].setSelected(true));
	}
}
