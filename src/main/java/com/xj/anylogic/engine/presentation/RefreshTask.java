/*
 * Runs on the Swing thread after a SetterTask: redraws the presentation, then returns the owning
 * panel to text view.
 */
package com.xj.anylogic.engine.presentation;

/** @see SetterTask */
final class RefreshTask implements Runnable {
	private SetterTask	task;

	RefreshTask(SetterTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		this.task.owner.presentable.getPresentation().refresh();
		this.task.owner.showTextMode();
	}
} // RefreshTask
