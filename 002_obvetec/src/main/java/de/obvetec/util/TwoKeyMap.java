package de.obvetec.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map with two keys: rows by the first key, cells by the second key. Both keys may be null.
 * All methods are synchronized, so one instance can be shared as a cache.
 */
public class TwoKeyMap<K1, K2, V> {

	private final Map<K1, Map<K2, V>> rows = new HashMap<K1, Map<K2, V>>();

	public TwoKeyMap() {
	}

	/**
	 * Creates the value of a missing cell for {@link #getOrCreate}. This default creates none.
	 */
	protected V createValue(K1 key1, K2 key2) {
		return null;
	}

	/**
	 * Returns the stored value, or creates it with {@link #createValue} and stores it.
	 */
	public synchronized V getOrCreate(K1 key1, K2 key2) {
		Map<K2, V> row = rows.get(key1);
		if (row != null && row.containsKey(key2)) {
			return row.get(key2);
		}
		V value = createValue(key1, key2);
		put(key1, key2, value);
		return value;
	}

	public synchronized V get(K1 key1, K2 key2) {
		Map<K2, V> row = rows.get(key1);
		return row == null ? null : row.get(key2);
	}

	/**
	 * @return a copy of the row of the first key (second key to value), or null when there is none
	 */
	public synchronized Map<K2, V> get(K1 key1) {
		Map<K2, V> row = rows.get(key1);
		return row == null ? null : new LinkedHashMap<K2, V>(row);
	}

	public synchronized V put(K1 key1, K2 key2, V value) {
		Map<K2, V> row = rows.get(key1);
		if (row == null) {
			row = new LinkedHashMap<K2, V>(4);
			rows.put(key1, row);
		}
		return row.put(key2, value);
	}

	public synchronized V remove(K1 key1, K2 key2) {
		Map<K2, V> row = rows.get(key1);
		if (row == null) {
			return null;
		}
		V value = row.remove(key2);
		if (row.isEmpty()) {
			rows.remove(key1);
		}
		return value;
	}

	/**
	 * Removes the whole row of the first key.
	 */
	public synchronized void removeAllByFirst(K1 key1) {
		rows.remove(key1);
	}

	/**
	 * @return true if any row holds a cell for the second key
	 */
	public synchronized boolean containsSecondKey(K2 key2) {
		for (Map<K2, V> row : rows.values()) {
			if (row.containsKey(key2)) {
				return true;
			}
		}
		return false;
	}
}
