/*
 * Exports clips A and B with the sequence as version-5 FCP7 XML, parses the result and checks the
 * resulting tree. Master clips are expected inside their bin. Sequence items must point back at
 * those masters through masterclipid. Every test builds a fresh fixture and export, so tests do
 * not depend on each other.
 */
package telvabex.common.io.fcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * FCP7 XML written for master clips with markers and for a sequence that uses them.
 */
class FCP7XMLExporterTest {

	private final ExportFixture f = new ExportFixture();

	private Element export() throws Exception {
		FCP7XMLExporter.ExportOptions options = new FCP7XMLExporter.ExportOptions();
		// With useVersion5 set, the root's version attribute is expected to read "5".
		options.useVersion5 = true;
		options.createdBy = "test";
		String xml = new FCP7XMLExporter(options, null).createFCPXML(f.list(f.clipA, f.clipB, f.sequence), null);
		return ExportFixture.parse(xml).getDocumentElement();
	}

	@Test
	void masterClipWithMediaAndMarkers() throws Exception {
		Element root = export();
		assertEquals("xmeml", root.getTagName());
		assertEquals("5", root.getAttribute("version"));
		// Master clips are written in their bins.
		Element bin = ExportFixture.path(root, "bin");
		assertEquals("Bin1", ExportFixture.text(bin, "name"));
		Element clip = ExportFixture.path(bin, "children", "clip");
		assertEquals("Clip A", ExportFixture.text(clip, "name"));
		// Duration is end minus start, 1250 − 1000 = 250 frames, and in/out run from 0 to 250
		// relative to the clip.
		assertEquals("250", ExportFixture.text(clip, "duration"));
		assertEquals("25", ExportFixture.text(clip, "rate", "timebase"));
		assertEquals("FALSE", ExportFixture.text(clip, "rate", "ntsc"));
		assertEquals("0", ExportFixture.text(clip, "in"));
		assertEquals("250", ExportFixture.text(clip, "out"));
		// The timecode frame is the media's start timecode, frame 1000.
		assertEquals("1000", ExportFixture.text(clip, "timecode", "frame"));
		assertEquals("TRUE", ExportFixture.text(clip, "logginginfo", "good"));
		assertEquals("note Clip A", ExportFixture.text(clip, "logginginfo", "lognote"));

		Element file = ExportFixture.path(clip, "media", "video", "track", "clipitem", "file");
		assertEquals("A001.mov", ExportFixture.text(file, "name"));
		assertEquals("file://localhost/media/A001.mov", ExportFixture.text(file, "pathurl"));
		assertEquals("TAPE1", ExportFixture.text(file, "timecode", "reel", "name"));
		// Stereo audio is linked as two tracks.
		assertEquals(2, ExportFixture.children(ExportFixture.path(clip, "media", "audio"), "track").size());

		List<Element> markers = ExportFixture.children(clip, "marker");
		assertEquals(2, markers.size());
		assertEquals("Start", ExportFixture.text(markers.get(0), "name"));
		// The U+23CE character in the fixture note becomes a real newline, and the marker's
		// category is appended in brackets.
		assertEquals("first\nline[Chapter]", ExportFixture.text(markers.get(0), "comment"));
		// Marker times are relative to the clip: 1010 − 1000 = 10. A point marker gets out −1, and
		// the range 1100–1150 gives 100–150.
		assertEquals("10", ExportFixture.text(markers.get(0), "in"));
		assertEquals("-1", ExportFixture.text(markers.get(0), "out"));
		assertEquals("100", ExportFixture.text(markers.get(1), "in"));
		assertEquals("150", ExportFixture.text(markers.get(1), "out"));
	}

	@Test
	void sequenceItemsPointAtTheirMasterClips() throws Exception {
		Element root = export();
		String masterA = ExportFixture.path(root, "bin", "children", "clip").getAttribute("id");
		Element seq = ExportFixture.children(root, "sequence").get(0);
		assertTrue(seq.getAttribute("id").startsWith("seq-"));
		assertEquals("Seq 1", ExportFixture.text(seq, "name"));
		// Duration is the last destination out frame, 200.
		assertEquals("200", ExportFixture.text(seq, "duration"));

		List<Element> items = ExportFixture.children(ExportFixture.path(seq, "media", "video", "track"), "clipitem");
		assertEquals(2, items.size());
		Element first = items.get(0);
		assertEquals("0", ExportFixture.text(first, "start"));
		assertEquals("100", ExportFixture.text(first, "end"));
		// In and out are relative to the source clip's in point (1000).
		assertEquals("50", ExportFixture.text(first, "in"));
		assertEquals("150", ExportFixture.text(first, "out"));
		// The id written on the master clip inside the bin is the same id that the sequence item
		// refers to.
		assertEquals(masterA, ExportFixture.text(first, "masterclipid"));
		assertEquals("100", ExportFixture.text(items.get(1), "start"));
		assertEquals("Clip B", ExportFixture.text(items.get(1), "name"));
		// A track with video and audio also gives audio tracks.
		assertEquals(2, ExportFixture.children(ExportFixture.path(seq, "media", "audio"), "track").size());
	}
}
