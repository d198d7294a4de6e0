/*
 * Plain data holder for picklist settings. Values start as an empty list, and every boolean flag
 * is false until set.
 */
package telvabex.catdv.server.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The values offered for a field, as a legacy field set lists them.
 */
public class LegacyPicklist {

	public List<String> values = new ArrayList<String>();
	public boolean isExtensible;
	public boolean isKeptSorted;
	public boolean isLocked;
	public boolean savesValues;
	/** The user field that this one's values depend on, e.g. "U44"; null when none. */
	public String linkedField;
}
