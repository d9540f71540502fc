package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.Element3DOwner;
import com.xj.anylogic.engine.internal.presentation.PresentationSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Draws an embedded ActiveObject at this shape's position, rotation and scale. It can also attach
 * it to a 3D view.
 */
public class ShapeEmbeddedObjectPresentation extends Shape implements Locatable3D, Element3DOwner {
	private static final long serialVersionUID = -406130619750328026L;
	
	/**
	 * Not serialized. restoreOwner assigns it again when given a Presentable.
	 */
	private transient Presentable parent;
	private ActiveObject embedded;
	
	/**
	 * The location setters below write to this object, not to the shape's own fields.
	 */
	private ShapePresentationBase<ShapeEmbeddedObjectPresentation> location;
	
	public ShapeEmbeddedObjectPresentation(Presentable parent, boolean visible, double x, double y, double z, double rotation, boolean show3d, ActiveObject embedded) {
		this.parent = parent;
		this.visible = visible;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = rotation;
		this.showIn3D = show3d;
		// Going through the setter registers this shape as the embedded object's owner shape.
		setEmbeddedObject_xjal(embedded);
		
		location = new ShapePresentationBase<ShapeEmbeddedObjectPresentation>(this);
		// The rotation is kept in location.rotation too; z is the shape's own z (elevation).
		location.rotation = rotation;		
	}
	
	@Override
	public Presentable getPresentable() {
		return parent;
	}
	
	public ActiveObject getEmbeddedObject() {
		return embedded;
	}
	
	public void setEmbeddedObject_xjal(ActiveObject embedded) {
		// Setting the same object again is a no-op, so its owner shape is not cleared and then set
		// again.
		if(this.embedded == embedded)
			return;
		
		ActiveObject prevShapeOwned = this.embedded;
		this.embedded = embedded;
		
		// The previous object's owner shape is cleared only if it still points here. An object
		// that has since been placed in another shape keeps that owner.
		if(prevShapeOwned != null
		&& prevShapeOwned.getOwnerShape() == this)
			prevShapeOwned.setOwnerShape_xjal(null);
		// null is accepted. draw, contains and onClickAt then treat the shape as empty.
		if(this.embedded != null)
			this.embedded.setOwnerShape_xjal(this);
	}
	
	@Override
	public void restoreOwner(Object newParentPresentable) {
		// Anything that is not a Presentable is passed to the superclass.
		if(newParentPresentable instanceof Presentable)
			this.parent = (Presentable) newParentPresentable;
		else
			super.restoreOwner(newParentPresentable);
	}

	// ---------------------------- Presentation --------------------------------	
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform screenTransform, boolean isTriggerPresented) {
		if(embedded == null
		|| !shouldDraw(isTriggerPresented))
			return;
		
        // The transform is applied to g itself, so the embedded object draws in this shape's local
        // frame.
        PresentationSupport.applyTransform(g, screenTransform, x, y, rotation, scaleX, scaleY);		
    	embedded.drawPresentation(panel, g, true);
	}
	
	// New 3D
	final boolean showIn3D;
	
	public boolean isShowIn3D() {
		return showIn3D;
	}
	
	@Override
	final void drawEmbedded(Panel panel, boolean select) {
		if (showIn3D) {
			// The location is attached whenever showIn3D is set, even if nothing is embedded or
			// the shape is hidden. Only the 3D drawing depends on those.
			location.attachToPanel(panel, select);
			if (embedded != null && shouldDraw(select)) {
		        ComponentEnabler.drawIn3D(embedded, panel, true);
			}
		}
	}
	
	// -------------- Clicks and Drags and Hits -----------------		
	@Override
	public boolean contains(double x, double y) {
		if(embedded == null)
			return false;
		double localX = PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double localY = PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
    	return embedded.presentationContains(localX, localY);
	}

	@Override
	public boolean onClickAt(double x, double y, boolean isTriggerPresented) {
		if(embedded == null
		|| !canHandleClick(isTriggerPresented)) {
			return lastClickHit = false;
		}
		
		double localX = PresentationSupport.toLocalX(x, y, this.x, this.y, rotation, scaleX);
		double localY = PresentationSupport.toLocalY(x, y, this.x, this.y, rotation, scaleY);
		
		// The embedded object handles the click in local coordinates, and its result is returned
		// unchanged.
		boolean byEmbedded = embedded.onClickPresentationAt(localX, localY, true);
		
		// The hit state is taken from the embedded object's first persistent shape
		Object firstShape = embedded.getPersistentShape(0);
		// lastClickHit is false unless the first persistent shape is a ShapeGroup.
		lastClickHit = firstShape instanceof ShapeGroup && ((ShapeGroup) firstShape).lastClickHit;
		
		return byEmbedded;
	}

	// ----------- Cloning ----------------------
	@Override
	public final Shape clone() {
		return super.clone();
	}
		
	@Override
	protected final Shape createInGroup(ShapeGroup newParentGroup) {
		// Always throws, whatever group is passed.
		throw new UnsupportedOperationException(String.format(Messages.OPERATION_NOT_SUPPORTED_FORMAT, Messages.CREATE_IN_GROUP_ACTION));
	}

	// ----------- Location-related methods ----------------------
	
	/**
	 * Sets the X coordinate of the shape.
	 * @param x 'screen'-related X coordinate of the shape
	 * @see #setPos(double, double)
	 * @see #setRotation(double)
	 * @see #setScale(double)
	 */
	@Override
	public void setX(double x) {
		location.setX(x);
	}
	
	/**
	 * Sets the Y coordinate of the shape.
	 * @param y 'screen'-related Y coordinate of the shape
	 * @see #setPos(double, double)
	 * @see #setRotation(double)
	 * @see #setScale(double)
	 */
	@Override
	public void setY(double y) {
		location.setY(y);
	}
	
	/**
	 * Sets the Z coordinate of the shape.
	 * @param z Z coordinate of the shape
	 * @see #setPos(double, double, double)
	 */
	public void setZ(double z) {
		location.setElevation(z);
	}
	
	/**
	 * Returns the Z coordinate of the shape.
	 */
	@Override public double getZ() {
		return z;
	}

	/**
	 * Gets the Z-offset of location.
	 * 
	 * @return Z-offset
	 */
	@Override public double getZOffset() {
		return location.getOffsetZ();
	}
	
	/**
	 * Sets the values of the X and Y properties of the shape in one call.
	 * @param x 'screen'-related shape position, x
	 * @param y 'screen'-related shape position, y
	 * @see #setX(double)
	 * @see #setY(double)
	 * @see #setRotation(double)
	 * @see #setScale(double)
	 */
	@Override
	public void setPos(double x, double y) {
		location.setPosition(x, y);
	}
	
	/**
	 * Sets the values of the X, Y and Z properties of the shape in one call.
	 * @param x 'screen'-related shape position, x
	 * @param y 'screen'-related shape position, y
	 * @param z shape position, z
	 * @see #setX(double)
	 * @see #setY(double)
	 * @see #setZ(double)
	 * @see #setRotation(double)
	 * @see #setScale(double)
	 */
	public void setPos(double x, double y, double z) {
		location.setPosition(x, y);
		location.setElevation(z);
	}
	
	/**
	 * @see #setX(double)
	 * @see #setY(double)
	 * @see #setPos(double, double)
	 * @see #setRotation(double)
	 */
	@Override
	public void setScale(double scale) {
		location.setUniformSize(scale);
	}

	@Override
	public void setScale(double scaleX, double scaleY) {
		location.setSize(scaleX, scaleY);
	}
	
	@Override public void setScaleX(double scaleX) {
		location.setWidth(scaleX);
	}
	
	@Override public void setScaleY(double scaleY) {
		location.setHeight(scaleY);
	}
	
	public void setScaleZ(double scaleZ) {
		location.setScale(scaleZ);
	}
	
	/**
	 * Returns the z scale factor value.
	 */
	public double getScaleZ() {
		return location.scale;
	}
	
	/**
	 * Sets the rotation of the shape.
	 * @param rotation rotation of the shape
	 * @see #setPos(double, double)
	 * @see #setX(double)
	 * @see #setY(double)
	 * @see #setScale(double)
	 */
	@Override
	public void setRotation(double rotation) {
		// The shape's rotation is used by 2D drawing and clicks, location.rotation by 3D.
		this.rotation = rotation;
		location.setRotation(rotation);
	}
	
	/**
	 * Sets the visibility state.
	 * @param visible whether the shape should be visible
	 */
	@Override
	public void setVisible(boolean visible) {
		location.setVisible(visible);
	}
		
	@Override
	final void attachToGroup(ShapeGroup attachedToGroup) {
		// Compares the current group with the new one before the superclass reattaches the shape;
		// a new group makes the group command be sent again.
		if (!ShapePresentationBase.isSameValue(getGroup(), attachedToGroup))
			location.markGroupDirty();
		super.attachToGroup(attachedToGroup);
	}
	
	@Override
	public Element3D_xjal get3DElement_xjal() {
		return location.element3D;
	}
	
	@Override
	public void set3DElement_xjal(Element3D_xjal element3D) {
		location.element3D = element3D;
	}
	
	@Override
	final ShapePresentationBase<?> getPlacement() {
		return location;
	}
	
	/**
	 * Does nothing, and the context reference is not stored.
	 */
	@Override public void setContextReference_xjal(Presentable contextReference) {
	}
}
