/*
 * Tests Presentable's drawing, hit testing, click dispatch and deserialization fix-up. Scene
 * describes nine shapes purely through overridden index callbacks, while PersistentScene returns a
 * ShapeGroup object from getPersistentShape. draw paints either kind onto a white 240x240 image,
 * and rgb reads pixels without alpha, so tests compare exact colours at points that lie inside
 * exactly one shape. Click tests check that the topmost shape gets the click first, in its own
 * local coordinates, and that a declined click falls through to the shape below. A serialization
 * round trip checks that the deserialized copy becomes the presentable of the group, the curve
 * inside it and the replica.
 */
package com.xj.anylogic.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ReplicatedShape;
import com.xj.anylogic.engine.presentation.ShapeCurve;
import com.xj.anylogic.engine.presentation.ShapeGroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PresentableTest {

	/** Shapes by index: 0 group; 1, 8 overlapping rectangles; 2 oval; 3 line; 4 polyline; 5 curve; 6 text; 7 replicated rectangle. */
	static class Scene extends Presentable {
		private static final long serialVersionUID = 1L;
		/**
		 * Each click is recorded as "shape/replication@x,y", with the local coordinates rounded.
		 */
		final List<String> clicks = new ArrayList<String>();
		/**
		 * hideRectangles hides shapes 1 and 8. When consumeTop is false, shape 8 declines its
		 * clicks.
		 */
		boolean hideRectangles, consumeTop = true;
		/**
		 * layerX is the x of group 0, so changing it moves every shape the group holds.
		 */
		double layerX;

		@Override public Engine getEngine() { return null; }
		@Override public Presentation getPresentation() { return null; }
		/**
		 * One type per index from 0 to 8. Shape 8 is a second rectangle that overlaps shape 1.
		 */
		@Override public int getShapeType(int i) {
			return new int[] { SHAPE_GROUP, SHAPE_RECTANGLE, SHAPE_OVAL, SHAPE_LINE, SHAPE_POLYLINE, SHAPE_CURVE, SHAPE_TEXT,
				SHAPE_RECTANGLE, SHAPE_RECTANGLE }[i];
		}
		/**
		 * Shape 8 follows shape 1 in the group's content, and the tests expect it to be painted
		 * over 1 and to be offered a click at (30,30) before 1.
		 */
		@Override public int[] getShapeGroupContent(int i) { return i == 0 ? new int[] { 1, 8, 2, 3, 4, 5, 6, 7 } : super.getShapeGroupContent(i); }
		@Override public boolean isShapeVisible(int i) { return !(hideRectangles && (i == 1 || i == 8)); }
		/**
		 * Only shape 7 has two copies: copy 0 at (150,10), and copy 1 at (220,60), rotated by 90
		 * degrees and scaled by 2.
		 */
		@Override public int getShapeReplication(int i) { return i == 7 ? 2 : 1; }
		/**
		 * Both coordinate tables are indexed by shape, and only shape 7 depends on the copy index
		 * j.
		 */
		@Override public double getShapeX(int i, int j) { return new double[] { layerX, 10, 100, 10, 10, 10, 80, j == 0 ? 150 : 220, 20 }[i]; }
		@Override public double getShapeY(int i, int j) { return new double[] { 0, 10, 30, 80, 100, 150, 150, j == 0 ? 10 : 60, 20 }[i]; }
		@Override public double getShapeRotation(int i, int j) { return i == 7 && j == 1 ? Math.PI / 2 : 0; }
		@Override public double getShapeScaleX(int i, int j) { return i == 7 && j == 1 ? 2 : 1; }
		@Override public double getShapeScaleY(int i, int j) { return getShapeScaleX(i, j); }
		@Override public double getShapeWidth(int i, int j) { return i == 7 ? 20 : 40; }
		@Override public double getShapeHeight(int i, int j) { return i == 7 ? 20 : 30; }
		@Override public double getShapeRadiusX(int i, int j) { return 20; }
		@Override public double getShapeRadiusY(int i, int j) { return 10; }
		@Override public double getShapeLineDx(int i, int j) { return 60; }
		@Override public double getShapeLineWidth(int i, int j) { return 3; }
		@Override public int getShapeNPoints(int i, int j) { return 4; }
		@Override public double[] getShapePointsDx(int i, int j) { return new double[] { 0, 40, 40, 0 }; }
		/**
		 * The polyline (4) is 30 high, and the curve (5) and the closed shapes are 40 high, each
		 * starting at its own x and y.
		 */
		@Override public double[] getShapePointsDy(int i, int j) { return i == 4 ? new double[] { 0, 0, 30, 30 } : new double[] { 0, 0, 40, 40 }; }
		@Override public boolean isShapeClosed(int i, int j) { return true; }
		@Override public Object getShapeText(int i, int j) { return "WWW"; }
		@Override public Font getShapeFont(int i, int j) { return new Font(Font.DIALOG, Font.BOLD, 24); }
		/**
		 * Only the line, shape 3, has a line colour, green at width 3. The pixel checks for the
		 * other shapes read their fill colours.
		 */
		@Override public Color getShapeLineColor(int i, int j) { return i == 3 ? Color.GREEN : null; }
		@Override public Color getShapeFillColor(int i, int j) {
			return new Color[] { null, Color.RED, Color.BLUE, null, Color.MAGENTA, Color.ORANGE, Color.BLACK, Color.CYAN, Color.YELLOW }[i];
		}
		/**
		 * Returning true consumes the click. Shape 8 returns consumeTop, so false lets the same
		 * point go on to shape 1 underneath.
		 */
		@Override public boolean onShapeClick(int i, int j, double x, double y) {
			clicks.add(i + "/" + j + "@" + Math.round(x) + "," + Math.round(y));
			return i != 8 || consumeTop;
		}
	}

	static BufferedImage draw(Presentable p) {
		BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 240);
		p.drawPresentation(null, g, false);
		g.dispose();
		return image;
	}

	static int rgb(BufferedImage image, int x, int y) {
		// The mask drops the alpha byte, so results compare with plain 0xRRGGBB values.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	public void drawPresentationPaintsEveryShapeInItsColourAndPlacement() {
		BufferedImage image = draw(new Scene());
		assertEquals(0xFF0000, rgb(image, 15, 15));
		// (30,30) lies in both rectangles, shape 1 spanning (10..50, 10..40) and shape 8 spanning
		// (20..60, 20..50), and the yellow of 8 wins.
		assertEquals(0xFFFF00, rgb(image, 30, 30)); // shape 8 is drawn over shape 1
		assertEquals(0x0000FF, rgb(image, 100, 30));
		assertEquals(0x00FF00, rgb(image, 40, 80));
		assertEquals(0xFF00FF, rgb(image, 30, 115));
		assertEquals(Color.ORANGE.getRGB() & 0xFFFFFF, rgb(image, 30, 170));
		assertEquals(0x00FFFF, rgb(image, 160, 20));
		// Copy 1 of shape 7 is 20x20 scaled to 40x40 and rotated 90 degrees about (220,60), so it
		// spans x 180..220 and y 60..100. (200,80) is inside it, and (230,70) is outside.
		assertEquals(0x00FFFF, rgb(image, 200, 80)); // replication 1: rotated by 90 degrees, scaled by 2
		assertEquals(0xFFFFFF, rgb(image, 230, 70));
		int black = 0;
		// Black pixels are counted instead of testing exact points because where the glyphs of
		// "WWW" land depends on the font available.
		for (int x = 80; x < 140; x++)
			for (int y = 150; y < 180; y++)
				if (rgb(image, x, y) == 0)
					black++;
		assertTrue(black > 20);
	}

	@Test
	public void clickReachesTopmostShapeWithLocalCoordinatesAndFallsThroughWhenDeclined() {
		Scene scene = new Scene();
		assertTrue(scene.onClickPresentationAt(30, 30, false));
		// (30,30) is local (10,10) in shape 8 at (20,20), and 8 consumes the click, so shape 1 is
		// never asked.
		assertEquals("[8/0@10,10]", scene.clicks.toString());
		scene.clicks.clear();
		scene.consumeTop = false;
		assertTrue(scene.onClickPresentationAt(30, 30, false));
		// Once 8 declines, the same point reaches shape 1 at (10,10) as local (20,20).
		assertEquals("[8/0@10,10, 1/0@20,20]", scene.clicks.toString());
		scene.clicks.clear();
		assertTrue(scene.onClickPresentationAt(200, 80, false));
		// Undoing copy 1's placement gives (200-220, 80-60) = (-20,20), turned back 90 degrees to
		// (20,20) and halved to (10,10).
		assertEquals("[7/1@10,10]", scene.clicks.toString());
		// No shape covers (235,235), so nothing consumes the click.
		assertFalse(scene.onClickPresentationAt(235, 235, false));
	}

	@Test
	public void containsFollowsVisibility() {
		Scene scene = new Scene();
		assertTrue(scene.presentationContains(30, 30));
		scene.hideRectangles = true;
		assertFalse(scene.presentationContains(30, 30));
		assertTrue(scene.presentationContains(160, 20));
		// a moved layer: its placement is taken off once, as for clicks
		scene.layerX = 100;
		// With layerX 100, copy 0 of shape 7 moves from (150,10) to (250,10), so (260,20) is
		// inside it and (160,20) is not.
		assertTrue(scene.presentationContains(260, 20));
		assertFalse(scene.presentationContains(160, 20));
		assertTrue(scene.onClickPresentationAt(260, 20, false));
		// The layer offset and the shape's position are each subtracted once: 260-100-150 = 10 and
		// 20-0-10 = 10.
		assertEquals("[7/0@10,10]", scene.clicks.toString());
	}

	/** A presentation made of persistent shapes: a group holding a curve and replicated curves. */
	static class PersistentScene extends Presentable {
		private static final long serialVersionUID = 1L;
		final ShapeGroup group;
		final List<String> clicks = new ArrayList<String>();

		/**
		 * The group sits at (10,10) and holds a click-recording curve at local (0,0) and one
		 * replica curve at (150,150). Only the group is handed this scene as its owner.
		 */
		PersistentScene() {
			ReplicatedShape replicas = new ReplicatedShape();
			replicas.add(curve(150, 150));
			group = new ShapeGroup(this, true, 10, 10, 0, new ClickCurve(0, 0, this), replicas);
		}

		static ShapeCurve curve(double x, double y) {
			return new ShapeCurve(true, x, y, Color.ORANGE, null, 4, false, new double[] { 0, 40, 40, 0 },
				new double[] { 0, 0, 40, 40 }, true, 1, 0);
		}

		@Override public Engine getEngine() { return null; }
		@Override public Presentation getPresentation() { return null; }
		/**
		 * Only index 0 yields a persistent shape, and it is the whole group.
		 */
		@Override public Object getPersistentShape(int index) { return index == 0 ? group : null; }

		/**
		 * After default deserialization, finishReadObject_xjal is called with this class, and the
		 * round-trip test shows that it sets the copy as the owner of the group and of the shapes
		 * nested in it.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			finishReadObject_xjal(in, PersistentScene.class);
		}
	}

	/**
	 * Records each click's rounded local coordinates on its scene and always consumes the click.
	 */
	static class ClickCurve extends ShapeCurve {
		private static final long serialVersionUID = 1L;
		private final PersistentScene scene;

		ClickCurve(double x, double y, PersistentScene scene) {
			super(true, x, y, Color.ORANGE, null, 4, false, new double[] { 0, 40, 40, 0 }, new double[] { 0, 0, 40, 40 }, true, 1, 0);
			this.scene = scene;
		}

		@Override
		public boolean onClick(double x, double y) {
			scene.clicks.add(Math.round(x) + "," + Math.round(y));
			return true;
		}
	}

	@Test
	public void persistentShapesDrawAndHitTestLikeIndexedOnes() {
		PersistentScene scene = new PersistentScene();
		BufferedImage image = draw(scene);
		// The group's offset moves the 40x40 curve to (10..50), and the replica to (160..200), so
		// (30,30) and (180,180) are orange, and (100,100) lies in neither.
		assertEquals(Color.ORANGE.getRGB() & 0xFFFFFF, rgb(image, 30, 30));
		assertEquals(Color.ORANGE.getRGB() & 0xFFFFFF, rgb(image, 180, 180));
		assertTrue(scene.presentationContains(30, 30));
		assertTrue(scene.presentationContains(180, 180));
		assertFalse(scene.presentationContains(100, 100));
		assertTrue(scene.onClickPresentationAt(30, 30, false));
		// (30,30) minus the group's (10,10) and the curve's (0,0) gives the local point (20,20).
		assertEquals("[20,20]", scene.clicks.toString());
		// Hiding the group removes everything it holds from hit testing.
		scene.group.setVisible(false);
		assertFalse(scene.presentationContains(30, 30));
	}

	@Test
	public void finishReadObjectRestoresOwnersAfterRoundTrip() throws Exception {
		// The scene is serialized and read back through an in-memory byte array, so the copy has
		// gone through readObject.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new PersistentScene());
		}
		PersistentScene copy;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			copy = (PersistentScene) in.readObject();
		}
		// Each assertSame shows that an owner link points at the deserialized copy, first for the
		// group and then for the curve and replica inside it.
		assertSame(copy, copy.group.getPresentable());
		ShapeCurve inGroup = (ShapeCurve) copy.group.getShapes().get(0);
		assertSame(copy, inGroup.getPresentable());
		ReplicatedShape replicas = (ReplicatedShape) copy.group.getShapes().get(1);
		assertSame(copy, replicas.get(0).getPresentable());
	}
}
