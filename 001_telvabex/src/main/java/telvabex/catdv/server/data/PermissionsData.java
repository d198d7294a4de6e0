/*
 * Gives the server static, cached access to user, group, role and permission records held in the
 * SQLRepository obtained from each DataContext. Reads of users, groups and a user's groups go
 * through static caches guarded by synchronized blocks on those caches. Writes first call
 * checkHasAdminPermission, then save or delete through the repository, then call
 * CacheManager.invalidate. LoginUser objects are built by loading an SUser with its extended
 * fields, wrapping it, and on an enterprise server attaching group permissions. ServerSettings
 * picks the branches: a workgroup server collapses groups to the system group, a non-enterprise
 * server maps user IDs to the system user, and access-control-list mode hands permission questions
 * to PermissionManager.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.PermissionManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.PermissionException;
import telvabex.util.ByRef;
import telvabex.util.caching.CachedMap;
import telvabex.util.caching.CachedValue;

/**
 * Data save/retrieve operations for permissions records.
 */
public class PermissionsData {

	/**
	 * Holds the full list from repository.getGroups; getGroups reads and fills it without taking a
	 * lock and returns a new array built from it on each call.
	 */
	private static CachedValue<List<SGroup>> groupsCache = new CachedValue<List<SGroup>>(6);
	private static CachedMap<String, SGroup> groupByNameCache = new CachedMap<String, SGroup>(6);
	/**
	 * Keyed by the requested ID, so the system group can sit here under 0 (getSystemGroup), under
	 * -1, or under any ID asked for on a workgroup server (getGroup).
	 */
	private static CachedMap<Integer, SGroup> groupByIDCache = new CachedMap<Integer, SGroup>(6);
	/**
	 * The ByRef wrapper lets a lookup that found no user be cached as a ByRef holding null, so
	 * asking again for a missing ID does not query the repository again.
	 */
	private static CachedMap<Integer, ByRef<SUser>> userByIDCache = new CachedMap<Integer, ByRef<SUser>>(6);
	/**
	 * Entries put here by the private name lookup share the same ByRef object as the matching
	 * userByIDCache entry, so both caches give back the same SUser instance.
	 */
	private static CachedMap<String, ByRef<SUser>> userByNameCache = new CachedMap<String, ByRef<SUser>>(6);
	/**
	 * The cached array itself is returned to callers, so a caller that writes into it changes what
	 * later callers get for that user.
	 */
	private static CachedMap<Integer, SGroup[]> usersGroupsCache = new CachedMap<Integer, SGroup[]>(6);

	/**
	 * Return an array of user record objects.
	 * 
	 * @param dc
	 *            Current data context.
	 * @param groupID
	 *            optional group ID - if specified only return users who have a permission for this group.
	 * @param includeFields
	 *            whether to also load extended field values for each user record.
	 * @param includeInactive
	 *            whether to include inactive users (as opposed to only users who are able to log in.)
	 * @return an array of user record objects.
	 */
	public static SUser[] getUsers(DataContext dc, int groupID, boolean includeFields, boolean includeInactive) {
		SQLRepository repository = dc.getRepository();

		// Filtering by group, activity and field loading is left to the repository; this method
		// only passes the arguments on with FieldData's field-definition lookup and copies the
		// list into an array.
		List<SUser> users = repository.getUsers(groupID, includeFields, includeInactive, FieldData.getFieldDefinitionLookupByID(dc));

		return users.toArray(new SUser[users.size()]);
	}

	/**
	 * Return a user record by ID. On a non-enterprise server the system user is returned.
	 * 
	 * @param dc
	 *            Current data context.
	 * @param userID
	 *            ID of the user.
	 * @return a user record by ID.
	 */
	public static SUser getUser(DataContext dc, int userID) {
		// The check, the load and the put all run under one lock, so two threads that miss on the
		// same ID cannot both query and overwrite each other's entry.
		synchronized (userByIDCache) {
			SQLRepository repository = dc.getRepository();
			ByRef<SUser> userRef = userByIDCache.get(userID);
			if (userRef == null) {
				if (ServerSettings.isEnterpriseServer()) {
					// The result is cached even when it is null, and extended fields are attached
					// only when a record was found.
					SUser user = repository.getUser(userID);
					if (user != null) {
						user.fields = FieldData.getUserFields(dc, userID);
					}
					userRef = new ByRef<SUser>(user);
					userByIDCache.put(userID, userRef);
				} else {
					// Any ID maps to the system user here and is cached under the ID asked for;
					// for example getUser(dc, 42) caches the system user under key 42.
					userRef = new ByRef<SUser>(dc.getRepository().getSystemUser());
					userByIDCache.put(userID, userRef);
				}
			}
			// May be null on an enterprise server when no user has this ID.
			return userRef.value;
		}
	}

	/**
	 * Return a user record by user name.
	 * 
	 * @param dc
	 *            Current data context.
	 * @param userName
	 *            name of the user.
	 * @return a user record by user name.
	 */
	public static SUser getUserByName(DataContext dc, String userName) {
		// Reads through the name cache and passes false for includeInactive, so only active users
		// are found.
		return getUser(dc, userName, false, true);
	}

	public static SUser getLinkedUser(DataContext dc, String userName, boolean onlyIfUnique) {
		SQLRepository repository = dc.getRepository();
		// Not cached; passes false for the repository's third argument whatever the caller's flags
		// are.
		return repository.getLinkedUser(userName, onlyIfUnique, false);
	}

	/**
	 * Return a particular user
	 * 
	 * @param dc
	 * @param userName
	 * @return
	 */
	public static LoginUser getLoginUser(DataContext dc, String userName) {
		// useCache is false, so the record is always read fresh, but the fresh result still
		// replaces the entries in both the name and ID caches.
		return getLoginUser(dc, getUser(dc, userName, false, false));
	}

	/**
	 * Return a particular user
	 * 
	 * @param dc
	 * @param userID
	 * @return
	 */
	public static LoginUser getLoginUser(DataContext dc, int userID) {
		// Goes straight to the repository and loads fields every time, neither reading nor filling
		// the user caches.
		SUser user = dc.getRepository().getUser(userID);
		if (user != null) {
			user.fields = FieldData.getUserFields(dc, user.ID);
		}
		return getLoginUser(dc, user);
	}

	/**
	 * Return the builtin system user.
	 * 
	 * @param dc
	 * @return
	 */
	public static LoginUser getSystemLoginUser(DataContext dc) {
		SUser user = dc.getRepository().getSystemUser();
		if (user != null) {
			user.fields = FieldData.getUserFields(dc, user.ID);
		}
		return getLoginUser(dc, user);
	}

	/**
	 * Returns the anonymous user on an enterprise server, otherwise the system user is returned
	 * 
	 * @param dc
	 * @return
	 */
	public static LoginUser getAnonymousLoginUser(DataContext dc) {
		if (ServerSettings.isEnterpriseServer()) {
			// Looks up the user named exactly "Anonymous" among active users; if there is none,
			// the null user makes this return null.
			return getLoginUser(dc, "Anonymous");
		}
		return getSystemLoginUser(dc);
	}

	/**
	 * Turns a loaded SUser into a LoginUser, returning null for a null user; group permissions are
	 * attached only on an enterprise server.
	 */
	private static LoginUser getLoginUser(DataContext dc, SUser user) {
		if (user != null) {
			LoginUser loginUser = new LoginUser(user);
			if (ServerSettings.isEnterpriseServer()) {
				if (loginUser.isSystemAdmin()) {
					// System administrator has permission to do everything in all groups
					List<SPermission> perms = new ArrayList<SPermission>();
					// A system administrator gets one made-up permission record per group with
					// mask 0xfff instead of stored records; with three groups, three records are
					// built.
					SGroup[] groups = getGroups(dc);
					for (SGroup group : groups) {
						SPermission perm = new SPermission();
						perm.userID = user.ID;
						perm.groupID = group.ID;
						perm.permissions = 0xfff;
						perms.add(perm);
					}
					loginUser.setGroupPermission(dc, perms);
				} else {
					// Passes -1 as the group ID to getPermissions, which reads either
					// PermissionManager's computed permissions or the repository's stored records.
					loginUser.setGroupPermission(dc, getPermissions(dc, user.ID, -1));
				}
			}
			return loginUser;
		}
		return null;
	}

	private static SUser getUser(DataContext dc, String userName, boolean includeInactive, boolean useCache) {
		synchronized (userByNameCache) {
			// With useCache false the cached entry is skipped but still overwritten below; the
			// cache key is the name only, and both callers here pass false for includeInactive.
			ByRef<SUser> userRef = useCache ? userByNameCache.get(userName) : null;
			if (userRef == null) {
				SQLRepository repository = dc.getRepository();
				SUser user = repository.getUser(userName, includeInactive);
				if (user != null) {
					user.fields = FieldData.getUserFields(dc, user.ID);
				}
				userRef = new ByRef<SUser>(user);
				// A missing user is cached under the name only; a found user is also cached under
				// its ID, sharing the same ByRef.
				userByNameCache.put(userName, userRef);
				if (user != null) {
					userByIDCache.put(user.ID, userRef);
				}
			}
			return userRef.value;
		}
	}

	/**
	 * Return the name of the user with the given ID
	 * 
	 * @param dc
	 * @param userID
	 * @return
	 */
	public static String getUserName(DataContext dc, int userID) {
		// Uses the cached ID lookup, so on a non-enterprise server this gives the system user's
		// name for any ID.
		SUser user = getUser(dc, userID);
		return user != null ? user.name : null;
	}

	/**
	 * Return the groups for a user
	 * 
	 * @param dc
	 * @param userID
	 * @return
	 */
	public static SGroup[] getGroupsForUser(DataContext dc, int userID) {
		SQLRepository repository = dc.getRepository();
		if (ServerSettings.isWorkgroupServer()) {
			// A workgroup server always answers with the single built-in system group and never
			// touches the cache.
			return new SGroup[] { SGroup.SYSTEM_GROUP };
		} else {
			synchronized (usersGroupsCache) {
				SGroup[] groups = usersGroupsCache.get(userID);
				if (groups == null) {
					// An ID of 0 or below gets every group from getGroups instead of a per-user
					// lookup; for example users 0 and -1 both get the full list.
					if (userID > 0) {
						if (ServerSettings.useAccessControlLists()) {
							groups = PermissionManager.getGroupsForUser(dc, userID);
						} else {
							groups = repository.getGroupsForUser(userID);
						}
					} else {
						groups = getGroups(dc);
					}
					// Whatever was found is cached, including an empty array, until the cache is
					// cleared.
					usersGroupsCache.put(userID, groups);
				}
				return groups;
			}
		}
	}

	/**
	 * Return the current group IDs for this datacontext. If there is a specific group set in the current context then we just use that. Otherwise, we return
	 * all group IDs for the current user.
	 * 
	 * @param dc
	 * @return
	 */
	public static Set<Integer> getCurrentGroups(DataContext dc) {
		// Stays empty when the context has no current user.
		Set<Integer> groupIDs = new HashSet<Integer>();
		LoginUser loginUser = dc.getCurrentUser();
		if (loginUser != null) {
			// A group set on the context wins, so the result holds just that one ID even if the
			// user belongs to more groups.
			Integer groupID = dc.getCurrentGroupID();
			if (groupID != null) {
				groupIDs.add(groupID);
			} else {
				// Get all of the groups for a user
				SGroup[] groups = getGroupsForUser(dc, loginUser.getUserID());
				for (SGroup group : groups) {
					groupIDs.add(group.ID);
				}
			}
		}
		return groupIDs;
	}

	/**
	 * Return all accessible group IDs for the current datacontext. This is all of the groupIDs that the user has access to.
	 * 
	 * @param dc
	 * @return
	 */
	public static Set<Integer> getAccessibleGroups(DataContext dc) {
		Set<Integer> groupIDs = new HashSet<Integer>();
		LoginUser loginUser = dc.getCurrentUser();
		if (loginUser != null) {
			// Unlike getCurrentGroups, this ignores any current group in the context and always
			// gives every group for the user.
			SGroup[] groups = getGroupsForUser(dc, loginUser.getUserID());
			for (SGroup group : groups) {
				groupIDs.add(group.ID);
			}
		}
		return groupIDs;
	}

	/**
	 * return the list of groups in this repository.
	 * 
	 * @param dc
	 * @return
	 */
	public static SGroup[] getGroups(DataContext dc) {
		SQLRepository repository = dc.getRepository();
		List<SGroup> groups = groupsCache.getValue();
		if (groups == null) {
			groups = repository.getGroups();
			// Only filled on a miss; the list object itself is kept in the cache.
			groupsCache.setValue(groups);
		}
		return groups.toArray(new SGroup[groups.size()]);
	}

	/**
	 * return a group. If the ID is -1 or this is a workgroup server, then the built-in system group is returned. Throws if the group is not found.
	 * 
	 * @param dc
	 * @param groupID
	 * @return
	 */
	public static SGroup getGroup(DataContext dc, int groupID) {
		synchronized (groupByIDCache) {
			SGroup group = groupByIDCache.get(groupID);
			if (group == null) {
				// A group ID of -1, or any ID on a workgroup server, gives the built-in system
				// group instead of a repository lookup.
				if (!ServerSettings.isWorkgroupServer() && groupID != -1) {
					group = dc.getRepository().getGroup(groupID);
				} else {
					group = PermissionsData.getSystemGroup(dc);
				}
				// An ID not found throws instead of returning null, and nothing is cached for it,
				// so the next call queries again.
				if (group == null) {
					throw new RuntimeException("Group [ID:" + groupID + "] - " + " not found");
				}
				groupByIDCache.put(groupID, group);
			}
			return group;
		}
	}

	public static SGroup getSystemGroup(DataContext dc) {
		synchronized (groupByIDCache) {
			// The system group is cached under key 0, so after this call getGroup(dc, 0) returns
			// the system group from the cache.
			SGroup group = groupByIDCache.get(0);
			if (group == null) {
				group = dc.getRepository().getSystemGroup();
				if (group != null) {
					groupByIDCache.put(0, group);
				}
			}
			return group;
		}
	}

	/**
	 * Unlike the ID lookup, a missing name gives null and is not cached.
	 */
	public static SGroup getGroup(DataContext dc, String groupName) {
		synchronized (groupByNameCache) {
			SGroup group = groupByNameCache.get(groupName);
			if (group == null) {
				group = dc.getRepository().getGroup(groupName);
				if (group != null) {
					groupByNameCache.put(groupName, group);
				}
			}
			return group;
		}
	}

	public static String getGroupName(DataContext dc, int groupID) {
		// getGroup(int) throws for an unknown ID, so that exception passes through here rather
		// than a null result.
		SGroup group = getGroup(dc, groupID);
		return group != null ? group.name : null;
	}

	public static Integer getGroupID(DataContext dc, String groupName) {
		SGroup group = getGroup(dc, groupName);
		// Returns null when no group has this name.
		return group != null ? group.ID : null;
	}

	/**
	 * save a permission record.
	 * 
	 * @param dc
	 * @param userID
	 * @param groupID
	 * @param permissions
	 * @throws PermissionException
	 */
	public static void setPermission(DataContext dc, int userID, int groupID, int permissions) throws PermissionException {
		// The admin check runs before any write, so a refused call leaves the stored records
		// unchanged.
		checkHasAdminPermission(dc, groupID, "edit permissions");
		SQLRepository repository = dc.getRepository();
		repository.savePermission(userID, groupID, permissions);
		CacheManager.invalidate(dc, 6);
	}

	/**
	 * delete a permissions record.
	 * 
	 * @param dc
	 * @param groupID
	 * @param userID
	 * @throws PermissionException
	 */
	public static void deletePermission(DataContext dc, int userID, int groupID) throws PermissionException {
		checkHasAdminPermission(dc, groupID, "edit permissions");
		SQLRepository repository = dc.getRepository();
		repository.deletePermission(userID, groupID);
		CacheManager.invalidate(dc, 6);
	}

	/**
	 * save a user record.
	 * 
	 * @param dc
	 * @param user
	 * @return
	 * @throws PermissionException
	 */
	public static int saveUser(DataContext dc, SUser user) throws PermissionException {
		// Users may save their own record without admin rights; saving anyone else needs admin
		// permission checked with group -1.
		if (user.ID != dc.getCurrentUserID()) {
			// need admin permission to edit OTHER users
			checkHasAdminPermission(dc, -1, "edit this user");
		}
		int id = saveUserUnchecked(dc, user);
		CacheManager.invalidate(dc, 6);
		return id;
	}

	/**
	 * A negative ID means a new user, who gets the repository's next ID and is inserted; any other
	 * ID replaces the existing record.
	 */
	public static int saveUserUnchecked(DataContext dc, SUser user) {
		SQLRepository repository = dc.getRepository();
		boolean isNew = user.ID < 0;
		// A record with ID 0 is always saved as active, whatever its inactive flag held.
		if (user.ID == 0) {
			user.inactive = false;
		}
		if (isNew) {
			user.ID = repository.getNextID();
			repository.insertUser(user);
		} else {
			repository.replaceUser(user);
		}
		if (user.fields != null) {
			// Picklist values are updated before the field rows are written; the last argument is
			// true only for users that already existed.
			FieldData.updateExtensiblePicklistValues(dc, user.fields);
			repository.replaceUserFields(user.ID, user.fields, FieldData.getFieldDefinitionLookupByID(dc), !isNew);
		}
		// Runs here too, so saveUser's own invalidate call follows a second one.
		CacheManager.invalidate(dc, 6);
		return user.ID;
	}

	/**
	 * save a group record.
	 * 
	 * @param dc
	 * @param group
	 * @return
	 * @throws PermissionException
	 */
	public static int saveGroup(DataContext dc, SGroup group) throws PermissionException {
		// For a new group the check runs with its still-negative ID, before a real ID is assigned.
		checkHasAdminPermission(dc, group.ID, "edit groups");
		SQLRepository repository = dc.getRepository();
		if (group.ID < 0) {
			group.ID = repository.getNextID();
			repository.insertGroup(group);
			// Group settings are created only after the insert, once the new group has its real
			// ID.
			SettingsData.createGroupSettings(dc, group);
		} else {
			repository.replaceGroup(group);
		}
		CacheManager.invalidate(dc, 6);
		return group.ID;
	}

	/**
	 * save a role record.
	 * 
	 * @param dc
	 * @param role
	 * @return roleID of the object saved
	 * @throws PermissionException
	 */
	public static int saveRole(DataContext dc, SRole role) throws PermissionException {
		// Roles are not tied to one group here, so the check uses group -1.
		checkHasAdminPermission(dc, -1, "edit roles");
		SQLRepository repository = dc.getRepository();
		if (role.ID < 0) {
			role.ID = repository.getNextID();
			repository.insertRole(role);
		} else {
			repository.replaceRole(role);
		}
		CacheManager.invalidate(dc, 6);
		return role.ID;
	}

	/**
	 * delete a group record
	 * 
	 * @param dc
	 * @param groupID
	 * @throws PermissionException
	 */
	public static void deleteGroup(DataContext dc, int groupID) throws PermissionException {
		// Checked against the group being deleted.
		checkHasAdminPermission(dc, groupID, "edit groups");
		SQLRepository repository = dc.getRepository();
		repository.deleteGroup(groupID);
		CacheManager.invalidate(dc, 6);
	}

	/**
	 * delete a role record
	 * 
	 * @param dc
	 * @param roleID
	 * @throws PermissionException
	 */
	public static void deleteRole(DataContext dc, int roleID) throws PermissionException {
		// Uses group -1, the same check as saveRole.
		checkHasAdminPermission(dc, -1, "edit roles");
		SQLRepository repository = dc.getRepository();
		repository.deleteRole(roleID);
		CacheManager.invalidate(dc, 6);
	}

	/**
	 * delete a user record.
	 * 
	 * @param dc
	 * @param userID
	 * @throws PermissionException
	 */
	public static void deleteUser(DataContext dc, int userID) throws PermissionException {
		// Admin permission is checked with group -1 before the repository deletes the user.
		checkHasAdminPermission(dc, -1, "edit users");
		SQLRepository repository = dc.getRepository();
		repository.deleteUser(userID);
		CacheManager.invalidate(dc, 6);
	}

	/**
	 * 
	 * @param dc
	 * @param groupID
	 * @return The list of role objects for a group
	 */
	public static List<SRole> getRoles(DataContext dc, int groupID) {
		SQLRepository repository = dc.getRepository();
		// The groupID is passed to the repository unchanged; getRoleByName passes -1.
		return repository.getRoles(groupID);
	}

	/**
	 * 
	 * @param dc
	 * @param roleID
	 * @return the role object for a particular role
	 */
	public static SRole getRole(DataContext dc, int roleID) {
		SQLRepository repository = dc.getRepository();
		return repository.getRole(roleID);
	}

	/**
	 * 
	 * @param dc
	 * @param roleName
	 * @return the role object for a particular role
	 */
	public static SRole getRoleByName(DataContext dc, String roleName) {
		SQLRepository repository = dc.getRepository();
		// Loads the roles for -1 and scans them for an exact, case-sensitive name match, returning
		// the first one or null.
		List<SRole> roles = repository.getRoles(-1);
		for (SRole role : roles) {
			if (role.name.equals(roleName)) {
				return role;
			}
		}
		return null;
	}

	/**
	 * delete a role permission records.
	 * 
	 * @param dc
	 * @param roleID
	 * @param groupID
	 * @throws PermissionException
	 */
	public static void deleteRolePermission(DataContext dc, int roleID, int groupID) throws PermissionException {
		// The check uses the group of the role permission being removed.
		checkHasAdminPermission(dc, groupID, "edit permissions");
		SQLRepository repository = dc.getRepository();
		repository.deleteRolePermission(roleID, groupID);
		CacheManager.invalidate(dc, 6);
	}

	/**
	 * save a role permission record.
	 * 
	 * @param dc
	 * @param roleID
	 * @param groupID
	 * @param permissions
	 * @throws PermissionException
	 */

	public static void setRolePermission(DataContext dc, int roleID, int groupID, int permissions) throws PermissionException {
		// Same check as deleteRolePermission, against the group the permission is saved for.
		checkHasAdminPermission(dc, groupID, "edit permissions");
		SQLRepository repository = dc.getRepository();
		repository.saveRolePermission(roleID, groupID, permissions);
		CacheManager.invalidate(dc, 6);
	}

	/**
	 * Get role permission records 
	 * @param dc
	 * @param roleID
	 * @param groupID
	 * @return
	 */
	public static List<SRolePermission> getRolePermissions(DataContext dc, int roleID, int groupID) {
		// Not cached and not permission checked.
		return dc.getRepository().getRolePermissions(roleID, groupID);
	}
	

	/**
	 * Get the permission records specific to a user. When access control lists are in use, we return the calculated permissions,
	 * otherwise we return the stored permission records.
	 * 
	 * @param dc
	 * @param userID
	 * @param groupID
	 * @return
	 */
	public static List<SPermission> getPermissions(DataContext dc, int userID, int groupID) {
		SQLRepository repository = dc.getRepository();
		// In access-control-list mode the permissions are computed by PermissionManager; otherwise
		// stored records are read.
		if (ServerSettings.useAccessControlLists()) {
			return PermissionManager.getGroupPermissions(dc, userID, groupID);
		}
		return repository.getPermissions(userID, groupID);
	}

	/**
	 * throw an exception if the current user does not have admin permission.
	 * 
	 * @param dc
	 * @param groupID
	 * @param action
	 * @throws PermissionException
	 */
	public static void checkHasAdminPermission(DataContext dc, int groupID, String action) throws PermissionException {
		// The action text is appended to the exception message shown for a refusal.
		if (!hasAdminPermission(dc, groupID)) {
			throw new PermissionException("You don't have permission to " + action);
		}
	}

	public static void checkHasSysAdminPermission(DataContext dc, String action) throws PermissionException {
		// Same as checkHasAdminPermission but always checks with group -1.
		if (!hasSystemAdminPermission(dc)) {
			throw new PermissionException("You don't have permission to " + action);
		}
	}

	public static boolean hasAdminPermission(DataContext dc, int groupID) {
		// Checks permission flag 256 for the given group.
		return hasPermission(dc, 256, groupID);
	}

	public static boolean hasSystemAdminPermission(DataContext dc) {
		// Checks the same flag 256 with group -1.
		return hasPermission(dc, 256, -1);
	}

	public static boolean hasPermission(DataContext dc, int which, int groupID) {
		// Passes -1 as the catalog ID.
		return hasPermission(dc, which, groupID, -1);
	}

	public static boolean hasPermission(DataContext dc, int which, int groupID, int catalogID) {
		// System administrator always has permission
		LoginUser loginUser = dc.getCurrentUser();
		// A system administrator in the context returns true before any other lookup is made.
		if (loginUser != null && loginUser.isSystemAdmin()) {
			return true;
		}
		if (ServerSettings.useAccessControlLists()) {
			// Only this branch uses catalogID; the repository branch below takes just the flag and
			// group.
			return PermissionManager.hasPermission(dc, which, groupID, catalogID);
		}
		SQLRepository repository = dc.getRepository();
		return repository.hasPermission(which, groupID);
	}

	/**
	 * Save the user record of a login user without permission checks.
	 * 
	 * @param dc
	 * @param loginUser
	 * @return
	 * @throws Exception
	 */
	public static LoginUser saveLoginUser(DataContext dc, LoginUser loginUser) throws Exception {
		// Saves with no permission check and writes the assigned ID back, so a new user's negative
		// ID becomes the real one.
		SUser user = loginUser.getUser();
		user.ID = saveUserUnchecked(dc, user);
		// reload the logged in user to get the user's permissions
		return PermissionsData.getLoginUser(dc, user);
	}
}
