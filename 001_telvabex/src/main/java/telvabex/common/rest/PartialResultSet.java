/*
 * Cuts one page from an already complete list, keeping the full count so clients can page further.
 */
package telvabex.common.rest;

import java.util.ArrayList;
import java.util.List;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

// One page (skip/take) of a result list, with the size of the whole list
public class PartialResultSet<T> {
	public int totalItems;
	public int offset;
	public List<T> items;
	@DoNotSerializeIfNull
	public String cacheKey;
	@DoNotSerializeIfNull
	public List<Integer> IDs;

	public PartialResultSet(StdQueryParams params, List<T> results) {
		this(params, results, null);
	}

	public PartialResultSet(StdQueryParams params, List<T> results, String cacheKey) {
		this.totalItems = results.size();
		// skip is clamped to 0..totalItems: with 12 results, skip -3 gives 0 and skip 20 gives 12,
		// an empty page.
		this.offset = Math.min(Math.max(params.skip != null ? params.skip : 0, 0), totalItems);
		// Example: 12 results with skip 5 and take 10 give end 12 and 7 items; a negative take
		// gives none, and no take gives the rest.
		int end = params.take != null ? Math.min(offset + Math.max(params.take, 0), totalItems) : totalItems;
		// Copied so the page is not a view that still depends on the caller's list.
		this.items = new ArrayList<T>(results.subList(offset, end));
		this.cacheKey = cacheKey;
	}
}
