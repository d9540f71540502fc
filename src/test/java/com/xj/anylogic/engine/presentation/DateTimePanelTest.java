/*
 * Drives DateTimePanel through its Swing children: the day text field and the last spinner are
 * found by type among the panel's components, edited directly, and the result is read back with
 * readDate. Expected dates are built with cleared calendars in Localization.DEFAULT_LOCALE, so
 * their milliseconds are zero and they compare exactly with what readDate returns.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.xj.anylogic.engine.internal.support.Localization;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.Border;

import org.junit.Test;

public class DateTimePanelTest {

	/**
	 * clear() before set() zeroes the milliseconds and every field not set; the month is
	 * zero-based, hence the Calendar constants.
	 */
	private static Date date(int year, int month, int day, int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance(Localization.DEFAULT_LOCALE);
		cal.clear();
		cal.set(year, month, day, hour, minute, second);
		return cal.getTime();
	}

	/**
	 * Returns the first JTextField child, which the tests treat as the day field, and fails the
	 * test if there is none.
	 */
	private static JTextField dayField(DateTimePanel panel) {
		for (Component c : panel.getComponents()) {
			if (c instanceof JTextField) {
				return (JTextField) c;
			}
		}
		throw new AssertionError("no day field");
	}

	@Test
	public void readDateCombinesTheFieldsAndDropsSeconds() {
		// The panel starts at 14:35:50 and only the day is edited; readDate keeps the hour and
		// minute but returns second 0.
		DateTimePanel panel = new DateTimePanel(Locale.UK, date(2025, Calendar.APRIL, 10, 14, 35, 50), null);
		dayField(panel).setText("30");
		assertEquals(date(2025, Calendar.APRIL, 30, 14, 35, 0), panel.readDate());
	}

	@Test
	public void timeSpinnerStepsWithinTheDay() {
		DateTimePanel panel = new DateTimePanel(Locale.UK, date(2025, Calendar.APRIL, 10, 14, 35, 50), null);
		JSpinner time = null;
		for (Component c : panel.getComponents()) {
			if (c instanceof JSpinner) {
				time = (JSpinner) c; // the time spinner is the last one
			}
		}
		// The spinner holds the time of day only, so both arrows step by a minute.
		time.setValue(time.getNextValue());
		// 14:35 plus one minute gives 14:36:00 on the same day, so the seconds of the start value
		// are dropped here as well.
		assertEquals(date(2025, Calendar.APRIL, 10, 14, 36, 0), panel.readDate());
		assertNotNull(time.getPreviousValue());
	}

	@Test
	public void readDateRejectsADayOutsideTheMonthAndMarksTheField() {
		DateTimePanel panel = new DateTimePanel(Locale.UK, date(2024, Calendar.FEBRUARY, 3, 9, 0, 0), null);
		JTextField day = dayField(panel);
		// The initial border is kept so that identity checks later can tell whether the
		// invalid-input mark was put on and taken off.
		Border valid = day.getBorder();
		day.setText("30");
		// February 2024 has only 29 days, so day 30 yields null and the field gets a different
		// border.
		assertNull(panel.readDate());
		assertNotSame(valid, day.getBorder());
		day.setText("abc");
		// Non-numeric text is refused with null as well.
		assertNull(panel.readDate());
		// 2024 is a leap year, so the 29th is accepted and the mark is taken away.
		day.setText("29");
		assertNotNull(panel.readDate());
		assertSame(valid, day.getBorder());
	}
}
