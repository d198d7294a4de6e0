/*
 * Plain data holder with public fields. The picklist, marker category and override collections
 * start empty rather than null, while userFields stays null until it is assigned.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A legacy field set (settings type 2): the user field definitions, picklists, marker categories
 * and new names of built-in fields.
 */
public class LegacyFieldSet {

	public String name;
	public int groupID;
	/** The settings record it was read from; 0 is the primary field set. */
	public int settingsId;
	public int settingsSeqNum;
	/** Indexed by user field index; unused indexes are null. */
	public UserFieldDefinition[] userFields;
	/** Keyed by attribute ID, e.g. "U3" or "NM1". */
	public Map<String, LegacyPicklist> pickLists = new HashMap<String, LegacyPicklist>();
	public List<MarkerCategory> markerCategories = new ArrayList<MarkerCategory>();
	/** New display names of built-in fields, keyed by attribute ID. */
	public Map<String, String> builtInFieldOverrides = new HashMap<String, String>();
}
