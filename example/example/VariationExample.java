package example;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentParamVariation;

import java.util.Random;

/**
 * Varies the speed of the walkers of {@link Flock} over three values, runs two replications per
 * value (replication r draws its random numbers from seed r) and prints one line per iteration.
 */
public class VariationExample extends ExperimentParamVariation<Flock> {

	private static final long serialVersionUID = 1L;

	/** The speeds tried, one per iteration. */
	static final double[] SPEEDS = { 5, 10, 20 };

	private double speed, travelled;
	private int runs;

	public VariationExample() {
		super(false);
	}

	@Override
	public Flock createRoot(Engine engine) {
		return new Flock(engine, null, null);
	}

	@Override
	public void setupEngine(Engine engine) {
		engine.setStopTime(100);
	}

	@Override
	public void initDefaultRandomNumberGenerator(Engine engine) {
		engine.setDefaultRandomGenerator(new Random(getCurrentReplication()));
	}

	@Override
	public int getRangeParametersNumber() {
		return 1;
	}

	@Override
	public int[] calculateRangeParameterValuesNumbers() {
		return new int[] { SPEEDS.length };
	}

	@Override
	public void setupRangeVariedParameter(Flock root, int parameterIndex, int valueIndex, boolean loadFromSnapshot) {
		root.speed = SPEEDS[valueIndex];
	}

	@Override
	public void onEngineFinished() {
		Flock flock = (Flock) getEngine().getRoot();
		speed = flock.speed;
		travelled += flock.meanTravelled();
		runs++;
	}

	@Override
	public void onAfterIteration() {
		System.out.printf("iteration %d: speed %.1f, %d replications, mean distance travelled %.2f%n",
				getCurrentIteration(), speed, runs, travelled / runs);
		travelled = 0;
		runs = 0;
	}

	public static void main(String[] args) throws InterruptedException {
		VariationExample experiment = new VariationExample();
		experiment.setUseReplications(true);
		experiment.setFixedReplicationsNumber(2);
		experiment.run();
		// run() returns at once: the iterations run on the experiment's own thread
		while (experiment.getState() == RUNNING || experiment.getState() == PLEASE_WAIT) {
			Thread.sleep(10);
		}
		System.out.printf("state %d, %d iterations, %d runs%n", experiment.getState(),
				experiment.getNumberOfCompletedIterations(), experiment.getRunCount());
		System.exit(experiment.getState() == FINISHED ? 0 : 1);
	}
}
