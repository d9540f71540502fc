package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.internal.draw.DirectionalLightCommand;
import com.xj.anylogic.engine.internal.draw.LightSourceCommand;

import java.awt.Color;

import org.junit.Test;

public class Shape3DGroupTest {

	static final class Lamp extends Light3D {
		private static final long serialVersionUID = 1L;

		Lamp() {
			super(false, Color.WHITE, Color.WHITE, Color.GRAY, false);
		}

		@Override
		LightSourceCommand createUpdateAction() {
			return new DirectionalLightCommand(this, diffuseColor, specularColor, ambientColor, global, enabled);
		}
	}

	@Test
	public void withoutRendererGroupAndLightKeepTheirStateAndSendNothing() {
		Lamp lamp = new Lamp();
		Shape3DGroup group = new Shape3DGroup(null, true, 0, 0, 0, 0, lamp);
		assertSame(group, lamp.getGroup());
		lamp.setDiffuseColor(Color.RED);
		group.setRotation(0.5);

		Panel panel = new Panel(null);
		assertNull(panel.getDrawVisitor());
		// a light refreshed on a panel with no draw visitor must not fail
		group.drawEmbedded(panel, false);

		assertTrue(lamp.needsRefresh);
		assertTrue(lamp.dirty);
		assertNull(group.get3DElement_xjal());
	}
}
