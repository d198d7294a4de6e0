/*
 * Holds one clip usage within a sequence. It is either copied from a stored SClipUsage for output
 * or read from a clip's "seqItems" JSON array for input. Both directions use frame counts for the
 * source and destination in and out points.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.shared.SClipUsage;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * One use of a source clip in a sequence: the frames taken from it and where they go.
 */
public class SequenceItem
{
	public int clipID;
	public int track;
	public int srcIn;
	public int srcOut;
	public int destIn;
	public int destOut;
	@DoNotSerializeIfNull
	public String name;
	@DoNotSerializeIfNull
	public String sharedLinkUID;

	public SequenceItem()
	{
	}

	public SequenceItem(SClipUsage usage)
	{
		clipID = usage.srcClipID;
		track = usage.track;
		srcIn = usage.srcInFrame;
		srcOut = usage.srcOutFrame;
		destIn = usage.destInFrame;
		destOut = usage.destOutFrame;
		// sharedLinkUID is not set from the usage, so it stays null and is omitted.
		name = usage.name;
	}

	/**
	 * The clip's "seqItems" array, or null when absent (the sequence is then left unchanged).
	 */
	public static SequenceItem[] convertJsonSequenceItems(JSONObject jsonClip) throws Exception
	{
		JSONArray jsonItems = jsonClip.getJSONArray("seqItems");
		if (jsonItems == null)
			return null;
		SequenceItem[] items = new SequenceItem[jsonItems.size()];
		for (int i = 0; i < items.length; i++)
		{
			JSONObject jsonItem = jsonItems.getJsonObject(i);
			// The chained assignment stores the new item in the array and keeps a local handle to
			// fill; name and sharedLinkUID are never read from the JSON.
			SequenceItem item = items[i] = new SequenceItem();
			item.clipID = jsonItem.getMandatoryInteger("clipID");
			// clipID, srcIn, srcOut and destIn have no defaults here, while a missing track means
			// track 1.
			item.track = jsonItem.getInt("track", 1);
			item.srcIn = jsonItem.getMandatoryInteger("srcIn");
			item.srcOut = jsonItem.getMandatoryInteger("srcOut");
			item.destIn = jsonItem.getMandatoryInteger("destIn");
			// When destOut is absent, the item keeps its source length: srcIn 100, srcOut 150 and
			// destIn 1000 give destOut 1050.
			item.destOut = jsonItem.getInt("destOut", item.destIn + item.srcOut - item.srcIn);
		}
		return items;
	}
}
