/*
 * Wraps a Swing JList in a scroll pane as a shape control. The constructor loads the presentable's
 * texts and chooses single or multiple-interval selection. It selects the default quietly before
 * attaching the listener, so only user selections reach fireValueChanged.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A list of the shape's texts (single or multiple selection); a change runs
 * executeShapeControlAction(i, j, first selected, all selected).
 */
public class ShapeListBox extends ShapeControl {
	private static final long serialVersionUID = -2119542813702618313L;

	private final JList<String> list;
	private final JScrollPane pane;

	ShapeListBox(Presentable p, int i, int j) {
		super(p, i, j);
		String[] texts = p.getShapeControlTexts(i, j);
		// A null text array gives an empty list instead of failing.
		list = new JList<String>(texts == null ? new String[0] : texts);
		list.setSelectionMode(p.getShapeControlMultipleSelectionMode(i, j) ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
			: ListSelectionModel.SINGLE_SELECTION);
		applyShapeStyle(list);
		pane = new JScrollPane(list);
		setValueToDefault();
		list.addListSelectionListener(e -> {
			// getValueIsAdjusting is true while the user drags across items, so a change is
			// reported once, after the selection settles.
			if (!settingValue && !e.getValueIsAdjusting())
				fireValueChanged();
		});
	}

	@Override
	public void action() {
		List<String> selected = list.getSelectedValuesList();
		// With nothing selected, the first argument is null and the array is empty.
		presentable.executeShapeControlAction(shapeIndex, itemIndex, selected.isEmpty() ? null : selected.get(0),
			selected.toArray(new String[0]));
	}

	@Override
	public JComponent getJComponent() {
		return pane;
	}

	@Override
	public void setValueToDefault() {
		// The true argument asks the list to scroll so the default item is visible.
		setQuietly(() -> list.setSelectedValue(presentable.getShapeControlDefaultValueString(shapeIndex, itemIndex), true));
	}
}
