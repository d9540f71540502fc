package com.xj.anylogic.engine;

import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestSolution;

/**
 * Receives the evaluation and monitoring calls of an optimization created by
 * {@link ExperimentOptimization#createOptimization(Engine, OptimizationCallback)}.
 */
public interface OptimizationCallback {

	/**
	 * Evaluates the given solution, for example by running the model with the
	 * given engine, and reports its objective (and requirement) values to it.
	 */
	void evaluate(COptQuestOptimization optimization, COptQuestSolution solution, Engine engine)
			throws COptQuestException;

	/**
	 * Called after the results of the given solution were taken in.
	 */
	void monitorStatus(COptQuestOptimization optimization, COptQuestSolution solution, Engine engine)
			throws COptQuestException;
}
