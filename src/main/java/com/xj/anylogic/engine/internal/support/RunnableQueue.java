/*
 * Runs submitted Runnables one at a time, in submission order, on a single worker thread started
 * on demand. The tasks list is the monitor that guards the queue, the worker and the pause state;
 * the worker takes tasks under it but runs them outside it. A paused queue keeps accepting tasks
 * without running them. The worker quits when paused, or after ten idle seconds with the public
 * constructor, and the next submit, resume or flush starts a new one.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.LinkedList;

@SuppressWarnings("javadoc")
public final class RunnableQueue {
	
	// == Fields == //
	
	// What the worker does when the queue runs empty: exit at once, wait indefinitely, or exit after a 10 s timeout.
	private static final int IDLE_EXIT = 0;
	private static final int IDLE_WAIT = 1;
	private static final int IDLE_TIMEOUT = 2;
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private final String threadName;
	private final boolean daemon;
	private final int    priority;
	private final int idleMode;
	/**
	 * Non-null while a worker is running; the worker clears it under the lock as it exits, which
	 * is how startWorker chooses between creating a thread and notifying.
	 */
	private Thread worker = null;
	private volatile boolean paused = false;
	
	// == Construction == //
	
	public RunnableQueue(String threadName, int priority, boolean daemon) {
		this(threadName, priority, daemon, IDLE_TIMEOUT);
	}
	
	private RunnableQueue(String threadName, int priority, boolean daemon, int idleMode) {
		this.threadName = threadName;
		this.priority   = priority;
		this.daemon     = daemon;
		this.idleMode = idleMode;
	}

	// == Methods == //
	
	public final void submit(Runnable action) {
		// Tasks added while paused stay queued until resume or flush.
		synchronized(this.tasks) {
			this.tasks.add(action);
			if(this.paused)
				return;
			this.startWorker();
		}
	}
	
	private void startWorker() {
		synchronized(this.tasks) {
			if(this.worker == null) {
				this.worker = new WorkerThread();
				this.worker.setDaemon(this.daemon);
				this.worker.setPriority(this.priority);
				this.worker.start();
			} else
				this.tasks.notify();
		}
	}
	
	public final void shutdown(boolean sync) {
		// The unlocked read of the volatile flag is only a shortcut; it is checked again under the
		// lock.
		if(this.paused)
			return;
		synchronized(this.tasks) {
			if(this.paused)
				return;
			this.paused = true;
			// The worker finishes any running task, sees paused and exits, clearing worker and
			// notifying. With sync, the caller waits for that, and an interrupt ends the wait
			// early.
			this.tasks.notify();
			if(sync)
				try {
					while(this.worker != null)
						this.tasks.wait();
				} catch(InterruptedException ex) {
				}
		}
	}
	
	public final void resume() {
		if(!this.paused)
			return;
		synchronized(this.tasks) {
			if(!this.paused)
				return;
			this.paused = false;
			if(!this.tasks.isEmpty())
				this.startWorker();
		}
	}
	
	/**
	 * Runs the tasks still queued, also on a paused queue, which is resumed. With sync, returns only
	 * after they ran (called from a task of this queue, it cannot wait for them and returns at once).
	 */
	public final void flush(boolean sync) {
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		final boolean onWorker;
		synchronized(this.tasks) {
			this.paused = false;
			// The latch task goes last, so it counts down only after everything queued before it
			// has run.
			this.tasks.add(done::countDown);
			this.startWorker();
			// If the caller is the worker itself, waiting would block the only thread able to run
			// the latch task.
			onWorker = Thread.currentThread() == this.worker;
		}
		if(sync && !onWorker)
			try {
				done.await();
			} catch(InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
	}
	
	// == Inner Types == //
	
	private final class WorkerThread extends Thread {
		
		private WorkerThread() {
			super(threadName);
			this.setPriority(priority);
			this.setDaemon(daemon);
		}
		
		// == Thread == //
		
		@Override
		public final void run() {
			Runnable action;
			while(true) {
				synchronized(tasks) {
					for(;;)
						if(tasks.isEmpty() && !paused)
							switch (idleMode) {
							case IDLE_EXIT:
								worker = null;
								tasks.notify();
								return;
							case IDLE_WAIT:
								try {
									tasks.wait();
								} catch (InterruptedException ex) {
								}
								continue;
							case IDLE_TIMEOUT:
								try {
									// Returns on notify, timeout or a spurious wakeup. If nothing
									// has arrived, the worker exits, and the null worker makes the
									// next submit start a fresh thread.
									tasks.wait(10000);
									if (tasks.isEmpty()) {
										worker = null;
										tasks.notify();
										return;
									}
								} catch (InterruptedException ex) {
								}
								continue;
								default:
									throw new IllegalStateException();
							}
						 else
							break;
					// On reaching here with paused set, queued tasks are left in place for a later
					// resume or flush.
					if(paused) {
						worker = null;
						tasks.notify();
						return;
					}
					action = tasks.removeFirst();
				}
				try {
					// A throwing task is logged and printed, and the worker goes on with the next
					// one.
					action.run();
				} catch(Throwable t) {
					EngineSupport.logError(t);					
					System.err.println(String.format(Messages.uncaughtFormat, threadName));
					t.printStackTrace();
				}
			}
		}
		
	}
	
}
