/*
 * Detects the operating system from os.name and picks a per-user data folder to suit it.
 */
package telvabex.util;

import java.io.File;

/**
 * Which operating system we run on, and where the application keeps its data.
 */
public class Platform {

	/**
	 * Read once at class load; a missing property gives "", which matches none of the checks.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMacOS() {
		return OS.startsWith("mac");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	/**
	 * The per-user application data folder, created if missing: "Square Box" under LOCALAPPDATA on
	 * Windows or Library/Application Support on macOS, and ".squarebox" in the home folder
	 * elsewhere. Falls back to the home folder when it cannot be created.
	 */
	public static String getAppDir() {
		String home = System.getProperty("user.home");
		String base = null;
		if (isWindows()) {
			// Order tried is LOCALAPPDATA, then APPDATA, then the home folder when neither
			// variable is set.
			base = System.getenv("LOCALAPPDATA");
			if (base == null)
				base = System.getenv("APPDATA");
		}
		File dir = isWindows() ? new File(base != null ? base : home, "Square Box")
			: isMacOS() ? new File(home, "Library/Application Support/Square Box") : new File(home, ".squarebox");
		// mkdirs returns false when the folder already exists, so success is judged by isDirectory
		// instead.
		dir.mkdirs();
		return dir.isDirectory() ? dir.getPath() : home;
	}
}
