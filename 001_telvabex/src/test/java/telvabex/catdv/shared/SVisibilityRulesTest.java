/*
 * Checks how SVisibilityRules packs into and unpacks from one string, and how the unpacked rules
 * decide visibility. Each test builds its rules from the no-argument constructor or from a packed
 * string. It then checks toPackedString, matches, appliesToGroups or the static resolve. No state
 * is shared between tests.
 */
package telvabex.catdv.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The visibility rules of views, sets and workspaces: the packed form they are stored in, and
 * how they match a user's groups, client and role.
 */
class SVisibilityRulesTest {

	@Test
	void packingRoundTrips() {
		SVisibilityRules rules = new SVisibilityRules();
		rules.addVisibleToClient("CDV");
		rules.addVisibleToClient("WEB");
		rules.addVisibleToGroup(3);
		// Group 3 is added a second time, yet the packed string below holds it only once, so
		// duplicate ids collapse.
		rules.addVisibleToGroup(3);
		rules.addVisibleToRole(7);
		rules.notDisplayed = true;
		String packed = rules.toPackedString();
		// Sections appear in the fixed order clients, groups, roles, notDisplayed, separated by
		// semicolons, with comma-separated values.
		assertEquals("clients=CDV,WEB;groups=3;roles=7;notDisplayed=true", packed);

		SVisibilityRules unpacked = new SVisibilityRules(packed);
		assertEquals(rules.visibleToClients, unpacked.visibleToClients);
		assertEquals(rules.visibleToGroups, unpacked.visibleToGroups);
		assertEquals(rules.visibleToRoles, unpacked.visibleToRoles);
		assertEquals(Boolean.TRUE, unpacked.notDisplayed);
		// Repacking the unpacked rules gives back the very same string, so a packed value survives
		// a save and reload unchanged.
		assertEquals(packed, unpacked.toPackedString());
	}

	@Test
	void noRulesPackToNullAndLetEveryoneSee() {
		// Rules with nothing set pack to null rather than to a string.
		assertNull(new SVisibilityRules().toPackedString());
		SVisibilityRules none = new SVisibilityRules((String)null);
		// notDisplayed stays null when the packed string never mentions it, so unset differs from
		// an explicit false.
		assertNull(none.notDisplayed);
		assertTrue(none.matches(Set.of(1), "WEB", 2, false));
		assertTrue(new SVisibilityRules("").matches(null, null, null, false));
	}

	@Test
	void matchesGroupsClientAndRole() {
		SVisibilityRules rules = new SVisibilityRules("clients=CDV;groups=1,2;roles=5");
		// Group 2 is in common with groups 1,2, and the client and role match. Each of the next
		// three calls breaks exactly one of these and fails.
		assertTrue(rules.matches(Set.of(2, 9), "CDV", 5, false));
		assertFalse(rules.matches(Set.of(9), "CDV", 5, false));
		assertFalse(rules.matches(Set.of(1), "WEB", 5, false));
		assertFalse(rules.matches(Set.of(1), "CDV", 6, false));
		// a null criterion matches anything
		assertTrue(rules.matches(null, null, null, false));
	}

	@Test
	void notDisplayedMatchesOnlyWhenAskedFor() {
		SVisibilityRules rules = new SVisibilityRules("notDisplayed=true");
		// Rules marked notDisplayed fail unless the last argument asks for them.
		assertFalse(rules.matches(null, "WEB", null, false));
		assertTrue(rules.matches(null, "WEB", null, true));
	}

	@Test
	void appliesToGroupsNeedsAGroupInCommon() {
		assertTrue(new SVisibilityRules("groups=1,2").appliesToGroups(Set.of(2)));
		assertFalse(new SVisibilityRules("groups=1,2").appliesToGroups(Set.of(3)));
		// Unlike matches, where no lists means everyone, rules without a group list apply to no
		// groups.
		assertFalse(new SVisibilityRules("clients=WEB").appliesToGroups(Set.of(3)));
	}

	@Test
	void resolveTakesTheParentsListsWhereTheItemHasNone() {
		SVisibilityRules panel = new SVisibilityRules("roles=4");
		panel.notDisplayed = false;
		// The panel's own roles 4 replace the parent's roles 1, while clients CDV and groups 8
		// come from the parent. The panel's explicit notDisplayed=false is kept.
		SVisibilityRules resolved = SVisibilityRules.resolve(panel, new SVisibilityRules("clients=CDV;groups=8;roles=1"));
		assertEquals("clients=CDV;groups=8;roles=4;notDisplayed=false", resolved.toPackedString());
	}
}
