/*
 * Plain serializable record with public fields; userID, numClips, objectType and objectID start at
 * -1, the value that stands for NULL.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A row of the auditLog table; NULL ints read as -1. */
public class SAuditLog implements Serializable {
	private static final long serialVersionUID = 1L;

	public long timestamp;
	public int userID = -1;
	public String logUser;
	public String logHost;
	public String action;
	public String details;
	public short type;
	public int numClips = -1;
	public int objectType = -1;
	public int objectID = -1;
	public String data;
}
