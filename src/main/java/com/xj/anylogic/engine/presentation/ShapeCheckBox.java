/*
 * A check box for shape (i, j), initially selected from the presentable's boolean default. User
 * toggles go through fireValueChanged to action, which passes the selection to
 * executeShapeControlAction.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box; a change runs executeShapeControlAction(i, j, selected).
 */
public class ShapeCheckBox extends ShapeControl {
	private static final long serialVersionUID = -1429385373406409213L;

	private final JCheckBox box = new JCheckBox();

	ShapeCheckBox(Presentable p, int i, int j) {
		super(p, i, j);
		applyShapeStyle(box);
		box.setText(shapeText());
		setValueToDefault();
		box.addItemListener(e -> {
			// Item events raised inside setQuietly are ignored, so resetting to the default runs
			// no action.
			if (!settingValue)
				fireValueChanged();
		});
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(shapeIndex, itemIndex, box.isSelected());
	}

	@Override
	public JComponent getJComponent() {
		return box;
	}

	@Override
	public void setValueToDefault() {
		// setQuietly sets deferAction and settingValue around the change, then restores them.
		setQuietly(() -> box.setSelected(presentable.getShapeControlDefaultValueBoolean(shapeIndex, itemIndex)));
	}
}
