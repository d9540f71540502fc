package com.xj.anylogic.engine;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Members shared by the model objects and the experiments: maths, random numbers, time units,
 * texts and errors.
 */
public abstract class Utilities extends Presentable {

	private static final long serialVersionUID = -3166209574931221353L;

	/**
	 * The longest text {@link #briefInfoOn(Object)} gives.
	 */
	private static final int BRIEF_LENGTH = 40;

	// == Time == //

	/**
	 * Returns the current model time.
	 */
	public double time() {
		return getEngine().time();
	}

	/**
	 * Returns the current model date.
	 */
	public Date date() {
		return getEngine().date();
	}

	/**
	 * Returns the model-time length of one second under the engine's time unit.
	 */
	public double second() {
		return 1000.0 / getEngine().getTimeUnit();
	}

	// == Errors and output == //

	/**
	 * Throws a runtime error with the given message, through the engine when there is one. It is
	 * declared to return the exception so that callers may write {@code throw error(...)}.
	 */
	public RuntimeException error(String message) {
		final Engine engine = getEngine();
		if (engine != null) {
			throw engine.error(message);
		}
		throw new RuntimeException(message);
	}

	/**
	 * Prints the text and a line break to the standard output.
	 */
	public static void traceln(String text) {
		System.out.println(text);
	}

	// == Random numbers == //

	/**
	 * Returns a uniformly distributed integer from {@code min} to {@code max}, both included, from
	 * the engine's random generator.
	 */
	public int uniform_discr(int min, int max) {
		return min + getEngine().getDefaultRandomGenerator().nextInt(max - min + 1);
	}

	// == Maths == //

	/**
	 * Returns the value limited to the range [min, max].
	 */
	public static double limit(double min, double value, double max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Returns the length of the vector (dx, dy).
	 */
	public static double getLength(double dx, double dy) {
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns the length of the vector (dx, dy, dz).
	 */
	public static double getLength(double dx, double dy, double dz) {
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Returns the distance between two points.
	 */
	public static double getDistance(double x1, double y1, double x2, double y2) {
		return getLength(x2 - x1, y2 - y1);
	}

	/**
	 * Returns the distance from the point (px, py) to the line through (x1, y1) and (x2, y2); when
	 * the two points coincide, the distance to that point.
	 */
	public static double getDistanceFromPointToLine(double x1, double y1, double x2, double y2, double px, double py) {
		final double length = getDistance(x1, y1, x2, y2);
		if (length == 0) {
			return getDistance(x1, y1, px, py);
		}
		return Math.abs((x2 - x1) * (y1 - py) - (x1 - px) * (y2 - y1)) / length;
	}

	// == Texts == //

	/**
	 * Returns the display text of a number: whole numbers without decimals, others with up to six
	 * significant digits.
	 */
	public static String format(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return Double.toString(value);
		}
		if (value == Math.rint(value) && Math.abs(value) < 1e15) {
			return Long.toString((long) value);
		}
		final BigDecimal rounded = new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros();
		final double magnitude = Math.abs(value);
		return magnitude >= 1e-4 && magnitude < 1e15 ? rounded.toPlainString() : rounded.toString();
	}

	/**
	 * Returns the display text of a whole number.
	 */
	public static String format(long value) {
		return Long.toString(value);
	}

	/**
	 * Returns the display text of a date and time.
	 */
	public static String format(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}

	/**
	 * Returns the display text of a longitude in degrees, east or west, e.g. "12.5° E"; a longitude
	 * outside ±180 is brought into range first.
	 */
	public static String formatLongitude(double degrees) {
		double lon = degrees % 360;
		if (lon > 180) {
			lon -= 360;
		} else if (lon <= -180) {
			lon += 360;
		}
		return format(Math.abs(lon)) + "\u00b0 " + (lon < 0 ? "W" : "E");
	}

	/**
	 * Returns the display text of a latitude in degrees, north or south, e.g. "3.25° S".
	 */
	public static String formatLatitude(double degrees) {
		return format(Math.abs(degrees)) + "\u00b0 " + (degrees < 0 ? "S" : "N");
	}

	/**
	 * Returns the display text of a compass heading given in radians (0 north, π/2 east), in
	 * degrees from 0 to 360.
	 */
	public static String formatGeoHeading(double radians) {
		double degrees = Math.toDegrees(radians) % 360;
		if (degrees < 0) {
			degrees += 360;
		}
		return format(degrees) + "\u00b0";
	}

	/**
	 * Returns the full text of a value for the parameter inspector.
	 */
	public static String inspectOf(Object value) {
		if (value instanceof Object[]) {
			return Arrays.deepToString((Object[]) value);
		}
		if (value instanceof double[]) {
			return Arrays.toString((double[]) value);
		}
		if (value instanceof int[]) {
			return Arrays.toString((int[]) value);
		}
		if (value instanceof Double || value instanceof Float) {
			return format(((Number) value).doubleValue());
		}
		return String.valueOf(value);
	}

	/**
	 * Returns a short text of a value, shown next to a model element icon: the size of a collection,
	 * map or array, a number formatted, anything else by its text cut to a short length.
	 */
	public static String briefInfoOn(Object value) {
		if (value instanceof Collection) {
			return "size = " + ((Collection<?>) value).size();
		}
		if (value instanceof Map) {
			return "size = " + ((Map<?, ?>) value).size();
		}
		if (value != null && value.getClass().isArray()) {
			return "length = " + java.lang.reflect.Array.getLength(value);
		}
		final String text = value instanceof Double || value instanceof Float
				? format(((Number) value).doubleValue()) : String.valueOf(value);
		return text.length() > BRIEF_LENGTH ? text.substring(0, BRIEF_LENGTH - 3) + "..." : text;
	}

	/**
	 * Puts the text on the system clipboard; nothing happens for null or without a display.
	 */
	public static void copyToClipboard(String text) {
		if (text == null || GraphicsEnvironment.isHeadless()) {
			return;
		}
		final StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}
}
