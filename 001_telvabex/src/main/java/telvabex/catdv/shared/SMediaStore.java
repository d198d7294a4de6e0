/*
 * Groups root paths under one named media store. paths holds the store's SMediaStorePath rows and
 * is not marked @DbColumn.
 */
package telvabex.catdv.shared;

import java.util.List;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the mediaStore table: a set of equivalent root paths where the same media can be found. */
public class SMediaStore extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String name;

	public List<SMediaStorePath> paths;

	public SMediaStore() {
		super(-1);
	}

	public SMediaStore(int ID) {
		super(ID);
	}

	@Override
	public String toString() {
		return name;
	}
}
