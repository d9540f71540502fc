/*
 * Extends the shared light parameters with an angle and an exponent, both stored as passed; like
 * DirectionalLightCommand, it declares no visit method of its own.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public final class PointLightCommand extends LightSourceCommand {

	public final double angle;
	public final double exponent;

	public PointLightCommand(Light3D object, Color diffuseColor, Color specularColor,
			Color ambientColor, boolean global, double angle, double exponent,
			boolean enabled) {
		super(object, diffuseColor, specularColor, ambientColor, global, enabled);
		this.angle = angle;
		this.exponent = exponent;
	}
}
