package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.draw.DoubleCommand;
import com.xj.anylogic.engine.internal.draw.DrawCommand;
import com.xj.anylogic.engine.internal.draw.DrawVisitor;
import com.xj.anylogic.engine.internal.draw.GroupCommand;
import com.xj.anylogic.engine.internal.presentation.Element3DHolder;

/**
 * Rotation presentation for 3D groups.
 */
final class Shape3DGroupRotation extends ShapePresentationBase< Shape3DGroup >
{
	/**
	 * Defines custom serialization.
	 */
	private static final long serialVersionUID = 4084359036942592395L;

	/**
	 * The group passed on in a group command, if any
	 */
	Shape3DGroup pivotGroup;
    
	/**
	 * The rotation angles, in radians
	 */
	double angleX, angleY;

	/**
	 * Rotation needs to be flushed
	 */
	private transient boolean dirty;

	/**
	 * Creates a new presentation for the given model shape.
	 */
	Shape3DGroupRotation(Shape3DGroup shape)
	{
		super(shape);
		
		pivotGroup = null;
		angleX = 0;
		angleY = 0;
	}

	/**
	 * Creates a presentation for the given shape, copying the rotation angles
	 * from the original presentation, if any.
	 */
	Shape3DGroupRotation(Shape3DGroup shape, Shape3DGroupRotation original)
	{
		super(shape, original);

		if (original != null)
		{
			angleY = original.angleY;
			angleX = original.angleX;
		}
	}
	
	/**
	 * Rotates geometry around the X axis
	 *
	 * @param	angle	rotation angle, in radians
	 */
	final void setAngleX(double angle)
	{
		// An unchanged angle does not mark the rotation dirty, so no redundant command is queued
		// on the next flush.
		if (angleX == angle)
			return;

		angleX = angle;
		dirty = true;
	}

	/**
	 * Rotates geometry around the Y axis
	 *
	 * @param	angle	rotation angle, in radians
	 */
	final void setAngleY(double angle)
	{
		if (angleY == angle)
			return;

		angleY = angle;
		dirty = true;
	}

	/**
	 * Returns the group's X scale reduced by the X rotation
	 */
	final double getProjectedScaleX()
	{
		// Example: a scale of 2 at an angle of pi/3 gives 2 * 0.5 = 1; at pi/2 the result is about
		// 0.
		return shape.rotationScaleX * Math.cos(angleX);
	}

	/**
	 * Returns the group's Y scale reduced by the Y rotation
	 */
	final double getProjectedScaleY()
	{
		return shape.rotationScaleY * Math.cos(angleY);
	}

	/**
	 * Creates the command carrying the rotation angles for the shape
	 */
	private DoubleCommand createRotationMessage()
	{
		return new DoubleCommand(shape, angleX, angleY);
	}
	 
	/**
	 * Returns the number of draw commands for this shape.
	 */
	@Override
	final int getPartCount()
	{
		// One slot for the angle command, plus one for the group command when a pivot group is
		// set. This count must match the slots buildParts() fills.
		return super.getPartCount()
				+ 1
				+ (pivotGroup != null ? 1: 0);
	}

	/**
	 * Creates draw commands for this shape.
	 */
	@Override
	final DrawCommand[] buildParts()
	{
		DrawCommand[] parts = super.buildParts();
		// The array from super.buildParts() must have room past the base parts for the slots
		// counted in getPartCount() here.
		int offset = super.getPartCount(); 
   		parts[offset] = createRotationMessage();
   		
   		if (pivotGroup != null)
   			parts[offset + 1] = new GroupCommand(pivotGroup);
   		
   		return parts;
	}
    
    /**
     * Flushes all changes to the shape
     */
	@Override
	final void flushChanges(DrawVisitor visitor)
	{
	   	super.flushChanges(visitor);

		if (dirty)
		{
			// The flag is cleared only after the command is queued, so later flushes send nothing
			// until an angle changes.
			visitor.add(createRotationMessage());
			dirty = false;
		}
	}
	   
    /**
     * Detaches the shape; without a visitor, only clears the 3D element references.
     */
	@Override
	final void detachFromPanel(DrawVisitor visitor)
	{
		if (visitor == null)
			// Assign the references to 3D elements to null so they get garbage collected.
			clearElements(shape);
		else
			super.detachFromPanel(visitor);
	}
	
	/**
	 * Assigns each shape element's 3D element reference to null. See detachFromPanel()
	 */
	private void clearElements(Shape3DGroup group)
	{
		// Recurses into nested groups so every element in the subtree loses its 3D reference, not
		// only direct children.
		for (Object child : group.getShapes())
		{
			if (child instanceof Shape3DGroup)
				clearElements((Shape3DGroup) child);
			else if (child instanceof Element3DHolder)
				((Element3DHolder) child).set3DElement_xjal(null);
		}
		
		group.set3DElement_xjal(null);
	}

	final void setPivotGroup(Shape3DGroup pivotGroup)
	{
		this.pivotGroup = pivotGroup;
	}
	
	/**
	 * Returns whether the parent should contain this shape
	 * directly as a child, i.e. there is no pivot group other than the shape itself.
	 */
	final boolean isDirectChild()
	{
		// A pivot group equal to the shape itself counts as having no separate pivot.
		return pivotGroup == null || pivotGroup == shape;
	}
}
