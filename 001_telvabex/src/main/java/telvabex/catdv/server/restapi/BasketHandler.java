/*
 * Maps HTTP methods on the basket to ClipBasketManager calls, each given the request context. GET
 * picks its result by the first path selector, while POST and DELETE share getClipIDs to read a
 * plain array of IDs. PUT looks up each item in the basket first, so only the position can change,
 * and the name and poster come from the stored item.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.logic.ClipBasketManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST handler for the session's clip basket. GET returns the items, GET count their number and
 * GET actions the server commands for basket clips. POST [clipIDs] adds clips, PUT
 * [{clipID, pos}] reorders items and DELETE [clipIDs] removes clips. The basket's zip download is
 * media/basket.
 */
public class BasketHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		// The selector is compared case-insensitively, so "COUNT" works too; no selector returns
		// the items, and any other selector is not found.
		String selector = context.getFirstSelector();
		if (selector == null)
			return ClipBasketManager.getBasketItems(context);
		if (selector.equalsIgnoreCase("count"))
			return ClipBasketManager.getNumItems(context);
		if (selector.equalsIgnoreCase("actions"))
			return ClipBasketManager.getBasketActions(context);
		throw new NotFoundException(context);
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		return ClipBasketManager.addClips(context, getClipIDs(postData));
	}

	/**
	 * Items not in the basket are counted as not found.
	 */
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		JSONArray jsonItems = postData.getJSONArray();
		if (jsonItems == null)
			throw new IllegalArgumentException("Missing basket item array in post data");
		List<ClipBasketItem> items = new ArrayList<ClipBasketItem>();
		// Clips not in the basket are skipped but counted, and the count is passed to
		// updateBasketItems.
		int notFound = 0;
		for (int i = 0; i < jsonItems.size(); i++)
		{
			JSONObject jsonItem = jsonItems.getJsonObject(i);
			// clipID is mandatory, so an entry without one fails the whole request.
			ClipBasketItem item = ClipBasketManager.getBasketItem(context, jsonItem.getMandatoryInteger("clipID"));
			if (item == null)
				notFound++;
			else
				items.add(new ClipBasketItem(item.clipID, item.name, item.posterID, jsonItem.getInt("pos", item.pos)));
		}
		return ClipBasketManager.updateBasketItems(context, items, notFound);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		return ClipBasketManager.removeClips(context, getClipIDs(postData));
	}

	private int[] getClipIDs(PostData postData)
	{
		// The body must be a JSON array of IDs, such as [12, 15]; a missing body gets the same
		// error as a missing array.
		JSONArray jsonClipIDs = postData != null ? postData.getJSONArray() : null;
		if (jsonClipIDs == null)
			throw new IllegalArgumentException("Missing clipID array in post data");
		return jsonClipIDs.toIntArray();
	}
}
