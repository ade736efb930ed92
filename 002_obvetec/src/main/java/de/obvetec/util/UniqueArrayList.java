package de.obvetec.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ArrayList that ignores elements it already contains, so each element is kept once in
 * first-insertion order. addAll accepts null as an empty collection.
 */
public class UniqueArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	public UniqueArrayList() {
		super();
	}

	public UniqueArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @return false if the element is already contained
	 */
	@Override
	public boolean add(E element) {
		if (contains(element)) {
			return false;
		}
		return super.add(element);
	}

	@Override
	public boolean addAll(Collection<? extends E> elements) {
		boolean changed = false;
		if (elements != null) {
			for (E element : elements) {
				changed |= add(element);
			}
		}
		return changed;
	}
}
