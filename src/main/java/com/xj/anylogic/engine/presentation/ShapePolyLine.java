package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Path2D;
import com.xj.anylogic.engine.Point;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A polyline through pointCount points (dx, dy) relative to the shape origin. Colours are Paints (or null for none).
 * An agent can move along it (see {@link Path2D}).
 */
public class ShapePolyLine extends Shape implements Path2D {
	private static final long serialVersionUID = -4790338937286733870L;

	Object fillColor, lineColor;
	int pointCount;
	double[] dx, dy;
	boolean closed;
	float lineWidth = 1f;
	int lineStyle;

	public ShapePolyLine() {
	}

	public ShapePolyLine(boolean visible, double x, double y, Object fillColor, Object lineColor, int pointCount, final double[] dx, final double[] dy, boolean closed, double lineWidth, int lineStyle) {
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.fillColor = fillColor;
		this.lineColor = lineColor;
		this.pointCount = pointCount;
		// dx and dy are stored by reference and are not checked against pointCount, so later
		// changes to the caller's arrays change the shape.
		this.dx = dx;
		this.dy = dy;
		this.closed = closed;
		// The line width is narrowed to float.
		this.lineWidth = (float) lineWidth;
		this.lineStyle = lineStyle;
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform parent, boolean isTriggerPresented) {
		if (!shouldDraw(isTriggerPresented))
			return;
		PresentationSupport.drawPolyline(panel, g, parent, x, y, rotation, scaleX, scaleY, lineColor instanceof Color ? (Color) lineColor : null,
			fillColor instanceof Color ? (Color) fillColor : null, pointCount, dx, dy, closed, lineWidth, lineStyle, false);
	}

	@Override
	public boolean contains(double x, double y) {
		return PresentationSupport.polylineContains(PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX),
			PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY), pointCount, dx, dy);
	}

	/** @return the parent-frame x (coordinate 0) or y (1) of point k */
	private double parentCoordinate(int k, int axis) {
		double px = dx[k] * scaleX, py = dy[k] * scaleY, c = Math.cos(rotation), s = Math.sin(rotation);
		return axis == 0 ? x + px * c - py * s : y + px * s + py * c;
	}

	private double extreme(int axis, boolean max) {
		double result = max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		for (int k = 0; k < pointCount; k++)
			result = max ? Math.max(result, parentCoordinate(k, axis)) : Math.min(result, parentCoordinate(k, axis));
		return result;
	}

	/** @return the smallest x of the points in the parent frame */
	public double getXMin() {
		return extreme(0, false);
	}

	/** @return the largest x of the points in the parent frame */
	public double getXMax() {
		return extreme(0, true);
	}

	/** @return the smallest y of the points in the parent frame */
	public double getYMin() {
		return extreme(1, false);
	}

	/** @return the largest y of the points in the parent frame */
	public double getYMax() {
		return extreme(1, true);
	}

	/** @return a uniformly drawn parent-frame point inside the area of the polyline (the first point if none is found) */
	public Point randomPointInside() {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		double x0 = getXMin(), x1 = getXMax(), y0 = getYMin(), y1 = getYMax();
		for (int attempt = 0; attempt < 10000; attempt++) {
			double px = x0 + random.nextDouble() * (x1 - x0), py = y0 + random.nextDouble() * (y1 - y0);
			if (contains(px, py))
				return new Point(px, py);
		}
		return new Point(parentCoordinate(0, 0), parentCoordinate(0, 1));
	}

	@Override
	public double getX() {
		return x;
	}

	@Override
	public double getY() {
		return y;
	}

	@Override
	public int getNPoints() {
		return pointCount;
	}

	public double getPointDx(int num) {
		return dx[num];
	}

	public double getPointDy(int num) {
		return dy[num];
	}

	public void setPointDx(int num, double value) {
		dx[num] = value;
	}

	public void setPointDy(int num, double value) {
		dy[num] = value;
	}

	public void setPoint(int num, double x, double y) {
		dx[num] = x;
		dy[num] = y;
	}

	/** @return a copy with its own point arrays */
	@Override
	public ShapePolyLine clone() {
		ShapePolyLine copy = (ShapePolyLine) super.clone();
		copy.dx = dx == null ? null : dx.clone();
		copy.dy = dy == null ? null : dy.clone();
		return copy;
	}
}
