/*
 * Parses, packs, tests and merges visibility rules. The string constructor and toPackedString
 * convert between the object and its stored form. The add methods keep each list free of
 * duplicates, matches tests one viewer against the rules, and resolve merges an item's rules with
 * its parent's. An empty list never restricts anyone.
 */
package telvabex.catdv.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Who sees a view, panel, form, set, field group or workspace: the clients, groups and roles it
 * is visible to (an empty list means all), and whether it is hidden altogether. Stored packed as
 * "clients=CDV,WEB;groups=1,2;roles=3;notDisplayed=true", each part present only when set.
 */
public class SVisibilityRules implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The client types rules can name (see DataContext.getCurrentClient). */
	public static final IDNamePair[] Clients = {
		new IDNamePair("CDV", "Desktop Client"),
		new IDNamePair("WEB", "Web Interface"),
		new IDNamePair("WC1", "Web Client"),
	};

	public List<String> visibleToClients = new ArrayList<String>();
	public List<Integer> visibleToGroups = new ArrayList<Integer>();
	public List<Integer> visibleToRoles = new ArrayList<Integer>();
	/** True to hide the item everywhere, null when not set. */
	public Boolean notDisplayed;

	public SVisibilityRules() {
	}

	/** Unpacks rules made by toPackedString; null or empty gives rules that let everyone see. */
	public SVisibilityRules(String packed) {
		// A null string leaves all lists empty. An empty string gives the same result, because its
		// single part has no "=" and is skipped.
		if (packed == null) return;
		for (String part : packed.split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0) continue;
			String key = part.substring(0, eq).trim();
			// Parts without "=" and unknown keys are ignored, and blank values are skipped, so
			// "groups=1,,2" gives [1, 2]. A non-numeric group or role throws
			// NumberFormatException.
			String[] values = part.substring(eq + 1).split(",");
			for (String value : values) {
				value = value.trim();
				if (value.length() == 0) continue;
				// notDisplayed is set with Boolean.valueOf, so any value other than "true" (in any
				// case) sets it to false rather than null. When several values are given, the last
				// one wins.
				if (key.equals("clients")) addVisibleToClient(value);
				else if (key.equals("groups")) addVisibleToGroup(Integer.parseInt(value));
				else if (key.equals("roles")) addVisibleToRole(Integer.parseInt(value));
				else if (key.equals("notDisplayed")) notDisplayed = Boolean.valueOf(value);
			}
		}
	}

	public void addVisibleToClient(String client) {
		// A repeat is dropped, so each list keeps the order in which values first appeared.
		if (!visibleToClients.contains(client)) visibleToClients.add(client);
	}

	public void addVisibleToGroup(int groupID) {
		if (!visibleToGroups.contains(groupID)) visibleToGroups.add(groupID);
	}

	public void addVisibleToRole(int roleID) {
		if (!visibleToRoles.contains(roleID)) visibleToRoles.add(roleID);
	}

	/** The packed form, or null when no rule is set. */
	public String toPackedString() {
		StringBuilder sb = new StringBuilder();
		appendPart(sb, "clients", visibleToClients);
		appendPart(sb, "groups", visibleToGroups);
		appendPart(sb, "roles", visibleToRoles);
		// False is still written, since only null is left out: rules holding nothing but
		// notDisplayed false pack to "notDisplayed=false".
		if (notDisplayed != null) {
			if (sb.length() > 0) sb.append(';');
			sb.append("notDisplayed=").append(notDisplayed);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static void appendPart(StringBuilder sb, String key, List<?> values) {
		if (values.isEmpty()) return;
		// The separator is added only after an earlier part, so the packed string never starts
		// with ";".
		if (sb.length() > 0) sb.append(';');
		sb.append(key).append('=');
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) sb.append(',');
			sb.append(values.get(i));
		}
	}

	/**
	 * True when the item is visible to someone in one of the groups, using the client, with the
	 * role. A null argument matches anything; a not-displayed item matches only when
	 * includeNotDisplayed is set.
	 */
	public boolean matches(Collection<Integer> groupIDs, String client, Integer roleID, boolean includeNotDisplayed) {
		if (Boolean.TRUE.equals(notDisplayed) && !includeNotDisplayed) return false;
		// Each test passes when the caller gave no value or the list is empty. With groups [1, 2],
		// groupIDs {3} fails, while {2, 3} and null both pass.
		if (groupIDs != null && !visibleToGroups.isEmpty() && !intersects(visibleToGroups, groupIDs)) return false;
		if (client != null && !visibleToClients.isEmpty() && !visibleToClients.contains(client)) return false;
		if (roleID != null && !visibleToRoles.isEmpty() && !visibleToRoles.contains(roleID)) return false;
		return true;
	}

	/** True when the rules restrict the item to groups that include one of these. */
	public boolean appliesToGroups(Collection<Integer> groupIDs) {
		// Unlike matches, an empty group list gives false here, because nothing is restricted to
		// groups.
		return groupIDs != null && intersects(visibleToGroups, groupIDs);
	}

	private static boolean intersects(Collection<Integer> a, Collection<Integer> b) {
		for (Integer id : a) {
			if (b.contains(id)) return true;
		}
		return false;
	}

	/**
	 * The rules of an item inside a parent (a view in a view set): the item's own lists where it
	 * has them, else the parent's. notDisplayed is the item's own.
	 */
	public static SVisibilityRules resolve(SVisibilityRules rules, SVisibilityRules parentRules) {
		if (rules == null) rules = new SVisibilityRules();
		// With no parent, the method returns the item's own object (or a new empty one), not a
		// copy.
		if (parentRules == null) return rules;
		SVisibilityRules resolved = new SVisibilityRules();
		// Each list is taken whole from one side. Item clients [WEB] with parent clients [CDV] and
		// groups [5] give clients [WEB] and groups [5]. The parent's notDisplayed is never used.
		resolved.visibleToClients.addAll(rules.visibleToClients.isEmpty() ? parentRules.visibleToClients : rules.visibleToClients);
		resolved.visibleToGroups.addAll(rules.visibleToGroups.isEmpty() ? parentRules.visibleToGroups : rules.visibleToGroups);
		resolved.visibleToRoles.addAll(rules.visibleToRoles.isEmpty() ? parentRules.visibleToRoles : rules.visibleToRoles);
		resolved.notDisplayed = rules.notDisplayed;
		return resolved;
	}

	@Override
	public String toString() {
		String packed = toPackedString();
		// Empty rules give "" rather than null.
		return packed != null ? packed : "";
	}
}
