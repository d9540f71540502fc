package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

/**
 * Full state of a light source, sent when the light is created or changed. The subclasses add the
 * settings of each kind of light.
 */
public abstract class LightSourceCommand extends PresentationCommand {

	public final Color diffuseColor;

	public final Color specularColor;

	public final Color ambientColor;

	/**
	 * Whether the light lights the whole scene (the light's "global" flag).
	 */
	public final boolean global;

	public final boolean enabled;

	LightSourceCommand(Light3D object, Color diffuseColor, Color specularColor,
			Color ambientColor, boolean global, boolean enabled) {
		super(object);
		this.diffuseColor = diffuseColor;
		this.specularColor = specularColor;
		this.ambientColor = ambientColor;
		this.global = global;
		this.enabled = enabled;
	}

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visit(this);
	}
}
