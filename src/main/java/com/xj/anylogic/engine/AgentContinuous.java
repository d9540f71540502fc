package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * Agent with a continuous position. While moving, x and y already hold the end of the current leg,
 * and the arrival timer's remaining time gives the current position back.
 */
public abstract class AgentContinuous extends Agent {
	
	private static final long serialVersionUID = 807353306778768137L;
	
	/**
	 * During a leg these are the leg's end point, not the current position; read them through getX
	 * and getY.
	 */
	double x, y;
	MovementState movement;
	
	AgentContinuous(Engine engine, ActiveObject parent, ActiveObjectCollection<?> parentCollection) {
		super(engine, parent, parentCollection);
	}

	public void onDestroy() {
		// Stopping first fixes the position while the timer still runs; the timer itself is
		// destroyed last.
		stop();
		super.onDestroy();
		if(movement != null && movement.arrivalTimer != null) {
			movement.arrivalTimer.onDestroy();
		}
	}
	
	/**
	 * @see #getY()
	 */
	public double getX() {
		validateEnvironment();
		// Steps back from the leg end by the remaining time. Example: (0,0) to (10,0) at speed 2
		// takes 5 with dx 2; with 3 left, x is 10 - 3*2 = 4.
		if(movement != null && movement.arrivalTimer != null && movement.arrivalTimer.isActive()) {
			return x - movement.arrivalTimer.getRest() * movement.dx;
		}
		return x;
	}
	
	/**
	 * @see #getX()
	 */
	public double getY() {
		validateEnvironment();
		if(movement != null && movement.arrivalTimer != null && movement.arrivalTimer.isActive()) {
			return y - movement.arrivalTimer.getRest() * movement.dy;
		}
		return y;
	}
	
	public abstract double distanceTo(Agent agent);
	
	abstract double squaredDistanceTo(Agent recipient);

	double distanceTo(double x, double y) {
		validateEnvironment();
		return getDistance(x, y, getX(), getY());
	}
	
	public void stop() {
		if(movement == null || !movement.isTimerRunning()) {
			return;
		}
		// The interpolated position must be read before the timer is reset; afterwards getX would
		// return the leg's end point.
		x = getX();
		y = getY();
		// Stopping also drops the rest of a path route.
		movement.waypoints = null;
		movement.arrivalTimer.reset();
	}
	
	@SuppressWarnings("unchecked")
	void setXY(double x, double y) {
		validateEnvironment();
		this.x = x;
		this.y = y;
	}
	
	@SuppressWarnings("unchecked")
	void jumpTo(double x, double y) {
		validateEnvironment();
		stop();
		this.x = x;
		this.y = y;
	}

	@SuppressWarnings("unchecked")
	void moveTo(double x, double y) {
		validateEnvironment();
		stop();
		ensureMovement();
		// With speed 0 the agent stays where stop left it.
		if(movement.speed == 0) {
			return;
		}
		// Travel time is distance over speed, e.g. 10 at speed 2 gives 5.
		double time = getDistance(x, y, this.x, this.y) / movement.speed;
		startMovement(x, y, time);
	}
	
	/**
	 * Moves to the nearest of the given agents; nearness is the geometric distance between agents.
	 */
	public void moveToNearestAgent( Iterable<? extends AgentContinuous> agentList){
		validateEnvironment();
		// The agent stops even when no nearest agent is found.
		stop();
		AgentContinuous nearestAgent = getNearestAgent( agentList );
		if(nearestAgent != null){
			moveTo(nearestAgent.getX(), nearestAgent.getY());
		}
	}
	
	public final AgentContinuous getNearestAgent( Iterable<? extends AgentContinuous> agentList ){
		double dist, minDist;
		minDist = Double.POSITIVE_INFINITY;
		AgentContinuous nearestAgent = null;
		for ( AgentContinuous agent : agentList ) {
			// Squared distances keep the same order without a square root. The agent itself is
			// never picked, an empty list gives null, and of equal distances the first wins.
			dist = squaredDistanceTo(agent);
			if( dist < minDist && agent != this ){
				minDist = dist; 
				nearestAgent = agent; 
			}
		}

		return nearestAgent;
	}

	@SuppressWarnings("unchecked")
	void ensureMovement() {
		if(movement == null) {
			movement = new MovementState();
		}
	}
	
	/**
	 * Starts the movement to the next waypoint.
	 * @return false if there are no more waypoints
	 */
	boolean advanceWaypoint(boolean adjust) {
		float[] vertices = movement.waypoints;
		// waypoints[0] counts the legs already started and the x,y pairs follow from index 1, so a
		// count of 1 points at index 3, the second pair.
		int xIndex = 2 * (int) vertices[0] + 1;
		// The count grows before the bound check, so onVelocityChanged can step it back by one to
		// repeat the running leg.
		vertices[0]++; //next iteration
		if(xIndex >= vertices.length ) {
			return false;
		}
		double dx, dy, time;
		dx = vertices[xIndex] - x;
		dy = vertices[xIndex + 1] - y;
		// The leg starts at x,y, which is the end of the previous leg.
		time = getLength(dx, dy) / movement.speed;
		startMovement(vertices[xIndex], vertices[xIndex + 1], time);
		return true;
	}
	
	void startMovement(double targetX, double targetY, double time) {
		double deltaX, deltaY;
		deltaX = targetX - this.x;
		deltaY = targetY - this.y;
		// The end point is stored at once; getX and getY interpolate back from it.
		this.x = targetX;
		this.y = targetY;
		if(time == 0) {
			// a move taking no time arrives at once; as in ArrivalTimeout.execute, a route goes on
			// with its next leg or is cleared before onArrival
			if(movement.waypoints == null || !advanceWaypoint(false)) {
				movement.waypoints = null;
				onArrival();
			}
			return;
		}
		movement.dx = deltaX / time;
		movement.dy = deltaY / time;
		if(!movement.rotationFrozen) {
			// Rotation follows the direction of travel, from atan2, unless frozen.
			movement.rotation = Math.atan2(movement.dy, movement.dx);
		}
		if(movement.arrivalTimer == null) {
			// Created once and restarted for each leg.
			movement.arrivalTimer = new ArrivalTimeout(this);
		}
		movement.arrivalTimer.restart(time);
	}

	public boolean isMoving() {
		if(movement != null && movement.isTimerRunning()) {
			return true;
		}
		return false;
	}
	
	public void setVelocity( double fixedSpeed ) {
		validateEnvironment();
		if(fixedSpeed < 0) {
			error(Messages.NEGATIVE_VELOCITY);
		}
		ensureMovement();
		movement.speed = fixedSpeed;
		onVelocityChanged();
	}
	
	void onVelocityChanged() {
		if(movement.arrivalTimer == null || !movement.arrivalTimer.isActive()) {
			return;
		}
		// Target and route are taken before stop, which clears the route and resets the timer.
		double targetX = getTargetX(), targetY = getTargetY();
		float[] waypoints = movement.waypoints;
		stop();
		if(waypoints != null) {
			// At speed 0 the agent stays stopped and the route is dropped.
			if( movement.speed != 0 ) {
			 	movement.waypoints = waypoints; // move is re-emitted with adjusted 'speed'
			 	// The count was already advanced past the running leg; stepping it back makes
			 	// advanceWaypoint redo that leg from the current position at the new speed.
			 	waypoints[0]--; 
				advanceWaypoint( true );
			}		
		}
		else {
			 moveTo(targetX, targetY);
		}
	}
	
	/**
	 * @see #setVelocity(double)
	 */
	public double getVelocity() {
		validateEnvironment();
		if (movement == null) {
			// Same default as MovementState.speed, so the value does not jump when movement is
			// created.
			return 10;
		}
		return movement.speed;
	}

	void setRotation(double angle, boolean rotationFrozen ) {
		validateEnvironment();
		ensureMovement();
		movement.rotation = angle;
		movement.rotationFrozen = rotationFrozen;
	}

	public double getRotation(){
		validateEnvironment();
		if (movement == null){
			return 0;
		} else {
			return movement.rotation;
		}
	}
	
	public boolean isRotationFrozen(){
		validateEnvironment();
		if ( movement != null && movement.rotationFrozen ) {
			return true;
		} else {
			return false;
		}
	}
	
	public double getTargetX() {
		validateEnvironment();
		// The target is the last pair of the route, otherwise x, which while moving is the end of
		// the current leg.
		return movement != null && movement.waypoints != null? movement.waypoints[movement.waypoints.length - 2] :  x;
	}
	
	public double getTargetY() {
		validateEnvironment();
		return movement != null && movement.waypoints != null? movement.waypoints[movement.waypoints.length - 1] :  y;
	}
	
	public final double timeToArrival() {
		validateEnvironment();
		if(movement == null) {
			return 0;
		}
		return movement.remainingTime();
	}

	public void onArrival() {}
	
	public EnvironmentContinuous<?> getEnvironment() {
		return (EnvironmentContinuous<?>) environment;
	}
	
	public AgentContinuous getConnectedAgent(int i) {
		return (AgentContinuous) super.getConnectedAgent(i);
	}

	@SuppressWarnings("unchecked")
	public LinkedList<? extends AgentContinuous> getConnections() {
		return connections;
	}
	
	static final class ArrivalTimeout extends EventTimeout  {
		
		private static final long serialVersionUID = -3160661886590153426L;

		ArrivalTimeout(Agent agent) {
			super(agent);
		}
		
		public final String getName() {
			return Messages.ARRIVAL_EVENT_NAME;
		}

		@SuppressWarnings("unchecked")
		public final void execute() {
			super.execute();
			AgentContinuous agent = (AgentContinuous) getActiveObject();
			// Without a route a single move has ended.
			if(agent.movement == null || agent.movement.waypoints == null) {
				agent.onArrival();
				return;
			}
			if(!agent.advanceWaypoint(false)) {
				// The route is cleared before onArrival, so the callback sees no remaining path.
				agent.movement.waypoints = null;
				agent.onArrival();
			}
		}
	}
	
	static class MovementState implements Serializable {

		private static final long serialVersionUID = -2062558423429540314L;
		double speed = 10, dx, dy, rotation = 0.0;
		boolean rotationFrozen = false;
		float[] waypoints;
		ArrivalTimeout arrivalTimer;
		
		private void restoreOwner(AgentContinuous agent) {
			if(arrivalTimer != null) {
				arrivalTimer.restoreOwner(agent);
			}
		}
		
		public final double remainingTime() {
			double result = 0;
			if(waypoints != null) {
				result += remainingPathTime();
			}
			if(isTimerRunning()) {
				result += arrivalTimer.getRest();
			}
			return result;
		}
		
		/**
		 * Sums the legs not yet started: for each i from the count to the last point, the segment
		 * from point i-1 to point i, then divides by speed. With three points and count 1 this is
		 * point 0 to 1 plus point 1 to 2.
		 */
		double remainingPathTime() {
			double result = 0;
			int xIndex, polygonLength = (waypoints.length - 1) / 2; 
			xIndex = (int) waypoints[0];
			if(xIndex < polygonLength) {
				for (int i = xIndex; i < polygonLength; i++ ) {
					xIndex = (i << 1) + 1;
					result += getLength(waypoints[xIndex] - waypoints[xIndex - 2], waypoints[xIndex + 1] - waypoints[xIndex - 1]);
				}
			}
			result /= speed;
			return result;
		}
		
		public final boolean isTimerRunning() {
			if(arrivalTimer != null && arrivalTimer.isActive()) {
				return true;
			}
			return false;
		}
	}

	double currentX() {
		return getX();
	}

	double currentY() {
		return getY();
	}

	public double getShapeRotation(int i, int j) {
		// Index 0 uses the movement rotation.
		if(i == 0) {
			return getRotation();
		}
		return super.getShapeRotation(i, j);
	}

	void appendInfo(StringBuilder sb) {
		sb.append(Messages.INFO_X_LABEL).append(format(getX())).append(EngineSupport.SEPARATOR);
		sb.append(Messages.INFO_Y_LABEL).append(format(getY())).append(EngineSupport.SEPARATOR);
		sb.append(Messages.INFO_ROTATION_LABEL).append(format(getRotation())).append(EngineSupport.SEPARATOR);
		sb.append(Messages.INFO_VELOCITY_LABEL).append(getVelocity());
		sb.append(EngineSupport.SEPARATOR);
		sb.append(Messages.INFO_TARGET_LABEL);
		if(movement != null && movement.arrivalTimer != null && movement.arrivalTimer.isActive()) {
			sb.append(String.format(Messages.INFO_TARGET_FORMAT, format(getTargetX()), format(getTargetY())));
		}
		else {
			sb.append(Messages.INFO_NO_TARGET);
		}
		sb.append(EngineSupport.SEPARATOR);
	}

	// the arrival timer is given back its owner after deserialization
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // defaultReadObject fills movement first, so its timer can be given its owner.
        in.defaultReadObject();
        if(movement != null) {
        	movement.restoreOwner(this);
        }
	}
}
