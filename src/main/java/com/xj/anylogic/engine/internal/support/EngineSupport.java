package com.xj.anylogic.engine.internal.support;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPopupMenu;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.presentation.Shape;

/**
 * Static support members shared by the engine, the experiments and the presentation.
 */
public final class EngineSupport {

	// == Constants == //

	/** Separator between the fields of an information text. */
	public static final String SEPARATOR = ", ";

	/** Separator between the source of an error and its message. */
	public static final String messageSeparator = " ";

	/** The platform's line separator. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/** The first text of a snapshot file's header. */
	public static final String snapshotPrefix = "SNAPSHOT ";

	/** The calendar month for each 0-based month index. */
	public static final int[] MONTH_BY_INDEX = { Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH,
			Calendar.APRIL, Calendar.MAY, Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER,
			Calendar.OCTOBER, Calendar.NOVEMBER, Calendar.DECEMBER };

	/** The twelve calendar months in order. */
	public static final int[] MONTHS = MONTH_BY_INDEX;

	private static final Logger LOG = Logger.getLogger(EngineSupport.class.getName());

	// == Constructors == //

	private EngineSupport() {
	}

	// == Methods: environment == //

	/**
	 * Prepares the shared support state; called by every experiment. Safe to call more than once.
	 */
	public static void initialize() {
		Localization.getLocale();
	}

	/**
	 * Returns the platform code: 123 on Windows, 789 on macOS, 456 elsewhere.
	 */
	public static int getPlatformId() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return os.startsWith("windows") ? 123 : os.startsWith("mac") ? 789 : 456;
	}

	/**
	 * Returns the numbers of the running Java version, e.g. {17, 0, 15}.
	 */
	public static int[] getJavaVersion() {
		return Runtime.version().version().stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * Compares two versions number by number: negative when a is older than b, 0 when equal.
	 */
	public static int compareVersions(int[] a, int[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * Returns the number of processors available; more than 1 allows parallel evaluation.
	 */
	public static int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** Whether the code runs from a trusted launcher: never. */
	public static boolean isTrusted() {
		return false;
	}

	/** Whether the environment check may be skipped: never. */
	public static boolean isCheckExempt() {
		return false;
	}

	/** Whether the call stack is the expected one: never. */
	public static boolean checkStack() {
		return false;
	}

	/** Whether the code runs from the launcher environment: never. */
	public static boolean isLauncherEnvironment() {
		return false;
	}

	/** Whether the parameter inspector may copy its text to the clipboard. */
	public static boolean isCopyAllowed() {
		return true;
	}

	/** Whether the adaptive frame rate is unavailable in application mode. */
	public static boolean isAdaptiveFrameRateRestricted() {
		return false;
	}

	// == Methods: errors == //

	/**
	 * Returns the throwable as an unchecked exception to throw: itself when unchecked, otherwise wrapped.
	 * An {@link Error} is thrown as it is.
	 */
	public static RuntimeException wrap(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}

	/**
	 * Handles a throwable caught by a run: a {@link ThreadDeath} is rethrown, anything else is logged and the
	 * caller goes on to record it.
	 */
	@SuppressWarnings("removal")
	public static void handleError(Throwable t) {
		if (t instanceof ThreadDeath) {
			throw (ThreadDeath) t;
		}
		logError(t);
	}

	/**
	 * Writes the throwable to the library's log.
	 */
	public static void logError(Throwable t) {
		LOG.log(Level.FINE, String.valueOf(t), t);
	}

	/**
	 * Returns the text of an error for a message: its message, or its class name when it has none.
	 */
	public static String getErrorMessage(Throwable t) {
		String message = t.getMessage();
		return message == null || message.isEmpty() ? t.getClass().getName() : message;
	}

	/**
	 * Prints a status line to the stream.
	 */
	public static void print(PrintStream out, String status) {
		out.println(status);
	}

	// == Methods: texts == //

	/**
	 * Compares two texts ignoring case; null equals only null.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Returns the text of a shape's value, or null for none.
	 */
	public static String toShapeText(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Returns the text of a value, "" for null.
	 */
	public static String toText(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * Makes a name usable as a file name; null gives "".
	 */
	public static String toFileName(String name) {
		return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
	}

	/**
	 * Removes every occurrence of the part from the text.
	 */
	public static String removePart(String text, String part) {
		return part.isEmpty() ? text : text.replace(part, "");
	}

	/**
	 * Whether the text matches the regular expression.
	 */
	public static boolean matches(String text, String regex) {
		return text.matches(regex);
	}

	// == Methods: values == //

	/**
	 * Whether a value is undefined (null).
	 */
	public static boolean isUndefined(Object value) {
		return value == null;
	}

	/**
	 * Returns a key that is equal for equal values: numbers by their double value, others by their hash.
	 */
	public static long keyOf(Object value) {
		return value instanceof Number ? Double.doubleToLongBits(((Number) value).doubleValue()) : value.hashCode();
	}

	/**
	 * Whether a fill or stroke style is to be painted: not null, and not a fully transparent colour.
	 */
	public static boolean isDrawable(Object style) {
		return style != null && !(style instanceof Color && ((Color) style).getAlpha() == 0);
	}

	/**
	 * Creates an image of the given size, with or without alpha.
	 */
	public static BufferedImage createImage(int width, int height, boolean alpha) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height),
				alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	// == Methods: time == //

	/**
	 * Clears the hour, minute, second and millisecond of the calendar.
	 */
	public static void clearTimeOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Returns the 0-based index of a calendar month.
	 */
	public static int monthIndex(int calendarMonth) {
		return calendarMonth - Calendar.JANUARY;
	}

	/**
	 * Returns the date of a model time: the reference date plus time units of the given length.
	 */
	public static Date timeToDate(double time, Date reference, long unitMillis) {
		return new Date(reference.getTime() + Math.round(time * unitMillis));
	}

	/**
	 * Returns the model time of a date: the inverse of {@link #timeToDate(double, Date, long)}.
	 */
	public static double dateToTime(Date date, Date reference, long unitMillis) {
		return (double) (date.getTime() - reference.getTime()) / unitMillis;
	}

	// == Methods: model objects == //

	/**
	 * Returns the model class of an object: its runtime class.
	 */
	public static Class<?> getModelClass(Object object) {
		return object.getClass();
	}

	/**
	 * Returns the script name of a presentable: its class name, the scope of its resources.
	 */
	public static String getScriptName(Presentable presentable) {
		return presentable == null ? "" : presentable.getClass().getName();
	}

	/**
	 * Returns the name of the field of the owner that holds the shape, or null.
	 */
	public static String getShapeName(Object shape, Presentable owner) {
		for (Class<?> c = owner == null ? null : owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				try {
					f.setAccessible(true);
					if (f.get(owner) == shape) {
						return f.getName();
					}
				} catch (Exception | LinkageError e) {
					// a field that cannot be read is skipped
				}
			}
		}
		return null;
	}

	/**
	 * Makes the owner the shape's owner when it is not.
	 */
	public static void ensureOwner(Shape shape, Object unused, Presentable owner) {
		if (shape.getPresentable() != owner) {
			shape.restoreOwner(owner);
		}
	}

	/**
	 * Describes a shape for a message: its class and, when known, its name in the owner.
	 */
	public static String describeShape(Object shape, Presentable owner) {
		String name = getShapeName(shape, owner);
		String type = shape == null ? "null" : shape.getClass().getSimpleName();
		return name == null ? type : type + " " + name;
	}

	/**
	 * Resolves a resource name: an existing file (as given or under the base), else a class path resource
	 * under the base or as given, else null.
	 */
	public static Object resolveResource(Presentable presentable, String base, String name) {
		String prefix = base == null || base.isEmpty() ? "" : base.replace('.', '/') + "/";
		for (File file : new File[] { new File(name), new File(prefix + name) }) {
			if (file.isFile()) {
				return file;
			}
		}
		ClassLoader loader = presentable != null ? presentable.getClass().getClassLoader()
				: EngineSupport.class.getClassLoader();
		URL url = loader.getResource(prefix + name);
		return url != null ? url : loader.getResource(name);
	}

	// == Methods: Swing == //

	/**
	 * Prepares a pop-up menu for use over heavyweight components.
	 */
	public static void configurePopupMenu(JPopupMenu menu) {
		menu.setLightWeightPopupEnabled(false);
	}
}
