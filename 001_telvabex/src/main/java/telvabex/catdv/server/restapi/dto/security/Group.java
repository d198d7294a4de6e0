/*
 * Builds the REST view of a security group from an SGroup, turning its permission bitmaps into
 * sets of permission names with PermissionManager and copying its access control list when it has
 * one.
 */
package telvabex.catdv.server.restapi.dto.security;

import java.util.Set;

import telvabex.catdv.server.model.AccessControlList;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.logic.PermissionManager;
import telvabex.catdv.shared.SGroup;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

public class Group extends BaseDTO
{
	public String name;
	public String notes;
	/** The permission names a group can grant, for editors of defaultPermissions and acl */
	@DoNotSerializeIfNull
	public Set<String> permissions;
	@DoNotSerializeIfNull
	public Set<String> defaultPermissions;
	@DoNotSerializeIfNull
	public AccessControlList acl;

	public Group(SGroup group)
	{
		super(group);
		name = group.name;
		notes = group.notes;
		// A bitmap of -1 has every bit set, so this yields the full set of permission names
		// whatever the group's own permissions are.
		permissions = PermissionManager.convertBitmapToPermissionSet(-1);
		defaultPermissions = PermissionManager.convertBitmapToPermissionSet(group.defaultPerms);
		// Without an ACL on the group, acl stays null and the key is not sent.
		acl = group.acl != null ? new AccessControlList(group.acl) : null;
	}
}
