/*
 * Checks StandardAttributes against one SClip built by clip(). That row has a name, a bin, in and
 * out frames in PAL, source media with a file path, video and audio format strings and start and
 * end frames, and one user field whose value contains a newline. Each attribute is a constant
 * whose getValue reads from the row, in some cases parsing part of a format string. setValue
 * writes back only where the attribute allows it and throws otherwise.
 */
package telvabex.catdv.server.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.util.Timecode;

/**
 * Standard clip attribute values read from (and written to) an SClip row.
 */
class StandardAttributesTest {

	private static SClip clip() {
		SClip clip = new SClip(42);
		clip.name = "Interview";
		clip.bin = "Day 1";
		clip.tcFmt = Timecode.PAL_FORMAT;
		clip.inFrame = 1000;
		clip.outFrame = 1250;
		SSourceMedia media = new SSourceMedia(7);
		media.file = "/Volumes/Media/Day1/A001.mov";
		media.video = "H.264 (1920x1080 25fps)";
		media.audio = "PCM (48kHz 24bit stereo x2)";
		media.start = 1000;
		media.end = 1500;
		clip.sSourceMedia = media;
		SFieldDefinition def = new SFieldDefinition(9);
		def.identifier = "pnotes";
		SField field = new SField();
		field.fieldDefID = 9;
		field.fieldDefinition = def;
		field.value = "two\nlines";
		clip.fields = new SField[] { field };
		return clip;
	}

	@Test
	void clipValues() {
		SClip clip = clip();
		assertEquals("Interview", StandardAttributes.NAME.getValue(clip));
		assertEquals("Day 1", StandardAttributes.BIN.getValue(clip));
		assertEquals(Timecode.newTimecode(1000, Timecode.PAL_FORMAT), StandardAttributes.IN.getValue(clip));
		// The duration is the out frame minus the in frame: 1250 - 1000 = 250.
		assertEquals(250, ((Timecode)StandardAttributes.DURATION.getValue(clip)).getFrames());
		// Lookup by the short code returns the same constant, not a copy.
		assertSame(StandardAttributes.NAME, StandardAttributes.getClipAttribute("NM1"));
		assertNull(StandardAttributes.EVENTNAME.getValue(clip));
		// Each user field is shown as identifier = value, and the newline in the value becomes a
		// carriage return.
		assertEquals("pnotes = two\rlines", StandardAttributes.ALLUSERFIELDS.getValue(clip).toString());
	}

	@Test
	void mediaValuesComeFromTheFormatDescriptions() {
		SClip clip = clip();
		assertEquals("H.264 (1920x1080 25fps)", StandardAttributes.VIDEO.getValue(clip));
		// Frame size and frame rate are taken from inside the video string. Megapixels is 1920 x
		// 1080 = 2,073,600 pixels, rounded to 2.1.
		assertEquals("1920x1080", StandardAttributes.FRAMESIZE.getValue(clip));
		assertEquals("25", StandardAttributes.FRAMERATE.getValue(clip));
		assertEquals(2.1f, StandardAttributes.MEGAPIXELS.getValue(clip));
		assertEquals("48kHz", StandardAttributes.AUDIORATE.getValue(clip));
		// The channel count is the string "4": a stereo description times two tracks.
		assertEquals("4", StandardAttributes.AUDIOCHANS.getValue(clip));
		assertEquals(24, StandardAttributes.AUDIOBITS.getValue(clip));
		// The media folder is the file path with its final name removed. The media duration is end
		// minus start: 1500 - 1000 = 500.
		assertEquals("/Volumes/Media/Day1", StandardAttributes.MEDIAFOLDER.getValue(clip));
		assertEquals(500, ((Timecode)StandardAttributes.MEDIADURATION.getValue(clip)).getFrames());

		clip.sSourceMedia = null;
		assertNull(StandardAttributes.FRAMESIZE.getValue(clip));
		// Without source media, frame size is null, but media duration is a zero-frame timecode
		// rather than null.
		assertEquals(0, ((Timecode)StandardAttributes.MEDIADURATION.getValue(clip)).getFrames());
	}

	@Test
	void writableAndReadOnlyAttributes() {
		SClip clip = clip();
		// The string "TRUE" is turned into the boolean mark field.
		StandardAttributes.MARK.setValue(clip, "TRUE");
		assertTrue(clip.mark);
		StandardAttributes.NAME.setValue(clip, "Renamed");
		assertEquals("Renamed", clip.name);
		RuntimeException ex = assertThrows(RuntimeException.class, () -> StandardAttributes.VIDEO.setValue(clip, "x"));
		// A read-only attribute rejects setValue with a message built from its display name.
		assertEquals("Video is read-only", ex.getMessage());
	}
}
