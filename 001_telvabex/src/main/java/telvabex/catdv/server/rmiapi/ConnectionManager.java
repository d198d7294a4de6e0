/*
 * Keeps the server's list of live client connections and decides whether a new client may join.
 * connect checks server state, registration, expiry and memory, then draws a random connection ID.
 * closeIdleConnections then makes that ID unique and drops stale or duplicate connections. connect
 * then builds a ClientConnection with its own request context and sends a connect notification.
 * validateClientConnection enforces per-licence and server-wide limits before the connection is
 * added. A second list, recentConnections, records validated clients by host and backs
 * allocateLicense, which hands a server-configured licence code to clients that arrive without
 * one. Lookups, disconnects and the licence summary all scan the shared connections list.
 */
package telvabex.catdv.server.rmiapi;

import java.rmi.server.ServerNotActiveException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.SConnection;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Encryption;
import telvabex.util.Log;
import telvabex.util.Timestamp;

public class ConnectionManager {

	/**
	 * Read once at class load from the catdv.debug system property; turns on extra logging.
	 */
	public static boolean DEBUG = Boolean.getBoolean("catdv.debug");

	/**
	 * Live connections in the order they were added; every lookup by connection ID searches this
	 * list.
	 */
	private List<ClientConnection> connections = new ArrayList<ClientConnection>();
	/**
	 * Validated connections, with any older entry from the same host replaced; read only by
	 * allocateLicense to count codes in use.
	 */
	private List<ClientConnection> recentConnections = new ArrayList<ClientConnection>();
	/**
	 * Source of the random starting value for each new connection ID.
	 */
	private static final SecureRandom connectionIdGenerator = new SecureRandom();

	public List<ClientConnection> getConnections() {
		// Returns the live list itself, so a caller's changes affect this manager.
		return this.connections;
	}

	public int numCurrentConnections() {
		return this.connections.size();
	}

	/**
	 * Enforces licence limits for a connection not yet in the list and then records it in
	 * recentConnections. It throws when the regcode is empty or invalid, or when a limit is still
	 * exceeded after trying to evict one idle connection. It sets isWorker and ignoreClient as it
	 * goes.
	 */
	public void validateClientConnection(ClientConnection newConn) {
		if(newConn.regCode == null || newConn.regCode.length() == 0)
			throw new RuntimeException("You need a registered copy of the CatDV Pro client");
		if(DEBUG)
			Log.debug("Validate " + newConn + ", regcode " + newConn.regCode);
		RegistrationSupport.LicenceCode clientLicence = new RegistrationSupport.LicenceCode(newConn.regCode, null, false);
		if(!clientLicence.isValid())
			throw new RuntimeException(clientLicence.getErrorMessage());
		newConn.isWorker = clientLicence.isWorkerLicence();
		// Command-line workers and the helper worker are left out of the client licence count and
		// are never refused by it.
		newConn.ignoreClient = newConn.isWorker && (newConn.details.user.startsWith("Command Line") || newConn.details.user.equals("Worker Helper 1"));
		// Find connections using the same licence
		List<ClientConnection> thisLicenseConnections = new ArrayList<ClientConnection>();
		for(int i = 0; i < this.connections.size(); ++i) {
			ClientConnection c = this.connections.get(i);
			if(newConn.regCode.equals(c.regCode) && !c.ignoreClient)
				thisLicenseConnections.add(c);
		}
		// Check how many client licenses allowed
		int numClientLicenses = clientLicence.numLicences();
		// E.g. a licence for 2 with 2 counted connections gives 2 >= 2, so the limit is exceeded.
		boolean exceededClientLicense = !newConn.ignoreClient && thisLicenseConnections.size() >= numClientLicenses;
		// If exceeded license, kick off old idle connections
		if(exceededClientLicense) {
			for(int i = 0; i < thisLicenseConnections.size(); ++i) {
				ClientConnection connection = thisLicenseConnections.get(i);
				int idleMinutes = connection.getIdleTime() / 60;
				// Evicts at most one connection: one from the same host idle over 60 minutes, or
				// any idle over 600. Seconds are truncated to minutes first, so 3659 s is 60
				// minutes and does not qualify.
				if((connection.details.sameHost(newConn.details) && idleMinutes > 60) || idleMinutes > 600) {
					System.out.println("You have reached your client license maximum so the following idle connection is being terminated:\n  " + connection);
					this.connections.remove(connection);
					thisLicenseConnections.remove(connection);
					exceededClientLicense = false;
					break;
				}
			}
		}
		// Count the number of connected clients.
		int numConnections = 0;
		// Workers don't count toward the server limit; this count is taken after any eviction
		// above.
		for(int i = 0; i < this.connections.size(); ++i)
			if(!this.connections.get(i).isWorker)
				++numConnections;
		// Check how many server licenses allowed
		int numServerLicences = RegistrationSupport.numServerLicences();
		// A worker never exceeds the server limit.
		boolean exceededServerLicense = !newConn.isWorker && numConnections >= numServerLicences;
		// If exceeded license, kick off old idle connections
		if(exceededServerLicense) {
			// Only connections sharing the new one's licence code are candidates here, and only
			// after more than 600 idle minutes.
			for(int i = 0; i < thisLicenseConnections.size(); ++i) {
				ClientConnection connection = thisLicenseConnections.get(i);
				int idleMinutes = connection.getIdleTime() / 60;
				if(idleMinutes > 600) {
					System.out.println("You have reached your server license maximum so the following idle connection is being terminated:\n  " + connection);
					this.connections.remove(connection);
					--numConnections;
					exceededServerLicense = false;
					break;
				}
			}
		}
		// Prints who is connected before failing; the server-limit message wins when both limits
		// are exceeded.
		if(exceededClientLicense || exceededServerLicense) {
			System.out.println("The following users are connected:");
			for(int i = 0; i < this.connections.size(); ++i)
				System.out.println("  " + this.connections.get(i));
			if(exceededServerLicense)
				throw new RuntimeException("Too many networked users, server license allows max " + numServerLicences);
			throw new RuntimeException("Too many users sharing same client license, licence allows max " + numClientLicenses);
		}
		// Remove any recent connections for this user
		for(int i = 0; i < this.recentConnections.size(); ++i) {
			// Drops any earlier entry from the same host, so a reconnecting host doesn't add a
			// second one.
			if(this.recentConnections.get(i).details.sameHost(newConn.details)) {
				this.recentConnections.remove(i);
				// Step back so the element shifted into slot i is checked next.
				--i;
			}
		}
		// Add this connection to the recent list
		this.recentConnections.add(newConn);
	}

	// Check if this is a client program and allocate a licence code if necessary
	public String allocateLicense(SConnection clientDetails) {
		
		// A code is handed out only when the client.regcode property is set and non-empty;
		// otherwise null is returned and connect refuses the client.
		String clientRegCode = System.getProperty("client.regcode");
		String clientRegUser = System.getProperty("client.reguser", "");
		if((clientRegCode != null && clientRegCode.length() != 0)) {
			
			RegistrationSupport.ClientLicence clientLicence = new RegistrationSupport.ClientLicence(clientRegCode, clientRegUser);
			// A configured but invalid code fails every request instead of returning null.
			if(!clientLicence.isValid())
				throw new RuntimeException("License server is not configured correctly. " + clientLicence.getErrorMessage());
			System.out.println("Client is requesting license code from server: " + clientDetails);

			// Clean up idle connections for this client
			int numInUse = 0;
			for(int i = 0; i < this.recentConnections.size(); ++i) {
				ClientConnection conn = this.recentConnections.get(i);
				final int FOURHOURS = 14400;
				// Drops entries from the requesting host and any idle for at least 14400 s (four
				// hours); the others using the server's code, matched ignoring case, are counted.
				if(conn.details.sameHost(clientDetails) || conn.getIdleTime() >= FOURHOURS) {
					this.recentConnections.remove(i);
					--i;
				} else {
					// Count in use licenses
					if(conn.regCode.equalsIgnoreCase(clientRegCode))
						++numInUse;
				}
			}
			int numAvailable = clientLicence.numLicences();
			System.out.println(numInUse + " of " + numAvailable + " licenses in use");
			// E.g. 5 licences and 5 counted entries fails, after printing the entries.
			if(numInUse >= numAvailable) {
				for(int i = 0; i < this.recentConnections.size(); ++i) {
					ClientConnection conn = this.recentConnections.get(i);
					System.out.println(i + ": " + conn);
				}
				throw new RuntimeException("License server licenses are all used up");
			}
			// The code is not reserved here; it is counted once validateClientConnection puts the
			// new connection in recentConnections.
			return clientRegCode;
		}
		return null;
	}

	
	/**
	 * Connect to this server with the given user name and client details
	 * If the connection is successful, a connection ID is returned
	 */

	public ClientID connect(RmiService server, String regCode, SConnection clientDetails, Encryption.RSAKeyPair rsaKeyPair) {
		// If the server's not ready, don't even bother
		String msg = server.getStartupError();
		// msg takes the first matching reason in this order: startup error, not registered,
		// starting up, shutting down.
		if(msg != null || !RegistrationSupport.hasValidRegistration() || server.isStartingUp() || server.isShutdownPending()) {
			if(msg == null && !RegistrationSupport.hasValidRegistration())
				msg = "not registered";
			if(msg == null && server.isStartingUp())
				msg = "still starting up";
			if(msg == null && server.isShutdownPending())
				msg = "shutting down";
			System.out.println("Ignoring connection from " + clientDetails + ": " + msg);
			throw new IllegalStateException("Server is down: " + msg);
		}
		// Logs at most the first 34 characters of the regcode; shorter codes print whole.
		System.out.println("Connection from " + clientDetails + " " + (regCode == null || regCode.length() < 35 ? regCode : (" " + regCode.substring(0, 34))));
		if(clientDetails == null || clientDetails.user == null)
			throw new NullPointerException("null client details");
		// Any client-supplied actualHost is replaced by the RMI caller's host, or "??" if none is
		// found; claimedHost defaults to it.
		clientDetails.actualHost = null;
		try {
			clientDetails.actualHost = RmiService.getClientHost();
		} catch (ServerNotActiveException e) {
			e.printStackTrace();
		}
		if(clientDetails.actualHost == null)
			clientDetails.actualHost = "??";
		if(clientDetails.claimedHost == null)
			clientDetails.claimedHost = clientDetails.actualHost;
		// See if we need to allocate a licence code
		if(regCode == null || regCode.length() == 0) {
			// A client without a code gets the server-configured one or is refused.
			regCode = allocateLicense(clientDetails);
			if(regCode == null)
				throw new RuntimeException("Client is not licensed");
		}
		// Check that we haven't expired
		if(CatDVServer.expires != null && Timestamp.now().compareTo(CatDVServer.expires) > 0)
			throw new RuntimeException("This evaluation copy of the server has expired");
		// Check that we haven't exceeded memory
		System.gc();
		final long memSafetyMargin = 100 * 1048576;
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		long used = total - free;
		long available = max - used;
    	// Refuses only when both hold: used memory is over three quarters of the current heap, and
    	// under 100 MiB remains below the maximum. E.g. max 1024 MiB, total 1000 and used 950
    	// gives 950 > 750 and 74 < 100, so the connection is refused.
    	if(used > 3 * total / 4 && available < memSafetyMargin)
    		throw new RuntimeException("Server memory is getting low, no more connections allowed");

		// Any int, possibly negative; made unique by the next call.
		int connectionID = connectionIdGenerator.nextInt();
		if(DEBUG)
			System.out.println("There are currently " + numCurrentConnections() + " connections:");
		// Runs before the new connection is in the list, so it never matches itself. It may
		// dispose the caller's own earlier connection.
		connectionID = closeIdleConnections(clientDetails, connectionID, regCode);
		ClientConnection clientConnection = new ClientConnection();
		clientConnection.connectionID = connectionID; 
		clientConnection.details = clientDetails;
		clientConnection.regCode = regCode;
		// All three times start equal, so getIdleTime starts at 0.
		clientConnection.details.created = System.currentTimeMillis();
		clientConnection.details.lastUsed = clientConnection.details.created;
		clientConnection.details.lastPinged = clientConnection.details.created;
		clientConnection.clientVersion = clientDetails.appVer; 
		// Each connection gets its own context and so its own repository; true marks it as a
		// client connection.
		clientConnection.context = new RmiRequestContext(clientConnection, ServerSettings.getDbConnectionInfo(), true, ServerSettings.getServerEdition());
		
		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "rmi.connect");
		jsonNotification.put("details", clientDetails.toString());
		// Sent before validation, so a connection that is then refused still produces a connect
		// notification.
		NotificationService.sendNotification(clientConnection.context, jsonNotification);

		try {
			// On refusal the context is disposed, closing any repository it opened, and the
			// connection is never added.
			validateClientConnection(clientConnection);
		} catch (RuntimeException e) {
			clientConnection.context.dispose();
			throw e;
		}

		// Added only after validation passes.
		this.connections.add(clientConnection);

		System.out.println("Connection from " + clientDetails + " connectionID=" + connectionID + " at " + Timestamp.now());
		System.out.println(clientDetails.appVer + " " + clientDetails.osVer + " " + clientDetails.qtVer + " " + clientDetails.javaVer);
	
		// The host is the display form from getHostname; the key pair's public key is returned as
		// text.
		return new ClientID(clientDetails.user, clientConnection.getHostname(), connectionID, clientConnection.details.created, rsaKeyPair.publicKey.toString());
	}

	/**
	 * Linear search by ID; an unknown ID, such as one removed as idle, raises
	 * SessionTimeoutException.
	 */
	public ClientConnection getConnection(ClientID clientID) {
		for(int i = 0; i < this.connections.size(); ++i) {
			ClientConnection connection = this.connections.get(i);
			if(connection.connectionID == clientID.connectionID)
				return connection;
		}
		throw new SessionTimeoutException("Stale session - please log on again");
	}
	
	/**
	 * Same search, but returns null when nothing matches.
	 */
	public ClientConnection getConnection(int connectionID) {
		for(int i = 0; i < this.connections.size(); ++i) {
			ClientConnection connection = this.connections.get(i);
			if(connection.connectionID == connectionID)
				return connection;
		}
		return null;
	}
	
	/**
	 * Returns null for an unknown ID.
	 */
	public String getClientRegistrationCode(ClientID clientID) {
		for(int i = 0; i < this.connections.size(); ++i) {
			ClientConnection connection = this.connections.get(i);
			if(connection.connectionID == clientID.connectionID)
				return connection.regCode;
		}
		return null;
	}

	/**
	 * Disposes the first match, then uses its context for the notification; throws if the ID is
	 * not live.
	 */
	public void disconnectClient(ClientID clientID) {
		ClientConnection connection = null;
		for(int i = 0; i < this.connections.size(); ++i) {
			ClientConnection conn = this.connections.get(i);
			if(conn.connectionID == clientID.connectionID) {
				connection = disposeConnection(i);
				break;
			}
		}
		if(connection == null)
			throw new RuntimeException("Not logged on to server");
		JSONObject jsonNotification = new JSONObject();
		jsonNotification.put("type", "rmi.disconnect");
		jsonNotification.put("details", connection.details.toString());
		NotificationService.sendNotification(connection.context, jsonNotification);
		System.out.println("Disconnection from " + connection.details);
	}

	/**
	 * Closes each context's repository; the list itself is left unchanged.
	 */
	public void closeAllConnections() {
		for(int i = 0; i < this.connections.size(); ++i) {
			ClientConnection connection = this.connections.get(i);
			if(connection.context != null)
				connection.context.dispose();
			System.out.println("Disconnected " + connection.details);
		}
	}

	/**
	 * E.g. 3 clients and 1 worker on a 10-connection server licence give "Connections: 3+1 of 10".
	 */
	public String getLicenseSummary() {
		StringBuffer buff = new StringBuffer();
		String desc = RegistrationSupport.getLicenseDescription(false);
		buff.append("License: ").append(desc).append("\n");
		String registeredUser = RegistrationSupport.getRegisteredUser();
		if(registeredUser != null)
			buff.append("Licensed To: ").append(registeredUser).append("\n");
		Timestamp expiryDate = RegistrationSupport.getExpiryDate();
		if(expiryDate != null)
			buff.append("Trial Expires: ").append(expiryDate.toShortString()).append("\n");
		int numClients = 0, numWorkers = 0;
		for(int i = 0; i < this.connections.size(); ++i) {
			if(this.connections.get(i).isWorker)
				++numWorkers;
			else
				++numClients;
		}
		buff.append("Connections: ").append(numClients).append("+").append(numWorkers)
			.append(" of ").append(RegistrationSupport.numServerLicences());
		buff.append("\n");
		return buff.toString();
	}

	/**
	 * Closes the context and removes the entry at the index. Then it ends the plugin session keyed
	 * by sessionKey and the notification subscription keyed by connection ID. It returns the
	 * removed connection for logging.
	 */
	private ClientConnection disposeConnection(int connectionIndex) {
		ClientConnection conn = this.connections.get(connectionIndex);
		if(conn.context != null)
			conn.context.dispose();
		this.connections.remove(connectionIndex);
		PluginFramework.closeSession(conn.sessionKey);
		NotificationService.rmiClientUnsubscribeRMIClient(conn.connectionID);
		return conn;
	}

	/**
	 * Clean up any idle connections and return a connection ID not already in use.
	 */

	private int closeIdleConnections(SConnection clientDetails, int connectionID, String regCode) {

		// Remove any idle connections.
		for(int i = 0; i < this.connections.size(); ++i) {
			// Branches are tried in order, so a connection idle over a day is removed even if it
			// holds the wanted ID.
			ClientConnection connection = this.connections.get(i);
			if(DEBUG)
				System.out.println("  " + connection);
			// Remove connections idle for over 24 hours.
			if(connection.getIdleTime() > 24 * 60 * 60) {
				System.out.println("Removing idle connection: " + connection);
				// Stepping i back rechecks the element shifted into this slot.
				disposeConnection(i);
				--i;
			}
			// See if this ID is already in use
			else if(connection.connectionID == connectionID) {
				// On a clash the ID goes up by one (wrapping at the int maximum) and the scan
				// restarts. Earlier connections may hold the new value; e.g. if 41 is taken, 42 is
				// tried against the whole list.
				connectionID++;
				// start again
				i = -1;
			}
			// To prevent multiple users sharing a common regcode (unless the same user, or command-line)
			// then close connections from the same host using the same regcode (if the same user)
			else {
				// Command-line workers may keep several connections from one host and user.
				boolean isCommandLine = connection.isWorker && connection.details.user.startsWith("Command Line");
				// Same host, user and regcode counts as an abandoned session. It is disposed and
				// the scan restarts, because removal shifts the indices.
				if(clientDetails.sameHostAndUser(connection.details) && connection.regCode.equals(regCode) && !isCommandLine) {
					System.out.println("A client has reconnected without disconnecting. The old connection has been terminated:\n  " + connection);
					disposeConnection(i);
					i = -1; // start again
				}
			}
		}
		// Only a full pass with no clash ends the loop, so this ID differs from every connection
		// left.
		return connectionID;
	}

}
