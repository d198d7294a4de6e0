/*
 * Holds one track's type and its usages, which Sequence fills through add and reads by index.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One track of a sequence: its type (1 video, 2 audio, 3 both) and its clip usages, in order of
 * their position.
 */
public class SeqTrack {

	private int type;
	/**
	 * Left package-private so that Sequence.updateSourceTracks can walk the list directly.
	 */
	final List<ClipUsage> usages = new ArrayList<ClipUsage>();

	SeqTrack(int type) {
		this.type = type;
	}

	public int getType() { return type; }
	void setType(int type) { this.type = type; }
	public int getNumClips() { return usages.size(); }
	public ClipUsage getClipUsage(int i) { return usages.get(i); }

	/** Keeps the usages sorted by their position. */
	void add(ClipUsage usage) {
		int i = usages.size();
		// The search steps back from the end past usages that start later. Equal in points do not
		// move it, so usages with the same start keep the order they were added in.
		while (i > 0 && usages.get(i - 1).getIn().compareTo(usage.getIn()) > 0) {
			i--;
		}
		usages.add(i, usage);
	}
}
