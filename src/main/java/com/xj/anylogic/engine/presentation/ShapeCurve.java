/*
 * Defines a polyline shape drawn as a curve through its points, keeping the polyline's position,
 * rotation, scale and point offsets. Hit tests first convert the query point into the shape's
 * local frame and then check it against the dx/dy offsets through PresentationSupport. The
 * manualControlPoints flag only reaches the drawing call, so clicks and contains ignore it. Bounds
 * queries and randomPointInside throw, and the point accessors pass straight to the polyline.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Point;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class ShapeCurve extends ShapePolyLine {
	private static final long serialVersionUID = 5801072446732149500L;

	/**
	 * Defaults to false. It is read only by draw and the getter.
	 */
	private boolean manualControlPoints = false;
	
	public ShapeCurve() {
	}
	
	/**
	 * @deprecated Use {@link #ShapeCurve(boolean, double, double, Object, Object, int, boolean, double[], double[], boolean, double, int)}.
	 */
	@Deprecated
	public ShapeCurve(boolean visible, double x, double y, Color fillColor, Color lineColor, int pointCount, final double[] dx, final double[] dy, boolean closed, double lineWidth, int lineStyle) {
		// Keeps the older signature working by fixing manualControlPoints to false.
		this(visible, x, y, (Object)fillColor, (Object)lineColor, pointCount, false, dx, dy, closed, lineWidth, lineStyle);
	}

	public ShapeCurve(boolean visible, double x, double y, Color fillColor, Color lineColor, int pointCount, boolean manualControlPoints, final double[] dx, final double[] dy, boolean closed, double lineWidth, int lineStyle) {
		// The casts to Object select the Object-typed constructor; without them the call would
		// resolve to this same constructor.
		this(visible, x, y, (Object)fillColor, (Object)lineColor, pointCount, manualControlPoints, dx, dy, closed, lineWidth, lineStyle);
	}
	public ShapeCurve(boolean visible, double x, double y, Object fillColor, Object lineColor, int pointCount, boolean manualControlPoints, final double[] dx, final double[] dy, boolean closed, double lineWidth, int lineStyle) {
		// The superclass stores the shared geometry and style, and the flag is set afterwards.
		super(visible, x, y, fillColor, lineColor, pointCount, dx, dy, closed, lineWidth, lineStyle);
		this.manualControlPoints = manualControlPoints;
	}
	
	@Override
	public boolean onClickAt(double x, double y, boolean isTriggerPresented) {
		// Resets lastClickHit so a hit from an earlier click is not left behind when this click
		// cannot be handled.
		if(!canHandleClick(isTriggerPresented)) {
			return lastClickHit = false;
		}
		
		// Undoes the shape's position, rotation and per-axis scale so the point can be compared
		// with the dx/dy offsets.
		double localX = PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double localY = PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		
		// onClick receives local coordinates, and only on a hit; a miss returns false without
		// calling it.
		lastClickHit = PresentationSupport.curveContains(localX, localY, pointCount, dx, dy);
		if(lastClickHit)
			return onClick(localX, localY);
		else
			return false;
	}

	@Override
	public boolean contains(double x, double y) {
		// Uses the same local-frame test as onClickAt, but with no click gating and no change to
		// lastClickHit.
		double localX = PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double localY = PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		
		return PresentationSupport.curveContains(localX, localY, pointCount, dx, dy);
	}
	
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform screenTransform, boolean isTriggerPresented) {
		if(!shouldDraw(isTriggerPresented))
			return;
		
        // The curve is computed and painted from the points together with manualControlPoints.
        PresentationSupport.drawCurve(panel, g, screenTransform, x, y, rotation, scaleX, scaleY, lineColor, fillColor, pointCount, manualControlPoints, dx, dy, closed, lineWidth, lineStyle);
	}
	
	// --------- ShapePolyLine methods not supported by ShapeCurve ----------------------
	
	/**
	 * @exception UnsupportedOperationException always thrown
	 */
	@Override
	public double getXMin() {
		// Each bounds query below throws instead of reporting the polyline's extent.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @exception UnsupportedOperationException always thrown
	 */
	@Override
	public double getXMax() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @exception UnsupportedOperationException always thrown
	 */
	@Override
	public double getYMin() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @exception UnsupportedOperationException always thrown
	 */
	@Override
	public double getYMax() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @exception UnsupportedOperationException always thrown
	 */
	@Override
	public Point randomPointInside() {
		throw new UnsupportedOperationException();
	}

	public boolean isManualControlPoints() {
		return manualControlPoints;
	}

	public void setManualControlPoints(boolean manualControlPoints) {
		// The change shows up on the next draw; hit testing is unaffected.
		this.manualControlPoints = manualControlPoints;
	}
	@Override
	public double getPointDx(int num) {
		// These overrides add no behaviour and delegate to the polyline unchanged.
		return super.getPointDx(num);
	}

	@Override
	public double getPointDy(int num) {
		return super.getPointDy(num);
	}

	@Override
	public void setPointDx(int num, double value) {
		super.setPointDx(num, value);
	}

	@Override
	public void setPointDy(int num, double value) {
		super.setPointDy(num, value);
	}

	@Override
	public void setPoint(int num, double x, double y) {
		super.setPoint(num, x, y);
	}
	
	// ----------- Cloning ----------------------
	
	@Override
	public final ShapeCurve clone() {
		// The cast narrows the return type so callers get a ShapeCurve directly.
		return (ShapeCurve) super.clone();
	}	

}
