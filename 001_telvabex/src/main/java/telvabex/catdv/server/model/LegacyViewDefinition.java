/*
 * Plain data holder for one legacy list view: its name, type, options and column entries, each
 * naming an attribute and an optional width.
 */
package telvabex.catdv.server.model;

/**
 * A list view of the legacy preferences, with the columns it shows.
 */
public class LegacyViewDefinition {

	public static class Field {
		public String attributeID;
		/** Null when the column has no set width. */
		public String width;

		public Field(String attributeID, String width) {
			this.attributeID = attributeID;
			this.width = width;
		}
	}

	public String name;
	public int type;
	public boolean isPredefined;
	/** JSON options, or null. */
	public String options;
	public Field[] fields;
}
