/*
 * Converts a stored SClip into the JSON-facing Clip, and JSON back into an SClip. The constructor
 * always copies the scalar columns. It then uses the include bit mask to decide which related
 * objects, already loaded onto the SClip, are expanded; the rest stay null so the serializer omits
 * them. Media paths and thumbnails are the only parts that call out to MediaLocator and MediaData.
 * toSClip fills defaults for a new clip and then runs the same partial update that edits an
 * existing one, so new and updated clips share one mapping of JSON keys.
 */
package telvabex.catdv.server.restapi.dto.assets;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.logic.MediaLocator;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.BaseSeqDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Timecode;

/**
 * Clip DTO. Timecodes (in, out, in2, out2) are frame counts in the timebase format. Which related
 * objects are filled depends on the include bits: 0x1 catalog, 0x2 history, 0x4 markers, 0x8
 * user fields, 0x10 media, 0x20 import source, 0x40 media and import source metadata, 0x80
 * events, 0x100 tape info, 0x200 alternative media paths, 0x400 proxy path, 0x800 proxy search
 * paths, 0x1000 thumbnails, 0x2000 metaclip members, 0x4000 sequence items, 0x10000 all built-in
 * fields.
 */
public class Clip extends BaseSeqDTO
{
	/**
	 * Always serialized; the full catalog object appears only with include bit 0x1.
	 */
	public int catalogID;
	@DoNotSerializeIfNull
	public Catalog catalog;
	public Integer userID;
	public String name;
	public String notes;
	public String bigNotes;
	public String bin;
	public String tape;
	public String clipref;
	public String status;
	public String format;
	public String type;
	/**
	 * Raw type code from ClipType's table, while type holds its REST name, which may be "subclip".
	 */
	public short typeID;
	/**
	 * Timecode format code in which in, out, in2 and out2 are counted; copied from sClip.tcFmt.
	 */
	public short timebase;
	public int in;
	public int out;
	public int in2;
	public int out2;
	public Long recordedDate;
	public Long createdDate;
	public Long modifiedDate;
	public Long accessedDate;
	public boolean marked;
	public boolean hidden;
	public short rating;
	public short orientation;
	public int sourceMediaID;
	public int importSourceID;
	public int posterID;
	@DoNotSerializeIfNull
	public SourceMedia media;
	@DoNotSerializeIfNull
	public ImportSource importSource;
	@DoNotSerializeIfNull
	public MetadataFields fields;
	@DoNotSerializeIfNull
	public MetadataFields userFields;
	@DoNotSerializeIfNull
	public List<JSONObject> markers;
	@DoNotSerializeIfNull
	public String history;
	@DoNotSerializeIfNull
	public String events;
	@DoNotSerializeIfNull
	public STapeInfo tapeInfo;
	/**
	 * Only the IDs of the clip's thumbnails, looked up when include bit 0x1000 is set.
	 */
	@DoNotSerializeIfNull
	public int[] thumbnailIDs;
	@DoNotSerializeIfNull
	public Clip[] members;
	@DoNotSerializeIfNull
	public SequenceItem[] seqItems;
	@DoNotSerializeIfNull
	public Long gmtDate;
	@DoNotSerializeIfNull
	public String transition;
	@DoNotSerializeIfNull
	public String clockAdjust;
	@DoNotSerializeIfNull
	public Integer protection;
	@DoNotSerializeIfNull
	public String sharedLinkUID;
	@DoNotSerializeIfNull
	public Integer clipListPos;

	/**
	 * sClip should carry its related objects (sCatalog, sSourceMedia, ...) as a query or
	 * ClipManager loads them. Metaclip members get none of the include bits.
	 */
	public Clip(CatDVRestRequestContext context, SClip sClip, int include, String proxyMediaType)
	{
		super(sClip);
		// The API version decides below whether user fields go out under "fields" or "userFields",
		// and which form the field conversion uses.
		int apiVersion = context.getApiVersion();
		catalogID = sClip.catalogID;
		userID = sClip.userID;
		name = sClip.name;
		notes = sClip.notes;
		bigNotes = sClip.bigNotes;
		bin = sClip.bin;
		tape = sClip.tape;
		clipref = sClip.clipref;
		status = sClip.status;
		format = sClip.format;
		// Computed rather than copied: ClipType.getType compares the clip's in and out with its
		// loaded source media to tell a subclip from a clip.
		type = ClipType.getType(sClip);
		typeID = sClip.typeID;
		timebase = sClip.tcFmt;
		in = sClip.inFrame;
		out = sClip.outFrame;
		in2 = sClip.in2Frame;
		out2 = sClip.out2Frame;
		// A stored value of 0 or less means unset and becomes null, so the client sees null rather
		// than 0.
		recordedDate = sClip.recDate > 0 ? sClip.recDate : null;
		createdDate = sClip.createdDate > 0 ? sClip.createdDate : null;
		modifiedDate = sClip.modifyDate > 0 ? sClip.modifyDate : null;
		accessedDate = sClip.accessedDate > 0 ? sClip.accessedDate : null;
		marked = sClip.mark;
		hidden = sClip.hidden;
		rating = sClip.rating;
		orientation = sClip.orientation;
		sourceMediaID = sClip.sourceMediaID;
		importSourceID = sClip.importSourceID;
		posterID = sClip.posterID;

		// Each include bit also needs the related object to be loaded on sClip; when it is not,
		// the field stays null and is left out of the JSON.
		if ((include & 0x1) != 0 && sClip.sCatalog != null)
			catalog = new Catalog(sClip.sCatalog);
		if ((include & 0x2) != 0)
			history = sClip.history;
		if ((include & 0x4) != 0 && sClip.markers != null)
		{
			markers = new ArrayList<JSONObject>();
			for (SMarker marker : sClip.markers)
			{
				// Markers are built as plain JSON objects rather than a DTO class; in and out are
				// frame counts like the clip's own, and marker fields always use the version 8
				// form, whatever apiVersion is.
				JSONObject jsonMarker = new JSONObject();
				jsonMarker.put("ID", marker.ID);
				jsonMarker.put("name", marker.name);
				jsonMarker.put("category", marker.category);
				jsonMarker.put("description", marker.description);
				jsonMarker.put("in", marker.inFrame);
				jsonMarker.put("out", marker.outFrame);
				jsonMarker.put("fields", marker.fields != null ? FieldManager.convertFieldsToMetadataFields(marker.fields, true) : null);
				markers.add(jsonMarker);
			}
		}
		if ((include & 0x8) != 0)
		{
			// Structured fields take priority; the legacy userFields array is used only when
			// sClip.fields is null.
			MetadataFields clipFields = sClip.fields != null ? FieldManager.convertFieldsToMetadataFields(sClip.fields, apiVersion >= 8) : null;
			if (clipFields == null && sClip.userFields != null)
			{
				// legacy clients load user fields by index: U1, U2, ...
				clipFields = new MetadataFields();
				for (int i = 0; i < sClip.userFields.length; i++)
				{
					if (sClip.userFields[i] != null)
						clipFields.put("U" + (i + 1), sClip.userFields[i]);
				}
			}
			// Both keys carry the same content: clients at version 8 or later read "fields", older
			// ones read "userFields", and the other key stays null.
			if (apiVersion >= 8)
				fields = clipFields;
			else
				userFields = clipFields;
		}
		if ((include & 0x10) != 0 && sClip.sSourceMedia != null)
		{
			// Bit 0x40 adds media metadata and bit 0x10000 adds the extra QuickTime details, both
			// passed through to SourceMedia.
			media = new SourceMedia(sClip.sSourceMedia, (include & 0x40) != 0, (include & 0x10000) != 0, apiVersion);
			// Must follow the assignment to media, since setMediaPaths reads and writes it.
			setMediaPaths(context, include, proxyMediaType);
		}
		if ((include & 0x20) != 0 && sClip.sImportSource != null)
			importSource = new ImportSource(sClip.sImportSource, (include & 0x40) != 0, apiVersion);
		if ((include & 0x80) != 0)
			events = sClip.events;
		if ((include & 0x100) != 0)
			tapeInfo = sClip.sTapeInfo;
		// Thumbnails are looked up in MediaData rather than read from sClip, and only when source
		// media is loaded.
		if ((include & 0x1000) != 0 && sClip.sSourceMedia != null)
		{
			List<SThumbnail> thumbnails = MediaData.getClipThumbnails(context, sClip, sClip.sSourceMedia);
			thumbnailIDs = thumbnails.stream().mapToInt(t -> t.ID).toArray();
		}
		if ((include & 0x2000) != 0 && sClip.sMetaclipMembers != null)
		{
			List<Clip> memberClips = new ArrayList<Clip>();
			for (SClip member : sClip.sMetaclipMembers)
			{
				if (member != null)
					memberClips.add(new Clip(context, member, 0, null));
			}
			members = memberClips.toArray(new Clip[memberClips.size()]);
		}
		if ((include & 0x4000) != 0 && sClip.sClipUsages != null)
		{
			// Usages map one to one onto SequenceItem entries, in the same order.
			seqItems = new SequenceItem[sClip.sClipUsages.size()];
			for (int i = 0; i < seqItems.length; i++)
				seqItems[i] = new SequenceItem(sClip.sClipUsages.get(i));
		}
		// Bit 0x10000 also adds these columns; without it they stay null and are omitted.
		if ((include & 0x10000) != 0)
		{
			gmtDate = sClip.gmtDate;
			transition = sClip.transition;
			clockAdjust = sClip.clockAdjust;
			protection = sClip.protection;
		}
	}

	private void setMediaPaths(DataContext context, int include, String proxyMediaType)
	{
		// proxyMediaType selects which proxy kind MediaLocator searches, and null means "proxy";
		// alternative paths always use the fixed "hires" kind.
		String proxyType = proxyMediaType != null ? proxyMediaType : "proxy";
		// Without a file path there is nothing to locate from, so all three path includes are
		// ignored.
		if (media.filePath == null)
			return;
		if ((include & 0x400) != 0)
		{
			// A proxy that cannot be located leaves proxyPath null, so it is omitted rather than
			// sent empty.
			File proxy = MediaLocator.locateMedia(context, media.filePath, proxyType, null, "file", null);
			media.proxyPath = proxy != null ? proxy.getPath() : null;
		}
		if ((include & 0x200) != 0)
			media.altPaths = MediaLocator.getCandidatePaths(context, media.filePath, "hires", null, "file", null);
		if ((include & 0x800) != 0)
			media.proxySearchPaths = MediaLocator.getCandidatePaths(context, media.filePath, proxyType, null, "file", null);
	}

	/**
	 * A new clip with the JSON's values. catalogID is required; the type comes from "typeID" or
	 * the REST "type" (default "clip"), and media, import source, poster and second marks default to none.
	 */
	public static SClip toSClip(DataContext context, int clipID, JSONObject jsonClip) throws Exception
	{
		SClip sClip = new SClip(clipID);
		sClip.catalogID = jsonClip.getMandatoryInteger("catalogID");
		// These defaults are set before applyJsonUpdatesToSClip, so any key present in the JSON
		// overrides them; -1 marks no linked media, import source or poster, and no second in or
		// out point.
		sClip.name = "Untitled";
		// getTypeIds lists the main ID first, so "seq" gives 14; a type with no table entries
		// gives an empty array, and the [0] lookup then throws ArrayIndexOutOfBoundsException.
		sClip.typeID = ClipType.getTypeIds(jsonClip.getString("type", "clip"))[0];
		sClip.sourceMediaID = -1;
		sClip.importSourceID = -1;
		sClip.posterID = -1;
		sClip.in2Frame = -1;
		sClip.out2Frame = -1;
		sClip.tcFmt = Timecode.DefaultFormat;
		applyJsonUpdatesToSClip(context, sClip, jsonClip);
		return sClip;
	}

	/**
	 * Partial update: absent keys keep their values; "fields" (or "userFields") replaces only the
	 * user fields it names.
	 */
	public static void applyJsonUpdatesToSClip(DataContext context, SClip sClip, JSONObject jsonClip) throws Exception
	{
		// Every key falls back to the clip's current value, so absent keys change nothing, and a
		// present catalogID changes the clip's catalog.
		sClip.catalogID = jsonClip.getInt("catalogID", sClip.catalogID);
		sClip.name = jsonClip.getString("name", sClip.name);
		sClip.notes = jsonClip.getString("notes", sClip.notes);
		sClip.bigNotes = jsonClip.getString("bigNotes", sClip.bigNotes);
		sClip.bin = jsonClip.getString("bin", sClip.bin);
		sClip.tape = jsonClip.getString("tape", sClip.tape);
		sClip.clipref = jsonClip.getString("clipref", sClip.clipref);
		sClip.status = jsonClip.getString("status", sClip.status);
		sClip.format = jsonClip.getString("format", sClip.format);
		// Integer values are narrowed to short for typeID, timebase, rating and orientation, so
		// values outside the short range wrap.
		sClip.typeID = (short)jsonClip.getInt("typeID", sClip.typeID);
		sClip.tcFmt = (short)jsonClip.getInt("timebase", sClip.tcFmt);
		sClip.inFrame = jsonClip.getInt("in", sClip.inFrame);
		sClip.outFrame = jsonClip.getInt("out", sClip.outFrame);
		sClip.in2Frame = jsonClip.getInt("in2", sClip.in2Frame);
		sClip.out2Frame = jsonClip.getInt("out2", sClip.out2Frame);
		// recDate is the only writable date; created, modified and accessed dates in the JSON are
		// ignored.
		sClip.recDate = jsonClip.getLong("recordedDate", sClip.recDate);
		sClip.mark = jsonClip.getBoolean("marked", sClip.mark);
		sClip.hidden = jsonClip.getBoolean("hidden", sClip.hidden);
		sClip.rating = (short)jsonClip.getInt("rating", sClip.rating);
		sClip.orientation = (short)jsonClip.getInt("orientation", sClip.orientation);
		sClip.sourceMediaID = jsonClip.getInt("sourceMediaID", sClip.sourceMediaID);
		sClip.importSourceID = jsonClip.getInt("importSourceID", sClip.importSourceID);
		sClip.posterID = jsonClip.getInt("posterID", sClip.posterID);
		// "fields" is used when present, otherwise "userFields"; the object under that key, which
		// may be null, is merged into the existing fields.
		JSONObject jsonFields = jsonClip.getJSONObject(jsonClip.containsKey("fields") ? "fields" : "userFields");
		sClip.fields = FieldManager.applyUpdatesToFields(context, sClip.fields, jsonFields, 2);
	}
}
