/*
 * File-name and move helpers over java.io.File and java.nio.file.Files. A failed move is printed
 * and returned as false rather than thrown.
 */
package telvabex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Static file helpers.
 */
public class FileUtils {

	public static String getNameWithoutExtension(File file) {
		String name = file.getName();
		int p = name.lastIndexOf('.');
		// p <= 0 keeps a leading dot, so ".profile" stays ".profile", while "a.b.txt" gives "a.b".
		return p <= 0 ? name : name.substring(0, p);
	}

	/**
	 * Moves (or copies and deletes, across file systems) a file; an existing target is not
	 * replaced.
	 *
	 * @return true on success
	 */
	public static boolean moveFile(File from, File to) {
		try {
			// With no copy options, Files.move fails with FileAlreadyExistsException when the
			// target exists.
			Files.move(from.toPath(), to.toPath());
			return true;
		} catch (IOException e) {
			System.out.println("Failed to move " + from + " to " + to + ": " + e);
			return false;
		}
	}
}
