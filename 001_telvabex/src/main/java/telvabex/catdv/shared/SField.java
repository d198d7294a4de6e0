/*
 * One field value, holding its definition's ID, its place within a multi-value field, and
 * optionally the definition object itself.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** One value of a field of some object (clip, catalog, media...); multi-value fields have one per arrayIndex. */
public class SField implements Serializable {
	private static final long serialVersionUID = 1L;

	public int fieldDefID;
	public int arrayIndex;
	public String value;
	public SFieldDefinition fieldDefinition;
}
