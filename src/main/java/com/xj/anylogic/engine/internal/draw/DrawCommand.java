/*
 * Root of all draw commands: accept calls the abstract visit, which each subclass routes to one
 * visitor method.
 */
package com.xj.anylogic.engine.internal.draw;

public abstract class DrawCommand {

	private static final long serialVersionUID = -7206554923497320729L;

	abstract void visit(DrawVisitor visitor);

	public void accept(DrawVisitor visitor) {
		visit(visitor);
	}
}
