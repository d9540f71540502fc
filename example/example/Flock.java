package example;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EnvironmentContinuous2D;

import java.util.Random;

/**
 * The example model: a few walkers in a square continuous 2D space. Each walker moves at
 * {@link #speed} to random points; on arrival it sends a message to a random walker of the space
 * and sets off again.
 * <p>
 * Parameters (public fields, set by the experiments before the model is created): {@link #walkers},
 * {@link #speed}. Result read by the experiments: {@link #meanTravelled()}, the mean distance the
 * walkers covered.
 */
public class Flock extends ActiveObject {

	private static final long serialVersionUID = 1L;

	/** Side of the square space. */
	public static final double SIDE = 100;

	/** Number of walkers (parameter). */
	public int walkers = 5;

	/** Speed of the walkers in space units per model time unit (parameter). */
	public double speed = 10;

	/** The space the walkers move in. */
	public EnvironmentContinuous2D space;

	/** The walkers. */
	public final ActiveObjectList<Walker> flock = new ActiveObjectList<Walker>();

	public Flock(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}

	@Override
	public void create() {
		space = new EnvironmentContinuous2D(this);
		for (int i = 0; i < walkers; i++) {
			Walker w = new Walker(getEngine(), this, flock);
			flock.add(w);
			w.setEnvironment(space);
			w.jumpTo(randomCoordinate(), randomCoordinate());
			w.setVelocity(speed);
		}
	}

	/** A coordinate drawn uniformly inside the space. */
	double randomCoordinate() {
		Random random = getEngine().getDefaultRandomGenerator();
		return random.nextDouble() * SIDE;
	}

	/** Returns the mean distance covered by the walkers so far (0 without walkers). */
	public double meanTravelled() {
		double sum = 0;
		for (Walker w : flock) {
			sum += w.travelled;
		}
		return flock.isEmpty() ? 0 : sum / flock.size();
	}
}
