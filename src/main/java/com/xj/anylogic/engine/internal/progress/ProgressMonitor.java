package com.xj.anylogic.engine.internal.progress;

/**
 * Receives the progress messages of a running {@link ProgressTask}.
 */
public interface ProgressMonitor {
	
	/**
	 * Shows the given message as the current step of the task.
	 */
	void setMessage(String message);
}
