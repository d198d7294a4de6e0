/*
 * Writes a list of catalogue clips and sequences to the given PrintWriter as an fcpxml document.
 * exportFCPXML prints the header and picks the DTD version and wrapper elements from
 * ExportOptions. Then outputClips or outputSequence fill a resources XMLString with asset and
 * format declarations, and a body StringBuilder with clips, sequences and keyword collections.
 * Resources are printed first, so every ID the body uses is declared above it. Asset, format and
 * project-reference IDs are made on first use and cached in instance maps, so repeated media
 * shares one entry for the exporter's life. tcToXML renders timecodes as rational seconds, and the
 * static FORMATS table maps frame size and rate to format names.
 */
package telvabex.common.io.fcp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipAttribute;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.EventDescription;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.model.MetaClip;
import telvabex.catdv.server.model.MetaData;
import telvabex.catdv.server.model.SeqTrack;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.model.TimecodeEvent;
import telvabex.catdv.server.model.UserMessageException;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;
import telvabex.util.XMLString;

/**
 * The ID caches and the keyword set are filled during export and never cleared by exportFCPXML. A
 * second export with the same instance therefore continues the numbering and reuses earlier assets
 * and keywords.
 */
public class FCPXExporter {
	// Get string IDs for assets, resources, projects etc.
	private PrintWriter					writer;
	/**
	 * Maps a media key to an asset ID. The key is the file path, followed by the media's start and
	 * duration when SourceMedia is known. IDs run "r1", "r2", … from the map size, so entries must
	 * not be removed during an export.
	 */
	private Map<String,String>			assetIDForCombinedPath;
	/**
	 * Maps an event UID to a projectRef ID "p1", "p2", …. The next number is taken from the map
	 * size plus one, so each distinct UID gets the next number.
	 */
	private Map<String,String>			projectRefForUID;
	/**
	 * Maps "WIDTHxHEIGHT d1/d0" keys, built from the frame size and the two frame-duration
	 * elements, to format IDs "f0", "f1", …. Each distinct size and rate is therefore declared
	 * once in resources.
	 */
	private Map<String,String>			fmtIDForCombinedFormat;
	/**
	 * Keywords gathered from keyword markers and from the configured keyword attribute. Because it
	 * is a set, duplicates across clips collapse to one keyword-collection, and the output order
	 * is unspecified.
	 */
	private Set<String>					keywords;
	/**
	 * Shared with the caller and written to by tcToXML, which sets adjustTimecode to true whenever
	 * forceAdjustTimecode is on.
	 */
	private ExportOptions				options;
	/**
	 * Supplies the user fields copied into asset metadata, and the attribute named by
	 * fcpxKeywords.
	 */
	private AttributeAccessor			attributeAccessor;

	/**
	 * Plain settings holder read throughout the export. The two Boolean fields are tri-state: null
	 * makes the exporter throw so the caller can ask the user, while true or false choose the
	 * behaviour outright.
	 */
	public static class ExportOptions {
		public String softwareVersion;
		/**
		 * Index selecting the fcpxml DTD in exportFCPXML. Values 2 and up add a library, formats
		 * and keyword collections; 4 and up allow anonymous clips and skip the timestamp suffix on
		 * the event name.
		 */
		public int fcpxVersion;
		/**
		 * Adds projectRef resources, but only when the DTD index is below 2 and the clip's event
		 * carries EventUID metadata.
		 */
		public boolean fcpxProjectRef;
		public boolean fcpRawPath;
		/**
		 * Attribute ID or name whose value, split at newlines, becomes one keyword element
		 * covering each clip. When null or empty, no such element is written.
		 */
		public String fcpxKeywords;
		/**
		 * Null means a media start without a timecode track throws BadTimecodeOffsetException.
		 * True subtracts the media start, and false leaves times unchanged.
		 */
		public Boolean adjustTimecode;
		/**
		 * Null means an unplayable clip throws BadFileException, true skips the clip, and false
		 * writes it anyway.
		 */
		public Boolean ignoreBadFiles;
		/**
		 * Makes tcToXML treat all media as lacking a timecode track and forces adjustTimecode to
		 * true. It also disables the single-track embedded-audio path in outputSequence.
		 */
		public boolean forceAdjustTimecode;
		/**
		 * Chooses 25 instead of 29.97 as the rate getClosestFormat falls back to when the rounded
		 * timecode rate begins with "1".
		 */
		public boolean timecodePALDefault;
	}

	/**
	 * Source of catalogue attributes. The position of each entry in getUserAttributes fixes its
	 * metadata key suffix, so reordering the array changes the keys written.
	 */
	public interface AttributeAccessor {
		ClipAttribute byIdOrName(String idOrName);
		ClipAttribute[] getUserAttributes();
	}

	/**
	 * Only stores the collaborators and creates empty caches. Nothing is written until
	 * exportFCPXML is called.
	 */
	public FCPXExporter(ExportOptions options,PrintWriter writer,AttributeAccessor attributeAccessor) {
		this.options = options;
		this.attributeAccessor = attributeAccessor;
		this.writer = writer;
		this.fmtIDForCombinedFormat = new HashMap<String,String>();
		this.assetIDForCombinedPath = new HashMap<String,String>();
		this.projectRefForUID = new HashMap<String,String>();
		this.keywords = new HashSet<String>();
	}

	/**
	 * Closes the writer and drops it and two caches. Any export call after this fails with a
	 * NullPointerException on the writer, so close must come last.
	 */
	public void close() throws IOException {
		this.writer.close();
		this.writer = null;
		this.assetIDForCombinedPath = null;
		this.projectRefForUID = null;
	}

	/**
	 * Output order is fixed: XML prolog, creator comment, root element, optional import-options,
	 * then resources and body inside the wrapper chosen below, then the closing root tag. The clip
	 * list must be non-empty. The project branch reads element 0, and outputClips throws
	 * UserMessageException when nothing is written.
	 */
	public void exportFCPXML(List<Clip> clips,String encoding,String eventBase,File library) throws IOException {
		// Only the name declared in the XML prolog is normalised. The bytes are encoded by
		// whatever charset the caller's PrintWriter uses.
		if(encoding == null || encoding.equals("UTF8")) {
			encoding = "UTF-8";
		}
		this.writer.println("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"yes\"?>");
		this.writer.println("<!DOCTYPE fcpxml>");
		this.writer.println("<!-- Created by CatDV " + options.softwareVersion + " on " + Timestamp.now() + " -->");

		String version;
		// DTD index to fcpxml version: 0→1.0, 1→1.2, 2→1.4, 3→1.5, 5→1.7. Any other value,
		// including 4, gives 1.6.
		switch(options.fcpxVersion) {
		case 0:		version = "1.0";	break;
		case 1:		version = "1.2";	break;
		case 2:		version = "1.4";	break;
		case 3:		version = "1.5";	break;
		case 5:		version = "1.7";	break;
		default:	version = "1.6";	break;
		}
		this.writer.println("<fcpxml version='" + version + "'>");

		// From index 2 the document uses library and event wrappers, and from index 4 clips may
		// stand without an event.
		boolean usesLibrary = options.fcpxVersion >= 2;		//  DTD 1.4
		boolean anonymousClips = usesLibrary && options.fcpxVersion >= 4;
		boolean supportsIncrementalImport = options.fcpxVersion >= 4;

		// An empty event name becomes null where anonymous clips are allowed, else "New Event".
		// The project branch relies on this, since there anonymousClips is false and the name is
		// never null.
		if(eventBase == null || eventBase.length() == 0) {
			eventBase = anonymousClips ? null : "New Event";
		}
		if(eventBase != null) {
			// The name is cut at the first dot unless the dot is at position 0, then trimmed to 18
			// characters when longer than 20. For example, "Interview.mov" becomes "Interview",
			// and a 25-character name keeps its first 18.
			if(eventBase.indexOf('.') > 0) {
				eventBase = eventBase.substring(0,eventBase.indexOf('.'));
			}
			if(eventBase.length() > 20) {
				eventBase = eventBase.substring(0,18);
			}
			// Below index 4 the first 16 characters of the current timestamp, with colons turned
			// to dots, are appended. Each export therefore gets its own event name.
			if(!supportsIncrementalImport) {
				eventBase += " (" + Timestamp.now().toSimpleString().substring(0,16).replace(':','.') + ")";
			}
		}

		// Add <import-options>
		Map<String,String> importOptions = new TreeMap<String, String>();
		// A library location is only meaningful with a library-based DTD. It is converted with the
		// same raw-path rule as asset src.
		if(usesLibrary && library != null) {
			String url = FCP7XMLExporter.pathToUrl(library.getPath(),this.options.fcpRawPath);
			importOptions.put("library location",url);
		}
		// The TreeMap keeps option keys sorted, and the import-options element is skipped entirely
		// when no option applies.
		if(importOptions.size() > 0) {
			XMLString opts = new XMLString(1,"import-options",null,1);
			for(String key : importOptions.keySet()) {
				String value = importOptions.get(key);
				XMLString opt = opts.newAttributeTag("option");
				opt.addValue("key",key);
				opt.addValue("value",value);
			}
			this.writer.println(opts);
		}

		// Resources
		XMLString resources = new XMLString(2,"resources",null,usesLibrary ? 1 : 2);

		// Actual content - the body
		StringBuilder body = new StringBuilder();
		// The library and event wrapper is used for DTD index 2 and up, unless index 4+ clips come
		// with neither a library nor an event name. Content is built at level 3 to sit inside
		// event.
		if(usesLibrary && (library != null || eventBase != null || !anonymousClips)) {
			// Wrap content in a <library> and <event>
			outputClips(clips, resources, body,3);

			// Printed after outputClips because the assets and formats it holds are created while
			// the body is built.
			this.writer.println(resources);

			this.writer.println("  <library>");
			this.writer.println("    <event name='" + XMLString.xmlEncode(eventBase,true) + "'>");
			this.writer.print(body);
			this.writer.println("    </event>");
			this.writer.println("  </library>");
		}
		else if(anonymousClips) {
			// Don't need a wrapper
			outputClips(clips, resources, body,1);

			// Reached only for index 4 and up with no library and no event name. Clips sit
			// directly under the root at level 1, after the resources.
			this.writer.println(resources);

			this.writer.print(body);
		}
		else {
			// Wrap content in a <project>; a leading sequence is output on its own
			if(clips.get(0) instanceof Sequence) {
				// Pre-library DTDs use a single project. When the list starts with a Sequence,
				// only that sequence is written, as the project's sequence, and the other list
				// items are not visited.
				outputSequence(true,(Sequence) clips.get(0),resources,body,2);
				clips.get(0).getName();
			}
			else {
				outputClips(clips, resources, body,2);
			}
			// The event base doubles as the project name. In this branch it is never null, because
			// of the "New Event" default above.
			String projectName = eventBase;

			this.writer.println("  <project name='" + XMLString.xmlEncode(projectName,true) + "'>");

			this.writer.println(resources);

			this.writer.print(body);
			this.writer.println("  </project>");
		}

		this.writer.println("</fcpxml>");
	}

	/**
	 * Returns the asset ID for a clip's or media's file, and appends an asset element to resources
	 * the first time that key is seen. It returns null when no file can be found. When resources
	 * is null, an unknown key also gives null, since nothing is created. A MetaClip argument
	 * throws, so callers pass one of its member clips instead.
	 */
	private String addOrGetAssetID(XMLString resources, Clip srcClip, SourceMedia media) {
		File mediaFile = (srcClip == null && media == null) ? null : (srcClip == null) ? media.getQTFile() : srcClip.getMediaFile();
		if(mediaFile == null) {
			return null;
		}
		if(media == null) {
			media = srcClip.getSourceMedia();
		}
		// When SourceMedia is known, its start and duration are added to the key. The same file
		// used with a different start or duration therefore gets its own asset.
		String combinedKey = mediaFile.toString();
		String assetID;
		if(srcClip instanceof MetaClip) {
			throw new RuntimeException("metaclip");
		}
		else {
			// A known SourceMedia always names the asset, even when a clip was passed, so all
			// clips sharing the media share the name.
			String name = (srcClip == null) ? media.toString() : srcClip.getName();
			if(media != null) {
				name = media.toString();
				combinedKey += " " + media.getStart() + " " + media.getDuration();
			}
			assetID = assetIDForCombinedPath.get(combinedKey);
			if(assetID == null && resources != null) {
				EventDescription event = (srcClip == null) ? null : srcClip.getEvent();

				String uid = null;
				String projectRef = null;
				// Project references apply only when the event's metadata has an EventUID,
				// fcpxProjectRef is on and the DTD index is below 2. A UID seen before reuses its
				// ID without a second projectRef tag.
				if(event != null && event.getMetaData() != null && event.getMetaData().get("EventUID") != null && this.options.fcpxProjectRef && this.options.fcpxVersion < 2) {
					String eventUID = srcClip.getMetaData("EventUID");
					projectRef = projectRefForUID.get(eventUID);
					if(projectRef == null) {
						projectRef = "p" + (projectRefForUID.size() + 1);
						XMLString projectTag = resources.newAttributeTag("projectRef");
						projectTag.addValue("id",projectRef);
						projectTag.addValue("name",event.getName());
						projectTag.addValue("uid",eventUID);
					}
					projectRefForUID.put(eventUID,projectRef);
					uid = srcClip.getMetaData("AssetIdentifier");
				}

				// Formats are declared only from index 2. Audio-only media gets no format, because
				// addOrGetFormatID returns null without video.
				String fmtID = (options.fcpxVersion >= 2) ? addOrGetFormatID(resources,media) : null;

				// Numbered from the map size before the put at the end of this block. With two
				// assets already cached, the new one is "r3".
				assetID = "r" + (assetIDForCombinedPath.size() + 1);

				XMLString asset = resources.newAttributeTag("asset");
				asset.addValue("id",assetID);
				asset.addValue("name",name);
				asset.addValue("format",fmtID);
				String src;
				String path = mediaFile.getPath();
				if(options.fcpRawPath) {
					asset.addValue("src",path);
					src = path;
				}
				else {
					// Backslash-style paths are turned into '/' form before the URL is built, so
					// the same URL shape results on any platform.
					char separator = Util.guessSeparatorChar(path);
					if(separator != '/') {
						path = path.replace(separator, '/');
					}
					// The URI from File is built only for a console comparison. The hand-built
					// uri2 is the value written.
					String uri = mediaFile.toURI().toString();
					String uri2  ="file://" + Util.utf8Encode(path);
					if(!uri.equals(uri2)) {
						System.out.println(uri + " or " + uri2);
					}
					src = uri2;
				}
				asset.addValue("src",src);
				asset.addValue("uid",uid);
				asset.addValue("projectRef",projectRef);

				// Only start passes true, so it alone may be shifted by tcToXML's start-offset
				// rule; durations are never shifted.
				if(media != null) {
					asset.addValue("start",tcToXML(media.getStart(),media,true));
					asset.addValue("duration",tcToXML(media.getDuration(),media,false));
					// hasVideo and hasAudio are written as 1 or 0 from whether the media reports a
					// video or audio description.
					asset.addValue("hasVideo",media.getVideo() != null ? 1L : 0L);
					asset.addValue("hasAudio",media.getAudio() != null ? 1L : 0L);
					if(media.getAudioTracks() > 0) {
						asset.addValue("audioSources",media.getAudioTracks());
					}
					if(media.getAudioChannelsPerTrack() > 0) {
						asset.addValue("audioChannels",media.getAudioChannelsPerTrack());
					}
					if(media.getAudioRateHz() > 0) {
						asset.addValue("audioRate",media.getAudioRateHz());
					}
				}

				// Bookmarks and metadata are written for DTD index above 0, and only when a clip
				// is at hand to read them from.
				if(options.fcpxVersion > 0 && srcClip != null) {
					String bookmark = srcClip.getMetaData("AssetBookmark");
					if(bookmark != null) {
						asset.newTag("bookmark").addBodyNoIndent(bookmark);
					}

					XMLString metatag = null;
					MetaData meta = srcClip.getMediaMetaData();
					// Only keys starting with the proapps prefix that give Util.countTokens at
					// least 5 for '.' are copied. Custom keys lose their 25-character prefix and
					// are URL-decoded and mixed-cased to form the display name.
					for(MetaData.Field item : meta) {
						if(metatag == null) {
							metatag = asset.newAttributeTag("metadata");
						}
						if(item.key.startsWith("com.apple.proapps") && Util.countTokens(item.key, '.') >= 5) {
							XMLString md = metatag.newAttributeTag("md");
							md.addValue("key",item.key);
							md.addValue("value",item.value);
							if(item.key.startsWith("com.apple.proapps.custom.")) {
								String displayName = item.key.substring(25);
								displayName = Util.urlDecode(displayName);
								displayName = Util.mixCase(displayName);
								md.addValue("displayName",displayName);
								md.addValue("type","string");
							}
						}
					}
					// Each non-empty user field becomes an md entry keyed by its 1-based position.
					// The third attribute gives key suffix "user3" and description "User field 3",
					// even when earlier fields were empty and skipped.
					ClipAttribute[] userAttributes = attributeAccessor.getUserAttributes();
					for(int i=0; i<userAttributes.length; i++) {
						String value = Util.toString(userAttributes[i].getValue(srcClip));
						if(value != null && value.length() > 0) {
							if(metatag == null) {
								metatag = asset.newAttributeTag("metadata");
							}
							String key = "com.telvabex.catdv.userfields.user" + (i+1);
							String displayName = userAttributes[i].getName();

							XMLString md = metatag.newAttributeTag("md");
							md.addValue("key",key);
							md.addValue("value",value);
							md.addValue("displayName",displayName);
							md.addValue("type","string");
							md.addValue("editable",userAttributes[i].isEditable() ? "1" : "0");
							md.addValue("source","CatDV");
							md.addValue("description","User field " + (i+1));
						}
					}
				}
				// The asset is cached only after it is fully built. Later calls with the same key
				// return this ID without touching resources.
				assetIDForCombinedPath.put(combinedKey,assetID);
			}
		}
		return assetID;
	}

	/**
	 * Returns a format ID for the media's frame size and frame duration, and declares the format
	 * in resources the first time. It returns null for missing media or media without video, so
	 * audio-only assets carry no format attribute.
	 */
	private String addOrGetFormatID(XMLString resources, SourceMedia media) {
		String fmtID;
		if(media == null) {
			return null;
		}
		if(media.getVideo() == null) {
			return null;
		}

		int width = -1;
		int height = -1;

		// EncodedDimension metadata wins over the reported frame size. A "1920x1080" string gives
		// width 1920 and height 1080.
		String frameSize = media.getMetaData("EncodedDimension");
		if(frameSize == null) {
			frameSize = media.getFrameSize();
		}
		if(frameSize != null) {
			// A size without 'x' or with non-numbers is logged and leaves width and height at -1,
			// which then appear in the key and the format element.
			try {
				int p = frameSize.indexOf('x');
				width = Integer.parseInt(frameSize.substring(0, p));
				height = Integer.parseInt(frameSize.substring(p+1));
			}
			catch(Exception ex) {
				System.out.println("Bad frame size " + frameSize);
			}
		}
		// Element 0 divided by element 1 is used as the rate below, and the reverse as the frame
		// duration. With {25, 1} the key is "1920x1080 1/25" and frameDuration "1/25s".
		int[] frameDuration = media.getFrameDuration();
		String combinedFormat = width + "x" + height + " " + frameDuration[1] + "/" + frameDuration[0];
		fmtID = fmtIDForCombinedFormat.get(combinedFormat);
		if(fmtID == null) {
			// IDs count from "f0", because the map size is read before the put below.
			fmtID = "f" + (fmtIDForCombinedFormat.size());

			XMLString format = resources.newAttributeTag("format");

			// A trailing ".0" is removed from the formatted rate, so a whole rate compares by
			// prefix against table rates such as "25p".
			String rate = Util.format((double) frameDuration[0] / frameDuration[1], 2);
			if(rate.endsWith(".0")) {
				rate = rate.substring(0,rate.length() - 2);
			}

			// Matching uses the bare frame size with no " DV" or " Anamorphic" suffix, so only the
			// plain table rows can match here. With no match the name is
			// "FFVideoFormatRateUndefined".
			List<String> fmts = getFormatsMatching(frameSize,rate);
			String fmtName = (fmts.size() > 0) ? fmts.get(0) : "FFVideoFormatRateUndefined";

			format.addValue("id",fmtID);
			format.addValue("name",fmtName);
			format.addValue("width",width);
			format.addValue("height",height);
			format.addValue("frameDuration",frameDuration[1] + "/" + frameDuration[0] + "s");

			fmtIDForCombinedFormat.put(combinedFormat,fmtID);
		}
		else {
			System.out.println("Got " + fmtID + " for " + combinedFormat);
		}
		return fmtID;
	}

	/**
	 * Adds one child per timecode event of the clip, and then one keyword element from the
	 * configured keyword attribute. The element kind follows a fixed priority: rating, then
	 * chapter-marker, then keyword, then plain marker. Keyword values are also added to the
	 * keywords set for the collections written by outputClips. A null clip adds nothing.
	 */
	private void addMarkers(XMLString clip, Clip c) {
		if(c == null) {
			return;
		}
		TimecodeEvent[] events = c.getTimecodeEvents();
		for(int j=0; events != null && j<events.length; j++) {
			MarkerCategory category = MarkerCategory.forName(events[j].category);

			boolean isKeyword = Util.equals(events[j].category, "Keyword");
			// A chapter is recognised by the literal category "Chapter", or by a known
			// MarkerCategory whose type is CHAPTER_TYPE.
			boolean isChapter = Util.equals(events[j].category, "Chapter") || (category != null && category.getType() == MarkerCategory.CHAPTER_TYPE);
			boolean isRating  = Util.equals(events[j].category, "Rating");

			XMLString marker = clip.newAttributeTag(isRating ? "rating" : (isChapter) ? "chapter-marker" : (isKeyword ? "keyword" : "marker"));
			SourceMedia media = c.getSourceMedia();
			marker.addValue("start",tcToXML(events[j].timecode,media,true));

			String value = events[j].name;
			if(isRating) {
				// Ratings are reduced to two values. Null, empty, "false", "fail", "bad", "0",
				// anything starting with "n" (such as "No") or "reject" becomes "reject", and
				// every other value, such as "Yes" or "5", becomes "favorite".
				value = (value == null) ? null : value.toLowerCase();
				if(value == null || value.equals("") || value.equals("false")
						|| value.equals("fail") || value.equals("bad")
						|| value.equals("0") || value.startsWith("n") || value.startsWith("reject")) {
					value = "reject";
				}
				else {
					value = "favorite";
				}
			}
			Timecode duration = events[j].getDuration();
			// Events without a length get one frame in the clip's timecode format, so every marker
			// has a non-zero duration.
			if(duration == null || duration.getFrames() == 0) {
				duration = Timecode.newTimecode(1, c.getTcFormat());
			}
			marker.addValue("duration",tcToXML(duration, media, false));

			marker.addValue("value",value);
			// Descriptions are written only for DTD index above 0. A "completed=" prefix, 10
			// characters long, turns the rest into the completed attribute, so "completed=1" gives
			// completed "1".
			if(options.fcpxVersion > 0 && events[j].description != null) {
				if(events[j].description.startsWith("completed=")) {
					marker.addValue("completed",events[j].description.substring(10));
				}
				else {
					marker.addValue("note",events[j].description);
				}
			}
			if(isKeyword) {
				// The keyword name goes through Util.commaSplit and is then split at newlines.
				// Each piece joins the keyword set.
				String[] tmp = Util.split(Util.commaSplit(value),'\n');
				for(String k : tmp) {
					keywords.add(k);
				}
			}
		}
		// Errors from the keyword attribute are caught and logged, so a bad attribute value drops
		// only this keyword element and not the clip.
		try {
			String attrID = options.fcpxKeywords;
			if(attrID == null || attrID.length() == 0) {
				return;
			}
			ClipAttribute attribute = this.attributeAccessor.byIdOrName(attrID);
			if(attribute != null) {
				String tmp = Util.toString(attribute.getValue(c));
				if(tmp.length() > 0) {
					// This local array shadows the keywords field, which is why the loop below
					// writes through this.keywords.
					String[] keywords = Util.split(tmp,'\n');
					SourceMedia media = c.getSourceMedia();
					XMLString xml = clip.newAttributeTag("keyword");
					// Stills get the same fixed 3600s start and 10s duration as in outputClip, so
					// the keyword spans the still clip exactly.
					xml.addValue("start",(c.isStill() ? "3600s" : tcToXML(c.getIn(), media, true)));		// one hour for stills
					xml.addValue("duration",(c.isStill() ? "10s" : tcToXML(c.getDuration(), media, false)));	// ten seconds for stills
					xml.addValue("value",Util.join(keywords,", "));
					for(String k : keywords) {
						this.keywords.add(k);
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("Failed to get fcpx keywords: " + ex);
		}
	}

	/**
	 * Renders a timecode as seconds. Whole seconds are written as "Ns", and anything else as
	 * "numerator/denominators" with no reduction. Null gives null. When maybeAdjustTimecode is set
	 * and media is known, times may first be shifted by the media start. That happens only when
	 * the start is non-zero, the media lists tracks and no timecode track is found, either
	 * "tmcd/tmcd" in the tracks or MXF Timecode metadata.
	 */
	private String tcToXML(Timecode tc,SourceMedia media,boolean maybeAdjustTimecode) {
		if(tc == null) {
			return null;
		}
		if(maybeAdjustTimecode && media != null) {
			Timecode start = media.getStart();
			boolean hasTimecodeTrack = (media.getTracks() != null && media.getTracks().indexOf("tmcd/tmcd") >= 0) || media.getMetaData("MXF Timecode") != null;
			// Forcing overrides both the option and the track test, and the option stays true for
			// every later call.
			if(this.options.forceAdjustTimecode) {
				this.options.adjustTimecode = true;
				hasTimecodeTrack = false;
			}
			if(start != null && start.getFrames() != 0 && !hasTimecodeTrack && media.getTracks() != null) {
				// Media starts at a non-zero timecode but has no timecode track, so it may need making relative to its start
				if(this.options.adjustTimecode == null) {
					// The throw lets the caller ask the user whether to adjust, then set
					// adjustTimecode and export again.
					throw new BadTimecodeOffsetException(media + " starts at " + start + " but has no timecode track");
				}
				else if(this.options.adjustTimecode) {
					tc = Timecode.subtract(tc,start);
				}
			}
		}
		if(tc.getFrames() == 0) {
			return "0s";
		}

		// Element 0 over element 1 is taken as the frame rate. With {25, 1}, 50 frames gives 50/25
		// = "2s". With {30000, 1001}, 45 frames gives 45045/30000, which is not whole, so
		// "45045/30000s".
		int[] frameDuration = Timecode.getFPSForFormatRational(tc.getFormat());
		// The long cast keeps frames times denominator from overflowing int on long timecodes.
		long numerator = (long) tc.getFrames() * frameDuration[1];
		long denominator = frameDuration[0];
		if((numerator / denominator) * denominator == numerator) {
			return (numerator / denominator) + "s";
		}
		else {
			return numerator + "/" + denominator + "s";
		}
	}


	/**
	 * Thrown by tcToXML when a start offset needs a decision and adjustTimecode is null. Only code
	 * in this package can create it.
	 */
	public static class BadTimecodeOffsetException extends RuntimeException {
		BadTimecodeOffsetException(String msg) {
			super(msg);
		}
	}
	/**
	 * Thrown by outputClip for unsupported media when ignoreBadFiles is null.
	 */
	public static class BadFileException extends RuntimeException {
		BadFileException(String msg) {
			super(msg);
		}
	}



	// ------------------------------------------------------------------------------------------------
	//		Clips
	// ------------------------------------------------------------------------------------------------

	private void outputClips(List<Clip> clips, XMLString resources, StringBuilder body,int level) {
		// Appends each list item to body and counts the items written. Sequences are wrapped in
		// their own project element at a fixed six-space indent, and clips rejected by outputClip
		// are not counted. At least one item must be written, or the method throws
		// UserMessageException. For DTD index 2 and up, it ends with one keyword-collection per
		// keyword gathered so far.
		System.out.println("Export clips to FCPX XML: " + clips.size() + " clips");

		int count = 0;
		for(int i=0; i<clips.size(); i++) {
			Clip clip = clips.get(i);
			if(clip instanceof Sequence) {
				body.append("      <project name='" + XMLString.xmlEncode(clip.getName(), true) + "'>\n");
				outputSequence(true, (Sequence) clip,resources,body,level+1);
				body.append("      </project>\n");
				count++;
			}
			else if(outputClip(clip,resources,body,level)) {
				count++;
			}

		}
		if(count == 0) {
			throw new UserMessageException("No clips output");
		}
		if(options.fcpxVersion >= 2) {
			for(String keyword : keywords) {
				XMLString xml = new XMLString("keyword-collection");
				xml.addValue("name",keyword);
				body.append("      " + xml + "\n");
			}
		}
	}

	/**
	 * Writes one clip element with its media nodes and markers into body. It returns false when
	 * the clip is skipped, which makes outputClips leave it out of its count. Media nodes are
	 * added before markers, and the element is appended to body only at the end, so an early
	 * return leaves body untouched.
	 */
	private boolean outputClip(Clip clip, XMLString resources, StringBuilder body, int level) {
		SourceMedia media = clip.getSourceMedia();

		String videoFmt = Util.toString((media == null) ? null : media.getVideo());
		String complexType = Util.toString((media == null) ? null : media.getMetaData("ComplexType"));
		// Clips without media, MP4EX complex types, RED video, card manifests and non-media clips
		// count as unsupported. ignoreBadFiles decides between throwing, skipping, or writing them
		// anyway.
		if(media == null || complexType.equals("MP4EX") || videoFmt.startsWith("RED") || clip.getType() == Clip.CARD_MANIFEST || clip.isNonMedia()) {		// not for MP4XML nor RED nor card
			System.out.println("Bad type for fcpxml: " + clip);
			if(options.ignoreBadFiles == null) {
				throw new BadFileException("'" + clip.getName() + "' may not be playable in FCPX");
			}
			else if(options.ignoreBadFiles) {
				return false;
			}
		}

		XMLString xml = new XMLString(2,"clip",null,level);
		// Computed before the still test because the start may shift by the media start. Stills
		// instead get a fixed one-hour start and a ten-second duration.
		String clipStart = tcToXML(clip.getIn(),media,true);
		xml.addValue("name",clip.getName());
		xml.addValue("duration",clip.isStill() ? "10s" : tcToXML(clip.getDuration(), media, false));
		xml.addValue("start",clip.isStill() ? "3600s" : clipStart);		// one hour for stills
		String fmtID = addOrGetFormatID(resources,clip.getSourceMedia());
		xml.addValue("format",fmtID);
		// DF is added only for drop-frame in-points whose timecode format is not 5994.
		if(clip.getIn().isDropFrame() && clip.getTcFormat() != 5994) {
			xml.addValue("tcFormat","DF");
		}
		xml.startTags();

		xml.addValue("note",clip.getNotes());

		if(clip instanceof MetaClip) {
			MetaClip meta = (MetaClip) clip;

			// Spanned clips are written out as a sequence instead
			if(meta.isSpannedClip()) {
				outputSequence(false,meta.asSequence(),resources,body,level+1);
				return true;
			}
			else if(!addAVNodesMetaClip(xml,(MetaClip)clip,resources)) {
				return false;
			}
		}
		else {
			// Throws UserMessageException when the clip has no media file and so no asset.
			addAVNodes(xml, clip, null, resources);
		}
		addMarkers(xml, clip);

		body.append(xml.toString()).append("\n");
		return true;
	}

	/**
	 * Builds the media nodes of a metaclip from its members. Members that are events or have no
	 * media are ignored. The first video member is the picture, later video members are logged and
	 * dropped, and audio-only members are collected. Returns false when no video member exists.
	 */
	private boolean addAVNodesMetaClip(XMLString xml,MetaClip meta,XMLString resources) {
		List<Clip> audioClips = new ArrayList<Clip>();
		Clip videoClip = null;
		for(int j = 0; j < meta.getNumClips(); j++) {
			Clip c = meta.getClip(j);
			SourceMedia m = c.getSourceMedia();
			if(m != null && !c.isEvent()) {
				if(m.getVideo() != null) {
					if(videoClip == null) {
						videoClip = c;
					}
					else {
						// Only the first video clip is used
						System.out.println("Not outputting " + c);
					}
				}
				else if(m.getAudio() != null) {
					audioClips.add(c);
				}
			}
		}
		if(videoClip == null) {
			System.out.println("Not outputting " + meta + " as has no video");
			return false;
		}
		else {
			// A video member that carries its own audio is written alone through addAVNodes, and
			// the collected audio-only members are not added.
			if(videoClip.getSourceMedia().getAudio() != null) {
				addAVNodes(xml, videoClip, null, resources);
			}
			else {

				String assetID = addOrGetAssetID(resources,videoClip,null);

				// Timing comes from the metaclip's own in-point, duration and source media, while
				// each ref points to the member's asset.
				SourceMedia media = meta.getSourceMedia();
				String clipStart = tcToXML(meta.getIn(),media,true);
				String clipDuration = tcToXML(meta.getDuration(),media,false);

				XMLString video = xml.newAttributeTag("video");
				video.addValue("duration",clipDuration);
				video.addValue("start",clipStart);
				video.addValue("offset",clipStart);
				video.addValue("ref",assetID);

				// Audio members become lanes -1, -2, … under the video node. A stereo member maps
				// both channels "1, 2", and a mono member maps channel 1.
				for(int j=0; j<audioClips.size(); j++) {
					Clip audioClip = audioClips.get(j);
					assetID = addOrGetAssetID(resources,audioClip,null);
					XMLString audio = video.newAttributeTag("audio");
					audio.addValue("lane",-1-j);
					audio.addValue("duration",clipDuration);
					audio.addValue("start",clipStart);
					audio.addValue("offset",clipStart);
					audio.addValue("ref",assetID);

					if(audioClip.getSourceMedia().isStereo()) {
						audio.addValue("srcCh","1, 2");
					}
					else {
						audio.addValue("srcCh","1");
					}
				}
			}
		}
		return true;
	}

	/**
	 * Adds a video node with audio lanes, or a lone audio node, referencing the asset of the clip
	 * or media. Either clip or media may be null, but not both. Media defaults to the clip's own.
	 * With no asset it throws UserMessageException, and media with neither video nor audio adds no
	 * node.
	 */
	private void addAVNodes(XMLString xml, Clip clip, SourceMedia media, XMLString resources) {
		if(media == null) {
			media = clip.getSourceMedia();
		}
		// Duration and start come from the clip's in-point and duration when a clip is given, else
		// from the whole media.
		String clipDuration = tcToXML((clip == null) ? media.getDuration() : clip.getDuration(),media,false);
		String clipStart = tcToXML((clip == null) ? media.getStart() : clip.getIn(),media,true);

		String assetID = addOrGetAssetID(resources,clip,media);
		if(assetID == null) {
			throw new UserMessageException("Can't export '" + clip.getName() + "' as it has no media");
		}

		boolean hasAudio = media != null && media.getAudio() != null;
		boolean hasVideo = media != null && media.getVideo() != null;
		if(hasVideo) {
			XMLString video = xml.newAttributeTag("video");
			video.addValue("duration",clipDuration);
			video.addValue("start",clipStart);
			// Offset equals start, placing the node at its source time inside the parent clip.
			video.addValue("offset",clipStart);
			video.addValue("ref",assetID);

			if(hasAudio) {
				boolean isStereo = media.isStereo();
				int chansPerTrack = media.getAudioChannelsPerTrack();
				// One lane per stereo track, or one lane per channel otherwise
				int numLanes = isStereo ? media.getAudioTracks() : media.getAudioTracks() * chansPerTrack;
				// Stereo gives one lane per track, and mono gives one per channel. Two mono tracks
				// of two channels give four lanes: lane 3 maps to track 1, channel 2, written as
				// srcID 2 and srcCh 2. With zero channels per track, mono media gets no lanes.
				for(int lane=0; lane<numLanes; lane++) {
					XMLString audio = video.newAttributeTag("audio");
					audio.addValue("lane",-1-lane);
					audio.addValue("duration",clipDuration);
					audio.addValue("start",clipStart);
					audio.addValue("offset",clipStart);
					audio.addValue("ref",assetID);
					int srcTrack;
					if(isStereo) {
						srcTrack = lane;
						audio.addValue("srcCh","1, 2");
					}
					else {
						srcTrack = lane / chansPerTrack;
						int srcCh = lane % chansPerTrack;
						audio.addValue("srcCh",srcCh + 1);
					}
					// srcID is left out for the first track and otherwise written 1-based.
					if(srcTrack != 0) {
						audio.addValue("srcID",srcTrack + 1);
					}
				}
			}
		}
		else if(hasAudio) {
			// Audio-only media gets a single audio node, with no lanes and no channel mapping.
			XMLString audio = xml.newAttributeTag("audio");
			audio.addValue("duration",clipDuration);
			audio.addValue("start",clipStart);
			audio.addValue("offset",clipStart);
			audio.addValue("ref",assetID);
		}
	}



	// ------------------------------------------------------------------------------------------------
	//		Sequences
	// ------------------------------------------------------------------------------------------------

	private void outputSequence(boolean withinProject,
			Sequence seq, XMLString resources, StringBuilder body, int level) {
		// Writes one sequence as a sequence element inside a project, or as a named clip element
		// otherwise. Its format comes from the first clip on track 0. Track 0 forms the spine,
		// with gaps wherever it leaves space. Clips on other tracks that start before a spine clip
		// ends are attached to that spine clip as lanes or connected clips, and the result is
		// appended to body.
		System.out.println("Export sequence to FCPX XML: " + seq);
		SourceMedia firstMedia = (seq.getNumClips(0) > 0) ? seq.getClip(0,0).getSourceMedia() : null;
		String formatName = getClosestFormat(firstMedia,options.timecodePALDefault);
		// "f0" is kept when no source media is found on track 0, so the sequence then declares no
		// format of its own.
		String fmtId = "f0";
		if(formatName != null) {
			// The ID comes from the current body length, for example "fmt0" for an empty body, so
			// sequences written at different points get different IDs.
			fmtId = "fmt" + body.length();
			XMLString format = resources.newAttributeTag("format");
			format.addValue("id",fmtId);
			format.addValue("name",formatName);
			// The table is read in rows of four: format name, description, frame size and rate.
			for(int i=0; i<FORMATS.length / 4; i++) {
				if(FORMATS[i*4 + 0].equals(formatName)) {
					String frameSize = FORMATS[i*4 + 2];
					String frameRate = FORMATS[i*4 + 3];
					// A size like "720x480 DV Anamorphic" is cut to "720x480" before width and
					// height are split out.
					if(frameSize.indexOf(' ') > 0) {
						frameSize = frameSize.substring(0,frameSize.indexOf(' '));
					}
					int p = frameSize.indexOf('x');
					if(p > 0) {
						format.addValue("width",frameSize.substring(0,p));
						format.addValue("height",frameSize.substring(p+1));
					}
					// Rates are tested by prefix, so interlaced rows map too: "25i" gives "1/25s"
					// and "29.97i" gives "1001/30000s". A rate matching none of the prefixes
					// leaves frameDuration unset.
					if(frameRate.startsWith("23.98")) {
						format.addValue("frameDuration","1001/24000s");
						break;
					}
					if(frameRate.startsWith("24")) {
						format.addValue("frameDuration","1/24s");
						break;
					}
					if(frameRate.startsWith("25")) {
						format.addValue("frameDuration","1/25s");
						break;
					}
					if(frameRate.startsWith("29.97")) {
						format.addValue("frameDuration","1001/30000s");
						break;
					}
					if(frameRate.startsWith("30")) {
						format.addValue("frameDuration","1/30s");
						break;
					}
					if(frameRate.startsWith("50")) {
						format.addValue("frameDuration","1/50s");
						break;
					}
					if(frameRate.startsWith("59.94")) {
						format.addValue("frameDuration","1001/60000s");
						break;
					}
					if(frameRate.startsWith("60")) {
						format.addValue("frameDuration","1/60s");
					}
					break;
				}
			}
		}

		// Spanned metaclips come here with withinProject false, so they become a named clip
		// element rather than a sequence.
		XMLString sequence = new XMLString(2,(withinProject ? "sequence" : "clip"),null,level);
		if(!withinProject) {
			sequence.addValue("name",seq.getName());
		}
		// Durations are never shifted, so a null firstMedia is harmless here.
		sequence.addValue("duration", tcToXML(seq.getDuration(),firstMedia,false));
		sequence.addValue("format",fmtId);
		sequence.addValue("tcFormat",seq.getIn().isDropFrame() ? "DF" : "NDF");
		sequence.startTags();

		sequence.addValue("note",seq.getNotes());

		// pos tracks the end of the last placed spine clip, for gap detection. trackIndex holds a
		// per-track cursor, so each clip on another track is consumed by at most one spine clip.
		XMLString spine = sequence.newAttributeTag("spine");
		SeqTrack track0 = seq.getTrack(0);
		Timecode pos = seq.getIn();
		int[] trackIndex = new int[seq.getNumTracks()];
		for(int i=0; i<track0.getNumClips(); i++) {
			ClipUsage usg = track0.getClipUsage(i);
			// Returns null for a usage with no media file. pos is then left unchanged, so the next
			// gap also spans the skipped clip.
			XMLString xml = addClipUsage(spine,pos,usg,resources);
			if(xml != null) {
				// Offsets of attached clips are measured in the spine clip's source time, with
				// this source in-point as the anchor.
				Timecode clipOrigin = usg.getSourceIn();
				pos = usg.getOut();

				// Single track with embedded audio
				if(seq.getNumTracks() == 1 && track0.getType() == 3 && !options.forceAdjustTimecode) {
					Clip srcClip = usg.getSourceClip();
					SourceMedia media = usg.getSourceMedia();
					if(srcClip instanceof MetaClip) {
						addAVNodesMetaClip(xml,(MetaClip) srcClip,resources);
					}
					else {
						addAVNodes(xml, srcClip,media,resources);
					}
				}
				// Track 0 with linked tracks
				else {
					// Type 3 or 1 gives a video node on the spine clip. It is kept as avnode so
					// matching audio from the same usage can be folded into it as extra lanes, and
					// an audio track 0 leaves avnode null.
					boolean isVideo0 = track0.getType() == 3 || track0.getType() == 1;
					XMLString avnode = addAVNodeClipUsage(xml,isVideo0,0,usg,resources);
					int avnodeLane = 0;
					if(!isVideo0) {
						avnode = null;
					}
					// Track 0 is revisited only when it is type 3, so its own audio can be
					// attached too.
					for(int t=0; t<seq.getNumTracks(); t++) {
						int type = seq.getTrackType(t);
						if(t != 0 || type == 3) {	// track 0 is dealt with above unless it has both audio and video
							boolean wantAudio = type == 3 || type == 2;
							boolean wantVideo = type == 3 || type == 1;
							// Every clip from the cursor onward that starts before this spine clip
							// ends is taken, and the cursor moves past it so the next spine clip
							// skips it.
							for(int j=trackIndex[t]; j<seq.getNumClips(t); j++) {
								ClipUsage usg2 = seq.getClipUsage(j,t);
								if(usg2.getIn().compareTo(usg.getOut()) < 0) {
									trackIndex[t] = j + 1;	// tracks are sorted so that each track only has to be scanned once
									SourceMedia media = usg2.getSourceMedia();
									boolean hasAudio = (media != null && media.getAudio() != null);
									boolean hasVideo = (media != null && media.getVideo() != null);
									if((wantAudio && hasAudio) || (wantVideo && hasVideo)) {
										// An audio clip counts as an extra lane only when it is
										// the same source clip with identical timeline in, out and
										// source in as the spine usage, and a spine video node
										// still exists. Anything else becomes a connected clip.
										if(usg2.getSourceClip() != usg.getSourceClip() || !wantAudio || avnode == null || !(usg2.getIn().equals(usg.getIn()) && usg2.getOut().equals(usg.getOut()) && usg2.getSourceIn().equals(usg.getSourceIn()))) {
											boolean useVideo = wantVideo && hasVideo;
											boolean useAudio = wantAudio && hasAudio;
											// Scan ahead for a linked audio clip
											for(int t2=t+1; t2 < seq.getNumTracks(); t2++) {
												// Only the cursor clip of each later audio track is
												// checked. A clip with the same source and identical
												// timing is merged into this connected clip, and
												// that track's cursor advances so it is not written
												// again.
												if(seq.getTrackType(t2) == 2 && trackIndex[t2] < seq.getNumClips(t2)) {
													ClipUsage usg3 = seq.getClipUsage(trackIndex[t2], t2);
													if(usg3.getSourceClip() == usg2.getSourceClip() && usg3.getIn().equals(usg2.getIn()) && usg3.getOut().equals(usg2.getOut()) && usg3.getSourceIn().equals(usg2.getSourceIn())) {
														useAudio = true;
														trackIndex[t2]++;
														break;
													}
												}
											}
											// Gives the timeline position of the spine clip's
											// source zero. A spine clip at timeline 10:00:05:00
											// with source in 01:00:00:00, and a linked clip at
											// 10:00:07:00, get an offset of 01:00:02:00.
											Timecode origin = Timecode.subtract(usg.getIn(),clipOrigin);
											addLinked(xml,origin,usg2,resources,useVideo,useAudio);
											// Once a connected clip is added, later matching audio
											// is no longer merged into the spine video node and
											// becomes a connected clip too.
											avnode = null;
										}
										else {
											avnodeLane--;
											// Lanes count down from -1. The spine usage usg can be
											// passed because the test above proved its timing
											// equals usg2's.
											addAVNodeClipUsage(avnode,false,avnodeLane,usg,resources);
										}
									}
								}
							}
						}
					}
				}
				// Markers come from the spine clip's source clip and go on the spine clip element
				// after its media nodes.
				addMarkers(xml, usg.getSourceClip());
			}
		}
		body.append(sequence).append("\n");
	}


	/**
	 * Appends an optional gap and a clip element to the spine and returns the clip, so callers can
	 * add media nodes to it. It returns null and adds nothing when neither the source clip nor the
	 * media yields a file.
	 */
	private XMLString addClipUsage(XMLString spine, Timecode pos, ClipUsage usg, XMLString resources) {
		Clip srcClip = usg.getSourceClip();
		SourceMedia media = usg.getSourceMedia();
		short tcFmt = usg.getTcFormat();
		File mediaFile = (srcClip == null && media == null) ? null : (srcClip == null) ? media.getQTFile() : srcClip.getMediaFile();
		if(mediaFile == null) {
			return null;
		}
		String fmtID = addOrGetFormatID(resources,media);

		// A gap fills any space between the previous clip's end and this usage's in-point. With
		// pos at 10 s and an in-point at 12 s, the gap gets offset "10s" and duration "2s".
		if(pos != null && usg.getIn().compareTo(pos) > 0) {
			XMLString gap = spine.newAttributeTag("gap");
			gap.addValue("offset",tcToXML(pos,media,false));
			gap.addValue("name","Gap");
			gap.addValue("duration",tcToXML(Timecode.subtract(usg.getIn(),pos),media,false));
		}

		XMLString clip = spine.newAttributeTag("clip");
		clip.addValue("name",usg.getName());
		// Offset is the timeline in-point and is never shifted. Start is the source in-point and
		// may be shifted by the media start.
		clip.addValue("offset",tcToXML(usg.getIn(),media,false));
		clip.addValue("duration",tcToXML(usg.getDuration(),media,false));
		clip.addValue("start",tcToXML(usg.getSourceIn(),media,true));
		clip.addValue("format",fmtID);
		// Timecode formats 2997 and 5994 are written as drop frame, and all others as NDF.
		clip.addValue("tcFormat",(tcFmt == 2997 || tcFmt == 5994) ? "DF" : "NDF");
		clip.startTags();
		clip.addValue("note", usg.getNotes());
		return clip;
	}

	/**
	 * Adds a video or audio node for a usage to parent and returns it. A non-zero lane is written
	 * as an attribute. For a metaclip, the asset comes from a chosen member clip, while timing
	 * still comes from the usage's own source clip or media.
	 */
	private XMLString addAVNodeClipUsage(XMLString parent,boolean isVideo, int lane, ClipUsage usg, XMLString resources) {
		XMLString avnode = parent.newAttributeTag(isVideo?"video":"audio");
		avnode.addValue("name",usg.getName());
		if(lane != 0) {
			avnode.addValue("lane",lane);
		}

		Clip srcClip = usg.getSourceClip();
		SourceMedia media = usg.getSourceMedia();

		String assetID;
		if(srcClip instanceof MetaClip) {
			MetaClip meta = (MetaClip) srcClip;
			Clip clip = null;
			for(int i=0; i<meta.getNumClips(); i++) {
				Clip c = meta.getClip(i);
				SourceMedia sm = c.getSourceMedia();

				// Video takes the first member with video that is not an event.
				if(isVideo && sm != null && sm.getVideo() != null && !c.isEvent()) {
					clip = c;
					break;
				}
				else if(!isVideo && sm != null && sm.getAudio() != null) {
					// Lane counts up toward zero, so lane -n selects the n-th audio member and lane
					// 0 the first. The lane attribute was already written above, before this
					// counter changes it.
					lane++;
					// With lane -2, the first audio member moves the counter to -1 and the second
					// reaches 0, so the second is chosen. With lane 0, the first is chosen.
					if(lane >= 0) {
						clip = c;
						break;
					}
				}
			}
			// A metaclip with no suitable member cannot be exported here, and the
			// NullPointerException ends the export.
			if(clip == null) {
				throw new NullPointerException("missing audio or video in metaclip");
			}
			assetID = addOrGetAssetID(resources,clip,media);
		}
		else {
			assetID = addOrGetAssetID(resources,srcClip,media);
		}

		// The node covers the whole source clip, from its in-point for its full duration, rather
		// than the usage's trimmed range.
		if(srcClip != null) {
			avnode.addValue("offset",tcToXML(srcClip.getIn(),media,true));
			avnode.addValue("ref",assetID);
			avnode.addValue("duration",tcToXML(srcClip.getDuration(),media,false));
			avnode.addValue("start",tcToXML(srcClip.getIn(),media,true));
		}
		else {
			// Without a source clip, the node spans the entire media from its start.
			if(media == null) {
				throw new NullPointerException("media and srcClip are both null");
			}
			avnode.addValue("offset",tcToXML(media.getStart(),media,true));
			avnode.addValue("ref",assetID);
			avnode.addValue("duration",tcToXML(media.getDuration(),media,false));
			avnode.addValue("start",tcToXML(media.getStart(),media,true));
		}

		return avnode;
	}

	/**
	 * Adds a connected clip for usage usg under parent and returns it, or returns null when no
	 * asset is found. Video clips go on lane 1 with a video node that anchors their audio at lane
	 * -1. Audio-only clips go on lane -1 with the audio node directly inside. A metaclip is
	 * accepted only when it has a media file, and member assets are picked later in
	 * addAVNodeClipUsage.
	 */
	private XMLString addLinked(XMLString parent, Timecode parentOrigin, ClipUsage usg, XMLString resources, boolean useVideo, boolean useAudio) {
		Clip srcClip = usg.getSourceClip();

		String assetID = (srcClip instanceof MetaClip) ? null : addOrGetAssetID(resources, srcClip, usg.getSourceMedia());
		if(assetID == null && !(srcClip instanceof MetaClip && srcClip.getMediaFile() != null)) {
			return null;
		}
		String fmtID = addOrGetFormatID(resources,usg.getSourceMedia());

		XMLString clip = parent.newAttributeTag("clip");
		clip.addValue("name",usg.getName());
		if(useVideo) {
			clip.addValue("lane",1L);
		}
		else {
			clip.addValue("lane",-1L);
		}
		// The offset is measured in the parent's source time: the usage's timeline in-point minus
		// the origin computed in outputSequence.
		Timecode offset = Timecode.subtract(usg.getIn(),parentOrigin);
		// Wrap negative offsets round by one day
		if(offset.getFrames() < 0) {
			// A negative offset gains 24 hours of frames in the offset's own format, so it stays
			// positive.
			final int OneDay = Timecode.componentsToFrames(24,0,0,0,offset.getFormat());
			offset = Timecode.add(offset,OneDay);
		}

		SourceMedia media = usg.getSourceMedia();
		clip.addValue("offset",tcToXML(offset,media,false));
		clip.addValue("duration",tcToXML(usg.getDuration(),media,false));
		clip.addValue("start",tcToXML(usg.getSourceIn(),media,true));
		clip.addValue("format",fmtID);
		clip.startTags();

		clip.addValue("note", usg.getNotes());

		XMLString anchor;
		// Without video, the clip element itself anchors the audio, and the audio node gets lane
		// 0, which is written with no lane attribute.
		if(useVideo) {
			anchor = addAVNodeClipUsage(clip,true,0,usg,resources);
		}
		else {
			anchor = clip;
		}
		if(useAudio) {
			addAVNodeClipUsage(anchor,false,useVideo ? -1 : 0,usg,resources);
		}
		return clip;
	}



	// ------------------------------------------------------------------------------------------------
	//		Look-up table of format names used by fcpxml
	// ------------------------------------------------------------------------------------------------

	private static String getClosestFormat(SourceMedia media,boolean timecodePALDefault) {
		// Picks an fcpxml format name for media, or returns null when media is null. The order is:
		// a format name already in the video description, exact table matches on size and rate,
		// and finally the nearest wider table row at the same rate. Size strings get " DV" and "
		// Anamorphic" suffixes so the special table rows can match.
		if(media == null) {
			return null;
		}

		String frameSize = media.getMetaData("EncodedDimension");
		if(frameSize == null) {
			frameSize = media.getFrameSize();
		}
		// The timecode rate is rounded to two decimals, and a trailing ".0" is dropped. 29.97
		// becomes "29.97" and 25.0 becomes "25". Results starting with "1" are replaced by the PAL
		// or NTSC default.
		String tcFmt = Double.toString(((int) (Timecode.getRoundedFPSForFormat(media.getTcFormat()) * 100.0 + 0.5))/100.0);
		if(tcFmt.endsWith(".0")) {
			tcFmt = tcFmt.substring(0,tcFmt.length() - 2);
		}
		if(tcFmt.startsWith("1")) {
			tcFmt = timecodePALDefault ? "25" : "29.97";
		}
		String frameRate = tcFmt;
		String video = media.getVideo();
		// Take the frame rate from the last word of the video description, e.g. "... 25fps)"
		if(video != null && video.endsWith("fps)")) {
			// A description ending "... 23.98fps)" yields "23.98", and one ending "... 25.0fps)"
			// yields "25".
			frameRate = video.substring(video.lastIndexOf(' ') + 1);
			frameRate = frameRate.substring(0, frameRate.length() - 4);
			if(frameRate.endsWith(".0")) {
				frameRate = frameRate.substring(0,frameRate.length() - 2);
			}
		}

		// Only the first word of the video description is compared. It is returned only when the
		// table knows it.
		if(video != null && video.startsWith("FFVideo")) {
			// Media already names a format; use it if it's a known one
			if(video.indexOf(' ') > 0) {
				video = video.substring(0,video.indexOf(' '));
			}
			for(int i=0; i<FORMATS.length / 4; i++) {
				if(FORMATS[i*4 + 0].equals(video)) {
					System.out.println("Found known " + video + " for " + frameSize + " " + frameRate);
					return video;
				}
			}
		}

		if(media.isDV()) {
			String tracks = media.getTracks();
			// vide/dv/dvcpro/420 720x480 (6.00 sec) [-]
			if(tracks != null && tracks.indexOf("vide/dv") >= 0) {
				// The tracks line is cut from "vide/dv" to the newline, then between the first
				// space and " (", so "vide/dv/dvcpro/420 720x480 (6.00 sec)" gives "720x480". This
				// is accepted only at 7 to 9 characters with 'x' at index 3 or 4, and parse errors
				// keep the earlier size.
				try {
					int p = tracks.indexOf("vide/dv");
					tracks = tracks.substring(p);
					p = tracks.indexOf('\n');
					if(p > 0) {
						tracks = tracks.substring(0,p);
					}
					tracks = tracks.substring(tracks.indexOf(' ')+1);
					tracks = tracks.substring(0,tracks.indexOf(" ("));
					if(tracks.length() >= 7 && tracks.length() <= 9 && (tracks.charAt(3) == 'x' || tracks.charAt(4) == 'x')) {
						frameSize = tracks;
					}
				}
				catch(Exception ex) {
					// ignore
				}
			}
			// The DV suffix is added even when parsing failed, so a size like "720x480 DV" matches
			// the DV rows.
			frameSize += " DV";
		}
		if(media.isAnamorphic()) {
			frameSize += " Anamorphic";
		}

		// The description rate is tried first, then the timecode rate, then the bare reported
		// frame size with no DV or anamorphic suffix.
		List<String> results = getFormatsMatching(frameSize, frameRate);
		if(results.size() == 0) {
			results = getFormatsMatching(frameSize, tcFmt);
		}
		if(results.size() == 0) {					// look for a format that's close enough...
			results = getFormatsMatching(media.getFrameSize(), tcFmt);
		}
		if(results.size() == 0) {
			// Don't know - base it on the frameSize and frameRate.
			int width = (frameSize == null || frameSize.indexOf('x') < 0) ? 0 : Integer.parseInt(frameSize.substring(0, frameSize.indexOf('x')));
			int smallestWidth = 99999;
			String bestFormat = "FFVideoFormatRateUndefined";
			for(int i=0; i<FORMATS.length / 4; i++) {
				if(FORMATS[i*4 + 3].startsWith(frameRate)) {
					int w = FORMATS[i*4 + 2].indexOf('x') < 0 ? 0 : Integer.parseInt(FORMATS[i*4 + 2].substring(0, FORMATS[i*4 + 2].indexOf('x')));
					if(w >= width && w < smallestWidth) {
						smallestWidth = w;
						bestFormat = FORMATS[i*4 + 0];
					}
				}
			}
			System.out.println("Found closest " + bestFormat + " for " + frameSize + " " + frameRate);
			return bestFormat;
		}
		else {
			for(int i=0; i<results.size(); i++) {
				System.out.println("Found " + results.get(i) + " for " + frameSize + " " + frameRate);
			}
			// Several matches are all logged, and the first in table order is used.
			return results.get(0);
		}
	}

	/**
	 * Returns the names of rows whose size equals frameSize exactly and whose rate starts with
	 * frameRate, in table order. ("1920x1080", "25") matches the 25i and 25p rows, so
	 * FFVideoFormat1080i50 comes first. A null frameSize matches nothing.
	 */
	private static List<String> getFormatsMatching(String frameSize, String frameRate) {
		List<String> results = new ArrayList<String>();
		for(int i=0; i<FORMATS.length / 4; i++) {
			if(FORMATS[i*4 + 2].equals(frameSize) && FORMATS[i*4 + 3].startsWith(frameRate)) {
				results.add(FORMATS[i*4 + 0]);
			}
		}
		return results;
	}

	/**
	 * Rows of four strings: format name, description, frame size (optionally with " DV" and/or "
	 * Anamorphic") and rate with a p or i suffix. Every lookup loops over length/4 and indexes
	 * i*4, so the array length must stay a multiple of four, and row order decides which of
	 * several matches wins.
	 */
	private static final String[] FORMATS = {
		"FFVideoFormat1080i50", "1080i HD 25i", "1920x1080", "25i",
		"FFVideoFormat1080i5994", "1080i HD 29.97i", "1920x1080", "29.97i",
		"FFVideoFormat1080p2398", "1080p HD 23.98p", "1920x1080", "23.98p",
		"FFVideoFormat1080p24", "1080p HD 24p", "1920x1080", "24p",
		"FFVideoFormat1080p25", "1080p HD 25p", "1920x1080", "25p",
		"FFVideoFormat1080p2997", "1080p HD 29.97p", "1920x1080", "29.97p",
		"FFVideoFormat1080p30", "1080p HD 30p", "1920x1080", "30p",
		"FFVideoFormat1080p50", "1080p HD 50p", "1920x1080", "50p",
		"FFVideoFormat1080p5994", "1080p HD 59.94p", "1920x1080", "59.94p",
		"FFVideoFormat1080p60", "1080p HD 60p", "1920x1080", "60p",
		"FFVideoFormat1280x1080i5994", "1080i HD 29.97i", "1280x1080", "29.97i",
		"FFVideoFormat1280x1080p2398", "1080p HD 23.98p", "1280x1080", "23.98p",
		"FFVideoFormat1280x1080p24", "1080p HD 24p", "1280x1080", "24p",
		"FFVideoFormat1280x1080p2997", "1080p HD 29.97p", "1280x1080", "29.97p",
		"FFVideoFormat1280x1080p30", "1080p HD 30p", "1280x1080", "30p",
		"FFVideoFormat1280x1080p5994", "1080p HD 59.94p", "1280x1080", "59.94p",
		"FFVideoFormat1280x1080p60", "1080p HD 60p", "1280x1080", "60p",
		"FFVideoFormat1440x1080i50", "1080i HD 25i", "1440x1080", "25i",
		"FFVideoFormat1440x1080i5994", "1080i HD 29.97i", "1440x1080", "29.97i",
		"FFVideoFormat1440x1080p2398", "1080p HD 23.98p", "1440x1080", "23.98p",
		"FFVideoFormat1440x1080p24", "1080p HD 24p", "1440x1080", "24p",
		"FFVideoFormat1440x1080p25", "1080p HD 25p", "1440x1080", "25p",
		"FFVideoFormat1440x1080p2997", "1080p HD 29.97p", "1440x1080", "29.97p",
		"FFVideoFormat1440x1080p30", "1080p HD 30p", "1440x1080", "30p",
		"FFVideoFormat1440x1080p50", "1080p HD 50p", "1440x1080", "50p",
		"FFVideoFormat1440x1080p5994", "1080p HD 59.94p", "1440x1080", "59.94p",
		"FFVideoFormat1440x1080p60", "1080p HD 60p", "1440x1080", "60p",
		"FFVideoFormat2048x1024p2398", "2K 23.98p", "2048x1024", "23.98p",
		"FFVideoFormat2048x1024p24", "2K 24p", "2048x1024", "24p",
		"FFVideoFormat2048x1024p25", "2K 25p", "2048x1024", "25p",
		"FFVideoFormat2048x1024p2997", "2K 29.97p", "2048x1024", "29.97p",
		"FFVideoFormat2048x1024p30", "2K 30p", "2048x1024", "30p",
		"FFVideoFormat2048x1024p50", "2K 50p", "2048x1024", "50p",
		"FFVideoFormat2048x1024p5994", "2K 59.94p", "2048x1024", "59.94p",
		"FFVideoFormat2048x1024p60", "2K 60p", "2048x1024", "60p",
		"FFVideoFormat2048x1080p2398", "2K 23.98p", "2048x1080", "23.98p",
		"FFVideoFormat2048x1080p24", "2K 24p", "2048x1080", "24p",
		"FFVideoFormat2048x1080p25", "2K 25p", "2048x1080", "25p",
		"FFVideoFormat2048x1080p2997", "2K 29.97p", "2048x1080", "29.97p",
		"FFVideoFormat2048x1080p30", "2K 30p", "2048x1080", "30p",
		"FFVideoFormat2048x1080p50", "2K 50p", "2048x1080", "50p",
		"FFVideoFormat2048x1080p5994", "2K 59.94p", "2048x1080", "59.94p",
		"FFVideoFormat2048x1080p60", "2K 60p", "2048x1080", "60p",
		"FFVideoFormat2048x1152p2398", "2K 23.98p", "2048x1152", "23.98p",
		"FFVideoFormat2048x1152p24", "2K 24p", "2048x1152", "24p",
		"FFVideoFormat2048x1152p25", "2K 25p", "2048x1152", "25p",
		"FFVideoFormat2048x1152p2997", "2K 29.97p", "2048x1152", "29.97p",
		"FFVideoFormat2048x1152p30", "2K 30p", "2048x1152", "30p",
		"FFVideoFormat2048x1152p50", "2K 50p", "2048x1152", "50p",
		"FFVideoFormat2048x1152p5994", "2K 59.94p", "2048x1152", "59.94p",
		"FFVideoFormat2048x1152p60", "2K 60p", "2048x1152", "60p",
		"FFVideoFormat2048x1556p2398", "2K 23.98p", "2048x1556", "23.98p",
		"FFVideoFormat2048x1556p24", "2K 24p", "2048x1556", "24p",
		"FFVideoFormat2048x1556p25", "2K 25p", "2048x1556", "25p",
		"FFVideoFormat2048x1556p2997", "2K 29.97p", "2048x1556", "29.97p",
		"FFVideoFormat2048x1556p30", "2K 30p", "2048x1556", "30p",
		"FFVideoFormat2048x1556p50", "2K 50p", "2048x1556", "50p",
		"FFVideoFormat2048x1556p5994", "2K 59.94p", "2048x1556", "59.94p",
		"FFVideoFormat2048x1556p60", "2K 60p", "2048x1556", "60p",
		"FFVideoFormat4096x2048p2398", "4K 23.98p", "4096x2048", "23.98p",
		"FFVideoFormat4096x2048p24", "4K 24p", "4096x2048", "24p",
		"FFVideoFormat4096x2048p25", "4K 25p", "4096x2048", "25p",
		"FFVideoFormat4096x2048p2997", "4K 29.97p", "4096x2048", "29.97p",
		"FFVideoFormat4096x2048p30", "4K 30p", "4096x2048", "30p",
		"FFVideoFormat4096x2048p50", "4K 50p", "4096x2048", "50p",
		"FFVideoFormat4096x2048p5994", "4K 59.94p", "4096x2048", "59.94p",
		"FFVideoFormat4096x2048p60", "4K 60p", "4096x2048", "60p",
		"FFVideoFormat4096x2160p2398", "4K 23.98p", "4096x2160", "23.98p",
		"FFVideoFormat4096x2160p24", "4K 24p", "4096x2160", "24p",
		"FFVideoFormat4096x2160p25", "4K 25p", "4096x2160", "25p",
		"FFVideoFormat4096x2160p2997", "4K 29.97p", "4096x2160", "29.97p",
		"FFVideoFormat4096x2160p30", "4K 30p", "4096x2160", "30p",
		"FFVideoFormat4096x2160p50", "4K 50p", "4096x2160", "50p",
		"FFVideoFormat4096x2160p5994", "4K 59.94p", "4096x2160", "59.94p",
		"FFVideoFormat4096x2160p60", "4K 60p", "4096x2160", "60p",
		"FFVideoFormat4096x2304p2398", "4K 23.98p", "4096x2304", "23.98p",
		"FFVideoFormat4096x2304p24", "4K 24p", "4096x2304", "24p",
		"FFVideoFormat4096x2304p25", "4K 25p", "4096x2304", "25p",
		"FFVideoFormat4096x2304p2997", "4K 29.97p", "4096x2304", "29.97p",
		"FFVideoFormat4096x2304p30", "4K 30p", "4096x2304", "30p",
		"FFVideoFormat4096x2304p50", "4K 50p", "4096x2304", "50p",
		"FFVideoFormat4096x2304p5994", "4K 59.94p", "4096x2304", "59.94p",
		"FFVideoFormat4096x2304p60", "4K 60p", "4096x2304", "60p",
		"FFVideoFormat4096x3112p2398", "4K 23.98p", "4096x3112", "23.98p",
		"FFVideoFormat4096x3112p24", "4K 24p", "4096x3112", "24p",
		"FFVideoFormat4096x3112p25", "4K 25p", "4096x3112", "25p",
		"FFVideoFormat4096x3112p2997", "4K 29.97p", "4096x3112", "29.97p",
		"FFVideoFormat4096x3112p30", "4K 30p", "4096x3112", "30p",
		"FFVideoFormat4096x3112p50", "4K 50p", "4096x3112", "50p",
		"FFVideoFormat4096x3112p5994", "4K 59.94p", "4096x3112", "59.94p",
		"FFVideoFormat4096x3112p60", "4K 60p", "4096x3112", "60p",
		"FFVideoFormat640x480p2398", "640x480 23.98p", "640x480", "23.98p",
		"FFVideoFormat640x480p24", "640x480 24p", "640x480", "24p",
		"FFVideoFormat640x480p25", "640x480 25p", "640x480", "25p",
		"FFVideoFormat640x480p2997", "640x480 29.97p", "640x480", "29.97p",
		"FFVideoFormat640x480p30", "640x480 30p", "640x480", "30p",
		"FFVideoFormat720p2398", "720p HD 23.98p", "1280x720", "23.98p",
		"FFVideoFormat720p24", "720p HD 24p", "1280x720", "24p",
		"FFVideoFormat720p25", "720p HD 25p", "1280x720", "25p",
		"FFVideoFormat720p2997", "720p HD 29.97p", "1280x720", "29.97p",
		"FFVideoFormat720p30", "720p HD 30p", "1280x720", "30p",
		"FFVideoFormat720p50", "720p HD 50p", "1280x720", "50p",
		"FFVideoFormat720p5994", "720p HD 59.94p", "1280x720", "59.94p",
		"FFVideoFormat720p60", "720p HD 60p", "1280x720", "60p",
		"FFVideoFormat720x486i5994", "NTSC SD 29.97i", "720x486", "29.97i",
		"FFVideoFormat720x486i5994_16x9", "NTSC SD 29.97i", "720x486 Anamorphic", "29.97i",
		"FFVideoFormat720x486p2398", "NTSC SD 23.98p", "720x486", "23.98p",
		"FFVideoFormat720x486p2398_16x9", "NTSC SD 23.98p", "720x486 Anamorphic", "23.98p",
		"FFVideoFormat720x486p2997", "NTSC SD 29.97p", "720x486", "29.97p",
		"FFVideoFormat720x486p2997_16x9", "NTSC SD 29.97p", "720x486 Anamorphic", "29.97p",
		"FFVideoFormat720x576i50", "PAL SD 25i", "720x576", "25i",
		"FFVideoFormat720x576i50_16x9", "PAL SD 25i", "720x576 Anamorphic", "25i",
		"FFVideoFormat720x576p25", "PAL SD 25p", "720x576", "25p",
		"FFVideoFormat720x576p25_16x9", "PAL SD 25p", "720x576 Anamorphic", "25p",
		"FFVideoFormat960x540p2398", "960x540 23.98p", "960x540", "23.98p",
		"FFVideoFormat960x540p24", "960x540 24p", "960x540", "24p",
		"FFVideoFormat960x540p25", "960x540 25p", "960x540", "25p",
		"FFVideoFormat960x540p2997", "960x540 29.97p", "960x540", "29.97p",
		"FFVideoFormat960x540p30", "960x540 30p", "960x540", "30p",
		"FFVideoFormat960x720p2398", "720p HD 23.98p", "960x720", "23.98p",
		"FFVideoFormat960x720p24", "720p HD 24p", "960x720", "24p",
		"FFVideoFormat960x720p25", "720p HD 25p", "960x720", "25p",
		"FFVideoFormat960x720p2997", "720p HD 29.97p", "960x720", "29.97p",
		"FFVideoFormat960x720p30", "720p HD 30p", "960x720", "30p",
		"FFVideoFormat960x720p50", "720p HD 50p", "960x720", "50p",
		"FFVideoFormat960x720p5994", "720p HD 59.94p", "960x720", "59.94p",
		"FFVideoFormat960x720p60", "720p HD 60p", "960x720", "60p",
		"FFVideoFormatDV720x480i5994", "NTSC SD 29.97i", "720x480 DV", "29.97i",
		"FFVideoFormatDV720x480i5994_16x9", "NTSC SD 29.97i", "720x480 DV Anamorphic", "29.97i",
		"FFVideoFormatDV720x480p2398", "NTSC SD 23.98p", "720x480 DV", "23.98p",
		"FFVideoFormatDV720x480p2398_16x9", "NTSC SD 23.98p", "720x480 DV Anamorphic", "23.98p",
		"FFVideoFormatDV720x480p2997", "NTSC SD 29.97p", "720x480 DV", "29.97p",
		"FFVideoFormatDV720x480p2997_16x9", "NTSC SD 29.97p", "720x480 DV Anamorphic", "29.97p",
		"FFVideoFormatDV720x576i50", "PAL SD 25i", "720x576 DV", "25i",
		"FFVideoFormatDV720x576i50_16x9", "PAL SD 25i", "720x576 DV Anamorphic", "25i",
		"FFVideoFormat1280x1080i50", "", "1280x1080", "25i",
		"FFVideoFormat1280x1080p25", "", "1280x1080", "25p",
		"FFVideoFormat1280x1080p50", "", "1280x1080", "50p",
		"FFVideoFormat2048x1536p2398", "", "2048x1536", "23.98p",
		"FFVideoFormat2048x1536p24", "", "2048x1536", "24p",
		"FFVideoFormat2048x1536p25", "", "2048x1536", "25p",
		"FFVideoFormat2048x1536p2997", "", "2048x1536", "29.97p",
		"FFVideoFormat2048x1536p30", "", "2048x1536", "30p",
		"FFVideoFormat2048x1536p50", "", "2048x1536", "50p",
		"FFVideoFormat2048x1536p5994", "", "2048x1536", "59.94p",
		"FFVideoFormat2048x1536p60", "", "2048x1536", "60p",
		"FFVideoFormat3840x2160p2398", "", "3840x2160", "23.98p",
		"FFVideoFormat3840x2160p24", "", "3840x2160", "24p",
		"FFVideoFormat3840x2160p25", "", "3840x2160", "25p",
		"FFVideoFormat3840x2160p2997", "", "3840x2160", "29.97p",
		"FFVideoFormat3840x2160p30", "", "3840x2160", "30p",
		"FFVideoFormat3840x2160p50", "", "3840x2160", "50p",
		"FFVideoFormat3840x2160p5994", "", "3840x2160", "59.94p",
		"FFVideoFormat3840x2160p60", "", "3840x2160", "60p",
		"FFVideoFormat5120x2160p2398", "", "5120x2160", "23.98p",
		"FFVideoFormat5120x2160p24", "", "5120x2160", "24p",
		"FFVideoFormat5120x2160p25", "", "5120x2160", "25p",
		"FFVideoFormat5120x2160p2997", "", "5120x2160", "29.97p",
		"FFVideoFormat5120x2160p30", "", "5120x2160", "30p",
		"FFVideoFormat5120x2160p50", "", "5120x2160", "50p",
		"FFVideoFormat5120x2160p5994", "", "5120x2160", "59.94p",
		"FFVideoFormat5120x2160p60", "", "5120x2160", "60p",
		"FFVideoFormat5120x2560p2398", "", "5120x2560", "23.98p",
		"FFVideoFormat5120x2560p24", "", "5120x2560", "24p",
		"FFVideoFormat5120x2560p25", "", "5120x2560", "25p",
		"FFVideoFormat5120x2560p2997", "", "5120x2560", "29.97p",
		"FFVideoFormat5120x2560p30", "", "5120x2560", "30p",
		"FFVideoFormat5120x2560p50", "", "5120x2560", "50p",
		"FFVideoFormat5120x2560p5994", "", "5120x2560", "59.94p",
		"FFVideoFormat5120x2560p60", "", "5120x2560", "60p",
		"FFVideoFormat5120x2700p2398", "", "5120x2700", "23.98p",
		"FFVideoFormat5120x2700p24", "", "5120x2700", "24p",
		"FFVideoFormat5120x2700p25", "", "5120x2700", "25p",
		"FFVideoFormat5120x2700p2997", "", "5120x2700", "29.97p",
		"FFVideoFormat5120x2700p30", "", "5120x2700", "30p",
		"FFVideoFormat5120x2700p50", "", "5120x2700", "50p",
		"FFVideoFormat5120x2700p5994", "", "5120x2700", "59.94p",
		"FFVideoFormat5120x2700p60", "", "5120x2700", "60p",
		"FFVideoFormat640x360p2997", "", "640x360", "29.97p"
	};

	// Get frame size for FCPX format code
	public static String getFrameSize(String format) {
		// Returns the size column as stored, suffixes included: "FFVideoFormatDV720x480i5994"
		// gives "720x480 DV". An unknown name gives null.
		for(int i=0; i<FORMATS.length / 4; i++) {
			if(FORMATS[i*4 + 0].equals(format)) {
				return FORMATS[i*4 + 2];
			}
		}
		return null;
	}

	// Get frame rate for FCPX format code
	public static String getFrameRate(String format) {
		// Returns the rate column, for example "25i" for FFVideoFormat1080i50. An unknown name
		// gives null.
		for(int i=0; i<FORMATS.length / 4; i++) {
			if(FORMATS[i*4 + 0].equals(format)) {
				return FORMATS[i*4 + 3];
			}
		}
		return null;
	}

	/**
	 * Console check of the table against the fixed name list below. It prints each table name
	 * missing from the list as "Removed", then, under "Added", each list name missing from the
	 * table as a ready-to-paste row with an empty description.
	 */
	public static void main(String[] args) {
		String[] formats = {"FFVideoFormatRateUndefined", "FFVideoFormat1080i50", "FFVideoFormat1080i5994", "FFVideoFormat1080p2398", "FFVideoFormat1080p24", "FFVideoFormat1080p25", "FFVideoFormat1080p2997", "FFVideoFormat1080p30", "FFVideoFormat1080p50", "FFVideoFormat1080p5994", "FFVideoFormat1080p60", "FFVideoFormat1280x1080i50", "FFVideoFormat1280x1080i5994", "FFVideoFormat1280x1080p2398", "FFVideoFormat1280x1080p24", "FFVideoFormat1280x1080p25", "FFVideoFormat1280x1080p2997", "FFVideoFormat1280x1080p30", "FFVideoFormat1280x1080p50", "FFVideoFormat1280x1080p5994", "FFVideoFormat1280x1080p60", "FFVideoFormat1440x1080i50", "FFVideoFormat1440x1080i5994", "FFVideoFormat1440x1080p2398", "FFVideoFormat1440x1080p24", "FFVideoFormat1440x1080p25", "FFVideoFormat1440x1080p2997", "FFVideoFormat1440x1080p30", "FFVideoFormat1440x1080p50", "FFVideoFormat1440x1080p5994", "FFVideoFormat1440x1080p60", "FFVideoFormat2048x1024p2398", "FFVideoFormat2048x1024p24", "FFVideoFormat2048x1024p25", "FFVideoFormat2048x1024p2997", "FFVideoFormat2048x1024p30", "FFVideoFormat2048x1024p50", "FFVideoFormat2048x1024p5994", "FFVideoFormat2048x1024p60", "FFVideoFormat2048x1080p2398", "FFVideoFormat2048x1080p24", "FFVideoFormat2048x1080p25", "FFVideoFormat2048x1080p2997", "FFVideoFormat2048x1080p30", "FFVideoFormat2048x1080p50", "FFVideoFormat2048x1080p5994", "FFVideoFormat2048x1080p60", "FFVideoFormat2048x1152p2398", "FFVideoFormat2048x1152p24", "FFVideoFormat2048x1152p25", "FFVideoFormat2048x1152p2997", "FFVideoFormat2048x1152p30", "FFVideoFormat2048x1152p50", "FFVideoFormat2048x1152p5994", "FFVideoFormat2048x1152p60", "FFVideoFormat2048x1536p2398", "FFVideoFormat2048x1536p24", "FFVideoFormat2048x1536p25", "FFVideoFormat2048x1536p2997", "FFVideoFormat2048x1536p30", "FFVideoFormat2048x1536p50", "FFVideoFormat2048x1536p5994", "FFVideoFormat2048x1536p60", "FFVideoFormat2048x1556p2398", "FFVideoFormat2048x1556p24", "FFVideoFormat2048x1556p25", "FFVideoFormat2048x1556p2997", "FFVideoFormat2048x1556p30", "FFVideoFormat2048x1556p50", "FFVideoFormat2048x1556p5994", "FFVideoFormat2048x1556p60", "FFVideoFormat3840x2160p2398", "FFVideoFormat3840x2160p24", "FFVideoFormat3840x2160p25", "FFVideoFormat3840x2160p2997", "FFVideoFormat3840x2160p30", "FFVideoFormat3840x2160p50", "FFVideoFormat3840x2160p5994", "FFVideoFormat3840x2160p60", "FFVideoFormat4096x2048p2398", "FFVideoFormat4096x2048p24", "FFVideoFormat4096x2048p25", "FFVideoFormat4096x2048p2997", "FFVideoFormat4096x2048p30", "FFVideoFormat4096x2048p50", "FFVideoFormat4096x2048p5994", "FFVideoFormat4096x2048p60", "FFVideoFormat4096x2160p2398", "FFVideoFormat4096x2160p24", "FFVideoFormat4096x2160p25", "FFVideoFormat4096x2160p2997", "FFVideoFormat4096x2160p30", "FFVideoFormat4096x2160p50", "FFVideoFormat4096x2160p5994", "FFVideoFormat4096x2160p60", "FFVideoFormat4096x2304p2398", "FFVideoFormat4096x2304p24", "FFVideoFormat4096x2304p25", "FFVideoFormat4096x2304p2997", "FFVideoFormat4096x2304p30", "FFVideoFormat4096x2304p50", "FFVideoFormat4096x2304p5994", "FFVideoFormat4096x2304p60", "FFVideoFormat4096x3112p2398", "FFVideoFormat4096x3112p24", "FFVideoFormat4096x3112p25", "FFVideoFormat4096x3112p2997", "FFVideoFormat4096x3112p30", "FFVideoFormat4096x3112p50", "FFVideoFormat4096x3112p5994", "FFVideoFormat4096x3112p60", "FFVideoFormat5120x2160p2398", "FFVideoFormat5120x2160p24", "FFVideoFormat5120x2160p25", "FFVideoFormat5120x2160p2997", "FFVideoFormat5120x2160p30", "FFVideoFormat5120x2160p50", "FFVideoFormat5120x2160p5994", "FFVideoFormat5120x2160p60", "FFVideoFormat5120x2560p2398", "FFVideoFormat5120x2560p24", "FFVideoFormat5120x2560p25", "FFVideoFormat5120x2560p2997", "FFVideoFormat5120x2560p30", "FFVideoFormat5120x2560p50", "FFVideoFormat5120x2560p5994", "FFVideoFormat5120x2560p60", "FFVideoFormat5120x2700p2398", "FFVideoFormat5120x2700p24", "FFVideoFormat5120x2700p25", "FFVideoFormat5120x2700p2997", "FFVideoFormat5120x2700p30", "FFVideoFormat5120x2700p50", "FFVideoFormat5120x2700p5994", "FFVideoFormat5120x2700p60", "FFVideoFormat640x360p2997", "FFVideoFormat640x480p2398", "FFVideoFormat640x480p24", "FFVideoFormat640x480p25", "FFVideoFormat640x480p2997", "FFVideoFormat640x480p30", "FFVideoFormat720p2398", "FFVideoFormat720p24", "FFVideoFormat720p25", "FFVideoFormat720p2997", "FFVideoFormat720p30", "FFVideoFormat720p50", "FFVideoFormat720p5994", "FFVideoFormat720p60", "FFVideoFormat720x486i5994", "FFVideoFormat720x486i5994_16x9", "FFVideoFormat720x486p2398", "FFVideoFormat720x486p2398_16x9", "FFVideoFormat720x486p2997", "FFVideoFormat720x486p2997_16x9", "FFVideoFormat720x576i50", "FFVideoFormat720x576i50_16x9", "FFVideoFormat720x576p25", "FFVideoFormat720x576p25_16x9", "FFVideoFormat960x540p2398", "FFVideoFormat960x540p24", "FFVideoFormat960x540p25", "FFVideoFormat960x540p2997", "FFVideoFormat960x540p30", "FFVideoFormat960x720p2398", "FFVideoFormat960x720p24", "FFVideoFormat960x720p25", "FFVideoFormat960x720p2997", "FFVideoFormat960x720p30", "FFVideoFormat960x720p50", "FFVideoFormat960x720p5994", "FFVideoFormat960x720p60", "FFVideoFormatDV720x480i5994", "FFVideoFormatDV720x480i5994_16x9", "FFVideoFormatDV720x480p2398", "FFVideoFormatDV720x480p2398_16x9", "FFVideoFormatDV720x480p2997", "FFVideoFormatDV720x480p2997_16x9", "FFVideoFormatDV720x576i50", "FFVideoFormatDV720x576i50_16x9"};

		for(int i=0; i<FORMATS.length / 4; i++) {
			String F = FORMATS[i*4 + 0];
			for(int j=0; j<formats.length; j++) {
				if(F.equals(formats[j])) {
					// Matched list entries are nulled, so the second pass sees only names the
					// table lacks.
					formats[j] = null;
					F = null;
					break;
				}
			}
			if(F != null) {
				System.out.println("Removed: " + F);
			}
		}

		System.out.println("\nAdded:");
		for(int i=0; i<formats.length; i++) {
			if(formats[i] != null) {
				String fmt = formats[i];
				// Drops the 13-character "FFVideoFormat" prefix. "FFVideoFormat640x360p2997"
				// leaves "640x360p2997", cut at 'p' to "640x360".
				String framesize = fmt.substring(13);
				int p = framesize.indexOf('p');
				if(p < 0) {
					p = framesize.indexOf('i');
				}
				// Names with no 'x' in the rest, such as "720p24" or "RateUndefined", get "??" for
				// the size.
				if(p > 0 && framesize.indexOf('x') > 0) {
					framesize = framesize.substring(0,p);
				}
				else {
					framesize = "??";
				}
				String fps;
				// The rate is read from the name's ending, for example "p2997" as "29.97p" and
				// "i50" as "25i". Unknown endings give "??".
				if(fmt.endsWith("p2398")) {
					fps = "23.98p";
				}
				else if(fmt.endsWith("p24")) {
					fps = "24p";
				}
				else if(fmt.endsWith("p25")) {
					fps = "25p";
				}
				else if(fmt.endsWith("p2997")) {
					fps = "29.97p";
				}
				else if(fmt.endsWith("p30")) {
					fps = "30p";
				}
				else if(fmt.endsWith("p50")) {
					fps = "50p";
				}
				else if(fmt.endsWith("p5994")) {
					fps = "59.94p";
				}
				else if(fmt.endsWith("p60")) {
					fps = "60p";
				}
				else if(fmt.endsWith("i50")) {
					fps = "25i";
				}
				else if(fmt.endsWith("i5994")) {
					fps = "29.97i";
				}
				else {
					fps = "??";
				}
				System.out.println("\t" + '"' + fmt + '"' + ", \"\", \"" + framesize + "\", \"" + fps + "\"," );
			}
		}
	}

}
