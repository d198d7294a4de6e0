/*
 * Holds one sequence entry as plain public fields: its place in the sequence as destination
 * frames, and the source range that fills it. sourceClip can carry the whole source clip beside
 * its ID.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A row of the clipUsage table: one item of a sequence. */
public class SClipUsage implements Serializable {
	private static final long serialVersionUID = 1L;

	public int seqID;
	public int catalogID;
	public String name;
	public String srcTape;
	public int destInFrame;
	public int destOutFrame;
	/**
	 * srcClipID, srcMediaID and track start at -1 rather than 0.
	 */
	public int srcClipID = -1;
	public int srcInFrame;
	public int srcOutFrame;
	public short srcTcFmt;
	public int srcMediaID = -1;
	public int track = -1;

	public SClip sourceClip;
}
