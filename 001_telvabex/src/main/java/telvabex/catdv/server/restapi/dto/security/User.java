/*
 * Converts users between SUser and the REST form. The constructor copies the record for output,
 * taking the role name from the SRole passed in when there is one and converting custom fields
 * with FieldManager. toSUser makes a new record and fills it through applyUpdate, the same method
 * the update path uses on an existing user, so each JSON key left out keeps its current value.
 */
package telvabex.catdv.server.restapi.dto.security;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Encryption;

/**
 * A user. The password hash is never sent; a "password" key sets a new password.
 */
public class User extends BaseDTO
{
	public String name;
	public String realname;
	public String email;
	public String notes;
	public int roleID;
	@DoNotSerializeIfNull
	public String roleName;
	public boolean inactive;
	@DoNotSerializeIfNull
	public MetadataFields fields;

	public User(SUser user, SRole role)
	{
		super(user);
		name = user.name;
		realname = user.realname;
		email = user.email;
		notes = user.notes;
		roleID = user.roleID;
		// A null role falls back to the role name already held on the user record.
		roleName = role != null ? role.name : user.roleName;
		inactive = user.inactive;
		// Users without custom fields send no fields key at all.
		fields = user.fields != null ? FieldManager.convertFieldsToMetadataFields(user.fields, true) : null;
	}

	/**
	 * A new user (ID -1); the name is required.
	 */
	public static SUser toSUser(DataContext context, JSONObject jsonUser) throws Exception
	{
		SUser user = new SUser(-1);
		user.name = jsonUser.getMandatoryString("name");
		applyUpdate(context, jsonUser, user);
		return user;
	}

	/**
	 * Partial update; "fields" replaces only the user fields it names.
	 */
	public static void applyUpdate(DataContext context, JSONObject jsonUser, SUser user)
	{
		user.name = jsonUser.getString("name", user.name);
		user.realname = jsonUser.getString("realname", user.realname);
		user.email = jsonUser.getString("email", user.email);
		user.notes = jsonUser.getString("notes", user.notes);
		user.roleID = jsonUser.getInt("roleID", user.roleID);
		user.inactive = jsonUser.getBoolean("inactive", user.inactive);
		String password = jsonUser.getString("password");
		// Only a present "password" key changes the record, and only the hash from
		// Encryption.hashPassword is assigned to it.
		if (password != null)
			user.password = Encryption.hashPassword(password);
		// Runs on every update, passing null to FieldManager when the JSON has no "fields" object;
		// whatever it returns replaces user.fields.
		user.fields = FieldManager.applyUpdatesToFields(context, user.fields, jsonUser.getJSONObject("fields"), 6);
	}
}
