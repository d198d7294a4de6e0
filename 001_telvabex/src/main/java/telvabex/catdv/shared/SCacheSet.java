/*
 * Two fields mapped to columns through DbColumn, with ID marked as the key; version is an Integer,
 * so it can hold null.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

import telvabex.catdv.shared.annotations.DbColumn;

/** Version counter of a set of cached data; bumped whenever that data changes. */
public class SCacheSet implements Serializable {
	private static final long serialVersionUID = 1L;

	@DbColumn(id=true)
	public int ID;
	@DbColumn
	public Integer version;
}
