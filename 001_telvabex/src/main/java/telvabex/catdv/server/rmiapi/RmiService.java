/*
 * Serves the server's RMI interface: most remote methods turn the caller's ClientID into an
 * RmiRequestContext through getRequestContext, log the request, hand the work to static data-layer
 * classes, and route any Throwable through handleError so it is audit-logged and rethrown as a
 * RuntimeException. A client must call connect first to get a ClientID, then logon, before the
 * other calls act as a user. Several pieces of state are shared across threads: the
 * ConnectionManager, used as its own lock; the list of broadcast messages, locked on itself; the
 * map of one-use SAML tokens; and an RSA key pair made per instance whose private key decrypts
 * logon passwords. Successful writes set CatDVServer.lastUpdateTime. Concrete subclasses supply
 * shutdown, startup state, the server-wide context and the plugin framework.
 */
package telvabex.catdv.server.rmiapi;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ChatData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.ClipListData;
import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.EventData;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.MediaStoreData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.data.QueryData;
import telvabex.catdv.server.data.ServerDataContext;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.SystemData;
import telvabex.catdv.server.data.TapeData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.logic.AuthenticationManager;
import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.logic.CatalogParser;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.logic.LegacySettingsManager;
import telvabex.catdv.server.logic.QueryManager;
import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.shared.ClientID;
import telvabex.catdv.shared.CommandParams;
import telvabex.catdv.shared.CommandResults;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SAuthProvider;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChangeSet;
import telvabex.catdv.shared.SChatChannel;
import telvabex.catdv.shared.SChatMessage;
import telvabex.catdv.shared.SChatMessageBox;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SConnection;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SFailedChanges;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SFolder;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePathType;
import telvabex.catdv.shared.SMessage;
import telvabex.catdv.shared.SObjectClass;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SPollResults;
import telvabex.catdv.shared.SResultSet;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.ServerAPI;
import telvabex.catdv.shared.ServerCommand;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DbConnectionInfo;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.Encryption;
import telvabex.util.ObjectZipper;
import telvabex.util.RSAKeyPairGenerator;
import telvabex.util.Timestamp;
import telvabex.util.Util;

/**
 * CatDV Server RMI API.
 */
public abstract class RmiService extends UnicastRemoteObject implements ServerAPI {

    private static final long serialVersionUID = -1L;
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * catdv.debug is set to "true", in any letter case.
     */
    public static boolean DEBUG = Boolean.getBoolean("catdv.debug");

    /**
     * Created in the constructor and never replaced; each access here that lists, adds, looks up
     * or removes connections synchronizes on this object.
     */
    private ConnectionManager connectionManager;
    /**
     * Broadcast messages, appended by broadcastMessage and copied whole into each poll result by
     * getPollResults; both sides synchronize on the list itself so a copy never sees a half-added
     * entry. This class only adds to it.
     */
    private ArrayList<SMessage> messages;
    /**
     * Counts calls through getRequestContext, plus one extra per getCatalog with a real ID;
     * getStatus reports it as "Requests serviced".
     */
    private int totalRequests;

    /**
     * Generated once in the constructor, so each server instance has its own pair; it is passed to
     * ConnectionManager.connect for every new connection, and its private key decrypts the
     * password string in the String logon.
     */
    private Encryption.RSAKeyPair rsaKeyPair;
    /**
     * Set for the length of performHousekeeping and cleared in its finally block; volatile so a
     * second thread asking isHousekeepingInProgress or starting housekeeping sees the current
     * value.
     */
    private volatile boolean performingHousekeeping;

    /**
     * Pending SAML logons keyed by "userName:token"; the String logon removes the entry when it
     * matches, so each token can be used for one logon only. A ConcurrentHashMap lets registration
     * and logon run on different threads without extra locking.
     */
    private Map<String, LoginUser> samlLogins = new ConcurrentHashMap<>();

    /**
     * super(port) exports this object for RMI on the given port, so it can take calls as soon as
     * the constructor returns; an export failure or a key-generation failure propagates to the
     * caller and no service is created.
     */
    public RmiService(int port) throws Exception {
        super(port);
        this.connectionManager = new ConnectionManager();
        this.messages = new ArrayList<>();
        this.rsaKeyPair = RSAKeyPairGenerator.generateKeys();
    }

    /**
     * Closes every client connection held by the manager; this is the no-argument form, separate
     * from the abstract shutdown(ClientID) that shutdownServer calls.
     */
    public void shutdown() {
        connectionManager.closeAllConnections();
    }

    /**
     * Registers a SAML login and returns a token that a later RMI logon
     * can pass once in place of the password.
     */
    public String registerSAMLLogin(LoginUser samlLogin) {
        // A fresh GUID per call, so registering the same user twice gives two tokens that each
        // stay valid until used.
        String token = Util.createGUID();
        // The key joins the login's name and the token with a colon so that logon can rebuild it
        // from its own two arguments: a login named editor with token T is stored as "editor:T"
        // and is matched when a client logs on as editor with T in place of the encrypted
        // password.
        samlLogins.put(samlLogin.getName() + ":" + token, samlLogin);
        return token;
    }

    /**
     * Lets subclasses reach the same manager instance, and so the same lock, that the methods here
     * use.
     */
    protected ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /* ------------------- Connection and login ---------------------- */
    @Override
    public SConnection[] getConnections() {
        // Built while holding the manager lock so the set of connections cannot change during the
        // walk; the array is made after the lock is released.
        List<SConnection> sConnections = new ArrayList<>();
        synchronized (connectionManager) {
            for (ClientConnection conn : connectionManager.getConnections()) {
                // The SConnection stored in the connection is used as is, so the user name written
                // on the next line also stays on the stored details.
                SConnection sConnection = conn.details;
                // Refreshes the displayed user from the request context, so a connection shows
                // whoever is currently logged on through it, or whatever the context returns when
                // nobody is.
                sConnection.catdvUser = conn.context.getCurrentUserName();
                sConnections.add(sConnection);
            }
        }
        return sConnections.toArray(new SConnection[sConnections.size()]);
    }

    /**
     * Shorthand used by almost every remote method: marks the connection as used and runs the
     * cache check.
     */
    private RmiRequestContext getRequestContext(ClientID clientID) {
        return getRequestContext(clientID, true, true);
    }

    /**
     * Each call first refuses work during shutdown, then finds the connection, stamps lastPinged
     * with the current time and counts the request. updateLastUsedTime also copies that same stamp
     * into lastUsed, so the two stay equal after a full request; polling passes false so lastUsed
     * keeps the time of the last real request. checkCaches runs CacheManager.checkCaches before
     * the context is returned; getPollResults and getCatalog with ID -1 skip it.
     */
    private RmiRequestContext getRequestContext(ClientID clientID, boolean updateLastUsedTime, boolean checkCaches) {
        if (isShutdownPending()) {
            throw new RuntimeException("Shutdown in progress");
        }
        // Throws "Need to log on to server" for a null ClientID; the lookup itself runs under the
        // manager lock.
        ClientConnection connection = getConnection(clientID);
        connection.details.lastPinged = System.currentTimeMillis();
        if (updateLastUsedTime) {
            connection.details.lastUsed = connection.details.lastPinged;
        }
        // Incremented without a lock; a pollServer call passes through here twice, once directly
        // and once from getPollResults, so it adds 2.
        this.totalRequests++;
        RmiRequestContext context = connection.context;

        if (checkCaches) {
            CacheManager.checkCaches(context);
        }
        return context;
    }

    @Override
    public ClientID connect(String regCode, SConnection clientDetails) throws RemoteException {
        ClientID clientID;
        synchronized (connectionManager) {
            try {
                clientID = connectionManager.connect(this, regCode, clientDetails, this.rsaKeyPair);
                RmiRequestContext context = getRequestContext(clientID);
                AuditLog.log(context, 6, "Connect", clientDetails.appVer + "; " + clientDetails.osVer + "; " + connectionManager.numCurrentConnections());
            } catch (RuntimeException e) {
                e.printStackTrace();
                logError(null, "Failed to connect", e.getMessage());
                throw e;
            }
        }
        return clientID;
    }

    @Override
    public ClientID connect(String userName, String claimedHost, String regCode, int dummy) {
        ClientID id;
        synchronized (connectionManager) {
            try {
                id = connectionManager.connect(this, regCode, new SConnection(userName, claimedHost, null, 0), this.rsaKeyPair);
            } catch (RuntimeException e) {
                e.printStackTrace();
                logError(null, "Failed to connect", e.getMessage());
                throw e;
            }
        }
        return id;
    }

    @Override
    public String getRegistrationCode(ClientID clientID) {
        if (clientID == null) {
            throw new RuntimeException("Need to log on to server");
        }
        synchronized (connectionManager) {
            return connectionManager.getClientRegistrationCode(clientID);
        }
    }

    @Override
    public SUser logon(ClientID clientID, String userName, int password) {
        RmiRequestContext context = getRequestContext(clientID);

        // The refusal is logged under the caller's ClientID with type 7 before the exception, so
        // the audit trail shows which legacy client tried.
        if (!context.getClientConnection().isWorker && !Boolean.getBoolean("legacy.logon")) {
            _logError(clientID, "Failed to logon", "Legacy client " + userName, 7);
            throw new RuntimeException("You are logging on with an old client");
        }

        LoginUser loginUser = PermissionsData.getLoginUser(context, userName);
        if (loginUser != null && loginUser.getPassword() == password) {
            logRequest(context, "legacy logon " + userName);
            // setCurrentUser is given true as its second argument, as in every successful logon
            // path in this class.
            context.setCurrentUser(loginUser, true);
            // Also records the name on the connection details so getConnections can show it before
            // the context is next read.
            getConnection(clientID).details.catdvUser = userName;
            return loginUser.getUser();
        }
        _logError(clientID, "Failed to logon", "Bad user or password for " + userName, 7);
        throw new RuntimeException("User name or password is not valid");
    }

    @Override
    public SUser logon(ClientID clientID, String userName, String encryptedPassword) {
        RmiRequestContext context = getRequestContext(clientID);

        // Only when the system property ldap.autofill.domain is "true"; the rewritten name is used
        // for every later step, including the SAML key and the "@" test, so a name without a
        // domain can end up on the LDAP path.
        if (Boolean.getBoolean("ldap.autofill.domain")) {
            /*
             * If the user name without domain is linked to a user with a domain,
             * log on as that user instead.
             */
            SUser linkedUser = PermissionsData.getLinkedUser(context, userName, true);
            if (linkedUser != null) {
                userName = linkedUser.name;
            }
        }

        /*
         * A token registered by registerSAMLLogin is accepted once in place of the password.
         */
        LoginUser loginUser = samlLogins.remove(userName + ":" + encryptedPassword);

        if (loginUser != null) {
            logRequest(context, "logon " + userName);
            context.setCurrentUser(loginUser, true);
            getConnection(clientID).details.catdvUser = userName;
            return loginUser.getUser();
        }

        // Only reached when no SAML token matched; this call sits outside any try block, so
        // whatever it throws reaches the caller without an audit entry.
        String password = Encryption.rsaDecrypt(encryptedPassword, rsaKeyPair.privateKey);

        // Any name containing "@", such as user@domain, is sent to LDAP; the local user table is
        // not consulted on that path.
        if (userName.contains("@")) {
            // LDAP logon
            try {
                // LDAPManager.logon gets the decrypted plain-text password and returns the
                // LoginUser to act as.
                loginUser = LDAPManager.logon(context, userName, password);
                logRequest(context, "logon " + userName);
                context.setCurrentUser(loginUser, true);
                getConnection(clientID).details.catdvUser = userName;
                return loginUser.getUser();
            } catch (Exception ex) {
                ex.printStackTrace();
                _logError(clientID, "LDAP log on failed", ex.toString(), 7);
                throw new RuntimeException(ex.getMessage());
            }
        } else {
            // Local logon
            loginUser = PermissionsData.getLoginUser(context, userName);
            // validatePassword checks the decrypted text against the stored value; a missing user
            // fails the null test first, so both cases end in the same message.
            if (loginUser != null && Encryption.validatePassword(password, loginUser.getPassword())) {
                logRequest(context, "logon " + userName);
                context.setCurrentUser(loginUser, true);
                getConnection(clientID).details.catdvUser = userName;
                return loginUser.getUser();
            }
            _logError(clientID, "Failed to logon", "Bad user or password for " + userName, 7);
            throw new RuntimeException("User name or password is not valid");
        }
    }

    @Override
    public void disconnect(ClientID clientID) {
        if (this.isShutdownPending()) {
            return;
        }
        // Failure to build the context or write the audit entry is printed and swallowed, so the
        // client is still removed below.
        try {
            RmiRequestContext context = getRequestContext(clientID);
            AuditLog.log(context, 6, "Disconnect", clientID.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        synchronized (connectionManager) {
            connectionManager.disconnectClient(clientID);
        }
    }

    /**
     * The single place that rejects a null ClientID for methods that need a connection; the
     * manager lookup runs under its lock so it cannot overlap connect or disconnect.
     */
    private ClientConnection getConnection(ClientID clientID) {
        if (clientID == null) {
            throw new RuntimeException("Need to log on to server");
        }
        synchronized (connectionManager) {
            return connectionManager.getConnection(clientID);
        }
    }

    @Override
    public String shutdownServer(ClientID clientID) throws RemoteException {
        RmiRequestContext context = this.getRequestContext(clientID);
        context.getRepository();
        this.shutdown(clientID);
        return "Shutdown complete";
    }

    @Override
    public SPollResults pollServer(ClientID clientID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            long t0 = System.currentTimeMillis();
            SPollResults results = getPollResults(clientID);
            long t1 = System.currentTimeMillis();
            if (t1 - t0 > 10) {
                logRequest(context, "pollServer took " + (t1 - t0) + "ms");
            }
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "pollServer", e);
        }
    }

    @Override
    public byte[] pollServerZ(ClientID clientID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            long t0 = System.currentTimeMillis();
            SPollResults results = getPollResults(clientID);
            byte[] zobj = ObjectZipper.zip(results);
            long t1 = System.currentTimeMillis();
            logRequest(context, "pollServerZ took " + (t1 - t0) + "ms -> " + zobj.length + " bytes");
            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "pollServerZ", e);
        }

    }

    /**
     * Uses false, false so this lookup stamps lastPinged only, leaves lastUsed alone and skips the
     * cache check. Every message in the shared list goes into every result; nothing here filters
     * by recipient, so the toUserID and toGroupID fields travel with each message.
     */
    private SPollResults getPollResults(ClientID clientID) {
        RmiRequestContext context = getRequestContext(clientID, false, false);
        SPollResults results = SystemData.getPollResults(context);
        // The array is sized and filled under the list's lock so a concurrent broadcast cannot
        // change the size between the two steps.
        synchronized (messages) {
            results.messages = new SMessage[messages.size()];
            messages.toArray(results.messages);
        }
        return results;
    }

    @Override
    public void broadcastMessage(ClientID clientID, String message, int toUserID, int toGroupID, int flags) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);

            String to = toUserID >= 0 ? "user " + toUserID : toGroupID >= 0 ? "group " + toGroupID : "all";
            logRequest(context, "BroadcastMessage '" + message + "' to " + to);

            if (clientID != null) {
                SMessage msg = new SMessage();
                msg.message = message;
                msg.timestamp = System.currentTimeMillis();
                msg.fromUser = context.getCurrentUserName();

                // When no user has logged on through this connection, the sender is taken from the
                // ClientID's user field instead.
                if (msg.fromUser == null) {
                    msg.fromUser = clientID.user;
                }
                msg.fromHost = clientID.host;
                msg.toUserID = toUserID;
                msg.toGroupID = toGroupID;
                msg.flags = flags;
                synchronized (this.messages) {
                    this.messages.add(msg);
                }
                // Only group and all-users messages get an audit entry, with type 0; a message to
                // one user is added to the list without one.
                if (toUserID < 0) {
                    AuditLog.log(context, 0, "Broadcast message to " + to, message);
                }
            }
        } catch (Throwable e) {
            throw handleError(clientID, "broadcastMessage", e);
        }
    }

    /* ------------------- Admin ---------------------- */
    @Override
    public long getLastUpdateTime() {
        // Needs no ClientID; many of the write methods in this class set this value to the current
        // time after they succeed.
        return CatDVServer.lastUpdateTime;
    }

    @Override
    public String performHousekeeping(ClientID clientID) {
        // The check and the set two lines down are separate steps, so the volatile flag only
        // guards against calls that start after it is set.
        if (this.performingHousekeeping) {
            return "Housekeeping already in progress!";
        }
        try {
            performingHousekeeping = true;
            DataContext context = clientID == null ? this.getServerContext() : getRequestContext(clientID);
            String result = SystemData.performHousekeeping(context);
            FieldData.performFieldHousekeeping(context);
            return result;
        } catch (Throwable e) {
            throw handleError(clientID, "performHousekeeping", e);
        } finally {
            performingHousekeeping = false;
        }
    }

    /**
     * Gives subclasses the current value of the housekeeping flag.
     */
    protected boolean isHousekeepingInProgress() {
        return this.performingHousekeeping;
    }

    @Override
    public SGroup setGroup(ClientID clientID, int groupID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            SGroup group = PermissionsData.getGroup(context, groupID);
            if (group == null) {
                throw new RuntimeException("Invalid group id " + groupID);
            }
            logRequest(context, "SetGroup " + group.ID);
            context.setCurrentGroupID(group.ID);
            return group;
        } catch (Throwable e) {
            throw handleError(clientID, "setGroup", e);
        }
    }

    @Override
    public void setFieldSetName(ClientID clientID, String fieldSetName) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            if (fieldSetName != null) {
                List<SSettings> list = SettingsData.findSettings(context, (short) 2, fieldSetName, -1);
                if (list.size() == 0) {
                    throw new RuntimeException("Field set '" + fieldSetName + "' not found");
                }
            }

            context.setFieldSetName(fieldSetName);
        } catch (Throwable e) {
            throw handleError(clientID, "setFieldSetName", e);
        }
    }

    /* ------------------- Permissions ---------------------- */
    @Override
    public SPermission[] getPermissions(ClientID clientID, int userID, int groupID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            List<SPermission> results = PermissionsData.getPermissions(context, userID, groupID);
            return results.toArray(new SPermission[results.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getPermissions", e);
        }
    }

    @Override
    public SRolePermission[] getRolePermissions(ClientID clientID, int roleID, int groupID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            List<SRolePermission> results = PermissionsData.getRolePermissions(context, roleID, groupID);
            return results.toArray(new SRolePermission[results.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getRolePermissions", e);
        }
    }

    @Override
    public SUser[] getUsers(ClientID clientID, int groupID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            return PermissionsData.getUsers(context, groupID, false, false);
        } catch (Throwable e) {
            throw handleError(clientID, "getUsers", e);
        }
    }

    @Override
    public SUser getUser(ClientID clientID, int userID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            SUser user = PermissionsData.getUser(context, userID);
            return user;
        } catch (Throwable e) {
            throw handleError(clientID, "getUser", e);
        }
    }

    @Override
    public SGroup[] getGroups(ClientID clientID, int userID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            return PermissionsData.getGroupsForUser(context, userID);
        } catch (Throwable e) {
            throw handleError(clientID, "getGroups", e);
        }
    }

    @Override
    public SGroup getGroup(ClientID clientID, int groupID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            SGroup group = PermissionsData.getGroup(context, groupID);
            return group;
        } catch (Throwable e) {
            throw handleError(clientID, "getGroup", e);
        }
    }

    @Override
    public void setPermission(ClientID clientID, int userID, int groupID, int permission) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "setPermission " + userID + " " + groupID + " " + permission);
            if (CatDVServer.useRoles) {
                throw new RuntimeException("Old-style permissions are disabled, use roles instead");
            }
            PermissionsData.setPermission(context, userID, groupID, permission);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "setPermission", e);
        }
    }

    @Override
    public void setRolePermission(ClientID clientID, int roleID, int groupID, int permission) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "setRolePermission " + roleID + " " + groupID + " " + permission);
            if (!CatDVServer.useRoles) {
                throw new RuntimeException("Roles are not enabled");
            }
            PermissionsData.setRolePermission(context, roleID, groupID, permission);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "setRolePermission", e);
        }
    }

    @Override
    public void deletePermission(ClientID clientID, int userID, int groupID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deletePermission " + userID + " " + groupID);
            if (CatDVServer.useRoles) {
                throw new RuntimeException("Old-style permissions are disabled, use roles instead");
            }
            PermissionsData.deletePermission(context, userID, groupID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deletePermission", e);
        }
    }

    @Override
    public void deleteRolePermission(ClientID clientID, int roleID, int groupID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteRolePermission " + roleID + " " + groupID);
            if (!CatDVServer.useRoles) {
                throw new RuntimeException("Roles are not enabled");
            }
            PermissionsData.deleteRolePermission(context, roleID, groupID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteRolePermission", e);
        }
    }

    @Override
    public int saveUser(ClientID clientID, SUser user) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveUser " + user);
            int id = PermissionsData.saveUser(context, user);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveUser", e);
        }
    }

    @Override
    public int saveGroup(ClientID clientID, SGroup group) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveGroup " + group);
            int id = PermissionsData.saveGroup(context, group);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveGroup", e);
        }
    }

    @Override
    public SRole[] getRoles(ClientID clientID, int groupID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            if (!CatDVServer.useRoles) {
                throw new RuntimeException("Roles are not enabled");
            }
            List<SRole> results = PermissionsData.getRoles(context, groupID);
            return results.toArray(new SRole[results.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getRoles", e);
        }
    }

    @Override
    public SRole getRole(ClientID clientID, int roleID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            if (!CatDVServer.useRoles) {
                throw new RuntimeException("Roles are not enabled");
            }
            return PermissionsData.getRole(context, roleID);
        } catch (Throwable e) {
            throw handleError(clientID, "getRole", e);
        }
    }

    @Override
    public void deleteUser(ClientID clientID, int userID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteUser " + userID);
            PermissionsData.deleteUser(context, userID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteUser", e);
        }
    }

    @Override
    public void deleteRole(ClientID clientID, int roleID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteRole " + roleID);
            if (!CatDVServer.useRoles) {
                throw new RuntimeException("Roles are not enabled");
            }
            PermissionsData.deleteRole(context, roleID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteRole", e);
        }
    }

    @Override
    public void deleteGroup(ClientID clientID, int groupID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteGroup " + groupID);
            PermissionsData.deleteGroup(context, groupID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteGroup", e);
        }
    }

    @Override
    public int saveRole(ClientID clientID, SRole role) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveRole " + role);
            if (!CatDVServer.useRoles) {
                throw new RuntimeException("Roles are not enabled");
            }
            int id = PermissionsData.saveRole(context, role);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveRole", e);
        }
    }

    /* ------------------- Log ---------------------- */
    @Override
    public SAuditLog[] getLogEntries(ClientID clientID, long minTime, long maxTime, String logUser, int type, String details, int objectID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "getLogEntries min=" + minTime + " max=" + maxTime + " user=" + logUser + " type=" + type + " details=" + details + " objectID=" + objectID);
            int objectType = -1;
            List<SAuditLog> list = AuditLog.getLogEntries(context, minTime, maxTime, logUser, type, details, objectType, objectID, "time", "DESC");
            logRequest(context, "-> " + list.size() + " entries");
            return list.toArray(new SAuditLog[list.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getLogEntries", e);
        }
    }

    /* ----------------- Catalogs -------------------- */
    @Override
    public SCatalog importCatalog(ClientID clientID, String name, byte[] streamData) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            System.out.println("ImportCatalog '" + name + "' " + streamData.length + " bytes");
            System.out.println(CatDVServer.getMemoryStats());
            CatalogParser parser = new CatalogParser(name, clientID.user, new ByteArrayInputStream(streamData));
            SCatalog catalog = CatalogData.loadParseOutput(context, parser, Util.toInt(context.getCurrentGroupID()), CatDVServer.useRoles);
            if (catalog == null) {
                System.out.println("Not loading " + name + ", identical to existing catalog");
            } else {
                System.out.println(CatDVServer.getMemoryStats());
                CatDVServer.lastUpdateTime = System.currentTimeMillis();
            }
            return catalog;
        } catch (Throwable e) {
            throw handleError(clientID, "importCatalog", e);
        }
    }

    @Override
    public SCatalog[] getCatalogs(ClientID clientID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "GetCatalogs");
            List<SCatalog> v = CatalogData.getCatalogs(context, ServerSettings.useAccessControlLists(), true, true);
            SCatalog[] results = new SCatalog[v.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = v.get(i).copy();
            }
            logRequest(context, "-> " + results.length + " catalogs");
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "getCatalogs", e);
        }
    }

    @Override
    public byte[] getCatalogsZ(ClientID clientID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "GetCatalogsZ");
            List<SCatalog> v = CatalogData.getCatalogs(context, ServerSettings.useAccessControlLists(), true, true);
            SCatalog[] results = new SCatalog[v.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = v.get(i).copy();
            }
            logRequest(context, "-> " + results.length + " catalogs");
            byte[] zobj = ObjectZipper.zip(results);
            logRequest(context, "-> Compressed to " + zobj.length / 1024 + "K");
            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "getCatalogsZ", e);
        }
    }

    /* ----------------- Status -------------------- */
    @Override
    public String getStatus(ClientID clientID) {
        // A null ClientID uses the server context, so status can be read without connecting. The
        // text lists the version, licence summary, data statistics, start time, current time,
        // request count, caller host and memory figures, one per line.
        try {
            DataContext context = clientID == null ? this.getServerContext() : getRequestContext(clientID);
            // Two collections are asked for before the memory figures so they reflect less
            // uncollected garbage; System.gc is only a request to the JVM.
            System.gc();
            System.gc();
            StringBuffer buff = new StringBuffer();
            buff.append("CatDV Server: " + BuildVersion.getVersion()).append("\n");
            buff.append(connectionManager.getLicenseSummary());
            SystemData.appendStats(context, buff);
            buff.append("Up since: " + getServerStartedTime()).append("\n");
            buff.append("Time now: " + Timestamp.now()).append("\n");
            buff.append("Requests serviced: " + totalRequests).append("\n");
            try {
                // getClientHost throws when the call did not arrive through RMI, for example when
                // a subclass calls this directly; the exception text is written in place of the
                // host.
                buff.append("Client: " + getClientHost()).append("\n");
            } catch (Exception e) {
                buff.append("Client: " + e).append("\n");
            }
            buff.append(CatDVServer.getMemoryStats()).append("\n");
            return buff.toString();
        } catch (Throwable e) {
            throw handleError(clientID, "getStatus", e);
        }
    }

    /* ----------------- Query -------------------- */
    @Override
    public int getQueryCount(ClientID clientID, QueryDefinition query) {
        // Logs the query's debug string, or "null" for no query, counts matching clips, prints the
        // elapsed seconds, and calls touchRepository on the context after the count.
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "QueryCount " + ((query == null) ? "null" : query.toDebugString()));
            long t0 = System.currentTimeMillis();
            int count = ClipData.getQueryCount(context, query);
            logRequest(context, " -> " + count);
            System.out.println("count took " + ((System.currentTimeMillis() - t0) / 1000.0) + "s");
            context.touchRepository();
            return count;
        } catch (Throwable e) {
            throw handleError(clientID, "getQueryCount", e);
        }
    }

    @Override
    public SResultSet performQuery(ClientID clientID, QueryDefinition query) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "PerformQuery " + ((query == null) ? "null" : query.toDebugString()));
            long t0 = System.currentTimeMillis();
            SResultSet results = ClipData.performQuery(context, query, true, true, -1);
            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            logRequest(context, "-> Query took " + ((System.currentTimeMillis() - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "performQuery", e);
        }
    }

    @Override
    public SResultSet performQueryNoThumbs(ClientID clientID, QueryDefinition query, long cutoff) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "PerformQueryNT " + ((query == null) ? "null" : query.toDebugString()) + " cutoff=" + cutoff);
            long t0 = System.currentTimeMillis();

            SResultSet results = ClipData.performQuery(context, query, false, true, cutoff);

            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            logRequest(context, "-> Query took " + ((System.currentTimeMillis() - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "performQueryNoThumbs", e);
        }
    }

    @Override
    public byte[] performQueryNTZ(ClientID clientID, QueryDefinition query, long cutoff) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "PerformQueryNTZ " + ((query == null) ? "null" : query.toDebugString()) + " cutoff=" + cutoff);
            long t0 = System.currentTimeMillis();

            SResultSet results = ClipData.performQuery(context, query, false, true, cutoff);

            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long t1 = System.currentTimeMillis();
            logRequest(context, "-> Query took " + ((t1 - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            byte[] zobj = ObjectZipper.zip(results);
            logRequest(context, "-> Compressed to " + (zobj.length / 1024) + "K in " + ((System.currentTimeMillis() - t1) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "performQueryNTZ", e);
        }
    }

    @Override
    public byte[] performQueryNTP(ClientID clientID, QueryDefinition query, long cutoff) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "PerformQueryNTP " + QueryManager.toXMLDump(query) + " cutoff=" + cutoff);
            long t0 = System.currentTimeMillis();

            SResultSet results = ClipData.performQuery(context, query, false, true, cutoff);

            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long t1 = System.currentTimeMillis();
            logRequest(context, "-> Query took " + ((t1 - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            byte[] zobj = ObjectZipper.pack(results);
            System.gc();
            logRequest(context, "-> Packed to " + (zobj.length / 1024) + "K in " + ((System.currentTimeMillis() - t1) / 1000.0) + "s");

            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "performQueryNTP", e);
        }
    }

    @Override
    public SThumbnail[] getThumbnails(ClientID clientID, int[] thumbnailIDs) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "GetThumbnails " + thumbnailIDs.length);
            long t0 = System.currentTimeMillis();
            SThumbnail[] results = ClipData.getThumbnails(context, thumbnailIDs);
            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            logRequest(context, "-> Got " + results.length + " thumbs in " + ((System.currentTimeMillis() - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "getThumbnails", e);
        }
    }

    @Override
    public byte[] getThumbnailsZ(ClientID clientID, int[] thumbnailIDs) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "GetThumbnailsZ " + thumbnailIDs.length);
            long t0 = System.currentTimeMillis();

            SThumbnail[] results = ClipData.getThumbnails(context, thumbnailIDs);

            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long t1 = System.currentTimeMillis();
            logRequest(context, "-> Got " + results.length + " thumbs in " + ((t1 - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            byte[] zobj = ObjectZipper.zip(results);
            logRequest(context, "-> Compressed to " + (zobj.length / 1024) + "K in " + ((System.currentTimeMillis() - t1) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "getThumbnailsZ", e);
        }
    }

    @Override
    public SCatalog[] findCatalogs(ClientID clientID, QueryDefinition query) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "FindCatalogs " + ((query == null) ? "null" : query.toDebugString()));
            List<SCatalog> v = CatalogData.findCatalogs(context, query);
            SCatalog[] results = new SCatalog[v.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = v.get(i).copy();
            }
            logRequest(context, "-> " + results.length + " catalogs");
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "findCatalogs", e);
        }
    }

    @Override
    public String deleteCatalog(ClientID clientID, int catalogID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "DeleteCatalog " + catalogID);
            String msg = CatalogData.deleteCatalog(context, catalogID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            logRequest(context, msg);
            return msg;
        } catch (Throwable e) {
            throw handleError(clientID, "deleteCatalog", e);
        }
    }

    @Override
    public SFailedChanges publishChanges(ClientID clientID, SCatalog catalog,
            SClip[] changedClips, int[] deletedClips,
            SSourceMedia[] changedMedias, SThumbnail[] newThumbnails,
            SClipUsage[] clipUsages
    ) {
        SChangeSet changeSet = new SChangeSet();
        changeSet.catalog = catalog;
        changeSet.changedClips = changedClips;
        changeSet.deletedClips = deletedClips;
        changeSet.changedMedias = changedMedias;
        changeSet.newThumbnails = newThumbnails;
        changeSet.clipUsages = clipUsages;
        return publishChanges(clientID, changeSet);
    }

    @Override
    public SFailedChanges publishChanges(ClientID clientID, SChangeSet changeSet) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            long t0 = System.currentTimeMillis();
            logRequest(context, "PublishChanges");
            SFailedChanges result = CatalogData.publishChanges(context, changeSet, Util.toInt(context.getCurrentGroupID()));
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            logRequest(context, "-> PublishChanges took " + ((CatDVServer.lastUpdateTime - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");
            return result;
        } catch (Throwable e) {
            throw handleError(clientID, "publishChanges", e);
        }
    }

    @Override
    public int touchClip(ClientID clientID, int clipID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "TouchClip");
            int result = ClipData.touchClip(context, clipID);
            logRequest(context, "-> " + result + " touched");
            return result;
        } catch (Throwable e) {
            throw handleError(clientID, "touchClip", e);
        }
    }

    /* ------------------- Tape API --------------------- */

    @Override
    public STapeInfo[] getTapeInfos(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "GetTapeInfos");
            List<STapeInfo> v = TapeData.getTapeInfos(context);
            STapeInfo[] results = new STapeInfo[v.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = v.get(i).copy();
            }
            logRequest(context, "-> " + results.length + " tapes");
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "getTapeInfos", e);
        }
    }

    @Override
    public STapeInfo getTapeInfo(ClientID clientID, int id, String tapeName) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "GetTapeInfo " + id + " " + tapeName);
            return TapeData.getTapeInfo(context, id, tapeName);
        } catch (Throwable e) {
            throw handleError(clientID, "getTapeInfo", e);
        }
    }

    @Override
    public STapeInfo[] findTapeInfos(ClientID clientID, TapeQuery query) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "FindTapeInfos");
            List<STapeInfo> v = TapeData.findTapeInfos(context, query);
            STapeInfo[] results = new STapeInfo[v.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = v.get(i).copy();
            }
            logRequest(context, "-> " + results.length + " tapes");
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "findTapeInfos", e);
        }
    }

    @Override
    public void saveTapeInfo(ClientID clientID, STapeInfo tapeInfo) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "SaveTapeInfo " + tapeInfo.tapeName);
            TapeData.saveTapeInfo(context, tapeInfo, Util.toInt(context.getCurrentGroupID()));
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "saveTapeInfo", e);
        }
    }

    /* ------------------- Event API --------------------- */
    @Override
    public SEvent[] findEvents(ClientID clientID, EventQuery query) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "findEvents");
            List<SEvent> v = EventData.findEvents(context, query);
            SEvent[] results = new SEvent[v.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = v.get(i).copy();
            }
            logRequest(context, "-> " + results.length + " events");
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "findEvents", e);
        }
    }

    @Override
    public SCatalog getCatalog(ClientID clientID, int catalogID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID, true, catalogID != -1);
            if (catalogID == -1) {
                return null;
            }
            this.totalRequests++;
            logRequest(context, "GetCatalog " + catalogID);
            return CatalogData.getCatalog(context, catalogID, true);
        } catch (Throwable e) {
            throw handleError(clientID, "getCatalog", e);
        }
    }

    @Override
    public void updateCatalog(ClientID clientID, SCatalog catalog) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "updateCatalog " + catalog);
            CatalogData.updateCatalog(context, catalog, Util.toInt(context.getCurrentGroupID()));
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "updateCatalog", e);
        }
    }

    @Override
    public String saveTapeInfos(ClientID clientID, STapeInfo[] tapeInfos) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "SaveTapeInfos " + (tapeInfos == null ? "null" : tapeInfos.length + " tapes"));
            String msg = TapeData.saveTapeInfos(context, tapeInfos, Util.toInt(context.getCurrentGroupID()));
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            logRequest(context, " -> " + msg);
            return msg;
        } catch (Throwable e) {
            throw handleError(clientID, "saveTapeInfos", e);
        }
    }

    @Override
    public void deleteTapeInfo(ClientID clientID, String tapeName, boolean force) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "DeleteTapeInfo " + tapeName + " " + force);
            TapeData.deleteTapeInfo(context, tapeName, Util.toInt(context.getCurrentGroupID()), force);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteTapeInfo", e);
        }
    }

    @Override
    public String renameTapeInfo(ClientID clientID, String oldName, String newName) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "RenameTapeInfo " + oldName + " to " + newName);
            String msg = TapeData.renameTapeInfo(context, oldName, newName, Util.toInt(context.getCurrentGroupID()));
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            logRequest(context, "-> " + msg);
            return msg;
        } catch (Throwable e) {
            throw handleError(clientID, "renameTapeInfo", e);
        }
    }

    /** The database connection and Aspera settings carry passwords, as does any "...password". */
    private static boolean isSecretSetting(String key) {
        return key.toLowerCase().contains("password") || key.equals("catdv.database") || key.equals("catdv.aspera");
    }

    @Override
    public String getProperty(String key) {
        // A null key would fail in isSecretSetting anyway; this makes the message explicit.
        if (key == null) {
            throw new NullPointerException("key is null");
        }
        // Settings that hold passwords are not handed to callers, who need no session
        String val = isSecretSetting(key) ? null : System.getProperty(key);
        if (val != null) {
            return val;
        }
        // The next four answers describe the licence, from RegistrationSupport, ServerSettings and
        // the connection manager.
        if (key.equals("isRegistered")) {
            return RegistrationSupport.hasValidRegistration() ? "true" : "false";
        }
        if (key.equals("isEnterprise")) {
            return ServerSettings.isEnterpriseServer() ? "true" : "false";
        }
        if (key.equals("regLicense")) {
            return connectionManager.getLicenseSummary();
        }
        // getExpiryDate is called twice, once for the null test and once for the text; a licence
        // without an expiry date gives "never".
        if (key.equals("regExpires")) {
            return RegistrationSupport.getExpiryDate() != null ? RegistrationSupport.getExpiryDate().toString() : "never";
        }

        // From here most keys are fixed "true" feature flags a client can test before calling the
        // matching method; the exceptions are supportsRoles, the version, startup and warning
        // text, licenseServer, pluginSummary and queryFileSizeAsBytes.
        if (key.equals("supportsFindTape")) {
            return "true";
        }

        if (key.equals("supportsSharedFolders")) {
            return "true";
        }

        if (key.equals("supportsPublishChangeSet")) {
            return "true";
        }

        if (key.equals("supportsLastUpdateTime")) {
            return "true";
        }

        if (key.equals("supportsGetThumbnails")) {
            return "true";
        }

        if (key.equals("supportsCompression")) {
            return "true";
        }

        if (key.equals("supportsPacking")) {
            return "true";
        }

        if (key.equals("supportsPollServer")) {
            return "true";
        }

        if (key.equals("acceptsCompressedZip")) {
            return "true";
        }

        if (key.equals("supportsEventsField")) {
            return "true";
        }

        if (key.equals("supportsMultiQuery")) {
            return "true";
        }

        if (key.equals("supportsUserDateQueries")) {
            return "true";
        }

        if (key.equals("supportsFieldDefinitionAPI")) {
            return "true";
        }

        if (key.equals("supportsMediaStoreAPI")) {
            return "true";
        }

        if (key.equals("supportsSearchMembers")) {
            return "true";
        }

        // Follows CatDVServer.useRoles, the same switch the role and permission methods test.
        if (key.equals("supportsRoles")) {
            return CatDVServer.useRoles ? "true" : "false";
        }

        if (key.equals("supportsEvents")) {
            return "true";
        }

        if (key.equals("supportsReplaceThumbnails")) {
            return "true";
        }

        if (key.equals("supportsDeleteThumbnails")) {
            return "true";
        }

        if (key.equals("supportsGetColumnValues")) {
            return "true";
        }

        if (key.equals("supportsGetCatalogsZ")) {
            return "true";
        }

        if (key.equals("supportsGlobalMetadata")) {
            return "true";
        }

        if (key.equals("supportsAnySimpleField")) {
            return "true";
        }

        if (key.equals("supportsFieldSetName")) {
            return "true";
        }

        // The build version; getStatus reports the same value.
        if (key.equals("version")) {
            return BuildVersion.getVersion();
        }

        // Both this and warningMessage come from the subclass and may be null.
        if (key.equals("startupError")) {
            return getStartupError();
        }

        if (key.equals("warningMessage")) {
            return getWarningMessage();
        }

        if (key.equals("encryptedPassword")) {
            return "true";
        }

        // Gives "true" when the system property client.regcode is set and null otherwise, never
        // "false".
        if (key.equals("licenseServer")) {
            return System.getProperty("client.regcode") != null ? "true" : null;
        }

        if (key.equals("supportsServerPlugins")) {
            return "true";
        }

        if (key.equals("supportsCommandArgumentForms")) {
            return "true";
        }

        if (key.equals("supportsGetFieldDefinition")) {
            return "true";
        }

        if (key.equals("supportsGetPicklists")) {
            return "true";
        }

        if (key.equals("supportsChat")) {
            return "true";
        }

        if (key.equals("supportsLastAccessed")) {
            return "true";
        }

        // Text from the shared PluginFramework instance, not the one returned by
        // getPluginFramework.
        if (key.equals("pluginSummary")) {
            return PluginFramework.getSharedInstance().getPluginSummary();
        }

        if (key.equals("usesUnifiedFieldSet")) {
            return "true";
        }

        if (key.equals("supportsGetObjectClasses")) {
            return "true";
        }

        if (key.equals("supportsNewMarkerAndMetadata")) {
            return "true";
        }

        if (key.equals("supportsNewMarkersProperly")) {
            return "true";
        }

        if (key.equals("supportsSendNotification")) {
            return "true";
        }

        if (key.equals("supportsAuthProviders")) {
            return "true";
        }

        if (key.equals("supportsReplaceFieldDefinition")) {
            return "true";
        }

        // Inverts the system property catdv.fileSizeInKb: set to "true" gives "false", unset or
        // anything else gives "true".
        if (key.equals("queryFileSizeAsBytes")) {
            return Boolean.getBoolean("catdv.fileSizeInKb") ? "false" : "true";
        }

        if (key.equals("supportsUnsubscribeNotification")) {
            return "true";
        }

        return null;
    }

    /* ------------------- Old-style settings --------------------- */
    @Override
    public int saveSettings(ClientID clientID, SSettings settings) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveSettings " + settings);
            int id = LegacySettingsManager.saveSettings(context, settings);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveSettings", e);
        }
    }

    @Override
    public SSettings[] getSettings(ClientID clientID, short type, String key, int groupID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "getSettings " + type + "," + key + "," + groupID);
            List<SSettings> list = LegacySettingsManager.getSettings(context, type, key, groupID, false);
            logRequest(context, "-> " + list.size() + " entries");
            return list.toArray(new SSettings[list.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getSettings", e);
        }
    }

    @Override
    public byte[] getSettingsZ(ClientID clientID, short type, String key, int groupID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getSettingsZ " + type + "," + key + "," + groupID);
            List<SSettings> list = LegacySettingsManager.getSettings(context, type, key, groupID, false);
            logRequest(context, "-> " + list.size() + " entries");
            SSettings[] result = list.toArray(new SSettings[list.size()]);
            byte[] zobj = ObjectZipper.zip(result);
            logRequest(context, "-> Compressed to " + zobj.length / 1024 + "K");
            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "getSettingsZ", e);
        }
    }

    @Override
    public SSettings getSettings(ClientID clientID, int id) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getSettings " + id);
            return LegacySettingsManager.getSettings(context, id);
        } catch (Throwable e) {
            throw handleError(clientID, "getSettings", e);
        }
    }

    @Override
    public void deleteSettings(ClientID clientID, int id) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteSettings " + id);
            LegacySettingsManager.deleteSettings(context, id);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteSettings", e);
        }
    }

    /* ------------------- Distinct values and clip queries --------------------- */
    @Override
    public String[] getDistinctValues(ClientID clientID, int attrID, int catalogID, int groupID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getDistinctValues " + attrID + "," + catalogID + "," + groupID);
            return ClipData.getDistinctValues(context, attrID, catalogID, groupID);
        } catch (Throwable e) {
            throw handleError(clientID, "getDistinctValues", e);
        }
    }

    @Override
    public byte[] getDistinctValuesZ(ClientID clientID, int attrID, int catalogID, int groupID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getDistinctValuesZ " + attrID + "," + catalogID + "," + groupID);
            String[] results = ClipData.getDistinctValues(context, attrID, catalogID, groupID);
            byte[] zobj = ObjectZipper.zip(results);
            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "getDistinctValuesZ", e);
        }
    }

    @Override
    public Object[] getColumnValues(ClientID clientID, QueryDefinition query, int attrID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getColumnValues " + ((query == null) ? "null" : query.toDebugString()) + " attr=" + attrID);

            long t0 = System.currentTimeMillis();
            Object[] results = ClipData.getColumnValues(context, query, attrID);
            logRequest(context, "-> getColumnValues took " + ((System.currentTimeMillis() - t0) / 1000.0) + "s, " + results.length + " values");

            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "getColumnValues", e);
        }
    }

    @Override
    public SResultSet performClipQuery(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "PerformClipQuery count=" + clipIDs.length + " thumbs=" + fetchThumbnails);

            long t0 = System.currentTimeMillis();
            SResultSet results = ClipData.performQueryByClipID(context, clipIDs, fetchThumbnails, true);
            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            logRequest(context, "-> Query took " + ((System.currentTimeMillis() - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "performClipQuery", e);
        }
    }

    @Override
    public byte[] performClipQueryZ(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "PerformClipQueryZ count=" + clipIDs.length + " thumbs=" + fetchThumbnails);
            long t0 = System.currentTimeMillis();

            SResultSet results = ClipData.performQueryByClipID(context, clipIDs, fetchThumbnails, true);

            long inUse = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long t1 = System.currentTimeMillis();
            logRequest(context, "-> Query took " + ((t1 - t0) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            byte[] zobj = ObjectZipper.zip(results);
            logRequest(context, "-> Compressed to " + (zobj.length / 1024) + "K in " + ((System.currentTimeMillis() - t1) / 1000.0) + "s, " + (inUse / 1024) + "k in use");

            return zobj;
        } catch (Throwable e) {
            throw handleError(clientID, "performClipQueryZ", e);
        }
    }

    /* ------------------- Shared Folders --------------------- */
    @Override
    public SFolder[] getFolders(ClientID clientID, int catalogID, int groupID, int userID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getFolders " + catalogID + "," + groupID + "," + userID);
            SClipList[] clipLists = ClipListData.getClipLists(context, catalogID, groupID, userID);
            SFolder[] sFolders = new SFolder[clipLists.length];
            for (int i = 0; i < clipLists.length; i++) {
                sFolders[i] = clipLists[i].toSFolder();
            }
            return sFolders;
        } catch (Throwable e) {
            throw handleError(clientID, "getFolders", e);
        }
    }

    @Override
    public SFolder getFolder(ClientID clientID, int folderID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getFolder " + folderID);
            SClipList sClipList = ClipListData.getClipList(context, folderID);
            return sClipList != null ? sClipList.toSFolder() : null;
        } catch (Throwable e) {
            throw handleError(clientID, "getFolder", e);
        }
    }

    @Override
    public int saveFolder(ClientID clientID, SFolder folder) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveFolder " + folder);
            int id = ClipListData.saveClipList(context, new SClipList(folder, context.clientSupportsFeature(8)));
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveFolder", e);
        }
    }

    @Override
    public void deleteFolder(ClientID clientID, int folderID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteFolder " + folderID);
            ClipListData.deleteClipList(context, folderID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteFolder", e);
        }
    }

    /* ------------------- Smart Folders --------------------- */
    @Override
    public SSmartFolder[] getSmartFolders(ClientID clientID, int groupID, int userID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "getSmartFolders " + groupID + "+" + userID);
            boolean accessibleOnly = userID != -1;
            return QueryData.getSmartFolders(context, accessibleOnly);
        } catch (Throwable e) {
            throw handleError(clientID, "getSmartFolders", e);
        }
    }

    @Override
    public SSmartFolder getSmartFolder(ClientID clientID, int folderID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "getSmartFolder " + folderID);
            return QueryData.getSmartFolder(context, folderID, true);
        } catch (Throwable e) {
            throw handleError(clientID, "getSmartFolder", e);
        }
    }

    @Override
    public int saveSmartFolder(ClientID clientID, SSmartFolder folder) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveSmartFolder " + folder);
            int id = QueryData.saveSmartFolder(context, folder);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveSmartFolder", e);
        }
    }

    @Override
    public void deleteSmartFolder(ClientID clientID, int folderID) {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteSmartFolder " + folderID);
            QueryData.deleteSmartFolder(context, folderID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteSmartFolder", e);
        }
    }

    /* ------------------- Server-Side Plugins --------------------- */
    @Override
    public ServerCommand[] getServerCommands(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getServerCommands");
            return getPluginFramework().getCommands(context, 511);
        } catch (Throwable e) {
            throw handleError(clientID, "getServerCommands", e);
        }
    }

    @Override
    public ServerCommand.ArgumentForm getCommandArgumentForm(ClientID clientID, int commandID, String commandName) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            System.out.println(">getCommandArgumentForm " + commandID);
            ServerCommand.ArgumentForm argumentForm = getPluginFramework().getArgumentForm(context, commandID, commandName);
            System.out.println("<getCommandArgumentForm ");
            return argumentForm;
        } catch (Throwable e) {
            throw handleError(clientID, "getCommandArgumentForm", e);
        }
    }

    @Override
    public ServerCommand.ArgumentForm processCommandEvent(ClientID clientID, int commandID, String commandName, CommandParams params) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            System.out.println(">processCommandEvent " + commandID);
            ServerCommand.ArgumentForm argumentForm = getPluginFramework().processEvent(context, commandID, commandName, params);
            System.out.println("<processCommandEvent ");
            return argumentForm;
        } catch (Throwable e) {
            throw handleError(clientID, "processCommandEvent", e);
        }
    }

    @Override
    public CommandResults performCommand(ClientID clientID, ServerCommand command, CommandParams params) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            System.out.println(">performCommand " + command);
            context.getRepository();
            CommandResults results = getPluginFramework().perform(context, command, params);
            System.out.println("<performCommand " + (results == null ? "null" : "mode=" + results.resultMode + " " + results.message));
            return results;
        } catch (Throwable e) {
            throw handleError(clientID, "performCommand", e);
        }
    }

    /* ------------------- Field groups --------------------- */
    @Override
    public SFieldGroup[] getFieldGroups(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            List<SFieldGroup> fieldGroups = FieldData.getFieldGroups(context, null);
            return fieldGroups.toArray(new SFieldGroup[fieldGroups.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getFieldGroups", e);
        }
    }

    @Override
    public int saveFieldGroup(ClientID clientID, SFieldGroup fieldGroup) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveFieldGroup " + fieldGroup);
            int id = FieldData.saveFieldGroup(context, fieldGroup);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveFieldGroup", e);
        }
    }

    @Override
    public void deleteFieldGroup(ClientID clientID, int fieldGroupID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteFieldGroup " + fieldGroupID);
            FieldData.deleteFieldGroup(context, fieldGroupID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteFieldGroup", e);
        }
    }

    @Override
    public SObjectClass[] getObjectClasses(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            List<SObjectClass> objectClasses = ObjectClassData.getAllObjectClasses(context, null);
            return objectClasses.toArray(new SObjectClass[objectClasses.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getObjectClasses", e);
        }
    }

    /* ------------------- Field definitions --------------------- */
    @Override
    public SFieldDefinition[] getFieldDefinitions(ClientID clientID, int fieldGroupID, int[] memberOfClassIDs, String filter, boolean includeFieldGroup, boolean includePicklists, boolean includePicklistValues) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            List<SFieldDefinition> fieldDefinitions = FieldData.queryFieldDefinitions(context, (fieldGroupID > 0 ? Integer.valueOf(fieldGroupID) : null), filter, memberOfClassIDs, includeFieldGroup, includePicklists, includePicklistValues);
            return fieldDefinitions.toArray(new SFieldDefinition[fieldDefinitions.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getFieldDefinitions", e);
        }
    }

    @Override
    public SFieldDefinition getFieldDefinition(ClientID clientID, int fieldDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            return FieldData.getFieldDefinition(context, fieldDefinitionID);
        } catch (Throwable e) {
            throw handleError(clientID, "getFieldDefinition", e);
        }
    }

    @Override
    public int saveFieldDefinition(ClientID clientID, SFieldDefinition fieldDefinition) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveFieldDefinition " + fieldDefinition);
            if (fieldDefinition.origin == null || fieldDefinition.origin.equals(fieldDefinition.identifier)) {
                fieldDefinition.origin = "RMI client";
            }
            int id = FieldData.saveFieldDefinition(context, fieldDefinition);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveFieldDefinition", e);
        }
    }

    @Override
    public void deleteFieldDefinition(ClientID clientID, int fieldDefinitionID, boolean forceDeleteIfInUse) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteFieldDefinition " + fieldDefinitionID);
            int result = FieldData.deleteFieldDefinition(context, fieldDefinitionID, forceDeleteIfInUse);
            if (result < 0) {
                throw new RuntimeException("In use");
            }
            if (result == 0) {
                throw new RuntimeException("Not Found");
            }
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteFieldDefinition", e);
        }
    }

    @Override
    public int replaceFieldDefinition(ClientID clientID, int oldFieldDefnID, int newFieldDefnID, int memberOfClassID, int groupID, boolean updateViews) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "replaceFieldDefinition " + oldFieldDefnID + " " + newFieldDefnID + " " + memberOfClassID + " " + updateViews);
            int count = FieldData.replaceFieldDefinition(context, oldFieldDefnID, newFieldDefnID, memberOfClassID, groupID, updateViews);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return count;
        } catch (Throwable e) {
            throw handleError(clientID, "replaceFieldDefinition", e);
        }
    }

    @Override
    public int[] getFieldUsages(ClientID clientID, int fieldDefinitionID, int memberOfClassID, int groupID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "getFieldUsages "+ fieldDefinitionID);
            return FieldData.getFieldUsages(context, fieldDefinitionID, memberOfClassID, groupID);
        } catch (Throwable e) {
            throw handleError(clientID, "getFieldUsages", e);
        }
    }

    /* ------------------- Picklists --------------------- */
    @Override
    public SPicklist getPicklist(ClientID clientID, int fieldDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            return FieldData.getPicklist(context, fieldDefinitionID);
        } catch (Throwable e) {
            throw handleError(clientID, "getPicklist(fieldDefinitionID)", e);
        }
    }

    @Override
    public SPicklist getPicklist(ClientID clientID, String attributeID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            return FieldData.getPicklist(context, attributeID);
        } catch (Throwable e) {
            throw handleError(clientID, "getPicklist(attributeID)", e);
        }
    }

    @Override
    public SPicklist[] getPicklists(ClientID clientID, boolean includeValues) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            List<SPicklist> picklists = FieldData.getPicklists(context, includeValues);
            return picklists.toArray(new SPicklist[picklists.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getPicklists", e);
        }
    }

    @Override
    public int savePicklist(ClientID clientID, SPicklist picklist) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "savePicklist " + picklist);
            int id = FieldData.savePicklist(context, picklist);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "savePicklist", e);
        }
    }

    /* ------------------- Media Stores --------------------- */
    @Override
    public SMediaStore[] getMediaStores(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            List<SMediaStore> mediaStores = MediaStoreData.getMediaStores(context, false);
            return mediaStores.toArray(new SMediaStore[mediaStores.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getMediaStores", e);
        }
    }

    @Override
    public SMediaStore saveMediaStore(ClientID clientID, SMediaStore mediaStore) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveMediaStore " + mediaStore);
            SMediaStore savedMediaStore = MediaStoreData.saveMediaStore(context, mediaStore);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return savedMediaStore;
        } catch (Throwable e) {
            throw handleError(clientID, "saveMediaStore", e);
        }
    }

    @Override
    public void deleteMediaStore(ClientID clientID, int mediaStoreID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteMediaStore " + mediaStoreID);
            MediaStoreData.deleteMediaStore(context, mediaStoreID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteMediaStore", e);
        }
    }

    @Override
    public SMediaStorePathType[] getMediaStorePathTypes(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            List<SMediaStorePathType> mediaStorePathTypes = MediaStoreData.getMediaStorePathTypes(context);
            return mediaStorePathTypes.toArray(new SMediaStorePathType[mediaStorePathTypes.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getMediaStorePathTypes", e);
        }
    }

    @Override
    public SMediaStorePathType saveMediaStorePathType(ClientID clientID, SMediaStorePathType mediaStorePathType) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveMediaStorePathType " + mediaStorePathType);
            SMediaStorePathType savedMediaStorePathType = MediaStoreData.saveMediaStorePathType(context, mediaStorePathType);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return savedMediaStorePathType;
        } catch (Throwable e) {
            throw handleError(clientID, "saveMediaStorePathType", e);
        }
    }

    @Override
    public void deleteMediaStorePathType(ClientID clientID, int mediaStorePathTypeID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteMediaPathTypeStore " + mediaStorePathTypeID);
            MediaStoreData.deleteMediaStorePathType(context, mediaStorePathTypeID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteMediaStorePathType", e);
        }
    }

    /* ------------------- Views --------------------- */
    @Override
    public SViewSet[] getViewSets(ClientID clientID, int viewSetDefType, boolean includeViews) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            List<SViewSet> viewSets = ViewData.getViewSets(context, 2, viewSetDefType, includeViews);
            return viewSets.toArray(new SViewSet[viewSets.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getViewSets", e);
        }
    }

    @Override
    public int saveViewSet(ClientID clientID, SViewSet viewSet) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveViewSet " + viewSet);
            int id = ViewData.saveViewSet(context, viewSet);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return id;
        } catch (Throwable e) {
            throw handleError(clientID, "saveViewSet", e);
        }
    }

    @Override
    public void deleteViewSet(ClientID clientID, int viewSetID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteViewSet " + viewSetID);
            ViewData.deleteViewSet(context, viewSetID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteViewSet", e);
        }
    }

    @Override
    public SViewDefinition getViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            return ViewData.getViewDefinition(context, viewDefinitionID);
        } catch (Throwable e) {
            throw handleError(clientID, "getViewDefinitions", e);
        }
    }

    @Override
    public int saveViewDefinition(ClientID clientID, SViewDefinition viewDefinition) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "saveViewDefinition " + viewDefinition);
            boolean isUpdate = viewDefinition.ID > 0;
            int viewDefinitionID = ViewData.saveViewDefinition(context, viewDefinition);
            if (viewDefinition.fields != null) {
                ViewData.saveViewFields(context, viewDefinitionID,
                        viewDefinition.fields.toArray(new SViewField[viewDefinition.fields.size()]), isUpdate);
            }
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return viewDefinitionID;
        } catch (Throwable e) {
            throw handleError(clientID, "saveViewDefinition", e);
        }
    }

    @Override
    public void deleteViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "deleteViewDefinition " + viewDefinitionID);
            ViewData.deleteViewDefinition(context, viewDefinitionID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
        } catch (Throwable e) {
            throw handleError(clientID, "deleteViewDefinition", e);
        }
    }

    /* ------------------- Notifications --------------------- */
    @Override
    public void sendNotification(ClientID clientID, String jsonNotification) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            JSONObject notification = (JSONObject) JSONDeserializer.deserialise(jsonNotification);
            logRequest(context, "sendNotification " + jsonNotification);
            NotificationService.sendNotification(context, notification);
        } catch (Throwable e) {
            throw handleError(clientID, "sendNotification", e);
        }
    }

    @Override
    public void subscribeToNotifications(ClientID clientID, String jsonFilters, ServerAPI.NotificationListener listener) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            JSONArray notificationFilters = (JSONArray) JSONDeserializer.deserialise(jsonFilters);
            logRequest(context, "subscribeToNotifications " + jsonFilters);
            NotificationService.rmiClientSubscribe(context, clientID.connectionID, notificationFilters, listener);
        } catch (Throwable e) {
            throw handleError(clientID, "subscribeToNotifications", e);
        }
    }

    @Override
    public void unsubscribeToNotifications(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            logRequest(context, "unsubscribeToNotifications");
            NotificationService.rmiClientUnsubscribeRMIClient(clientID.connectionID);
        } catch (Throwable e) {
            throw handleError(clientID, "unsubscribeToNotifications", e);
        }
    }

    @Override
    public void updateNotificationFilters(ClientID clientID, String jsonFilters) throws RemoteException {
        try {
            RmiRequestContext context = this.getRequestContext(clientID);
            JSONArray notificationFilters = (JSONArray) JSONDeserializer.deserialise(jsonFilters);
            logRequest(context, "updateNotificationFilters " + jsonFilters);
            NotificationService.updateNotificationFilters(context, clientID, notificationFilters);
        } catch (Throwable e) {
            throw handleError(clientID, "updateNotificationFilters", e);
        }
    }

    /* ------------------- Chat system --------------------- */
    @Override
    public SChatChannel[] getChatChannels(ClientID clientID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getChannels");
            List<SChatChannel> channels = ChatData.getChatChannels(context, null, null, null);
            return channels.toArray(new SChatChannel[channels.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getChannels", e);
        }
    }

    /**
     * Returns the data layer's channel for the ID.
     */
    @Override
    public SChatChannel getChatChannel(ClientID clientID, int channelID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getChannel");
            return ChatData.getChatChannel(context, channelID);
        } catch (Throwable e) {
            throw handleError(clientID, "getChannel", e);
        }
    }

    /**
     * Returns the same channel object that was passed in, after ChatData has saved it.
     */
    @Override
    public SChatChannel saveChatChannel(ClientID clientID, SChatChannel sChannel) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "saveChannel");
            ChatData.saveChatChannel(context, sChannel);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return sChannel;
        } catch (Throwable e) {
            throw handleError(clientID, "saveChannel", e);
        }
    }

    /**
     * Returns the data layer's result and sets the update time.
     */
    @Override
    public int deleteChatChannel(ClientID clientID, int channelId) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteChannel");
            int result = ChatData.deleteChatChannel(context, channelId);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return result;
        } catch (Throwable e) {
            throw handleError(clientID, "deleteChannel", e);
        }
    }

    /**
     * Passes false to ChatData.
     */
    @Override
    public SChatMessageBox[] getChatMessageBoxes(ClientID clientID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getMessageBoxes");
            List<SChatMessageBox> messageBoxes = ChatData.getChatMessageBoxes(context, false);
            return messageBoxes.toArray(new SChatMessageBox[messageBoxes.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getMessageBoxes", e);
        }
    }

    /**
     * Returns the data layer's message box for the ID.
     */
    @Override
    public SChatMessageBox getChatMessageBox(ClientID clientID, int messageBoxID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getMessageBox");
            return ChatData.getChatMessageBox(context, messageBoxID);
        } catch (Throwable e) {
            throw handleError(clientID, "getMessageBox", e);
        }
    }

    /**
     * Saves with true as the last argument and returns the object passed in.
     */
    @Override
    public SChatMessageBox saveChatMessageBox(ClientID clientID, SChatMessageBox sMessageBox) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "saveChatMessageBox");
            ChatData.saveChatMessageBox(context, sMessageBox, true);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return sMessageBox;
        } catch (Throwable e) {
            throw handleError(clientID, "saveChatMessageBox", e);
        }
    }

    /**
     * Returns the data layer's result and sets the update time.
     */
    @Override
    public int deleteChatMessageBox(ClientID clientID, int messageBoxID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteChatMessageBox");
            int result = ChatData.deleteChatMessageBox(context, messageBoxID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return result;
        } catch (Throwable e) {
            throw handleError(clientID, "deleteChatMessageBox", e);
        }
    }

    /**
     * markAsRead is passed through, so reading can change the messages' read state.
     */
    @Override
    public SChatMessage[] getChatMessages(ClientID clientID, int messageBoxID, boolean markAsRead) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getMessageBoxMessages");
            List<SChatMessage> messages = ChatData.getChatMessages(context, messageBoxID, markAsRead);
            return messages.toArray(new SChatMessage[messages.size()]);
        } catch (Throwable e) {
            throw handleError(clientID, "getMessageBoxMessages", e);
        }
    }

    /**
     * Returns the data layer's message for the ID.
     */
    @Override
    public SChatMessage getChatMessage(ClientID clientID, int chatMessageID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getChatMessage");
            return ChatData.getChatMessage(context, chatMessageID);
        } catch (Throwable e) {
            throw handleError(clientID, "getChatMessage", e);
        }
    }

    /**
     * Posts as the context's current user ID, not as a user named by the caller.
     */
    @Override
    public int postChatMessage(ClientID clientID, SChatMessageBox sChatMessageBox, int messageType, String messageText) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "postChatMessage");
            int result = ChatData.postChatMessage(context, context.getCurrentUserID(), sChatMessageBox, messageType, messageText);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return result;
        } catch (Throwable e) {
            throw handleError(clientID, "postChatMessage", e);
        }
    }

    /**
     * Returns the data layer's result and sets the update time.
     */
    @Override
    public int deleteChatMessage(ClientID clientID, int chatMessageID) {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "deleteChatMessage");
            int result = ChatData.deleteChatMessage(context, chatMessageID);
            CatDVServer.lastUpdateTime = System.currentTimeMillis();
            return result;
        } catch (Throwable e) {
            throw handleError(clientID, "deleteChatMessage", e);
        }
    }
	
    @Override
    public SAuthProvider[] getAuthProviders(ClientID clientID) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "getAuthProvider");
            SAuthProvider authProvider = AuthenticationManager.getAuthProvider("RMI");
            if (authProvider != null)
                return new SAuthProvider[] { authProvider };
            return new SAuthProvider[] { };
        } catch (Throwable e) {
            throw handleError(clientID, "getAuthProviders", e);
        }
    }

    @Override
    public String callRESTAPI(ClientID clientID, String requestMethod, String queryString, String postData) throws RemoteException {
        try {
            RmiRequestContext context = getRequestContext(clientID);
            logRequest(context, "callRESTAPI" + " [" + requestMethod + "] '" + queryString + "'");
            return CatDVRestService.callInProcess(context, 7, requestMethod, queryString, postData, "RMI", context.getSessionKey());
        } catch (Throwable e) {
            throw handleError(clientID, "callRESTAPI", e);
        }
    }

    /**
     * Returns instead of throwing so each caller can write "throw handleError(...)" and the
     * compiler sees the method end. A SessionTimeoutException is logged as "<method> failed."
     * without a stack trace and replaced by a new RuntimeException with its message. Any other
     * RuntimeException is printed, logged and returned as it is; checked exceptions and Errors,
     * OutOfMemoryError included, become a new RuntimeException carrying only the message.
     */
    private RuntimeException handleError(ClientID clientID, String method, Throwable ex) {
        if (ex instanceof SessionTimeoutException) {
            logError(clientID, method + " failed.", ex);	// don't print stack trace
            return new RuntimeException(ex.getMessage());
        }
        ex.printStackTrace();
        logError(clientID, method, ex);
        return ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException(ex.getMessage());
    }

    /**
     * Logs the exception's message, or null details when no exception is given, with type 2.
     */
    private void logError(ClientID clientID, String msg, Throwable ex) {
        this._logError(clientID, msg, ex == null ? null : ex.getMessage(), 2);
    }

    /**
     * Same as the Throwable form but with details already as text, also type 2.
     */
    private void logError(ClientID clientID, String msg, String details) {
        this._logError(clientID, msg, details, 2);
    }

    /**
     * First tries a fresh RmiRequestContext for the client's connection so the entry is tied to
     * that client; a null or unknown ClientID makes that fail and the server context is used
     * instead. Whichever context was used is disposed in finally. When the audit write returns
     * false or throws, the message goes to standard error: "Failed to logon" with details "Bad
     * user or password for x" prints as "Failed to logon (Bad user or password for x)".
     */
    private void _logError(ClientID clientID, String msg, String details, int type) {
        boolean logged = false;
        DataContext context = null;
        try {
            try {
                context = new RmiRequestContext(getConnection(clientID), getDbConnectionInfo(), false, ServerSettings.getServerEdition());
            } catch (Exception ex) {
                context = this.getServerContext();
            }
            logged = AuditLog.log(context, type, msg, details);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (context != null) {
                context.dispose();
            }
        }
        if (!logged) {
            System.err.println(msg + (details == null ? "" : " (" + details + ")"));
        }
    }

    /**
     * Refreshes the memory statistics and prints the client host, or "<Not Logged In>" while the
     * context's user ID is -1, followed by the message and heap in use in kilobytes.
     */
    private void logRequest(RmiRequestContext context, String msg) {
        long inUse = CatDVServer.updateMemoryStats();
        System.out.println((context.getCurrentUserID() == -1 ? "<Not Logged In>" : context.getClientHostname()) + ": " + msg + " [" + (inUse / 1024) + "K]");
    }

    protected abstract boolean isStartingUp();

    /**
     * Checked by getRequestContext, where true rejects the request, and by disconnect, where true
     * skips the removal.
     */
    protected abstract boolean isShutdownPending();

    /**
     * Called by shutdownServer after the caller has passed getRequestContext.
     */
    protected abstract void shutdown(ClientID clientID);

    /**
     * Shown as "Up since" in getStatus.
     */
    protected abstract Timestamp getServerStartedTime();

    /**
     * Returned for the "warningMessage" key of getProperty.
     */
    protected abstract String getWarningMessage();

    /**
     * Returned for the "startupError" key of getProperty.
     */
    protected abstract String getStartupError();

    /**
     * Used when _logError builds a request context for an audit entry.
     */
    protected abstract DbConnectionInfo getDbConnectionInfo();

    /**
     * Used by performHousekeeping and getStatus when no ClientID is given, and by _logError when
     * no client context can be built.
     */
    protected abstract ServerDataContext getServerContext();

    /**
     * Source of the commands, argument forms and command runs for the server-side plugin methods.
     */
    protected abstract PluginFramework getPluginFramework();

}
