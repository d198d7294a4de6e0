/*
 * Reports the counts from one basket operation together with the resulting basket items. The
 * constructor is private, so results come only from the three factories, and each sets just its
 * own two counts.
 */
package telvabex.catdv.server.restapi.dto.misc;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * The outcome of changing the basket: how many items were affected, and the basket afterwards.
 */
public class ClipBasketOperationResult
{
	/**
	 * Counts a factory does not set stay null and are dropped, so an add gives
	 * {"added":3,"alreadyPresent":1,"items":[...]}.
	 */
	@DoNotSerializeIfNull
	public Integer added;
	@DoNotSerializeIfNull
	public Integer alreadyPresent;
	@DoNotSerializeIfNull
	public Integer updated;
	@DoNotSerializeIfNull
	public Integer removed;
	@DoNotSerializeIfNull
	public Integer notFound;
	public ClipBasketItem[] items;

	private ClipBasketOperationResult(ClipBasketItem[] items)
	{
		this.items = items;
	}

	public static ClipBasketOperationResult createAddResult(int added, int alreadyPresent, ClipBasketItem[] items)
	{
		ClipBasketOperationResult result = new ClipBasketOperationResult(items);
		result.added = added;
		result.alreadyPresent = alreadyPresent;
		return result;
	}

	public static ClipBasketOperationResult createUpdateResult(int updated, int notFound, ClipBasketItem[] items)
	{
		ClipBasketOperationResult result = new ClipBasketOperationResult(items);
		result.updated = updated;
		result.notFound = notFound;
		return result;
	}

	public static ClipBasketOperationResult createRemoveResult(int removed, int notFound, ClipBasketItem[] items)
	{
		ClipBasketOperationResult result = new ClipBasketOperationResult(items);
		result.removed = removed;
		result.notFound = notFound;
		return result;
	}
}
