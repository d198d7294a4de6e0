/*
 * Links one user to one group with a bit mask of permissions, and has no ID of its own.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A row of the c_permission table: a user's permission bits in a group. */
public class SPermission implements Serializable {
	private static final long serialVersionUID = 1L;

	public int userID;
	public int groupID;
	public int permissions;
}
