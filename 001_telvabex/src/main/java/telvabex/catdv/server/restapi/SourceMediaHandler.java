/*
 * Serves REST requests for one source media record and its thumbnails, choosing a branch by the
 * number of path elements and by whether the third element is "thumbnails". GET returns the media,
 * its thumbnail list or one thumbnail. POST adds a thumbnail. PUT moves media locations in bulk,
 * updates every media matching a file path, edits one thumbnail or edits the media itself. DELETE
 * removes one thumbnail or a bracketed list of them. Each method takes the repository and path
 * elements from the request context and wraps shared-layer objects in DTOs before returning them.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.restapi.dto.assets.SourceMedia;
import telvabex.catdv.server.restapi.dto.assets.Thumbnail;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ArrayUtils;
import telvabex.util.StringUtils;

public class SourceMediaHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {

		SQLRepository repo = context.getRepository();
		int apiVersion = context.getApiVersion();

		StdQueryParams queryParams = new StdQueryParams(context);

		final String[] path = context.getPathElements();

		String firstSelector = context.getFirstSelector();
		
		// Without a selector there is no media ID to work on, so listing source media is rejected
		// here.
		if(firstSelector == null) {
			throw new UnsupportedOperationException("Not implemented");
		}

		Integer sourceMediaId = context.getFirstSelectorAsInteger();

		// Two elements mean nothing follows the selector, so the media itself is returned.
		if(path.length == 2) {
			SSourceMedia media = MediaData.getSourceMedia(context, sourceMediaId, true);

			return new SourceMedia(media, false, false, apiVersion);
		}

		if(path.length == 3 && path[2].equalsIgnoreCase("thumbnails")) {

			// Each thumbnail of this media is wrapped without built-in fields or image data to
			// keep the list light.
			List<SThumbnail> sThumbs = repo.getAllThumbnails(null, sourceMediaId, -1, -1, -1);

			List<Thumbnail> thumbs = new ArrayList<>();
			for(SThumbnail t : sThumbs)
				thumbs.add(new Thumbnail(t, false, false));

			return thumbs;
		}

		if(path.length == 4 && path[2].equalsIgnoreCase("thumbnails")) {

			// A non-numeric thumbnail ID fails here with NumberFormatException.
			int thumbnailID = Integer.parseInt(path[3]);

			SThumbnail sThumb = repo.getThumbnail(thumbnailID);
			
			if(sThumb == null)
				throw new NotFoundException(context);

			// The optional include parameters decide whether built-in fields and image data are
			// added.
			return new Thumbnail(sThumb, queryParams.includes("allBuiltinFields"), queryParams.includes("imageData"));
		}

		// Any other path shape, such as an unknown sub-resource, is rejected.
		throw new IllegalArgumentException();
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context,PostData postData) throws Exception {

		SQLRepository repo = context.getRepository();
		
		final String[] path = context.getPathElements();

		if(path.length == 3 && path[2].equalsIgnoreCase("thumbnails")) {

			Integer sourceMediaID = context.getFirstSelectorAsInteger();
			SSourceMedia media = MediaData.getSourceMedia(context, sourceMediaID, false);

			if(media == null)
				throw new IllegalArgumentException("Invalid sourceMediaID (not found)");

			JSONObject jt = postData.getJSONObject();
			// The new thumbnail takes the repository's next ID and is built from the posted JSON
			// for this media.
			SThumbnail sThumb = Thumbnail.toSThumbnail(context, repo.getNextID(), sourceMediaID, jt);

			repo.insertThumbnail(sThumb);

			return new Thumbnail(sThumb, true, false);
		}

		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context,PostData postData) throws Exception {

		SQLRepository repo = context.getRepository();

		final String[] path = context.getPathElements();

		// With no selector the body must name both directories, otherwise IllegalArgumentException
		// is thrown.
		if(context.getFirstSelector() == null) {
			
			JSONObject params = postData.getJSONObject();

			// bulk media location update

			String fromDirectory = params.getString("fromDirectory");
			String toDirectory = params.getString("toDirectory");

			if(!StringUtils.isNullOrEmpty(fromDirectory) && !StringUtils.isNullOrEmpty(toDirectory)) {
				return MediaData.bulkUpdateMediaLocation(context, fromDirectory, toDirectory);
			}

			throw new IllegalArgumentException();
		}

		// bulk update of all source media matching a file path

		if(context.getFirstSelector().equals("matching-mediapaths")) {

			// this could be quite process intensive

			JSONObject params = postData.getJSONObject();
			
			if( params == null || params.getString("filePath") == null )
				throw new IllegalArgumentException();

			String mediaPath = params.getString("filePath");

			int count = 0;

			List<SSourceMedia> sMediaList = MediaData.getSourceMediaByPath(context, mediaPath, true, true);

			for(SSourceMedia sMedia : sMediaList) {

				int rs = 0;

				try {
					// A null from replaceSourceMedia counts as success, and a non-null result is
					// the current record, which gets the updates again. At most two attempts are
					// made: if both return a record, rs reaches 2, the loop stops and this media
					// is not counted.
					do {

						// apply any changes to the SourceMedia

						SourceMedia.applyJsonUpdatesToSourceMedia(context, sMedia, params);

						// update SourceMedia

						sMedia = MediaData.replaceSourceMedia(context, sMedia);

					} while(sMedia != null && ++rs < 2);

					if(sMedia == null)
						count++;

				} catch(Exception ex) {
					// A failing media is only logged, so the remaining matches are still
					// processed.
					ex.printStackTrace();
				}
			}

			// The result is the number of media replaced, not the number matched.
			return count;
		}

		// get media ID

		int sourceMediaID = context.getFirstSelectorAsInteger();
		SSourceMedia media = MediaData.getSourceMedia(context, sourceMediaID, true);

		if(media == null)
			throw new IllegalArgumentException("Invalid sourceMediaID (not found)");

		if(path.length == 4 && path[2].equalsIgnoreCase("thumbnails")) {

			// The thumbnail must belong to the media already resolved above.
			int thumbnailID = Integer.parseInt(path[3]);
			SThumbnail tmb = repo.getThumbnail(thumbnailID);

			// a thumbnail of another media is not found under this one
			if(tmb == null || tmb.mediaID != media.ID)
				throw new NotFoundException(context);

			JSONObject thumbParams = postData.getJSONObject();

			Thumbnail.applyJsonUpdatesToThumbnail(context, tmb, thumbParams);

			// The repository's replace result is returned as is, not a Thumbnail DTO.
			return repo.replaceThumbnail(tmb);
		}

		JSONObject params = postData.getJSONObject();

		// apply any changes to the SourceMedia

		SourceMedia.applyJsonUpdatesToSourceMedia(context, media, params);

		// update SourceMedia

		if (MediaData.replaceSourceMedia(context, media) != null)
			throw new ServiceException("MODIFIED", "Source media was changed by another user");

		// The media is read again after the replace so the response shows the stored state.
		return new SourceMedia(MediaData.getSourceMedia(context, sourceMediaID, true), false, false, context.getApiVersion());
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {

		SQLRepository repo = context.getRepository();

		final String[] path = context.getPathElements();

		if(path.length == 4 && path[2].equalsIgnoreCase("thumbnails")) {

			Integer sourceMediaID = context.getFirstSelectorAsInteger();
			SSourceMedia media = MediaData.getSourceMedia(context, sourceMediaID, true);

			if(media == null)
				throw new IllegalArgumentException("Invalid sourceMediaID (not found)");

			List<Integer> thb_ids = new ArrayList<>();

			String idList = path[3];
			// A bracketed list such as "[12,15]" loses its first and last characters, giving
			// "12,15", which splits into 12 and 15. A space after a comma makes parseInt fail.
			if(idList.startsWith("[")) {
			
				idList = idList.substring(1, idList.length() - 1);

				String[] ids = idList.split(",");

				for(String s : ids)
					thb_ids.add(Integer.parseInt(s));
			} else {

				thb_ids.add(Integer.parseInt(path[3]));
			}

			// every thumbnail must belong to this media
			for(SThumbnail tmb : repo.getThumbnails(ArrayUtils.toIntArray(thb_ids)))
				if(tmb.mediaID != media.ID)
					throw new NotFoundException(context);

			// Deletion runs only after every requested thumbnail has passed the ownership check.
			return repo.deleteThumbnails(ArrayUtils.toIntArray(thb_ids));
		}

		// Deleting the media itself or any other path is not supported.
		throw new UnsupportedOperationException("Not implemented");
	}
}
