package de.obvetec.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Static helpers for collections.
 */
public final class CollectionHelper {

	private CollectionHelper() {
	}

	/**
	 * Size of a Collection, or the number of elements an Iterable yields; 0 for null.
	 */
	public static int getSize(Iterable<?> data) {
		if (data == null) {
			return 0;
		}
		if (data instanceof Collection) {
			return ((Collection<?>) data).size();
		}
		int size = 0;
		for (Iterator<?> iterator = data.iterator(); iterator.hasNext(); iterator.next()) {
			size++;
		}
		return size;
	}
}
