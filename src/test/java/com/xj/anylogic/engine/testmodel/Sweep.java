package com.xj.anylogic.engine.testmodel;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.ExperimentCompareRuns;
import com.xj.anylogic.engine.ExperimentCustom;
import com.xj.anylogic.engine.ExperimentParamVariation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parameter variation for the tests (experiment classes may not be declared in the engine
 * package). Range mode varies x over 1..3 and y over 0, 10; free-form mode sets x to the iteration
 * number. Each run of the {@link Model} lasts to time 10 and reports {@code 10 * x + y + offset},
 * where offset is taken from {@link #offsets} by replication.
 */
public class Sweep extends ExperimentParamVariation<Sweep.Model> {

	private static final long serialVersionUID = 1L;

	/** The model: x timers fire at times 1..x; its value is fixed by its parameters. */
	public static class Model extends ActiveObject {
		private static final long serialVersionUID = 1L;
		public int x;
		public double y, offset;

		public Model(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void onStartup() {
			for (int i = 1; i <= x; i++) {
				new EventTimeout(this).restart(i);
			}
		}

		public double value() {
			return 10 * x + y + offset;
		}
	}

	private final int freeFormIterations;
	/** Offset added in replication r (index r - 1), or null. */
	public volatile double[] offsets;
	/** Iteration at whose end the experiment pauses itself, or 0. */
	public volatile int pauseAt;
	/** Iteration after which the stop condition holds, or 0. */
	public volatile int stopAfter;
	/** "iteration.replication=value" per finished run. */
	public final List<String> runs = Collections.synchronizedList(new ArrayList<String>());
	/** "iteration/completed/lastReplication" at each onAfterIteration. */
	public final List<String> iterations = Collections.synchronizedList(new ArrayList<String>());
	/** The thread that ran the last onAfterIteration. */
	public volatile Thread lastThread;

	/**
	 * @param freeFormIterations number of free-form iterations, or 0 for the range parameters
	 */
	public Sweep(boolean parallel, int freeFormIterations) {
		super(parallel);
		this.freeFormIterations = freeFormIterations;
	}

	@Override
	public Model createRoot(Engine engine) {
		return new Model(engine);
	}

	@Override
	public void setupEngine(Engine engine) {
		engine.setStopTime(10);
	}

	@Override
	public int getRangeParametersNumber() {
		return 2;
	}

	@Override
	public int[] calculateRangeParameterValuesNumbers() {
		return new int[] { 3, 2 };
	}

	@Override
	public void setupRangeVariedParameter(Model root, int parameterIndex, int valueIndex, boolean load) {
		if (parameterIndex == 0) {
			root.x = 1 + valueIndex;
		} else {
			root.y = 10 * valueIndex;
		}
	}

	@Override
	public int getMaximumIterations() {
		return freeFormIterations > 0 ? freeFormIterations : super.getMaximumIterations();
	}

	@Override
	public void setupRootParameters(Model root, int iterationIndex, boolean load) {
		if (freeFormIterations > 0) {
			root.x = iterationIndex + 1;
		} else {
			super.setupRootParameters(root, iterationIndex, load);
		}
		root.offset = offsets == null ? 0 : offsets[getCurrentReplication() - 1];
	}

	@Override
	public double getValueForConfidenceComputation(Model root) {
		return root.value();
	}

	@Override
	public boolean evaluateStopConditions(Model root) {
		return stopAfter > 0 && getCurrentIteration() >= stopAfter;
	}

	@Override
	public void onEngineFinished() {
		runs.add(getCurrentIteration() + "." + getCurrentReplication() + "=" + ((Model) getEngine().getRoot()).value());
	}

	@Override
	public void onAfterIteration() {
		iterations.add(getCurrentIteration() + "/" + getNumberOfCompletedIterations() + "/" + isLastReplication());
		lastThread = Thread.currentThread();
		if (getCurrentIteration() == pauseAt) {
			pause();
		}
	}

	/** A free-form variation whose second iteration fails while it is set up. */
	public static class Failing extends Sweep {
		private static final long serialVersionUID = 1L;
		/** Errors passed to onError. */
		public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

		public Failing() {
			super(false, 3);
		}

		@Override
		public void setupRootParameters(Model root, int iterationIndex, boolean load) {
			if (getCurrentIteration() == 2) {
				throw new IllegalStateException("iteration 2 failed");
			}
			super.setupRootParameters(root, iterationIndex, load);
		}

		@Override
		public void onError(Throwable error) {
			errors.add(error);
		}
	}

	/** A compare-runs experiment: its construction is refused by the edition check. */
	public static class Compare extends ExperimentCompareRuns<Model> {
		private static final long serialVersionUID = 1L;

		@Override
		public Model createRoot(Engine engine) {
			return new Model(engine);
		}

		@Override
		public void setupRootParameters(Model root, boolean isRestoredFromSnapshot) {
		}
	}

	/** A custom experiment: its engine creation is refused by the edition check. */
	public static class Custom extends ExperimentCustom {
		private static final long serialVersionUID = 1L;

		public Custom(Object owner) {
			super(owner);
		}

		@Override
		public void run() {
			createEngine();
		}
	}
}
