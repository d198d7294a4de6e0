/*
 * Computes the field-level differences between two versions of an object's field values and
 * returns them as a JSON object keyed by field name or identifier. buildLookups resolves each
 * field's definition and indexes the fields by identifier, while collecting every identifier into
 * one shared list. diff then walks that list and records added, removed or changed values.
 * truncate shortens each recorded value.
 */
package telvabex.catdv.server.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.common.rest.serialization.JSONObject;

public class ChangeManager
{
	
	public static JSONObject diff( DataContext dc, int objectClassID, SField[] oldFields, SField[] newFields, boolean getFieldNames)
	{
	
		if (oldFields == null) {
			oldFields = new SField[0];
		}
		if (newFields == null) {
			newFields = new SField[0];
		}
		// Filled with old identifiers first, then new ones; an identifier present in both appears
		// twice, so its entry is written twice with the same value.
		List<String> fieldIdentfiers = new ArrayList<String>();
		Map<String, SField> oldFieldLookup = buildLookups( dc, oldFields, fieldIdentfiers);
		Map<String, SField> newFieldLookup = buildLookups(dc, newFields, fieldIdentfiers);
		
		JSONObject changes = new JSONObject();
		
		for (String fieldIdentifier: fieldIdentfiers)
		{
			SField oldField = oldFieldLookup.get(fieldIdentifier);
			SField newField = newFieldLookup.get(fieldIdentifier);
			
			String fieldName;
			// The display name comes from the old field's definition, then the new field's, then a
			// lookup by object class; the identifier is the fallback.
			if (getFieldNames) {
				SFieldDefinition fieldDef = (oldField != null ? oldField.fieldDefinition : null);
				if (fieldDef == null) {
					fieldDef = (newField != null ? newField.fieldDefinition : null);
				}
				if (fieldDef == null) {
					fieldDef = FieldData.getFieldDefinition(dc, objectClassID, fieldIdentifier);
				}
				fieldName = (fieldDef != null ? fieldDef.name : fieldIdentifier);
			}
			else {
				fieldName = fieldIdentifier;
			}
			
			if (oldField == null && newField != null)
			{
				changes.put(fieldName, truncate(newField.value));
				continue;
			}
			
			// A removed field is recorded as an empty string, not as null.
			if (oldField != null && newField == null)
			{
				changes.put(fieldName, "");
				continue;
			}
			
			// Fields whose values are equal, including both null, are left out of the result.
			if (oldField != null && newField != null)
			{
				if (!Objects.equals(oldField.value, newField.value))
				{
					changes.put(fieldName, truncate(newField.value));
					continue;
				}
			}
		}
		
		return changes;
	}
	
	
	private static String truncate(String value)
	{
		if (value == null)
			return null;
		
		// Values shorter than 24 characters are kept; a 30-character value becomes its first 24
		// characters plus "...", 27 in all.
		if (value.length() < 24)
		{
			return value;
		}
		else
		{
			return value.substring(0, 24) + "...";
		}
	}


	private static Map<String, SField> buildLookups(DataContext dc, SField[] fields,
			List<String> fieldIdentfiers)
	{
		Map<String, SField> fieldLookup = new HashMap<String, SField>();
		for (SField field: fields)
		{
			// The definition is written back onto the caller's field object. Within one array, a
			// later field with the same identifier replaces the earlier one in the map.
			if (field.fieldDefinition == null) {
				field.fieldDefinition = FieldData.getFieldDefinition(dc, field.fieldDefID);
			}

			fieldIdentfiers.add(field.fieldDefinition.identifier);
			fieldLookup.put(field.fieldDefinition.identifier, field);
		}
		return fieldLookup;
	}

	@SuppressWarnings("unused")
	private static String getIdentifier(SField field)
	{
		return field.fieldDefinition.identifier;
	}

}
