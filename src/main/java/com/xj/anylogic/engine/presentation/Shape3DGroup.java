package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.presentation.Renderable3D;

/**
 * Group of shapes shown in 3D views: it can be rotated about its X and Y axes and holds the lights
 * ({@link Light3D}) added to it. In 2D it is drawn like a {@link ShapeGroup}.
 */
public class Shape3DGroup extends ShapeGroup implements Renderable3D, Element3DHolder {

	private static final long serialVersionUID = 1L;

	/**
	 * Scales applied with the X and Y rotations (see {@link Shape3DGroupRotation}).
	 */
	double rotationScaleX = 1.0, rotationScaleY = 1.0;

	private Shape3DGroupRotation placement;

	/**
	 * Creates a 3D group owned by the presentable, holding the given members (shapes and lights).
	 */
	public Shape3DGroup(Presentable presentable, boolean visible, double x, double y, double z, double rotation,
			Object... shapes) {
		super(presentable, visible, x, y, rotation, shapes);
		this.z = z;
		placement = new Shape3DGroupRotation(this);
		placement.rotation = rotation;
	}

	/**
	 * Appends a member; a light becomes owned by this group.
	 */
	@Override
	public void add(Object shape) {
		super.add(shape);
		if (shape instanceof AbstractLight3D)
			((AbstractLight3D) shape).setOwner(this);
	}

	@Override
	public void setRotation(double rotation) {
		super.setRotation(rotation);
		placement.setRotation(rotation);
	}

	/**
	 * Sends this group, its members and its lights to the panel's 3D view (nothing without one).
	 */
	@Override
	void drawEmbedded(Panel panel, boolean select) {
		placement.attachToPanel(panel, select);
		for (Object member : getShapes()) {
			if (member instanceof Shape)
				((Shape) member).drawEmbedded(panel, select);
			else if (member instanceof AbstractLight3D)
				((AbstractLight3D) member).refreshFor(panel, false);
		}
	}

	@Override
	ShapePresentationBase<?> getPlacement() {
		return placement;
	}

	@Override
	public void set3DElement_xjal(Element3D_xjal element) {
		placement.setElement3D(element);
	}

	@Override
	public Element3D_xjal get3DElement_xjal() {
		return placement.element3D;
	}
}
