/*
 * Carries one user field's position, name, type, values and flags as public fields, with no
 * behaviour of its own.
 */
package telvabex.catdv.server.model;

/**
 * A user field as a legacy field set describes it.
 */
public class UserFieldDefinition {

	/** 0-based: user field "U1" has index 0. */
	public int index;
	public String name;
	public int type;
	/** The values of a list, or the format of a formatted field; null when there are none. */
	public String[] values;
	public boolean isEditable;
	public boolean isGrouping;
	public boolean isMandatory;
	public boolean isMultivalue;
}
