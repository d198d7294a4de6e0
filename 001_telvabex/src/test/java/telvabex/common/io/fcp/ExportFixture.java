/*
 * Builds model clips and a sequence for the exporter tests, and supplies small DOM helpers for
 * walking the XML that the exporters produce. Frame numbers are PAL frames, so dividing by 25
 * gives seconds. Fixture fields belong to each instance, so every test gets fresh clips that it
 * can change freely. The helpers use List.get(0) and trim text, so a missing element throws
 * instead of returning null.
 */
package telvabex.common.io.fcp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipUsage;
import telvabex.catdv.server.model.MetaData;
import telvabex.catdv.server.model.Sequence;
import telvabex.catdv.server.model.SourceMedia;
import telvabex.catdv.server.model.Tape;
import telvabex.catdv.server.model.TimecodeEvent;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.util.Timecode;

/**
 * Model clips for the exporter tests, all at 25 fps: clip A (40s-50s of an HD movie with stereo
 * audio and two markers), clip B (20s-30s of another movie) and a sequence of A's 42s-46s followed
 * by B's 20s-24s.
 */
class ExportFixture {

	static final short PAL = Timecode.PAL_FORMAT;

	static Timecode tc(int frames) {
		return Timecode.newTimecode(frames, PAL);
	}

	static SourceMedia media(String path, int start, int end) {
		// The start and end timecodes are the movie's span. The video and audio strings are what
		// exporters read for picture size, rate and stereo audio.
		return new SourceMedia(path, null, 1000L, Tape.getTape("TAPE1"), tc(start), tc(end), "H.264 (1920x1080 25fps)",
				"PCM (48kHz 16bit stereo)", null, "QuickTime", 0, false, 0, 0, 0, 0, null, new MetaData((String)null));
	}

	static Clip clip(String name, SourceMedia media) {
		// The clip's in and out are the media's own start and end, so each clip covers its whole
		// movie, with "Good" as its status.
		return new Clip(Clip.QT_MOVIE, name, "Bin1", "note " + name, media.getStart(), media.getEnd(), null, null, false, "Good",
				(short)0, null, null, null, null, media, null, media.getTape(), null);
	}

	/**
	 * At 25 fps, 1000–1250 is 40s–50s and 500–750 is 20s–30s.
	 */
	final Clip clipA = clip("Clip A", media("/media/A001.mov", 1000, 1250));
	final Clip clipB = clip("Clip B", media("/media/B001.mov", 500, 750));
	final Sequence sequence;

	ExportFixture() {
		clipA.setTimecodeEvents(new TimecodeEvent[] {
				new TimecodeEvent("Start", "first\u23CEline", "Chapter", tc(1010), null),
				new TimecodeEvent("Range", null, null, tc(1100), tc(1150)) });
		// The typeID from Clip.SEQUENCE is what marks this row as a sequence.
		SClip row = new SClip(500);
		row.name = "Seq 1";
		row.typeID = (short)Clip.SEQUENCE.id;
		row.tcFmt = PAL;
		row.outFrame = -1;
		sequence = new Sequence(row, null);
		// A's use fills frames 0–100 from source 1050–1150, which is 42s–46s. B's use fills
		// 100–200 from 500–600, which is 20s–24s.
		sequence.add(usage(clipA, 0, 100, 1050));
		sequence.add(usage(clipB, 100, 200, 500));
	}

	static ClipUsage usage(Clip src, int in, int out, int srcIn) {
		SClipUsage u = new SClipUsage();
		u.destInFrame = in;
		u.destOutFrame = out;
		u.srcInFrame = srcIn;
		// The source range is kept the same length as the destination range.
		u.srcOutFrame = srcIn + out - in;
		u.srcTcFmt = PAL;
		u.track = 0;
		return new ClipUsage(u, src, src.getSourceMedia(), PAL);
	}

	/**
	 * Sequence can be passed here because it is itself a Clip.
	 */
	List<Clip> list(Clip... clips) {
		List<Clip> list = new ArrayList<Clip>();
		for (Clip c : clips) {
			list.add(c);
		}
		return list;
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** The child elements of that name, in order. */
	static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Only direct children are kept, unlike getElementsByTagName, which would also match
			// nested clips or names.
			if (n instanceof Element && ((Element)n).getTagName().equals(name)) {
				list.add((Element)n);
			}
		}
		return list;
	}

	/** The first element down a path of child names. */
	static Element path(Element e, String... names) {
		for (String name : names) {
			// get(0) throws IndexOutOfBoundsException when a name on the path is missing.
			e = children(e, name).get(0);
		}
		return e;
	}

	static String text(Element e, String... names) {
		return path(e, names).getTextContent().trim();
	}
}
