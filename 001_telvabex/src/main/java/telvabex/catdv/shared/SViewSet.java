/*
 * Holds one set of views, panels or forms for an object class, with its member definitions and its
 * visibility in both packed and parsed form. Two constructors take the same values in different
 * orders.
 */
package telvabex.catdv.shared;

import java.util.List;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the viewSet table: a set of views, panels or forms (viewDefType 1 panels, 2 views, others forms). */
public class SViewSet extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String name;
	@DbColumn public String description;
	@DbColumn public int objectClassID;
	/**
	 * The annotation names the column viewSetType, although the field is called viewDefType.
	 */
	@DbColumn(name="viewSetType") public int viewDefType;
	@DbColumn public int viewSetOrder;
	/** Packed visibility rules. */
	@DbColumn public String visibility;

	public SVisibilityRules visibilityRules;
	public List<SViewDefinition> viewDefinitions;

	public SViewSet() {
		super(-1);
	}

	public SViewSet(int ID, int objectClassID, int viewDefType, String name) {
		super(ID);
		this.objectClassID = objectClassID;
		this.viewDefType = viewDefType;
		this.name = name;
	}

	/**
	 * This form puts viewDefType first and ID last, the reverse of the four-argument constructor
	 * it calls, so mixing up the two orders still compiles.
	 */
	public SViewSet(int viewDefType, int objectClassID, String name, SVisibilityRules visibilityRules, int ID) {
		this(ID, objectClassID, viewDefType, name);
		this.visibilityRules = visibilityRules;
	}

	@Override
	public String toString() {
		return name;
	}
}
