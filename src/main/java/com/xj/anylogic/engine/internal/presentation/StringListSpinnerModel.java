package com.xj.anylogic.engine.internal.presentation;

import javax.swing.SpinnerListModel;

/**
 * Spinner model whose values are the given strings, in their order.
 */
public final class StringListSpinnerModel extends SpinnerListModel {
	
	private static final long serialVersionUID = 7829203154802561307L;
	
	/**
	 * @param values the strings to spin through; not empty
	 */
	public StringListSpinnerModel(String[] values) {
		super(values);
	}
}
