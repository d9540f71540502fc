package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

/**
 * An event that schedules itself when it is created and fires once: the creator does not keep it.
 * Subclasses put their action in {@link #execute()} after {@code super.execute()}.
 */
public abstract class DynamicEvent extends EventOriginator {

	private static final long serialVersionUID = 2945637460316051294L;

	/**
	 * Creates the event and schedules it at the current model time plus {@code timeout}, after the
	 * events already scheduled for that time. It never executes inside the constructor.
	 *
	 * @param owner the active object the event belongs to
	 * @param timeout the delay in model time units, not negative
	 */
	protected DynamicEvent(final ActiveObject owner, final double timeout) {
		super(owner);
		final Engine engine = getOwnerEngine();
		if (!(timeout >= 0)) {
			throw engine.error(String.format(Messages.negativeTimeoutFormat, timeout));
		}
		engine.schedule(this, engine.time() + timeout);
	}

	/**
	 * Called when the event fires; the event is then out of the queue for good.
	 */
	@Override
	protected void execute() {
		super.execute();
	}

}
