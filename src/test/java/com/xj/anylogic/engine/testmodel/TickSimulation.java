package com.xj.anylogic.engine.testmodel;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Ticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A simulation experiment for the tests (experiment classes may not be declared in the engine
 * package). Its model is a {@link Ticker}.
 */
public class TickSimulation extends ExperimentSimulation<Ticker> {

	private static final long serialVersionUID = 1L;

	/** Tick at which the model throws, or -1. */
	public volatile int failAt = -1;
	/** Whether the root throws while it is created. */
	public volatile boolean failOnCreate;
	/** Errors passed to onError. */
	public final List<Throwable> errors = new ArrayList<Throwable>();
	/** Calls of onEngineFinished. */
	public volatile int finishedCalls;
	/** A state to report instead of the engine's, or -1. */
	public volatile int forcedState = -1;

	public TickSimulation(double stopTime) {
		getEngine().setStopTime(stopTime);
	}

	@Override
	public Ticker createRoot(Engine engine) {
		return new Ticker(engine);
	}

	@Override
	public void setupRootParameters(Ticker root, boolean loadFromSnapshot) {
		root.failAt = failAt;
		root.failOnCreate = failOnCreate;
	}

	@Override
	public void onEngineFinished() {
		finishedCalls++;
	}

	@Override
	public void onError(Throwable error) {
		synchronized (errors) {
			errors.add(error);
		}
	}

	@Override
	public int getState() {
		return forcedState >= 0 ? forcedState : super.getState();
	}
}
