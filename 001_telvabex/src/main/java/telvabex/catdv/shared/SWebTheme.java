/*
 * Holds one web theme's name and settings map. The constructor copies the ID, seqNo and name of a
 * stored settings record, while the settings map is passed in separately rather than read from
 * that record.
 */
package telvabex.catdv.shared;

import java.util.Map;

/** A web theme: its settings are stored as a settings record of type 10 named after the theme. */
public class SWebTheme extends ServerObject {
	private static final long serialVersionUID = 1L;

	/** Themes shipped with the web app; these are not stored. */
	public static final String[] BUILTIN_THEMES = { "default", "dark" };

	public String name;
	public Map<String, Object> settings;

	public SWebTheme() {
		super(-1);
	}

	public SWebTheme(SSettings record, Map<String, Object> settings) {
		super(record.ID);
		this.seqNo = record.seqNo;
		this.name = record.name;
		this.settings = settings;
	}

	@Override
	public String toString() {
		return name;
	}
}
