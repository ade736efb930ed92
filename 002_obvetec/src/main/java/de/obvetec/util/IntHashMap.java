package de.obvetec.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map from primitive int keys to values.
 */
public class IntHashMap<V> {

	private final Map<Integer, V> map = new HashMap<Integer, V>();

	public IntHashMap() {
	}

	/**
	 * @return the previous value of the key, or null
	 */
	public V put(int key, V value) {
		return map.put(key, value);
	}

	/**
	 * @return the value of the key, or null
	 */
	public V get(int key) {
		return map.get(key);
	}

	/**
	 * @return the removed value, or null
	 */
	public V remove(int key) {
		return map.remove(key);
	}

	public void clear() {
		map.clear();
	}

	/**
	 * Iterates over all entries, in no particular order.
	 */
	public Iterator<MapElement<V>> entryIterator() {
		final Iterator<Map.Entry<Integer, V>> entries = map.entrySet().iterator();
		return new Iterator<MapElement<V>>() {
			public boolean hasNext() {
				return entries.hasNext();
			}

			public MapElement<V> next() {
				Map.Entry<Integer, V> entry = entries.next();
				return new MapElement<V>(entry.getKey(), entry.getValue());
			}

			public void remove() {
				entries.remove();
			}
		};
	}

	/**
	 * One key/value entry of an IntHashMap.
	 */
	public static class MapElement<V> {
		private final int key;
		private final V value;

		MapElement(int key, V value) {
			this.key = key;
			this.value = value;
		}

		public int getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}
	}
}
