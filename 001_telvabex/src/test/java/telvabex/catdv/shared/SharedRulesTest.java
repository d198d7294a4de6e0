/*
 * Tests shared row classes one rule at a time. It covers how SPicklist packs values and how
 * SViewField flags are set. It also covers how SFieldDefinition parses field identifiers, how
 * QueryDefinition and QueryTerm compare and classify, and when two ClientID values are equal.
 */
package telvabex.catdv.shared;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Rules of the shared rows that the server relies on: picklist packing, view field flags, field
 * identifiers, query equality (a repeated query reuses the last search) and connection identity.
 */
class SharedRulesTest {

	@Test
	void picklistValuesPackOnePerLine() {
		String[] values = { "Red", "", "Blue" };
		// The empty middle value becomes an empty line, "Red\n\nBlue", and unpacks back to an
		// empty string.
		String packed = SPicklist.packValues(values);
		assertEquals("Red\n\nBlue", packed);
		assertArrayEquals(values, SPicklist.unpackValues(packed));
		// An empty array round-trips to an empty array, while a null array packs to null.
		assertArrayEquals(new String[0], SPicklist.unpackValues(SPicklist.packValues(new String[0])));
		assertNull(SPicklist.packValues(null));
		assertNull(SPicklist.unpackValues(null));
	}

	@Test
	void viewFieldFlagsAreIndependent() {
		SViewField field = new SViewField(-1);
		// Each flag is set and cleared on its own. Clearing hideIfBlank leaves spanTwoColumns and
		// mandatory set, and untouched flags stay false.
		field.setSpanTwoColumns(true);
		field.setHideIfBlank(true);
		field.setMandatory(true);
		field.setHideIfBlank(false);
		assertTrue(field.isSpanTwoColumns());
		assertFalse(field.isHideIfBlank());
		assertTrue(field.isMandatory());
		assertFalse(field.isMultiline());
		assertFalse(field.isReadOnly());
	}

	@Test
	void fullFieldIdentifiers() {
		// A built-in field is written member.identifier.
		SFieldDefinition.FieldIdentifier builtIn = SFieldDefinition.parseFieldIdentifier("clip.notes");
		assertTrue(builtIn.isBuiltIn);
		assertEquals("clip", builtIn.memberOf);
		assertEquals("notes", builtIn.identifier);

		// A user field is written member[identifier], and its identifier may itself contain dots.
		SFieldDefinition.FieldIdentifier user = SFieldDefinition.parseFieldIdentifier("media[my.field]");
		assertFalse(user.isBuiltIn);
		assertEquals("media", user.memberOf);
		assertEquals("my.field", user.identifier);
	}

	@Test
	void equalQueriesAreEqual() {
		QueryDefinition a = new QueryDefinition(true);
		a.terms = new QueryTerm[] { new QueryTerm(1, 0, "beach", false, false, true) };
		QueryDefinition b = new QueryDefinition(true);
		b.terms = new QueryTerm[] { new QueryTerm(1, 0, "beach", false, false, true) };
		// Two separately built queries with equal terms are equal and hash alike. Flipping
		// logicalNOT on one term then makes them differ.
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		b.terms[0].logicalNOT = true;
		assertNotEquals(a, b);
	}

	@Test
	void catalogAndNullQueries() {
		// A catalog query with no terms is a plain catalog query. Adding a term turns it into an
		// extended catalog query instead.
		assertTrue(new QueryDefinition(5, null, -1).isCatalogQuery());
		QueryDefinition inCatalog = new QueryDefinition(5, null, -1);
		inCatalog.terms = new QueryTerm[] { new QueryTerm(1, 0, "x", false, false, false) };
		assertFalse(inCatalog.isCatalogQuery());
		assertTrue(inCatalog.isExtendedCatalogQuery());
		assertTrue(new QueryDefinition(true).isNull());
		assertTrue(new QueryTerm().isNull());
		// Joining two null terms with OP_AND gives a term that is not null.
		assertFalse(new QueryTerm(new QueryTerm(), QueryTerm.OP_AND, new QueryTerm()).isNull());
	}

	@Test
	void clientIDsAreTheSameConnectionWhenTheirIDsMatch() {
		// These are equal although every argument but 42 differs. Changing only 42 to 43 makes
		// them unequal.
		assertEquals(new ClientID("a", "h1", 42, 1L, "k"), new ClientID("b", "h2", 42, 2L, "k2"));
		assertNotEquals(new ClientID("a", "h1", 42, 1L, "k"), new ClientID("a", "h1", 43, 1L, "k"));
	}
}
