package com.xj.anylogic.engine;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of replicated active objects. Elements are created with the list as their collection and
 * added by their creator; a destroyed element leaves the list.
 *
 * @param <T> the element type
 */
public class ActiveObjectList<T extends ActiveObject> extends ActiveObjectCollection<T> {

	private static final long serialVersionUID = 4721981076350826411L;

	private final ArrayList<T> elements = new ArrayList<T>();

	@Override
	public T get(final int index) {
		return elements.get(index);
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public boolean add(final T element) {
		return elements.add(element);
	}

	@Override
	public boolean remove(final Object element) {
		return elements.remove(element);
	}

	@Override
	public Iterator<T> iterator() {
		return elements.iterator();
	}

}
