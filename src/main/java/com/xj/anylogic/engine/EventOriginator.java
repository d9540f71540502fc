package com.xj.anylogic.engine;

import java.io.Serializable;
import java.util.Date;

/**
 * Base class of everything the {@link Engine} executes at a model time: an originator is scheduled
 * in the engine's event queue and its {@link #execute()} is called when the model clock reaches its
 * time. Originators scheduled for the same time execute in the order they were scheduled.
 */
public abstract class EventOriginator implements Serializable {

	private static final long serialVersionUID = -6032447325526127040L;

	/**
	 * The active object this originator belongs to; {@code null} for engine-owned events.
	 */
	ActiveObject owner;

	/**
	 * The queue node while this originator is scheduled, {@code null} otherwise.
	 */
	EventNode node;

	/**
	 * Creates an unscheduled originator owned by the given object.
	 *
	 * @param owner the owner, may be {@code null} for events owned by the engine itself
	 */
	EventOriginator(final ActiveObject owner) {
		this.owner = owner;
	}

	/**
	 * Returns the engine whose queue holds this originator: the engine of its owner.
	 */
	Engine getOwnerEngine() {
		return owner.getEngine();
	}

	/**
	 * Returns the active object this originator belongs to, or {@code null}.
	 */
	ActiveObject ownerObject() {
		return owner;
	}

	/**
	 * Called by the engine when the model clock reaches the time of this originator. The engine has
	 * already removed it from the queue, so it may schedule itself again here. Subclasses call
	 * {@code super.execute()} first and put their action after it.
	 */
	void execute() {
		// nothing to do here: the queue bookkeeping is done by the engine before the call
	}

	/**
	 * Returns the name of this event.
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Returns the name of this event preceded by the class name of its owner.
	 */
	public String getFullName() {
		return owner == null ? getName() : owner.getClass().getSimpleName() + "." + getName();
	}

	/**
	 * Schedules this originator at the given model time, after the originators already scheduled at
	 * that time. A pending firing is cancelled first.
	 *
	 * @param when the model time; a time before the current time is an error
	 */
	protected void scheduleAt(final double when) {
		getOwnerEngine().schedule(this, when);
	}

	/**
	 * Schedules this originator at the given model date.
	 */
	protected void scheduleAt(final Date date) {
		scheduleAt(getOwnerEngine().dateToTime(date));
	}

	/**
	 * Removes this originator from the event queue; does nothing if it is not scheduled.
	 */
	void cancel() {
		if (node != null) {
			getOwnerEngine().unschedule(this);
		}
	}

	/**
	 * Returns {@code true} while this originator waits in the event queue.
	 */
	final boolean isScheduled() {
		return node != null;
	}

	/**
	 * Returns the model time this originator is scheduled at, or {@code NaN} if it is not scheduled.
	 */
	final double getScheduledTime() {
		final EventNode n = node;
		return n == null ? Double.NaN : n.time;
	}

	@Override
	public String toString() {
		return getFullName();
	}

}
