/*
 * Maps SSourceMedia (a media file with its formats, timecode range and optional metadata) to the
 * SourceMedia DTO and back, and formats aspect ratios for display. The constructor copies the
 * stored values and adds metadata and QuickTime details only when the caller asks, and Clip fills
 * the path fields afterwards. toSourceMedia fills defaults for a new object and then runs
 * applyJsonUpdatesToSourceMedia, which also edits existing media, so both accept the same keys.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseSeqDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Timecode;

public class SourceMedia extends BaseSeqDTO
{
	public String filePath;
	public Long fileSize;
	public Long modifiedDate;
	public String tape;
	/**
	 * start and end are frame counts in this format, and ClipType compares a clip's in and out
	 * against them to find subclips.
	 */
	public short timebase;
	public int start;
	public int end;
	public String videoFormat;
	public String audioFormat;
	public String qtTracks;
	public String importer;
	public boolean isStill;
	public int dataRate;
	/**
	 * A Float, so a missing aspect ratio stays null rather than 0.
	 */
	public Float aspectRatio;
	public String archiveStatus;
	@DoNotSerializeIfNull
	public MetadataFields metadata;
	@DoNotSerializeIfNull
	public String omfRef;
	@DoNotSerializeIfNull
	public Integer movieStart, movieDuration, movieFrames, startFrame, qttc;
	/** Set by the clip query for the proxyPath, altPaths and proxySearchPaths includes */
	@DoNotSerializeIfNull
	public String proxyPath;
	@DoNotSerializeIfNull
	public String[] altPaths;
	@DoNotSerializeIfNull
	public String[] proxySearchPaths;

	/**
	 * Metadata comes only with includeMetadata; clients from API version 8 get multi-value fields
	 * as arrays. The QuickTime details (omfRef, movie*, qttc) come only with allFields.
	 */
	public SourceMedia(SSourceMedia media, boolean includeMetadata, boolean allFields, int apiVersion)
	{
		super(media);
		filePath = media.file;
		fileSize = media.size;
		modifiedDate = media.mtime;
		tape = media.tape;
		timebase = media.tcFmt;
		start = media.start;
		end = media.end;
		videoFormat = media.video;
		audioFormat = media.audio;
		qtTracks = media.tracks;
		importer = media.importer;
		isStill = media.still;
		dataRate = media.dataRate;
		aspectRatio = media.aspectRatio;
		archiveStatus = media.archiveStatus;
		if (includeMetadata && media.fields != null)
			metadata = FieldManager.convertFieldsToMetadataFields(media.fields, apiVersion >= 8);
		if (allFields)
		{
			omfRef = media.omfRef;
			movieStart = media.movieStart;
			movieDuration = media.movieDuration;
			movieFrames = media.movieFrames;
			startFrame = media.startFrame;
			qttc = media.qttc;
		}
	}

	/**
	 * A new media object (ID -1 unless the JSON names one, default timecode format) with the
	 * JSON's values.
	 */
	public static SSourceMedia toSourceMedia(DataContext context, JSONObject jsonMedia)
	{
		SSourceMedia media = new SSourceMedia(jsonMedia.getInt("ID", -1));
		// The default format is set before the JSON is applied, so a "timebase" key overrides it.
		media.tcFmt = Timecode.DefaultFormat;
		applyJsonUpdatesToSourceMedia(context, media, jsonMedia);
		return media;
	}

	/**
	 * Partial update: absent keys keep their values; "metadata" replaces only the fields it names.
	 */
	public static void applyJsonUpdatesToSourceMedia(DataContext context, SSourceMedia media, JSONObject jsonMedia)
	{
		media.file = jsonMedia.getString("filePath", media.file);
		media.size = jsonMedia.getLong("fileSize", media.size);
		media.mtime = jsonMedia.getLong("modifiedDate", media.mtime);
		media.tape = jsonMedia.getString("tape", media.tape);
		// Narrowed to short, so values outside the short range wrap.
		media.tcFmt = (short)jsonMedia.getInt("timebase", media.tcFmt);
		media.start = jsonMedia.getInt("start", media.start);
		media.end = jsonMedia.getInt("end", media.end);
		media.video = jsonMedia.getString("videoFormat", media.video);
		media.audio = jsonMedia.getString("audioFormat", media.audio);
		media.tracks = jsonMedia.getString("qtTracks", media.tracks);
		media.importer = jsonMedia.getString("importer", media.importer);
		media.still = jsonMedia.getBoolean("isStill", media.still);
		media.dataRate = jsonMedia.getInt("dataRate", media.dataRate);
		// containsKey separates an absent key, which keeps the current ratio, from an explicit
		// null, which clears it; any other non-numeric value fails the Number cast with
		// ClassCastException.
		if (jsonMedia.containsKey("aspectRatio"))
			media.aspectRatio = jsonMedia.get("aspectRatio") != null ? ((Number)jsonMedia.get("aspectRatio")).floatValue() : null;
		media.archiveStatus = jsonMedia.getString("archiveStatus", media.archiveStatus);
		media.fields = FieldManager.applyUpdatesToFields(context, media.fields, jsonMedia.getJSONObject("metadata"), 4);
	}

	/**
	 * Common ratios by name ("16:9"), others to two decimals ("1.85").
	 */
	public static String formatAspectRatio(float aspectRatio)
	{
		// Pairs are checked in order, and a ratio within 0.005 of one takes its name: 1.7777 gives
		// "16:9", while 1.85 matches none and is formatted as "1.85".
		String[][] names = { {"1.333", "4:3"}, {"1.778", "16:9"}, {"1.0", "1:1"}, {"1.5", "3:2"}, {"2.0", "2:1"}, {"1.25", "5:4"} };
		for (String[] name : names)
		{
			if (Math.abs(aspectRatio - Float.parseFloat(name[0])) < 0.005)
				return name[1];
		}
		return String.format("%.2f", aspectRatio);
	}
}
