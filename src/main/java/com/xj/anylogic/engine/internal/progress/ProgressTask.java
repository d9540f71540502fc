package com.xj.anylogic.engine.internal.progress;

/**
 * A job run under a {@link ProgressDialog}.
 * 
 * @param <T> the result type
 */
public abstract class ProgressTask<T> {
	
	/**
	 * Does the job.
	 * 
	 * @param progress receives progress messages; may be null
	 * @return the result
	 * @throws Throwable any failure, passed on to the caller of the dialog
	 */
	public abstract T run(ProgressMonitor progress) throws Throwable;
	
	/**
	 * Called when the user presses the alternative button of
	 * {@link ProgressDialog#executeWithAlternative}; does nothing and returns null by default.
	 */
	public T runAlternative() {
		return null;
	}
}
