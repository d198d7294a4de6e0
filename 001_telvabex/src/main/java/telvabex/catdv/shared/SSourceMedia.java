/*
 * Holds one media file's details: path, size and time, tape and timecode format, start and end,
 * video, audio and track descriptions, movie timing values and archive status. Its field values
 * come both as SField objects and as the legacy packed userData.
 */
package telvabex.catdv.shared;

/** A row of the sourceMedia table: a media file and its technical details. */
public class SSourceMedia extends ServerObject {
	private static final long serialVersionUID = 1L;

	/** Full path; stored as separate directory and file name columns. */
	public String file;
	public long mtime;
	public long size;
	public String tape;
	public short tcFmt;
	public int start;
	public int end;
	public String video;
	public String audio;
	public String tracks;
	public String importer;
	public boolean still;
	public int dataRate;
	public String omfRef;
	public int movieStart;
	public int movieDuration;
	public int movieFrames;
	public int startFrame;
	public int qttc;
	public float aspectRatio;
	public String archiveStatus;

	public SField[] fields;
	/** Legacy packed form of the fields. */
	public String userData;

	public SSourceMedia(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return file;
	}
}
