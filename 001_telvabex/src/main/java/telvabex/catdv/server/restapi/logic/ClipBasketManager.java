/*
 * Keeps a per-session basket of clips and mirrors it into a browser cookie as a comma-separated
 * list of clip IDs, so the basket can be rebuilt when the session list is empty. The session's
 * list is the live store: readers fill it from the cookie on first use, and add, remove and
 * reorder change it in place, then rewrite the cookie from it. Every ID read from a cookie or a
 * request passes through validateClipIds, which drops IDs with no clip and picks a poster
 * thumbnail for clips lacking one. Positions (pos) order the basket independently of list order.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.Cookie;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketAction;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketOperationResult;
import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;

public class ClipBasketManager {

	private final static String BASKET_COOKIE = "clip-basket";
	
	public static ClipBasketItem[] getBasketItems(CatDVRestRequestContext context) throws Exception {
		return getBasketItems(context, false);
	}
	
	/**
	 * Returns a snapshot array, but the items are the session's own objects, so changing an item's
	 * fields changes the basket.
	 */
	private static ClipBasketItem[] getBasketItems(CatDVRestRequestContext context, boolean sortItems) throws Exception {

		List<ClipBasketItem> basketItems = context.getSessionState().getClipBasket();
		
		context.getCookie(BASKET_COOKIE);

		// If not loaded in session state yet, pick up from cookie
		if(basketItems.size() == 0) {
			Cookie basketCookie = context.getCookie(BASKET_COOKIE);
			if(basketCookie != null) {
				// Cookie IDs that no longer resolve to a clip are dropped here, and each loaded
				// item's pos is its index in the cookie.
				basketItems.addAll(validateClipIds(context, parseCookieValue(basketCookie)));
			}
		}
		
		// Sort by basket position when requested
		if(sortItems) {
			// Sorting reorders the session list itself, so later cookie writes follow the sorted
			// order.
			Collections.sort(basketItems, new Comparator<ClipBasketItem>() {
				@Override
				public int compare(ClipBasketItem item1, ClipBasketItem item2) {
					return Integer.compare(item1.pos, item2.pos);
				}
			});
		}
		
		// Update cookie - to ensure a) it starts existing and b) any invalid clip IDs are dropped
		context.setCookie(BASKET_COOKIE, getCookieValue(basketItems));
		
		return basketItems.toArray(new ClipBasketItem[basketItems.size()]);
	}
	
	/**
	 * Returns null when the clip is not in the basket; each call reloads and rewrites the basket
	 * cookie through getBasketItems.
	 */
	public static ClipBasketItem getBasketItem(CatDVRestRequestContext context, Integer clipId) throws Exception {
		ClipBasketItem[] basketItems = getBasketItems(context);
		for (ClipBasketItem basketItem : basketItems) {
			if(basketItem.clipID == clipId) {
				return basketItem;
			}
		}
		return null;
	}

	public static int getNumItems(CatDVRestRequestContext context) throws Exception {
		ClipBasketItem[] basketItems = getBasketItems(context);
		return basketItems.length;
	}
	
	public static ClipBasketOperationResult addClips(CatDVRestRequestContext context, int [] clipsIds) throws Exception {
		
		// Make sure the basket has been picked up from the cookie
		if (context.getCookie(BASKET_COOKIE) != null) getBasketItems(context);
		SessionState sessionState = context.getSessionState();
		List<ClipBasketItem> basketItems = sessionState.getClipBasket();
		
		// Find the highest position in the basket - new clips are placed after it
		int pos = -1;
		for (ClipBasketItem basketItem : basketItems) {
			pos = Math.max(pos, basketItem.pos);
		}
		
		List<ClipBasketItem> newBasketItems = validateClipIds(context, clipsIds);
		
		int added = 0;
		int alreadyPresent = 0;
		
		for (ClipBasketItem newBasketItem : newBasketItems) {
			// An ID repeated in the request counts once as added and then as already present,
			// because the first copy is in the basket by the time the second is checked.
			int itemIndex = indexOfBasketItem(basketItems, newBasketItem.clipID);
			if(itemIndex == -1) {
				basketItems.add(newBasketItem);
				// Positions continue from the highest one: with existing positions 0, 1 and 4, two
				// new clips get 5 and 6; an empty basket starts at 0 because pos begins at -1.
				newBasketItem.pos = ++pos;
				added++;
			}
			else {
				alreadyPresent++;
			}
		}
		
		context.setCookie(BASKET_COOKIE, getCookieValue(basketItems));
		
		return ClipBasketOperationResult.createAddResult(added, alreadyPresent, basketItems.toArray(new ClipBasketItem[basketItems.size()]));
	}

	public static ClipBasketOperationResult updateBasketItems(CatDVRestRequestContext context, List<ClipBasketItem> updatedBasketItems, int notFound) throws Exception {
		for (ClipBasketItem updatedBasketItem : updatedBasketItems) {
			// Each updated position is written onto the session's own item object; notFound comes
			// from the caller and is passed through unchanged, and the result carries the basket
			// sorted by position.
			ClipBasketItem basketItem = getBasketItem(context, updatedBasketItem.clipID);
			basketItem.pos = updatedBasketItem.pos;
		}
		return ClipBasketOperationResult.createUpdateResult(updatedBasketItems.size(), notFound, getBasketItems(context, true));
	}

	public static ClipBasketOperationResult removeClips(CatDVRestRequestContext context, int [] clipIds) {
		
		// Make sure the basket has been picked up from the cookie
		try {
			// The method declares no checked exceptions, so a failure while loading the cookie is
			// rethrown unchecked.
			if (context.getCookie(BASKET_COOKIE) != null) getBasketItems(context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		SessionState sessionState = context.getSessionState();
		List<ClipBasketItem> clipBasket = sessionState.getClipBasket();
		
		int removed = 0;
		int notFound = 0;
		
		for (int i = 0; i < clipIds.length; i++) {
			int itemIndex = indexOfBasketItem(clipBasket, clipIds[i]);
			if(itemIndex != -1) {
				// Removal is by index in the session list; an ID given twice is counted as removed
				// once and not found once.
				clipBasket.remove(itemIndex);
				removed++;
			}
			else {
				notFound++;
			}
		}
		
		context.setCookie(BASKET_COOKIE, getCookieValue(clipBasket));
		
		return ClipBasketOperationResult.createRemoveResult(removed, notFound, clipBasket.toArray(new ClipBasketItem[clipBasket.size()]));
	}

	public static ClipBasketAction[] getBasketActions(CatDVRestRequestContext context) {
		// Each server command returned by getCommands for 1024 is wrapped as a basket action.
		ServerCommand [] commands = ServerCommandManager.getCommands(context, 1024);
		List<ClipBasketAction> backetActions = new ArrayList<>();
		for (ServerCommand command : commands) {
			backetActions.add(new ClipBasketAction(command));
		}
		return backetActions.toArray(new ClipBasketAction[backetActions.size()]);
	}

	private static List<ClipBasketItem> validateClipIds(CatDVRestRequestContext context, int[] clipIds) throws Exception {
		
		List<ClipBasketItem> verifiedBasketEntries = new ArrayList<ClipBasketItem>();
		
		for (int i = 0; i < clipIds.length; i++) {
			int clipId = clipIds[i];
			SClip sClip = ClipData.getClip(context, clipId, false);
			if(sClip != null) {
				// A clip with no poster but with source media gets its middle thumbnail: with 5
				// thumbnails that is index 2, and with 4 also index 2.
				if(sClip.posterID == -1 && sClip.sourceMediaID != -1) {
					SSourceMedia sSourceMedia = MediaData.getSourceMedia(context, sClip.sourceMediaID, false);
					if(sSourceMedia != null) {
						List<SThumbnail> thumbnails = MediaData.getClipThumbnails(context, sClip, sSourceMedia);
						if(thumbnails != null && thumbnails.size() > 0) {
							sClip.posterID = thumbnails.get(thumbnails.size() / 2).ID;
						}
					}
				}
				// pos is the ID's index in the input array, so dropped IDs leave gaps; addClips
				// overwrites pos for the items it adds.
				verifiedBasketEntries.add(new ClipBasketItem(sClip.ID, sClip.name, sClip.posterID, i));
			}
		}
		
		return verifiedBasketEntries;
	}

	private static int indexOfBasketItem(List<ClipBasketItem> basketItems, int clipID) {
		for (int i = 0; i < basketItems.size(); i++) {
			ClipBasketItem basketItem = basketItems.get(i);
			if(basketItem.clipID == clipID) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Items with IDs 12 and 7 give "12,7"; an empty basket writes two spaces instead of an empty
	 * value, and parseCookieValue reads a whitespace-only value as no IDs.
	 */
	private static String getCookieValue(List<ClipBasketItem> basketItems) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < basketItems.size(); i++) {
			if(i > 0) {
				sb.append(',');
			}
			sb.append(basketItems.get(i).clipID);
		}
		return sb.length() > 0? sb.toString() : "  ";
	}

	private static int[] parseCookieValue(Cookie basketCookie) {
		String cookieValue = basketCookie.getValue();
		if(cookieValue != null && cookieValue.trim().length() > 0) {
			String[] csvs = cookieValue.split(",");
			int[] clipsIds = new int [csvs.length];
			for (int i = 0; i < csvs.length; i++) {
				// A non-numeric entry throws NumberFormatException, which propagates out of the
				// basket read.
				clipsIds [i] = Integer.parseInt(csvs[i]);
			}
			return clipsIds;
		}
		return new int[0];
		
	}

}
