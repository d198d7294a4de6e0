/*
 * Serves the REST resource for media stores, their path types and their paths. It turns each
 * request into calls on MediaStoreData and wraps the returned shared records (SMediaStore,
 * SMediaStorePathType, SMediaStorePath) in DTOs for the response. Each process method routes on
 * the path elements: element 1 is either a keyword (pathtypes, downloadtypes, paths) or a numeric
 * media store ID, and later elements name sub-resources. Keyword tests run before the selector is
 * read as a number. Updates and most deletes load the existing record first, so a missing ID
 * yields NotFoundException.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.restapi.dto.settings.MediaPath;
import telvabex.catdv.server.restapi.dto.settings.MediaPathType;
import telvabex.catdv.server.restapi.dto.settings.MediaPathTypeInfo;
import telvabex.catdv.server.restapi.dto.settings.MediaStore;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SMediaStorePathType;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;

public class MediaStoreHandler extends SerializedRequestHandler<CatDVRestRequestContext> {

	/**
	 * Fallback entries for the downloadtypes listing, appended only when no stored path type with
	 * a sub-type covers the matching media type.
	 */
	private final static MediaPathTypeInfo MEDIAPATH_TYPE_ORIG = new MediaPathTypeInfo("Original Media", "orig");
	private final static MediaPathTypeInfo MEDIAPATH_TYPE_PROXY = new MediaPathTypeInfo("Proxy Media", "proxy");


	/**
	 * With no selector this lists every store. Otherwise the first selector is matched
	 * case-insensitively against the keywords, and only when none match is it treated as a store
	 * ID.
	 */
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {

		String[] pathElements = context.getPathElements();

		String firstSelector = context.getFirstSelector();

		if (firstSelector == null) {

			// The details flag defaults to false and is passed straight to getMediaStores to
			// choose how much of each store is loaded.
			boolean includeDetails = context.getBooleanParameter("details", false);

			List<SMediaStore> sMediaStores = MediaStoreData.getMediaStores(context, includeDetails);

			List<MediaStore> mediaStores = new ArrayList<>();

			for (SMediaStore sMediaStore : sMediaStores) {
				mediaStores.add(new MediaStore(sMediaStore));
			}

			return mediaStores;
		}

		// /mediastores/pathtypes - where pathtypes is a keyword ;-)
		if (context.getFirstSelector().equalsIgnoreCase("pathtypes")) {
			// The full set of path types, each wrapped unchanged; unlike downloadtypes, no
			// filtering or sorting is applied.
			List<SMediaStorePathType> sMediaStorePathTypes = MediaStoreData.getMediaStorePathTypes(context);
			List<MediaPathType> mediaPathTypes = new ArrayList<>();
			for (SMediaStorePathType sMediaStorePathType : sMediaStorePathTypes) {
				mediaPathTypes.add(new MediaPathType(sMediaStorePathType));
			}
			return mediaPathTypes;
		}

		// /mediastores/downloadtypes - where downloadtypes is a keyword ;-)
		if (context.getFirstSelector().equalsIgnoreCase("downloadtypes")) {
			// Reads the same path types as the pathtypes keyword, but keeps only those with a
			// sub-type and then fills in defaults.
			List<SMediaStorePathType> sMediaStorePathTypes = MediaStoreData.getMediaStorePathTypes(context);
			List<MediaPathTypeInfo> mediaPathTypes = new ArrayList<>();
			boolean hasHiRes = false;
			boolean hasProxy = false;
			for (SMediaStorePathType sMediaStorePathType : sMediaStorePathTypes) {
				// Types without a mediaSubType are dropped, and they also do not count towards
				// hasHiRes or hasProxy, so a bare "hires" type still causes the Original fallback
				// to be added.
				if (!StringUtils.isNullOrEmpty(sMediaStorePathType.mediaSubType)) {
					if (sMediaStorePathType.mediaType.equals("hires")) {
						hasHiRes = true;
					}
					if (sMediaStorePathType.mediaType.equals("proxy")) {
						hasProxy = true;
					}
					mediaPathTypes.add(new MediaPathTypeInfo(sMediaStorePathType));
				}
			}

			// Make sure it always includes Original and Proxy (default options)
			if (!hasHiRes) {
				// Example: if the only types with sub-types are two of media type "proxy",
				// hasProxy is true and hasHiRes false, so just MEDIAPATH_TYPE_ORIG is appended and
				// the list ends with three entries before sorting.
				mediaPathTypes.add(MEDIAPATH_TYPE_ORIG);
			}
			if (!hasProxy) {
				mediaPathTypes.add(MEDIAPATH_TYPE_PROXY);
			}

			// Sort the lot
			mediaPathTypes.sort(new Comparator<MediaPathTypeInfo>() {
				// Orders by mediaType, then by name when mediaType ties, using String.compareTo,
				// which is case-sensitive, so upper-case names come before lower-case ones.
				@Override
				public int compare(MediaPathTypeInfo type1, MediaPathTypeInfo type2) {
					int result = type1.mediaType.compareTo(type2.mediaType);
					if (result == 0) {
						result = type1.name.compareTo(type2.name);
					}
					return result;
				}
			});

			return mediaPathTypes;
		}

		// /mediastores/paths - List all MediaPaths for all MediaStores
		if (context.getFirstSelector().equalsIgnoreCase("paths")) {
			// One flat list of paths across all stores, not grouped by store.
			List<SMediaStorePath> sMediaStorePaths = MediaStoreData.getMediaStorePaths(context);
			List<MediaPath> mediaPaths = new ArrayList<>();
			for (SMediaStorePath sMediaStorePath : sMediaStorePaths) {
				mediaPaths.add(new MediaPath(sMediaStorePath));
			}
			return mediaPaths;
		}

		// A numeric selector with nothing after it returns that single store; any other shape of
		// path ends in NotFoundException.
		if (pathElements.length == 2) {

			Integer mediaStoreID = context.getFirstSelectorAsInteger();

			if (pathElements.length == 2) {
				SMediaStore sMediaStore = MediaStoreData.getMediaStore(context, mediaStoreID);
				if (sMediaStore == null) throw new NotFoundException(context);
				return new MediaStore(sMediaStore);
			}

			throw new NotFoundException(context);
		}

		throw new NotFoundException(context);
	}


	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {

		String[] pathElements = context.getPathElements();

		// POST to /mediastores
		if (context.getFirstSelector() == null) {

			JSONObject jsonMediaStore = postData.getJSONObject();

			// Only the name is taken from the JSON body; every other field keeps what the
			// SMediaStore(-1) constructor set.
			SMediaStore sMediaStore = new SMediaStore(-1);

			sMediaStore.name = jsonMediaStore.getString("name");

			// Whatever insertMediaStore returns becomes the response body.
			return MediaStoreData.insertMediaStore(context, sMediaStore);
		}


		// POST to /mediastores/pathtypes
		if (context.getFirstSelector().equalsIgnoreCase("pathtypes")) {

			JSONObject jsonMediaPathType = postData.getJSONObject();

			// Conversion from JSON is left entirely to MediaPathType; the handler adds no checks
			// of its own.
			SMediaStorePathType sMediaStorePathType = MediaPathType.toSMediaStorePathType(jsonMediaPathType);

			return MediaStoreData.insertMediaStorePathType(context, sMediaStorePathType);
		}


		// POST to /mediastores/999/paths
		if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("paths")) {

			// For /mediastores/{id}/paths, element 1 carries the store ID, and the store must
			// exist before a path is added to it.
			Integer mediaStoreId = context.getFirstSelectorAsInteger();
			if (mediaStoreId == null) throw new IllegalArgumentException("Missing 'mediaStoreId' selector");

			SMediaStore sMediaStore = MediaStoreData.getMediaStore(context, mediaStoreId);
			if (sMediaStore == null) throw new NotFoundException(context);

			JSONObject jsonMediaPath = postData.getJSONObject();

			// pathTypeID is optional. When it is present it must name an existing path type,
			// otherwise the request is rejected with IllegalArgumentException; when it is absent,
			// no check is made.
			Integer mediaStorePathTypeID = jsonMediaPath.getInteger("pathTypeID");
			if (mediaStorePathTypeID != null) {
				SMediaStorePathType pathType = MediaStoreData.getMediaStorePathType(context, mediaStorePathTypeID);
				if (pathType == null) throw new IllegalArgumentException("Invalid  'pathTypeID' value (" + mediaStorePathTypeID + ")");
			}

			SMediaStorePath sMediaPath = MediaPath.toSMediaStorePath(jsonMediaPath);
			// Set after conversion, so the store ID from the URL overrides any store ID the JSON
			// body carried.
			sMediaPath.mediaStoreID = mediaStoreId.intValue();
			return MediaStoreData.insertMediaStorePath(context, sMediaPath);
		}

		throw new NotFoundException(context);
	}


	/**
	 * The pathtypes keyword in element 1 is tested first. Every other PUT must start with a
	 * numeric store ID that is resolved before the path length is examined.
	 */
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {

		String[] pathElements = context.getPathElements();

		// PUT to /mediastores/pathtypes/999
		if (pathElements.length == 3 && pathElements[1].equalsIgnoreCase("pathtypes")) {

			// Integer.parseInt throws NumberFormatException when element 2 is not a decimal
			// integer.
			int mediaStorePathTypeID = Integer.parseInt(pathElements[2]);

			SMediaStorePathType sMediaStorePathType = MediaStoreData.getMediaStorePathType(context, mediaStorePathTypeID);
			if (sMediaStorePathType == null) throw new NotFoundException(context);

			JSONObject jsonMediaPathType = postData.getJSONObject();

			// applyUpdate changes the loaded record in place, and that same object is then saved.
			MediaPathType.applyUpdate(jsonMediaPathType, sMediaStorePathType);

			return MediaStoreData.updateMediaStorePathType(context, sMediaStorePathType);
		}

		// PUT to /mediastores/999
		Integer mediaStoreId = context.getFirstSelectorAsInteger();
		// Loading the store before branching means any PUT under an unknown store ID fails with
		// NotFoundException, whatever the rest of the path is.
		if (mediaStoreId == null) throw new IllegalArgumentException("Missing 'mediaStoreId' selector");

		SMediaStore sMediaStore = MediaStoreData.getMediaStore(context, mediaStoreId);
		if (sMediaStore == null) throw new NotFoundException(context);

		if (pathElements.length == 2) {

			// PUT to /mediastores/999

			JSONObject jsonMediaStore = postData.getJSONObject();
			MediaStore.applyUpdate(jsonMediaStore, sMediaStore);

			return MediaStoreData.updateMediaStore(context, sMediaStore);
		}

		// A path update needs the path ID in element 3 and the literal "paths" in element 2.
		if (pathElements.length == 4 && pathElements[2].equalsIgnoreCase("paths")) {

			// PUT to /mediastores/999/paths/999

			int mediaPathID = Integer.parseInt(pathElements[3]);

			SMediaStorePath sMediaPath = MediaStoreData.getMediaStorePath(context, mediaPathID);
			if (sMediaPath == null) throw new NotFoundException("MediaPath (id:" + mediaPathID + ")");

			// Example: a request to /mediastores/5/paths/7 for a path whose mediaStoreID is 3 is
			// rejected here, before the JSON body is read.
			if (sMediaPath.mediaStoreID != mediaStoreId.intValue()) throw new IllegalArgumentException("MediaPath (id:" + mediaPathID + ") does not belong to MediaStore (id:" + mediaStoreId + ")");


			JSONObject jsonMediaPath = postData.getJSONObject();

			// The same optional pathTypeID check as on insert, applied before the update is merged
			// in.
			Integer mediaStorePathTypeID = jsonMediaPath.getInteger("pathTypeID");
			if (mediaStorePathTypeID != null) {
				SMediaStorePathType pathType = MediaStoreData.getMediaStorePathType(context, mediaStorePathTypeID);
				if (pathType == null) throw new IllegalArgumentException("Invalid  'pathTypeID' value (" + mediaStorePathTypeID + ")");
			}

			MediaPath.applyUpdate(jsonMediaPath, sMediaPath);

			return MediaStoreData.updateMediaStorePath(context, sMediaPath);
		}

		throw new NotFoundException(context);
	}


	/**
	 * Path type deletion is tested first and goes straight to deleteMediaStorePathType without
	 * loading the record first. Store and path deletions need the store to exist.
	 */
	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {

		String[] pathElements = context.getPathElements();

		// DELETE /mediastores/pathtypes/999
		if (pathElements.length == 3 && pathElements[1].equalsIgnoreCase("pathtypes")) {

			// Integer.parseInt throws NumberFormatException when element 2 is not a decimal
			// integer.
			int mediaStorePathTypeID = Integer.parseInt(pathElements[2]);

			return MediaStoreData.deleteMediaStorePathType(context, mediaStorePathTypeID);
		}


		// DELETE /mediastores/999
		Integer mediaStoreID = context.getFirstSelectorAsInteger();
		if (mediaStoreID == null) throw new IllegalArgumentException("Missing 'mediaStoreId' selector");

		SMediaStore mediaStore = MediaStoreData.getMediaStore(context, mediaStoreID);
		if (mediaStore == null) throw new NotFoundException(context);

		if (pathElements.length == 2) {
			// The response is whatever deleteMediaStore returns.
			return MediaStoreData.deleteMediaStore(context, mediaStoreID);
		}

		// DELETE /mediastores/999/paths/999
		if (pathElements.length == 4 && pathElements[2].equalsIgnoreCase("paths")) {

			// Integer.parseInt throws NumberFormatException when element 3 is not a decimal
			// integer.
			int mediaPathID = Integer.parseInt(pathElements[3]);

			return MediaStoreData.deleteMediaStorePath(context, mediaPathID);
		}

		throw new NotFoundException(context);
	}

}
