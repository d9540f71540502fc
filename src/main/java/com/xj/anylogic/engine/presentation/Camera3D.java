package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.draw.Matrix3D;

import java.io.Serializable;

/**
 * Camera of a 3D view: its position and two rotations, the tilt about the X axis
 * ({@link #rotationX}) and the turn about the vertical Z axis ({@link #rotationZ}), in radians.
 */
public class Camera3D implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Camera position. */
	public double x, y, z;

	/** Tilt about the X axis, radians. */
	public double rotationX;

	/** Turn about the vertical Z axis, radians. */
	public double rotationZ;

	/**
	 * Creates a camera at the origin with no rotation.
	 */
	public Camera3D() {
	}

	/**
	 * Creates a copy of the given camera.
	 */
	public Camera3D(Camera3D camera) {
		this.x = camera.x;
		this.y = camera.y;
		this.z = camera.z;
		this.rotationX = camera.rotationX;
		this.rotationZ = camera.rotationZ;
	}

	/**
	 * Copies this camera into the target. If a transform is given, it is set to this camera's
	 * placement: a point in camera coordinates is tilted by rotationX, turned by rotationZ and
	 * moved to the camera position.
	 *
	 * @param target the camera to change
	 * @param transform the transform to set, or null
	 * @return true if the target changed
	 */
	public boolean applyTo(Camera3D target, Matrix3D transform) {
		boolean changed = target.x != x || target.y != y || target.z != z
				|| target.rotationX != rotationX || target.rotationZ != rotationZ;
		target.x = x;
		target.y = y;
		target.z = z;
		target.rotationX = rotationX;
		target.rotationZ = rotationZ;
		if (transform != null) {
			transform.reset(true);
			// Matrix3D names its rotations by the rows they mix: rotateY mixes y and z (a turn
			// about X), rotateX mixes x and y (a turn about Z).
			transform.rotateY(rotationX);
			transform.rotateX(rotationZ);
			transform.translate(x, y, z);
		}
		return changed;
	}
}
