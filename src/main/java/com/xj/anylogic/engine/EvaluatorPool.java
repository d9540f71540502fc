/*
 * Runs events on a fixed set of low-priority daemon worker threads, sized by the processor count,
 * each owning an engine created by the owner experiment. enqueue stamps each event with a sequence
 * number and appends it to a shared FIFO guarded by the queue monitor. An idle worker takes the
 * first event and runs its prologue, process and epilogue steps until repeat() returns false, then
 * completes it, either at once or in enqueue order through a sorted holding set. The evaluators
 * array doubles as the monitor for the busy flags that waitUntilIdle checks. Workers idle for 20
 * seconds exit and are replaced on the next enqueue.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.EngineThread;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Internal queue of evaluations of {@link ReplicatedExperiment}.
 */
final class EvaluatorPool {

    /**
     * Entries are replaced in place when a worker times out; the array itself is also the lock and
     * wait monitor for every busy flag.
     */
    final EvaluatorThread[] evaluators;
    private final LinkedList<Event> queue = new LinkedList<Event>();
    private final boolean completeInOrder;
    /**
     * Sorted by Event.compareTo, so the first element is always the finished event with the lowest
     * sequence number; null unless completion is in order.
     */
    private final SortedSet<Event> completedQueue;

    private final ReplicatedExperiment<?> owner;

    /**
     * Assigned under the queue lock, so numbers are dense from 0 with no gaps, which in-order
     * completion relies on.
     */
    private int nextSequence = 0;
    /**
     * The next sequence number whose onComplete is due; guarded by completedQueue.
     */
    private int nextCompleted = 0;

    /**
     * Creates a new pool and its evaluator threads.
     */
    EvaluatorPool(final ReplicatedExperiment<?> owner, final boolean completeInOrder) {
        this.owner = owner;
        this.completeInOrder = completeInOrder;
        this.completedQueue = completeInOrder ? new TreeSet<Event>() : null;

        // Threads are only created here; startAll must be called to start them.
        evaluators = new EvaluatorThread[EngineSupport.getProcessorCount()];
        for (int i = 0; i < evaluators.length; i++) {
            evaluators[i] = new EvaluatorThread(i);
        }
    }

    final void enqueue(final Event event) {
        synchronized (queue) {
            for (int i = 0; i < evaluators.length; i++) {
                if (evaluators[i].timedOut) {
                    // The replacement keeps the old index and engine, so that engine's step and
                    // run counts carry over, and it is started at once.
                    evaluators[i] = new EvaluatorThread(evaluators[i]);
                    evaluators[i].start();
                }
            }

            event.sequence = nextSequence++;
            queue.add(event);
            // Wakes idle workers and also callers blocked in waitUntilQueueEmpty, which wait on
            // the same monitor.
            queue.notifyAll();
        }
    }

    final class EvaluatorThread extends EngineThread {
    	
    	/**
    	 * Time after which an idle evaluator thread ends.
    	 */
    	private static final long IDLE_TIMEOUT_MILLIS = 20 * 1000;
    	
    	private final int index;

        private final Engine engine;

        boolean busy = false;
        /**
         * Volatile because getCurrentEvent is read from other threads.
         */
        private volatile Event currentEvent;
        /**
         * Written and read only under the queue lock, in run and in enqueue.
         */
        private boolean timedOut = false;

        /**
         * Creates an Evaluator thread enumerated with the given index.
         * 
         * @param index the number of the evaluator in the pool
         */
        EvaluatorThread(final int index) {
            this(index, owner.createEngine());
        }

        EvaluatorThread(final EvaluatorThread oldEvaluator) {
            this(oldEvaluator.index, oldEvaluator.engine);
        }

        private EvaluatorThread(final int index, final Engine engine) {
            super();

            this.index = index;
            this.engine = engine;

            setName(Messages.evaluatorThreadName + " " + index);
            setDaemon(true);
            setPriority(MIN_PRIORITY);
        }

        @Override
        public final void run() {
            try {
	            forever: for (;;) {
	
	                Event event;
	                synchronized (queue) {
	                    // Any wake-up, including a notifyAll after another worker took the event,
	                    // rechecks the elapsed time. For example, a thread woken at 15 s with the
	                    // queue empty waits up to another 20 s and then exits at 35 s, so idling
	                    // can last longer than the timeout.
	                    long start = System.currentTimeMillis();
	                    while (queue.isEmpty()) {
	                        if (System.currentTimeMillis() - start >= IDLE_TIMEOUT_MILLIS) {
	                            timedOut = true;
	                            break forever;
	                        }
	                        queue.wait(IDLE_TIMEOUT_MILLIS);
	                    }
	                    synchronized (evaluators) {
	                        // Set before the event leaves the queue, still under the queue lock,
	                        // so a waiter that sees the queue empty always also sees this worker
	                        // busy. The lock order here is queue, then evaluators.
	                        busy = true;
	                    }
	                    currentEvent = event = queue.removeFirst();
	                    queue.notifyAll();
	                }
	    
	                // Event code uses this worker's engine; it is cleared in finally even on
	                // error.
	                event.engine = engine;

	                try {
	                	do {
	                        if (event.hasPrologue) {
	    	                    // Lock order is write mutex, then read mutex, on every prologue
	    	                    // and epilogue.
	    	                    synchronized (owner.getMutexWrite_xjal()) {
	    	                        synchronized (owner.getMutexRead_xjal()) {
	    	                            event.onStart();
	    	                        }
	    	                    }
	                        }
	                		event.process();
	                        if (event.hasEpilogue) {
	    	                    synchronized (owner.getMutexWrite_xjal()) {
	    	                        synchronized (owner.getMutexRead_xjal()) {
	    	                            event.onFinish();
	    	                        }
	    	                    }
	                        }
	                	} while (event.repeat());
	
	                } catch (Throwable t) {
	                    // An error of the event is reported and the event is completed as usual,
	                    // so this evaluator stays in the pool and its busy flag is cleared.
	                    EngineSupport.handleError(t);
	                    // A throw leaves the repeat loop, but the event still goes on to
	                    // completion below.
	                    engine.reportError(t, null);
	                } finally {
	                    event.engine = null;
	                }
	
	                currentEvent = null;
                    if (completeInOrder) {
                        // Example: events 0, 1 and 2 with 2 finishing first leaves {2} waiting;
                        // then 0 completes alone, and finishing 1 flushes 1 and 2, leaving
                        // nextCompleted at 3. onComplete runs on whichever worker fills the gap,
                        // under this lock.
                        synchronized (completedQueue) {
                            completedQueue.add(event);
                            for (final Iterator<Event> iter = completedQueue.iterator(); iter.hasNext(); ) {
                                Event complete = iter.next();
                                if (complete.sequence == nextCompleted) {
                                    complete.onComplete();
                                    iter.remove();
                                    nextCompleted++;
                                } else if (complete.sequence < nextCompleted) {
                                    // A sequence below nextCompleted would be a number already
                                    // completed.
                                    throw new IllegalStateException();
                                } else {
                                    break;
                                }
                            }
                        }
                    } else {
                        event.onComplete();
                    }
                    synchronized (evaluators) {
                        // Cleared only after onComplete, so waitUntilIdle returns after completion
                        // callbacks have run.
                        busy = false;
                        evaluators.notifyAll();
                    }
	            }
        	} catch (InterruptedException e) {
        		// An interrupted worker ends without setting timedOut, so enqueue does not replace
        		// it.
        		e.printStackTrace();
	        }
        }

        /**
         * Returns the event currently processed by this Evaluator, or {@code null}.
         */
        final Event getCurrentEvent() {
            return currentEvent;
        }

        /**
         * Returns an Engine served by this Evaluator.
         * 
         * @return A valid engine.
         */
        @Override
		public final Engine getEngine() {
            return engine;
        }

    }

    /**
     * Returns the live array, not a copy.
     */
    public final EvaluatorThread[] getEvaluators() {
        return evaluators;
    }

    /**
     * Starts all NEW evaluators.
     */
    public final void startAll() {
        for (final EvaluatorThread evaluator : evaluators) {
            // Threads already started or terminated are skipped.
            if (evaluator.getState() == Thread.State.NEW) {
                evaluator.start();
            }
        }
    }

    /**
     * Waits until {@link #queue} becomes empty.
     */
    public final void waitUntilQueueEmpty() {
    	try {
	    	for (;;) {
	    		synchronized (queue) {
					if (queue.isEmpty()) {
						return;
					}
					queue.wait();
				}
	    	}
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns even though the queue may not be empty.
			Thread.currentThread().interrupt();
		}
    }

    /**
     * Waits until {@link #queue} becomes empty and all busy evaluators become idle.
     */
    public final void waitUntilIdle() {
        // The queue is drained first; the busy flags then cover events already taken from it.
        waitUntilQueueEmpty();

    	try {
	    	for (;;) {
	    		synchronized (evaluators) {
		    		if (!anyEvaluatorBusy()) return;
		            evaluators.wait();
	    		}
	    	}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
    }

    private boolean anyEvaluatorBusy() {
    	synchronized (evaluators) {
			for (final EvaluatorThread evaluator : evaluators) {
				if (evaluator.busy) return true;
			}
			return false;
		}
    }
    
    /**
     * Returns {@code true}, if all evaluator threads are idle.
     */
    public final boolean allIdle() {
        // Reads the busy flags without the evaluators lock, unlike anyEvaluatorBusy.
        for (final EvaluatorThread evaluator : evaluators) {
            if (evaluator.busy) return false;
        }
        return true;
    }

}
