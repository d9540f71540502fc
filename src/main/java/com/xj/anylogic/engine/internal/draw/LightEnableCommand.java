package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.presentation.Light3D;

/**
 * Switches a light on or off without resending its other settings; the renderer gets it as the
 * light's visibility.
 */
public final class LightEnableCommand extends VisibilityCommand {

	public LightEnableCommand(Light3D light, boolean enabled) {
		super(light, enabled);
	}
}
