/*
 * Builds metaclips from hand-made member clips and checks what a metaclip derives from them.
 * member gives each clip its own source media, tape and MD5 metadata value, naming the clip after
 * the file. metaclip wraps an SClip row typed as an MXF metaclip in PAL format and adds the
 * members in the given order. The cases are one video file with two audio files sharing a range,
 * two video files following on in time, members on different tapes, and no members at all.
 */
package telvabex.catdv.server.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import telvabex.catdv.shared.SClip;
import telvabex.common.io.text.OtherFileSupport;
import telvabex.util.Timecode;

/**
 * How a metaclip groups its members: layout, range, media path, bin, audio tracks and tape.
 */
class MetaClipTest {

	private static final short PAL = Timecode.PAL_FORMAT;

	private static Timecode tc(int frames) {
		return Timecode.newTimecode(frames, PAL);
	}

	/**
	 * Passing null for video or audio gives a member with only the other stream, as the first test
	 * does for its audio-only files.
	 */
	private static Clip member(String path, String video, String audio, int in, int out, String tape, String md5) {
		MetaData meta = new MetaData((String)null);
		meta.put("MD5", md5);
		SourceMedia media = new SourceMedia(path, null, 100L, Tape.getTape(tape), tc(in), tc(out), video, audio, null, "MXF", 0, false,
				0, 0, 0, 0, null, meta);
		// The clip name is the path after its last '/', for example "0001AB00.MXF". The same tape
		// object goes to both the clip and its media.
		return new Clip(Clip.QT_MOVIE, path.substring(path.lastIndexOf('/') + 1), null, null, tc(in), tc(out), null, null, false, null,
				(short)0, null, null, null, null, media, null, Tape.getTape(tape), null);
	}

	private static MetaClip metaclip(Clip... members) {
		SClip row = new SClip(1);
		row.name = "0001AB";
		row.typeID = (short)Clip.MXF_METACLIP.id;
		row.tcFmt = PAL;
		MetaClip metaclip = new MetaClip(row, null, null, new SourceMedia(null), new ImportSource(null), null);
		metaclip.addAllMembers(Arrays.asList(members));
		return metaclip;
	}

	private static final String VIDEO = "AVC-Intra (1920x1080 25fps)";
	private static final String AUDIO = "PCM (48kHz 24bit mono)";

	@Test
	void p2CardWithSeparateAudioFiles() {
		// All three members share the range 0 to 250 and card CARD1. The third member has no MD5
		// value.
		MetaClip m = metaclip(member("/Vol/CONTENTS/VIDEO/0001AB.MXF", VIDEO, null, 0, 250, "CARD1", "aa"),
				member("/Vol/CONTENTS/AUDIO/0001AB00.MXF", null, AUDIO, 0, 250, "CARD1", "bb"),
				member("/Vol/CONTENTS/AUDIO/0001AB01.MXF", null, AUDIO, 0, 250, "CARD1", null));
		assertEquals("P2", m.getMetaData("ComplexType"));
		assertTrue(m.isSeparateVideoAndAudioClip());
		assertFalse(m.isSpannedClip());
		assertTrue(m.usesFakeVideoClip());
		assertEquals(tc(0), m.getIn());
		assertEquals(tc(250), m.getOut());
		assertSame(Tape.getTape("CARD1"), m.getTape());

		SourceMedia media = m.getSourceMedia();
		// The combined path is the folder above VIDEO and AUDIO plus the shared stem "0001AB",
		// with "***" in place of an extension.
		assertEquals("/Vol/CONTENTS/0001AB.***", media.getMediaPath());
		assertEquals(VIDEO, media.getVideo());
		// The two mono files become one description with two tracks.
		assertEquals("PCM (48kHz 24bit mono x2)", media.getAudio());
		assertEquals(2, media.getAudioTracks());
		// The combined MD5 is taken over the members' MD5 values joined in order, leaving out the
		// null one: "aa" + "bb" gives "aabb".
		assertEquals(OtherFileSupport.calculateMD5("aabb"), media.getMetaData("MD5"));
		// For P2 the bin is the folder above the media's folder.
		assertEquals("Vol", m.getBin());

		// Each audio file starting at the same time gets its own track below the video.
		Sequence seq = m.asSequence();
		assertEquals(3, seq.getNumTracks());
		assertEquals(1, seq.getTrackType(0));
		assertEquals("0001AB.MXF", seq.getClipUsage(0, 0).getName());
		assertEquals("0001AB00.MXF", seq.getClipUsage(0, 1).getName());
		assertEquals("0001AB01.MXF", seq.getClipUsage(0, 2).getName());
	}

	@Test
	void consecutiveVideoFilesSpan() {
		// The second file starts at frame 250, where the first ends. The range is therefore 0 to
		// 400, and the duration is 400 frames.
		MetaClip m = metaclip(member("/Vol/CONTENTS/VIDEO/0001AB.MXF", VIDEO, null, 0, 250, "CARD1", null),
				member("/Vol/CONTENTS/VIDEO/0002AB.MXF", VIDEO, null, 250, 400, "CARD1", null));
		assertTrue(m.isSpannedClip());
		assertEquals(tc(0), m.getIn());
		assertEquals(tc(400), m.getOut());
		assertEquals(tc(400), m.getDuration());
		Sequence seq = m.asSequence();
		assertEquals(1, seq.getNumTracks());
		// A spanned clip becomes one track holding both files one after the other, not one track
		// per file.
		assertEquals(2, seq.getNumClips(0));
	}

	@Test
	void membersOnDifferentTapesLeaveNoTape() {
		MetaClip m = metaclip(member("/Vol/CLIP/C0001.MXF", VIDEO, "PCM (48kHz 24bit stereo)", 0, 250, "A", null),
				member("/Vol/CLIP/C0002.MXF", VIDEO, "PCM (48kHz 24bit stereo)", 250, 500, "B", null));
		assertNull(m.getTape());
		// A video member with its own audio means video and audio are not separate.
		assertFalse(m.isSeparateVideoAndAudioClip());
		// Both tapes differ, yet the combined type is still derived from the members.
		assertEquals("XDCAM_HD", m.getMetaData("ComplexType"));
	}

	@Test
	void noMembersLeavesTheClipAsItWas() {
		// With no members, getSourceMedia returns null even though metaclip() gave the constructor
		// a SourceMedia.
		MetaClip m = metaclip();
		assertEquals(0, m.getNumClips());
		assertNull(m.getSourceMedia());
		assertNull(m.getMetaData("ComplexType"));
	}
}
