/*
 * Converts roles between SRole and the REST form: the constructor copies name and notes for
 * output, and toSRole builds a new record and then reuses applyUpdate, which the update path calls
 * on existing roles.
 */
package telvabex.catdv.server.restapi.dto.security;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SRole;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A role; permissions are the role's permission names in one group, when asked for.
 */
public class Role extends BaseDTO
{
	public String name;
	public String notes;
	@DoNotSerializeIfNull
	public String[] permissions;

	public Role(SRole role)
	{
		super(role);
		name = role.name;
		// permissions is not filled here; it stays null and is left out of the output unless set
		// afterwards.
		notes = role.notes;
	}

	/**
	 * A new role (ID -1); the name is required.
	 */
	public static SRole toSRole(JSONObject jsonRole) throws Exception
	{
		SRole role = new SRole(-1);
		// A missing name fails here, before applyUpdate runs; applyUpdate then reads the same name
		// again.
		role.name = jsonRole.getMandatoryString("name");
		applyUpdate(jsonRole, role);
		return role;
	}

	public static void applyUpdate(JSONObject jsonRole, SRole role)
	{
		role.name = jsonRole.getString("name", role.name);
		role.notes = jsonRole.getString("notes", role.notes);
	}
}
