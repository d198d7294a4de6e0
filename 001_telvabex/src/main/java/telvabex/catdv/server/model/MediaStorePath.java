/*
 * Wraps one stored root and derives from its text the scheme, separator, media type and target
 * that MediaStore uses to filter roots and rebuild paths. The scheme is worked out again on every
 * call rather than cached, so getSeparator and matchesPathScheme always follow the current path
 * text. probe checks the root on this server's own file system.
 */
package telvabex.catdv.server.model;

import java.io.File;

import telvabex.catdv.shared.SMediaStorePath;

/**
 * One root path of a media store. Its scheme follows from the path itself: "file.win" for a drive
 * letter or UNC path, "file.mac" for any other plain path, "url" for http(s), otherwise the URL
 * scheme (such as "eamedia" or "aspera"). A scheme also matches its prefix, so "file.win" matches
 * "file".
 */
public class MediaStorePath {

	/** The media types a path can hold. */
	public static final String[] MediaTypes = { "hires", "proxy" };
	/** The targets a path can be kept for; a path with no target serves every target. */
	public static final String[] Targets = { "premiere", "anywhere", "aspera" };

	private final SMediaStorePath path;

	public MediaStorePath(SMediaStorePath path) {
		this.path = path;
	}

	public String getPath() { return path.path; }

	/** "hires" when the path has no type. */
	public String getMediaType() {
		// A path with no type, or a type without a media type, counts as "hires", so
		// MediaStore.contains treats it as an original root.
		return path.pathType != null && path.pathType.mediaType != null ? path.pathType.mediaType : "hires";
	}

	String getTarget() {
		// Null here is what makes MediaStore.getCandiatePaths keep the root for whatever target is
		// asked for.
		return path.pathType != null ? path.pathType.target : null;
	}

	public String getPathScheme() {
		String p = path.path;
		// "C:\Media", "C:/Media" and "\\server\share" all count as Windows paths.
		if (p.matches("^[A-Za-z]:[\\\\/].*") || p.startsWith("\\\\")) {
			return "file.win";
		}
		int colon = p.indexOf("://");
		// A path starting with "eamedia:" and no "//" still gets its own scheme instead of falling
		// through to "file.mac".
		if (colon < 0 && p.startsWith("eamedia:")) {
			return "eamedia";
		}
		if (colon > 0 && p.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			String scheme = p.substring(0, colon).toLowerCase();
			return scheme.equals("http") || scheme.equals("https") ? "url" : scheme;
		}
		return "file.mac";
	}

	public boolean matchesPathScheme(String scheme) {
		String own = getPathScheme();
		// Requiring the dot means "file" matches "file.mac" and "file.win" while "fil" matches
		// nothing.
		return own.equals(scheme) || own.startsWith(scheme + ".");
	}

	/** The separator its paths use. */
	char getSeparator() {
		return matchesPathScheme("file.win") ? '\\' : '/';
	}

	/** A line telling whether the folder can be read here. */
	public String probe() {
		File f = new File(path.path);
		// java.io.File.list returns null when the folder cannot be read, which gives "cannot be
		// listed" rather than a count.
		String status = !f.exists() ? "not found" : !f.isDirectory() ? "not a directory" : f.list() == null ? "cannot be listed"
				: "ok (" + f.list().length + " items)";
		return getMediaType() + ": " + path.path + " - " + status;
	}

	@Override
	public String toString() {
		return path.path;
	}
}
