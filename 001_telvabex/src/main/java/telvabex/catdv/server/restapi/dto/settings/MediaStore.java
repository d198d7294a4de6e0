/*
 * Builds the REST view of a media store from an SMediaStore, converting each of its root paths to
 * MediaPath, and applies name changes sent by clients.
 */
package telvabex.catdv.server.restapi.dto.settings;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * A media store: the equivalent root paths where the same media (originals or proxies) can be
 * found.
 */
public class MediaStore
{
	public Integer ID;
	public String name;
	@DoNotSerializeIfNull
	public List<MediaPath> paths;

	public MediaStore(SMediaStore mediaStore)
	{
		ID = mediaStore.ID;
		name = mediaStore.name;
		// paths stays null, and is omitted, when the store's paths are null; an empty path list is
		// sent as an empty array.
		if (mediaStore.paths != null)
		{
			paths = new ArrayList<MediaPath>();
			for (SMediaStorePath path : mediaStore.paths)
				paths.add(new MediaPath(path));
		}
	}

	/**
	 * Only the name changes here; paths have their own requests.
	 */
	public static void applyUpdate(JSONObject jsonMediaStore, SMediaStore mediaStore)
	{
		mediaStore.name = jsonMediaStore.getString("name", mediaStore.name);
	}
}
