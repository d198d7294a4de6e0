/*
 * Loads clip records from the SQL repository, runs clip searches, and writes clip changes back,
 * reporting inserts, updates and deletes to the audit log and the notification service. A
 * single-clip read starts from the bare clip row and then adds fields, markers, metaclip members
 * and catalog permissions as requested. A search runs in two steps. prepareSearch prepares the
 * query in the repository and records it with its time. buildResultSet then fetches each related
 * entity set for that prepared search, chosen by the FETCH_ bit flags. A write stores the clip
 * row, then its fields and markers, then the text index, and last diffs the old clip against the
 * new one through ClipChanges to build audit details and the changed-field list for notifications.
 */
package telvabex.catdv.server.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.PermissionManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.AccessControlList;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.StringUtils;
import telvabex.util.Timecode;
import telvabex.util.Util;

public class ClipData {
	/**
	 * Bit flags that callers OR together into the fetchFlags passed to buildResultSet. Each flag
	 * turns on loading one related entity set alongside the clips.
	 */
	public static final int FETCH_CATALOGS = 1;
	public static final int FETCH_USERFIELDS = 2;
	public static final int FETCH_MARKERS = 4;
	public static final int FETCH_THUMBNAILS = 8;
	public static final int FETCH_THUMBNAIL_DATA = 16;
	public static final int FETCH_SOURCEMEDIA = 32;
	public static final int FETCH_IMPORTSOURCES = 64;
	public static final int FETCH_METADATA = 128;
	public static final int FETCH_METACLIP_MEMEBERS = 256;
	public static final int FETCH_TAPEINFO = 512;
	public static final int FETCH_EVENTS = 1024;
	public static final int FETCH_CLIP_USAGES = 2048;
	/**
	 * Only takes effect together with FETCH_SOURCEMEDIA, because buildResultSet reads it solely
	 * inside the source media block.
	 */
	public static final int FETCH_INDIRECT_SOURCEMEDIA = 4096;
	/**
	 * Sums every flag above except FETCH_THUMBNAIL_DATA (16) and FETCH_METADATA (128):
	 * 4096+2048+1024+512+256+64+32+8+4+2+1 = 8047. The boolean overloads of performQuery OR those
	 * two flags back in on request.
	 */
	public static final int FETCH_DEFAULTS = 8047;

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so the one shared instance is
	 * only used under a lock on itself in formatDate.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private static String formatDate(long time) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(new Date(time));
		}
	}

	/**
	 * Returns only the clip row, with no fields, markers, catalog or permissions attached. It can
	 * return null for an unknown ID, which is why getClip checks for null at each step.
	 */
	public static SClip getClipNoMetadata(DataContext context, int clipID) {
		SQLRepository repository = context.getRepository();

		return repository.getClipNoMetadata(clipID);
	}

	/**
	 * Shorthand that loads no catalog and no metaclip members.
	 */
	public static SClip getClip(DataContext context, int clipID, boolean includeFieldsAndMarkers) {
		return getClip(context, clipID, includeFieldsAndMarkers, false, false);
	}

	public static SClip getClip(DataContext context, int clipID, boolean includeFieldsAndMarkers, boolean includeCatalog) {
		return getClip(context, clipID, includeFieldsAndMarkers, includeCatalog, false);
	}

	/**
	 * Builds the clip in layers, each guarded by a null check, so an unknown ID falls straight
	 * through and returns null.
	 */
	public static SClip getClip(DataContext context, int clipID, boolean includeFieldsAndMarkers, boolean includeCatalog, boolean includeMembers) {
		SQLRepository repository = context.getRepository();

		SClip sClip = repository.getClipNoMetadata(clipID);

		if (sClip != null && includeFieldsAndMarkers) {
			loadFieldsAndMarkers(context, sClip);
		}

		// Members are loaded through the four-argument overload, which passes includeMembers as
		// false, so members of members are never expanded and nesting stays at one level.
		if (sClip != null && ClipType.isMetaclip(sClip) && includeMembers) {
			loadMetaclipMembers(context, sClip, includeFieldsAndMarkers, includeCatalog);
		}

		// With access control lists on, the catalog is loaded even when not requested, because
		// PermissionManager needs it to compute the clip's aclPermissions. Clips with catalogID 0
		// or below get neither a catalog nor permissions.
		if (sClip != null && sClip.catalogID > 0 && (ServerSettings.useAccessControlLists() || includeCatalog)) {
			sClip.sCatalog = CatalogData.getCatalog(context, sClip.catalogID, false);
			if (ServerSettings.useAccessControlLists()) {
				sClip.aclPermissions = PermissionManager.getClipPermissions(context, sClip, sClip.sCatalog);
			}
		}

		return sClip;
	}

	/**
	 * Looks the clip up by its reference string instead of its ID. It always loads fields and
	 * markers, but never the catalog, members or ACL permissions.
	 */
	public static SClip getClip(DataContext context, String clipref) {
		SQLRepository repository = context.getRepository();

		SClip sClip = repository.getClipNoMetadata(clipref);

		if (sClip != null) {
			loadFieldsAndMarkers(context, sClip);
		}

		return sClip;
	}

	public static int[] getAllClipIDs(ServerDataContext context) {
		SQLRepository repository = context.getRepository();

		return repository.getAllClipIDs();
	}

	/**
	 * Fills in exactly one of each pair: fields or legacy userFields, markers or legacy events,
	 * depending on what the client supports. The other member of each pair is left untouched.
	 * Returns the same clip object so callers can chain.
	 */
	private static SClip loadFieldsAndMarkers(DataContext context, SClip clip) {
		SQLRepository repository = context.getRepository();

		if (context.clientSupportsNewMetadataModel()) {
			clip.fields = repository.getClipFields(clip.ID);
		} else {
			clip.userFields = FieldData.convertToLegacyUserFields(context, repository.getClipFields(clip.ID));
		}

		if (context.clientSupportsNewMarkerModel()) {
			clip.markers = MarkerData.getClipMarkers(context, clip.ID);
		} else {
			// Legacy clients get markers packed into events using the clip's own timecode format,
			// so tcFmt must already be set on the clip.
			clip.events = MarkerData.packEvents(Arrays.asList(MarkerData.getClipMarkers(context, clip.ID)), clip.tcFmt);
		}

		return clip;
	}

	/**
	 * Replaces any existing member list with a fresh one, in the order the repository returns the
	 * membership rows. Each member is fetched with a separate getClip call.
	 */
	private static void loadMetaclipMembers(DataContext context, SClip sClip, boolean includeFieldsAndMarkers, boolean includeCatalog) {
		SQLRepository repository = context.getRepository();

		List<SMetaclipMember> sMetaclipMembers = repository.getMetaclipMembers(sClip.ID);

		sClip.sMetaclipMembers = new ArrayList<SClip>();

		for (SMetaclipMember member : sMetaclipMembers) {
			// A member ID with no clip row adds a null entry to the list, since getClip returns
			// null for it.
			sClip.sMetaclipMembers.add(getClip(context, member.subclipID, includeFieldsAndMarkers, includeCatalog));
		}
	}

	/**
	 * Resolves the media path before the insert, so the audit entry written by logClipInsert can
	 * show it.
	 */
	public static void insertClip(DataContext context, SClip clip, int pos) {
		insertClip(context, clip, pos, MediaData.getMediaPath(context, clip.sourceMediaID, false));
	}

	/**
	 * Order matters here. The clip row is inserted first, then its fields and markers are saved as
	 * new (update false), then it is text-indexed, and finally it is logged and a notification is
	 * sent.
	 */
	public static void insertClip(DataContext context, SClip clip, int pos, String mediaPath) {
		SQLRepository repository = context.getRepository();

		repository.insertClip(clip, pos);

		saveFieldsAndMarkers(context, clip, false);

		if (ServerSettings.useFullTextIndexing()) {
			TextIndexData.indexClip(context, clip, false);
		}

		logClipInsert(context, clip, mediaPath);
	}

	/**
	 * The clip must already exist, because the snapshot taken from the repository is dereferenced
	 * directly. A non-null return means the repository rejected the replacement. In that case
	 * fields, markers, logging and indexing are all skipped and the returned clip is handed back
	 * to the caller.
	 */
	public static SClip replaceClip(DataContext context, SClip clip) {
		SQLRepository repository = context.getRepository();

		// The old row and fields are read before replaceClip overwrites them, so that
		// logClipUpdate can diff old against new.
		SClip oldClip = repository.getClipNoMetadata(clip.ID);
		oldClip.fields = repository.getClipFields(clip.ID);

		SClip failed = repository.replaceClip(clip);

		if (failed == null) {
			saveFieldsAndMarkers(context, clip, true);

			logClipUpdate(context, oldClip, clip);

			if (ServerSettings.useFullTextIndexing()) {
				TextIndexData.indexClip(context, clip, true);
			}
		}

		return failed;
	}

	/**
	 * The clip.touch notification is sent whatever count the repository returns, including when
	 * nothing was touched.
	 */
	public static int touchClip(DataContext context, int clipID) {
		SQLRepository repository = context.getRepository();

		int res = repository.touchClip(clipID);

		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "clip.touch");
		jsonNotification.put("clipID", clipID);
		NotificationService.sendNotification(context, jsonNotification);

		return res;
	}

	/**
	 * The repository fills deletedClipInfo with one entry per clip it actually deleted, and only
	 * those entries are logged. The returned number comes straight from the repository. Every
	 * notification carries the catalogID passed in here, not a per-clip value.
	 */
	public static int deleteClips(DataContext context, int catalogID, int[] clipIDs, boolean canDeleteFromTrash) {
		SQLRepository repository = context.getRepository();

		Map<Integer, String[]> deletedClipInfo = new HashMap<Integer, String[]>();
		int failed = repository.deleteClips(clipIDs, canDeleteFromTrash, deletedClipInfo);

		logClipDelete(context, catalogID, deletedClipInfo);

		return failed;
	}

	/**
	 * Extensible picklist values are updated before the fields are written, so that a new value is
	 * already known when the fields are stored. The update flag is passed through unchanged to the
	 * repository.
	 */
	private static void replaceClipFields(DataContext context, int clipID, SField[] fields, boolean update) {
		SQLRepository repository = context.getRepository();

		FieldData.updateExtensiblePicklistValues(context, fields);

		repository.replaceClipFields(clipID, fields, FieldData.getFieldDefinitionLookupByID(context), update);
	}

	public static void insertClipUsage(DataContext context, SClipUsage clipUsage) {
		SQLRepository repository = context.getRepository();

		repository.insertClipUsage(clipUsage);
	}

	public static void insertMetaclipMember(DataContext context, SMetaclipMember metaclipMember) {
		SQLRepository repository = context.getRepository();

		// TODO: Check user has ability to insert both metaclip and member
		repository.insertMetaclipMember(metaclipMember);
	}

	public static void updateMetaclipMembersCatalog(DataContext context, int metaclipID, int newCatalogID) {
		SQLRepository repository = context.getRepository();

		// TODO: Check user has ability to update both metaclip and member
		repository.updateMetaclipMembersCatalog(metaclipID, newCatalogID);
	}

	/**
	 * For legacy clients the incoming userFields and events are first converted and stored into
	 * clip.fields and clip.markers, overwriting whatever those held. The converted values are then
	 * saved like new-model data. A null fields or markers array after conversion means that part
	 * is left as it is.
	 */
	private static void saveFieldsAndMarkers(DataContext context, SClip clip, boolean update) {
		// Fields
		if (!context.clientSupportsNewMetadataModel()) {
			clip.fields = FieldData.convertFromLegacyUserFields(context, clip);
		}

		if (clip.fields != null) {
			replaceClipFields(context, clip.ID, clip.fields, update);
		}

		if (!context.clientSupportsNewMarkerModel()) {
			clip.markers = MarkerData.convertFromLegacyEvents(context, clip);
		}

		if (clip.markers != null) {
			MarkerData.replaceMarkers(context, clip.ID, clip.markers, update);
		}
	}

	/**
	 * Returns one more than the highest numeric suffix found in the clip names the repository returns for the master clip's catalog and
	 * name (1 if there are none or the master clip doesn't exist).
	 */
	public static Integer getNextSubclipIndex(DataContext context, int clipID) {
		// Stays 0 when the master clip is missing or no name matches, so the result is 1 in those
		// cases.
		int maxSuffix = 0;

		SQLRepository repository = context.getRepository();
		SClip masterClip = repository.getClipNoMetadata(clipID);

		if (masterClip != null) {
			String[] names = repository.getClipNames(masterClip.catalogID, masterClip.name);
			// find() matches the last run of digits, allowing any closing parentheses after it at
			// the end. For example, "Interview (3)" yields 3 and "Take 2 part 10" yields 10, while
			// "Intro" has no digits and is skipped.
			Pattern p = Pattern.compile("[^0-9]*([0-9]+)\\)*$");
			for (String name : names) {
				Matcher m = p.matcher(name);
				if (m.find()) {
					// A digit run too large for an int makes parseInt throw NumberFormatException,
					// which this method does not catch.
					int suffix = Integer.parseInt(m.group(1));
					if (suffix > maxSuffix) {
						maxSuffix = suffix;
					}
				}
			}
		}

		return maxSuffix + 1;
	}

	/**
	 * Counting prepares the search and records it as the last query. A performQuery for an equal
	 * query within the next 10 seconds therefore reuses this preparation instead of running it
	 * again.
	 */
	public static int getQueryCount(DataContext context, QueryDefinition query) {
		return prepareSearch(context, query);
	}

	/**
	 * Starts from FETCH_DEFAULTS, which leaves out thumbnail JPEG data and source media or import
	 * source metadata, and adds each only when requested.
	 */
	public static SResultSet performQuery(DataContext context, QueryDefinition query, boolean fetchThumbnailData, boolean fetchMetadata, long cutoff) {
		int fetchFlags = FETCH_DEFAULTS;
		if (fetchThumbnailData) {
			fetchFlags |= FETCH_THUMBNAIL_DATA;
		}
		if (fetchMetadata) {
			fetchFlags |= FETCH_METADATA;
		}

		return performQuery(context, query, fetchFlags, cutoff);
	}

	/**
	 * The repository keeps the last prepared query and the time it finished. When an equal query
	 * was prepared at most 10000 ms ago, the prepared search is reused. Otherwise the query is
	 * prepared now.
	 */
	public static SResultSet performQuery(DataContext context, QueryDefinition query, int fetchFlags, long cutoff) {
		SQLRepository repository = context.getRepository();
		QueryDefinition lastQuery = repository.getLastQuery();
		long lastQueryTime = repository.getLastQueryTime();

		if (lastQuery != null && System.currentTimeMillis() - lastQueryTime <= 10000 && lastQuery.equals(query)) {
			System.out.println("Not re-performing query");
		} else {
			prepareSearch(context, query);
		}

		// Clearing the last query means every performQuery consumes the cached preparation, so a
		// second identical call prepares the search again.
		repository.setLastQuery(null);
		return buildResultSet(context, fetchFlags, cutoff, query);
	}

	public static SResultSet performQueryByClipID(DataContext context, int[] clipIDs, boolean fetchThumbnailData, boolean fetchMetadata) {
		int fetchFlags = FETCH_DEFAULTS;
		if (fetchThumbnailData) {
			fetchFlags |= FETCH_THUMBNAIL_DATA;
		}
		if (fetchMetadata) {
			fetchFlags |= FETCH_METADATA;
		}

		return performQueryByClipID(context, clipIDs, fetchFlags);
	}

	/**
	 * Prepares the search from an explicit ID list instead of a query. It passes no cutoff (-1)
	 * and a null query, so buildResultSet uses its default sort and fetches all thumbnails.
	 */
	public static SResultSet performQueryByClipID(DataContext context, int[] clipIDs, int fetchFlags) {
		SQLRepository repository = context.getRepository();

		repository.setLastQuery(null);
		repository.prepareSearchById(clipIDs);
		return buildResultSet(context, fetchFlags, -1, null);
	}

	/**
	 * Returns the clip IDs of a freshly prepared search. prepareSearch records the query again
	 * after the clear, so a following performQuery within 10 seconds can still reuse it.
	 */
	public static int[] performClipIDQuery(DataContext context, QueryDefinition query) {
		SQLRepository repository = context.getRepository();

		repository.setLastQuery(null);
		prepareSearch(context, query);

		return repository.getQueryClipIDs();
	}

	/**
	 * Always prepares the search afresh, unlike getQueryCount, which leaves reuse to the caller.
	 * It returns the count from prepareSearch.
	 */
	public static int doClipCountQuery(DataContext context, QueryDefinition query) {
		SQLRepository repository = context.getRepository();

		repository.setLastQuery(null);
		return prepareSearch(context, query);
	}

	/**
	 * Uses the same 10-second reuse rule as performQuery but does not clear the last query
	 * afterwards. Several column requests for one query can therefore share a single preparation.
	 */
	public static Object[] getColumnValues(DataContext context, QueryDefinition query, int attrID) {
		SQLRepository repository = context.getRepository();

		QueryDefinition lastQuery = repository.getLastQuery();
		long lastQueryTime = repository.getLastQueryTime();

		if (lastQuery == null || System.currentTimeMillis() - lastQueryTime > 10000 || !lastQuery.equals(query)) {
			prepareSearch(context, query);
		}

		int fieldDefinitionID = -1;
		// Attribute IDs of 1000 and above are taken as user-field indexes offset by 1000. For
		// example, 1003 looks up the field definition at index 3, passes its ID (or -1 if there is
		// none), and queries attribute 501 instead.
		if (attrID >= 1000) {
			SFieldDefinition fieldDefinition = FieldData.getFieldDefinitionForUserFieldIndex(context, attrID - 1000);
			fieldDefinitionID = fieldDefinition != null ? fieldDefinition.ID : -1;
			attrID = 501;
		}

		return repository.getQueryColumn(attrID, fieldDefinitionID, FieldData.getFieldDefinitionLookupByID(context));
	}

	/**
	 * Uses the same 1000-offset mapping as getColumnValues. The repository's list is copied into a
	 * new array of exactly its size, so an empty list gives an empty array.
	 */
	public static String[] getDistinctValues(DataContext context, int attrID, int catalogID, int groupID) {
		SQLRepository repository = context.getRepository();

		int fieldDefinitionID = -1;
		if (attrID >= 1000) {
			SFieldDefinition fieldDefinition = FieldData.getFieldDefinitionForUserFieldIndex(context, attrID - 1000);
			fieldDefinitionID = fieldDefinition != null ? fieldDefinition.ID : -1;
			attrID = 501;
		}

		List<String> values = repository.getDistinctValues(attrID, fieldDefinitionID, catalogID, groupID, FieldData.getFieldDefinitionLookupByID(context));

		String[] res = new String[values.size()];
		values.toArray(res);
		return res;
	}

	/**
	 * Returns the match count from the repository. Every search path in this class goes through
	 * here, so the legacy conversion, alias mapping and catalog permission filter apply to all of
	 * them.
	 */
	public static int prepareSearch(DataContext context, QueryDefinition query) {
		SQLRepository repository = context.getRepository();

		// The query is recorded before it is converted and prepared. The time is stored only after
		// preparation completes, so the 10-second reuse window starts when the work has finished.
		repository.setLastQuery(query);

		if (!context.clientSupportsNewMetadataModel()) {
			QueryData.convertLegacyQuery(context, query, true);
		}

		QueryData.mapAliasedFields(context, query);

		// The system user skips the catalog access filter. Every other user has it prepared in the
		// repository before the search itself runs.
		if (ServerSettings.useAccessControlLists() && context.getCurrentUserID() != SUser.SYSTEM_USER.ID) {
			repository.preparePermissions(PermissionManager.getCatalogAccessQuery(context));
		}

		int count = repository.prepareSearch(query, FieldData.getFieldDefinitionLookupByID(context));

		repository.setLastQueryTime(System.currentTimeMillis());

		String searchTerm = query.getSearchTerm();
		// Only searches with a search term are audited, and only when extended logging is on. The
		// entry includes the match count.
		if (searchTerm != null && ServerSettings.useExtendedLogging()) {
			AuditLog.log(context, 11, "Search (" + context.getCurrentClient() + ")", searchTerm, count);
		}

		return count;
	}

	/**
	 * Reads everything from the search last prepared in the repository, so a prepare call must
	 * come first. Timings for each step are printed to standard output.
	 */
	private static SResultSet buildResultSet(DataContext context, int fetchFlags, long cutoff, QueryDefinition query) {

		boolean fetchCatalogs = (fetchFlags & FETCH_CATALOGS) != 0;
		boolean fetchUserFields = (fetchFlags & FETCH_USERFIELDS) != 0;
		boolean fetchMarkers = (fetchFlags & FETCH_MARKERS) != 0;
		boolean fetchThumbnails = (fetchFlags & FETCH_THUMBNAILS) != 0 || (fetchFlags & FETCH_THUMBNAIL_DATA) != 0;
		boolean fetchThumbnailData = (fetchFlags & FETCH_THUMBNAIL_DATA) != 0;
		boolean fetchSourceMedia = (fetchFlags & FETCH_SOURCEMEDIA) != 0;
		boolean fetchImportSources = (fetchFlags & FETCH_IMPORTSOURCES) != 0;
		boolean fetchMetadata = (fetchFlags & FETCH_METADATA) != 0;
		boolean fetchMetaclipMembers = (fetchFlags & FETCH_METACLIP_MEMEBERS) != 0;
		boolean fetchTapeInfo = (fetchFlags & FETCH_TAPEINFO) != 0;
		boolean fetchEvents = (fetchFlags & FETCH_EVENTS) != 0;
		boolean fetchClipUsages = (fetchFlags & FETCH_CLIP_USAGES) != 0;
		boolean fetchIndirectlyReferencedSourceMedia = (fetchFlags & FETCH_INDIRECT_SOURCEMEDIA) != 0;

		// Catalog field metadata is only fetched when both catalogs and user fields are requested.
		boolean fetchCatalogFields = fetchCatalogs && fetchUserFields;

		// Access control needs catalogs and their fields, so all three flags are forced on,
		// whatever the caller asked for.
		if (ServerSettings.useAccessControlLists()) {
			fetchCatalogs = true;
			fetchUserFields = true;
			fetchCatalogFields = true;
		}

		SResultSet results = new SResultSet();

		long t0 = System.currentTimeMillis();

		SQLRepository repository = context.getRepository();

		// A positive cutoff limits the main clip query in the repository. The clips left out are
		// then appended after the others, so the final array still holds the full result set, as
		// in "120+30 clips".
		boolean applyCutOff = cutoff > 0;
		if (applyCutOff)
			repository.applyQueryCutOff(cutoff);

		boolean sortByCatalogPosition = query != null ? query.sortByCatalogPosition() : false;
		boolean sortByLastModified = query != null ? query.sortByLastModified() : false;

		List<SClip> clips = repository.getQueryClipsNoMetadata(applyCutOff, sortByCatalogPosition, sortByLastModified);

		int num = clips.size();
		String msg = num + " clips";

		if (cutoff > 0) {
			List<SClip> other = repository.getQueryOmittedClips(cutoff);
			clips.addAll(other);
			msg = num + "+" + other.size() + " clips";
			num = clips.size();
		}

		results.clips = clips.toArray(new SClip[num]);

		System.out.println("-> " + msg + " [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		Map<Integer, SFieldDefinition> fieldDefLookup = FieldData.getFieldDefinitionLookupByID(context);
		t0 = System.currentTimeMillis();

		Map<Integer, List<SField>> clipFieldLookup = null;
		if (fetchUserFields) {
			clipFieldLookup = repository.getQueryClipFields(fieldDefLookup, applyCutOff);
			System.out.println("-> " + clipFieldLookup.size() + " clipFields [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		Map<Integer, List<SField>> catalogFieldLookup = null;
		if (fetchCatalogFields) {
			catalogFieldLookup = repository.getQueryCatalogFields(fieldDefLookup, applyCutOff);
			System.out.println("-> " + catalogFieldLookup.size() + " catalogFields [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		Map<Integer, List<SMarker>> markerLookup = null;
		if (fetchMarkers) {
			t0 = System.currentTimeMillis();

			markerLookup = repository.getQueryMarkers(fieldDefLookup, applyCutOff);
			System.out.println("-> " + markerLookup.size() + " markers [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		// Legacy metadata clients always receive catalogs, even without FETCH_CATALOGS.
		int catalogID = -1;
		if (fetchCatalogs || !context.clientSupportsNewMetadataModel()) {
			t0 = System.currentTimeMillis();

			List<SCatalog> catalogs = repository.getQueryCatalogs(cutoff);

			num = catalogs.size();
			// If a catalog query matched no clips, the catalogs come from CatalogData instead.
			// Catalog fields are then skipped, because catalogFieldLookup was built from the clip
			// query and would hold nothing for them.
			if (num == 0 && query != null && query.isCatalogQuery()) {
				catalogs = CatalogData.getCatalogs(context, query, false, true);
				num = catalogs.size();
				fetchCatalogFields = false;
			}

			CatalogData.setCatalogUserAndGroupNames(context, catalogs);

			if (fetchCatalogFields) {
				for (SCatalog catalog : catalogs) {
					List<SField> catalogFields = catalogFieldLookup.get(catalog.ID);
					catalog.fields = catalogFields == null ? new SField[0] : catalogFields.toArray(new SField[catalogFields.size()]);
				}
			}

			results.catalogs = catalogs.toArray(new SCatalog[num]);

			System.out.println("-> " + num + " catalogs [" + (System.currentTimeMillis() - t0) / 1000D + "s]");

			// For a catalog query the first catalog's ID scopes the event fetch further down.
			// Otherwise catalogID stays -1.
			if (query != null && query.isCatalogQuery() && num > 0) {
				catalogID = results.catalogs[0].ID;
			}
		}

		// For new-model clients, a clip with no field rows gets null fields, not an empty array.
		if (fetchUserFields) {
			if (context.clientSupportsNewMetadataModel()) {
				for (SClip clip : clips) {
					List<SField> clipFields = clipFieldLookup.get(clip.ID);

					clip.fields = clipFields != null ? clipFields.toArray(new SField[clipFields.size()]) : null;
				}
			} else {
				Map<Integer, Integer> groupIDLookupByCatalogID = new HashMap<Integer, Integer>();

				for (SCatalog catalog : results.catalogs) {
					groupIDLookupByCatalogID.put(catalog.ID, catalog.groupID);
				}

				// If the client is the old one, then build the older user fields in each clip
				for (SClip clip : clips) {
					// Legacy clients get no user fields converted for clips that belong to no
					// catalog.
					if (clip.catalogID == 0) {
						continue;
					}

					List<SField> clipFieldList = clipFieldLookup.get(clip.ID);

					if (clipFieldList != null)
						clip.userFields = FieldData.convertToLegacyUserFields(context, clipFieldList.toArray(new SField[clipFieldList.size()]));
				}
			}
		}

		if (fetchMarkers) {
			boolean useNewMarkerModel = context.clientSupportsNewMarkerModel();

			for (SClip clip : clips) {
				List<SMarker> markerList = markerLookup.get(clip.ID);
				if (markerList != null) {
					if (useNewMarkerModel) {
						clip.markers = markerList.toArray(new SMarker[markerList.size()]);
					} else {
						clip.events = MarkerData.packEvents(markerList, clip.tcFmt);
					}
				}
			}
		}

		if (fetchSourceMedia) {
			t0 = System.currentTimeMillis();

			List<SSourceMedia> medias = repository.getQuerySourceMedias(fetchIndirectlyReferencedSourceMedia, applyCutOff);
			results.sourceMedias = medias.toArray(new SSourceMedia[medias.size()]);
			System.out.println("-> " + medias.size() + " source medias [" + (System.currentTimeMillis() - t0) / 1000D + "s]");

			if (fetchMetadata) {
				t0 = System.currentTimeMillis();

				Map<Integer, List<SField>> mediaFieldLookup = repository.getQuerySourceMediaFields(fieldDefLookup);

				System.out.println("-> " + mediaFieldLookup.size() + " source media fields [" + (System.currentTimeMillis() - t0) / 1000D + "s]");

				for (SSourceMedia media : medias) {
					List<SField> mediaFields = mediaFieldLookup.get(media.ID);

					if (mediaFields != null) {
						// Legacy userData text is produced only when the client supports neither
						// the new metadata model nor feature 1. In every other case the fields
						// array is filled.
						if (!context.clientSupportsNewMetadataModel() && !context.clientSupportsFeature(1)) {
							media.userData = FieldData.convertToLegacyUserData(mediaFields);
						} else {
							media.fields = mediaFields.toArray(new SField[mediaFields.size()]);
						}
					} else {
						// A legacy client gets an empty userData string, not null, for media that
						// has no field rows.
						if (!context.clientSupportsNewMetadataModel()) {
							media.userData = "";
						}
					}
				}
			}
		}

		if (fetchThumbnails) {
			t0 = System.currentTimeMillis();

			// All thumbnails are requested when there is no query or the query asks for them.
			// Otherwise the repository decides which ones to return.
			List<SThumbnail> thumbnails = repository.getQueryThumbnails((query == null || query.fetchAllThumbnails), fetchThumbnailData, applyCutOff);

			num = thumbnails.size();
			results.thumbnails = new SThumbnail[num];

			for (int i = 0; i < num; i++) {
				results.thumbnails[i] = thumbnails.get(i);

				// When only FETCH_THUMBNAILS is set, JPEG bytes are stripped from every thumbnail,
				// so callers get the thumbnail records without their image data.
				if (!fetchThumbnailData) {
					results.thumbnails[i].jpegData = null;
				}
			}

			System.out.println("-> " + num + " thumbnails [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		if (fetchImportSources) {
			t0 = System.currentTimeMillis();

			List<SImportSource> sources = repository.getQueryImportSources(applyCutOff);
			results.importSources = sources.toArray(new SImportSource[sources.size()]);
			System.out.println("-> " + sources.size() + " import sources [" + (System.currentTimeMillis() - t0) / 1000D + "s]");

			if (fetchMetadata) {
				t0 = System.currentTimeMillis();

				Map<Integer, List<SField>> importSourceFieldLookup = repository.getQueryImportSourceFields(fieldDefLookup);

				System.out.println("-> " + importSourceFieldLookup.size() + " import source fields [" + (System.currentTimeMillis() - t0) / 1000D + "s]");

				for (SImportSource importSource : sources) {
					List<SField> importSourceFields = importSourceFieldLookup.get(importSource.ID);

					if (importSourceFields != null) {
						if (!context.clientSupportsNewMetadataModel() && !context.clientSupportsFeature(1)) {
							importSource.userData = FieldData.convertToLegacyUserData(importSourceFields);
						} else {
							importSource.fields = importSourceFields.toArray(new SField[importSourceFields.size()]);
						}
					}
				}
			}
		}

		if (fetchTapeInfo) {
			t0 = System.currentTimeMillis();

			List<STapeInfo> tapeInfos = repository.getQueryTapeInfos(applyCutOff);
			results.tapeInfos = tapeInfos.toArray(new STapeInfo[tapeInfos.size()]);
			System.out.println("-> " + tapeInfos.size() + " tapeInfos [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		if (fetchEvents) {
			t0 = System.currentTimeMillis();

			List<SEvent> events = repository.getQueryEvents(catalogID, applyCutOff);
			results.events = events.toArray(new SEvent[events.size()]);
			System.out.println("-> " + events.size() + " events [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		if (fetchClipUsages) {
			t0 = System.currentTimeMillis();

			List<SClipUsage> usages = repository.getQueryClipUsages(applyCutOff);
			results.clipUsages = usages.toArray(new SClipUsage[usages.size()]);
			System.out.println("-> " + usages.size() + " clip usages [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		if (fetchMetaclipMembers) {
			t0 = System.currentTimeMillis();

			List<SMetaclipMember> members = repository.getQueryMetaclipMembers(applyCutOff);
			results.metaclipMembers = members.toArray(new SMetaclipMember[members.size()]);
			System.out.println("-> " + members.size() + " metaclip members [" + (System.currentTimeMillis() - t0) / 1000D + "s]");
		}

		// The clip-level view check runs last, after all related sets are built. Related entities
		// fetched for hidden clips therefore stay in the result set, while the clips themselves
		// are removed.
		if (ServerSettings.useAccessControlLists()) {
			results.clips = applyClipPermissions(context, results.clips, results.catalogs);
		}

		return results;
	}

	/**
	 * We have a full result set. Now lets perform the check at clip level for view permissions.
	 */
	private static SClip[] applyClipPermissions(DataContext context, SClip[] clips, SCatalog[] catalogs) {
		// Sets aclPermissions on every clip, including the ones that end up dropped, because the
		// clip objects are mutated in place.
		List<SClip> visibleClips = new ArrayList<SClip>();

		Map<Integer, List<AccessControlList.ClipSelector>> clipRulesByCatalog = PermissionManager.getClipRulesForCatalogs(context, catalogs);

		for (SClip clip : clips) {
			clip.aclPermissions = PermissionManager.getClipPermissions(context, clip, clipRulesByCatalog.get(clip.catalogID));
			// A clip is kept only when bit 1 of its permissions is set.
			if ((clip.aclPermissions & 1) != 0) {
				visibleClips.add(clip);
			}
		}

		// When nothing is filtered out, the original array is returned instead of a copy.
		return visibleClips.size() != clips.length ? visibleClips.toArray(new SClip[visibleClips.size()]) : clips;
	}

	/**
	 * Links the flat arrays of a result set into an object graph. It attaches catalog, source
	 * media, import source and tape info to each clip, clip usages to sequences, and member clips
	 * to metaclips. Every array in the result set must be non-null, because each one is iterated
	 * directly.
	 */
	public static SClip[] consolidateResultSet(SResultSet queryResults) {
		// build lookups to related entities
		Map<Integer, SSourceMedia> sSourceMediaLookup = new HashMap<Integer, SSourceMedia>();
		for (SSourceMedia sSourceMedia : queryResults.sourceMedias) {
			sSourceMediaLookup.put(sSourceMedia.ID, sSourceMedia);
		}

		Map<Integer, SImportSource> sImportSourceLookup = new HashMap<Integer, SImportSource>();
		for (SImportSource sImportSource : queryResults.importSources) {
			sImportSourceLookup.put(sImportSource.ID, sImportSource);
		}

		Map<Integer, SCatalog> sCatalogLookup = new Hashtable<Integer, SCatalog>();
		for (SCatalog sCatalog : queryResults.catalogs) {
			sCatalogLookup.put(sCatalog.ID, sCatalog);
		}

		Map<Integer, Integer> metaclipMap = new HashMap<Integer, Integer>();
		// A subclip appearing in several membership rows keeps only the last metaclip ID, because
		// later puts overwrite earlier ones.
		for (SMetaclipMember sMetaclipMember : queryResults.metaclipMembers) {
			metaclipMap.put(sMetaclipMember.subclipID, sMetaclipMember.metaclipID);
		}

		Map<Integer, List<SClipUsage>> clipUsageMap = new HashMap<Integer, List<SClipUsage>>();
		for (SClipUsage sClipUsage : queryResults.clipUsages) {
			List<SClipUsage> clipUsages = clipUsageMap.get(sClipUsage.seqID);
			if (clipUsages == null) {
				clipUsages = new ArrayList<SClipUsage>();
				clipUsageMap.put(sClipUsage.seqID, clipUsages);
			}
			clipUsages.add(sClipUsage);
		}

		// Tape info is matched by tape name, not by ID. An empty or null tapeInfo on a clip means
		// no lookup is done.
		Map<String, STapeInfo> sTapeInfoLookup = new HashMap<String, STapeInfo>();
		for (STapeInfo sTapeInfo : queryResults.tapeInfos) {
			sTapeInfoLookup.put(sTapeInfo.tapeName, sTapeInfo);
		}

		// now build complex structure by going through clips.
		Map<Integer, SClip> clipLookup = new HashMap<Integer, SClip>();
		Map<Integer, List<SClip>> metaclipMemberMap = new HashMap<Integer, List<SClip>>();

		List<SClip> clips = new ArrayList<SClip>();

		for (SClip sClip : queryResults.clips) {

			// Try and find all the related entities in the result set
			sClip.sCatalog = sClip.catalogID > 0 ? sCatalogLookup.get(sClip.catalogID) : null;
			sClip.sSourceMedia = sClip.sourceMediaID > 0 ? sSourceMediaLookup.get(sClip.sourceMediaID) : null;
			sClip.sImportSource = sClip.importSourceID > 0 ? sImportSourceLookup.get(sClip.importSourceID) : null;
			sClip.sTapeInfo = sClip.tapeInfo != null && sClip.tapeInfo.length() > 0 ? sTapeInfoLookup.get(sClip.tapeInfo) : null;

			// Member clips are left out of the returned top-level array and only reachable through
			// their metaclip. A member whose metaclip is not in the result set appears in neither
			// place.
			if (metaclipMap.containsKey(sClip.ID)) {
				Integer metaclipID = metaclipMap.get(sClip.ID);
				List<SClip> metaclipMembers = metaclipMemberMap.get(metaclipID);
				if (metaclipMembers == null) {
					metaclipMembers = new ArrayList<SClip>();
					metaclipMemberMap.put(metaclipID, metaclipMembers);
				}

				metaclipMembers.add(sClip);
			} else {
				clips.add(sClip);
			}

			clipLookup.put(sClip.ID, sClip);
		}

		// A usage is attached only when both its sequence and its source clip are in this result
		// set, and it gets a direct reference to the source clip object.
		if (clipUsageMap.size() > 0) {
			for (Integer sequenceID : clipUsageMap.keySet()) {
				SClip sequence = clipLookup.get(sequenceID);
				if (sequence != null) {
					List<SClipUsage> sClipusages = clipUsageMap.get(sequenceID);
					for (SClipUsage sClipusage : sClipusages) {
						SClip srcClip = clipLookup.get(sClipusage.srcClipID);
						if (srcClip != null) {
							if (sequence.sClipUsages == null) {
								sequence.sClipUsages = new ArrayList<SClipUsage>();
							}

							sClipusage.sourceClip = srcClip;
							sequence.sClipUsages.add(sClipusage);
						}
					}
				}
			}
		}

		// Member lists are appended to any list the metaclip already holds, not replaced.
		if (metaclipMemberMap.size() > 0) {
			for (Integer metaclipID : metaclipMemberMap.keySet()) {
				SClip metaclip = clipLookup.get(metaclipID);
				if (metaclip != null) {
					if (metaclip.sMetaclipMembers == null) {
						metaclip.sMetaclipMembers = new ArrayList<SClip>();
					}

					metaclip.sMetaclipMembers.addAll(metaclipMemberMap.get(metaclipID));
				}
			}
		}

		return clips.toArray(new SClip[clips.size()]);
	}

	/**
	 * An empty ID array returns an empty result without querying the repository. A null array
	 * throws on the length check.
	 */
	public static SThumbnail[] getThumbnails(DataContext context, int[] thumbnailIDs) {
		SQLRepository repository = context.getRepository();

		if (thumbnailIDs.length == 0)
			return new SThumbnail[0];

		return repository.getThumbnails(thumbnailIDs);
	}

	/**
	 * Writes nothing unless extended logging is on. The caller supplies the name and path, so no
	 * clip lookup is made.
	 */
	public static void logClipView(DataContext context, int clipID, String clipName, String clipPath) {
		if (ServerSettings.useExtendedLogging()) {
			JSONObject clipData = new JSONObject();
			clipData.put("Name", clipName);
			clipData.put("Media Path", clipPath);

			AuditLog.log(context, 9, "Clip Viewed", clipName, 1, 6, clipID, clipData);
		}
	}

	/**
	 * The clip is loaded without fields or markers, only to get its name. An unknown ID logs
	 * nothing.
	 */
	public static void logClipPlay(DataContext context, int clipID, String mediaPath) {
		if (ServerSettings.useExtendedLogging()) {
			SClip clip = getClip(context, clipID, false);
			if (clip != null) {
				JSONObject clipData = new JSONObject();
				clipData.put("Name", clip.name);
				clipData.put("Media Path", mediaPath);

				AuditLog.log(context, 10, "Clip Played", clip.name, 1, 6, clip.ID, clipData);
			}
		}
	}

	/**
	 * Diffs the new clip against a blank SClip, so every non-default value shows up as a change.
	 * Audit details are kept only with extended logging, but the changed-field IDs always go into
	 * the notification.
	 */
	private static void logClipInsert(DataContext context, SClip clip, String mediaPath) {
		JSONObject details = null;

		ClipChanges clipChanges = new ClipChanges(ServerSettings.useExtendedLogging());

		SClip emptyClip = new SClip(0);

		if (ServerSettings.useExtendedLogging()) {
			// Setting the blank clip's frames to -1 means any in or out frame on the new clip,
			// including 0, counts as a change and appears in the details.
			emptyClip.out2Frame = -1;
			emptyClip.in2Frame = -1;
			emptyClip.outFrame = -1;
			emptyClip.inFrame = -1;

			appendUpdateDetails(clipChanges, context, emptyClip, null, clip, mediaPath);

			details = clipChanges.getJSONDetails();
		} else {
			appendUpdateDetails(clipChanges, context, emptyClip, null, clip, null);
		}

		AuditLog.log(context, 8, "Clip Added", clip.name, 1, 6, clip.ID, details);

		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "clip.insert");
		jsonNotification.put("clipID", clip.ID);
		jsonNotification.put("catalogID", clip.catalogID);

		// changedFields is only added when at least one field ID was recorded. The status is
		// included whenever the new clip has one.
		if (clipChanges.anyChanges()) {
			JSONArray changedFields = clipChanges.getJSONFieldIDs();

			jsonNotification.put("changedFields", changedFields);
		}
		if (clip.status != null) {
			jsonNotification.put("status", clip.status);
		}

		NotificationService.sendNotification(context, jsonNotification);
	}

	/**
	 * Media paths are looked up only under extended logging, since they only appear in the audit
	 * details. Without it, both paths are null and never count as a change.
	 */
	private static void logClipUpdate(DataContext context, SClip origClip, SClip updatedClip) {
		JSONObject details = null;

		ClipChanges clipChanges = new ClipChanges(ServerSettings.useExtendedLogging());

		if (ServerSettings.useExtendedLogging()) {
			String originalMediaPath = MediaData.getMediaPath(context, origClip.sourceMediaID, false);
			String updatedMediaPath = MediaData.getMediaPath(context, updatedClip.sourceMediaID, false);

			appendUpdateDetails(clipChanges, context, origClip, originalMediaPath, updatedClip, updatedMediaPath);

			details = clipChanges.getJSONDetails();
		} else {
			appendUpdateDetails(clipChanges, context, origClip, null, updatedClip, null);
		}

		AuditLog.log(context, 8, "Clip Updated", updatedClip.name, 1, 6, updatedClip.ID, details);

		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "clip.update");
		jsonNotification.put("clipID", updatedClip.ID);
		jsonNotification.put("catalogID", updatedClip.catalogID);

		if (clipChanges.anyChanges()) {
			JSONArray changedFields = clipChanges.getJSONFieldIDs();

			jsonNotification.put("changedFields", changedFields);
		}

		// Status is added to the notification only when it actually changed, unlike inserts, which
		// send any non-null status.
		if (!Util.equals(origClip.status, updatedClip.status)) {
			jsonNotification.put("status", updatedClip.status);
		}

		NotificationService.sendNotification(context, jsonNotification);
	}

	/**
	 * Each entry's array is read as name, catalog name and media path, at indexes 0 to 2. Each
	 * deleted clip gets its own audit entry and its own clip.delete notification.
	 */
	public static void logClipDelete(DataContext context, int catalogID, Map<Integer, String[]> deletedClipInfo) {
		for (Map.Entry<Integer, String[]> clipInfo : deletedClipInfo.entrySet()) {
			int clipID = clipInfo.getKey();
			String clipName = clipInfo.getValue()[0];
			String catalogName = clipInfo.getValue()[1];
			String mediaPath = clipInfo.getValue()[2];
			JSONObject clipDetails = null;

			if (ServerSettings.useExtendedLogging()) {
				clipDetails = new JSONObject();
				clipDetails.put("Name", clipName);
				clipDetails.put("Catalog", catalogName);
				clipDetails.put("Media Path", mediaPath);
			}

			AuditLog.log(context, 8, "Clip Deleted", clipName, 1, 6, clipID, clipDetails);

			JSONObject jsonNotification = new JSONObject();
			jsonNotification.put("type", "clip.delete");
			jsonNotification.put("clipID", clipID);
			jsonNotification.put("catalogID", catalogID);
			NotificationService.sendNotification(context, jsonNotification);
		}
	}

	/**
	 * Returns a one-line description of the first difference found, in a fixed priority order. For
	 * example, a change to both status and name reports only the status. If nothing listed
	 * differs, it falls back to a generic message.
	 */
	public static String getUpdateSummary(SClip origClip, SClip updatedClip) {
		if (!Util.equals(origClip.status, updatedClip.status)) {
			return "Changed status to '" + updatedClip.status + "'";
		} else if (origClip.tcFmt != updatedClip.tcFmt || origClip.inFrame != updatedClip.inFrame || origClip.outFrame != updatedClip.outFrame) {
			return "Changed duration or timecode";
		} else if (!Util.equals(origClip.events, updatedClip.events)) {
			return "Changed event markers";
		} else if (!Util.equals(origClip.name, updatedClip.name)) {
			return "Changed clip name";
		} else if (!Util.equals(origClip.userFields, updatedClip.userFields)) {
			return "Changed user fields";
		} else if (!Util.equals(origClip.bin, updatedClip.bin)) {
			return "Changed bin";
		} else if (!Util.equals(origClip.tape, updatedClip.tape)) {
			return "Changed tape name";
		} else if (origClip.in2Frame != updatedClip.in2Frame || origClip.out2Frame != updatedClip.out2Frame) {
			return "Changed in and out points";
		} else if (origClip.rating != updatedClip.rating) {
			return "Changed rating";
		}

		return "Made changes to clip";
	}

	/**
	 * Collects the changes made to one clip. Field IDs are always recorded, while display names
	 * and values are recorded only when values were asked for. User field changes must be added
	 * after all standard ones, because getJSONDetails splits the lists by counting from the end.
	 */
	private static class ClipChanges {
		List<String> fieldIDs = new ArrayList<String>();
		/**
		 * Null unless values were requested. getJSONDetails and prettyValue therefore only work on
		 * instances built with interestedInValues true.
		 */
		List<String> fieldNames;
		List<Object> changedValues;
		/**
		 * Counts user field changes whether or not values are tracked. getJSONDetails takes this
		 * many entries from the end of the lists as user fields.
		 */
		int numUserFieldChanges;

		ClipChanges(boolean interestedInValues) {
			if (interestedInValues) {
				fieldNames = new ArrayList<String>();
				changedValues = new ArrayList<Object>();
			}
		}

		boolean anyChanges() {
			return fieldIDs.size() > 0;
		}

		/**
		 * Also used for ints and chars, which Java widens to long. A null fieldID records the
		 * value in the audit details without adding it to the notification's changed fields.
		 */
		boolean compare(long oldValue, long newValue, String fieldID, String fieldName) {
			if (oldValue != newValue) {
				if (fieldID != null) {
					fieldIDs.add(fieldID);
				}

				if (changedValues != null) {
					fieldNames.add(fieldName);
					changedValues.add(newValue);
					// Returns true only when a changed value was recorded. Callers rely on this to
					// call prettyValue, which needs a value to replace.
					return true;
				}
			}

			return false;
		}

		boolean compare(boolean oldValue, boolean newValue, String fieldID, String fieldName) {
			if (oldValue != newValue) {
				if (fieldID != null) {
					fieldIDs.add(fieldID);
				}

				if (changedValues != null) {
					fieldNames.add(fieldName);
					changedValues.add(newValue);
					return true;
				}
			}

			return false;
		}

		boolean compare(String oldValue, String newValue, String fieldID, String fieldName) {
			if (!Util.equals(oldValue, newValue)) {
				if (fieldID != null) {
					fieldIDs.add(fieldID);
				}

				if (changedValues != null) {
					fieldNames.add(fieldName);
					changedValues.add(newValue);
					return true;
				}
			}

			return false;
		}

		/**
		 * Always records the change, with no comparison. The caller is responsible for deciding
		 * that the field differs.
		 */
		void addFieldChange(String fieldID, String fieldName, String value) {
			numUserFieldChanges++;
			if (fieldID != null) {
				fieldIDs.add(fieldID);
			}

			if (changedValues != null) {
				fieldNames.add(fieldName);
				changedValues.add(value);
			}
		}

		/**
		 * Allows the typical value added when using the compare functions to be overridden (e.g. with a formatted date)
		 */
		void prettyValue(Object prettyValue) {
			// Replaces the last value recorded. It must immediately follow a compare call that
			// returned true, or it overwrites the wrong entry or fails on an empty list.
			changedValues.set(changedValues.size() - 1, prettyValue);
		}

		JSONObject getJSONDetails() {
			// With 5 recorded changes of which 2 are user fields, entries 0 to 2 go at the top
			// level and entries 3 and 4 go under "User Fields". That nested object is only added
			// when there is at least one user field change.
			JSONObject updates = new JSONObject();

			// Add standard fields
			for (int i = 0; i < fieldNames.size() - numUserFieldChanges; i++) {
				updates.put(fieldNames.get(i), changedValues.get(i));
			}

			// Add user fields
			if (numUserFieldChanges > 0) {
				JSONObject userFieldUpdates = new JSONObject();

				for (int i = fieldNames.size() - numUserFieldChanges; i < fieldNames.size(); i++) {
					userFieldUpdates.put(fieldNames.get(i), changedValues.get(i));
				}

				updates.put("User Fields", userFieldUpdates);
			}

			return updates;
		}

		/**
		 * The IDs are kept in the order recorded, and repeats are not removed.
		 */
		JSONArray getJSONFieldIDs() {
			String[] fieldIDs = this.fieldIDs.toArray(new String[this.fieldIDs.size()]);
			return new JSONArray(fieldIDs);
		}
	}

	/**
	 * Compares the standard clip properties in a fixed order, then the user fields last, as
	 * ClipChanges requires. Readable forms replace the raw values for catalog, owner, notes,
	 * frames and dates.
	 */
	private static void appendUpdateDetails(ClipChanges changes, DataContext context, SClip origClip, String mediaPath, SClip updatedClip, String updatedMediaPath) {
		// The new catalog's name is looked up only when the ID changed and values are tracked.
		// "UNKNOWN!" is recorded if the lookup returns null.
		if (changes.compare(origClip.catalogID, updatedClip.catalogID, "catalog.name", "Catalog")) {
			SCatalog catalog = CatalogData.getCatalog(context, updatedClip.catalogID, false);
			changes.prettyValue(catalog != null ? catalog.name : "UNKNOWN!");
		}
		if (changes.compare(origClip.userID, updatedClip.userID, "clip.owner", "Owner")) {
			changes.prettyValue(PermissionsData.getUserName(context, updatedClip.userID));
		}
		changes.compare(origClip.name, updatedClip.name, "clip.name", "Name");
		changes.compare(origClip.tape, updatedClip.tape, "clip.tape", "Tape");
		changes.compare(origClip.tapeInfo, updatedClip.tapeInfo, null, "Tape Info");
		changes.compare(origClip.bin, updatedClip.bin, "clip.bin", "Bin");
		changes.compare(origClip.clipref, updatedClip.clipref, "clip.clipref", "Clip Ref.");
		changes.compare(origClip.status, updatedClip.status, "clip.status", "status");
		if (changes.compare(origClip.notes, updatedClip.notes, "clip.notes", "Notes")) {
			changes.prettyValue(StringUtils.truncate(updatedClip.notes, 100, "..."));
		}
		if (changes.compare(origClip.bigNotes, updatedClip.bigNotes, "clip.bigNotes", "Detailed Notes")) {
			changes.prettyValue(StringUtils.truncate(updatedClip.bigNotes, 100, "..."));
		}
		// Frames are recorded as timecode strings in the updated clip's format. The format change
		// itself is compared separately a few lines below.
		if (changes.compare(origClip.inFrame, updatedClip.inFrame, "clip.in", "In")) {
			changes.prettyValue(Timecode.remoteTimecodeToString(updatedClip.inFrame, updatedClip.tcFmt));
		}
		if (changes.compare(origClip.outFrame, updatedClip.outFrame, "clip.out", "Out")) {
			changes.prettyValue(Timecode.remoteTimecodeToString(updatedClip.outFrame, updatedClip.tcFmt));
		}
		if (changes.compare(origClip.in2Frame, updatedClip.in2Frame, "clip.in2", "In 2")) {
			changes.prettyValue(Timecode.remoteTimecodeToString(updatedClip.in2Frame, updatedClip.tcFmt));
		}
		if (changes.compare(origClip.out2Frame, updatedClip.out2Frame, "clip.out2", "Out 2")) {
			changes.prettyValue(Timecode.remoteTimecodeToString(updatedClip.out2Frame, updatedClip.tcFmt));
		}

		changes.compare(origClip.tcFmt, updatedClip.tcFmt, "clip.timebase", "Timecode");
		changes.compare(origClip.type, updatedClip.type, "clip.type", "Type");
		changes.compare(origClip.typeID, updatedClip.typeID, "clip.underlyingType", "Type Code");
		changes.compare(origClip.seqNum, updatedClip.seqNum, "clip.seqNo", "Seq Num");
		changes.compare(origClip.transition, updatedClip.transition, "clip.transition", "Transition");
		if (changes.compare(origClip.recDate, updatedClip.recDate, "clip.recordedDate", "Record Date")) {
			changes.prettyValue(formatDate(updatedClip.recDate));
		}
		if (changes.compare(origClip.gmtDate, updatedClip.gmtDate, "clip.gmtDate", "GMT Date")) {
			changes.prettyValue(formatDate(updatedClip.gmtDate));
		}
		changes.compare(origClip.clockAdjust, updatedClip.clockAdjust, "clip.clockAdjust", "Clock Adjust");
		changes.compare(origClip.error, updatedClip.error, "clip.importNotes", "Import Notes");
		changes.compare(origClip.dvInfo, updatedClip.dvInfo, null, "DV Info");
		if (changes.compare(origClip.dvRecdate, updatedClip.dvRecdate, "clip.date", "DV Record Date")) {
			changes.prettyValue(formatDate(updatedClip.dvRecdate));
		}
		changes.compare(origClip.dvtc, updatedClip.dvtc, null, "DV Timecode");
		changes.compare(origClip.mark, updatedClip.mark, "clip.marked", "Marked");
		changes.compare(origClip.hidden, updatedClip.hidden, "clip.hidden", "Hidden");
		changes.compare(origClip.orientation, updatedClip.orientation, "clip.orientation", "Orientation");
		// A space in the updated clip's good value is compared as 0. For example, a clip going
		// from 0 to ' ' records no change.
		if (changes.compare(origClip.good, updatedClip.good != ' ' ? updatedClip.good : 0, "clip.good", "Good")) {
			changes.prettyValue(Character.toString(updatedClip.good));
		}
		changes.compare(origClip.format, updatedClip.format, "clip.format", "Format");
		changes.compare(origClip.rating, updatedClip.rating, "clip.rating", "Rating");
		changes.compare(origClip.protection, updatedClip.protection, null, "Protection");
		changes.compare(mediaPath, updatedMediaPath, "media.filePath", "Media Path");

		appendFieldUpdates(changes, context, origClip.fields, updatedClip.fields);
	}

	/**
	 * Matches fields by field definition ID. A field that is new or has a different value is
	 * recorded with its value truncated to 100 characters. A field present only in the original is
	 * recorded as cleared, with an empty value.
	 */
	private static void appendFieldUpdates(ClipChanges changes, DataContext context, SField[] origFields, SField[] updatedFields) {
		Map<Integer, String> oldUserFieldValues = new HashMap<Integer, String>();

		if (origFields != null) {
			for (SField field : origFields) {
				oldUserFieldValues.put(field.fieldDefID, field.value);
			}
		}

		Set<Integer> updatedFieldDefIDs = new HashSet<Integer>();
		if (updatedFields != null) {
			for (SField field : updatedFields) {
				if (!oldUserFieldValues.containsKey(field.fieldDefID) || !Util.equals(oldUserFieldValues.get(field.fieldDefID), field.value)) {
					// A missing definition is looked up and stored on the updated field itself, so
					// that field object keeps the definition afterwards.
					if (field.fieldDefinition == null) {
						field.fieldDefinition = FieldData.getFieldDefinition(context, field.fieldDefID);
					}

					changes.addFieldChange("clip[" + field.fieldDefinition.identifier + "]", field.fieldDefinition.name, StringUtils.truncate(field.value, 100, "..."));
				}
				// Every ID in the updated list is marked as seen, changed or not, so unchanged
				// fields are not reported as removed in the next loop.
				updatedFieldDefIDs.add(field.fieldDefID);
			}
		}

		// Removed fields use the definition already attached to the original field, so original
		// fields are expected to carry their definitions.
		if (origFields != null) {
			for (SField field : origFields) {
				if (!updatedFieldDefIDs.contains(field.fieldDefID)) {
					changes.addFieldChange("clip[" + field.fieldDefinition.identifier + "]", field.fieldDefinition.name, "");
				}
			}
		}
	}
}
