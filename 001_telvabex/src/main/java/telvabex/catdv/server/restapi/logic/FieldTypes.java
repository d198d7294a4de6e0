/*
 * Maps each stored field-type number to its JSON name, display name and list and multi-value
 * flags, working in both directions. Lookups scan the fixed table, and anything not found falls
 * back to a built-in placeholder type. Callers then decide whether the placeholder means "text" or
 * an error.
 */
package telvabex.catdv.server.restapi.logic;

/**
 * The field types a field definition can have. The ID is the stored SFieldDefinition.fieldType and
 * the JSON type is the name clients use for it.
 */
public class FieldTypes
{
	/**
	 * isList marks types whose values are chosen from a list, and isMultiValue marks types that
	 * hold several values per field.
	 */
	public static class FieldType
	{
		public int ID;
		public String jsonType;
		public String name;
		public boolean isList;
		public boolean isMultiValue;

		public FieldType(int ID, String jsonType, String name, boolean isList, boolean isMultiValue)
		{
			this.ID = ID;
			this.jsonType = jsonType;
			this.name = name;
			this.isList = isList;
			this.isMultiValue = isMultiValue;
		}
	}

	/**
	 * Each entry's ID equals its position in the array, but lookups scan by ID, so the order of
	 * entries does not affect them.
	 */
	private static final FieldType[] FIELD_TYPES = {
		new FieldType(0, "text", "Text", false, false),
		new FieldType(1, "picklist", "Picklist", true, false),
		new FieldType(2, "multi-picklist", "Multi-value Picklist", true, true),
		new FieldType(3, "hierarchy", "Hierarchy", true, false),
		new FieldType(4, "multi-hierarchy", "Multi-value Hierarchy", true, true),
		new FieldType(5, "date", "Date", false, false),
		new FieldType(6, "time", "Time", false, false),
		new FieldType(7, "number", "Number", false, false),
		new FieldType(8, "identifier", "Identifier", false, false),
		new FieldType(9, "checkbox", "Checkbox", false, false),
		new FieldType(10, "multi-checkbox", "Multiple Checkboxes", true, true),
		new FieldType(11, "radio", "Radio Buttons", true, false),
		new FieldType(12, "linked-hierarchy", "Linked Hierarchy", true, false),
		new FieldType(13, "hidden", "Not Shown", false, false),
		new FieldType(14, "multiline", "Multi-line Text", false, false),
		new FieldType(15, "linked-multi-hierarchy", "Linked Multi-value Hierarchy", true, true),
		new FieldType(16, "auto-suggest", "Auto-suggest", true, false),
		new FieldType(17, "multi-auto-suggest", "Multi-value Auto-suggest", true, true),
		new FieldType(18, "html", "HTML", false, false),
		new FieldType(19, "calculated", "Calculated", false, false),
		new FieldType(20, "link", "Object Link", false, false),
		new FieldType(21, "multi-link", "Multiple Object Links", false, true),
		new FieldType(22, "nopunc", "Text (no punctuation)", false, false),
		new FieldType(23, "regex", "Text (validated)", false, false),
		new FieldType(24, "calculated-picklist", "Calculated Picklist", true, false),
		new FieldType(25, "select-buttons", "Select Buttons", true, false),
		new FieldType(26, "multi-select-buttons", "Multiple Select Buttons", true, true),
		new FieldType(27, "datetime", "Date & Time", false, false),
	};

	/**
	 * Built-in attributes use JSON types that no field definition has (timecode, rating, ...), and
	 * unknown stored types get it too: a single plain value.
	 */
	private static final FieldType BUILTIN_TYPE = new FieldType(-1, "other", "Built-in", false, false);

	public static FieldType[] getFieldTypes()
	{
		// This returns the shared array itself, so any change a caller makes to it is seen by
		// every later lookup.
		return FIELD_TYPES;
	}

	public static FieldType getFieldTypeByID(int fieldTypeID)
	{
		for (FieldType fieldType : FIELD_TYPES)
		{
			if (fieldType.ID == fieldTypeID)
				return fieldType;
		}
		// Falling back to BUILTIN_TYPE means this lookup never returns null.
		return BUILTIN_TYPE;
	}

	public static FieldType getFieldTypeByJsonType(String jsonType)
	{
		for (FieldType fieldType : FIELD_TYPES)
		{
			if (fieldType.jsonType.equals(jsonType))
				return fieldType;
		}
		return BUILTIN_TYPE;
	}

	/**
	 * Unlike getFieldTypeByJsonType, an unknown name is refused.
	 */
	public static int getFieldTypeFromJson(String jsonType)
	{
		// A missing type defaults to "text", so a null argument yields 0 rather than an exception.
		FieldType fieldType = getFieldTypeByJsonType(jsonType != null ? jsonType : "text");
		if (fieldType == BUILTIN_TYPE)
			throw new IllegalArgumentException("Unknown field type '" + jsonType + "'");
		return fieldType.ID;
	}

	public static String getJsonFieldType(int fieldTypeID)
	{
		FieldType fieldType = getFieldTypeByID(fieldTypeID);
		// An unknown ID becomes "text" rather than "other". For example, 21 gives "multi-link" and
		// 99 gives "text".
		return fieldType != BUILTIN_TYPE ? fieldType.jsonType : "text";
	}
}
