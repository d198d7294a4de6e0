/*
 * Keeps a process-wide list of caches for each integer set number, so every cache in a set can be
 * flushed in one call. Both methods hold the map's lock, so registration and flushing never
 * interleave. A cache registered twice in a set is flushed twice, and flushing a set with nothing
 * registered does nothing.
 */
package telvabex.util.caching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CacheRegister {
    private static Map<Integer, ArrayList<Cache>> regsiteredCaches = new HashMap<Integer, ArrayList<Cache>>();

    public static void registerCache(Cache cache, int cacheSet) {
        synchronized (regsiteredCaches) {
            ArrayList<Cache> cacheList = regsiteredCaches.get(cacheSet);
            if (cacheList == null) {
                cacheList = new ArrayList<Cache>();
                regsiteredCaches.put(cacheSet, cacheList);
            }
            cacheList.add(cache);
        }
    }

    public static void invalidateCaches(int cacheSet) {
        synchronized (regsiteredCaches) {
            ArrayList<Cache> cacheList = regsiteredCaches.get(cacheSet);
            if (cacheList != null) {
                for (Cache cache : cacheList) {
                    cache.flush();
                }
            }
        }
    }
}
