/*
 * Keeps in-memory caches in step with cache-set version numbers held through SystemData.
 * invalidate bumps a set's stored version and clears its registered caches. checkCaches compares
 * the stored versions with the ones last recorded here and clears any set whose version changed.
 * cacheVersions is filled lazily on first use. Both methods change it only while holding the
 * shared ReentrantLock.
 */
package telvabex.catdv.server.logic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.SystemData;
import telvabex.catdv.shared.SCacheSet;
import telvabex.util.Log;
import telvabex.util.caching.CacheRegister;

/**
 * Manages server-side caching of data
 */
public class CacheManager {

    // Cache set IDs
    public static final int CACHE_SET_SETTINGS = 1;
    /**
     * These IDs are compared with SCacheSet.ID values returned by SystemData; CACHE_SET_SETTINGS
     * also triggers a settings reload in checkCaches.
     */
    public static final int CACHE_SET_LEGACY_FIELDSETS = 2;
    public static final int CACHE_SET_FIELD_DEFS = 3;
    public static final int CACHE_SET_VIEW_DEFS = 4;
    public static final int CACHE_SET_CLASS_DEFS = 5;
    public static final int CACHE_SET_SECURITY = 6;
    public static final int CACHE_SET_MAPPINGS = 7;
    public static final int CACHE_SET_WEB_WORKSPACES = 8;
    public static final int CACHE_SET_TEXT_INDEX = 9;

    // Minimum time between cache checks
    private static final long MIN_CACHE_CHECK_INTERVAL = 1000;

    private static final Lock lock = new ReentrantLock();
    /**
     * Maps a cache-set ID to the last version this server saw; it stays null until the first
     * invalidate or checkCaches call initialises it.
     */
    private static Map<Integer, Integer> cacheVersions = null;
    private static long lastCacheCheck = 0;

    /**
     * Initialise cache data
     */
    private static void initialise(DataContext context) {

        Log.debug("CacheManager.initialise()");
        cacheVersions = new HashMap<Integer, Integer>();
        List<SCacheSet> sCacheSets = SystemData.getCacheSets(context);
        for (SCacheSet sCacheSet : sCacheSets) {
            cacheVersions.put(sCacheSet.ID, sCacheSet.version);
            Log.debug("Cache[" + sCacheSet.ID + "] - " + sCacheSet.version);
        }
    }

    /**
     * Invalidate the specified cache set
     * @param cacheSetId the ID of the cache set to invalidate
     */
    public static void invalidate(DataContext context, int cacheSetId) {

        Log.debug("CacheManager.invalidate(" + cacheSetId + ")");
        lock.lock();
        try {
            if (cacheVersions == null)
                initialise(context);

            // The local copy in cacheVersions is not updated here, so the next checkCaches sees
            // the newer stored version, clears this set again and records the new version.
            SystemData.incrementCacheSetVersion(context, cacheSetId);

            CacheRegister.invalidateCaches(cacheSetId);

        } finally {
            lock.unlock();
        }
    }

    /**
     * Check that all caches are up to date
     */
    public static void checkCaches(DataContext context) {

        long now = System.currentTimeMillis();
        // Throttles checks: a call 500 ms after the last one returns at once, while one 1000 ms or
        // more later proceeds.
        if (now - lastCacheCheck < MIN_CACHE_CHECK_INTERVAL)
            return;
        // The timestamp is updated before the lock attempt, so a check skipped because the lock is
        // busy still counts toward the interval.
        lastCacheCheck = now;

        // Log cache checks when catdv.debug.caches is enabled
        int savedLogLevel = Log.setThreadLogLevel(Boolean.getBoolean("catdv.debug.caches") ? 3 : 1);

        try {
            Log.debug("CacheManager.checkCaches() - tryLock");

            // tryLock does not wait; if another thread holds the lock, this check is skipped until
            // the interval next allows one.
            if (lock.tryLock()) {
                try {
                    Log.debug("CacheManager.checkCaches() - lock aquired");

                    if (cacheVersions == null)
                        initialise(context);

                    List<SCacheSet> sCacheSets = SystemData.getCacheSets(context);
                    for (SCacheSet sCacheSet : sCacheSets) {

                        Integer currentVersion = cacheVersions.get(sCacheSet.ID);
                        // A set that was never recorded is treated as changed, as is one whose
                        // version differs.
                        if (currentVersion == null || currentVersion.intValue() != sCacheSet.version.intValue()) {
                            Log.debug("invalidateCaches(" + sCacheSet.ID + ")");

                            CacheRegister.invalidateCaches(sCacheSet.ID);

                            if (sCacheSet.ID == CACHE_SET_SETTINGS) // also reload the server settings
                            {
                                Log.debug("Reload server settings");
                                ServerSettings.reload();
                            }

                            // The new version is recorded only after the caches are cleared, so a
                            // set is not marked current before its caches are invalidated.
                            cacheVersions.put(sCacheSet.ID, sCacheSet.version);
                        }
                    }
                } finally {
                    lock.unlock();
                    Log.debug("CacheManager.checkCaches() - lock released");
                }
            } else
                Log.debug("CacheManager.checkCaches() - lock in use");

        } finally {
            Log.setThreadLogLevel(savedLogLevel);
        }
    }

    /**
     * Returns the last version recorded for the set, or null for an unknown ID; it uses the class
     * monitor, not the lock.
     */
    public static synchronized Integer getCachSetVersion(int cacheSetID) {
        return cacheVersions.get(cacheSetID);
    }
}
