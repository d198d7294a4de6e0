/*
 * Turns role requests into PermissionsData calls, with the number of path elements deciding the
 * shape. A single element means the collection, the first selector holds the role ID, and a third
 * element "permissions" selects the per-group permission sets. Stored permissions are bitmaps;
 * PermissionManager converts them to name sets on the way out and JSON arrays to bitmaps on the
 * way in. getRole resolves the ID for every single-role request, so a missing or unknown ID fails
 * before anything changes.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.restapi.dto.security.Role;
import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST handler for roles. GET lists roles (those of a group with groupID, one by name with name)
 * or returns one; with groupID each role carries its permissions in that group. GET
 * {id}/permissions maps each group ID to the role's permissions there. POST creates, PUT {id}
 * updates, PUT {id}/permissions [{groupID, permissions}] sets the role's permissions per group
 * (null permissions remove them), DELETE {id} deletes.
 */
public class RoleHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String[] pathElements = context.getPathElements();
		// groupID is read once and used twice: it filters the list, and toRole uses it to attach
		// that group's permissions to each returned role.
		Integer groupID = context.getIntegerParameter("groupID");
		if (pathElements.length == 1)
		{
			String name = context.getParameter("name");
			// A name lookup takes precedence over the group filter, but groupID still adds
			// permissions to the role it returns.
			if (name != null)
			{
				SRole sRole = PermissionsData.getRoleByName(context, name);
				if (sRole == null)
					throw new NotFoundException(context);
				return toRole(context, sRole, groupID);
			}
			List<Role> roles = new ArrayList<Role>();
			// Without groupID, -1 is passed and toRole adds no permissions.
			for (SRole sRole : PermissionsData.getRoles(context, groupID != null ? groupID : -1))
				roles.add(toRole(context, sRole, groupID));
			return roles;
		}

		SRole sRole = getRole(context);
		if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("permissions"))
		{
			Map<Integer, Set<String>> permissionsByGroup = new LinkedHashMap<Integer, Set<String>>();
			// Each row's group becomes a key in row order; a second row for the same group would
			// replace the first set.
			for (SRolePermission rolePermission : PermissionsData.getRolePermissions(context, sRole.ID, -1))
				permissionsByGroup.put(rolePermission.groupID, PermissionManager.convertBitmapToPermissionSet(rolePermission.permissions));
			return permissionsByGroup;
		}
		// The role is resolved before this check, so a missing ID fails with the missing-selector
		// error even for a path that is too deep.
		if (pathElements.length > 2)
			throw new NotFoundException(context);
		return toRole(context, sRole, groupID);
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// The whole body becomes a new SRole through Role.toSRole, and the result of saveRole is
		// returned.
		return PermissionsData.saveRole(context, Role.toSRole(postData.getJSONObject()));
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		String[] pathElements = context.getPathElements();
		SRole sRole = getRole(context);
		if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("permissions"))
		{
			JSONArray jsonGroupPermissions = postData.getJSONArray();
			for (int i = 0; i < jsonGroupPermissions.size(); i++)
			{
				JSONObject jsonGroupPermission = jsonGroupPermissions.getJsonObject(i);
				int groupID = jsonGroupPermission.getMandatoryInteger("groupID");
				JSONArray jsonPermissions = jsonGroupPermission.getJSONArray("permissions");
				// An entry with a permissions array, even an empty one, is stored through
				// setRolePermission; only an entry without one deletes that group's permissions.
				if (jsonPermissions != null)
					PermissionsData.setRolePermission(context, sRole.ID, groupID, PermissionManager.convertJsonPermissionsToToBitmap(jsonPermissions));
				else
					PermissionsData.deleteRolePermission(context, sRole.ID, groupID);
			}
			// Returns the number of entries handled, not the number of permissions that actually
			// changed.
			return jsonGroupPermissions.size();
		}
		// The stored role is loaded first and the body is applied onto it, so what is saved starts
		// from the current row.
		Role.applyUpdate(postData.getJSONObject(), sRole);
		return PermissionsData.saveRole(context, sRole);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		PermissionsData.deleteRole(context, getRole(context).ID);
		// Always returns 1, the one role named by the selector, since getRole above has already
		// failed for an unknown ID.
		return 1;
	}

	private SRole getRole(CatDVRestRequestContext context) throws Exception
	{
		Integer roleID = context.getFirstSelectorAsInteger();
		if (roleID == null)
			throw new IllegalArgumentException("Missing 'roleId' selector");
		SRole sRole = PermissionsData.getRole(context, roleID);
		if (sRole == null)
			throw new NotFoundException(context);
		return sRole;
	}

	private Role toRole(CatDVRestRequestContext context, SRole sRole, Integer groupID)
	{
		Role role = new Role(sRole);
		if (groupID != null)
		{
			// The LinkedHashSet joins the permissions of every row for the group, dropping
			// duplicates and keeping first-seen order.
			Set<String> permissions = new LinkedHashSet<String>();
			for (SRolePermission rolePermission : PermissionsData.getRolePermissions(context, sRole.ID, groupID))
				permissions.addAll(PermissionManager.convertBitmapToPermissionSet(rolePermission.permissions));
			role.permissions = permissions.toArray(new String[permissions.size()]);
		}
		return role;
	}
}
