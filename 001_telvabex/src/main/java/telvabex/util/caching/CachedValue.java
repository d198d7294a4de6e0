/*
 * Keeps one value in a volatile field, so a set or flush from any thread is seen by readers on
 * other threads.
 */
package telvabex.util.caching;

/**
 * One cached value, cleared to null when its cache set is invalidated.
 */
public class CachedValue<T> implements Cache {

	private volatile T value;

	public CachedValue(int cacheSet) {
		CacheRegister.registerCache(this, cacheSet);
	}

	/** @return the cached value, or null when it has not been set since the last flush */
	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public void flush() {
		value = null;
	}
}
