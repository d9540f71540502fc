/*
 * Covers EngineSupport's static helpers. These include four checks that return false under test,
 * exception wrapping and fatal-error rethrowing, and the formatting of error messages with their
 * causes. They also include version comparison, conversion between model time and dates, small
 * value and text helpers, and resource lookup that tries files before class-path entries.
 * EncodedStrings' toString and ResourceLookup's fallback from system properties to a default are
 * tested here too.
 */
package com.xj.anylogic.engine.internal.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class EngineSupportTest {

	@Test
	public void protectionChecksAlwaysRefuse() {
		assertFalse(EngineSupport.isTrusted());
		assertFalse(EngineSupport.isCheckExempt());
		assertFalse(EngineSupport.checkStack());
		assertFalse(EngineSupport.isLauncherEnvironment());
	}

	@Test
	public void wrapKeepsUncheckedExceptionsWrapsCheckedOnesAndThrowsErrors() {
		RuntimeException e = new IllegalStateException(Messages.experimentTypeNotAvailable);
		// An unchecked exception comes back as the same object.
		assertSame(e, EngineSupport.wrap(e));
		IOException io = new IOException("disk");
		// A checked exception comes back wrapped, with the original as the cause.
		assertSame(io, EngineSupport.wrap(io).getCause());
		AssertionError error = new AssertionError("fatal");
		try {
			// An Error is thrown straight through rather than returned.
			EngineSupport.wrap(error);
			fail();
		} catch (AssertionError t) {
			assertSame(error, t);
		}
	}

	@Test
	public void handleErrorRethrowsOnlyFatalErrors() {
		// An ordinary exception returns normally; an OutOfMemoryError is rethrown as the same
		// object.
		EngineSupport.handleError(new RuntimeException("ordinary, only logged"));
		OutOfMemoryError oom = new OutOfMemoryError("test");
		try {
			EngineSupport.handleError(oom);
			fail();
		} catch (OutOfMemoryError t) {
			assertSame(oom, t);
		}
	}

	@Test
	public void errorMessageNamesTheErrorAndItsCauses() {
		Throwable t = new IllegalStateException("bad state", new IOException("disk full"));
		// Each throwable appears as its simple class name, then ": " and its message, with
		// Messages.CAUSED_BY before every cause.
		assertEquals("IllegalStateException: bad state" + Messages.CAUSED_BY + "IOException: disk full",
			EngineSupport.getErrorMessage(t));
	}

	@Test
	public void versionsCompareNumberByNumberWithMissingNumbersAsZero() {
		// {1,6} is read as {1,6,0,0}; it ties on 0 but loses 0 to 12, so the result is negative.
		assertTrue(EngineSupport.compareVersions(new int[] { 1, 6 }, new int[] { 1, 6, 0, 12 }) < 0);
		assertEquals(0, EngineSupport.compareVersions(new int[] { 17, 0 }, new int[] { 17 }));
		// The running JVM's version must compare above 1.6.0_12.
		assertTrue(EngineSupport.compareVersions(EngineSupport.getJavaVersion(), new int[] { 1, 6, 0, 12 }) > 0);
	}

	@Test
	public void modelTimeAndDatesConvertBothWays() {
		Date ref = new Date(1000000L);
		// 2.5 time units of 60000 ms give 150000 ms, added to the reference's 1000000 ms.
		Date d = EngineSupport.timeToDate(2.5, ref, 60000L);
		assertEquals(1000000L + 150000L, d.getTime());
		// dateToTime reverses timeToDate with the same reference and unit.
		assertEquals(2.5, EngineSupport.dateToTime(d, ref, 60000L), 1e-12);
		Calendar cal = Calendar.getInstance();
		cal.set(2020, Calendar.MAY, 7, 13, 45, 10);
		EngineSupport.clearTimeOfDay(cal);
		// The sum is zero only if hour, minute and second are all zero.
		assertEquals(0, cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND));
		// MONTH_BY_INDEX undoes monthIndex, at least for May.
		assertEquals(Calendar.MAY, EngineSupport.MONTH_BY_INDEX[EngineSupport.monthIndex(Calendar.MAY)]);
	}

	@Test
	public void valuesAndTexts() {
		// Numbers of equal value yield equal keys whatever their boxed type.
		assertEquals(EngineSupport.keyOf(Double.valueOf(3)), EngineSupport.keyOf(Integer.valueOf(3)));
		assertFalse(EngineSupport.isDrawable(null));
		// A colour with alpha 0 does not count as drawable.
		assertFalse(EngineSupport.isDrawable(new java.awt.Color(0, 0, 0, 0)));
		assertTrue(EngineSupport.isDrawable(java.awt.Color.RED));
		// Both '/' and ':' become '_'.
		assertEquals("a_b_c", EngineSupport.toFileName("a/b:c"));
		// null gives null for shape text but an empty string for plain text.
		assertEquals(null, EngineSupport.toShapeText(null));
		assertEquals("", EngineSupport.toText(null));
	}

	@Test
	public void resourcesAreFilesFirstThenClassPathEntries() throws IOException {
		File file = File.createTempFile("resource", ".txt");
		try {
			// The base path does not exist, yet the existing file path is returned as a File, so
			// files are tried first.
			assertEquals(file, EngineSupport.resolveResource(null, "no/such/base", file.getPath()));
		} finally {
			file.delete();
		}
		// A package name plus a class-file name resolves to a class-path URL.
		Object url = EngineSupport.resolveResource(null, "com.xj.anylogic.engine.internal.support",
			"EngineSupport.class");
		assertTrue(url instanceof URL);
		// A name found neither as a file nor on the class path gives null.
		assertEquals(null, EngineSupport.resolveResource(null, null, "no-such-resource-anywhere.png"));
	}

	@Test
	public void encodedStringsGiveNoPlainText() {
		// toString shows only the stored longs, in the form Arrays.toString would give.
		assertEquals("[1, -2]", new EncodedStrings(new long[] { 1L, -2L }).toString());
	}

	@Test
	public void settingsComeFromSystemPropertiesWithADefault() {
		String key = "engine.support.test.setting";
		// With the property unset, the default is returned.
		assertEquals("alt", ResourceLookup.getString(key, "alt"));
		System.setProperty(key, "ctrl");
		try {
			assertEquals("ctrl", ResourceLookup.getString(key, "alt"));
		} finally {
			// Cleared in finally so the property does not leak into other tests.
			System.clearProperty(key);
		}
	}
}
