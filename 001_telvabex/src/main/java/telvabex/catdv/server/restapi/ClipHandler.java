/*
 * Serves the REST endpoint for clips: it streams clip media and poster images, runs clip queries,
 * and creates, updates and deletes clips. `processRequest` handles the `/media` and `/poster`
 * sub-paths itself and passes every other request to the inherited handling, which reaches the
 * `processGet`/`processPost`/`processPut`/`processDelete` overrides. A clip can be addressed by a
 * numeric ID or by a shared-link UID. A UID request resolves the clip from the link and then
 * switches the request identity to the link's before anything is served. Clip queries build a
 * `QueryDefinition` and cache the raw results per request context under a cache key. Hidden-clip
 * filtering, client filters and sorting are applied to the cached list on every request.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.ClipListData;
import telvabex.catdv.server.data.ImportSourceData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.SharedLinkManager;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.server.restapi.dto.assets.ImportSource;
import telvabex.catdv.server.restapi.dto.assets.SequenceItem;
import telvabex.catdv.server.restapi.dto.assets.SourceMedia;
import telvabex.catdv.server.restapi.logic.ClipManager;
import telvabex.catdv.server.restapi.logic.ClipSorter;
import telvabex.catdv.server.restapi.logic.DownloadManager;
import telvabex.catdv.server.restapi.logic.FilterManager;
import telvabex.catdv.server.restapi.logic.LegacyQueryParser;
import telvabex.catdv.server.restapi.logic.PosterManager;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Log;

///////////////////////////////////////////////////////////////////////////////
//
//	ClipHandler
//
///////////////////////////////////////////////////////////////////////////////
public class ClipHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	////
	////	identity and authorization
	////
	
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		// Identity is waived only for a GET whose first selector is a shared-link UID. Any other
		// method, or a GET on a numeric ID, needs an identity.
		return (!"GET".equals(context.getRequest().getMethod()) || !SharedLinkData.isSharedLinkUID(context.getFirstSelector()));
	}

	
	////
	////	media and poster image requests
	////
	
	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception
	{
		String[] pathElements = context.getPathElements();
		
		// `pathElements[1]` is the clip selector and `pathElements[2]` the sub-resource; the
		// length check keeps index 2 in range for paths such as `/clips/12`.
		if (pathElements.length >= 3 && pathElements[2].equalsIgnoreCase("media"))
		{
			// With no parameters, the proxy media is served inline rather than as a download.
			String mediaType = context.getParameter("mediaType", "proxy");
			boolean isDownload = context.getBooleanParameter("download", false);
			
			if (SharedLinkData.isSharedLinkUID(pathElements[1]))
			{
				// The clip ID comes from the shared link, and the link's identity is set before
				// serving. The last argument passed to `serveClipMedia` is false here and true on
				// the numeric path.
				int clipID = SharedLinkManager.getSharedClipID(context, pathElements[1], true);
//TODO: validate access to individual clip?
				SharedLinkData.setSharedLinkRequestIdentity(context);
				DownloadManager.serveClipMedia(context, clipID, mediaType, isDownload, false);
			}
			else
			{
				// A selector that is neither a shared-link UID nor an integer fails here with a
				// `NumberFormatException`.
				int clipID = Integer.parseInt(pathElements[1]);
				
				DownloadManager.serveClipMedia(context, clipID, mediaType, isDownload, true);
			}
		}
		
		else if (pathElements.length >= 3 && pathElements[2].equalsIgnoreCase("poster"))
		{
			if (SharedLinkData.isSharedLinkUID(pathElements[1]))
			{
				// Same shared-link resolution as the media branch, with false passed as the final
				// argument to `servePosterImage`.
				int clipID = SharedLinkManager.getSharedClipID(context, pathElements[1], true);
//TODO: validate access to individual clip?
				SharedLinkData.setSharedLinkRequestIdentity(context);
				PosterManager.servePosterImage(context, clipID, false);
			}
			else 
			{
				int clipID = Integer.parseInt(pathElements[1]);
				
				PosterManager.servePosterImage(context, clipID, true);
			}
		}
		else
		{
			// Paths without a media or poster sub-resource get the inherited request processing.
			super.processRequest(context);
		}
	}
	
	
	////
	////	query
	////
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		StdQueryParams params = new StdQueryParams(context);
		String[] pathElements = context.getPathElements();
		String firstSelector = context.getFirstSelector();
		
		//// get clip query
		if (firstSelector == null || firstSelector.equalsIgnoreCase("filters"))
		{
			boolean masterClipsOnly = context.getBooleanParameter("mastersOnly", false);
			Integer smartFolderID = getSmartFolderIDParameter(context);
			Integer catalogID = context.getIntegerParameter("catalogID");
			Integer clipListID = getClipListIDParameter(context);
			Integer maxResults = context.getIntegerParameter("limit");
			
			// `include` is a bitmask of extra data to load per clip. It starts empty when the
			// client disables default includes.
			int include = 0x00; if (!params.noDefaultIncludes)
			{
				// 49 is 0x31, the OR of the bits that the catalog (0x1), media (0x10) and
				// importSource (0x20) includes set below.
				include = 49;
				
				// For API versions below 6, 0x6080 is added: 0x4000|0x2000|0x80, the same bits
				// that seqitems, members and events set below.
				if (context.getApiVersion() < 6)
				{ include |= 0x6080; }
			}

			// Each requested include ORs its bit onto the defaults, so naming an include that is
			// already on by default changes nothing.
			if (params.includes("catalog"))
				include |= 0x1;
			if (params.includes("userFields") || params.includes("clip.fields"))
				include |= 0x8;
			if (params.includes("history"))
				include |= 0x2;
			if (params.includes("thumbnails"))
				include |= 0x1000;
			if (params.includes("markers"))
				include |= 0x4;

			if (params.includes("media") || params.includes("sourceMedia"))
				include |= 0x10;
			if (params.includes("importSource"))
				include |= 0x20;
			if (params.includes("metadata"))
				include |= 0x40;
			if (params.includes("tapeinfo"))
				include |= 0x100;
			if (params.includes("events"))
				include |= 0x80;

			if (params.includes("members") || params.includes("metaclipMembers"))
				include |= 0x2000;
			if (params.includes("seqitems"))
				include |= 0x4000;

			if (params.includes("proxyPath"))
				include |= 0x400;
			if (params.includes("altPaths"))
				include |= 0x200;

			// A client-supplied `cacheKey` reuses an earlier result set. Otherwise the key is
			// built from the standard params plus the five query inputs, so a change to any of
			// them selects a different cache entry.
			String cacheKey = context.getParameter("cacheKey", context.createCacheKey(params,
					new Object[]{masterClipsOnly, smartFolderID, catalogID, clipListID, maxResults}, false));

			Log.debug("cacheKey:"+cacheKey+",forceRefesh:"+params.forceRefesh());
			
			List<Clip> clips = context.<Clip>getCachedResults(Clip.class, cacheKey);
			// The query runs on a cache miss or a forced refresh, and its result replaces whatever
			// was cached under the key.
			if (clips == null || params.forceRefesh())
			{
				Log.debug("Running Query");

				QueryDefinition query = getQueryDefinition(context, params, smartFolderID, catalogID, clipListID, maxResults);

				clips = ClipManager.doClipQuery(context, query, clipListID, include, masterClipsOnly);

				context.cacheResults(Clip.class, cacheKey, clips);
			}
			else
			{
				Log.debug("Using cached results");
			}

			//// filter hidden clips for user
			boolean canViewHiddenClips = WebWorkspaceData.canViewHiddenClips(context);
			// Hidden-clip filtering runs after the cache lookup, so the cached list stays
			// unfiltered and each caller's visibility is applied per request.
			if (!canViewHiddenClips)
			{
				clips = FilterManager.filterHiddenClips(clips);
			}

			//// apply clip filter, if requested
			String filters = context.getParameter("filters");
			if (filters != null)
			{
				// Client filters also apply only to this request's copy of the result, not to the
				// cached list's contents.
				clips = FilterManager.filter(context, filters, clips);
			}

			//// apply sorting, if requested
			if (params.sortBy != null)
			{
				// An explicit `sortBy` wins. Clip-list results otherwise fall back to their list
				// position, ascending.
				ClipSorter.sortClips(context, clips, params.sortBy, params.sortDir);
			}
			else if (clipListID != null)
			{
				ClipSorter.sortClips(context, clips, "clipListPos", "asc");
			}

			//// return data
			if (firstSelector != null && firstSelector.equalsIgnoreCase("filters"))
			{
				// For the "filters" selector, the filter summary of the visible clips is returned
				// instead of the clips themselves.
				return FilterManager.getFilters(context, clips);
			}
			else
			{
				PartialResultSet<Clip> resultSet = new PartialResultSet<Clip>(params, clips, cacheKey);
				// The IDs list follows the full filtered and sorted list, one entry per clip, in
				// the same order.
				if (params.includes("IDs"))
				{
					List<Integer> IDs = new ArrayList<Integer>();
					for (Clip clip : clips)
					{
						IDs.add(clip.ID);
					}
					resultSet.IDs = IDs;
				}
				return resultSet;
			}
		}
		
		//// get clip referenced by a shared link
		else if (SharedLinkData.isSharedLinkUID(firstSelector))
		{
			// The checks run in order: unknown link, then expired link, then a link that names no
			// clip. The identity is switched only after all three pass.
			SSharedLink sharedLink = SharedLinkData.getSharedLink(context, firstSelector);
			if (sharedLink == null)
				throw new NotFoundException(context);
			
			if (SharedLinkData.hasExpired(sharedLink))
				throw new LinkExpiredException("Shared link has expired");
			
			if (sharedLink.clipID == null)
				throw new LinkExpiredException("Shared link does not refer to a Clip");
			
			SharedLinkData.setSharedLinkRequestIdentity(context);
			
			int include = 0;
			
			if (params.includes("proxyPath"))
				include |= 0x400;
			if (params.includes("altPaths"))
				include |= 0x200;
			
			// From API version 8, sequence items and metaclip members are loaded only on request;
			// older versions always get both (0x6000 = 0x4000|0x2000).
			if (context.getApiVersion() >= 8)
			{
				if (params.includes("seqitems"))
					include |= 0x4000;

				if (params.includes("members") || params.includes("metaclipMembers"))
					include |= 0x2000;
			}
			else
			{
				include |= 0x6000;
			}
			
			String proxyMediaType = context.getParameter("proxyMediaType");
			
			Clip sharedClip = ClipManager.getClipForViewing(context, sharedLink.clipID, include, proxyMediaType, false);
			// The link UID is stamped on the returned clip, so the client can build media and
			// poster URLs through the shared-link path.
			sharedClip.sharedLinkUID = sharedLink.uid;
			
			// give each sequence item its own temporary shared link
			if (sharedClip.type.equals("seq"))
			{
				for (SequenceItem seqItem : sharedClip.seqItems)
				{
					// Each sequence item is loaded with only the proxy-path bit (0x400), and gets
					// a temporary UID tied to the parent link and to the item's own clip, catalog
					// and source media. Items can then be fetched through the UID-based media and
					// poster paths.
					Clip clip = ClipManager.getClipForViewing(context, seqItem.clipID, 0x400, null, false);
					seqItem.sharedLinkUID = SharedLinkManager.createTempClipUID(context, sharedLink, clip.ID, clip.catalogID, clip.sourceMediaID);
				}
			}
			
			return sharedClip;
		}
		
		//// fetch a list of clip ids
		else if (firstSelector.equalsIgnoreCase("ids"))
		{
			// Unlike the main query path, smart folder and clip list are taken here only as
			// numeric IDs, with no lookup by name.
			Integer smartFolderID = context.getIntegerParameter("smartfolderID");
			Integer catalogID = context.getIntegerParameter("catalogID");
			Integer clipListID = context.getIntegerParameter("clipListID");
			Integer maxResults = context.getIntegerParameter("limit");

			QueryDefinition query = getQueryDefinition(context, params, smartFolderID, catalogID, clipListID, maxResults);
			return ClipManager.doClipIDQuery(context, query);
		}
		
		//// query to determine clip count
		else if (firstSelector.equalsIgnoreCase("count"))
		{
			// The count query passes a limit of 0 rather than null, so `getQueryDefinition` sets
			// `maxRowsToFetch` to 0 instead of 500 or 11000.
			QueryDefinition query = getQueryDefinition(context, params, null, null, null, 0);
			return ClipManager.doClipCountQuery(context, query);
		}
		
		//// get the next available subclip index for the source clip
		else if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("nextSubclipIndex"))
		{
			// Reached only for a path of exactly three elements ending in `nextSubclipIndex`; the
			// selector must be a numeric clip ID.
			int clipID = Integer.parseInt(firstSelector);
			return ClipData.getNextSubclipIndex(context, clipID);
		}

		
		//// get specific clip/ assets
		else
		{
			int clipID = Integer.parseInt(firstSelector);
			
			int include = 0;
			
			if (params.includes("proxyPath"))
				include |= 0x400;
			if (params.includes("altPaths"))
				include |= 0x200;
			
			// The proxySearchPaths (0x800) and allBuiltinFields (0x10000) bits are offered only
			// for single-clip fetches.
			if (params.includes("proxySearchPaths"))
				include |= 0x800;
			
			if (params.includes("allBuiltinFields"))
				include |= 0x10000;
			
			if (context.getApiVersion() >= 8)
			{
				if (params.includes("seqitems"))
					include |= 0x4000;

				if (params.includes("members") || params.includes("metaclipMembers"))
					include |= 0x2000;
			}
			else
			{
				include |= 0x6000;
			}
			
			String proxyMediaType = context.getParameter("proxyMediaType");

			// The final argument is true here and false on the shared-link path.
			return ClipManager.getClipForViewing(context, clipID, include, proxyMediaType, true);
		}
	}
	/**
	 * A numeric `smartfolderID` takes precedence. Otherwise the first smart folder whose name
	 * matches `smartFolder` case-insensitively is used; with no match, or neither parameter, the
	 * result is null.
	 */
	private Integer getSmartFolderIDParameter(CatDVRestRequestContext context)
	{
		Integer smartfolderID = context.getIntegerParameter("smartfolderID");
		if (smartfolderID == null)
		{
			String smartFolderName = context.getParameter("smartFolder");
			if (smartFolderName != null)
			{
				SSmartFolder[] smartFolders = QueryData.getSmartFolders(context, true);
				for (SSmartFolder smartFolder : smartFolders)
				{
					if (smartFolder.name.equalsIgnoreCase(smartFolderName))
					{
						return smartFolder.ID;
					}
				}
			}
		}
		
		return smartfolderID;
	}
	
	/**
	 * Same lookup as for smart folders: numeric `clipListID` first, then the first
	 * case-insensitive name match on `clipList`, else null.
	 */
	private Integer getClipListIDParameter(CatDVRestRequestContext context)
	{
		Integer clipListID = context.getIntegerParameter("clipListID");
		if (clipListID == null)
		{
			String clipListName = context.getParameter("clipList");
			if (clipListName != null)
			{
				SClipList[] clipLists = ClipListData.getClipLists(context, true);
				for (SClipList clipList : clipLists)
				{
					if (clipList.name.equalsIgnoreCase(clipListName))
					{
						return clipList.ID;
					}
				}
			}
		}
		
		return clipListID;
	}
	
	/**
	 * Precedence for the query: a catalogID replaces everything, and any query or filter parameter
	 * is then ignored. Otherwise a smart folder or a clip list gives the base query. A `query`
	 * (API 5+) or legacy `filter` parameter is parsed with that base passed in. With none of
	 * these, a match-all query with no terms is used.
	 */
	private QueryDefinition getQueryDefinition(CatDVRestRequestContext context, StdQueryParams params, Integer smartFolderID, Integer catalogID, Integer clipListID, Integer maxResults) throws Exception
	{
		QueryDefinition query = null;
		
		if (catalogID != null)
		{
			query = new QueryDefinition(catalogID, null, -1);
		}
		else
		{
			if (smartFolderID != null)
			{
				SSmartFolder smartFolder = QueryData.getSmartFolder(context, smartFolderID, false);
				query = QueryManager.parse(smartFolder.query);
			}
			else if (clipListID != null)
			{
				// The clip-list case is expressed as a legacy filter string on the list's ID, e.g.
				// ID 42 gives "and((cliplist.id)eq(42))".
				query = LegacyQueryParser.parse(context,
						"and((cliplist.id)eq(" + clipListID + "))",
						context.getParameter("fetchRelated")
				);
			}
			
			if (params.query != null)
			{
				if (context.getApiVersion() >= 5)
				{
					query = QueryParser.parse(context,
							params.query,
							context.getParameter("fetchRelated"),
							query
					);
				}
				else
				{
					// API versions below 5 reject the newer `query` syntax outright rather than
					// falling back to the filter parser.
					throw new Exception("Requested API version does not support 'query' parameter. Use older 'filter' parameter and syntax instead.");
				}
			}
			else if (params.filter != null)
			{
				query = LegacyQueryParser.parse(context,
						params.filter,
						context.getParameter("fetchRelated"),
						query
				);
			}
			else if (query == null)
			{
				// An empty term array with related fetching off gives the unrestricted query used
				// when no scope or filter is given.
				query = new QueryDefinition(true);
				query.terms = new QueryTerm[0];
				query.fetchRelated = false;
			}
		}
		
		// This is set on every path, including the catalog path.
		query.fetchAllThumbnails = params.includes("thumbnails");
		
		// Requesting metaclip members or sequence items forces related clips to be fetched
		// regardless of the `fetchRelated` parameter.
		if (params.includes("metaclipMembers") || params.includes("seqitems"))
		{
			query.fetchRelated = true;
		}

		// Row cap: an explicit limit wins (0 included). Otherwise a query with terms or a root
		// term gets 11000 rows, and an unrestricted one 500. For example, no folder, list, query
		// or filter gives empty terms and therefore 500 rows.
		if (maxResults != null)
			query.maxRowsToFetch = maxResults;
		else if ((query.terms != null && query.terms.length > 0)
				|| query.rootTerm != null)
		{
			query.maxRowsToFetch = 11000;
		}
		else
			query.maxRowsToFetch = 500;
		
		return query;
	}
	
	
	////
	////	create
	////

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// Creation allocates the new clip's ID from the repository before converting the JSON, so
		// the conversion already has its final ID.
		SQLRepository repository = context.getRepository();
		
		//// parse json data
		JSONObject jsonClip = postData.getJSONObject();
		
		SClip sClip = Clip.toSClip(context, repository.getNextID(), jsonClip);
		
		// Created, modified and accessed dates all share one timestamp.
		long now = System.currentTimeMillis(); sClip.modifyDate = sClip.accessedDate = sClip.createdDate = now;
		sClip.userID = context.getCurrentUserID();
		
		SequenceItem[] sequenceItems = SequenceItem.convertJsonSequenceItems(jsonClip);
		
		//// source media data
		JSONObject jsonSourceMedia = jsonClip.getJSONObject("media");
		if (jsonSourceMedia != null)
		{
			SSourceMedia sSourceMedia = SourceMedia.toSourceMedia(context, jsonSourceMedia);
			// A media object with ID -1 is new: it is inserted and the clip is pointed at its new
			// ID.
			if (sSourceMedia.ID == -1)
			{
				MediaData.insertSourceMedia(context, sSourceMedia, true);
				sClip.sourceMediaID = sSourceMedia.ID;
			}
			else
			{
				// An existing media object may be attached only if the clip names no media or the
				// same ID. For example, clip sourceMediaID 7 with media ID 9 is rejected. The
				// stored record is then reloaded with metadata, patched from the JSON and written
				// back.
				if (sClip.sourceMediaID == -1 || sClip.sourceMediaID == sSourceMedia.ID)
					sClip.sourceMediaID = sSourceMedia.ID;
				else
					throw new IllegalArgumentException("Clip's sourceMediaID does not match source media object's ID");
				
				sSourceMedia = MediaData.getSourceMediaWithMetadata(context, sClip.sourceMediaID, true);
				if (sSourceMedia == null)
					throw new IllegalArgumentException("Missing or invalid source media reference");
				
				SourceMedia.applyJsonUpdatesToSourceMedia(context, sSourceMedia, jsonSourceMedia);
				MediaData.replaceSourceMedia(context, sSourceMedia);
			}
		}
		else if (sClip.sourceMediaID != -1)
		{
			// With no media object but a media ID on the clip, that ID must refer to existing
			// media.
			SSourceMedia sSourceMedia = MediaData.getSourceMedia(context, sClip.sourceMediaID, true);
			if (sSourceMedia == null)
				throw new IllegalArgumentException("Invalid source media reference");
		}
		
		//// import source data
		JSONObject jsonImportSource = jsonClip.getJSONObject("importSource");
		if (jsonImportSource != null)
		{
			SImportSource sImportSource = ImportSource.toImportSource(context, jsonImportSource);
			// Import sources follow the same rules as source media: ID -1 inserts, an existing ID
			// must agree with the clip's and is patched in place.
			if (sImportSource.ID == -1)
			{
				ImportSourceData.insertImportSource(context, sImportSource, true);
				sClip.importSourceID = sImportSource.ID;
			}
			else
			{
				if (sClip.importSourceID == -1 || sClip.importSourceID == sImportSource.ID)
					sClip.importSourceID = sImportSource.ID;
				else
					throw new IllegalArgumentException("Clip's importSourceID does not match import source object's ID");
				
				sImportSource = ImportSourceData.getImportSourceWithMetadata(context, sClip.importSourceID, true);
				if (sImportSource == null)
					throw new IllegalArgumentException("Missing or invalid source media reference");
				
				ImportSource.applyJsonUpdatesToImportSource(context, sImportSource, jsonImportSource);
				ImportSourceData.replaceImportSource(context, sImportSource);
			}
		}
		else if (sClip.importSourceID != -1)
		{
			SImportSource sImportSource = ImportSourceData.getImportSource(context, sClip.importSourceID, true);
			if (sImportSource == null)
				throw new IllegalArgumentException("Invalid source media reference");
		}
		
		//// insert clip and references
		Clip insertedClip = ClipManager.insertClip(context, sClip, sequenceItems, true);
		
		Integer parentID = jsonClip.getInteger("parentID");
		if (parentID != null)
		{
			ClipManager.insertMetaclipMember(context, sClip, parentID);
		}
		
		return insertedClip;
	}
	
	
	////
	////	update
	////

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		// PUT accepts three shapes: an array of clip objects each carrying its own ID; one object
		// whose ID is an array, applied to every listed clip; or one object addressed by the path
		// selector.
		if (postData.isJSONArray())
		{
			//// parse json data
			JSONArray clipUpdates = postData.getJSONArray();
			
			for (int i = 0; i < clipUpdates.size(); i++)
			{
				JSONObject jsonUpdatedClip = (JSONObject) clipUpdates.get(i);
				
				int clipID = jsonUpdatedClip.getMandatoryInteger("ID");
				updateClip(context, clipID, jsonUpdatedClip, false);
			}
			
			// Batch forms return only the number of clips updated, not the clips.
			return clipUpdates.size();
			
		}
		else
		{
			//// parse json data
			JSONObject jsonUpdatedClip = postData.getJSONObject();
			
			// apply the same updates to every clip in an array of IDs
			if (jsonUpdatedClip.get("ID") instanceof JSONArray)
			{
				JSONArray jsonClipIDs = (JSONArray) jsonUpdatedClip.get("ID");
				
				for (int i = 0; i < jsonClipIDs.size(); i++)
				{
					// IDs in the array are expected as JSON integers parsed to `Long`; each is
					// narrowed to int for the update.
					Long jsonClipID = (Long) jsonClipIDs.get(i);
					
					updateClip(context, (int) (long) jsonClipID, jsonUpdatedClip, false);
				}
				
				return jsonClipIDs.size();
				
			}
			else
			{
				Integer clipID = context.getFirstSelectorAsInteger();
				if (clipID == null)
					throw new Exception("Missing 'clipId' selector");
				
				// Only the single-clip form asks `updateClip` to return the updated clip.
				return updateClip(context, clipID, jsonUpdatedClip, true);
			}
		}
	}
	
	private Clip updateClip(CatDVRestRequestContext context, int clipID, JSONObject jsonUpdatedClip, boolean returnUpdatedClip) throws Exception
	{
		//// check / parse clip input
		SClip sClip = ClipData.getClip(context, clipID, true);
		if (sClip == null)
		{
			throw new NotFoundException("Clip id="+(clipID));
		}
		
		// The copy keeps the pre-update state for the change summary and for the catalog
		// comparison after saving.
		SClip orig = sClip.copy();
		
		Clip.applyJsonUpdatesToSClip(context, sClip, jsonUpdatedClip);
		
		sClip.accessedDate = sClip.modifyDate = System.currentTimeMillis();
		// The summary compares clip fields at this point; media and import source IDs assigned
		// further down are set after it is computed.
		String updates = ClipData.getUpdateSummary(orig, sClip);
		
		//// source media data
		JSONObject jsonSourceMedia = jsonUpdatedClip.getJSONObject("media");
		if (jsonSourceMedia != null)
		{
			SSourceMedia sSourceMedia = SourceMedia.toSourceMedia(context, jsonSourceMedia);
			// Unlike creation, the ID inside the media JSON is not consulted. A clip with no media
			// gets the JSON inserted as new media; a clip with media has its existing record
			// patched.
			if (sClip.sourceMediaID == -1)
			{
				MediaData.insertSourceMedia(context, sSourceMedia, true);
				sClip.sourceMediaID = sSourceMedia.ID;
			}
			else
			{
//TODO: if updating existing media assume that json doesn't include meta fields?
				sSourceMedia = MediaData.getSourceMediaWithMetadata(context, sClip.sourceMediaID, true);
				if (sSourceMedia == null)
					throw new IllegalArgumentException("Missing or invalid source media reference");
				
				SourceMedia.applyJsonUpdatesToSourceMedia(context, sSourceMedia, jsonSourceMedia);
				MediaData.replaceSourceMedia(context, sSourceMedia);
			}
		}
		else if (sClip.sourceMediaID != -1)
		{
			SSourceMedia sSourceMedia = MediaData.getSourceMedia(context, sClip.sourceMediaID, true);
			if (sSourceMedia == null)
				throw new IllegalArgumentException("Invalid source media reference");
		}
		
		//// import source data
		JSONObject jsonImportSource = jsonUpdatedClip.getJSONObject("importSource");
		if (jsonImportSource != null)
		{
			SImportSource sImportSource = ImportSource.toImportSource(context, jsonImportSource);
			// Import sources follow the same rule: insert when the clip has none, otherwise patch
			// the clip's current record.
			if (sClip.importSourceID == -1)
			{
				ImportSourceData.insertImportSource(context, sImportSource, true);
				sClip.importSourceID = sImportSource.ID;
			}
			else
			{
//TODO: if updating existing media assume that json doesn't include meta fields?
				sImportSource = ImportSourceData.getImportSourceWithMetadata(context, sClip.importSourceID, true);
				if (sImportSource == null)
					throw new IllegalArgumentException("Missing or invalid source media reference");
				
				ImportSource.applyJsonUpdatesToImportSource(context, sImportSource, jsonImportSource);
				ImportSourceData.replaceImportSource(context, sImportSource);
			}
		}
		else if (sClip.importSourceID != -1)
		{
			SImportSource sImportSource = ImportSourceData.getImportSource(context, sClip.importSourceID, true);
			if (sImportSource == null)
				throw new IllegalArgumentException("Invalid source media reference");
		}
		
		//// sequence items
		SequenceItem[] sequenceItems = SequenceItem.convertJsonSequenceItems(jsonUpdatedClip);
		
		//// save updates
		Clip result = ClipManager.updateClip(context, sClip, sequenceItems, updates, returnUpdatedClip);
		
		// When a metaclip or image sequence moves catalog, its members are moved to the new
		// catalog too. The type is read from the original, pre-update clip.
		if (orig.catalogID != sClip.catalogID)
		{
			if (ClipType.isMetaclip(orig) || ClipType.isImageSequence(orig))
			{
				ClipData.updateMetaclipMembersCatalog(context, orig.ID, sClip.catalogID);
			}
		}
		
		return result;
	}
	
	
	////
	////	delete
	////

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		// Delete requires a numeric selector, an existing clip and that clip's catalog; it returns
		// true after `deleteClip` completes.
		Integer clipID = context.getFirstSelectorAsInteger();
		if (clipID == null)
			throw new IllegalArgumentException("Missing 'clipId' selector");
		
		SClip sClip = ClipData.getClip(context, clipID, false);
		if (sClip == null)
			throw new NotFoundException(context);
		
		SCatalog sCatalog = CatalogData.getCatalog(context, sClip.catalogID, false);
		if (sCatalog == null)
			throw new IllegalArgumentException("Can't find catalog for clip");
		
		ClipManager.deleteClip(context, sClip);
		
		return true;
	}
}
