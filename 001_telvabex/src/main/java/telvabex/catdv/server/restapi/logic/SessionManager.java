/*
 * Tracks web client sessions and caps how many may hold a license slot at once. getSession builds
 * a SessionState the first time an HTTP session is seen and stores it both as a session attribute
 * and in the static currentSessions map. connectWithCredentials then claims a slot for that
 * session ID in a ConnectionPool chosen by client key, and disposeConnection frees it on
 * disconnect or when the container destroys the session. Every access to currentSessions and
 * connectionPools locks currentSessions. initialise must run before web client or PPRO_PLUGIN_KEY
 * logins, since those pools are created only there, while REST API pools are created lazily per
 * key.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.rmiapi.ClientConnection;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.util.Timestamp;

/**
 * Manage web client sessions and enforce concurrency
 */
public class SessionManager implements HttpSessionListener {
    /**
     * Attribute name under which each HTTP session carries its SessionState; disposeConnection
     * clears it so a later getSession call builds a fresh state.
     */
    public static final String SESSION_STATE_ATTRIBUTE="session_state";

    // Web session pool keys
    private static final String WEB_CLIENT_KEY="WEB-CLIENT";
    /**
     * Pool that full administrators fall back to when the web client pool has exactly 0 licenses
     * (see allocateConnection).
     */
    private static final String WEB_ADMIN_KEY="WEB-ADMIN";
    private static final String PPRO_PLUGIN_KEY="<PPRO_PLUGIN_KEY>";
    
    // Default session timeouts in minutes
    private static final String ANONYMOUS_SESSION_TIMEOUT="2";
    /**
     * Minutes, kept as strings so they can serve as System.getProperty defaults; callers parse
     * them and multiply by 60 to get seconds, so "30" becomes 1800.
     */
    private static final String AUTHENTICATED_SESSION_TIMEOUT="30";
    
    // ConnectionPool contains license pool details
    private static class ConnectionPool { 
        public String poolName;
        /**
         * Licensed slot count; -1 marks a REST API key that failed validation, and any value of 0
         * or below combined with a liceningError makes allocation fail with that error.
         */
        public int maxConnections;
        /**
         * Message reported when the pool has no usable licenses; null when licensing succeeded.
         */
        public String liceningError=null;
        /**
         * HTTP session IDs currently holding a slot; its size is compared with maxConnections on
         * each new allocation.
         */
        public Set<String> activeConnections=new HashSet<String>();
        public ConnectionPool(String poolName,int maxConnections,String liceningError) {
            this.poolName=poolName;
            this.maxConnections=maxConnections;
            this.liceningError=liceningError;
        }
    }
    
    // Connection pools keyed on client key (separate pools for web client, web admin, Premiere plugin and REST API clients)
    private static Map<String,ConnectionPool> connectionPools=new HashMap<String,ConnectionPool>();

    // Session states keyed on session ID
    private static HashMap<String,SessionState> currentSessions=new HashMap<String, SessionState>();
    
    /*
     * Get a session state object from a servlet request and create or initialise the HTTP session if necessary 
     */
    public static SessionState getSession(ServletContext servletContext,HttpServletRequest request) throws Exception {
        // Creating the session here guarantees a session ID to key state on for every request that
        // reaches this point.
        HttpSession session=request.getSession(true);
        // Locking here stops two concurrent first requests on one session from both creating and
        // registering a state.
        synchronized (currentSessions) {
            SessionState sessionState=(SessionState)session.getAttribute(SESSION_STATE_ATTRIBUTE);
            if(sessionState==null) {
                // new session
                if(ServerSettings.isSessionDebugging()) {
                    System.out.println("["+Timestamp.now()+"] Initialising session state. Session ID: "+session.getId());
                }
                sessionState=new SessionState(request.getRemoteHost(),session);
                session.setAttribute(SESSION_STATE_ATTRIBUTE, sessionState);
                // Registered under the HTTP session ID so disposeConnection and getSessionInfo can
                // find it again.
                currentSessions.put(sessionState.getSessionID(),sessionState);
            } else {
                // just touch session
                sessionState.touch(request.getRequestURI());
            }
            if(ServerSettings.isSessionDebugging()) {
                System.out.println(sessionState.toString()+" "+request.getRequestURL()
                        +" {sessions:"+currentSessions.size()
                        +",sessionTimeout:"+session.getMaxInactiveInterval()
                        +",requested:"+request.getRequestedSessionId()
                        +",fromCookie:"+request.isRequestedSessionIdFromCookie()
                        +",fromUrl:"+request.isRequestedSessionIdFromURL()                        
                        +",valid:"+request.isRequestedSessionIdValid()
                        +"}");
            }
            return sessionState;
        }  
    }
    
    /*
     * Authenticate the given user credentials 
     */
    public static void connectWithCredentials(CatDVRestRequestContext context,LoginUser loginUser,String client,String clientKey) throws Exception {
    	SessionState sessionState=context.getSessionState();
        // The slot is claimed before the user is bound, so a BUSY ServiceException from a full
        // pool leaves the session without credentials.
        allocateConnection(sessionState.getSessionID(),client,clientKey,loginUser.isSystemAdmin());        
        
        // bind credentials to current web session
        context.setCurrentUser(loginUser,true);
        
        // Only named users get the remember-me cookie and the longer timeout; an anonymous login
        // clears the cookie and leaves the timeout unchanged.
        if(!loginUser.isAnonymousUser()) {
            // create remember me cookie
            context.setAutheticationCookie(loginUser.getName());
            
            // set authenticated timeout
            int timeout=Integer.parseInt(System.getProperty("web.timeout",AUTHENTICATED_SESSION_TIMEOUT));
            // The web.timeout system property overrides the default minutes and is converted to
            // seconds, so the default gives 30*60 = 1800; a non-numeric property makes parseInt
            // throw.
            context.getRequest().getSession(false).setMaxInactiveInterval(timeout*60);
        } else {
            // clear remember me cookie
            context.setAutheticationCookie(null);
        }
    }
    
    /*
     * Bind the given HTTP Session to an RMI connection
     */
    public static void bindToRMIConnection(CatDVRestRequestContext context,ClientConnection connection) throws Exception {
        SessionState sessionState=context.getSessionState();
        LoginUser loginUser=connection.currentUser;
        // Unlike connectWithCredentials, no pool slot is allocated and the login time is not
        // updated, because isLoginEvent is false.
        sessionState.setCurrentUser(loginUser,false);
        
        // A connection with no current user is treated like an anonymous one: the cookie is
        // cleared and the timeout is left as is.
        if(loginUser!=null && !loginUser.isAnonymousUser()) {
            // create remember me cookie
            context.setAutheticationCookie(loginUser.getName());   
            
            // set authenticated timeout
            int timeout=Integer.parseInt(System.getProperty("web.timeout",AUTHENTICATED_SESSION_TIMEOUT));
            context.getRequest().getSession(false).setMaxInactiveInterval(timeout*60);
        } else {
            // clear remember me cookie
            context.setAutheticationCookie(null);
        }
    }
    
    /*
     * Dispose the current session
     */
    public static void disconnect(CatDVRestRequestContext context) {
        // getSession(false) does not create a session, so this expects a request that already has
        // one; disposeConnection then frees its slot and state.
        disposeConnection(context.getRequest().getSession(false));
        context.setAutheticationCookie(null);
    }
    
    /*
     * Allocate a connection for the session from the client's connection pool
     */
    private static void allocateConnection(String sessionId,String client,String clientKey,boolean isAdminLogin) throws Exception {
        synchronized(currentSessions) {
            // allow full administrators to use the web admin license
            String connectionPoolKey=clientKey!=null ? clientKey : WEB_CLIENT_KEY;
            ConnectionPool connectionPool=connectionPools.get(connectionPoolKey);
            // Example: a system admin logging in through the web client when initialise found 0
            // web client licenses is moved to the WEB-ADMIN pool; with 1 or more web client
            // licenses, or for a non-admin, the web client pool is kept.
            if(connectionPoolKey.equals(WEB_CLIENT_KEY) && isAdminLogin && connectionPool!=null && connectionPool.maxConnections==0) {
                // allow full admins to use Web Admin that can alternatively connect with a Web Client token
                connectionPool=connectionPools.get(WEB_ADMIN_KEY);
            }
            // The WEB-CLIENT and PPRO_PLUGIN_KEY pools come only from initialise; any other key is
            // treated as a REST API license key whose pool is built here on first use.
            if(connectionPool==null) {
                if(clientKey.equals(WEB_CLIENT_KEY) || clientKey.equals(PPRO_PLUGIN_KEY)) {
                    throw new Exception("Internal Error - SessionManager has not been initialised");
                }
                
                // try and validate license
                int numLicenses=-1;
                String errorMessage=null;
                try {
                    // The key's license count becomes the pool size; on failure the pool is still
                    // stored with -1 and the error text, so later logins with the same key fail
                    // from the stored pool without validating again.
                    numLicenses=RegistrationSupport.numRestApiLicenses(clientKey);
                } catch(Exception exc) {
                    System.out.println(exc);
                    numLicenses=-1;
                    errorMessage=exc.getMessage();
                    // A blank or missing exception message is replaced by a fixed default so the
                    // BUSY response has text.
                    if(errorMessage==null || errorMessage.trim().length()==0) {
                        errorMessage="Not a valid REST API license";
                    }
                }
                
                // create a new connectionPool for client
                connectionPool=new ConnectionPool("REST API ("+(client!=null ? client : "Web Client")+")",numLicenses,errorMessage);
                connectionPools.put(connectionPoolKey,connectionPool);
            }

            // A session already in the pool passes without being counted again, so repeated logins
            // on one session take one slot.
            if(!connectionPool.activeConnections.contains(sessionId)) {
                // Checked before the limit so an unlicensed pool reports its licensing error
                // rather than the generic limit message.
                if(connectionPool.maxConnections<=0 && connectionPool.liceningError!=null) {
                    // report the licensing error
                    throw new ServiceException("BUSY","Web License: "+connectionPool.liceningError);
                }
                // Example: maxConnections 5 with 5 active IDs rejects a sixth session, while 4
                // active lets the new ID in; a pool at 0 or -1 without an error rejects every new
                // session here.
                if(connectionPool.activeConnections.size()>=connectionPool.maxConnections) {
                    throw new ServiceException("BUSY",connectionPool.poolName+" session limit reached (Maximum:"+connectionPool.maxConnections+").",null);
                } else {
                    // allocate spare connection
                    connectionPool.activeConnections.add(sessionId);
                } 
            }            
        }
    }
    
    /*
     * Dispose the session object in the given HTTP session
     */
    private static void disposeConnection(HttpSession session) {
        // Pool and map cleanup happens under the lock; the plugin notification that follows runs
        // after the lock is released.
        synchronized(currentSessions) {
            // Clearing the attribute makes a later getSession on this same HTTP session start a
            // new SessionState.
            session.setAttribute(SESSION_STATE_ATTRIBUTE,null);
            String sessionId=session.getId();
            SessionState removed=currentSessions.remove(sessionId);
            if(removed!=null && ServerSettings.isSessionDebugging()) {
                System.out.println("Removed session object "+removed+", count="+currentSessions.size());
            }
            // The ID is removed from every pool because the pool that allocated it is not
            // recorded; pools that never held it are unaffected.
            for(ConnectionPool connectionPool : connectionPools.values()) {
                connectionPool.activeConnections.remove(sessionId);
            }
        }
        // signal plugin context about closing
        PluginFramework.closeSession(session.getId());
    }
    
    /*
     * Public method to get total session count
     */
    public static int getTotalSessionCount() {
        synchronized(currentSessions) {
            return currentSessions.size();
        }
    }

    /**
     * Reads the PPRO_PLUGIN_KEY pool, which exists only after initialise has run.
     */
    public static int getPremierePluginSessionCount() {
        synchronized (currentSessions) {
            return connectionPools.get(PPRO_PLUGIN_KEY).activeConnections.size();
        }
    }

    /**
     * Counts slots held in the web client pool only, so admins moved to WEB-ADMIN are not
     * included.
     */
    public static int getWebClientSessionCount() {
        synchronized (currentSessions) {
            return connectionPools.get(WEB_CLIENT_KEY).activeConnections.size();
        }
    }
    
    
    /*
     * Public method to get details for connected active sessions
     */
    public static Map<String,Object> getSessionInfo() {
        synchronized(currentSessions) {
            Map<String,Object> sessionInfo=new HashMap<String,Object>();
            sessionInfo.put("totalSessions",currentSessions.size());
            
            // Every known session starts as unallocated and is removed once found in a pool, so
            // sessions that never logged in end up under "Unallocated".
            Set<String> unallocatedSessions=new HashSet<String>();
            for(String sessionID : currentSessions.keySet()) {
                unallocatedSessions.add(sessionID);
            }
            for(ConnectionPool connectionPool : connectionPools.values()) {
                Map<String,Object> poolInfo=new HashMap<String,Object>();
                poolInfo.put("maxConnections",connectionPool.maxConnections);
                // numConnections counts every ID in the pool, but IDs with no SessionState in
                // currentSessions are left out of the connections list.
                poolInfo.put("numConnections",connectionPool.activeConnections.size());
                JSONArray activeConnections=new JSONArray();
                for(String sessionID : connectionPool.activeConnections) {
                    SessionState sessionState=currentSessions.get(sessionID);
                    if(sessionState!=null) {
                        activeConnections.add(sessionState);
                        unallocatedSessions.remove(sessionID);
                    }
                }
                poolInfo.put("connections",activeConnections);
                // Pools are reported under their display names, e.g. "Web Client" or "REST API
                // (name)".
                sessionInfo.put(connectionPool.poolName,poolInfo);                
            }
                    
            // add unallocated sessions
            Map<String,Object> poolInfo=new HashMap<String,Object>();
            poolInfo.put("numConnections",unallocatedSessions.size());
            JSONArray unallocatedConnections=new JSONArray();
            for(String sessionID : unallocatedSessions) {
                SessionState sessionState=currentSessions.get(sessionID);
                if(sessionState!=null) {
                    unallocatedConnections.add(sessionState);
                }
            }
            poolInfo.put("connections",unallocatedConnections);
            sessionInfo.put("Unallocated",poolInfo);
            return sessionInfo;
        }
    }
    
    /*
     * Set session limits from server licence keys
     */
    public static void initialise() {
        synchronized(currentSessions) {    
            // Rebuilding the three fixed pools replaces any earlier ones with empty active sets,
            // so a repeat call while users are connected drops their slots.
            int serverLicenses=RegistrationSupport.numServerLicences();
            int webClientLicenses=RegistrationSupport.numWebLicences();
            int webAdminLicenses=RegistrationSupport.numWebAdminLicences();
            String webClientError=RegistrationSupport.getWebLicensingError();
            System.out.println("Set session limits - webClientLicenses:"+webClientLicenses+",serverLicenses:"+serverLicenses);
            connectionPools.put(WEB_CLIENT_KEY,new ConnectionPool("Web Client",webClientLicenses,webClientError));
            // The web admin pool carries an error only at zero licenses, which makes allocation
            // there fail with "No web licence".
            connectionPools.put(WEB_ADMIN_KEY,new ConnectionPool("Web Admin",webAdminLicenses,webAdminLicenses==0 ? "No web licence" : null));
            // No error text here, so with no server licenses a plugin login fails with the session
            // limit message instead.
            connectionPools.put(PPRO_PLUGIN_KEY,new ConnectionPool("Premiere Plugin",serverLicenses,null));
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // HttpSessionListener implementation
    // //////////////////////////////////////////////////////////////////////////////
    public void sessionCreated(HttpSessionEvent sessionEvent) {
        // Only newly created sessions get the short anonymous timeout, from web.timeout.anon
        // minutes (default 2, so 120 seconds); a later named login raises it.
        if(sessionEvent.getSession().isNew()) {
            // set anonymous timeout in minutes
            sessionEvent.getSession().setMaxInactiveInterval(Integer.parseInt(System.getProperty("web.timeout.anon",ANONYMOUS_SESSION_TIMEOUT))*60);   
        }
        if(ServerSettings.isSessionDebugging()) {
            System.out.println("session create id="+sessionEvent.getSession().getId()+" new="+sessionEvent.getSession().isNew());
        }
    }
    
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        // Container expiry or invalidation frees the same slot and state as an explicit
        // disconnect.
        disposeConnection(sessionEvent.getSession());
    }
}
