/*
 * Keeps a shape's position, rotation, sizes, elevation and visibility in step with a panel's draw
 * visitor. Setters write to the shape or to this object, skip unchanged values and raise one of
 * three dirty flags. attachToPanel sends the full command list from buildParts while no 3D element
 * is set; otherwise flushChanges sends only the flagged messages and clears their flags.
 * detachFromPanel sends a clear once and drops the element, so the next attach rebuilds.
 * Subclasses extend getPartCount, buildParts, flushChanges and canRender together.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.draw.BoxCommand;
import com.xj.anylogic.engine.internal.draw.ClearCommand;
import com.xj.anylogic.engine.internal.draw.CommandList;
import com.xj.anylogic.engine.internal.draw.DrawCommand;
import com.xj.anylogic.engine.internal.draw.DrawVisitor;
import com.xj.anylogic.engine.internal.draw.ShapeGroupCommand;
import com.xj.anylogic.engine.internal.draw.VisibilityCommand;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;

class ShapePresentationBase<T extends Shape & com.xj.anylogic.engine.internal.presentation.Renderable3D> implements Serializable {
	static boolean isNullSafeEqual(Object a, Object b) {
		// Two nulls count as equal, and a non-null a decides through its own equals.
		return (a != null) ? a.equals(b) : (b == null);
	}

	/**
	 * True when both values have the same key, or when either is undefined.
	 */
	static boolean isSameValue(Object a, Object b) {
		return EngineSupport.isUndefined(a) || EngineSupport.isUndefined(b) ? true : EngineSupport.keyOf(a) == EngineSupport.keyOf(b);
	}

	private static final long serialVersionUID = 5603737883337964315L;

	final T shape;
	double rotation = 0.0;
	double scale = 1.0;
	transient Element3D_xjal element3D;
	/**
	 * shapeAdded records that a full list was sent. dirtyMain covers the transform, dirtyVisible
	 * the visibility, and dirtyGroup the group message.
	 */
	private transient boolean shapeAdded, dirtyMain, dirtyVisible, dirtyGroup;

	ShapePresentationBase(T shape) {
		this.shape = shape;
	}

	ShapePresentationBase(T shape, ShapePresentationBase<?> oldPresentation) {
		this(shape);
		if (oldPresentation != null) {
			// Only rotation and scale are copied, since position and sizes live on the shape
			// itself.
			this.rotation = oldPresentation.rotation;
			this.scale = oldPresentation.scale;
		}
	}

	final void setX(double x) {
		if (shape.x == x)
			return;
		shape.x = x;

		dirtyMain = true;
	}

	final void setY(double y) {
		if (shape.y == y)
			return;
		shape.y = y;

		dirtyMain = true;
	}

	final void setRotation(double rotation) {
		if (this.rotation == rotation)
			return;
		this.rotation = rotation;
		dirtyMain = true;
	}

	final void setPosition(double x, double y) {
		if (shape.x == x && shape.y == y)
			return;
		shape.x = x;
		shape.y = y;

		dirtyMain = true;
	}

	final void setPositionAndRotation(double x, double y, double rotation) {
		if (shape.x == x && shape.y == y && this.rotation == rotation)
			return;
		shape.x = x;
		shape.y = y;
		this.rotation = rotation;

		dirtyMain = true;
	}

	final void setUniformSize(double size) {
		if (shape.scaleX == size && shape.scaleY == size && scale == size)
			return;
		// Visibility depends on every scale being non-zero, so it is re-sent whenever a size moves
		// to or from 0. For example, going from 0 to 2 makes the shape visible again, while going
		// from 2 to 3 sends only the transform.
		if (size == 0 || shape.scaleX == 0 || shape.scaleY == 0 || scale == 0)
			dirtyVisible = true;
		shape.scaleX = shape.scaleY = scale = size;

		dirtyMain = true;
	}

	final void setSize(double width, double height) {
		if (shape.scaleX == width && shape.scaleY == height)
			return;
		if (width == 0 || shape.scaleX == 0 || height == 0 || shape.scaleY == 0)
			dirtyVisible = true;
		shape.scaleX = width;
		shape.scaleY = height;

		dirtyMain = true;
	}

	final void setWidth(double width) {
		if (shape.scaleX == width)
			return;
		if (width == 0 || shape.scaleX == 0)
			dirtyVisible = true;
		shape.scaleX = width;

		dirtyMain = true;
	}

	final void setHeight(double height) {
		if (shape.scaleY == height)
			return;
		if (height == 0 || shape.scaleY == 0)
			dirtyVisible = true;
		shape.scaleY = height;

		dirtyMain = true;
	}

	final void setScale(double scale) {
		if (this.scale == scale)
			return;
		if (scale == 0 || this.scale == 0)
			dirtyVisible = true;
		this.scale = scale;

		dirtyMain = true;
	}

	private double getUniformScale() {
		return shape.scaleX == scale && shape.scaleY == scale ? scale : Double.NaN;
	}

	double getOffsetZ() {
		return 0;
	}

	final void setElevation(double elevation) {
		if (shape.z == elevation)
			return;
		shape.z = elevation;

		dirtyMain = true;
	}

	private BoxCommand createTransformMessage() {
		return new BoxCommand(shape,
				shape.x, shape.y, rotation,
				shape.scaleX, shape.scaleY, scale, shape.z);
	}

	private VisibilityCommand createVisibilityMessage() {
		// A shape counts as visible only if its flag is set and none of scaleX, scaleY or scale is
		// 0, so a zero size hides it without touching shape.visible.
		return new VisibilityCommand(shape, shape.visible && shape.scaleX != 0 && shape.scaleY != 0 && scale != 0);
	}

	final void setVisible(boolean visible) {
		if (shape.visible == visible)
			return;
		shape.visible = visible;
		dirtyVisible = true;
	}

	int getPartCount() {
		// One group, one visibility and one transform command; subclasses add their own slots
		// after these.
		return 1 + 2;
	}

	DrawCommand[] buildParts() {
		// The array is sized through the overridable getPartCount, so subclass slots exist but
		// stay null until the subclass fills them.
		DrawCommand[] result = new DrawCommand[getPartCount()];
		result[0] = createGroupMessage();
		result[1] = createVisibilityMessage();
		result[2] = createTransformMessage();
		return result;
	}

	void flushChanges(DrawVisitor visitor) {
		// Messages go out as group, then visibility, then transform, the same order as buildParts.
		if (dirtyGroup) {
			visitor.add(createGroupMessage());
			dirtyGroup = false;
		}
		if (dirtyVisible) {
			visitor.add(createVisibilityMessage());
			dirtyVisible = false;
		}
		if (dirtyMain) {
			visitor.add(createTransformMessage());
			dirtyMain = false;
		}
	}

	private ShapeGroupCommand createGroupMessage() {
		// A top-level group is parented to its embedded-object owner, and a shape in a
		// Shape3DGroup to that group. A shape with only a presentable gets a null group, and a
		// shape with neither a group nor a presentable makes this method throw.
		if (shape instanceof ShapeTopLevelPresentationGroup) {
			ShapeEmbeddedObjectPresentation owner = ((ShapeTopLevelPresentationGroup)shape).getOwner();
			return new ShapeGroupCommand(shape ,owner);
		}
		else if (shape.getGroup() instanceof Shape3DGroup)
			return new ShapeGroupCommand(shape, (Shape3DGroup)shape.getGroup());

		else if (shape.getPresentable()!=null)
			return new ShapeGroupCommand(shape, (Shape3DGroup) null);

		else
			throw new RuntimeException(String.format(Messages.shapeContainerMissing, shape, shape.getPresentable()));
	}

	final boolean attachToPanel(Panel panel, boolean isSessionRunning) {
		DrawVisitor visitor = panel.getDrawVisitor();

		// If there is no visitor, the shape cannot render in this session, or it belongs to
		// another panel, the shape is detached and the method returns false.
		if (visitor == null || !canRender(isSessionRunning) || !matchesPanel(shape, panel))
			detachFromPanel(visitor);
		else {
			// With no element set, the full list is sent and shapeAdded is marked so a later
			// detach sends a clear. Otherwise only pending changes are sent.
			if (element3D == null) {
				shapeAdded = true;
				visitor.add(new CommandList(shape, buildParts()));

			} else
				flushChanges(visitor);
			return true;
		}
		return false;
	}

	boolean canRender(boolean isSessionRunning) {
		// Shapes hidden at runtime still render while no session is running.
		return shape.shownAtRuntime || !isSessionRunning;
	}

	static boolean matchesPanel(com.xj.anylogic.engine.internal.presentation.Renderable3D shape, Panel panel) {
		Presentable presentable = shape.getPresentable();
		// A direct match is by presentable. Otherwise, if the presentable's first persistent shape
		// is a top-level group whose owner is shown in 3D, the owner is tested against the panel
		// in turn. This follows nesting level by level until it reaches a match or a dead end.
		if (presentable == panel.getPresentable())
			return true;
		else if (presentable == null)
			return false;
		else
		{
			Object o = presentable.getPersistentShape(0);
			if (!(o instanceof ShapeTopLevelPresentationGroup))
				return false;
			ShapeTopLevelPresentationGroup topLevelGroup=((ShapeTopLevelPresentationGroup)o);
			ShapeEmbeddedObjectPresentation owner = topLevelGroup.getOwner();
			if(owner==null)
				return false;
			if (!owner.showIn3D)
				return false;
			return matchesPanel(owner, panel);
		}
	}

	final void onShapeChanged(Shape oldShape, Shape newShape) {
		if (newShape == oldShape)
			return;
		// A new shape only needs its group message re-sent. With no new shape, the presentation is
		// detached through the old shape's panel visitor.
		if (newShape != null)
			dirtyGroup = true;
		else
			detachFromPanel(oldShape.getPresentable().getPresentation().getPanel().getDrawVisitor());
	}

	final void markGroupDirty() {
		dirtyGroup = true;
	}

	void detachFromPanel(DrawVisitor visitor) {
		// A clear is sent only if the full list was sent earlier, and only once. The element
		// reference is dropped either way, so a later attach sends the full list again.
		if (visitor != null && shapeAdded) {
			visitor.add(new ClearCommand(shape));
			shapeAdded = false;
		}
		element3D = null;
	}

	final void setElement3D(Element3D_xjal element) {
		// While this stays null, each attachToPanel sends the full list rather than only the
		// changes.
		this.element3D = element;
	}


}
