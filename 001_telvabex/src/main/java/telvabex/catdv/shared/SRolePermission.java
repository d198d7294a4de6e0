/*
 * Links one role to one group with a bit mask of permissions, and has no ID of its own.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A row of the c_roleperm table: a role's permission bits in a group. */
public class SRolePermission implements Serializable {
	private static final long serialVersionUID = 1L;

	public int roleID;
	public int groupID;
	public int permissions;
}
