package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Date;

/**
 * The event which represents a user's request to pause the engine at a given model time.
 */
final class UserRequestEvent extends EventOriginator {

	private static final long serialVersionUID = 5351176749872092601L;

	/**
	 * The parent engine.
	 */
	private final Engine engine;

	UserRequestEvent(final Engine engine) {
		super(null);
		this.engine = engine;
	}

	@Override
	final Engine getOwnerEngine() {
		return engine;
	}

	@Override
	final void execute() {
		super.execute();

		// The field is cleared only if it still refers to this event, so a newer request scheduled
		// in the meantime is kept.
		if (engine.userRequest == this) {
			engine.userRequest = null;
		}

		engine.prepareToPause();

		engine.pause();
	}

	@Override
	public final String getName() {
		return String.format("User's %s request", Messages.pauseCommandName);
	}

	@Override
	public final String getFullName() {
		return getName();
	}

	/**
	 * Schedules this event at the given model time, replacing a previously scheduled request.
	 * 
	 * @param when the model time of the event; earlier times are moved to the current time.
	 */
	@Override
	protected final void scheduleAt(double when) {
		// Never schedule before the current model time
		if (!(when >= engine.time())) {
			when = engine.time();
		}

		// An engine keeps at most one pending user request; the earlier one is cancelled.
		if (engine.userRequest != null) {
			engine.userRequest.cancel();
		}
		engine.userRequest = this;

		super.scheduleAt(when);
	}

	/**
	 * Requests the pause at the given model time ("run until").
	 *
	 * @param when the model time to pause at; an earlier time pauses at once
	 */
	final void pauseAt(final double when) {
		scheduleAt(when);
	}

	/**
	 * Requests the pause after the given span of model time from now ("run for").
	 *
	 * @param span the model time to run before pausing
	 */
	final void pauseAfter(final double span) {
		scheduleAt(engine.time() + span);
	}

	/**
	 * Schedules this event at the given model date.
	 * 
	 * @param date the model date of the event.
	 */
	@Override
	protected final void scheduleAt(final Date date) {
		// The date is converted to model time and then clamped like any other time.
		scheduleAt(engine.dateToTime(date));
	}

}
