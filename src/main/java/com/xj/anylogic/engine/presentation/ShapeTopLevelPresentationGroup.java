package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Presentable;

/**
 * The top-level presentation group of an object (its persistent shape 0).
 */
public class ShapeTopLevelPresentationGroup extends ShapeGroup {
	private static final long serialVersionUID = 8019376023658447128L;

	/** Creates the top-level group of presentable holding the given members. */
	public ShapeTopLevelPresentationGroup(Presentable presentable, boolean visible, double x, double y, double rotation, Object... shapes) {
		super(presentable, visible, x, y, rotation, shapes);
	}

	/** @return the shape that embeds the owning object in another presentation, or null */
	public ShapeEmbeddedObjectPresentation getOwner() {
		Presentable owner = getPresentable();
		return owner instanceof ActiveObject ? ((ActiveObject) owner).getOwnerShape() : null;
	}
}
