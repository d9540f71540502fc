/*
 * Listener on the popup's run/pause button: it copies the popup's fields into its settings, clears
 * end-on-stop and refreshes the toolbar buttons.
 */
package com.xj.anylogic.engine.presentation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyRunListener implements ActionListener {
	private RunTimePopupMenu owner;

	ApplyRunListener(RunTimePopupMenu popup) {
		owner = popup;
	}

	public final void actionPerformed(ActionEvent e) {
		owner.commitSettings();
		owner.settings.setEndOnStop(false);

		owner.toolBar.updateButtons(true);
	}
}
