/*
 * Serves the REST endpoints for user groups. GET lists the groups the current user belongs to,
 * returns one group, lists roles with their permissions for a group, or hands settings paths to
 * GroupHandler_Settings. POST creates a group, PUT updates a group or its role permissions, and
 * DELETE removes a group. Permission names in JSON become integer bitmaps through
 * PermissionManager, and they are converted back to name sets when roles are returned.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.model.AccessControlList;
import telvabex.catdv.server.restapi.dto.security.Group;
import telvabex.catdv.server.restapi.dto.security.Role;
import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

public class GroupHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		// Routing looks only at how many path elements there are and at the text of element 2. The
		// group ID always comes from the first selector.
		String[] pathElements=context.getPathElements();
		if (pathElements.length<=1) {
			// get all groups that the current user belongs to
			SGroup[] sGroups=PermissionsData.getGroupsForUser(context,context.getCurrentUserID());
			List<Group> groups=new ArrayList<>();
			for (SGroup sGroup: sGroups) {
				groups.add(new Group(sGroup));
			}
			ResultSorter.sort(context,groups);	// apply sort parameters from the request
			return groups;
		} else if (pathElements.length==2) {
			// get the specified group
			var groupID=context.getFirstSelectorAsInteger();
			if (pathElements.length==2) {
				var sGroup=PermissionsData.getGroup(context,groupID);
				// An unknown group ID gives a not-found response rather than a null body.
				if (sGroup==null) throw new NotFoundException(context);
				return new Group(sGroup);
			} else {
				throw new NotFoundException(context);
			}
		} else if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("roles")) {
			// get roles
			boolean allRoles=context.getBooleanParameter("allRoles", true);			
			// get permissions for all roles in the group
			var groupID=context.getFirstSelectorAsInteger();
			// The role argument is -1, and the lookup maps role ID to permission bitmap. If the
			// list holds two entries for the same role, the later one wins.
			List<SRolePermission> sRolePermissions=PermissionsData.getRolePermissions(context,-1,groupID);
			Map<Integer,Integer> permissionLookup=new HashMap<Integer, Integer>();
			for (SRolePermission sSRolePermission: sRolePermissions) {
				permissionLookup.put(sSRolePermission.roleID,sSRolePermission.permissions);
			}
			// get roles
			List<SRole> sRoles=PermissionsData.getRoles(context,allRoles?-1:groupID);
			List<Role> roles=new ArrayList<>();
			for (SRole sRole: sRoles) {
				Role role=new Role(sRole);
				// A role with no entry in the lookup passes null to the converter. When the
				// converter returns null, the role's permissions stay null instead of becoming an
				// empty array.
				Set<String> permissionSet=PermissionManager.convertBitmapToPermissionSet(permissionLookup.get(role.ID));
				role.permissions=permissionSet!=null? permissionSet.toArray(new String[permissionSet.size()]) :null;
				roles.add(role);
			}
			return roles;
		} else if (pathElements.length>3 && pathElements[2].equalsIgnoreCase("settings")) {
			var settingshandler=new GroupHandler_Settings();
			return settingshandler.processSettingsRequest(context);
		} else {
			throw new NotFoundException(context);
		}
	}
	@Override
	protected Object processPost(CatDVRestRequestContext context,PostData postData) throws Exception {
		JSONObject jsonGroup=postData.getJSONObject();
		String name=jsonGroup.getString("name");
		String notes=jsonGroup.getString("notes");
		// A new group whose body has no defaultPermissions member gets a bitmap of 0.
		int defaultPerms=getDefaultPermissions(jsonGroup,0);
		return PermissionManager.createGroup(context,name,notes,defaultPerms);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context,PostData postData) throws Exception {
		var pathElements=context.getPathElements();
		var groupID=context.getFirstSelectorAsInteger();
		// The selector is checked before the lookup. A missing ID is reported as a bad argument,
		// and an ID with no matching group as not found.
		if (groupID==null) throw new IllegalArgumentException("Missing 'groupId' selector");
		SGroup sGroup=PermissionsData.getGroup(context,groupID);
		if (sGroup==null) throw new NotFoundException(context);
		if (pathElements.length==3 && pathElements[2].equalsIgnoreCase("roles")) {
			// The body is an array of objects, each with a mandatory ID and an optional
			// permissions array. A role without permissions has its permission entry for this
			// group deleted instead of set. The count of array entries processed is returned.
			JSONArray jsonRoles=postData.getJSONArray();
			for (int i=0;i<jsonRoles.size();i++) {
				var jsonRole=((JSONObject)jsonRoles.get(i));
				var roleID=jsonRole.getMandatoryInteger("ID");
				var jsonPermissions=jsonRole.getJSONArray("permissions");
				if (jsonPermissions!=null) {
					PermissionsData.setRolePermission(context,roleID,groupID,convertJsonPermissionsToToBitmap(jsonPermissions));
				} else {
					PermissionsData.deleteRolePermission(context,roleID,groupID);
				}
			}
			return jsonRoles.size();
		} else {
			JSONObject jsonGroup=postData.getJSONObject();
			// Members missing from the body keep their stored values, so a PUT can change a single
			// field.
			sGroup.name=jsonGroup.getString("name",sGroup.name);
			sGroup.notes=jsonGroup.getString("notes",sGroup.notes);
			sGroup.defaultPerms=getDefaultPermissions(jsonGroup,sGroup.defaultPerms);
			
			var updatedAcl=jsonGroup.getJSONArray("acl");
			// The ACL is replaced only when an acl array is present. Omitting it leaves the
			// existing ACL untouched.
			if (updatedAcl!=null) {
				sGroup.acl=AccessControlList.toACL(updatedAcl);
			}

			return PermissionsData.saveGroup(context,sGroup);
		}
	}
	
	/**
	 * Returns the bitmap for the defaultPermissions array if one is present. Otherwise it returns
	 * existingPermissions, which is 0 on create and the stored value on update.
	 */
	private int getDefaultPermissions(JSONObject jsonGroup,int existingPermissions) {
		var jsonPermissions=jsonGroup.getJSONArray("defaultPermissions");	// get the default permissions
		if (jsonPermissions!=null) {
			// get permissions as a list
			return convertJsonPermissionsToToBitmap(jsonPermissions);
		} else {
			// use the current permissions
			return existingPermissions;
		}		
	} 
	
	/**
	 * Names go into a set, so repeats count once. Each entry is cast to String, so a non-string
	 * entry throws ClassCastException before any conversion happens.
	 */
	private int convertJsonPermissionsToToBitmap(JSONArray jsonPermissions) {
		Set<String> permissionSet=new HashSet<String>();
		for (Object permission: jsonPermissions) {
			permissionSet.add((String)permission);
		}
		return PermissionManager.convertPermissionSetToBitmap(permissionSet);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		var groupId=context.getFirstSelectorAsInteger();
		if (groupId==null) throw new IllegalArgumentException("Missing 'groupId' selector");
		SGroup sGroup=PermissionsData.getGroup(context,groupId);
		// The existence check runs first, so deleting an unknown group gives not found. A
		// successful delete always returns 1.
		if (sGroup==null) throw new NotFoundException(context);
		PermissionsData.deleteGroup(context,groupId);
		return 1;
	}

}
