/*
 * Holds one root path of a media store with its pathOrder. The path type can come as the nullable
 * mediaStorePathTypeID and as the pathType object. status and statusDetails are not columns and
 * are set only when a check is asked for.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the mediaStorePath table: one root path of a media store. */
public class SMediaStorePath extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int mediaStoreID;
	@DbColumn public Integer mediaStorePathTypeID;
	@DbColumn public String path;
	@DbColumn public int pathOrder;

	public SMediaStorePathType pathType;
	/** Whether the path can be read from this server (see MediaStoreData), when asked for. */
	public Integer status;
	public String statusDetails;

	public SMediaStorePath() {
		super(-1);
	}

	@Override
	public String toString() {
		return path;
	}
}
