/*
 * Tests that ProgressDialog.execute runs a ProgressTask, waits for it and returns its result. A
 * checked exception or an Error thrown by the task reaches the caller as the same instance, and
 * any other throwable arrives as the cause of an Exception. Every call here passes a null first
 * argument.
 */
package com.xj.anylogic.engine.internal.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ProgressDialogTest {

	/**
	 * Builds a task whose run throws the given throwable.
	 */
	private static ProgressTask<String> failing(final Throwable t) {
		return new ProgressTask<String>() {
			@Override
			public String run(ProgressMonitor progress) throws Throwable {
				throw t;
			}
		};
	}

	@Test
	public void executeBlocksUntilTheTaskEndsAndReturnsItsResult() throws Exception {
		final AtomicBoolean ran = new AtomicBoolean();
		// execute returns only after the task's 50 ms sleep and flag update, so ran is already
		// true when it is checked.
		String result = ProgressDialog.execute(null, "working", "title", false, -1L, new ProgressTask<String>() {
			@Override
			public String run(ProgressMonitor progress) throws Throwable {
				Thread.sleep(50);
				ran.set(true);
				return "done";
			}
		});
		assertTrue(ran.get());
		assertEquals("done", result);
	}

	@Test
	public void executeRethrowsTheTasksOwnThrowable() throws Exception {
		FileNotFoundException checked = new FileNotFoundException("x.als");
		try {
			// The checked exception must come back through execute's throws clause as the same
			// object.
			ProgressDialog.execute(null, "m", "t", false, 5000L, failing(checked));
			fail();
		} catch (FileNotFoundException e) {
			assertSame(checked, e);
		}
		StackOverflowError error = new StackOverflowError();
		try {
			// An Error also passes through unchanged.
			ProgressDialog.execute(null, "m", "t", false, -1L, failing(error));
			fail();
		} catch (StackOverflowError e) {
			assertSame(error, e);
		}
		// A throwable that is neither an Exception nor an Error comes wrapped, as the cause.
		Throwable plain = new Throwable("plain");
		try {
			ProgressDialog.execute(null, "m", "t", false, -1L, failing(plain));
			fail();
		} catch (Exception e) {
			// Exception is caught because only the cause is checked, not the wrapper's type.
			assertSame(plain, e.getCause());
		}
	}
}
