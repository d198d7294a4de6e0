/*
 * Wraps the clip's DV text and answers the widescreen check by a case-insensitive substring
 * search; toString returns the text unchanged.
 */
package telvabex.catdv.server.model;

/**
 * The DV information recorded with a clip (SClip.dvInfo), such as the aspect ratio flag.
 */
public class DVInfo {

	private final String info;

	public DVInfo(String info) {
		this.info = info;
	}

	/** The camera recorded 16:9. */
	public boolean isWidescreen() {
		String s = info.toLowerCase();
		return s.contains("16:9") || s.contains("widescreen");
	}

	@Override
	public String toString() {
		return info;
	}
}
