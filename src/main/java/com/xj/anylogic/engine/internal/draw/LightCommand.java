/*
 * The most detailed light command. It forwards the colors, intensity, shadow and variance settings
 * to ExtendedLightCommand and keeps attenuation, range, cutoff and spread itself. No value is
 * checked, and it declares no visit method of its own, so dispatch is whatever its superclass
 * defines.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public final class LightCommand extends ExtendedLightCommand {

	public final double attenuation;
	public final double range;
	public final float cutoff;
	public final float spread;

	public LightCommand(Light3D object, Color diffuseColor, Color specularColor,
			Color ambientColor, boolean global, float intensity, float shadowNear,
			float shadowFar, double attenuation, double range, float cutoff,
			float spread, float globalShadowIntensity, float varianceBias,
			float varianceShadowBlur, boolean enabled) {
		super(object, diffuseColor, specularColor, ambientColor, global, intensity,
				shadowNear, shadowFar, globalShadowIntensity, varianceBias,
				varianceShadowBlur, enabled);
		this.attenuation = attenuation;
		this.range = range;
		this.cutoff = cutoff;
		this.spread = spread;
	}
}
