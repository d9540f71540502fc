package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

/**
 * A timer owned by an active object. It is created idle, {@link #restart(double)} schedules it,
 * {@link #reset()} cancels it. It may be restarted from inside its own {@link #execute()}.
 * The owner is not serialized: it is set again through {@link #restoreOwner(Object)}.
 */
public class EventTimeout extends EventOriginator implements OwnerRestorable {

	private static final long serialVersionUID = -1734962318734511096L;

	/**
	 * The owner, kept out of the stream; {@link EventOriginator#owner} refers to the same object.
	 */
	private transient ActiveObject activeObject;

	/**
	 * Creates an idle timer owned by the given object.
	 */
	public EventTimeout(final ActiveObject owner) {
		super(owner);
		this.activeObject = owner;
		this.owner = null;
	}

	@Override
	final Engine getOwnerEngine() {
		return activeObject.getEngine();
	}

	@Override
	final ActiveObject ownerObject() {
		return activeObject;
	}

	/**
	 * Returns the active object that owns this timer.
	 */
	public ActiveObject getActiveObject() {
		return activeObject;
	}

	/**
	 * Sets the owner again after deserialization.
	 *
	 * @param owner the owning {@link ActiveObject}
	 */
	@Override
	public void restoreOwner(final Object owner) {
		this.activeObject = (ActiveObject) owner;
	}

	/**
	 * Returns {@code true} from {@link #restart(double)} until the timer fires or is reset.
	 */
	public boolean isActive() {
		return isScheduled();
	}

	/**
	 * Returns the model time left until the timer fires, measured against the engine's running
	 * clock, or 0 if it is not active.
	 */
	public double getRest() {
		final double t = getScheduledTime();
		if (Double.isNaN(t)) {
			return 0;
		}
		final double rest = t - getOwnerEngine().time();
		return rest > 0 ? rest : 0;
	}

	/**
	 * Schedules the timer to fire {@code timeout} model time units from now, replacing a pending
	 * firing. Allowed from inside {@link #execute()}.
	 *
	 * @param timeout the delay, not negative
	 */
	public void restart(final double timeout) {
		final Engine engine = getOwnerEngine();
		if (!(timeout >= 0)) {
			throw engine.error(String.format(Messages.negativeTimeoutFormat, timeout));
		}
		engine.schedule(this, engine.time() + timeout);
	}

	/**
	 * Cancels the timer; it becomes inactive.
	 */
	public void reset() {
		cancel();
	}

	/**
	 * Cancels the timer when its owner is destroyed.
	 */
	public void onDestroy() {
		if (activeObject != null) {
			cancel();
		}
	}

	/**
	 * Called when the timer fires; the timer is already inactive when a subclass body after
	 * {@code super.execute()} runs.
	 */
	@Override
	protected void execute() {
		super.execute();
	}

	@Override
	public String getFullName() {
		return activeObject == null ? getName() : activeObject.getClass().getSimpleName() + "." + getName();
	}

}
