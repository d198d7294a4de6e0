/*
 * Lists field definitions for REST clients by combining user-defined fields read through FieldData
 * with built-in attributes from StandardAttributes. It also converts metadata values between
 * stored SField arrays and JSON objects keyed by field identifier. getFieldDefinitions picks its
 * sources from include-flag bits, and both lookups end in toFieldDefinition or in a
 * FieldDefinition built from an attribute, with picklists supplied by getPicklist.
 * convertJsonObjectToFields turns client input into SFields, applyUpdatesToFields lays those over
 * existing fields, and convertFieldsToMetadataFields goes the other way for replies. No state is
 * kept between calls; every call works through the context passed to it.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.metadata.FieldDefinition;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.dto.metadata.Picklist;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SPicklist;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ArrayUtils;

/**
 * Field definitions and metadata values as the REST API sees them, over FieldData.
 */
public class FieldManager
{
	/**
	 * Include flag bits that pick object classes for user fields, and the class each one picks:
	 * catalog, clip, marker, source media, import source, user, clip list.
	 */
	private static final int[][] CLASS_FLAGS = { {0x2, 1}, {0x8, 2}, {0x10, 3}, {0x20, 4}, {0x40, 5}, {0x80, 6}, {0x100, 7} };

	/**
	 * includeFlags (see FieldHandler): 0x1 built-in clip fields, 0x4 built-in catalog fields, the
	 * CLASS_FLAGS bits for user fields (or memberOfClassID), 0x400 picklists, 0x800 values,
	 * 0x1000 field groups, then 0x2000 only queryable, 0x4000 only simple-searchable, 0x8000 only
	 * editable, 0x10000 only filterable, 0x20000 only in visible field groups, 0x40000 only
	 * sortable. The filter matches names and identifiers of built-in fields by substring.
	 */
	public static List<FieldDefinition> getFieldDefinitions(CatDVRestRequestContext context, Integer fieldGroupID, Integer memberOfClassID, String filter, int includeFlags)
	{
		// When values are asked for without picklists, the picklist is still loaded below, because
		// the values come from it.
		boolean includePicklists = (includeFlags & 0x400) != 0;
		boolean includeValues = (includeFlags & 0x800) != 0;
		// 0x7E000 is exactly the OR of the six "only" bits 0x2000 to 0x40000, so this keeps just
		// the restrictions and drops the include bits.
		int onlyFlags = includeFlags & 0x7E000;
		List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();

		List<Integer> classIDs = new ArrayList<Integer>();
		// An explicit memberOfClassID replaces the class bits: the loop below adds nothing once it
		// is set.
		if (memberOfClassID != null)
			classIDs.add(memberOfClassID);
		for (int[] classFlag : CLASS_FLAGS)
		{
			// For example, includeFlags 0x808 adds only class 2 (clips) and turns on values,
			// giving classIDs [2].
			if (memberOfClassID == null && (includeFlags & classFlag[0]) != 0)
				classIDs.add(classFlag[1]);
		}
		// User fields are queried only when a class or a field group was chosen. With neither,
		// only built-in attributes can be returned.
		if (classIDs.size() > 0 || fieldGroupID != null)
		{
			int[] memberOfClassIDs = classIDs.size() > 0 ? ArrayUtils.toIntArray(classIDs) : null;
			// Field groups are loaded when visible-group filtering is asked for, even without
			// 0x1000, because the visibility test needs sfd.fieldGroup.
			for (SFieldDefinition sfd : FieldData.queryFieldDefinitions(context, fieldGroupID, filter, memberOfClassIDs, (includeFlags & 0x1000) != 0 || (onlyFlags & 0x20000) != 0,
					includePicklists || includeValues, includeValues))
			{
				if ((onlyFlags & 0x20000) != 0 && !FieldData.isFieldGroupVisible(context, sfd.fieldGroup))
					continue;
				// For user fields, the queryable and simple-searchable bits both test
				// isSearchable, and the filterable and sortable bits are not tested at all.
				if (((onlyFlags & 0x6000) != 0 && !sfd.isSearchable) || ((onlyFlags & 0x8000) != 0 && !sfd.isEditable))
					continue;
				fieldDefinitions.add(toFieldDefinition(context, sfd, includePicklists, includeValues));
			}
		}

		// Built-in attributes belong to no field group, so naming a group leaves them all out.
		if (fieldGroupID == null)
		{
			List<Attribute<?>> builtins = new ArrayList<Attribute<?>>();
			if ((includeFlags & 0x1) != 0)
				builtins.addAll(List.of(StandardAttributes.allClipAttributes));
			if ((includeFlags & 0x4) != 0)
				builtins.addAll(List.of(StandardAttributes.catalogAttributes));
			for (Attribute<?> attribute : builtins)
			{
				// The filter matches case-insensitively against "name memberOf.identifier". For
				// example, the filter "clip.na" matches an attribute with memberOf "clip" and
				// identifier "name".
				if (filter != null && !(attribute.name + " " + attribute.memberOf + "." + attribute.identifier).toLowerCase().contains(filter.toLowerCase()))
					continue;
				if (((onlyFlags & 0x2000) != 0 && !attribute.canQuery) || ((onlyFlags & 0x4000) != 0 && !attribute.canSimpleSearch)
						|| ((onlyFlags & 0x8000) != 0 && !attribute.isEditable) || ((onlyFlags & 0x10000) != 0 && !attribute.canFilter)
						|| ((onlyFlags & 0x40000) != 0 && !attribute.isSortable))
					continue;
				fieldDefinitions.add(new FieldDefinition(attribute));
			}
		}
		return fieldDefinitions;
	}

	/**
	 * Each ID is a field definition ID, a query name such as "clip[identifier]" or "media.video",
	 * or a built-in attribute ID such as "NM1". Unknown IDs are left out.
	 */
	public static FieldDefinition[] getFieldDefinitions(CatDVRestRequestContext context, String[] attributeIDs, boolean includePicklists, boolean includeValues)
	{
		List<FieldDefinition> fieldDefinitions = new ArrayList<FieldDefinition>();
		for (String attributeID : attributeIDs)
		{
			// Each ID is tried in turn: all digits, then a query-name form containing "." or "[",
			// and finally a plain clip attribute ID.
			attributeID = attributeID.trim();
			Integer fieldDefinitionID = null;
			Attribute<?> attribute = null;
			if (attributeID.matches("[0-9]+"))
				fieldDefinitionID = Integer.valueOf(attributeID);
			else if (attributeID.contains(".") || attributeID.contains("["))
			{
				QueryColumn column = QueryColumn.get(context, attributeID);
				// A fieldDefinitionID of -1 means the column is a built-in attribute, so the
				// attribute is looked up by the column's attributeID instead.
				if (column != null && column.fieldDefinitionID != -1)
					fieldDefinitionID = column.fieldDefinitionID;
				else if (column != null)
					attribute = StandardAttributes.getClipAttribute(column.attributeID);
			}
			else
				attribute = StandardAttributes.getClipAttribute(attributeID);

			SFieldDefinition sfd = fieldDefinitionID != null ? FieldData.getFieldDefinition(context, fieldDefinitionID) : null;
			if (sfd != null)
			{
				FieldDefinition fieldDefinition = toFieldDefinition(context, sfd, false, false);
				// The picklist is attached here rather than through toFieldDefinition, so that
				// getPicklist decides whether values go inside it.
				fieldDefinition.picklist = includePicklists ? getPicklist(context, sfd.ID, includeValues) : null;
				// When values are wanted without a picklist, the raw picklist values are copied
				// straight onto the definition.
				if (includeValues && !includePicklists)
				{
					SPicklist picklist = FieldData.getPicklist(context, sfd.ID);
					fieldDefinition.values = picklist != null ? picklist.values : null;
				}
				fieldDefinitions.add(fieldDefinition);
			}
			else if (attribute != null)
			{
				FieldDefinition fieldDefinition = new FieldDefinition(attribute);
				// Built-in attributes get values only through their picklist, so asking for values
				// alone adds nothing here.
				fieldDefinition.picklist = includePicklists ? getPicklist(context, attribute.attributeID, includeValues) : null;
				fieldDefinitions.add(fieldDefinition);
			}
		}
		return fieldDefinitions.toArray(new FieldDefinition[fieldDefinitions.size()]);
	}

	public static FieldDefinition getFieldDefinition(CatDVRestRequestContext context, int fieldDefinitionID)
	{
		SFieldDefinition sfd = FieldData.getFieldDefinition(context, fieldDefinitionID);
		return sfd != null ? toFieldDefinition(context, sfd, false, false) : null;
	}

	private static FieldDefinition toFieldDefinition(CatDVRestRequestContext context, SFieldDefinition sfd, boolean includePicklists, boolean includeValues)
	{
		// Both class IDs are turned into class identifiers, and the stored type number into its
		// JSON name, whose unknown values fall back to "text".
		return new FieldDefinition(sfd, ObjectClassData.getClassIdentifierFromClassID(context, sfd.memberOfClassID), FieldTypes.getJsonFieldType(sfd.fieldType),
				ObjectClassData.getClassIdentifierFromClassID(context, sfd.valueClassID), includePicklists, includeValues, context.getApiVersion());
	}

	public static Picklist getPicklist(DataContext context, int fieldDefinitionID, boolean includeValues)
	{
		SPicklist picklist = FieldData.getPicklist(context, fieldDefinitionID);
		return picklist != null ? new Picklist(picklist, includeValues) : null;
	}

	public static Picklist getPicklist(DataContext context, String attributeID, boolean includeValues)
	{
		SPicklist picklist = FieldData.getPicklist(context, attributeID);
		return picklist != null ? new Picklist(picklist, includeValues) : null;
	}

	public static String[] getDistinctValues(DataContext context, int attributeID, int fieldDefinitionID)
	{
		return FieldData.getDistinctValues(context, attributeID, fieldDefinitionID);
	}

	public static List<Map<String, Object>> usageReport(DataContext context, int fieldDefinitionID)
	{
		return FieldData.usageReport(context, fieldDefinitionID);
	}

	/**
	 * Merges each field into the kept one in turn and stops at the first refusal, whose negative
	 * result is returned. Otherwise returns the total of the merge results.
	 */
	public static int mergeFields(DataContext context, SFieldDefinition keepFieldDefinition, List<SFieldDefinition> mergeFieldDefinitions)
	{
		int total = 0;
		// Merges run one after another into the same kept field. A refusal ends the loop, and this
		// method does not undo the merges that came before it.
		for (SFieldDefinition mergeFieldDefinition : mergeFieldDefinitions)
		{
			int result = FieldData.mergeFields(context, keepFieldDefinition, mergeFieldDefinition);
			if (result < 0)
				return result;
			total += result;
		}
		return total;
	}

	/**
	 * Fields without a definition are left out. A multi-value field gives a String[] when
	 * multiValuesAsArrays is set, and otherwise its values joined by newlines.
	 */
	public static MetadataFields convertFieldsToMetadataFields(SField[] fields, boolean multiValuesAsArrays)
	{
		// LinkedHashMap keeps identifiers in the order they first appear, so the reply lists
		// fields in stored order.
		Map<String, List<String>> valuesByIdentifier = new LinkedHashMap<String, List<String>>();
		Map<String, Boolean> isMultiValue = new LinkedHashMap<String, Boolean>();
		for (SField field : fields)
		{
			if (field.fieldDefinition == null)
				continue;
			valuesByIdentifier.computeIfAbsent(field.fieldDefinition.identifier, k -> new ArrayList<String>()).add(field.value);
			// All fields that share an identifier share one definition, so overwriting this flag
			// on each repeat is harmless.
			isMultiValue.put(field.fieldDefinition.identifier, field.fieldDefinition.isMultivalue);
		}
		MetadataFields metadataFields = new MetadataFields();
		for (Map.Entry<String, List<String>> entry : valuesByIdentifier.entrySet())
		{
			List<String> values = entry.getValue();
			// A single-valued field that appears more than once keeps only its first value.
			if (!isMultiValue.get(entry.getKey()))
				metadataFields.put(entry.getKey(), values.get(0));
			else if (multiValuesAsArrays)
				metadataFields.put(entry.getKey(), values.toArray(new String[values.size()]));
			else
				metadataFields.put(entry.getKey(), String.join("\n", values));
		}
		return metadataFields;
	}

	/**
	 * Converts {identifier: value} to fields of the given object class (1 catalog, 2 clip, ...).
	 * Arrays give one field per value. Null gives null; an unknown identifier is refused.
	 */
	public static SField[] convertJsonObjectToFields(DataContext context, JSONObject jsonFields, int objectClassID)
	{
		if (jsonFields == null)
			return null;
		List<SField> fields = new ArrayList<SField>();
		// An unknown identifier throws before any field is built for it. Fields already collected
		// for earlier keys are dropped along with the result.
		for (String identifier : jsonFields.keySet())
		{
			SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, objectClassID, identifier);
			if (fieldDefinition == null)
				throw new IllegalArgumentException("Unknown field '" + identifier + "'");
			Object value = jsonFields.get(identifier);
			// A JSON array or a Java array both become a list, while any other value is handled as
			// a single value.
			List<?> values = value instanceof List ? (List<?>)value : value instanceof Object[] ? List.of((Object[])value) : null;
			// The loop runs list-size times for an array, once for a non-null scalar, and zero
			// times for null. A null value therefore yields no fields, which is how a field gets
			// cleared.
			for (int i = 0; i < (values != null ? values.size() : value != null ? 1 : 0); i++)
			{
				Object v = values != null ? values.get(i) : value;
				if (v == null)
					continue;
				SField field = new SField();
				field.fieldDefID = fieldDefinition.ID;
				field.fieldDefinition = fieldDefinition;
				// The index keeps the value's position in the input array even when earlier null
				// entries are skipped, so ["a", null, "c"] gives indices 0 and 2.
				field.arrayIndex = i;
				field.value = v.toString();
				fields.add(field);
			}
		}
		return fields.toArray(new SField[fields.size()]);
	}

	/**
	 * Fields named in jsonFields are replaced by their new values (null clears one); all other
	 * fields are kept. A null jsonFields changes nothing.
	 */
	public static SField[] applyUpdatesToFields(DataContext context, SField[] fields, JSONObject jsonFields, int objectClassID)
	{
		if (jsonFields == null)
			return fields;
		// This conversion runs first so that an unknown identifier throws here, before the loop
		// below uses a lookup result without checking it for null.
		SField[] newFields = convertJsonObjectToFields(context, jsonFields, objectClassID);
		Set<Integer> replacedFieldDefIDs = new HashSet<Integer>();
		for (String identifier : jsonFields.keySet())
			replacedFieldDefIDs.add(FieldData.getFieldDefinition(context, objectClassID, identifier).ID);

		List<SField> result = new ArrayList<SField>();
		if (fields != null)
		{
			for (SField field : fields)
			{
				if (!replacedFieldDefIDs.contains(field.fieldDefID))
					result.add(field);
			}
		}
		// New values are appended after the kept fields, so replaced fields move to the end.
		result.addAll(List.of(newFields));
		return result.toArray(new SField[result.size()]);
	}
}
