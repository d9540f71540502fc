package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Element3DHolder;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.presentation.Renderable3D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Places another shape in a 3D view, tilted about its X and Y axes. In 2D the wrapped shape is
 * drawn at this shape's place, shortened by the tilts.
 */
public class Shape3DPhantom extends Shape implements Renderable3D, Element3DHolder {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped shape, or null.
	 */
	Shape innerShape;

	private PhantomShapePresentation placement;

	/**
	 * Creates a phantom owned by the presentable that wraps the given shape.
	 */
	public Shape3DPhantom(Presentable presentable, boolean visible, double x, double y, double z, double rotation,
			Shape shape) {
		this.presentable = presentable;
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = rotation;
		placement = new PhantomShapePresentation(this);
		placement.rotation = rotation;
		placement.setInnerShape(shape);
	}

	/**
	 * Returns the wrapped shape, or null.
	 */
	public Shape getShape() {
		return innerShape;
	}

	@Override
	public void setRotation(double rotation) {
		super.setRotation(rotation);
		placement.setRotation(rotation);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform parent, boolean isTriggerPresented) {
		if (innerShape == null || !shouldDraw(isTriggerPresented))
			return;
		PresentationSupport.applyTransform(g, parent, x, y, rotation, placement.getProjectedScaleX(),
				placement.getProjectedScaleY());
		innerShape.draw(panel, g, g.getTransform(), isTriggerPresented);
	}

	@Override
	public boolean contains(double x, double y) {
		if (innerShape == null)
			return false;
		return innerShape.contains(
				PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, placement.getProjectedScaleX()),
				PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, placement.getProjectedScaleY()));
	}

	/**
	 * Sends this shape (and its link to the wrapped shape) to the panel's 3D view.
	 */
	@Override
	void drawEmbedded(Panel panel, boolean select) {
		placement.attachToPanel(panel, select);
		if (innerShape != null)
			innerShape.drawEmbedded(panel, select);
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
