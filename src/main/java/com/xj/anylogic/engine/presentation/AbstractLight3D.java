package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.draw.ClearCommand;
import com.xj.anylogic.engine.internal.draw.CommandList;
import com.xj.anylogic.engine.internal.draw.DrawCommand;
import com.xj.anylogic.engine.internal.draw.DrawVisitor;
import com.xj.anylogic.engine.internal.draw.ShapeGroupCommand;
import com.xj.anylogic.engine.internal.presentation.Element3DComponent;
import com.xj.anylogic.engine.internal.support.Messages;
import com.xj.anylogic.engine.internal.support.OwnerRestorable;

import java.io.Serializable;

/**
 * Base class for Light3D.
 */
abstract class AbstractLight3D implements OwnerRestorable, Element3DComponent, Serializable, Cloneable
{
	/**
	 * Defines custom serialization.
	 */
	private static final long serialVersionUID = -1053068432273421725L;

	/**
	 * Whether the light is also refreshed when only forced updates are allowed
	 */
	final boolean alwaysUpdate;

	/**
	 * The container that owns this light 
	 */
	transient Shape3DGroup owner;
	
	/**
	 * Back-reference to the 3D element
	 */
	private transient Element3D_xjal element3D;
	
	/**
	 * The presentation context
	 */
	private transient Presentable contextPresentable;

	/**
	 * The light needs to be refreshed 
	 */
	transient boolean needsRefresh;

	/**
	 * Creates a new instance. Not used on clone.
	 *
	 * @param alwaysUpdate whether the light is also refreshed when only forced updates are allowed
	 */
	AbstractLight3D(boolean alwaysUpdate)
	{
		this.alwaysUpdate = alwaysUpdate;
	}

	/**
	 * Rebuilds this light; implemented by subclasses
	 */
	abstract void rebuild();
	
	// Group interaction
	
    /**
     * Assigns a new parent container
     */
	void setOwner(Shape3DGroup owner)
	{
		// Re-assigning the same owner does nothing, so no refresh or clear is queued twice.
		if (owner == this.owner)
			return;
		
		Shape3DGroup oldParent = this.owner;
		this.owner = owner;
		
		// A new owner only flags the light; the element is created on a later refresh.
		if (owner != null)
			// Added to a new parent
			// Create a 3D element for this component
			needsRefresh = true;
		else
		{
			// Queue this shape for removal
			DrawVisitor visitor = oldParent.getPresentable().getPresentation().getPanel().getDrawVisitor();
			
			// Without a draw visitor there is nothing to queue a clear on, so the element
			// reference is dropped directly.
			if (visitor != null)
				// Add the shape to the drawing queue
				visitor.add(new ClearCommand(this));
			else
				element3D = null;
		}
	}

    /**
     * May be implemented by subclasses. Called before the light is refreshed.
     */
	public void update()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Presentable getPresentable()
	{
		// The owner's context takes precedence; contextPresentable is used only while the light
		// has no owner.
		if (owner != null)
			return owner.getPresentable();

		return contextPresentable;
	}

	/**
	 * Instructs the draw visitor to recreate the element associated with this component
	 */
	private ShapeGroupCommand createUpdateAction()
	{
		return new ShapeGroupCommand(this, owner);
	}

	/**
	 * Returns the number of elements for this object
	 */
	int getElementCount()
	{
		return 1;
	}
	
	/**
	 * Creates elements for this object
	 */
	DrawCommand[] createElements()
	{
		// Subclasses returning a larger count from getElementCount() must fill the slots past
		// index 0 themselves.
		DrawCommand[] commands = new DrawCommand[getElementCount()];
		commands[0] = createUpdateAction();
		
		return commands;
	}
	
	/**
	 * Instructs the drawing thread to recreate the element for this component
	 */
	void appendRefresh(DrawVisitor visitor)
	{
		if (needsRefresh)
		{
			visitor.add(createUpdateAction());
			// Cleared after queuing, so repeated calls without a new change queue nothing.
			needsRefresh = false;
		}
	}

	/**
	 * Reinitializes the light's element
	 *
	 * @param	force	true if only lights that always update should be refreshed
	 */
	void refreshFor(Panel panel, boolean force)
	{
		DrawVisitor visitor = panel.getDrawVisitor();
		
		// When force is true, only lights created with alwaysUpdate pass. A light that fails this
		// check or does not match the panel gets a clear command instead, if there is a visitor.
		if (visitor != null && (!force || alwaysUpdate) && ShapePresentationBase.matchesPanel(this, panel))
	   	{
	   		// Runs before any command is built, so subclass changes made in update() are included.
	   		update();
	   		
			if (element3D == null)
			{
				if (ShapePresentationBase.matchesPanel(this, panel))
				{
					// There's no 3D element for this shape yet
					// Create one now
					visitor.add(new CommandList(this, createElements()));
				}
			}
			else
				// Instruct the drawing thread to recreate the element for the shape
				appendRefresh(visitor);
		}
		else if (visitor != null)
			// This shape does not need to be drawn anymore
			visitor.add(new ClearCommand(this));
	}

	// Cloning

	/**
	 * Returns a copy of this object, owned by the given group
	 */
	final AbstractLight3D copyFor(Shape3DGroup group)
	{
		AbstractLight3D copy;
		
		try
		{
            copy = (AbstractLight3D) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Should not occur
			throw new RuntimeException(String.format(Messages.CLONE_FAILED,
					getClass().getName()), e);
		}
		
		// The copy belongs to the new group and has no 3D element, so it gets its own element
		// instead of sharing the original's.
		copy.owner = group;
		copy.element3D = null;
		
		// The copy keeps the original's context unless the new owner supplies one.
		if (group != null && group.getPresentable() != null)
			// Pick the presentation context from the shape we're being copied onto
			copy.contextPresentable = group.getPresentable();
		
		return copy;
	}

	@Override
	public final void restoreOwner(Object owner)
	{
		// Any other owner type leaves the current owner unchanged.
		if (owner instanceof Shape3DGroup)
			this.owner = (Shape3DGroup) owner;
	}

	@Override
	public void setContextReference_xjal(Presentable contextPresentable)
	{
		this.contextPresentable = contextPresentable;
	}

	/**
	 * Associates the 3D element with this shape.
	 *
	 * @param element the 3D element 
	 */
	@Override
	public void set3DElement_xjal(Element3D_xjal element)
	{
		this.element3D = element;
	}
	
	/**
	 * Returns the associated 3D element
	 */
	@Override
	public Element3D_xjal get3DElement_xjal()
	{
		return element3D;
	}
}
