/*
 * Extends the base shape presentation with two tilt angles and a link to the phantom's inner
 * shape. Setters change the state and raise dirty flags. buildParts adds tilt and link to the full
 * command list sent on first attach, and flushChanges later sends only the flagged messages.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.draw.DrawCommand;
import com.xj.anylogic.engine.internal.draw.DrawVisitor;
import com.xj.anylogic.engine.internal.draw.DoubleCommand;
import com.xj.anylogic.engine.internal.draw.PresentationLink;
import com.xj.anylogic.engine.internal.presentation.Renderable3D;

final class PhantomShapePresentation extends ShapePresentationBase<Shape3DPhantom> {
	private static final long serialVersionUID = 4084359036942592395L;

	double tiltX = 0.0;
	double tiltY = 0.0;

	/**
	 * These are transient, so both start false after deserialization. The base element reference
	 * is also transient, which forces a full rebuild that already includes tilt and link.
	 */
	private transient boolean dirtyTilt;
	private transient boolean dirtyPhantomShape;

	PhantomShapePresentation(Shape3DPhantom shape3DPhantom) {
		super(shape3DPhantom);
	}

	PhantomShapePresentation(Shape3DPhantom shape3DPhantom, PhantomShapePresentation oldPresentation) {
		super(shape3DPhantom, oldPresentation);
		if (oldPresentation != null) {
			this.tiltY = oldPresentation.tiltY;
			this.tiltX = oldPresentation.tiltX;
		}
	}

	final void setTiltX(double tiltX) {
		if (this.tiltX == tiltX)
			return;
		this.tiltX = tiltX;
		dirtyTilt = true;
	}

	final void setTiltY(double tiltY) {
		if (this.tiltY == tiltY)
			return;
		this.tiltY = tiltY;
		dirtyTilt = true;
	}

	/**
	 * Math.cos treats the tilt as radians. For example, scaleX 10 with tiltX 0 gives 10, and with
	 * tiltX pi/3 it gives 5.
	 */
	final double getProjectedScaleX() {
		return shape.scaleX * Math.cos(tiltX);
	}

	final double getProjectedScaleY() {
		return shape.scaleY * Math.cos(tiltY);
	}

	private DoubleCommand createTiltMessage() {
		return new DoubleCommand(shape, tiltX, tiltY);
	}

	@Override
	final int getPartCount() {
		// One extra slot holds the tilt command, and a second holds the inner-shape link only when
		// the inner shape is Renderable3D. With the base's 3 slots that makes 5, or 4 without the
		// link.
		return super.getPartCount() + 1 + (shape.innerShape instanceof Renderable3D ? 1 : 0);
	}

	@Override
	final DrawCommand[] buildParts() {
		DrawCommand[] result = super.buildParts();
		int base = super.getPartCount();
		// The base array is sized through this overridden getPartCount, so the slots from
		// super.getPartCount() on stay null for this class to fill. That is index 3 for tilt and
		// index 4 for the link.
		result[base] = createTiltMessage();
		if (shape.innerShape instanceof Renderable3D)
			result[base + 1] = createPhantomShapeMessage();
		return result;
	}

	private PresentationLink createPhantomShapeMessage() {
		// The target is null when the inner shape is not Renderable3D. So a change away from a 3D
		// inner shape still sends a link message, with null as its target.
		return new PresentationLink(shape, shape.innerShape instanceof Renderable3D ? (Renderable3D)shape.innerShape : null);
	}

	@Override
	final boolean canRender(boolean isSessionRunning) {
		// While a session runs, an inner shape hidden at runtime hides the whole phantom. Outside
		// a session, or with no inner shape, only the base rule applies.
		return super.canRender(isSessionRunning) && (!isSessionRunning || shape.innerShape == null || shape.innerShape.shownAtRuntime);
	}

	final void setInnerShape(Shape innerShape) {
		if (innerShape == shape.innerShape)
			return;

		// The |= keeps an already pending flag set. The link is re-sent only if the old or the new
		// inner shape is Renderable3D, matching when buildParts includes a link at all.
		dirtyPhantomShape |= shape.innerShape instanceof Renderable3D || innerShape instanceof Renderable3D;

		shape.innerShape = innerShape;
	}

	@Override
	final void flushChanges(DrawVisitor visitor) {
		// Base messages go out first, so group, visibility and transform reach the visitor before
		// tilt and link.
		super.flushChanges(visitor);
		if (dirtyTilt) {
			visitor.add(createTiltMessage());
			dirtyTilt = false;
		}
		if (dirtyPhantomShape) {
			visitor.add(createPhantomShapeMessage());
			dirtyPhantomShape = false;
		}
	}
}
