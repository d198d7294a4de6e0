/*
 * Holds the server-side state of one connected client: its ID, licence code, reported SConnection
 * details, login user, session key and properties, and a request context; ConnectionManager fills
 * these fields in and reads them for licence and idle checks.
 */
package telvabex.catdv.server.rmiapi;

import java.util.HashMap;
import java.util.Map;

import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.shared.SConnection;
import telvabex.util.Util;

public class ClientConnection {
	
	public int 					connectionID;
	public String 				regCode;
	public SConnection 			details;
	public RmiRequestContext 	context;
	public boolean  			isWorker;
	public boolean  			ignoreClient;
	public String 				clientVersion;
	public LoginUser 			currentUser;
	public String 				sessionKey;
	public Map<String, String> 	sessionProperties = new HashMap<String, String>();
	
	public ClientConnection() {
		this.sessionKey = Util.createGUID();
	}
	
	public int getIdleTime() {
		// Whole seconds since the last ping, e.g. 90500 ms gives 90; this and the next two methods
		// need details set.
		return (int)((System.currentTimeMillis() - details.lastPinged) / 1000);
	}
	
	public String getHostname() {
		// One name when claimed and actual host agree, otherwise "claimed (actual)".
		return details.actualHost.equals(details.claimedHost) ? details.actualHost : details.claimedHost + " (" + details.actualHost + ")"; 
	}
	
	@Override
	public String toString() {
		return (isWorker ? "Worker " : "User ") + details.user + ", " + 
			"connection (CID:" + connectionID + ") from " + details.claimedHost + " (" + details.actualHost + "), idle for " + getIdleTime() + "s";
	}
	
	public boolean supportsFeature(int featureCode) {
		// Feature codes are bit masks: true if any bit of featureCode is set in the client's
		// flags, false when details is null.
		return details != null && ((details.clientFeatures & featureCode) != 0);
	}
}
