/*
 * Maps a free-text video description to an Avid codec code by keyword tests checked in a fixed
 * order. For DNxHD it also derives a compression ID from frame size, bit rate and whether the
 * frames are interlaced. The frame layout comes from the clip's metadata when present and is
 * otherwise guessed from the description.
 */
package telvabex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.catdv.server.model.MetaData;

/**
 * Works out the Avid codec of a media file from its video description, e.g.
 * "Avid DNxHD Codec (1920x1080, 29.97 fps, 145 Mbps)".
 */
public class AvidCodecs {

	private static final Pattern SIZE = Pattern.compile("(\\d{3,4})\\s*x\\s*(\\d{3,4})");
	private static final Pattern DNXHD_RATE = Pattern.compile("(?:DNxHD\\s*|\\b)(\\d{2,3})\\s*(x|Mb)", Pattern.CASE_INSENSITIVE);

	/**
	 * @return the QuickTime four character code of the Avid codec, followed for DNxHD by ":" and
	 *         the VC-3 compression (resolution) ID, e.g. "AVdn:1237"; null when the video is not in
	 *         an Avid codec or the DNxHD variant cannot be told
	 */
	public static String getAvidCodecAndResolutionID(String video, MetaData metadata) {
		if (video == null)
			return null;
		String v = video.toLowerCase();
		if (v.contains("dnxhr"))
			return "AVdh";
		if (v.contains("dv100") || v.contains("dvcpro hd"))
			return "AVd1";
		if (v.contains("avid dv") || v.contains("avid 1:1"))
			return v.contains("1:1") ? "AV1x" : "AVdv";
		if (!v.contains("dnxhd"))
			return null;

		Matcher size = SIZE.matcher(video);
		Matcher rate = DNXHD_RATE.matcher(video);
		// Both size and rate must be found. "Avid DNxHD Codec (1920x1080, 29.97 fps, 145 Mbps)"
		// gives 1920x1080 and 145 Mb. That is not 10-bit, progressive and below 175, so the ID is
		// 1237.
		if (!size.find() || !rate.find())
			return null;
		int width = Integer.parseInt(size.group(1)), height = Integer.parseInt(size.group(2));
		int mbps = Integer.parseInt(rate.group(1));
		// A rate followed directly by x, such as 220x, counts as 10-bit, as does a description
		// that says 10-bit.
		boolean tenBit = rate.group(2).equalsIgnoreCase("x") || v.contains("10-bit") || v.contains("10 bit");
		String layout = metadata == null ? null : metadata.get("MXF FrameLayout");
		if (layout == null && metadata != null)
			layout = metadata.get("AvidFrameLayout");
		boolean interlaced = layout != null ? !layout.toLowerCase().contains("full") : v.contains(height + "i") || v.contains("interlace");
		boolean high = mbps >= 175;

		int cid;
		if (width == 1920 && height == 1080) {
			if (mbps <= 45)
				cid = 1253;
			else if (tenBit)
				cid = interlaced ? 1241 : 1235;
			else if (interlaced)
				cid = high ? 1243 : 1242;
			else
				cid = high ? 1238 : 1237;
		} else if (width == 1440 && height == 1080 && !tenBit)
			cid = 1244;
		else if (width == 1280 && height == 720)
			cid = tenBit ? 1250 : high ? 1251 : 1252;
		else
			return null;
		return "AVdn:" + cid;
	}
}
