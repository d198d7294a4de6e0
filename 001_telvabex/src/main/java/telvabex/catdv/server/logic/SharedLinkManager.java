/*
 * Creates and resolves shared links to clips and clip lists. When the plugin framework offers a
 * SharedLinkPlugin, the first one found is cached and used to share content and to report status
 * and URLs; otherwise view and download URLs come from SharedLinkData. Links stored through
 * SharedLinkData are looked up first. Temporary links made by createTempClipUID live only in the
 * session property sessionSharedClips, a serialised JSON object keyed by UID, which getSharedClip
 * falls back to.
 */
package telvabex.catdv.server.logic;

import java.util.List;

import telvabex.catdv.plugin.ClientContext4;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.ClipList;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.plugin.SharedLinkPlugin;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.dto.misc.SharedClipInfo;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSharedLink;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectDeserializer;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.ByRef;
import telvabex.util.Util;

public class SharedLinkManager
{
	/**
	 * Stays null until the first plugin lookup; after that it holds a ByRef whose value may be
	 * null, so a missing plugin is remembered too.
	 */
	private static ByRef<SharedLinkPlugin> refSharedLinkPlugin = null;
	
	
	/**
	 * With a plugin, the link is saved before the plugin is called with its ID, and saved again
	 * afterwards with the provider status and message. Any plugin failure, including Nothing to
	 * share when neither clipID nor clipListID is set, is caught and stored as status -1, so the
	 * call still returns normally. Without a plugin, the local view and download URLs are filled
	 * in before the single save.
	 */
	public static SSharedLink createSharedLink(DataContext dataContext, SSharedLink sSharedLink) throws Exception {

		SharedLinkPlugin sharedLinkPlugin = getSharedLinkPlugin();
		
		// if we have a shared link plugin then use that...

		if (sharedLinkPlugin != null)  {
			SharedLinkData.saveSharedLink(dataContext, sSharedLink);

			PluginFramework pluginFramework = PluginFramework.getSharedInstance();
			ClientContext4 clientContext = pluginFramework.getClientContext(dataContext, (Plugin) sharedLinkPlugin);
			
			sSharedLink.externalProvider = sharedLinkPlugin.getProviderName();

			try {
				if (sSharedLink.clipID != null) {

					Clip clip = PluginFramework.getSharedInstance().getClip(dataContext, sSharedLink.clipID);
					SharedLinkPlugin.SharedLinkInfo result = sharedLinkPlugin.shareClip(clientContext, clip, sSharedLink.ID);
	
					sSharedLink.providerStatus = result.getStatus();
					sSharedLink.providerMessage = result.getMessage();
					}
				
				else 
					
					if (sSharedLink.clipListID != null) {
	
						ClipList clipList = PluginFramework.getSharedInstance().getClipList(dataContext, sSharedLink.clipListID);
						SharedLinkPlugin.SharedLinkInfo result = sharedLinkPlugin.shareClipList(clientContext, clipList, sSharedLink.ID);
	
						sSharedLink.providerStatus = result.getStatus();
						sSharedLink.providerMessage = result.getMessage();
						}
					
				else throw new RuntimeException("Nothing to share!");

				}
			catch (Exception e) {
				e.printStackTrace();
				
				// error status
				sSharedLink.providerStatus = -1;
				// Falls back to toString when the exception has no message, so providerMessage is
				// not left null here.
				sSharedLink.providerMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				}
			
			SharedLinkData.saveSharedLink(dataContext, sSharedLink);
		}
		
		else {
			sSharedLink.downloadUrl = SharedLinkData.getDownloadAssetUrl(dataContext, sSharedLink);
			sSharedLink.viewUrl = SharedLinkData.getViewAssetUrl(dataContext, sSharedLink);
			SharedLinkData.saveSharedLink(dataContext, sSharedLink);
			}
		
		return sSharedLink;
	}


	public static List<SSharedLink> getSharedLinks(DataContext dataContext, boolean currentUserOnly) {
		return SharedLinkData.getSharedLinks(dataContext, currentUserOnly);
	}

	
	/**
	 * The provider is called only for links still reported as in progress, or for others when
	 * includeLinks is true and the status is not -1; any exception is printed and the link is
	 * returned with its stored values.
	 */
	public static SSharedLink getSharedLink(DataContext dataContext, int sharedLinkID, boolean includeLinks) {

		SSharedLink sharedLink = SharedLinkData.getSharedLink(dataContext, sharedLinkID);

		SharedLinkPlugin sharedLinkPlugin = getSharedLinkPlugin();
		
		// if we have a shared link plugin then use that...

		if (sharedLinkPlugin != null)  {
			try {
				PluginFramework pluginFramework = PluginFramework.getSharedInstance();
				ClientContext4 clientContext = pluginFramework.getClientContext(dataContext, (Plugin) sharedLinkPlugin);
				
				// statuses 1 and 2: sharing not yet finished, so refresh the status from the provider
				if (sharedLink.providerStatus == 1 ||
						sharedLink.providerStatus == 2) {
					SharedLinkPlugin.SharedLinkInfo result = sharedLinkPlugin.getShareLinkStatus(clientContext, sharedLink.ID);

					if (result != null) {
						sharedLink.providerStatus = result.getStatus();
						sharedLink.providerProgress = result.getProgress();
						sharedLink.providerMessage = result.getMessage();
						}
					}
				else {
					// Links with error status -1 get no URLs.
					if (includeLinks && sharedLink.providerStatus != -1) {
						SharedLinkPlugin.SharedLinkUrls sharedLinkUrls = sharedLinkPlugin.getSharedLinkURLs(clientContext, sharedLink.ID, sharedLink.providerData);

						sharedLink.viewUrl = sharedLinkUrls.getViewUrl();
						sharedLink.downloadUrl = sharedLinkUrls.getDownloadUrl();
						}
					}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		else {
			if (includeLinks) {
				sharedLink.downloadUrl = SharedLinkData.getDownloadAssetUrl(dataContext, sharedLink);
				sharedLink.viewUrl = SharedLinkData.getViewAssetUrl(dataContext, sharedLink);
				}
		}

		return sharedLink;
	}


	/**
	 * Throws NotFoundException when the UID matches neither a stored link nor a session entry, and
	 * LinkExpiredException only when checkExpiryDate is true.
	 */
	public static int getSharedClipID(DataContext dataContext, String sharedLinkUID, boolean checkExpiryDate) throws Exception {

		SharedClipInfo sharedClip = getSharedClip(dataContext, sharedLinkUID);
		if (sharedClip == null)
			throw new NotFoundException("Shared link not found");
		
		if (checkExpiryDate && sharedClip.hasExpired()) 
			throw new LinkExpiredException("Shared link has expired");

		return sharedClip.clipID;
		}
		

	/**
	 * A stored link takes priority over the session; if the stored link's clip is missing, the
	 * method returns null without looking in the session.
	 */
	public static SharedClipInfo getSharedClip(DataContext dataContext, String sharedLinkUID) {
		
		SharedClipInfo sharedClipInfo = null;
		
		SSharedLink sharedLink = SharedLinkData.getSharedLink(dataContext, sharedLinkUID);
		if (sharedLink != null) {
			SClip sharedClip = ClipData.getClip(dataContext, sharedLink.clipID, false);
			if (sharedClip == null)
				return null;

			// we have created a database shared link
			
			sharedClipInfo = new SharedClipInfo();
			
			sharedClipInfo.uid = sharedLinkUID;
			sharedClipInfo.catalogID = sharedClip.catalogID;
			sharedClipInfo.clipID = sharedClip.ID;
			sharedClipInfo.sourceMediaID = sharedClip.sourceMediaID;
			sharedClipInfo.mediaType = sharedLink.mediaType;
			sharedClipInfo.expiryDate = sharedLink.expiryDate;
			// creationTime is the time of this lookup, not when the link was made.
			sharedClipInfo.creationTime = System.currentTimeMillis();
			
			sharedClipInfo.downloadUrl = SharedLinkData.getDownloadAssetUrl(dataContext, sharedClipInfo.uid, sharedLink.mediaType);
			sharedClipInfo.viewUrl = SharedLinkData.getViewAssetUrl(dataContext, sharedLinkUID);
			}
		
		else {
			JSONObject sessionSharedClips;
			
			// otherwise look for a temporary shared clip stored in the session
			String jsonSessionSharedClips = dataContext.getSessionProperty("sessionSharedClips");
			try {
			    // Unparseable session data is treated as an empty map, so the lookup simply finds
			    // nothing.
			    sessionSharedClips = jsonSessionSharedClips != null ? (JSONObject) JSONDeserializer.deserialise(jsonSessionSharedClips) : new JSONObject();
				}
			catch (Exception e) {
				sessionSharedClips = new JSONObject();
				}
			
			JSONObject jsonSharedClipInfo = sessionSharedClips.getJSONObject(sharedLinkUID);
			
			if (jsonSharedClipInfo != null) {
				try {
					// A deserialisation failure is printed and null is returned, which
					// getSharedClipID reports as not found.
					sharedClipInfo = JSONObjectDeserializer.deserialize(jsonSharedClipInfo, new SharedClipInfo());
					}
				catch (Exception e) {
					e.printStackTrace();
					}
				}
		}
		
		return sharedClipInfo;
	}

	
	/**
	 * Synchronized on the class so that concurrent calls do not lose each other's entries during
	 * the read, modify and write of the session property. It adds one entry under a new GUID and
	 * writes the whole map back. Expiry and media type come from sharedLink, while the clip,
	 * catalog and source media IDs are passed in separately.
	 */
	public synchronized static String createTempClipUID(DataContext dataContext, SSharedLink sharedLink, int clipID, int catalogID, int sourceMediaID) {
		String strSessionSharedClips = dataContext.getSessionProperty("sessionSharedClips");
		JSONObject jsonSessionSharedClips;
		try {
			jsonSessionSharedClips = (strSessionSharedClips != null ? (JSONObject) JSONDeserializer.deserialise(strSessionSharedClips) : new JSONObject());
			} 
		catch (Exception e) {
			// Existing session data that cannot be parsed is discarded, and the map written back
			// holds only the new entry.
			jsonSessionSharedClips = new JSONObject();
			}

		String sharedLinkUID = Util.createGUID();
		
		SharedClipInfo sharedClipInfo = new SharedClipInfo();
		sharedClipInfo.uid = sharedLinkUID;
		sharedClipInfo.clipID = clipID;
		sharedClipInfo.catalogID = catalogID;
		sharedClipInfo.sourceMediaID = sourceMediaID;
		sharedClipInfo.mediaType = sharedLink.mediaType;
		sharedClipInfo.expiryDate = sharedLink.expiryDate;
		sharedClipInfo.creationTime = System.currentTimeMillis();
		
		sharedClipInfo.downloadUrl = SharedLinkData.getDownloadAssetUrl(dataContext, sharedClipInfo.uid, sharedClipInfo.mediaType);
		sharedClipInfo.viewUrl = SharedLinkData.getViewAssetUrl(dataContext, sharedLinkUID);

		jsonSessionSharedClips.put(sharedLinkUID, sharedClipInfo);
		dataContext.setSessionProperty("sessionSharedClips", JSONSerializer.serialise(jsonSessionSharedClips));

		return sharedLinkUID;
		}
	


	//---- private methods ----

	private static synchronized SharedLinkPlugin getSharedLinkPlugin() {
		
		if (refSharedLinkPlugin == null)  {
			refSharedLinkPlugin = new ByRef<SharedLinkPlugin>();

			List<Plugin> plugins = PluginFramework.getSharedInstance().getPlugins(SharedLinkPlugin.class);

			// Only the first registered plugin is used, and plugins registered after this first
			// call are never seen.
			refSharedLinkPlugin.value = plugins.size() > 0 ? (SharedLinkPlugin) plugins.get(0) : null;
			}
		
		return refSharedLinkPlugin.value;
	}
}
