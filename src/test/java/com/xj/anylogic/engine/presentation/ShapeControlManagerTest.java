/*
 * Tests ShapeControlManager, which builds a Swing control or a chart for a shape of a Presentable
 * and passes user actions back to it. Controls is a Presentable whose shape type is set per case,
 * whose default value is always "start", and which records each action it is asked to run. The
 * manager is built with null, and controls are confirmed and then looked up by presentable, shape
 * index and element index.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.analysis.BarChart;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.PieChart;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.analysis.StackChart;
import com.xj.anylogic.engine.analysis.TimeColorChart;
import com.xj.anylogic.engine.analysis.TimePlot;
import com.xj.anylogic.engine.analysis.TimeStackChart;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

public class ShapeControlManagerTest {

	/**
	 * Every shape index gives the same type, read from the field; getEngine and getPresentation
	 * return null.
	 */
	static class Controls extends Presentable {
		private static final long serialVersionUID = 1L;
		int type;
		final List<String> actions = new ArrayList<String>();

		@Override public Engine getEngine() { return null; }
		@Override public Presentation getPresentation() { return null; }
		@Override public int getShapeType(int index) { return type; }
		@Override public String getShapeControlDefaultValueString(int index, int j) { return "start"; }
		/**
		 * Records each action as "shape/element:text" so that a test can compare the whole list as
		 * one string.
		 */
		@Override public void executeShapeControlAction(int shape, int j, String s) { actions.add(shape + "/" + j + ":" + s); }
	}

	@Test
	public void confirmControlCreatesTheControlOrChartOfEachType() {
		// Entry k is the class expected for shape type 12 + k, so k = 0 is type 12 and k = 18 is
		// type 30; null marks a type that is skipped.
		Class<?>[] expected = { ShapeButton.class, ShapeCheckBox.class, ShapeRadioButtonGroup.class, ShapeSlider.class,
			ShapeTextField.class, ShapeComboBox.class, null, StackChart.class, PieChart.class, BarChart.class, Plot.class,
			TimePlot.class, TimeStackChart.class, TimeColorChart.class, Histogram.class, Histogram2D.class, ShapeListBox.class,
			null, ShapeProgressBar.class };
		Controls p = new Controls();
		ShapeControlManager manager = new ShapeControlManager(null);
		for (int k = 0; k < expected.length; k++) {
			if (expected[k] == null)
				continue; // 18 has no control; 29 (file chooser) is refused by its edition check
			p.type = 12 + k;
			// Shape index k with element 0, placed at (5, 6) and sized 70 x 20; the created
			// component must get exactly these bounds.
			manager.confirmControl(p, k, 0, 5, 6, 70, 20);
			ShapeControl control = manager.findControl(p, k, 0);
			assertSame(expected[k], control.getClass());
			assertEquals(new java.awt.Rectangle(5, 6, 70, 20), control.getJComponent().getBounds());
		}
	}

	@Test
	public void unknownTypeIsRefusedWithItsMessage() {
		Controls p = new Controls();
		// Type 18 is the gap at k = 6 in the table above, and the refusal formats the type number
		// into its message.
		p.type = 18;
		try {
			new ShapeControlManager(null).confirmControl(p, 1, 0, 0, 0, 10, 10);
			fail();
		} catch (RuntimeException e) {
			assertEquals(String.format(Messages.SHAPE_TYPE_NOT_SUPPORTED, Integer.valueOf(18)), e.getMessage());
		}
	}

	@Test
	public void controlReadsDefaultAndReportsActionToItsPresentable() {
		Controls p = new Controls();
		// Type 16 is 12 + 4, the ShapeTextField entry of that table.
		p.type = 16;
		ShapeControlManager manager = new ShapeControlManager(null);
		manager.confirmControl(p, 3, 1, 0, 0, 50, 20);
		ShapeControl control = manager.findControl(p, 3, 1);
		JTextField field = (JTextField) control.getJComponent();
		assertEquals("start", field.getText());
		assertTrue(p.actions.isEmpty()); // setting the default runs no action
		field.setText("typed");
		// Firing the field's action sends the typed text to executeShapeControlAction with shape 3
		// and element 1.
		field.postActionEvent();
		assertEquals("[3/1:typed]", p.actions.toString());
		// After deactivateAll, updateControls removes the control, so the lookup then returns
		// null.
		manager.deactivateAll();
		manager.updateControls();
		assertNull(manager.findControl(p, 3, 1));
	}
}
