/*
 * Splits path strings at the last occurrence of a separator guessed from the path itself, and
 * every getter goes through parsePath.
 */
package telvabex.util;

/**
 * Helpers for path strings that may come from another platform (see Util.guessSeparatorChar).
 */
public class PathUtils {

	/** A path split after its last separator. */
	public static class PathComponents {
		/** Everything up to and including the last separator, or "" when there is none. */
		public String folderPath;
		public String filename;
	}

	public static char guessSeparatorChar(String path) {
		return Util.guessSeparatorChar(path);
	}

	public static PathComponents parsePath(String path) {
		PathComponents pc = new PathComponents();
		// With no separator, p is -1, so folderPath becomes "" and filename the whole path. For
		// example, "/a/b.txt" gives "/a/" and "b.txt".
		int p = path.lastIndexOf(guessSeparatorChar(path));
		pc.folderPath = path.substring(0, p + 1);
		pc.filename = path.substring(p + 1);
		return pc;
	}

	/** @return the text after the last '.' of the file name, or "" when it has none (null for null) */
	public static String getExtension(String path) {
		if (path == null)
			return null;
		String name = getFilename(path);
		int p = name.lastIndexOf('.');
		// Only the file name is searched, so "x.d/a.tar.gz" gives "gz", and "x.d/README" gives "".
		return p < 0 ? "" : name.substring(p + 1);
	}

	public static String getFilename(String path) {
		return path == null ? null : parsePath(path).filename;
	}

	/** @return the folder without its trailing separator (the root keeps its separator) */
	public static String getFolderPath(String path) {
		if (path == null)
			return null;
		String folder = parsePath(path).folderPath;
		// "/a/b.txt" gives "/a", and "/b.txt" gives "/" because its folder has length 1.
		return folder.length() > 1 ? folder.substring(0, folder.length() - 1) : folder;
	}

	/** @return the name of the folder that holds the file, or "" */
	public static String getParentFolderName(String path) {
		if (path == null)
			return null;
		String folder = parsePath(path).folderPath;
		// "/a/b.txt" gives "a". The folder, minus its trailing separator, is parsed again, so the
		// separator is guessed afresh on that shorter string.
		return folder.length() > 1 ? getFilename(folder.substring(0, folder.length() - 1)) : "";
	}

	/** Joins two parts with one separator between them. */
	public static String append(String path, String separator, String name) {
		// Only one separator is stripped from each side, so "a//" with "/" and "x" gives "a//x".
		if (path == null || path.length() == 0)
			return name;
		if (path.endsWith(separator))
			path = path.substring(0, path.length() - separator.length());
		if (name.startsWith(separator))
			name = name.substring(separator.length());
		return path + separator + name;
	}
}
