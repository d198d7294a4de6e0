/*
 * Holds one field's placement in a view: which field it is (by fieldDefID or attributeID), its
 * order, layout flags and JSON options. The getters and setters read and write the bits of flags
 * directly.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/**
 * A row of the viewField table: a field shown by a view definition, either a field definition
 * (fieldDefID) or a built-in attribute (attributeID). The layout flags are kept as bits of flags;
 * other options are JSON.
 */
public class SViewField extends ServerObject {
	private static final long serialVersionUID = 1L;

	/**
	 * Each flag is its own bit, so several combine in one int: flags 5 means span two columns plus
	 * read-only.
	 */
	private static final int SPAN_TWO_COLUMNS = 1, MULTILINE = 2, READ_ONLY = 4, HIDE_IF_BLANK = 8, MANDATORY = 16;

	@DbColumn public int viewDefID;
	@DbColumn public Integer fieldDefID;
	@DbColumn public String attributeID;
	@DbColumn public int fieldOrder;
	@DbColumn public int flags;
	@DbColumn public String options;

	public SFieldDefinition fieldDefinition;
	/** Picklist of a built-in attribute field. */
	public SPicklist builtinFieldPicklist;

	public SViewField() {
		super(-1);
	}

	public SViewField(int ID) {
		super(ID);
	}

	public boolean isSpanTwoColumns() { return (flags & SPAN_TWO_COLUMNS) != 0; }
	public boolean isMultiline() { return (flags & MULTILINE) != 0; }
	public boolean isReadOnly() { return (flags & READ_ONLY) != 0; }
	public boolean isHideIfBlank() { return (flags & HIDE_IF_BLANK) != 0; }
	public boolean isMandatory() { return (flags & MANDATORY) != 0; }

	public void setSpanTwoColumns(boolean on) { setFlag(SPAN_TWO_COLUMNS, on); }
	public void setMultiline(boolean on) { setFlag(MULTILINE, on); }
	public void setReadOnly(boolean on) { setFlag(READ_ONLY, on); }
	public void setHideIfBlank(boolean on) { setFlag(HIDE_IF_BLANK, on); }
	public void setMandatory(boolean on) { setFlag(MANDATORY, on); }

	private void setFlag(int flag, boolean on) {
		// OR sets the given bit, and AND with its complement clears only that bit. Setting
		// MULTILINE on 5 gives 7, and clearing SPAN_TWO_COLUMNS on 7 gives 6.
		flags = on ? (flags | flag) : (flags & ~flag);
	}
}
