/*
 * Wraps a stored media-store row and builds one MediaStorePath per stored root, so lookups work on
 * wrapper objects. contains finds which original root a media path lies under. getCandiatePaths
 * then strips that root from the path and rebuilds the remainder under every root that passes its
 * filters. Both rely on relativePath, which turns backslashes into slashes before comparing
 * prefixes, so paths written with either separator still match.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.util.ByRef;
import telvabex.util.Util;

/**
 * A media store: the same media kept under several roots, such as the original files on a Mac and
 * a Windows volume and proxies on a web server. A path under one original root maps to the same
 * relative path under each other root.
 */
public class MediaStore {

	private final SMediaStore store;
	/**
	 * Filled once in the constructor, and getPaths hands out this same list, so a caller that
	 * changes it changes the store's roots.
	 */
	private final List<MediaStorePath> paths = new ArrayList<MediaStorePath>();

	public MediaStore(SMediaStore store) {
		this.store = store;
		// A store row without paths gives an empty list, and contains then always returns false.
		if (store.paths != null) {
			for (SMediaStorePath p : store.paths) {
				paths.add(new MediaStorePath(p));
			}
		}
	}

	public String getName() {
		return store.name;
	}

	public List<MediaStorePath> getPaths() {
		return paths;
	}

	private static String normalise(String path) {
		return path.replace('\\', '/');
	}

	/** The part of the media path below the root, without a leading separator; null when it is not below it. */
	private static String relativePath(String mediaPath, MediaStorePath root) {
		String p = normalise(mediaPath), r = normalise(root.getPath());
		// The trailing slash stops root "/Vol/Media" from matching "/Vol/Media2/a.mov"; with it,
		// "/Vol/Media/a.mov" gives "a.mov".
		if (!r.endsWith("/")) {
			r += "/";
		}
		// Windows roots compare case-insensitively and all others exactly, so "c:/media/a.mov"
		// lies under root "C:\Media" but "/vol/a.mov" does not lie under "/Vol".
		boolean under = root.matchesPathScheme("file.win") ? p.toLowerCase().startsWith(r.toLowerCase()) : p.startsWith(r);
		return under ? p.substring(r.length()) : null;
	}

	/** Whether the path lies under one of the original ("hires") roots; the longest such root is returned in matched. */
	public boolean contains(String mediaPath, ByRef<MediaStorePath> matched) {
		matched.value = null;
		for (MediaStorePath root : paths) {
			if (root.getMediaType().equals("hires") && relativePath(mediaPath, root) != null
					&& (matched.value == null || root.getPath().length() > matched.value.getPath().length())) {
				matched.value = root;
			}
		}
		return matched.value != null;
	}

	/**
	 * The media path moved to each root of the media type (a null type means originals) that is
	 * kept for the target (or for every target) and has the path type (null for any), in store
	 * order. With extensions, each candidate is given each of them instead of its own.
	 */
	public List<String> getCandiatePaths(String mediaPath, String mediaType, String target, String pathType, MediaStorePath original,
			String[] extensions) {
		List<String> candidates = new ArrayList<String>();
		String relative = relativePath(mediaPath, original);
		if (relative == null) {
			return candidates;
		}
		// A root passes when its media type is a prefix of the requested type, so a request for
		// "hires" never returns "proxy" roots.
		String type = mediaType != null ? mediaType : "hires";
		for (MediaStorePath root : paths) {
			if (!type.startsWith(root.getMediaType()) || (root.getTarget() != null && !root.getTarget().equals(target))
					|| (pathType != null && !root.matchesPathScheme(pathType))) {
				continue;
			}
			// URL roots take the relative part through Util.urlEncode. Other roots get its slashes
			// in their own separator, so "a/b.mov" under a Windows root becomes "a\b.mov".
			String rel = root.matchesPathScheme("url") ? Util.urlEncode(relative) : relative.replace('/', root.getSeparator());
			String base = root.getPath().endsWith("/") || root.getPath().endsWith("\\") ? root.getPath() + rel
					: root.getPath() + root.getSeparator() + rel;
			if (extensions == null) {
				candidates.add(base);
			} else {
				int dot = base.lastIndexOf('.');
				// A dot only counts when it comes after the last separator, so "/Vol/my.dir/clip"
				// keeps its whole name. With extensions {"mp4", ".mxf"}, "clip.mov" gives
				// "clip.mp4" and "clip.mxf".
				String stem = dot > Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\')) ? base.substring(0, dot) : base;
				for (String ext : extensions) {
					candidates.add(stem + (ext.startsWith(".") ? ext : "." + ext));
				}
			}
		}
		return candidates;
	}
}
