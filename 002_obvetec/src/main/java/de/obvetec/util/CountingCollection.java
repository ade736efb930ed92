package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts per element; an element never added has the count 0.
 */
public class CountingCollection<E> {

	private final Map<E, Integer> counts = new HashMap<E, Integer>();

	public CountingCollection() {
	}

	/**
	 * Adds delta (which may be negative) to the count of the element.
	 *
	 * @return the new count
	 */
	public int add(E element, int delta) {
		int count = getCount(element) + delta;
		counts.put(element, count);
		return count;
	}

	public int getCount(E element) {
		Integer count = counts.get(element);
		return count == null ? 0 : count;
	}
}
