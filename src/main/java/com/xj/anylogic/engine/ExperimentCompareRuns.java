package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

/**
 * X-Jal-эксперимент, с помощью которого можно сравнивать результаты выполнения нескольких моделей (шаблонов моделей).<br/> <br/>
 * 
 * Для настройки корневого элемента нужно описать функцию {@link #setupRootParameters(ActiveObject, boolean)}.<br/>
 * Функция вызывается для корневого элемента перед стартом модели.<br/>
 */
public abstract class ExperimentCompareRuns<ROOT extends ActiveObject> extends ExperimentBase<ROOT> {
	
	/** Version UID */
	private static final long serialVersionUID = -6688751739228434697l;

	public ExperimentCompareRuns() {
		super(true);
		
		BitFlags options;
		try {
			// Options come from a reflective call on the engine. Any exception, including a
			// missing class or method, falls back to the fixed flags 1074168886.
			options = (BitFlags) Class.forName(new EncodedStrings(new long[] { -5498472829899749133l, -4217854663307261152l, -6959764751642496369l, 4094482395953436896l, -3244199934056525639l }).toString()).getMethod(new EncodedStrings(new long[] { 2722925655962636183l, -602473661453675927l, 5937411269849974277l }).toString()).invoke(getEngine());
		} catch (Exception e) {
			options = new BitFlags(1074168886);
		}
		
		// Construction fails when the size mask is zero and bit 0x8000 of the kind mask is clear.
		if (options.getSizeMask() == 0 && (options.getKindMask() & 0x8000) == 0) {
			throw EngineSupport.wrap(new RuntimeException(Messages.experimentTypeNotAvailable));
		}
		
	}
	
	/**
	 * calculation of current progress bar state
	 * <pre>
	 * 0.0 simulation is idle
	 * 1.0 simulation has finished or failed
	 * others engine progress
	 * </pre>
	 * 
	 * @return simulation current progress
	 */
	@Override
	public final double getProgress() {
		
		if (getState() == Experiment.IDLE) {
			return 0.0;
		}
		
		if (getState() == Experiment.FINISHED || getState() == Experiment.ERROR) {
			return 1.0;
		}
		
		return getEngine().getProgress();
	}
	
	/**
	 * Returns true if this command could be executed in current experiment state; step, pause and stop are always disabled.
	 * @param command тип выполняемой команды
	 * @return true в зависимости от состояния объекта
	 */
	@Override
	public boolean isCommandEnabled(final int command) {
		// STEP, PAUSE and STOP are always disabled here. All other commands use the base state
		// table.
		if ((command != Experiment.STEP) && (command != Experiment.PAUSE)
				&& (command != Experiment.STOP)) {
			return super.isCommandEnabled(command);
		}
		
		return false;
	}
	
	/**
	 * setup function, it is called for the root model object before the run
	 * 
	 * @param root model body root element object for current run
	 * @param isRestoredFromSnapshot true if object initialized from root snapshot
	 */
	public abstract void setupRootParameters(final ROOT root, final boolean isRestoredFromSnapshot);
	
	/** @return название очереди этого эксперимента */
	@Override
	final String getRunThreadName() {
		return Messages.compareRunsQueueName;
	}
	
	/**
	 * запускает симуляцию
	 * 
	 * @return возвращает код завершения
	 */
	@Override
	final int runModel(final boolean preInitialized) {
		Engine engine = getEngine();
		engine.prepareRun();
		
		ROOT rootBody = loadOrCreateRoot(engine);
		// The root parameters are set before prepareEngine and onBeforeSimulationRun. The flag
		// tells the callback whether the root came from a snapshot.
		setupRootParameters(rootBody, isLoadRootFromSnapshot());
		this.prepareEngine();
		onBeforeSimulationRun(rootBody);
		// start is called only when engine.getState() returns IDLE. Otherwise the fast run proceeds
		// on the engine as it is.
		if (engine.getState() == IDLE) {
			engine.start(rootBody);
		}
		engine.prepareFastRun();

		engine.runFast();
		engine.stop();
		stop();
		// The new state is always IDLE.
		return IDLE;
	}
	
}
