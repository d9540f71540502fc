/*
 * Runs on the experiment's model action queue to store one parsed value into the inspected field
 * while holding the experiment's write mutex and then its read mutex. A public, non-static method
 * named set_ plus the field name, taking valueType, is preferred. Afterwards a RefreshTask is
 * posted to the Swing event thread.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.internal.support.EngineSupport;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.swing.SwingUtilities;

/** Sets the edited value on the model, via its public setter if there is one, else directly on the field. */
final class SetterTask implements Runnable {
	final ParameterPanel	owner;
	private final Experiment	experiment;
	private final Object		value;

	SetterTask(ParameterPanel owner, Experiment experiment, Object value) {
		this.owner = owner;
		this.experiment = experiment;
		this.value = value;
	}

	@Override
	public final void run() {
		try {
			synchronized (experiment.getMutexWrite_xjal()) {
				synchronized (experiment.getMutexRead_xjal()) {
					try {
						Class<?> cls = EngineSupport.getModelClass(owner.presentable);
						Method m = cls.getDeclaredMethod("set_" + owner.fieldName, owner.valueType); //$NON-NLS-1$
						int mod;
						// If no such setter can be found or called, or the setter throws, the
						// failure is logged and the field is written directly instead.
						if (!Modifier.isPublic(mod = m.getModifiers()) || Modifier.isStatic(mod))
							throw new Exception();
						m.invoke(owner.presentable, value);
					}
					catch (Throwable t) {
						EngineSupport.logError(t);
						ParameterPanel.writeField(owner.presentable, owner.fieldName, value);
					}
				}
			}
			// Posted only after a successful write; an error from writeField skips the refresh and
			// is logged below.
			SwingUtilities.invokeLater(new RefreshTask(this));
		}
		catch (Throwable t) {
			EngineSupport.logError(t);
		}
	} // run()
} // SetterTask
