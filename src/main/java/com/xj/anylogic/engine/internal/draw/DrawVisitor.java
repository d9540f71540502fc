/*
 * Receives draw commands by double dispatch. add calls the command's accept, which calls its
 * package-private visit, which calls back the overload here that matches the command's class. A
 * concrete visitor therefore implements one method per command type, plus end, flush and
 * isBatched. Flush commands arrive through visitFlush instead of a typed overload. All visitors
 * share two pieces of static state: supported, fixed once when the class is initialized, and a
 * configuration flag cached on first read.
 */
package com.xj.anylogic.engine.internal.draw;

import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.ResourceLookup;
import com.xj.anylogic.engine.presentation.ShapeWindow3D;

public abstract class DrawVisitor {

	public static final boolean supported;

	/**
	 * Stays null until readConfigFlag first runs; after that it holds the parsed result for later
	 * calls.
	 */
	private static Boolean cachedFlag = null;

	private static String configKey = new EncodedStrings(new long[] {
			2918399036577432095L, 7829586483752705408L,
			-2310665612850013990L }).toString();

	static {
		boolean canUse = true;
		try {
			int[] jvmVersion = EngineSupport.getJavaVersion();
			canUse = EngineSupport.compareVersions(jvmVersion,
					new int[] { 1, 6, 0, 12 }) < 0;
			if (EngineSupport.getPlatformId() == EngineSupport.PLATFORM_OTHER
					|| EngineSupport.getPlatformId() == EngineSupport.PLATFORM_MAC) {
				canUse = false;
			}
		} catch (Throwable t) {
			EngineSupport.handleError(t);
		}
		supported = canUse;
	}

	protected static boolean readConfigFlag() {
		Boolean flag = cachedFlag;
		// On the first call the resource lookup runs and its string is parsed with
		// Boolean.valueOf, which gives true only for "true" in any letter case; later calls return
		// the cached value.
		if (flag == null) {
			cachedFlag = flag = Boolean.valueOf(computeConfigFlag());
		}
		return flag.booleanValue();
	}

	private static String computeConfigFlag() {
		// The second argument passed with the key is "true" only on Windows and "false" on every
		// other platform.
		return ResourceLookup.getString(configKey,
				EngineSupport.getPlatformId() == EngineSupport.PLATFORM_WINDOWS ? "true" : "false");
	}

	/**
	 * Empty static hook; calling it does nothing in this class.
	 */
	protected static void init() {
	}

	public abstract void end();

	public abstract void flush();

	/**
	 * Does nothing by default; subclasses override it when they need setup.
	 */
	protected void begin() {
	};

	protected abstract void visit(AlphaCommand command);

	protected abstract void visit(ArcCommand command);

	protected abstract void visit(BoxCommand command);

	protected abstract void visit(ClearCommand command);

	protected abstract void visit(ColorCommand command);

	protected abstract void visit(CommandList command);

	protected abstract void visit(DoubleCommand command);

	protected abstract void visit(FontCommand command);

	protected abstract void visit(IndexCommand command);

	protected abstract void visit(ImageCommand command);

	protected abstract void visit(LineCommand command);

	/**
	 * Public overload for the base type. None of the shown commands call it from their visit: each
	 * calls the overload for its own type, chosen at compile time.
	 */
	public abstract void visit(DrawCommand command);

	protected abstract void visit(ObjectCommand command);

	protected abstract void visit(LightSourceCommand command);

	/**
	 * FlushCommand's visit calls this instead of a typed overload.
	 */
	protected abstract void visitFlush();

	protected abstract void visit(TransformCommand command);

	protected abstract void visit(SceneCommand command);

	protected abstract void visit(OffsetCommand command);

	protected abstract void visit(PathCommand command);

	protected abstract void visit(TextCommand command);

	protected abstract void visit(VisibilityCommand command);

	protected abstract void visit(PolylineCommand command);

	protected abstract void visit(ModelCommand command);

	protected abstract void visit(SpriteCommand command);

	protected abstract void visit(PresentationLink command);

	protected abstract void visit(ShapeLinkCommand command);

	protected abstract void visit(ShapeGroupCommand command);

	protected abstract void visit(SizeCommand command);

	/**
	 * Three-argument form that sendEvent uses to deliver a 3D window's event batch together with
	 * its camera.
	 */
	public abstract void visit(ShapeWindow3D window, SceneCommand.Batch batch, SpriteCommand sprite);

	public abstract boolean isBatched();

	/**
	 * Passes the command to the overload of its own type (through the command's accept).
	 */
	public void add(DrawCommand command) {
		command.accept(this);
	}

	/**
	 * Passes a 3D window's navigation mode to the visitor.
	 */
	public void sendNavigationMode(IndexCommand command) {
		visit(command);
	}

	/**
	 * Passes a 3D window's camera to the visitor.
	 */
	public void sendCamera(SpriteCommand camera) {
		visit(camera);
	}

	/**
	 * Passes a 3D window's scene event (with its camera for CREATE, else null) to the visitor.
	 */
	public void sendEvent(ShapeWindow3D window, SceneCommand.Batch batch, SpriteCommand camera) {
		visit(window, batch, camera);
	}
}
