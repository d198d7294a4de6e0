/*
 * Exercises Timecode's static parsing and formatting, drop-frame counting, arithmetic and
 * comparisons, grouped by JUnit nested classes. Most cases pass frame counts in PAL at 25 fps, so
 * 90000 frames is one hour. Passing format 0 to newTimecode makes the separator in the text pick
 * the format. Otherwise the format given as the default is used.
 */
package telvabex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The rules of Timecode: parsing, formatting, arithmetic and drop-frame counting.
 */
class TimecodeTest {

	private static final short PAL = Timecode.PAL_FORMAT;
	private static final short DF = Timecode.NTSC_DF_FORMAT;

	private static Timecode pal(int frames) {
		return Timecode.newTimecode(frames, PAL);
	}

	@Nested
	class Parsing {

		@Test
		void separatorPicksTheFormat() {
			// A semicolon selects drop-frame. Ten seconds at 30 labels per second is 300 frames,
			// since no labels are dropped inside the first minute.
			Timecode df = Timecode.newTimecode("00:00:10;00", (short) 0);
			assertEquals(DF, df.getFormat());
			assertEquals(300, df.getFrames());
			// An apostrophe selects 24p, so 1s + 12 frames = 36.
			assertEquals(Timecode.P24_FORMAT, Timecode.newTimecode("00:00:01'12", (short) 0).getFormat());
			assertEquals(36, Timecode.newTimecode("00:00:01'12", (short) 0).getFrames());
			// Two digits after a dot count hundredths (100 + 50 = 150), while one digit selects
			// tenths (10 + 5 = 15).
			assertEquals(150, Timecode.newTimecode("00:00:01.50", (short) 0).getFrames());
			assertEquals(Timecode.DECIMAL_FORMAT, Timecode.newTimecode("00:00:01.5", (short) 0).getFormat());
			assertEquals(15, Timecode.newTimecode("00:00:01.5", (short) 0).getFrames());
		}

		@Test
		void fourFieldsAndPackedDigitsUseTheDefaultFormat() {
			assertEquals(90000, Timecode.newTimecode("01:00:00:00", PAL).getFrames());
			// Eight packed digits read like four colon-separated groups: 01000000 is one hour,
			// 90000 frames.
			assertEquals(90000, Timecode.newTimecode("01000000", PAL).getFrames());
			assertEquals(PAL, Timecode.newTimecode("01000000", PAL).getFormat());
			// tenths take a fourth group for the tenth: 0:12:34.5
			assertEquals(7545, Timecode.newTimecode("12345", Timecode.DECIMAL_FORMAT).getFrames());
		}

		@Test
		void twoFieldsAreHoursAndMinutesInWholeSeconds() {
			Timecode tc = Timecode.newTimecode("12:34", (short) 0);
			assertEquals(Timecode.WHOLE_SECONDS_FORMAT, tc.getFormat());
			// The count here is in seconds: 12 h 34 m is 45240.
			assertEquals(12 * 3600 + 34 * 60, tc.getFrames());
		}

		@Test
		void frameEqualToTheRateRollsIntoTheNextSecond() {
			// Through the (format, text) overload, a frame field equal to the rate rolls over, so
			// 1s + 25 frames = 50. stringToFrames below still rejects frame 30.
			assertEquals(50, Timecode.newTimecode(PAL, "00:00:01:25").getFrames());
		}

		@Test
		void badFramesAndSignsAndBlanks() {
			assertThrows(IllegalArgumentException.class, () -> Timecode.stringToFrames("00:00:00:30", PAL));
			assertThrows(IllegalArgumentException.class, () -> Timecode.stringToFrames("00:00:00:00", (short) 12));
			assertEquals(-25, Timecode.stringToFrames("-00:00:01:00", PAL));
			// Blank or null text gives null instead of throwing.
			assertNull(Timecode.newTimecode("", PAL));
			assertNull(Timecode.newTimecode(null, PAL));
		}
	}

	@Nested
	class Formatting {

		@Test
		void eachFormatHasItsSeparator() {
			// Hours are not zero-padded by framesToString; toLeadingZeroStr pads them.
			assertEquals("1:00:00:00", Timecode.framesToString(90000, PAL));
			assertEquals("0:00:01'12", Timecode.framesToString(36, Timecode.P24_FORMAT));
			assertEquals("0:00:01.50", Timecode.framesToString(150, Timecode.HUNDREDTHS_FORMAT));
			assertEquals("0:00:01.5", Timecode.framesToString(15, Timecode.DECIMAL_FORMAT));
			assertEquals("0:00:10", Timecode.framesToString(10, Timecode.WHOLE_SECONDS_FORMAT));
			assertEquals("-0:00:01:00", Timecode.framesToString(-25, PAL));
		}

		@Test
		void leadingZeroAndRemoteForms() {
			assertEquals("01:00:00:00", pal(90000).toLeadingZeroStr());
			// 90025 is 1:00:01:00, and one frame less is 1:00:00:24.
			assertEquals("01:00:00:24", pal(90025).toLeadingZeroStrMinusOne());
			// −1 stands for no remote timecode: it formats as an empty string and converts to
			// null.
			assertEquals("", Timecode.remoteTimecodeToString(-1, PAL));
			assertNull(Timecode.fromRemote(-1, PAL));
		}

		@Test
		void formatNames() {
			assertEquals("29.97", Timecode.getFormatStr(DF));
			assertEquals("29.97 nd", Timecode.getFormatStr(Timecode.NTSC_NDF_FORMAT));
			assertEquals("25.0", Timecode.getFormatStr(PAL));
			assertEquals(PAL, Timecode.parseFormatStr("25"));
			assertEquals(-1, Timecode.parseFormatStr("13"));
		}

		@Test
		void smpteBytesArePackedDecimal() {
			// Each byte is read as two decimal digits, so hour 25 is out of range and gives null.
			assertEquals("1:02:03:04", Timecode.fromSMPTE(0x01020304, PAL).toString());
			assertNull(Timecode.fromSMPTE(0x25000000, PAL));
		}
	}

	@Nested
	class DropFrame {

		@Test
		void eachMinuteButTheTenthSkipsTwoLabels() {
			// The first minute drops nothing: 59 × 30 + 28 = 1798. At minute one, labels ;00 and
			// ;01 are skipped, so frame 1800 shows ;02.
			assertEquals("0:00:59;28", Timecode.framesToString(1798, DF));
			assertEquals("0:01:00;02", Timecode.framesToString(1800, DF));
			// Ten minutes is 18000 labels minus 9 × 2 skipped = 17982, and the tenth minute skips
			// none.
			assertEquals("0:10:00;00", Timecode.framesToString(17982, DF));
			assertEquals(1800, Timecode.stringToFrames("00:01:00;02", DF));
			// An hour drops 2 labels in 54 of its 60 minutes: 108000 − 108 = 107892.
			assertEquals(107892, Timecode.stringToFrames("01:00:00;00", DF));
			assertArrayEquals(new int[] { 0, 1, 0, 2 }, Timecode.getComponents(1800, DF));
		}

		@Test
		void textRoundTripsForEveryFrameCount() {
			// A step of 7 over two hours lands on many different offsets around the minute
			// boundaries.
			for (int f = 0; f < 2 * 107892; f += 7)
				assertEquals(f, Timecode.stringToFrames(Timecode.framesToString(f, DF), DF), "frame " + f);
		}

		@Test
		void sixtyFpsDropFrameDoublesTheCount() {
			assertEquals(2 * 1800, Timecode.stringToFrames("00:01:00;02", Timecode.P60_NTSC_DF_FORMAT));
			// Frame counts are twice the 30-label counts, and an odd count is the second frame
			// under the same label, marked with an asterisk.
			assertEquals("0:01:00;02*", Timecode.framesToString(2 * 1800 + 1, Timecode.P60_NTSC_DF_FORMAT));
		}
	}

	@Nested
	class Arithmetic {

		@Test
		void addKeepsTheFirstFormat() {
			assertEquals(75, Timecode.add(pal(25), pal(50)).getFrames());
			// The result keeps PAL: 6 frames at the exact 30 rate is 0.2s, which is 5 PAL frames.
			assertEquals(5, Timecode.add(pal(0), Timecode.newTimecode(6, Timecode.NTSC_EXACT_FORMAT)).getFrames());
			assertEquals(20, Timecode.add(pal(25), -5).getFrames());
			Timecode orig = pal(25);
			// Adding zero returns the same instance, not a copy.
			assertSame(orig, Timecode.add(orig, 0));
		}

		@Test
		void subtractWrapsPastMidnightOnlyFromTwelveHours() {
			Timecode one = Timecode.newTimecode("01:00:00:00", PAL);
			Timecode thirteen = Timecode.newTimecode("13:00:00:00", PAL);
			// 1h − 13h wraps to 12h, while 10 − 25 frames stays at −15.
			assertEquals("12:00:00:00", Timecode.subtract(one, thirteen).toString());
			assertEquals(-15, Timecode.subtract(pal(10), pal(25)).getFrames());
			// (75 − 25) / 25 = 2 seconds.
			assertEquals(2.0, Timecode.diffInSeconds(pal(75), pal(25)));
		}

		@Test
		void conversions() {
			// One second at 25 becomes one second at 30. Between NTSC NDF and exact, the count of
			// 100 is kept as it is.
			assertEquals(30, Timecode.convert(pal(25), Timecode.NTSC_EXACT_FORMAT).getFrames());
			assertEquals(100, Timecode.convert(Timecode.newTimecode(100, Timecode.NTSC_NDF_FORMAT), Timecode.NTSC_EXACT_FORMAT).getFrames());
			// changeBasis keeps the shown time 0:00:01:00.
			assertEquals("0:00:01:00", pal(25).changeBasis(Timecode.NTSC_EXACT_FORMAT).toString());
		}

		@Test
		void hoursWrapAtTwentyFourAndRememberTheOriginal() {
			// Hour 25 wraps to 1, and wasInvalid keeps the text as given. A timecode that was
			// valid returns null.
			Timecode tc = new Timecode(25, 10, 0, 0, PAL);
			assertEquals("1:10:00:00", tc.toString());
			assertEquals("25:10:00:00", tc.wasInvalid());
			assertNull(pal(25).wasInvalid());
		}

		@Test
		void comparisons() {
			assertTrue(pal(0).equals(Timecode.newTimecode(0, DF)));
			assertTrue(pal(10).compareTo(pal(20)) < 0);
			assertTrue(Timecode.newTimecode("23:30:00:00", PAL).compareToWrap24(pal(0)) < 0);
			// Range comparison: equal ranges give 0, ranges that meet at 10 give −3, and 2–8
			// inside 0–10 gives 1.
			assertEquals(0, Timecode.compare(pal(0), pal(10), pal(0), pal(10)));
			assertEquals(-3, Timecode.compare(pal(0), pal(10), pal(10), pal(20)));
			assertEquals(1, Timecode.compare(pal(2), pal(8), pal(0), pal(10)));
			assertTrue(pal(5).within(pal(0), pal(10)));
		}
	}
}
