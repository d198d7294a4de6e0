/*
 * Serializable connection handle whose identity rests only on connectionID.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** Handle of an RMI connection, given out by connect. Two handles are equal when they name the same connection. */
public class ClientID implements Serializable {
	private static final long serialVersionUID = 1L;

	public String user;
	public String host;
	public int connectionID;
	public long created;
	public String publicKey;

	public ClientID(String user, String host, int connectionID, long created, String publicKey) {
		this.user = user;
		this.host = host;
		this.connectionID = connectionID;
		this.created = created;
		this.publicKey = publicKey;
	}

	@Override
	public boolean equals(Object obj) {
		// Handles that differ in user, host, created or publicKey are still equal when their
		// connectionID matches, which keeps equals consistent with hashCode.
		return (obj instanceof ClientID) && ((ClientID)obj).connectionID == connectionID;
	}

	@Override
	public int hashCode() {
		return connectionID;
	}

	@Override
	public String toString() {
		// For example "editor@studio (CID:7)".
		return user + "@" + host + " (CID:" + connectionID + ")";
	}
}
