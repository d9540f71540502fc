package com.xj.anylogic.engine;

/**
 * Continuous 3D space of {@link AgentContinuous3D} agents.
 */
public class EnvironmentContinuous3D extends EnvironmentContinuous<AgentContinuous3D> {

	private static final long serialVersionUID = -6150943862771209473L;

	/**
	 * @param owner the object the environment belongs to
	 */
	public EnvironmentContinuous3D(ActiveObject owner) {
		super(owner);
	}
}
