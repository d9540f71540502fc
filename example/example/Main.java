package example;

import com.xj.anylogic.engine.Engine;

import java.util.Arrays;

/**
 * Entry point of the example. The first argument chooses the job: none or "simulation" runs the
 * simulation headless to its stop time; "variation" and "optimization" run those experiments with
 * the remaining arguments.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		String job = args.length == 0 ? "simulation" : args[0];
		String[] rest = args.length == 0 ? args : Arrays.copyOfRange(args, 1, args.length);
		switch (job) {
		case "simulation":
			simulate();
			break;
		case "variation":
			VariationExample.main(rest);
			break;
		case "optimization":
			OptimizationExample.main(rest);
			break;
		default:
			System.err.println("Usage: Main [simulation|variation|optimization]");
			System.exit(2);
		}
	}

	/** Runs {@link FlockSimulation} to its stop time and prints the time, events and positions. */
	private static void simulate() throws InterruptedException {
		FlockSimulation experiment = new FlockSimulation();
		experiment.run();
		// run() returns at once: the engine runs on its own thread
		while (experiment.getState() != FlockSimulation.FINISHED && experiment.getState() != FlockSimulation.ERROR) {
			Thread.sleep(10);
		}
		Engine engine = experiment.getEngine();
		Flock flock = (Flock) engine.getRoot();
		System.out.printf("state %d, model time %.2f, events %d%n", experiment.getState(), engine.time(), engine.getStep());
		for (int i = 0; i < flock.flock.size(); i++) {
			Walker w = flock.flock.get(i);
			System.out.printf("walker %d at (%.2f, %.2f), greetings %d%n", i, w.getX(), w.getY(), w.greetings);
		}
		System.out.printf("mean distance travelled %.2f%n", flock.meanTravelled());
		experiment.stop();
		System.exit(experiment.getState() == FlockSimulation.IDLE ? 0 : 1);
	}
}
