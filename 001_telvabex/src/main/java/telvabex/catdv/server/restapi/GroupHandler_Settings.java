/*
 * Answers GET requests under a group's settings path, using element 3 of the path to choose among
 * field definitions, field values, panel definitions, view definitions and marker categories. The
 * group ID comes from the first selector, and for field values a group ID of -1 reads distinct
 * values from the clip table. loadUIFromGroup decides whether field sets, panels and views are
 * loaded from the group. When it is false, panels and views return null so that the client
 * supplies its own. Marker categories always load from the group.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.LegacyFieldSetManager;
import telvabex.catdv.server.logic.LegacyPanelDefManager;
import telvabex.catdv.server.logic.LegacyViewDefManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.LegacyFieldSet;
import telvabex.catdv.server.model.LegacyPanelDefinitionSet;
import telvabex.catdv.server.model.LegacyPicklist;
import telvabex.catdv.server.model.LegacyViewDefinitionSet;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.model.StandardAttributes;
import telvabex.catdv.server.model.UserFieldDefinition;
import telvabex.catdv.server.restapi.dto.legacy.LegacyFieldDefn;
import telvabex.catdv.server.restapi.dto.legacy.LegacyFieldDefnSet;
import telvabex.catdv.server.restapi.dto.legacy.LegacyPanelDefnSet;
import telvabex.catdv.shared.SGroup;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.serialization.JSONArray;

public class GroupHandler_Settings {
	public Object processSettingsRequest(CatDVRestRequestContext context) throws Exception {
		var pathElements=context.getPathElements();
		var groupID=context.getFirstSelectorAsInteger();
		// GroupHandler routes here only when there are more than three path elements, so element 3
		// always exists.
		var selector=pathElements[3];
		if (selector.equalsIgnoreCase("fields")) {
			if (pathElements.length==4) {
				return getFieldDefinitions(context,groupID);
			} else if (pathElements.length==6 && pathElements[5].equalsIgnoreCase("values")) {
				String attributeID=pathElements[4];
				// With group -1 the attribute ID must name a standard clip attribute, or the
				// request is not found. The -1 arguments are passed through to getDistinctValues
				// unchanged.
				if (groupID==-1) {
					// no group - get values from clip table
					Attribute attr=StandardAttributes.getClipAttribute(attributeID);
					if (attr==null) throw new NotFoundException(context);
					return ClipData.getDistinctValues(context,attr.getRemoteID(),-1,-1);		
				} else {
					// get values from group definition
					Map<String,String[]> fieldValuesLookup=getFieldValues(context,groupID);
					String[] fieldValues=fieldValuesLookup.get(attributeID);
					// A field that has no values gives an empty array, not null.
					return fieldValues!=null?fieldValues: new String[0];
				}
				 
			} else throw new NotFoundException(context.getRequest());
		} else if (selector.equalsIgnoreCase("panels")) {
			if (loadUIFromGroup(context)) {
				boolean includeHiddenPanels=context.getBooleanParameter("includeHidden", false);
				// get panels from the group
				LegacyPanelDefinitionSet mPanelDefSet=LegacyPanelDefManager.getPanelDefinitions(context, groupID, includeHiddenPanels);
				// A null panel set is returned as null. Otherwise the API version is passed to the
				// DTO so it can shape its output.
				return mPanelDefSet!=null?new LegacyPanelDefnSet(mPanelDefSet,context.getApiVersion()): null;
			} else {
				// data should come from client application
				return null;
			}
		} else if (selector.equalsIgnoreCase("views")) {
			if (loadUIFromGroup(context)) {
				boolean includeHiddenViews=context.getBooleanParameter("includeHidden", false);
				LegacyViewDefinitionSet mViewDefSet=LegacyViewDefManager.getViewDefinitions(context, groupID, includeHiddenViews);
				return mViewDefSet;
			} else {
				// data should come from client application
				return null;
			}
		} else if (selector.equalsIgnoreCase("markercategories")) {
			return getMarkerCategories(context,groupID);
		} else {
			throw new NotFoundException(context);
		}		
	}
	
	// Return a map of values in the group. They're used to construct pick lists for user fields.
	private Map<String,String[]> getFieldValues(CatDVRestRequestContext context,int groupID) throws Exception {
		// Keys for user fields are "U" plus the index plus one. For example, the definition at
		// index 0 is stored under "U1".
		Map<String,String[]> valueMap=new HashMap<>();
		LegacyFieldSet fieldSet=LegacyFieldSetManager.getFieldSet(context, loadUIFromGroup(context),groupID);
		// user fields
		UserFieldDefinition[] userFieldDefs=LegacyFieldSetManager.extractUserFieldDefinitions(fieldSet);
		if (userFieldDefs!=null) {
			for (int i=0;i<userFieldDefs.length;i++) {
				if (userFieldDefs[i]!=null && userFieldDefs[i].values!=null) {
					valueMap.put("U"+(userFieldDefs[i].index+1), userFieldDefs[i].values);
				}
			}
		}
		// pick lists may cover user and system fields; user field values take precedence
		if (fieldSet!=null && fieldSet.pickLists!=null) {
			for (String fieldName: fieldSet.pickLists.keySet()) {
				// A pick list fills only keys that no user field has already set. This is how
				// user-field values take precedence over a pick list with the same name.
				if (!valueMap.containsKey(fieldName)) {
					LegacyPicklist picklist=fieldSet.pickLists.get(fieldName);
					valueMap.put(fieldName, picklist.values.toArray(new String[picklist.values.size()]));
				}
			}
		}
		return valueMap;
	}
	
	private LegacyFieldDefnSet getFieldDefinitions(CatDVRestRequestContext context,int groupID) throws Exception {
		context.getRepository();
		LegacyFieldSet fieldSet=LegacyFieldSetManager.getFieldSet(context, loadUIFromGroup(context),groupID);
		// With no field set, the request is not found only if the group does not exist and the ID
		// is not -1. Otherwise it returns an empty definition set with ID and sequence number 0.
		if (fieldSet == null) {
			SGroup group = context.getRepository().getGroup(groupID);
			if (group == null && groupID != -1) throw new NotFoundException(context);
			return new LegacyFieldDefnSet(0,0, new ArrayList<LegacyFieldDefn>());
		} else {
			// If hasPermission reports true for the value 1024 in this group, every field is
			// marked editable. The bitwise OR keeps any field that was already editable.
			boolean canEditLockedFields=PermissionsData.hasPermission(context,1024,groupID);			
			List<LegacyFieldDefn> fields=new ArrayList<LegacyFieldDefn>();
			UserFieldDefinition[] userFieldDefs=LegacyFieldSetManager.extractUserFieldDefinitions(fieldSet);
			if (userFieldDefs!=null) {
				for (int i=0;i<userFieldDefs.length;i++) {
					if (userFieldDefs[i]!=null) {
						var field=new LegacyFieldDefn(userFieldDefs[i]);
						field.isEditable=field.isEditable | canEditLockedFields;
						fields.add(field);
					}
				}
			}
			return new LegacyFieldDefnSet(fieldSet.settingsId,fieldSet.settingsSeqNum,fields);
		}
	}
	
	public JSONArray getMarkerCategories(CatDVRestRequestContext context,int groupID) throws Exception{
		LegacyFieldSet fieldSet=LegacyFieldSetManager.getFieldSet(context, true, groupID);  // always load from the group
		JSONArray markerCategories=new JSONArray();
		if (fieldSet!=null && fieldSet.markerCategories!=null) {
			for (MarkerCategory markerCategory:fieldSet.markerCategories) {
				// Requests with an API version below 7 get the legacy JSON form of each category,
				// and version 7 and above get the current form.
				markerCategories.add(context.getApiVersion()<7?markerCategory.serializeToLegacyJSON():markerCategory.serializeToJSON());
			}
		}
		return markerCategories;
	}
	
	private boolean loadUIFromGroup(CatDVRestRequestContext context) {
		var clientID=context.getParameter("client");
		// Returns false whenever the server disallows UI customisation. Otherwise it returns true
		// unless the client parameter is "WC1" and the JVM system property
		// webclient.loadUIFromGroup is not "true". Boolean.getBoolean reads a system property, not
		// the request.
		return ServerSettings.allowUICustomisation() && (clientID==null || !clientID.equals("WC1") || Boolean.getBoolean("webclient.loadUIFromGroup"));
	}

}
