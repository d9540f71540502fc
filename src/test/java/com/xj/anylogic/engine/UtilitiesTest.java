package com.xj.anylogic.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void distanceToALineIsMeasuredAtRightAnglesAndToThePointWhenTheLineIsOnePoint() {
		// the line is infinite: a point beyond the segment's end is measured to its extension
		assertEquals(2, Utilities.getDistanceFromPointToLine(0, 0, 4, 0, 9, -2), 1e-12);
		assertEquals(Math.sqrt(2), Utilities.getDistanceFromPointToLine(0, 0, 2, 2, 0, 2), 1e-12);
		assertEquals(5, Utilities.getDistanceFromPointToLine(1, 1, 1, 1, 4, 5), 1e-12);
	}

	@Test
	public void numbersAreShownWithoutNeedlessDigits() {
		assertEquals("2", Utilities.format(2.0));
		assertEquals("0.3", Utilities.format(0.1 + 0.2));
		assertEquals("-1.23457", Utilities.format(-1.2345678));
	}

	@Test
	public void geoTextsWrapLongitudeAndHeading() {
		assertEquals("170\u00b0 W", Utilities.formatLongitude(190));
		assertEquals("3.25\u00b0 S", Utilities.formatLatitude(-3.25));
		// radians, 0 north, clockwise; negative headings come out in [0, 360)
		assertEquals("270\u00b0", Utilities.formatGeoHeading(-Math.PI / 2));
		assertEquals("90\u00b0", Utilities.formatGeoHeading(2.5 * Math.PI));
	}
}
