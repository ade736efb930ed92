package de.obvetec.util.concurrent;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance per key, created by {@link #createInstance} on the first request for the key.
 * Thread-safe: concurrent first requests get the same instance.
 */
public abstract class UniqueInstanceHolder<K, V> {

	private final Map<K, V> instances = new HashMap<K, V>();

	protected abstract V createInstance(K key);

	public synchronized V get(K key) {
		V instance = instances.get(key);
		if (instance == null) {
			instance = createInstance(key);
			instances.put(key, instance);
		}
		return instance;
	}
}
