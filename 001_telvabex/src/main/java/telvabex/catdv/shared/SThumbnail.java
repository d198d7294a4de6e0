/*
 * Holds one thumbnail frame: the media and frame it shows, its orientation, JPEG bytes, recording
 * date, and timecode with its format.
 */
package telvabex.catdv.shared;

/** A row of the thumbnail table: a JPEG frame of a source media. */
public class SThumbnail extends ServerObject {
	private static final long serialVersionUID = 1L;

	public int mediaID;
	public int mediaFrame;
	public short orientation;
	public byte[] jpegData;
	public long recDate;
	public int tcFrame;
	public short tcFmt;
	public String dvInfo;

	public SThumbnail(int ID) {
		super(ID);
	}
}
