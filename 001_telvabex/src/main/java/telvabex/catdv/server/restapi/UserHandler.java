package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.restapi.dto.security.User;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class UserHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String firstSelector = context.getFirstSelector();
		if (firstSelector == null)
		{
			// Return all users visible to this user, optionally including custom fields
			
			String includeParam = context.getParameter("include");
			// The include values are matched as substrings, so "include=fields,inactive" turns on
			// both options.
			boolean includeFields = (includeParam != null && includeParam.indexOf("fields") != -1);
			boolean includeInactive = (includeParam != null && includeParam.indexOf("inactive") != -1);
			
			// Get all the roles (for quick look-up)
			
			List<SRole> sRoles = PermissionsData.getRoles(context, -1);
			Map<Integer, SRole> roleLookup = new HashMap<Integer, SRole>();
			// Roles are fetched once into a map so that each user's role is a lookup rather than a
			// separate query. A roleID missing from the map yields a null role.
			for(SRole sRole : sRoles) roleLookup.put(sRole.ID, sRole);
			
			// Get all the users to return
			
			SUser[] sUsers = PermissionsData.getUsers(context, -1, includeFields, includeInactive);
			
			// Convert them to user DTOs with fully linked objects
			
			List<User> users = new ArrayList<User>();
			for (SUser sUser : sUsers)
			{
				users.add( new User(sUser, roleLookup.get(sUser.roleID)) );
			}
			
			// Sorting is done on the converted User objects, after roles have been linked.
			ResultSorter.sort(context, users);
			return users;
		}
		else
		{
			// Get details of an individual user
			
			int userID = context.getFirstSelectorAsInteger();
			
			SUser sUser = PermissionsData.getUser(context, userID);
			if (sUser == null) throw new NotFoundException(context);

			SRole sRole = PermissionsData.getRole(context, sUser.roleID);
			return new User(sUser, sRole);
		}
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// Get the user
		
		Integer userId = context.getFirstSelectorAsInteger();
		if (userId == null)  throw new IllegalArgumentException("Missing 'userId' selector");
		SUser sUser = PermissionsData.getUser(context, userId);
		if (sUser == null) throw new NotFoundException(context);

		// Apply the update
		
		JSONObject jsonUser = postData.getJSONObject();
		// applyUpdate changes sUser in memory; nothing is stored until saveUser runs.
		User.applyUpdate(context, jsonUser, sUser);
    
		// Save the changes
		
		return PermissionsData.saveUser(context, sUser);
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// Convert new user from supplied JSON

		JSONObject jsonUser = postData.getJSONObject();
		// POST builds a fresh user from the JSON, while PUT updates an existing one, so both paths
		// end in saveUser.
		SUser sUser = User.toSUser(context, jsonUser);

		// Save the new user
		
		return PermissionsData.saveUser(context, sUser);
	}
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		// Get the user
		
		Integer userId = context.getFirstSelectorAsInteger();
		if (userId == null)  throw new IllegalArgumentException("Missing 'userId' selector");
		// The user must exist before deleting, so an unknown ID gives not-found rather than a
		// silent no-op.
		SUser sUser = PermissionsData.getUser(context, userId);
		if (sUser == null) throw new NotFoundException(context);
		
		// Delete the user
		
		PermissionsData.deleteUser(context, userId);
		// This always returns 1 once deleteUser has returned without throwing.
		return 1;
	}
}
