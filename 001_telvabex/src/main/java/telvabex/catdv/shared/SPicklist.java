/*
 * Holds one picklist row in two forms: packedValues as stored, and values as an array. The static
 * helpers convert between the two, but nothing here keeps them in step, so callers must.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/**
 * A row of the picklist table: the values offered for a field definition (fieldDefID) or for a
 * built-in attribute (attributeID). The values are stored packed, one per line.
 */
public class SPicklist extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public Integer fieldDefID;
	@DbColumn public String attributeID;
	@DbColumn public boolean isExtensible;
	@DbColumn public boolean isKeptSorted;
	@DbColumn public boolean isLocked;
	@DbColumn public boolean savesValues;
	/** Field whose value this list depends on, e.g. "U44", or null. */
	@DbColumn public String linkedField;
	@DbColumn public String packedValues;

	public String[] values;

	public SPicklist() {
		super(-1);
	}

	public SPicklist(int ID) {
		super(ID);
	}

	/** One value per line; null stays null. */
	public static String packValues(String[] values) {
		if (values == null) return null;
		return String.join("\n", values);
	}

	/** Inverse of packValues; an empty string gives no values. */
	public static String[] unpackValues(String packedValues) {
		if (packedValues == null) return null;
		// The empty case is handled first because split would otherwise return one empty value.
		if (packedValues.length() == 0) return new String[0];
		// The -1 limit keeps trailing empty values: "a\n" gives ["a", ""], where split without a
		// limit would drop the last one.
		return packedValues.split("\n", -1);
	}
}
