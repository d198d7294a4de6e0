/*
 * Serves clip lists over REST. GET with no selector returns every list the caller can see, sorted
 * by their group and name path. GET with a numeric ID returns one list. GET with a shared-link UID
 * resolves the link to its clip list and fills in each clip for viewing. PUT updates a list from a
 * JSON body, POST either creates a list or appends clip IDs, and DELETE either removes clip IDs or
 * deletes the whole list. Each change loads the stored list, edits it in memory and returns the
 * result of ClipListData.saveClipList.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.ClipListData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.logic.SharedLinkManager;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.assets.ClipList;
import telvabex.catdv.server.restapi.logic.ClipManager;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SSharedLink;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ArrayUtils;

public class ClipListHandler extends SerializedRequestHandler<CatDVRestRequestContext> 
{
	/**
	 * A caller needs an identity for every request except a GET whose selector is a shared-link
	 * UID.
	 */
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		return !"GET".equals(context.getRequest().getMethod())
				|| !SharedLinkData.isSharedLinkUID(context.getFirstSelector());
	}
	
	@Override
	protected Object processGet(final CatDVRestRequestContext context) throws Exception
	{
		String firstSelector = context.getFirstSelector();
				
		if (firstSelector == null) {
			SClipList[] sClipLists = ClipListData.getClipLists(context, true);
			List<ClipList> clipLists = new ArrayList<ClipList>();
			for (SClipList sClipList : sClipLists) {
				clipLists.add(new ClipList(sClipList));
			}
			// Orders lists by the path "group/name/", and a list whose path extends another's
			// comes first: "G/A/B/" sorts before "G/A/" because path1 starts with path2 and the
			// result is -1. Unrelated paths fall back to case-insensitive order. The trailing
			// slash keeps "G/A/" from counting as a prefix of "G/AB/".
			Collections.sort(clipLists, new Comparator<ClipList>() {
				@Override
				public int compare(ClipList a, ClipList b) {
					String path1 = a.groupName + "/" + a.name + "/";
					String path2 = b.groupName + "/" + b.name + "/";
					if (path1.equals(path2)) {
						return 0;
					}
					else if (path1.startsWith(path2)) {
						return -1;
					}
					else if (path2.startsWith(path1)) {
						return 1;
					}
					else {
						return path1.compareToIgnoreCase(path2);
					}
				}
			});
			return clipLists;
		}
		
		if (SharedLinkData.isSharedLinkUID(firstSelector)) {
			SSharedLink sharedLink = SharedLinkData.getSharedLink(context, firstSelector);
			if (sharedLink == null) {
				throw new NotFoundException(context);
			}
			if (SharedLinkData.hasExpired(sharedLink)) {
				throw new LinkExpiredException("Shared link has expired");
			}
			// A valid link that points at something other than a clip list is reported with the
			// same exception type as an expired one.
			if (sharedLink.clipListID == null) {
				throw new LinkExpiredException("Shared link does not refer to a Clip List");
			}
	
			// Update the server context with the shared link request identity
			SharedLinkData.setSharedLinkRequestIdentity(context);
	
			// The identity is switched only after the link has passed every check, and before the
			// list and its clips are loaded.
			SClipList sClipList = ClipListData.getClipList(context, sharedLink.clipListID);
			if (sClipList == null) {
				throw new NotFoundException(context);
			}
			ClipList clipList = new ClipList(sClipList);
			List<Clip> clips = new ArrayList<Clip>();
			for (int clipID : clipList.clipIDs) {
				// Each clip is loaded for viewing and tagged with a temporary UID built from the
				// link and the clip's ID, catalog ID and source media ID.
				Clip clip = ClipManager.getClipForViewing(context, clipID, 1024, null, false);
				clip.sharedLinkUID = SharedLinkManager.createTempClipUID(context, sharedLink, clip.ID, clip.catalogID, clip.sourceMediaID);
				clips.add(clip);
			}
			// Only this shared-link path fills clipList.clips; the numeric-ID path below returns
			// the list without its clips.
			clipList.clips = clips.toArray(new Clip[clips.size()]);
			return clipList;
		}

		// Any selector that is not a shared-link UID is read as a numeric clip list ID.
		int clipListID = context.getFirstSelectorAsInteger();
		
		SClipList sClipList = ClipListData.getClipList(context, clipListID);
		if (sClipList == null) {
			throw new NotFoundException(context);
		}
		return new ClipList(sClipList);
	}

	@Override
	protected Object processPut(final CatDVRestRequestContext context, PostData postData) throws Exception 
	{
		Integer clipListID = context.getFirstSelectorAsInteger();
		if (clipListID == null) {
			throw new IllegalArgumentException("Missing 'clipListID' selector");
		}
		
		SClipList sClipList = ClipListData.getClipList(context, clipListID);
		if (sClipList == null) {
			throw new NotFoundException(context);
		}

		JSONObject jsonClipList = postData.getJSONObject();
		// applyUpdate edits sClipList in place, so the save below writes the stored list with the
		// posted changes applied.
		ClipList.applyUpdate(context, jsonClipList, sClipList);
		return ClipListData.saveClipList(context, sClipList);
	}
	
	@Override
	protected Object processPost(final CatDVRestRequestContext context, PostData postData) throws Exception 
	{
		// With no selector the body is a whole new clip list; with an ID selector the body is
		// instead an array of clip IDs to append.
		if (context.getFirstSelector() == null)
		{
			JSONObject jsonClipList = postData.getJSONObject();
			SClipList sClipList = ClipList.toSClipList(context, jsonClipList);
			return ClipListData.saveClipList(context, sClipList);
		}
		
		// Add clip IDs to existing clip list
		
		int clipListID = context.getFirstSelectorAsInteger();
		
		SClipList sClipList = ClipListData.getClipList(context, clipListID);
		if (sClipList == null) {
			throw new NotFoundException(context);
		}
		
		JSONArray jsonClipIDs = postData.getJSONArray();
		if (jsonClipIDs == null) {
			throw new IllegalArgumentException("Missing clipID array in post data");
		}
		
		// Keeps the stored order and appends new IDs in posted order, skipping any already in the
		// list: stored [3,5] plus posted [5,7] gives [3,5,7].
		int[] newClipIDs = jsonClipIDs.toIntArray();
		Set<Integer> existingClipIDs = new HashSet<Integer>();
		List<Integer> clipIDs = new ArrayList<Integer>();
		for (int clipID : sClipList.clipIDs) {
			clipIDs.add(clipID);
			existingClipIDs.add(clipID);
		}
		for (int newClipID : newClipIDs) {
			if (!existingClipIDs.contains(newClipID)) {
				clipIDs.add(newClipID);
			}
		}
		sClipList.clipIDs = ArrayUtils.toIntArray(clipIDs);
		
		return ClipListData.saveClipList(context, sClipList);
	}

	@Override
	protected Object processDelete(final CatDVRestRequestContext context, PostData postData) throws Exception 
	{
		String[] pathElements = context.getPathElements();

		Integer clipListID = context.getFirstSelectorAsInteger();
		if (clipListID == null) {
			throw new IllegalArgumentException("Missing 'clipListID' selector");
		}
		
		// The list must exist for both delete forms, so deleting a missing list or removing clips
		// from one yields NotFoundException.
		SClipList sClipList = ClipListData.getClipList(context, clipListID);
		if (sClipList == null) {
			throw new NotFoundException(context);
		}

		// A path whose third element is "clips" removes only the posted clip IDs; any other path
		// deletes the list.
		if (pathElements.length == 3 && pathElements[2].equals("clips")) 
		{
			// Remove clip IDs from clip list
			
			JSONArray jsonClipIDsToRemove = postData.getJSONArray();
			if (jsonClipIDsToRemove == null) {
				throw new IllegalArgumentException("Missing clipID array in post data");
			}
			
			Set<Integer> clipIDsToRemove = new HashSet<Integer>();
			for (int clipIDToRemove : jsonClipIDsToRemove.toIntArray()) {
				clipIDsToRemove.add(clipIDToRemove);
			}
			
			// Remaining IDs keep their stored order, and posted IDs not in the list are ignored:
			// stored [3,5,7] minus [5,9] gives [3,7].
			List<Integer> remainingClipIDs = new ArrayList<Integer>();
			for (int clipID : sClipList.clipIDs) {
				if (!clipIDsToRemove.contains(clipID)) {
					remainingClipIDs.add(clipID);
				}
			}
			sClipList.clipIDs = ArrayUtils.toIntArray(remainingClipIDs);
			
			return ClipListData.saveClipList(context, sClipList);
		}
		else 
		{
			ClipListData.deleteClipList(context, clipListID); 
			// The whole-list delete returns a fixed 1 rather than a saved list.
			return 1;
		}
	}
}
