/*
 * Keeps a mutable list of an object's SField entries and reads or replaces values by field
 * identifier. Identifiers resolve through the lookup map to definitions of this object's class.
 * Reads go through ClipFieldAttribute.fieldValue, and toFieldArray returns the current list as an
 * array.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;

/**
 * The field values of one object (such as a user), read and changed by field identifier.
 */
public class FieldCollection {

	private final List<SField> fields = new ArrayList<SField>();
	private final int objectClassID;
	private final Map<Integer, SFieldDefinition> fieldDefLookup;

	public FieldCollection(SField[] fields, int objectClassID, Map<Integer, SFieldDefinition> fieldDefLookup) {
		// Entries are copied into a list of this object's own, so removals do not touch the
		// caller's array, though the SField objects themselves are shared. A null array starts the
		// list empty.
		if (fields != null) {
			for (SField f : fields) {
				this.fields.add(f);
			}
		}
		this.objectClassID = objectClassID;
		this.fieldDefLookup = fieldDefLookup;
	}

	private SFieldDefinition getDefinition(String identifier) {
		// Scans linearly. The same identifier in another object class is skipped, and the first
		// match in the map's iteration order wins.
		for (SFieldDefinition def : fieldDefLookup.values()) {
			if (def.memberOfClassID == objectClassID && identifier.equals(def.identifier)) {
				return def;
			}
		}
		return null;
	}

	/** The whole value (multiple values joined with newlines); null when unset or unknown. */
	public String getFieldValue(DataContext context, String identifier) {
		SFieldDefinition def = getDefinition(identifier);
		return def == null ? null : ClipFieldAttribute.fieldValue(toFieldArray(), def.ID);
	}

	/** Replaces all values of the field; null clears it. */
	public void setFieldValue(DataContext context, String identifier, String value) {
		SFieldDefinition def = getDefinition(identifier);
		if (def == null) {
			throw new IllegalArgumentException("No field '" + identifier + "' for object class " + objectClassID);
		}
		// Every entry for the definition is removed, whatever its array index. At most one new
		// entry is added, so a multi-value field becomes a single whole value.
		for (Iterator<SField> i = fields.iterator(); i.hasNext();) {
			if (i.next().fieldDefID == def.ID) {
				i.remove();
			}
		}
		if (value != null) {
			SField f = new SField();
			f.fieldDefID = def.ID;
			f.fieldDefinition = def;
			f.value = value;
			fields.add(f);
		}
	}

	public SField[] toFieldArray() {
		return fields.toArray(new SField[fields.size()]);
	}
}
