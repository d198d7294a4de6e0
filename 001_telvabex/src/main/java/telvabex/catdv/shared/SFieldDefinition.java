package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the fieldDefinition table: a user-defined field of some object class. */
public class SFieldDefinition extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int memberOfClassID;
	@DbColumn public int fieldGroupID;
	@DbColumn public String identifier;
	@DbColumn public String name;
	@DbColumn public String origin;
	@DbColumn public int pos;
	/** Legacy user field index (clip fields only), or null. */
	@DbColumn public Integer userFieldIndex;
	@DbColumn public boolean isMultivalue;
	@DbColumn public int fieldType;
	/** Object class of the values of an object link field, or null. */
	@DbColumn public Integer valueClassID;
	@DbColumn public boolean isList;
	@DbColumn public boolean isEditable;
	@DbColumn public boolean isSearchable;
	@DbColumn public boolean isMandatory;
	@DbColumn public String description;
	@DbColumn public String data;

	public SFieldGroup fieldGroup;
	public SPicklist picklist;

	public SFieldDefinition() {
		super(-1);
	}

	public SFieldDefinition(int ID) {
		super(ID);
	}

	/** A field named by its full identifier: "clip.notes" for a built-in attribute, "clip[my.field]" for a user field. */
	public static class FieldIdentifier {
		public String memberOf;
		public String identifier;
		public boolean isBuiltIn;
	}

	/**
	 * "class.identifier" names a built-in attribute and "class[identifier]" a user field, the two
	 * forms FieldDefinition.getUID writes; a bare identifier without a dot ("myfield")
	 * names a clip user field.
	 */
	public static FieldIdentifier parseFieldIdentifier(String fullIdentifier) {
		FieldIdentifier fi = new FieldIdentifier();
		int bracket = fullIdentifier.indexOf('[');
		int dot = fullIdentifier.indexOf('.');
		if (bracket > 0 && fullIdentifier.endsWith("]") && (dot < 0 || bracket < dot)) {
			fi.memberOf = fullIdentifier.substring(0, bracket);
			fi.identifier = fullIdentifier.substring(bracket + 1, fullIdentifier.length() - 1);
		}
		else if (bracket < 0 && dot > 0) {
			fi.memberOf = fullIdentifier.substring(0, dot);
			fi.identifier = fullIdentifier.substring(dot + 1);
			fi.isBuiltIn = true;
		}
		else {
			fi.memberOf = "clip";
			fi.identifier = fullIdentifier;
		}
		return fi;
	}

	@Override
	public String toString() {
		return identifier;
	}
}
