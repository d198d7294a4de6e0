/*
 * Serves a thumbnail image, either for a shared link or for an asset. requiresIdentity lets
 * shared-link requests through without a logged-in user. processRequest then checks that the link
 * exists and has not expired, sets a shared-link identity and uses the clip's poster ID. Any other
 * selector is parsed as a numeric thumbnail ID, or, if it is not numeric, serves as the default
 * assetType with ID 0. Optional width, height and fmt parameters rescale the image before its
 * bytes are written to the response.
 */
package telvabex.catdv.server.restapi;

import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.SharedLinkManager;
import telvabex.catdv.server.restapi.dto.misc.SharedClipInfo;
import telvabex.catdv.server.restapi.logic.PosterManager;
import telvabex.catdv.shared.SClip;
import telvabex.common.rest.RequestHandler;

public class ThumbnailHandler extends RequestHandler<CatDVRestRequestContext>
{
	private static final String JPEG_MIMETYPE = "image/jpeg";
	private static final String PNG_MIMETYPE = "image/png";
	
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context)
	{
		// Shared link allows anonymous access for thumbnails
		return !SharedLinkData.isSharedLinkUID(context.getFirstSelector());
	}

	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception
	{
		// Validate the request and get the ID of the object the thumbnail is for
		
		int thumbnailId = 0;
		String assetType = null;
		SQLRepository repository = context.getRepository();
		
		String firstSelector = context.getFirstSelector();
		if (firstSelector == null)
		{
			context.getResponse().setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// The checks run in order: a missing link gives 404, an expired link gives 410, and only
		// then is the clip read.
		if (SharedLinkData.isSharedLinkUID(firstSelector))
		{
			// Retrieve thumbnail for shared clip
			
			SharedClipInfo sharedClip = SharedLinkManager.getSharedClip(context, firstSelector);
			if (sharedClip == null)
			{
				context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			if (sharedClip.hasExpired())
			{
				context.getResponse().setStatus(HttpServletResponse.SC_GONE);
				return;
			}

			// The identity is set only after the expiry check, so an expired link never gets one.
			SharedLinkData.setSharedLinkRequestIdentity(context);

			SClip sClip = repository.getClipNoMetadata(sharedClip.clipID);
			if (sClip == null)
			{
				context.getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			thumbnailId = sClip.posterID;
		}
		else
		{
			// Retrieve thumbnail for asset
			
			try
			{
				thumbnailId = Integer.parseInt(firstSelector);
				assetType = context.getParameter("assetType");			
			}
			catch (NumberFormatException ex)
			{
				thumbnailId = 0;
				// If the selector is not numeric, the ID stays 0 and the selector becomes the
				// assetType default. For example, "video" with no assetType parameter gives
				// assetType "video".
				assetType = context.getParameter("assetType", firstSelector);
			}
		}

		PosterManager.ThumbnailImage thumbnailImage = PosterManager.getThumbnail(context, thumbnailId, assetType);

		
		String widthParam = context.getParameter("width");
		String heightParam = context.getParameter("height");
		String fmtParam = context.getParameter("fmt");
		String backgroundColour = context.getParameter("bgcolor");
		
		// A bgcolor parameter on its own does not trigger scaling. Any fmt value other than "png"
		// leaves fmtPNG false. A non-numeric width or height throws NumberFormatException from
		// parseInt.
		if (widthParam != null || heightParam != null || fmtParam != null)
		{
			Integer width = (widthParam != null) ? Integer.parseInt(widthParam) : null;
			Integer height = (heightParam != null) ? Integer.parseInt(heightParam) : null;
			boolean fmtPNG = (fmtParam != null && fmtParam.equals("png"));
			
			thumbnailImage = PosterManager.scalePosterImage(thumbnailImage, width, height, backgroundColour, fmtPNG);
		}
		
		
		final HttpServletResponse resp = context.getResponse();
		resp.setContentType(thumbnailImage.getMimeType());
		resp.setContentLength(thumbnailImage.imageData.length);
		resp.getOutputStream().write(thumbnailImage.imageData);
		resp.getOutputStream().close();
	}
}
