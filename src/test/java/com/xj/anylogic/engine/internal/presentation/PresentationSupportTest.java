/*
 * Tests PresentationSupport's mapping between a shape's local frame and its parent frame, and its
 * hit tests, which take points already in the local frame. The first test draws through a real
 * Graphics2D so that applyTransform's result can be checked against toLocalX and toLocalY.
 */
package com.xj.anylogic.engine.internal.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class PresentationSupportTest {

	@Test
	public void toLocalIsTheExactInverseOfApplyTransform() {
		// A one-pixel image only supplies a Graphics2D to carry the transform.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		// The parent's translation (5,-3) is taken off again further down, which leaves px and py
		// in the parent frame.
		AffineTransform parent = AffineTransform.getTranslateInstance(5, -3);
		// Rotation, unequal scales and a negative sy are all used, so the inverse has to undo each
		// of them.
		double x = 40, y = 25, rotation = 0.7, sx = 2, sy = -0.5;
		PresentationSupport.applyTransform(g, parent, x, y, rotation, sx, sy);
		// Sends the local point (3,4) to device space.
		Point2D device = g.getTransform().transform(new Point2D.Double(3, 4), null);
		// the local point seen from the parent frame (device minus parent translation)
		double px = device.getX() - 5, py = device.getY() + 3;
		assertEquals(3, PresentationSupport.toLocalX(px, py, x, y, rotation, sx), 1e-9);
		assertEquals(4, PresentationSupport.toLocalY(px, py, x, y, rotation, sy), 1e-9);
		// a quarter turn clockwise on screen maps local +x onto parent +y
		assertEquals(10, PresentationSupport.toLocalX(0, 10, 0, 0, Math.PI / 2, 1), 1e-9);
		assertEquals(0, PresentationSupport.toLocalY(0, 10, 0, 0, Math.PI / 2, 1), 1e-9);
		assertEquals(-10, PresentationSupport.toLocalY(10, 0, 0, 0, Math.PI / 2, 1), 1e-9);
		g.dispose();
	}

	@Test
	public void hitTestsWorkInTheLocalFrame() {
		assertTrue(PresentationSupport.rectangleContains(10, 5, 20, 10));
		// A negative width and height accept a point on the negative side of the origin.
		assertTrue(PresentationSupport.rectangleContains(-10, -5, -20, -10));
		assertFalse(PresentationSupport.rectangleContains(21, 5, 20, 10));
		// Both oval cases agree with an ellipse centred on the local origin with half-axes 20 and
		// 10: (19,0) gives 0.9025 and (15,8) gives 1.2025.
		assertTrue(PresentationSupport.ovalContains(19, 0, 20, 10));
		assertFalse(PresentationSupport.ovalContains(15, 8, 20, 10));
		// Against the segment from the origin to (100,0) with last argument 3, a point 1 off the
		// segment passes and a point 2 off fails.
		assertTrue(PresentationSupport.lineContains(50, 1, 100, 0, 3));
		assertFalse(PresentationSupport.lineContains(50, 2, 100, 0, 3));
		// arc from 0 to a quarter turn clockwise (towards +y)
		assertTrue(PresentationSupport.arcContains(5, 5, 10, 10, 0, Math.PI / 2));
		assertFalse(PresentationSupport.arcContains(5, -5, 10, 10, 0, Math.PI / 2));
		// A 40 by 40 square outline: (20,20) is its centre and (60,20) lies beyond its right side.
		double[] dx = { 0, 40, 40, 0 }, dy = { 0, 0, 40, 40 };
		assertTrue(PresentationSupport.polylineContains(20, 20, 4, dx, dy));
		assertTrue(PresentationSupport.curveContains(20, 20, 4, dx, dy));
		assertFalse(PresentationSupport.polylineContains(60, 20, 4, dx, dy));
	}
}
