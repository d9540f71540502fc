package com.xj.anylogic.engine;

/**
 * Continuous 2D space of {@link AgentContinuous2D} agents.
 */
public class EnvironmentContinuous2D extends EnvironmentContinuous<AgentContinuous2D> {

	private static final long serialVersionUID = 2951827306158862931L;

	/**
	 * @param owner the object the environment belongs to
	 */
	public EnvironmentContinuous2D(ActiveObject owner) {
		super(owner);
	}
}
