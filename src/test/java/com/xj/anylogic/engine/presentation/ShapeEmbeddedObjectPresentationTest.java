/*
 * Checks that an embedded-object shape draws the embedded object's first persistent shape under
 * its own position, scale and rotation, and maps clicks back into that shape's local coordinates.
 * Square records the transform it is drawn with and the point it is clicked at, so drawnPoint can
 * turn a local point into panel coordinates.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.ActiveObject;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ShapeEmbeddedObjectPresentationTest {

	/** A 10x10 square at its origin that records how it is drawn and clicked. */
	static final class Square extends Shape {
		private static final long serialVersionUID = 1L;
		AffineTransform drawnWith;
		Point2D clickedAt;

		@Override
		public void draw(Panel panel, Graphics2D g, AffineTransform parent, boolean isTriggerPresented) {
			// Keeps its own copy of the transform, so the record stays as drawn even if the caller
			// later changes or reuses the one it passed.
			drawnWith = new AffineTransform(parent);
		}

		@Override
		public boolean contains(double x, double y) {
			return x >= 0 && x <= 10 && y >= 0 && y <= 10;
		}

		@Override
		public boolean onClick(double x, double y) {
			clickedAt = new Point2D.Double(x, y);
			return true;
		}
	}

	private final Square square = new Square();

	private final ActiveObject embedded = new ActiveObject(null, null, null) {
		private static final long serialVersionUID = 1L;
		// Slot 0 is the only persistent shape the embedded object reports; every other index gives
		// null.
		private final ShapeGroup presentation = new ShapeGroup(null, true, 0, 0, 0, square);

		@Override
		public Object getPersistentShape(int index) {
			return index == 0 ? presentation : null;
		}
	};

	private final ShapeEmbeddedObjectPresentation shape =
			new ShapeEmbeddedObjectPresentation(null, true, 100, 50, 7, 0, false, embedded);

	private Point2D drawnPoint(double x, double y) {
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB).createGraphics();
		shape.draw(null, g, new AffineTransform(), false);
		g.dispose();
		// Maps a point of the square's local space through the last transform the square was drawn
		// with.
		return square.drawnWith.transform(new Point2D.Double(x, y), null);
	}

	@Test
	public void drawsAndPassesClicksToEmbeddedObject() {
		assertSame(shape, embedded.getOwnerShape());
		shape.setScale(2);
		// Origin (100, 50) plus local (1, 0) scaled by 2 gives (102, 50).
		assertEquals(new Point2D.Double(102, 50), drawnPoint(1, 0));

		assertTrue(shape.contains(104, 56));
		// Panel point (104, 56) maps back to ((104 - 100) / 2, (56 - 50) / 2) = (2, 3), which is
		// inside the square.
		assertTrue(shape.onClickAt(104, 56, false));
		assertEquals(new Point2D.Double(2, 3), square.clickedAt);
		assertTrue(shape.lastClickHit);

		// Point (200, 200) maps to local (50, 75), outside the square, so the click misses.
		assertFalse(shape.onClickAt(200, 200, false));
		assertFalse(shape.lastClickHit);
		shape.setVisible(false);
		assertFalse(shape.onClickAt(104, 56, false));
	}

	@Test
	public void rotationAndZAreKeptApart() {
		assertEquals(7, shape.getZ(), 0);
		shape.setRotation(Math.PI / 2);
		assertEquals(7, shape.getZ(), 0);
		Point2D p = drawnPoint(1, 0);
		// A quarter turn takes local (1, 0) to (0, 1), so the point lands at (100, 51).
		assertEquals(100, p.getX(), 1e-9);
		assertEquals(51, p.getY(), 1e-9);

		shape.setZ(3);
		shape.setPos(10, 20, 4);
		// setPos takes the z given to it, replacing the earlier setZ(3).
		assertEquals(4, shape.getZ(), 0);
		p = drawnPoint(0, 0);
		assertEquals(10, p.getX(), 1e-9);
		assertEquals(20, p.getY(), 1e-9);
	}
}
