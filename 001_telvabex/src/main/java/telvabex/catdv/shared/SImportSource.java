/*
 * Records one import source file with its size, modification time and import time. Its field
 * values come both as SField objects and in the legacy packed userData.
 */
package telvabex.catdv.shared;

/** A row of the importSource table: the file a batch of clips was imported from. */
public class SImportSource extends ServerObject {
	private static final long serialVersionUID = 1L;

	public String file;
	public long mtime;
	public long size;
	public long imported;

	public SField[] fields;
	/** Legacy packed form of the fields. */
	public String userData;

	public SImportSource(int ID) {
		super(ID);
	}
}
