/*
 * Holds key/value strings in a LinkedHashMap, so iteration and the packed text both keep insertion
 * order. A set can be filled from the packed text or from field rows and changed with put. Several
 * sets are combined by calling merge for each and then mergeClean, which drops every key on which
 * they disagreed. iterator hands out a snapshot of Field pairs, so changing the set while looping
 * does not disturb the loop.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.shared.SField;

/**
 * Named metadata values, in the order they were added. The packed text form is the legacy one:
 * "key = value" lines, with newlines inside a value written as carriage returns.
 */
public class MetaData implements Iterable<MetaData.Field> {

	public static class Field {
		public final String key;
		public final String value;

		Field(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Replacing an existing key's value keeps its place in the order, because LinkedHashMap order
	 * is not changed by re-insertion.
	 */
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	/** Keys that merge found with different values; mergeClean removes them. */
	private final Set<String> conflicts = new HashSet<String>();

	/** Reads the packed form; lines without " = " are skipped. Null gives an empty set. */
	public MetaData(String packed) {
		if (packed != null) {
			// Lines are split on '\n' only, so values hold their own newlines as '\r' and get them
			// back below.
			for (String line : packed.split("\n")) {
				int p = line.indexOf(" = ");
				// The text is cut at the first " = ", so "a = b = c" gives key "a" with value "b =
				// c". Requiring p > 0 skips lines that start with " = ", which have an empty key.
				if (p > 0) {
					put(line.substring(0, p), line.substring(p + 3).replace('\r', '\n'));
				}
			}
		}
	}

	/**
	 * Keys are the field identifiers (or "#" and the definition ID when the definition is not
	 * loaded). Only whole values are read (array index 0 or none); a multi-value field's values
	 * come joined with newlines. Null gives an empty set.
	 */
	public MetaData(SField[] fields) {
		if (fields != null) {
			for (SField f : fields) {
				// Rows without a value and rows with an array index above 0 are skipped, so only
				// whole values enter the set.
				if (f.value == null || f.arrayIndex > 0) {
					continue;
				}
				String key = f.fieldDefinition != null ? f.fieldDefinition.identifier : "#" + f.fieldDefID;
				// A later row with the same key overwrites the earlier one but keeps its position.
				values.put(key, f.value);
			}
		}
	}

	public String get(String key) {
		return values.get(key);
	}

	/** A null value removes the key. */
	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/**
	 * Adds the other set's values. A key that already holds a different value keeps the first one
	 * and is noted as varying, for mergeClean.
	 */
	public void merge(MetaData other) {
		if (other == null) {
			return;
		}
		for (Map.Entry<String, String> e : other.values.entrySet()) {
			String old = values.get(e.getKey());
			// A key this set lacks takes the other set's value. Such a key is never noted as
			// varying, so it survives mergeClean.
			if (old == null) {
				values.put(e.getKey(), e.getValue());
			} else if (!old.equals(e.getValue())) {
				// Equal values are left alone. For example, merging {b=3} into {a=1} and then
				// {a=2} notes "a" as varying, and mergeClean leaves {b=3}.
				conflicts.add(e.getKey());
			}
		}
	}

	/** Drops the keys whose values differed between the merged sets, keeping only common ones. */
	public void mergeClean() {
		for (String key : conflicts) {
			values.remove(key);
		}
		// Clearing the set lets a later round of merges start with no keys noted.
		conflicts.clear();
	}

	@Override
	public Iterator<Field> iterator() {
		List<Field> fields = new ArrayList<Field>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			fields.add(new Field(e.getKey(), e.getValue()));
		}
		return fields.iterator();
	}

	/** The packed form, the concatenated list that is shown for the metadata. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			// The newline goes only between entries, so there is no trailing newline and an empty
			// set gives "".
			if (sb.length() > 0) {
				sb.append('\n');
			}
			// Newlines inside a value become '\r', so the text reads back through the packed
			// constructor unchanged.
			sb.append(e.getKey()).append(" = ").append(e.getValue() == null ? "" : e.getValue().replace('\n', '\r'));
		}
		return sb.toString();
	}
}
