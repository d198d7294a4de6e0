/*
 * Holds one result row of a job, linked to it by jobID, with a name, JSON data and a creation
 * time. It starts with ID -1.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the jobResult table: something a job produced or reported, with its data as JSON. */
public class SJobResult extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int jobID;
	@DbColumn public String name;
	@DbColumn public String data;
	@DbColumn public long createdDate;

	public SJobResult() {
		super(-1);
	}
}
