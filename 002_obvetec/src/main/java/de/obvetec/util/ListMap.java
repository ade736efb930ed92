package de.obvetec.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Multi-map that keeps, per key, a list of values in insertion order. The null key is allowed.
 */
public class ListMap<K, V> {

	private final Map<K, List<V>> map;

	public ListMap() {
		map = new LinkedHashMap<K, List<V>>();
	}

	public ListMap(int initialCapacity) {
		map = new LinkedHashMap<K, List<V>>(initialCapacity);
	}

	/**
	 * Appends the value to the list of the key.
	 */
	public void put(K key, V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>(2);
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * @return the list of the key, or null when the key has no values
	 */
	public List<V> get(Object key) {
		return map.get(key);
	}

	/**
	 * Removes the key and returns its list, or null.
	 */
	public List<V> remove(Object key) {
		return map.remove(key);
	}

	/**
	 * Keys in first-insertion order.
	 */
	public Set<K> keySet() {
		return map.keySet();
	}
}
