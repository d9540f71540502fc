package com.xj.anylogic.engine.presentation;

import java.awt.Rectangle;

import javax.swing.JTextArea;

/**
 * Read-only text area used for the panel's text mode; setText on each refresh would otherwise move
 * the caret and scroll the enclosing view to show it.
 */
final class NoScrollTextArea extends JTextArea
{
	private static final long serialVersionUID = -4147363328197366368L;
	
	private ParameterPanel owner;
	
	NoScrollTextArea(ParameterPanel owner)
	{
		this.owner = owner;
	}

	/** Intentionally does nothing, so the text area never scrolls itself or its ancestors. */
	@Override
	public final void scrollRectToVisible(Rectangle r)
	{}
}
