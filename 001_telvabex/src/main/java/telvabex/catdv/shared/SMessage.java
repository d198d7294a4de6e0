/*
 * Carries one broadcast message with its sender user and host, a timestamp and flags. It is not a
 * ServerObject and has no ID.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** A message broadcast to clients; toUserID and toGroupID are -1 for everyone. */
public class SMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public String message;
	public long timestamp;
	public String fromUser;
	public String fromHost;
	public int toUserID = -1;
	public int toGroupID = -1;
	public int flags;
}
