/*
 * Resolves a media path to candidate file locations or URLs through the configured media stores.
 * getMediaStores builds MediaStore objects from the records MediaStoreData returns and keeps them
 * in a shared cached value. getCandidatePaths asks every store that contains the path for its
 * alternatives, in store order. locateMedia returns the first candidate that exists on disk, and
 * getRedirectURL takes the first URL candidate without checking it. getSummary reports the local
 * file paths of each store for the current platform.
 */
package telvabex.catdv.server.logic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.model.MediaStore;
import telvabex.catdv.server.model.MediaStorePath;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SMediaStore;
import telvabex.util.ByRef;
import telvabex.util.Log;
import telvabex.util.Platform;
import telvabex.util.caching.CachedValue;

public class MediaLocator {

    /**
     * Boolean.getBoolean is true only when the system property catdv.debug.mediastores is set to
     * "true" in any letter case. When it is, per-store and per-candidate log lines are added.
     */
    private static boolean DEBUG = Boolean.getBoolean("catdv.debug.mediastores");

    private static CachedValue<List<MediaStore>> mediaStoreCache = new CachedValue<List<MediaStore>>(7);

    public static File locateOriginalMedia(DataContext context, String mediaPath) {
        File originalMedia = new File(mediaPath);
        // The stored path is used as is when it exists; only otherwise are the stores searched for
        // a hires file candidate.
        if (!originalMedia.exists()) {
            originalMedia = locateMedia(context, mediaPath, "hires", null, "file", null);
        }
        return originalMedia;
    }

    public static File locateProxyMedia(DataContext context, String mediaPath) {
        return locateMedia(context, mediaPath, "proxy", null, "file", null);
    }

    public static String getRedirectURL(CatDVRestRequestContext context, String mediaPath) {
        String[] candiatePaths = getCandidatePaths(context, mediaPath, "proxy", null, "url", null);
        // Returns null when no store contains the path. The first candidate is returned without
        // any check that it can be reached.
        return (candiatePaths != null && candiatePaths.length > 0 ? candiatePaths[0] : null);
    }

    public static File locateMedia(DataContext context, String mediaPath, String mediaType, String target, String pathType, String[] extensions) {
        Log.debug("MediaLocator.locateMedia('" + mediaPath + "',mediaType:" + mediaType + ", target:" + target + ", pathType:" + pathType + ")");
        String[] candiatePaths = getCandidatePaths(context, mediaPath, mediaType, target, pathType, extensions);
        if (candiatePaths != null) {
            // Candidates are tried in the order getCandidatePaths produced them, so earlier stores
            // take priority; null is returned when none exists on disk.
            for (String candidatePath : candiatePaths) {
                File file = new File(candidatePath);
                if (file.exists()) {
                    Log.debug("MediaLocator.locateMedia() - Found '" + candidatePath + "' - done!");
                    return file;
                } else if (DEBUG) {
                    Log.debug("MediaLocator.locateMedia() - Not found '" + candidatePath + "'.");
                }
            }
        } else {
            Log.debug("MediaLocator.locateMedia() - No candidatePaths found");
        }
        return null;
    }

    public static String[] getCandidatePaths(DataContext context, String mediaPath, String mediaType, String target, String pathType, String[] extensions) {

        Log.debug("MediaLocator.getCandidatePaths('" + mediaPath + "',mediaType:" + mediaType + ", target:" + target + ", pathType:" + pathType);

        List<MediaStore> mediaStores = getMediaStores(context);

        List<String> candidatePaths = new ArrayList<>();
        // A path contained in several stores gets candidates from each of them, so the result can
        // hold duplicates. With no matching store the array is empty, not null.
        for (MediaStore mediaStore : mediaStores) {
            if (DEBUG) {
                Log.debug("Checking MediaStore: '" + mediaStore.getName() + "'");
            }

            // Find the 'original path' of the store that the supplied mediaPath falls under, then use it
            // to build the candidate paths for the requested media type, etc. Stores that don't contain the path are skipped.
            ByRef<MediaStorePath> matchedOriginalPath = new ByRef<>();
            if (mediaStore.contains(mediaPath, matchedOriginalPath)) {
                candidatePaths.addAll(mediaStore.getCandiatePaths(mediaPath, mediaType, target, pathType, matchedOriginalPath.value, extensions));
            } else if (DEBUG) {
                Log.debug("MediaStore: '" + mediaStore.getName() + "' does not contain '" + mediaPath + "'");
            }
        }
        return candidatePaths.toArray(new String[candidatePaths.size()]);

    }

    public static String getSummary(DataContext context) {
        List<MediaStore> mediaStores = getMediaStores(context);
        if (mediaStores.size() == 0) {
            return "No MediaStores configured";
        }
        StringBuilder sb = new StringBuilder();
        for (MediaStore mediaStore : mediaStores) {
            sb.append("  Store: '").append(mediaStore.getName()).append("':\n");
            List<MediaStorePath> paths = mediaStore.getPaths();
            if (paths != null) {
                for (MediaStorePath path : paths) {
                    // Only paths matching both the file scheme and the scheme for the running
                    // platform are probed; all others are left out of the summary.
                    if (    path.matchesPathScheme("file") &&
                           (( Platform.isWindows() && path.matchesPathScheme("file.win")) ||
                            (!Platform.isWindows() && path.matchesPathScheme("file.mac")))) {
                        sb.append("    ").append(path.probe()).append("\n");
                    }
                }
            } else {
                sb.append("    No paths configured\n");
            }
        }
        return sb.length() > 0 ? "\n" + sb.toString() : "No local paths configured";
    }

    /**
     * Synchronized so concurrent callers do not build the store list twice when the cache holds no
     * value. The list is filled completely before setValue stores it.
     */
    public synchronized static List<MediaStore> getMediaStores(DataContext context) {
        List<MediaStore> mediaStores = mediaStoreCache.getValue();
        if (mediaStores == null) {
            mediaStores = new ArrayList<>();
            List<SMediaStore> sMediaStores = MediaStoreData.getMediaStores(context, false);
            for (SMediaStore sMediaStore: sMediaStores) {
                mediaStores.add(new MediaStore(sMediaStore));
            }
            mediaStoreCache.setValue(mediaStores);
        }
        return mediaStores;
    }
}
