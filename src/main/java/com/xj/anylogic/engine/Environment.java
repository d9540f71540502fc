package com.xj.anylogic.engine;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Space shared by a set of agents. Agents join it through {@link Agent#setEnvironment(Environment)}
 * and leave it when they are destroyed.
 *
 * @see Agent
 */
public abstract class Environment<T extends Agent> implements Serializable {

	private static final long serialVersionUID = 4513061822349178113L;

	/**
	 * Gives the random choices of {@link #getRandomAgent()}; the environment lives inside it.
	 */
	private final ActiveObject owner;

	private final AgentCollection<T> agents = new AgentCollection<T>();

	/**
	 * @param owner the object the environment belongs to; its random generator picks random agents
	 */
	protected Environment(ActiveObject owner) {
		this.owner = owner;
	}

	// Called by Agent.setEnvironment after the type check; a second call for the same agent adds nothing.
	@SuppressWarnings("unchecked")
	void registerAgent(Agent agent) {
		if(!agents.list.contains(agent)) {
			agents.list.add((T) agent);
		}
	}

	// Called by Agent.onDestroy, and by Agent.setEnvironment when the agent leaves for another environment
	void unregisterAgent(Agent agent) {
		agents.list.remove(agent);
	}

	/**
	 * @return the agents of the environment, in the order they joined it
	 */
	public AgentCollection<T> getAgentCollection() {
		return agents;
	}

	/**
	 * @return an agent of the environment chosen uniformly at random, or null if it has none
	 */
	public T getRandomAgent() {
		int n = agents.list.size();
		if(n == 0) {
			return null;
		}
		return agents.list.get(owner.uniform_discr(0, n - 1));
	}

	// Agent.environment is transient: the agents get their environment back here.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for(T agent : agents.list) {
			agent.attachEnvironment(this);
		}
	}

	/**
	 * Read-only view of the agents of an environment.
	 */
	public static class AgentCollection<E> extends AbstractCollection<E> implements Serializable {

		private static final long serialVersionUID = -7419533620175036474L;

		final ArrayList<E> list = new ArrayList<E>();

		@Override
		public Iterator<E> iterator() {
			return Collections.unmodifiableList(list).iterator();
		}

		@Override
		public int size() {
			return list.size();
		}
	}
}
