/*
 * Looks up a field definition's value in an SClip row, choosing which field list to search by
 * memberOf. It also provides the shared fieldValue lookup that the catalog, custom object and
 * FieldCollection readers use.
 */
package telvabex.catdv.server.model;

import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;

/**
 * A field definition seen as a clip attribute. The value comes from the clip's own fields, or
 * from its media's or import source's fields when the definition belongs to those.
 */
public class ClipFieldAttribute extends ClipAttribute {

	public ClipFieldAttribute(SFieldDefinition sfd, String memberOf) {
		super(sfd, memberOf);
	}

	/** Multiple values come joined with newlines; null when the field has no value. */
	@Override
	public Object getValue(SClip clip) {
		SField[] fields = clip.fields;
		if (memberOf.equals("media")) {
			// A missing media or import source row gives a null list and so a null value; the
			// clip's own fields are not used as a fallback.
			fields = clip.sSourceMedia != null ? clip.sSourceMedia.fields : null;
		} else if (memberOf.equals("importSource")) {
			fields = clip.sImportSource != null ? clip.sImportSource.fields : null;
		}
		return fieldValue(fields, fieldDefinition.ID);
	}

	/** The value of the field with that definition; null when none. */
	static String fieldValue(SField[] fields, int fieldDefID) {
		if (fields != null) {
			// The first matching entry wins, so a later duplicate at index 0 is ignored.
			for (SField f : fields) {
				// Index 0 (or none) holds the whole value; higher indexes repeat its single values.
				if (f.fieldDefID == fieldDefID && f.arrayIndex <= 0) {
					return f.value;
				}
			}
		}
		return null;
	}
}
