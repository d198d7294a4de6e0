/*
 * Holds one clip marker row plus its field values. Both constructors give ID -1, and the second
 * fills every column at once.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the marker table: a marked point or range of a clip. */
public class SMarker extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int clipID;
	@DbColumn public int inFrame;
	/** Null for a point marker. */
	@DbColumn public Integer outFrame;
	@DbColumn public String name;
	@DbColumn public String category;
	@DbColumn public String description;

	public SField[] fields;

	public SMarker() {
		super(-1);
	}

	/**
	 * name, category and description are all strings, so swapping them still compiles. Pass
	 * outFrame as null for a point marker.
	 */
	public SMarker(int clipID, String name, String category, int inFrame, Integer outFrame, String description) {
		super(-1);
		this.clipID = clipID;
		this.name = name;
		this.category = category;
		this.inFrame = inFrame;
		this.outFrame = outFrame;
		this.description = description;
	}

	@Override
	public String toString() {
		return name;
	}
}
