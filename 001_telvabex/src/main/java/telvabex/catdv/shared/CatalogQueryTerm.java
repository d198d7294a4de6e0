/*
 * Serializable data for one catalog condition and the parts of the value it is compared with; each
 * Param holds either a literal string or a reference to a property of the current user.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/**
 * A condition on catalogs from an access control rule: catalogField (1 name, 2 comment, 3 owner
 * name, 4 group name, 5 the catalog field catalogFieldDefID) compared by operator (1 equals,
 * 2 LIKE) with the concatenation of params.
 */
public class CatalogQueryTerm implements Serializable {
	private static final long serialVersionUID = 1L;

	public int catalogField;
	public Integer catalogFieldDefID;
	public int operator;
	public Param[] params;

	public CatalogQueryTerm(int catalogField, Integer catalogFieldDefID, int operator, Param[] params) {
		this.catalogField = catalogField;
		this.catalogFieldDefID = catalogFieldDefID;
		this.operator = operator;
		this.params = params;
	}

	/** Part of a compared value: a literal (field 0), or of the current user: 1 name, 2 role name, 3 the user field fieldDefID. */
	public static class Param implements Serializable {
		private static final long serialVersionUID = 1L;

		public int field;
		public String value;
		/**
		 * -1 when the param does not name a user field.
		 */
		public int fieldDefID = -1;

		/**
		 * Literal form: field stays 0 and fieldDefID stays -1.
		 */
		public Param(String value) {
			this.value = value;
		}

		public Param(int field, int fieldDefID) {
			this.field = field;
			this.fieldDefID = fieldDefID;
		}
	}
}
