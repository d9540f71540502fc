package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Engine;

import java.io.ObjectInputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Gives experiments their transient engine back after deserialization. A snapshot writes the
 * engine before the experiment, so the experiment takes the engine read last from the same stream.
 */
public final class EngineSerialization {

	/**
	 * The engine read last from each stream still open.
	 */
	private static final Map<ObjectInputStream, Engine> lastRead = new WeakHashMap<ObjectInputStream, Engine>();

	private EngineSerialization() {
	}

	/**
	 * Called by the engine when it has been read from a stream.
	 */
	public static void engineRead(final ObjectInputStream in, final Engine engine) {
		synchronized (lastRead) {
			lastRead.put(in, engine);
		}
	}

	/**
	 * Returns the engine read last from the stream, or a new engine if the stream held none.
	 */
	public static Engine readEngine(final ObjectInputStream in) {
		final Engine engine;
		synchronized (lastRead) {
			engine = lastRead.get(in);
		}
		return engine != null ? engine : new Engine();
	}

}
