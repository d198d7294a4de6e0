/*
 * Extends Clip with a list of SeqTrack. add places each usage on its track, creates any missing
 * tracks and stretches the sequence's out point and duration. Usages can be read per track, or as
 * one flat list across the tracks in track order. updateSourceTracks belongs after all usages have
 * been added, since a usage's source track depends on the usages on earlier audio tracks.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.util.Timecode;

/**
 * A sequence: tracks of clip usages. It starts with one track holding video and audio (type 3);
 * its out point grows to the end of the last usage added.
 */
public class Sequence extends Clip {

	private final List<SeqTrack> tracks = new ArrayList<SeqTrack>();

	public Sequence(SClip sClip, SCatalog sCatalog) {
		super(sClip, sCatalog, null, null, null, null);
		setType(SEQUENCE);
		tracks.add(new SeqTrack(3));
	}

	/** A sequence made from another clip's row, starting at in. */
	public Sequence(SClip sClip, SCatalog sCatalog, Timecode in) {
		this(sClip, sCatalog);
		// With out set to in and a zero duration, the sequence starts empty and add extends it
		// from this point.
		_setIn(in);
		_setOut(in);
		_setDuration(Timecode.subtract(in, in));
	}

	/** Adds the usage on the track it was stored on (the first track when none was stored). */
	public void add(ClipUsage usage) {
		// A negative stored track, such as -1, puts the usage on track 0.
		add(usage, Math.max(usage.track, 0));
	}

	/** Missing tracks up to t are added, for video when the usage has video and otherwise for audio. */
	public void add(ClipUsage usage, int t) {
		while (tracks.size() <= t) {
			SourceMedia media = usage.getSourceMedia();
			// Every missing track up to t gets this usage's type: audio (2) only when its media
			// has audio but no video, otherwise video (1). Adding to track 3 of a one-track
			// sequence creates tracks 1 to 3, all of that type.
			tracks.add(new SeqTrack(media != null && media.getVideo() == null && media.getAudio() != null ? 2 : 1));
		}
		usage.track = t;
		tracks.get(t).add(usage);
		// The out point only ever grows, and the duration is then recomputed from the sequence's
		// own in point.
		if (usage.getOut() != null && (getOut() == null || usage.getOut().compareTo(getOut()) > 0)) {
			_setOut(usage.getOut());
			_setDuration(Timecode.subtract(getOut(), getIn()));
		}
	}

	public void newTrack(int type) { tracks.add(new SeqTrack(type)); }
	public void setTrackType(int t, int type) { tracks.get(t).setType(type); }
	public int getNumTracks() { return tracks.size(); }
	public int getTrackType(int t) { return tracks.get(t).getType(); }
	public SeqTrack getTrack(int t) { return tracks.get(t); }
	public int getNumClips(int t) { return tracks.get(t).getNumClips(); }
	public ClipUsage getClipUsage(int i, int t) { return tracks.get(t).getClipUsage(i); }
	public Clip getClip(int i, int t) { return getClipUsage(i, t); }

	/** All usages of all tracks. */
	public int getNumClips() {
		int n = 0;
		for (SeqTrack track : tracks) {
			n += track.getNumClips();
		}
		return n;
	}

	/** The i-th usage counting through the tracks in order. */
	public Clip getClip(int i) {
		// Example: with tracks holding 2 and 3 usages, i = 3 skips the first track, becomes 1 and
		// returns the second track's usage at index 1.
		for (SeqTrack track : tracks) {
			if (i < track.getNumClips()) {
				return track.getClipUsage(i);
			}
			i -= track.getNumClips();
		}
		throw new IndexOutOfBoundsException("No clip " + i);
	}

	/**
	 * Video uses source track 1. On audio tracks, a usage takes the next source track after the
	 * usages of the same source at the same position on earlier audio tracks, so a clip's two
	 * audio tracks laid on A1 and A2 use source tracks 1 and 2.
	 */
	public void updateSourceTracks() {
		for (int t = 0; t < tracks.size(); t++) {
			for (ClipUsage usage : tracks.get(t).usages) {
				// Usages on tracks of type 1 or 3 always get source track 1.
				int sourceTrack = 1;
				if (getTrackType(t) == 2) {
					for (int t2 = 0; t2 < t; t2++) {
						if (getTrackType(t2) == 2) {
							for (ClipUsage other : tracks.get(t2).usages) {
								// A match needs the same source clip and the same media object,
								// compared with ==, and an equal in point. Each match on an
								// earlier audio track raises the number by one.
								if (other.getSourceClip() == usage.getSourceClip() && other.getSourceMedia() == usage.getSourceMedia()
										&& other.getIn().equals(usage.getIn())) {
									sourceTrack++;
								}
							}
						}
					}
				}
				usage.setSourceTrack(sourceTrack);
			}
		}
	}
}
