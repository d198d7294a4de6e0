/*
 * Turns a catalog or a clip into a flat map of display strings keyed by field name, which Live
 * HTML pages read by key. The clip constructor formats timecodes and timestamps, numbers user
 * fields and thumbnails from 1, and builds thumbnail and media links. get_limit trims values for
 * display, getClipLink builds the clip page's query string, and sort orders a list of these maps
 * by any field.
 */
package telvabex.catdv.web.livehtml;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletContext;

import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.util.Timecode;
import telvabex.util.Timestamp;

/**
 * Display values of a catalog or a clip by field name, as the Live HTML tags put them in page
 * scope. Missing values are stored as null.
 */
public class WebObject extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Every object starts with Type and ID, which the other constructors and getClipLink rely on.
	 */
	public WebObject(String type, int id) {
		put("Type", type);
		put("ID", Integer.toString(id));
	}

	public WebObject(SCatalog catalog) {
		this("catalog", catalog.ID);
		put("Name", catalog.name);
		put("Comment", catalog.comment);
		put("Info", catalog.info);
		put("Owner", catalog.owner);
		put("Group", catalog.groupName);
		put("Clips", Integer.toString(catalog.numClips));
		// A whenSaved of 0 or less counts as never saved and stores null.
		put("Saved", catalog.whenSaved > 0L ? new Timestamp(catalog.whenSaved).toString() : null);
	}

	/**
	 * The context, media, catalog and thumbnails may each be null. Thumbnails are listed as
	 * "Thumbnail 1" onwards, at most thumbnail.limit of them.
	 */
	public WebObject(ServletContext context, SClip clip, SSourceMedia media, SCatalog catalog, List<SThumbnail> thumbnails) {
		this("clip", clip.ID);
		put("Name", clip.name);
		put("Clip Ref", clip.clipref);
		put("Tape", clip.tape);
		// An inFrame of -1 means the clip has no timecode range, so In, Out and Duration are not
		// put at all rather than stored as null.
		if (clip.inFrame != -1) {
			put("In", Timecode.newTimecode(clip.inFrame, clip.tcFmt).toString());
			put("Out", Timecode.newTimecode(clip.outFrame, clip.tcFmt).toString());
			// Duration is the frame difference in the clip's own timecode format; for example, in
			// at 100 and out at 250 give 150 frames.
			put("Duration", Timecode.newTimecode(clip.outFrame - clip.inFrame, clip.tcFmt).toString());
		}
		put("Bin", clip.bin);
		put("Status", clip.status);
		put("Notes", clip.notes);
		put("Format", clip.format);
		put("Rec Date", clip.dvRecdate > 0L ? new Timestamp(clip.dvRecdate).toString() : null);
		put("Date", clip.gmtDate > 0L ? new Timestamp(clip.gmtDate).toString() : null);
		// User fields become User 1, User 2 and so on; a null userFields array adds none.
		for (int i = 0; clip.userFields != null && i < clip.userFields.length; i++) {
			put("User " + (i + 1), clip.userFields[i]);
		}
		put("Catalog ID", Integer.toString(clip.catalogID));
		put("Catalog", catalog != null ? catalog.name : null);
		// Poster and thumbnail links are relative, so a page resolves them against its own URL; a
		// posterID of 0 or less gives no poster.
		put("Poster", clip.posterID > 0 ? "getThumbnail?id=" + clip.posterID : null);
		if (media != null) {
			put("Source Media", media.file);
			put("Video", media.video);
			put("Audio", media.audio);
			put("Archive Status", media.archiveStatus);
			put("Media URL", ServletUtils.getMediaURL(context, media.file));
		}
		// Stops at whichever is smaller, the list size or ServerSettings.getMaxThumbnails(). With
		// 12 thumbnails and a limit of 8, only Thumbnail 1 to Thumbnail 8 are set.
		for (int i = 0; thumbnails != null && i < thumbnails.size() && i < ServerSettings.getMaxThumbnails(); i++) {
			put("Thumbnail " + (i + 1), "getThumbnail?id=" + thumbnails.get(i).ID);
		}
	}

	/**
	 * dflt when the value is missing or empty; a value longer than maxLen is cut to end in "...".
	 */
	public String get_limit(String key, String dflt, int maxLen) {
		String value = get(key);
		if (value == null || value.length() == 0) return dflt;
		// With maxLen 10, a 15-character value keeps its first 7 characters plus "...", giving 10
		// in all. A maxLen below 3 keeps no characters, so the result is just "..." and can be
		// longer than maxLen.
		return value.length() > maxLen ? value.substring(0, Math.max(0, maxLen - 3)) + "..." : value;
	}

	/**
	 * The query string of clip.jsp for this clip; ClipTag falls back to the clip ref.
	 */
	public String getClipLink() {
		String ref = get("Clip Ref");
		// The ref is URL-encoded so that spaces or ampersands in it cannot break the query string;
		// with no ref the link is just id=N.
		return "id=" + get("ID") + (ref != null ? "&ref=" + URLEncoder.encode(ref, StandardCharsets.UTF_8) : "");
	}

	/**
	 * Sorts in place by the value of field order, ignoring case, missing values last.
	 */
	public static Vector<WebObject> sort(Vector<WebObject> list, String order) {
		// List.sort reorders the given Vector itself and is stable, so ties keep their order.
		// Missing keys and null values compare equal and go last, and the same list is returned
		// for chaining.
		list.sort(Comparator.comparing((WebObject o) -> o.get(order), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
		return list;
	}
}
