/*
 * Holds every setting of a clip query and classifies it from catalogID, catalogName and the terms
 * as a catalog query, an extended catalog query or a null query. It also decides which sort order
 * applies and builds the search-term text for the audit log and a debug string. equals and
 * hashCode allow queries to be compared and used as keys.
 */
package telvabex.catdv.shared;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A clip query. A catalog query (catalogID, or catalogName within catalogGroup, and no terms)
 * fetches a whole catalog; otherwise the terms (a list, or an expression tree under rootTerm)
 * select clips, within one catalog when catalogID is set. fetchRelated adds clips related to the
 * ones found (same tape, same catalog, similar date or timecode, same values of sameAttributes).
 * Two queries with the same settings are equal.
 */
public class QueryDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 means no catalog ID; every check below treats 0 and above as set.
	 */
	public int catalogID = -1;
	public String catalogName;
	public int catalogGroup = -1;
	public QueryTerm[] terms;
	public QueryTerm rootTerm;
	/** Maximum number of clips, 0 for no limit; with a limit the most recently modified clips are kept. */
	public int maxRowsToFetch;
	public boolean fetchRelated;
	public boolean fetchAllThumbnails;
	public boolean sameTape;
	public boolean sameCatalog;
	/** Maximum difference of the clips' dates (gmtDate), -1 for not used. */
	public int similarDate = -1;
	/** Maximum gap in seconds between the clips' timecodes, -1 for not used. */
	public int similarTimecode = -1;
	/** Attribute IDs whose values related clips share; 500-550 are followed by a field definition ID. */
	public int[] sameAttributes;
	/** Also match clips that are metaclip members. */
	public boolean searchMembers;
	/** Find the catalogs holding the matching clips. */
	public boolean findCatalogs;
	/** Saved filter details: name, shown in the toolbar, applied to local and remote catalogs. */
	public String filterName;
	public boolean showInToolbar;
	public boolean applyLocal;
	public boolean applyRemote;

	/**
	 * Leaves catalogID at -1 and catalogName null, so isNull stays true until terms are added.
	 */
	public QueryDefinition(boolean fetchRelated) {
		this.fetchRelated = fetchRelated;
	}

	/**
	 * With no terms this is a catalog query; adding terms while catalogID is 0 or above makes it
	 * an extended catalog query instead.
	 */
	public QueryDefinition(int catalogID, String catalogName, int catalogGroup) {
		this.catalogID = catalogID;
		this.catalogName = catalogName;
		this.catalogGroup = catalogGroup;
	}

	private boolean hasTerms() {
		// An empty terms array counts as no terms, while any non-null rootTerm counts even if its
		// own fields are unset.
		return rootTerm != null || (terms != null && terms.length > 0);
	}

	public boolean isCatalogQuery() {
		// A name alone also qualifies: catalogName "Rushes" with catalogID -1 and no terms is a
		// catalog query.
		return (catalogID >= 0 || catalogName != null) && !hasTerms();
	}

	/** Terms applied within one catalog. */
	public boolean isExtendedCatalogQuery() {
		// A catalog name with terms but no catalogID is neither kind of catalog query.
		return catalogID >= 0 && hasTerms();
	}

	/** Neither a catalog query nor any terms: matches nothing in particular. */
	public boolean isNull() {
		// Works out to no catalog ID, no catalog name and no terms, because without terms
		// isCatalogQuery can only be false when both catalog values are unset.
		return !isCatalogQuery() && catalogID < 0 && !hasTerms();
	}

	public boolean sortByCatalogPosition() {
		// Any query tied to a catalog keeps catalog order, whether or not it has terms.
		return catalogID >= 0 || catalogName != null;
	}

	public boolean sortByLastModified() {
		// A row limit brings in most-recent order only when catalog order does not apply:
		// maxRowsToFetch 100 with catalogID 5 still sorts by catalog position.
		return maxRowsToFetch > 0 && !sortByCatalogPosition();
	}

	/** The values searched for, for the audit log; null when there are none. */
	public String getSearchTerm() {
		StringBuilder sb = new StringBuilder();
		// rootTerm takes precedence and the terms array is then ignored, as in toDebugString.
		if (rootTerm != null) appendSearchTerms(sb, rootTerm);
		else if (terms != null) for (QueryTerm term : terms) appendSearchTerms(sb, term);
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static void appendSearchTerms(StringBuilder sb, QueryTerm term) {
		if (term == null) return;
		// AND and OR nodes add nothing of their own; their children are visited left then right.
		if (term.isInnerExpressionNode()) {
			appendSearchTerms(sb, term.lhs);
			appendSearchTerms(sb, term.rhs);
		}
		else if (term.params != null && term.params.length() > 0) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(term.params);
		}
	}

	public String toDebugString() {
		StringBuilder sb = new StringBuilder("Query[");
		if (catalogID >= 0) sb.append("catalog=").append(catalogID).append(' ');
		if (catalogName != null) sb.append("catalog='").append(catalogName).append("' group=").append(catalogGroup).append(' ');
		if (rootTerm != null) sb.append(rootTerm);
		else if (terms != null) sb.append(Arrays.toString(terms));
		if (maxRowsToFetch > 0) sb.append(" max=").append(maxRowsToFetch);
		if (fetchRelated) sb.append(" related");
		return sb.append(']').toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QueryDefinition)) return false;
		QueryDefinition q = (QueryDefinition)obj;
		// The saved-filter fields filterName, showInToolbar, applyLocal and applyRemote are not
		// compared, so two queries that differ only in those are equal. The terms arrays are
		// compared element by element through QueryTerm.equals.
		return catalogID == q.catalogID && Objects.equals(catalogName, q.catalogName) && catalogGroup == q.catalogGroup
				&& Arrays.equals(terms, q.terms) && Objects.equals(rootTerm, q.rootTerm) && maxRowsToFetch == q.maxRowsToFetch
				&& fetchRelated == q.fetchRelated && fetchAllThumbnails == q.fetchAllThumbnails && sameTape == q.sameTape
				&& sameCatalog == q.sameCatalog && similarDate == q.similarDate && similarTimecode == q.similarTimecode
				&& Arrays.equals(sameAttributes, q.sameAttributes) && searchMembers == q.searchMembers && findCatalogs == q.findCatalogs;
	}

	@Override
	public int hashCode() {
		// Hashes only some of the fields that equals compares, so equal queries always have equal
		// hashes.
		return Objects.hash(catalogID, catalogName, catalogGroup, Arrays.hashCode(terms), rootTerm, maxRowsToFetch, fetchRelated);
	}

	@Override
	public String toString() {
		return toDebugString();
	}
}
