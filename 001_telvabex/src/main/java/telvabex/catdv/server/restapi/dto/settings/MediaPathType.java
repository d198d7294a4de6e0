/*
 * Converts media store path types between SMediaStorePathType and the REST form.
 * toSMediaStorePathType insists on mediaType for a new record and then, like the update path, lets
 * applyUpdate copy each key present over the current value.
 */
package telvabex.catdv.server.restapi.dto.settings;

import telvabex.catdv.shared.SMediaStorePathType;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * What a media store path holds: mediaType "hires" or "proxy", optionally a named subtype (for
 * example a second proxy format), and the target it is kept for.
 */
public class MediaPathType
{
	public Integer ID;
	public String mediaType;
	@DoNotSerializeIfNull
	public String mediaSubType;
	@DoNotSerializeIfNull
	public String target;

	public MediaPathType(SMediaStorePathType pathType)
	{
		ID = pathType.ID;
		mediaType = pathType.mediaType;
		mediaSubType = pathType.mediaSubType;
		target = pathType.target;
	}

	/**
	 * A new path type (ID -1); mediaType is required.
	 */
	public static SMediaStorePathType toSMediaStorePathType(JSONObject jsonPathType) throws Exception
	{
		SMediaStorePathType pathType = new SMediaStorePathType();
		pathType.ID = -1;
		// A missing mediaType fails here; applyUpdate reads the same key again, and on later
		// updates leaving it out keeps the stored type.
		pathType.mediaType = jsonPathType.getMandatoryString("mediaType");
		applyUpdate(jsonPathType, pathType);
		return pathType;
	}

	public static void applyUpdate(JSONObject jsonPathType, SMediaStorePathType pathType)
	{
		pathType.mediaType = jsonPathType.getString("mediaType", pathType.mediaType);
		pathType.mediaSubType = jsonPathType.getString("mediaSubType", pathType.mediaSubType);
		pathType.target = jsonPathType.getString("target", pathType.target);
	}
}
