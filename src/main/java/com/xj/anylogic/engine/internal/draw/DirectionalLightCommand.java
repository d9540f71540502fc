/*
 * A light source command that adds no parameters of its own; its constructor only forwards the
 * diffuse, specular and ambient colors and the two flags.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public final class DirectionalLightCommand extends LightSourceCommand {

	public DirectionalLightCommand(Light3D object, Color diffuseColor,
			Color specularColor, Color ambientColor, boolean global, boolean enabled) {
		super(object, diffuseColor, specularColor, ambientColor, global, enabled);
	}
}
