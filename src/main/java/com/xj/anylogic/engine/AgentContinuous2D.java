package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * @see EnvironmentContinuous2D
 */
public class AgentContinuous2D extends AgentContinuous {
	
	private static final long serialVersionUID = -6898122175452511809L;

	public AgentContinuous2D(Engine engine, ActiveObject parent, ActiveObjectCollection<?> parentCollection) {
		super(engine, parent, parentCollection);
	}
	
	public EnvironmentContinuous2D getEnvironment() {
		return (EnvironmentContinuous2D) environment;
	}
	
	/**
	 * Empty, so position and movement methods of a 2D agent work with no environment at all.
	 */
	@Override
	final void validateEnvironment() {
	}

	@Override
	final void checkEnvironment(Environment<?> environment) {
		// A null environment is accepted.
		if(environment == null) {
			return;
		}
		if(!(environment instanceof EnvironmentContinuous2D)) {
			error(Messages.NOT_CONTINUOUS_2D_ENVIRONMENT);
		}
	}

	public void connectTo(AgentContinuous2D agent) {
		super.connect(agent);
	}
	
	public AgentContinuous2D getConnectedAgent(int i) {
		return (AgentContinuous2D) super.getConnectedAgent(i);
	}

	@SuppressWarnings("unchecked")
	public LinkedList<AgentContinuous2D> getConnections() {
		return connections;
	}
	
	public void deliver(Object data, AgentContinuous2D recipient) {
		// Delivered within this call; send schedules the same delivery through an event instead.
		recipient.handleReceive(data, this);
	}

	public void send(Object data, AgentContinuous2D recipient) {
		super.deliverTo(data, recipient);
	}
	
	final void handleReceive(Object data, Agent sender) {
		// The sender is null for receive(Object). onReceive runs before the onChange in
		// Agent.handleReceive.
		onReceive(data, (AgentContinuous2D) sender);
		super.handleReceive(data, sender);
	}

	/**
	 * @see #deliver(Object, AgentContinuous2D)
	 */
	public void onReceive( Object data, AgentContinuous2D sender ){
	}

	public double distanceTo(Agent recipient) {
		// Mixed 2D-3D pairs are measured by the 3D agent.
		if(recipient instanceof AgentContinuous3D) {
			return ((AgentContinuous3D) recipient).distanceTo( this );
		}
		if(!(recipient instanceof AgentContinuous2D)) {
			error( Messages.INCOMPATIBLE_AGENT);
		}
		AgentContinuous2D agent2D = (AgentContinuous2D) recipient;
		return getDistance(getX(), getY(), agent2D.getX(), agent2D.getY());
	}

	final double squaredDistanceTo(Agent recipient) {
		if(recipient instanceof AgentContinuous3D) {
			return ((AgentContinuous3D) recipient).squaredDistanceTo( this );
		}
		if(!(recipient instanceof AgentContinuous2D)) {
			error( Messages.INCOMPATIBLE_AGENT);
		}
		double dx, dy;
		AgentContinuous2D agent2D = (AgentContinuous2D) recipient;
		dx = agent2D.getX() - getX();
		dy = agent2D.getY() - getY();
		return squaredLength(dx, dy);
	}
	
	private static double squaredLength(double dx, double dy) {
		return dx * dx  + dy * dy ;
	}
	
	public double distanceTo(double x, double y) {
		return super.distanceTo(x, y);
	}
	
	public void setXY(double x, double y) {
		super.setXY(x, y);
	}

	public void jumpTo(double x, double y) {
		super.jumpTo(x, y);
	}
	
	public void moveTo(double x, double y) {
		super.moveTo(x, y);
	}

	/**
	 * Moves to the given point along the path: enters the path at its point nearest to the agent,
	 * follows its vertices and leaves it at its point nearest to the target.
	 * {@link #onArrival()} is called on arrival.
	 */
	public void moveTo(double targetX, double targetY, Path2D pathVertices) {
		// With speed 0 the method returns with the agent stopped.
		stop();
		ensureMovement();
		if(movement.speed == 0) {
			return;
		}
		double minDist, minDistTarget, dist;
		double pathPointXOrigin, pathPointYOrigin;
		int pathSegmentFirst=-1, targetSegment=-1;
		minDist = Double.POSITIVE_INFINITY;
		minDistTarget = Double.POSITIVE_INFINITY;
		Point2D.Double tuple = new Point2D.Double();
		pathPointXOrigin = pathVertices.getX();
		pathPointYOrigin = pathVertices.getY();
		// Finds the segment nearest to the agent (entry) and the one nearest to the target (exit);
		// of equal distances the earlier segment is kept.
		for(int i = 0; i < pathVertices.getNPoints() - 1; i++ ) {//for each segment of the path
			nearestPointOnSegment(tuple, pathPointXOrigin + pathVertices.getPointDx(i) , pathPointYOrigin + pathVertices.getPointDy(i),
					pathPointXOrigin + pathVertices.getPointDx(i + 1), pathPointYOrigin + pathVertices.getPointDy(i + 1),
					this.x, this.y);
			if ((dist = getDistance(this.x, this.y, tuple.x, tuple.y)) < minDist) {
				minDist = dist; //min
				pathSegmentFirst = i; //at i-th segment
			}
			// same for the target point
			nearestPointOnSegment(tuple, pathPointXOrigin + pathVertices.getPointDx(i) , pathPointYOrigin + pathVertices.getPointDy(i),
					pathPointXOrigin + pathVertices.getPointDx(i + 1), pathPointYOrigin + pathVertices.getPointDy(i + 1), targetX, targetY);
			if ((dist = getDistance(targetX, targetY, tuple.x, tuple.y)) < minDistTarget) {
				minDistTarget = dist; //min
				targetSegment = i; //at i-th segment
			}
		}
		// waypoints: entry point, path vertices between the segments, exit point and the target
		// Points are entry, the |exit - entry| path vertices between, exit and target. Example:
		// entry segment 1 and exit segment 3 give 5 points in 11 floats: entry, vertices 2 and 3,
		// exit, target.
		int nPoints = Math.abs(targetSegment - pathSegmentFirst) + 3;
		float[] vertices = new float[1 + (nPoints << 1)];
		nearestPointOnSegment(tuple, pathPointXOrigin + pathVertices.getPointDx(pathSegmentFirst) , pathPointYOrigin + pathVertices.getPointDy(pathSegmentFirst),
				pathPointXOrigin + pathVertices.getPointDx(pathSegmentFirst + 1), pathPointYOrigin + pathVertices.getPointDy(pathSegmentFirst + 1),
				this.x, this.y);
		vertices[1] = (float) tuple.x;
		vertices[2] = (float) tuple.y;
		for(int i = 1; i < nPoints - 2; i++ ) { // all i-th points forward up to n-2-th point
			// Forward takes vertices first+1 onward; backward takes first, first-1 and so on, e.g.
			// entry 3 and exit 1 give vertices 3 then 2.
			if( pathSegmentFirst < targetSegment ) {
				vertices[1 + (i << 1)] = (float) (pathPointXOrigin + pathVertices.getPointDx(pathSegmentFirst + i));
				vertices[2 + (i << 1)] = (float) (pathPointYOrigin + pathVertices.getPointDy(pathSegmentFirst + i));
			}
			else {
				vertices[1 + (i << 1)] = (float) (pathPointXOrigin + pathVertices.getPointDx(pathSegmentFirst - i + 1));
				vertices[2 + (i << 1)] = (float) (pathPointYOrigin + pathVertices.getPointDy(pathSegmentFirst - i + 1));
			}
		}
		nearestPointOnSegment(tuple, pathPointXOrigin + pathVertices.getPointDx(targetSegment) , pathPointYOrigin + pathVertices.getPointDy(targetSegment),
				pathPointXOrigin + pathVertices.getPointDx(targetSegment + 1), pathPointYOrigin + pathVertices.getPointDy(targetSegment + 1),
				targetX, targetY);
		vertices[vertices.length - 4] = (float) tuple.x;
		vertices[vertices.length - 3] = (float) tuple.y;
		vertices[vertices.length - 2] = (float) targetX;
		vertices[vertices.length - 1] = (float) targetY;
		// drop leading vertices that coincide with the current position (the last point always stays)
		for(int shifts = 0; shifts < nPoints - 1 && this.x == vertices[1] && this.y == vertices[2]; shifts++ ) {
			// Floats are widened for the comparison, so only exact matches are dropped; each shift
			// moves the pairs one place left.
			System.arraycopy(vertices, 3, vertices, 1, vertices.length - 3);
		}
		int duplicates = 0;
		// Counts pairs equal to the following pair; a zero-length leg would have no direction.
		for(int i = 0; i < nPoints - 1; i++ ) {
			if( vertices[1 + (i << 1)] == vertices[1 + ((i + 1) << 1)] && vertices[1 + (i << 1) + 1] == vertices[1 + ((i + 1) << 1) + 1]) {
				duplicates++;
			}
		}
		if( duplicates > 0 ) {
			// remove points equal to the next one, otherwise the angle is not defined
			float[] compacted = new float[vertices.length - (duplicates << 1)]; 
			// Of equal neighbours only the last is kept; slot 0 of the new array is set below.
			for(int i = 0, cursor = 0; i < nPoints; i++ ) {
				if (i < nPoints - 1 && vertices[1 + (i << 1)] == vertices[1 + ((i + 1) << 1)] && vertices[1 + (i << 1) + 1] == vertices [1 + ((i + 1) << 1) + 1]) {
					continue;
				}
				compacted[1 + (cursor << 1)] = vertices[1 + (i << 1)];
				compacted[1 + (cursor << 1) + 1] = vertices[1 + (i << 1) + 1];
				cursor++;
			}
			vertices = compacted;
		}
	
		vertices[0] = 0; // index to start
		movement.waypoints = vertices;
		// Starts the first leg, toward the entry point.
		advanceWaypoint(false);
	}

	/**
	 * @see #setRotation(double, boolean)
	 */
	public void setRotation(double angle) {
		super.setRotation(angle, false);
	}
	
	public void setRotation(double angle, boolean freeze) {
		super.setRotation(angle, freeze);
	}

	// projection of the point onto the line through both vertices
	private static Point2D.Double projectOntoLine( Point2D.Double tuple, double x1, double y1, double x2, double y2, double pointX, double pointY ){
		
	    // The line through both vertices is A*x + B*y + C = 0, and the result is the foot of the
	    // perpendicular from the point. Example: segment (0,0)-(10,0) and point (3,4) give (3,0).
	    double A = y2 - y1;
	    double B = x1 - x2;
	    double C = (x2 * y1) - (x1 * y2);
	    double D = (A * pointY) - (B * pointX);
	    
	    // A zero-length segment makes this infinite and the result NaN; NaN fails isWithinSegment,
	    // so that vertex is returned.
	    double invDS = 1 / ((A * A) + (B * B));

	    tuple.x = -((A * C) + (B * D)) * invDS;
	    tuple.y = ((-B * C) + (A * D)) * invDS;
		return tuple;
	}

	
	// whether a point of the line lies between both vertices
	private static boolean isWithinSegment( Point2D.Double tuple , double x1, double y1, double x2, double y2 ){
        
        // The point is already on the line, so one coordinate decides. Using the axis with the
        // larger extent avoids a zero-width range for vertical or horizontal segments. Endpoints
        // count as inside.
        if ( Math.abs(x2 - x1) > Math.abs(y2 - y1) ){
            if (x2 >= x1 && x2 >= tuple.x && tuple.x >= x1 
                        || x2 < x1 && x1 >= tuple.x && tuple.x >= x2){
                return true;
            }
		} else {
            if ( y2 >= y1 && y2 >= tuple.y && tuple.y >= y1 
                        || y2 < y1 && y1 >= tuple.y && tuple.y >= y2){
                return true;
            }
		}
		return false;
	}
	
	/**
	 * Writes the point of the segment nearest to the given point into tuple.
	 * @return tuple
	 */
	private static Point2D.Double nearestPointOnSegment(Point2D.Double tuple, double vertex1X, double vertex1Y, double vertex2X, double vertex2Y, double pointX, double pointY ) {
		
		projectOntoLine( tuple, vertex1X, vertex1Y, vertex2X, vertex2Y, pointX, pointY );
		
		// if the projection lies outside the segment, take the nearer endpoint
	    if (!isWithinSegment( tuple, vertex1X, vertex1Y, vertex2X, vertex2Y ) ){
	            
	            double vp1X, vp1Y;
	            vp1X = pointX - vertex1X;
	            vp1Y = pointY - vertex1Y;
	            
	            double vp2X, vp2Y;
	            vp2X = pointX - vertex2X;
	            vp2Y = pointY - vertex2Y;

                // Squared lengths compare the same as lengths; on a tie the second endpoint is
                // taken.
                double vp1Length = squaredLength(vp1X, vp1Y);
                double vp2Length = squaredLength(vp2X, vp2Y);
                
	            // the first endpoint is nearer
	            if (vp1Length < vp2Length){
	                tuple.x = vertex1X;
	                tuple.y = vertex1Y;
	            } else {
	                // else the second one
	            	tuple.x = vertex2X;
	                tuple.y = vertex2Y;
	            }
	    }
	    return tuple;
	}
}
