/*
 * Streams media files over HTTP for a source media ID, a shared link UID or the session's clip
 * basket, and hands POST uploads to LegacyUploadManager. A GET checks download permissions and
 * resolves the selector to a media path through getMediaPath. It then either redirects to a URL
 * from MediaLocator, or locates a local original or proxy file and serves it whole or as an mp4
 * time range. Play and download events are logged only on the initial request of a transfer. The
 * last media path lookup is kept in static fields shared by all instances, keyed on media ID,
 * access check and user.
 */
package telvabex.catdv.server.restapi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.logic.SharedLinkManager;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.dto.misc.SharedClipInfo;
import telvabex.catdv.server.restapi.logic.ClipBasketManager;
import telvabex.catdv.server.restapi.logic.DownloadManager;
import telvabex.catdv.server.restapi.logic.LegacyUploadManager;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.RequestHandler;
import telvabex.util.PathUtils;
import telvabex.util.Util;

/**
 *
 * Serves media for a source media ID or a shared link, or the clip basket as a zip file.
 * POST requests are passed on to the legacy upload handling.
 *
 */

public class MediaHandler extends RequestHandler<CatDVRestRequestContext>
{
	private static final String JPEG_MIMETYPE = "image/jpeg";
	private static final String PARAM_DOWNLOAD = "download";
	private static final String PARAM_MEDIA_TYPE = "type";

	/**
	 * A one-entry cache used only by getMediaPath; all four fields are written together inside its
	 * synchronized block.
	 */
	private static Integer cachedMediaID = null;
	private static String cachedMediaPath = null;
	private static boolean cachedCheckAccess = false;
	private static Object cachedUserID = null;

	/**
	 * Partial mp4 serving is enabled only when the catdv.ffmpegPath system property is set.
	 */
	private String ffmpegPath = System.getProperty("catdv.ffmpegPath");

	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		// Identity is waived only for a GET whose selector starts with "**" or is a shared link
		// UID; any other method, or a missing selector, requires it.
		String firstSelector = context.getFirstSelector();

		// /httpd/media/Files/MOV/6/50_2010-04-19T11_03_43+00_00.mov
		// ** prefix allows regular media URLs like this to be used with shared link

		return !"GET".equals(context.getRequest().getMethod()) // POST for uploads
				|| firstSelector == null || !(firstSelector.startsWith("**") || SharedLinkData.isSharedLinkUID(firstSelector));
	}

	@Override
	public boolean nonCachable()
	{
		// Returns false, so this handler's responses are not marked non-cachable.
		return false;
	}

	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception
	{
		HttpServletRequest request = context.getRequest();
		HttpServletResponse response = context.getResponse();

		// Request method code 2 is treated as POST and goes to legacy uploads; every other method
		// is served as a GET.
		if (context.getRequestMethod() == 2) // POST
		{
			LegacyUploadManager.processPost(context, request, response);
		}
		else
		{
			processGet(context, request, response);
		}
	}

	private void processGet(CatDVRestRequestContext context, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// first selector is a media ID, a shared link UID or "basket"
		String selector = context.getFirstSelector();

		// Defaults to "proxy" and is lower-cased, so "ORIG" and "orig" compare equal below.
		String mediaType = context.getParameter(PARAM_MEDIA_TYPE, "proxy").toLowerCase();

		String mediaPath = null;
		String redirectURL = null;

		// Both "orig" and "hires" count as original for the permission checks.
		boolean isMediaTypeOriginal = mediaType.equals("orig") || mediaType.equals("hires");
		boolean isDownload = Util.equals(request.getParameter(PARAM_DOWNLOAD), "true");

		// Permission is checked before the selector is examined, so a disallowed download fails
		// with PermissionException even for an unknown selector.
		if (isDownload)
		{
			// check download permissions up front

			if (isMediaTypeOriginal)
			{
				if (!ServerSettings.allowWebOriginalsDownloads())
					throw new PermissionException("Downloading originals is not allowed");
			}
			else
			{
				if (!ServerSettings.allowWebProxyDownloads())
					throw new PermissionException("Downloading proxies is not allowed");
			}
		}

		if (selector == null)
		{
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		if (selector.equals("basket"))
		{
			serveBasketAsZipFile(context);
			return;
		}

		Integer clipID = null;
		Integer sourceMediaID = null;

		// Shared links carry their own media ID and clip ID, and they skip the per-user access
		// check.
		if (SharedLinkData.isSharedLinkUID(selector))
		{
			// this is a shared link
			SharedClipInfo sharedClip = SharedLinkManager.getSharedClip(context, selector);
			if (sharedClip == null)
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			else if (sharedClip.hasExpired())
			{
				response.setStatus(HttpServletResponse.SC_GONE); // 410
				return;
			}

			// For shared links, originals count only when downloading and when the link itself was
			// made for "orig". A link for any other type turns orig or hires requests into proxy,
			// e.g. type=hires on a proxy link is served as proxy.
			isMediaTypeOriginal = isDownload && sharedClip.mediaType != null && sharedClip.mediaType.equals("orig");
			if (!"orig".equals(sharedClip.mediaType) && (mediaType.equals("orig") || mediaType.equals("hires")))
				mediaType = "proxy";
			if (isMediaTypeOriginal && !ServerSettings.allowWebOriginalsDownloads())
				throw new PermissionException("Downloading originals is not allowed");

			// checkAccess is false because the link grants access, not the current user's rights.
			mediaPath = getMediaPath(context, sharedClip.sourceMediaID, false);

			if (mediaPath == null)
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			redirectURL = MediaLocator.getRedirectURL(context, mediaPath);

			// A link with sourceMediaID -1 leaves sourceMediaID null, so no media download is
			// logged for it.
			sourceMediaID = sharedClip.sourceMediaID != -1 ? Integer.valueOf(sharedClip.sourceMediaID) : null;
			clipID = sharedClip.clipID;
		}
		else
		{
			sourceMediaID = Integer.valueOf(selector); // throws if the selector isn't a media ID
			// checkAccess true ties the lookup, and its cache entry, to the current user.
			mediaPath = getMediaPath(context, sourceMediaID, true);

			if (mediaPath == null)
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			redirectURL = MediaLocator.getRedirectURL(context, mediaPath);
			// Here the clip to log a play against comes from an optional clipID parameter.
			clipID = context.getIntegerParameter("clipID");
		}

		// A locator redirect is used for proxies and other types, but original requests always
		// fall through to local file serving.
		if ((redirectURL != null) && !isMediaTypeOriginal)
		{
			// special case: redirect to the URL supplied by the media locator
			System.out.println("getMedia id=" + context.getFirstSelector() + " " + mediaPath + " redirect to " + redirectURL);
			// push redirect through application servers encodeRedirectUrl (to handle JSESSIONID in cookieless apps etc)
			String encodedRedirectURL = response.encodeRedirectURL(redirectURL);
			if (!encodedRedirectURL.equals(redirectURL))
				System.out.println("encoded as " + encodedRedirectURL);
			response.sendRedirect(encodedRedirectURL);
			return;
		}

		File file = null;
		boolean isProxy = false;

		// Only "orig" tries the original location; "hires" goes straight to locateMedia with its
		// own type.
		if (mediaType.equalsIgnoreCase("orig"))
		{
			// original media requested

			file = MediaLocator.locateOriginalMedia(context, mediaPath);
		}

		if (file == null || !file.exists())
		{
			// let's try for proxy-ish or what you can find

			file = MediaLocator.locateMedia(context, mediaPath, mediaType, null, "file", null);

			if (file == null || !file.exists())
			{
				System.out.println("getMedia (mediaType:" + mediaType + ",mediaPath:'" + mediaPath + "' not found");
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// isProxy is set only when the fallback found the file and the type starts with
			// "proxy"; an original found directly leaves it false.
			isProxy = mediaType.startsWith("proxy");
		}

		// request to return partial bytes?
		{
			// request for partial data?

			String start = context.getParameter("start");
			String end = context.getParameter("end");
			boolean initialRequest;

			// Partial serving needs ffmpegPath, both start and end, and a file with the .mp4
			// extension; otherwise the whole file is served. start and end are parsed as doubles,
			// e.g. start=10&end=25.5.
			if (ffmpegPath == null || start == null || end == null || !PathUtils.getExtension(file.getName()).equals("mp4"))
				initialRequest = DownloadManager.serveFile(context, file, null, isDownload);
			else
			{
				String[] pathElements = context.getPathElements();
				// For /media/{id}/{name} the third path element names the download; shorter paths
				// use the file's own name.
				String downloadName = pathElements.length >= 3 ? pathElements[2] : file.getName(); // use 3rd path element otherwise file name, if relevant

				initialRequest = DownloadManager.servePartialFile(context, file, Double.parseDouble(start), Double.parseDouble(end), downloadName,
						isDownload);
			}

			// serveFile and servePartialFile report whether this was the initial request, so
			// logging is not repeated for follow-up range requests.
			if (initialRequest)
			{
				if (!isDownload && clipID != null)
				{
					// only log the initial request, not follow-up range requests

					ClipData.logClipPlay(context, clipID, mediaPath);
				}

				// A download count is logged even for plain playback, with isDownload telling the
				// two apart.
				if (sourceMediaID != null)
				{
					// directly log how many times a media has been downloaded.
					MediaData.logMediaDownload(context, sourceMediaID, isProxy, isDownload, mediaPath);
				}
			}
		}
	}

	private void serveBasketAsZipFile(CatDVRestRequestContext context) throws Exception
	{
		SQLRepository repository = context.getRepository();

		Map<String, Object> workspaceSettings = WebWorkspaceData.getWebSettingsForSession(context);
		// Originals are allowed when there are no workspace settings or no canDownloadOriginals
		// entry; otherwise only the text "true" allows them.
		boolean canDownloadOriginals = workspaceSettings == null || workspaceSettings.get("canDownloadOriginals") == null
				|| workspaceSettings.get("canDownloadOriginals").toString().equals("true");

		ClipBasketItem[] basketItems = ClipBasketManager.getBasketItems(context);
		StringBuilder manifest = new StringBuilder();
		List<File> foundFiles = new ArrayList<File>();

		// Manifest lines use a 1-based position and the clip ID, e.g. "[2/57] - 'a.mov' - (Proxy)
		// - 1048576 bytes".
		for (int i = 0; i < basketItems.length; i++)
		{
			boolean original = true;
			int sourceMediaID = repository.getClipNoMetadata(basketItems[i].clipID).sourceMediaID;
			SSourceMedia media = MediaData.getSourceMedia(context, sourceMediaID, false);
			if (media == null)
			{
				manifest.append("[" + (i + 1) + "/" + basketItems[i].clipID + "] - MEDIA NOT FOUND!\n");
				continue;
			}
			File mediaFile = null;

			if (canDownloadOriginals)
			{
				mediaFile = MediaLocator.locateOriginalMedia(context, media.file);
			}

			// Falls back to the proxy when originals are not allowed or no original file was
			// located.
			if (mediaFile == null)
			{
				original = false;
				mediaFile = MediaLocator.locateProxyMedia(context, media.file);
			}

			if (mediaFile != null)
			{
				foundFiles.add(mediaFile);
				manifest.append("[" + (i + 1) + "/" + basketItems[i].clipID + "] - '" + mediaFile.getName() + "' - (" + (original ? "Original" : "Proxy")
						+ ") - " + mediaFile.length() + " bytes\n");
			}
			else
			{
				manifest.append("[" + (i + 1) + "/" + basketItems[i].clipID + "] - '" + new File(media.file).getName() + "' - MEDIA NOT FOUND!\n");
			}

			// Logged for every item that has a media record, whether or not a file was found, and
			// counted as a proxy whenever no original was used.
			MediaData.logMediaDownload(context, media.ID, !original, true, media.file);
		}

		// Only located files go into the zip, while the manifest text lists every item, including
		// those not found.
		DownloadManager.serveZippedFiles(context, "media", null, foundFiles, manifest.toString());
	}

	// media id -> path cache
	private String getMediaPath(CatDVRestRequestContext context, int mediaId, boolean checkAccess)
	{
		String mediaPath = null;
		// Unchecked lookups use a null userID, so they match one another regardless of who is
		// asking.
		Object userID = checkAccess ? context.getCurrentUserID() : null;

		// cache that we might be getting repeated requests for this

		synchronized (this)
		{
			// A hit needs the media ID, checkAccess and user to all match the last lookup. E.g.
			// two checked requests for media 6 by the same user cost one lookup, while a different
			// user or an unchecked request reloads it.
			if (cachedMediaID != null && mediaId == cachedMediaID && cachedCheckAccess == checkAccess && Objects.equals(cachedUserID, userID))
			{
				mediaPath = cachedMediaPath;
			}
			else
			{
				SSourceMedia media = MediaData.getSourceMedia(context, mediaId, checkAccess);
				mediaPath = (media == null) ? null : media.file;

				// seems better to cache missed lookups too
				cachedMediaID = mediaId;
				cachedMediaPath = mediaPath;
				cachedCheckAccess = checkAccess;
				cachedUserID = userID;
			}
		}

		return mediaPath;
	}
}
