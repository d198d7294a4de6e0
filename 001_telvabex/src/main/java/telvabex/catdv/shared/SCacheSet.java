package telvabex.catdv.shared;

import java.io.Serializable;

import telvabex.catdv.shared.annotations.DbColumn;
import telvabex.catdv.shared.annotations.DbTable;

/** Version counter of a set of cached data; bumped whenever that data changes. */
@DbTable(name="cacheSet", hasSeqNo=false)
public class SCacheSet implements Serializable {
	private static final long serialVersionUID = 1L;

	@DbColumn(id=true)
	public int ID;
	@DbColumn
	public Integer version;
}
