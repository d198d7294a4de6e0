/*
 * Builds a Clip straight from values instead of a stored row, and lets its own start and end take
 * the place of the ones Clip would give.
 */
package telvabex.catdv.server.model;

import telvabex.util.Timecode;

/**
 * A clip made from plain values with its own media start and end, such as the stand-in master
 * clip an exporter makes for a usage whose source clip is unknown.
 */
public class StandardClip extends Clip {

	private final String description;
	private final Timecode start, end;

	public StandardClip(String description, String name, Tape tape, String bin, Timecode start, Timecode end, Timecode in, Timecode out,
			Timecode in2, Type type, Timecode out2, String good, String notes, String transition, boolean mark, String clockAdjust,
			short orientation, String seqNo, DVInfo dvInfo, SourceMedia media, ImportSource source, String[] userFields) {
		// Clip's constructor takes the same values in a different order (type first, tape and
		// dvInfo last), so a new parameter must be placed in both lists.
		super(type, name, bin, notes, in, out, in2, out2, mark, good, orientation, transition, seqNo, clockAdjust, userFields, media, source,
				tape, dvInfo);
		this.description = description;
		this.start = start;
		this.end = end;
	}

	@Override
	public Timecode getStart() {
		// A null start or end falls back to Clip's value, so a caller may override just one of
		// them.
		return start != null ? start : super.getStart();
	}

	@Override
	public Timecode getEnd() {
		return end != null ? end : super.getEnd();
	}

	@Override
	public String toString() {
		return description + ": " + getName();
	}
}
