package de.obvetec.util.concurrent;

import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Access to plain maps guarded by a read/write lock.
 */
public final class ConcurrentHelper {

	private ConcurrentHelper() {
	}

	/**
	 * Reads the value of the key under the read lock.
	 */
	public static <K, V> V getWithLock(Map<K, V> map, K key, ReadWriteLock lock) {
		lock.readLock().lock();
		try {
			return map.get(key);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Stores the value (which may be null) under the write lock.
	 *
	 * @return the previous value of the key
	 */
	public static <K, V> V putWithLock(Map<K, V> map, K key, V value, ReadWriteLock lock) {
		lock.writeLock().lock();
		try {
			return map.put(key, value);
		} finally {
			lock.writeLock().unlock();
		}
	}
}
