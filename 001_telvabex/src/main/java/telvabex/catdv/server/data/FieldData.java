/*
 * Static data-layer operations for field groups, field definitions, picklists and legacy
 * user-field formats, mostly reading or writing through the context's SQLRepository. Lookups by
 * ID, by class and identifier, by user field index, picklists and the flattened picklist value
 * list are kept in static caches built from full repository reads. These caches are created with
 * the argument 3, the same number passed to CacheManager.invalidate after definitions or picklists
 * are saved or deleted. Saving a field definition resolves its group, makes its identifier and
 * user field index unique, audits the change and broadcasts a notification. Legacy converters map
 * between positional user-field arrays or "key = value" text and SField arrays, creating missing
 * definitions on demand.
 */
package telvabex.catdv.server.data;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.ClipAttribute;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SObjectClass;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DataSet;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ByRef;
import telvabex.util.DateUtils;
import telvabex.util.Log;
import telvabex.util.SparseArray;
import telvabex.util.caching.CachedMap;
import telvabex.util.caching.CachedValue;

/**
 * Holds no instance state; shared state lives in the static fields at the end, and most
 * cache-building lookups are synchronized on the class so concurrent callers build each cache only
 * once.
 */
public class FieldData {

	/**
	 * When adminGroups is null, the repository list is returned unchanged. Otherwise a new list
	 * keeps, in repository order, only the groups whose visibility rules report that they apply to
	 * adminGroups.
	 */
	public static List<SFieldGroup> getFieldGroups(DataContext context, Set<Integer> adminGroups) {
		SQLRepository repository = context.getRepository();

		List<SFieldGroup> fieldGroups = repository.getFieldGroups();

		if (adminGroups != null) {
			List<SFieldGroup> visibleFieldGroups = new ArrayList<SFieldGroup>();

			for (SFieldGroup fieldGroup : fieldGroups) {
				if (fieldGroup.getVisibilityRules().appliesToGroups(adminGroups)) {
					visibleFieldGroups.add(fieldGroup);
				}
			}

			return visibleFieldGroups;
		}

		return fieldGroups;
	}

	/**
	 * Pass-through that may return null; saveFieldDefinition relies on that null to reject an
	 * unknown fieldGroupID.
	 */
	public static SFieldGroup getFieldGroup(DataContext context, int fieldGroupID) {
		SQLRepository repository = context.getRepository();

		return repository.getFieldGroup(fieldGroupID);
	}

	/**
	 * Checks defaultFieldGroupIDs first. On a miss it picks a name and description for the class
	 * and delegates to the private overload, which finds or creates the group; the name and
	 * description only matter when the group has to be created.
	 */
	public static int getDefaultFieldGroupID(DataContext context, int memberOfClassID) {
		Integer defaultFieldGroupID = defaultFieldGroupIDs.get(memberOfClassID);

		if (defaultFieldGroupID == null) {
			switch (memberOfClassID) {
				case 1: // Catalog
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, "Catalog Fields", "User-defined catalog fields");
					break;

				case 2: // Clip
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, "Clip Fields", "User-defined clip fields");
					break;

				case 3: // Marker
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, "Marker Fields", "User-defined marker fields");
					break;

				case 4: // Source Media
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, "Media Metadata", "Source Media metadata fields");
					break;

				case 5: // Import Source
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, "Import Source Metadata",
					        "Import Source metadata fields");
					break;

				case 6: // UserAccount
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, "User Account Fields", "User-defined user account fields");
					break;

				case 7: // ClipList
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, "Clip List Fields", "User-defined clip list fields");
					break;

				// Classes other than 1 to 7 take their names from the object class. For example, a
				// class named "Asset" gives "Asset Fields" and "User-defined asset fields"; an
				// unknown class ID throws.
				default:
					SObjectClass objectClass = ObjectClassData.getObjectClass(context, memberOfClassID);
					if (objectClass == null) {
						throw new RuntimeException("ClassID " + memberOfClassID + " not found");
					}
					defaultFieldGroupID = getDefaultFieldGroupID(context, memberOfClassID, objectClass.name + " Fields",
					        "User-defined " + objectClass.name.toLowerCase() + " fields");
			}
		}

		return defaultFieldGroupID;
	}

	/**
	 * The default group is matched by class, origin type 1 and origin info "Misc", not by name, so
	 * a renamed default group is still found and reused.
	 */
	private static int getDefaultFieldGroupID(DataContext context, int memberOfClassID, String name, String description) {
		return getOrCreateFieldGroup(context, name, description, memberOfClassID, 1, "Misc").ID;
	}

	/**
	 * Matching uses only objectClassID, originType and originInfo; name and description are
	 * applied only when no match exists. A new group gets a fresh ID from getNextID and an empty
	 * identifier prefix, and it is inserted before the audit entry is written.
	 */
	public static SFieldGroup getOrCreateFieldGroup(DataContext context, String name, String description, int objectClassID, int originType,
	        String originInfo) {
		SQLRepository repository = context.getRepository();

		SFieldGroup fieldGroup = repository.findFieldGroup(objectClassID, originType, originInfo);

		if (fieldGroup == null) {
			fieldGroup = new SFieldGroup(repository.getNextID());
			fieldGroup.name = name;
			fieldGroup.description = description;
			fieldGroup.objectClassID = objectClassID;
			fieldGroup.identifierPrefix = "";
			fieldGroup.originType = originType;
			fieldGroup.originInfo = originInfo;
			repository.insertFieldGroup(fieldGroup);

			JSONObject data = new JSONObject();
			data.put("originType", fieldGroup.originType);
			data.put("originInfo", fieldGroup.originInfo);

			// Logged only on creation; the audit entry is written after the insert, so it carries
			// the newly assigned ID, and the origin values are stored as JSON data.
			AuditLog.log(context, 13, "Group Added", fieldGroup.name, -1, 12, fieldGroup.ID, data);
		}

		return fieldGroup;
	}

	/**
	 * An ID of -1 marks a new group, which gets an ID from getNextID and is inserted. Any other ID
	 * updates the group in place. Either way the assigned ID is returned.
	 */
	public static int saveFieldGroup(DataContext context, SFieldGroup fieldGroup) {
		SQLRepository repository = context.getRepository();

		// The audit payload is built before the branch, so both the insert path and the update
		// path record the group's origin.
		JSONObject data = new JSONObject();
		data.put("originType", fieldGroup.originType);
		data.put("originInfo", fieldGroup.originInfo);

		if (fieldGroup.ID == -1) {
			fieldGroup.ID = repository.getNextID();
			repository.insertFieldGroup(fieldGroup);

			AuditLog.log(context, 13, "Group Added", fieldGroup.name, -1, 12, fieldGroup.ID, data);

		} else {
			repository.updateFieldGroup(fieldGroup);

			AuditLog.log(context, 13, "Group Updated", fieldGroup.name, -1, 12, fieldGroup.ID, data);
		}

		return fieldGroup.ID;
	}

	public static int deleteFieldGroup(DataContext context, Integer fieldGroupId) {
		SQLRepository repository = context.getRepository();

		// The repository's result is returned and also passed to the audit entry as its result
		// value.
		int res = repository.deleteFieldGroup(fieldGroupId);

		AuditLog.log(context, 13, "Group Deleted", null, res, 12, fieldGroupId.intValue(), null);
		return res;
	}

	/**
	 * Uncached: every call reads all definitions from the repository, unlike the lookup maps
	 * below.
	 */
	public static List<SFieldDefinition> getFieldDefinitions(DataContext context) {
		SQLRepository repository = context.getRepository();

		return repository.getAllFieldDefinitions();
	}

	public static List<SFieldDefinition> queryFieldDefinitions(DataContext context, Integer fieldGroupID, String filter, int[] memberOfClassIDs, boolean includeFieldGroup,
	        boolean includePicklists, boolean includePicklistValues) {
		SQLRepository repository = context.getRepository();

		return repository.queryFieldDefinitions(fieldGroupID, filter, memberOfClassIDs, includeFieldGroup, includePicklists, includePicklistValues);
	}

	/**
	 * Builds the ID-to-definition map lazily from all definitions and stores it in fieldDefsByID.
	 * Callers get the cached map instance itself, so they share it. If two definitions have the
	 * same ID, the later one in the list wins.
	 */
	public static synchronized Map<Integer, SFieldDefinition> getFieldDefinitionLookupByID(DataContext context) {
		Map<Integer, SFieldDefinition> fieldDefLookup = fieldDefsByID.getValue();

		if (fieldDefLookup == null) {
			SQLRepository repository = context.getRepository();

			List<SFieldDefinition> sFieldDefs = repository.getAllFieldDefinitions();

			fieldDefLookup = new HashMap<Integer, SFieldDefinition>();
			for (SFieldDefinition sFieldDef : sFieldDefs) {
				fieldDefLookup.put(sFieldDef.ID, sFieldDef);
			}

			fieldDefsByID.setValue(fieldDefLookup);
		}

		return fieldDefLookup;
	}

	/**
	 * Returns null for an ID that is not in the cached lookup.
	 */
	public static SFieldDefinition getFieldDefinition(DataContext context, int fieldDefinitionID) {
		Map<Integer, SFieldDefinition> fieldDefLookup = getFieldDefinitionLookupByID(context);

		return fieldDefLookup.get(fieldDefinitionID);
	}

	/**
	 * Builds a two-level map (class ID, then identifier) from all definitions and caches it in
	 * fieldDefsByClass. Identifier matching is exact HashMap equality, so it is case-sensitive.
	 * Returns null if the class has no fields or the identifier is absent.
	 */
	public static synchronized SFieldDefinition getFieldDefinition(DataContext context, int objectClassID, String identifier) {
		Map<Integer, Map<String, SFieldDefinition>> fieldDefLookup = fieldDefsByClass.getValue();

		if (fieldDefLookup == null) {
			fieldDefLookup = new HashMap<Integer, Map<String, SFieldDefinition>>();

			SQLRepository repository = context.getRepository();

			List<SFieldDefinition> fieldDefs = repository.getAllFieldDefinitions();

			for (SFieldDefinition fielDef : fieldDefs) {
				Map<String, SFieldDefinition> classFields = fieldDefLookup.get(fielDef.memberOfClassID);
				if (classFields == null) {
					classFields = new HashMap<String, SFieldDefinition>();
					fieldDefLookup.put(fielDef.memberOfClassID, classFields);
				}
				classFields.put(fielDef.identifier, fielDef);
			}

			fieldDefsByClass.setValue(fieldDefLookup);
		}

		Map<String, SFieldDefinition> classFields = fieldDefLookup.get(objectClassID);
		return classFields != null ? classFields.get(identifier) : null;
	}

	/**
	 * Synchronized so that identifier suffixing, ID assignment and user field index checks from
	 * concurrent saves through this method do not interleave. The definition passed in is modified
	 * in place (ID, identifier, group, index, pos, isSearchable), and its final ID is returned.
	 */
	public synchronized static int saveFieldDefinition(DataContext context, SFieldDefinition sFieldDefinition) {
		SQLRepository repository = context.getRepository();

		String identifier = sFieldDefinition.identifier;
		// Looked up with the identifier as requested, before any suffix is added; both branches
		// below start from this result.
		SFieldDefinition existingFieldDef = repository.getFieldDefinition(sFieldDefinition.memberOfClassID, sFieldDefinition.identifier);

		// Classes 4 (source media) and 5 (import source)
		if ((sFieldDefinition.memberOfClassID == 4 || sFieldDefinition.memberOfClassID == 5)
		        && existingFieldDef != null && existingFieldDef.ID != sFieldDefinition.ID) {

			// We are editing a source media field to be the same identifier as an existing media field - use the existing field definition!
			sFieldDefinition.ID = existingFieldDef.ID;

		} else {

			// A fieldGroupID of zero or less means the class's default group; a positive ID must
			// refer to an existing group.
			if (sFieldDefinition.fieldGroupID <= 0) {
				sFieldDefinition.fieldGroupID = getDefaultFieldGroupID(context, sFieldDefinition.memberOfClassID);

			} else {
				// check it is valid
				if (getFieldGroup(context, sFieldDefinition.fieldGroupID) == null) {
					throw new RuntimeException("Invalid fieldGroupID (" + sFieldDefinition.fieldGroupID + ")");
				}
			}

			// Only clip fields (class 2) may carry a userFieldIndex; any other class that has one
			// is rejected before anything is written.
			if (sFieldDefinition.memberOfClassID != 2 && sFieldDefinition.userFieldIndex != null) {
				throw new RuntimeException("Illegal userFieldIndex on field of class " + sFieldDefinition.memberOfClassID);
			}

			// Suffix counter for making identifiers unique; each attempt adds the suffix to the
			// original identifier, not to the previous attempt.
			int n = 1;

			// A negative ID marks a new definition; this flag also picks the notification type at
			// the end.
			boolean isNew = sFieldDefinition.ID < 0;

			if (isNew) {
				// This is a new field

				sFieldDefinition.ID = repository.getNextID();
				// A new field's sort position starts equal to its new ID.
				sFieldDefinition.pos = sFieldDefinition.ID;

				// Make sure field is unique...

				while (existingFieldDef != null) {
					// If "notes" is taken, the loop tries "notes.1", then "notes.2", and so on,
					// until the repository finds no definition with that identifier in the class.
					sFieldDefinition.identifier = identifier + "." + n++;
					existingFieldDef = repository.getFieldDefinition(sFieldDefinition.memberOfClassID, sFieldDefinition.identifier);
				}

				// New clip fields always end up with a user field index: the next free one from
				// the repository when none is given, otherwise the given index, which must not
				// already belong to any definition.
				if (sFieldDefinition.memberOfClassID == 2) {
					if (sFieldDefinition.userFieldIndex == null) {
						// Assign the next available userFieldIndex;
						sFieldDefinition.userFieldIndex = repository.getNextUserFieldIndex();

					} else if (repository.getFieldDefinitionByUserFieldIndex(sFieldDefinition.userFieldIndex) != null) {
						throw new RuntimeException("Invalid userFieldIndex (" + sFieldDefinition.userFieldIndex + ") - in use");
					}
				}

				// For clients without feature 16, isSearchable is forced: true for every class
				// except 4 and 5, whatever the client sent.
				if (!context.clientSupportsFeature(16)) {
					sFieldDefinition.isSearchable = sFieldDefinition.memberOfClassID != 4
					        && sFieldDefinition.memberOfClassID != 5;
				}

				repository.insertFieldDefinition(sFieldDefinition);

				JSONObject data = new JSONObject();
				data.put("origin", sFieldDefinition.origin);

				AuditLog.log(context, 13, "Field Added", sFieldDefinition.identifier, -1, 11,
				        sFieldDefinition.ID, data);

			} else {
				// This is an update to an existing field

				// Make sure the identifier is unique
				while (existingFieldDef != null && existingFieldDef.ID != sFieldDefinition.ID) {
					sFieldDefinition.identifier = identifier + "." + n++;
					existingFieldDef = repository.getFieldDefinition(sFieldDefinition.memberOfClassID, sFieldDefinition.identifier);
				}

				// Clip fields on update: a given index must not belong to another definition. A
				// missing index is copied from the stored record, so the field keeps its index,
				// and the save fails if there is nothing to copy.
				if (sFieldDefinition.memberOfClassID == 2) {
					if (sFieldDefinition.userFieldIndex != null) {
						existingFieldDef = repository.getFieldDefinitionByUserFieldIndex(sFieldDefinition.userFieldIndex);

						if (existingFieldDef != null && existingFieldDef.ID != sFieldDefinition.ID) {
							throw new RuntimeException("Invalid userFieldIndex (" + sFieldDefinition.userFieldIndex + ") - in use");
						}
					} else {
						// Allow updates where the user field index is missing so as not to lose user field identity.

						Log.debug("WARNING! - field definition'" + sFieldDefinition.identifier + "' - missing user field index!");

						existingFieldDef = repository.getFieldDefinition(sFieldDefinition.ID);
						if (existingFieldDef == null || existingFieldDef.userFieldIndex == null) {
							throw new RuntimeException("Failed to save field definition '" + sFieldDefinition.identifier + "' - missing user field index");
						}
						sFieldDefinition.userFieldIndex = existingFieldDef.userFieldIndex;
					}
				}

				// For clients without feature 16, the stored isSearchable replaces the client's
				// value. The stored definition is read again by ID for every such update.
				if (!context.clientSupportsFeature(16)) {
					// For these clients, the stored definition must exist; a missing record aborts
					// the save before any update is written.
					existingFieldDef = repository.getFieldDefinition(sFieldDefinition.ID);
					if (existingFieldDef == null) {
						throw new RuntimeException("Field Definition id='" + sFieldDefinition.ID + "' - not found.");
					}
					sFieldDefinition.isSearchable = existingFieldDef.isSearchable;
				}

				// A pos of 0 is treated as unset and is reset to the ID, matching what new fields
				// get.
				if (sFieldDefinition.pos == 0) {
					sFieldDefinition.pos = sFieldDefinition.ID;
				}

				repository.updateFieldDefinition(sFieldDefinition);

				JSONObject data = new JSONObject();
				data.put("origin", sFieldDefinition.origin);

				AuditLog.log(context, 13, "Field Updated", sFieldDefinition.identifier, -1, 11,
				        sFieldDefinition.ID, data);

				// Picklist field types
				if (sFieldDefinition.fieldType == 10
				        || sFieldDefinition.fieldType == 11) {
					// For field types 10 and 11, the stored picklist keyed by this definition's ID
					// is deleted after every update.
					repository.deletePicklist(sFieldDefinition.ID);
				}
			}

			// Only the insert and update paths reach here. The class 4/5 reuse branch above writes
			// nothing, sends no notification and does not invalidate caches; it only returns the
			// existing ID.
			JSONObject jsonNotification = new JSONObject();
			jsonNotification.put("type", isNew ? "fieldDef.insert" : "fieldDef.update");
			jsonNotification.put("fieldDefID", sFieldDefinition.ID);
			jsonNotification.put("memberOfClassID", sFieldDefinition.memberOfClassID);
			jsonNotification.put("identifier", sFieldDefinition.identifier);
			NotificationService.sendNotification(context, jsonNotification);

			CacheManager.invalidate(context, 3);
		}

		return sFieldDefinition.ID;
	}

	/**
	 * Both definitions must belong to the same class. The repository merge runs on that class's
	 * field table; a negative result on clipField triggers per-clip conflict handling and one
	 * retry. For other tables, a negative result is returned as it is. The merged definition is
	 * audited as "Field Deleted" with both IDs in the data.
	 */
	public static int mergeFields(DataContext context, SFieldDefinition sKeepFieldDefinition, SFieldDefinition sMergeFieldDefinition) {
		SQLRepository repository = context.getRepository();

		if (sKeepFieldDefinition.memberOfClassID != sMergeFieldDefinition.memberOfClassID) {
			throw new RuntimeException("Can't merge fields defined on different object classes");
		}

		String fieldTable = getFieldTable(sKeepFieldDefinition.memberOfClassID);
		String parentIDColumn = getFieldTableParentIDColumn(sKeepFieldDefinition.memberOfClassID);

		// Fetched before the merge and passed to replaceClipFields when conflicting clips are
		// rewritten.
		Map<Integer, SFieldDefinition> fieldDefLookup = getFieldDefinitionLookupByID(context);
		int result = repository.mergeFieldDefinitions(fieldTable, parentIDColumn, sKeepFieldDefinition.ID, sMergeFieldDefinition.ID);

		if (result < 0 && fieldTable.equals("clipField")) {

			// Handle merge conflicts...

			int[] mergeConflicts = repository.getMergeConflicts(fieldTable, parentIDColumn, sKeepFieldDefinition.ID, sMergeFieldDefinition.ID);

			Log.info("Found " + mergeConflicts.length + " merge conflicts.");

			// Each conflict is a clip ID holding values for both definitions. A clip is changed
			// only if both fields are found; if a definition appears more than once, the last
			// matching field wins.
			for (int clipID : mergeConflicts) {
				SField[] clipFields = repository.getClipFields(clipID);
				SField keepField = null;
				SField mergeField = null;

				for (SField field : clipFields) {
					if (field.fieldDefID == sKeepFieldDefinition.ID) {
						keepField = field;
					}
					if (field.fieldDefID == sMergeFieldDefinition.ID) {
						mergeField = field;
					}
				}

				if (keepField != null && mergeField != null) {

					Log.info("clip:" + clipID + ",keep:'" + keepField.value + "',merge:'" + mergeField.value + "'");

					// Note, we don't currently mess with multivalue fields, they are out of scope for this.

					if (keepField.value.equalsIgnoreCase(mergeField.value)) {
						Log.info("Merged identical values");

						// Identical values - we can drop any trailing ones...
						mergeField.value = null;
						repository.replaceClipFields(clipID, clipFields, fieldDefLookup, true);

					} else if (Boolean.getBoolean("catdv.enable_non-equal_value_merging")) {

						Log.info("Merged non-identical values");

						// Non-identical date values are combined in chronological order, then the merged field is dropped
						if (keepField.value.trim().length() >= 19 && keepField.value.trim().substring(0, 19).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}(T| )[0-9]{2}:[0-9]{2}:[0-9]{2}")
						        && mergeField.value.trim().length() >= 19
						        && mergeField.value.trim().substring(0, 19).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}(T| )[0-9]{2}:[0-9]{2}:[0-9]{2}")) {
							// They match ISO 8601 format for a date, so may be ok!
							try {
								Date keepFieldDate = DateUtils.parseISODateTime(keepField.value.trim());
								Date mergeFieldDate = DateUtils.parseISODateTime(mergeField.value.trim());
								Log.info("keepFieldDate:" + DateUtils.formatDateTime(keepFieldDate));
								Log.info("mergeFieldDate:" + DateUtils.formatDateTime(mergeFieldDate));

								// The later date goes last: if the merge date is later, the result
								// is keep + newline + merge; otherwise, including equal dates,
								// merge + newline + keep.
								if (mergeFieldDate.after(keepFieldDate)) {
									Log.info("append values");
									keepField.value = append(keepField.value, mergeField.value);
								} else {
									Log.info("prepend values");
									keepField.value = append(mergeField.value, keepField.value);
								}

							} catch (ParseException ex) {
								Log.info("Merged non-identical values");
							}
						}

						// Reached on every path inside this branch, including parse failures and
						// non-date values, so the merge field's value is always removed from the
						// clip.
						mergeField.value = null;
						repository.replaceClipFields(clipID, clipFields, fieldDefLookup, true);
					}
				}
			}

			// Try again ...
			result = repository.mergeFieldDefinitions(fieldTable, parentIDColumn, sKeepFieldDefinition.ID, sMergeFieldDefinition.ID);
		}

		JSONObject data = new JSONObject();
		data.put("MergeFieldDefinitionID", sMergeFieldDefinition.ID);
		data.put("KeepFieldDefinitionID", sKeepFieldDefinition.ID);

		AuditLog.log(context, 13, "Field Deleted", sMergeFieldDefinition.identifier, result, 11,
		        sMergeFieldDefinition.ID, data);

		return result;
	}

	public static int demergeFields(CatDVRestRequestContext context, SFieldDefinition sFieldDefinition, SFieldDefinition sDeMergeFieldDefinition,
	        int[] groupIDs) {
		SQLRepository repository = context.getRepository();

		// Rejected unless both definitions are clip fields (class 2); groupIDs are passed to the
		// repository unchanged.
		if (sFieldDefinition.memberOfClassID != 2 || sDeMergeFieldDefinition.memberOfClassID != 2) {
			throw new RuntimeException("De-merging is only currently supported for Clip fields");
		}

		return repository.demergeFieldDefinitions(sFieldDefinition.ID, sDeMergeFieldDefinition.ID, groupIDs);
	}

	public static int deleteFieldDefinition(DataContext context, int fieldDefinitionID, boolean forceDeleteIfInUse) {
		SFieldDefinition sFieldDefinition = getFieldDefinition(context, fieldDefinitionID);
		// An unknown ID returns 0 with no repository call, audit entry or cache invalidation.
		return sFieldDefinition != null ? deleteFieldDefinition(context, sFieldDefinition, forceDeleteIfInUse) : 0;
	}

	/**
	 * forceDeleteIfInUse goes straight to the repository. The audit entry and cache invalidation
	 * happen whatever result the repository returns.
	 */
	public static int deleteFieldDefinition(DataContext context, SFieldDefinition sFieldDefinition, boolean forceDeleteIfInUse) {
		SQLRepository repository = context.getRepository();

		String fieldTable = getFieldTable(sFieldDefinition.memberOfClassID);
		int result = repository.deleteFieldDefinition(fieldTable, sFieldDefinition.ID, forceDeleteIfInUse);

		JSONObject data = new JSONObject();
		data.put("origin", sFieldDefinition.origin);

		AuditLog.log(context, 13, "Field Deleted", sFieldDefinition.identifier, result, 11,
		        sFieldDefinition.ID, data);

		CacheManager.invalidate(context, 3);

		return result;
	}

	/**
	 * Returns -1 when neither step runs. When both views and the field table are updated, only the
	 * field table's count is returned. groupID limits the field table update only for clip fields
	 * (class 2); other classes pass -1.
	 */
	public static int replaceFieldDefinition(DataContext context, int oldFieldDefID, int newFieldDefID, int memberOfClassID, int groupID,
	        boolean updateViews) {
		SQLRepository repository = context.getRepository();

		int count = -1;

		if (updateViews) {
			count = repository.replaceFieldDefinition("viewField", oldFieldDefID, newFieldDefID, -1);
			System.out.println("Updated " + count + " viewField entries");
		}

		if (memberOfClassID > 0) {
			String fieldTable = memberOfClassID < 0 ? null : getFieldTable(memberOfClassID);

			count = repository.replaceFieldDefinition(fieldTable, oldFieldDefID, newFieldDefID, memberOfClassID == 2 ? groupID : -1);
			System.out.println("Updated " + count + " " + fieldTable + " entries");
		}

		return count;
	}

	/**
	 * The table and parent column come from the class; the group filter applies only to clip
	 * fields, and -1 is passed for other classes.
	 */
	public static int[] getFieldUsages(DataContext context, int fieldDefinitionID, int memberOfClassID, int groupID) {
		SQLRepository repository = context.getRepository();
		String fieldTable = getFieldTable(memberOfClassID);
		String columnName = getFieldTableParentIDColumn(memberOfClassID);
		return repository.getFieldUsages(fieldTable, columnName, fieldDefinitionID, memberOfClassID == 2 ? groupID : -1);
	}

	/**
	 * userFieldIndex is zero-based while the generated identifier and name are one-based: index 0
	 * gives "user1" and "User 1". The picklist flag picks fieldType 1 over 0. saveFieldDefinition
	 * fills in the ID on this same object, and it may add a suffix to the identifier if "user1" is
	 * already taken.
	 */
	public static SFieldDefinition getOrCreateFieldDefinitionForUserFieldIndex(DataContext context, int userFieldIndex, boolean picklist) {
		SFieldDefinition fieldDefinition = FieldData.getFieldDefinitionForUserFieldIndex(context, userFieldIndex);

		if (fieldDefinition == null) {
			fieldDefinition = new SFieldDefinition(-1);
			fieldDefinition.fieldType = picklist ? 1 : 0;
			fieldDefinition.fieldGroupID = FieldData.getDefaultFieldGroupID(context, 2);
			fieldDefinition.valueClassID = null;
			fieldDefinition.memberOfClassID = 2;
			fieldDefinition.identifier = "user" + (userFieldIndex + 1);
			fieldDefinition.name = "User " + (userFieldIndex + 1);
			fieldDefinition.isList = false;
			fieldDefinition.isMultivalue = false;
			fieldDefinition.isEditable = true;
			fieldDefinition.isSearchable = true;
			fieldDefinition.isMandatory = false;
			fieldDefinition.origin = "User field for index";
			fieldDefinition.userFieldIndex = userFieldIndex;
			FieldData.saveFieldDefinition(context, fieldDefinition);
		}

		return fieldDefinition;
	}

	public static SFieldDefinition getFieldDefinitionForUserFieldIndex(DataContext context, int userFieldIndex) {
		return getFieldDefsByUserFieldIndex(context).get(userFieldIndex);
	}

	public static SFieldDefinition getLegacyFieldDefinition(DataContext context, String attributeID, String reason) {
		if (attributeID == null) {
			return null;
		}

		try {
			if (attributeID.startsWith("@")) {

				String identifier = attributeID.substring(1);

				SFieldDefinition fieldDef = FieldData.getFieldDefinition(context, 4, identifier);
				if (fieldDef == null) {

					fieldDef = FieldData.getFieldDefinition(context, 5, identifier);

					if (fieldDef == null) {
						fieldDef = FieldData.createUnknownField(context, 4, identifier, reason);
						return fieldDef;
					}
				}

				return fieldDef;

			} else if (attributeID.indexOf("[") > 0 && attributeID.endsWith("]")) {

				String memberOf = attributeID.substring(0, attributeID.indexOf("["));
				Integer memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(context, memberOf);
				if (memberOfClassID == null) {
					System.out.println("Failed to get feld '" + attributeID + "' (" + reason + "): bad memberOfClass");
					return null;
				}

				String identifier = attributeID.substring(memberOf.length() + 1, attributeID.length() - 1);

				SFieldDefinition fieldDef = getFieldDefinition(context, memberOfClassID.intValue(), identifier);
				if (fieldDef == null) {
					System.out.println("Failed to get feld '" + attributeID + "' (" + reason + "): not found");
					return null;
				}

				return fieldDef;

			} else if (ClipAttribute.isUserField(attributeID)) {

				// If the text after the first character is "3", the zero-based index is 2; a
				// non-numeric suffix throws NumberFormatException, which the catch below prints
				// and rethrows.
				int u = Integer.parseInt(attributeID.substring(1)) - 1;
				return getOrCreateFieldDefinitionForUserFieldIndex(context, u, false);

			} else {

				return null;
			}

		} catch (RuntimeException ex) {
			System.out.println("Failed to get feld '" + attributeID + "' (" + reason + "): " + ex);
			throw ex;
		}
	}

	/**
	 * Maps userFieldIndex to its definition, built from the repository's user field definitions
	 * and cached in fieldDefsByUserFieldIndex; if two definitions share an index, the later one
	 * wins.
	 */
	public synchronized static Map<Integer, SFieldDefinition> getFieldDefsByUserFieldIndex(DataContext context) {
		Map<Integer, SFieldDefinition> fieldDefLookup = fieldDefsByUserFieldIndex.getValue();

		if (fieldDefLookup == null) {
			SQLRepository repository = context.getRepository();

			fieldDefLookup = new HashMap<Integer, SFieldDefinition>();

			List<SFieldDefinition> userFieldDefinitions = repository.getAllUserFieldDefinitions();
			for (SFieldDefinition userFieldDefinition : userFieldDefinitions) {
				fieldDefLookup.put(userFieldDefinition.userFieldIndex, userFieldDefinition);
			}

			fieldDefsByUserFieldIndex.setValue(fieldDefLookup);
		}
		return fieldDefLookup;
	}

	/**
	 * Uncached. Each definition is placed in a SparseArray at the position given by its
	 * userFieldIndex, optionally keeping only those whose field group is visible to the current
	 * context.
	 */
	public static SFieldDefinition[] getUserFieldDefinitions(DataContext context, boolean onlyIncludeVisible) {
		SQLRepository repository = context.getRepository();

		List<SFieldDefinition> userFieldDefinitions = repository.getAllUserFieldDefinitions();

		SparseArray<SFieldDefinition> visibleFieldDefinitions = new SparseArray<SFieldDefinition>();
		for (SFieldDefinition userFieldDefinition : userFieldDefinitions) {
			if (!onlyIncludeVisible || isFieldGroupVisible(context, userFieldDefinition.fieldGroup)) {
				visibleFieldDefinitions.set(userFieldDefinition.userFieldIndex, userFieldDefinition);
			}
		}

		return visibleFieldDefinitions.toArray(new SFieldDefinition[visibleFieldDefinitions.size()]);
	}

	/**
	 * Each report row must have a groupID. For each row, the distinct values for attribute 501 in
	 * that group are fetched, and a "values" array is added to the row in place.
	 */
	public static List<Map<String, Object>> usageReport(DataContext context, int fieldDefinitionID) {
		SQLRepository repository = context.getRepository();

		DataSet usageReport = repository.fieldUsageReport(fieldDefinitionID);
		for (Map<String, Object> reportRow : usageReport.rows) {
			int groupID = Integer.parseInt(reportRow.get("groupID").toString());

			List<String> allValues = repository.getDistinctValues(501, fieldDefinitionID, -1, groupID,
			        getFieldDefinitionLookupByID(context));
			List<String> top10Values = new ArrayList<String>();
			// The limit counts entries, not kept values, so if 2 of the first 10 entries are null,
			// only 8 values are reported.
			for (int i = 0; i < allValues.size() && i < 10; i++) {
				String value = allValues.get(i);
				if (value != null) {
					top10Values.add(value);
				}
			}

			reportRow.put("values", top10Values.toArray(new String[top10Values.size()]));
		}

		return usageReport.rows;
	}

	/**
	 * A null group or null visibility rules means the field is visible everywhere. Otherwise the
	 * group IDs to match are the current group if one is set, else all groups of the current user.
	 * The system user with no current group matches with an empty set; the user's role ID is
	 * always passed along.
	 */
	public static boolean isFieldGroupVisible(DataContext context, SFieldGroup sFieldGroup) {
		if (sFieldGroup == null || sFieldGroup.getVisibilityRules() == null) {
			// No field group => field is globally visible
			return true;
		}

		Set<Integer> matchGroupIDs = new HashSet<Integer>();

		if (context.getCurrentGroupID() != null) {
			matchGroupIDs.add(context.getCurrentGroupID());

		} else if (context.getCurrentUserID() != SUser.SYSTEM_USER.ID) {
			SGroup[] visibleGroups = PermissionsData.getGroupsForUser(context, context.getCurrentUserID());

			for (SGroup group : visibleGroups) {
				matchGroupIDs.add(group.ID);
			}
		}

		Integer matchRoleID = context.getCurrentUsersRoleID();

		return sFieldGroup.getVisibilityRules().matches(matchGroupIDs, null, matchRoleID, true);
	}

	/**
	 * The map is fieldDefID to new userFieldIndex. New indexes must be unique, and any target
	 * index held by a definition not being renumbered causes a rejection. Swapping two fields is
	 * allowed: A from 1 to 2 and B from 2 to 1 are both keys, so neither index counts as in use.
	 * Returns the number of distinct new indexes.
	 */
	public static int renumberUserFields(CatDVRestRequestContext context, Map<Integer, Integer> userFieldIndexChanges) {
		SQLRepository repository = context.getRepository();

		Set<Integer> usedIndexes = new HashSet<Integer>();

		for (int userFieldIndex : userFieldIndexChanges.values()) {
			if (usedIndexes.contains(userFieldIndex)) {
				throw new RuntimeException("User Field indexes are not unique");
			}
			usedIndexes.add(userFieldIndex);
		}

		// The check uses the cached index lookup; this runs before the repository update, so a
		// rejection leaves the stored indexes unchanged.
		Map<Integer, SFieldDefinition> userFieldLookup = getFieldDefsByUserFieldIndex(context);

		for (Map.Entry<Integer, SFieldDefinition> entry : userFieldLookup.entrySet()) {
			int userFieldIndex = entry.getKey();
			SFieldDefinition fieldDef = entry.getValue();

			if (usedIndexes.contains(userFieldIndex) && !userFieldIndexChanges.containsKey(fieldDef.ID)) {
				throw new RuntimeException("User Field Indexes are in use");
			}
		}

		repository.updateUserFieldIndex(userFieldIndexChanges);

		for (Map.Entry<Integer, Integer> entry : userFieldIndexChanges.entrySet()) {
			int fieldDefID = entry.getKey();
			int userFieldIndex = entry.getValue();
			AuditLog.log(context, 13, "Field Updated", "Renumber user field index to " + userFieldIndex, -1,
			        11, fieldDefID);
		}

		CacheManager.invalidate(context, 3);

		// Touches the field set settings after the index change, once caches have been
		// invalidated.
		SettingsData.touchFieldSetSettings(context);

		return usedIndexes.size();
	}

	/**
	 * The ByRef wrapper lets a missing picklist (null) be cached as well, so repeated lookups for
	 * a field without a picklist do not go back to the repository.
	 */
	public static synchronized SPicklist getPicklist(DataContext context, int fieldDefinitionID) {
		ByRef<SPicklist> refPicklist = picklistByID.get(fieldDefinitionID);

		if (refPicklist == null) {
			SQLRepository repository = context.getRepository();

			refPicklist = new ByRef<SPicklist>(repository.getPickList(fieldDefinitionID));

			picklistByID.put(fieldDefinitionID, refPicklist);
		}

		return refPicklist.value;
	}

	/**
	 * Same caching as the ID-based lookup, keyed by attribute ID in a separate cache.
	 */
	public static synchronized SPicklist getPicklist(DataContext context, String attributeID) {
		ByRef<SPicklist> refPicklist = picklistByAttr.get(attributeID);

		if (refPicklist == null) {
			SQLRepository repository = context.getRepository();

			refPicklist = new ByRef<SPicklist>(repository.getPickList(attributeID));

			picklistByAttr.put(attributeID, refPicklist);
		}

		return refPicklist.value;
	}

	public static List<SPicklist> getPicklists(DataContext context, boolean includeValues) {
		SQLRepository repository = context.getRepository();
		return repository.getPicklists(false, includeValues);
	}

	public static List<SPicklist> getBuiltInPicklists(DataContext context) {
		SQLRepository repository = context.getRepository();
		return repository.getPicklists(true, true);
	}

	/**
	 * Not synchronized. Values from all non-built-in picklists are de-duplicated ignoring case,
	 * keeping the first spelling in picklist order; for example "Red", "red", "Blue" gives "Red",
	 * "Blue".
	 */
	public static List<String> getAllPicklistValues(DataContext context) {
		if (allPicklistValues.getValue() == null) {
			SQLRepository repository = context.getRepository();

			List<SPicklist> picklists = repository.getPicklists(false, true);
			Set<String> uniquePicklistValues = new HashSet<>();
			List<String> picklistValues = new ArrayList<>();

			for (SPicklist picklist : picklists) {
				if (picklist.values != null) {
					for (String value : picklist.values) {
						String lowerCaseValue = value.toLowerCase();

						if (!uniquePicklistValues.contains(lowerCaseValue)) {
							picklistValues.add(value);
							uniquePicklistValues.add(lowerCaseValue);
						}
					}
				}
			}

			allPicklistValues.setValue(picklistValues);
		}

		return allPicklistValues.getValue();
	}

	public static String[] getDistinctValues(DataContext context, int attrID, int fieldDefinitionID) {
		SQLRepository repository = context.getRepository();
		List<String> values;

		// Attributes 506, 507 and 510 use the repository's field-value query; all others use the
		// generic distinct-value query with no further filters, passing -1 for both.
		switch (attrID) {
			case 506:
			case 507:
			case 510:
				values = repository.getDistinctFieldValues(attrID, fieldDefinitionID);
				break;

			default:
				values = repository.getDistinctValues(attrID, fieldDefinitionID, -1, -1, getFieldDefinitionLookupByID(context));
		}

		return values.toArray(new String[values.size()]);
	}

	/**
	 * A picklist tied to a field definition must refer to an existing definition; picklists with
	 * only an attribute ID skip this check. After saving, a notification is sent and caches are
	 * invalidated.
	 */
	public static int savePicklist(DataContext context, SPicklist picklist) {
		SQLRepository repository = context.getRepository();

		if (picklist.fieldDefID != null) {
			SFieldDefinition sFieldDefinition = getFieldDefinition(context, picklist.fieldDefID.intValue());

			if (sFieldDefinition == null) {
				throw new RuntimeException("Picklist refers to missing field definition (" + picklist.fieldDefID + ")");
			}
		}

		int picklistID = repository.savePicklist(picklist);

		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "picklist.save");
		jsonNotification.put("fieldDefID", picklist.fieldDefID);
		jsonNotification.put("attributeID", picklist.attributeID);
		NotificationService.sendNotification(context, jsonNotification);

		CacheManager.invalidate(context, 3);

		return picklistID;
	}

	/**
	 * Only non-empty values whose picklist is extensible and saves values are considered. The
	 * picklist object comes from the cache and is changed in place before it is saved.
	 */
	public static void updateExtensiblePicklistValues(DataContext context, SField[] fields) {
		// For each picklist field write back any new values to the extensible picklist values

		for (SField field : fields) {
			if (field.value != null && field.value.length() > 0) {
				SPicklist picklist = getPicklist(context, field.fieldDefID);

				if (picklist != null && picklist.isExtensible && picklist.savesValues) {
					// Save any new values ...
					Set<String> existingValues = new HashSet<>();
					List<String> picklistValues = new ArrayList<>();

					// Stored values are trimmed, and blanks and exact duplicates are dropped; this
					// cleanup alone counts as a change when it shortens the list, for example "A",
					// " A", "B" becoming "A", "B".
					if (picklist.values != null) {
						for (String picklistValue : picklist.values) {
							picklistValue = picklistValue.trim();
							if (picklistValue.length() > 0 && !existingValues.contains(picklistValue)) {
								picklistValues.add(picklistValue);
								existingValues.add(picklistValue);
							}
						}
					}

					// A picklist with null values starts as unchanged, so only new field values
					// can trigger a save.
					boolean listChanged = (picklist.values != null) ? picklistValues.size() != picklist.values.length : false;

					String[] fieldValues = SPicklist.unpackValues(field.value);

					// New values are compared exactly and are not trimmed, so "b" is added even
					// when "B" already exists.
					for (String fieldValue : fieldValues) {
						if (!existingValues.contains(fieldValue)) {
							Log.debug("Add value '" + fieldValue + "' to picklist fieldDefID:" + picklist.fieldDefID);
							picklistValues.add(fieldValue);
							listChanged = true;
						}
					}

					if (listChanged) {
						// Sorting happens only for kept-sorted picklists; otherwise new values
						// stay after the existing ones in the order they were found.
						if (picklist.isKeptSorted) {
							Collections.sort(picklistValues);
						}

						picklist.values = picklistValues.toArray(new String[picklistValues.size()]);

						savePicklist(context, picklist);

						CacheManager.invalidate(context, 3);
					}
				}
			}
		}
	}

	public static SField[] getUserFields(DataContext context, int userID) {
		SQLRepository repository = context.getRepository();

		List<SField> userFields = repository.getUserFields(userID);

		return userFields.toArray(new SField[userFields.size()]);
	}

	/**
	 * Each field is placed at its definition's userFieldIndex. A field whose definition is
	 * unknown, or has no user field index, aborts the whole conversion.
	 */
	public static String[] convertToLegacyUserFields(DataContext context, SField[] clipFields) {
		// Create an array of user field values,
		// selecting only fields defined with a user field index.

		List<String> userFields = new SparseArray<String>();

		for (SField clipField : clipFields) {
			SFieldDefinition fieldDef = getFieldDefinition(context, clipField.fieldDefID);
			if (fieldDef == null) {
				throw new RuntimeException("Bad fieldDefID [" + clipField.fieldDefID + "] in clipField");

			} else if (fieldDef.userFieldIndex == null) {
				throw new RuntimeException("Bad .userFieldIndex [fieldDefID:" + clipField.fieldDefID + "] in clipField");

			} else {
				userFields.set(fieldDef.userFieldIndex, clipField.value);
			}
		}

		return userFields.toArray(new String[userFields.size()]);
	}

	/**
	 * The array position is the user field index. Null entries are skipped and definitions are
	 * created where missing; for example, ["x", null, "y"] gives fields for indexes 0 and 2.
	 */
	public static SField[] convertFromLegacyUserFields(DataContext context, SClip clip) {
		// Create an array of clip fields for any non-null user field values

		List<SField> clipFields = new ArrayList<SField>();

		if (clip.userFields == null) {
			return clipFields.toArray(new SField[clipFields.size()]);

		} else {
			for (int u = 0; u < clip.userFields.length; u++) {

				if (clip.userFields[u] != null) {
					SFieldDefinition fieldDefinition = getOrCreateFieldDefinitionForUserFieldIndex(context, u, false);

					SField clipField = new SField();
					clipField.fieldDefID = fieldDefinition.ID;
					clipField.fieldDefinition = fieldDefinition;
					clipField.value = clip.userFields[u];

					clipFields.add(clipField);
				}
			}
		}

		return clipFields.toArray(new SField[clipFields.size()]);
	}

	/**
	 * Collects the names of settings of kind 2, leaving out null names and the "*" entry.
	 */
	public static Set<String> getNamedFieldSets(DataContext context) {
		Set<String> namedFieldSets = new HashSet<String>();

		List<SSettings> fieldSetSettings = SettingsData.findSettings(context, (short) 2, null, -1);

		for (SSettings fieldSetSetting : fieldSetSettings) {
			if (fieldSetSetting.name != null && !fieldSetSetting.name.equals("*")) {
				namedFieldSets.add(fieldSetSetting.name);
			}
		}

		return namedFieldSets;
	}

	/**
	 * A null or "*" name stands for the default set, which is shown as the group's name on an
	 * enterprise server and as "Workgroup" otherwise.
	 */
	public static String getFieldSetName(DataContext context, String fieldSetSettingsName, int groupID) {
		if (fieldSetSettingsName == null || fieldSetSettingsName.equals("*")) {
			if (ServerSettings.isEnterpriseServer()) {
				return PermissionsData.getGroupName(context, groupID);

			} else {
				return "Workgroup";
			}

		} else {
			return fieldSetSettingsName;
		}
	}

	/**
	 * Writes one "identifier = value" line per field, joined by "\n". Newlines inside a value
	 * become "\r" so each field stays on one line; for example, notes "a\nb" gives "notes = a\rb".
	 * Every field needs its fieldDefinition set, and a null value is written as empty.
	 */
	public static String convertToLegacyUserData(List<? extends SField> metadataFields) {
		StringBuilder sb = new StringBuilder();

		for (SField field : metadataFields) {
			if (sb.length() > 0) {
				sb.append('\n');
			}

			sb.append(field.fieldDefinition.identifier);
			sb.append(" = ");
			sb.append(field.value != null ? field.value.replace('\n', '\r') : "");
		}

		return sb.toString();
	}

	/**
	 * Reverses convertToLegacyUserData: lines are split on "\n", then on " = ". Lines without the
	 * separator are ignored, and "\r" is turned back into "\n". Unknown keys get a new definition
	 * in the given class, with an origin text chosen by class.
	 */
	public static SField[] convertFromLegacyUserData(DataContext context, String userData, int objectClassID) {
		List<SField> fields = new ArrayList<SField>();

		if (userData != null) {
			String[] metadataFields = userData.split("\n");

			for (int i = 0; i < metadataFields.length; i++) {
				String[] keyValue = metadataFields[i].split(" = ");

				if (keyValue.length > 1) {
					String key = keyValue[0];
					String value = keyValue[1];

					SFieldDefinition fieldDef = getFieldDefinition(context, objectClassID, key);
					if (fieldDef == null) {
						String origin = objectClassID == 4 ? "Legacy source media user data"
						        : (objectClassID == 5 ? "Legacy import source user data" : "Unknown legacy user data");
						fieldDef = createUnknownField(context, objectClassID, key, origin);
					}

					SField importSourceField = new SField();
					importSourceField.fieldDefID = fieldDef.ID;
					importSourceField.value = value.replace('\r', '\n');
					fields.add(importSourceField);
				}
			}
		}

		return fields.toArray(new SField[fields.size()]);
	}

	/**
	 * Creates a plain field (type 0) named after its identifier in the class's default group.
	 * Class 4 and 5 fields are neither editable nor searchable. saveFieldDefinition may add a
	 * suffix to the identifier or, for classes 4 and 5, reuse an existing definition's ID.
	 */
	public static SFieldDefinition createUnknownField(DataContext context, int memberOfClassID, String identifier, String origin) {
		SFieldDefinition fieldDef = new SFieldDefinition(-1);
		fieldDef.fieldType = 0;
		fieldDef.fieldGroupID = getDefaultFieldGroupID(context, memberOfClassID);
		fieldDef.valueClassID = null;
		fieldDef.memberOfClassID = memberOfClassID;
		fieldDef.identifier = identifier;
		fieldDef.name = identifier;
		fieldDef.isList = false;
		fieldDef.isMultivalue = false;
		fieldDef.isEditable = memberOfClassID != 4 && memberOfClassID != 5;
		fieldDef.isSearchable = memberOfClassID != 4 && memberOfClassID != 5;
		fieldDef.isMandatory = false;
		fieldDef.origin = origin;
		saveFieldDefinition(context, fieldDef);
		return fieldDef;
	}

	/**
	 * Reassigns each orphaned definition to its class's default group. It writes straight to the
	 * repository, with no audit entry, notification or cache invalidation.
	 */
	public static void performFieldHousekeeping(DataContext context) {
		SQLRepository repository = context.getRepository();

		List<SFieldDefinition> orphanedFieldDefinitions = repository.getOrphanedFieldDefinitions();
		for (SFieldDefinition orphanedFieldDefinition : orphanedFieldDefinitions) {
			orphanedFieldDefinition.fieldGroupID = getDefaultFieldGroupID(context, orphanedFieldDefinition.memberOfClassID);
			repository.updateFieldDefinition(orphanedFieldDefinition);
		}
	}

	/**
	 * Classes 1 to 5 have their own tables; every other class, including 6 and 7, maps to
	 * customObjectField.
	 */
	private static String getFieldTable(int objectClassID) {
		switch (objectClassID) {
			case 2:
				return "clipField";

			case 3:
				return "markerField";

			case 1:
				return "catalogField";

			case 4:
				return "sourceMediaField";

			case 5:
				return "importSourceField";

			default:
				return "customObjectField";
		}
	}

	/**
	 * Must stay in step with getFieldTable, because merges and usage queries pass both to the
	 * repository as a pair.
	 */
	private static String getFieldTableParentIDColumn(int objectClassID) {
		switch (objectClassID) {
			case 2:
				return "clipID";

			case 3:
				return "markerID";

			case 1:
				return "catalogID";

			case 4:
				return "sourceMediaID";

			case 5:
				return "importSourceID";

			default:
				return "customObjectID";
		}
	}

	/**
	 * Lowercases the name and replaces only spaces: "Shot Notes" becomes "shot.notes", while tabs
	 * and punctuation stay as they are.
	 */
	public static String toIdentifier(String name) {
		return name.toLowerCase().replace(" ", ".");
	}

	/**
	 * A newline is added only if neither side already supplies one at the join: ("a", "b") gives
	 * "a\nb", and ("a\n", "b") gives "a\nb" as well.
	 */
	private static String append(String value1, String value2) {
		return (value1.endsWith("\n") || value2.startsWith("\n")) ? value1 + value2 : value1 + "\n" + value2;
	}

	/**
	 * Class-then-identifier lookup, built lazily by getFieldDefinition(context, objectClassID,
	 * identifier).
	 */
	private static CachedValue<Map<Integer, Map<String, SFieldDefinition>>> fieldDefsByClass = new CachedValue<Map<Integer, Map<String, SFieldDefinition>>>(
	        3);

	/**
	 * ID lookup, built lazily by getFieldDefinitionLookupByID and shared by merges, usage reports
	 * and distinct-value queries.
	 */
	private static CachedValue<Map<Integer, SFieldDefinition>> fieldDefsByID = new CachedValue<Map<Integer, SFieldDefinition>>(3);

	/**
	 * User-field-index lookup, built by getFieldDefsByUserFieldIndex and used for the legacy
	 * user-field conversions and renumbering.
	 */
	private static CachedValue<Map<Integer, SFieldDefinition>> fieldDefsByUserFieldIndex = new CachedValue<Map<Integer, SFieldDefinition>>(
	        3);

	private static CachedValue<List<String>> allPicklistValues = new CachedValue<List<String>>(3);

	/**
	 * Values are ByRef wrappers so that a null picklist can be cached as a known miss.
	 */
	private static CachedMap<Integer, ByRef<SPicklist>> picklistByID = new CachedMap<Integer, ByRef<SPicklist>>(3);

	private static CachedMap<String, ByRef<SPicklist>> picklistByAttr = new CachedMap<String, ByRef<SPicklist>>(3);

	/**
	 * Consulted by getDefaultFieldGroupID before it goes to the repository; keyed by object class
	 * ID.
	 */
	private static Map<Integer, Integer> defaultFieldGroupIDs = new HashMap<Integer, Integer>();
}
