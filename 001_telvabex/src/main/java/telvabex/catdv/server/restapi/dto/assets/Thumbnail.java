/*
 * Converts between the server's SThumbnail and its REST form in both directions. The constructor
 * always copies the media ID and frame. It copies the timecode, orientation and recorded date only
 * when allFields is set. It base64-encodes the JPEG only when includeImageData is set and data
 * exists, and null fields are dropped from the JSON. toSThumbnail builds a fresh thumbnail with
 * the given IDs and then runs the same partial update used for edits.
 */
package telvabex.catdv.server.restapi.dto.assets;

import java.util.Base64;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A thumbnail of a source media frame. The JPEG comes base64-encoded in imageData when asked for.
 */
public class Thumbnail extends BaseDTO
{
	public int sourceMediaID;
	public int mediaFrame;
	@DoNotSerializeIfNull
	public Integer timecodeFrame;
	@DoNotSerializeIfNull
	public Short timecodeFormat;
	@DoNotSerializeIfNull
	public Short orientation;
	@DoNotSerializeIfNull
	public Long recordedDate;
	@DoNotSerializeIfNull
	public String imageData;

	public Thumbnail(SThumbnail thumbnail, boolean allFields, boolean includeImageData)
	{
		super(thumbnail);
		sourceMediaID = thumbnail.mediaID;
		mediaFrame = thumbnail.mediaFrame;
		if (allFields)
		{
			timecodeFrame = thumbnail.tcFrame;
			timecodeFormat = thumbnail.tcFmt;
			orientation = thumbnail.orientation;
			recordedDate = thumbnail.recDate;
		}
		if (includeImageData && thumbnail.jpegData != null)
			imageData = Base64.getEncoder().encodeToString(thumbnail.jpegData);
	}

	public static SThumbnail toSThumbnail(DataContext context, int thumbnailID, int sourceMediaID, JSONObject jsonThumbnail)
	{
		SThumbnail thumbnail = new SThumbnail(thumbnailID);
		thumbnail.mediaID = sourceMediaID;
		applyJsonUpdatesToThumbnail(context, thumbnail, jsonThumbnail);
		return thumbnail;
	}

	/**
	 * Partial update; imageData replaces the JPEG.
	 */
	public static void applyJsonUpdatesToThumbnail(DataContext context, SThumbnail thumbnail, JSONObject jsonThumbnail)
	{
		// Each key falls back to the thumbnail's current value, so a key absent from the JSON
		// leaves that field unchanged.
		thumbnail.mediaFrame = jsonThumbnail.getInt("mediaFrame", thumbnail.mediaFrame);
		thumbnail.tcFrame = jsonThumbnail.getInt("timecodeFrame", thumbnail.tcFrame);
		// The cast keeps only the low 16 bits, so a value such as 65537 is stored as 1.
		thumbnail.tcFmt = (short)jsonThumbnail.getInt("timecodeFormat", thumbnail.tcFmt);
		thumbnail.orientation = (short)jsonThumbnail.getInt("orientation", thumbnail.orientation);
		thumbnail.recDate = jsonThumbnail.getLong("recordedDate", thumbnail.recDate);
		String imageData = jsonThumbnail.getString("imageData");
		if (imageData != null)
			thumbnail.jpegData = Base64.getDecoder().decode(imageData);
	}
}
