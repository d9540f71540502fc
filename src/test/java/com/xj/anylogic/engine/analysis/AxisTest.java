package com.xj.anylogic.engine.analysis;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.util.Calendar;

import org.junit.Test;

public class AxisTest {
	private static final Font FONT = new Font(Font.DIALOG, Font.PLAIN, 10);

	@Test
	public void tickStepIsTheFirstOfTwoFiveTenTwentyFiftyThatKeepsLabelsApart() {
		Axis axis = new Axis(Axis.LEFT, true, false, 1, FONT, null, Color.BLACK, false);
		axis.setSize(50, 250); // room for 10 labels: 34/10 needs a step of at least 3.4 -> 5
		axis.setRange(3, 37);
		assertEquals(5, axis.min, 1e-9);
		assertEquals(35, axis.max, 1e-9);
		axis.setSize(50, 100); // room for 4 labels: 8.5 -> 10
		assertEquals(10, axis.min, 1e-9);
		assertEquals(30, axis.max, 1e-9);
		Axis outward = new Axis(Axis.BOTTOM, false, false, 1, FONT, null, Color.BLACK, false);
		outward.setSize(450, 20); // horizontal labels need 45 px: 10 labels -> step 5, bounds rounded outwards
		outward.setRange(3, 37);
		assertEquals(0, outward.getMin(), 1e-9);
		assertEquals(40, outward.getMax(), 1e-9);
		outward.setRange(2, 2); // an empty range is widened by one each way
		assertEquals(1, outward.getMin(), 1e-9);
		assertEquals(3, outward.getMax(), 1e-9);
	}

	private static DateAxis dateAxis(String pattern, int width, long unit, double from, double to) {
		Calendar reference = Calendar.getInstance();
		reference.clear();
		reference.set(2020, Calendar.JANUARY, 1);
		DateAxis axis = new DateAxis(null, 1, FONT, null, Color.BLACK, true, pattern);
		axis.setSize(width, 20);
		axis.setContext(reference.getTime(), unit);
		axis.setRange(from, to);
		return axis;
	}

	@Test
	public void dateAxisTicksFallOnCalendarSteps() {
		// minutes: two hours on 600 px need about 9 minutes per label -> 10-minute ticks from 00:10
		DateAxis minutes = dateAxis("HH:mm", 600, 3600000L, 0.05, 2.0);
		assertEquals(10 / 60.0, minutes.min, 1e-6);
		assertEquals(2.0, minutes.max, 1e-6);
		// months: a year on 600 px needs more than a month per label -> every second month from 1 January
		DateAxis months = dateAxis("MMM yyyy", 600, 86400000L, 0, 365);
		assertEquals(0, months.min, 0.1);
		assertEquals(305, months.max, 0.1); // 1 November
		// a day pattern never ticks below days: hours 1..30 on a wide axis give the one midnight inside
		DateAxis days = dateAxis("dd.MM", 2000, 3600000L, 1, 30);
		assertEquals(24, days.min, 0.1);
		assertEquals(24, days.max, 0.1);
	}
}
