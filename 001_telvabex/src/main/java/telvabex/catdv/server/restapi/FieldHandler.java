/*
 * Handles REST requests about field definitions and the picklists attached to them. GET lists
 * definitions, with include options packed into bit flags and the results cached, or it returns
 * one definition, attribute, field type list, object class list or distinct values, chosen by the
 * first selector and any later path elements. POST builds a new SFieldDefinition from JSON, and
 * PUT updates, merges or demerges a definition, edits a picklist or renumbers user field indexes.
 * Apart from the user field renumbering, each write ends by calling
 * SettingsData.touchFieldSetSettings after FieldData saves the change.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.restapi.dto.metadata.FieldDefinition;
import telvabex.catdv.server.restapi.dto.metadata.Picklist;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.server.restapi.logic.FieldTypes;
import telvabex.catdv.server.restapi.logic.QueryColumn;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SPicklist;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;

public class FieldHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	
	/**
	 * Routes on the first selector: none lists definitions, a number means a definition ID (or its
	 * usage report), "types" and "objectclasses" are fixed lists, a bracketed selector means
	 * several attribute IDs, and anything else is one attribute identifier.
	 */
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		
		StdQueryParams params = new StdQueryParams(context);
		
		String[] pathElements = context.getPathElements();

		String firstSelector = context.getFirstSelector();
		
		if (firstSelector == null) {
			
			
			Integer fieldGroupID	= context.getIntegerParameter("fieldGroupID");
			
			// Bit flags passed to FieldManager.getFieldDefinitions
			int includeFlags = 0;

			if (params.includes("builtin"))
				includeFlags |= 0x1;
			
			if (params.includes("catalog"))
				includeFlags |= 0x2;

			if (params.includes("catalog.builtin"))
				includeFlags |= 0x4;
			
			if (params.includes("clip") || params.includes("userfields"))
				includeFlags |= 0x8;

			// "metadata" sets both this flag and 0x40, so one option brings in media and source
			// fields together.
			if (params.includes("media") || params.includes("metadata"))
				includeFlags |= 0x20;

			if (params.includes("source") || params.includes("metadata"))
				includeFlags |= 0x40;
			
			if (params.includes("marker"))
				includeFlags |= 0x10;
			
			if (params.includes("user"))
				includeFlags |= 0x80;
						
			if (params.includes("cliplist"))
				includeFlags |= 0x100;
			

			// The default of 0x8 applies only when no class include was given, no field group was
			// asked for and defaults are not turned off. Flags from 0x400 upward are added after
			// this check, so include=picklists alone gives 0x8 here and then 0x408.
			if (includeFlags == 0 && fieldGroupID == null && !params.noDefaultIncludes)
				includeFlags = 0x8;
			
			
			if (params.includes("picklists"))
				includeFlags |= 0x400;

			if (params.includes("values"))
				includeFlags |= 0x800;
				
			
			if (params.includes("fieldGroup"))
				includeFlags |= 0x1000;
			
			if (params.includes("onlySimpleSearchable"))
				includeFlags |= 0x4000;			
			if (params.includes("onlyQueryable"))
				includeFlags |= 0x2000;
			if (params.includes("onlyEditable"))
				includeFlags |= 0x8000;
			if (params.includes("onlyFilterable"))
				includeFlags |= 0x10000;
			if (params.includes("onlyVisible"))
				includeFlags |= 0x20000;
			if (params.includes("onlySortable"))
				includeFlags |= 0x40000;
			
			
			Integer memberOfClassID	= null;
			
			String memberOfClassName = context.getParameter("memberOf");
			
			if (memberOfClassName != null) {
				
				memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(context, memberOfClassName);
			}
			
			
			// The current user ID is appended so one user's cached list is never served to
			// another; memberOf is added to the key explicitly.
			String cacheKey = context.createCacheKey(params, new String[] { memberOfClassName }) + ":" + context.getCurrentUserID();
			
			List<FieldDefinition> fieldDefinitions = context.getCachedResults(FieldDefinition.class, cacheKey);
			
			// A forced refresh skips the cached list, rebuilds it and overwrites the cache entry.
			if (fieldDefinitions == null || params.forceRefesh()) {
				
				
				fieldDefinitions = FieldManager.getFieldDefinitions(context, fieldGroupID, memberOfClassID, params.filter, includeFlags);
						
				
				String sortBy = context.getParameter("sortBy");
				String sortDir = context.getParameter("sortDir");
				
				// A field group listing with no sortBy is ordered by position ascending. If sortBy
				// is given without sortDir, sortDir stays null.
				if (sortBy == null && fieldGroupID != null) {
					sortBy = "pos";
					sortDir = "asc";
				}
				
				ResultSorter.sort(fieldDefinitions, sortBy, sortDir);
								
				// The list is cached after sorting, so a cache hit comes back already in the
				// sorted order.
				context.cacheResults(FieldDefinition.class, cacheKey, fieldDefinitions);
			}
			
			return new PartialResultSet<FieldDefinition>(params, fieldDefinitions);
			
		} else if (StringUtils.isNumber(firstSelector)) {
	
			// A third path element of "usage" returns the usage report for the numeric ID instead
			// of the definition.
			if (pathElements.length == 3 && pathElements[2].equals("usage")) {
			
				return FieldManager.usageReport(context, context.getFirstSelectorAsInteger());
			}
	
			
			int fieldDefinitionID = context.getFirstSelectorAsInteger();
			
			return processFieldDefinitionIdRequest(context, fieldDefinitionID);
			
		} else if (firstSelector.equals("types")) {
			
			return FieldTypes.getFieldTypes();
			
		} else if (firstSelector.equalsIgnoreCase("objectclasses")) {
	
			return ObjectClassData.getObjectClassList(context, params.getIncludeOptions());
			
		} else if (firstSelector.startsWith("[")) {
			
			// Drops the first and last characters and splits on commas without trimming, so
			// "[a,b]" gives "a" and "b". "[]" gives one empty string, which is caught below and
			// returns an empty array.
			String[] attributeIDs = firstSelector.substring(1, firstSelector.length()-1).split(",");
			
			if (attributeIDs.length == 1 && attributeIDs[0].trim().length() == 0) {
				return new FieldDefinition[0];
			}
			
			boolean includePicklists = params.includes("picklists");
			boolean includeValues = params.includes("values");
						
			return FieldManager.getFieldDefinitions(context, attributeIDs, includePicklists, includeValues);
			
		} else {
			
			String attributeID = firstSelector;
			
			// Dotted or bracketed identifiers are resolved through QueryColumn. A column with a
			// real field definition ID is served as that definition; one with ID -1 falls back to
			// the built-in clip attribute named by the column.
			if (attributeID.contains(".") || attributeID.contains("[")) {
				
				
				QueryColumn queryColumn = QueryColumn.get(context, attributeID);
				
				if (queryColumn == null) {
					throw new NotFoundException(context);
				}
				
				if (queryColumn.fieldDefinitionID != -1) {
					return processFieldDefinitionIdRequest(context, queryColumn.fieldDefinitionID);
				} else {
					return processAttributeRequest(context, attributeID, StandardAttributes.getClipAttribute(queryColumn.attributeID));
				}
			}
			
			return processAttributeRequest(context, attributeID, StandardAttributes.getClipAttribute(attributeID));
		}
	}
	
	/**
	 * Serves one field definition by ID. With no sub-path it returns the definition, adding its
	 * picklist when picklists are included. "picklist" or "list" needs a list field and returns
	 * the picklist, or just its values with a fourth element "values". "values" returns distinct
	 * values. Any other third element is rejected.
	 */
	private Object processFieldDefinitionIdRequest(CatDVRestRequestContext context, int fieldDefinitionID) throws Exception {
		
		StdQueryParams params = new StdQueryParams(context);
		
		String[] pathElements = context.getPathElements();
		
		boolean includePicklists = params.includes("picklists");
		boolean includeValues = params.includes("values");
		
		FieldDefinition fieldDefinition = FieldManager.getFieldDefinition(context, fieldDefinitionID);
		
		if (fieldDefinition == null)
			throw new NotFoundException(context);
		
		if (pathElements.length >= 3) {
		
			if (pathElements[2].equals("picklist") || pathElements[2].equals("list")) {
				
				if (!fieldDefinition.isList)
					throw new IllegalArgumentException("Field '" + fieldDefinition.identifier + "' is not a list");
					
				if (pathElements.length == 4 && pathElements[3].equals("values")) {
					
					Picklist picklist = FieldManager.getPicklist(context, fieldDefinitionID, true);
					
					// A field with no stored picklist yields an empty array, not null.
					return picklist != null ? picklist.values : new String[0];
			
				} else {
			
					return FieldManager.getPicklist(context, fieldDefinitionID, includeValues);
				}
			
			} else if (pathElements[2].equals("values")) {
				
				
				// Distinct values are looked up with the attribute ID of the class the field
				// belongs to, together with this field definition's ID.
				return FieldManager.getDistinctValues(context, fieldDefinition.getMemberOfAttributeID(), fieldDefinitionID);
			}
			
			throw new IllegalArgumentException();
			
		} else {
		
			
			if (includePicklists)
				fieldDefinition.picklist = FieldManager.getPicklist(context, fieldDefinitionID, includeValues);
				
			return fieldDefinition;
		}
	}
	
	/**
	 * Does the same for built-in attributes, but only "list" (not "picklist") is accepted, and a
	 * list needs a grouping attribute. A bare request wraps the attribute in a new
	 * FieldDefinition.
	 */
	private Object processAttributeRequest(CatDVRestRequestContext context, String attributeID, Attribute baseAttribute) throws Exception {
		
		StdQueryParams params = new StdQueryParams(context);
		
		String[] pathElements = context.getPathElements();
		
		if (baseAttribute == null)
			throw new NotFoundException(context);
		
		if (pathElements.length >= 3) {
			
			if (pathElements[2].equals("list")) {
			
				if (!baseAttribute.isGrouping())
					throw new IllegalArgumentException("Field " + baseAttribute.getName() + " is not a list");
				
				if (pathElements.length == 4 && pathElements[3].equals("values")) {
					
					Picklist picklist = FieldManager.getPicklist(context, attributeID, true);
					
					return picklist != null ? picklist.values : new String[0];
			
				} else {
			
					return FieldManager.getPicklist(context, attributeID, params.includes("values"));
				}
			
			} else if (pathElements[2].equals("values")) {
			
				
				// -1 is passed as the field definition ID because a built-in attribute has none;
				// the attribute's remote ID picks the values.
				return FieldManager.getDistinctValues(context, baseAttribute.getRemoteID(), -1);
			}
		
			throw new IllegalArgumentException();
				
		} else {
		
			return new FieldDefinition(baseAttribute);
		}
	}

	/**
	 * Creates a field definition from the JSON body and returns the number saveFieldDefinition
	 * gives back. Without "memberOf" the class ID defaults to 2.
	 */
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		
		JSONObject jsonFieldDefinition = postData.getJSONObject();
		
		SFieldDefinition sFieldDefinition = new SFieldDefinition(-1);
		
		sFieldDefinition.fieldType = FieldTypes.getFieldTypeFromJson(jsonFieldDefinition.getString("fieldType"));
		
		sFieldDefinition.memberOfClassID = 2;
		
		if (jsonFieldDefinition.containsKey("memberOf"))
			sFieldDefinition.memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("memberOf"));
				
		Integer fieldGroupID = jsonFieldDefinition.getInteger("fieldGroupID");
		
		// memberOfClassID must be settled first, because the default field group is looked up for
		// that class. Whether explicit or default, the group must exist.
		sFieldDefinition.fieldGroupID = fieldGroupID != null ? fieldGroupID : FieldData.getDefaultFieldGroupID(context, sFieldDefinition.memberOfClassID);
		
		
		if (FieldData.getFieldGroup(context, sFieldDefinition.fieldGroupID) == null)
			throw new IllegalArgumentException("Invalid Field Group ID");
		
		sFieldDefinition.valueClassID = null;
		
		if (jsonFieldDefinition.containsKey("valueClass"))
			sFieldDefinition.valueClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("valueClass"));
		
		sFieldDefinition.identifier = jsonFieldDefinition.getString("identifier");
		sFieldDefinition.name = jsonFieldDefinition.getString("name");
		
		// Identifier and name are checked only after both are read. A null or empty value in
		// either rejects the request before anything is saved.
		if (StringUtils.isNullOrEmpty(sFieldDefinition.identifier) || StringUtils.isNullOrEmpty(sFieldDefinition.name))
			throw new IllegalArgumentException("Missing name/identifier");
			
		sFieldDefinition.description = jsonFieldDefinition.getString("description");
		sFieldDefinition.isEditable = jsonFieldDefinition.getBoolean("isEditable", false);
		sFieldDefinition.isMandatory = jsonFieldDefinition.getBoolean("isMandatory", false);
		// isSearchable defaults to true except for class IDs 4 and 5. A field created with
		// memberOf resolving to 4 and no isSearchable key is saved as not searchable.
		sFieldDefinition.isSearchable = jsonFieldDefinition.getBoolean("isSearchable", sFieldDefinition.memberOfClassID != 4 && sFieldDefinition.memberOfClassID != 5);
		sFieldDefinition.origin = jsonFieldDefinition.getString("origin", "Created by '" + context.getCurrentUserName() + "'");
		sFieldDefinition.data = jsonFieldDefinition.getString("data");

		
		// Multivalue and list flags always come from the field type, never from the JSON body.
		FieldTypes.FieldType fieldType = FieldTypes.getFieldTypeByID(sFieldDefinition.fieldType);
		
		sFieldDefinition.isMultivalue = fieldType.isMultiValue;
		sFieldDefinition.isList = fieldType.isList;
	
		// An explicit origin equal to the identifier is replaced too: origin "shotType" with
		// identifier "shotType" is saved as "REST/Web POST".
		if (sFieldDefinition.origin == null || sFieldDefinition.origin.equals(sFieldDefinition.identifier))
			sFieldDefinition.origin = "REST/Web POST";
		
		int fieldDefinitionID = FieldData.saveFieldDefinition(context, sFieldDefinition);
		
		SettingsData.touchFieldSetSettings(context);

		return fieldDefinitionID;
	}

	/**
	 * Requires a selector. A numeric one edits that definition or its picklist; "userFieldIndexes"
	 * renumbers user fields; any other selector followed by "list" edits an attribute picklist.
	 * Everything else is not found.
	 */
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		
		String[] pathElements = context.getPathElements();
		
		String firstSelector = context.getFirstSelector();
		
		if (firstSelector == null) {
			
			throw new IllegalArgumentException("Missing field selector");
	
		} else if (StringUtils.isNumber(firstSelector)) {
				
			int fieldDefinitionId = Integer.parseInt(firstSelector);
			
			SFieldDefinition sFieldDefinition = FieldData.getFieldDefinition(context, fieldDefinitionId);
			
			if (sFieldDefinition == null)
				throw new NotFoundException(context);
			
			int result;
			
			// With no sub-path the body decides the action: "mergeWith" takes priority, then
			// "demergeTo", otherwise a plain update of the definition.
			if (pathElements.length == 2 && !pathElements[1].equals("userFieldIndexes")) {
				
				JSONObject jsonPostObject = postData.getJSONObject();
				
				
				int[] mergeWithFieldIDs = jsonPostObject.getIntArray("mergeWith");
				Integer demergeToFieldID = jsonPostObject.getInteger("demergeTo");
				
				if (mergeWithFieldIDs != null) {
					
					
					List<SFieldDefinition> mergeWithFieldDefinitions = new ArrayList<SFieldDefinition>();
					
					// Every merge target is loaded before mergeFields runs, so one unknown ID
					// aborts with NotFoundException and nothing is merged.
					for (int mergeWithFieldID : mergeWithFieldIDs) {
						
						SFieldDefinition sMergeFieldDefinition = FieldData.getFieldDefinition(context, mergeWithFieldID);
						
						if (sMergeFieldDefinition == null)
							throw new NotFoundException(context);
						
						mergeWithFieldDefinitions.add(sMergeFieldDefinition);
					}
					
					result = FieldManager.mergeFields(context, sFieldDefinition, mergeWithFieldDefinitions);
					
					if (result < 0)
						throw new ServiceException("INUSE", "Cannot merge field definitions some clips have values on more than one field.", null);
					
				} else if (demergeToFieldID != null) {
					
					SFieldDefinition sDeMergeFieldDefinition = FieldData.getFieldDefinition(context, demergeToFieldID);
					
					if (sDeMergeFieldDefinition == null)
						throw new NotFoundException(context);
					
					JSONArray jsonGroupIDs = jsonPostObject.getJSONArray("forGroupIDs");
					
					if (jsonGroupIDs == null)
						throw new IllegalArgumentException("Missing Group IDs");
					
					int[] forGroupIDs = jsonGroupIDs.toIntArray();
					
					
					// All group IDs are checked before demergeFields is called, so one invalid
					// group stops the whole demerge.
					for (int groupID : forGroupIDs) {
						
						if (PermissionsData.getGroup(context, groupID) == null)
							throw new IllegalArgumentException("Invalid Group ID '" + groupID + "'");
					}
					
					result = FieldData.demergeFields(context, sFieldDefinition, sDeMergeFieldDefinition, forGroupIDs);
					
					if (result < 0)
						throw new ServiceException("INUSE", "Cannot merge field definitions as both are in use on some clips.", null);
					
				} else {
					
					
					
					
					
					JSONObject jsonFieldDefinition = postData.getJSONObject();
					
							
					// In an update, keys missing from the body keep their stored values. The field
					// group is checked again even if it did not change. Origin is never taken from
					// the body here.
					sFieldDefinition.fieldGroupID = jsonFieldDefinition.getInt("fieldGroupID", sFieldDefinition.fieldGroupID);
					
					if (FieldData.getFieldGroup(context, sFieldDefinition.fieldGroupID) == null)
						throw new IllegalArgumentException("Invalid Field Group ID '" + sFieldDefinition.fieldGroupID + "'");
					
					if (jsonFieldDefinition.containsKey("fieldType"))
						sFieldDefinition.fieldType = FieldTypes.getFieldTypeFromJson(jsonFieldDefinition.getString("fieldType"));
					
					if (jsonFieldDefinition.containsKey("memberOf"))
						sFieldDefinition.memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("memberOf"));
					
					if (jsonFieldDefinition.containsKey("valueClass"))
						sFieldDefinition.valueClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldDefinition.getString("valueClass"));
				
						
					sFieldDefinition.identifier 	= jsonFieldDefinition.getString("identifier", sFieldDefinition.identifier);
					sFieldDefinition.name 			= jsonFieldDefinition.getString("name", sFieldDefinition.name);
					sFieldDefinition.description 	= jsonFieldDefinition.getString("description", sFieldDefinition.description);
					
					sFieldDefinition.isEditable 	= jsonFieldDefinition.getBoolean("isEditable", sFieldDefinition.isEditable);
					sFieldDefinition.isSearchable 	= jsonFieldDefinition.getBoolean("isSearchable", sFieldDefinition.isSearchable);
				
					sFieldDefinition.isMandatory 	= jsonFieldDefinition.getBoolean("isMandatory", sFieldDefinition.isMandatory);
							
					sFieldDefinition.data		 	= jsonFieldDefinition.getString("data", sFieldDefinition.data);					
					sFieldDefinition.pos		 	= jsonFieldDefinition.getInt("pos", sFieldDefinition.pos);
					
					
					// The type flags are derived again because "fieldType" may have changed above.
					FieldTypes.FieldType fieldType = FieldTypes.getFieldTypeByID(sFieldDefinition.fieldType);
					
					sFieldDefinition.isMultivalue = fieldType.isMultiValue;
					sFieldDefinition.isList = fieldType.isList;
		
					if (sFieldDefinition.origin == null || sFieldDefinition.origin.equals(sFieldDefinition.identifier))
						sFieldDefinition.origin = "REST/Web PUT";
			
					
					result = FieldData.saveFieldDefinition(context, sFieldDefinition);
				}
				
			} else if (pathElements.length == 3 && pathElements[2].equals("list")) {
				
				// Picklists are accepted for list fields and also for field type 9.
				if (!sFieldDefinition.isList && sFieldDefinition.fieldType != 9)
					throw new IllegalArgumentException("Field '" + sFieldDefinition.identifier + "' is not a list");
					
				
				
				JSONObject jsonPicklist = postData.getJSONObject();
				
				// An existing picklist is edited in place; otherwise a new one is bound to this
				// definition's ID. Missing flags keep their current values, and values are
				// replaced only when the body has a "values" array.
				SPicklist picklist = FieldData.getPicklist(context, sFieldDefinition.ID);
				
				if (picklist == null) {
					
					picklist = new SPicklist();
					
					picklist.fieldDefID = sFieldDefinition.ID;
				}
				
				picklist.isExtensible = jsonPicklist.getBoolean("isExtensible", picklist.isExtensible);
				picklist.isKeptSorted = jsonPicklist.getBoolean("isKeptSorted", picklist.isKeptSorted);
				picklist.isLocked 	  = jsonPicklist.getBoolean("isLocked", picklist.isLocked);
				picklist.savesValues  = jsonPicklist.getBoolean("savesValues", picklist.savesValues);
				
				picklist.linkedField  = jsonPicklist.getString("linkedField", picklist.linkedField);
				
				String[] picklistValues = jsonPicklist.getStringArray("values"); 
				
				if (picklistValues != null)
					picklist.values = picklistValues;
				
				result = FieldData.savePicklist(context, picklist);
				
			} else
				throw new NotFoundException(context);
			
			// Reached only after a successful merge, demerge, update or picklist save, since every
			// other path has thrown.
			SettingsData.touchFieldSetSettings(context);
			
			return result;
			
		} else if (pathElements.length == 2 && firstSelector.equalsIgnoreCase("userFieldIndexes")) {
			
			JSONArray jsonChangeSet = postData.getJSONArray(); 
			
			Map<Integer, Integer> userFieldIndexChanges = new HashMap<Integer, Integer>();
			
			for (int i=0; i < jsonChangeSet.size(); i++) {
				
				JSONObject jsonChange = jsonChangeSet.getJsonObject(i);
				
				int fieldDefID 		= jsonChange.getMandatoryInteger("ID");
				int userFieldIndex 	= jsonChange.getMandatoryInteger("userFieldIndex");

				userFieldIndexChanges.put(fieldDefID, userFieldIndex);
			}
			
			return FieldData.renumberUserFields(context, userFieldIndexChanges);
			
		} else if (pathElements.length == 3 && pathElements[2].equals("list")) {
			
			
			String attributeID = firstSelector;
			
			
			JSONObject jsonPicklist = postData.getJSONObject();

			SPicklist picklist = FieldData.getPicklist(context, attributeID);
			
			if (picklist == null) {
				
				
				picklist = new SPicklist();
				picklist.attributeID = attributeID;
			}
			
			
			picklist.isExtensible = jsonPicklist.getBoolean("isExtensible", false);
			picklist.isKeptSorted = jsonPicklist.getBoolean("isKeptSorted", false);
			picklist.isLocked 	  = jsonPicklist.getBoolean("isLocked", false);
			picklist.savesValues  = jsonPicklist.getBoolean("savesValues", false);
			
			picklist.values 	  = jsonPicklist.getStringArray("values");
			
			FieldData.savePicklist(context, picklist);
		
			SettingsData.touchFieldSetSettings(context);
			
			return 1;
		}
		
		throw new NotFoundException(context);
	}

	/**
	 * Deletes the definition named by the numeric selector. The "force" query parameter, false by
	 * default, is passed through to FieldData.deleteFieldDefinition.
	 */
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		
		Integer fieldDefinitionId = context.getFirstSelectorAsInteger(); 
		
		if (fieldDefinitionId == null)
			throw new IllegalArgumentException("Missing 'fieldDefinitionId' selector");
		
		SFieldDefinition sFieldDefinition = FieldData.getFieldDefinition(context, fieldDefinitionId);
		
		if (sFieldDefinition == null)
			throw new NotFoundException(context);
		
		int result = FieldData.deleteFieldDefinition(context, sFieldDefinition, context.getBooleanParameter("force", false));

		// A negative result is the number of clips using the field, negated: -7 is reported as
		// "being used by 7 clips".
		if (result < 0) {
			
			throw new ServiceException("INUSE", "Can't delete field '" + sFieldDefinition.identifier + "' because it is being used by " + (-result) + " clips.", null);
		}
		
		SettingsData.touchFieldSetSettings(context);
		
		return result;
	}
}
