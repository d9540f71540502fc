/*
 * Holds two same-sized images that swap exchanges. A swap requested while a frame is open, between
 * beginFrame and endFrame, is deferred to the next beginFrame unless it is requested as physical.
 * swap takes frontLock and then backLock, so any other code that holds both should take them in
 * that order.
 */
package com.xj.anylogic.engine.internal.support;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

@SuppressWarnings("javadoc")
public final class DoubleBuffer {
	
	// == Fields == //

	public final Object frontLock = new Object();
	public final Object backLock = new Object();
	
	public final Dimension size = new Dimension(0, 0);
	public final Dimension lastSize = new Dimension();
	public final Rectangle bounds = new Rectangle(0, 0, 0, 0);
	 
	private BufferedImage
		front,
		back;
	
	private volatile boolean
		swapPending = false,
		active = false;
	
	// == Methods == //
	
	public final void allocate(int width, int height, boolean needAlpha) {
		// clear also resets bounds to zero, and both images get the same size and alpha setting.
		this.clear();
		this.front = EngineSupport.createImage(width, height, needAlpha);
		this.back  = EngineSupport.createImage(width, height, needAlpha);
	}
	
	public final void beginFrame() {
		// A nested beginFrame is rejected with IllegalStateException.
		if(this.active)
			throw new IllegalStateException(new EncodedStrings(new long[]{1519444719955811874L, 654814603503554861L,
					-2711491813600091772L, -5891810890457836089L, -6993840485537956480L, -7730941757517856161L,
					8424355688914506401L, -3008040404385618282L, -545706892318857045L, -4810900912855714763L})
					.toString());
		if(this.swapPending)
			this.swap();
		this.active = true;
	}
	
	public final void endFrame() {
		this.active = false;
	}
	
	private void swap() {
		synchronized(this.frontLock) {
			synchronized(this.backLock) {
				this.swapPending = false;
				BufferedImage oldFront = this.front;
				this.front = this.back;
				this.back = oldFront;
			}
		}
	}
	
	public final void requestSwap(boolean physical) {
		if(physical || !this.active)
			this.swap();
		else
			this.swapPending = true;
	}
	
	public final boolean sizeChanged() {
		return this.bounds.width != this.lastSize.width || this.bounds.height != this.lastSize.height;
	}
	
	/**
	 * Before allocate, or after clear, the back image is null and getBackWidth and getBackHeight
	 * throw NullPointerException.
	 */
	public final int getBackWidth() {
		return this.back.getWidth();
	}
	
	public final int getBackHeight() {
		return this.back.getHeight();
	}
	
	public final BufferedImage getFront() {
		return this.front;
	}
	
	public final BufferedImage getBack() {
		return this.back;
	}
	
	public final void clear() {
		this.front = null;
		this.back  = null;
		this.bounds.setBounds(0, 0, 0, 0);
	}
	
}
