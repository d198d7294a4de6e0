/*
 * Plain data holder for one legacy details panel. Each Field entry names an attribute and carries
 * its display flags for that panel.
 */
package telvabex.catdv.server.model;

/**
 * A details panel of the legacy preferences, with the fields it shows.
 */
public class LegacyPanelDefinition {

	public static class Field {
		/** E.g. "NM1", "U5" or "clip[identifier]". */
		public String attributeID;
		public boolean readOnly;
		public boolean hideIfBlank;
		public boolean twoCols;
		public boolean wrap;
	}

	public String name;
	public boolean isHTML;
	public boolean isCustomised;
	public boolean isVisible;
	public Field[] fields;
}
