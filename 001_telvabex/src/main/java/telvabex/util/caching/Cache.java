/*
 * Implementations drop everything they hold in flush, so later reads find nothing cached.
 */
package telvabex.util.caching;

/**
 * A cache that CacheRegister empties when its cache set is invalidated.
 */
public interface Cache {

	public void flush();
}
