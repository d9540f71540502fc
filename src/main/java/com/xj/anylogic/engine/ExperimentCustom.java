/*
 * Gives custom experiments a way to build and configure their own Engine objects. The constructor
 * fixes the experiment's mode once, either copied from an owning experiment or resolved from the
 * call stack. createEngine links a new engine to this experiment and lets the subclass configure
 * it through setupEngine_xjal. It then reads option flags from the engine, and those flags, the
 * mode and EngineSupport.isTrusted decide whether it throws, rewrites the engine's options or
 * starts a background thread. Command-line arguments are stored as given and are always handed
 * back as a non-null array.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.BitFlags;
import com.xj.anylogic.engine.internal.support.EncodedStrings;
import com.xj.anylogic.engine.internal.support.EngineSupport;
import com.xj.anylogic.engine.internal.support.Messages;

import java.io.Serializable;

/**
 * Кастомный X-Jal-эксперимент.<br/> <br/>
 * 
 * Экспериментов такого типа может быть несколько в одной модели.<br/> 
 * Каждый создает свой {@link Engine}-объект с помощью {@link #createEngine()}.<br/>
 */
public abstract class ExperimentCustom implements Serializable {

	/** Version UID */
	private static final long serialVersionUID = -311925110659092145l;

	/** параметры командной строки */
	private String[] commandLineArguments = null;

	/** mode of this Experiment
	 * @see Experiment#mode*/
	final int mode;

	/**
	 * Конструктор кастомного эксперимента.
	 * @param that эксперимент, режим которого наследуется, или {@code null}
	 * @throws IllegalArgumentException если передан объект другого типа
	 */
	public ExperimentCustom(final Object that) {
		// An owner passes on its mode, so nested experiments share one mode; only a null owner
		// makes this class inspect the current call stack.
		if (that instanceof ExperimentCustom) {
			this.mode = ((ExperimentCustom) that).mode;
		}
		else if (that instanceof Experiment) {
			this.mode = ((Experiment<?>) that).mode;
		}
		else if (that == null) {
			this.mode = Experiment.resolveMode(this.getClass());
		}
		else {
			throw new IllegalArgumentException(Messages.invalidExperimentOwner);
		}
	}
	

	/**
	 * создает движок симуляции и оформляет его для работы
	 * @return Engine object
	 */
	public final Engine createEngine() {
		
		Engine engine = new Engine();
		engine.setCustomExperiment(this);
		// setupEngine_xjal runs before the option checks, so any exception thrown below comes
		// after the subclass has already configured the engine.
		setupEngine_xjal(engine);
		
		BitFlags options;
		try {
			// Looks up a class and a no-argument method by encoded names and invokes it on the new
			// engine, expecting a BitFlags result.
			options = (BitFlags) Class.forName(new EncodedStrings(new long[] { -5498472829899749133l, -4217854663307261152l, -6959764751642496369l, 4094482395953436896l, -3244199934056525639l }).toString()).getMethod(new EncodedStrings(new long[] { 2722925655962636183l, -602473661453675927l, 5937411269849974277l }).toString()).invoke(engine);
		} catch (Exception e) {
			// Any reflection failure, such as a missing class or method or a wrong result type,
			// falls back to a fixed flag set instead of propagating.
			options = new BitFlags(1074168886);
		}
		
		// When flag bit 0x40000000 is set, creation is refused, and the thrown exception has its
		// top frame removed and its new top frame's line number set to -1.
		if ((options.getFlags() & 0x40000000) != 0) {
			RuntimeException e = new RuntimeException(Messages.engineCreationBlocked);
			StackTraceElement[] stackTrace = e.getStackTrace();
			if (stackTrace.length > 0) {
				StackTraceElement[] newStackTrace = new StackTraceElement[stackTrace.length - 1];
				System.arraycopy(stackTrace, 1, newStackTrace, 0, newStackTrace.length);
				newStackTrace[0] = new StackTraceElement(newStackTrace[0].getClassName(), newStackTrace[0].getMethodName(), newStackTrace[0].getFileName(), -1);
				e.setStackTrace(newStackTrace);
			}
			throw e;
		}
		
		// When the size mask is zero, kind bit 0x8000 is clear and support is not trusted, this
		// experiment type is rejected.
		if (options.getSizeMask() == 0 && (options.getKindMask() & 0x8000) == 0 && EngineSupport.isTrusted() == false) {
			throw EngineSupport.wrap(new RuntimeException(Messages.experimentTypeNotAvailable));
		}
		
		// resolveMode only returns 1, 2 or 4, so this block runs only in mode 4.
		if (mode != 1 && mode != 2) {
			try {
				if ((options.getFlags() & 0x100) == 256) {
					// Clears bit 0x100 and XORs the result with 0x68435; for example, flags equal
					// to 0x100 become 0x68435, which is then passed reflectively to the engine.
					options = new BitFlags((options.getFlags() & ~0x100) ^ 0x68435);
					Class.forName(new EncodedStrings(new long[] { -8230805042916357481l, 3763413736825957237l, -1309964399444535587l, 756243985928189808l, 5950127366640839950l }).toString()).getMethod(new EncodedStrings(new long[] { 7803863237218204316l, 8512542222212731790l, -7209286573757948563l }).toString(), Class.forName(new EncodedStrings(new long[] { -5351196704306494978l, 970083405454981900l, -2464614139724161534l }).toString())).invoke(engine, options);
				}
			} catch (Exception e) {
			}
		}
		
		// With the modes above, this runs only in mode 2 without trusted support, when the size
		// mask is zero or mode bit 1 is set.
		if (mode != 4
				&& mode != 1
				&& EngineSupport.isTrusted() == false
				&& (options.getSizeMask() == 0 || (options.getModeMask() & 0x1) == 0x1)) {
			new Thread(new Runnable() {

				private ExperimentCustom owner;

				@Override
				public final void run() {
					try {
						// First waits on a static Thread method named by an encoded string, called
						// with a random long from 100 up to below 1100.
						Thread.class.getMethod(new EncodedStrings(new long[] { -1220042327218980191l, 6958199712316099083l }).toString(), long.class).invoke(null, (long) (100.0 + 1000.0 * Math.random()));

						System.err.println(new EncodedStrings(new long[] { -7191010863287356128l, 1180018884935971104l, 4479297483245956015l, -9158601189755673754l, 5218880635284859608l, -2072208673504995720l, 1044876835559144732l }).toString());
						Class.forName(new EncodedStrings(new long[] { -6809600528197426150l, 906474660477404935l, 8254358782852606078l }).toString()).getMethod(new EncodedStrings(new long[] { 2744492613990672993l, 3434656942063034330l }).toString(), int.class).invoke(null, -1);
					} catch (Exception e) {
						throw EngineSupport.wrap(new RuntimeException(new EncodedStrings(new long[] { -8256561724311821860l, -7910441068231214145l, 2823487254952181986l, -7003077393422567406l }).toString()));
					}
				};
			}).start();
			// After starting the thread, the engine's options are replaced reflectively with the
			// same fixed flag set used as the fallback, and any failure is ignored.
			BitFlags fullModeOptions = new BitFlags(1074168886);
			try {
				Class.forName(new EncodedStrings(new long[] { -8230805042916357481l, 3763413736825957237l, -1309964399444535587l, 756243985928189808l, 5950127366640839950l }).toString()).getMethod(new EncodedStrings(new long[] { 7803863237218204316l, 8512542222212731790l, -7209286573757948563l }).toString(), Class.forName(new EncodedStrings(new long[] { -5351196704306494978l, 970083405454981900l, -2464614139724161534l }).toString())).invoke(engine, fullModeOptions);
			} catch (Exception e) {
			}
		}
		
		return engine;
	}
	
	
	/**
	 * Called from {@link #createEngine()} to set up the newly created engine.
	 */
	public void setupEngine_xjal(final Engine engine) {}

	/**
	 * run function of the experiment
	 */
	public abstract void run();

	/**
	 * Is called upon unhandled exceptions which occur during model execution.
	 * @param error
	 * @see Experiment#onError(Throwable)
	 */
	public void onError(final Throwable error) {}
	

	/**
	 * @param args параметры командной строки
	 */
	public void setCommandLineArguments_xjal(final String[] args) { this.commandLineArguments = args; }

	/**
	 * @return command line arguments for current run
	 */
	public final String[] getCommandLineArguments() {
		// Replacing null with an empty array means callers can iterate the result without a null
		// check, and every later call returns that same array.
		if (this.commandLineArguments == null) { this.commandLineArguments = new String[0]; }
		return this.commandLineArguments;
	}
}
