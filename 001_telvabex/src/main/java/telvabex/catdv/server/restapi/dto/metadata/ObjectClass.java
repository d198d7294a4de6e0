/*
 * Maps SObjectClass records to their REST form and creates or renames custom classes from JSON.
 * New classes are always custom and get ID -1; after that only the name can be edited.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SObjectClass;
import telvabex.common.rest.serialization.JSONObject;

public class ObjectClass extends BaseDTO
{
	public String identifier;
	public String name;
	public boolean isBuiltIn;

	public ObjectClass(SObjectClass objectClass)
	{
		ID = objectClass.ID;
		identifier = objectClass.identifier;
		name = objectClass.name;
		isBuiltIn = objectClass.isBuiltIn;
	}

	/**
	 * A new custom class (ID -1); identifier and name are required.
	 */
	public static SObjectClass toSObjectClass(DataContext context, JSONObject jsonObjectClass) throws Exception
	{
		SObjectClass objectClass = new SObjectClass();
		objectClass.ID = -1;
		objectClass.identifier = jsonObjectClass.getMandatoryString("identifier");
		objectClass.name = jsonObjectClass.getMandatoryString("name");
		objectClass.isBuiltIn = false;
		return objectClass;
	}

	/**
	 * Only the name of a custom class can change; built-in classes are refused.
	 */
	public static void applyUpdate(DataContext context, JSONObject jsonObjectClass, SObjectClass objectClass)
	{
		// The check runs before any field is touched, so a refused update leaves the built-in
		// class unchanged.
		if (objectClass.isBuiltIn)
			throw new IllegalArgumentException("Built-in object class '" + objectClass.identifier + "' cannot be changed");
		// The identifier is never read here, so it stays fixed after creation, and an absent name
		// keeps the old one.
		objectClass.name = jsonObjectClass.getString("name", objectClass.name);
	}
}
