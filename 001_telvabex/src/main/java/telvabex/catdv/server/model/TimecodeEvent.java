/*
 * Holds a marker's values in public fields that callers read and set directly.
 */
package telvabex.catdv.server.model;

import telvabex.util.Timecode;

/**
 * A marker within a clip: a name, an optional category and description, and a time or range.
 */
public class TimecodeEvent {

	public String name;
	public String description;
	public String category;
	public Timecode timecode;
	/** Null for a marker at a single point. */
	public Timecode endTC;

	public TimecodeEvent(String name, String description, String category, Timecode timecode, Timecode endTC) {
		this.name = name;
		this.description = description;
		this.category = category;
		this.timecode = timecode;
		this.endTC = endTC;
	}

	/** Null for a marker at a single point. */
	public Timecode getDuration() {
		// Worked out on every call from the current fields, so changing timecode or endTC changes
		// the result.
		return endTC == null ? null : Timecode.subtract(endTC, timecode);
	}
}
