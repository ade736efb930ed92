package de.obvetec.util;

/**
 * Set of primitive int values.
 */
public interface IntSet {

	/**
	 * @return false if the value was already contained
	 */
	boolean add(int value);

	/**
	 * @return the values in insertion order, as a new array
	 */
	int[] toArray();
}
