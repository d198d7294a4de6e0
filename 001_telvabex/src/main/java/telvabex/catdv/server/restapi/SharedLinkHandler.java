/*
 * Serves shared links over REST. A GET whose selector is a shared-link UID needs no identity and
 * returns the shared clip for that link. A GET with a numeric ID returns one link. A GET with no
 * selector lists links, limited to the caller's own unless they are a system admin, and caches the
 * sorted list per user and query. POST creates a link with a new UID, creation time and creator,
 * PUT updates one and returns it with download and view URLs, and DELETE removes one. PUT and POST
 * both turn a validityPeriod string into an expiry date.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.logic.SharedLinkManager;
import telvabex.catdv.server.restapi.dto.misc.SharedClipInfo;
import telvabex.catdv.server.restapi.dto.misc.SharedLink;
import telvabex.catdv.shared.SSharedLink;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.PostData;
import telvabex.common.rest.ResultSorter;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;
import telvabex.util.Util;

/**
 * REST API handler for shared links
 **/
public class SharedLinkHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		// allow anonymous access to a shared link if the uid is passed on the url
		return !"GET".equals(context.getRequest().getMethod()) || !SharedLinkData.isSharedLinkUID(context.getFirstSelector());
	}
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String firstSelector=context.getFirstSelector();

		if (firstSelector==null)
		{
			StdQueryParams params=new StdQueryParams(context);
			// Users who are not system admins always see only their own links; a system admin sees
			// all links unless currentUserOnly=true.
			boolean currentUserOnly = !context.getCurrentUser().isSystemAdmin() || context.getBooleanParameter("currentUserOnly", false);
	
			// The key combines the standard query key, the ownership flag and the user ID, so
			// lists cached for different users or filter settings are stored under different keys.
			String cacheKey=context.createCacheKey(params,null) + ":" + currentUserOnly + ":" + context.getCurrentUserID();
			List<SharedLink> sharedLinks=context.getCachedResults(SharedLink.class, cacheKey);
			
			// forceRefesh rebuilds the list even when a cached one exists. The list is sorted
			// before it is cached, and the full list is handed to PartialResultSet together with
			// the query params.
			if (sharedLinks==null || params.forceRefesh())
			{
				List<SSharedLink> sSharedLinks=SharedLinkManager.getSharedLinks(context, currentUserOnly);
				
				sharedLinks=new ArrayList<SharedLink>();
				for (SSharedLink sSharedLink : sSharedLinks)
				{
					sharedLinks.add(new SharedLink(sSharedLink));
				}
																 
				ResultSorter.sort(context, sharedLinks);
				context.cacheResults(SharedLink.class,cacheKey,sharedLinks);
			}
			
			return new PartialResultSet<SharedLink>(params, sharedLinks);
		}
		else if (SharedLinkData.isSharedLinkUID(firstSelector))
		{
			SharedClipInfo sharedClip=SharedLinkManager.getSharedClip(context, firstSelector);
			if (sharedClip == null) throw new NotFoundException(context);
			return sharedClip;
		}
		else
		{
			int sharedLinkID=context.getFirstSelectorAsInteger();
			// includeLinks defaults to true and is passed through to getSharedLink.
			boolean includeLinks = context.getBooleanParameter("includeLinks", true);
			SSharedLink sSharedLink = SharedLinkManager.getSharedLink(context,sharedLinkID,includeLinks);
			if (sSharedLink==null) throw new NotFoundException(context);
			return new SharedLink(sSharedLink);
		}
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		Integer sharedLinkId = context.getFirstSelectorAsInteger();
		if (sharedLinkId == null)
			throw new IllegalArgumentException("Missing 'sharedLinkId' selector");

		SSharedLink sSharedLink = SharedLinkData.getSharedLink(context,sharedLinkId);
		if (sSharedLink==null) throw new NotFoundException(context);

		JSONObject jsonSharedLink = postData.getJSONObject();
		SharedLink.applyUpdate(context,jsonSharedLink,sSharedLink);
		
		// A missing or empty validityPeriod leaves expiryDate as it was; otherwise
		// convertPeriodToDate replaces it.
		String validityPeriod = jsonSharedLink.getString("validityPeriod");
		if (!StringUtils.isNullOrEmpty(validityPeriod))	
			sSharedLink.expiryDate = SharedLinkData.convertPeriodToDate(validityPeriod);	

		SharedLinkData.saveSharedLink(context, sSharedLink);

		SharedLink sharedLink = new SharedLink(sSharedLink);
		// The URLs are worked out from the record after it is saved, and they appear only in this
		// reply.
		sharedLink.downloadUrl = SharedLinkData.getDownloadAssetUrl(context, sSharedLink);
		sharedLink.viewUrl = SharedLinkData.getViewAssetUrl(context, sSharedLink);

		return sharedLink;
	}	
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		JSONObject jsonSharedLink = postData.getJSONObject();
		SSharedLink sSharedLink = SharedLink.toSSharedLink(context,jsonSharedLink);
		// These fields are set after toSSharedLink, so the UID, creation time and creator override
		// any values sent in the body.
		sSharedLink.uid = Util.createGUID();
		sSharedLink.createdDate = System.currentTimeMillis();
		sSharedLink.createdBy = context.getCurrentUserName();

		String validityPeriod = jsonSharedLink.getString("validityPeriod");
		if (!StringUtils.isNullOrEmpty(validityPeriod))	
			sSharedLink.expiryDate = SharedLinkData.convertPeriodToDate(validityPeriod);	

		SharedLinkManager.createSharedLink(context, sSharedLink);
		return new SharedLink(sSharedLink);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		Integer sharedLinkId = context.getFirstSelectorAsInteger();
		if (sharedLinkId == null)
			throw new IllegalArgumentException("Missing 'sharedLinkId' selector");

		SSharedLink sSharedLink = SharedLinkData.getSharedLink(context,sharedLinkId);
		if (sSharedLink==null) throw new NotFoundException(context);

		// The record is loaded first only so that an unknown ID gives NotFound; the reply is
		// whatever deleteSharedLink returns.
		return SharedLinkData.deleteSharedLink(context, sharedLinkId);
	}
}
