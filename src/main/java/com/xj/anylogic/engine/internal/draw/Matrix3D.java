/*
 * Holds a 3x4 affine transform in rows. m00 to m22 form the linear part, and m03, m13 and m23 form
 * the translation. Each operation updates the matrix in place by left-multiplying, so the newest
 * translate, scale or rotation acts after those already applied. The fields m30 to m33 are never
 * written by the methods here, so they stay zero.
 */
package com.xj.anylogic.engine.internal.draw;

public final class Matrix3D {

	public double m00;

	public double m01;

	public double m02;

	public double m03;

	public double m10;

	public double m11;

	public double m12;

	public double m13;

	public double m20;

	public double m21;

	public double m22;

	public double m23;

	private double m30;

	private double m31;

	private double m32;

	private double m33;

	public Matrix3D(boolean keepIdentity) {
		reset(keepIdentity);
	}

	/**
	 * With identity false, every cell of the top three rows becomes zero; with true, only m00, m11
	 * and m22 are set to 1.
	 */
	public final void reset(boolean identity) {
		this.m00 = identity ? 1 : 0;
		this.m01 = this.m02 = this.m03 = 0;
		this.m11 = identity ? 1 : 0;
		this.m10 = this.m12 = this.m13 = 0;
		this.m22 = identity ? 1 : 0;
		this.m20 = this.m21 = this.m23 = 0;
	}

	public final void translate(double x, double y, double z) {
		// Adds only to the translation column: translate(2,0,0) shifts the result by 2 in x no
		// matter which rotation was applied earlier.
		this.m03 += x;
		this.m13 += y;
		this.m23 += z;
	}

	public final void scale(double x, double y, double z) {
		// Each factor scales a whole row, including its translation entry. A factor of exactly 1
		// is skipped because it would leave the row unchanged.
		if (x != 1) {
			this.m00 *= x;
			this.m03 *= x;
			this.m01 *= x;
			this.m02 *= x;
		}
		if (y != 1) {
			this.m11 *= y;
			this.m13 *= y;
			this.m10 *= y;
			this.m12 *= y;
		}
		if (z != 1) {
			this.m22 *= z;
			this.m23 *= z;
			this.m20 *= z;
			this.m21 *= z;
		}
	}

	public final void rotateX(double angle) {
		if (angle == 0) {
			return;
		}
		// Row 0 is saved first because it is overwritten before row 1 is computed from its old
		// values. Starting from the identity, an angle of π/2 gives m00 0, m01 -1, m10 1 and m11
		// 0, up to rounding.
		double sin = Math.sin(angle), cos = Math.cos(angle);
		double m00 = this.m00, m01 = this.m01, m02 = this.m02, m03 = this.m03;
		this.m00 = cos * m00 - sin * this.m10;
		this.m01 = cos * m01 - sin * this.m11;
		this.m02 = cos * m02 - sin * this.m12;
		this.m03 = cos * m03 - sin * this.m13;
		this.m10 = sin * m00 + cos * this.m10;
		this.m11 = sin * m01 + cos * this.m11;
		this.m12 = sin * m02 + cos * this.m12;
		this.m13 = sin * m03 + cos * this.m13;
	}

	public final void rotateY(double angle) {
		if (angle == 0) {
			return;
		}
		// Same pattern applied to rows 1 and 2; row 1 is saved before it is overwritten.
		double sin = Math.sin(angle), cos = Math.cos(angle);
		double m10 = this.m10, m11 = this.m11, m12 = this.m12, m13 = this.m13;
		this.m10 = cos * m10 - sin * this.m20;
		this.m11 = cos * m11 - sin * this.m21;
		this.m12 = cos * m12 - sin * this.m22;
		this.m13 = cos * m13 - sin * this.m23;
		this.m20 = sin * m10 + cos * this.m20;
		this.m21 = sin * m11 + cos * this.m21;
		this.m22 = sin * m12 + cos * this.m22;
		this.m23 = sin * m13 + cos * this.m23;
	}

	public final void rotateZ(double angle) {
		if (angle == 0) {
			return;
		}
		// Mixes rows 0 and 2 with the sine signs swapped relative to the other two methods: the
		// new row 0 is cos·row0 + sin·row2, and the new row 2 is cos·row2 − sin·row0.
		double sin = Math.sin(angle), cos = Math.cos(angle);
		double m00 = this.m00, m01 = this.m01, m02 = this.m02, m03 = this.m03;
		this.m00 = cos * m00 + sin * this.m20;
		this.m01 = cos * m01 + sin * this.m21;
		this.m02 = cos * m02 + sin * this.m22;
		this.m03 = cos * m03 + sin * this.m23;
		this.m20 = cos * this.m20 - sin * m00;
		this.m21 = cos * this.m21 - sin * m01;
		this.m22 = cos * this.m22 - sin * m02;
		this.m23 = cos * this.m23 - sin * m03;
	}
}
