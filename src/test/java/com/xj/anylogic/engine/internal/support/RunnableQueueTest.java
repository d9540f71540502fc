/*
 * Tests RunnableQueue, a named queue with a thread priority and a daemon flag. It runs submitted
 * Runnables on its own thread in submission order. flush(true) returns only after queued tasks
 * have run, and a task that throws does not stop the tasks after it. After shutdown(true), a
 * submitted task waits until a flush runs it.
 */
package com.xj.anylogic.engine.internal.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.junit.Test;

public class RunnableQueueTest {

	@Test
	public void tasksRunInSubmissionOrderAndFlushWaitsForThem() {
		// The arguments are name, thread priority and daemon flag.
		RunnableQueue queue = new RunnableQueue("test", Thread.NORM_PRIORITY, true);
		// Synchronized because the tasks add from the queue's thread while the test thread reads.
		List<Integer> done = Collections.synchronizedList(new ArrayList<Integer>());
		for (int i = 0; i < 50; i++) {
			final int n = i;
			queue.submit(() -> done.add(n));
		}
		// All 50 tasks have run once flush returns, so the size check needs no waiting.
		queue.flush(true);
		assertEquals(50, done.size());
		for (int i = 0; i < 50; i++) {
			// The list order must match submission order exactly.
			assertEquals(i, (int) done.get(i));
		}
	}

	@Test
	public void aThrowingTaskDoesNotStopTheQueue() {
		RunnableQueue queue = new RunnableQueue("test", Thread.NORM_PRIORITY, true);
		List<String> done = Collections.synchronizedList(new ArrayList<String>());
		// This exception is thrown on the queue's thread, never on the test thread.
		queue.submit(() -> {
			throw new IllegalStateException("expected by the test");
		});
		queue.submit(() -> done.add("after"));
		queue.flush(true);
		assertEquals(Collections.singletonList("after"), done);
	}

	@Test
	public void flushRunsTheTasksLeftByShutdown() {
		RunnableQueue queue = new RunnableQueue("test", Thread.NORM_PRIORITY, true);
		queue.shutdown(true);
		List<String> done = Collections.synchronizedList(new ArrayList<String>());
		queue.submit(() -> done.add("queued"));
		// After shutdown, submitting alone does not run the task.
		assertEquals(0, done.size());
		queue.flush(true);
		assertEquals(Collections.singletonList("queued"), done);
	}

	@Test
	public void aNonDaemonQueueRunsItsTasksOnANonDaemonThread() {
		RunnableQueue queue = new RunnableQueue("test", Thread.NORM_PRIORITY, false);
		List<Boolean> daemon = Collections.synchronizedList(new ArrayList<Boolean>());
		// Records the daemon status of the thread that actually runs the task.
		queue.submit(() -> daemon.add(Thread.currentThread().isDaemon()));
		queue.flush(true);
		assertFalse(daemon.get(0));
		queue.shutdown(true);
	}

}
