/*
 * Declares every remote call a client can make on the server over Java RMI. connect hands out the
 * ClientID that logon and nearly all other calls take, until disconnect ends it. Arguments and
 * results travel by serialization, so each side works on its own copy. Only NotificationListener,
 * being Remote itself, is passed by reference, so the server can call back into the client. Reads,
 * saves and deletes come in families per object type (users, groups, roles, catalogs, tapes,
 * settings, folders, fields, picklists, media stores, views, chat), and several reads have a
 * variant that returns a byte array instead of objects.
 */
package telvabex.catdv.shared;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The RMI interface of the server, bound as "CatDVServer" in the RMI registry. Apart from
 * getConnections, connect, getProperty, getLastUpdateTime, checkStatus and the status and
 * housekeeping calls (which accept a null ClientID), each call needs the ClientID that connect
 * gave out.
 */
public interface ServerAPI extends Remote {

	/** A client-side callback that receives notifications as JSON. */
	public interface NotificationListener extends Remote {
		/**
		 * Runs on the client and is invoked by the server, so it too throws RemoteException. The
		 * listener must be an exported remote object when handed to subscribeToNotifications, so
		 * that RMI sends a stub rather than a copy.
		 */
		void receiveNotification(String json) throws RemoteException;
	}

	/** A line saying how the server is; it starts with "Running" when all is well. */
	String checkStatus() throws RemoteException;

	SConnection[] getConnections() throws RemoteException;
	/**
	 * The two connect overloads differ in shape: the first sends a whole SConnection describing
	 * the client, the second sends separate strings and an int.
	 */
	ClientID connect(String regCode, SConnection clientDetails) throws RemoteException;
	ClientID connect(String userName, String claimedHost, String regCode, int dummy) throws RemoteException;
	String getRegistrationCode(ClientID clientID) throws RemoteException;
	/**
	 * The logon overloads differ only in the type of the third argument, an int or a String named
	 * encryptedPassword. RMI picks the overload from the argument's static type on the client.
	 */
	SUser logon(ClientID clientID, String userName, int password) throws RemoteException;
	SUser logon(ClientID clientID, String userName, String encryptedPassword) throws RemoteException;
	void disconnect(ClientID clientID) throws RemoteException;
	String shutdownServer(ClientID clientID) throws RemoteException;
	SPollResults pollServer(ClientID clientID) throws RemoteException;
	/**
	 * A byte[] result like this one reaches the client as a plain array, and the caller decodes
	 * what it holds, not RMI.
	 */
	byte[] pollServerZ(ClientID clientID) throws RemoteException;
	void broadcastMessage(ClientID clientID, String message, int toUserID, int toGroupID, int flags) throws RemoteException;
	long getLastUpdateTime() throws RemoteException;
	String performHousekeeping(ClientID clientID) throws RemoteException;
	SGroup setGroup(ClientID clientID, int groupID) throws RemoteException;
	void setFieldSetName(ClientID clientID, String fieldSetName) throws RemoteException;
	SPermission[] getPermissions(ClientID clientID, int userID, int groupID) throws RemoteException;
	SRolePermission[] getRolePermissions(ClientID clientID, int roleID, int groupID) throws RemoteException;
	SUser[] getUsers(ClientID clientID, int groupID) throws RemoteException;
	SUser getUser(ClientID clientID, int userID) throws RemoteException;
	SGroup[] getGroups(ClientID clientID, int userID) throws RemoteException;
	SGroup getGroup(ClientID clientID, int groupID) throws RemoteException;
	void setPermission(ClientID clientID, int userID, int groupID, int permission) throws RemoteException;
	void setRolePermission(ClientID clientID, int roleID, int groupID, int permission) throws RemoteException;
	void deletePermission(ClientID clientID, int userID, int groupID) throws RemoteException;
	void deleteRolePermission(ClientID clientID, int roleID, int groupID) throws RemoteException;
	/**
	 * The user travels as a serialized copy, so anything the server changes on it, such as its ID,
	 * stays on the server; the returned int is all the caller gets back. The other int-returning
	 * saves work the same way.
	 */
	int saveUser(ClientID clientID, SUser user) throws RemoteException;
	int saveGroup(ClientID clientID, SGroup group) throws RemoteException;
	SRole[] getRoles(ClientID clientID, int groupID) throws RemoteException;
	SRole getRole(ClientID clientID, int roleID) throws RemoteException;
	void deleteUser(ClientID clientID, int userID) throws RemoteException;
	void deleteRole(ClientID clientID, int roleID) throws RemoteException;
	void deleteGroup(ClientID clientID, int groupID) throws RemoteException;
	int saveRole(ClientID clientID, SRole role) throws RemoteException;
	SAuditLog[] getLogEntries(ClientID clientID, long minTime, long maxTime, String logUser, int type, String details, int objectID) throws RemoteException;
	/**
	 * The catalog data arrives as one byte array, so the whole stream is held in memory on both
	 * sides of the call.
	 */
	SCatalog importCatalog(ClientID clientID, String name, byte[] streamData) throws RemoteException;
	SCatalog[] getCatalogs(ClientID clientID) throws RemoteException;
	byte[] getCatalogsZ(ClientID clientID) throws RemoteException;
	String getStatus(ClientID clientID) throws RemoteException;
	int getQueryCount(ClientID clientID, QueryDefinition query) throws RemoteException;
	/**
	 * All query variants take a QueryDefinition. NoThumbs, NTZ and NTP also take a long cutoff,
	 * and NTZ and NTP hand back bytes rather than an SResultSet.
	 */
	SResultSet performQuery(ClientID clientID, QueryDefinition query) throws RemoteException;
	SResultSet performQueryNoThumbs(ClientID clientID, QueryDefinition query, long cutoff) throws RemoteException;
	byte[] performQueryNTZ(ClientID clientID, QueryDefinition query, long cutoff) throws RemoteException;
	byte[] performQueryNTP(ClientID clientID, QueryDefinition query, long cutoff) throws RemoteException;
	/**
	 * Takes an array of IDs, so many thumbnails cost one round trip.
	 */
	SThumbnail[] getThumbnails(ClientID clientID, int[] thumbnailIDs) throws RemoteException;
	byte[] getThumbnailsZ(ClientID clientID, int[] thumbnailIDs) throws RemoteException;
	SCatalog[] findCatalogs(ClientID clientID, QueryDefinition query) throws RemoteException;
	String deleteCatalog(ClientID clientID, int catalogID) throws RemoteException;
	/**
	 * The first publishChanges overload lists changed clips, deleted clip IDs, changed media, new
	 * thumbnails and usages as separate arrays; the second takes a single SChangeSet. Both report
	 * what could not be applied as SFailedChanges.
	 */
	SFailedChanges publishChanges(ClientID clientID, SCatalog catalog, SClip[] changedClips, int[] deletedClips, SSourceMedia[] changedMedias, SThumbnail[] newThumbnails, SClipUsage[] clipUsages) throws RemoteException;
	SFailedChanges publishChanges(ClientID clientID, SChangeSet changeSet) throws RemoteException;
	int touchClip(ClientID clientID, int clipID) throws RemoteException;
	STapeInfo[] getTapeInfos(ClientID clientID) throws RemoteException;
	STapeInfo getTapeInfo(ClientID clientID, int id, String tapeName) throws RemoteException;
	STapeInfo[] findTapeInfos(ClientID clientID, TapeQuery query) throws RemoteException;
	void saveTapeInfo(ClientID clientID, STapeInfo tapeInfo) throws RemoteException;
	SEvent[] findEvents(ClientID clientID, EventQuery query) throws RemoteException;
	SCatalog getCatalog(ClientID clientID, int catalogID) throws RemoteException;
	void updateCatalog(ClientID clientID, SCatalog catalog) throws RemoteException;
	String saveTapeInfos(ClientID clientID, STapeInfo[] tapeInfos) throws RemoteException;
	void deleteTapeInfo(ClientID clientID, String tapeName, boolean force) throws RemoteException;
	String renameTapeInfo(ClientID clientID, String oldName, String newName) throws RemoteException;
	String getProperty(String key) throws RemoteException;
	int saveSettings(ClientID clientID, SSettings settings) throws RemoteException;
	/**
	 * type is a short, and Java does not narrow an int literal in a method call, so a call needs a
	 * cast such as (short)10. With an int ID instead of these four arguments, the single-record
	 * overload below is chosen.
	 */
	SSettings[] getSettings(ClientID clientID, short type, String key, int groupID) throws RemoteException;
	byte[] getSettingsZ(ClientID clientID, short type, String key, int groupID) throws RemoteException;
	SSettings getSettings(ClientID clientID, int id) throws RemoteException;
	void deleteSettings(ClientID clientID, int id) throws RemoteException;
	String[] getDistinctValues(ClientID clientID, int attrID, int catalogID, int groupID) throws RemoteException;
	byte[] getDistinctValuesZ(ClientID clientID, int attrID, int catalogID, int groupID) throws RemoteException;
	Object[] getColumnValues(ClientID clientID, QueryDefinition query, int attrID) throws RemoteException;
	SResultSet performClipQuery(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) throws RemoteException;
	byte[] performClipQueryZ(ClientID clientID, int[] clipIDs, boolean fetchThumbnails) throws RemoteException;
	SFolder[] getFolders(ClientID clientID, int catalogID, int groupID, int userID) throws RemoteException;
	SFolder getFolder(ClientID clientID, int folderID) throws RemoteException;
	int saveFolder(ClientID clientID, SFolder folder) throws RemoteException;
	void deleteFolder(ClientID clientID, int folderID) throws RemoteException;
	SSmartFolder[] getSmartFolders(ClientID clientID, int groupID, int userID) throws RemoteException;
	SSmartFolder getSmartFolder(ClientID clientID, int folderID) throws RemoteException;
	int saveSmartFolder(ClientID clientID, SSmartFolder folder) throws RemoteException;
	void deleteSmartFolder(ClientID clientID, int folderID) throws RemoteException;
	ServerCommand[] getServerCommands(ClientID clientID) throws RemoteException;
	/**
	 * getCommandArgumentForm and processCommandEvent name the command by both ID and name, while
	 * performCommand takes the ServerCommand itself. The ID is the command's position in the
	 * session's list (see ServerCommand), so it only fits the ClientID that fetched that list.
	 */
	ServerCommand.ArgumentForm getCommandArgumentForm(ClientID clientID, int commandID, String commandName) throws RemoteException;
	ServerCommand.ArgumentForm processCommandEvent(ClientID clientID, int commandID, String commandName, CommandParams params) throws RemoteException;
	CommandResults performCommand(ClientID clientID, ServerCommand command, CommandParams params) throws RemoteException;
	SFieldGroup[] getFieldGroups(ClientID clientID) throws RemoteException;
	int saveFieldGroup(ClientID clientID, SFieldGroup fieldGroup) throws RemoteException;
	void deleteFieldGroup(ClientID clientID, int fieldGroupID) throws RemoteException;
	SObjectClass[] getObjectClasses(ClientID clientID) throws RemoteException;
	SFieldDefinition[] getFieldDefinitions(ClientID clientID, int fieldGroupID, int[] memberOfClassIDs, String filter, boolean includeFieldGroup, boolean includePicklists, boolean includePicklistValues) throws RemoteException;
	SFieldDefinition getFieldDefinition(ClientID clientID, int fieldDefinitionID) throws RemoteException;
	int saveFieldDefinition(ClientID clientID, SFieldDefinition fieldDefinition) throws RemoteException;
	void deleteFieldDefinition(ClientID clientID, int fieldDefinitionID, boolean forceDeleteIfInUse) throws RemoteException;
	int replaceFieldDefinition(ClientID clientID, int oldFieldDefnID, int newFieldDefnID, int memberOfClassID, int groupID, boolean updateViews) throws RemoteException;
	int[] getFieldUsages(ClientID clientID, int fieldDefinitionID, int memberOfClassID, int groupID) throws RemoteException;
	SPicklist getPicklist(ClientID clientID, int fieldDefinitionID) throws RemoteException;
	SPicklist getPicklist(ClientID clientID, String attributeID) throws RemoteException;
	SPicklist[] getPicklists(ClientID clientID, boolean includeValues) throws RemoteException;
	int savePicklist(ClientID clientID, SPicklist picklist) throws RemoteException;
	SMediaStore[] getMediaStores(ClientID clientID) throws RemoteException;
	/**
	 * Unlike the int-returning saves, this and saveMediaStorePathType return the saved object as a
	 * fresh copy deserialized from the reply; the caller's argument is not updated.
	 */
	SMediaStore saveMediaStore(ClientID clientID, SMediaStore mediaStore) throws RemoteException;
	void deleteMediaStore(ClientID clientID, int mediaStoreID) throws RemoteException;
	SMediaStorePathType[] getMediaStorePathTypes(ClientID clientID) throws RemoteException;
	SMediaStorePathType saveMediaStorePathType(ClientID clientID, SMediaStorePathType mediaStorePathType) throws RemoteException;
	void deleteMediaStorePathType(ClientID clientID, int mediaStorePathTypeID) throws RemoteException;
	SViewSet[] getViewSets(ClientID clientID, int viewSetDefType, boolean includeViews) throws RemoteException;
	int saveViewSet(ClientID clientID, SViewSet viewSet) throws RemoteException;
	void deleteViewSet(ClientID clientID, int viewSetID) throws RemoteException;
	SViewDefinition getViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException;
	int saveViewDefinition(ClientID clientID, SViewDefinition viewDefinition) throws RemoteException;
	void deleteViewDefinition(ClientID clientID, int viewDefinitionID) throws RemoteException;
	void sendNotification(ClientID clientID, String jsonNotification) throws RemoteException;
	/**
	 * The listener is passed once here. unsubscribeToNotifications and updateNotificationFilters
	 * take only the ClientID, so the server must find the subscription from it.
	 */
	void subscribeToNotifications(ClientID clientID, String jsonFilters, NotificationListener listener) throws RemoteException;
	void unsubscribeToNotifications(ClientID clientID) throws RemoteException;
	void updateNotificationFilters(ClientID clientID, String jsonFilters) throws RemoteException;
	SChatChannel[] getChatChannels(ClientID clientID) throws RemoteException;
	SChatChannel getChatChannel(ClientID clientID, int channelID) throws RemoteException;
	/**
	 * Returns the saved channel as a new copy; the sChannel passed in is not changed on the
	 * client. saveChatMessageBox behaves the same way.
	 */
	SChatChannel saveChatChannel(ClientID clientID, SChatChannel sChannel) throws RemoteException;
	int deleteChatChannel(ClientID clientID, int channelId) throws RemoteException;
	SChatMessageBox[] getChatMessageBoxes(ClientID clientID) throws RemoteException;
	SChatMessageBox getChatMessageBox(ClientID clientID, int messageBoxID) throws RemoteException;
	SChatMessageBox saveChatMessageBox(ClientID clientID, SChatMessageBox sMessageBox) throws RemoteException;
	int deleteChatMessageBox(ClientID clientID, int messageBoxID) throws RemoteException;
	SChatMessage[] getChatMessages(ClientID clientID, int messageBoxID, boolean markAsRead) throws RemoteException;
	SChatMessage getChatMessage(ClientID clientID, int chatMessageID) throws RemoteException;
	int postChatMessage(ClientID clientID, SChatMessageBox sChatMessageBox, int messageType, String messageText) throws RemoteException;
	int deleteChatMessage(ClientID clientID, int chatMessageID) throws RemoteException;
	SAuthProvider[] getAuthProviders(ClientID clientID) throws RemoteException;
	/**
	 * Forwards a REST request over the RMI connection, with the method, query string and body as
	 * strings and the reply as one string.
	 */
	String callRESTAPI(ClientID clientID, String requestMethod, String queryString, String postData) throws RemoteException;
}
