/*
 * Maps catalogs between the server-side SCatalog and a serializable REST object. The constructor
 * mirrors the catalog's properties for output, applyUpdate merges a client JSON body into an
 * existing SCatalog, and toSCatalog builds a fresh one for creation. Both write paths hand the
 * "fields" object to FieldManager with owner value 1.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseSeqDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SCatalog;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

public class Catalog extends BaseSeqDTO
{
	public Integer userID;
	@DoNotSerializeIfNull
	public String userName;
	public Integer groupID;
	@DoNotSerializeIfNull
	public String groupName;
	public String name;
	public String whoCreated;
	public String whoSaved;
	public String owner;
	public String comment;
	public Long whenCreated;
	public Long whenExtended;
	public Long whenSaved;
	public Long whenPublished;
	public Boolean readOnly;
	public Boolean readProtected;
	public Integer password;
	public String version;
	@DoNotSerializeIfNull
	public MetadataFields fields;

	/**
	 * Apart from fields, every property is copied as-is, nulls included; ID and seqNo come from
	 * the base constructor.
	 */
	public Catalog(final SCatalog sCatalog) {
		super(sCatalog);

		userID = sCatalog.userID;
		userName = sCatalog.userName;
		groupID = sCatalog.groupID;
		groupName = sCatalog.groupName;
		name = sCatalog.name;
		whoCreated = sCatalog.whoCreated;
		whoSaved = sCatalog.whoSaved;
		owner = sCatalog.owner;
		comment = sCatalog.comment;
		whenCreated = sCatalog.whenCreated;
		whenExtended = sCatalog.whenExtended;
		whenSaved = sCatalog.whenSaved;
		whenPublished = sCatalog.whenPublished;
		readOnly = sCatalog.readOnly;
		readProtected = sCatalog.readProtected;
		password = sCatalog.password;
		version = sCatalog.version;

		// A catalog without fields leaves this null, and DoNotSerializeIfNull then omits it from
		// the output.
		fields = (sCatalog.fields != null) ?
				FieldManager.convertFieldsToMetadataFields(sCatalog.fields, true) : null;
	}

	/**
	 * Each property keeps its current value when its key is absent, so a body holding only "name"
	 * renames the catalog and leaves the rest intact; owner, whoCreated, whoSaved and all
	 * timestamps are never changed here.
	 */
	public static void applyUpdate(final DataContext context, final JSONObject jsonCatalog, final SCatalog sCatalog)
	{
		// Do not permit change of user ID
		sCatalog.groupID = jsonCatalog.getInteger("groupID", sCatalog.groupID);
		sCatalog.name = jsonCatalog.getString("name", sCatalog.name);
		sCatalog.comment = jsonCatalog.getString("comment", sCatalog.comment);
		sCatalog.readOnly = jsonCatalog.getBoolean("readOnly", sCatalog.readOnly);
		sCatalog.readProtected = jsonCatalog.getBoolean("readProtected", sCatalog.readProtected);
		sCatalog.password = jsonCatalog.getInteger("password", sCatalog.password);
		sCatalog.version = jsonCatalog.getString("version", sCatalog.version);
		// Now fields
		final JSONObject jsonFields = jsonCatalog.getJSONObject("fields");
		// Ownership value passed to FieldManager for fields written through this path, the same as
		// in toSCatalog.
		final int userOwned = 1;
		// All new values will be overwritten by data, server-controlled values will be kept between updates
		sCatalog.fields =  FieldManager.applyUpdatesToFields(context, sCatalog.fields, jsonFields, userOwned);
	}

	/**
	 * Creates basic SCatalog used during creating of catalog.
	 * If fields are specified, converts to list.
	 *
	 * @param context data context of the current user
	 * @param jsonCatalog JSON object with catalog data
	 * @return SCatalog instance
	 * @throws Exception
	 */
	public static SCatalog toSCatalog(final DataContext context, final JSONObject jsonCatalog) throws Exception
	{
		// The new catalog always gets ID -1; no ID is read from the request body.
		final SCatalog sCatalog = new SCatalog(-1);
		sCatalog.userID = context.getCurrentUserID(); // User ID - current user
		// groupID is the only required key; name falls back to "Untitled", the flags to false and
		// password to 0.
		sCatalog.groupID = jsonCatalog.getMandatoryInteger("groupID");
		sCatalog.name = jsonCatalog.getString("name", "Untitled");
		sCatalog.owner = context.getCurrentUserName(); // Owner name - current user
		sCatalog.comment = jsonCatalog.getString("comment");
		sCatalog.readOnly = jsonCatalog.getBoolean("readOnly", false);
		sCatalog.readProtected = jsonCatalog.getBoolean("readProtected", false);
		sCatalog.password = jsonCatalog.getInt("password", 0);
		sCatalog.version = jsonCatalog.getString("version");

		// Now fields
		final JSONObject jsonFields = jsonCatalog.getJSONObject("fields");
		final int userOwned = 1;
		// No earlier fields exist to merge with, so only the request's values are converted.
		sCatalog.fields =  FieldManager.convertJsonObjectToFields(context, jsonFields, userOwned); // All new values
		return sCatalog;
	}
}
