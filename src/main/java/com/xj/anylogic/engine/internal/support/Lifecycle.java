package com.xj.anylogic.engine.internal.support;

/**
 * Start, stop, reset and a running-state query for a component.
 */
public interface Lifecycle {

	public void start();

	public void stop();

	public boolean isRunning();

	public void reset();

	/**
	 * Brings the component up to date with its subject; called after every refresh of the view.
	 */
	public void update();

}
