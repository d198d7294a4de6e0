/*
 * Links one subclip to a metaclip, with its place in the metaclip's sequence and its catalog.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A row of the metaclip table: a clip that is a member of a metaclip. */
public class SMetaclipMember implements Serializable {
	private static final long serialVersionUID = 1L;

	public int metaclipID;
	public int subclipID;
	public short sequence;
	public int catalogID;
}
