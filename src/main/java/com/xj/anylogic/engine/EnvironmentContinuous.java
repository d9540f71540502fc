package com.xj.anylogic.engine;

/**
 * Environment of agents with continuous coordinates.
 *
 * @see AgentContinuous
 */
public abstract class EnvironmentContinuous<T extends AgentContinuous> extends Environment<T> {

	private static final long serialVersionUID = -1583400591375264770L;

	protected EnvironmentContinuous(ActiveObject owner) {
		super(owner);
	}
}
