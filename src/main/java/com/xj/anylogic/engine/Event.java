package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A unit of work executed by the evaluator threads of an {@link EvaluatorPool}.
 */
abstract class Event implements Serializable, Comparable {

	private static final long serialVersionUID = 3471884133844121179L;

	/**
	 * The {@link Engine} that processes this event. May differ from {@link Experiment#getEngine()}.
	 */
	Engine engine;

	/**
	 * Order in which events were enqueued. Larger numbers indicate later events.
	 */
	int sequence;

	/**
	 * If {@code true}, then {@link #onStart()} is executed under the experiment's locks right before
	 * {@link #process()}; {@code hasEpilogue} does the same for {@link #onFinish()} right after it.
	 */
	final boolean hasPrologue;
	final boolean hasEpilogue;

	public Event(boolean hasPrologue, boolean hasEpilogue) {
	    super();
	    this.hasPrologue = hasPrologue;
	    this.hasEpilogue = hasEpilogue;
    }

	/**
	 * Prepares this event to be executed.
	 * Method {@link #process()} won't be called until this method returns.
	 */
    void onStart() { }

	/**
	 * The method is invoked to execute the event's action.
	 */
	abstract void process();

	/**
	 * The method is called after each execution of {@link #process()}.
	 */
	void onFinish() { }

	/**
	 * Criterion of repeating: {@code true} if {@link #process()} must be executed again.
	 */
	boolean repeat() { return false; }

	/**
	 * The method is called when this event is fully completed, after its last {@link #repeat() repeat}.
	 */
    void onComplete() { }

	/**
	 * Orders events by their {@link #sequence} numbers.
	 */
	@Override
	public int compareTo(Object aThat) {
		final Event that = (Event) aThat;

		// Equal sequences compare as 0, so a sorted set keeps only one of two events with the same
		// number. A non-Event argument throws ClassCastException.
		return sequence < that.sequence ? -1 
				: sequence > that.sequence ? 1 : 0;
	}

}
