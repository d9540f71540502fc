package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.util.LinkedList;

/**
 * A simple agent in a {@link EnvironmentContinuous3D}.
 * 
 * <p>
 * You can move it to given locations with given velocity, in a straight line or along a path.
 * You can measure Euclidean distance to the agent or to any point.
 * You can get the agent's vertical rotation in addition to the regular rotation.
 * 
 * <p>
 * To send a message to the agent, use {@link #deliver(Object, AgentContinuous3D)}.
 * To receive messages <i>sent to the agent</i>, override {@link #onReceive(Object, AgentContinuous3D)}.
 */
public class AgentContinuous3D extends AgentContinuous {

	private static final long serialVersionUID = -6734899824545507968L;
	
	/**
	 * While a segment is in progress this holds the segment's end z, not the current one. getZ
	 * derives the current value from the arrival timer.
	 */
	double z;

	public AgentContinuous3D(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}
	
	@Override
	public EnvironmentContinuous3D getEnvironment() {
		return (EnvironmentContinuous3D) environment;
	}
		
	//
	// Network API
	//
		
	/**
	 * Connects this agent to the given agent.
	 * 
	 * @param receiver the agent to connect to
	 */
	public void connectTo(AgentContinuous3D receiver) {
		super.connect(receiver);
	}
		
	/**
	 * @param i zero-based index of the connected agent
	 * @return the agent connected to the current agent with the given index
	 */
	@Override
	public AgentContinuous3D getConnectedAgent(int i) {
		return (AgentContinuous3D) super.getConnectedAgent(i);
	}

	@Override
	public LinkedList<AgentContinuous3D> getConnections() {
		return connections;
	}
		
	/**
	 * Delivers the given message to the given agent.
	 * The message will be handled by the receiver's {@link #onReceive(Object, AgentContinuous3D)} method.
	 * 
	 * @param message any object
	 * @param receiver the agent to deliver the message to
	 */
	public void deliver(Object message, AgentContinuous3D receiver) {
		receiver.handleReceive(message, this);
	}
	
	/**
	 * Sends the given message to the given agent.
	 * 
	 * @param message any object
	 * @param receiver the receiving agent
	 * @see #connectTo(AgentContinuous3D)
	 */
	public void send(Object message, AgentContinuous3D receiver) {
		super.deliverTo(message, receiver);
	}
	
	/**
	 * Invoked when a message is delivered with <i>the current agent</i> as the <i>receiver</i>,
	 * e.g. by {@link #deliver(Object, AgentContinuous3D)}.
	 * 
	 * <p>
	 * Default implementation does nothing. Override it to process received messages.
	 * 
	 * @param message the delivered message
	 * @param sender the sender
	 */
	public void onReceive(Object message, AgentContinuous3D sender) {}
	
	@Override
	final void handleReceive(Object message, Agent sender) {
		onReceive(message, (AgentContinuous3D) sender);
		super.handleReceive(message, sender);
	}
	
	//
	// Current state
	//
		
	/** @return the current z-coordinate, i.e. vertical position */
	public double getZ() {
		validateEnvironment();
		//  Not moving: the stored z is the current position
		if (movement == null || !movement.isTimerRunning())
			return z;
		// Backs off from the endpoint by the climb still ahead. Endpoint z 10 with 3 time units
		// left at vertical speed 2 gives 4.
		return z - movement.arrivalTimer.getRest() * ((Trajectory3D) movement).verticalSpeed;
	}
		
	/**
	 * Stops the agent at its current position. Does nothing if the agent is not moving.
	 * 
	 * @see #getTargetX()
	 * @see #getTargetY()
	 * @see #getTargetZ()
	 */
	@Override
	public void stop() {
		if (movement != null && movement.isTimerRunning()) {
			// The current coordinates must be read before the timer is reset. While the timer
			// runs, x, y and z are endpoints and getZ depends on the remaining time, so reading
			// them afterwards would jump the agent to the target.
			x = getX();
			y = getY();
			z = getZ();
			// Clearing the waypoints makes getTargetX/Y/Z fall back to the stored position.
			movement.waypoints = null;
			movement.arrivalTimer.reset();
		}
	}

	
	/**
	 * Use {@link #jumpTo(double, double, double)} instead.
	 */
	@Override
	@Deprecated
	public void setXY(double x, double y) {
		super.setXY(x, y);
	}
	
	/**
	 * Use {@link #jumpTo(double, double, double)} instead.
	 */
	@Override
	@Deprecated
	public void jumpTo(double x, double y) {
		super.jumpTo(x, y);
	}
	
	/**
	 * Sets the agent's location to the given coordinates. Stops the agent if it's moving.
	 * @param x x-coordinate to jump to
	 * @param y y-coordinate to jump to
	 * @param z z-coordinate to jump to
	 */
	public void jumpTo(double x, double y, double z) {
		validateEnvironment();
		// Stopping first keeps the new coordinates from being treated as the endpoint of a running
		// segment.
		stop();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	final void ensureMovement() {
		// Created lazily. The casts to Trajectory3D in this class rely on the movement state being
		// of this type.
		if (movement == null) movement = new Trajectory3D();
	}
		
	/**
	 * Moves the agent to the given xy-location keeping its current z-coordinate.
	 * Use {@link #moveTo(double, double, double)} instead.
	 */
	@Override
	@Deprecated
	public void moveTo(double x, double y) {
		// getZ is evaluated before moveTo stops the agent, so the current interpolated height is
		// kept.
		moveTo(x, y, getZ());
	}
	
	/**
	 * Moves the agent to the given location linearly (in a straight line but not necessarily in the xy-plane).
	 * If the agent is moving, it is first stopped by {@link #stop()}.
	 * Does nothing if the agent's speed is zero.
	 * 
	 * @param x x-coordinate to move to
	 * @param y y-coordinate to move to
	 * @param z z-coordinate to move to
	 */
	public void moveTo(double x, double y, double z) {
		validateEnvironment();
		stop();
		ensureMovement();
		// A zero speed leaves the agent stopped instead of dividing by zero below.
		if (movement.speed == 0) return;
		// Travel time is straight-line length over speed: (0,0,0) to (3,4,0) at speed 5 takes 1.
		startSegment(x, y, z, getLength(x - this.x, y - this.y, z - this.z) / movement.speed);
	}
	
	/**
	 * Moves the agent along the given path to the given xy-location keeping its current z-coordinate.
	 * Use {@link #moveTo(double, double, double, Path3D)} instead.
	 */
	@Deprecated
	public void moveTo(double x, double y, Path2D path) {
		moveAlongPath(x, y, getZ(), path);
	}
	
	/**
	 * Moves the agent to the given location along the given path trying to deviate as little from the path as possible.
	 * If the agent is moving, it is first stopped by {@link #stop()}.
	 * Does nothing if the agent's speed is zero.
	 * 
	 * @param x x-coordinate to move to
	 * @param y y-coordinate to move to
	 * @param z z-coordinate to move to
	 * @param path the path to use
	 */
	public void moveTo(double x, double y, double z, Path3D path) {
		moveAlongPath(x, y, z, path);
	}
	
	/** Moves the agent to the nearest agent among the given agents. If the agent is moving, it is first stopped by {@link #stop()}. */
	@Override
	public void moveToNearestAgent(Iterable<? extends AgentContinuous> agents) {
		validateEnvironment();
		stop();
		AgentContinuous nearest;
		// An agent without a z-coordinate is approached at height 0.
		if ((nearest = getNearestAgent(agents)) != null)
			moveTo(nearest.getX(), nearest.getY(), nearest instanceof AgentContinuous3D ? ((AgentContinuous3D) nearest).getZ() : 0);
	}
	
	/**
	 * Builds waypoints that enter the path at the point nearest the agent, follow its vertices
	 * toward the point nearest the target, then go straight to the target. A Path2D that is not a
	 * Path3D lies at the target's height.
	 */
	private void moveAlongPath(double x, double y, double z, Path2D path) {
		validateEnvironment();
		stop();
		ensureMovement();
		if (movement.speed == 0) return;
		final Path3D p = path instanceof Path3D ? (Path3D) path : null;
		
		final double px = path.getX(), py = path.getY(), pz = p != null ? p.getZ() : z;
		// Finds the segment nearest the current position (minSegment) and the one nearest the
		// target (maxSegment). The strict comparison keeps the earlier segment on ties.
		double minS = Double.POSITIVE_INFINITY;
		double minE = Double.POSITIVE_INFINITY;
		int minSegment = -1;
		int maxSegment = -1;
		
		ClosestPoint tmp = new ClosestPoint();
		for (int i = 0; i < path.getNPoints() - 1; i++) {
			closestPointOnSegment(tmp,
					px + path.getPointDx(i), py + path.getPointDy(i), pz + (p != null ? p.getPointDz(i) : 0),
					px + path.getPointDx(i + 1), py + path.getPointDy(i + 1), pz + (p != null ? p.getPointDz(i + 1) : 0),
					this.x, this.y, this.z);
			double d;
			if ((d = getLength(this.x - tmp.x, this.y - tmp.y, this.z - tmp.z)) < minS) {
				minS = d;
				minSegment = i;
			}
			closestPointOnSegment(tmp,
					px + path.getPointDx(i), py + path.getPointDy(i), pz + (p != null ? p.getPointDz(i) : 0),
					px + path.getPointDx(i + 1), py + path.getPointDy(i + 1), pz + (p != null ? p.getPointDz(i + 1) : 0),
					x, y, z);
			if ((d = getLength(x - tmp.x, y - tmp.y, z - tmp.z)) < minE) {
				minE = d;
				maxSegment = i;
			}
		}
		// Counts the entry point, the vertices between the two segments, the exit point and the
		// target. For minSegment 1 and maxSegment 4 that is 6 points: entry on segment 1, vertices
		// 2, 3, 4, exit on segment 4, target.
		int nPoints = Math.abs(maxSegment - minSegment) + 3;
		// Slot 0 is the index of the next waypoint, and each point takes three floats after it.
		float[] wp = new float[1 + nPoints * 3];
		//  The starting point:
		closestPointOnSegment(tmp,
				px + path.getPointDx(minSegment), py + path.getPointDy(minSegment), pz + (p != null ? p.getPointDz(minSegment) : 0),
				px + path.getPointDx(minSegment + 1), py + path.getPointDy(minSegment + 1), pz + (p != null ? p.getPointDz(minSegment + 1) : 0),
				this.x, this.y, this.z);
		wp[1] = (float) tmp.x;
		wp[2] = (float) tmp.y;
		wp[3] = (float) tmp.z;
		// Going backwards (minSegment > maxSegment) visits vertices minSegment down to
		// maxSegment+1, the same count as going forwards.
		for (int i = 1; i < nPoints - 2; i++) {
			if (minSegment < maxSegment) {
				wp[1 + i * 3] = (float) (px + path.getPointDx(minSegment + i));
				wp[1 + i * 3 + 1] = (float) (py + path.getPointDy(minSegment + i));
				wp[1 + i * 3 + 2] = (float) (pz + (p != null ? p.getPointDz(minSegment + i) : 0));
			} else {
				wp[1 + i * 3] = (float) (px + path.getPointDx(minSegment - i + 1));
				wp[1 + i * 3 + 1] = (float) (py + path.getPointDy(minSegment - i + 1));
				wp[1 + i * 3 + 2] = (float) (pz + (p != null ? p.getPointDz(minSegment - i + 1) : 0));
			}
		}
		closestPointOnSegment(tmp,
				px + path.getPointDx(maxSegment), py + path.getPointDy(maxSegment), pz + (p != null ? p.getPointDz(maxSegment) : 0),
				px + path.getPointDx(maxSegment + 1), py + path.getPointDy(maxSegment + 1), pz + (p != null ? p.getPointDz(maxSegment + 1) : 0),
				x, y, z);
		wp[wp.length - 6] = (float) tmp.x;
		wp[wp.length - 5] = (float) tmp.y;
		wp[wp.length - 4] = (float) tmp.z;
		wp[wp.length - 3] = (float) x;
		wp[wp.length - 2] = (float) y;
		wp[wp.length - 1] = (float) z;
		
		//  Skip leading points at the current position (the last point always stays):
		for (int shifts = 0; shifts < nPoints - 1 && this.x == wp[1] && this.y == wp[2] && this.z == wp[3]; shifts++)
			System.arraycopy(wp, 4, wp, 1, wp.length - 4);
		
		//  Remove duplicates:
		int dups = 0;
		// Each shift above leaves a copy of the last point at the end of the array. This pass
		// counts those copies together with any other consecutive repeats.
		for (int i = 0; i < nPoints - 1; i++)
			if (wp[1 + i * 3] == wp[1 + (i + 1) * 3]
			 && wp[1 + i * 3 + 1] == wp[1 + (i + 1) * 3 + 1]
			 && wp[1 + i * 3 + 2] == wp[1 + (i + 1) * 3 + 2])
				dups++;
		if (dups > 0) {
			float[] r = new float[wp.length - dups * 3];
			int j = 0;
			// Keeps the last point of each run of equal neighbours, and always the final point, so
			// the target survives.
			for (int i = 0; i < nPoints; i++)
				if (i >= nPoints - 1
				 || wp[1 + i * 3] != wp[1 + (i + 1) * 3]
				 || wp[1 + i * 3 + 1] != wp[1 + (i + 1) * 3 + 1]
				 || wp[1 + i * 3 + 2] != wp[1 + (i + 1) * 3 + 2])
				{
					r[1 + j * 3] = wp[1 + i * 3];
					r[1 + j * 3 + 1] = wp[1 + i * 3 + 1];
					r[1 + j * 3 + 2] = wp[1 + i * 3 + 2];
					j++;
				}
			wp = r;
		}

		// Restarts at the first waypoint; advanceWaypoint reads and advances this slot.
		wp[0] = 0;
		movement.waypoints = wp;
		advanceWaypoint(false);
	}
	
	/**
	 * Clamps the projection of the point onto the segment to the segment's ends. For segment
	 * (0,0,0)-(10,0,0), point (4,3,0) gives (4,0,0) and (-2,1,0) gives the start. Writes into the
	 * given holder and returns it.
	 */
	private static ClosestPoint closestPointOnSegment(ClosestPoint p,
			double v1x, double v1y, double v1z, double v2x, double v2y, double v2z, double tx, double ty, double tz)
	{
		double segmentDirX = v2x - v1x;
		double segmentDirY = v2y - v1y;
		double segmentDirZ = v2z - v1z;
		double pointVecX = tx - v1x;
		double pointVecY = ty - v1y;
		double pointVecZ = tz - v1z;
		double segmentLen = getLength(segmentDirX, segmentDirY, segmentDirZ);
		double nx = segmentDirX / segmentLen;
		double ny = segmentDirY / segmentLen;
		double nz = segmentDirZ / segmentLen;
		double dot = pointVecX * nx + pointVecY * ny + pointVecZ * nz;
		if (dot <= 0) {
			p.x = v1x;
			p.y = v1y;
			p.z = v1z;
		} else if (dot >= segmentLen) {
			p.x = v2x;
			p.y = v2y;
			p.z = v2z;
		} else {
			p.x = v1x + nx * dot;
			p.y = v1y + ny * dot;
			p.z = v1z + nz * dot;
		}
		return p;
	}

	@Override
	final boolean advanceWaypoint(final boolean adjust) {
		float[] wp = movement.waypoints;
		int target = 3 * (int) wp[0] + 1;
		wp[0]++;
		if (target >= wp.length)
			return false;
		final double distance = getLength(wp[target] - x, wp[target + 1] - y, wp[target + 2] - z);
		double time = distance / movement.speed;
		startSegment(wp[target], wp[target + 1], wp[target + 2], time);
		return true;
	}
	
	/**
	 * Stores the target as the position at once, and while the timer runs the current position is
	 * derived back from it. A zero time arrives immediately without a timer.
	 */
	private void startSegment(double targetX, double targetY, double targetZ, double time) {
		final double deltaX = targetX - x;
		final double deltaY = targetY - y;
		final double deltaZ = targetZ - z;
		x = targetX;
		y = targetY;
		z = targetZ;

		if (time == 0) {
			// Arrives at once; as in ArrivalTimeout.execute, a route goes on or is cleared first.
			if (movement.waypoints == null || !advanceWaypoint(false)) {
				movement.waypoints = null;
				onArrival();
			}
		} else {
			movement.dx = deltaX / time;
			movement.dy = deltaY / time;
			double dz = deltaZ / time;
			((Trajectory3D) movement).verticalSpeed = dz;
			if (!movement.rotationFrozen) {
				// Vertical rotation is negative when climbing. Velocity (3, 0, 4) gives horizontal
				// rotation 0 and vertical -atan2(4, 3), about -0.93.
				movement.rotation = Math.atan2(movement.dy, movement.dx);
				((Trajectory3D) movement).verticalRotation = -Math.atan2(dz, getLength(movement.dx, movement.dy));
			}
			// One timer per agent, created on the first movement and restarted for each segment.
			if (movement.arrivalTimer == null)
				movement.arrivalTimer = new ArrivalTimeout(this);
			movement.arrivalTimer.restart(time);
		}
	}
	
	//
	// Rotation API
	//
	
	/**
	 * Sets the horizontal rotation of the agent to be the given angle.
	 * Vertical rotation is not changed.
	 * 
	 * @param angle horizontal rotation of the agent
	 */
	public void setRotation(double angle) {
		super.setRotation(angle, false);
	}
	
	/**
	 * Sets the horizontal rotation of the agent to be the given angle.
	 * Vertical rotation is not changed.
	 * 
	 * @param angle horizontal rotation of the agent
	 * @param freeze whether the rotation stays fixed instead of following the movement
	 */
	@Override
	public void setRotation(double angle, boolean freeze) {
		super.setRotation(angle, freeze);
	}
	
	/**
	 * Sets the horizontal and vertical rotation of the agent to be the given angles.
	 * 
	 * @param angle horizontal rotation of the agent
	 * @param verticalAngle vertical rotation of the agent
	 */
	public void setRotation(double angle, double verticalAngle) {
		setRotation(angle, verticalAngle, false);
	}
	
	/**
	 * Sets the horizontal and vertical rotation of the agent to be the given angles.
	 * 
	 * @param angle horizontal rotation of the agent
	 * @param verticalAngle vertical rotation of the agent
	 * @param freeze the flag passed to {@link #setRotation(double, boolean)}
	 */
	public void setRotation(double angle, double verticalAngle, boolean freeze) {
		setRotation(angle, freeze);
		((Trajectory3D) movement).verticalRotation = verticalAngle;
	}
	
	/**
	 * @return the horizontal rotation of the agent
	 * @see #setRotation(double)
	 */
	@Override
	public double getRotation() {
		return super.getRotation();
	}
	
	/**
	 * @return the vertical rotation of the agent (0 if the agent has no movement state yet)
	 * @see #setRotation(double, double)
	 */
	public double getVerticalRotation() {
		validateEnvironment();
		if (movement == null) return 0;
		return ((Trajectory3D) movement).verticalRotation;
	}
	
	@Override
	final void onVelocityChanged() {
		if (movement.arrivalTimer != null && movement.arrivalTimer.isActive()) {
			// Target and waypoints are captured before stop(), which clears them.
			double targetX = getTargetX();
			double targetY = getTargetY();
			double targetZ = getTargetZ();
			float[] waypoints = movement.waypoints;
			stop();
			if (waypoints != null) {
				// With the new speed at zero the agent stays where stop() left it, and the path is
				// dropped.
				if (movement.speed == 0)
					return;
				movement.waypoints = waypoints;
				// Slot 0 already points past the waypoint being approached. Stepping back restarts
				// the same segment from the current position at the new speed.
				waypoints[0]--;
				advanceWaypoint(true);
			} else {
				moveTo(targetX, targetY, targetZ);
			}
		}
	}
	
	/** @return the x-coordinate of the destination; equals to {@link #getX()} when the agent is not moving */
	@Override
	public double getTargetX() {
		// During a straight move there are no waypoints, but x already holds the destination.
		validateEnvironment();
		//  The last location is the destination:
		return movement != null && movement.waypoints != null ? movement.waypoints[movement.waypoints.length - 3] : x;
	}

	/** @return the y-coordinate of the destination; equals to {@link #getY()} when the agent is not moving */
	@Override
	public double getTargetY() {
		validateEnvironment();
		//  The last location is the destination:
		return movement != null && movement.waypoints != null ? movement.waypoints[movement.waypoints.length - 2] : y;
	}
	
	/** @return the z-coordinate of the destination; equals to {@link #getZ()} when the agent is not moving */
	public double getTargetZ() {
		validateEnvironment();
		//  The last location is the destination:
		return movement != null && movement.waypoints != null ? movement.waypoints[movement.waypoints.length - 1] : z;
	}
	
	/**
	 * Sets the agent's location to the given coordinates.
	 * 
	 * @param x x-coordinate to assign
	 * @param y y-coordinate to assign
	 * @param z z-coordinate to assign
	 */
	public void setXYZ(double x, double y, double z) {
		// Unlike jumpTo, this leaves a running movement alone. The values then act as the current
		// segment's end, and getZ subtracts the remaining climb from z.
		validateEnvironment();
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/** @return Euclidean distance between xyz-coordinates of this agent and the given agent */
	@Override
	public double distanceTo(Agent agent) {
		validateEnvironment();
		// Agents without a z-coordinate are measured at height 0.
		if (agent instanceof AgentContinuousGIS)
			error(Messages.ERROR_GIS_AGENT_DISTANCE);
		return getLength(((AgentContinuous) agent).getX() - getX(), ((AgentContinuous) agent).getY() - getY(), (agent instanceof AgentContinuous3D ? ((AgentContinuous3D) agent).getZ() : 0) - getZ());
	}
	
	/** @return squared Euclidean distance between xyz-coordinates of this agent and the given agent */
	@Override
	final double squaredDistanceTo(Agent agent) {
		validateEnvironment();
		if (agent instanceof AgentContinuousGIS)
			error(Messages.ERROR_GIS_AGENT_DISTANCE);
		double dx, dy, dz;
		// Same measure as distanceTo, without the square root.
		return (dx = ((AgentContinuous) agent).getX() - getX()) * dx + (dy = ((AgentContinuous) agent).getY() - getY()) * dy + ((dz = (agent instanceof AgentContinuous3D ? ((AgentContinuous3D) agent).getZ() : 0) - getZ()) * dz);
	}
	
	/**
	 * Returns the Euclidean distance from this agent's xy-coordinates.
	 * Use {@link #distanceTo(double, double, double)} instead.
	 */
	@Deprecated
	@Override
	public double distanceTo(double x, double y) {
		return super.distanceTo(x, y);
	}
	
	/**
	 * Returns the Euclidean distance from the agent's xyz-coordinates
	 * @param x x-coordinate to measure to
	 * @param y y-coordinate to measure to
	 * @param z z-coordinate to measure to
	 * @return Euclidean distance between the xyz-coordinates of this agent and the given location
	 */
	public double distanceTo(double x, double y, double z) {
		validateEnvironment();
		return getLength(x - getX(), y - getY(), z - getZ());
	}
		
	@Override
	final void checkEnvironment(Environment<?> e) {
		// A null environment passes; only a non-3D one is an error.
		if (e != null && !(e instanceof EnvironmentContinuous3D))
			error(Messages.ERROR_NOT_3D_ENVIRONMENT);
	}

	@Override
	final void appendInfo(StringBuilder b) {
		b.append(Messages.INFO_X_LABEL).append(format(getX())).append(EngineSupport.SEPARATOR);
		b.append(Messages.INFO_Y_LABEL).append(format(getY())).append(EngineSupport.SEPARATOR);
		b.append(Messages.LABEL_Z).append(format(getZ())).append(EngineSupport.SEPARATOR);
		b.append(Messages.INFO_ROTATION_LABEL).append(format(getRotation())).append(EngineSupport.SEPARATOR);
		b.append(Messages.LABEL_VERTICAL_ROTATION).append(format(getVerticalRotation())).append(EngineSupport.SEPARATOR);
		b.append(Messages.INFO_VELOCITY_LABEL).append(getVelocity());
		b.append(EngineSupport.SEPARATOR).append(Messages.INFO_TARGET_LABEL);
		// A target is shown only while the arrival timer runs.
		if (movement != null && movement.isTimerRunning())
			b.append(String.format(Messages.TARGET_XYZ_FORMAT, format(getTargetX()), format(getTargetY()), format(getTargetZ())));
		else
			b.append(Messages.INFO_NO_TARGET);
		b.append(EngineSupport.SEPARATOR);
	}
	
	/**
	 * A reusable holder, so the path search allocates a single result object.
	 */
	private final static class ClosestPoint {
		
		double x;
		double y;
		double z;
	}
	
	/**
	 * Movement state with the vertical component. getZ uses verticalSpeed as dz per unit of time.
	 */
	final static class Trajectory3D extends MovementState {
		
		private static final long serialVersionUID = 249537222233597411L;
		
		double verticalSpeed;
		double verticalRotation;
		
		@Override
		final double remainingPathTime() {
			// Sums only the segments after the one in progress, each measured from its preceding
			// waypoint. With four waypoints and waypoint 1 being approached, slot 0 is 2 and the
			// sum is |p2-p1| + |p3-p2|.
			double time = 0;
			int n = (waypoints.length - 1) / 3;
			int next;
			if ((next = (int) waypoints[0]) < n)
				for (int i = next; i < n; i++)
					time += getLength(
							waypoints[1 + i * 3] - waypoints[1 + i * 3 - 3],
							waypoints[1 + i * 3 + 1] - waypoints[1 + i * 3 - 2],
							waypoints[1 + i * 3 + 2] - waypoints[1 + i * 3 - 1]);
			return time / speed;
		}
	}
}
