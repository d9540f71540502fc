package com.xj.anylogic.engine;

import java.io.Serializable;
import java.util.AbstractCollection;

/**
 * A collection of replicated active objects, addressed by index.
 *
 * @param <T> the element type
 */
public abstract class ActiveObjectCollection<T extends ActiveObject> extends AbstractCollection<T> implements Serializable {

	private static final long serialVersionUID = -3087360411208637710L;

	/**
	 * Returns the element at the given index.
	 */
	public abstract T get(int index);

}
