/*
 * Converts media store root paths between SMediaStorePath and the REST form. The constructor
 * copies a stored path, nesting its path type when one is loaded. toSMediaStorePath needs the
 * owning store and the path itself, then fills the optional values through applyUpdate, which also
 * updates existing paths.
 */
package telvabex.catdv.server.restapi.dto.settings;

import telvabex.catdv.shared.SMediaStorePath;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A root path of a media store. status and statusDetails report whether the path can be read
 * from this server, when the store was fetched with details.
 */
public class MediaPath
{
	public Integer ID;
	public int mediaStoreID;
	@DoNotSerializeIfNull
	public Integer pathTypeID;
	@DoNotSerializeIfNull
	public MediaPathType pathType;
	public String path;
	public int pathOrder;
	@DoNotSerializeIfNull
	public Integer status;
	@DoNotSerializeIfNull
	public String statusDetails;

	public MediaPath(SMediaStorePath mediaPath)
	{
		ID = mediaPath.ID;
		mediaStoreID = mediaPath.mediaStoreID;
		// The REST name pathTypeID maps to mediaStorePathTypeID on the record; applyUpdate uses
		// the same mapping.
		pathTypeID = mediaPath.mediaStorePathTypeID;
		pathType = mediaPath.pathType != null ? new MediaPathType(mediaPath.pathType) : null;
		path = mediaPath.path;
		pathOrder = mediaPath.pathOrder;
		status = mediaPath.status;
		statusDetails = mediaPath.statusDetails;
	}

	/**
	 * A new path (ID -1) of the store named by mediaStoreID; path is required.
	 */
	public static SMediaStorePath toSMediaStorePath(JSONObject jsonMediaPath) throws Exception
	{
		SMediaStorePath mediaPath = new SMediaStorePath();
		mediaPath.ID = -1;
		// mediaStoreID is fixed when the path is created; applyUpdate does not read it, so an
		// update cannot move a path to another store.
		mediaPath.mediaStoreID = jsonMediaPath.getMandatoryInteger("mediaStoreID");
		mediaPath.path = jsonMediaPath.getMandatoryString("path");
		applyUpdate(jsonMediaPath, mediaPath);
		return mediaPath;
	}

	public static void applyUpdate(JSONObject jsonMediaPath, SMediaStorePath mediaPath)
	{
		mediaPath.mediaStorePathTypeID = jsonMediaPath.getInteger("pathTypeID", mediaPath.mediaStorePathTypeID);
		mediaPath.path = jsonMediaPath.getString("path", mediaPath.path);
		// Without a pathOrder key the record's current order is kept.
		mediaPath.pathOrder = jsonMediaPath.getInt("pathOrder", mediaPath.pathOrder);
	}
}
