/*
 * Converts query definitions to and from the QUERY/TERM XML form. Reading hands the text to a new
 * QueryParser and wraps any failure. Writing builds the text by hand with a StringBuilder, one
 * attribute per field, each passed through attr. No state is shared between calls.
 */
package telvabex.catdv.server.logic;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.util.XMLUtils;

/**
 * Reads and writes the XML form of query definitions (as stored in smart folders): a QUERY
 * element with one TERM element per term, the form QueryParser reads.
 */
public class QueryManager {

	/** Null for null text; text that cannot be read throws an IllegalArgumentException. */
	public static QueryDefinition parse(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			// Each call uses a new QueryParser, so no parser state carries from one call to the
			// next.
			return new QueryParser().parse(xml);
		} catch (Exception ex) {
			throw new IllegalArgumentException("Bad query definition: " + ex.getMessage(), ex);
		}
	}

	/** Null for a null query. */
	public static String toXML(QueryDefinition query) {
		if (query == null) {
			return null;
		}
		// Numeric and boolean fields are always written. Only NAME, ID and PARAMS can be left out,
		// and only when they are null.
		StringBuilder sb = new StringBuilder("<QUERY");
		attr(sb, "NAME", query.filterName);
		attr(sb, "CATALOG", Integer.toString(query.catalogID));
		attr(sb, "TOOLBAR", Boolean.toString(query.showInToolbar));
		attr(sb, "LOCAL", Boolean.toString(query.applyLocal));
		attr(sb, "REMOTE", Boolean.toString(query.applyRemote));
		attr(sb, "ALLTHUMBNAILS", Boolean.toString(query.fetchAllThumbnails));
		attr(sb, "FETCHRELATED", Boolean.toString(query.fetchRelated));
		attr(sb, "SAMETAPE", Boolean.toString(query.sameTape));
		attr(sb, "SAMECATALOG", Boolean.toString(query.sameCatalog));
		attr(sb, "SAMEDATE", Integer.toString(query.similarDate));
		attr(sb, "SAMETC", Integer.toString(query.similarTimecode));
		// A limit of 0 or below writes no MAXROWS at all.
		if (query.maxRowsToFetch > 0) {
			attr(sb, "MAXROWS", Integer.toString(query.maxRowsToFetch));
		}
		sb.append(">\n");
		// Null terms give a QUERY element with no TERM children.
		if (query.terms != null) {
			for (QueryTerm term : query.terms) {
				sb.append("  <TERM");
				attr(sb, "ATTR", Integer.toString(term.attributeID));
				attr(sb, "FIELDDEFID", Integer.toString(term.fieldDefinitionID));
				attr(sb, "ID", term.localID);
				attr(sb, "OP", Integer.toString(term.op));
				attr(sb, "PARAMS", term.params);
				attr(sb, "OR", Boolean.toString(term.logicalOR));
				attr(sb, "NOT", Boolean.toString(term.logicalNOT));
				attr(sb, "CASE", Boolean.toString(term.ignoreCase));
				sb.append("/>\n");
			}
		}
		return sb.append("</QUERY>").toString();
	}

	/** The XML on one line, for logs. */
	public static String toXMLDump(QueryDefinition query) {
		// Only the newlines are removed, so the two-space indent before each TERM stays.
		return query == null ? "null" : toXML(query).replace("\n", "");
	}

	private static void attr(StringBuilder sb, String name, String value) {
		// A null value writes no attribute, so a reader sees it as absent rather than empty.
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(XMLUtils.xmlEncode(value, true)).append('"');
		}
	}
}
