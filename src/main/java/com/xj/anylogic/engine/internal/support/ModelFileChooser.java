package com.xj.anylogic.engine.internal.support;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * The file chooser used by the presentation (snapshots, import and export) and by the file chooser
 * control.
 */
public class ModelFileChooser extends JFileChooser {
	
	private static final long serialVersionUID = -2071693372412836735L;
	
	/**
	 * Sets the dialog type: save when true, open when false.
	 */
	public void setSaveDialog(boolean save) {
		setDialogType(save ? SAVE_DIALOG : OPEN_DIALOG);
	}
	
	/**
	 * Adds a filter to the list the user can choose from.
	 */
	public void addFileFilter(FileFilter filter) {
		addChoosableFileFilter(filter);
	}
}
