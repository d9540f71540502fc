package example;

import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentOptimization;

import java.util.Random;

/**
 * Searches the speed of the walkers of {@link Flock} (and, with the argument "both", their number)
 * for which the mean distance travelled by model time 100 comes closest to {@link #TARGET}, and
 * prints the best solution found.
 */
public class OptimizationExample extends ExperimentOptimization<Flock> {

	private static final long serialVersionUID = 1L;

	/** The mean distance aimed at. */
	static final double TARGET = 1000;

	final COptQuestVariable speed = new COptQuestVariable();
	final COptQuestVariable walkers = new COptQuestVariable();
	private final boolean both;

	public OptimizationExample(boolean both) {
		super(false);
		this.both = both;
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
		engine.setDefaultRandomGenerator(new Random(1));
	}

	@Override
	public void reset() {
		setObjectiveMinimize();
		setParameterVariableName(speed, "speed");
		setParameterVariableLowerBound(speed, 1);
		setParameterVariableUpperBound(speed, 30);
		setParameterVariableStepSize(speed, 0.5);
		addParameterVariable(speed);
		if (both) {
			setParameterVariableName(walkers, "walkers");
			setParameterVariableLowerBound(walkers, 1);
			setParameterVariableUpperBound(walkers, 10);
			setParameterVariableStepSize(walkers, 1);
			addParameterVariable(walkers);
		}
		setMaximumIterations(both ? 60 : 30);
	}

	@Override
	public void setupRootParameters(Flock root, boolean load) {
		root.speed = getCurrentParamValue(speed);
		if (both) {
			root.walkers = (int) getCurrentParamValue(walkers);
		}
	}

	@Override
	public void onEngineFinished() {
		setCurrentObjectiveValue(Math.abs(((Flock) getEngine().getRoot()).meanTravelled() - TARGET));
	}

	public static void main(String[] args) throws InterruptedException {
		OptimizationExample experiment = new OptimizationExample(args.length > 0 && args[0].equals("both"));
		experiment.run();
		// run() returns at once: the search runs on the experiment's own thread
		while (experiment.getState() == RUNNING || experiment.getState() == PLEASE_WAIT) {
			Thread.sleep(10);
		}
		System.out.printf("state %d, %d iterations; best: iteration %d, speed %.1f%s, |mean distance - %.0f| = %.2f%n",
				experiment.getState(), experiment.getNumberOfCompletedIterations(), experiment.getBestIteration(),
				experiment.getBestParamValue(experiment.speed),
				experiment.both ? String.format(", walkers %.0f", experiment.getBestParamValue(experiment.walkers)) : "",
				TARGET, experiment.getBestObjectiveValue());
		System.exit(experiment.getState() == FINISHED ? 0 : 1);
	}
}
