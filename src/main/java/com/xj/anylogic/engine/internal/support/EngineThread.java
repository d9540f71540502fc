/*
 * Thread subclass that must report the Engine it belongs to.
 */
package com.xj.anylogic.engine.internal.support;

import com.xj.anylogic.engine.Engine;

public abstract class EngineThread extends Thread {

	public abstract Engine getEngine();
	
}
