/*
 * Abstract 3D element that exposes a component, a camera, and calls to start and stop rotation.
 * Its static initializer reads the rotation3DModifier setting and turns it into modifierMask, a
 * bit set shared by every instance. updateModifierMask and readModifierSetting repeat the same
 * lookup.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.ResourceLookup;
import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Element3D_xjal;

import java.awt.Component;

public abstract class RotationController3D extends Element3D_xjal {

	private static double rotationSpeed = 45.0d;

	protected static int modifierMask = 0;

	private static String modifierSetting = "rotation3DModifier";//$NON-NLS-1$

	private static String altKeyName = "alt";//$NON-NLS-1$

	private static String ctrlKeyName = "ctrl";//$NON-NLS-1$

	private static double moveThreshold = 10.0d;

	private static double doubleClickDelay = 2000.0D;

	static {
		// The default setting is "alt" except on macOS, where it is "ctrl".
		String setting = ResourceLookup.getString(
				"rotation3DModifier",
				EngineSupport.getPlatformId() != EngineSupport.PLATFORM_MAC ? "alt"
						: "ctrl");
		// Substrings decide the bits: "ctrl" sets 2, "shift" sets 1, and "alt" sets 8, which is
		// also set when neither ctrl nor shift matched. So "ctrl+shift" gives 3, "shift" gives 1,
		// the default "alt" gives 8, and an unrecognized "meta" gives 8.
		int mask = setting.contains("ctrl") ? 2 : 0;
		if (setting.contains("shift")) {
			mask |= 1;
		}
		if (setting.contains("alt") || mask == 0) {
			mask |= 8;
		}
		modifierMask = mask;
	}

	private static void updateModifierMask() {
		String setting = ResourceLookup.getString(
				"rotation3DModifier",
				EngineSupport.getPlatformId() != EngineSupport.PLATFORM_MAC ? "alt"
						: "ctrl");
		int mask = setting.contains("ctrl") ? 2 : 0;
		if (setting.contains("shift")) {
			mask |= 1;
		}
		if (setting.contains("alt") || mask == 0) {
			mask |= 8;
		}
		modifierMask = mask;
	}

	private static String shiftKeyName = "shift";

	private static String readModifierSetting() {
		return ResourceLookup.getString(
				"rotation3DModifier",
				EngineSupport.getPlatformId() != EngineSupport.PLATFORM_MAC ? "alt"
						: "ctrl");
	}

	public abstract Component getComponent();

	public abstract void startRotation();

	public abstract void stopRotation();

	public abstract Camera3D getCamera();
}
