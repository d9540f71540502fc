/*
 * Checks Matrix3D's in-place transform calls and Camera3D.applyTo by sending sample points through
 * a matrix and comparing each coordinate to within 1e-9. The first test reuses one matrix and
 * resets it between cases, so each rotation starts fresh. The second test fills a matrix through
 * applyTo and then reads the camera's placement back out of it.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.internal.draw.Matrix3D;

import org.junit.Test;

public class Camera3DTest {

	/**
	 * Multiplies the point as a column vector by the top three rows and adds the fourth column as
	 * the translation; the bottom row is never read, so only the affine part of the matrix is
	 * checked.
	 */
	private static double[] apply(Matrix3D m, double x, double y, double z) {
		return new double[] {
				m.m00 * x + m.m01 * y + m.m02 * z + m.m03,
				m.m10 * x + m.m11 * y + m.m12 * z + m.m13,
				m.m20 * x + m.m21 * y + m.m22 * z + m.m23 };
	}

	/**
	 * Only the first three coordinates are compared, and the 1e-9 tolerance absorbs cos(PI/2) not
	 * being exactly zero.
	 */
	private static void assertPoint(double[] expected, double[] actual) {
		for (int i = 0; i < 3; i++)
			assertEquals(expected[i], actual[i], 1e-9);
	}

	@Test
	public void matrixOperationsApplyAfterExistingTransform() {
		Matrix3D m = new Matrix3D(true);
		m.translate(1, 0, 0);
		m.scale(2, 3, 1);
		// translation is scaled too: (0,0,0) -> (1,0,0) -> (2,0,0)
		assertPoint(new double[] { 2, 0, 0 }, apply(m, 0, 0, 0));
		// (1,1,0) is first moved to (2,1,0), then scaled by (2,3,1) to (4,3,0).
		assertPoint(new double[] { 4, 3, 0 }, apply(m, 1, 1, 0));
		m.reset(true);
		m.rotateX(Math.PI / 2); // rows 0 and 1: x -> y
		assertPoint(new double[] { 0, 1, 0 }, apply(m, 1, 0, 0));
		m.reset(true);
		m.rotateY(Math.PI / 2); // rows 1 and 2: y -> z
		assertPoint(new double[] { 0, 0, 1 }, apply(m, 0, 1, 0));
		m.reset(true);
		m.rotateZ(Math.PI / 2); // rows 0 and 2: x -> -z
		assertPoint(new double[] { 0, 0, -1 }, apply(m, 1, 0, 0));
		// After reset(false), the point (5,6,7) lands on the origin, while the reset(true) calls
		// above left rotations acting from the unchanged point.
		m.reset(false);
		assertPoint(new double[] { 0, 0, 0 }, apply(m, 5, 6, 7));
	}

	@Test
	public void applyToCopiesCameraAndSetsItsPlacement() {
		Camera3D camera = new Camera3D();
		camera.x = 10;
		camera.y = 20;
		camera.z = 5;
		camera.rotationX = Math.PI / 2;
		camera.rotationZ = Math.PI / 2;
		Camera3D target = new Camera3D();
		Matrix3D m = new Matrix3D(true);

		// The first call reports a change and writes the placement into m; the second call passes
		// null for the matrix and still returns a result.
		assertTrue(camera.applyTo(target, m));
		assertEquals(5, target.z, 0);
		assertEquals(Math.PI / 2, target.rotationZ, 0);
		// unchanged the second time
		assertFalse(camera.applyTo(target, null));

		// The origin maps to the camera position (10, 20, 5), so the matrix's translation column
		// holds x, y and z.
		assertPoint(new double[] { 10, 20, 5 }, apply(m, 0, 0, 0));
		// local y is tilted up to z, then the turn about z leaves it there
		assertPoint(new double[] { 10, 20, 6 }, apply(m, 0, 1, 0));
		// local x is turned to y
		assertPoint(new double[] { 10, 21, 5 }, apply(m, 1, 0, 0));

		// A copy made with the copy constructor has the same placement, so applying it to the
		// already updated target reports no change.
		Camera3D copy = new Camera3D(camera);
		assertFalse(copy.applyTo(target, null));
	}
}
