/*
 * Models one use of a source clip within a sequence: a Clip whose in and out are sequence
 * positions, plus the source clip, the source range and a track. Stored usages are rebuilt from
 * SClipUsage rows, with destination frames in the sequence's format and source frames in the
 * usage's own format.
 */
package telvabex.catdv.server.model;

import telvabex.catdv.shared.SClipUsage;
import telvabex.util.Timecode;

/**
 * A use of (part of) a source clip in a sequence. In and out are the position in the sequence;
 * the source in and out are the part of the source that is used.
 */
public class ClipUsage extends Clip {

	private Clip sourceClip;
	private Timecode sourceIn, sourceOut;
	/**
	 * Defaults to 1 and changes only through setSourceTrack.
	 */
	private int sourceTrack = 1;
	/** The sequence track it was stored on. */
	int track;

	public ClipUsage(SClipUsage u, Clip src, SourceMedia media, short seqTcFmt) {
		// The type is always QT_MOVIE. The usage's own name and source tape take precedence over
		// the source clip's, and only bin and notes are copied from the source clip.
		super(QT_MOVIE, u.name != null ? u.name : src.getName(), src.getBin(), src.getNotes(), Timecode.fromRemote(u.destInFrame, seqTcFmt),
				Timecode.fromRemote(u.destOutFrame, seqTcFmt), null, null, false, null, (short)0, null, null, null, null, media, null,
				u.srcTape != null ? Tape.getTape(u.srcTape) : src.getTape(), null);
		sourceClip = src;
		sourceIn = Timecode.fromRemote(u.srcInFrame, u.srcTcFmt);
		sourceOut = Timecode.fromRemote(u.srcOutFrame, u.srcTcFmt);
		track = u.track;
	}

	/** Uses the source from in to out, at the same times in the sequence. */
	public ClipUsage(Clip src, Timecode in, Timecode out) {
		super(QT_MOVIE, src.getName(), src.getBin(), src.getNotes(), in, out, null, null, false, null, (short)0, null, null, null, null,
				src.getSourceMedia(), null, src.getTape(), null);
		sourceClip = src;
		sourceIn = in;
		sourceOut = out;
	}

	/** Null when the source clip is not known, only its media. */
	public Clip getSourceClip() { return sourceClip; }
	public Timecode getSourceIn() { return sourceIn; }
	public Timecode getSourceOut() { return sourceOut; }

	/** The track of the source media that is used, counting from 1. */
	public int getSourceTrack() { return sourceTrack; }
	void setSourceTrack(int sourceTrack) { this.sourceTrack = sourceTrack; }

	@Override
	public String toString() {
		return getName() + " [" + sourceIn + "-" + sourceOut + "] at " + getIn();
	}
}
