/*
 * Describes one client connection and compares connections by host and user. The constructor sets
 * only what the client claims, leaving actualHost, the other versions and the timestamps to be set
 * later.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

import java.util.Objects;

/** Details of a client connection, as sent by the client and completed by the server. */
public class SConnection implements Serializable {
	private static final long serialVersionUID = 1L;

	public String user;
	public String claimedHost;
	public String actualHost;
	public String catdvUser;
	public String appVer;
	public String osVer;
	public String qtVer;
	public String javaVer;
	public int clientFeatures;
	public int apiVersion;
	public long created;
	public long lastUsed;
	public long lastPinged;

	public SConnection(String user, String claimedHost, String appVer, int clientFeatures) {
		this.user = user;
		this.claimedHost = claimedHost;
		this.appVer = appVer;
		this.clientFeatures = clientFeatures;
	}

	/**
	 * True only when both the claimed and the actual host match. Objects.equals counts two nulls
	 * as equal, so two connections whose actualHost is still unset count as the same host.
	 */
	public boolean sameHost(SConnection other) {
		return other != null && Objects.equals(actualHost, other.actualHost) && Objects.equals(claimedHost, other.claimedHost);
	}

	public boolean sameHostAndUser(SConnection other) {
		return sameHost(other) && Objects.equals(user, other.user);
	}

	@Override
	public String toString() {
		// The actual host is shown in brackets only when it is known and differs from the claimed
		// one: user "u", claimed "h1", actual "h2" and no appVer give "u@h1 (h2)".
		return user + "@" + claimedHost + (actualHost != null && !actualHost.equals(claimedHost) ? " (" + actualHost + ")" : "") + (appVer != null ? " " + appVer : "");
	}
}
