package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * @see Environment
 * @see EnvironmentContinuous
 * @see ActiveObject
 * @see Engine
 */
public abstract class Agent extends ActiveObject {

	private static final long serialVersionUID = 1992634843540845409L;
	
	public static final int NORTH = 0;
	public static final int SOUTH = 1;
	public static final int EAST = 2;
	public static final int WEST = 3;
	public static final int NORTHEAST = 4;
	public static final int NORTHWEST = 5;
	public static final int SOUTHEAST = 6;
	public static final int SOUTHWEST = 7;
	
	// kind of a message addressed to a single agent
	private static final int defaultDelivery = 0;
	
	// delivery modes, see deliver(Object, int)
	public static final int ALL = 1;
	public static final int ALL_CONNECTED = 2;
	public static final int ALL_NEIGHBORS = 3;
	public static final int RANDOM = 4;
	public static final int RANDOM_CONNECTED = 5;
	public static final int RANDOM_NEIGHBOR = 6;
	
	transient Environment environment;
	transient LinkedList connections;
	
	public Agent(Engine engine, ActiveObject parent, ActiveObjectCollection<?> parentCollection) {
		super(engine, parent, parentCollection);
	}

	/**
	 * Only stores the reference: no type check and no registration with the environment, unlike
	 * setEnvironment.
	 */
	final void attachEnvironment(Environment<?> environment) {
		this.environment = environment;
	}

	@SuppressWarnings("unchecked")
	public void setEnvironment(Environment<?> environment) {
		// The type check runs before the field changes and before the agent is registered with the
		// environment.
		checkEnvironment(environment);
		if (this.environment != null && this.environment != environment)
			this.environment.unregisterAgent(this);
		this.environment = environment;
		if (environment != null)
			environment.registerAgent(this);
	}
	
	public Environment<?> getEnvironment() {
		return environment;
	}

	public void onDestroy() {
		// Connections are dropped on both sides before unregistering, so no other agent keeps a
		// link to a destroyed one.
		disconnectFromAll();
		if(environment != null) {
			environment.unregisterAgent(this); 
		}
		super.onDestroy();
	}
	
	/**
	 * @see #onStep()
	 */
	public void onBeforeStep() {}
	
	/**
	 * @see #onBeforeStep()
	 */
	public void onStep() {}
	
	/**
	 * @return the connected agents, or null if there were never any
	 */
	public LinkedList<? extends Agent> getConnections() {
		return connections;
	}
	
	/**
	 * @see #getConnections()
	 */
	public void restoreConnections_xjal(LinkedList<?> connections) {
		this.connections = connections;
	}
	
	/**
	 * @see #getConnections()
	 */
	public int getConnectionsNumber() {
		if(connections == null) {
			return 0;
		}
		return connections.size();
	}
	
	/**
	 * @see #getConnections()
	 */
	public Agent getConnectedAgent(int i) {
		// Expects 0 <= i < getConnectionsNumber(); if no connection was ever made the list is
		// null.
		return (Agent) connections.get(i);
	}

	// connects both agents to each other
	final void connect(Agent agent) {
		if(agent == this) {
			error(Messages.CONNECT_TO_SELF);
		}
		// A duplicate connect is ignored. Only this side's list is checked, since connect and the
		// disconnect methods change both lists together.
		if(connections != null && connections.contains(agent)) {
			return;
		}
		if(connections == null) {
			connections = new LinkedList();
		}
		if(agent.connections == null) {
			agent.connections = new LinkedList();
		}
		connections.add(agent);
		agent.connections.add(this);
	}
	
	public boolean isConnectedTo(Agent agent) {
		if(connections == null) {
			return false;
		}
		return connections.contains(agent);
	}
	
	public boolean disconnectFrom(Agent agent) {
		if(connections == null) {
			return false;
		}
		if(!connections.remove(agent)) {
			return false; 
		}
		// The reverse link goes too, so the relation stays mutual.
		agent.connections.remove(this);
		return true;
	}
	
	public void disconnectFromAll() {
		if(connections == null) {
			return;
		}
		Iterator itAgents = connections.iterator();
		while(itAgents.hasNext()) {
			Agent other = (Agent) itAgents.next();
			// Only the other side's list changes here; the own list is cleared after the loop, so
			// it is not modified while being iterated.
			other.connections.remove(this);
		}
		connections.clear();
	}

	// schedules delivery of the data to the given agent
	final void deliverTo(Object data, Agent recipient) {
		if(recipient == null) {
			error(Messages.NULL_RECIPIENT);
		}
		// Kind 0 is no delivery mode (modes start at 1), so MessageEvent.execute can tell a direct
		// message from a mode-based one.
		new MessageEvent(defaultDelivery, data, recipient);
	}
	
	/**
	 * Schedules delivery of the data with the given mode.
	 * @see #deliver(Object, int)
	 */
	public void send(Object data, int method) {
		// The target stays null; when the event fires, the sender runs deliver with this mode.
		new MessageEvent(method, data, null);
	}
	
	final void receiveFrom(Object data, Agent sender) {
		handleReceive(data, sender);
	}
	
	/**
	 * Carries one message until the event fires; source is always the agent that created it.
	 */
	private final class MessageEvent extends DynamicEvent {
		
		private static final long serialVersionUID = 5689540646762116888L;
		private int kind;
		private Object payload;
		private Agent source = Agent.this;
		private Agent target;
		
		MessageEvent(int kind, Object payload, Agent target) {
			super(Agent.this, 0);
			this.kind = kind;
			this.payload = payload;
			this.target = target;
		}
		
		public final void execute() {
			super.execute();
			if(kind == defaultDelivery) {
				target.handleReceive(payload, source);
			}
			else {
				source.deliver(payload, kind);
			}
		}
	}
	
	/**
	 * Delivers the data immediately with the given mode.
	 * @see #receive(Object)
	 */
	@SuppressWarnings("unchecked")
	public void deliver(Object data, int method) {
		switch(method) {
		case ALL: {
			requireEnvironment();
			Environment.AgentCollection<Agent> agents = (Environment.AgentCollection<Agent>) environment.getAgentCollection();
			// Every agent in the environment collection receives the data, the sender too if it is
			// in the collection.
			for(Iterator it = agents.iterator(); it.hasNext(); ) {
				Agent agent = (Agent) it.next();
				agent.handleReceive(data, this);
			}
			break;
		}
		case ALL_CONNECTED: {
			// An agent that never connected sends nothing and reports no error.
			if(connections == null) {
				return;
			}
			 Iterator agentIt = connections.iterator();
			for(;agentIt.hasNext();) {
				Agent agent = (Agent) agentIt.next();
				agent.handleReceive(data, this);
			}
			break;
		}
		case RANDOM: {
			requireEnvironment();
			Agent agent = environment.getRandomAgent();
			agent.handleReceive(data, this);
			break;
		}
		case RANDOM_CONNECTED: {
			if(connections == null || connections.size() == 0) {
				return;
			}
			int n, counter;
			// Picks a position in 0..size-1 uniformly, e.g. 0, 1 or 2 for three connections, then
			// walks the list to it.
			n = uniform_discr(0, connections.size() - 1);
			counter = 0;
			for(Iterator it = connections.iterator(); it.hasNext();) {
				Agent agent = (Agent) it.next();
				if (counter == n) {
					agent.handleReceive(data, this);
					break;
				}
				counter++;
			}
			break;
		}
		default: {
			error(String.format(Messages.UNKNOWN_DELIVERY_MODE, method));
		}
		}
	}
	
	public void receive(Object data) {
		// A message received this way has a null sender.
		handleReceive(data, null);
	}
	
	void handleReceive(Object data, Agent sender) {
		// AgentContinuous2D calls this after onReceive, so onChange follows every message it
		// receives.
		onChange();
	}

	public String agentInfo() {
		StringBuilder sb = new StringBuilder(Messages.INFO_ENVIRONMENT_LABEL);
		sb.append(environment == null ? "null" : Messages.INFO_ENVIRONMENT_SET).append(EngineSupport.SEPARATOR);
		appendInfo(sb);
		sb.append(Messages.INFO_CONNECTIONS_LABEL).append(getConnectionsNumber());
		return sb.toString();
	}
	
	abstract void appendInfo(StringBuilder target);

	void validateEnvironment() {
		checkEnvironment(environment);
	}
	
	abstract void checkEnvironment(Environment<?> environment);

	private void requireEnvironment() {
		if(environment == null) {
			error(Messages.NO_ENVIRONMENT);
		}
	}
	
	public double getShapeX(int i, int j) {
		// For index 0 the shape follows the agent's current position; other indexes are left to
		// the superclass.
		if(i == 0) {
			return currentX();
		}
		return super.getShapeX(i, j);
	}
	
	public double getShapeY(int i, int j) {
		if(i == 0) {
			return currentY();
		}
		return super.getShapeY(i, j);
	}
	
	abstract double currentX();
	abstract double currentY();
}
