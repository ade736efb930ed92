package de.obvetec.util;

import java.util.Iterator;

/**
 * Iterable with a known size that can start iterating at an index.
 */
public interface SeekableIterable<T> extends Iterable<T> {

	/**
	 * @param startIndex 0-based index of the first element returned
	 */
	Iterator<T> iterator(int startIndex);

	int size();
}
