/*
 * Guards a HashMap with the instance lock for get, put and flush, registering itself under each
 * given cache set when built.
 */
package telvabex.util.caching;

import java.util.HashMap;
import java.util.Map;

/**
 * A thread-safe map of cached values, emptied when any of its cache sets is invalidated.
 */
public class CachedMap<K, V> implements Cache {

	private final Map<K, V> map = new HashMap<K, V>();

	public CachedMap(int cacheSet) {
		this(new int[] { cacheSet });
	}

	public CachedMap(int[] cacheSets) {
		for (int cacheSet : cacheSets)
			CacheRegister.registerCache(this, cacheSet);
	}

	/** @return the cached value, or null when there is none */
	public synchronized V get(K key) {
		// Null also comes back for a key stored with a null value.
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	@Override
	public synchronized void flush() {
		map.clear();
	}
}
