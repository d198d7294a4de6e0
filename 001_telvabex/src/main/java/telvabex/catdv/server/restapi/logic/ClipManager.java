/*
 * Serves the REST clip endpoints: queries run through ClipData, and each resulting SClip becomes a
 * Clip DTO shaped by the include bits. Single clips go through getSClip, which loads the record
 * and enforces view access, and then getClip, which attaches source media, import source, tape
 * info and sequence usages as include asks. Inserts, updates and deletes first check the needed
 * permission in the catalog's group with checkPermission, then write through ClipData, store any
 * sequence items as clip usages, and may fetch the saved clip back with RETURNED_CLIP_INCLUDE.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.ClipListData;
import telvabex.catdv.server.data.ImportSourceData;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.dto.assets.ClipType;
import telvabex.catdv.server.restapi.dto.assets.SequenceItem;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.ServiceException;

/**
 * Clip queries and changes for the REST API, returning Clip DTOs (see Clip for the include bits).
 * Not to be confused with server.logic.ClipManager, which builds model clips for export.
 */
public class ClipManager
{
	/** Included in the clip returned after an insert or update: catalog, fields, media, import source, sequence items */
	private static final int RETURNED_CLIP_INCLUDE = 0x4039;
	/**
	 * getClientForViewing is not used here; getClipForViewing ORs this into the caller's include,
	 * so the parts it selects cannot be switched off there.
	 */
	private static final int VIEWING_INCLUDE = 0x107F;

	/**
	 * With a clip list, each clip gets its position in the list. mastersOnly leaves out subclips.
	 */
	public static List<Clip> doClipQuery(CatDVRestRequestContext context, QueryDefinition query, Integer clipListID, int include, boolean mastersOnly)
	{
		// Include bit 0x40 asks for metadata, so only then is the query told to fetch it on top of
		// the defaults.
		int fetchFlags = ClipData.FETCH_DEFAULTS | ((include & 0x40) != 0 ? ClipData.FETCH_METADATA : 0);
		SClip[] sClips = ClipData.consolidateResultSet(ClipData.performQuery(context, query, fetchFlags, -1));

		List<Integer> clipListClipIDs = new ArrayList<Integer>();
		// Positions are filled only when the list is found; its clip IDs are copied into a List so
		// that indexOf can be used.
		SClipList clipList = clipListID != null ? ClipListData.getClipList(context, clipListID) : null;
		if (clipList != null)
		{
			for (int clipID : clipList.clipIDs)
				clipListClipIDs.add(clipID);
		}

		List<Clip> clips = new ArrayList<Clip>();
		for (SClip sClip : sClips)
		{
			Clip clip = new Clip(context, sClip, include, null);
			// Subclips are dropped only after the Clip is built, because type is worked out by the
			// Clip constructor.
			if (mastersOnly && clip.type.equals("subclip"))
				continue;
			if (clipList != null)
				clip.clipListPos = clipListClipIDs.indexOf(sClip.ID);
			clips.add(clip);
		}
		return clips;
	}

	public static int[] doClipIDQuery(CatDVRestRequestContext context, QueryDefinition query)
	{
		return ClipData.performClipIDQuery(context, query);
	}

	public static int doClipCountQuery(CatDVRestRequestContext context, QueryDefinition query)
	{
		return ClipData.doClipCountQuery(context, query);
	}

	/**
	 * The whole clip as a client shows it (catalog, history, markers, fields, media and import
	 * source with their metadata, thumbnails) plus what include asks for; the view is written to
	 * the audit log.
	 */
	public static Clip getClipForViewing(CatDVRestRequestContext context, int clipID, int include, String proxyMediaType, boolean checkAccess) throws Exception
	{
		Clip clip = getClip(context, clipID, include | VIEWING_INCLUDE, proxyMediaType, checkAccess);
		// The audit entry uses the clip's media file path, or null when the clip has no media.
		ClipData.logClipView(context, clip.ID, clip.name, clip.media != null ? clip.media.filePath : null);
		return clip;
	}

	public static Clip getClip(CatDVRestRequestContext context, int clipID, int include, boolean checkAccess) throws Exception
	{
		return getClip(context, clipID, include, null, checkAccess);
	}

	private static Clip getClip(CatDVRestRequestContext context, int clipID, int include, String proxyMediaType, boolean checkAccess) throws Exception
	{
		SClip sClip = getSClip(context, clipID, checkAccess);
		// Source media is loaded whenever the clip has some, with metadata only when include has
		// 0x40; import source (0x20) and tape info (0x100) are loaded only when asked for.
		if (sClip.sourceMediaID > 0)
		{
			sClip.sSourceMedia = (include & 0x40) != 0 ? MediaData.getSourceMediaWithMetadata(context, sClip.sourceMediaID, checkAccess)
					: MediaData.getSourceMedia(context, sClip.sourceMediaID, checkAccess);
		}
		if (sClip.importSourceID > 0 && (include & 0x20) != 0)
		{
			sClip.sImportSource = (include & 0x40) != 0 ? ImportSourceData.getImportSourceWithMetadata(context, sClip.importSourceID, checkAccess)
					: ImportSourceData.getImportSource(context, sClip.importSourceID, checkAccess);
		}
		if (sClip.tapeInfo != null && (include & 0x100) != 0)
			sClip.sTapeInfo = context.getRepository().getTapeInfo(sClip.tapeInfo);
		// Sequence usages need bit 0x4000 and a clip that ClipType treats as a sequence; the
		// source clip of each usage is then read one by one, without metadata.
		if ((include & 0x4000) != 0 && ClipType.isSequence(sClip))
		{
			sClip.sClipUsages = context.getRepository().getClipUsagesForSequence(clipID);
			for (SClipUsage usage : sClip.sClipUsages)
				usage.sourceClip = ClipData.getClipNoMetadata(context, usage.srcClipID);
		}
		return new Clip(context, sClip, include, proxyMediaType);
	}

	/**
	 * The clip with its fields, markers, catalog and metaclip members. With checkAccess the
	 * current user must be able to see it: through the access control lists when they are in use,
	 * and on an enterprise server through one of their groups.
	 */
	static SClip getSClip(CatDVRestRequestContext context, int clipID, boolean checkAccess) throws Exception
	{
		SClip sClip = ClipData.getClip(context, clipID, true, true, true);
		// A missing clip becomes NotFoundException before any access check, so an unknown ID and a
		// forbidden one give different errors.
		if (sClip == null)
			throw new NotFoundException("Clip id=" + clipID);
		if (checkAccess)
		{
			// With ACLs in use, bit 1 of aclPermissions must be set: permissions 6 are refused and
			// 7 pass, and a null aclPermissions refuses nothing.
			boolean aclRefused = ServerSettings.useAccessControlLists() && sClip.aclPermissions != null && (sClip.aclPermissions & 1) == 0;
			// The group check is skipped for clips without a catalog, when no user is known and
			// for system administrators; otherwise the catalog's group must be among the user's
			// accessible groups.
			boolean groupRefused = ServerSettings.isEnterpriseServer() && sClip.sCatalog != null && context.getCurrentUser() != null
					&& !context.getCurrentUser().isSystemAdmin() && !PermissionsData.getAccessibleGroups(context).contains(sClip.sCatalog.groupID);
			if (aclRefused || groupRefused)
				throw new PermissionException("You don't have permission to view this clip");
		}
		return sClip;
	}

	/**
	 * Needs the add-clips permission (64) in the catalog's group. Sequence items become the clip's
	 * clip usages.
	 */
	public static Clip insertClip(CatDVRestRequestContext context, SClip sClip, SequenceItem[] sequenceItems, boolean returnClip) throws Exception
	{
		// The permission check runs before anything is written, so a refused insert leaves no clip
		// behind.
		checkPermission(context, sClip.catalogID, 64, "create clips");
		ClipData.insertClip(context, sClip, -1);
		// Sequence items and the returned clip use sClip.ID as ClipData.insertClip leaves it.
		if (sequenceItems != null)
			insertSequenceItems(context, sClip, sequenceItems);
		// The read-back does not check view access again, so a clip the user may create but not
		// view is still returned.
		return returnClip ? getClip(context, sClip.ID, RETURNED_CLIP_INCLUDE, false) : null;
	}

	/**
	 * Adds the clip as the last member of the metaclip parentID.
	 */
	public static void insertMetaclipMember(CatDVRestRequestContext context, SClip sClip, int parentID)
	{
		if (ClipData.getClipNoMetadata(context, parentID) == null)
			throw new IllegalArgumentException("Invalid parentID " + parentID);
		SMetaclipMember member = new SMetaclipMember();
		member.metaclipID = parentID;
		member.subclipID = sClip.ID;
		member.catalogID = sClip.catalogID;
		// The new member's sequence is the current member count, so it goes after the existing
		// ones: a metaclip with 3 members gives the new one 3.
		member.sequence = (short)context.getRepository().getMetaclipMembers(parentID).size();
		ClipData.insertMetaclipMember(context, member);
	}

	/**
	 * Needs permission to edit the catalog (4 for one's own, 8 for another user's). The update
	 * summary is appended to the clip's history; non-null sequence items replace the clip usages.
	 */
	public static Clip updateClip(CatDVRestRequestContext context, SClip sClip, SequenceItem[] sequenceItems, String updates, boolean returnClip) throws Exception
	{
		SCatalog catalog = CatalogData.getCatalog(context, sClip.catalogID, false);
		// The catalog's owner needs permission 4 and anyone else needs 8: with catalog.userID 12,
		// user 12 needs 4 and user 7 needs 8. A missing catalog picks 8, but checkPermission then
		// rejects the catalog ID anyway.
		checkPermission(context, sClip.catalogID, catalog != null && catalog.userID == context.getCurrentUserID() ? 4 : 8, "edit clips in this catalog");
		if (updates != null)
		{
			// Appends one line of three tab-separated columns: time in milliseconds, user name and
			// summary. Existing history is trimmed first, so exactly one newline separates
			// entries, and tabs and newlines in the summary become spaces so the line keeps that
			// shape: "name\tset" is written as "name set".
			sClip.history = (sClip.history == null ? "" : sClip.history.trim() + "\n") + System.currentTimeMillis() + "\t"
					+ context.getCurrentUserName() + "\t" + updates.replace('\t', ' ').replace('\n', ' ');
		}
		// A non-null result from replaceClip is reported as a MODIFIED conflict, and nothing after
		// it runs, so the clip usages stay as they were.
		if (ClipData.replaceClip(context, sClip) != null)
			throw new ServiceException("MODIFIED", "Clip '" + sClip.name + "' was changed by another user");
		if (sequenceItems != null)
		{
			// Old usages are deleted before the new ones are inserted; an empty array removes them
			// all, while a null array keeps them.
			context.getRepository().deleteClipUsages(sClip.ID);
			insertSequenceItems(context, sClip, sequenceItems);
		}
		return returnClip ? getClip(context, sClip.ID, RETURNED_CLIP_INCLUDE, false) : null;
	}

	/**
	 * Needs the delete-clips permission (32); a clip already in the trash is deleted for good.
	 */
	public static void deleteClip(CatDVRestRequestContext context, SClip sClip)
	{
		checkPermission(context, sClip.catalogID, 32, "delete clips");
		// The single ID goes in an array, and any result above zero is reported as a failure to
		// delete.
		if (ClipData.deleteClips(context, sClip.catalogID, new int[] { sClip.ID }, true) > 0)
			throw new RuntimeException("Failed to delete clip '" + sClip.name + "'");
	}

	private static void insertSequenceItems(CatDVRestRequestContext context, SClip sequence, SequenceItem[] sequenceItems)
	{
		for (SequenceItem item : sequenceItems)
		{
			// Each source clip is read before its usage is written; an unknown clipID throws after
			// the earlier items have already been inserted.
			SClip source = ClipData.getClipNoMetadata(context, item.clipID);
			if (source == null)
				throw new IllegalArgumentException("Invalid sequence item clipID " + item.clipID);
			SClipUsage usage = new SClipUsage();
			usage.seqID = sequence.ID;
			usage.catalogID = sequence.catalogID;
			// Name, tape, media and timecode format are copied from the source clip; only the
			// frame ranges and the track come from the item.
			usage.name = source.name;
			usage.srcTape = source.tape;
			usage.srcClipID = source.ID;
			usage.srcMediaID = source.sourceMediaID;
			usage.srcTcFmt = source.tcFmt;
			usage.srcInFrame = item.srcIn;
			usage.srcOutFrame = item.srcOut;
			usage.destInFrame = item.destIn;
			usage.destOutFrame = item.destOut;
			usage.track = item.track;
			ClipData.insertClipUsage(context, usage);
		}
	}

	private static void checkPermission(CatDVRestRequestContext context, int catalogID, int permission, String action)
	{
		// Every permission check resolves the catalog first. An unknown ID is an
		// IllegalArgumentException rather than a permission error, and the permission is then
		// tested against the catalog's group and the catalog itself.
		SCatalog catalog = CatalogData.getCatalog(context, catalogID, false);
		if (catalog == null)
			throw new IllegalArgumentException("Invalid catalogID " + catalogID);
		if (!PermissionsData.hasPermission(context, permission, catalog.groupID, catalogID))
			throw new PermissionException("You don't have permission to " + action);
	}
}
