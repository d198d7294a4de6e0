/*
 * Names one kind of store path by media type, subtype and target. It starts with ID -1.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the mediaStorePathType table: the kind of media a store path holds ("hires", "proxy"). */
public class SMediaStorePathType extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String mediaType;
	@DbColumn public String mediaSubType;
	@DbColumn public String target;

	public SMediaStorePathType() {
		super(-1);
	}
}
