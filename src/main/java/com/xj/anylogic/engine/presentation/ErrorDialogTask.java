package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.support.Messages;

/**
 * Runs on the Swing event thread. It shows an error dialog only when exceptionString is non-null,
 * and always refreshes the presentation.
 */
final class ErrorDialogTask implements Runnable {
	private ControlUpdateTask m;
	private final String exceptionString;
	
	ErrorDialogTask(ControlUpdateTask m, String exceptionString) {
		super();
		this.m = m;
		this.exceptionString = exceptionString;
	}

	@Override
	public final void run() {
		if(exceptionString != null) {
			m.m.panel
			.getPresentation().showErrorDialog(exceptionString, Messages.ERROR_TITLE);
		}
		m.m.panel.getPresentation().refresh();
	}
}
