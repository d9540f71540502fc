package com.xj.anylogic.engine.graph.algorithms;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.graph.Edge;
import com.xj.anylogic.engine.graph.GraphPath;
import com.xj.anylogic.engine.graph.Vertex;

import java.util.Collection;
import java.util.Map;

public final class GeometryUtils {
	/**
	 * Mutable result holder. The intersection routines write fX and fY directly, so one instance
	 * can be reused across calls.
	 */
	public static final class Point {
		public Point() {
			this(0, 0);
		}

		public Point(double x, double y) {
			fX = x;
			fY = y;
		}

		public final void setX(double x) {
			fX = x;
		}

		public final double getX() {
			return fX;
		}

		public final void setY(double y) {
			fY = y;
		}

		public final double getY() {
			return fY;
		}

		private double fX;
		private double fY;
	}

	/**
	 * Static helpers only. Throwing here also blocks instantiation through reflection.
	 */
	private GeometryUtils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates the info with the factory and registers it under GraphNodeInfos.Geometry. The cast
	 * to T is unchecked, so a type mismatch only surfaces as ClassCastException where the caller
	 * assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IVertexGeometryInfo> T addGeometryInfo(Vertex vertex, IGeometryInfoFactory factory, Map<String, Object> userContext) {
		if (vertex == null)
			throw new IllegalArgumentException("Argument 'vertex' is null");
		if (factory == null)
			throw new IllegalArgumentException("Argument 'factory' is null");

		IVertexGeometryInfo info = factory.createVertexInfo(vertex, userContext);
		vertex.addInfo(GraphNodeInfos.Geometry.getName(), info);
		return (T) info;
	}

	/**
	 * Throws IllegalArgumentException if no geometry info is registered on the vertex. The cast to
	 * T is unchecked, as in addGeometryInfo.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IVertexGeometryInfo> T getGeometryInfo(final Vertex vertex) {
		if (vertex == null)
			throw new IllegalArgumentException("Argument 'vertex' is null");

		if (!vertex.isSupportedInfo(GraphNodeInfos.Geometry.getName()))
			throw new IllegalArgumentException("Argument 'vertex' not supported geometry info");

		return (T) vertex.getInfo(GraphNodeInfos.Geometry.getName());
	}

	@SuppressWarnings("unchecked")
	public static <T extends IEdgeGeometryInfo> T addGeometryInfo(Edge edge, IGeometryInfoFactory factory, Map<String, Object> userContext) {
		if (edge == null)
			throw new IllegalArgumentException("Argument 'edge' is null");
		if (factory == null)
			throw new IllegalArgumentException("Argument 'factory' is null");

		IEdgeGeometryInfo info = factory.createEdgeInfo(edge, userContext);
		edge.addInfo(GraphNodeInfos.Geometry.getName(), info);
		return (T) info;
	}

	/**
	 * Same rules as the vertex overload: it throws if no geometry info is registered, and the cast
	 * is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IEdgeGeometryInfo> T getGeometryInfo(final Edge edge) {
		if (edge == null)
			throw new IllegalArgumentException("Argument 'edge' is null");

		if (!edge.isSupportedInfo(GraphNodeInfos.Geometry.getName()))
			throw new IllegalArgumentException("Argument 'edge' not supported geometry info");

		return (T) edge.getInfo(GraphNodeInfos.Geometry.getName());
	}

	public static boolean isIntersectedLine(Vertex vertexA, Vertex vertexB, Collection<Edge> edges, boolean bExcludeCommonVertex) {
		IVertexGeometryInfo geomI = getGeometryInfo(vertexA);
		IVertexGeometryInfo geomJ = getGeometryInfo(vertexB);
		return isIntersectedLine(geomI.getX(), geomI.getY(), geomJ.getX(), geomJ.getY(), edges, bExcludeCommonVertex);
	}

	/**
	 * Returns true at the first edge that crosses the line and false for an empty collection.
	 * Every edge must carry geometry info. One Point is shared because only the boolean is needed.
	 */
	public static boolean isIntersectedLine(double lineStartX, double lineStartY, double lineFinishX, double lineFinishY, Collection<Edge> edges, boolean bExcludeCommonVertex) {
		boolean bResult = false;
		Point intersectionPoint = new Point();
		for (Edge edge : edges) {
			IEdgeGeometryInfo info = getGeometryInfo(edge);
			boolean result = isIntersectedLine(intersectionPoint, lineStartX, lineStartY, lineFinishX, lineFinishY, info.getSourceX(), info.getSourceY(), info.getTargetX(), info.getTargetY(), bExcludeCommonVertex);
			if (result) {
				bResult = true;
				break;
			}
		}

		return bResult;
	}

	public static boolean isIntersectedLine(Edge edgeA, Edge edgeB, boolean bExcludeCommonVertex) {
		return isIntersectedLine(new Point(), edgeA, edgeB, bExcludeCommonVertex);
	}

	/**
	 * The Point receives the intersection coordinates when true is returned.
	 */
	public static boolean isIntersectedLine(Point intersectionPoint, Edge edgeA, Edge edgeB, boolean bExcludeCommonVertex) {
		return isIntersectedLine(intersectionPoint, edgeA.getSource(), edgeA.getTarget(), edgeB.getSource(), edgeB.getTarget(), bExcludeCommonVertex);
	}

	public static boolean isIntersectedLine(Vertex vA1, Vertex vA2, Vertex vB1, Vertex vB2, boolean bExcludeCommonVertex) {
		return isIntersectedLine(new Point(), vA1, vA2, vB1, vB2, bExcludeCommonVertex);
	}

	public static boolean isIntersectedLine(Point intersectionPoint, Vertex vA1, Vertex vA2, Vertex vB1, Vertex vB2, boolean bExcludeCommonVertex) {
		IVertexGeometryInfo geomA1 = getGeometryInfo(vA1);
		IVertexGeometryInfo geomA2 = getGeometryInfo(vA2);
		IVertexGeometryInfo geomB1 = getGeometryInfo(vB1);
		IVertexGeometryInfo geomB2 = getGeometryInfo(vB2);
		return isIntersectedLine(intersectionPoint, geomA1.getX(), geomA1.getY(), geomA2.getX(), geomA2.getY(), geomB1.getX(), geomB1.getY(), geomB2.getX(), geomB2.getY(), bExcludeCommonVertex);
	}

	/**
	 * Checks whether the two segments intersect.
	 *
	 * @param xp00 x-coord of first point of first segment.
	 * @param yp00 y-coord of first point of first segment.
	 * @param xp10 x-coord of second point of first segment.
	 * @param yp10 y-coord of second point of first segment.
	 * @param xp01 x-coord of first point of second segment.
	 * @param yp01 y-coord of first point of second segment.
	 * @param xp11 x-coord of second point of second segment.
	 * @param yp11 y-coord of second point of second segment.
	 * @param bExcludeCommonVertex if false, segments sharing an end point are reported as not intersecting
	 * @return <CODE>true</CODE> if the two segments intersect;
	 * <CODE>false</CODE> otherwise.
	 */
	public static boolean isIntersectedLine(double xp00, double yp00, double xp10, double yp10, double xp01, double yp01, double xp11, double yp11, boolean bExcludeCommonVertex) {
		Point collisionPIntersection = intersectionSegments(new Point(), xp00, yp00, xp10, yp10, xp01, yp01, xp11, yp11, bExcludeCommonVertex);

		return collisionPIntersection != null;
	}

	/**
	 * Reassigning the parameter only changes the local. The caller's Point is filled in place on
	 * success, and it may be overwritten even when false is returned.
	 */
	public static boolean isIntersectedLine(Point collisionPIntersection, double xp00, double yp00, double xp10, double yp10, double xp01, double yp01, double xp11, double yp11, boolean bExcludeCommonVertex) {
		collisionPIntersection = intersectionSegments(collisionPIntersection, xp00, yp00, xp10, yp10, xp01, yp01, xp11, yp11, bExcludeCommonVertex);

		return collisionPIntersection != null;
	}


	public static Point intersectionSegments(double xp00, double yp00, double xp10, double yp10, double xp01, double yp01, double xp11, double yp11, boolean bExcludeCommonVertex) {
		return intersectionSegments(new Point(), xp00, yp00, xp10, yp10, xp01, yp01, xp11, yp11, bExcludeCommonVertex);
	}

	/**
	 * If bExcludeCommonVertex is false, an exact coordinate match between any end of one segment
	 * and any end of the other returns null before any computation. If it is true, shared
	 * endpoints lie on both segments and normally count as an intersection.
	 */
	public static Point intersectionSegments(Point collisionPIntersection, double xp00, double yp00, double xp10, double yp10, double xp01, double yp01, double xp11, double yp11, boolean bExcludeCommonVertex) {
		if (!bExcludeCommonVertex) {
			boolean sameSourceVertex = (xp00 == xp01 && yp00 == yp01) || (xp00 == xp11 && yp00 == yp11);
			boolean sameTargetVertex = (xp10 == xp01 && yp10 == yp01) || (xp10 == xp11 && yp10 == yp11);
			if (sameSourceVertex || sameTargetVertex)
				return null;
		}

		collisionPIntersection = computeSegmentIntersection(collisionPIntersection, xp00, yp00, xp10, yp10, xp01, yp01, xp11, yp11);

		return collisionPIntersection;
	}

	// Intersects the lines through both segments and keeps the point only if it lies on both segments
	private static Point computeSegmentIntersection(Point collisionPIntersection, double xp00, double yp00, double xp10, double yp10, double xp01, double yp01, double xp11, double yp11) {
		// Vertical segments give infinite slopes. These are clamped to ±1E25 so the intercepts and
		// the x formula stay finite. Example: A (0,0)-(2,2) gives ma 1, ba 0; C (0,2)-(2,0) gives
		// mc -1, bc 2; then x = (2-0)/(1+1) = 1 and y = 1.
		double ma, mc; // A and C slope
		double ba, bc; // A and C b-Coord
		// Compute the gradient for the first edge
		ma = (yp10 - yp00) / (xp10 - xp00);
		// Compute the gradient for the second\edge
		mc = (yp11 - yp01) / (xp11 - xp01);

		if (ma == Double.POSITIVE_INFINITY) {
			ma = 1E25; // Gradient tend to infinity by positive way
		}

		if (ma == Double.NEGATIVE_INFINITY) {
			ma = -1E25; // Gradient tend to infinity by negative way
		}

		if (mc == Double.POSITIVE_INFINITY) {
			mc = 1E25; // Gradient tend to infinity by positive way
		}

		if (mc == Double.NEGATIVE_INFINITY) {
			mc = -1E25; // Gradient tend to infinity by negative way
		}

		ba = yp00 - ma * xp00;
		bc = yp01 - mc * xp01;

		// Detect colliner (parallel) lines
		if (ma == mc) {
			// Parallel and collinear segments both yield null, even when collinear segments
			// overlap.
			collisionPIntersection = null;
		} else {
			collisionPIntersection.fX = (bc - ba) / (ma - mc);
			collisionPIntersection.fY = 0.0;
			// y is taken from the segment spanning more x. Its slope is less steep, so it
			// magnifies any error in x less than a near-vertical or clamped slope would.
			if (Math.abs(xp10 - xp00) > Math.abs(xp11 - xp01)) {
				collisionPIntersection.fY = ma * collisionPIntersection.fX + ba;
			} else {
				collisionPIntersection.fY = mc * collisionPIntersection.fX + bc;
			}
		}

		// The point must lie within both segments, not just on both lines.
		if ((collisionPIntersection == null || (!isWithinSegmentBounds(collisionPIntersection, xp00, yp00, xp10, yp10))) || (!isWithinSegmentBounds(collisionPIntersection, xp01, yp01, xp11, yp11))) {
			collisionPIntersection = null;
		}

		return collisionPIntersection;

	}

	// Intersection point of the lines through both segments, or null if they are parallel
	private static Point computeLineIntersection(Point collisionPIntersection, double xp00, double yp00, double xp10, double yp10, double xp01, double yp01, double xp11, double yp11) {
		double ma, mc; // A and C slope
		double ba, bc; // A and C b-Coord
		// Compute the gradient for the first edge
		ma = (yp10 - yp00) / (xp10 - xp00);
		// Compute the gradient for the second\edge
		mc = (yp11 - yp01) / (xp11 - xp01);

		if (ma == Double.POSITIVE_INFINITY) {
			ma = 1E25; // Gradient tend to infinity by positive way
		}

		if (ma == Double.NEGATIVE_INFINITY) {
			ma = -1E25; // Gradient tend to infinity by negative way
		}

		if (mc == Double.POSITIVE_INFINITY) {
			mc = 1E25; // Gradient tend to infinity by positive way
		}

		if (mc == Double.NEGATIVE_INFINITY) {
			mc = -1E25; // Gradient tend to infinity by negative way
		}

		ba = yp00 - ma * xp00;
		bc = yp01 - mc * xp01;

		// Detect colliner (parallel) lines
		if (ma == mc) {
			collisionPIntersection = null;
		} else {
			collisionPIntersection.fX = (bc - ba) / (ma - mc);
			collisionPIntersection.fY = 0.0;
			if (Math.abs(xp10 - xp00) > Math.abs(xp11 - xp01)) {
				collisionPIntersection.fY = ma * collisionPIntersection.fX + ba;
			} else {
				collisionPIntersection.fY = mc * collisionPIntersection.fX + bc;
			}
		}

		return collisionPIntersection;

	}

	/**
	 * Checks whether a point lies within a segment bounding rectangle. Note that
	 * it is assumed that the point is already on the line of the segment, and
	 * should not be used as standalone.
	 *
	 * @param p the point to check.
	 * @param x1 x-coord of first point of the segment
	 * @param y1 y-coord of first point of the segment
	 * @param x2 x-coord of second point of the segment
	 * @param y2 y-coord of second point of the segment
	 * @return <CODE>true</CODE> if the point lies within the bounding rectangle;
	 * <CODE>false</CODE> otherwise.
	 */
	private static final boolean isWithinSegmentBounds(Point p, double x1, double y1, double x2, double y2) {
		// Only the axis along which the segment extends more is tested, because the point is
		// assumed to be on the line already. A vertical segment is therefore tested on y. Bounds
		// are inclusive, so endpoints count.
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
			if ((x2 >= x1 && x2 >= p.fX && p.fX >= x1) || (x2 < x1 && x1 >= p.fX && p.fX >= x2)) {
				return true;
			}
		} else {
			if ((y2 >= y1 && y2 >= p.fY && p.fY >= y1) || (y2 < y1 && y1 >= p.fY && p.fY >= y2)) {
				return true;
			}
		}
		return false;
	}

	public static double getDistance(Vertex vertexA, Vertex vertexB) {
		IVertexGeometryInfo geomA = getGeometryInfo(vertexA);
		IVertexGeometryInfo geomB = getGeometryInfo(vertexB);
		return getDistance(geomA.getX(), geomA.getY(), geomB.getX(), geomB.getY());
	}

	public static double getDistance(double x1, double y1, double x2, double y2) {
		return Utilities.getDistance(x1, y1, x2, y2);
	}

	public static double getDistanceFromPointToLine(double cx, double cy, double x1, double y1, double x2, double y2) {
		// The point comes first here but last in Utilities.getDistanceFromPointToLine, so the
		// arguments are reordered.
		return Utilities.getDistanceFromPointToLine(x1, y1, x2, y2, cx, cy);
	}

	/**
	 * Sums the stored edge lengths, not coordinate distances. An empty path gives 0. Every edge
	 * needs geometry info.
	 */
	public static double getPathLength(GraphPath path) {
		if (path == null)
			throw new IllegalArgumentException("Argument 'path' is null");

		double sum = 0;
		for (Edge edge : path.getEdges()) {
			IEdgeGeometryInfo info = getGeometryInfo(edge);
			sum += info.getLength();
		}

		return sum;
	}

	public static boolean isCircleLineIntersect(double x2, double y2, double x, double y, double circleX, double circleY, double radius) {
		final double x1 = x2;
		final double y1 = y2;
		final double x0 = x;
		final double y0 = y;
		final double xc = circleX;
		final double yc = circleY;
		final double r = radius;

		double dx = x0 - x1;
		double dy = y0 - y1;

		// Substituting P = (x2,y2) + t((x,y) - (x2,y2)) into the circle equation gives a t² + b t
		// + cc = 0. A negative discriminant means even the infinite line misses the circle. A zero
		// discriminant (tangent) goes on to the checks below.
		double a = dx * dx + dy * dy;
		double b = 2 * (dx * (x1 - xc) + dy * (y1 - yc));
		double cc = xc * xc + yc * yc + (x1 * x1 + y1 * y1) - 2 * (xc * x1 + yc * y1) - r * r;
		double det = b * b - 4 * a * cc;
		if (det < 0) {
			return false;
		}
		double t1 = (-b + Math.sqrt(b * b - 4 * a * cc)) / (2 * a);
		double xp1 = x1 + t1 * dx;
		double yp1 = y1 + t1 * dy;
		double t2 = (-b - Math.sqrt(b * b - 4 * a * cc)) / (2 * a);
		double xp2 = x1 + t2 * dx;
		double yp2 = y1 + t2 * dy;

		double xChecked = 0;
		double yChecked = 0;
		// Chooses the endpoint farther from the centre; on a tie, (x2,y2) is chosen.
		if (getDistance(x2, y2, xc, yc) < getDistance(x, y, xc, yc)) {
			xChecked = x;
			yChecked = y;
		} else {
			xChecked = x2;
			yChecked = y2;
		}

		// It is a hit when either crossing lies closer to that endpoint than the segment length.
		// Example: segment (0,0)-(10,0), centre (5,0), r 1: the crossings are at x 4 and 6. The
		// tie picks (0,0), and 4 < 10 gives true.
		if ((getDistance(xChecked, yChecked, xp1, yp1) < getDistance(x2, y2, x, y)) ||
				(getDistance(xChecked, yChecked, xp2, yp2) < getDistance(x2, y2, x, y))) {
			return true;
		} else {
			return false;
		}
	}
}
