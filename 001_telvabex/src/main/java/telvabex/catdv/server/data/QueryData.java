package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.util.ArrayUtils;
import telvabex.util.Log;

/**
 * Converts smart folder queries between the aliased field form and the legacy user field form,
 * depending on what the client supports, and loads, saves and deletes smart folders.
 */
public class QueryData {

	/**
	 * When accessibleOnly is false the repository gets user ID -1 and null groups. Otherwise the
	 * current user's ID and groups are passed for filtering.
	 */
	public static SSmartFolder[] getSmartFolders(DataContext context, boolean accessibleOnly) {

		SQLRepository repository = context.getRepository();

		int userID = -1;
		SGroup[] groups = null;

		if (accessibleOnly) {
			userID = context.getCurrentUserID();
			groups = PermissionsData.getGroupsForUser(context, userID);
		}

		SSmartFolder[] smartFolders = repository.getSmartFolders(accessibleOnly, userID, groups);

		// fill in the group names for the enterprise server
		if (ServerSettings.isEnterpriseServer()) {
			for (SSmartFolder smartFolder : smartFolders) {
				// Group names are filled in only on the enterprise server and only for positive
				// group IDs. Group 0 or below gets a null name.
				smartFolder.groupName = smartFolder.groupID > 0 ? PermissionsData.getGroupName(context,
						smartFolder.groupID) : null;
			}
		}

		// Clients without the new metadata model get each returned query rewritten to the legacy
		// form. Nothing is saved back here.
		if (!context.clientSupportsNewMetadataModel() && smartFolders != null) {
			for (SSmartFolder smartFolder : smartFolders) {
				smartFolder.query = QueryManager.toXML(convertToLegacyQuery(context,
						QueryManager.parse(smartFolder.query), null, smartFolder.groupID));
			}
		}

		return smartFolders;
	}

	/**
	 * Returns null when no folder has this ID. The query is converted only when the flag is set
	 * and the client lacks the new metadata model.
	 */
	public static SSmartFolder getSmartFolder(DataContext context, int folderID, boolean convertToLegacyQueryIfRequired) {

		SQLRepository repository = context.getRepository();

		SSmartFolder smartFolder = repository.getSmartFolder(folderID);

		if (smartFolder != null) {
			// fill in the group name for the enterprise server
			if (ServerSettings.isEnterpriseServer()) {
				smartFolder.groupName = smartFolder.groupID > 0 ? PermissionsData.getGroupName(context,
						smartFolder.groupID) : null;
			}

			if (!context.clientSupportsNewMetadataModel() && convertToLegacyQueryIfRequired) {
				smartFolder.query = QueryManager.toXML(convertToLegacyQuery(context,
						QueryManager.parse(smartFolder.query), null, smartFolder.groupID));
			}
		}

		return smartFolder;
	}

	public static int saveSmartFolder(DataContext context, SSmartFolder smartFolder) {

		SQLRepository repository = context.getRepository();

		// A group ID of -1 is stored as 0.
		if (smartFolder.groupID == -1) smartFolder.groupID = 0;

		// Queries from legacy clients are converted to the aliased field form before saving.
		// Undefined user fields in the same-attributes list are dropped rather than failing the
		// save.
		if (!context.clientSupportsNewMetadataModel()) smartFolder.query = QueryManager.toXML(convertLegacyQuery(context,
				QueryManager.parse(smartFolder.query), false));

		// A negative ID marks a new folder. It gets a fresh ID before the insert, and that ID is
		// returned.
		if (smartFolder.ID < 0) {
			smartFolder.ID = repository.getNextID();
			repository.insertSmartFolder(smartFolder);
		} else {
			// A non-null result means a save conflict, which is raised as an exception instead of
			// returning normally.
			SSmartFolder failed = repository.replaceSmartFolder(smartFolder);

			if (failed != null) throw new RuntimeException("Failed to update folder '" + smartFolder.name
					+ "' due to a save conflict");
		}

		return smartFolder.ID;
	}

	public static void deleteSmartFolder(DataContext context, int folderID) {

		SQLRepository repository = context.getRepository();

		repository.deleteSmartFolder(folderID);
	}

	public static boolean canEditSmartFolder(CatDVRestRequestContext context, SSmartFolder folder) throws Exception {

		// Folders with a negative group ID skip the checks and are always editable. For the rest,
		// a group admin may edit, and anyone else only when they own the folder.
		if (folder.groupID >= 0) {
			// group or personal folder
			if (!PermissionsData.hasAdminPermission(context, folder.groupID)) {
				// groups admin can edit any personal or group folder
				// otherwise, only the owner can edit
				if (folder.userID != context.getCurrentUserID()) return false;
			}
		}

		return true;
	}

	/**
	 * For terms with attribute 501 to 506, repoints the field definition ID at the field named
	 * after "->" in the aliased field's identifier, looked up in the object class the attribute
	 * maps to. If any lookup fails, the term is left unchanged.
	 */
	public static void mapAliasedFields(DataContext context, QueryDefinition query) {

		if (query.terms != null) {

			for (QueryTerm term : query.terms) {

				int objectClassID = -1;

				// map the aliased field attribute to the object class of the target field
				switch (term.attributeID) {
					case 501:
						objectClassID = 2;
						break;
					case 502:
						objectClassID = 4;
						break;
					case 503:
						objectClassID = 5;
						break;
					case 504:
						objectClassID = 1;
						break;
					case 505:
						objectClassID = 3;
						break;
					case 506:
						objectClassID = 6;
						break;
				}

				if (objectClassID != -1) {

					System.out.println("term:" + term);

					SFieldDefinition fieldDef = FieldData.getFieldDefinition(context, term.fieldDefinitionID);
					if (fieldDef != null) {
						int arrowIndex = fieldDef.identifier.indexOf("->");
						if (arrowIndex != -1) {
							// Example: identifier "a->b" gives target identifier "b".
							String targetFieldIdentifier = fieldDef.identifier.substring(arrowIndex + 2);
							SFieldDefinition targetFieldDef = FieldData.getFieldDefinition(context, objectClassID,
									targetFieldIdentifier);
							if (targetFieldDef != null) {
								// patch in the ID of the related field definition
								term.fieldDefinitionID = targetFieldDef.ID;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Converts legacy user field attributes (1000 and up) into aliased field form, in place. The
	 * root term is used only when there is no flat terms list.
	 */
	public static QueryDefinition convertLegacyQuery(DataContext context, QueryDefinition query,
			boolean failOnMissingUserFieldDefinition) {

		// recurse through the terms converting any legacy user field attrs (10xx)
		if (query.terms != null) {
			for (int i = 0; i < query.terms.length; i++) {
				convertLegacyQueryTerm(context, query.terms[i]);
			}
		} else if (query.rootTerm != null) {
			convertLegacyQueryTerm(context, query.rootTerm);
		}

		// convert the same-attributes list
		if (query.sameAttributes != null) {
			List<Integer> attributeList = new ArrayList<Integer>();

			for (int i = 0; i < query.sameAttributes.length; i++) {

				if (query.sameAttributes[i] >= 1000) {
					// Example: 1002 gives index 2, reported as U3, and becomes the pair 501
					// followed by that field's definition ID.
					int userFieldIndex = query.sameAttributes[i] - 1000;
					SFieldDefinition userFieldDef = FieldData.getFieldDefinitionForUserFieldIndex(context,
							userFieldIndex);
					// Without a definition, the entry is dropped silently unless
					// failOnMissingUserFieldDefinition is set.
					if (userFieldDef != null) {
						// convert the legacy user field attribute to the new form
						attributeList.add(501);
						attributeList.add(userFieldDef.ID);
					} else if (failOnMissingUserFieldDefinition) {
						// throw an exception indicating the user field is not defined
						throw new RuntimeException("UserField U" + (userFieldIndex + 1) + " not defined");
					}
				} else if (query.sameAttributes[i] >= 500 && query.sameAttributes[i] <= 550) {
					// aliased field attribute followed by its field definition ID
					attributeList.add(query.sameAttributes[i]);
					// Entries from 500 to 550 come in pairs, so the following entry is copied with
					// them unchanged.
					i++;
					attributeList.add(query.sameAttributes[i]);
				} else {
					attributeList.add(query.sameAttributes[i]);
				}
			}

			query.sameAttributes = ArrayUtils.toIntArray(attributeList);
		}

		return query;
	}

	/**
	 * Rewrites the term in place and recurses into lhs and rhs.
	 */
	private static void convertLegacyQueryTerm(DataContext context, QueryTerm term) {

		if (term.attributeID >= 1000) {
			// references to user fields like U1
			int userFieldIndex = term.attributeID - 1000;
			SFieldDefinition userFieldDef = FieldData.getFieldDefinitionForUserFieldIndex(context, userFieldIndex);

			if (userFieldDef != null) {
				// convert the legacy user field attribute to the new form
				term.attributeID = 501;
				term.fieldDefinitionID = userFieldDef.ID;
			} else {
				// replace the term with a constant condition as the field is not defined
				System.out.println("UserField U" + (userFieldIndex + 1) + " not defined");

				term.attributeID = -1;

				// invert the logic depending on the original operator
				boolean isBlank = term.op == 4 || term.op == 21 || term.op == 36 || term.op == 66;
				// An undefined field becomes a constant condition. The NOT flag is flipped unless
				// the original operator was 4, 21, 36 or 66, in which case it is kept.
				term.logicalNOT ^= !isBlank;

				term.op = 154;
				term.params = "";
			}
		} else {
			// fix up metadata queries held as "identifier=value" parameters
			if ((term.attributeID == 100 || term.attributeID == 300) && term.op == 0 && term.params.contains("=")) {
				// Only the first '=' splits. For example, "x = a=b" gives identifier "x" and value
				// "a=b", both trimmed.
				int equalsIndex = term.params.indexOf('=');
				String fieldIdentifier = term.params.substring(0, equalsIndex).trim();
				String value = term.params.substring(equalsIndex + 1).trim();
				// Attribute 100 looks up class 4 and becomes 502. Attribute 300 looks up class 5
				// and becomes 503. An unmatched identifier leaves the term unchanged.
				int memberOfClassID = term.attributeID == 100 ? 4 : 5;
				SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, memberOfClassID,
						fieldIdentifier);
				if (fieldDefinition != null) {
					term.attributeID = term.attributeID == 100 ? 502 : 503;
					term.fieldDefinitionID = fieldDefinition.ID;
					term.op = 2;
					term.params = value;
				}

			}
		}

		// recurse for complex queries
		if (term.lhs != null) convertLegacyQueryTerm(context, term.lhs);
		if (term.rhs != null) convertLegacyQueryTerm(context, term.rhs);
	}

	/**
	 * Reverse conversion for legacy clients. A 501 term with a known definition becomes 1000 plus
	 * its user field index, with field definition ID 0. All other terms are kept as they are.
	 */
	private static QueryDefinition convertToLegacyQuery(DataContext context, QueryDefinition query,
			String fieldSetName, int groupID) {

		// go through the terms converting any aliased field (5xx) attributes
		// to user fields (10xx) if possible
		// otherwise, the term is kept unchanged

		List<QueryTerm> updatedTerms = new ArrayList<QueryTerm>();

		// Only the flat terms list is walked, and term order is preserved.
		for (int i = 0; query.terms != null && i < query.terms.length; i++) {

			QueryTerm term = query.terms[i];

			// handle standard field aliases
			if (term.attributeID >= 500 && term.attributeID <= 550) {
				if (term.attributeID == 501) {
					SFieldDefinition userFieldDef = FieldData.getFieldDefinition(context, term.fieldDefinitionID);
					if (userFieldDef != null) {
						term.attributeID = 1000 + userFieldDef.userFieldIndex;
						term.fieldDefinitionID = 0;
						updatedTerms.add(term);
					} else {
						// could not convert the field definition to a user field
						Log.info("WARNING: convertToLegacyQuery() - field definition not found - ID: "
								+ term.fieldDefinitionID);
						updatedTerms.add(term);
					}
				} else {
					// other aliased field terms are kept as they are
					Log.info("WARNING: convertToLegacyQuery() - legacy query term " + term + " in " + query);
					updatedTerms.add(term);
				}
			} else {
				updatedTerms.add(term);
			}
		}

		if (query.terms != null) query.terms = updatedTerms.toArray(new QueryTerm[updatedTerms.size()]);

		if (query.sameAttributes != null) {
			List<Integer> attributeList = new ArrayList<Integer>();

			for (int i = 0; i < query.sameAttributes.length; i++) {

				// handle standard field aliases
				if (query.sameAttributes[i] >= 500 && query.sameAttributes[i] <= 550) {
					int fieldDefID = query.sameAttributes[++i];
					SFieldDefinition userFieldDef = FieldData.getFieldDefinition(context, fieldDefID);
					if (userFieldDef != null) {
						attributeList.add(1000 + userFieldDef.userFieldIndex);
					}
				} else if (query.sameAttributes[i] >= 1000) {
					int userFieldIndex = query.sameAttributes[i] - 1000;
					SFieldDefinition userFieldDef = FieldData.getFieldDefinitionForUserFieldIndex(context,
							userFieldIndex);
					if (userFieldDef != null) {
						// keep the legacy user field attribute as it is
						attributeList.add(query.sameAttributes[i]);
					}
				} else {
					// the other attribute types should not need any conversion
					attributeList.add(query.sameAttributes[i]);
				}
			}

			// finally, reduce the list into an array of ints
			query.sameAttributes = new int[attributeList.size()];
			for (int i = 0; i < query.sameAttributes.length; i++) {
				query.sameAttributes[i] = attributeList.get(i);
			}
		}

		return query;
	}

}
