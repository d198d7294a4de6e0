/*
 * Wraps an optional SImportSource row. getFile returns null when the row or its file path is
 * missing, and otherwise a File for the stored path.
 */
package telvabex.catdv.server.model;

import java.io.File;

import telvabex.catdv.shared.SImportSource;

/**
 * The file (such as a CSV or XML file) that clips were imported from. The row may be null.
 */
public class ImportSource {

	private final SImportSource source;

	public ImportSource(SImportSource source) {
		this.source = source;
	}

	public File getFile() {
		return source == null || source.file == null ? null : new File(source.file);
	}
}
