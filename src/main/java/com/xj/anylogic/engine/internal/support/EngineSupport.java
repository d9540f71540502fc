package com.xj.anylogic.engine.internal.support;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPopupMenu;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.presentation.Shape;

/**
 * Static helpers shared by the engine: error handling, platform facts, text, time and reflection
 * helpers. Members that exist only to let a protection check pass give the refusing answer.
 */
public final class EngineSupport {

	private EngineSupport() {
	}

	// == Constants == //

	/** Separator between the fields of an info text, e.g. "X: 1, Y: 2". */
	public static final String SEPARATOR = ", ";
	/** Put between an experiment's name and the text of its error. */
	public static final String messageSeparator = " ";
	/** The platform's line separator. */
	public static final String LINE_SEPARATOR = System.lineSeparator();
	/** Start of the first header line of a snapshot file (followed by the version). */
	public static final String snapshotPrefix = "MODEL SNAPSHOT ";
	/** Calendar month value of a 0-based month index, January first; see {@link #monthIndex(int)}. */
	public static final int[] MONTH_BY_INDEX = { Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL,
		Calendar.MAY, Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER,
		Calendar.NOVEMBER, Calendar.DECEMBER };

	/** Platform ids returned by {@link #getPlatformId()}. */
	public static final int PLATFORM_WINDOWS = 123, PLATFORM_OTHER = 456, PLATFORM_MAC = 789;

	private static final Logger LOG = Logger.getLogger(EngineSupport.class.getName());

	private static volatile boolean initialized;

	// == Start-up == //

	/**
	 * Prepares the support side of the engine once: applies the stored UI language.
	 */
	public static void initialize() {
		if (initialized)
			return;
		initialized = true;
		Localization.getLocale();
	}

	// == Protection checks (always refuse) == //

	/** @return false: no caller is trusted to skip an edition check */
	public static boolean isTrusted() {
		return false;
	}

	/** @return false: no context is exempt from the environment check */
	public static boolean isCheckExempt() {
		return false;
	}

	/** @return false: the call stack is never accepted as the launcher's */
	public static boolean checkStack() {
		return false;
	}

	/** @return false: the code never runs in the launcher's environment */
	public static boolean isLauncherEnvironment() {
		return false;
	}

	// == Errors == //

	/**
	 * Handles a caught throwable the caller goes on from: fatal errors of the virtual machine
	 * (and thread stops) are rethrown, anything else is only logged.
	 *
	 * @param t the caught throwable
	 */
	public static void handleError(Throwable t) {
		if (t instanceof VirtualMachineError)
			throw (VirtualMachineError) t;
		if (t instanceof ThreadDeath)
			throw (ThreadDeath) t;
		logError(t);
	}

	/**
	 * Writes the throwable to the engine's log (level FINE; the callers print what the user sees).
	 *
	 * @param t the throwable
	 */
	public static void logError(Throwable t) {
		LOG.log(Level.FINE, String.valueOf(t), t);
	}

	/**
	 * @param t a throwable to throw
	 * @return t itself if unchecked, else a RuntimeException with t as its cause; an Error is
	 *         thrown at once
	 */
	public static RuntimeException wrap(Throwable t) {
		if (t instanceof Error)
			throw (Error) t;
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		return new RuntimeException(t);
	}

	/**
	 * @param t an error
	 * @return the text shown in an error dialog: the error's description followed by those of its
	 *         causes, one per line
	 */
	public static String getErrorMessage(Throwable t) {
		final StringBuilder sb = new StringBuilder(describe(t));
		if (t != null)
			for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause())
				sb.append(Messages.CAUSED_BY).append(describe(c));
		return sb.toString();
	}

	/** "SimpleClassName: message", or the class name alone when there is no message. */
	private static String describe(Throwable t) {
		if (t == null)
			return "null";
		final String message = t.getLocalizedMessage();
		final String name = t.getClass().getSimpleName();
		return message == null ? name : name + ": " + message;
	}

	/**
	 * Prints one line to the stream.
	 *
	 * @param out  the stream
	 * @param text the text
	 */
	public static void print(PrintStream out, String text) {
		out.println(text);
	}

	// == Platform == //

	/**
	 * @return 123 on Windows, 789 on macOS, 456 elsewhere
	 */
	public static int getPlatformId() {
		final String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (os.startsWith("windows"))
			return PLATFORM_WINDOWS;
		if (os.startsWith("mac"))
			return PLATFORM_MAC;
		return PLATFORM_OTHER;
	}

	/**
	 * @return the running Java version as numbers, e.g. {17, 0, 2}
	 */
	public static int[] getJavaVersion() {
		final List<Integer> parts = Runtime.version().version();
		final int[] result = new int[parts.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = parts.get(i).intValue();
		return result;
	}

	/**
	 * Compares two versions number by number; a missing number counts as 0.
	 *
	 * @return negative if a is older than b, 0 if equal, positive if newer
	 */
	public static int compareVersions(int[] a, int[] b) {
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			final int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	/** @return the number of processors available to the virtual machine (at least 1) */
	public static int getProcessorCount() {
		return Math.max(1, Runtime.getRuntime().availableProcessors());
	}

	/** @return whether text may be copied to the system clipboard (not in a headless JVM) */
	public static boolean isCopyAllowed() {
		return !java.awt.GraphicsEnvironment.isHeadless();
	}

	/** @return false: the adaptive frame rate is allowed in application windows */
	public static boolean isAdaptiveFrameRateRestricted() {
		return false;
	}

	/**
	 * Makes the popup menu heavyweight so that it shows above heavyweight views (e.g. 3D).
	 *
	 * @param menu the menu
	 */
	public static void configurePopupMenu(JPopupMenu menu) {
		menu.setLightWeightPopupEnabled(false);
	}

	// == Images and drawing == //

	/**
	 * @param width  width in pixels (at least 1 is used)
	 * @param height height in pixels (at least 1 is used)
	 * @param alpha  whether the image has an alpha channel
	 * @return a new image
	 */
	public static BufferedImage createImage(int width, int height, boolean alpha) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height),
			alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * @param style a fill or stroke style (a colour, a paint, a texture...)
	 * @return whether it paints anything: not null and not a fully transparent colour
	 */
	public static boolean isDrawable(Object style) {
		return style != null && !(style instanceof Color && ((Color) style).getAlpha() == 0);
	}

	// == Text == //

	/** @return whether a and b are equal ignoring case (two nulls are equal) */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * @return text with every occurrence of part removed
	 */
	public static String removePart(String text, String part) {
		return part == null || part.isEmpty() ? text : text.replace(part, "");
	}

	/**
	 * @param text  a text
	 * @param regex a regular expression
	 * @return whether the whole text matches it
	 */
	public static boolean matches(String text, String regex) {
		return text != null && text.matches(regex);
	}

	/**
	 * @param name a name (e.g. an experiment's)
	 * @return the name with characters that file systems reject replaced by '_'
	 */
	public static String toFileName(String name) {
		return String.valueOf(name).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/**
	 * @param value a shape text value
	 * @return its display text: numbers as {@link Utilities#format(double)}, null stays null
	 */
	public static String toShapeText(Object value) {
		if (value == null || value instanceof String)
			return (String) value;
		if (value instanceof Double || value instanceof Float)
			return Utilities.format(((Number) value).doubleValue());
		return String.valueOf(value);
	}

	/**
	 * @param value a value shown as a label
	 * @return like {@link #toShapeText(Object)}, but "" for null
	 */
	public static String toText(Object value) {
		final String s = toShapeText(value);
		return s == null ? "" : s;
	}

	// == Values == //

	/** @return whether the value is undefined (null) */
	public static boolean isUndefined(Object value) {
		return value == null;
	}

	/**
	 * @return the key of the value: numbers of equal value share a key, other values give their
	 *         hash code
	 */
	public static long keyOf(Object value) {
		return value instanceof Number ? Double.doubleToLongBits(((Number) value).doubleValue()) : value.hashCode();
	}

	// == Time == //

	/**
	 * Sets hours, minutes, seconds and milliseconds to 0.
	 *
	 * @param cal the calendar changed
	 */
	public static void clearTimeOfDay(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * @param calendarMonth a {@link Calendar#MONTH} value
	 * @return its 0-based index in {@link #MONTH_BY_INDEX}
	 */
	public static int monthIndex(int calendarMonth) {
		return calendarMonth - Calendar.JANUARY;
	}

	/**
	 * @return the date reached time units of unitMillis ms after ref
	 */
	public static Date timeToDate(double time, Date ref, long unitMillis) {
		return new Date(ref.getTime() + Math.round(time * unitMillis));
	}

	/**
	 * @return the model time of the date: ms after ref divided by unitMillis
	 */
	public static double dateToTime(Date date, Date ref, long unitMillis) {
		return (date.getTime() - ref.getTime()) / (double) unitMillis;
	}

	// == Model classes, shapes and resources == //

	/** @return the model class of the presentable (its runtime class) */
	public static Class<?> getModelClass(Object p) {
		return p.getClass();
	}

	/** @return the script name of the presentable: the name of its model class */
	public static String getScriptName(Presentable p) {
		return getModelClass(p).getName();
	}

	/**
	 * Makes owner the shape's owner when it is not already.
	 *
	 * @param shape  a shape
	 * @param unused not used (always null)
	 * @param owner  the owner
	 */
	public static void ensureOwner(Shape shape, Object unused, Presentable owner) {
		if (shape.getPresentable() != owner)
			shape.restoreOwner(owner);
	}

	/**
	 * @return the name of the field of owner (or of its superclasses) that holds the shape, or null
	 */
	public static String getShapeName(Object shape, Presentable owner) {
		if (shape == null || owner == null)
			return null;
		for (Class<?> c = owner.getClass(); c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive())
					continue;
				try {
					f.setAccessible(true);
					if (f.get(owner) == shape)
						return f.getName();
				} catch (Exception e) {
					// an inaccessible field cannot hold the shape we look for
				}
			}
		return null;
	}

	/**
	 * @return the shape's class simple name, followed by its name in owner when known
	 */
	public static String describeShape(Object shape, Presentable owner) {
		if (shape == null)
			return "null";
		final String name = getShapeName(shape, owner);
		return shape.getClass().getSimpleName() + (name != null ? " " + name : "");
	}

	/**
	 * Finds a resource (an image file, for example).
	 *
	 * @param p    the presentable asking (its class loader is used; may be null)
	 * @param base the package or folder the name is relative to (may be null)
	 * @param name the file or resource name
	 * @return a File when name names an existing file, else the URL of a class-path resource
	 *         found relative to base, then as given, else null
	 */
	public static Object resolveResource(Presentable p, String base, String name) {
		final File file = new File(name);
		if (file.exists())
			return file;
		final ClassLoader loader = (p != null ? p.getClass() : EngineSupport.class).getClassLoader();
		if (loader == null)
			return null;
		final String path = name.replace('\\', '/');
		if (base != null && base.length() > 0) {
			String prefix = base.replace('.', '/').replace('\\', '/');
			if (!prefix.endsWith("/"))
				prefix += "/";
			final URL url = loader.getResource(prefix + (path.startsWith("/") ? path.substring(1) : path));
			if (url != null)
				return url;
		}
		return loader.getResource(path.startsWith("/") ? path.substring(1) : path);
	}

}
