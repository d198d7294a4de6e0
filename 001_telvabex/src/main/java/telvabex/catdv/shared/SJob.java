/*
 * Holds one queued job row: the user, the job and service types, an optional parent job and clip
 * (boxed so they can be null), a status text and code, JSON data and times. results is not marked
 * @DbColumn.
 */
package telvabex.catdv.shared;

import java.util.List;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the job table: work queued for a service, with its data as JSON. */
public class SJob extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public int userID;
	@DbColumn public String jobType;
	@DbColumn public String serviceType;
	@DbColumn public Integer parentJobID;
	@DbColumn public Integer clipID;
	@DbColumn public String status;
	@DbColumn public int statusCode;
	@DbColumn public String data;
	@DbColumn public long createdDate;
	@DbColumn public long lastModifiedDate;

	public List<SJobResult> results;

	public SJob() {
		super(-1);
	}
}
