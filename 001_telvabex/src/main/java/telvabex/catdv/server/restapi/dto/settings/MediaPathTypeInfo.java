/*
 * Pairs a display name with the media type a client asks for when downloading.
 */
package telvabex.catdv.server.restapi.dto.settings;

import telvabex.catdv.shared.SMediaStorePathType;

/**
 * A kind of media a client can ask to download: a display name and the media type to ask for.
 */
public class MediaPathTypeInfo
{
	public String name;
	public String mediaType;

	public MediaPathTypeInfo(String name, String mediaType)
	{
		this.name = name;
		this.mediaType = mediaType;
	}

	/**
	 * A path type with a subtype is offered under the subtype's name.
	 */
	public MediaPathTypeInfo(SMediaStorePathType pathType)
	{
		// The display name is the subtype itself, so a path type with no subtype yields a null
		// name.
		this(pathType.mediaSubType, pathType.mediaType);
	}
}
