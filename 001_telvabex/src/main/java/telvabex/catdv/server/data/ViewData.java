/*
 * Loads, filters, saves and deletes view sets, the view definitions inside them, and the fields of
 * those definitions, all through the repository. Each object stores visibility as a packed string.
 * On loading, that string is turned into an SVisibilityRules object, and on saving, the rules are
 * packed back into the string. Lookups for a group pick the first view set whose rules match, or
 * the first whose name matches, then keep only the definitions whose own rules match, as
 * ViewIncludeParams directs. Every save or delete writes an audit record and then invalidates
 * cached data through CacheManager; saving a definition also sends a notification.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectSerializer;

public class ViewData {
	
	/* View Sets */
	
	public static List<SViewSet> getViewSets(DataContext context, int objectClassID, int viewSetDefType, boolean includeViews) {
		SQLRepository sql = context.getRepository();
		List<SViewSet> viewSets = sql.getViewSets(objectClassID, viewSetDefType, includeViews);
		for (SViewSet viewSet : viewSets) {
			viewSet.visibilityRules = new SVisibilityRules(viewSet.visibility);
			if (viewSet.viewDefinitions!=null) {
				for (SViewDefinition viewDef : viewSet.viewDefinitions) {
					viewDef.visibilityRules = new SVisibilityRules(viewDef.visibility);
				}
			}
		}
		return viewSets;
	}
	
	/**
	 * Rules are built only when a visibility string is present; a null result is passed back
	 * unchanged.
	 */
	public static SViewSet getViewSet(DataContext context, int viewSetID) {
		SQLRepository sql = context.getRepository();
		SViewSet sViewSet = sql.getViewSet(viewSetID);
		if (sViewSet!=null && sViewSet.visibility!=null)
			sViewSet.visibilityRules = new SVisibilityRules(sViewSet.visibility);
		return sViewSet;
	}
	
	/**
	 * The repository either finds or creates the set; rules are then built the same way as in
	 * getViewSet.
	 */
	public static SViewSet getOrCreateFormsViewSet(DataContext context, int objectClassID, String viewSetName, int formViewDefType) {
		SQLRepository sql = context.getRepository();
		SViewSet sViewSet = sql.getOrCreateFormsViewSet(objectClassID, viewSetName, formViewDefType);
		if (sViewSet!=null && sViewSet.visibility!=null)
			sViewSet.visibilityRules = new SVisibilityRules(sViewSet.visibility);
		return sViewSet;
	}
	
	/**
	 * A set with a negative ID is treated as new and gets a fresh ID before insertion; other sets
	 * are updated. Returns the saved ID.
	 */
	public static int saveViewSet(DataContext context, SViewSet sViewSet) {
		SQLRepository sql = context.getRepository();
		// Object class IDs below 1 default to 2.
		if (sViewSet.objectClassID<1)
			sViewSet.objectClassID = 2;
		// Rules, when present, replace the packed visibility string, so edits made to the rules
		// object are what gets stored.
		if (sViewSet.visibilityRules!=null)
			sViewSet.visibility = sViewSet.visibilityRules.toPackedString();
		if (sViewSet.ID<0) {
			sViewSet.ID = sql.getNextID();
			// An order of 0 means unset and is filled from repository counter 1.
			if (sViewSet.viewSetOrder==0)
				sViewSet.viewSetOrder = sql.getNextValue(1);
			sql.insertViewSet(sViewSet);
			AuditLog.log(context, 13, "View Set Added", sViewSet.name, -1, 14, sViewSet.ID, JSONObjectSerializer.serialiseAsJSONObject(sViewSet));
		} else {
			sql.updateViewSet(sViewSet);
			AuditLog.log(context, 13, "View Set Updated", sViewSet.name, -1, 14, sViewSet.ID, JSONObjectSerializer.serialiseAsJSONObject(sViewSet));
		}
		CacheManager.invalidate(context, 4);
		return sViewSet.ID;
	}
	
	/**
	 * Returns the repository's int result boxed as an Object, after auditing it and invalidating
	 * caches.
	 */
	public static Object deleteViewSet(DataContext context, int viewSetID) {
		SQLRepository sql = context.getRepository();
		int result = sql.deleteViewSet(viewSetID);
		AuditLog.log(context, 13, "View Set Deleted", null, result, 14, viewSetID, null);
		CacheManager.invalidate(context, 4);
		return result;
	}
	
	/* View Sets and Views for Group */
	
	public static class ViewIncludeParams
	{
		/**
		 * Flags for view lookups: which matching criteria to drop, whether to strip visibility
		 * from results, and how much field and picklist data to load.
		 */
		public boolean includeBuiltinViews = true,
									 includeVisibility = true,
									 includeAllClients = false,
									 includeAllGroups = false,
									 includeAllRoles = false,
									 includeNotDisplayed = false,
									 includeFields = false,
									 includeFieldDefs = false,
									 includePicklists = false,
									 includePicklistValues = false;
	}
	
	/**
	 * Uses object class 2.
	 */
	public static SViewSet getViewSetForGroup(DataContext context, int viewSetType, int groupID, String client, ViewIncludeParams includeParams) {
		return getViewSetForGroup(context, 2, viewSetType, groupID, client, includeParams);
	}
	
	public static SViewSet getViewSetForGroup(DataContext context, int objectClassID, int viewSetType, int groupID, String client, ViewIncludeParams includeParams) {
		Set<Integer> groupIDs = new HashSet<Integer>();
		groupIDs.add(Integer.valueOf(groupID));
		// No role or view-set name is given, so the first set that is visible to the group and
		// client is chosen.
		return getFirstVisibleViewSet(context, objectClassID, viewSetType, groupIDs, client, null, null, includeParams);
	}
	
	public static List<SViewDefinition> getViewDefinitions(DataContext context, int viewDefType, Integer groupID, ViewIncludeParams includeParams) {
		return getViewDefinitions(context, 2, viewDefType, groupID, null, includeParams);
	}
	
	public static List<SViewDefinition> getViewDefinitions(DataContext context, int objectClassID, int viewDefType, Integer groupID, String viewSetName, ViewIncludeParams includeParams) {
		// A null group ID gives a null set instead of an empty one.
		Set<Integer> groupIDs = null;
		if (groupID!=null) {
			groupIDs = new HashSet<Integer>();
		  groupIDs.add(groupID);
		}
		return getViewDefinitions(context, objectClassID, viewDefType, groupIDs, viewSetName, includeParams);
	}	
	
	/**
	 * The client and role come from the current context. The result is never null: if no set
	 * matches, an empty list is returned.
	 */
	public static List<SViewDefinition> getViewDefinitions(DataContext context, int objectClassID, int viewDefType, Set<Integer> groupIDs, String viewSetName, ViewIncludeParams includeParams) {
		SViewSet viewSet = getFirstVisibleViewSet(context, objectClassID, viewDefType, 
				groupIDs, context.getCurrentClient(), context.getCurrentUsersRoleID(), viewSetName, includeParams);
		return viewSet!=null && viewSet.viewDefinitions!=null ? viewSet.viewDefinitions : new ArrayList<SViewDefinition>();
	}	
	
	/**
	 * With no name, picks the first set whose rules match, or the first that has no rules; with a
	 * name, picks the first set whose name matches without regard to case, and its rules are not
	 * checked. Returns null if nothing matches.
	 */
	private static SViewSet getFirstVisibleViewSet(DataContext context, int objectClassID, int viewSetType, Set<Integer> groupIDs, 
			String client, Integer roleID, String viewSetName, ViewIncludeParams includeParams) {
		List<SViewSet> viewSets = getViewSets(context, objectClassID, viewSetType, false);
		if (viewSets.size()==0)
			return null;
		SViewSet matchingViewSet = null;
		// Each include-all flag passes null in place of its criterion to matches.
		String matchClient = includeParams.includeAllClients ? null : client;
		Integer matchRoleID = includeParams.includeAllRoles ? null : roleID;
		Set<Integer> matchGroupIDs = includeParams.includeAllGroups ? null : groupIDs;
		for (SViewSet viewSet : viewSets) {
			if (viewSetName==null) {
				if (viewSet.visibilityRules!=null && !viewSet.visibilityRules.matches(matchGroupIDs, matchClient, matchRoleID, includeParams.includeNotDisplayed))
					continue;
				matchingViewSet = viewSet;
				break;
			} else if (viewSet.name.equalsIgnoreCase(viewSetName)) {
				matchingViewSet = viewSet;
				break;
			}
		}
		if (matchingViewSet!=null) {
			// Definitions are loaded separately here because view sets were fetched without them;
			// the chosen set's list is replaced by the filtered one.
			List<SViewDefinition> allViewDefinitions = getViewSetViewDefinitions(context, matchingViewSet.ID, includeParams);
			matchingViewSet.viewDefinitions = new ArrayList<SViewDefinition>();
			for (SViewDefinition viewDefinition : allViewDefinitions) {
				boolean visible = true;
				// A definition with null rules is kept.
				if (viewDefinition.visibilityRules!=null)
					visible = viewDefinition.visibilityRules.matches(matchGroupIDs, matchClient, matchRoleID, includeParams.includeNotDisplayed);
				if (visible) {
				  matchingViewSet.viewDefinitions.add(viewDefinition);
				  // Visibility is cleared only on definitions that are kept, after they are
				  // matched.
				  if (!includeParams.includeVisibility) {
						viewDefinition.visibility = null;
						viewDefinition.visibilityRules = null;
					}
				}
			}
		}
		return matchingViewSet;
	}
		
	/* View Definitions */
	
	public static List<SViewDefinition> getViewSetViewDefinitions(DataContext context, int viewSetID, ViewIncludeParams includeParams) {
		SQLRepository sql = context.getRepository();
		List<SViewDefinition> viewDefinitions = 
				sql.getViewSetViewDefinitions(viewSetID, 
						includeParams.includeBuiltinViews, includeParams.includeFields, includeParams.includeFieldDefs,
						includeParams.includePicklists, includeParams.includePicklistValues);
		for (SViewDefinition viewDefinition : viewDefinitions) {
			// Rules are built for each definition, including those with a null visibility string.
			viewDefinition.visibilityRules = new SVisibilityRules(viewDefinition.visibility);
		}
		return viewDefinitions;
	}
	
	public static SViewDefinition getViewDefinition(DataContext context, int viewDefinitionID) {
		SQLRepository sql = context.getRepository();
		SViewDefinition sViewDefinition = sql.getViewDefinition(viewDefinitionID);
		// Unlike getViewSetViewDefinitions, rules stay unset when there is no visibility string.
		if (sViewDefinition!=null && sViewDefinition.visibility!=null)
			sViewDefinition.visibilityRules = new SVisibilityRules(sViewDefinition.visibility);
		return sViewDefinition;
	}
	
	public static List<SViewField> getFields(DataContext context, int viewDefinitionID) {
		SQLRepository sql = context.getRepository();
		return sql.getViewFields(viewDefinitionID);
	}

	/**
	 * Same new-or-update rule and rule packing as saveViewSet; a zero order is filled from
	 * repository counter 2.
	 */
	public static int saveViewDefinition(DataContext context, SViewDefinition sViewDefinition) {
		SQLRepository sql = context.getRepository();
		if (sViewDefinition.objectClassID<1)
			sViewDefinition.objectClassID = 2;
		if (sViewDefinition.visibilityRules!=null)
			sViewDefinition.visibility = sViewDefinition.visibilityRules.toPackedString();
		boolean isNew = sViewDefinition.ID<0;
		if (isNew) {
			sViewDefinition.ID = sql.getNextID();
			if (sViewDefinition.viewDefOrder==0)
				sViewDefinition.viewDefOrder = sql.getNextValue(2);
			sql.insertViewDefinition(sViewDefinition);
			AuditLog.log(context, 13, "View Added", sViewDefinition.name, -1, 13, sViewDefinition.ID, JSONObjectSerializer.serialiseAsJSONObject(sViewDefinition));
		} else {
			sql.updateViewDefinition(sViewDefinition);
			AuditLog.log(context, 13, "View Updated", sViewDefinition.name, -1, 13, sViewDefinition.ID, JSONObjectSerializer.serialiseAsJSONObject(sViewDefinition));
		}
		// A notification is sent only after the definition is saved, so viewDefID holds the final
		// ID even for a new definition.
		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", isNew ? "view.insert" : "view.update");
		jsonNotification.put("viewDefID", sViewDefinition.ID);
		jsonNotification.put("viewType", sViewDefinition.viewDefType);
		jsonNotification.put("name", sViewDefinition.name);
		jsonNotification.put("viewSetID", sViewDefinition.viewSetID);
		NotificationService.sendNotification(context, jsonNotification);
		CacheManager.invalidate(context, 4);
		return sViewDefinition.ID;
	}
	
	/**
	 * Audits the repository result, then invalidates caches.
	 */
	public static int deleteViewDefinition(DataContext context, Integer viewDefinitionID) {
		SQLRepository sql = context.getRepository();
		int result = sql.deleteViewDefinition(viewDefinitionID);
		AuditLog.log(context, 13, "View Deleted", null, result, 14, viewDefinitionID, null);
		CacheManager.invalidate(context, 4);
		return result;
	}

	/* View Fields */
	
	public static int saveViewFields(DataContext context, int viewDefinitionID, SViewField [] sViewFields, boolean update) {
		SQLRepository sql = context.getRepository();
		int result = sql.replaceViewFields(viewDefinitionID, sViewFields, update);	
		JSONObject jsonData = new JSONObject();
		jsonData.put("viewDefinitionID", viewDefinitionID);
		jsonData.put("fields", sViewFields);
		AuditLog.log(context, 13, "View Updated", null, -1, 13, viewDefinitionID, jsonData);
	  CacheManager.invalidate(context, 4);
		return result;
	}

}
