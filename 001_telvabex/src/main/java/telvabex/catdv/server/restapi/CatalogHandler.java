/*
 * Serves the catalogs endpoint through CatalogData. GET without a selector returns a per-user
 * cached list, optionally filtered by a query, sorted, reduced to basic info and paged; with a
 * selector it returns one catalog. POST creates a catalog, PUT merges JSON into an existing one
 * and DELETE removes one.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.restapi.dto.assets.Catalog;
import telvabex.catdv.server.restapi.dto.assets.CatalogInfo;
import telvabex.catdv.server.restapi.logic.ObjectSorter;
import telvabex.catdv.server.restapi.logic.QueryParser;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class CatalogHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		StdQueryParams params = new StdQueryParams(context);
		
		if (context.getFirstSelector() == null)
		{
			boolean includeFields = params.includes("fields");
			// The current user ID is appended to the key, so a list cached for one user is never
			// returned to another.
			String cacheKey = context.createCacheKey(params, null) + ":" + context.getCurrentUserID();
			List<Catalog> catalogs = context.getCachedResults(Catalog.class, cacheKey);
			
			// A forced refresh rebuilds and re-caches the list even when a cached copy exists.
			if ((catalogs == null) || (params.forceRefesh()))
			{
				List<SCatalog> sCatalogs;
				
				// With a query, catalogs come from the parsed QueryDefinition and the
				// includeFields flag is not passed on; it only applies to the unfiltered listing.
				if (params.query != null)
				{
					QueryDefinition queryDef = QueryParser.parse(context, params.query, null);
					sCatalogs = CatalogData.queryCatalogs(context, true, queryDef);
				}
				else
					sCatalogs = CatalogData.getCatalogs(context, true, false, includeFields);

				String sortBy = context.getParameter("sortBy");
				String sortDir = context.getParameter("sortDir", "asc");

				if (sortBy != null)
					ObjectSorter.sort(context, 1, sCatalogs, sortBy, sortDir);
				else
				{
					// Default order compares "group/name/" paths, and a path that extends another
					// sorts before it. With group "Media", "Media/News/Daily/" comes before
					// "Media/News/". Other paths compare case-insensitively, but the prefix test
					// is case-sensitive.
					Collections.sort(sCatalogs, new Comparator<SCatalog>()
					{
						@Override
						public int compare(SCatalog sCatalog1, SCatalog sCatalog2)
						{
							String path1 = sCatalog1.groupName + "/" + sCatalog1.name + "/";
							String path2 = sCatalog2.groupName + "/" + sCatalog2.name + "/";
							
							if (path1.equals(path2))
								return 0;

							if (path1.startsWith(path2))
								return -1;

							if (path2.startsWith(path1))
								return 1;
								
							return path1.compareToIgnoreCase(path2);
						}
					});
				}
		
				// The list is converted and cached after sorting, so later cache hits return it in
				// the same order.
				catalogs = new ArrayList<Catalog>();
				
				for (SCatalog sCatalog : sCatalogs)
					catalogs.add(new Catalog(sCatalog));
				
				context.cacheResults(Catalog.class, cacheKey, catalogs);
			}
			
			// The cache always holds full Catalog objects; the basic-info form is rebuilt from
			// them on each request.
			if (params.includes("onlyBasicInfo"))
			{
				List<CatalogInfo> catalogInfos = new ArrayList<CatalogInfo>();
				
				for (Catalog catalog : catalogs)
					catalogInfos.add(new CatalogInfo(catalog));

				// A PartialResultSet is returned only when skip or take is given; otherwise the
				// whole list is returned as is.
				if ((params.skip != null) || (params.take != null))
					return new PartialResultSet<CatalogInfo>(params, catalogInfos);
				else
					return catalogInfos;
			}
			else
			{
				if ((params.skip != null) || (params.take != null))
					return new PartialResultSet<Catalog>(params, catalogs);
				else
					return catalogs;
			}
		}
		else
		{
			Integer catalogId = context.getFirstSelectorAsInteger();
			SCatalog sCatalog = CatalogData.getCatalog(context, catalogId, false);
			
			if (sCatalog == null)
				throw new NotFoundException(context);
			
			return new Catalog(sCatalog);
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData)
			throws Exception
	{
		JSONObject jsonCatalog = postData.getJSONObject();

		SCatalog sCatalog = Catalog.toSCatalog(context, jsonCatalog);
		// Creation and save times are both set to the same current time after conversion,
		// overriding any values taken from the posted JSON.
		sCatalog.whenCreated = sCatalog.whenSaved = System.currentTimeMillis();
		
		// When the flag is absent it defaults to false, and saveCatalog receives it unchanged.
		boolean makeNameUnique = context.getBooleanParameter("makeNameUnique", false);
		
		return CatalogData.saveCatalog(context, sCatalog, makeNameUnique);
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData)
			throws Exception
	{
		Integer catalogId = context.getFirstSelectorAsInteger();
		if (catalogId == null)
			throw new IllegalArgumentException("Missing 'catalogId' selector");
						
		// The stored catalog is loaded first so applyUpdate merges only the posted fields into it;
		// the timestamps are left as they were.
		SCatalog sCatalog = CatalogData.getCatalog(context, catalogId, false);
		if (sCatalog == null)
			throw new NotFoundException(context);
		
		JSONObject jsonCatalog = postData.getJSONObject();
		
		Catalog.applyUpdate(context, jsonCatalog, sCatalog);
		
		boolean makeNameUnique = context.getBooleanParameter("makeNameUnique", false);
		
		return CatalogData.saveCatalog(context, sCatalog, makeNameUnique);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		Integer catalogId = context.getFirstSelectorAsInteger();
		if (catalogId == null)
			throw new IllegalArgumentException("Missing 'catalogId' selector");
						
		// Existence is checked before deleting, so an unknown ID gives NotFoundException rather
		// than reaching deleteCatalog.
		SCatalog sCatalog = CatalogData.getCatalog(context, catalogId, false);
		if (sCatalog == null)
			throw new NotFoundException(context);

		return CatalogData.deleteCatalog(context, catalogId);
	}
	
}
