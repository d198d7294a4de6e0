/*
 * Maps SFieldGroup records to their REST form and builds or edits them from JSON. toSFieldGroup
 * fills fixed defaults first and then runs applyUpdate, so the JSON's name, description and
 * identifierPrefix override those defaults. Later edits call applyUpdate alone, which touches only
 * those three fields.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.common.rest.serialization.JSONObject;

public class FieldGroup extends BaseDTO
{
	public String name;
	public String description;
	public String objectClass;
	public String identifierPrefix;
	public int originType;
	public String originInfo;

	public FieldGroup(SFieldGroup fieldGroup, String objectClass)
	{
		ID = fieldGroup.ID;
		name = fieldGroup.name;
		description = fieldGroup.description;
		this.objectClass = objectClass;
		identifierPrefix = fieldGroup.identifierPrefix;
		originType = fieldGroup.originType;
		originInfo = fieldGroup.originInfo;
	}

	/**
	 * A new group (ID -1) of clip fields unless "objectClass" says otherwise, created through the
	 * REST API (origin type 2).
	 */
	public static SFieldGroup toSFieldGroup(DataContext context, JSONObject jsonFieldGroup) throws Exception
	{
		SFieldGroup fieldGroup = new SFieldGroup();
		fieldGroup.ID = -1;
		fieldGroup.name = jsonFieldGroup.getMandatoryString("name");
		// An absent objectClass means "clip", and the identifier is resolved to a class ID through
		// the data context.
		fieldGroup.objectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonFieldGroup.getString("objectClass", "clip"));
		fieldGroup.identifierPrefix = "";
		fieldGroup.originType = 2;
		// Records the creating user's name inside the origin text.
		fieldGroup.originInfo = "Created by '" + context.getCurrentUserName() + "'";
		applyUpdate(context, jsonFieldGroup, fieldGroup);
		return fieldGroup;
	}

	/**
	 * Partial update. The object class and origin cannot change.
	 */
	public static void applyUpdate(DataContext context, JSONObject jsonFieldGroup, SFieldGroup fieldGroup)
	{
		// Each key falls back to the current value, so omitted keys leave the group unchanged.
		fieldGroup.name = jsonFieldGroup.getString("name", fieldGroup.name);
		fieldGroup.description = jsonFieldGroup.getString("description", fieldGroup.description);
		fieldGroup.identifierPrefix = jsonFieldGroup.getString("identifierPrefix", fieldGroup.identifierPrefix);
	}
}
