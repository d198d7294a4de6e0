/*
 * Holds the state a REST API client keeps between requests: the logged-in user and group, timings
 * for monitoring, a lazily generated RSA key pair, upload sessions and batch IDs, a clip basket,
 * one cached query result list and free-form string properties. SessionManager creates one per
 * HTTP session and tracks it by getSessionID. The DataContext constructor builds one with no HTTP
 * session for server-side work, which is given a generated GUID the first time its ID is
 * requested. serializeToJSON supplies the entries SessionManager lists in its session report.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.dto.misc.ClipBasketItem;
import telvabex.catdv.server.restapi.dto.misc.FileUploadSession;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;
import telvabex.util.DateUtils;
import telvabex.util.Encryption;
import telvabex.util.RSAKeyPairGenerator;
import telvabex.util.Timestamp;
import telvabex.util.Util;

/**
 * Object maintained to represent client REST API session state
 */
public class SessionState implements JSONSerializable {
    /**
     * Counter shared by all instances and appended to upload tickets by createToken, so tickets
     * made in the same millisecond still differ.
     */
    private static int seq=0;

    private HttpSession session;
    /**
     * The HTTP session ID, "n/a" when constructed with a null session, or null for server-side
     * states until getSessionID fills it.
     */
    private String jsessionId;
    private Encryption.RSAKeyPair sessionKey=null;
    private LoginUser currentUser=null;
    private Integer currentGroupID=null;
    
    private String hostName;
    private long creationTime;
    private long lastRequestTime;
    /**
     * Epoch milliseconds; stays 0 until setCurrentUser is called with isLoginEvent true.
     */
    private long loggedInTime;
    private String lastRequest;
    
    /*
     * Temp cached query result set for current session
     */
    private String resultCacheKey=null;
    /**
     * Only one result list is held; a new cacheResults call replaces it whatever its key.
     */
    private List<?> cachedResults=null;

    /*
     * Active file upload sessions - see FileUploadSession.java
     */
    private Map<String,FileUploadSession> activeUploads=new HashMap<String,FileUploadSession>();

    /*
     * Active upload batch IDs
     */
    private Map<String, String> uploadBatches = new HashMap<>();

    /*
     * Clip basket
     */
    private List<ClipBasketItem> clipBasket=new ArrayList<ClipBasketItem>();

    // User defined session properties
    private Map<String,String> sessionProperties=new HashMap<String,String>();

    /*
     * Create a session object for the given HTTP session
     */
    public SessionState(String host,HttpSession session) throws Exception {
        this.session=session;
        this.jsessionId = session!=null ? session.getId() : "n/a";
        this.hostName=host;

        creationTime=System.currentTimeMillis();
        // touch(null) sets lastRequestTime to the creation time and leaves lastRequest null.
        touch(null);
    }

    public SessionState(DataContext context) {
        this.hostName="server";
        this.session=null;
        this.jsessionId = null;

        creationTime=System.currentTimeMillis();
        // Copies the context's user without calling touch or setCurrentUser, so lastRequestTime
        // and loggedInTime remain 0.
        currentUser = context.getCurrentUser();
    }

    public boolean hasValidCredentials() {
        return currentUser!=null;
    }
    
    public void touch(String lastRequest) {
        int sessionIdIndex=lastRequest!=null ? lastRequest.indexOf(';') : -1;
        // Drops everything from the first ';', e.g. "/api/clips;jsessionid=ABC" is stored as
        // "/api/clips", keeping URL session IDs out of the session report.
        this.lastRequest=sessionIdIndex!=-1 ? lastRequest.substring(0, sessionIdIndex) : lastRequest;
        lastRequestTime=System.currentTimeMillis();
    }
        
    public String getSessionID() {
        if(jsessionId == null ){
            // Assigned once, so later calls return the same GUID.
            jsessionId = Util.createGUID();
        }
        return jsessionId;
    }

    public Encryption.RSAKeyPair getSessionKey() throws Exception {
        if(sessionKey==null) {
            // Generated on first request and reused for the rest of the session; generation can
            // throw.
            sessionKey = RSAKeyPairGenerator.generateKeys();
        }
        return sessionKey;
    }

    public void setCurrentUser(LoginUser user,boolean isLoginEvent) {
        currentUser=user;
        if(isLoginEvent) {
            loggedInTime=System.currentTimeMillis();
        }
    }
    
    public LoginUser getCurrentUser() {
        return currentUser;
    }

    public Integer getUserId() { 
        return currentUser!=null ? new Integer(currentUser.getUserID()) : null;
    }    
    
    public Integer getRoleId() { 
        return currentUser!=null ? new Integer(currentUser.getRoleID()) : null;
    }
    
    public String getRoleName() { 
        return currentUser!=null ? currentUser.getRoleName() : null;
    }
    
    public String getUserName() { 
        return currentUser!=null ? currentUser.getName() : null;
    }

    public String getHostName() {
        return hostName;
    }
    
    public Integer getCurrentGroupID() {
        return currentGroupID;
    }

    public void setCurrentGroupID(Integer groupID) {
        currentGroupID=groupID;
    }

    public String toString() {
        StringBuilder buff=new StringBuilder();
        buff.append(hasValidCredentials()?(isUsingAnonymousIdentity()?"<anonymous>":currentUser.getName()):"<none>");
        buff.append("@").append(hostName);
        return buff.toString();
    }
    
    @Override
    public Object serializeToJSON() {
        JSONObject jsonSessionState = new JSONObject();
        jsonSessionState.put("user", hasValidCredentials()?(isUsingAnonymousIdentity()?"<anonymous>":currentUser.getName()):"<none>");
        jsonSessionState.put("hostName",  hostName);
        jsonSessionState.put("created", DateUtils.isoDateTime(creationTime));
        jsonSessionState.put("loggedIn", DateUtils.isoDateTime(loggedInTime));
        jsonSessionState.put("lastRequest", lastRequest);
        jsonSessionState.put("lastRequestAt", DateUtils.isoDateTime(lastRequestTime));
        // Idle time is measured at serialization, from the last touch.
        jsonSessionState.put("idle", DateUtils.formatInterval(System.currentTimeMillis()-lastRequestTime));
        if(session != null) {
            // getMaxInactiveInterval is in seconds, so it is multiplied by 1000 for milliseconds;
            // states without an HTTP session omit this entry.
            jsonSessionState.put("sessionTimeout", DateUtils.formatInterval((session.getMaxInactiveInterval()*1000)));
        }
        return jsonSessionState;
    }
    
    //--------------------------------------------------------
    // Upload session management
    //--------------------------------------------------------
    public Timestamp getCreationTime() {
        return new Timestamp(creationTime);
    }

    public Timestamp getLastUsedTime() {
        return new Timestamp(lastRequestTime);
    }

    public String getOrCreateUploadBatch(String batchID, String newbatchID) {
        // Looks up batchID; when absent, newbatchID is stored as both key and value and returned,
        // so a later call passing it as batchID finds it.
        String batch = uploadBatches.get(batchID);
        if (batch == null) {
            batch = newbatchID;
            uploadBatches.put(newbatchID, batch);
        }
        return batch;
    }

    public FileUploadSession createUploadSession(String clientFilename,String clientFilePath,long fileSize,Map<String,Object> metadata) {
        // create an upload ticket from the current time and an incrementing counter
        String uploadTicket=createToken();
        FileUploadSession uploadState=new FileUploadSession(uploadTicket);
        uploadState.status="new";
        uploadState.filename=clientFilename;
        uploadState.filePath=clientFilePath;
        uploadState.fileSize=fileSize;
        uploadState.metadata=metadata;
        // Keyed by ticket so getUploadSession can find the upload on later requests.
        activeUploads.put(uploadTicket,uploadState);
        return uploadState;
    }

    public FileUploadSession getUploadSession(String uploadTicket) {
        // A null or unknown ticket throws IndexOutOfBoundsException instead of returning null.
        if(uploadTicket!=null && activeUploads.containsKey(uploadTicket)) {
            return activeUploads.get(uploadTicket);
        } else {
            throw new IndexOutOfBoundsException("Invalid upload session ticket '"+uploadTicket+"'");
        }
    }

    //--------------------------------------------------------
    // Get clip basket
    //--------------------------------------------------------
    public List<ClipBasketItem> getClipBasket() {
        return clipBasket;
    }

    //--------------------------------------------------------
    // Cache a given query result set in session
    // so we can support paging and avoid executing the query
    // more than once.
    //--------------------------------------------------------
    @SuppressWarnings("unchecked")
    public <T> List<T> getCachedResults(Class<T> clazz,String cacheKey) {
        // The stored key joins the class name and caller key, e.g. "java.lang.String:q1"; a
        // different class or key, or no prior cacheResults, returns null.
        if(resultCacheKey!=null && resultCacheKey.equals(clazz.getName()+":"+cacheKey)) {
            return (List<T>)cachedResults;
        } else {
            return null;
        }
    }
    
    public <T> void cacheResults(Class<T> clazz,String cacheKey,List<T> results) {
        resultCacheKey=clazz.getName()+":"+cacheKey;
        cachedResults=results;
    }    
        
    private synchronized String createToken() {
        // Epoch milliseconds in hex followed by the incremented counter in hex, e.g. time 24 with
        // seq 10 gives "18a".
        return Long.toHexString(new Date().getTime())+Integer.toHexString(++seq);
    }

    //--------------------------------------------------------
    // Set/Get user defined session state
    //--------------------------------------------------------
    public String getSessionProperty(String name) {
        // "ID" is reserved and returns the session ID, so a value stored under "ID" by
        // setSessionProperty is never read back; a null name throws.
        if(name.equals("ID")) {
            // Get session ID from here
            return getSessionID();
        } else {
            return sessionProperties.get(name);
        }
    }

    public void setSessionProperty(String name,String value) {
        sessionProperties.put(name,value);
    }

    // ////////////////////////////////////////////////////////////
    // Private Methods
    // ////////////////////////////////////////////////////////////
    private boolean isUsingAnonymousIdentity() {
        return currentUser!=null && currentUser.isAnonymousUser();
    }
}
