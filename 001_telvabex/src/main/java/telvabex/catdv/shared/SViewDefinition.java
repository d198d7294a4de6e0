/*
 * Holds one view, panel or form of a view set, with its fields and JSON options. visibility holds
 * the packed rules and visibilityRules the parsed form, but nothing here keeps the two in step.
 */
package telvabex.catdv.shared;

import java.util.List;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the viewDefinition table: a view, panel or form of a view set. */
public class SViewDefinition extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int viewSetID;
	@DbColumn public int objectClassID;
	@DbColumn public int viewDefType;
	/** Layout: for panels 100 standard, 101 HTML; 200 for forms. */
	@DbColumn public int viewType;
	@DbColumn public String name;
	@DbColumn public String description;
	@DbColumn public int viewDefOrder;
	/** Options as JSON. */
	@DbColumn public String options;
	@DbColumn public boolean isPredefined;
	/** Packed visibility rules. */
	@DbColumn public String visibility;

	public SVisibilityRules visibilityRules;
	public List<SViewField> fields;

	public SViewDefinition() {
		super(-1);
	}

	public SViewDefinition(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return name;
	}
}
