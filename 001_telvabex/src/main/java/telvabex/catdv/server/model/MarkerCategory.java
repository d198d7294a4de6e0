/*
 * Holds a marker category's name, colour and type, and serialises it to JSON. A colour name is
 * resolved against a fixed table of CSS names or parsed as hex. Each new category is entered into
 * a shared static registry under a lock, replacing any earlier one with the same name.
 */
package telvabex.catdv.server.model;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import telvabex.common.rest.serialization.JSONObject;

/**
 * A category of markers, with the colour markers of that category are shown in. Field sets define
 * the categories; each one made is also registered by name for forName, the latest definition of a
 * name winning.
 */
public class MarkerCategory {

	/** A marker colour, known by its CSS name or "#rrggbb". */
	public static class MarkerColor {
		private final String cssColor;
		private final Color color;

		MarkerColor(String cssColor, Color color) {
			this.cssColor = cssColor;
			this.color = color;
		}

		public Color getColor() { return color; }
		public String getCssColor() { return cssColor; }
	}

	public static final MarkerColor WHITE = new MarkerColor("white", Color.WHITE);
	/**
	 * colorForName searches this table in order, comparing names without regard to case.
	 */
	private static final MarkerColor[] COLORS = { WHITE, new MarkerColor("red", Color.RED), new MarkerColor("orange", new Color(255, 165, 0)),
			new MarkerColor("yellow", Color.YELLOW), new MarkerColor("green", new Color(0, 128, 0)), new MarkerColor("cyan", Color.CYAN),
			new MarkerColor("blue", Color.BLUE), new MarkerColor("purple", new Color(128, 0, 128)), new MarkerColor("pink", Color.PINK),
			new MarkerColor("gray", Color.GRAY), new MarkerColor("black", Color.BLACK) };

	public static final int MARKER_TYPE = 0;
	public static final int CHAPTER_TYPE = 1;

	/**
	 * Shared by all threads and guarded by synchronizing on the map itself; the shown code never
	 * removes entries.
	 */
	private static final Map<String, MarkerCategory> categories = new HashMap<String, MarkerCategory>();

	public final String name;
	private final MarkerColor color;
	private final int type;

	/** An unknown colour name leaves the category without a colour. */
	public MarkerCategory(String name, String color, int type) {
		this.name = name;
		this.color = colorForName(color);
		this.type = type;
		synchronized (categories) {
			// Registration happens last, after all fields are set.
			categories.put(name, this);
		}
	}

	private static MarkerColor colorForName(String name) {
		if (name == null) {
			return null;
		}
		for (MarkerColor c : COLORS) {
			if (c.cssColor.equalsIgnoreCase(name)) {
				return c;
			}
		}
		try {
			// Example: "RED" matches the table case-insensitively. "#FF8800" is decoded and kept
			// as "#ff8800". "#zz" fails to decode and gives null, as does a name outside the table
			// that lacks the #.
			return name.startsWith("#") ? new MarkerColor(name.toLowerCase(), Color.decode(name)) : null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** Null for a category no field set has defined. */
	public static MarkerCategory forName(String name) {
		synchronized (categories) {
			return name == null ? null : categories.get(name);
		}
	}

	/** Null when the category has no colour. */
	public MarkerColor getColor() { return color; }
	public int getType() { return type; }

	/** "white" when the category has no colour. */
	public String getCssColor() {
		return color != null ? color.getCssColor() : WHITE.getCssColor();
	}

	public JSONObject serializeToJSON() {
		JSONObject json = serializeToLegacyJSON();
		// The extended form adds isChapter, which is true only for CHAPTER_TYPE.
		json.put("isChapter", type == CHAPTER_TYPE);
		return json;
	}

	/** Name and colour only, for API versions before 7. */
	public JSONObject serializeToLegacyJSON() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("color", getCssColor());
		return json;
	}
}
