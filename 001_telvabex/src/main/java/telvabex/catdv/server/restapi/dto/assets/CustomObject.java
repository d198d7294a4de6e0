/*
 * Converts an SCustomObject into a DTO that names its class by the identifier the caller passes
 * in, and builds new objects from JSON. toSCustomObject resolves the "objectClass" identifier to a
 * class ID before it calls applyUpdate. The order matters because applyUpdate passes that ID to
 * FieldManager.applyUpdatesToFields together with the JSON fields.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SField;
import telvabex.common.rest.serialization.JSONObject;

/**
 * An object of a custom object class, with its metadata fields.
 */
public class CustomObject extends BaseDTO
{
	public String objectClass;
	public String name;
	public long createdDate;
	public long lastModifiedDate;
	public MetadataFields fields;

	public CustomObject(SCustomObject customObject, String objectClass)
	{
		// ID is set directly because the no-argument BaseDTO constructor runs here.
		ID = customObject.ID;
		this.objectClass = objectClass;
		name = customObject.name;
		createdDate = customObject.createdDate;
		lastModifiedDate = customObject.lastModifiedDate;
		// A null field array is converted as an empty one, so fields is always present in the
		// JSON.
		fields = FieldManager.convertFieldsToMetadataFields(customObject.fields != null ? customObject.fields : new SField[0], true);
	}

	/**
	 * A new object (ID -1) of the class named by "objectClass".
	 */
	public static SCustomObject toSCustomObject(DataContext context, JSONObject jsonCustomObject) throws Exception
	{
		SCustomObject customObject = new SCustomObject();
		customObject.ID = -1;
		Integer objectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonCustomObject.getMandatoryString("objectClass"));
		// An identifier that names no class is rejected here, before any fields are applied.
		if (objectClassID == null)
			throw new IllegalArgumentException("Unknown objectClass '" + jsonCustomObject.getString("objectClass") + "'");
		customObject.objectClassID = objectClassID;
		applyUpdate(context, jsonCustomObject, customObject);
		return customObject;
	}

	public static void applyUpdate(DataContext context, JSONObject jsonCustomObject, SCustomObject customObject)
	{
		// Only the name and fields can change; the class and both dates are not read from the
		// JSON.
		customObject.name = jsonCustomObject.getString("name", customObject.name);
		customObject.fields = FieldManager.applyUpdatesToFields(context, customObject.fields, jsonCustomObject.getJSONObject("fields"), customObject.objectClassID);
	}
}
