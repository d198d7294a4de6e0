/*
 * Pulls single values out of free-text format descriptions with regular expressions, always taking
 * the first match in the text. A null description gives null or 0, and the channel helpers treat
 * any non-null audio text as having audio. getAudioChannels multiplies the per-track channel count
 * by the track count.
 */
package telvabex.catdv.server.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the parts of the media format descriptions that the importers write, such as
 * "H.264 (1920x1080 25fps)" for video and "PCM (48kHz 24bit stereo x2)" for audio. In audio, "mono",
 * "stereo" or "6ch" gives the channels per track and "x2" the number of tracks (one by default).
 */
public class MediaFormatUtil {

	private static final Pattern FRAME_SIZE = Pattern.compile("(\\d+)\\s*x\\s*(\\d+)");
	private static final Pattern FRAME_RATE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*fps", Pattern.CASE_INSENSITIVE);
	private static final Pattern AUDIO_RATE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(k?)Hz", Pattern.CASE_INSENSITIVE);
	private static final Pattern AUDIO_BITS = Pattern.compile("(\\d+)\\s*-?\\s*bit", Pattern.CASE_INSENSITIVE);
	private static final Pattern CHANNELS = Pattern.compile("\\b(mono|stereo|(\\d+)\\s*(?:ch|chan|channels))\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * The word boundary requires x to follow a non-word character, as in " x2", so the x inside
	 * 1920x1080 does not match.
	 */
	private static final Pattern TRACKS = Pattern.compile("\\bx\\s*(\\d+)");

	/**
	 * Returns the matcher already positioned on the first match, or null when the text is null or
	 * contains no match.
	 */
	private static Matcher find(Pattern pattern, String s) {
		if (s == null) {
			return null;
		}
		Matcher m = pattern.matcher(s);
		return m.find() ? m : null;
	}

	/** E.g. "48kHz" or "44.1kHz"; null when the description has no rate. */
	public static String getAudioRate(String audio) {
		int hz = getAudioRateHz(audio);
		if (hz <= 0) {
			return null;
		}
		// Example: 48000 Hz gives "48kHz", while 44100 Hz is not a whole number of kHz and gives
		// "44.1kHz".
		return (hz % 1000 == 0 ? Integer.toString(hz / 1000) : Double.toString(hz / 1000.0)) + "kHz";
	}

	/** 0 when unknown. */
	public static int getAudioRateHz(String audio) {
		Matcher m = find(AUDIO_RATE, audio);
		if (m == null) {
			return 0;
		}
		double rate = Double.parseDouble(m.group(1));
		// An empty k group means the number is already in Hz. For "44.1kHz", 44.1 * 1000 is
		// rounded to 44100.
		return (int)Math.round(m.group(2).length() > 0 ? rate * 1000 : rate);
	}

	/** 0 when unknown. */
	public static int getAudioBits(String audio) {
		Matcher m = find(AUDIO_BITS, audio);
		// Accepts "24bit", "24 bit" and "24-bit" alike.
		return m == null ? 0 : Integer.parseInt(m.group(1));
	}

	/** Channels of each track: 0 without audio, and 2 when the description does not say. */
	public static int getAudioChannelsPerTrack(String audio) {
		if (audio == null) {
			return 0;
		}
		Matcher m = find(CHANNELS, audio);
		if (m == null) {
			return 2;
		}
		// Group 2 holds the digits of forms such as "6ch"; otherwise mono gives 1 and stereo gives
		// 2.
		return m.group(2) != null ? Integer.parseInt(m.group(2)) : m.group(1).equalsIgnoreCase("mono") ? 1 : 2;
	}

	/** 0 without audio. */
	public static int getAudioTracks(String audio) {
		if (audio == null) {
			return 0;
		}
		Matcher m = find(TRACKS, audio);
		return m == null ? 1 : Integer.parseInt(m.group(1));
	}

	/** All channels of all tracks, e.g. "4" for "stereo x2"; null without audio. */
	public static String getAudioChannels(String audio) {
		return audio == null ? null : Integer.toString(getAudioTracks(audio) * getAudioChannelsPerTrack(audio));
	}

	/** E.g. "25" or "29.97"; null when the description has no rate. */
	public static String getFrameRate(String video) {
		Matcher m = find(FRAME_RATE, video);
		return m == null ? null : m.group(1);
	}

	/** E.g. "1920x1080"; null when the description has no size. */
	public static String getFrameSize(String video) {
		Matcher m = find(FRAME_SIZE, video);
		return m == null ? null : m.group(1) + "x" + m.group(2);
	}

	/** Width times height in millions, to one decimal place; null when the size is unknown. */
	public static Float getMegapixels(String video) {
		Matcher m = find(FRAME_SIZE, video);
		if (m == null) {
			return null;
		}
		double mpx = Double.parseDouble(m.group(1)) * Double.parseDouble(m.group(2)) / 1e6;
		// Rounds to tenths: 1920x1080 is 2.0736 million, which times 10 rounds to 21, giving 2.1.
		return Float.valueOf(Math.round(mpx * 10) / 10f);
	}
}
