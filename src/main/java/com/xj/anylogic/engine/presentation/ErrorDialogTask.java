/*
 * Runs on the Swing event thread after a ControlUpdateTask finishes, showing that task's error
 * message in a dialog when one was passed and then refreshing the presentation.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.Messages;

final class ErrorDialogTask implements Runnable {
	private ControlUpdateTask updateTask;
	private final String exceptionString;
	
	ErrorDialogTask(ControlUpdateTask updateTask, String exceptionString) {
		super();
		this.updateTask = updateTask;
		this.exceptionString = exceptionString;
	}

	@Override
	public final void run() {
		if(exceptionString != null) {
			updateTask.manager.panel
			.getPresentation().showErrorDialog(exceptionString, Messages.ERROR_TITLE);
		}
		// The refresh runs whether or not the update failed.
		updateTask.manager.panel.getPresentation().refresh();
	}
}
