/*
 * Adds iteration and replication bookkeeping to the threaded experiment and an optional pool of
 * parallel evaluators. When parallelEvaluators is set, engine lookup, step and run counts,
 * per-engine progress and presentation registration are spread over each evaluator's engine;
 * otherwise they fall back to the base engine. The read and write locks are the base engine's
 * mutexes, and the pool takes them around event prologues and epilogues. Serialization stores the
 * total run count so that parallel run counts include earlier runs after reading.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.EvaluatorPool.EvaluatorThread;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Internal base class of experiments that run multiple iterations and replications,
 * optionally on a pool of parallel evaluators.
 */
abstract class ReplicatedExperiment<ROOT extends ActiveObject> extends ExperimentBase<ROOT> {

    private static final long serialVersionUID = 2450952192867261035L;

    /**
     * Steps counted in addition to the step counters of the engines.
     */
    final AtomicLong stepCounter = new AtomicLong();
    
    /**
     * Taken from the base engine's mutexes, or fresh objects when there is no engine; rebuilt
     * after deserialization because they are transient.
     */
    private transient Object readLock, writeLock;

    /**
     * Null means sequential; isParallel tests only this field.
     */
    transient EvaluatorPool parallelEvaluators;

    /**
     * Run count carried over from the stream; added only in parallel mode.
     */
    private transient int savedRunCount = 0;

    /**
     * Creates the experiment and its locks.
     */
    public ReplicatedExperiment(boolean isRandomNumberGeneratorInitialized_xjal) {
    	super(isRandomNumberGeneratorInitialized_xjal);
        
        // Runs after the super constructor, so the base engine already exists.
        initLocks();
    }

	@Override
	public final Engine getEngine() {
		// Model code running on a worker thread gets that worker's own engine, not the base one.
		if (isParallel() && Thread.currentThread() instanceof EvaluatorThread) {
			return ((EvaluatorThread)Thread.currentThread()).getEngine();
		}
		return super.getEngine();
	}

    @Override
    public long getStep() {
        long step = stepCounter.get();
        if (isParallel()) {
            // In parallel mode the base engine's step is not counted. Example: a counter of 5 with
            // evaluator engines at 100 and 200 steps gives 305.
            for(EvaluatorThread evaluator : parallelEvaluators.evaluators) {
                step += evaluator.getEngine().getStep();
            }
            return step;
        }
        step += super.getStep();
        return step;
    }

    @Override
    void initRuntime() {
        super.initRuntime();
        stepCounter.set(0);
        if (isParallel()) {
            // Starts only evaluator threads that are still NEW.
            this.parallelEvaluators.startAll();
        }
    }

    @Override
    public double getProgress() {
        if (getState() == IDLE) {
            return 0;
        }
        if (getState() == FINISHED || getState() == ERROR) {
            return 1;
        }
        
        int maximumIterations = getMaximumIterations();
        // -1 marks progress as unknown when there is no positive maximum.
        if (maximumIterations <= 0) return -1;

        int numberOfCompletedIterations = getNumberOfCompletedIterations();
        if (numberOfCompletedIterations < 0) return -1;
        
        // Example: current iteration 4 gives 3 completed; with a maximum of 10 this is 0.3.
        return (double) numberOfCompletedIterations / maximumIterations;
    }

    public double[] getSimulationProgress_xjal(double[] progress_) {
        if (isParallel()) {
            // allocate a new array only if old array cannot be reused
            if (progress_ == null || progress_.length != parallelEvaluators.evaluators.length) {
                progress_ = new double[parallelEvaluators.evaluators.length];
            }

            int i = 0;
            for (EvaluatorThread thread : parallelEvaluators.evaluators) {
                // One entry per evaluator, in array order.
                progress_[i++] = thread.getEngine().getProgress();
            }
        } else {
            // allocate a new array only if old array cannot be reused
            if (progress_ == null || progress_.length != 1) {
                progress_ = new double[1];
            }
            
            progress_[0] = getEngine().getProgress();
        }
        return progress_;
    }

    public int getNumberOfCompletedIterations() {
        // Counts iterations before the current one: iteration 4 gives 3.
        return getCurrentIteration() - 1;
    }

    @Override
    public final int getRunCount() {
        if (isParallel()) {
            // Sums savedRunCount and each evaluator engine's run count; the sequential branch uses
            // only the base engine.
            int total = savedRunCount;
            for(EvaluatorThread evaluator : parallelEvaluators.evaluators) {
                total += evaluator.getEngine().getRunCount();
            }
            return total;
        } else {
            return super.getRunCount();
        }
    }

    public abstract int getCurrentIteration();

    public abstract int getMaximumIterations();

    @Deprecated
    public void setVariableReplicationsNumber(int minValue, int maxValue, int runsPerIteration) {
    	// Uses a precision of 0.5.
    	setVariableReplicationsNumber(minValue, maxValue, runsPerIteration, 0.5);
	}
    
    public abstract void setVariableReplicationsNumber(int minValue, int maxValue, int runsPerIteration, double precision);

    public abstract void setFixedReplicationsNumber(int runsPerIteration);

    public abstract boolean isUseReplications();

    public abstract void setUseReplications(boolean useReplications);

    public abstract int getCurrentReplication();

    public abstract boolean isLastReplication();

    public void onAfterIteration() {
    }

    @Override
    public Object getMutexRead_xjal() {
        return readLock;
    }

    @Override
    public Object getMutexWrite_xjal() {
        return writeLock;
    }

    @Override
    public void registerPresentation_xjal(Presentation presentation) {
        super.registerPresentation_xjal(presentation);
        if (isParallel()) {
            for (EvaluatorThread thread : parallelEvaluators.evaluators) {
                // Evaluator engines get the same presentation as the base engine.
                thread.getEngine().setPresentation(presentation);
            }
        }
    }

    /**
     * @return {@code true}, if a pool of parallel evaluators is set.
     */
    final boolean isParallel() {
    	return parallelEvaluators != null;
    }

    public int getParallelEvaluatorsCount() {
        if (isParallel()) {
            return parallelEvaluators.evaluators.length;
        }
        // A sequential experiment counts as one evaluator.
        return 1;
    }

    public static final int CONFIDENCE_LEVEL_80 = 1;
    public static final int CONFIDENCE_LEVEL_90 = 2;
    public static final int CONFIDENCE_LEVEL_95 = 3;
    public static final int CONFIDENCE_LEVEL_98 = 4;
    public static final int CONFIDENCE_LEVEL_99 = 5;
    public static final int CONFIDENCE_LEVEL_99_9 = 6;
    
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // Must be read in the same place that writeObject writes it, right after the default
        // fields.
        savedRunCount = in.readInt();

        initLocks();
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        
        // Writes the total run count, so after reading, savedRunCount already includes these runs.
        out.writeInt(getRunCount());
    }

    private void initLocks() {
        final Engine engine = super.getEngine();
        readLock = (engine != null) ? engine.readMutex : new Object();
        writeLock = (engine != null) ? engine.writeMutex : new Object();
    }

}
