/*
 * Combines a user row with the per-group permission bits set through setGroupPermission, and
 * answers admin and access questions from them. The permission map keeps the latest bits for each
 * group. The accessible-group list, with names looked up through PermissionsData, is rebuilt on
 * each call. Several setters write straight through to the SUser row.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.shared.IDNamePair;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SUser;

/**
 * A user who is logged in: the user row plus the permissions held in each group (set on an
 * enterprise server). Bit 0x100 makes the user an administrator of that group, and of everything
 * when held in group 0.
 */
public class LoginUser {

	private static final int ADMIN_PERMISSION = 0x100;

	private final SUser user;
	/**
	 * Keeps insertion order; a group listed twice keeps its last bits but its first position.
	 */
	private final Map<Integer, Integer> groupPermissions = new LinkedHashMap<Integer, Integer>();
	private final List<IDNamePair> accessibleGroups = new ArrayList<IDNamePair>();

	public LoginUser(SUser user) {
		this.user = user;
	}

	public SUser getUser() { return user; }
	public int getUserID() { return user.ID; }
	public String getName() { return user.name; }
	public String getRealName() { return user.realname; }
	public int getPassword() { return user.password; }
	public int getRoleID() { return user.roleID; }
	public void setRoleID(int roleID) { user.roleID = roleID; }
	public String getRoleName() { return user.roleName; }
	public boolean isInactive() { return user.inactive; }
	public SField[] getFields() { return user.fields; }
	public void setFields(SField[] fields) { user.fields = fields; }

	public boolean isAnonymousUser() {
		return "Anonymous".equalsIgnoreCase(user.name);
	}

	/** Replaces the permissions; groups with no permission bits are not accessible. */
	public void setGroupPermission(DataContext dc, List<SPermission> permissions) {
		// Both collections are cleared first, so each call replaces the previous permissions.
		groupPermissions.clear();
		accessibleGroups.clear();
		for (SPermission p : permissions) {
			groupPermissions.put(p.groupID, p.permissions);
			if (p.permissions != 0) {
				accessibleGroups.add(new IDNamePair(p.groupID, PermissionsData.getGroupName(dc, p.groupID)));
			}
		}
	}

	/** The built-in system user, or an administrator of group 0. */
	public boolean isSystemAdmin() {
		Integer perms = groupPermissions.get(0);
		// Example: bits 0x101 in group 0 make a system admin, while the same bits in group 5 make
		// only a group admin of group 5.
		return user.ID == SUser.SYSTEM_USER.ID || (perms != null && (perms & ADMIN_PERMISSION) != 0);
	}

	public boolean isGroupAdmin() {
		return getAdminGroupIDs().size() > 0;
	}

	public boolean isAdmin() {
		return isSystemAdmin() || isGroupAdmin();
	}

	public Set<Integer> getAdminGroupIDs() {
		Set<Integer> ids = new HashSet<Integer>();
		// Group 0 is included when it has the admin bit, so a system admin by permission is also a
		// group admin.
		for (Map.Entry<Integer, Integer> e : groupPermissions.entrySet()) {
			if ((e.getValue() & ADMIN_PERMISSION) != 0) {
				ids.add(e.getKey());
			}
		}
		return ids;
	}

	public Set<Integer> getAccessibleGroupIDs() {
		Set<Integer> ids = new HashSet<Integer>();
		for (IDNamePair group : accessibleGroups) {
			// The IDs come from the group IDs passed to setGroupPermission.
			ids.add((Integer)group.ID);
		}
		return ids;
	}

	/** ID and name of each group the user has some permission in. */
	public List<IDNamePair> getAccessibleGroups() {
		// Returns the internal list itself, so changes by the caller alter this user's accessible
		// groups until the next setGroupPermission call.
		return accessibleGroups;
	}
}
