/*
 * Holds an index and an enabled flag, but visit and accept are both empty, so passing it to a
 * visitor does nothing.
 */
package com.xj.anylogic.engine.internal.draw;

public final class StateCommand extends DrawCommand {

	private static final long serialVersionUID = 3263927369519594717L;

	public final int index;

	public final boolean enabled;

	public StateCommand(int index, boolean enabled) {
		this.index = index;
		this.enabled = enabled;
	}

	@Override
	final void visit(DrawVisitor visitor) {
	}

	@Override
	public final void accept(DrawVisitor visitor) {
	}
}
