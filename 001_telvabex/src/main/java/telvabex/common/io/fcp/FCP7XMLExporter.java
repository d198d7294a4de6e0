/*
 * Serialises catalog clips, metaclips and sequences into an xmeml XML document, written to a
 * PrintWriter or returned as a string. exportFCPXML resets the per-export state, optionally pulls
 * the source clips of sequences into the export list, then writes each non-sequence clip inside
 * bin elements managed by BinGenerator, and finally writes every sequence. Clip and sequence
 * output share addBasicClipDetails, addClipItem, addMediaReference and addFileTag, which build
 * nested XMLString trees. ExportOptions flags steer the output toward sendToPremiere or sendToAAF
 * consumers. Every private writer depends on state that only exportFCPXML creates, so an export
 * must run first.
 */
package telvabex.common.io.fcp;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.DVInfo;
import telvabex.catdv.server.model.MarkerCategory;
import telvabex.catdv.server.model.MetaClip;
import telvabex.catdv.server.model.MetaData;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.model.StandardClip;
import telvabex.catdv.server.model.TimecodeEvent;
import telvabex.catdv.server.model.UserMessageException;
import telvabex.util.AvidCodecs;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;
import telvabex.util.Util;
import telvabex.util.XMLString;

public class FCP7XMLExporter {

	/**
	 * Chooses how AAF exports write metaclips with separate video and audio. Only PLAINSEQ and
	 * SUBCLIPSEQ add them to the sequence list in exportFCPXML, and PLAINSEQ, SUBCLIPSEQ and
	 * PLAINCLIP each pick a different outputSequence mode in the clip loop.
	 */
	public enum AAFMetaclipSequences { NONE, PLAINCLIP, PLAINSEQ, SUBCLIPSEQ };

	public static class ExportOptions
	{
		public AAFMetaclipSequences	aafMetaclips = AAFMetaclipSequences.NONE;

		public boolean useVersion5;
		public boolean sendToPremiere;
		public boolean sendToAAF;
		public boolean useBinHierarchy;
		public boolean replaceClips;
		public boolean linkToPreview;
		public boolean allowPreview;
		public boolean alwaysMapPaths;
		public boolean clipInfo;
		public boolean sequenceInfo;
		/**
		 * When set, SpannedClipOffset metadata is ignored; otherwise it shifts subclip offsets,
		 * and only for sendToPremiere exports.
		 */
		public boolean noSpanOffset;
		public boolean crMaker;
		/**
		 * Makes pathToUrl return media paths unchanged instead of building file URLs.
		 */
		public boolean rawPath;
		/**
		 * Length in seconds given to events and to still media of zero frames; 5 at 25 fps becomes
		 * 125 frames.
		 */
		public int stillDuration = 5; // in seconds
		public String createdBy;
		/**
		 * Written as hex into the last group of every UUID that makeUUID builds.
		 */
		public int systemIdHash;
	}

	/**
	 * Object used to locate a proxy file for a media file.
	 */
	public interface ProxyLocator {
		/**
		 * A null result leaves the proxy unused and the path taken from what else is known.
		 * addMediaReference calls this only when a locator and a source clip exist and paths are
		 * mapped, previews are linked, or a preview may stand in for missing media.
		 */
		public ProxyFile getProxyFile(Clip mediaClip, SourceMedia media);
	}

	/**
	 * Only the three-argument constructor sets the covered timecode range. addMediaReference
	 * prefers that range over the media's own start and end only when knowTimecode is true.
	 */
	public static class ProxyFile extends File {
		private Timecode start;
		private Timecode end;

		public ProxyFile(String path) {
			super(path);
		}

		public ProxyFile(File file) {
			super(file.getPath());
		}

		public ProxyFile(File file, Timecode start, Timecode end) {
			super(file.getPath());
			this.start = start;
			this.end = end;
		}

		public Timecode getStart() {
			return start;
		}
		public Timecode getEnd() {
			return end;
		}
		public boolean knowTimecode() {
			return start != null && end != null;
		}
	}

	private ExportOptions options;
	private ProxyLocator proxyLocator;
	/**
	 * UUIDs of every element written with one in the last export, in output order, returned by
	 * getLastUUIDs.
	 */
	private List<String> allUUIDs;
	/**
	 * File element ids already written; a repeated id becomes an empty reference to the first file
	 * element.
	 */
	private Set<String> fileIDs;
	/**
	 * Metaclips that exportFCPXML turned into sequences for AAF PLAINSEQ or SUBCLIPSEQ, consulted
	 * again when choosing how to write each metaclip.
	 */
	private Set<MetaClip> sequenceMetaclips;
	/**
	 * One synthesized clip per source media for usages without a source clip, so repeated usages
	 * of the same media share a clip and its id.
	 */
	private Map<SourceMedia, Clip> synthesizedClips;
	/**
	 * Maps a metaclip's id to the id of the fake video clip written in its place, so clipitems
	 * using the metaclip name the written clip as masterclipid.
	 */
	private Map<String, String> fakeClipIdMap;
	/**
	 * Note value stamped on usages of span-clip sequences; addClipItem then omits masterclipid for
	 * them.
	 */
	private static final String FAKE_BORIS = "fakeBoris";

	public FCP7XMLExporter(ExportOptions options, ProxyLocator proxyLocator) {
		this.options = options;
		this.proxyLocator = proxyLocator;
	}

	/**
	 * Returns null for a null list; otherwise captures the whole document in memory with the
	 * default UTF-8 declaration. The list may grow, since exportFCPXML inserts source clips into
	 * it.
	 */
	public String createFCPXML(List<Clip> clips, String overrideBin) throws IOException
	{
		if (clips == null) {
			return null;
		}
		else {
			StringWriter sw = new StringWriter();
			PrintWriter writer = new PrintWriter(sw);
			exportFCPXML(clips, overrideBin, writer, null);
			return sw.toString();
		}
	}

	public void exportFCPXML(List<Clip> clips, String overrideBin, PrintWriter writer, String encoding) throws IOException
	{
		// Per-export state is recreated here, so file id reuse and synthesized clips never carry
		// over between exports.
		allUUIDs = new ArrayList<String>();
		fileIDs = new HashSet<String>();
		sequenceMetaclips = new HashSet<MetaClip>();
		synthesizedClips = new HashMap<SourceMedia, Clip>();
		fakeClipIdMap = new HashMap<String, String>();

		// Premiere and AAF exports gather every source clip that a sequence uses but that is
		// missing from the list, so each is also written as a master clip.
		if (options.sendToPremiere || options.sendToAAF) {
			// Include linked sequences if required
			List<Sequence> seqs = new ArrayList<Sequence>();
			for(int i = 0; i < clips.size(); i++) {
				if (clips.get(i) instanceof Sequence)
					seqs.add((Sequence)clips.get(i));
				else if (options.sendToAAF && clips.get(i) instanceof MetaClip) {
					if (options.aafMetaclips == AAFMetaclipSequences.PLAINSEQ || options.aafMetaclips == AAFMetaclipSequences.SUBCLIPSEQ)	{
						MetaClip metaclip = (MetaClip)clips.get(i);
						// only do sequences for multimedia clips
						if (!metaclip.isSeparateVideoAndAudioClip() || metaclip.isSpannedClip()) {
							continue;
						}
						sequenceMetaclips.add(metaclip);
						seqs.add(metaclip.asSequence());
					}
				}
			}

			// Found source clips are inserted at the front in discovery order, pos counting how
			// many have been added. The caller's list grows in place, and the contains test stops
			// a clip already in the list from being added again.
			int pos = 0;
			for (Sequence seq : seqs) {
				seq.updateSourceTracks();
				for (int t = 0; t < seq.getNumTracks(); t++) {
					for (int j = 0; j < seq.getNumClips(t); j++) {
						ClipUsage u = seq.getClipUsage(j, t);
						// getSourceClip may synthesize a clip for a usage with no source clip; a
						// usage with neither a source clip nor media yields null and is skipped.
						Clip sc = getSourceClip(u);
						if (sc != null && !clips.contains(sc)) {
							System.out.println("Adding " + sc + " to list of clips being exported");
							clips.add(pos++, sc);
						}
					}
				}
			}
		} else {
			for (int i = 0; i < clips.size(); i++)
				if (clips.get(i) instanceof Sequence)
					((Sequence)clips.get(i)).updateSourceTracks();
		}

		// A null encoding or the name UTF8 is declared as UTF-8 and other names pass through
		// unchanged; only the declaration changes, not the writer.
		if (encoding == null || encoding.equals("UTF8")) encoding = "UTF-8";
		writer.println("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"yes\"?>");
		writer.println("<!DOCTYPE xmeml>");
		writer.println("<!-- Created by " + options.createdBy + " on " + Timestamp.now() + " -->");
		// useVersion5 also enables bin UUIDs in BinGenerator and marker colours in addMarkers.
		if (options.useVersion5)
			writer.println("<xmeml version=\"5\">");
		else
			writer.println("<xmeml version=\"3\">");
		writer.println("<importoptions>");
		writer.println("<createnewproject>FALSE</createnewproject>");
		writer.println("<defsequencepresetname>useFirstClipSettings</defsequencepresetname></importoptions>");
		
		BinGenerator binGenerator = new BinGenerator(writer);
		ArrayList<Sequence> sequences = new ArrayList<Sequence>();
		for(int i = 0; i < clips.size(); i++) {
			Clip clip = clips.get(i);
			// Non-media or partly analysed clips are dropped, sequences included.
			if (clip.isNonMediaOrPartAnalysed()) {
				System.out.println("Not exporting " + clip + " to FCP");
				continue;
			}
			// Sequences are written after all clips, so the fakeClipIdMap entries and file ids
			// from the clip pass already exist when their clipitems are written.
			if (clip instanceof Sequence) {
				sequences.add((Sequence)clip);
				continue;
			}

			// An override bin applies to every clip; otherwise the bin comes from FCP7Fields field
			// 1. BinGenerator writes tags only when the bin changes.
			String bin = overrideBin != null ? overrideBin : FCP7Fields.getValue(clip, 1);
			binGenerator.setBin(bin);

			// The branch order decides the metaclip form: a sendToPremiere fake video clip, then
			// spanned clips, then the three AAF modes, then a merged clip, else the fake video
			// clip. With linkToPreview set, metaclips go straight to outputClip.
			if (clip instanceof MetaClip && !options.linkToPreview) {
				MetaClip metaclip = (MetaClip)clip;
				if (options.sendToPremiere && metaclip.usesFakeVideoClip()) {
					clip = metaclip.getFakeVideoClip();
					outputClip(writer, clip);
				}
				else if (metaclip.isSpannedClip()) {
					Sequence sequence = metaclip.asSequence();
					outputSequence(writer, sequence, options.sendToAAF ? SeqType.BORIS_SPAN_CLIP : SeqType.NORMAL_SEQUENCE);
				}
				else if (options.sendToAAF && options.aafMetaclips == AAFMetaclipSequences.PLAINSEQ && metaclip.isSeparateVideoAndAudioClip() && sequenceMetaclips.contains(metaclip)) {
					Sequence sequence = metaclip.asSequence();
					outputSequence(writer, sequence, SeqType.NORMAL_SEQUENCE);
				}
				else if (options.sendToAAF && options.aafMetaclips == AAFMetaclipSequences.SUBCLIPSEQ && metaclip.isSeparateVideoAndAudioClip() && sequenceMetaclips.contains(metaclip)) {
					Sequence sequence = metaclip.asSequence();
					outputSequence(writer, sequence, SeqType.BORIS_SUBCLIP_AS_SEQUENCE);
				}
				else if (options.sendToAAF && options.aafMetaclips == AAFMetaclipSequences.PLAINCLIP && metaclip.isSeparateVideoAndAudioClip()) {
					Sequence sequence = metaclip.asSequence();
					outputSequence(writer, sequence, SeqType.BORIS_SPAN_CLIP);
				}
				else if (metaclip.isSeparateVideoAndAudioClip()) {
					outputMergedClip(writer, metaclip);
				}
				else {
					// output the metaclip's fake video clip instead
					clip = metaclip.getFakeVideoClip();
					// The mapping is stored before the null check. A null fake clip maps to a null
					// id and then aborts the export with a user message.
					fakeClipIdMap.put(getClipId(metaclip), getClipId(clip));
					System.out.println("Not separate video & audio " + metaclip + "; outputting " + clip);
					if (clip == null)
						throw new UserMessageException("That's not a valid clip to export: " + metaclip);

					outputClip(writer, clip);
				}
			}
			else
				outputClip(writer, clip);	// normal Clip or we're trying to link to a proxy
		}

		// Without an override, open bins are closed before the sequences, so sequences sit at the
		// top level. With an override, sequences stay in that bin until the final setBin(null).
		if (overrideBin == null) {
			binGenerator.setBin(null);
		}
		for (int i = 0; i < sequences.size(); i++) {
			outputSequence(writer, sequences.get(i), SeqType.NORMAL_SEQUENCE);
		}
		binGenerator.setBin(null);
		writer.println("</xmeml>");

		// The caller's writer is closed here, so it cannot take more output after the export.
		writer.close();
	}

	/**
	 * Returns the UUIDs of the most recent export; it must follow exportFCPXML, which creates the
	 * list.
	 */
	public String[] getLastUUIDs() {
		String[] uuids = new String[allUUIDs.size()];
		allUUIDs.toArray(uuids);
		return uuids;
	}

	public static String pathToUrl(String mediaPath, boolean rawPath) {
		if (rawPath)
			return mediaPath;

		String uri = new File(mediaPath).toURI().toString();
		if (uri.startsWith("file:/") && !uri.startsWith("file://"))
			uri = "file://localhost" + uri.substring(5);


		String path = mediaPath;
		char separator = Util.guessSeparatorChar(path);
		if (separator != '/')
			path = path.replace(separator, '/');

		if (path.startsWith("eamedia:"))
			return "eamedia://" + path.substring(9);

		if (!path.startsWith("/"))
			path = "/" + path;

		String uri2 = (path.startsWith("//")? "file:" : "file://localhost") + Util.utf8Encode(path);
		if (!uri.equals(uri2))
			System.out.println("Warning: " + uri + " or " + uri2);
		return uri2;
	}


	/**
	 * Returns null for a null or empty string. A well-formed 36-character GUID is returned
	 * uppercased. Otherwise non-hex text is replaced by the hex of its hashCode, the hex is
	 * left-padded to eight digits, and any digits past eight are hashed into the second group.
	 */
	public static String makeUUID(String s, int systemIdHash)
	{
		if (s == null || s.length() == 0)
			return null;

		s = s.toUpperCase();
		// FCP uuids are formatted as guids 12345678-1234-1234-1234-123456789012
		// Some IDs, eg clip ids, are very likely to be valid uuids, others can be forced to be by swabbing content.
		// Our preference here is for it to be a hex number being used as a uuid basis minus the version stuff, but if that's not the
		// case then we use the hashcode instead of our id.
		boolean allHex = true;
		boolean isUUID = s.length() == 36;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean isHex = (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
			allHex = allHex && isHex;
			// isUUID survives only with length 36, '-' at positions 8, 13, 18 and 23 and hex
			// elsewhere. The dashes make allHex false, so a dashed string that fails this test is
			// hashed.
			isUUID = isUUID && ((i == 8 || i == 13 || i == 18 || i == 23 ? c == '-' : isHex));	// will set false here if it's not a proper guid
		}
		if (isUUID)
			return s;

		if (!allHex) {
			// not hex, so use the hash code instead
			s = Integer.toHexString(s.hashCode()).toUpperCase();
		}

		// Conform to the desired format
		while (s.length() < 8) {
			s = "0" + s;
		}

		// For 1234567890AB the first group is 12345678 and the second is the last four characters
		// of Util.toHexString8 of the hashCode of 90AB; an exactly eight-digit input uses hash 0.
		int hash;
		if (s.length() == 8) {
			hash = 0;
		}
		else {
			hash = s.substring(8).hashCode();
			s = s.substring(0, 8);
		}
		String verId = "0000";
		String systemId = Util.toHexString8(systemIdHash);
		// The third and fourth groups are fixed at 4000 and 8000, and the last group is 0000
		// followed by the system id hex.
		s = s + "-" + Util.toHexString8(hash).substring(4) + "-4000-8000-" + verId + systemId;
		return s;
	}

	/**
	 * Reformat a UMID (64 char string of hex digits) to the format generated by MXF processing.
	 */
	public static String formatUMID(String umid)
	{
		// Null, already dotted, or non-64-character input comes back unchanged. Otherwise a dot
		// follows every eighth character, giving eight groups and 71 characters.
		if (umid == null || umid.indexOf('.') >= 0 || umid.length() != 64)
			return umid;
		return umid.substring(0, 8) + "." +
			   umid.substring(8, 16) + "." +
			   umid.substring(16, 24) + "." +
			   umid.substring(24, 32) + "." +
			   umid.substring(32, 40) + "." +
			   umid.substring(40, 48) + "." +
			   umid.substring(48, 56) + "." +
			   umid.substring(56);
	}


	/**
	 * Returns the usage's own source clip when set. Otherwise it builds a StandardClip from the
	 * usage's name, tape, bin, notes and source range plus the media's start and end, and caches
	 * it per SourceMedia. Later usages of the same media reuse the first usage's range, and a
	 * usage without media returns null.
	 */
	private Clip getSourceClip(ClipUsage usg) {
		Clip src = usg.getSourceClip();
		if (src == null) {
			// no source clip, so synthesize one (once per media) from the usage
			SourceMedia media = usg.getSourceMedia();
			src = synthesizedClips.get(media);
			if (src == null && media != null) {
				System.out.println("Create fake clip from " + usg);
				src = new StandardClip("Fake clip from usg", usg.getName(),usg.getTape(),usg.getBin(),
						media.getStart(), media.getEnd(), usg.getSourceIn(), usg.getSourceOut(),
						null, Clip.QT_MOVIE, null, null, usg.getNotes(), null, false, null, (short)0, null, null, media, null, null);
				synthesizedClips.put(media, src);
			}
		}
		return src;
	}

	/**
	 * Tracks which bins are open in the output and writes the closing and opening tags needed to
	 * move to another bin; setBin(null) closes every open bin.
	 */
	private class BinGenerator
	{
		private PrintWriter writer;
		/**
		 * Slash-separated path of the open bins, or null when none is open; it changes only
		 * through setBin.
		 */
		private String currentBin; // extended bin name

		BinGenerator(PrintWriter writer) {
			this.writer = writer;
		}

		void setBin(String bin) {
			// An empty name means no bin, so switching from a bin to "" closes it.
			if (bin != null && bin.length() == 0)
				bin = null;

			if (Util.equals(bin, currentBin))
				return;
			
			if (options.useBinHierarchy) {
				setBinHierarchy(bin);
			} else {
				setBinFlat(bin);
			}
			currentBin = bin;
		}

		private void setBinFlat(String bin) {
			if (currentBin != null)
				writer.println("</children></bin>");
			if (bin != null)
				writeBin(bin);
		}

		private void writeBin(String bin) {
			writer.println("<bin>\n <name>" + XMLString.xmlEncode(bin, true) + "</name>\n");
			if (options.useVersion5) {
				writer.println(" <uuid>" + makeUUID(bin, options.systemIdHash) + "</uuid>\n" +
						" <updatebehavior>addifnotfound</updatebehavior>\n");
			}
			writer.println("<children>\n");
		}

		/**
		 * From A/B/C to A/D the shared prefix is one element, so two bins are closed and D is
		 * opened. A null side counts as an empty path.
		 */
		private void setBinHierarchy(String bin) {
			// exit old bins until both old/new match
			String[] currentStack = currentBin == null ? new String[0] : Util.split(currentBin, '/');
			String[] newStack = bin == null ? new String[0] : Util.split(bin, '/');

			int common = 0;
			for (; common < currentStack.length && common < newStack.length; common++)
				if (!currentStack[common].equals(newStack[common]))
					break;

			for (int i = common; i < currentStack.length; i++) {
				writer.println("</children></bin>");
			}
			// create new bins
			for (int i = common; i < newStack.length; i++) {
				// Backslashes inside a segment are written as slashes in that bin's name.
				writeBin(newStack[i].replace('\\','/'));
			}
		}
	}

	/**
	 * Writes a master clip. When the media has video or linked audio, it writes a media element
	 * with one video clipitem and one audio clipitem per linked channel; otherwise it writes a
	 * direct file reference. The first media start found becomes the base for marker positions.
	 */
	private void outputClip(PrintWriter writer, Clip clip)
	{
		XMLString xml = new XMLString(2, "clip", getClipId(clip));
		if (options.sendToPremiere) {
			xml.addValue("explodedTracks", "true");
		}
		xml.startTags();
		xml.setStrict();
		short tcFmt = addBasicClipDetails(xml, clip);
		Timecode mediaStart = null;
		xml.addValue("masterclipid", getClipId(clip));
		xml.addValue("ismasterclip", "TRUE");

		addInOutSelection(xml, tcFmt, clip);

		SourceMedia media = clip.getSourceMedia();
		int numAudioTracks = media == null ? 0 : media.getAudioTracks();
		int audioChansPerTrack = media == null ? 0 : media.getAudioChannelsPerTrack();
		// Each channel of each audio track becomes its own linked audio track, so 2 tracks of 2
		// channels give 4.
		int numLinkedAudioTracks = numAudioTracks * audioChansPerTrack;
		if (options.linkToPreview && (clip instanceof MetaClip) && numLinkedAudioTracks > 2)
			// when linking a metaclip to its preview, link only a single audio track
			numLinkedAudioTracks = 1;
		boolean hasVideo = media != null && media.getVideo() != null;

		if (media != null && (hasVideo || numLinkedAudioTracks != 0))
		{
			XMLString mtag = xml.newTag("media");
			if (hasVideo)
			{
				XMLString video = mtag.newTag("video");
				XMLString vtag = video.newTag("track");
				Timecode ms = addClipItem(tcFmt, clip, null, vtag, "video", 1, numAudioTracks, audioChansPerTrack, 1);
				if (mediaStart == null)
					mediaStart = ms;
			}

			XMLString audio = mtag.newTag("audio");
			for (int i = 0; i < numLinkedAudioTracks; i++)
			{
				XMLString atag = audio.newTag("track");
				Timecode ms = addClipItem(tcFmt, clip, null, atag, "audio", i+1, numAudioTracks, audioChansPerTrack, 1);
				if (mediaStart == null)
					mediaStart = ms;
			}

			// Falls back to the clip's in point when no clipitem returned a media start.
			mediaStart = mediaStart != null ? mediaStart : clip.getIn();
		}
		else
			mediaStart = addMediaReference(xml, media, clip, null, tcFmt);

		addMarkers(xml, clip.getTimecodeEvents(), mediaStart, tcFmt);

		writer.println(xml.toString());
		writer.println("");
	}

	/**
	 * Ids are the type prefix plus the hex hashCode, so one object gets the same id wherever it is
	 * referenced in an export. The first matching instanceof test picks the prefix.
	 */
	private String getClipId(Object clip)
	{
		if (clip == null)
			return null;

		String prefix = clip instanceof Sequence ? "seq-" : clip instanceof MetaClip ? "metaclip-" : clip instanceof SourceMedia ? "media-" : "clip-";
		return prefix + Integer.toHexString(clip.hashCode());
	}

	/**
	 * A null media returns null, and a failed AvidCodecs lookup is only logged.
	 */
	private String getAvidCodec(SourceMedia media)
	{
		String avidcodec = null;
		if (media != null) {
			avidcodec = AvidCodecs.getAvidCodecAndResolutionID(media.getVideo(), media.getMetaData());
			if (avidcodec == null)
				System.out.println("*** Failed to find AvidCodec for " + media + " ***");
		}
		return avidcodec;
	}


	/**
	 * Writes a metaclip whose members hold separate video and audio as one clip. The first video
	 * member after sorting becomes the only video track, and each audio-only member gets its own
	 * audio track. The deferred video and audio tags are attached only when a track of that kind
	 * was written.
	 */
	private void outputMergedClip(PrintWriter writer, MetaClip metaclip)
	{
		XMLString xml = new XMLString(1, "clip", getClipId(metaclip));
		xml.setStrict();
		short tcFmt = addBasicClipDetails(xml, metaclip);
		addInOutSelection(xml, tcFmt, metaclip);

		int numAudioTracks = 0;
		for (int i = 0; i < metaclip.getNumClips(); i++)
		{
			Clip clip = metaclip.getClip(i);
			if (clip.isAudioOnly())
				numAudioTracks++;
		}
		XMLString mediaTag = xml.newTag("media");
		XMLString video = xml.newDeferredTag("video");
		int videoNum = 0;
		XMLString audio = xml.newDeferredTag("audio");
		int audioNum = 0;
		Timecode mediaStart = null;

		List<Clip> sortedMetaclipMembers = new ArrayList<Clip>(metaclip.asList());
		// Orders members by numeric MXF FileTrackNum metadata, with a missing value counting as 0,
		// then by name, so 2 sorts before 10. A non-numeric value skips the number test and
		// compares names only.
		Collections.sort(sortedMetaclipMembers, new Comparator<Clip>() {
			@Override
			public int compare(Clip c1, Clip c2) {
				try {
					String tmp = c1.getMetaData("MXF FileTrackNum");
					int tk1 = tmp == null ? 0 : Integer.parseInt(tmp);
					tmp = c2.getMetaData("MXF FileTrackNum");
					int tk2 = tmp == null ? 0 : Integer.parseInt(tmp);
					if (tk1 != tk2)
						return tk1 < tk2 ? -1 : 1;
				}
				catch (NumberFormatException e) {}
				return Util.toString(c1.getName()).compareTo(Util.toString(c2.getName()));
			}
		});
		for (Clip metaclipMember : sortedMetaclipMembers)
		{
			if (metaclipMember.isEvent())
				continue;

			if (metaclipMember.isAudioOnly())
			{
				XMLString atag = audio.newTag("track");
				audioNum++;
				// Each audio member is written as a single-channel item with source track 1.
				addClipItem(tcFmt, metaclipMember, null, atag, "audio", 1, numAudioTracks, 1, 1);
			}
			else
			{
				videoNum++;
				if (videoNum == 1)
				{
					XMLString vtag = video.newTag("track");
					// just the one video clip supported
					mediaStart = addClipItem(tcFmt, metaclipMember, null, vtag, "video", 1, numAudioTracks, 1, 1);
				}
			}
		}
		if (videoNum > 0)
			mediaTag.addTag(video);
		if (audioNum > 0)
			mediaTag.addTag(audio);

		mediaStart = mediaStart != null ? mediaStart : metaclip.getIn();
		addMarkers(xml, metaclip.getTimecodeEvents(), mediaStart, tcFmt);

		writer.println(xml.toString());
		writer.println("");
	}


	/**
	 * Name precedence is FCP7Fields field 0, then the clip name, then Untitled. For AAF, a name
	 * equal to the media name and ending in a three-character extension loses it, so shot.mov
	 * becomes shot.
	 */
	private String getName(Clip clip)
	{
		String name = FCP7Fields.getValue(clip, 0);
		if (name == null || name.length() == 0)
			name = clip.getName();
		if (name == null || name.length() == 0)
			name = "Untitled";
		SourceMedia sourceMedia = clip.getSourceMedia();
		if (options.sendToAAF && sourceMedia != null && name.equals(sourceMedia.toString())
				&& name.lastIndexOf('.') == name.length() - 4 && name.length() > 4)
			name = name.substring(0, name.length() - 4);
		return name;
	}

	/**
	 * Writes the uuid, name, rate, duration, anamorphic flag, timecode and logging or user-comment
	 * tags shared by clips and sequences. Returns the format settled by addRateTag, which callers
	 * then use for their frame counts.
	 */
	private short addBasicClipDetails(XMLString xml, Clip clip)
	{
		String uuid = makeUUID(clip.getClipRef(), options.systemIdHash);
		if (uuid != null)
		{
			xml.addValue("uuid", uuid);
			if (options.replaceClips)
				xml.addValue("updatebehavior", "replaceoradd");
			// Each UUID is recorded for getLastUUIDs, repeats included when a clip ref is written
			// twice.
			allUUIDs.add(uuid);
		}

		String name = getName(clip);	// of clip
		xml.addValue("name", name);
		short tcFmt = clip.getTcFormat();
		tcFmt = addRateTag(xml, tcFmt);
		Timecode duration = clip.getDuration();
		if (clip.isEvent())
		{
			// Events have no real duration, so they get stillDuration seconds.
			duration = new Timecode(0, 0, options.stillDuration, 0, tcFmt);
		}
		xml.addValue("duration", duration.getFrames(tcFmt));		// (of clip!)

		DVInfo info = clip.getDVInfo();
		// NB! This refers to anamorphic not widescreen
		boolean widescreen = (info != null && info.isWidescreen()) || (clip.getSourceMedia() != null && clip.getSourceMedia().isAnamorphic());
		xml.addValue("anamorphic", widescreen ? "TRUE" : null);

		XMLString timecode = xml.newTag("timecode");
		timecode.addValue("string", Timecode.convert(clip.getIn(), tcFmt).toLeadingZeroStr());
		timecode.addValue("frame", clip.getIn().getFrames(tcFmt));
		// Only formats 2997 and 5994 are marked drop-frame.
		timecode.addValue("displayformat", tcFmt == 2997 || tcFmt == 5994 ? "DF" : "NDF");

		// AAF exports replace the logging, comment and label tags with name/value usercomment
		// pairs, which also carry every user field.
		if (!options.sendToAAF)
		{
			XMLString log = xml.newTag("logginginfo");
			log.setStrict();
			log.addValue("good", Util.equals(clip.getGood(), "Good") ? "TRUE" : null);
			log.addValue("description", FCP7Fields.getValue(clip, 4));
			log.addValue("scene", FCP7Fields.getValue(clip, 5));
			log.addValue("shottake", FCP7Fields.getValue(clip, 6));
			log.addValue("lognote", FCP7Fields.getValue(clip, 3));

			XMLString comments = xml.newTag("comments");
			comments.addValue("mastercomment1", FCP7Fields.getValue(clip, 12));
			comments.addValue("mastercomment2", FCP7Fields.getValue(clip, 13));
			comments.addValue("mastercomment3", FCP7Fields.getValue(clip, 14));
			comments.addValue("mastercomment4", FCP7Fields.getValue(clip, 15));
			comments.addValue("clipcommenta", FCP7Fields.getValue(clip, 7));
			comments.addValue("clipcommentb", FCP7Fields.getValue(clip, 8));

			XMLString labels = xml.newTag("labels");
			labels.addValue("label", FCP7Fields.getValue(clip, 9));
			labels.addValue("label2", FCP7Fields.getValue(clip, 10));
		}
		else
		{
			XMLString xmlUserComments = xml.newTag("usercomments");
			addUserComment(xmlUserComments, "mastercomment1", FCP7Fields.getValue(clip, 12));
			addUserComment(xmlUserComments, "mastercomment2", FCP7Fields.getValue(clip, 13));
			addUserComment(xmlUserComments, "mastercomment3", FCP7Fields.getValue(clip, 14));
			addUserComment(xmlUserComments, "mastercomment4", FCP7Fields.getValue(clip, 15));
			addUserComment(xmlUserComments, "clipcommenta", FCP7Fields.getValue(clip, 7));
			addUserComment(xmlUserComments, "clipcommentb", FCP7Fields.getValue(clip, 8));

			Map<String,String> userFields = FCP7Fields.getUserFields(clip);
			for (String userFieldName : userFields.keySet())
				addUserComment(xmlUserComments, userFieldName, userFields.get(userFieldName));
		}

		xml.addValue("defaultangle", FCP7Fields.getValue(clip, 16));
		return tcFmt;
	}

	private void addUserComment(XMLString xmlUserComments, String commentName, String commentValue)
	{
		XMLString xmlUserComment = xmlUserComments.newTag("usercomment");
		xmlUserComment.addValue("name", commentName);
		xmlUserComment.addValue("value", commentValue);
	}


	/**
	 * Uses the secondary in and out when set, else the main ones; an out missing in both falls
	 * back to the in point. Values are frames from the clip start, so start 10:00:00:00 and in
	 * 10:00:01:00 at 25 fps give in 25.
	 */
	private void addInOutSelection(XMLString xml, short tcFmt, Clip clip)
	{
		Timecode start = clip.getStart();
		clip.getEnd();
		Timecode in = clip.getIn2();
		if (in == null) in = clip.getIn();
		Timecode out = clip.getOut2();
		if (out == null) out = clip.getOut();
		if (out == null) out = clip.getIn();

		// in and out are relative to the start of the clip
		xml.addValue("in", in.getFrames(tcFmt) - start.getFrames(tcFmt));
		xml.addValue("out", out.getFrames(tcFmt) - start.getFrames(tcFmt));
	}


	/**
	 * Writes the file element, plus subclipinfo when needed, for a clip or a usage, and returns
	 * the media start used as the base for markers and usage in points. It requires src or usg to
	 * be non-null.
	 */
	private Timecode addMediaReference(XMLString xml, SourceMedia media, Clip src, ClipUsage usg, short tcFmt)
	{
		// Media with neither a duration nor a QT file counts as unanalysed and is treated as
		// absent.
		if (media != null && media.getDuration() == null && media.getQTFile() == null) {
			media = null; // media hasn't actually been analysed
		}

		// Must have either media or a clip- which needs to be matched up to a proxy, or
		// just a clipusage
		File mediaFile = null; // origin for path
		ProxyFile proxyFile = null;

		boolean alwaysMapPaths = options.alwaysMapPaths;
		boolean allowPreview = options.allowPreview;
		boolean linkToPreview = options.linkToPreview;
		// Its result becomes both the proxy and the path origin.
		if (src != null && proxyLocator != null && (alwaysMapPaths || linkToPreview || (allowPreview && (media == null || media.getQTFile() == null))))
		{
			proxyFile = proxyLocator.getProxyFile(src, media);
			mediaFile = proxyFile;
		}
		else if (media != null && !linkToPreview)
		{
			mediaFile = media.getQTFile();
			if (mediaFile == null)
			{
				mediaFile = media.createMovieFile();
			}
		}

		// Calculate things based on whether we have a proxy, media, clip or just usage
		Timecode mediaStart, mediaEnd, mediaDuration;
		String mediaPath, mediaName, mediaTape;
		// Values come from the first available of a proxy with known timecode, the media, the
		// source clip, and finally the usage.
		if (proxyFile != null && proxyFile.knowTimecode()) {
			// this is a proxy with start and end time known
			mediaStart = proxyFile.getStart();
			mediaEnd = proxyFile.getEnd();
			mediaDuration = Timecode.subtract(mediaEnd, mediaStart);
			mediaPath = proxyFile.getPath();
			mediaName = proxyFile.getName();
			mediaTape = FCP7Fields.getValue(src, 2);
		}
		else if (media != null) {
			mediaStart = media.getStart();
			mediaDuration = media.getDuration();
			mediaEnd = Timecode.add(mediaStart, mediaDuration);
			mediaName = media.toString();
			mediaTape = src != null ? FCP7Fields.getValue(src, 2) : Util.toString(media.getTape());
			mediaPath = mediaFile != null ? mediaFile.getPath() : (linkToPreview ? null : media.getMediaPath());
		}
		else if (src != null)
		{
			mediaStart = src.getIn();
			mediaEnd = src.getOut();
			mediaDuration = src.getDuration();
			mediaName = src.getName();
			mediaTape = FCP7Fields.getValue(src, 2);
			mediaPath = mediaFile != null ? mediaFile.getPath() : null;
		}
		else {
			mediaStart = usg.getSourceIn();
			mediaEnd = usg.getSourceOut();
			mediaDuration = usg.getDuration();
			mediaName = usg.getName();
			mediaTape = FCP7Fields.getValue(usg, 2);
			mediaPath = null;
		}

		// A zero-frame still gets stillDuration seconds; for a usage, the block below replaces
		// this with the usage's own duration.
		if (media != null && media.isStill() && mediaDuration.getFrames() == 0) {
			mediaDuration = new Timecode(0, 0, options.stillDuration, 0, tcFmt);
			mediaEnd = Timecode.add(mediaStart, mediaDuration);
		}

		// The media start must share the source clip's timecode format, because frame counts below
		// are subtracted across the two.
		if (src != null && mediaStart.getFormat() != src.getTcFormat())
			throw new RuntimeException("Can't add " + src + " as tcfmt differs from media");
		if (mediaDuration == null)
			throw new RuntimeException("Can't add " + src);

		// Check we have enough media
		Timecode start = usg != null ? usg.getSourceIn() : src.getStart();
		Timecode end = usg != null ? usg.getSourceOut() : src.getEnd();

		if (usg != null && media != null && media.isStill()) {
			// the usage decides how long the duration is for still!
			mediaDuration = usg.getDuration();
			System.out.println("Stretching duration of still " + media + " to " + mediaDuration);
			mediaEnd = Timecode.add(mediaStart, mediaDuration);
		}

		// If the media runs 10:00:00:00 to 10:01:00:00 but the required range is 09:59:50:00 to
		// 10:00:30:00, the media starts too late. The file is then described as covering exactly
		// the required range, under the clip or usage name.
		if (mediaStart.compareTo(start) > 0 || mediaEnd.compareTo(end) < 0)
		{
			System.out.println("insufficient media for " + (usg != null ? usg : src) + " in " + media);
			mediaStart = start;
			mediaEnd = end;
			mediaDuration = Timecode.subtract(end, start);
			mediaName = (src != null ? src : usg).getName();
			mediaTape = FCP7Fields.getValue((src != null ? src : usg), 2);
			mediaPath = mediaFile != null ? mediaFile.getPath() : null;
		}

		// Spanned clip offset
		Timecode spannedClipOffset = null;
		// The offset is read only for sendToPremiere exports without noSpanOffset; a malformed
		// value is logged and ignored.
		try {
			String tmp = src == null ? null : src.getMetaData("SpannedClipOffset");
			if (tmp != null && options.sendToPremiere && !options.noSpanOffset)
				spannedClipOffset = Timecode.newTimecode(src.getTcFormat(), tmp);
		} catch (Exception ex) {
			System.out.println("** Bad SpannedClipOffset: " + ex);
		}

		// subclipinfo is written for non-primary clips and for offset clips. At 25 fps, media of 0
		// to 1000 frames with clip in 100 and out 400 gives startoffset 100, and endoffset 599
		// without a usage or 600 with one.
		if (src != null && (!src.isPrimary() || spannedClipOffset != null))
		{
			XMLString subclip = xml.newTag("subclipinfo");
			start = src.getIn();
			end = src.getOut();
			if (spannedClipOffset != null) {
				start = Timecode.add(start, spannedClipOffset);
				end = Timecode.add(end, spannedClipOffset);
			}
			subclip.addValue("startoffset", start.getFrames(tcFmt) - mediaStart.getFrames(tcFmt));
			// one frame less end offset when not called for a clip usage
			int hack = usg == null ? 1 : 0;
			subclip.addValue("endoffset", mediaEnd.getFrames(tcFmt) - end.getFrames(tcFmt) - hack);
		}

		// Discrete streams are reported for spanned metaclips, and for plain clips whose
		// ComplexType metadata is RED.
		boolean hasDiscreteStreams = src instanceof MetaClip ?
			((MetaClip)src).isSpannedClip() : // Metaclip
			src != null && Util.equals(src.getMetaData("ComplexType"), "RED");  // Single spanned clip
		addFileTag(xml, mediaName, mediaPath, mediaStart, mediaDuration, mediaTape, media, hasDiscreteStreams);

		return mediaStart; // for marker offsets
	}


	/**
	 * The file id is the base name plus a hex hash of path, start and duration, so /m/a.mov gives
	 * a- followed by that hash. A path without a separator, or whose last dot comes before its
	 * last separator, gets only the hash. A repeated id writes only an empty file reference, so
	 * each distinct file is described once per export.
	 */
	private void addFileTag(XMLString xml, String mediaName, String mediaPath,
			Timecode mediaStart, Timecode mediaDuration, String mediaTape, SourceMedia media, boolean hasDiscreteStreams)
	{
		int p = mediaPath == null ? -1 : mediaPath.lastIndexOf(Util.guessSeparatorChar(mediaPath));
		String fileId = p < 0 || mediaPath.lastIndexOf('.') < p ? "" : mediaPath.substring(p+1, mediaPath.lastIndexOf('.')) + "-";
			fileId += Integer.toHexString((mediaPath + mediaStart + mediaDuration).hashCode());

		if (fileIDs.contains(fileId)) {
			System.out.println("Reusing existing file id " + fileId + " for " + mediaPath);
			xml.addTag("<file id=\"" + Util.xmlEncode(fileId, false) + "\" />");
			return;
		}
		fileIDs.add(fileId);
		System.out.println("New file id " + fileId + " for " + mediaPath);


		short tcFmt = mediaStart.getFormat();
		XMLString file = xml.newTag("file", fileId);
		file.addValue("name", mediaName);
		if (mediaPath != null && mediaPath.length() > 0)
		{
			String url = pathToUrl(mediaPath, options.rawPath);
			file.addValue("pathurl", url);
		}

		tcFmt = addRateTag(file, tcFmt);  // (on file!)
		file.addValue("duration", mediaDuration.getFrames(tcFmt));

		if (options.sendToAAF && media != null) {
			MetaData metadata = media.getMetaData();
			if (metadata != null) {
				// The properties are tried in this order, and the first one present is written
				// after formatUMID dots it.
				String[] umidProperties = {
					"MXF File UMID",
					"MXF UMID",
					"org.smpte.mxf.package.material.packageid",
					"UMID"
				};
				String umid = null;
				for (String umidProperty : umidProperties) {
					umid = metadata.get(umidProperty);
					if (umid != null)
						break;
				}
				if (umid != null) {
					file.addValue("umid", formatUMID(umid));
					System.out.println("UMID for " + mediaName + " is " + formatUMID(umid));
				} else {
					System.out.println("*** Missing UMID for " + mediaName);
				}
			}
		}

		XMLString timecode = file.newTag("timecode");
		timecode.addValue("string", Timecode.convert(mediaStart, tcFmt).toLeadingZeroStr());
		timecode.addValue("frame", mediaStart.getFrames(tcFmt));
		XMLString reel = timecode.newTag("reel");
		reel.addValue("name", mediaTape);
		timecode.addValue("displayformat", tcFmt == 2997 || tcFmt == 5994 ? "DF" : "NDF");

		// The media block is written for clipInfo or sendToPremiere exports. It has a video
		// element unless the media has audio but no video, and one audio element per audio track.
		if (options.clipInfo || options.sendToPremiere)
		{
			XMLString mtag = file.newAttributeTag("media");
			if (options.sendToPremiere && hasDiscreteStreams && !options.linkToPreview)
			    mtag.addValue("hasDiscreteStreams", true);
			// no video element for audio only media
			boolean audioOnly = media != null && media.getAudio() != null && media.getVideo() == null;
			if (!audioOnly) {
				XMLString vtag = mtag.newTag("video");
				addVideoFormat(vtag, media, false);
			}

			int numAudioChans = media == null ? 0 : media.getAudioTracks();
			for (int i = 0; i < numAudioChans; i++)
			{
				XMLString atag = mtag.newTag("audio");
				addAudioFormat(atag, media, false);
			}
		}
	}

	/**
	 * Writes samplecharacteristics only when a frame size is known, preferring EncodedDimension
	 * metadata, whose presence alone marks the pixels as non-square. HD aspect names need an
	 * aspect ratio above 1.6 and the 601 names need non-square pixels; every other size is square.
	 */
	private void addVideoFormat(XMLString xmlv, SourceMedia media, boolean isFormatTag)
	{
	    if (media == null) return;

		String videofmt = media.getVideo();
		
		boolean widescreen = media.getAspectRatio() > 1.6f;
		if (videofmt == null) videofmt = "";
		String framesize = media.getMetaData() == null ? null : media.getMetaData().get("EncodedDimension");
		boolean nonSquare = framesize != null;
		if (framesize == null) {
			framesize = media.getFrameSize();
		}
		if (framesize == null) {
			 return;
		}

		XMLString stag = xmlv.newTag("samplecharacteristics");
		int p = framesize.indexOf('x');
		if (p > 0)
		{
			stag.addValue("width", framesize.substring(0, p));
			stag.addValue("height", framesize.substring(p+1));
		}
		String aspect;
		if (framesize.equals("1440x1080") && widescreen) aspect = "HD-(1440x1080)";
		else if (framesize.equals("1280x1080") && widescreen) aspect = "HD-(1280x1080)";
		else if (framesize.equals("960x720") && widescreen) aspect = "HD-(960x720)";
		else if (framesize.equals("720x576") && nonSquare) aspect = "PAL-601";
		else if (framesize.equals("720x480") && nonSquare) aspect = "NTSC-601";
		else aspect = "square";

		// anamorphic is TRUE only for a 601 aspect whose ratio exceeds 1.6, such as 720x576 from
		// EncodedDimension with ratio 1.78.
		boolean anamorphic = aspect.endsWith("-601") && widescreen;
		stag.addValue("pixelaspectratio", aspect);
		//We always write anamorphic

		stag.addValue("anamorphic", anamorphic ? "TRUE" : "FALSE");
		if (options.sendToAAF)
		{
			stag.addValue("avidcodec", getAvidCodec(media));
			// Avid specific tags, only if the media has metadata
			if (media!=null && media.getMetaData() != null) {
				String avidSampleSize = media.getMetaData().get("AvidFrameSampleSize");
				if (avidSampleSize != null)
					stag.addValue("avidsamplesize", avidSampleSize);
				String frameLayout = media.getMetaData().get("MXF FrameLayout");
				if (frameLayout == null)
					frameLayout = media.getMetaData().get("AvidFrameLayout");
				if (frameLayout != null)
					stag.addValue("framelayout", frameLayout);
			}
		}
		addRateTag(stag, media.getTcFormat());

		// The codec name is written only for sequence format tags, taken as the video text before
		// its last " (", so Codec A (8 bit) gives Codec A. Text without that marker writes no
		// codec.
		if (!isFormatTag)
			return;

		// Write the codec tag
		String video = videofmt;
		p = video.lastIndexOf(" (");
		if (p > 0)
		{
			XMLString ctag = stag.newTag("codec");
			ctag.addValue("name", video.substring(0, p));
		}
	}

	/**
	 * Parses the rate text: 48kHz gives 48000, and 44.1kHz gives 44100 after rounding. Plain
	 * numbers are parsed directly, while a missing or unparsable rate gives 0 and no samplerate
	 * tag. channelcount is written only outside format tags.
	 */
	private void addAudioFormat(XMLString xml, SourceMedia media, boolean isFormatTag)
	{
		if (media == null) return;
		
		int audioBits = media.getAudioBitDepth();
		int audioChans = media.getAudioChannelsPerTrack();
	    String rate = media.getAudioRate();
	    // getAudioRate() returns eg "48kHz"
	    float audioRate;
	    try {
	    	if (rate == null) {
	    		audioRate = 0;
	    	} else if (rate.indexOf("kHz") > 0) {
	    		audioRate = 1000 * Float.parseFloat(rate.substring(0,rate.indexOf("kHz")));
	    	} else {
	    		audioRate = Float.parseFloat(rate);
	    	}
	    } catch (Exception ex) {
	    	System.out.println("Bad audio rate " + rate + ": " + ex);
	    	audioRate = 0;
	    }

	    XMLString stag = xml.newTag("samplecharacteristics");
		if (audioRate > 0) {
			stag.addValue("samplerate", (int)(audioRate + 0.5f));
		}
		if (audioBits > 0) {
			stag.addValue("depth", audioBits);
		}

		if (isFormatTag) {
			return;
		}

		// these are the actual number of channels in this media object
		xml.addValue("channelcount", audioChans);
	}


	/**
	 * Writes one marker per event, with in and out as frames from base and out set to -1 when the
	 * event has no end. A null description with a category becomes empty so the category can be
	 * appended in brackets outside AAF, so Wide with category Blue gives Wide[Blue].
	 */
	private void addMarkers(XMLString xml, TimecodeEvent[] events, Timecode base, short tcFmt)
	{
		if (events == null)
			return;
		for (int i = 0; i < events.length; i++) {
			XMLString marker = xml.newTag("marker");

			String name = events[i].name;
			String comment = events[i].description;

			if (comment != null && !options.crMaker)
				comment = comment.replace('\u23CE', '\n');

			if (comment == null && events[i].category != null)
				comment = "";
			if (!options.sendToAAF && events[i].category != null)
				comment += "[" + events[i].category + "]";
			int in = events[i].timecode.getFrames(tcFmt) - base.getFrames(tcFmt);
			int out = events[i].endTC == null ? -1 : events[i].endTC.getFrames(tcFmt) - base.getFrames(tcFmt);

			marker.addValue("name", name);
			marker.addValue("comment", comment);
			marker.addValue("in", in);
			marker.addValue("out", out);
			if (options.useVersion5) {
				MarkerCategory category = MarkerCategory.forName(events[i].category);
				// White and uncoloured categories write no colour tag.
				if (category != null && category.getColor() != null && category.getColor() != MarkerCategory.WHITE) {
					Color color = category.getColor().getColor();
					XMLString colortag = marker.newTag("color");
					// Alpha is written inverted, so a fully opaque colour gives 0.
					colortag.addValue("alpha", 255 - color.getAlpha());
					colortag.addValue("red", color.getRed());
					colortag.addValue("green", color.getGreen());
					colortag.addValue("blue", color.getBlue()	);
				}
			}
		}
	}

	/**
	 * Writes ntsc and timebase for a format and returns the format actually used. Formats above
	 * 1000 are hundredths rounded up, so 2997 gives (2997+9)/100 = 30 and 2398 gives 24, while 25
	 * stays 25. Formats 1, 10, 15 and 100 are replaced by Timecode.DefaultNonDropFormat, with 3000
	 * written as 30.
	 */
	private short addRateTag(XMLString xml, short tcFmt)
	{
		XMLString rate = xml.newTag("rate");
		if (tcFmt == 1 || tcFmt == 10 || tcFmt == 15 || tcFmt == 100) {
			// these formats can't be expressed as an fcp rate, so fall back to the default format
			short oldFmt = tcFmt;
			tcFmt = Timecode.DefaultNonDropFormat;
			if (tcFmt==3000)
				tcFmt = 30;
			System.out.println("Unsupported tcFmt " + oldFmt + ", forcing to " + tcFmt);
		}
		
		rate.addValue("ntsc", tcFmt == 2997
				|| tcFmt == 3000
				|| tcFmt == 2398
				|| tcFmt == 5994
				|| tcFmt == 6000 ? "TRUE" : "FALSE");
		
		rate.addValue("timebase", (tcFmt > 1000) ? (tcFmt+9)/100 : tcFmt) ;
		return tcFmt;
	}

	/**
	 * Returns the member carrying the given 1-based video or audio track. With linkToPreview it
	 * returns the proxy clip if that has a media file, else null. Otherwise audio numbers run
	 * across members by channels per track, so two members of 2 channels cover 1-2 and 3-4 and
	 * index 3 returns the second. Events, members without media and the proxy are skipped.
	 */
	private Clip getClipIndirect(MetaClip metaclip, String type, int index)
	{
		// type is video or audio - index is the track num within the type
		// we want the source clip which is actively carrying this track
		int audioNum = 0;
		int videoNum = 0;
		Clip proxy = metaclip.getProxyClip();

		// if we're linking to a preview file, use the proxy clip
		if (options.linkToPreview && proxy != null && proxy.getMediaFile() != null)
			return proxy;

		if (options.linkToPreview)
			return null;

		for (int i = 0; i < metaclip.getNumClips(); i++)
		{
			Clip clip = metaclip.getClip(i);
			if (clip.isEvent()) continue;
			if (clip.getSourceMedia() == null || clip == proxy) continue;
			int audioChans = clip.getSourceMedia().getAudioChannelsPerTrack();
			if (audioChans > 0) {
				if (type.equals("audio") && index > audioNum && index <= audioNum + audioChans)
					return clip;
				audioNum += audioChans;
			}
			if (clip.getSourceMedia().getVideo() != null) {
				videoNum++;
				if (type.equals("video") && index == videoNum)
					return clip;
			}
		}
		return null;
	}

	/**
	 * Writes one clipitem for a clip or usage into a track. It holds start and end when a sequence
	 * start is given, plus duration, rate, the media reference, the usage's in, out and
	 * masterclipid, links and the source track. Returns the media start from addMediaReference.
	 */
	private Timecode addClipItem(short tcFmt, Clip clip, Timecode sequenceStart, XMLString track,
			String type, int sourceTrackIndex, int numAudioTracks, int audioChansPerTrack, int clipIndex)
	{
		ClipUsage usg = clip instanceof ClipUsage ? (ClipUsage)clip : null;
		Clip src = usg != null ? getSourceClip(usg) : clip;

		// The id combines the clip hash, media type and source track, so one usage on several
		// audio tracks gets distinct ids.
		XMLString clipitem = track.newTag("clipitem", "item-"+Integer.toHexString(clip.hashCode())+"-"+type+sourceTrackIndex);
		clipitem.addValue("name", getName(clip));

		if (sequenceStart != null)
		{
			clipitem.addValue("start", clip.getIn().getFrames(tcFmt) - sequenceStart.getFrames(tcFmt));
			clipitem.addValue("end", clip.getOut().getFrames(tcFmt) - sequenceStart.getFrames(tcFmt));
		}

		// Use the source clip's duration where there is one
		Timecode duration = (src != null ? src : clip).getDuration();
		if (clip.isEvent())	{
			duration = new Timecode(0, 0, options.stillDuration, 0, tcFmt);
		}
		clipitem.addValue("duration", duration.getFrames(tcFmt));
		short tcFmt2 = addRateTag(clipitem, tcFmt);

		SourceMedia media;
		if (src instanceof MetaClip) {
			// find the individual video/audio member of the metaclip carrying this track
			MetaClip meta = (MetaClip)src;
			// A precise member is used with source track 1; otherwise the first video member's
			// media is used with the original index.
			Clip c = getClipIndirect(meta, type, sourceTrackIndex);
			if (c == null)
				c = meta.getFirstVideoClip();
			else
				sourceTrackIndex = 1; // we found a precise clip inside the metaclip
			media = c == null ? null : c.getSourceMedia();
		}
		else if (src != null)
			media = src.getSourceMedia();
		else
			media = clip.getSourceMedia();

		Timecode mediaStart = addMediaReference(clipitem, media, src, usg, tcFmt);
		if (usg != null)
		{
			// in and out are relative to the source clip's in point (or the media start)
			Timecode base = src == null ? mediaStart : src.getIn();
			// Usage in and out are frames from the source clip's in point, or from the media start
			// when there is no source clip.
			int in = Timecode.subtract(usg.getSourceIn(), base).getFrames(tcFmt);
			int out = Timecode.subtract(usg.getSourceOut(), base).getFrames(tcFmt);
			if (out < 0)
				new Throwable().printStackTrace();
			clipitem.addValue("in", in);
			clipitem.addValue("out", out);

			if (src != null && !FAKE_BORIS.equals(usg.getNotes()))
			{
				String srcClipId = getClipId(src);
				if (fakeClipIdMap.containsKey(srcClipId))
					srcClipId = fakeClipIdMap.get(srcClipId);
				clipitem.addValue("masterclipid", srcClipId);
			}
			// A mismatch between requested and written formats is only logged along with the
			// partial XML.
			if (tcFmt != tcFmt2 || usg.getSourceIn().getFormat() != base.getFormat()) {
				System.out.println("tcFmt=" + tcFmt + " tcFmt2=" + tcFmt2 + " src=" + usg.getSourceIn().getFormat() + " base=" + base.getFormat());
				System.out.println(clipitem.toPartialString());
				System.out.println();
			}
		}

		// With 2 audio tracks of 2 channels, there is one video link plus four audio links with
		// trackindex 1-4 and groupindex 1, 1, 2, 2, from i / numAudioTracks + 1. A non-positive
		// channel count counts as 1.
		if (numAudioTracks > 0)
		{
			XMLString link = clipitem.newTag("link");
			if (audioChansPerTrack <= 0) audioChansPerTrack = 1;
			int numLinkedAudioTracks = numAudioTracks * audioChansPerTrack;
			// Video always first
			link.addValue("mediatype", "video");
			link.addValue("trackindex", 1);
			link.addValue("clipindex", clipIndex);
			for (int i = 0; i < numLinkedAudioTracks; i++)
			{
				link = clipitem.newTag("link");
				link.addValue("mediatype", "audio");
				link.addValue("trackindex", i+1);
				link.addValue("clipindex", clipIndex);
				link.addValue("groupindex", i / numAudioTracks+1);
			}
		}

		XMLString sourceTrack = clipitem.newTag("sourcetrack");
		sourceTrack.addValue("mediatype", type);
		// A source track index of 0 or less omits trackindex.
		if (sourceTrackIndex > 0) // not for implicit
			sourceTrack.addValue("trackindex", sourceTrackIndex);
		return mediaStart;
	}

    /**
     * Selects the outputSequence form: a sequence element; a clip element whose usages are stamped
     * FAKE_BORIS; or a sequence element with usage subclip.
     */
    enum SeqType { NORMAL_SEQUENCE, BORIS_SPAN_CLIP, BORIS_SUBCLIP_AS_SEQUENCE };

	/**
	 * Writes a sequence, or a clip built from one, with deferred video and audio tags filled track
	 * by track and attached only when a track of that kind was written. Markers are placed
	 * relative to the sequence in point.
	 */
	private void outputSequence(PrintWriter writer, Sequence sequence, SeqType mode)
	{
		XMLString xml;
		if (mode == SeqType.BORIS_SUBCLIP_AS_SEQUENCE) {
			xml = new XMLString("sequence");
			xml.addValue("id", getClipId(sequence));
			xml.addValue("usage", "subclip");
			xml.startTags();
		}
		else if (mode == SeqType.BORIS_SPAN_CLIP) {
			xml = new XMLString(1, "clip", getClipId(sequence));
		}
		else
			xml = new XMLString(1, "sequence", getClipId(sequence));
		xml.setStrict();
		short tcFmt = addBasicClipDetails(xml, sequence);

		if (mode == SeqType.BORIS_SPAN_CLIP) {
			addInOutSelection(xml, tcFmt, sequence);
			for (int t = 0; t < sequence.getNumTracks(); t++) {
				for (int i = 0; i < sequence.getNumClips(t); i++) {
					ClipUsage u = sequence.getClipUsage(i, t);
					// Stamping each usage makes addClipItem skip its masterclipid.
					u.setNotes(FAKE_BORIS);
				}
			}
		}

		XMLString mediaTag = xml.newTag("media");

		// deferred because we don't know how many tracks there are until we've looped through them
		XMLString video = xml.newDeferredTag("video");
		int videoNum = 0;
		XMLString audio = xml.newDeferredTag("audio");
		int audioNum = 0;
		// Defaults to 2 audio tracks, unless a single-track sequence whose first clip has audio
		// media supplies tracks times channels.
		int numAudioTracks = 2;

		SourceMedia media = sequence.getNumClips() == 0 ? null : sequence.getClip(0).getSourceMedia();

		if (media != null && (options.sequenceInfo || options.sendToPremiere || options.sendToAAF))
		{
			// video
			XMLString vf = video.newTag("format");
			addVideoFormat(vf, media, true);

			// audio
			XMLString af = audio.newTag("format");
			addAudioFormat(af, media, true);

			if (sequence.getNumTracks() == 1 && media.getAudioTracks() > 0) {
				// with just one track, take the number of audio tracks and channels directly from the media
				numAudioTracks = media.getAudioTracks();
				int audioChansPerTrack = media.getAudioChannelsPerTrack();
				int numLinkedAudioTracks = numAudioTracks * audioChansPerTrack;
				numAudioTracks = numLinkedAudioTracks;
			}
		}

		for (int t = 0; t < sequence.getNumTracks(); t++)
		{
			int trackType = sequence.getTrackType(t);
			// Track 0 of type 3 writes a video track linked to numAudioTracks audio tracks, then
			// one audio track per source offset from that same track. Other type 3 or type 1
			// tracks write unlinked video, types 2 and 4 write one audio track each, and any other
			// type is not written.
			if (trackType == 3 && t == 0)
			{
				videoNum++;
				writeTrack(tcFmt, sequence, t, video.newTag("track"), numAudioTracks, true, false, 0, "video");
				audioNum += numAudioTracks;

				for (int i = 0; i < numAudioTracks; i++)
				{
					XMLString atag = audio.newTag("track");
					writeTrack(tcFmt, sequence, t, atag, numAudioTracks, false, true, i, "audio");
				}
			}
			else if (trackType == 3 || trackType == 1)
			{
				videoNum++;
				writeTrack(tcFmt, sequence, t, video.newTag("track"), numAudioTracks, false, false, 0, "video");
			}
			else if (trackType == 2 || trackType == 4)
			{
				audioNum++; // NB! Does *not* write out the multiple audio track numbers
				writeTrack(tcFmt, sequence, t, audio.newTag("track"), numAudioTracks, false, false, 0, "audio");
			}
		}

		if (videoNum > 0)
			mediaTag.addTag(video);
		if (audioNum > 0)
			mediaTag.addTag(audio);

		addMarkers(xml, sequence.getTimecodeEvents(), sequence.getIn(), tcFmt);

		writer.println(xml.toString());
		writer.println("");
	}

	// Export one track in a sequence - numAudioTracks is the total, srcTrackOffset is what source track to export
	private void writeTrack(short tcFmt, Sequence sequence, int t, XMLString xmlTrack, int numAudioTracks, boolean linkToAudio, boolean skipUnlessAudio, int srcTrackOffset, String type)
	{
		// Writes one clipitem per usage on track t with a 1-based clip index, shifting the usage's
		// source track by srcTrackOffset.
		System.out.println("writeTrack " + type + " from track " + t);
		xmlTrack.addValue("enabled", "true");
		for (int i = 0; i < sequence.getNumClips(t); i++)
		{
			ClipUsage usg = sequence.getClipUsage(i, t);
			Clip src = usg.getSourceClip();
			// hasAudio holds when the source clip has an audio rate, the source is a metaclip, or
			// the usage itself has an audio rate.
			boolean hasAudio = src != null && src.getAudioRate()!=null || src instanceof MetaClip || usg.getAudioRate() != null;
			SourceMedia media = src==null ? null : src.getSourceMedia();
			// With media, the count is tracks times channels, so 1 track of 2 channels gives 2 and
			// skipUnlessAudio writes items only for offsets 0 and 1.
			int numAudio = media!=null ? media.getAudioTracks() * media.getAudioChannelsPerTrack() : hasAudio ? numAudioTracks : 0;
			if (skipUnlessAudio && srcTrackOffset >= numAudio)
				continue;

			// Linked video items link to the smaller of the clip's audio count and the sequence's
			// audio track count.
			int numLinkedAudioTracks = linkToAudio ? (numAudio < numAudioTracks ? numAudio : numAudioTracks) : 0;
			int sourceTrackIndex = usg.getSourceTrack() + srcTrackOffset;
			addClipItem(tcFmt, usg, sequence.getIn(), xmlTrack, type, sourceTrackIndex, numLinkedAudioTracks, 1, (i+1));
		}
	}

}
