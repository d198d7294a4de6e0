/*
 * Gives server rows a common ID and sequence number, serializable for RMI and cloneable for
 * copies. Only ID carries @DbColumn, so reflection maps it as the id column, while seqNo is not
 * mapped here.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

import telvabex.catdv.shared.annotations.DbColumn;

/**
 * Base of the rows that carry an ID and a sequence number. For rows mapped by reflection, ID is
 * the first column; a table with a "seq" column declares it in its own class.
 */
public abstract class ServerObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@DbColumn(id=true)
	public int ID;
	public int seqNo;

	protected ServerObject() {
	}

	protected ServerObject(int ID) {
		this.ID = ID;
	}

	/** Shallow copy: arrays and referenced rows are shared with the original. */
	protected Object copyObject() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable, so it is rethrown
			// unchecked to keep callers free of the checked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + ID + "." + seqNo + "]";
	}
}
