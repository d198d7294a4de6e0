/*
 * Reads, saves, deletes and imports catalogs and applies client change sets, sitting between
 * callers and the SQLRepository held by each DataContext. Every method fetches the repository from
 * the context, prepares an access-list filter on it when one applies, then calls it. Catalogs read
 * this way get their user and group names filled in afterwards. Writes raise permission checks
 * first and send a JSON notification last; catalog updates and change sets are also written to the
 * audit log. publishChanges and loadParseOutput insert related records in a fixed order, because
 * later records refer to the IDs that earlier inserts hand out.
 */
package telvabex.catdv.server.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.CatalogParser;
import telvabex.catdv.server.logic.ChangeManager;
import telvabex.catdv.server.logic.PermissionManager;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Util;

public class CatalogData {

	/**
	 * Picks one of three lookups by query shape: a null query returns every accessible catalog
	 * with clip counts and user field values, a catalog query filters catalogs directly, and any
	 * other query runs the clip search through ClipData.prepareSearch, then returns the summary
	 * the repository builds from that prepared search.
	 */
	public static List<SCatalog> findCatalogs(DataContext context, QueryDefinition query) {
		SQLRepository r = context.getRepository();
		if (query.isNull()) {
			return getCatalogs(context, true, true, true);
		} else if (query.isCatalogQuery()) {
			return getCatalogs(context, query, true, true);
		} else {
			ClipData.prepareSearch(context, query);
			List<SCatalog> catalogs = r.getQuerySummary();
			setCatalogUserAndGroupNames(context, catalogs);
			return catalogs;
		}
	}

	/**
	 * The permission filter is prepared only when the caller asks for accessible catalogs, access
	 * control lists are enabled, and the caller is not the system user; in every other case the
	 * repository query runs without it.
	 */
	public static List<SCatalog> queryCatalogs(CatDVRestRequestContext context, boolean onlyReturnAccessibleCatalogs, QueryDefinition query) {
		SQLRepository r = context.getRepository();
		if (onlyReturnAccessibleCatalogs && ServerSettings.useAccessControlLists() && context.getCurrentUserID() != SUser.SYSTEM_USER.ID ) {
			r.preparePermissions(PermissionManager.getCatalogAccessQuery(context));
		}
		return r.queryCatalogs(query, onlyReturnAccessibleCatalogs, FieldData.getFieldDefinitionLookupByID(context));
	}

	/**
	 * The field definition lookup is built only when user field values are wanted, and null is
	 * passed otherwise, so callers that skip field values avoid that lookup.
	 */
	public static List<SCatalog> getCatalogs(DataContext context, boolean onlyReturnAccessibleCatalogs, boolean getClipcounts, boolean getUserFieldValues) {
		SQLRepository r = context.getRepository();
		if (onlyReturnAccessibleCatalogs && ServerSettings.useAccessControlLists() && context.getCurrentUserID() != SUser.SYSTEM_USER.ID ) {
			r.preparePermissions(PermissionManager.getCatalogAccessQuery(context));
		}
		List<SCatalog> catalogs = r.getCatalogs(onlyReturnAccessibleCatalogs, getClipcounts, getUserFieldValues, getUserFieldValues ? FieldData.getFieldDefinitionLookupByID(context) : null);
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}

	/**
	 * Unlike the overload above, this one has no flag to turn access filtering off: any non-system
	 * user is filtered whenever access control lists are on.
	 */
	public static List<SCatalog> getCatalogs(DataContext context, QueryDefinition queryDefinition, boolean getClipcounts, boolean getUserFieldValues) {
		SQLRepository r = context.getRepository();
		if (ServerSettings.useAccessControlLists() && context.getCurrentUserID() != SUser.SYSTEM_USER.ID ) {
			r.preparePermissions(PermissionManager.getCatalogAccessQuery(context));
		}
		List<SCatalog> catalogs = r.getCatalogs(queryDefinition, getClipcounts, getUserFieldValues, getUserFieldValues ? FieldData.getFieldDefinitionLookupByID(context) : null);
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}

	
	/**
	 * Finds stored catalogs that may be earlier copies of the one being imported, matched by the
	 * catalog and by the remote ID parsed from its info text (-1 when none was found).
	 */
	private static List<SCatalog> findExistingCatalogs(DataContext context, SCatalog catalog, int remoteID){
		SQLRepository r = context.getRepository();
		List<SCatalog> catalogs = r.findExistingCatalogs(catalog, remoteID);
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}


	public static List<SCatalog> getQuerySummary(DataContext context) {
		SQLRepository r = context.getRepository();
		List<SCatalog> catalogs = r.getQuerySummary();
		setCatalogUserAndGroupNames(context, catalogs);
		return catalogs;
	}
	
	
	/**
	 * Returns null when no catalog has that ID; the field values are loaded only for a catalog
	 * that exists, and the name lookup below ignores null.
	 */
	public static SCatalog getCatalog(DataContext context, int catalogID, boolean getClipcount) {
		SQLRepository r = context.getRepository();
		SCatalog catalog = r.getCatalog(catalogID, getClipcount);
		if (catalog != null)
			catalog.fields = r.getCatalogFields(catalog.ID);
		setCatalogUserAndGroupNames(context, catalog);
		return catalog;
	}
	

	/**
	 * Names are resolved only on an enterprise server; elsewhere userName and groupName are left
	 * as the repository returned them.
	 */
	protected static void setCatalogUserAndGroupNames(DataContext context, List<SCatalog> catalogs) {

		if (catalogs != null && ServerSettings.isEnterpriseServer()) {
			for (SCatalog catalog : catalogs)
				setCatalogUserAndGroupNames(context, catalog);
		}
	}
	
	/**
	 * An ID of zero or less means no owner or group, so the name is set to null and no lookup is
	 * made.
	 */
	private static void setCatalogUserAndGroupNames(DataContext context, SCatalog catalog) {

		if (catalog != null && ServerSettings.isEnterpriseServer()) {
			catalog.userName = catalog.userID > 0 ? PermissionsData.getUserName(context, catalog.userID) : null;
			catalog.groupName = catalog.groupID > 0 ? PermissionsData.getGroupName(context, catalog.groupID) : null;
		}
	}
	
	
	
	/**
	 * Returns the catalog's ID. A negative ID means a new catalog, which gets a fresh ID and
	 * creation stamps; an existing one goes through updateCatalog with its own group ID as the
	 * current group.
	 */
	public static int saveCatalog(DataContext context, SCatalog catalog, boolean fixDuplicateName) {
		SQLRepository r = context.getRepository();
		// A positive group ID must name a stored group; the catalog is rejected before anything is
		// written otherwise.
		if (catalog.groupID > 0) {
			SGroup group = PermissionsData.getGroup(context, catalog.groupID);
			if (group == null)
				throw new IllegalArgumentException("Catalog reference non-exitent group ID:" + catalog.groupID);
		}
		
		if (fixDuplicateName) {
			String oldName = catalog.name;
			int dupNum = 0;
			// Appends a counter until no other catalog in the same group has the name: with "News"
			// and "News (1)" both taken, the loop tries "News (1)" and then settles on "News (2)".
			// The counter is always added to the original name, so the suffixes never nest.
			while (true) {
				SCatalog test = r.getCatalogByName(catalog.groupID, catalog.name, false);
				// A match is only a clash when it is a different catalog; an existing catalog that
				// finds itself keeps its name, while a new catalog (negative ID) clashes with any
				// match.
				if (test != null && (catalog.ID < 0 || test.ID != catalog.ID))
					catalog.name = oldName + " (" + ++dupNum + ")";
				else
					break;
			}
		}
		
		// whenSaved and whoSaved are set for inserts and updates alike; the created fields are set
		// only for new catalogs just below.
		long now = System.currentTimeMillis();
		catalog.whenSaved = now;
		catalog.whoSaved = context.getCurrentUserName();
		
		if (catalog.ID < 0) {
			catalog.ID = r.getNextID();
			catalog.whenCreated = now;
			catalog.whoCreated = context.getCurrentUserName();
			insertCatalog(context, catalog);
		} else {
			updateCatalog(context, catalog, catalog.groupID);
		}
		return catalog.ID;
	}

	

	/**
	 * Insert a new catalog and its fields, then send a server notification.
	 */
	public static void insertCatalog(DataContext context, SCatalog catalog) {
		SQLRepository r = context.getRepository();
		r.insertCatalog(catalog);
		
		// Fields are written only after the catalog row exists; false marks them as fresh values
		// rather than a replacement.
		if (catalog.fields != null) {
			replaceCatalogFields(context, catalog.ID, catalog.fields, false);
		}
		
		// Send a server notification
		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type",          "catalog.insert");
		jsonNotification.put("catalogID",     catalog.ID);
		jsonNotification.put("name",          catalog.name);
		// The notification goes out only after the catalog row and its fields have been stored.
		NotificationService.sendNotification(context, jsonNotification);
	}
	
	/**
	 * currentGroupID only matters when the catalog is null in checkCanModify; for a real catalog
	 * its own owner and group decide the permission.
	 */
	public static void updateCatalog(DataContext context, SCatalog catalog, int currentGroupID) {
		
		SQLRepository r = context.getRepository();
		
		// The permission check runs before any read or write, so a refused edit leaves the stored
		// catalog untouched.
		checkCanModify(context, catalog, currentGroupID);
		
		catalog.whenSaved = System.currentTimeMillis();
		
		// Fetch the existing catalog object from the database so we can diff for auditlog and notifications
		SCatalog oldCatalog = r.getCatalog(catalog.ID, false);
		// The old record and its fields are read before replaceCatalog overwrites them; they feed
		// both the audit details and the notification diff.
		if (oldCatalog != null)
			oldCatalog.fields = r.getCatalogFields(catalog.ID);
		
		SCatalog failed = r.replaceCatalog(catalog);

		// A non-null result from replaceCatalog means the save conflicted; the method throws
		// before the fields are replaced or any log entry or notification is made.
		if (failed != null)
			throw new RuntimeException("Failed to update catalog '" + catalog.name + "' due to a save conflict");
		
		if (catalog.fields != null) {
			replaceCatalogFields(context, catalog.ID, catalog.fields, true);
		}
		
		// Only with extended logging on does the audit entry carry a field-by-field diff;
		// otherwise the details passed are null.
		JSONObject jsonDetails = null;
		if (ServerSettings.useExtendedLogging()) {
			jsonDetails = new JSONObject();
			jsonDetails.put("Field", ChangeManager.diff(context, 1, oldCatalog.fields, catalog.fields, true));
		}
		
		AuditLog.log(context, 3, "Update catalog", catalog.name, 0, 5, catalog.ID, jsonDetails);
		
		// Send a server notification
		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type",        "catalog.update");
		jsonNotification.put("catalogID",   catalog.ID);
		
		// A change list is added only when the old record was found; otherwise the notification
		// carries just the type and catalog ID.
		if (oldCatalog != null) {
			JSONObject changes = new JSONObject();
			changes.put("fields",     ChangeManager.diff(context, 1, oldCatalog.fields, catalog.fields, false));
			jsonNotification.put("changes", changes);
		}
		
		NotificationService.sendNotification(context, jsonNotification);
	}

	
	/**
	 * Extensible picklist values are updated from the incoming fields before the fields themselves
	 * are stored.
	 */
	private static void replaceCatalogFields(DataContext context, int catalogID, SField[] fields, boolean update) {
		SQLRepository r = context.getRepository();
		FieldData.updateExtensiblePicklistValues(context, fields);
		r.replaceCatalogFields(catalogID, fields, FieldData.getFieldDefinitionLookupByID(context), update);
	}

	
	/**
	 * Returns the message produced by the repository delete; a catalog that is not found raises an
	 * exception before anything is removed.
	 */
	public static String deleteCatalog(DataContext context, int catalogID) {
		SQLRepository r = context.getRepository();
		
		// Clears the repository's stored last query before the delete.
		r.setLastQuery(null);
		
		// The catalog is read first so its name is still available for the notification once the
		// row is gone.
		SCatalog sCatalog = getCatalog(context, catalogID, false);
		if (sCatalog == null)
			throw new RuntimeException("Failed to delete catalog (ID:" + catalogID + ") - not found!");
		
		Map<Integer, String[]> deletedClipInfo = new HashMap<Integer, String[]>();
		// The repository fills deletedClipInfo with details of each removed clip, keyed by clip
		// ID, and that map is then handed to the clip delete log.
		String result = r.deleteCatalog(catalogID, deletedClipInfo);
		
		ClipData.logClipDelete(context, catalogID, deletedClipInfo);
		
		// Send a server notification
		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type",      "catalog.delete");
		jsonNotification.put("catalogID", sCatalog.ID);
		jsonNotification.put("name",      sCatalog.name);
		NotificationService.sendNotification(context, jsonNotification);
		
		return result;
	}


	/**
	 * Applies the changes in a change set: new or changed clips, source medias, thumbnails, import sources,
	 * events, clip usages and metaclip members, plus deleted clips and events.
	 * If the change set has a catalog, its summary record is updated too; otherwise the changes are
	 * still applied after checking the per-clip permissions.
	 * 
	 * @return details of any changes that failed, plus the mapping from temporary to new IDs.
	 */
	public static SFailedChanges publishChanges(DataContext context, SChangeSet changeSet, int currentGroupID) {	
		
		// Extract all the various arrays from the Change Set
		
		SCatalog catalog                = changeSet.catalog;
		// Any of these arrays may be null; every loop below tests for null in its condition, so a
		// missing array counts the same as an empty one.
		SClip[] changedClips            = changeSet.changedClips;
		int[] deletedClips              = changeSet.deletedClips;
		SSourceMedia[] changedMedias    = changeSet.changedMedias;
		SThumbnail[] newThumbnails      = changeSet.newThumbnails;
		SClipUsage[] clipUsages         = changeSet.clipUsages;
		SMetaclipMember[] metaclipMembers = changeSet.metaclipMembers;
		SImportSource[] newImportSources  = changeSet.newImportSources;
		SEvent[] changedEvents          = changeSet.events;
		
		// clipIDs, when given together with a catalog, holds the full clip order for that catalog
		// and is applied near the end.
		int[] deletedEvents = changeSet.deletedEvents;
		int[] clipIDs = changeSet.clipIDs;
		
		boolean canDeleteFromTrash        = changeSet.canDeleteFromTrash;
		
		{
			// Writes a one-line summary of the incoming change set, and of the catalog and caller,
			// to standard output before any work is done.
			StringBuffer msg = new StringBuffer();
			msg.append(catalog == null ? "no catalog" : "catalogId " + catalog.ID).append(", ");
			msg.append(changedClips == null ? "no" : Integer.toString(changedClips.length)).append(" changedClips, ");
			msg.append(deletedClips == null ? "no" : Integer.toString(deletedClips.length)).append(" deletedClips, "); 
			msg.append(changedMedias == null ? "no" : Integer.toString(changedMedias.length)).append(" changedMedias, ");
			msg.append(newThumbnails == null ? "no" : Integer.toString(newThumbnails.length)).append(" newThumbnails, "); 
			msg.append(clipUsages == null ? "no" : Integer.toString(clipUsages.length)).append(" clipUsages, ");
			msg.append(metaclipMembers == null ? "no" : Integer.toString(metaclipMembers.length)).append(" metaclipMembers, "); 
			msg.append(newImportSources == null ? "no" : Integer.toString(newImportSources.length)).append(" newImportSources, ");
			msg.append(changedEvents == null ? "no" : Integer.toString(changedEvents.length)).append(" changedEvents"); 
			System.out.println(msg);
			if (catalog != null)
				System.out.println("Catalog " + catalog.ID + " '" + catalog.name + "', user=" + catalog.userID + " group=" + catalog.groupID + ", current user=" + context.getCurrentUserID() + " group=" + currentGroupID);
			else
				System.out.println("Catalog null, current user id=" + context.getCurrentUserID() + " group=" + currentGroupID);
		}
		
		long timestamp = System.currentTimeMillis();
		
		SQLRepository r = context.getRepository();
		// Clears the repository's stored last query before any changes are replayed.
		r.setLastQuery(null);
		
		SFailedChanges result = new SFailedChanges();
		
		// Only the catalog, changed and deleted clips, medias, thumbnails, changed events and
		// deleted events count here, so a set holding nothing but clip usages, metaclip members,
		// import sources or clip positions returns this message without writing anything.
		if (catalog == null &&
			     (changedClips  == null || changedClips.length  == 0) &&
			     (deletedClips  == null || deletedClips.length  == 0) &&
			     (changedMedias == null || changedMedias.length == 0) &&
			     (newThumbnails == null || newThumbnails.length == 0) &&
			     (changedEvents == null || changedEvents.length == 0) &&
			     (deletedEvents == null || deletedEvents.length == 0)) {
			result.message = "No valid changes specified.\n";
			return result;
		}
		
		// All permission checks run before the first write, so a refusal throws with nothing
		// applied by this method.
		if (catalog != null) {
			checkCanModify(context, catalog, currentGroupID);
			
			if (deletedClips != null && deletedClips.length > 0) {
				checkCanDeleteClips(context, catalog, currentGroupID);
			}
		}
		else  {
			
			// Without a catalog, check the edit and delete rights of each clip,
			// combined with the rights of group 0
		
			if (changedClips != null && changedClips.length > 0) {
				// The rights of group 0 are ORed with those of each clip's own catalog: bit 8
				// alone allows the edit, and bit 4 also allows it when the clip belongs to the
				// caller. For example, a combined value of 4 passes only for the caller's own
				// clip, while 12 passes for any clip.
				int group0Perm = r.getGroupPermission(0);

				for (int i = 0; i < changedClips.length; i++) {
					int perm = group0Perm | r.getCatalogPermission(changedClips[i].catalogID); 
					
					boolean ok = (perm & 8) == 8;

					// New clips are owned by the current user; for existing clips ownership comes from the stored record
					boolean isOwnClip = true;
					// A negative ID means a clip that has not been stored yet, so there is no
					// stored record to read ownership from.
					if (changedClips[i].ID >= 0) {
						boolean[] storedOwnership = new boolean[] { false };
						r.getClipPermission(changedClips[i].ID, storedOwnership);
						isOwnClip = storedOwnership[0];
					}

					if (isOwnClip)
						ok |= (perm & 4) == 4;
					
					if (!ok)
						throw new RuntimeException("You don't have permission to edit clip id " + changedClips[i].ID);
				}
			}
			
			if (deletedClips != null && deletedClips.length > 0) {
				int group0Perm = r.getGroupPermission(0);
			
				// If group 0 holds bit 0x800 the per-clip checks are skipped entirely; otherwise
				// each clip needs 0x800, or 0x20 when the caller owns it, and the first clip that
				// fails aborts the whole change set.
				if ((group0Perm & 0x800) != 0x800) {
					for (int i = 0; i < deletedClips.length; i++) {
						boolean[] isOwnClip = new boolean[] { false };
						int perm = r.getClipPermission(deletedClips[i], isOwnClip);
						boolean ok = (perm & 0x800) == 0x800;

						if (isOwnClip[0])
							ok |= (perm & 0x20) == 0x20;
						
						if (!ok)
							throw new RuntimeException("You don't have permission to delete clip id " + deletedClips[i]);
					}
				}
			
			}
		}
		
		// One new clip anywhere in the set is enough to require the add-clips permission; with no
		// catalog, currentGroupID is the group that is checked.
		boolean anyNewClips = false;
		for (int i=0; changedClips != null && i<changedClips.length; i++)
			if (changedClips[i].ID < 0)
				anyNewClips = true;	
		if (anyNewClips)
			checkCanAddClips(context, catalog, currentGroupID);
		
		
		// Replay the changes
		

		Vector<SClip> ucf = new Vector<SClip>();
		// ucd collects clips whose update found no stored record, while ucf collects the stored
		// versions that conflicted; both are reported back to the client as failures.
		Vector<SClip> ucd = new Vector<SClip>();
		Vector<SSourceMedia> umf = new Vector<SSourceMedia>();
		Vector<SEvent> uef = new Vector<SEvent>();
		
		// Set further down to the stored catalog when replaceCatalog fails; the same object
		// returned means it was not found, a different one means a conflicting edit.
		SCatalog failedCatalog = null;

		int umOK  = 0;		// media update OK
		int ucOK  = 0;		// clip update OK
		int dcOK  = 0;		// clip delete OK
		int imOK  = 0;		// media insert OK
		int icOK  = 0;		// clip insert OK
		int itOK  = 0;		// thumbnail insert OK
		int dtOK  = 0;		// thumbnail delete OK
		int utOK  = 0;		// thumbnail update OK
		int isOK  = 0;		// import source insert OK
		int mcOK  = 0;		// metaclip OK
		int itFailed = 0; 	// thumnail insert failed
		int usgOK = 0; 		// clip usage OK
		int usgFailed = 0; 	// clip usage failed
		int dcFailed = 0;	// clip delete failed
		int icFailed = 0;	// clip insert failed
		int deFailed = 0;	// event delete failed
		int cpOK  = 0;		// clip position update OK
		int ueOK  = 0;		// event update OK
		int ieOK  = 0;		// event insert OK
		int deOK  = 0;		// event delete OK

		// Each map is keyed by the client's temporary negative ID and holds the object after it
		// has received its real ID, so later records can swap their references over.
		Map<Integer, SSourceMedia>		insertedMedia           = new HashMap<Integer, SSourceMedia>();
		Map<Integer, SThumbnail>		insertedThumbnails      = new HashMap<Integer, SThumbnail>();
		Map<Integer, SEvent>			insertedEvents          = new HashMap<Integer, SEvent>();
		
		// Maps the client's old clip IDs to the inserted or updated clip objects,
		// used for resolving clip usage, metaclip member and clip position references.
		Map<Integer, SClip>				insertedClips           = new HashMap<Integer, SClip>();
		
		
		// Insert new sources
		Map<Integer, SImportSource>     insertedImportSources   = new HashMap<Integer, SImportSource>();
		
		
		// Caches each clip catalog's group ID so the catalog is read once per catalog rather than
		// once per clip.
		Map<Integer, Integer> catalogIDToGroupIDMap =  new HashMap<Integer, Integer>();
	
		// Make a single map of field definitions of all types keyed by ID for efficiency
		Map<Integer, SFieldDefinition> fieldDefLookup = FieldData.getFieldDefinitionLookupByID(context);
		
		// Media go first because thumbnails, clips and clip usages may refer to them by temporary
		// ID.
		for (int i=0; changedMedias != null && i<changedMedias.length; i++) {
			
			SField[] sourceMediaFields;
			
			// Clients without feature 1 send fields as legacy user data, which is converted here
			// before it is stored.
			if (context.clientSupportsFeature(1))
				sourceMediaFields = changedMedias[i].fields;
			else
				sourceMediaFields =  FieldData.convertFromLegacyUserData(context, changedMedias[i].userData, 4);
			
			
			// A new media row is inserted before its fields are stored, so the fields use the new
			// ID; an update that conflicts still has its fields replaced.
			if (changedMedias[i].ID < 0) {
				// New. Assign oldID->newID mapping.
				Integer oldKey = new Integer(changedMedias[i].ID);
				changedMedias[i].ID = r.getNextID();
				r.insertSourceMedia(changedMedias[i]);
				
				r.replaceSourceMediaFields(changedMedias[i].ID, sourceMediaFields, fieldDefLookup, false);
				
				insertedMedia.put(oldKey, changedMedias[i]);
				imOK++;
			} else {
				SSourceMedia sourceMedia = changedMedias[i];
				SSourceMedia failed = r.replaceSourceMedia(sourceMedia);
				
				r.replaceSourceMediaFields(sourceMedia.ID, sourceMediaFields, fieldDefLookup, true);
				
				if (failed == null)
					umOK++;
				else
					umf.addElement(failed);
			}
		}	
		if (changedMedias != null)
			System.out.println("Update media " + imOK + " inserted, " + umOK + " updated, " + umf.size() + " failed");


		// Events are stored before clips so clip event references can be resolved; a non-null
		// result from replaceEvent is reported as a conflict.
		for (int i=0; changedEvents != null && i<changedEvents.length; i++) {

			if (changedEvents[i].ID < 0) {
				// new
				Integer oldKey = new Integer(changedEvents[i].ID);
				changedEvents[i].ID = r.getNextID();
				r.insertEvent(changedEvents[i]);
				insertedEvents.put(oldKey, changedEvents[i]);
				ieOK++;
			} else {
				SEvent failed = r.replaceEvent(changedEvents[i]);
				if (failed == null)
					ueOK++;
				else
					uef.addElement(failed);
			}
		}

		List<SThumbnail> thumbnailsToDelete = new ArrayList<SThumbnail>();

		for (int i=0; newThumbnails != null && i<newThumbnails.length; i++) {		

			// Only IDs at or below -100 are looked up. If media -101 was inserted as 5000, a
			// thumbnail with mediaID -101 ends up with 5000; if there is no match the negative ID
			// stays, and the next test counts the thumbnail as failed.
			if (newThumbnails[i].mediaID <= -100) {
				// Resolve media ID
				SSourceMedia newMedia = insertedMedia.get(new Integer(newThumbnails[i].mediaID));
				if (newMedia != null)
					newThumbnails[i].mediaID = newMedia.ID;
			}

			if (newThumbnails[i].mediaID < 0) {
				itFailed++;
			} else if (newThumbnails[i].ID < 0) {
				// new
				Integer oldKey = new Integer(newThumbnails[i].ID);
				newThumbnails[i].ID = r.getNextID();
				r.insertThumbnail(newThumbnails[i]);
				insertedThumbnails.put(oldKey, newThumbnails[i]);
				itOK++;
			} else if (newThumbnails[i].jpegData == null) {
				// An existing thumbnail sent with no image data is a delete request; such
				// thumbnails are removed together in one repository call after the loop.
				thumbnailsToDelete.add(newThumbnails[i]);
			} else {
				if (r.replaceThumbnail(newThumbnails[i]))
					utOK++;
			}
		}
		if (thumbnailsToDelete.size() > 0) {
			int[] thumbnailIDs = new int[thumbnailsToDelete.size()];
			for (int i = 0; i < thumbnailIDs.length; i++)
				thumbnailIDs[i] = thumbnailsToDelete.get(i).ID;
			dtOK = r.deleteThumbnails(thumbnailIDs);
		}
		
		// Every import source in the set is handled as new and always gets a fresh ID, whatever ID
		// it arrived with.
		for (int i=0; newImportSources != null && i<newImportSources.length; i++) {
			Integer oldKey = new Integer(newImportSources[i].ID);
			newImportSources[i].ID = r.getNextID();
			r.insertImportSource(newImportSources[i]);

			SField[] importSourceFields;
			
			if (context.clientSupportsFeature(1))
				importSourceFields = newImportSources[i].fields;
			else
				importSourceFields = FieldData.convertFromLegacyUserData(context, newImportSources[i].userData, 5);
			
			r.replaceImportSourceFields(newImportSources[i].ID, importSourceFields, fieldDefLookup, false);
			
			insertedImportSources.put(oldKey, newImportSources[i]);
			isOK++;
		}
		System.out.println(
				"Update events " + ieOK + "+" + ueOK + ", " +
				"thumbnails " + itOK + "+" + utOK + "+" + dtOK + "+" + itFailed + ", " +
				"import source " + isOK);

		// Update any changed clips

		Vector<Integer> catalogIDs = new Vector<Integer>();

		// Clips come after media, thumbnails, import sources and events because each clip
		// reference into those lists is resolved from the maps filled above.
		for (int i=0; changedClips != null && i<changedClips.length; i++) {
			Integer oldKey = new Integer(changedClips[i].ID);

			// Same rule as for thumbnails: an ID of -100 or lower whose temporary ID was inserted
			// becomes the real ID, and any other value is left as sent.
			if (changedClips[i].sourceMediaID <= -100) {
				// Resolve source media ID
				SSourceMedia newMedia = insertedMedia.get(new Integer(changedClips[i].sourceMediaID));
				if (newMedia != null)
					changedClips[i].sourceMediaID = newMedia.ID;
			}

			if (changedClips[i].posterID <= -100) {
				// Resolve poster ID
				SThumbnail newThumbnail = insertedThumbnails.get(new Integer(changedClips[i].posterID));
				if (newThumbnail != null)
					changedClips[i].posterID = newThumbnail.ID;
			}

			if (changedClips[i].importSourceID <= -100) {
				// Resolve import source ID
				SImportSource newImportSource = insertedImportSources.get(new Integer(changedClips[i].importSourceID));
				if (newImportSource != null)
					changedClips[i].importSourceID = newImportSource.ID;
			}
			
			if (changedClips[i].eventID <= -100) {
				// Resolve event ID
				SEvent newEvent = insertedEvents.get(new Integer(changedClips[i].eventID));
				if (newEvent != null)
					changedClips[i].eventID = newEvent.ID;
			}

			// Both modify and accessed dates become this publish's timestamp, so every clip in one
			// change set carries the same time.
			boolean shouldAddCatalogID = false;
			
			changedClips[i].modifyDate = timestamp;
			changedClips[i].accessedDate = timestamp;

			// Each clip's catalog is read once and its group ID cached here.
			Integer catalogGroupID = catalogIDToGroupIDMap.get(changedClips[i].catalogID);
			if (catalogGroupID == null) {
				SCatalog clipCatalog = getCatalog(context, changedClips[i].catalogID, false);
				catalogGroupID = clipCatalog.groupID;
				catalogIDToGroupIDMap.put(changedClips[i].catalogID, catalogGroupID);
			}

			// New clips get a fresh ID, the caller as owner, and the publish time as creation date
			// before they are inserted.
			if (changedClips[i].ID < 0) {
				changedClips[i].ID = r.getNextID();
				try {
					changedClips[i].userID = context.getCurrentUserID();
					changedClips[i].createdDate = timestamp;
					// The position passed on insert is -1 unless both a catalog and a clip order
					// were sent, in which case it is 0 and setClipPositions applies the real order
					// later.
					int pos = clipIDs == null || catalog == null ? -1 : 0;
					ClipData.insertClip(context, changedClips[i], pos);
					icOK++;
					shouldAddCatalogID = true;
				} catch (NoSuchElementException ex) {
					// Seems to be thrown when trying to insert an unknown type of clip.
					icFailed++;
				}
			} else {
				SClip changedClip = changedClips[i];
				SClip failed = ClipData.replaceClip(context, changedClip);
				
				// A sequence's stored usages are dropped on every update; the usages in this
				// change set are inserted again below.
				if (Util.equals(changedClips[i].type, "Sequence"))
					r.deleteClipUsages(changedClips[i].ID);
				
				// replaceClip returning the clip that was passed in marks a missing record, and
				// returning another clip marks a conflict.
				if (failed == changedClips[i])
					ucd.addElement(failed);
				else if (failed != null)
					ucf.addElement(failed);
				else {
					ucOK++;
					shouldAddCatalogID = true;
				}
			}

			// Updated clips go into the map as well as new ones, under their unchanged ID, so
			// usages and metaclips can refer to existing clips too; an updated clip 42 is
			// therefore reported back as 42 mapped to 42.
			insertedClips.put(oldKey, changedClips[i]);
			
			// Add a catalog ID to the list of affected catalogs, used for the audit log
			
			for (int j=0; shouldAddCatalogID && j<catalogIDs.size(); j++)
				if (catalogIDs.elementAt(j).intValue() == changedClips[i].catalogID)
					shouldAddCatalogID = false;

			// The scan above keeps each catalog once in catalogIDs, so clips from catalogs 3, 3
			// and 4 give the list [3, 4].
			if (shouldAddCatalogID)
				catalogIDs.addElement(new Integer(changedClips[i].catalogID));
		}

		if (catalog != null) {
			catalog.numClips = changedClips == null ? 0 : changedClips.length;
			if (icOK > 0)
				catalog.whenExtended = timestamp;
			catalog.whenSaved = timestamp;

			// The catalog record is replaced only after the clips, so whenExtended can show
			// whether any clip was inserted; fields are written only when that replace succeeds.
			failedCatalog = r.replaceCatalog(catalog);
			if (failedCatalog != null) {
				failedCatalog.userName = PermissionsData.getUserName(context, failedCatalog.userID);
				failedCatalog.groupName = PermissionsData.getGroupName(context, failedCatalog.groupID);
			} else if (catalog.fields != null) {
				r.replaceCatalogFields(catalog.ID, catalog.fields, FieldData.getFieldDefinitionLookupByID(context), true);
			}
		}

		// Usages must follow the clips: the sequence is found by its ID as sent, whether temporary
		// or real, and a usage whose sequence is not in this change set, or is not of type
		// Sequence, is counted as failed and not stored.
		for (int i=0; clipUsages != null && i<clipUsages.length; i++) {
			
			SClip sequence = insertedClips.get(new Integer(clipUsages[i].seqID));
			
			if (sequence != null && Util.equals(sequence.type, "Sequence")) {
				
				clipUsages[i].catalogID = sequence.catalogID;
				clipUsages[i].seqID = sequence.ID;
				
				if (clipUsages[i].srcClipID <= -100) {
					SClip newClip =  insertedClips.get(new Integer(clipUsages[i].srcClipID));
					if (newClip != null)
						clipUsages[i].srcClipID = newClip.ID;
				}

				if (clipUsages[i].srcMediaID <= -100) {
					SSourceMedia newMedia =  insertedMedia.get(new Integer(clipUsages[i].srcMediaID));
					if (newMedia != null)
						clipUsages[i].srcMediaID = newMedia.ID;
				}

				r.insertClipUsage(clipUsages[i]);
				usgOK++;
			} else
				usgFailed++;
		}

		// Members must arrive grouped by metaclip. Each time the metaclip ID changes, that
		// metaclip's stored members are deleted once before the new ones are added, so members 7,
		// 7, 9 clear metaclip 7, add two members, then clear 9 and add one.
		int lastMetaclipID = -1;
		for (int i=0; metaclipMembers != null && i<metaclipMembers.length; i++) {

			if (metaclipMembers[i].metaclipID <= -100) {
				SClip newClip =  insertedClips.get(new Integer(metaclipMembers[i].metaclipID));
				if (newClip != null)
					metaclipMembers[i].metaclipID = newClip.ID;
			}

			if (metaclipMembers[i].subclipID <= -100) {
				SClip newClip =  insertedClips.get(new Integer(metaclipMembers[i].subclipID));
				if (newClip != null)
					metaclipMembers[i].subclipID = newClip.ID;
			}

			if (metaclipMembers[i].metaclipID != lastMetaclipID) {
				// Clear metaclip contents before adding new member clips.
				r.deleteMetaclipMembers(metaclipMembers[i].metaclipID);
				lastMetaclipID = metaclipMembers[i].metaclipID;
				mcOK++;
			}

			// A member whose subclip ID is still negative is not stored, but its metaclip has
			// already been cleared, so an entry with a negative subclip ID alone empties a
			// metaclip.
			if (metaclipMembers[i].subclipID >= 0)
				r.insertMetaclipMember(metaclipMembers[i]);

		}

		// Unlike the other lookups, any negative clip ID is resolved here, and the completed list
		// sets the clip order within the change set's catalog.
		if (catalog != null && clipIDs != null) {
			// For each of the given clip ID positions, resolve the newID and set the position of the clip in the current catalog.
			for (int i = 0; i < clipIDs.length; i++) {
				SClip newClip = clipIDs[i] < 0 ? insertedClips.get(new Integer(clipIDs[i])) : null;
				if (newClip != null)
					clipIDs[i] = newClip.ID;
			}
			cpOK = r.setClipPositions(catalog.ID, clipIDs);
		}

		// Audit entries name the only affected catalog when clips touched exactly one, else the
		// change set's catalog, else -1: clips in catalogs 3 and 4 with no catalog give -1 and
		// details "2 catalogs".
		int catalogID = catalogIDs.size() == 1 ? catalogIDs.elementAt(0).intValue() : (catalog != null) ? catalog.ID : -1;
		String details = catalog == null ? catalogIDs.size() + " catalogs" : catalog.name;

		AuditLog.log(context, 3, "Publish changes", details, ucOK, 5, catalogID);

		// Clip deletes run after every insert and update; deleteClips returns how many failed, and
		// the rest count as deleted.
		if (deletedClips != null) {
			dcFailed = ClipData.deleteClips(context, catalogID, deletedClips, canDeleteFromTrash);
			dcOK = deletedClips.length - dcFailed;
		}
		
		// The recycle bin is checked for cleanup only when at least one clip was actually deleted.
		if (dcOK > 0)
			r.maybeCleanRecycleBin();

		if (icOK > 0)
			AuditLog.log(context, 3, "Insert clips", details, icOK, 5, catalogID);

		if (dcOK > 0)
			AuditLog.log(context, 3, "Delete clips", details, dcOK, 5, catalogID);


		// Event deletes run last; a false return from the repository is counted as a failure.
		for (int i=0; deletedEvents != null && i<deletedEvents.length; i++) {
			System.out.println("Delete event " + deletedEvents[i]);
			if (r.deleteEvent(deletedEvents[i]))
				deOK++;
			else
				deFailed++;
		}

		// Report any updates that didn't succeed

		if (ucf.size() > 0) {
			// Conflicting clips go back in full so the client can see the stored version; missing
			// clips are returned only by ID.
			result.updatedClips = new SClip[ucf.size()];
			ucf.copyInto(result.updatedClips);
		}

		if (ucd.size() > 0) {
			result.deletedClips = new int[ucd.size()];
			for (int i = 0; i < result.deletedClips.length; i++)
				result.deletedClips[i] = ucd.elementAt(i).ID;
		}

		if (umf.size() > 0) {
			result.updatedMedias = new SSourceMedia[umf.size()];
			umf.copyInto(result.updatedMedias);
		}
		
		if (uef.size() > 0) {
			result.failedEvents = new SEvent[uef.size()];
			uef.copyInto(result.failedEvents);
		}
		

		// Builds one line per kind of successful or failed change; the text becomes the result
		// message and is also printed.
		StringBuffer buff = new StringBuffer();
		if (catalog != null && failedCatalog == null)
			buff.append("Successfully updated catalog details.\n");
		if (ucOK > 0 || icOK > 0) {
			buff.append("Successfully ");
			if (ucOK > 0)
				buff.append("updated ").append(ucOK);
			if (ucOK > 0 && icOK > 0)
				buff.append(", ");
			if (icOK > 0)
				buff.append("inserted ").append(icOK);
			buff.append(" clip records.\n");
		}
		if (umOK > 0 || imOK > 0) {
			buff.append("Successfully ");
			if (umOK > 0)
				buff.append("updated ").append(umOK);
			if (umOK > 0 && imOK > 0)
				buff.append(", ");
			if (imOK > 0)
				buff.append("inserted ").append(imOK);
			buff.append(" source media records.\n");
		}
		if (ueOK > 0 || ieOK > 0) {
			buff.append("Successfully ");
			if (ueOK > 0)
				buff.append("updated ").append(ueOK);
			if (ueOK > 0 && ieOK > 0)
				buff.append(", ");
			if (ieOK > 0)
				buff.append("inserted ").append(ieOK);
			buff.append(" event records.\n");
		}
		if (itOK > 0) buff.append("Successfully inserted " + itOK + " thumbnails.\n");
		if (utOK > 0) buff.append("Successfully updated " + utOK + " thumbnails.\n");
		if (dtOK > 0) buff.append("Successfully deleted " + dtOK + " thumbnails.\n");
		if (isOK > 0) buff.append("Successfully inserted " + isOK + " import sources.\n");
		if (dcOK > 0) buff.append("Successfully deleted " + dcOK + " clip records.\n");
		if (deOK > 0) buff.append("Successfully deleted " + deOK + " event records.\n");
		if (usgOK > 0) buff.append("Successfully updated " + usgOK + " clip usages.\n");
		if (mcOK > 0) buff.append("Successfully updated " + mcOK + " metaclips.\n");
		if (cpOK > 0) buff.append("Successfully updated order of " + cpOK + " clips in the catalog.\n");

		if (icFailed > 0)  buff.append("Failed to insert " + icFailed + " unknown types of clip.\n");
		if (itFailed > 0)  buff.append("Failed to insert " + itFailed + " incomplete thumbnails.\n");
		if (dcFailed > 0)  buff.append("Failed to delete " + dcFailed + " clip records (not found).\n");
		if (deFailed > 0) buff.append("Failed to delete " + deFailed + " event records (not found).\n");
		if (usgFailed > 0) buff.append("Failed to insert " + usgFailed + " clip usages (sequence not found).\n");
		// Matches the rule at failedCatalog: a different stored object signals a conflicting edit,
		// while the very object that was sent signals it was not found.
		if (failedCatalog != null && failedCatalog != catalog) buff.append("Failed to update catalog details (conflicting edit).\n");
		if (failedCatalog != null && failedCatalog == catalog) buff.append("Failed to update catalog details (not found).\n");
		if (result.deletedClips != null) buff.append("Failed to update " + result.deletedClips.length + " clip records (not found).\n");
		if (result.updatedClips != null) buff.append("Failed to update " + result.updatedClips.length + " clip records (conflicting edit).\n");
		if (result.updatedMedias != null) buff.append("Failed to update " + result.updatedMedias.length + " source media records (conflicting edit).\n");
		if (result.failedEvents != null) buff.append("Failed to update " + result.failedEvents.length + " event records (conflicting edit).\n");
		// Reached only when nothing at all was counted, including a catalog whose replace failed
		// without any other change.
		if (buff.length() == 0) buff.append("No changes\n");

		System.out.println(buff.toString());
		
		result.message = buff.toString();

		// The two arrays run in parallel and are filled in this order: clips, media, thumbnails,
		// import sources, events. Entry n of oldIDs is the ID the client sent and entry n of
		// newIDs is the stored ID.
		result.oldIDs = new int[insertedMedia.size() + insertedThumbnails.size() + insertedClips.size() + insertedImportSources.size() + insertedEvents.size()];
		result.newIDs = new int[result.oldIDs.length];
		int pos = 0;
		
		Iterator<Map.Entry<Integer, SClip>> insertedClipsIter = insertedClips.entrySet().iterator();
		while (insertedClipsIter.hasNext()) {
			Map.Entry<Integer, SClip> entry = insertedClipsIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = entry.getValue().ID;
			pos++;
		}

		Iterator<Map.Entry<Integer, SSourceMedia>> insertedMediaIter = insertedMedia.entrySet().iterator();
		while (insertedMediaIter.hasNext()) {
			Map.Entry<Integer, SSourceMedia> entry = insertedMediaIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = entry.getValue().ID;
			pos++;
		}
		
		Iterator<Map.Entry<Integer, SThumbnail>>insertedThumbnailsIter = insertedThumbnails.entrySet().iterator();
		while (insertedThumbnailsIter.hasNext()) {
			Map.Entry<Integer, SThumbnail> entry = insertedThumbnailsIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = entry.getValue().ID;
			pos++;
		}

		Iterator<Map.Entry<Integer, SImportSource>> insertedImportSourcesIter = insertedImportSources.entrySet().iterator();
		while (insertedImportSourcesIter.hasNext()) {
			Map.Entry<Integer, SImportSource> entry = insertedImportSourcesIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = entry.getValue().ID;
			pos++;
		}
		
		Iterator<Map.Entry<Integer, SEvent>> insertedEventsIter = insertedEvents.entrySet().iterator();
		while (insertedEventsIter.hasNext()) {
			Map.Entry<Integer, SEvent> entry = insertedEventsIter.next();
			result.oldIDs[pos] = entry.getKey().intValue();
			result.newIDs[pos] = entry.getValue().ID;
			pos++;
		}
		
		return result;
	}

	
	/**
	 * Stores the output of a catalog parser as a new catalog.
	 * Returns null if exactly the same catalog already exists.
	 */
	@SuppressWarnings("deprecation")
	public static SCatalog loadParseOutput(DataContext context, CatalogParser parser, int groupID, boolean acceptDups) throws Exception {

		// Stays -1 until the new catalog row exists; the error handler deletes the catalog only
		// when this has become positive.
		int catalogID = -1;
		
		SCatalog catalog = null;
		
		long timestamp = System.currentTimeMillis();
		
		try {
		
			// Clears the repository's stored last query before the import.
			context.getRepository().setLastQuery(null);
			
			// The publish permission is checked against the target group before the parser runs,
			// so a refused import parses nothing.
			if (PermissionsData.hasPermission(context, 2, groupID) == false)
				throw new RuntimeException("You don't have permission to publish catalogs");

			parser.parse(context);

			catalog = parser.getCatalog();
			catalog.groupID = groupID;
			catalog.userID = context.getCurrentUserID();
			
			// Catalogs queued here are deleted only after the new catalog is fully stored, so a
			// failed import leaves them in place.
			Vector<SCatalog> toDelete = new Vector<SCatalog>();
			int oldID = -1;
			long oldDate = -1;
			
			// Info text of the form "Remote 12 1000" yields remote ID 12 and saved time 1000; any
			// other form, or too few tokens, leaves both at -1.
			if (catalog.info != null) {
				try {
					StringTokenizer st = new StringTokenizer(catalog.info);
					if (st.nextToken().equals("Remote")) {
						oldID = Integer.parseInt(st.nextToken());
						oldDate = Long.parseLong(st.nextToken());
					}
				} catch (Exception ignore) { }
			}
	
			// The parsed remote ID is passed along so the repository can match a copy of the
			// remote catalog as well as the catalog itself.
			List<SCatalog> existing = findExistingCatalogs(context, catalog, oldID);
			
			for (int i = 0; i < existing.size(); i++) {
				SCatalog old = existing.get(i);
				old.userName = PermissionsData.getUserName(context, catalog.userID);
				old.groupName = PermissionsData.getGroupName(context, catalog.groupID);
				
				// A stored catalog with the same positive save time is taken as this same catalog,
				// and null is returned before anything is written.
				if (old.whenSaved == catalog.whenSaved && catalog.whenSaved > 0) {
					System.out.println("Same as catalog id " + old.ID);
					return null;
				} else if (old.ID == oldID) {
					// Remote catalog exists and hasn't been modified yet.
					// Delete it and re-save, so that the old clips are gone.
					if (old.whenSaved != oldDate)
						throw new RuntimeException("Remote '" + old.name + "' has been modified");
					toDelete.addElement(old);
				} else {
					// Any other match is replaced only when it has a creation time, and either has
					// a zero seqNo or was saved before it was published; otherwise the import is
					// refused.
					if (old.whenCreated <= 0 || (old.whenSaved >= old.whenPublished && old.seqNo != 0))
						throw new RuntimeException("Remote catalog exists and has been modified");
					toDelete.addElement(old);
				}
			}
	
			Vector<STapeInfo> tapeInfos = parser.getTapeInfos();
			
			Vector<STapeInfo> toUpdate = new Vector<STapeInfo>();
			Vector<String> badTapes = new Vector<String>();
			
			// Without the tape permission the tapes are silently dropped and the rest of the
			// catalog is still imported.
			if (tapeInfos.size() > 0 && !PermissionsData.hasPermission(context, 128, groupID)) {
				System.out.println("No permission to save tape infos");
				tapeInfos.clear();
			}
			
			// Every branch that removes an entry also steps i back, so the element that moves into
			// slot i is not skipped; what is left in tapeInfos afterwards are the tapes to insert.
			for (int i=0; i<tapeInfos.size(); i++) {
				
				STapeInfo tapeInfo = tapeInfos.get(i);

				// A negative target group becomes group 0 for tapes.
				tapeInfo.groupID = groupID < 0 ? 0 : groupID;
				
				// Looks up a stored tape by name alone, with -1 in place of a tape ID.
				STapeInfo existingTape = TapeData.getTapeInfo(context, -1, tapeInfo.tapeName);
				if (existingTape != null) {
					// Matching created and modified times means the stored tape is identical, so
					// nothing is done for it.
					if (existingTape.whenModified == tapeInfo.whenModified && existingTape.whenCreated == tapeInfo.whenCreated)
						tapeInfos.removeElementAt(i--); // identical
					else if (existingTape.ID == tapeInfo.ID && existingTape.seqNo == tapeInfo.seqNo) {   // same remote ID, but has changed since last sync
						tapeInfos.removeElementAt(i--);
						toUpdate.addElement(existingTape);
					} else if (!tapeInfo.isBlank() && !acceptDups) {
						// The prefix only labels the console message: with equal IDs it compares
						// seqNo, with equal creation times it compares modified times, and
						// otherwise it stays empty.
						String cmp = "";
						if (existingTape.ID == tapeInfo.ID)
							cmp = existingTape.seqNo > tapeInfo.seqNo ? "Newer_ " : "Older_ ";
						else if (existingTape.whenCreated == tapeInfo.whenCreated)
							cmp = existingTape.whenModified > tapeInfo.whenModified ? "Newer " : "Older ";
						System.out.println(cmp + "Tape '" + tapeInfo.tapeName + "' already exists!");
						badTapes.add(tapeInfo.tapeName);
						tapeInfos.removeElementAt(i--);
					} else
						tapeInfos.removeElementAt(i--);
				}

			}
			
			// The catalog row goes in before its contents so later records can take its ID; from
			// here on a failure deletes it again.
			insertCatalog(context, catalog);
			
			catalogID = catalog.ID;
			
			for (int i=0; i<toUpdate.size(); i++)
				TapeData.replaceTapeInfo(context, toUpdate.get(i));
			for (int i=0; i<tapeInfos.size(); i++)
				TapeData.insertTapeInfo(context, tapeInfos.get(i));
			
			int numTapeInfos = tapeInfos.size() + toUpdate.size();
			
			// Import sources and media are inserted before the clips; media paths are collected
			// into a lookup for the clip inserts.
			Vector<SImportSource> importSources = parser.getImportSources();
			int numImportSources = importSources.size();
			for (int i = 0; i < numImportSources; i++) {
				SImportSource importSource = importSources.elementAt(i);
				
				ImportSourceData.insertImportSource(context, importSource, false);
				
				SField[] importSourceFields;
				
				if (importSource.fields != null)
					importSourceFields = importSource.fields;
				else
					importSourceFields =  FieldData.convertFromLegacyUserData(context, importSource.userData, 5);
				
				ImportSourceData.replaceImportSourceFields(context, importSource.ID, importSourceFields, false);
			}
			
			Vector<SSourceMedia> sourceMedias = parser.getSourceMedias();
			Map<Integer, String> mediaPathLookup = new HashMap<Integer, String>();
			int numSourceMedias = sourceMedias.size();
			for (int i = 0; i < numSourceMedias; i++) {
				SSourceMedia sourceMedia = sourceMedias.elementAt(i);
				
				MediaData.insertSourceMedia(context, sourceMedia, false);
				
				SField[] sourceMediaFields;
				
				if (sourceMedia.fields != null)
					sourceMediaFields = sourceMedia.fields;
				else
					sourceMediaFields =  FieldData.convertFromLegacyUserData(context, sourceMedia.userData, 4);
				
				MediaData.replaceSourceMediaFields(context, sourceMedia.ID, sourceMediaFields, false);
				
				mediaPathLookup.put(sourceMedia.ID, sourceMedia.file);
			}
	
			// Events take the new catalog's ID, the target group and the current user before they
			// are inserted.
			Vector<SEvent> events = parser.getEvents();
			int numEvents = events.size();
			for (int i = 0; i < numEvents; i++) {
				SEvent event = events.elementAt(i);
				event.catalogID = catalogID;
				event.groupID = groupID;
				event.userID = context.getCurrentUserID();
				EventData.insertEvent(context, event);
			}
			
			// save poster frames
			Vector<SThumbnail> thumbnails = parser.getThumbnails();
			int numThumbnails = thumbnails.size();
			for (int i = 0; i < numThumbnails; i++)
				MediaData.insertThumbnail(context, thumbnails.elementAt(i));
	
			// Clips are inserted in parse order, and each clip's index is passed as its position;
			// all share one timestamp as their created, modified and accessed date.
			Vector<SClip> clips = parser.getClips();
			int numClips = clips.size();
			for (int i = 0; i < numClips; i++) {
				SClip clip = clips.elementAt(i);
				
				clip.userID = context.getCurrentUserID();
				clip.modifyDate = timestamp;
				clip.accessedDate = timestamp;
				clip.createdDate = timestamp;
				
				// Clips parsed without fields or markers have them built from their legacy user
				// data and events.
				if (clip.fields == null)
					clip.fields = FieldData.convertFromLegacyUserFields(context, clip);
				
				if (clip.markers == null)
					clip.markers = MarkerData.convertFromLegacyEvents(context, clip);
				
				// The source media path is looked up by the clip's media ID; a clip whose media is
				// not in this import gets null.
				ClipData.insertClip(context, clip, i, mediaPathLookup.get(new Integer(clip.sourceMediaID)));
			}
			
			// Usages and metaclip members come after all clips so the clips they refer to already
			// exist.
			Vector<SClipUsage> clipUsages = parser.getClipUsages();
			int numUsages = clipUsages.size();
			for (int i = 0; i < numUsages; i++)
				ClipData.insertClipUsage(context, clipUsages.elementAt(i));
			
			Vector<SMetaclipMember> metaclipMembers = parser.getMetaclipMembers();
			int numMembers = metaclipMembers.size();
			for (int i = 0; i < numMembers; i++)
				ClipData.insertMetaclipMember(context, metaclipMembers.elementAt(i));
	
			// The info text is overwritten with a summary, e.g. "Stored 10 clips, 1 import
			// sources, ... in 'News'.", and the notes below are appended to it.
			catalog.info = "Stored " + numClips + " clips, " + numImportSources + " import sources, " + numSourceMedias + " source medias, " +
					numThumbnails + " thumbnails,\n" + numUsages + " clip usages, " + numMembers + " metaclip members, " + numEvents + " events, and " +
					numTapeInfos + " tapes in '" + catalog.name + "'.";
			
			// Old copies are deleted only now that the new catalog is complete.
			if (toDelete.size() > 0) {
				for (int i = 0; i < toDelete.size(); i++)
					deleteCatalog(context, toDelete.get(i).ID);
				catalog.info += "\nExisting remote catalog was replaced.";
			}
	
			if (parser.getInvalidClips() > 0)
				catalog.info += "\n" + parser.getInvalidClips() + " invalid clip(s) weren't saved.";
			// At most three tape names are listed; with five bad tapes the note ends "('a', 'b',
			// 'c', etc.)."
			if (badTapes.size() > 0) {
				catalog.info += "\n" + badTapes.size() + " existing tape(s) weren't updated (";
				catalog.info += "'" + badTapes.get(0) + "'";
				if (badTapes.size() > 1) catalog.info += ", '" + badTapes.get(1) + "'";
				if (badTapes.size() > 2) catalog.info += ", '" + badTapes.get(2) + "'";
				if (badTapes.size() > 3) catalog.info += ", etc.";
				catalog.info += ").";
			}
		} catch (Exception ex) {
			System.out.println("create catalog failed: " + ex);
			// A catalog created before the failure is deleted again, and any error from that
			// delete is only printed so the original exception is the one rethrown.
			if (catalogID > 0) {
				try {
					System.out.println("deleting catalog id " + catalogID);
					String msg = deleteCatalog(context, catalogID);
					System.out.println(msg);
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			throw ex;
		}
		
		return catalog;
	}
	
	
	/**
	 * With no catalog the caller needs bit 8 in currentGroupID. A catalog's owner needs bit 4 on
	 * its group and catalog, and anyone else needs bit 8; a refusal throws.
	 */
	private static void checkCanModify(DataContext context, SCatalog catalog, int currentGroupID) {

		boolean noaccess;
		
		if (catalog == null)
			noaccess = PermissionsData.hasPermission(context, 8, currentGroupID) == false;
		else if (catalog.userID == context.getCurrentUserID())
			noaccess = PermissionsData.hasPermission(context, 4, catalog.groupID, catalog.ID) == false;
		else
			noaccess = PermissionsData.hasPermission(context, 8,  catalog.groupID, catalog.ID) == false;
		
		if (noaccess)
			throw new RuntimeException("You don't have permission to edit that catalog");
	}
	
	private static void checkCanDeleteClips(DataContext context, SCatalog catalog, int currentGroupID) {
		
		// With no catalog the check uses the current group and -1 as catalog ID; otherwise the
		// catalog's own group and ID are used.
		int groupID = catalog == null ? currentGroupID : catalog.groupID;
		int catalogID = catalog == null ? -1 : catalog.ID;

		if (!PermissionsData.hasPermission(context, 32, groupID, catalogID))
			throw new RuntimeException("You don't have permission to delete clips");
	}

	private static void checkCanAddClips(DataContext context, SCatalog catalog, int currentGroupID) {

		int groupID = catalog == null ? currentGroupID : catalog.groupID;
		int catalogID = catalog == null ? -1 : catalog.ID;
		
		// Same group and catalog choice as checkCanDeleteClips, checked against bit 64; the
		// message includes the group that was checked.
		if (!PermissionsData.hasPermission(context, 64, groupID, catalogID))
			throw new RuntimeException("You don't have permission to create new clips (group " + groupID + ")");
	}
	
}
