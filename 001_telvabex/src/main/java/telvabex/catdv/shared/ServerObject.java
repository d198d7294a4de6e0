package telvabex.catdv.shared;

import java.io.Serializable;

import telvabex.catdv.shared.annotations.DbColumn;

/**
 * Base of the rows that carry an ID and a sequence number. The annotations only matter for
 * subclasses mapped by reflection (a "seq" column after "ID").
 */
public abstract class ServerObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@DbColumn(id=true)
	public int ID;
	@DbColumn(name="seq", seqNo=true)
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
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + ID + "." + seqNo + "]";
	}
}
