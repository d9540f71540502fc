/*
 * Shared base for shapes with a corner radius, a size, and fill and stroke styles. Subclasses pass
 * these values up, and visitors call hasFill and hasStroke, which both ask
 * EngineSupport.isDrawable about the stored style.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.presentation.PresentationElement;
import com.xj.anylogic.engine.internal.support.EngineSupport;

public abstract class BoundedCommand extends PresentationCommand {

	public final double radius;

	public final double halfSize;

	public final Object fillStyle;

	public final Object strokeStyle;

	BoundedCommand(PresentationElement p, double radius, float size, Object fill, Object stroke) {
		super(p);
		// Negative inputs are clamped to zero: size 3 gives halfSize 1.5, and size -2 gives 0.
		this.radius = Math.max(0.0, radius);
		this.halfSize = Math.max(0.0, size / 2.0);
		this.fillStyle = fill;
		this.strokeStyle = stroke;
	}

	public final boolean hasFill() {
		return EngineSupport.isDrawable(fillStyle);
	}

	public final boolean hasStroke() {
		return EngineSupport.isDrawable(strokeStyle);
	}
}
