/*
 * Tests 3D groups, phantoms and lights with no renderer attached. A Recorder draw visitor collects
 * the commands it is given. A test can flush a shape's placement straight into it, or write it
 * into a Panel by reflection and attach shapes, and then check which commands came out and in what
 * order. With no visitor at all, changes must stay on the objects as pending flags.
 */
package com.xj.anylogic.engine.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xj.anylogic.engine.internal.draw.*;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Shape3DGroupTest {

	/**
	 * A concrete light whose createUpdateAction builds a DirectionalLightCommand from its current
	 * colours and its global and enabled flags.
	 */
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
		// Passing the lamp to the constructor makes it a member of the group, and the lamp then
		// returns that group from getGroup.
		Shape3DGroup group = new Shape3DGroup(null, true, 0, 0, 0, 0, lamp);
		assertSame(group, lamp.getGroup());
		// Both changes are made before anything can draw them.
		lamp.setDiffuseColor(Color.RED);
		group.setRotation(0.5);

		Panel panel = new Panel(null);
		assertNull(panel.getDrawVisitor());
		// a light refreshed on a panel with no draw visitor must not fail
		group.drawEmbedded(panel, false);

		// The light is still marked for refresh and dirty, and the group has no 3D element, so
		// nothing reached a renderer.
		assertTrue(lamp.needsRefresh);
		assertTrue(lamp.dirty);
		assertNull(group.get3DElement_xjal());
	}

	/** Keeps the commands a placement queues, in order. */
	static final class Recorder extends DrawVisitor {
		/**
		 * Holds commands in the order add was called; every visit method is empty, so a command is
		 * recorded but never carried out.
		 */
		final List<DrawCommand> sent = new ArrayList<DrawCommand>();

		@Override public void add(DrawCommand command) { sent.add(command); }
		@Override public void end() { }
		@Override public void flush() { }
		@Override protected void visit(AlphaCommand command) { }
		@Override protected void visit(ArcCommand command) { }
		@Override protected void visit(BoxCommand command) { }
		@Override protected void visit(ClearCommand command) { }
		@Override protected void visit(ColorCommand command) { }
		@Override protected void visit(CommandList command) { }
		@Override protected void visit(DoubleCommand command) { }
		@Override protected void visit(FontCommand command) { }
		@Override protected void visit(IndexCommand command) { }
		@Override protected void visit(ImageCommand command) { }
		@Override protected void visit(LineCommand command) { }
		@Override public void visit(DrawCommand command) { }
		@Override protected void visit(ObjectCommand command) { }
		@Override protected void visit(LightSourceCommand command) { }
		@Override protected void visitFlush() { }
		@Override protected void visit(TransformCommand command) { }
		@Override protected void visit(SceneCommand command) { }
		@Override protected void visit(OffsetCommand command) { }
		@Override protected void visit(PathCommand command) { }
		@Override protected void visit(TextCommand command) { }
		@Override protected void visit(VisibilityCommand command) { }
		@Override protected void visit(PolylineCommand command) { }
		@Override protected void visit(ModelCommand command) { }
		@Override protected void visit(SpriteCommand command) { }
		@Override protected void visit(PresentationLink command) { }
		@Override protected void visit(ShapeLinkCommand command) { }
		@Override protected void visit(ShapeGroupCommand command) { }
		@Override protected void visit(SizeCommand command) { }
		@Override public void visit(ShapeWindow3D window, SceneCommand.Batch batch, SpriteCommand sprite) { }
		@Override public boolean isBatched() { return false; }
	}

	@Test
	public void movingAndHidingAGroupOrPhantomIsQueuedByItsPlacement() {
		// The same checks run on both kinds of shape, each created without an owner.
		for (Shape shape : new Shape[] { new Shape3DGroup(null, true, 0, 0, 0, 0),
				new Shape3DPhantom(null, true, 0, 0, 0, 0, null) }) {
			shape.setPos(50, 60);
			shape.setVisible(false);
			Recorder recorder = new Recorder();
			// flushChanges hands the pending move and visibility change to the recorder; the
			// position is checked on the shape and the commands by class.
			shape.getPlacement().flushChanges(recorder);

			assertEquals(50, shape.x, 0);
			assertEquals(60, shape.y, 0);
			List<Class<?>> kinds = new ArrayList<Class<?>>();
			for (DrawCommand command : recorder.sent)
				kinds.add(command.getClass());
			assertTrue(kinds.contains(BoxCommand.class));
			// Takes the first VisibilityCommand, found through the index of its class, and checks
			// that it carries the hidden state.
			VisibilityCommand visibility = (VisibilityCommand) recorder.sent.get(kinds.indexOf(VisibilityCommand.class));
			assertFalse(visibility.visible);
		}
	}

	@Test
	public void aShapeHiddenAtRuntimeIsClearedOnceAndLaterResentInFull() throws Exception {
		Recorder recorder = new Recorder();
		Panel panel = new Panel(null);
		// Reflection writes the recorder into Panel's drawVisitor field, so attach calls send
		// their commands to it.
		Field visitor = Panel.class.getDeclaredField("drawVisitor"); // no renderer here
		visitor.setAccessible(true);
		visitor.set(panel, recorder);
		Shape3DGroup shape = new Shape3DGroup(null, true, 0, 0, 0, 0);
		// Gives shape a parent group before it is attached.
		new Shape3DGroup(null, true, 0, 0, 0, 0, shape);
		// The first attach sends the shape in full, recorded as one CommandList.
		assertTrue(shape.getPlacement().attachToPanel(panel, true));
		shape.set3DElement_xjal(new Element3D_xjal() { }); // the renderer's answer
		shape.shownAtRuntime = false;
		// Once hidden, with an element already set, the first attach sends one ClearCommand and
		// returns false; the second also returns false and sends nothing.
		assertFalse(shape.getPlacement().attachToPanel(panel, true));
		assertFalse(shape.getPlacement().attachToPanel(panel, true));
		shape.shownAtRuntime = true;
		// Shown again, the shape is sent in full once more, which gives the CommandList,
		// ClearCommand, CommandList order checked below.
		assertTrue(shape.getPlacement().attachToPanel(panel, true));

		List<Class<?>> kinds = new ArrayList<Class<?>>();
		for (DrawCommand command : recorder.sent)
			kinds.add(command.getClass());
		assertEquals(Arrays.asList(CommandList.class, ClearCommand.class, CommandList.class), kinds);
	}
}
