package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.LinkedList;

/**
 * A simple agent in a 2D-GIS environment.
 * 
 * <p>
 * You can move it to given locations with given velocity along a geodesic trajectory.
 * 
 * <p>
 * You can measure geodesic distance to the agent or to any location.
 * You can get the agent's heading on the map.
 * 
 * <p>
 * To send a message to the agent, use {@link #deliver(Object, AgentContinuousGIS)}.
 * To receive messages <i>sent to the agent</i>, override {@link #onReceive(Object, AgentContinuousGIS)}.
 */
public class AgentContinuousGIS extends AgentContinuous {
	
	private static final long serialVersionUID = 1962427400006501820L;

	public AgentContinuousGIS(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}

	@Override
	public EnvironmentContinuousGIS getEnvironment() {
		return (EnvironmentContinuousGIS) environment;
	}
	
	//
	// Network API
	//
	
	/**
	 * Connects this agent to the given agent.
	 * 
	 * @param receiver the agent to connect to
	 */
	public void connectTo(AgentContinuousGIS receiver) {
		super.connect(receiver);
	}
	
	/**
	 * @param i zero-based index of the connected agent
	 * @return the agent connected to the current agent with the given index
	 */
	@Override
	public AgentContinuousGIS getConnectedAgent(int i) {
		return (AgentContinuousGIS) super.getConnectedAgent(i);
	}
	
	@Override
	public LinkedList<AgentContinuousGIS> getConnections() {
		return connections;
	}
	
	/**
	 * Delivers the given message to the given agent.
	 * The message will be handled by the receiver's {@link #onReceive(Object, AgentContinuousGIS)} method.
	 * 
	 * @param message any object
	 * @param receiver the agent to deliver the message to
	 */
	public void deliver(Object message, AgentContinuousGIS receiver) {
		receiver.handleReceive(message, this);
	}
	
	/**
	 * Sends the given message to the given agent.
	 * 
	 * @param message any object
	 * @param receiver the receiving agent
	 * @see #connectTo(AgentContinuousGIS)
	 */
	public void send(Object message, AgentContinuousGIS receiver) {
		super.deliverTo(message, receiver);
	}
	
	/**
	 * Invoked when a message is delivered with <i>the current agent</i> as the <i>receiver</i>,
	 * e.g. by {@link #deliver(Object, AgentContinuousGIS)}.
	 * 
	 * <p>
	 * Default implementation does nothing. Override it to process received messages.
	 * 
	 * @param message the delivered message
	 * @param sender the sender
	 */
	public void onReceive(Object message, AgentContinuousGIS sender) {}
	
	@Override
	final void handleReceive(Object message, Agent sender) {
		onReceive(message, (AgentContinuousGIS) sender);
		super.handleReceive(message, sender);
	}
	
	//
	// Current state
	//
	
	/** @return the agent's heading on the geographic map; 0 if the agent has no movement state yet */
	public double getGISHeading() {
		validateEnvironment();
		if (movement == null) return 0;
		return ((TrajectoryGIS) movement).geoHeading;
	}
	
	@Override
	public double getX() {
		validateEnvironment();
		if (movement == null || !movement.isTimerRunning()) return AbstractShapeGISMap.normalizeLongitude(x);
		// Interpolating back from the stored endpoint can leave the usual longitude range when a
		// leg crosses ±180 degrees, so the result is wrapped.
		return AbstractShapeGISMap.normalizeLongitude(x - movement.arrivalTimer.getRest() * movement.dx);
	}
	
	@Override
	public double getY() {
		return super.getY();
	}
	
	@Override
	public double getTargetX() {
		// Waypoint longitudes and the stored x may be shifted by whole turns, so the destination
		// is wrapped too.
		return AbstractShapeGISMap.normalizeLongitude(super.getTargetX());
	}
	
	/** @return geodesic distance to the given agent */
	@Override
	public double distanceTo(Agent agent) {
		// Geodesic distance is defined only between GIS agents.
		if (!(agent instanceof AgentContinuousGIS))
			error(Messages.ERROR_NOT_GIS_AGENT);
		AgentContinuousGIS p = (AgentContinuousGIS) agent;
		return getGISEnvironment().projection.getDistance(getX(), getY(), p.getX(), p.getY());
	}
	
	/** @return squared geodesic distance to the given agent */
	@Override
	final double squaredDistanceTo(Agent agent) {
		// Squares the geodesic distance, so comparisons rank agents the same way distanceTo does.
		double d = distanceTo(agent);
		return d * d;
	}
	
	/**
	 * @return the geodesic distance from this agent
	 * @param x x-coordinate to measure to
	 * @param y y-coordinate to measure to
	 */
	@Override
	public double distanceTo(double x, double y) {
		return getGISEnvironment().projection.getDistance(getX(), getY(), x, y);
	}
	
	@Override
	public void setXY(double x, double y) {
		super.setXY(x, y);
	}
	
	@Override
	public void jumpTo(double x, double y) {
		super.jumpTo(x, y);
	}
	
	@Override
	final void ensureMovement() {
		if (movement == null) movement = new TrajectoryGIS();
	}
	
	/**
	 * Moves the agent to the given location along a geodesic trajectory.
	 * If the agent is moving, it is first stopped by {@link #stop()}.
	 * Does nothing if the agent's speed is zero.
	 * 
	 * @param x geodetic longitude to move to
	 * @param y geodetic latitude to move to
	 */
	@Override
	public void moveTo(double x, double y) {
		validateEnvironment();
		stop();
		ensureMovement();
		if (movement.speed == 0) return;
		
		//  Need to compute the motion shape:
		float[] waypoints = getGISEnvironment().projection.createTrajectory(this.x, this.y, x, y);
		waypoints[0] = 0; //  Start waypoint
		final double dist = getGISEnvironment().projection.getDistance(this.x, this.y, x, y);
		// A zero-length move arrives at once, before any waypoints are stored.
		if (dist == 0) {
			onArrival();
			return;
		}
		// The total distance is split evenly over the legs: 100 over a 12-float array (5 legs)
		// gives 20 per leg, times second(). advanceWaypoint later divides by speed.
		final double time = dist / ((waypoints.length / 2 - 1)) * second(); //  Per-segment distance scaled by second()
		waypoints[1] = (float) (time);
		movement.waypoints = waypoints;
		advanceWaypoint(false);
	}
	
	@Override
	final boolean advanceWaypoint(final boolean adjust) {
		float[] wp = movement.waypoints;
		int current = 2 * (int) wp[0];
		int target = current + 2;
		wp[0]++;
		if (target >= wp.length)
			return false;

		double time;
		// When resuming mid-leg, the longitude is shifted by whole turns into the leg's range so
		// the delta to the target does not go the long way round. For example, a leg from 179 to
		// 181 with the agent at -179.5 moves it to 180.5. The remaining time is capped at one full
		// leg.
		if (adjust && (x != wp[current] || y != wp[current + 1])) {
			//  Shift the longitude by whole turns into the segment's longitude range. On the first leg
			//  slots 0-1 hold the leg counter and length, not the start, so half a turn either side
			//  of the target is taken there.
			while (x < (current == 0 ? wp[target] - 180 : Math.min(wp[current], wp[target])))
				x += 360d;
			while (x > (current == 0 ? wp[target] + 180 : Math.max(wp[current], wp[target])))
				x -= 360d;
			if ((time = getGISEnvironment().projection.getDistance(x, y, wp[target], wp[target + 1]) * second()) > wp[1])
				time = wp[1];
		} else
			time = wp[1];

		startMovement(wp[target], wp[target + 1], time / movement.speed);
		return true;
	}
	
	@Override
	final void startMovement(double targetX, double targetY, double time) {
		final double oldX = x;
		final double oldY = y;
		final double deltaX = targetX - oldX;
		final double deltaY = targetY - oldY;
		// The target is stored as the position at once; getX interpolates back from it while the
		// timer runs.
		x = targetX;
		y = targetY;
		if (time == 0) {
			// Arrives at once; as in ArrivalTimeout.execute, a route goes on or is cleared first.
			if (movement.waypoints == null || !advanceWaypoint(false)) {
				movement.waypoints = null;
				onArrival();
			}
		} else {
			movement.dx = deltaX / time;
			movement.dy = deltaY / time;
			if (!movement.rotationFrozen) {
				double geoHeading = Math.atan2(movement.dy, movement.dx);
				((TrajectoryGIS) movement).geoHeading = Math.PI / 2 - geoHeading;
				// Screen rotation is converted from the geographic angle at the start of the leg.
				movement.rotation = getGISEnvironment().projection.convertRotationAngleForward(oldX, oldY, geoHeading);
			}
			if (movement.arrivalTimer == null)
				movement.arrivalTimer = new ArrivalTimeout(this);
			movement.arrivalTimer.restart(time);
		}
	}
	
	//
	// Rotation API
	//
	
	/**
	 * Sets the rotation of the agent to be the given angle.
	 * 
	 * @param angle rotation of the agent
	 */
	public void setRotation(double angle) {
		super.setRotation(angle, false);
	}
	
	/**
	 * Sets the rotation of the agent to be the given angle.
	 * 
	 * @param angle rotation of the agent
	 * @param freeze whether the rotation stays fixed instead of following the movement
	 */
	@Override
	public void setRotation(double angle, boolean freeze) {
		super.setRotation(angle, freeze);
	}
	
	@Override
	final double currentX() {
		return getGISEnvironment().projection.convertXForward(getX(), getY());
	}
	
	@Override
	final double currentY() {
		return getGISEnvironment().projection.convertYForward(getX(), getY());
	}
	
	@Override
	public boolean isShapeVisible(int shapeIndex) {
		// Shape 0 is hidden while the position lies outside the projection.
		if (shapeIndex == 0)
			return getGISEnvironment().projection.projectionContains(getX(), getY());
		return super.isShapeVisible(shapeIndex);
	}
	
	//
	// Supplementary functions
	//
	
	private EnvironmentContinuousGIS getGISEnvironment() {
		validateEnvironment();
		return (EnvironmentContinuousGIS) environment;
	}
	
	@Override
	final void checkEnvironment(Environment<?> e) {
		// Unlike the 3D agent, this also rejects a null environment.
		if (!(e instanceof EnvironmentContinuousGIS))
			error(Messages.ERROR_NOT_GIS_ENVIRONMENT);
	}

	@Override
	final void appendInfo(StringBuilder b) {
		b.append(Messages.INFO_X_LABEL).append(formatLongitude(getX())).append(EngineSupport.SEPARATOR);
		b.append(Messages.INFO_Y_LABEL).append(formatLatitude(getY())).append(EngineSupport.SEPARATOR);
		b.append(Messages.LABEL_GIS_ROTATION).append(format(getRotation())).append(EngineSupport.SEPARATOR);
		b.append(Messages.LABEL_HEADING).append(formatGeoHeading(getGISHeading())).append(EngineSupport.SEPARATOR);
		b.append(Messages.INFO_VELOCITY_LABEL).append(getVelocity()).append(Messages.VELOCITY_SUFFIX).append(EngineSupport.SEPARATOR);
		b.append(Messages.INFO_TARGET_LABEL);
		if (movement != null && movement.isTimerRunning())
			b.append(String.format(Messages.TARGET_LON_LAT_FORMAT, formatLongitude(getTargetX()), formatLatitude(getTargetY())));
		else
			b.append(Messages.INFO_NO_TARGET);
		b.append(EngineSupport.SEPARATOR);
	}
	
	final static class TrajectoryGIS extends MovementState {
		
		private static final long serialVersionUID = 8851333553152499127L;
		
		double geoHeading;

		@Override
		final double remainingPathTime() {
			// Every leg takes the same time wp[1], so the remainder is just a count of legs. With
			// 5 legs and slot 0 at 2, 3 legs remain after the one in progress.
			int n = (waypoints.length - 2) / 2;
			int next;
			if ((next = (int) waypoints[0]) < n)
				return (n - next) * waypoints[1] / speed;
			else
				return 0;
		}
	}
}
