/*
 * Maps the media catalog's records (catalogs, clips, source media, thumbnails, users, groups,
 * roles, settings, custom fields, audit entries) to and from JDBC statements and result sets, and
 * holds the per-connection login state that the permission filters use. Each write method binds
 * parameters in a fixed column order from a given index and returns the next index, and each read
 * method reads the same order back, so statements and SELECT lists must list columns in that
 * order. A static ID allocator with its own connection hands out blocks of new IDs shared by every
 * instance. init must run before clip mapping, because clip type names and IDs come from static
 * tables that it loads once. The dialect-specific SQL pieces and the temporary-table handling are
 * left abstract.
 */
package telvabex.catdv.server.data.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import telvabex.catdv.server.data.IDGenerator;
import telvabex.catdv.server.data.proxy.ProxyConnection;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SRolePermission;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSmartFolder;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ByRef;
import telvabex.util.Log;

/**
 * Common database routines.
 */
abstract class SQLRepositoryCommon extends DbConnection implements IDGenerator {

	public static final String SCHEMA = "4.54";

	protected static class CatalogNotFoundException extends Exception {
	    private static final long serialVersionUID = 1L;
    }

	/**
	 * Read once when the class loads, from either of two JVM system properties; when on, the
	 * access-clause inputs and any audit data payload are also echoed to the console.
	 */
	protected static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");

	/**
	 * These flags are fixed at class load from JVM system properties, so setting a property later
	 * in the same JVM has no effect on them.
	 */
	protected static boolean useInnoDBDelete = Boolean.getBoolean("catdv.useInnoDBDelete");
	protected static boolean useMySQLDeleteClips = Boolean.getBoolean("catdv.useMySQLDeleteClips");
	/**
	 * Chooses the permission source in getAccessWhereClause and getGroupsList: rows in c_roleperm
	 * keyed by the user's role when true, or rows in c_permission keyed by the user's ID when
	 * false.
	 */
	protected static boolean useRoles = Boolean.getBoolean("catdv.useRoles");
	protected static boolean fileSizeInKb = Boolean.getBoolean("catdv.fileSizeInKb");

	/**
	 * Incremented by each constructor and decremented in finalize, so it counts repository objects
	 * that have not yet been finalized, across all instances.
	 */
	protected static int instanceCount;
	protected static final int INDEX_FIELD_LENGTH = 12;

	protected static final int RECYCLE_BIN_LOWER_THRESHOLD = 4750;
	protected static final int RECYCLE_BIN_UPPER_THRESHOLD = 5000;

	/**
	 * Static, so every repository instance shares one lookup in each direction; both are filled
	 * together by loadClipTypes and stay set afterwards.
	 */
	private static Map<String,Short> clipTypeIDByName;
	private static String[] clipTypeNameByID;

	protected DbConnectionInfo dbConnInfo;
	protected boolean useSubSelects = false;
	protected boolean hasPartialIndexes = false;
	protected boolean useTrueFalse = false;
	protected boolean useMySQLdelete = false;
	protected boolean allowUnsafe = false;
	protected boolean useTop = false;
	protected boolean useRecycleBin = false;
	/**
	 * Taken from ServerSettings when each instance is constructed, not read again later.
	 */
	protected boolean useFulltextIndexes = ServerSettings.useFullTextIndexing();
	protected boolean fulltextMatchWholeWords = ServerSettings.fulltextMatchWholeWords();

	protected String tempClipsTable = "tmpClips";
	protected String tempClips2Table = "tmpClips2";
	protected String tempIDsTable = "tmpIDs";
	protected String tempIDs2Table = "tmpIDs2";
	protected String tempCatalogIDTable = "tmpCatalogIDs";

	/**
	 * Only stored and returned here; nothing in this class reads them for its own logic.
	 */
	private long lastQueryTime;
	private QueryDefinition lastQuery;
	protected String logUser; // name and address of client machine
	protected String logHost;

	/**
	 * setCurrentUser keeps these three in step; -1 in the ID fields means nobody is logged in,
	 * which the permission methods reject.
	 */
	protected SUser currentUser;
	protected int currentUserID;
	protected int currentUserRoleID; // for permission check; -1 if none
	protected int serverEdition;
	protected boolean isClient;
	protected boolean isEnterpriseServer;
	protected boolean useAccessControlLists;
	protected boolean usePermissions;

	/**
	 * Number of IDs reserved from the maxId row per database round trip; larger blocks mean fewer
	 * updates but bigger gaps when an allocator is dropped.
	 */
	private static final int ID_ALLOC_NUM = 25;
	public static final int VIEWSET_ORDER = 1;
	public static final int VIEWDEF_ORDER = 2;

	/* ============================= Init ============================= */

	protected SQLRepositoryCommon(DbConnectionInfo dbConnInfo) {
		super(dbConnInfo);
		this.dbConnInfo = dbConnInfo;
		// Counted here and uncounted in finalize; the field is static, so it spans all instances.
		instanceCount++;
	}

	protected void init(String logUser, String logHost, boolean isClient, int serverEdition) {
		try {
			this.logUser = logUser;
			this.logHost = logHost;
			this.isClient = isClient;
			this.serverEdition = serverEdition;

			// Edition values 2 and 3 both turn on enterprise mode and permissions, and only 3 asks
			// ServerSettings about access control lists; any other value leaves all three off, so
			// the permission filters return null and checkEnterprise throws.
			switch (serverEdition) {
			case 2:
				isEnterpriseServer = true;
				useAccessControlLists = false;
                usePermissions = true;
				break;
			case 3:
				isEnterpriseServer = true;
				useAccessControlLists = ServerSettings.useAccessControlLists();
				usePermissions = true;
				break;
			default:
				isEnterpriseServer = false;
				useAccessControlLists = false;
				usePermissions = false;
				break;
			}

			// Starts every initialised repository logged out; setCurrentUser fills these in later.
			currentUser = null;
			currentUserID = -1;
			currentUserRoleID = -1;

			useRecycleBin = ServerSettings.useRecyleBin(isClient);

			// Must come before any readClip or writeClip, since getTypeName and getTypeID index
			// the static tables this loads.
			loadClipTypes();
		} catch (Exception e) {
			// Any failure in setup is rethrown unchecked with only the text of the cause, not the
			// cause object itself.
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	protected RuntimeException reportError(Exception ex, String op) {
		// SQL errors also print the vendor error code, SQL state and any chained exception, which
		// the generic branch has no equivalent of.
		if (ex instanceof SQLException) {
			SQLException se = (SQLException)ex;
			System.out.println("======== SQL Exception ========");
			System.out.println("err=" + se);
			System.out.println("op=" + op +
					" code=" + se.getErrorCode() + " state=" + se.getSQLState() +
					" next=" + se.getNextException());
		} else {
			System.out.println("======== Other Exception ========");
			System.out.println("err=" + ex);
			System.out.println("op=" + op);
		}
		System.out.println("heapSize:" + Runtime.getRuntime().totalMemory());
		System.out.println("heapMaxSize:" + Runtime.getRuntime().maxMemory());
		System.out.println("heapFreeSize:" + Runtime.getRuntime().freeMemory());
		System.out.println("===============================");
		ex.printStackTrace();
		// Besides the console dump, the failure is written to the audit log with type 2 through
		// logError.
		logError("Error: " + op, ex.getMessage());
		// Returned rather than thrown so callers can write "throw reportError(...)" and keep the
		// compiler's flow checks; the message joins the operation name and the cause's message.
		return  new RuntimeException(op + " failed (" + ex.getMessage() + ")");
	}

	protected void checkEnterprise() {
		// Only editions 2 and 3 pass, since init sets isEnterpriseServer just for those.
		if (!isEnterpriseServer)
			throw new RuntimeException("Not supported in 'Workgroup' edition");
	}

	public void setLogUser(String user, String host) {
		// The user name is always replaced, even with null, while a null host keeps the previous
		// host.
		logUser = user;
		if (host != null) logHost = host;
	}

	public String getLogUser() {
		return logUser;
	}

	protected SUser getCurrentUser() {
		return currentUser;
	}

	public SUser setCurrentUser(SUser user, boolean writeLoginToAuditLog) {
		currentUser = user;
		// A null user resets both derived IDs to -1, which makes the permission methods demand a
		// login again.
		currentUserID = (currentUser != null ? currentUser.ID : -1);
		currentUserRoleID = (currentUser != null ? currentUser.roleID : -1);
		// When writeLoginToAuditLog is true the user must not be null, because its name is read
		// for the audit entry.
		if (writeLoginToAuditLog)
			logAction(6, "Log in", currentUser.name);
		return currentUser;
	}

	@Override
	protected Connection createDebugProxyConnection(Connection connection){
		// Wraps the real connection for debug tracing; the extra JDBC logging flag is read from
		// the system property on every call.
		return new ProxyConnection(connection,
				"Debug Proxy Connection: " + getDbConnectionInfo().toString(),
				Boolean.getBoolean("catdv.jdbcdebug"));
	}

	@Override
	public void close() throws SQLException {
		// Also closes the static allocator, which every instance shares, so one instance closing
		// affects ID allocation for all of them.
		super.close();
		if (_theIdAllocator != null)
			_theIdAllocator.close();
	}

	@Override
	public void finalize() throws Throwable {
		// Runs when the garbage collector reclaims an instance; the audit entry is attempted only
		// while the connection is still usable.
		instanceCount--;
		try {
			if (hasValidConnection())
				logAction(6, "Disconnect (GC)", "Finalizing connection");
			close();
		} finally {
			// Kept in finally so the superclass finalizer still runs when close or logging throws.
			super.finalize();
		}
	}

	public QueryDefinition getLastQuery() {
		return lastQuery;
	}

	public void setLastQuery(QueryDefinition lastQuery) {
		this.lastQuery = lastQuery;
	}

	public long getLastQueryTime() {
		return lastQueryTime;
	}

	public void setLastQueryTime(long lastQueryTime) {
		this.lastQueryTime = lastQueryTime;
	}


	/* =============================================== Id Allocator ================================================ */

	private static IdAllocator _theIdAllocator = null;

	private static class IdAllocator extends DbConnection {
		/**
		 * nextID is the last ID handed out and remainingIDs counts IDs still free in the reserved
		 * block; both start at 0, so the first call always goes to the database.
		 */
		private int nextID = 0;
		private int remainingIDs = 0;

		protected IdAllocator(DbConnectionInfo dbConnectionInfo) throws RuntimeException {
			super(dbConnectionInfo);
		}

		public synchronized int getNextID() throws SQLException {
			// Fast path inside a reserved block: with nextID 100 and remainingIDs 24, the call
			// leaves 23 and returns 101, without touching the database.
			if (--remainingIDs >= 0)
				return ++nextID;

			// Reached when the block is used up (remainingIDs has just dropped below 0) or on the
			// very first call.
			Connection dbConn = getConnection();
			Statement stmt = null;
			try {
				stmt = dbConn.createStatement();

				int retries = 0;
				do{
					// Reads the current high-water mark; the maxId table is expected to hold
					// exactly one row.
					ResultSet rs = stmt.executeQuery("SELECT maxId FROM maxId");
					rs.next();
					nextID = rs.getInt(1);
					rs.close();
					// reserve a block of IDs, only succeeding if no one else changed maxId in between
					int numRowsUpdated = stmt.executeUpdate("UPDATE maxId SET maxId=" + (nextID+ID_ALLOC_NUM) + " WHERE maxId=" + nextID);

					// The update only matched if maxId still held the value just read, a
					// compare-and-set: with maxId 100 it sets 125, returns 101 and leaves 24 more
					// IDs, 102 to 125, for the fast path.
					if (numRowsUpdated == 1){
						remainingIDs = ID_ALLOC_NUM-1;
						return ++nextID;
					}

					// Zero rows updated means another allocator moved maxId between the read and
					// the update, so the loop rereads and tries again after a short pause.
					System.out.println("maxId failed from " + Thread.currentThread() + ", retrying (" + nextID + ", " + numRowsUpdated + ")");
					try { Thread.sleep(50L); } catch (InterruptedException ignore) { }
				}
				while (++retries < 100);
			}
			finally{
				// The statement is closed on every path, including the early return with a fresh
				// block.
				if (stmt != null)
					stmt.close();
			}

			// Reached after 100 lost races, about five seconds of sleeping, leaving the outer
			// getNextID to reset the allocator.
			throw new SQLException("maxId failed (" + nextID + ")");
		}

		@Override
		protected RuntimeException reportError(Exception ex, String op) {
			// Wraps the error without the console dump or audit entry that the repository's own
			// reportError adds.
			return new RuntimeException(ex.toString());
		}
	}

	@Override
	public int getNextID() {
                // Locks on the allocator class, so all instances take IDs one at a time; the
                // shared allocator is created lazily from whichever instance's connection info
                // calls first.
                synchronized (IdAllocator.class) {
                  int retries = 0;
                  while (true) {
			if (_theIdAllocator == null)
				_theIdAllocator = new IdAllocator(getDbConnectionInfo());

			try {
				return _theIdAllocator.getNextID();
			} catch (SQLException se) {
				// reset _theIdAllocator and retry
				if (++retries < 100) {
					// A failed allocation drops the allocator so the next pass builds a new one
					// with a new connection; an error while closing the old one is ignored.
					try {
						System.out.println("IdAllocator failed from " + Thread.currentThread() + ", retrying (retries:" + retries + ")");
						_theIdAllocator.close();
						_theIdAllocator = null;
					} catch (SQLException e) {
						// ignore
					}
				} else {
					// After 99 resets the failure becomes an unchecked exception carrying the last
					// SQL error.
					throw reportError(se, "getNextID");
				}
			}
                  }
		}
	}

	public synchronized Integer getCurrentMaxID() {
		// Reads maxId without reserving anything; since blocks are reserved before they are handed
		// out, no ID issued so far is larger than this value.
		Transaction<Integer> tx = new Transaction<Integer>("getCurrentMaxID") {
			protected Integer transaction() throws Exception {
				ResultSet rs = execQuery("SELECT maxId FROM maxId");
				rs.next();
				int currentMaxId = rs.getInt(1);
				rs.close();
				return currentMaxId;
			}
		};
		return tx.execute();
	}


	/* ============================= Audit log ============================= */

	protected boolean logAction(int type, String action, String details) {
		// These overloads act as the current user and pass -1 for numbers that don't apply, which
		// writeInt stores as NULL.
		return logAction(type, currentUserID, action, details, -1, -1, -1, null);
	}

	protected boolean logAction(int type, String action, String details, int objectType, int objectID) {
		return logAction(type, currentUserID, action, details, -1, objectType, objectID, null);
	}

	protected boolean logAction(int type, String action, String details, int numClips, int objectType, int objectID) {
		return logAction(type, currentUserID, action, details, numClips, objectType, objectID, null);
	}

	public synchronized boolean logAction(final int type, final int userID, final String action, final String details, final int numClips, final int objectType, final int objectID, final String data) {
		Transaction<Boolean> tx = new Transaction<Boolean>("logAction") {
			protected Boolean transaction() throws Exception {
				// The console line is written before the connection check, so the action appears
				// on stdout even when nothing reaches the table.
				System.out.println(action +
						(details == null ? "" : " \"" + details + "\"") + " (objectType=" + objectType + ", id=" + objectID +
						", numClips=" + numClips + ") " + logUser + " @ " + logHost);
				if (DEBUG && data != null) System.out.println(data);

				// don't log anything else if aborting...
				if (!hasValidConnection()) return false;

				// Eleven parameters in the same column order that readAuditLog reads back.
				PreparedStatement logStmt = prepareStatement ("INSERT INTO auditLog (time,userID,logUser,host,action,details,type,numClips,objectType,objectID,data) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
				// Time is stored as epoch milliseconds from the server clock.
				logStmt.setLong(1, System.currentTimeMillis());
				writeInt(logStmt, 2, userID);	// usually currentUserID
				writeString(logStmt, 3, logUser);
				writeString(logStmt, 4, logHost);
				// Action and details are cut to their first 255 characters so that overlong text
				// is shortened rather than sent whole.
				writeString(logStmt, 5, ((action != null && action.length()>255) ? action.substring(0,255) : action));
				writeString(logStmt, 6, ((details != null && details.length()>255) ? details.substring(0,255) : details));
				logStmt.setShort(7, (short)type);
				writeInt(logStmt, 8, numClips);
				writeInt(logStmt, 9, objectType);
				writeInt(logStmt, 10, objectID);
				String _data = data;
				// Overlong data keeps its first 65500 characters plus "...": a 70000-character
				// payload is stored as 65503 characters.
				if (_data != null && _data.length() > 65535) {
					System.out.println ("Audit data is too long: " + data);
					_data =  _data.substring(0, 65500) + "...";
				}
				writeString(logStmt, 11, _data);
				logStmt.executeUpdate();
				logStmt.close();
				return true;
			}
		};

		// Runs in its own Transaction, and the method is synchronized so one instance writes one
		// audit row at a time.
		return tx.execute();
	}

	protected void logError(String logMessage, String details) {
		try {
			System.out.println(logMessage +
					(details == null ? "" : " \"" + details + "\"") + " (id=-1, numClips=-1) " + logUser + " @ " + logHost);
			// Writes straight to the connection instead of through a Transaction, since
			// reportError calls this while a transaction may already be failing.
			Connection dbConn = getConnection();
			// avoid infinite loops...
			if (dbConn == null) return;

			PreparedStatement logStmt = dbConn.prepareStatement ("INSERT INTO auditLog (time,userID,logUser,host,action,details,type,numClips,objectType,objectID,data) VALUES (?,?,?,?,?,?,?,?,?,?,?)");
			logStmt.setLong(1, System.currentTimeMillis());
			writeInt(logStmt, 2, currentUserID);
			writeString(logStmt, 3, logUser);
			writeString(logStmt, 4, logHost);
			writeString(logStmt, 5, ((logMessage != null && logMessage.length()>255) ? logMessage.substring(0,255) : logMessage));
			writeString(logStmt, 6, details);
			// Error entries always use type 2 and -1 for the numeric fields, which writeInt stores
			// as NULL.
			logStmt.setShort(7, (short)2);
			writeInt(logStmt, 8, -1);
			writeInt(logStmt, 9, -1);
			writeInt(logStmt, 10, -1);
			writeString (logStmt, 11, null);
			logStmt.executeUpdate();
			logStmt.close();
			// Commits explicitly only when the connection is not in auto-commit mode, because no
			// Transaction wrapper handles it here.
			if (!dbConn.getAutoCommit()) dbConn.commit();
		} catch (Exception e) {
			// Every failure is swallowed after a console line so that logging an error cannot
			// raise a further error.
			System.out.println("** Failed to log error: " + e);
		}
	}

	/* ============================= Clip types ============================= */

	private void loadClipTypes() {
            // The null check sits inside the lock, so only the first caller queries the clipTypes
            // table; the lock is the runtime class of this instance.
            synchronized (getClass()) {
		if (clipTypeIDByName == null || clipTypeNameByID  == null) {
			Log.debug("loadClipTypes() - start");
			UpdateTransaction tx = new UpdateTransaction("loadClipTypes") {
				protected int updateTransaction() throws Exception {
					// The name array gets MAX(type)+1 slots so each ID is its own index: a highest
					// type of 7 gives 8 slots, and any IDs missing from the table stay null.
					int maxType = execCountQuery("SELECT MAX(type) FROM clipTypes");
					clipTypeNameByID = new String[maxType+1];
					clipTypeIDByName = new HashMap<String,Short>();
					ResultSet rs = execQuery("SELECT * FROM clipTypes");
					while (rs.next()) {
						short clipTypeID = rs.getShort(1);
						String clipTypeName = readString(rs, 2);
						// Column 1 holds the numeric type ID and column 2 its name.
						clipTypeNameByID[clipTypeID] = clipTypeName;
						clipTypeIDByName.put(clipTypeName, clipTypeID);
					}
					rs.close();
					return maxType;
				}
			};
			tx.execute();
			Log.debug("loadClipTypes() - done");
		}
            }
	}

	protected short getTypeID(String typeName) {
		// A known name wins first; the unboxed Short is returned as is.
		Short typeID = clipTypeIDByName.get(typeName);
		if (typeID != null) return typeID;
		// A name that starts with a digit is taken as a numeric ID, so "12" gives 12 even when 12
		// is not in the table; other text, including the empty string, ends in
		// NoSuchElementException, and text like "1a" fails in parseShort.
		if (typeName.length() > 0 && typeName.charAt(0) >= '0' && typeName.charAt(0) <= '9')
			return Short.parseShort(typeName);
		throw new NoSuchElementException("Unknown clip type " + typeName);
	}

	protected String getTypeName(short id) {
		// An ID with no known name comes back as its decimal text, for example 42 gives "42",
		// which getTypeID can parse back to the same ID.
		if (id >= 0 && id < clipTypeNameByID.length) {
			String typeName =  clipTypeNameByID[id];
			if (typeName != null)
				return typeName;
		}
		return Integer.toString(id);
	}

	/* ========================= Permissions ============================= */

	/** return null means no restrictions, 0=1 means prohibited */
	protected String getAccessWhereClause(int mask, boolean ownerOK) throws SQLException {
		// Builds a WHERE fragment over the catalog table from the user's permission rows: null
		// means unrestricted, "0=1" matches nothing, and anything else limits rows by group, by
		// owner, or both.
		if (DEBUG) System.out.println("getAccessWhereClause useRoles=" + useRoles + " ownerOk=" + ownerOK + " hasAccessControl=" +
				usePermissions + " clientUser=" + currentUserID + " clientRole=" + currentUserRoleID +
				" isEnterpriseServer=" + isEnterpriseServer);
		// Without permissions (editions other than 2 and 3) every catalog is visible.
		if (!usePermissions)
			return null;

		if (currentUserID < 0)	// should never get here
			throw new RuntimeException("You need to log in to server");

		StringBuffer buff = new StringBuffer();

		if (currentUserID >= 0) {
			// The user and role IDs are ints joined into the SQL text, so no other input reaches
			// this query.
			Statement sql = getConnection().createStatement();
			ResultSet rset;
			if (useRoles)
				rset = sql.executeQuery("SELECT groupID,perms FROM c_roleperm WHERE roleID=" + currentUserRoleID);
			else
				rset = sql.executeQuery("SELECT groupID,perms FROM c_permission WHERE userID=" + currentUserID);
			while (rset.next()) {
				int groupID = rset.getInt(1);
				int perms = rset.getInt(2);
				// A row counts only if it has every bit of the mask: with mask 3, perms 7 passes
				// and perms 1 does not.
				if ((perms&mask) == mask) {
					// null indicates no restrictions (ignore owner flag)
					if (groupID == 0) {
						// A matching row for group 0 grants everything, so the method returns null
						// at once and ignores the owner flag.
						sql.close();
						return null;
					}
					if (buff.length() > 0) buff.append(",");
					buff.append(groupID);
				}
			}
			sql.close();
		}

		// Matching groups 3 and 5 turn the list into "catalog.groupID IN (3,5)".
		boolean hasGroupClause = buff.length() > 0;
		if (hasGroupClause) {
			buff.insert(0, "catalog.groupID IN (");
			buff.append(")");
		}

		// With ownerOK, user 12 and group 3, the result is "(catalog.groupID IN (3) OR
		// catalog.userID=12 OR (catalog.userID IS NULL AND catalog.groupID IS NULL))", so owned
		// and unowned catalogs are included too.
		if (ownerOK) {
			buff.insert(0, "(");
			if (hasGroupClause) buff.append(" OR ");
			if (currentUserID >= 0)
				buff.append("catalog.userID=" + currentUserID + " OR ");
			buff.append("(catalog.userID IS NULL AND catalog.groupID IS NULL)");
			buff.append(")");
		}

		// No matching groups and no owner clause leave the buffer empty, so a condition that is
		// always false is returned instead.
		if (buff.length() == 0)
			return "0=1";

		return buff.toString();
	}

	/** return null means unrestricted */
	protected String getGroupsList() throws SQLException {
		// Unlike getAccessWhereClause this ignores the permission bits; any row for the user or
		// role adds its group.
		if (!usePermissions)
			return null;
		if (currentUserID < 0)
			throw new RuntimeException("You need to log on");

		StringBuffer buff = new StringBuffer();
		Statement sql = getConnection().createStatement();
		ResultSet rset;
		if (useRoles) {
			rset = sql.executeQuery("SELECT groupID FROM c_roleperm WHERE roleID=" + currentUserRoleID);
		} else {
			rset = sql.executeQuery("SELECT groupID FROM c_permission WHERE userID=" + currentUserID);
		}
		while (rset.next()) {
			int groupID = rset.getInt(1);
			// A row for group 0 means all groups, reported as null in the same way as when
			// permissions are off.
			if (groupID == 0) {
				sql.close();
				return null;
			}	else {
				if (buff.length() > 0)
					buff.append(",");
				buff.append(groupID);
			}
		}
		sql.close();

		// Comma-separated group IDs such as "3,5"; with no rows this is the empty string, which is
		// not the same as the unrestricted null.
		return buff.toString();
	}


	/* ============================= General ============================= */

	protected int readInt(ResultSet rs, int index) throws SQLException {
		// SQL NULL comes back as -1, the same sentinel that writeInt turns back into NULL.
		int val = rs.getInt(index);
                return rs.wasNull() ? -1 : val;
	}

	protected void writeInt(PreparedStatement stmt, int index, int val) throws SQLException  {
		// -1 is the null sentinel, so a real value of -1 cannot be stored through this method.
		if (val == -1)
			stmt.setNull(index, Types.INTEGER);
		else
			stmt.setInt(index, val);
	}

	protected float readFloat(ResultSet rs, int index) throws SQLException {
		// SQL NULL is read as NaN, which writeFloat stores as NULL again.
		float val = rs.getFloat(index);
                return rs.wasNull() ? Float.NaN : val;
	}

	protected void writeFloat(PreparedStatement stmt, int index, float val) throws SQLException  {
		// NaN and both infinities are stored as NULL, so any value that is not finite never
		// reaches the database.
		if (Float.isNaN(val) || Float.isInfinite(val))
			stmt.setNull(index, Types.FLOAT);
		else
			stmt.setFloat(index, val);
	}

	protected Integer readInteger(ResultSet rs, int index) throws SQLException {
		// Unlike readInt, NULL comes back as a real null and -1 stays -1.
		int val = rs.getInt(index);
                return rs.wasNull() ? null : val;
	}

	/* ============================= Catalogs ============================= */

	protected int writeCatalog(PreparedStatement stmt, SCatalog catalog, int index) throws SQLException {
		// Binds 16 values from the given index and leaves out the ID; the returned index is where
		// the caller's next parameter goes.
		stmt.setInt(index++, catalog.seqNo);
		writeInt(stmt, index++, catalog.userID);
		writeInt(stmt, index++, catalog.groupID);
		writeString(stmt, index++, catalog.name);
		writeString(stmt, index++, catalog.whoCreated);
		writeString(stmt, index++, catalog.whoSaved);
		writeString(stmt, index++, catalog.owner);
		writeString(stmt, index++, catalog.comment);
		stmt.setLong(index++, catalog.whenCreated);
		stmt.setLong(index++, catalog.whenExtended);
		stmt.setLong(index++, catalog.whenSaved);
		stmt.setLong(index++, catalog.whenPublished);
		stmt.setBoolean(index++, catalog.readOnly);
		stmt.setBoolean(index++, catalog.readProtected);
		stmt.setInt(index++, catalog.password);
		writeString(stmt, index++, catalog.version);
		return index;
	}

	protected SCatalog readCatalog(ResultSet rs) throws SQLException {
		// Starts at column 1 by reading with an offset of 0.
		return readCatalog(rs, new ByRef<Integer>(0));
	}

	protected SCatalog readCatalog(ResultSet rs, ByRef<Integer> offset) throws SQLException {
		SCatalog catalog = new SCatalog(0);
		// Reads 17 columns, ID included; the shared offset ends on the last column read, so the
		// caller can read joined columns from offset.value + 1.
		catalog.ID = rs.getInt(++offset.value);
		catalog.seqNo = rs.getInt(++offset.value);
		catalog.userID = readInt(rs, ++offset.value);
		catalog.groupID = readInt(rs, ++offset.value);
		catalog.name = readString(rs, ++offset.value);
		catalog.whoCreated = readString(rs, ++offset.value);
		catalog.whoSaved = readString(rs, ++offset.value);
		catalog.owner = readString(rs, ++offset.value);
		catalog.comment = readString(rs, ++offset.value);
		catalog.whenCreated = rs.getLong(++offset.value);
		catalog.whenExtended = rs.getLong(++offset.value);
		catalog.whenSaved = rs.getLong(++offset.value);
		catalog.whenPublished = rs.getLong(++offset.value);
		catalog.readOnly = rs.getBoolean(++offset.value);
		catalog.readProtected = rs.getBoolean(++offset.value);
		catalog.password = rs.getInt(++offset.value);
		catalog.version = readString(rs, ++offset.value);
		return catalog;
	}

	/* =============================== Clips ================================ */

	protected SClip readClip(ResultSet rs) throws SQLException {
		// Columns are read from 1 in a fixed order, so the SELECT must list the clip columns with
		// the ID first and the rest in writeClip's order, the position column included.
		SClip clip = new SClip(0);

		int index = 1;
		clip.ID = rs.getInt(index++);
		clip.seqNo = rs.getInt(index++);
		clip.catalogID = rs.getInt(index++);
		clip.userID = readInt(rs, index++);
		clip.pos = rs.getInt(index++);
		clip.clipref = readString(rs, index++);
		clip.name = readString(rs, index++);
		clip.tape = readString(rs, index++);
		clip.tapeInfo = readString(rs, index++);
		clip.bin = readString(rs, index++);
		clip.inFrame = rs.getInt(index++);
		clip.outFrame = rs.getInt(index++);
		clip.in2Frame = rs.getInt(index++);
		clip.out2Frame = rs.getInt(index++);
		// !! Translate SQL float TC format to java short framerate and timebase
		int fps = (int)((rs.getFloat(index++)*100)+0.5f);
		// The float is scaled by 100 and 0.5 added before truncating toward zero: -29.97 gives
		// -2996.5 and then -2996, and either -2996 or -2997 maps to 3000; 29.97 gives 2997 and
		// stays 2997; 25 gives 2500 and then 25.
		clip.tcFmt = (fps==-5993 || fps==-5994) ? 6000 : (fps==-2996 || fps==-2997) ? 3000 : (fps==2997 || fps==2398 || fps==5994)? (short)fps : (short)(fps/100);
		clip.importSourceID = readInt(rs, index++);
		// The numeric type is read first, then named through the static table loaded by init.
		clip.typeID = rs.getShort(index++);
		clip.type = getTypeName(clip.typeID);
		clip.seqNum = readString(rs, index++);
		clip.transition = readString(rs, index++);
		clip.modifyDate = rs.getLong(index++);
		clip.notes = readString(rs, index++);
		clip.recDate = rs.getLong(index++);
		clip.error = readString(rs, index++);
		clip.dvInfo = readString(rs, index++);
		clip.dvRecdate = rs.getLong(index++);
		clip.dvtc = rs.getInt(index++);
		clip.sourceMediaID = readInt(rs, index++);
		clip.posterID = readInt(rs, index++);
		clip.mark = rs.getBoolean(index++);
		clip.hidden = rs.getBoolean(index++);
		clip.orientation = rs.getShort(index++);
		String good = readString(rs, index++);
		// Only the first character of the stored text is kept; NULL or empty text becomes
		// character 0.
		clip.good = (good!=null && good.length()!=0) ? good.charAt(0) : 0;
		clip.clockAdjust = readString(rs, index++);
		clip.gmtDate = rs.getLong(index++);
		clip.format = readString(rs, index++);
		clip.status = readString(rs, index++);
		clip.history = readString(rs, index++);
		clip.bigNotes = readString(rs, index++);
		clip.eventID = readInt(rs, index++);
		clip.rating = rs.getShort(index++);
		clip.protection = rs.getInt(index++);
		clip.createdDate = rs.getLong(index++);
		clip.accessedDate = rs.getLong(index++);
		return clip;
	}

	public SMetaclipMember readMetaclipMember(ResultSet rs) throws SQLException {
		SMetaclipMember member = new SMetaclipMember();
		// Four fixed columns starting at 1, with no ID column.
		member.metaclipID = rs.getInt(1);
		member.subclipID = rs.getInt(2);
		member.sequence = rs.getShort (3);
		member.catalogID = rs.getInt(4);
		return member;
	}

	/* ========================== Import sources ============================= */

	protected int writeImportSource(PreparedStatement stmt, SImportSource is, int index) throws SQLException {
		// Binds four values with no ID column and returns the next index.
		writeString(stmt, index++, is.file);
		stmt.setLong(index++, is.mtime);
		stmt.setLong(index++, is.size);
		stmt.setLong(index++, is.imported);
		return index;
	}

	protected SImportSource readImportSource(ResultSet rs) throws SQLException {
		SImportSource is = new SImportSource(0);

		int index = 1;
		is.ID = rs.getInt(index++);
		is.file = readString(rs, index++);
		is.mtime = rs.getLong(index++);
		is.size = rs.getLong(index++);
		is.imported = rs.getLong(index++);
		return is;
	}

	/* ========================== Events ================================== */

	protected int writeEvent(PreparedStatement stmt, SEvent ev, int index) throws SQLException {
		// The group, user and catalog IDs go through writeInt, so -1 in any of them is stored as
		// NULL, matching readInt in readEvent.
		stmt.setInt(index++, ev.seqNo);
		writeInt(stmt, index++, ev.groupID);
		writeInt(stmt, index++, ev.userID);
		writeInt(stmt, index++, ev.catalogID);
		stmt.setLong(index++, ev.startTime);
		stmt.setLong(index++, ev.endTime);
		writeString(stmt, index++, ev.name);
		writeString(stmt, index++, ev.notes);
		writeString(stmt, index++, ev.metadata);
		writeString(stmt, index++, ev.history);
		return index;
	}

	protected SEvent readEvent(ResultSet rs) throws SQLException {
		SEvent ev = new SEvent(0);

		int index = 1;
		ev.ID = rs.getInt(index++);
		ev.seqNo = rs.getInt(index++);
		ev.groupID = readInt(rs, index++);
		ev.userID = readInt(rs, index++);
		ev.catalogID = readInt(rs, index++);
		ev.startTime = rs.getLong(index++);
		ev.endTime = rs.getLong(index++);
		ev.name = readString(rs, index++);
		ev.notes = readString(rs, index++);
		ev.metadata = readString(rs, index++);
		ev.history = readString(rs, index++);
		return ev;
	}

	/* ========================== Tape info ================================== */

	protected int writeTapeInfo(PreparedStatement stmt, STapeInfo info, int index) throws SQLException {
		// groupID is bound with setInt rather than writeInt, so -1 is stored literally, and
		// readTapeInfo reads it back with getInt.
		stmt.setInt(index++, info.seqNo);
		writeString(stmt, index++, info.tapeName);
		stmt.setInt(index++, info.groupID);
		writeString(stmt, index++, info.description);
		writeString(stmt, index++, info.notes);
		writeString(stmt, index++, info.location);
		writeString(stmt, index++, info.format);
		writeString(stmt, index++, info.history);
		writeString(stmt, index++, info.reelNumber);
		writeString(stmt, index++, info.videographer);
		writeString(stmt, index++, info.project);
		writeString(stmt, index++, info.status);
		writeString(stmt, index++, info.subject);
		writeString(stmt, index++, info.media);
		stmt.setLong(index++, info.whenCreated);
		stmt.setLong(index++, info.whenLogged);
		stmt.setLong(index++, info.whenModified);
		return index;
	}

	protected STapeInfo readTapeInfo(ResultSet rs) throws SQLException {
		// Built with -1; the real ID is then read from column 1.
		STapeInfo info = new STapeInfo(-1);

		int index = 1;
		info.ID = rs.getInt(index++);
		info.seqNo = rs.getInt(index++);
		info.tapeName = readString(rs, index++);
		info.groupID = rs.getInt(index++);
		info.description = readString(rs, index++);
		info.notes = readString(rs, index++);
		info.location = readString(rs, index++);
		info.format = readString(rs, index++);
		info.history = readString(rs, index++);
		info.reelNumber = readString(rs, index++);
		info.videographer = readString(rs, index++);
		info.project = readString(rs, index++);
		info.status = readString(rs, index++);
		info.subject = readString(rs, index++);
		info.media = readString(rs, index++);
		info.whenCreated = rs.getLong(index++);
		info.whenLogged = rs.getLong(index++);
		info.whenModified = rs.getLong(index++);

		return info;
	}

	/* ========================== Source media ================================== */

	protected int writeSourceMedia(PreparedStatement stmt, SSourceMedia sm, int index) throws SQLException {
		stmt.setInt(index++, sm.seqNo);
		// file path is stored as separate directory and file name columns
		String[] dirAndFile = splitPath(sm.file);
		// Column two gets the directory with its trailing separator and column three the file
		// name, as splitPath returns them.
		writeString(stmt, index++, dirAndFile[0]);
		writeString(stmt, index++, dirAndFile[1]);
		stmt.setLong(index++, sm.mtime);
		stmt.setLong(index++, sm.size);
		writeString(stmt, index++, sm.tape);
		stmt.setShort(index++, sm.tcFmt);
		stmt.setInt(index++, sm.start);
		stmt.setInt(index++, sm.end);
		writeString(stmt, index++, sm.video);
		writeString(stmt,index++, sm.audio);
		// trunc255 returns the text unchanged here, leaving any cut to a subclass.
		writeString(stmt,index++, trunc255(sm.tracks));
		writeString(stmt, index++, sm.importer);
		stmt.setBoolean(index++, sm.still);
		stmt.setInt(index++, sm.dataRate);
		writeString(stmt, index++, sm.omfRef);
		stmt.setInt(index++, sm.movieStart);
		stmt.setInt(index++, sm.movieDuration);
		stmt.setInt(index++, sm.movieFrames);
		stmt.setInt(index++, sm.startFrame);
		stmt.setInt(index++, sm.qttc);
		// A NaN or infinite aspect ratio becomes NULL.
		writeFloat(stmt, index++, sm.aspectRatio);
		writeString (stmt, index++, sm.archiveStatus);
		return index;
	}

	protected SSourceMedia readSourceMedia(ResultSet rs) throws SQLException {
		SSourceMedia sm = new SSourceMedia(0);

		int index = 1;
		sm.ID = rs.getInt(index++);
		sm.seqNo = rs.getInt(index++);
		// rejoin dir and file names (see writeSourceMedia)
		String fileDir = readString(rs, index++);
		String fileName = readString(rs, index++);
		// Rebuilt from the two columns; a NULL directory gives the file name alone.
		sm.file = joinPath(fileDir, fileName);
		sm.mtime = rs.getLong(index++);
		sm.size = rs.getLong(index++);
		sm.tape = readString(rs, index++);
		sm.tcFmt = rs.getShort(index++);
		sm.start = rs.getInt(index++);
		sm.end = rs.getInt(index++);
		sm.video = readString(rs, index++);
		sm.audio = readString(rs, index++);
		sm.tracks = readString(rs, index++);
		sm.importer = readString(rs, index++);
		sm.still = rs.getBoolean(index++);
		sm.dataRate = rs.getInt(index++);
		sm.omfRef = readString(rs, index++);
		sm.movieStart = rs.getInt(index++);
		sm.movieDuration = rs.getInt(index++);
		sm.movieFrames = rs.getInt(index++);
		sm.startFrame = rs.getInt(index++);
		sm.qttc = rs.getInt(index++);
		// A NULL aspect ratio returns as NaN, matching writeFloat.
		sm.aspectRatio = readFloat(rs, index++);
		sm.archiveStatus = readString(rs, index++);
		return sm;
	}

	/* ========================== Thumbnails ============================= */

	protected int writeThumbnail(PreparedStatement stmt, SThumbnail tb, int index) throws SQLException {
		// Eight values with no ID column; the JPEG bytes are bound as a byte array.
		stmt.setInt(index++, tb.mediaID);
		stmt.setInt(index++, tb.mediaFrame);
		stmt.setShort(index++, tb.orientation);
		stmt.setBytes(index++, tb.jpegData);
		stmt.setLong(index++, tb.recDate);
		stmt.setInt(index++, tb.tcFrame);
		stmt.setShort(index++, tb.tcFmt);
		writeString(stmt, index++, trunc255(tb.dvInfo));
		return index;
	}

	protected SThumbnail readThumbnail(ResultSet rs) throws SQLException {
		SThumbnail tb = new SThumbnail(0);

		int index = 1;
		tb.ID = rs.getInt(index++);
		tb.mediaID = rs.getInt(index++);
		tb.mediaFrame = rs.getInt(index++);
		tb.orientation = rs.getShort(index++);
		tb.jpegData = rs.getBytes(index++);
		tb.recDate = rs.getLong(index++);
		tb.tcFrame = rs.getInt(index++);
		tb.tcFmt = rs.getShort(index++);
		tb.dvInfo = readString(rs, index++);
		return tb;
	}

	/* ============================= Clip writing ================================= */

	// Pass pos=null to omit the position column
	protected int writeClip(PreparedStatement stmt, SClip clip, int index, Integer pos) throws SQLException {
		// Binds the clip columns without an ID; a null pos leaves out the position parameter, so
		// the same method serves statements with and without that column.
		stmt.setInt(index++, clip.seqNo);
		stmt.setInt(index++, clip.catalogID);
		writeInt(stmt, index++, clip.userID);
		// A non-null pos of -1 is stored as NULL through writeInt.
		if (pos!=null) writeInt(stmt, index++, pos);
		writeString(stmt, index++, clip.clipref);
		writeString(stmt, index++, clip.name);
		writeString(stmt, index++, clip.tape);
		writeString(stmt, index++, clip.tapeInfo);
		writeString(stmt, index++, clip.bin);
		stmt.setInt(index++, clip.inFrame);
		stmt.setInt(index++, clip.outFrame);
		stmt.setInt(index++, clip.in2Frame);
		stmt.setInt(index++, clip.out2Frame);
		// !! Translate java short framerate/timebase to old-style SQL float
		stmt.setFloat(index++, (clip.tcFmt==3000) ? -29.97f : (clip.tcFmt==6000) ? -59.94f : (clip.tcFmt>100) ? (clip.tcFmt/100f) : clip.tcFmt);
		// The frame-rate float bound just above reverses readClip's mapping: 3000 becomes -29.97,
		// 6000 becomes -59.94, a value over 100 such as 2997 becomes 29.97, and a small value such
		// as 25 is sent as 25.
		writeInt(stmt, index++, clip.importSourceID);
		// A positive typeID is used directly; otherwise the type name is resolved through
		// getTypeID, which can throw for an unknown name.
		stmt.setShort(index++, (clip.typeID>0) ? clip.typeID : getTypeID(clip.type));
		writeString(stmt, index++, clip.seqNum);
		writeString(stmt, index++, clip.transition);
		stmt.setLong(index++, clip.modifyDate);
		writeString(stmt, index++, clip.notes);
		stmt.setLong(index++, clip.recDate);
		writeString(stmt, index++, clip.error);
		writeString(stmt, index++, trunc255(clip.dvInfo));
		stmt.setLong(index++, clip.dvRecdate);
		stmt.setInt(index++, clip.dvtc);
		writeInt(stmt, index++, clip.sourceMediaID);
		// discard invalid poster IDs
		if (clip.posterID < -1) {
			System.out.println("** Discarding bad poster id " + clip.posterID + " for clip " + clip.ID);
			clip.posterID = -1;
		}
		// Any poster ID below -1 has been reset to -1 on the clip object itself, so only -1 and
		// real IDs reach this point, and -1 is stored as NULL.
		writeInt(stmt, index++, clip.posterID);
		stmt.setBoolean(index++, clip.mark);
		stmt.setBoolean(index++, clip.hidden);
		stmt.setShort(index++, clip.orientation);
		// Character 0 and a space are both stored as NULL; any other character is stored as a
		// one-character string.
		String strGood = (clip.good!=0 && clip.good!=' ') ? new String(new char[] { clip.good }) : null;
		writeString(stmt, index++, strGood);
		writeString(stmt, index++, clip.clockAdjust);
		stmt.setLong(index++, clip.gmtDate);
		writeString(stmt, index++, clip.format);
		writeString(stmt, index++, clip.status);
		writeString(stmt, index++, clip.history);
		writeString(stmt, index++, clip.bigNotes);
		writeInt(stmt, index++, clip.eventID);
		stmt.setShort(index++, clip.rating);
		stmt.setInt(index++, clip.protection);
		stmt.setLong(index++, clip.createdDate);
		stmt.setLong(index++, clip.accessedDate);
		return index;
	}

	/* ============================= Users ================================ */

	protected int writeUser(PreparedStatement stmt, SUser user, int index) throws SQLException {
		// Seven values with no ID; a password or role of -1 is stored as NULL.
		writeString(stmt, index++, user.name);
		writeString(stmt, index++, user.notes);
		writeInt(stmt, index++, user.password);
		writeInt(stmt, index++, user.roleID);
		writeString(stmt, index++, user.realname);
		writeString(stmt, index++, user.email);
		stmt.setBoolean(index++, user.inactive);
		return index;
	}

	protected SUser readUserAndRoleName(ResultSet rs) throws SQLException {
		return readUserAndRoleName(rs, new ByRef<Integer>(0));
	}

	protected SUser readUserAndRoleName(ResultSet rs, ByRef<Integer> offset) throws SQLException {
		SUser user = new SUser(0);
		// Reads nine columns, the ID first and the role name last; writeUser binds no role name,
		// so that last column must come from the query itself.
		user.ID = rs.getInt(++offset.value);
		user.name = readString(rs, ++offset.value);
		user.notes = readString(rs, ++offset.value);
		user.password = rs.getInt(++offset.value);
		user.roleID = readInt(rs, ++offset.value);
		user.realname = readString(rs, ++offset.value);
		user.email = readString(rs, ++offset.value);
		user.inactive = rs.getBoolean(++offset.value);
		user.roleName = readString(rs, ++offset.value);
		return user;
	}


	/* ============================= Groups ============================= */
	protected int writeGroup(PreparedStatement stmt, SGroup group, int index) throws SQLException {
		writeString(stmt, index++, group.name);
		writeString(stmt, index++, group.notes);
		writeInt(stmt, index++, group.defaultPerms);
		writeString(stmt, index++, group.acl);
		return index;
	}

	protected SGroup readGroup(ResultSet rs) throws SQLException {
		SGroup group = new SGroup(0);

		int index = 1;
		group.ID = rs.getInt(index++);
		group.name = readString(rs, index++);
		group.notes = readString(rs, index++);
		// defaultPerms is read with getInt, so a NULL written from -1 returns as 0, not -1.
		group.defaultPerms = rs.getInt(index++);
		group.acl = readString(rs, index++);
		return group;
	}

	protected SPermission readPermission(ResultSet rs) throws SQLException {
		SPermission perm = new SPermission();

		int index = 1;
		// Three columns: user, group and permission bits, as getAccessWhereClause tests them.
		perm.userID = rs.getInt(index++);
		perm.groupID = rs.getInt(index++);
		perm.permissions = rs.getInt(index++);
		return perm;
	}

	/* ============================= Audit Log ====================================== */

	protected SAuditLog readAuditLog(ResultSet rs) throws SQLException {
		SAuditLog log = new SAuditLog();

		int index = 1;
		// Same column order as the audit insert in logAction; NULL numeric fields come back as -1.
		log.timestamp = rs.getLong(index++);
		log.userID = readInt(rs, index++);
		log.logUser = readString(rs, index++);
		log.logHost = readString(rs, index++);
		log.action = readString(rs, index++);
		log.details = readString(rs, index++);
		log.type = rs.getShort(index++);
		log.numClips = readInt(rs, index++);
		log.objectType = readInt(rs, index++);
		log.objectID = readInt(rs, index++);
		log.data = readString(rs, index++);
		return log;
	}

	/* ============================= Clip usage ====================================== */

	protected SClipUsage readClipUsage(ResultSet rs) throws SQLException {
		SClipUsage usage = new SClipUsage();

		int index = 1;
		// Twelve columns in the order writeClipUsage binds them.
		usage.seqID = rs.getInt(index++);
		usage.catalogID = rs.getInt(index++);
		usage.name = readString(rs, index++);
		usage.srcTape = readString(rs, index++);
		usage.destInFrame = rs.getInt(index++);
		usage.destOutFrame = rs.getInt(index++);
		usage.srcClipID = readInt(rs, index++);
		usage.srcInFrame = rs.getInt(index++);
		usage.srcOutFrame = rs.getInt(index++);
		usage.srcTcFmt = rs.getShort(index++);
		usage.srcMediaID = readInt(rs, index++);
		usage.track = readInt(rs, index++);
		return usage;
	}

	protected int writeClipUsage(PreparedStatement stmt, SClipUsage usage) throws SQLException {
		// Always starts at parameter 1 and binds twelve values, returning 13.
		int index = 1;
		stmt.setInt(index++, usage.seqID);
		stmt.setInt(index++, usage.catalogID);
		writeString(stmt, index++, usage.name);
		writeString (stmt, index++, usage.srcTape);
		stmt.setInt(index++, usage.destInFrame);
		stmt.setInt(index++, usage.destOutFrame);
		writeInt(stmt, index++, usage.srcClipID);
		stmt.setInt(index++, usage.srcInFrame);
		stmt.setInt(index++, usage.srcOutFrame);
		stmt.setShort(index++, usage.srcTcFmt);
		writeInt(stmt, index++, usage.srcMediaID);
		writeInt(stmt, index++, usage.track);
		return index;
	}

	/* ===================== Roles and Smart Folders ================== */

	protected int writeRole(PreparedStatement stmt, SRole role, int index) throws SQLException {
		// Three values with no ID, returning the next index.
		writeString(stmt, index++, role.name);
		writeString(stmt, index++, role.notes);
		writeString(stmt, index++, role.settings);
		return index;
	}

	protected SRole readRole(ResultSet rs) throws SQLException {
		SRole role = new SRole(0);

		int index = 1;
		role.ID = rs.getInt(index++);
		role.name = readString(rs, index++);
		role.notes = readString(rs, index++);
		role.settings = readString(rs, index++);
		return role;
	}

	protected SRolePermission readRolePermission(ResultSet rs) throws SQLException {
		SRolePermission perm = new SRolePermission();

		int index = 1;
		// Same shape as readPermission, but keyed by role instead of user.
		perm.roleID = rs.getInt(index++);
		perm.groupID = rs.getInt(index++);
		perm.permissions = rs.getInt(index++);
		return perm;
	}

	protected SSmartFolder readSmartFolder(ResultSet rs) throws SQLException {
		SSmartFolder f = new SSmartFolder(0);

		int index = 1;
		// A NULL user or group owner comes back as -1.
		f.ID = rs.getInt(index++);
		f.seqNo = rs.getInt(index++);
		f.name = readString(rs, index++);
		f.notes = readString(rs, index++);
		f.userID = readInt(rs, index++);
		f.groupID = readInt(rs, index++);
		f.modified = rs.getLong(index++);
		f.query = readString(rs, index++);
		return f;
	}

	protected int writeSmartFolder(PreparedStatement stmt, SSmartFolder f, int index) throws SQLException {
		// A user or group of -1 is stored as NULL, matching readSmartFolder.
		stmt.setInt(index++, f.seqNo);
		writeString(stmt, index++, f.name);
		writeString(stmt, index++, f.notes);
		writeInt(stmt, index++, f.userID);
		writeInt(stmt, index++, f.groupID);
		stmt.setLong(index++, f.modified);
		writeString(stmt, index++, f.query);
		return index;
	}

	/* ====================== Settings ================== */

	protected int writeSettings(PreparedStatement stmt, SSettings s, int index) throws SQLException {
		// The name passes through trunc255, and userID uses setInt, so -1 is stored literally
		// there while a groupID of -1 becomes NULL.
		stmt.setInt(index++, s.seqNo);
		stmt.setShort(index++, s.type);
		writeString(stmt, index++, trunc255(s.name));
		stmt.setBytes(index++, s.value);
		stmt.setInt(index++, s.userID);
		writeInt(stmt, index++, s.groupID);
		stmt.setLong(index++, s.modified);
		writeString(stmt, index++, s.visibility);
		return index;
	}

	protected SSettings readSettings(ResultSet rs) throws SQLException {
		SSettings s = new SSettings(0);

		int index = 1;
		s.ID = rs.getInt(index++);
		s.seqNo = rs.getInt(index++);
		s.type = rs.getShort(index++);
		s.name = readString(rs, index++);
		s.value = rs.getBytes(index++);
		s.userID = rs.getInt(index++);
		s.groupID = readInt(rs, index++);
		s.modified = rs.getLong(index++);
		s.visibility = readString(rs, index++);
		return s;
	}

	/* ====================== Custom Fields ================== */

	protected void writeField(PreparedStatement stmt, int parentID, int fieldDefID, int arrayIndex, String value) throws SQLException {
		int index = 1;
		// Always starts at parameter 1 and binds four values, or five when the prefix column is
		// written, so the statement's column count must follow hasPartialIndexes.
		stmt.setInt(index++, parentID);
		stmt.setInt(index++, fieldDefID);
		stmt.setInt(index++, arrayIndex);
		writeString(stmt, index++, value);
		if (!hasPartialIndexes) {
			// also write the value prefix column
			String partialValue = (value != null && value.length() > 20) ? value.substring(0, 20) : value;
			writeString(stmt, index++, partialValue);
		}
	}

	protected SField readField(ResultSet rs) throws SQLException {
		ByRef<Integer> offset = new ByRef<Integer>(0);
		return readField(rs, offset, null);
	}

	protected SField readField(ResultSet rs, ByRef<Integer> offset) throws SQLException {
		return readField(rs, offset, null);
	}

	protected SField readField(ResultSet rs, ByRef<Integer> offset, ByRef<Integer> refParentID) throws SQLException {
		SField field = new SField();
		// The parent ID is read so the offset advances past it, and it is passed out only if a
		// holder was given.
		int parentID = rs.getInt(++offset.value);
		if (refParentID != null) {
			refParentID.value = parentID;
		}
		field.fieldDefID = rs.getInt(++offset.value);
		field.arrayIndex = readInt(rs, ++offset.value);
		field.value = readString(rs, ++offset.value);
		// Must mirror writeField, or every later column read through the offset would be shifted
		// by one.
		if (!hasPartialIndexes) {
			// skip the value prefix column
			readString(rs, ++offset.value);
		}
		return field;
	}

	protected SField[] readFields(ResultSet rs, ByRef<Integer> offset, ByRef<Boolean> hasMore, Map<Integer,SFieldDefinition> fieldDefLookup) throws SQLException {
		List<SField> fields = new ArrayList<SField>();
		// Expects the result set already on a row, with rows grouped by the parent ID in column 1;
		// all consecutive rows for that parent are gathered into one array.
		int parentID = rs.getInt(1);
		int col;
		do {
			col = offset.value + 1;
			// With an outer join, a parent with no field values has NULL here and adds nothing,
			// but still moves the cursor one row.
			rs.getInt(col++); // null when there are no field values
			if (!rs.wasNull()) {
				SField field = new SField();
				field.fieldDefID = rs.getInt(col++);
				field.arrayIndex = readInt(rs, col++);
				field.value = readString(rs,col++);
				if (!hasPartialIndexes) {
					readString(rs, col++);
				}
				field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
				fields.add(field);
			}
			// The loop always advances, so it stops on the first row of the next parent; hasMore
			// tells the caller whether that row exists, and the caller must not call next again
			// before using it.
			hasMore.value = rs.next();
		}
		while (hasMore.value && parentID == rs.getInt(1));
		// The offset is never changed, since the column position is tracked in a local variable.
		return fields.toArray(new SField[fields.size()]);
	}

	protected SField[] readFieldsOptional(boolean readFields, ResultSet rs, ByRef<Integer> offset, ByRef<Boolean> hasMore, Map<Integer,SFieldDefinition> fieldDefLookup) throws SQLException {
		// When fields are skipped the cursor still moves one row, which treats each parent as
		// having exactly one row.
		if (readFields) return readFields(rs, offset, hasMore, fieldDefLookup);
		hasMore.value = rs.next();
		return null;
	}

	protected void writeMarkerField(PreparedStatement stmt, int clipID, int markerID, int fieldDefID, int arrayIndex, String value) throws SQLException {
		int index = 1;
		// Same layout as writeField with the marker ID after the clip ID: five or six parameters.
		stmt.setInt(index++, clipID);
		stmt.setInt(index++, markerID);
		stmt.setInt(index++, fieldDefID);
		stmt.setInt(index++, arrayIndex);
		writeString(stmt, index++, value);
		if (!hasPartialIndexes) {
			// also write the value prefix column
			String partialValue = (value != null && value.length() > 20) ? value.substring(0, 20) : value;
			writeString(stmt, index++, partialValue);
		}
	}

	protected SField readMarkerFieldOrNull(ResultSet rs, ByRef<Integer> offset) throws SQLException {
		// When the first column is NULL only that column is consumed, so the offset ends one
		// column past where it started.
		rs.getInt(++offset.value);
		// null indicates no values for current clip ID...
		if (rs.wasNull()) {
			return null;
		}

		SField field = new SField();
		// The marker ID is read only to move the offset past it.
		rs.getInt(++offset.value); // marker ID
		field.fieldDefID = rs.getInt(++offset.value);
		field.arrayIndex = rs.getInt(++offset.value);
		field.value = readString(rs, ++offset.value);
		if (!hasPartialIndexes) {
			// skip the value prefix column
			readString(rs, ++offset.value);
		}
		return field;
	}

	/* ====================== DB Source Details  ================== */

	protected String[] splitPath(String path) {
		// Null or empty input gives two nulls, which writeSourceMedia stores as two NULL columns.
		if (path == null || path.length() == 0) {
			return new String[] { null, null };
		}
		// if windows path, split dir by backslash
		boolean isWindows = path.startsWith("\\\\") || (path.length() > 3 && path.charAt(1) == ':' && path.charAt(2) == '\\');
		// A path starting with two backslashes, or like "C:\Media\a.mov", is split on backslashes;
		// "/Volumes/Media/a.mov" is split on slashes into "/Volumes/Media/" and "a.mov".
		char separator = isWindows ? '\\' : '/';
		int p = path.lastIndexOf(separator);
		// A path without the chosen separator, such as "a.mov", has no directory part.
		if (p < 0) return new String[] { null, path };
		// The directory keeps its trailing separator, so joinPath can rebuild the path by simple
		// concatenation.
		String dir = path.substring(0, p+1);
		String file = path.substring(p+1);
		return new String[] { dir, file };
	}

	private String joinPath(String dir, String file) {
		// A null or empty directory returns the file name alone, which may itself be null.
		if (dir == null || dir.length() == 0) {
			return file;
		} else if (dir.endsWith("/") || dir.endsWith("\\")) {
			return dir + file;
		} else {
			// A directory without a trailing separator gets a forward slash, whatever style of
			// path it came from.
			return dir + "/" + file;
		}
	}

	/* ===================== Utility methods ================== */

	// Write char-type
	protected void writeString (PreparedStatement stmt, int parameterIndex, String str) throws SQLException {
		// A single place where subclasses can change how text parameters are bound.
		stmt.setString(parameterIndex, str);
	}

	// Read char-type
	protected String readString (ResultSet rs, int columnIndex) throws SQLException {
            return rs.getString(columnIndex);
	}

	/** Override me to quote identifiers (eg reserved words)*/
	protected String quote(String identifier) { return identifier; }

	/** Quote the identifier if it is a plain name, otherwise reject it. */
	protected String safeIdentifier(String identifier) {
		// Accepts a letter followed by letters, digits or underscores, so "clip_name2" passes and
		// "name;drop" or "2col" throw; accepted names then go through quote.
		if (identifier.matches("^[A-Za-z][A-Za-z0-9_]*$")) {
			return quote(identifier);
		} else {
			throw new RuntimeException("Illegal identifier '" + identifier + "'");
		}
	}
	
	protected String safeSortDir(String sortDir) {
		// Anything except a case-insensitive "DESC", null included, sorts ascending; the result
		// carries its own leading space.
		return sortDir != null && sortDir.equalsIgnoreCase("DESC") ? " DESC" : " ASC";
	}

	/** Override me to return appropriate NULL cast for this server */
	protected String sqlNull(String maxStringLength) {
		// Returns an untyped NULL with surrounding spaces; the length argument is ignored here.
		return " NULL ";
	}
	
	/** Ensure that we only have numeric chars in the string (used to prevent SQL injection)*/
	protected String assertNumeric(String s) {
		// Null passes through unchanged, and so does the empty string, since the loop never runs.
		if (s == null) return null;
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			// Allowed characters are digits, '+', '.', ',', a '-' not directly after another '-',
			// and a space only straight after a comma: "1, 2,-3" passes, while "1--2" and "1 2"
			// throw.
			if (!(c=='-' && !(i>0 && s.charAt(i-1)=='-') || c=='+' || c>='0' && c<='9' || c=='.' || c==','
					|| c==' ' && i>0 && s.charAt(i-1)==','))
				throw new RuntimeException("Expected a number but got '" + s + "'");
		}
		return s;
	}

	// returns the string unchanged; override to truncate to 255 chars
 	protected String trunc255(String s) {
                // Returns its argument as is, null included.
                return s;
	}

	protected int safeExecUpdate (String sql) {
            try {
                // Turns the checked SQL error into the unchecked one from reportError, which uses
                // the SQL text itself as the operation name.
                return super.execUpdate(sql);
            } catch (SQLException ex) {
                throw reportError (ex, sql);
            }
	}

	protected static String idList (int[] ints) {
		// Null in gives null out, and an empty array gives the empty string; {4,7,9} gives
		// "4,7,9".
		if (ints==null) {
                    return null;
                }

		StringBuffer buff = new StringBuffer();
		for (int i=0; i<ints.length; i++) {
			if (i>0) {
                            buff.append(",");
                        }
			// Plain decimal ints only, so the list can be placed inside SQL IN (...) text.
			buff.append(Integer.toString(ints[i]));
		}

		return buff.toString();
	}

	public static String idList(List<Integer> integers) {
		if (integers == null) {
			return null;
		}
		StringBuffer buff = new StringBuffer();
		// A null element throws when its toString is called; an empty list gives the empty string.
		for (Integer i : integers) {
			if (buff.length() > 0) {
                            buff.append(",");
                        }
			buff.append(i.toString());
		}
		return buff.toString();
	}

	/* ============================== Temp Clip IDs ================================ */

	protected abstract void createTmpClipsTable();
	protected abstract void clearTmpClipsTable() throws SQLException;

	protected abstract void createTmpClips2Table();
	protected abstract void clearTmpClips2Table() throws SQLException;

	protected abstract void createTmpIDsTable();
	protected abstract void clearTmpIDsTable() throws SQLException;

	protected abstract void createTmpIDs2Table();
	protected abstract void clearTmpIDs2Table() throws SQLException;

	protected abstract void createTmpCatalogIDTable();
	protected abstract void clearTmpCatalogIDTable() throws SQLException;

	/* ============================== Abstract Methods ===================================  */

	protected abstract String limitClause(int limit, boolean prependSpace);

	protected abstract String sqlStringOperand(String string, boolean lcase);
	protected abstract String sqlStringLiteral(String string, boolean lcase);
	protected abstract String sqlLikeLiteral(String begin, String prefix, String string, boolean lcase);
	@Override
	protected abstract String sqlEscape(String string, boolean clientDb);
	protected abstract String sqlMax(String expr1, String expr2);

	// SQL CONCAT function
	protected abstract String sqlConcat(String[] strings);
	// SQL CASE function: CASE WHEN c1 THEN e1 ELSE e2 END
	protected abstract String sqlCase(String string, String thenExpr, String elseExpr);
	// SQL string to number
	protected abstract String sqlConvertToNumber(String string);
	// cast any valid SQL expression as (var)char
	protected String sqlCastToString(String string) {
		// Returns the expression unchanged by default.
		return string;
	}
	// convenience method (see above)
	protected String sqlConcat(String string1, String string2) {
		// Two-argument form that forwards to the array version of sqlConcat.
		return sqlConcat(new String[] { string1, string2 });
	}

}
