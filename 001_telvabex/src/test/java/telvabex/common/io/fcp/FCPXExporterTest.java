/*
 * Drives FCPXExporter over fixture clips at fcpxVersion 5 and parses the XML it writes into a
 * StringWriter. Times are expected as seconds when they divide evenly by 25, and as frames over 25
 * otherwise. Resources come first: format f0, then assets numbered from r1. Clips and projects
 * then refer to these by id. A stub AttributeAccessor supplies no user attributes, so those are
 * left out of the output.
 */
package telvabex.common.io.fcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import telvabex.catdv.server.model.Clip;
import telvabex.catdv.server.model.ClipAttribute;
import telvabex.catdv.server.model.TimecodeEvent;

/**
 * FCPX XML (DTD 1.7) written for clips with markers and for a sequence.
 */
class FCPXExporterTest {

	private final ExportFixture f = new ExportFixture();

	private Element export(Clip... clips) throws Exception {
		FCPXExporter.ExportOptions options = new FCPXExporter.ExportOptions();
		options.fcpxVersion = 5;
		options.softwareVersion = "test";
		StringWriter out = new StringWriter();
		// The stub finds no attribute by id or name and lists none.
		FCPXExporter exporter = new FCPXExporter(options, new PrintWriter(out), new FCPXExporter.AttributeAccessor() {
			public ClipAttribute byIdOrName(String idOrName) {
				return null;
			}
			public ClipAttribute[] getUserAttributes() {
				return new ClipAttribute[0];
			}
		});
		exporter.exportFCPXML(f.list(clips), "UTF-8", "My Event", null);
		// The exporter is closed before the StringWriter's text is read and parsed.
		exporter.close();
		return ExportFixture.parse(out.toString()).getDocumentElement();
	}

	@Test
	void clipWithAssetFormatAndMarkers() throws Exception {
		// These markers replace the fixture's markers on this test's own copy of clip A. They
		// cover one marker for each case: a chapter, a ranged note and a rating.
		f.clipA.setTimecodeEvents(new TimecodeEvent[] {
				new TimecodeEvent("Start", null, "Chapter", ExportFixture.tc(1010), null),
				new TimecodeEvent("Range", "a note", null, ExportFixture.tc(1100), ExportFixture.tc(1150)),
				new TimecodeEvent("Yes", null, "Rating", ExportFixture.tc(1000), null) });
		Element root = export(f.clipA);
		assertEquals("1.7", root.getAttribute("version"));

		Element format = ExportFixture.path(root, "resources", "format");
		assertEquals("f0", format.getAttribute("id"));
		// Equal rates pick the first row of the table, the interlaced format.
		assertEquals("FFVideoFormat1080i50", format.getAttribute("name"));
		assertEquals("1/25s", format.getAttribute("frameDuration"));
		Element asset = ExportFixture.path(root, "resources", "asset");
		assertEquals("r1", asset.getAttribute("id"));
		assertEquals("file:///media/A001.mov", asset.getAttribute("src"));
		// Start 40s is media frame 1000 / 25, and duration 10s is 250 frames / 25.
		assertEquals("40s", asset.getAttribute("start"));
		assertEquals("10s", asset.getAttribute("duration"));
		assertEquals("48000", asset.getAttribute("audioRate"));

		assertEquals("My Event", ExportFixture.path(root, "library", "event").getAttribute("name"));
		Element clip = ExportFixture.path(root, "library", "event", "clip");
		assertEquals("Clip A", clip.getAttribute("name"));
		assertEquals("10s", clip.getAttribute("duration"));
		assertEquals("40s", clip.getAttribute("start"));
		assertEquals("f0", clip.getAttribute("format"));
		Element video = ExportFixture.path(clip, "video");
		assertEquals("r1", video.getAttribute("ref"));
		Element audio = ExportFixture.path(video, "audio");
		assertEquals("-1", audio.getAttribute("lane"));
		assertEquals("1, 2", audio.getAttribute("srcCh"));

		// 1010 / 25 is not a whole number of seconds, so this time stays as a frame fraction.
		assertEquals("1010/25s", ExportFixture.path(clip, "chapter-marker").getAttribute("start"));
		Element marker = ExportFixture.path(clip, "marker");
		assertEquals("Range", marker.getAttribute("value"));
		// The range covers 1150 − 1100 = 50 frames, which is 2s. A marker in the Rating category
		// becomes a rating element instead.
		assertEquals("2s", marker.getAttribute("duration"));
		assertEquals("a note", marker.getAttribute("note"));
		assertEquals("favorite", ExportFixture.path(clip, "rating").getAttribute("value"));
	}

	@Test
	void sequenceBecomesAProjectWithASpine() throws Exception {
		Element root = export(f.sequence);
		Element project = ExportFixture.path(root, "library", "event", "project");
		assertEquals("Seq 1", project.getAttribute("name"));
		Element sequence = ExportFixture.path(project, "sequence");
		// Duration 8s is the sequence's 200 frames / 25.
		assertEquals("8s", sequence.getAttribute("duration"));
		List<Element> clips = ExportFixture.children(ExportFixture.path(sequence, "spine"), "clip");
		assertEquals(2, clips.size());
		assertEquals("Clip A", clips.get(0).getAttribute("name"));
		assertEquals("0s", clips.get(0).getAttribute("offset"));
		// Start 42s is A's source in 1050 / 25. B's offset of 4s is its destination in 100 / 25.
		assertEquals("42s", clips.get(0).getAttribute("start"));
		assertEquals("4s", clips.get(1).getAttribute("offset"));
		assertEquals("Clip B", clips.get(1).getAttribute("name"));
		assertEquals("FFVideoFormat1080i50", ExportFixture.path(root, "resources", "format").getAttribute("name"));
	}
}
