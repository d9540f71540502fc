package example;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;

import java.util.Random;

/**
 * Runs one {@link Flock} with 5 walkers at speed 10 until model time 100.
 */
public class FlockSimulation extends ExperimentSimulation<Flock> {

	private static final long serialVersionUID = 1L;

	@Override
	public Flock createRoot(Engine engine) {
		return new Flock(engine, null, null);
	}

	@Override
	public void setupRootParameters(Flock root, boolean loadFromSnapshot) {
		root.walkers = 5;
		root.speed = 10;
	}

	@Override
	public void setupEngine(Engine engine) {
		engine.setStopTime(100);
	}

	@Override
	public void initDefaultRandomNumberGenerator(Engine engine) {
		engine.setDefaultRandomGenerator(new Random(1));
	}
}
