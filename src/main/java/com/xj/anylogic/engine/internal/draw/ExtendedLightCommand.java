/*
 * Holds a light's intensity and shadow settings as final public fields, next to the colours and
 * flags kept by the base light command; the constructor passes those shared values up and stores
 * the rest as given.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

/**
 * Adds intensity and shadow settings to the base light fields.
 */
public abstract class ExtendedLightCommand extends LightSourceCommand {

	public final float intensity;
	public final float shadowNear;
	public final float shadowFar;
	public final float globalShadowIntensity;
	public final float varianceBias;
	public final float varianceShadowBlur;

	/**
	 * Package-private, so only subclasses in this package can build these commands; the values are
	 * stored without checks or range limits.
	 */
	ExtendedLightCommand(Light3D object, Color diffuseColor, Color specularColor,
			Color ambientColor, boolean global, float intensity, float shadowNear,
			float shadowFar, float globalShadowIntensity, float varianceBias,
			float varianceShadowBlur, boolean enabled) {
		super(object, diffuseColor, specularColor, ambientColor, global, enabled);
		this.intensity = intensity;
		this.shadowNear = shadowNear;
		this.shadowFar = shadowFar;
		this.globalShadowIntensity = globalShadowIntensity;
		this.varianceBias = varianceBias;
		this.varianceShadowBlur = varianceShadowBlur;
	}
}
