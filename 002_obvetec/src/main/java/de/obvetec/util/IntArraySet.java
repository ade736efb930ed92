/*
 * Keeps distinct ints in insertion order in an array; add scans every stored value first, so each
 * add costs time linear in the size.
 */
package de.obvetec.util;

import java.util.Arrays;

/**
 * IntSet backed by an array, meant for a few values.
 */
public class IntArraySet implements IntSet {

	private int[] values;
	private int size = 0;

	public IntArraySet(int initialCapacity) {
		values = new int[Math.max(initialCapacity, 1)];
	}

	public boolean add(int value) {
		for (int i = 0; i < size; i++) {
			if (values[i] == value) {
				return false;
			}
		}
		if (size == values.length) {
			// Doubling always grows the array, since the constructor makes the capacity at least
			// 1.
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
		return true;
	}

	public int[] toArray() {
		return Arrays.copyOf(values, size);
	}
}
