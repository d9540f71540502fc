package com.xj.anylogic.engine;

/**
 * A test model: a timer fires every model time unit from time 1 and restarts itself from inside its
 * own execute; it throws at tick {@link #failAt} if that is not -1.
 */
public class Ticker extends ActiveObject {

	private static final long serialVersionUID = 1L;

	/** Tick at which the model throws, or -1. */
	public int failAt = -1;
	/** Whether {@link #create()} throws. */
	public boolean failOnCreate;
	/** Number of ticks so far. */
	public volatile int ticks;
	/** Whether onDestroy ran. */
	public volatile boolean destroyed;

	final EventTimeout tick = new EventTimeout(this) {
		private static final long serialVersionUID = 1L;

		@Override
		protected void execute() {
			super.execute();
			ticks++;
			if (ticks == failAt) {
				throw new IllegalStateException("tick " + ticks + " failed");
			}
			restart(1);
		}
	};

	public Ticker(final Engine engine) {
		super(engine, null, null);
	}

	@Override
	public void create() {
		if (failOnCreate) {
			throw new IllegalStateException("create failed");
		}
	}

	@Override
	public void onStartup() {
		tick.restart(1);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
