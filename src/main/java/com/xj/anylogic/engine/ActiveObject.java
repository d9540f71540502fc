package com.xj.anylogic.engine;

import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ShapeEmbeddedObjectPresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the objects a model is built of. The root object is created by the experiment
 * ({@link Experiment#createRoot(Engine)}) and started by {@link Engine#start(ActiveObject)};
 * objects embedded in it are created with their owner and, if they are replicated, with the
 * collection holding them.
 * <p>
 * Without an experiment a model runs as: {@code Engine e = new Engine(); e.setStopTime(10);
 * e.start(new MyRoot(e, null, null)); e.runFast();} and the agents, created with the root as
 * owner, receive their events from {@code e}.
 */
public abstract class ActiveObject extends Utilities {

	private static final long serialVersionUID = 6512304712981750243L;

	/**
	 * The engine executing this object.
	 */
	private final Engine engine;

	/**
	 * The object this one is embedded in, {@code null} for the root.
	 */
	private final ActiveObject owner;

	/**
	 * The collection this object is an element of, or {@code null}.
	 */
	private final ActiveObjectCollection<?> replicatedCollection;

	/**
	 * The objects created with this one as owner, in creation order.
	 */
	private final List<ActiveObject> embedded = new ArrayList<ActiveObject>();

	/**
	 * The shape that shows this object inside its owner's presentation, or {@code null}.
	 */
	private transient ShapeEmbeddedObjectPresentation ownerShape;

	private boolean started;
	private boolean destroyed;

	/**
	 * Creates an object executed by the given engine.
	 *
	 * @param engine the engine
	 * @param owner the object this one is embedded in, {@code null} for a root
	 * @param collection the replicated collection holding this object, or {@code null}
	 */
	public ActiveObject(final Engine engine, final ActiveObject owner, final ActiveObjectCollection<?> collection) {
		this.engine = engine;
		this.owner = owner;
		this.replicatedCollection = collection;
		if (owner != null) {
			owner.embedded.add(this);
		}
	}

	@Override
	public Engine getEngine() {
		return engine;
	}

	/**
	 * Returns the presentation of the engine, or {@code null} if there is none.
	 */
	@Override
	public Presentation getPresentation() {
		return engine == null ? null : engine.getPresentation();
	}

	/**
	 * Returns the object this one is embedded in, {@code null} for the root.
	 */
	public ActiveObject getOwner() {
		return owner;
	}

	/**
	 * Returns the replicated collection holding this object, or {@code null}.
	 */
	public ActiveObjectCollection<?> getReplicatedCollection() {
		return replicatedCollection;
	}

	/**
	 * Returns the shape embedding this object in its owner's presentation, or {@code null}.
	 */
	public ShapeEmbeddedObjectPresentation getOwnerShape() {
		return ownerShape;
	}

	/**
	 * Sets the back link to the shape that embeds this object.
	 */
	public void setOwnerShape_xjal(final ShapeEmbeddedObjectPresentation shape) {
		this.ownerShape = shape;
	}

	/**
	 * Creates the parts of this object; called once before {@link #start()}. The default does nothing;
	 * models create their embedded objects here.
	 */
	public void create() {
	}

	/**
	 * Starts this object and then the embedded objects not started yet: {@link #onStartup()} runs
	 * once per object. An object created while the model runs is started by its creator.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		onStartup();
		for (int i = 0; i < embedded.size(); i++) {
			embedded.get(i).start();
		}
	}

	/**
	 * Called once when the object starts, after {@link #create()}; the place to schedule the first
	 * events. The default does nothing.
	 */
	public void onStartup() {
	}

	/**
	 * Signals that the state of this object has changed. An embedded object's change is also a change
	 * of its owner; models override it to re-evaluate what depends on the state.
	 */
	public void onChange() {
		if (owner != null) {
			owner.onChange();
		}
	}

	/**
	 * Destroys this object: destroys its embedded objects (last created first), cancels its events,
	 * leaves its owner and a list holding it, and tells the presentation. A second call does nothing.
	 */
	public void onDestroy() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		for (int i = embedded.size() - 1; i >= 0; i--) {
			embedded.get(i).onDestroy();
		}
		embedded.clear();
		if (engine != null) {
			engine.cancelEvents(this);
		}
		if (owner != null) {
			owner.embedded.remove(this);
		}
		if (replicatedCollection instanceof ActiveObjectList) {
			((ActiveObjectList<?>) replicatedCollection).remove(this);
		}
		final Presentation presentation = getPresentation();
		if (presentation != null) {
			presentation.onActiveObjectDestroyed(this);
		}
	}

}
