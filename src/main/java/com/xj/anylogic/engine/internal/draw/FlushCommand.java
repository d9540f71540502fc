/*
 * Carries no data; dispatching it calls the visitor's visitFlush.
 */
package com.xj.anylogic.engine.internal.draw;

public final class FlushCommand extends DrawCommand {

	@Override
	final void visit(DrawVisitor visitor) {
		visitor.visitFlush();
	}
}
