/*
 * Maps server operations onto SQL. It reads and writes catalogs, clips, media, users, permissions,
 * field definitions, views, settings, jobs and chat rows, and turns result rows into the shared S*
 * objects. Almost every method puts its SQL inside an anonymous DbConnection.Transaction or
 * UpdateTransaction and returns what execute() gives back. Most public methods are synchronized,
 * so one repository instance serves one call at a time. Inherited state steers which SQL is built:
 * the current user and role, usePermissions, useRoles, useRecycleBin and the temporary table
 * names. Clip deletes first mark IDs in a temporary table and then remove dependent rows, and
 * versioned rows are updated only while their seq column still matches.
 */
package telvabex.catdv.server.data.sql;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.shared.CatalogQueryTerm;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SCacheSet;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SChatChannel;
import telvabex.catdv.shared.SChatMessage;
import telvabex.catdv.shared.SChatMessageBox;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SIndexedClip;
import telvabex.catdv.shared.SIndexedText;
import telvabex.catdv.shared.SJob;
import telvabex.catdv.shared.SJobResult;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SMediaStorePathType;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SService;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSharedLink;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DataSet;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbConnectionInfo;
import telvabex.common.data.DbNull;
import telvabex.common.data.PermissionException;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.ArrayUtils;
import telvabex.util.ByRef;
import telvabex.util.Log;
import telvabex.util.StringUtils;
import telvabex.util.Tuple;
import telvabex.util.Util;

/**
 * Abstract base for the SQL shared by every database type. newInstance returns one of four
 * concrete subclasses. Everything here is built on helpers reached through SQLRepositorySearch,
 * such as execQuery, execUpdate, sqlEscape, buildWhereClause, readFromResultSet, insertObject and
 * updateObject, and on inherited state such as currentUserID, currentUserRoleID and the temporary
 * table names. Methods here build SQL text and hand it to those helpers inside transaction
 * objects. They never hold a connection or statement beyond one call.
 */
public abstract class SQLRepository extends SQLRepositorySearch {

	/**
	 * Protected, so instances come from newInstance or from a subclass constructor. The connection
	 * info is passed straight to the superclass and is not kept here.
	 */
	protected SQLRepository(DbConnectionInfo dbConnInfo) {
		super(dbConnInfo);
	}

	/**
	 * Chooses the concrete repository from dbConnectionInfo.ServerType. Codes 1, 4 and 3 map to
	 * the SQLRepository_H2, SQLRepository_SqlServer and SQLRepository_Oracle subclasses. Every
	 * other value, including 0 or an unknown code, falls through to SQLRepository_MySql. The log
	 * user, host, client flag and server edition go unchanged to whichever constructor is chosen.
	 * The debug line prints the connection info's string form together with the log user.
	 */
	public static SQLRepository newInstance(DbConnectionInfo dbConnectionInfo, String logUser, String logHost, boolean isClient, int serverEdition) {

		Log.debug("SQLRepository url=" + dbConnectionInfo + " user=" + logUser);

		switch (dbConnectionInfo.ServerType) {
		case 1:
			// AutoCreate is cleared on the caller's own info object before it is handed on, so any
			// later reader of that same instance also sees false.
			dbConnectionInfo.AutoCreate = false;
			return new SQLRepository_H2(dbConnectionInfo, logUser, logHost, isClient, serverEdition);
		case 4:
			return new SQLRepository_SqlServer(dbConnectionInfo, logUser, logHost, isClient, serverEdition);
		case 3:
			return new SQLRepository_Oracle(dbConnectionInfo, logUser, logHost, isClient, serverEdition);
		default:
			return new SQLRepository_MySql(dbConnectionInfo, logUser, logHost, isClient, serverEdition);
		}
	}
	
	/**
	 * Returns the permission bits that the current user holds in the group owning the clip's
	 * catalog, or that the current role holds when useRoles is on. When permissions are disabled
	 * it returns -1, meaning no restriction. When no row joins, for example an unknown clip or no
	 * permission entry for that group, the result is 0. isOwnClip is an optional out-parameter.
	 * Its first slot is written only when a row is found, so callers should set a default before
	 * calling.
	 */
	public synchronized int getClipPermission(final int clipID, final boolean[] isOwnClip) {
		
		if (!usePermissions) {
			return -1;
		}
	
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getClipPermission") {
			@Override
			protected Integer transaction() throws Exception {
	
				int perms = 0;
	
				ResultSet rs;
				
				// Both branches join catalog to clip through catalogID and filter on the catalog's
				// groupID. Only the permission table and its key differ: role ID against
				// c_roleperm, or user ID against c_permission.
				if (useRoles) {
					rs = execQuery("SELECT p.perms,clip.userID FROM c_roleperm p,catalog,clip WHERE p.roleID=" + currentUserRoleID + 
							" AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" + clipID);
				}
				else {
					rs = execQuery("SELECT p.perms,clip.userID FROM c_permission p,catalog,clip WHERE p.userID=" + currentUserID + 
							" AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" + clipID);
				}			

				// Only the first joined row is used; further rows, if any, are ignored.
				if (rs.next()) {
					perms = rs.getInt(1);
					int uid = rs.getInt(2);
					if (isOwnClip != null) {
						// Ownership compares the clip's stored userID with the current user, even
						// when permissions come from the role table. For example, clip.userID 17
						// with currentUserID 17 gives true.
						isOwnClip[0] = (uid == currentUserID);
					}
				}
				
				rs.close();
	
				return perms;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Same lookup as getClipPermission but keyed on a catalog ID. It returns -1 when permissions
	 * are off, 0 when no permission row matches the catalog's group, and otherwise the stored
	 * perms value of the user or the role.
	 */
	public synchronized int getCatalogPermission(final int catalogID) {

		if (!usePermissions) {
			return -1;
		}
	
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getCatalogPermission") {
			@Override
			protected Integer transaction() throws Exception {
	
				int perms = 0;
	
				ResultSet rs;
	
				if (useRoles) {
					rs = execQuery("SELECT p.perms FROM c_roleperm p,catalog c WHERE p.roleID=" + currentUserRoleID + " AND c.groupID=p.groupID AND c.id=" + catalogID);
				}
				else {
					rs = execQuery("SELECT p.perms FROM c_permission p,catalog c WHERE p.userID=" + currentUserID + " AND c.groupID=p.groupID AND c.id=" + catalogID);
				}				

				if (rs.next()) {
					perms = rs.getInt(1);
				}
				
				rs.close();
	
				return perms;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Reads the perms value for one group directly from c_roleperm or c_permission, without
	 * joining catalog. It returns -1 when permissions are off and 0 when the user or role has no
	 * row for that group.
	 */
	public synchronized int getGroupPermission(final int groupID) {

		if (!usePermissions) {
			return -1;
		}
	
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getGroupPermission") {
			@Override
			protected Integer transaction() throws Exception {

				int perms = 0;
	
				ResultSet rs;
	
				if (useRoles) {
					rs = execQuery("SELECT perms FROM c_roleperm WHERE roleID=" + currentUserRoleID + " AND groupID=" + groupID);
				}
				else {
					rs = execQuery("SELECT perms FROM c_permission WHERE userID=" + currentUserID + " AND groupID=" + groupID);
				}				
	
				if (rs.next()) {
					perms = rs.getInt(1);
				}
				
				rs.close();
	
				return perms;
			}
		};
	
		return tx.execute();
	}	
	
	/**
	 * Answers whether every bit of mask is granted in groupID; it returns true at once when
	 * permissions are off. A group-0 row that covers the whole mask grants it for every group, so
	 * group 0 acts as a global grant. Otherwise the row must be for exactly groupID. Example: mask
	 * 0x4 with rows (0, 0x1) and (12, 0x6), asking about group 12. The group-0 row fails the mask
	 * test, and the group-12 row passes and matches, so the result is true.
	 */
	public synchronized boolean hasPermission(final int mask, final int groupID) {

		if (!usePermissions) {
			return true;
		}
		
		if (currentUserID < 0) {
			// negative user ID: never the 0x80 permission, and only group 0 or below
			if ((mask & 0x80) != 0) {
				return false;
			}
			// A negative user with groupID 0 or below gets true for any mask without the bit
			// tested above, and no query runs for such a user.
			if (groupID > 0) {
				return false;
			}
			return true;
		}
	
		DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("hasPermission") {
			@Override
			protected Boolean transaction() throws Exception {
				
				ResultSet rs;
		
				if (useRoles) {
					rs = execQuery("SELECT groupID,perms FROM c_roleperm WHERE roleID=" + currentUserRoleID);
				}
				else {
					rs = execQuery("SELECT groupID,perms FROM c_permission WHERE userID=" + currentUserID);
				}
	
				while (rs.next()) {
					int gid = rs.getInt(1);
					int perms = rs.getInt(2);
					// The test demands all requested bits, not any one of them. Mask 0x6 against
					// perms 0x4 gives 0x4, which is not 0x6, so that row does not count.
					if ((perms & mask) == mask) {
						if (gid == 0) {
							return true;
						}
						// groupID > 0 guards the direct match, so a caller passing 0 or a negative
						// group can only be satisfied by a group-0 row.
						if ((groupID > 0) && (gid == groupID)) {
							return true;
						}
					}
				}
	
				return false;
			}
		};
	
		return tx.execute();
	}
	
	/**
	 * Fills the temporary catalog ID table with every catalog the current user may see under
	 * access-control lists. permissionQuery maps a group ID to its query terms. Each group becomes
	 * one clause, C.groupID = g AND (term OR term ...), and the clauses of all groups are ORed
	 * together. A catalog qualifies when any term of its own group matches, or when its group has
	 * an empty term list. Returns the number of rows inserted, or 0 when the map is empty.
	 */
	public synchronized int preparePermissions(final Map<Integer, List<CatalogQueryTerm>> permissionQuery) {

		// The table is created before the transaction starts; the clear and the INSERT inside it
		// both rely on it existing.
		createTmpCatalogIDTable();

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("preparePermissions") {

			@Override
			protected Integer transaction() throws Exception {
						
				// These flags record, across all terms, whether the final SELECT must join the
				// current user's c_user row and that user's c_role row. Only value params that
				// read user, role or user-field data set them.
				boolean joinUserTable = false;
				boolean joinRoleTable = false;
						
				// joins collects extra LEFT JOIN fragments for the whole statement. Its current
				// size is used to number the table aliases as joins are added.
				List<String> joins = new ArrayList<String>();
				List<String> whereClauses = new ArrayList<String>();
						
				for (Map.Entry<Integer, List<CatalogQueryTerm>> groupID_groupQueries : permissionQuery.entrySet()) {
		
					int groupID = groupID_groupQueries.getKey();
					List<CatalogQueryTerm> groupQueries = groupID_groupQueries.getValue();

					List<String> catalogClauses = new ArrayList<String>();
					for (CatalogQueryTerm queryTerm : groupQueries) {
						String sqlColumn;
						// catalogField picks the catalog value a term compares. 2 is the quoted
						// comment column. 3 and 4 are the name of the catalog's owning user or
						// group, reached through a new LEFT JOIN. 5 is a catalog field value for
						// the term's field definition. Any other code compares the catalog name.
						switch (queryTerm.catalogField) {
						case 2:
							sqlColumn = "C." + quote("comment");
							break;
						case 3:
						case 4:
							// User and group selectors compare the names of the catalog's owner and group.
							String ownerAlias = "CO" + joins.size();
							// The alias is CO plus the join count at that moment, so the first
							// join of the statement gets CO0. Code 3 joins c_user on C.userID;
							// code 4 joins c_group on C.groupID.
							joins.add(" LEFT JOIN " + (queryTerm.catalogField == 3 ? "c_user " : "c_group ") + ownerAlias + " ON (" + ownerAlias + ".id = C."
									+ (queryTerm.catalogField == 3 ? "userID" : "groupID") + ")");
							sqlColumn = ownerAlias + ".name";
							break;
						case 5:
							String tableAlias = "CF" + joins.size() + 1;
							joins.add(" LEFT JOIN catalogField " + tableAlias + " ON (" + tableAlias + ".catalogID = C.id AND "
									+ tableAlias + ".fieldDefID=" + queryTerm.catalogFieldDefID + ")");
							sqlColumn = tableAlias + ".value";
							break;
						default:
							sqlColumn = "C.name";
							break;
						}
		
						String sqlOperator;
						// Operator 2 becomes LIKE, so the compared value may carry SQL wildcards.
						// Every other operator code is plain equality.
						switch (queryTerm.operator) {
						case 2:
							sqlOperator = " LIKE ";
							break;
						default:
							sqlOperator = "=";
							break;
						}
		
						List<String> valueList = new ArrayList<String>();
						// Each param yields one SQL value expression: 1 the current user's name, 2
						// the role name, 3 a user field value joined through c_userField for the
						// param's field definition, 0 a quoted literal. Codes outside these add
						// nothing to the list.
						for (CatalogQueryTerm.Param valueItem : queryTerm.params) {
							switch (valueItem.field) {
							case 1:
								joinUserTable = true;
								valueList.add("c_user.name");
								break;
							case 2:
								joinUserTable = true;
								joinRoleTable = true;
								valueList.add("c_role.name");
								break;
							case 3:
								joinUserTable = true;
								String tableAlias = "UF" + joins.size() + 1;
								joins.add(" LEFT JOIN c_userField " + tableAlias + " ON ("
										+ tableAlias + ".userID = c_user.id AND "
										+ tableAlias + ".fieldDefID=" + valueItem.fieldDefID + ")");
								valueList.add(tableAlias + ".value");
								break;
							case 0:
								// Literal text goes through sqlEscape and is wrapped in single
								// quotes, so it becomes a string constant inside the generated
								// clause.
								valueList.add("'" + sqlEscape(valueItem.value, false) + "'");
								break;
							}
						}
		
						String[] values = valueList.toArray(new String[valueList.size()]);
		
						// Several value expressions are joined with sqlConcat, so a term can
						// compare a column with, say, a literal prefix followed by the user's
						// name. A single expression is used as it is. Each term must yield at
						// least one value, because values[0] is read otherwise.
						catalogClauses.add(sqlColumn + sqlOperator + (values.length > 1 ? sqlConcat(values) : values[0]));
					}
			
					// Example: group 5 with two terms gives roughly ' (C.groupID = 5 AND t1 OR t2
					// joined by buildWhereClause) '. Group 7 with no terms gives ' (C.groupID = 7)
					// ', which grants every catalog of group 7.
					whereClauses.add(" (C.groupID = " + groupID + (catalogClauses.size() > 0 ? (" AND " + buildWhereClause(catalogClauses, "OR", true)) : "") + ") ");
				}
	
				// The table is emptied even when nothing is inserted afterwards, so an empty
				// permissionQuery leaves the user with no visible catalogs in the table.
				clearTmpCatalogIDTable();
				
				// whereClauses has one entry per group, so the INSERT runs whenever at least one
				// group was given. Otherwise nothing runs and 0 is returned.
				if (joins.size() > 0 || whereClauses.size() > 0) {
		
					String sql = "INSERT INTO " + tempCatalogIDTable + " SELECT C.id FROM catalog C ";

					if (joinUserTable) {
						// The user join is an INNER JOIN on a constant ID. It attaches the current
						// user's single row to every catalog row so that value expressions can
						// read c_user columns. If that user row is missing, no catalog qualifies.
						sql += "INNER JOIN c_user ON (c_user.id = " + currentUserID + ") ";
					}
					if (joinRoleTable) {
						sql += "INNER JOIN c_role ON (c_user.roleID = c_role.id) ";
					}
					
					sql += StringUtils.join(joins, " ");
					
					sql += buildWhereClause(whereClauses, "OR", false);
					
					// The outer repository's execUpdate runs the INSERT ... SELECT. Its
					// affected-row count, the number of catalog IDs stored, becomes the
					// transaction result.
					return SQLRepository.this.execUpdate(sql);
				}
				else {
					return 0;
				}
			}
		};
	
		return tx.execute();
	}
	

	
	/**
	 * Loads every media store with its paths and each path's type in one LEFT JOIN query. Rows are
	 * ordered by store name, then media type, then path order, so the rows of one store arrive
	 * together and are folded into a single SMediaStore. A store without paths still appears once,
	 * but its paths field is left null rather than set to an empty list.
	 */
	public synchronized List<SMediaStore> getMediaStores() {

		DbConnection.Transaction<List<SMediaStore>> tx = new DbConnection.Transaction<List<SMediaStore>>("getMediaStores") {
			@Override
			protected List<SMediaStore> transaction() throws Exception {

				List<SMediaStore> mediaStores = new ArrayList<SMediaStore>();

				String sql = "SELECT mediaStore.*, mediaStorePath.*,mediaStorePathType.*"
						+ " FROM mediaStore "
						+ " LEFT JOIN mediaStorePath ON (mediaStorePath.mediaStoreID = mediaStore.id) "
						+ " LEFT JOIN mediaStorePathType ON (mediaStorePath.mediaStorePathTypeID = mediaStorePathType.id) "
						+ " ORDER BY mediaStore.name ASC, mediaStorePathType.mediaType ASC, mediaStorePath.pathOrder ASC ";
				
				final ResultSet rs = execQuery(sql);

				SMediaStore currentMediaStore = null;
				
				while (rs.next()) {
	
					// A fresh offset is used for each row. The store columns are read first, then
					// the path columns, then the path type columns, and each read continues from
					// where the previous one stopped.
					ByRef<Integer> offset = new ByRef<Integer>(0);
	
					SMediaStore mediaStore = (SMediaStore)readFromResultSet(rs, new SMediaStore(), offset);
					// The LEFT JOINed parts use readFromResultSetOrNull, so a store without paths
					// yields a null path and a null type rather than empty objects.
					SMediaStorePath path = (SMediaStorePath)readFromResultSetOrNull(rs, new SMediaStorePath(), offset);
					SMediaStorePathType pathType = (SMediaStorePathType)readFromResultSetOrNull(rs, new SMediaStorePathType(), offset);
					
					// A new store entry starts whenever the store ID changes. For further rows of
					// the same store the freshly read store object is discarded and only its path
					// is kept.
					if ((currentMediaStore == null) || (mediaStore.ID != currentMediaStore.ID)) {
						currentMediaStore = mediaStore;
						mediaStores.add(currentMediaStore);
					}
					
					// Paths are appended in row order, so within a store they follow media type
					// and then pathOrder as the ORDER BY set them.
					if (path != null) {
						path.pathType = pathType;
						if (currentMediaStore.paths == null) {
							currentMediaStore.paths = new ArrayList<SMediaStorePath>();
						}
						currentMediaStore.paths.add(path);
					}
				}
				
				rs.close();
						
				return mediaStores;
			}
		};
	
		return tx.execute();
		
	}
	
	/**
	 * Loads one store by ID with loadObject, then its paths with a second query. For an unknown ID
	 * it returns null and the path query is skipped. Unlike getMediaStores, paths is always set
	 * here, to an empty list when the store has none. The path query has no ORDER BY, so the list
	 * comes back in database order.
	 */
	public synchronized SMediaStore getMediaStore(final int mediaStoreID) {

		DbConnection.Transaction<SMediaStore> tx = new DbConnection.Transaction<SMediaStore>("getMediaStore") {

			@Override
			protected SMediaStore transaction() throws Exception {

				SMediaStore mediaStore = (SMediaStore)loadObject(new SMediaStore(), mediaStoreID);
				
				if (mediaStore != null) {
					
					mediaStore.paths = new ArrayList<SMediaStorePath>();

					String sql = "SELECT mediaStorePath.*, mediaStorePathType.* "
							+ " FROM mediaStorePath "
							+ " LEFT JOIN mediaStorePathType ON (mediaStorePath.mediaStorePathTypeID = mediaStorePathType.id) "
							+ " WHERE mediaStorePath.mediaStoreID = " + mediaStoreID;
					
					final ResultSet rs = execQuery(sql);

					while (rs.next()) {
		
						ByRef<Integer> offset = new ByRef<Integer>(0);
		
						SMediaStorePath path = (SMediaStorePath)readFromResultSet(rs,new SMediaStorePath(), offset);
						// The type comes from a LEFT JOIN, so a path whose type row is missing
						// gets a null pathType.
						SMediaStorePathType pathType = (SMediaStorePathType)readFromResultSetOrNull(rs, new SMediaStorePathType(), offset);

						path.pathType = pathType;
						mediaStore.paths.add(path);
					}
					
					rs.close();
				}
						
				return mediaStore;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Gives the store a fresh ID from getNextID, overwriting any ID the caller set. It then
	 * inserts the row and returns the same object carrying the new ID. Paths on the object are not
	 * written here; replaceMediaStorePaths handles them.
	 */
	public synchronized SMediaStore insertMediaStore(final SMediaStore sMediaStore) {
		
		DbConnection.Transaction<SMediaStore> tx = new DbConnection.Transaction<SMediaStore>("insertMediaStore") {
			@Override
			protected SMediaStore transaction() throws Exception {


				sMediaStore.ID = getNextID();
				insertObject(sMediaStore);
				
				return sMediaStore;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Writes the object back with updateObject. It returns the object when at least one row
	 * changed, or null when nothing matched, for example for an unknown ID.
	 */
	public synchronized SMediaStore updateMediaStore(final SMediaStore sMediaStore) {

		DbConnection.Transaction<SMediaStore> tx = new DbConnection.Transaction<SMediaStore>("updateMediaStore") {
			@Override
			protected SMediaStore transaction() throws Exception {

				int result = updateObject(sMediaStore);
				
				return result > 0 ? sMediaStore : null;
			}
		};
	
		return tx.execute();
	}	
	
	/**
	 * Deletes the store's paths before the store row, so no path is left pointing at a removed
	 * store. Only the store's own deletion count, 1 or 0, is returned.
	 */
	public synchronized int deleteMediaStore(final int mediaStoreID) {

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMediaStore") {
			@Override
			protected Integer transaction() throws Exception {
				
				SQLRepository.this.execUpdate("DELETE FROM mediaStorePath WHERE mediaStoreID = " + mediaStoreID);
				return SQLRepository.this.execUpdate("DELETE FROM mediaStore WHERE id = " + mediaStoreID);
			}
		};
	
		return tx.execute();
	}

	/**
	 * Returns every path row in the table. pathType is not attached and stays at whatever the
	 * object's default is.
	 */
	public synchronized List<SMediaStorePath> getMediaStorePaths() {

		DbConnection.Transaction<List<SMediaStorePath>> tx = new DbConnection.Transaction<List<SMediaStorePath>>("getMediaStorePaths") {
			@Override
			protected List<SMediaStorePath> transaction() throws Exception {

				List<SMediaStorePath> mediaStorePaths = new ArrayList<SMediaStorePath>();

				final ResultSet rs = execQuery("SELECT * FROM mediaStorePath");
				
				while (rs.next()) {
					mediaStorePaths.add(readFromResultSet(rs, new SMediaStorePath()));
				}
				
				rs.close();
						
				return mediaStorePaths;
			}
		};
	
		return tx.execute();
	}	
	
	/**
	 * Loads one path by ID, then its type with a second loadObject on the path's
	 * mediaStorePathTypeID. The path is expected to exist, because its type ID is read straight
	 * from the loaded object.
	 */
	public synchronized SMediaStorePath getMediaStorePath(final int mediaPathID) {

		DbConnection.Transaction<SMediaStorePath> tx = new DbConnection.Transaction<SMediaStorePath>("getMediaPath") {
			@Override
			protected SMediaStorePath transaction() throws Exception {

				SMediaStorePath sMediaStorePath = (SMediaStorePath)loadObject(new SMediaStorePath(), mediaPathID);
				sMediaStorePath.pathType = (SMediaStorePathType)loadObject(new SMediaStorePathType(), sMediaStorePath.mediaStorePathTypeID);
				return sMediaStorePath;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Same pattern as insertMediaStore: the caller's ID is replaced by a fresh one from getNextID
	 * before the insert, and the updated object is returned.
	 */
	public synchronized SMediaStorePath insertMediaStorePath(final SMediaStorePath sMediaPath) {
		
		DbConnection.Transaction<SMediaStorePath> tx = new DbConnection.Transaction<SMediaStorePath>("insertMediaPath") {
			@Override
			protected SMediaStorePath transaction() throws Exception {

				sMediaPath.ID = getNextID();
				insertObject(sMediaPath);
				
				return sMediaPath;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Returns the path when updateObject changed a row, otherwise null.
	 */
	public synchronized SMediaStorePath updateMediaStorePath(final SMediaStorePath sMediaPath) {

		DbConnection.Transaction<SMediaStorePath> tx = new DbConnection.Transaction<SMediaStorePath>("updateMediaPath") {
			@Override
			protected SMediaStorePath transaction() throws Exception {

				int result = updateObject(sMediaPath);
				
				return result > 0 ? sMediaPath : null;
			}
		};
	
		return tx.execute();
	}
	
	/**
	 * Replaces the whole path list of one store. All existing paths are deleted, then each given
	 * path is inserted with a new ID and with mediaStoreID forced to this store, overwriting the
	 * caller's values. Order comes from each path's own pathOrder; the list position is not
	 * stored. An empty list leaves the store without paths. The constant 1 returned inside is not
	 * passed on to the caller.
	 */
	public synchronized void replaceMediaStorePaths(final int mediaStoreID, final List<SMediaStorePath> mediaStorePaths) {

		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateMediaPath") {
			@Override
			protected int updateTransaction() throws Exception {
				
				SQLRepository.this.execUpdate("DELETE FROM mediaStorePath WHERE mediaStoreID = " + mediaStoreID);

				for (SMediaStorePath mediaStorePath : mediaStorePaths) {
					mediaStorePath.ID = getNextID();
					mediaStorePath.mediaStoreID = mediaStoreID;
					insertObject(mediaStorePath);
				}
				
				return 1;
			}
		};
	
		tx.execute();
	}
	
	/**
	 * Deletes one path row by its ID and returns 1 or 0.
	 */
	public synchronized int deleteMediaStorePath(final int mediaPathId) {

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMediaPath") {
			@Override
			protected Integer transaction() throws Exception {
				return SQLRepository.this.execUpdate("DELETE FROM mediaStorePath WHERE id = " + mediaPathId);
			}
		};
	
		return tx.execute();
	}
	
	/**
	 * Returns every path type row. This method is not synchronized, unlike its neighbours, so it
	 * can run while another thread is inside a synchronized method of the same repository.
	 */
	public List<SMediaStorePathType> getMediaStorePathTypes() {

		DbConnection.Transaction<List<SMediaStorePathType>> tx = new DbConnection.Transaction<List<SMediaStorePathType>>("getMediaStorePathTypes") {
			@Override
			protected List<SMediaStorePathType> transaction() throws Exception {

				List<SMediaStorePathType> mediaStorePathTypes = new ArrayList<SMediaStorePathType>();

				final ResultSet rs = execQuery("SELECT * FROM mediaStorePathType");
				
				while (rs.next()) {
					mediaStorePathTypes.add(readFromResultSet(rs, new SMediaStorePathType()));
				}
				
				rs.close();
						
				return mediaStorePathTypes;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Loads one path type by ID through loadObject.
	 */
	public synchronized SMediaStorePathType getMediaStorePathType(final int mediaStorePathTypeID) {

		DbConnection.Transaction<SMediaStorePathType> tx = new DbConnection.Transaction<SMediaStorePathType>("getMediaStorePathType") {
			@Override
			protected SMediaStorePathType transaction() throws Exception {

				return (SMediaStorePathType)loadObject(new SMediaStorePathType(), mediaStorePathTypeID);
			}
		};
	
		return tx.execute();
	}

	/**
	 * Same pattern as insertMediaStore: a fresh ID from getNextID replaces the caller's before the
	 * insert.
	 */
	public synchronized SMediaStorePathType insertMediaPathType(final SMediaStorePathType sMediaStorePathType) {
		
		DbConnection.Transaction<SMediaStorePathType> tx = new DbConnection.Transaction<SMediaStorePathType>("insertMediaPathType") {
			@Override
			protected SMediaStorePathType transaction() throws Exception {

				sMediaStorePathType.ID = getNextID();
				insertObject(sMediaStorePathType);
				
				return sMediaStorePathType;
			}
		};
	
		return tx.execute();
	}

	/**
	 * Returns the type when updateObject changed a row, otherwise null.
	 */
	public synchronized SMediaStorePathType updateMediaPathType(final SMediaStorePathType sMediaStorePathType) {

		DbConnection.Transaction<SMediaStorePathType> tx = new DbConnection.Transaction<SMediaStorePathType>("updateMediaPathType") {
			@Override
			protected SMediaStorePathType transaction() throws Exception {

				int result = updateObject(sMediaStorePathType);
				
				return result > 0 ? sMediaStorePathType : null;
			}
		};
	
		return tx.execute();
	}
	
	/**
	 * Deletes the type only when no mediaStorePath row refers to it. A type still in use is kept
	 * and 0 is returned, the same result as for an unknown ID.
	 */
	public synchronized int deleteMediaPathType(final int mediaStorePathTypeID) {

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMediaPathType") {
			@Override
			protected Integer transaction() throws Exception {
				return SQLRepository.this.execUpdate("DELETE FROM mediaStorePathType WHERE id = " + mediaStorePathTypeID +
						" AND mediaStorePathType.id NOT IN (SELECT mediaStorePathTypeID FROM mediaStorePath)");
			}
		};
	
		return tx.execute();
	}

	/**
	 * Builds a filtered audit-log query in which every filter is optional. minTime and maxTime
	 * apply when above 0, with the lower bound inclusive and the upper exclusive. logUser applies
	 * when non-null, as a substring match. type applies when 0 or more. details and objectID form
	 * one ORed group. maxResults, when set, caps the rows and, without an explicit sort, orders
	 * them newest first so the cap keeps the latest entries.
	 */
	public synchronized List<SAuditLog> getLogEntries(final long minTime, final long maxTime, final String logUser, final int type, final String details, final int objectType, final int objectID, final String sortBy, final String sortDir, final Integer maxResults) {
		DbConnection.Transaction<List<SAuditLog>> tx = new DbConnection.Transaction<List<SAuditLog>>("getLogEntries") {
			protected List<SAuditLog> transaction() throws Exception {
				List<String> andClauses = new ArrayList<String>();
				if (minTime > 0)
					andClauses.add("time >="+minTime);
				if (maxTime > 0)
					andClauses.add("time <"+maxTime);
				if (logUser != null)
					andClauses.add("logUser LIKE '%"+sqlEscape(logUser,true)+"%'");
				if (type >= 0)
					andClauses.add("type ="+type);
				// Details and object filters are ORed inside one parenthesised clause. Example:
				// details 'copy', objectType 3, objectID 42 gives (details LIKE '%copy%' OR action
				// LIKE '%copy%' OR (objectType=3 AND objectID=42)). With objectType 0 or below
				// only objectID is compared.
				if (details != null || objectID >= 0) {
					String detailsClause = "";
					if (details != null)
						detailsClause += "details LIKE '%"+sqlEscape(details,true)+"%' OR action LIKE '%"+sqlEscape(details,true)+"%'";
					if (objectID >= 0) {
						if (detailsClause.length() > 0)
							detailsClause += " OR ";
						if (objectType > 0)
							detailsClause += " (objectType="+objectType+" AND objectID="+objectID+")";
						else
							detailsClause += " objectID="+objectID;
					}
					andClauses.add("("+detailsClause+")");
				}
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT ");
				// TOP is written only when the dialect flag useTop is set. limitClause is appended
				// at the end whenever maxResults is set, and what it produces for each dialect is
				// decided there.
				if (maxResults != null && useTop)
					sql.append("TOP "+maxResults+" ");
				sql.append(" time,userID,logUser,host,action,details,type,numClips,objectType,objectID,data ");
				sql.append(" FROM auditLog ");
				sql.append(buildWhereClause(andClauses));
				if (sortBy != null)
					sql.append(" ORDER BY "+safeIdentifier(sortBy)+safeSortDir(sortDir));
				else if (maxResults != null)
					sql.append(" ORDER BY time DESC");
				if (maxResults != null)
					sql.append(limitClause(maxResults,false));
				ArrayList<SAuditLog> results = new ArrayList<SAuditLog>();
				ResultSet rs = execQuery(sql.toString());
				while (rs.next()) {
					SAuditLog entry = readAuditLog(rs);
					results.add(entry);
				}
				rs.close();
				return results;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Does nothing in this class; a subclass may override it.
	 */
	public synchronized void flushTables() {
	}
	
	/**
	 * Records whether the server is running by keeping at most one 'Running' row in the version
	 * table, holding logHost. On start, with up true, the row is replaced; on stop it is deleted.
	 * When a boolean system property is set, the previous state is checked first. Finding a row at
	 * start-up, or none at shut-down, prints a warning banner and writes an audit entry.
	 */
	public synchronized void setRunning(final boolean up) {
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("setRunning") {
			protected int updateTransaction() throws Exception {
				if (Boolean.getBoolean("catdv.shutdownChecks")) {
					ResultSet rs = execQuery("SELECT * FROM version WHERE type='Running'");
					// rs.next() is true when a Running row exists. It equals up when start-up
					// finds a leftover row, for example from a run that ended without calling
					// setRunning(false), or when shut-down finds none.
					if (rs.next() == up) {
						System.out.println("***********************************************************************************");
						System.out.println("********  WARNING: CatDV Server was not shut down / started up properly!!  ********");
						System.out.println("***********************************************************************************");
						logAction(1, "Error: "+(up?"Start":"Stop")+" server", "Server wasn't shut down/started up properly");
					}
					rs.close();
				}
				// The delete runs in both directions, so a start never leaves two Running rows
				// behind.
				execUpdate("DELETE FROM version WHERE type='Running'");
				if (up) {
					PreparedStatement stmt = prepareStatement("INSERT INTO version VALUES('Running', ?)");
					writeString(stmt, 1, logHost);
					stmt.executeUpdate();
					stmt.close();
				}
				return 1;
			}
		};
		tx.execute();
	}

	/**
	 * Returns the version string stored under type 'DB Schema', or the text <NONE> when that row
	 * is absent.
	 */
	public synchronized String getSchemaVersion() {
		DbConnection.Transaction<String> tx = new DbConnection.Transaction<String>("getSchemaVersion") {
			protected String transaction() throws Exception {
				ResultSet rs = execQuery("SELECT version FROM version WHERE type='DB Schema'");
				String result;
				if (rs.next()) {
					result = readString(rs, 1);
				}
				else {
					result = "<NONE>";
				}
				rs.close();
				return result;
			}
		};
		return tx.execute();
	}

	/**
	 * Appends a multi-line text report to buff and returns the total clip count, recycle-bin clips
	 * included. Two separate transactions run. The first reads product and driver details from
	 * JDBC metadata plus the instance count. The second adds the database size when known,
	 * per-table counts, the current maximum ID and every version-table row as 'type: value'.
	 */
	public synchronized int appendStats(final StringBuffer buff) {
		DbConnection.UpdateTransaction tx1 = new DbConnection.UpdateTransaction("appendStats - 1") {
			protected int updateTransaction() throws Exception {
				DatabaseMetaData dbInfo = getMetaData();
				buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion()).append("\n");
				String ver = dbInfo.getDriverVersion();
				// The driver version is cut at the first ' (', so 'abc (def)' becomes 'abc'. The
				// test is > 0 rather than >= 0, so a string that starts with ' (' is kept whole.
				if (ver.indexOf(" (") > 0)
					ver = ver.substring(0,ver.indexOf(" ("));
				buff.append("Driver: ").append(ver).append("\n");
				buff.append("Instances: ").append(instanceCount).append("\n");
				return 1;
			}
		};
		tx1.execute();
		
		DbConnection.Transaction<Integer> tx2 = new DbConnection.Transaction<Integer>("appendStats - 2") {
			protected Integer transaction() throws Exception {
				String sz = getDatabaseSize();
				if (sz != null)
					buff.append("Database Size: ").append(sz).append("\n");
				int numClips = appendTableSizes(buff);
				buff.append("Max ID: ").append(getCurrentMaxID()).append("\n");
				ResultSet rs = execQuery("SELECT * FROM version");
				while (rs.next()) {
					buff.append(readString(rs,1)).append(": ").append(readString(rs,2)).append("\n");
				}
				rs.close();
				return numClips;
			}
		};
		return tx2.execute();
	}
	
	/**
	 * Appends one 'Name: count' line per table and returns the raw clip count. With the recycle
	 * bin in use, catalog-0 clips are shown apart: 1000 clips with 40 in catalog 0 print 'Clips:
	 * 960 + 40'. Without it the line shows the full count. Each count is a separate COUNT(*)
	 * query.
	 */
	protected int appendTableSizes(final StringBuffer buff) throws SQLException {
		buff.append("Catalogs: ").append(execCountQuery("SELECT COUNT(*) FROM catalog")).append("\n");
		
		int numClips = execCountQuery("SELECT COUNT(*) FROM clip");
		int numTrash = execCountQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
		if (!useRecycleBin)
			numTrash = 0;
		buff.append("Clips: ").append(numClips-numTrash);
		if (useRecycleBin) {
			buff.append(" + ").append(numTrash);
		}
		buff.append("\n");
		buff.append("ClipFields: ").append(execCountQuery("SELECT COUNT(*) FROM clipField")).append("\n");
		buff.append("Metaclips: ").append(execCountQuery("SELECT COUNT(*) FROM metaclip")).append("\n");
		buff.append("Clip Usages: ").append(execCountQuery("SELECT COUNT(*) FROM clipUsage")).append("\n");
		buff.append("Tapes: ").append(execCountQuery("SELECT COUNT(*) FROM tapeInfo")).append("\n");
		buff.append("Thumbnails: ").append(execCountQuery("SELECT COUNT(*) FROM thumbnail")).append("\n");
		buff.append("SourceMedias: ").append(execCountQuery("SELECT COUNT(*) FROM sourceMedia")).append("\n");
		buff.append("SourceMediaFields: ").append(execCountQuery("SELECT COUNT(*) FROM sourceMediaField")).append("\n");
		buff.append("ImportSources: ").append(execCountQuery("SELECT COUNT(*) FROM importSource")).append("\n");
		buff.append("ImportSourceFields: ").append(execCountQuery("SELECT COUNT(*) FROM importSourceField")).append("\n");
		buff.append("FieldDefinitions: ").append(execCountQuery("SELECT COUNT(*) FROM fieldDefinition")).append("\n");
		buff.append("Audit Log: ").append(execCountQuery("SELECT COUNT(*) FROM auditLog")).append("\n");
		return numClips;
	}	
	
	/**
	 * Builds a one-line summary from the catalog count, with the database size appended when
	 * getDatabaseSize reports one.
	 */
	public synchronized String getShortStats() {
		DbConnection.Transaction<String> tx = new DbConnection.Transaction<String>("getShortStats") {
			protected String transaction() throws Exception {
				StringBuffer sb = new StringBuffer();
				sb.append(execCountQuery("SELECT COUNT(*) FROM catalog")).append(" catalogs, ");
				String sz = getDatabaseSize();
				if (sz != null)
					sb.append(", ").append(sz);
				return sb.toString();
			}
		};
		return tx.execute();
	}
	
	/**
	 * Returns null in this class. Callers here treat null as 'size unknown' and leave the size
	 * line out; a subclass may override this to report a size.
	 */
	public synchronized String getDatabaseSize() {
		return null;
	}

	/**
	 * Lists permission rows, filtered by userID and/or groupID when each is 0 or more. With roles
	 * on, each user's permissions are derived by joining c_roleperm to c_user on roleID, so every
	 * user with a role yields one row per group of that role. Without roles, c_permission is read
	 * directly. checkEnterprise runs first, outside the transaction.
	 */
	public synchronized List<SPermission> getPermissions(final int userID, final int groupID) {
		checkEnterprise();
		DbConnection.Transaction<List<SPermission>> tx = new DbConnection.Transaction<List<SPermission>>("getPermissions") {
			protected List<SPermission> transaction() throws Exception {
				ArrayList<SPermission> results = new ArrayList<SPermission>();
				String sql;
				if (useRoles) {
					sql = "SELECT u.id, p.groupID, p.perms FROM c_roleperm p, c_user u WHERE p.roleID=u.roleID";
					if (userID >= 0)
						sql += " AND u.id="+userID;
					if (groupID >= 0)
						sql += " AND p.groupID="+groupID;
				}
				else {
					sql = "SELECT * FROM c_permission";
					// WHERE and AND are added only as needed. userID 3 with groupID -1 gives
					// 'WHERE userID=3'; both at -1 give no WHERE at all.
					if (userID >= 0 || groupID >= 0)
						sql += " WHERE ";
					if (userID >= 0)
						sql += "userID="+userID;
					if (userID >= 0 && groupID >= 0)
						sql += " AND ";
					if (groupID >= 0)
						sql += "groupID="+groupID;
				}
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					SPermission perm = readPermission(rs);
					results.add(perm);
				}
				rs.close();
				return results;
			}
		};
		return tx.execute();
	}

	/**
	 * Lists users with their role name, optionally with arrayIndex-0 user fields. groupID 0 or
	 * more limits the list to users holding a permission row in that group, through their role or
	 * directly. includeInactive false drops users whose inactive column is set and non-zero. With
	 * fields, each user spans one joined row per field, so rows are ordered by user ID for
	 * folding.
	 */
	public synchronized List<SUser> getUsers(final int groupID, final boolean includeFields, final boolean includeInactive, final Map<Integer, SFieldDefinition> fieldDefLookup) {
		checkEnterprise();
		DbConnection.Transaction<List<SUser>> tx = new DbConnection.Transaction<List<SUser>>("getUsers") {
			protected List<SUser> transaction() throws Exception {
				String sql = "SELECT U.*, R.name " + (includeFields ? ",UF.*" : "") +
					         "FROM c_user U LEFT JOIN c_role R ON (U.roleID = R.id) ";
				if (useRoles && groupID >= 0)
					sql += "INNER JOIN c_roleperm RP ON (U.roleID=RP.roleID AND RP.groupID="+groupID+") ";
				else if (groupID >= 0)
					sql += "INNER JOIN c_permission P ON (U.id=P.userID AND P.groupID="+groupID+") ";
				if (includeFields)
					sql += "LEFT JOIN c_userField UF ON (UF.arrayIndex = 0 AND UF.userID = U.id) ";
				if (!includeInactive)		// a user is active when inactive is null or 0
					sql += "WHERE U.inactive IS NULL OR U.inactive = 0 ";
				if (includeFields)
					sql += "ORDER BY U.id ASC";
				ArrayList<SUser> sUsers = new ArrayList<SUser>();
				ResultSet rs = execQuery(sql);
				// hasMore starts the loop with the first row. readFieldsOptional receives it by
				// reference, so it can move the cursor past a user's field rows and report whether
				// another row remains. Without fields it must still advance one row per user for
				// the loop to end.
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SUser user = readUserAndRoleName(rs,offset);
					user.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);
					sUsers.add(user);
				}
				rs.close();
				return sUsers;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Loads one user with role name by ID, or returns null when absent. Inactive users are
	 * included.
	 */
	public synchronized SUser getUser(final int userID) {
		checkEnterprise();
		DbConnection.Transaction<SUser> tx = new DbConnection.Transaction<SUser>("getUser(userID)") {
			protected SUser transaction() throws Exception {
				ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.id="+userID);
				SUser user = rs.next() ? readUserAndRoleName(rs) : null;
				rs.close();
				return user;
			}
		};
		return tx.execute();
	}

	/**
	 * Loads user 0 with its role name, like getUser(0) but without the checkEnterprise call.
	 */
	public synchronized SUser getSystemUser() {
		DbConnection.Transaction<SUser> tx = new DbConnection.Transaction<SUser>("getSystemUser") {
			protected SUser transaction() throws Exception {
				ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.id=0");
				SUser user = rs.next() ? readUserAndRoleName(rs) : null;
				rs.close();
				return user;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Looks up a user by exact name through a prepared statement. Inactive users are skipped
	 * unless includeInactive is set. Only the first matching row is returned.
	 */
	public synchronized SUser getUser(final String userName, final boolean includeInactive) {
		checkEnterprise();
		DbConnection.Transaction<SUser> tx = new DbConnection.Transaction<SUser>("getUser(userName)") {
			protected SUser transaction() throws Exception {
				PreparedStatement stmt = prepareStatement("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.name=? "
						                                    + (!includeInactive ? "AND (u.inactive IS NULL OR u.inactive = 0)" : "") );
				writeString(stmt, 1, userName);
				ResultSet rs = stmt.executeQuery();
				SUser user = rs.next() ? readUserAndRoleName(rs) : null;
				stmt.close();
				return user;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Finds a user whose name is userName followed by '@' and anything, so 'sam' matches
	 * 'sam@host'. When onlyIfUnique is false, an extra condition drops every match whenever a user
	 * named exactly userName exists. Inactive users are excluded unless includeInactive. The first
	 * matching row is returned.
	 */
	public synchronized SUser getLinkedUser(final String userName, final boolean onlyIfUnique, final boolean includeInactive) {
		checkEnterprise();
		DbConnection.Transaction<SUser> tx = new DbConnection.Transaction<SUser>("getLinkedUser(userName)") {
			protected SUser transaction() throws Exception {
				ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.name LIKE '"+sqlEscape(userName,true)+"@%' "
						                   +(!onlyIfUnique ? "AND '"+sqlEscape(userName,false)+"' NOT IN (SELECT name FROM c_user) " : "")
						                   + (!includeInactive ? "AND (u.inactive IS NULL OR u.inactive = 0)" : ""));
				return rs.next() ? readUserAndRoleName(rs) : null;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns one user's field values with their definitions attached. Only arrayIndex-0 rows are
	 * read. replaceFields stores the full value there, so the per-line element rows are not
	 * needed.
	 */
	public synchronized List<SField> getUserFields(final int userID) {
		DbConnection.Transaction<List<SField>> tx = new DbConnection.Transaction<List<SField>>("getUserFields") {
			protected List<SField> transaction() throws Exception {
				ArrayList<SField> userFields = new ArrayList<SField>();
				ResultSet rs = execQuery("SELECT c_userField.*, fieldDefinition.* FROM c_userField INNER JOIN fieldDefinition ON (c_userField.fieldDefID = fieldDefinition.ID) WHERE c_userField.userID = "+userID+" AND c_userField.arrayIndex = 0");
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SField userField = readField(rs,offset);
					userField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
					userFields.add(userField);
				}
				rs.close();
				return userFields;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns the groups in which a user holds permissions, through the user's role when roles are
	 * on. A negative userID returns every group. Membership of group 0 widens the result to every
	 * group, matching how hasPermission treats group 0 as a global grant.
	 */
	public synchronized SGroup[] getGroupsForUser(final int userID) {
		checkEnterprise();
		DbConnection.Transaction<SGroup[]> tx = new DbConnection.Transaction<SGroup[]>("getGroupsForUser") {
			protected SGroup[] transaction() throws Exception {
				ArrayList<SGroup> results = new ArrayList<SGroup>();
				boolean onlyUsersGroups = (userID >= 0);
				String sql = "SELECT g.* FROM c_group g";
				if (onlyUsersGroups) {
					if (useRoles)
						sql += ",c_roleperm p,c_user u WHERE g.id=p.groupID AND p.roleID=u.roleID AND u.id="+userID;
					else
						sql += ",c_permission p WHERE g.id=p.groupID AND p.userID="+userID;
				}
				ResultSet rs = execQuery(sql);
				boolean memberOfGroup0 = false;
				while (rs.next()) {
					SGroup group = readGroup(rs);
					if (group.ID == 0)
						memberOfGroup0 = true;
					results.add(group);
				}
				rs.close();
				// The second query clears the list before refilling it, so groups found by the
				// first query are not repeated.
				if (onlyUsersGroups && memberOfGroup0) {
					rs = execQuery("SELECT * FROM c_group");
					results.clear();
					while (rs.next()) {
						SGroup group = readGroup(rs);
						results.add(group);
					}
					rs.close();
				}
				return results.toArray(new SGroup[results.size()]);
			}
		};
		return tx.execute();
	}
	
	/**
	 * Returns every row of c_group.
	 */
	public synchronized List<SGroup> getGroups() {
		checkEnterprise();
		DbConnection.Transaction<List<SGroup>> tx = new DbConnection.Transaction<List<SGroup>>("getGroups") {
			protected List<SGroup> transaction() throws Exception {
				ArrayList<SGroup> results = new ArrayList<SGroup>();
				ResultSet rs = execQuery("SELECT * FROM c_group");
				while (rs.next()) {
					results.add(readGroup(rs));
				}
				rs.close();
				return results;
			}
		};
		return tx.execute();
	}

	/**
	 * Loads one group by ID, or returns null when absent.
	 */
	public synchronized SGroup getGroup(final int groupID) {
		checkEnterprise();
		DbConnection.Transaction<SGroup> tx = new DbConnection.Transaction<SGroup>("getGroup") {
			protected SGroup transaction() throws Exception {
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE id="+groupID);
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();
				return group;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Loads group 0 without the checkEnterprise call that getGroup makes.
	 */
	public synchronized SGroup getSystemGroup() {
		DbConnection.Transaction<SGroup> tx = new DbConnection.Transaction<SGroup>("getSystemGroup") {
			protected SGroup transaction() throws Exception {
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE id=0");
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();
				return group;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Looks up a group by exact name using an escaped string literal; the first match is returned,
	 * or null.
	 */
	public synchronized SGroup getGroup(final String groupName) {
		checkEnterprise();
		DbConnection.Transaction<SGroup> tx = new DbConnection.Transaction<SGroup>("getGroup") {
			protected SGroup transaction() throws Exception {
				ResultSet rs = execQuery("SELECT * FROM c_group WHERE name='"+sqlEscape(groupName,false)+"'");
				SGroup group = rs.next() ? readGroup(rs) : null;
				rs.close();
				return group;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns one more than the highest userFieldIndex in use, or 0 when none is set. MAX over no
	 * rows is SQL NULL, and getInt reads it as 0. wasNull is therefore checked after adding 1, to
	 * turn that 1 back into 0. Example: indexes 0, 1 and 4 give 5; no indexes give 0.
	 */
	public synchronized int getNextUserFieldIndex() {
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getAllFieldDefinitions") {
			protected Integer transaction() throws Exception {
				ResultSet rs = execQuery("SELECT MAX(userFieldIndex) FROM fieldDefinition WHERE userFieldIndex IS NOT NULL");
				rs.next();
				int nextUserFieldIndex = rs.getInt(1)+1;
				if (rs.wasNull())
					nextUserFieldIndex = 0;
				rs.close();
				return nextUserFieldIndex;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns every field definition row with no ordering or filter.
	 */
	public synchronized List<SFieldDefinition> getAllFieldDefinitions() {
		DbConnection.Transaction<List<SFieldDefinition>> tx = new DbConnection.Transaction<List<SFieldDefinition>>("getAllFieldDefinitions") {
			protected List<SFieldDefinition> transaction() throws Exception {
				List<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
				ResultSet rs = execQuery("SELECT * FROM fieldDefinition");
				while (rs.next()) {
					fieldDefinitions.add(readFromResultSet(rs, new SFieldDefinition()));
				}
				rs.close();
				return fieldDefinitions;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns the definitions whose fieldGroupID is NULL, meaning they belong to no field group.
	 */
	public synchronized List<SFieldDefinition> getOrphanedFieldDefinitions() {
		DbConnection.Transaction<List<SFieldDefinition>> tx = new DbConnection.Transaction<List<SFieldDefinition>>("getOrphanedFieldDefinitions") {
			protected List<SFieldDefinition> transaction() throws Exception {
				List<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
				ResultSet rs = execQuery("SELECT * FROM fieldDefinition WHERE fieldGroupID IS NULL");
				while (rs.next()) {
					fieldDefinitions.add(readFromResultSet(rs, new SFieldDefinition()));
				}
				rs.close();
				return fieldDefinitions;
			}
		};
		return tx.execute();
	}

	/*
	 * Object fields
	 */
	
	public synchronized List<SFieldDefinition> getAllUserFieldDefinitions()
	{
		// Returns only definitions that have a userFieldIndex and an existing field group, because
		// of the INNER JOIN, sorted by that index. Each definition gets its fieldGroup, read from
		// the same row after the definition's own columns.
		DbConnection.Transaction<List<SFieldDefinition>> tx = new DbConnection.Transaction<List<SFieldDefinition>>("getAllUserFieldDefinitions")
		{
			protected List<SFieldDefinition> transaction() throws Exception
			{
				List<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
				ResultSet rs = execQuery("SELECT fieldDefinition.*, fieldGroup.*   FROM fieldDefinition INNER JOIN fieldGroup ON (fieldDefinition.fieldGroupID = fieldGroup.ID) WHERE userFieldIndex IS NOT NULL ORDER BY userFieldIndex ASC");
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SFieldDefinition fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition(), offset);
					fieldDefinition.fieldGroup = (SFieldGroup)readFromResultSet(rs, new SFieldGroup(), offset);
					fieldDefinitions.add(fieldDefinition);
				}
				rs.close();
				return fieldDefinitions;
			}
		};
		return tx.execute();
	}
	

	/**
	 * Searches field definitions with optional filters: group ID, a substring matched against
	 * identifier, origin or name, and a set of memberOfClassID values. Optional joins add each
	 * definition's field group, as an INNER join so definitions without a group drop out, and its
	 * picklist as a LEFT join. Results are sorted by group name when groups are included, then by
	 * definition name.
	 */
	public synchronized List<SFieldDefinition> queryFieldDefinitions(Integer fieldGroupID, String filter, int[] memberOfClassIDs, boolean includeFieldGroup, boolean includePicklists, boolean includePicklistValues)
	{
		DbConnection.Transaction<List<SFieldDefinition>> tx = new DbConnection.Transaction<List<SFieldDefinition>>("queryFieldDefinitions")
		{
			protected List<SFieldDefinition> transaction() throws Exception
			{
				List<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
				String sql = "SELECT fieldDefinition.*";
				if (includeFieldGroup) sql += ", fieldGroup.*";
				if (includePicklists || includePicklistValues) sql += ", picklist.*";
				sql += " FROM fieldDefinition";
				if (includeFieldGroup) sql += " INNER JOIN fieldGroup ON (fieldDefinition.fieldGroupID = fieldGroup.id) ";
				if (includePicklists || includePicklistValues) sql += " LEFT JOIN picklist ON (picklist.fieldDefID = fieldDefinition.id) ";
				
				List<String> whereTerms = new ArrayList<String>();
				if (fieldGroupID != null) whereTerms.add(" fieldGroupID = ? ");
				boolean applyFilter = !StringUtils.isNullOrEmpty(filter);
				if (applyFilter) whereTerms.add(" (fieldDefinition.identifier LIKE ? OR fieldDefinition.origin LIKE ? OR fieldDefinition.name LIKE ?)");
				// Class IDs are joined straight into an IN list, so {1, 4} gives ' memberOfClassID
				// IN (1,4)'. An empty array adds no term.
				if (memberOfClassIDs != null && memberOfClassIDs.length > 0) {
					String memberOfTerm = " memberOfClassID IN (";
					for (int i = 0; i < memberOfClassIDs.length; ++i) memberOfTerm += ((i > 0) ? "," : "") + Integer.toString(memberOfClassIDs[i]);
					memberOfTerm += ")";
					whereTerms.add(memberOfTerm);
				}
				sql += buildWhereClause(whereTerms);
				
				sql += " ORDER BY " + ((includeFieldGroup) ? " fieldGroup.name," : "") + " fieldDefinition.name";
				
				PreparedStatement stmt = prepareStatement(sql);
				// param counts placeholders in the order the WHERE terms were added: fieldGroupID
				// first, then the three filter LIKEs. Adding a new bound term means keeping both
				// lists in the same order.
				int param = 0;
				if (fieldGroupID != null) { ++param; stmt.setInt(param, fieldGroupID); }
				if (applyFilter) {
					// The filter is wrapped in % on both sides for a substring match. Any % or _
					// inside it is passed on as typed and acts as a LIKE wildcard.
					++param; stmt.setString(param, "%" + filter + "%");
					++param; stmt.setString(param, "%" + filter + "%");
					++param; stmt.setString(param, "%" + filter + "%");
				}
				
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SFieldDefinition fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition(), offset);
					if (includeFieldGroup) fieldDefinition.fieldGroup = (SFieldGroup)readFromResultSet(rs, new SFieldGroup(), offset);
					if (includePicklists || includePicklistValues) {
						fieldDefinition.picklist = (SPicklist)readFromResultSetOrNull(rs, new SPicklist(), offset);
						if (fieldDefinition.picklist != null && includePicklistValues) {
							// Values are split on newline here with String.split, whereas other
							// methods call SPicklist.unpackValues. A null packedValues gives null
							// values, and packedValues is cleared afterwards either way.
							fieldDefinition.picklist.values = (fieldDefinition.picklist.packedValues != null) ? fieldDefinition.picklist.packedValues.split("\n") : null;
							fieldDefinition.picklist.packedValues = null;
						}
					}
					fieldDefinitions.add(fieldDefinition);
				}
				rs.close();
				stmt.close();
				
				return fieldDefinitions;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Loads one definition by ID through a prepared statement; null when absent.
	 */
	public synchronized SFieldDefinition getFieldDefinition(final int fieldDefinitionID)
	{
		DbConnection.Transaction<SFieldDefinition> tx = new DbConnection.Transaction<SFieldDefinition>("getFieldDefinition(fieldDefinitionID)")
		{
			protected SFieldDefinition transaction() throws Exception
			{
				PreparedStatement stmt = prepareStatement("SELECT fieldDefinition.* FROM fieldDefinition WHERE id = ?");
				stmt.setInt(1, fieldDefinitionID);
				ResultSet rs = stmt.executeQuery();
				SFieldDefinition fieldDefinition = null;
				if (rs.next()) fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition());
				rs.close();
				stmt.close();
				return fieldDefinition;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Looks up a definition by class and identifier; the identifier goes through sqlStringLiteral.
	 * The first match is returned, or null.
	 */
	public synchronized SFieldDefinition getFieldDefinition(final int memberOfClassID, final String identifier)
	{
		DbConnection.Transaction<SFieldDefinition> tx = new DbConnection.Transaction<SFieldDefinition>("getFieldDefinition(memberOfClassID,identifier)")
		{
			protected SFieldDefinition transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT fieldDefinition.* "
						+ " FROM fieldDefinition "
						+ " WHERE memberOfClassID = " + memberOfClassID
						+ " AND identifier = " + sqlStringLiteral(identifier, false)
					);
				SFieldDefinition fieldDefinition = null;
				if (rs.next()) fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition());
				rs.close();
				return fieldDefinition;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Returns the definition holding the given userFieldIndex, or null.
	 */
	public synchronized SFieldDefinition getFieldDefinitionByUserFieldIndex(final int userFieldIndex)
	{
		DbConnection.Transaction<SFieldDefinition> tx = new DbConnection.Transaction<SFieldDefinition>("getFieldDefinitionByUserFieldIndex()")
		{
			protected SFieldDefinition transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT fieldDefinition.* FROM fieldDefinition WHERE userFieldIndex = " + userFieldIndex);
				SFieldDefinition fieldDefinition = null;
				if (rs.next()) fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition());
				rs.close();
				return fieldDefinition;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Inserts the definition exactly as given. Unlike the media store inserts, no ID is assigned
	 * here, so the caller must set one.
	 */
	public synchronized void insertFieldDefinition(final SFieldDefinition fieldDefinition)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertFieldDefinition")
		{
			protected int updateTransaction() throws Exception
			{
				return insertObject(fieldDefinition);
			}
		};
		tx.execute();
	}
	
	
	/**
	 * Writes the definition back and returns updateObject's row count.
	 */
	public synchronized int updateFieldDefinition(final SFieldDefinition fieldDefinition)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateFieldDefinition")
		{
			protected int updateTransaction() throws Exception
			{
				return updateObject(fieldDefinition);
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Moves several definitions to new user field indexes at once. The first UPDATE sets every
	 * affected index to NULL before any new value is written, so a swap such as A 0→1 and B 1→0
	 * never has two rows holding one index. It returns the count from that clearing step, the
	 * number of given IDs that exist. The map must not be empty, because its keys form the IN
	 * list.
	 */
	public synchronized int updateUserFieldIndex(final Map<Integer,Integer> userFieldIndexChanges)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateUserFieldIndex")
		{
			protected int updateTransaction() throws Exception
			{
				int[] fieldDefIDs = ArrayUtils.toIntArray(userFieldIndexChanges.keySet());
				// Clear the old indexes first so that the new ones can be assigned without clashes
				int rows = execUpdate("UPDATE fieldDefinition SET userFieldIndex = NULL WHERE id IN (" + Util.join(fieldDefIDs, ",") + ")");
				for (int i = 0; i < fieldDefIDs.length; ++i) {
					execUpdate("UPDATE fieldDefinition SET userFieldIndex = " + userFieldIndexChanges.get(fieldDefIDs[i]) + " WHERE id = " + fieldDefIDs[i]);
				}
				return rows;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Finds parents in fieldTable that hold an arrayIndex-0 value for the kept definition and also
	 * hold a value for the definition being merged in. Merging would give each of them two values
	 * for one field. Table and column names are spliced in as text; the two definition IDs are
	 * bound as parameters.
	 */
	public synchronized int[] getMergeConflicts(final String fieldTable, final String parentIDColumn, final int keepFieldDefinitionID, final int mergeFieldDefinitionID)
	{
		DbConnection.Transaction<int[]> tx = new DbConnection.Transaction<int[]>("getMergeConflicts()")
		{
			protected int[] transaction() throws Exception
			{
				PreparedStatement stmt = prepareStatement("SELECT " + parentIDColumn + " "
						+ " FROM " + fieldTable
						+ " WHERE fieldDefID = ? "
						+ " AND arrayIndex = 0 "
						+ " AND " + parentIDColumn + " IN (SELECT " + parentIDColumn + " FROM  " + fieldTable + " WHERE fieldDefID = ?)"
					);
				stmt.setInt(1, keepFieldDefinitionID);
				stmt.setInt(2, mergeFieldDefinitionID);
				ResultSet rs = stmt.executeQuery();
				List<Integer> conflictClipIDs = new ArrayList<Integer>();
				while (rs.next()) conflictClipIDs.add(rs.getInt(1));
				stmt.close();
				return ArrayUtils.toIntArray(conflictClipIDs);
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Moves every value in fieldTable, and every view field, from mergeFieldDefinitionID to
	 * keepFieldDefinitionID, then deletes the merged definition. It returns -1 when moving the
	 * values fails. Otherwise it returns the moved-row count plus the delete result. The delete is
	 * called without force, so it succeeds only when fieldTable holds no rows for the old ID.
	 */
	public synchronized int mergeFieldDefinitions(final String fieldTable, final String parentIDColumn, final int keepFieldDefinitionID, final int mergeFieldDefinitionID)
	{
		createTmpIDsTable();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateFieldDefinition")
		{
			protected int updateTransaction() throws Exception
			{
				int numRows = 0;
				try {
					// The value move runs first, so the later reference count in
					// deleteFieldDefinition finds zero rows in fieldTable for the old ID.
					PreparedStatement mergeStmt = prepareStatement("UPDATE " + fieldTable + " SET fieldDefID = ? WHERE fieldDefID = ?");
					mergeStmt.setInt(1, keepFieldDefinitionID);
					mergeStmt.setInt(2, mergeFieldDefinitionID);
					numRows += mergeStmt.executeUpdate();
					mergeStmt.close();
				}
				catch (SQLException ex) {
					ex.printStackTrace();
					return -1;
				}
				
				// viewFields
				execUpdate("UPDATE viewField SET fieldDefID = " + keepFieldDefinitionID + " WHERE fieldDefID = " + mergeFieldDefinitionID);
				
				// delete
				numRows += deleteFieldDefinition(fieldTable, mergeFieldDefinitionID, false);
				
				return numRows;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Reverses a merge for selected groups. clipField rows of fieldDefinitionID whose clip sits in
	 * a catalog of one of forGroupIDs are moved to demergeToFieldDefinitionID. Groups {2, 5}, for
	 * example, move the values only for clips in catalogs of groups 2 and 5. Only clipField is
	 * touched, and forGroupIDs must not be empty.
	 */
	public synchronized int demergeFieldDefinitions(final int fieldDefinitionID, final int demergeToFieldDefinitionID, final int[] forGroupIDs)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("demergeFieldDefinitions")
		{
			protected int updateTransaction() throws Exception
			{
				return execUpdate("UPDATE clipField "
						+ " SET fieldDefID = " + demergeToFieldDefinitionID
						+ " WHERE fieldDefID = " + fieldDefinitionID
						+ " AND clipID IN "
						+ " (SELECT clip.id "
						+ "  FROM clip "
						+ "  INNER JOIN catalog ON (clip.catalogID = catalog.id) "
						+ " WHERE catalog.groupID IN (" + Util.join(forGroupIDs, ",") + "))"
					);
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Deletes a definition together with its view fields and picklist. fieldTable is the only
	 * table counted for references. If it still has rows for the definition and force is off,
	 * nothing is deleted and the negated count is returned, so 7 references give -7. With force
	 * on, values in every field table are deleted first. Otherwise the result is the 1 or 0 rows
	 * removed for the definition itself.
	 */
	public synchronized int deleteFieldDefinition(final String fieldTable, final int fieldDefinitionId, final boolean forceDeleteIfInUse)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteFieldDefinition")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				int objectFieldRefs = execCountQuery("SELECT COUNT(*) FROM " + fieldTable + " WHERE fieldDefID = " + fieldDefinitionId);
				// A negative result is the number of references that prevented the deletion
				if (objectFieldRefs != 0 && !forceDeleteIfInUse) return -objectFieldRefs;
				if (forceDeleteIfInUse) {
					execUpdate("DELETE FROM clipField WHERE fieldDefID =" + fieldDefinitionId);
					execUpdate("DELETE FROM catalogField WHERE fieldDefID =" + fieldDefinitionId);
					execUpdate("DELETE FROM sourceMediaField WHERE fieldDefID =" + fieldDefinitionId);
					execUpdate("DELETE FROM importSourceField WHERE fieldDefID =" + fieldDefinitionId);
					execUpdate("DELETE FROM markerField WHERE fieldDefID =" + fieldDefinitionId);
					execUpdate("DELETE FROM customObjectField WHERE fieldDefID =" + fieldDefinitionId);
					execUpdate("DELETE FROM c_userField WHERE fieldDefID =" + fieldDefinitionId);
				}
				execUpdate("DELETE FROM viewField WHERE fieldDefID =" + fieldDefinitionId);
				execUpdate("DELETE FROM picklist WHERE fieldDefID =" + fieldDefinitionId);
				
				return execUpdate("DELETE FROM fieldDefinition WHERE id=" + fieldDefinitionId);
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Repoints values in fieldTable from the old definition to the new one. With groupID 0 or
	 * more, only values whose clipID lies in a catalog of that group change. That filter uses a
	 * clipID column, so fieldTable must have one. Returns the number of rows changed.
	 */
	public synchronized int replaceFieldDefinition(final String fieldTable, final int oldFieldDefID, final int newFieldDefID, final int groupID)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("replaceFieldDefinition")
		{
			protected Integer transaction() throws Exception
			{
				String sql = "UPDATE " + fieldTable + " SET fieldDefID=" + newFieldDefID + " WHERE fieldDefID=" + oldFieldDefID;
				if (groupID >= 0) sql += " AND clipID IN (SELECT clip.id FROM clip LEFT JOIN catalog ON clip.catalogID=catalog.ID WHERE catalog.groupID=" + groupID + ")";
				return execUpdate(sql);
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Collects the columnName values of every row in fieldTable for one definition, optionally
	 * limited to one group as in replaceFieldDefinition. The array grows in steps of 65535 and is
	 * trimmed to the exact count at the end. For example, 70000 rows grow it once to 131070 and
	 * then copy it down to 70000.
	 */
	public synchronized int[] getFieldUsages(final String fieldTable, final String columnName, final int fieldDefinitionID, final int groupID)
	{
		DbConnection.Transaction<int[]> tx = new DbConnection.Transaction<int[]>("getFieldUsages")
		{
			protected int[] transaction() throws Exception
			{
				final int ALLOC_SIZE = 65535;
				int[] ids = new int[ALLOC_SIZE];
				int numClips = 0;
				String sql = "SELECT " + columnName + " FROM " + fieldTable + " WHERE fieldDefID=" + fieldDefinitionID;
				if (groupID >= 0) sql += " AND clipID IN (SELECT clip.id FROM clip LEFT JOIN catalog ON clip.catalogID=catalog.ID WHERE catalog.groupID=" + groupID + ")";
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					if (numClips >= ids.length) ids = Arrays.copyOf(ids, ids.length + ALLOC_SIZE);
					ids[numClips++] = rs.getInt(1);
				}
				rs.close();
				ids = Arrays.copyOf(ids, numClips);
				return ids;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Returns one row per group holding the group ID, the group name and a count. The count is of
	 * clip rows in that group's catalogs joined to clipField rows for the definition, so groups
	 * without such values show 0.
	 */
	public synchronized DataSet fieldUsageReport(final int fieldDefinitionID)
	{
		DbConnection.Transaction<DataSet> tx = new DbConnection.Transaction<DataSet>("getFieldGroups")
		{
			protected DataSet transaction() throws Exception
			{
				String sql = "SELECT c_group.id AS groupID, c_group.name AS groupName, "
						+ " (SELECT COUNT(clip.id) "
						+ "   FROM catalog "
						+ " INNER JOIN clip ON (clip.catalogID = catalog.id) "
						+ " INNER JOIN clipField ON (clipField.clipID = clip.id AND clipField.fieldDefID = " + fieldDefinitionID + ")"
						+ "  WHERE catalog.groupID = c_group.id "
						+ " ) AS numClips "
						+ " FROM c_group ";
				return execDataSetQuery(sql);
			}
		};
		return tx.execute();
	}
	
	
	/*
	 * Field groups
	 */
	
	public synchronized List<SFieldGroup> getFieldGroups()
	{
		// Returns every field group row.
		DbConnection.Transaction<List<SFieldGroup>> tx = new DbConnection.Transaction<List<SFieldGroup>>("getFieldGroups")
		{
			protected List<SFieldGroup> transaction() throws Exception
			{
				List<SFieldGroup> sFieldGroups = new ArrayList<SFieldGroup>();
				ResultSet rs = execQuery("SELECT * FROM fieldGroup");
				while (rs.next()) {
					sFieldGroups.add((SFieldGroup)readFromResultSet(rs, new SFieldGroup()));
				}
				rs.close();
				return sFieldGroups;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Loads one field group by ID through a prepared statement; null when absent.
	 */
	public synchronized SFieldGroup getFieldGroup(final int fieldGroupID)
	{
		DbConnection.Transaction<SFieldGroup> tx = new DbConnection.Transaction<SFieldGroup>("getFieldGroup")
		{
			protected SFieldGroup transaction() throws Exception
			{
				SFieldGroup fieldGroup = null;
				PreparedStatement selectStmt = prepareStatement("SELECT * FROM fieldGroup WHERE id = ?");
				selectStmt.setInt(1, fieldGroupID);
				ResultSet rs = selectStmt.executeQuery();
				if (rs.next()) fieldGroup = (SFieldGroup)readFromResultSet(rs, new SFieldGroup());
				rs.close();
				selectStmt.close();
				return fieldGroup;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Returns the first field group matching every non-null criterion. With all three null there
	 * is no WHERE, and the first group in the table is returned.
	 */
	public synchronized SFieldGroup findFieldGroup(final Integer objectClassID, final Integer originType, final String originInfo)
	{
		DbConnection.Transaction<SFieldGroup> tx = new DbConnection.Transaction<SFieldGroup>("getFieldGroups")
		{
			protected SFieldGroup transaction() throws Exception
			{
				List<String> whereClauses = new ArrayList<String>();
				if (objectClassID != null) whereClauses.add(" objectClassID = " + objectClassID);
				if (originType != null) whereClauses.add(" originType = " + originType);
				if (originInfo != null) whereClauses.add(" originInfo = '" + sqlEscape(originInfo, false) + "'");
				
				SFieldGroup fieldGroup = null;
				ResultSet rs = execQuery("SELECT * FROM fieldGroup " + buildWhereClause(whereClauses));
				if (rs.next()) fieldGroup = (SFieldGroup)readFromResultSet(rs, new SFieldGroup());
				rs.close();
				return fieldGroup;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Inserts the group as given and returns the row count; no ID is assigned here.
	 */
	public synchronized int insertFieldGroup(final SFieldGroup fieldGroup)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertFieldGroup")
		{
			protected int updateTransaction() throws Exception
			{
				return insertObject(fieldGroup);
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Writes the group back and returns updateObject's row count.
	 */
	public synchronized int updateFieldGroup(final SFieldGroup fieldGroup)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateFieldGroup")
		{
			protected int updateTransaction() throws Exception
			{
				return updateObject(fieldGroup);
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Deletes a group only when no field definition refers to it; otherwise it returns -1 and
	 * changes nothing. An unreferenced but unknown ID returns 0.
	 */
	public synchronized int deleteFieldGroup(final int fieldGroupId)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteFieldGroup")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				int refs = execCountQuery("SELECT COUNT(*) FROM fieldDefinition WHERE fieldGroupID = " + fieldGroupId);
				if (refs == 0) return execUpdate("DELETE FROM fieldGroup WHERE id = " + fieldGroupId);
				return -1;
			}
		};
		return tx.execute();
	}
	
	
	/*
	 * Picklists
	 */
	
	public synchronized List<SPicklist> getPicklists(final boolean onlyBuiltinFields, final boolean includeValues)
	{
		// Returns all picklists, or with onlyBuiltinFields only those tied to a built-in attribute
		// (attributeID not null). Values are unpacked only when includeValues is set and packed
		// data exist. packedValues is always cleared, so the packed form never travels with the
		// result.
		DbConnection.Transaction<List<SPicklist>> tx = new DbConnection.Transaction<List<SPicklist>>("getPicklists")
		{
			protected List<SPicklist> transaction() throws Exception
			{
				List<SPicklist> picklists = new ArrayList<SPicklist>();
				ResultSet rs = execQuery("SELECT picklist.* FROM picklist" + ((onlyBuiltinFields) ? " WHERE picklist.attributeID IS NOT NULL" : ""));
				while (rs.next()) {
					SPicklist picklist = (SPicklist)readFromResultSet(rs, new SPicklist());
					picklist.values = (includeValues && picklist.packedValues != null) ? SPicklist.unpackValues(picklist.packedValues) : null;
					picklist.packedValues = null;
					picklists.add(picklist);
				}
				rs.close();
				return picklists;
			}
		};
		return tx.execute();
	}

	 ////////// picklist

    public synchronized SPicklist getPickList(int fieldDefinitionID)
	{
		// Returns the picklist of one field definition with values unpacked, or null when it has
		// none.
		DbConnection.Transaction<SPicklist> tx = new DbConnection.Transaction<SPicklist>("getPickList(fieldDefinitionID)") {
			protected SPicklist transaction() throws Exception {
		    	SPicklist picklist = null;
		    	ResultSet rs = execQuery("SELECT * FROM picklist WHERE fieldDefID = "+fieldDefinitionID);
		    	if (rs.next()) {
		    		picklist = (SPicklist)readFromResultSet(rs,new SPicklist());
		    		picklist.values = SPicklist.unpackValues(picklist.packedValues);
		    		picklist.packedValues = null;
		    	}
		    	rs.close();
		    	return picklist;
			}
		};
		return tx.execute();
	}
    
    public synchronized SPicklist getPickList(String attributeID)
	{
		// Returns the picklist of a built-in attribute, bound as a parameter, with values
		// unpacked; null when absent.
		DbConnection.Transaction<SPicklist> tx = new DbConnection.Transaction<SPicklist>("getPickList(attributeID)") {
			protected SPicklist transaction() throws Exception {
		    	SPicklist picklist = null;
		    	PreparedStatement stmt = prepareStatement("SELECT * FROM picklist WHERE attributeID = ?");
		    	stmt.setString(1, attributeID);
		    	ResultSet rs = stmt.executeQuery();
		    	if (rs.next()) {
		    		picklist = (SPicklist)readFromResultSet(rs,new SPicklist());
		    		picklist.values = SPicklist.unpackValues(picklist.packedValues);
		    		picklist.packedValues = null;
		    	}
		    	rs.close();
		    	stmt.close();
		    	return picklist;
			}
		};
		return tx.execute();
    }
 
    public synchronized int savePicklist(final SPicklist picklist) {
		// Inserts or updates a picklist and returns its ID. values are packed into packedValues
		// first. With an ID of 0 or more the row is updated directly. A negative ID means look it
		// up: by fieldDefID when set, otherwise by attributeID. A found row's ID is adopted and
		// that row is updated; otherwise a fresh ID from getNextID is used and the row inserted.
		// This keeps one picklist per definition or attribute when the caller does not know the
		// ID.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("savePicklist") {
			protected Integer transaction() throws Exception {
				ResultSet rs;
				picklist.packedValues = SPicklist.packValues(picklist.values);
				if (picklist.ID<0) {
					if (picklist.fieldDefID!=null)
						rs = execQuery("SELECT id FROM picklist WHERE fieldDefID = "+picklist.fieldDefID);
					else
						rs = execQuery("SELECT id FROM picklist WHERE attributeID='"+sqlEscape(picklist.attributeID,false)+"'");
					if (rs.next()) {
						picklist.ID = rs.getInt(1);
						updateObject(picklist);
					}
					else {
						picklist.ID = getNextID();
						insertObject(picklist);
					}
					rs.close();
				}
				else {
					updateObject(picklist);
				}
				return picklist.ID;
			}
		};
		return tx.execute();
    }

    public synchronized int deletePicklist(final int fieldDefinitionID) {
		// Removes the picklist of one field definition and returns the row count.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deletePicklist") {
			protected Integer transaction() throws Exception {
		    	return execUpdate("DELETE FROM picklist WHERE fieldDefID ="+fieldDefinitionID);
			}
		};
		return tx.execute();
    }

	///////// view sets

	public synchronized List<SViewSet> getViewSets(final int objectClassID, final int viewSetType, final boolean includeViewDefinitions) {
		// Lists view sets for one object class, optionally of one viewSetType, optionally with
		// their view definitions. A negative objectClassID inverts the filter: -3 selects every
		// set whose class is not 3. Rows are ordered by set order and ID, then by definition order
		// and ID, so each set's rows arrive together and fold into one SViewSet. A set without
		// definitions keeps viewDefinitions null.
		DbConnection.Transaction<List<SViewSet>> tx = new DbConnection.Transaction<List<SViewSet>>("getViewSets") {
			protected List<SViewSet> transaction() throws Exception {
		    	List<SViewSet> viewSets = new ArrayList<SViewSet>();
				String sql = "SELECT viewSet.*";
				if (includeViewDefinitions) {
					sql += ", viewDefinition.* "
						+ " FROM viewSet "
						+ " LEFT JOIN viewDefinition ON (viewSet.id = viewDefinition.viewSetID)";
				}
				else {
					sql += " FROM viewSet ";
				}
				sql += " WHERE viewSet.objectClassID "+(objectClassID<0? "<>"+(-objectClassID) : "="+objectClassID);

				if (viewSetType>=0)
						sql += " AND viewSet.viewSetType = "+viewSetType;
				sql	 += " ORDER BY viewSet.viewSetOrder, viewSet.id ";
				if (includeViewDefinitions)
					sql += ", viewDefinition.viewDefOrder, viewDefinition.id ";
				final ResultSet rs = execQuery(sql);
				SViewSet currentViewSet = null;
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SViewSet viewSet = (SViewSet)readFromResultSet(rs, new SViewSet(), offset);
					SViewDefinition viewDefinition = includeViewDefinitions ? (SViewDefinition)readFromResultSetOrNull(rs, new SViewDefinition(), offset) : null;
	
					if (currentViewSet==null || viewSet.ID!=currentViewSet.ID) {
						currentViewSet = viewSet;
						viewSets.add(currentViewSet);
					}
					if (viewDefinition!=null) {
						if (currentViewSet.viewDefinitions==null)
							currentViewSet.viewDefinitions = new ArrayList<SViewDefinition>();
						currentViewSet.viewDefinitions.add(viewDefinition);
					}
				}
				rs.close();
				return viewSets;
			}
		};
		return tx.execute();
	}
	
	public synchronized SViewSet getViewSet(final int viewSetID) {
		// Loads one view set by ID, or returns null.
		DbConnection.Transaction<SViewSet> tx = new DbConnection.Transaction<SViewSet>("getViewSet") {
			protected SViewSet transaction() throws Exception {
				SViewSet sSViewSet = null;
				final ResultSet rs = execQuery("SELECT * FROM viewSet WHERE id = "+viewSetID);
				if (rs.next())
					sSViewSet = (SViewSet)readFromResultSet(rs, new SViewSet());
				rs.close();
				return sSViewSet;
			}
		};
		return tx.execute();
	}
	
	public synchronized SViewSet getOrCreateFormsViewSet(final int objectClassID, final String viewSetName, final int formViewDefType) {
		// Returns the first view set of the class whose viewSetType equals formViewDefType. When
		// there is none, a set with a new ID and the given name is created and inserted, so later
		// calls return that same set.
		DbConnection.Transaction<SViewSet> tx = new DbConnection.Transaction<SViewSet>("getViewSet") {
			protected SViewSet transaction() throws Exception {
				SViewSet sSViewSet = null;
				final ResultSet rs = execQuery("SELECT * FROM viewSet WHERE objectClassID="+objectClassID+" AND viewSetType = "+formViewDefType);
				if (rs.next())
					sSViewSet = (SViewSet)readFromResultSet(rs, new SViewSet());
				else {
					sSViewSet = new SViewSet(getNextID(),objectClassID,formViewDefType,viewSetName);
					insertObject(sSViewSet);
				}
				rs.close();
				return sSViewSet;
			}
		};
		return tx.execute();
	}
	
	public synchronized int insertViewSet(final SViewSet viewSet)
	{
		// Inserts the view set as given and returns the row count.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertViewSet") {
			protected Integer transaction() throws Exception {
				return insertObject(viewSet);
			}
		};
		return tx.execute();
	}

	public synchronized int updateViewSet(final SViewSet viewSet)
	{
		// Writes the view set back and returns updateObject's row count.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateViewSet") {
			protected Integer transaction() throws Exception {
				return updateObject(viewSet);
			}
		};
		return tx.execute();
	}
	
	public synchronized int deleteViewSet(final int viewSetID)
	{
		// Deletes children before parents: the view fields of the set's definitions, then the
		// definitions, then the set. Only the set's deletion count is returned.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteViewSet") {
			protected Integer transaction() throws Exception {
				execUpdate("DELETE FROM viewField WHERE viewDefID IN (SELECT id FROM viewDefinition WHERE viewSetID ="+viewSetID+")");
				execUpdate("DELETE FROM viewDefinition WHERE viewSetID ="+viewSetID);
				return execUpdate("DELETE FROM viewSet WHERE id="+viewSetID);
			}
		};
		return tx.execute();
	}
	
    ///////////////////////////////////////// viewDefinition

	public synchronized List<SViewDefinition> getViewSetViewDefinitions(final int viewSetID,
																			final boolean includeBuiltinViews,
																			final boolean includeFields,
																			final boolean includeFieldDefs,
																			final boolean includePicklists,
																			final boolean includePicklistValues) {
		// Loads a view set's definitions, optionally leaving out predefined ones. Fields, their
		// field definitions and picklists can be nested in from one LEFT JOIN query. Rows are
		// ordered by definition order and ID and then field order, so they can be folded: a new
		// SViewDefinition starts when the definition ID changes, and a new field when the field ID
		// changes.
		DbConnection.Transaction<List<SViewDefinition>> tx = new DbConnection.Transaction<List<SViewDefinition>>("getViewSetViewDefinitions") {
			protected List<SViewDefinition> transaction() throws Exception {
				List<SViewDefinition> viewDefinitions = new ArrayList<SViewDefinition>();
				String sql = "SELECT viewDefinition.*";
				if (includeFields) {
					sql += ",viewField.*";
					if (includeFieldDefs) {
						sql += ",fieldDefinition.* ";
						if (includePicklists || includePicklistValues)
							sql += ",picklist.* ";
					}
				}
				sql += " FROM viewDefinition ";
				if (includeFields) {
					sql += " LEFT JOIN viewField ON (viewField.viewDefID = viewDefinition.id)";
					if (includeFieldDefs) {
						sql += " LEFT JOIN fieldDefinition ON (fieldDefinition.id = viewField.fieldDefID)";
						// The picklist join matches either the field's definition or its built-in
						// attribute ID, so one join serves both kinds of view field.
						if (includePicklists || includePicklistValues)
							sql += " LEFT JOIN picklist ON (picklist.fieldDefID = viewField.fieldDefID OR picklist.attributeID = viewField.attributeID)";
					}
				}
				sql += " WHERE viewSetID = "+viewSetID;
				if (!includeBuiltinViews)
					sql  += " AND viewDefinition.isPredefined = 0 ";
				
				sql += " ORDER BY viewDefinition.viewDefOrder";
				sql += ", viewDefinition.id ";
				if (includeFields)
					sql += ", viewField.fieldOrder";
				
				final ResultSet rs = execQuery(sql);
				SViewDefinition currenViewDefinition = null;
				SViewField currenFieldViewField = null;
				
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SViewDefinition viewDefinition = (SViewDefinition)readFromResultSet(rs, new SViewDefinition(), offset);
					SViewField viewField = includeFields ? (SViewField)readFromResultSetOrNull(rs, new SViewField(), offset) : null;
					SFieldDefinition fieldDefinition = includeFields && includeFieldDefs ? (SFieldDefinition)readFromResultSetOrNull(rs, new SFieldDefinition(), offset) : null;
					if (includeFields && includeFieldDefs && (includePicklists || includePicklistValues)) {
						SPicklist picklist = (SPicklist)readFromResultSetOrNull(rs, new SPicklist(), offset);
						if (picklist!=null && includePicklistValues) {
							picklist.values = SPicklist.unpackValues(picklist.packedValues);
							picklist.packedValues = null;
						}
						// Built-in attribute fields have no field definition, so for them the
						// picklist is stored on the view field as builtinFieldPicklist instead.
						if (fieldDefinition!=null)
							fieldDefinition.picklist = picklist;
						else if (viewField!=null)
							viewField.builtinFieldPicklist = picklist;
					}
					if (currenViewDefinition==null || viewDefinition.ID!=currenViewDefinition.ID) {
						currenViewDefinition = viewDefinition;
						viewDefinitions.add(currenViewDefinition);
					}
					if (viewField!=null) {
						if (currenViewDefinition.fields==null)
							currenViewDefinition.fields = new ArrayList<SViewField>();
						viewField.fieldDefinition = fieldDefinition;
						// A field that appears on several rows, for example when the picklist join
						// returns more than one row, is added only once; the repeat copies are
						// dropped.
						if (currenFieldViewField==null || viewField.ID!=currenFieldViewField.ID) {
							currenFieldViewField = viewField;
							currenViewDefinition.fields.add(viewField);
						}
					}
				}
				rs.close();
				
				return viewDefinitions;
			}
		};
		return tx.execute();
	}

	public synchronized SViewDefinition getViewDefinition(final int viewDefinitionID) {
		// Loads one view definition by ID through a prepared statement; null when absent.
		DbConnection.Transaction<SViewDefinition> tx = new DbConnection.Transaction<SViewDefinition>("getViewDefinition") {
			protected SViewDefinition transaction() throws Exception {
				PreparedStatement stmt = prepareStatement("SELECT * FROM viewDefinition WHERE id = ?");
				stmt.setInt(1, viewDefinitionID);
				final ResultSet rs = stmt.executeQuery();
				SViewDefinition sViewDefinition = rs.next() ? (SViewDefinition)readFromResultSet(rs, new SViewDefinition()) : null;
				stmt.close();
				return sViewDefinition;
			}
		};
		return tx.execute();
	}

	public synchronized int insertViewDefinition(final SViewDefinition sViewDefinition) {
		// Inserts the definition as given and returns the row count.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertViewDefinition") {
			protected Integer transaction() throws Exception {
				return insertObject(sViewDefinition);
			}
		};
		return tx.execute();
	}
	
	public synchronized int updateViewDefinition(final SViewDefinition sViewDefinition)
	{
		// Writes the definition back and returns updateObject's row count.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateViewDefinition") {
			protected Integer transaction() throws Exception {
		    	return updateObject(sViewDefinition);
			}
		};
		return tx.execute();
	}

	public synchronized int deleteViewDefinition(final Integer viewDefinitionID)
	{
		// Removes the definition's fields first, then the definition through deleteObject, and
		// returns the latter's count.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteViewDefinition") {
			protected Integer transaction() throws Exception {
		    	execUpdate("DELETE FROM viewField WHERE viewDefID = " + viewDefinitionID);
		    	return deleteObject(SViewDefinition.class, viewDefinitionID);
			}
		};
		return tx.execute();
	}
	
	
	

    ///////////////////////////////////////// view field
		   
	public synchronized List<SViewField> getViewFields(final int viewDefinitionID) {
		// Lists the fields of one view definition in fieldOrder. The joined field definition is
		// attached only when the field has a fieldDefID, so built-in attribute fields keep
		// fieldDefinition null.
		DbConnection.Transaction<List<SViewField>> tx = new DbConnection.Transaction<List<SViewField>>("getViewFields") {
			protected List<SViewField> transaction() throws Exception {
				PreparedStatement stmt = prepareStatement(	" SELECT viewField.*, fieldDefinition.* "+
															" FROM viewField "+
															" LEFT JOIN fieldDefinition ON (viewField.fieldDefID = fieldDefinition.id) "+
															" WHERE viewField.viewDefID = ? ORDER BY fieldOrder ASC");
				stmt.setInt(1,viewDefinitionID);
				List<SViewField> viewFields = new ArrayList<SViewField>();
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SViewField viewField = (SViewField)readFromResultSet(rs, new SViewField(), offset);
					if (viewField.fieldDefID!=null) {
						viewField.fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition(), offset);
					}
					viewFields.add(viewField);
				}
				stmt.close();
				return viewFields;
			}
		};
		return tx.execute();
	}

	/**
	 * Inserts one view field as given and returns the row count.
	 */
	public synchronized int insertViewField(final SViewField viewField)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertViewField") {
			protected Integer transaction() throws Exception {
		    	return insertObject(viewField);
			}
		};
		return tx.execute();
	}

	public synchronized int replaceViewFields(final int viewDefinitionID, final SViewField[] viewFields, final boolean update) {
		// Writes the given view fields as the definition's field list. With update true the old
		// fields are deleted first; with false the new ones are added alongside existing rows.
		// Each non-null entry gets a new ID, this definition's ID and its array position as
		// fieldOrder, so null slots leave gaps in the order numbers. The array length, nulls
		// included, is returned rather than the number inserted.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("replaceViewFields") {
			protected Integer transaction() throws Exception {
				if (update)
					execUpdate("DELETE FROM viewField WHERE viewDefID="+viewDefinitionID);
				PreparedStatement insertfieldStmt = prepareInsertObject(SViewField.class);
				// The loop index is a short and becomes fieldOrder directly; one prepared insert
				// is reused for every field.
				for (short i = 0; i < viewFields.length; i++) {
					SViewField sViewField = viewFields[i];
					if (sViewField!=null) {
						sViewField.ID = getNextID();
						sViewField.viewDefID = viewDefinitionID;
						sViewField.fieldOrder = i;
						insertObject(insertfieldStmt,sViewField);
					}
				}
				insertfieldStmt.close();
				return viewFields.length;
			}
		};
		return tx.execute();
	}

	
	////////// permissions

	public synchronized int savePermission(final int userID, final int groupID, final int permission){
    	checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("savePermission") {
			protected int updateTransaction() throws SQLException {
				int oldPerm = 0;
				final ResultSet rset = execQuery("SELECT perms FROM c_permission WHERE userID="+userID+" AND groupID="+groupID);
				if (rset.next())
					{
					oldPerm = rset.getInt(1);
					// Delete-then-insert replaces an UPDATE, so one INSERT statement serves both
					// new and existing rows.
					execUpdate("DELETE FROM c_permission WHERE userID="+userID+" AND groupID="+groupID);
					}
				final int AnyEditCatalogPermission = 0x806;
		    	int perms = (permission & AnyEditCatalogPermission) != 0 ? permission | 0x40 : permission;
				int numRows = execUpdate("INSERT INTO c_permission VALUES("+userID+","+groupID+","+perms+")");
				if ((perms & 0x100) != 0 && (oldPerm & 0x100) == 0)
					logAction(5,"Edit permission","User "+userID+" is administrator for group "+groupID,1,userID);
				else
					logAction(5,"Edit permission","User "+userID+" has new permissions 0x" + Integer.toHexString(perms)+" in group "+groupID,1,userID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/** 
	 * userID < 0 and groupID > 0: delete group
	 * userID >= 0 and groupID < 0: delete user
	 * userID and groupID >= 0: delete that permission
	 * userID < 0 and groupID < 0: illegal
	 */
	public synchronized int deletePermission(final int userID, final int groupID){
		checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deletePermission") {
			protected int updateTransaction() throws Exception {
		    	if (userID<0 && groupID<0) throw new IllegalArgumentException("Bad parameters (user="+userID+",group="+groupID+")");
		    	String sql = "DELETE FROM c_permission WHERE ";
		    	if (userID>=0) sql += "userID="+userID;
				if (groupID>=0) {
					if (userID>=0) sql += " AND ";
					sql += "groupID=" + groupID;
				}
				// Besides the permission rows, deleting a whole group also detaches its catalogs,
				// deletes the group row and its settings. Deleting a user detaches catalogs owned
				// by that user and deletes the user row. groupID 0 with a negative userID deletes
				// only permission rows, because the group branch needs groupID > 0. The returned
				// count covers only the permission rows.
				final int numRows = execUpdate(sql);
				if (userID<0 && groupID>0) {	// deleting group
					execUpdate("UPDATE catalog SET groupID=NULL WHERE groupID="+groupID);
					execUpdate("DELETE FROM c_group WHERE id="+groupID);
					execUpdate("DELETE FROM settings WHERE groupID="+groupID);
					logAction(5,"Delete group",null,2,groupID);
				}
				if (userID>=0 && groupID<0) { 	// deleting user
					execUpdate("UPDATE catalog SET userID=NULL WHERE userID="+userID);
					execUpdate("DELETE FROM c_user WHERE id="+userID);
					logAction(5,"Delete user",null,1,userID);
				}
				return numRows;
			}
		};
		return tx.execute();
	}

    ////////////////////////////////////////// user
    
	public synchronized int insertUser(final SUser user){
		checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertUser") {
			protected int updateTransaction() throws Exception {
				// The caller supplies user.ID for column 1. writeUser fills the other seven
				// placeholders from position 2, so their order must match c_user's column order.
				PreparedStatement insertStmt = prepareStatement("INSERT INTO c_user VALUES (?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1,user.ID);
				writeUser(insertStmt,user,2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				logAction(5,"Insert user",user.name,1,user.ID);
				return numRows;
			}
		};
		return tx.execute();
	}
	
	/**
	 * Updates every stored user column except the ID. writeUser returns the next free placeholder
	 * position, which then takes the ID for the WHERE. There is no seq check, so the last write
	 * wins.
	 */
	public synchronized int replaceUser(final SUser user) {
		checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceUser") {
			protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = prepareStatement("UPDATE c_user SET name=?, notes=?, password=?, roleID=?, realname=?, email=?, inactive=? "+
																" WHERE id=?");
				int pos = writeUser(replaceStmt,user,1);
				replaceStmt.setInt(pos,user.ID);
				int numRows = replaceStmt.executeUpdate();
				replaceStmt.close();
				logAction(5,"Update user",user.name,1,user.ID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * With update true, the user's existing field rows are removed first and replaceFields writes
	 * a complete new set. With false, new rows are added alongside any existing ones.
	 */
	public synchronized int replaceUserFields(final int userID, final SField[] fields, final Map<Integer,SFieldDefinition> fieldDefLookup, final boolean update){
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceUserFields") {
			protected int updateTransaction() throws Exception {
				if (update)
					execUpdate("DELETE FROM c_userField WHERE userID="+userID);
				return replaceFields("c_userField","userID",userID,fields,fieldDefLookup);
			}
		};
		return tx.execute();
	}

    /**
     * Inserts a group with the caller's ID in column 1 and writeGroup filling the rest from
     * position 2, then writes an audit entry.
     */
    public synchronized int insertGroup(final SGroup group) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertGroup") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO c_group VALUES (?,?,?,?,?)");
                insertStmt.setInt(1, group.ID);
                writeGroup(insertStmt, group, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                logAction(5, "Insert group", group.name, 2, group.ID);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Updates name, notes, default permissions and acl; the ID goes into the placeholder position
     * returned by writeGroup. No seq check is made.
     */
    public synchronized int replaceGroup(final SGroup group) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceGroup") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement(
                        "UPDATE c_group SET name=?, notes=?, defaultPerms=?, acl=?"
                        + " WHERE id=?");
                int pos = writeGroup(replaceStmt, group, 1);
                replaceStmt.setInt(pos, group.ID);
                int numRows = replaceStmt.executeUpdate();
                replaceStmt.close();
                logAction(5, "Update group", group.name, 2, group.ID);
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Finds catalogs that look like the given one: the same name and creation time, or, when id is
     * above 0, the same ID. Placeholders 1 and 2 are bound after the statement is chosen, so both
     * forms share them; placeholder 3 exists only in the first form.
     */
    public synchronized List<SCatalog> findExistingCatalogs(final SCatalog catalog, final int id) {
        DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("findExistingCatalogs") {
            @Override
            protected List<SCatalog> transaction() throws Exception {
                List<SCatalog> results = new ArrayList<SCatalog>();
                PreparedStatement chkStmt;
                if (id > 0) {
                    chkStmt = SQLRepository.this.prepareStatement("SELECT * FROM catalog WHERE (name=? AND"
                            + " whenCreated=?) OR id=?");
                    chkStmt.setInt(3, id);
                } else {
                    chkStmt = SQLRepository.this.prepareStatement("SELECT * FROM catalog WHERE name=?"
                            + " AND whenCreated=?");
                }
                writeString(chkStmt, 1, catalog.name);
                chkStmt.setLong(2, catalog.whenCreated);
                ResultSet rs = chkStmt.executeQuery();
                while (rs.next()) {
                    results.add(readCatalog(rs));
                }
                chkStmt.close();
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Inserts a catalog with the caller's ID in column 1 and writeCatalog filling the other
     * sixteen columns, then logs the insert with the catalog's clip count.
     */
    public synchronized int insertCatalog(final SCatalog catalog) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertCatalog") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO catalog VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, catalog.ID);
                writeCatalog(insertStmt, catalog, 2);
                int numRows = insertStmt.executeUpdate();
                logAction(3, "Insert catalog", catalog.name, catalog.numClips, 5, catalog.ID);
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Optimistic update: the row is written only where both id and seq match the caller's copy,
     * and seq goes up by one. Returns null on success. When no row changed, the stored catalog is
     * read back. A different seq means another save came first, and that newer copy is returned
     * for the caller to reconcile. A missing row, or an unchanged seq, raises SQLException.
     */
    public synchronized SCatalog replaceCatalog(final SCatalog catalog) {
        DbConnection.Transaction<SCatalog> tx = new DbConnection.Transaction<SCatalog>("replaceCatalog") {
            @Override
            protected SCatalog transaction() throws Exception {
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement(
                        "UPDATE catalog SET seq=?,userID=?,groupID=?,name=?,whoCreated=?,whoSaved=?,owner=?,"
                        + quote("comment") + "=?,whenCreated=?,whenExtended=?,whenSaved=?,whenPublished=?,"
                        + "readOnly=?,readProtected=?,password=?,version=? WHERE id=? AND seq=?");
                int pos = writeCatalog(replaceStmt, catalog, 1);
                // Placeholder 1 is the new seq, overwriting what writeCatalog wrote there. A
                // stored seq of 4 becomes 5, while the WHERE still requires 4.
                replaceStmt.setInt(1, catalog.seqNo + 1);
                // pos is the first placeholder after the columns writeCatalog filled. It takes the
                // ID and then the expected old seq.
                replaceStmt.setInt(pos++, catalog.ID);
                replaceStmt.setInt(pos++, catalog.seqNo);
                int success = replaceStmt.executeUpdate();
                replaceStmt.close();
                if (success != 1) {
                    // Update failed, find out why
                    ResultSet rs = execQuery("SELECT * FROM catalog WHERE id=" + catalog.ID);
                    if (!rs.next()) {
                        rs.close();
                        throw new SQLException("catalog not found!");
                    } else {
                        SCatalog oldCatalog = readCatalog(rs);
                        rs.close();
                        if (oldCatalog.seqNo != catalog.seqNo) {
                            System.out.println("Catalog id " + catalog.ID + "." + catalog.seqNo
                                    + " has been modified, new seqno " + oldCatalog.seqNo);
                            return oldCatalog;
                        } else {
                            throw new SQLException("unexpected error updating catalog!");
                        }
                    }
                }
                return null;
            }
        };
        return tx.execute();
    }

    /**
     * With update true, the catalog's existing field rows are removed so replaceFields writes a
     * full new set; with false, rows are only added.
     */
    public synchronized int replaceCatalogFields(final int catalogID, final SField[] fields,
            final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceCatalogFields") {
            @Override
            protected int updateTransaction() throws Exception {
                if (update) {
                    SQLRepository.this.execUpdate("DELETE FROM catalogField WHERE catalogID=" + catalogID);
                }
                return replaceFields("catalogField", "catalogID", catalogID, fields, fieldDefLookup);
            }
        };
        return tx.execute();
    }

    /**
     * Inserts an import source with the caller's ID in column 1 and writeImportSource filling the
     * rest.
     */
    public synchronized int insertImportSource(final SImportSource is) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertImportSource") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO importSource VALUES (?,?,?,?,?)");
                insertStmt.setInt(1, is.ID);
                writeImportSource(insertStmt, is, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * writeImportSource fills placeholders from 1, and then all five are set again explicitly from
     * file, mtime, size, imported and ID. The explicit values are what the UPDATE uses. No seq
     * check is made.
     */
    public synchronized int replaceImportSource(final SImportSource importSource) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("replaceImportSource") {
            @Override
            protected Integer transaction() throws Exception {
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement(
                        "UPDATE importSource SET file=?,mtime=?,size=?,imported=? WHERE id=?");
                writeImportSource(replaceStmt, importSource, 1);
                replaceStmt.setString(1, importSource.file);
                replaceStmt.setLong(2, importSource.mtime);
                replaceStmt.setLong(3, importSource.size);
                replaceStmt.setLong(4, importSource.imported);
                replaceStmt.setInt(5, importSource.ID);
                int numRows = replaceStmt.executeUpdate();
                replaceStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Inserts an event with the caller's ID in column 1 and writeEvent filling the other ten
     * columns.
     */
    public synchronized int insertEvent(final SEvent ev) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertEvent") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO event VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, ev.ID);
                writeEvent(insertStmt, ev, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Returns one of three results. The passed event comes back when no row has its ID, a signal
     * to insert it instead. The stored copy comes back when its seq differs. null comes back after
     * a successful update that bumps seq. The UPDATE repeats the id and seq condition, so a write
     * that lands between the read and the update makes it throw.
     */
    public synchronized SEvent replaceEvent(final SEvent event) {
        DbConnection.Transaction<SEvent> tx = new DbConnection.Transaction<SEvent>("replaceEvent") {
            @Override
            protected SEvent transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM event WHERE id=" + event.ID);
                if (!rs.next()) {
                    rs.close();
                    return event; // event not found, should be inserted
                } else {
                    SEvent oldEvent = readEvent(rs);
                    rs.close();
                    if (oldEvent.seqNo != event.seqNo) {
                        return oldEvent; // modified, return old version
                    }
                }
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement(
                        "UPDATE event SET seq=?,groupID=?,userID=?,catalogID=?,startTime=?,endTime=?,"
                        + "name=?,notes=?,metadata=?,history=? WHERE id=? AND seq=?");
                int pos = writeEvent(replaceStmt, event, 1);
                replaceStmt.setInt(1, event.seqNo + 1);
                replaceStmt.setInt(pos++, event.ID);
                replaceStmt.setInt(pos++, event.seqNo);
                int success = replaceStmt.executeUpdate();
                replaceStmt.close();
                if (success != 1) {
                    throw new SQLException("update failed");
                }
                return null;
            }
        };
        return tx.execute();
    }

    /**
     * Clears clip references to the event before deleting it, and reports whether a row was
     * removed.
     */
    public synchronized boolean deleteEvent(final int eventID) {
        DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("deleteEvent") {
            @Override
            protected Boolean transaction() throws Exception {
                // reset clip event, don't delete material
                SQLRepository.this.execUpdate("UPDATE clip SET eventID=NULL WHERE eventID=" + eventID);
                int count = SQLRepository.this.execUpdate("DELETE FROM event WHERE id=" + eventID);
                return count > 0; // count=0 -> event not found
            }
        };
        return tx.execute();
    }

    /**
     * Loads one source media row, optionally checking that the current user can see at least one
     * clip using it; the system user skips the check. With access-control lists, a visible clip
     * must sit in a catalog listed in the temporary catalog ID table filled by preparePermissions.
     * Otherwise getAccessWhereClause supplies the rule, and a null clause means no restriction. A
     * failed check throws PermissionException, and an ID no clip uses fails it too.
     */
    public synchronized SSourceMedia getSourceMedia(final int id, final boolean checkAccess) {
        DbConnection.Transaction<SSourceMedia> tx = new DbConnection.Transaction<SSourceMedia>("getSourceMedia") {
            @Override
            protected SSourceMedia transaction() throws Exception {
                String sql;
                // ensure access rights if required
                if (checkAccess && currentUserID != SUser.SYSTEM_USER.ID) {
                    if (useAccessControlLists) {
                        // sqlCase turns the EXISTS test into a single 1 or 0 value, so
                        // execCountQuery returns exactly 1 when such a clip exists.
                        sql = "SELECT " + sqlCase(
                                "EXISTS (SELECT 1 FROM " + tempCatalogIDTable + " TC, catalog, clip "
                                + " WHERE TC.catalogID=catalog.id AND catalog.id=clip.catalogID AND clip.sourceMediaID="
                                + id + ")", "1", "0");
                        if (SQLRepository.this.execCountQuery(sql) != 1) {
                            throw new PermissionException("You don't have access to that media");
                        }
                    } else {
                        String access = getAccessWhereClause(1, true);
                        if (access != null) {
                            sql = "SELECT " + sqlCase(
                                    "EXISTS (SELECT 1 FROM catalog,clip "
                                    + " WHERE catalog.id=clip.catalogID AND clip.sourceMediaID="
                                    + id + " AND " + access + ")", "1", "0");
                            if (SQLRepository.this.execCountQuery(sql) != 1) {
                                throw new PermissionException("You don't have access to that media");
                            }
                        }
                    }
                }
                sql = "SELECT * FROM sourceMedia WHERE id=" + id;
                ResultSet rs = execQuery(sql);
                SSourceMedia smedia = null;
                if (rs.next()) {
                    smedia = readSourceMedia(rs);
                }
                rs.close();
                return smedia;
            }
        };
        return tx.execute();
    }

    /**
     * Splits a full path into directory and file name and returns every source media row with
     * exactly that pair. It can be limited to media used by a clip in an accessible catalog.
     * Access here is checked only through getAccessWhereClause, and the system user gets no
     * exemption.
     */
    public synchronized List<SSourceMedia> getSourceMediaByPath(final String filePath, final boolean checkAccess) {
        DbConnection.Transaction<List<SSourceMedia>> tx = new DbConnection.Transaction<List<SSourceMedia>>("getSourceMediaByPath") {
            @Override
            protected List<SSourceMedia> transaction() throws Exception {
                // splitPath yields the directory at index 0 and the file name at index 1, bound as
                // the two placeholders below.
                String[] dirFile = splitPath(filePath);

                String sql = "SELECT * FROM sourceMedia WHERE fileDir=? AND fileName=?";
                if (checkAccess) {
                    String access = getAccessWhereClause(1, true);
                    if (access != null) {
                        sql += " AND sourceMedia.id IN (SELECT sourceMediaID "
                                + " FROM clip INNER JOIN catalog ON (clip.catalogID = catalog.id)"
                                + " WHERE " + access + ")";
                    }
                }

                PreparedStatement stmt = SQLRepository.this.prepareStatement(sql);
                stmt.setString(1, dirFile[0]);
                stmt.setString(2, dirFile[1]);

                ResultSet rs = stmt.executeQuery();
                List<SSourceMedia> sourceMediaList = new ArrayList<SSourceMedia>();
                while (rs.next()) {
                    sourceMediaList.add(readSourceMedia(rs));
                }
                rs.close();
                stmt.close();
                return sourceMediaList;
            }
        };
        return tx.execute();
    }

    /**
     * Returns one source media's arrayIndex-0 field values, each with its definition read from the
     * same row.
     */
    public synchronized List<SField> getSourceMediaFields(final int sourceMediaID) {
        DbConnection.Transaction<List<SField>> tx = new DbConnection.Transaction<List<SField>>("getSourceMediaFields") {
            @Override
            protected List<SField> transaction() throws Exception {
                List<SField> sourceMediaFields = new ArrayList<SField>();

                String sql = "SELECT sourceMediaField.*, fieldDefinition.* "
                        + " FROM sourceMediaField "
                        + " INNER JOIN fieldDefinition ON (sourceMediaField.fieldDefID = fieldDefinition.id)"
                        + " WHERE sourceMediaField.sourceMediaID = " + sourceMediaID
                        + " AND sourceMediaField.arrayIndex = 0";
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SField sourceMediaField = readField(rs, offset);
                    sourceMediaField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
                    sourceMediaFields.add(sourceMediaField);
                }
                rs.close();
                return sourceMediaFields;
            }
        };
        return tx.execute();
    }

    /**
     * Inserts a source media row with the caller's ID in column 1 and writeSourceMedia filling the
     * other twenty-three columns.
     */
    public synchronized int insertSourceMedia(final SSourceMedia sm) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSourceMedia") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement("INSERT INTO sourceMedia VALUES "
                        + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, sm.ID);
                writeSourceMedia(insertStmt, sm, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Same three-way result as replaceEvent: the passed media when no row has its ID, the stored
     * copy on a seq mismatch, or null after an update that bumps seq. It throws when the guarded
     * UPDATE changes nothing.
     */
    public synchronized SSourceMedia replaceSourceMedia(final SSourceMedia media) {
        DbConnection.Transaction<SSourceMedia> tx = new DbConnection.Transaction<SSourceMedia>("replaceSourceMedia") {
            @Override
            protected SSourceMedia transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM sourceMedia WHERE id=" + media.ID);
                if (!rs.next()) {
                    rs.close();
                    return media; // media not found, should be inserted
                } else {
                    SSourceMedia oldMedia = readSourceMedia(rs);
                    rs.close();
                    if (oldMedia.seqNo != media.seqNo) {
                        return oldMedia; // modified, return old version
                    }
                }
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement(
                        "UPDATE sourceMedia SET seq=?,fileDir=?,fileName=?,mtime=?,fileSize=?,"
                        + "tape=?,tcFmt=?,startTime=?,endTime=?,video=?,audio=?,"
                        + "tracks=?,importer=?,still=?,dataRate=?,omfRef=?,movieStart=?,"
                        + "movieDuration=?,movieFrames=?,startFrame=?,qttc=?,aspectRatio=?,archiveStatus=? "
                        + "WHERE id=? AND seq=?");
                int pos = writeSourceMedia(replaceStmt, media, 1);
                replaceStmt.setInt(1, media.seqNo + 1);
                replaceStmt.setInt(pos++, media.ID);
                replaceStmt.setInt(pos++, media.seqNo);
                int success = replaceStmt.executeUpdate();
                replaceStmt.close();
                if (success != 1) {
                    throw new SQLException("update failed");
                }
                return null;
            }
        };
        return tx.execute();
    }

    /**
     * Rewrites the directory prefix of every source media whose fileDir starts with fromDirectory.
     * Moving '/Vol/A/' to '/Vol/B/' turns '/Vol/A/clips/' into '/Vol/B/clips/'. Everything after
     * fromDirectory's length is kept. Matching is textual, so '/Vol/A' also matches '/Vol/AB/'.
     * Rows are updated one at a time, and the number changed is returned.
     */
    public synchronized int bulkUpdateMediaLocation(final String fromDirectory, final String toDirectory) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("bulkUpdateMediaLocation") {
            @Override
            protected int updateTransaction() throws Exception {
                if (SQLRepositoryCommon.DEBUG) {
                    System.out.println("bulkUpdateMediaLocation()");
                }
                PreparedStatement updateStmt = SQLRepository.this.prepareStatement("UPDATE sourceMedia SET fileDir = ? WHERE id = ?");
                int numRows = 0;

                ResultSet rs = execQuery("SELECT id,fileDir,fileName FROM sourceMedia WHERE fileDir LIKE '"
                        + sqlEscape(fromDirectory, true) + "%'");
                while (rs.next()) {
                    int sourceMediaID = rs.getInt(1);
                    String fileDir = rs.getString(2);
                    String fileName = rs.getString(3);
                    // wasNull applies to the last column read, fileName, so rows with a null file
                    // name are skipped and keep their directory.
                    if (rs.wasNull()) {
                        continue;
                    }
                    String updatedDir = toDirectory + fileDir.substring(fromDirectory.length());
                    if (SQLRepositoryCommon.DEBUG) {
                        System.out.println("[" + sourceMediaID + "] - '" + fileDir + fileName
                                + "' -> '" + updatedDir + fileName + "'");
                    }
                    updateStmt.setString(1, updatedDir);
                    updateStmt.setInt(2, sourceMediaID);
                    numRows += updateStmt.executeUpdate();
                }
                rs.close();
                updateStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Inserts a thumbnail with the caller's ID in column 1 and writeThumbnail filling the rest.
     */
    public synchronized int insertThumbnail(final SThumbnail tb) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertThumbnail") {
            @Override
            protected int updateTransaction() throws Exception {
                if (SQLRepositoryCommon.DEBUG) {
                    System.out.println("insert " + tb);
                }
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, tb.ID);
                writeThumbnail(insertStmt, tb, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Overwrites a thumbnail's columns by ID, with no seq check; true when a row changed.
     */
    public synchronized boolean replaceThumbnail(final SThumbnail tb) {
        DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("replaceThumbnail") {
            @Override
            protected Boolean transaction() throws Exception {
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE thumbnail"
                        + " SET sourceMediaID=?, mediaFrame=?, orientation=?, image=?, recDate=?, tcFrame=?, tcFmt=?, dvInfo=?"
                        + " WHERE id=?");
                int pos = writeThumbnail(replaceStmt, tb, 1);
                replaceStmt.setInt(pos++, tb.ID);
                int count = replaceStmt.executeUpdate();
                replaceStmt.close();
                return count > 0;
            }
        };
        return tx.execute();
    }

    /**
     * Returns 0 without any query for null or empty input, since the ID list would be empty. Clips
     * using a deleted thumbnail as their poster get posterID NULL first.
     */
    public synchronized int deleteThumbnails(final int[] thumbnailIDs) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteThumbnails") {
            @Override
            protected Integer transaction() throws Exception {
                if (thumbnailIDs == null || thumbnailIDs.length == 0) {
                    return 0;
                }
                String thumbnailList = Util.join(thumbnailIDs, ",");
                // reset clip posterID, don't delete material
                SQLRepository.this.execUpdate("UPDATE clip SET posterID = NULL WHERE posterID IN (" + thumbnailList + ")");
                return SQLRepository.this.execUpdate("DELETE FROM thumbnail WHERE id IN (" + thumbnailList + ")");
            }
        };
        return tx.execute();
    }

    /**
     * Builds 'IN (a,b,c)' by appending a comma after each ID except the last, which gets the
     * closing bracket; ids must therefore not be empty. Missing IDs are simply absent, so the
     * result can be shorter than ids and comes in database order.
     */
    public synchronized SThumbnail[] getThumbnails(final int[] ids) {
        DbConnection.Transaction<SThumbnail[]> tx = new DbConnection.Transaction<SThumbnail[]>("getThumbnails") {
            @Override
            protected SThumbnail[] transaction() throws Exception {
                StringBuffer buff = new StringBuffer("SELECT * FROM thumbnail WHERE id IN (");
                for (int i = 0; i < ids.length; i++) {
                    buff.append(ids[i]);
                    buff.append(i < ids.length - 1 ? "," : ")");
                }
                ResultSet rs = execQuery(buff.toString());
                List<SThumbnail> tmp = new ArrayList<SThumbnail>(ids.length);
                while (rs.next()) {
                    SThumbnail thumbnail = readThumbnail(rs);
                    tmp.add(thumbnail);
                }
                rs.close();
                SThumbnail[] results = new SThumbnail[tmp.size()];
                tmp.toArray(results);
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Loads one thumbnail by ID, or returns null.
     */
    public synchronized SThumbnail getThumbnail(final int id) {
        DbConnection.Transaction<SThumbnail> tx = new DbConnection.Transaction<SThumbnail>("getThumbnail") {
            @Override
            protected SThumbnail transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM thumbnail WHERE id=" + id);
                SThumbnail thumbnail = null;
                if (rs.next()) {
                    thumbnail = readThumbnail(rs);
                }
                rs.close();
                return thumbnail;
            }
        };
        return tx.execute();
    }

    /**
     * Loads just the clip row by ID, without fields or markers; null when absent.
     */
    public synchronized SClip getClipNoMetadata(final int id) {
        DbConnection.Transaction<SClip> tx = new DbConnection.Transaction<SClip>("getClipNoMetadata") {
            @Override
            protected SClip transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM clip WHERE id=" + id);
                SClip clip = null;
                if (rs.next()) {
                    clip = readClip(rs);
                }
                rs.close();
                return clip;
            }
        };
        return tx.execute();
    }

	/**
	 * Same as the ID variant but looks the clip up by clipref, bound as a parameter; the first
	 * match is returned.
	 */
	public synchronized SClip getClipNoMetadata(final String clipref)
	{
		DbConnection.Transaction<SClip> tx = new DbConnection.Transaction<SClip>("getClipNoMetadata")
		{
			@Override
			protected SClip transaction() throws Exception
			{
				SClip clip = null;
				PreparedStatement stmt = prepareStatement("SELECT * FROM clip WHERE clipref=?");
				writeString(stmt, 1, clipref);
				ResultSet rs = stmt.executeQuery();
				if (rs.next())
					clip = readClip(rs);
				stmt.close();
				return clip;
			}
		};
		return tx.execute();
	}

	/**
	 * Returns a clip's arrayIndex-0 field values with their definitions. The shared offset is
	 * reset to 0 for every row, because the reads move it across the row's columns.
	 */
	public synchronized SField[] getClipFields(final int clipID)
	{
		DbConnection.Transaction<SField[]> tx = new DbConnection.Transaction<SField[]>("getClipFields")
		{
			@Override
			protected SField[] transaction() throws Exception
			{
				ByRef<Integer> offset = new ByRef<Integer>(0);
				ResultSet rs = execQuery("SELECT clipField.*, fieldDefinition.* " + //
						" FROM clipField " + //
						" INNER JOIN fieldDefinition ON (clipField.fieldDefID = fieldDefinition.id)" + //
						" WHERE clipField.clipID = " + clipID + " AND clipField.arrayIndex = 0");
				List<SField> clipFields = new ArrayList<SField>();
				while (rs.next())
				{
					offset.value = 0;
					SField clipField = readField(rs, offset);
					clipField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
					clipFields.add(clipField);
				}
				rs.close();
				return clipFields.toArray(new SField[clipFields.size()]);
			}
		};
		return tx.execute();
	}

	/**
	 * Returns every clip ID, recycle-bin clips included. The array grows in 65535 steps and is
	 * trimmed at the end, as in getFieldUsages.
	 */
	public synchronized int[] getAllClipIDs()
	{
		DbConnection.Transaction<int[]> tx = new DbConnection.Transaction<int[]>("getAllClipIDs")
		{
			@Override
			protected int[] transaction() throws Exception
			{
				final int ALLOC_SIZE = 65535;
				int[] clipIds = new int[ALLOC_SIZE];
				int numClips = 0;

				ResultSet rs = execQuery("SELECT id FROM clip");
				while (rs.next())
				{
					if (numClips >= clipIds.length)
						clipIds = Arrays.copyOf(clipIds, clipIds.length + ALLOC_SIZE);
					clipIds[numClips++] = rs.getInt(1);
				}
				rs.close();

				clipIds = Arrays.copyOf(clipIds, numClips);

				return clipIds;
			}
		};
		return tx.execute();
	}

	/**
	 * Loads a clip's markers with their arrayIndex-0 fields and definitions from one LEFT JOIN. A
	 * marker's rows are folded together while they arrive next to each other. fields is set only
	 * when a marker has at least one field, so markers without fields keep it null.
	 */
	public synchronized SMarker[] getClipMarkers(final int clipID)
	{
		DbConnection.Transaction<SMarker[]> tx = new DbConnection.Transaction<SMarker[]>("getClipMarkers")
		{
			@Override
			protected SMarker[] transaction() throws Exception
			{
				List<SMarker> markers = new ArrayList<SMarker>();

				ResultSet rs = execQuery("SELECT marker.*, markerField.*, fieldDefinition.* " + //
						" FROM marker " + //
						" LEFT JOIN markerField ON (markerField.markerID = marker.id AND markerField.arrayIndex = 0)" + //
						" LEFT JOIN fieldDefinition ON (markerField.fieldDefID = fieldDefinition.id)" + //
						" WHERE marker.clipID = " + clipID);
				SMarker currentMarker = null;
				List<SField> currentMarkerFields = null;
				while (rs.next())
				{
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SMarker marker = (SMarker) readFromResultSet(rs, new SMarker(), offset);
					SField field = readMarkerFieldOrNull(rs, offset);
					SFieldDefinition fieldDefinition = (SFieldDefinition) readFromResultSetOrNull(rs, new SFieldDefinition(), offset);

					if (currentMarker == null || marker.ID != currentMarker.ID)
					{
						// Before the next marker starts, the fields collected so far are stored on
						// the previous marker. The same step runs once more after the loop for the
						// last marker.
						if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0)
							currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);

						currentMarker = marker;
						currentMarkerFields = new ArrayList<SField>();
						markers.add(currentMarker);
					}

					if (field != null)
					{
						field.fieldDefinition = fieldDefinition;
						currentMarkerFields.add(field);
					}
				}
				if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0)
					currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);
				rs.close();

				return markers.toArray(new SMarker[markers.size()]);
			}
		};
		return tx.execute();
	}

	/**
	 * Returns names of clips in one catalog that begin with baseClipName, or begin with '('
	 * followed by it. Base 'Shot' matches 'Shot 2' and '(Shot copy)'. The base is escaped for LIKE
	 * before the % is added.
	 */
	public synchronized String[] getClipNames(final int catalogID, final String baseClipName)
	{
		DbConnection.Transaction<String[]> tx = new DbConnection.Transaction<String[]>("getClipNames")
		{
			@Override
			protected String[] transaction() throws Exception
			{
				ResultSet rs = execQuery("SELECT name FROM clip WHERE catalogID = " + catalogID //
						+ " AND (name LIKE '" + sqlEscape(baseClipName, true) + "%' " //
						+ "OR name LIKE '(" + sqlEscape(baseClipName, true) + "%')");
				List<String> names = new ArrayList<String>();
				while (rs.next())
					names.add(rs.getString(1));
				rs.close();

				return names.toArray(new String[names.size()]);
			}
		};
		return tx.execute();
	}

	/**
	 * writeClipUsage fills all twelve placeholders itself; there is no separate ID binding here.
	 */
	public synchronized int insertClipUsage(final SClipUsage usage)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertClipField")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				PreparedStatement insertStmt = prepareStatement("INSERT INTO clipUsage " + //
						"VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
				writeClipUsage(insertStmt, usage);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();

				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Removes every usage row whose seqID is the given sequence clip.
	 */
	public synchronized int deleteClipUsages(final int seqID)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteClipUsages")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				return execUpdate("DELETE FROM clipUsage WHERE seqID=" + seqID);
			}
		};
		return tx.execute();
	}

	/**
	 * Inserts a clip at a catalog position. pos -1 means append: the position becomes MAX(pos)+1
	 * for the catalog, so positions up to 9 give 10. In an empty catalog MAX is NULL, which getInt
	 * reads as 0, so the first clip gets 1. The return value is what writeClip reports, not
	 * executeUpdate's count.
	 */
	public synchronized int insertClip(final SClip clip, final int pos)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertClip")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (SQLRepositoryCommon.DEBUG)
					System.out.println("insert " + clip);

				int insertPosition = pos;
				if (pos == -1)
				{
					// Find out what position we are inserting the clip at...
					ResultSet rs = execQuery("SELECT MAX(pos) FROM clip WHERE catalogID=" + clip.catalogID);
					rs.next();
					insertPosition = rs.getInt(1) + 1;
					rs.close();
				}

				PreparedStatement insertStmt = prepareStatement("INSERT INTO clip " + //
						"VALUES "//
						+ "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

				insertStmt.setInt(1, clip.ID);

				int numRows = writeClip(insertStmt, clip, 2, insertPosition);
				insertStmt.executeUpdate();
				insertStmt.close();

				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Same optimistic pattern as replaceCatalog, with one more case. When the clip row no longer
	 * exists, the passed clip itself is returned. On a seq mismatch the stored copy is returned.
	 * Otherwise both versions are printed as JSON and an SQLException is thrown. null means
	 * success.
	 */
	public synchronized SClip replaceClip(final SClip clip)
	{
		DbConnection.Transaction<SClip> tx = new DbConnection.Transaction<SClip>("replaceClip")
		{
			@Override
			protected SClip transaction() throws Exception
			{
				PreparedStatement replaceStmt = prepareStatement("UPDATE clip SET "//
						+ "seq=?,catalogID=?,userID=?,clipref=?,name=?,tape=?,tapeInfo=?,bin=?,inFrame=?,outFrame=?,in2Frame=?,out2Frame=?,fps=?,importSourceID=?,type=?,seqNum=?,"
						+ "transition=?,modifyDate=?,notes=?,recDate=?," //
						+ "error=?,dvInfo=?,dvRecdate=?,dvtc=?,sourceMediaID=?,posterID=?,mark=?,hidden=?,orientation=?,good=?,clockAdjust=?," //
						+ "gmtDate=?,format=?,status=?,history=?,bigNotes=?,eventID=?,rating=?,protection=?," //
						+ "createdDate=?,accessedDate=?" //
						+ " WHERE id=? AND seq=?");

				// No position is passed: the UPDATE column list has no pos, so an updated clip
				// keeps its place in the catalog.
				int pos = writeClip(replaceStmt, clip, 1, null);
				replaceStmt.setInt(1, clip.seqNo + 1);
				replaceStmt.setInt(pos++, clip.ID);
				replaceStmt.setInt(pos++, clip.seqNo);

				int result = replaceStmt.executeUpdate();
				replaceStmt.close();

				if (result != 1)
				{
					new Throwable("replaceClip failed (update failed - result:" + result + ")").printStackTrace();

					// figure out why
					ResultSet rs = execQuery("SELECT * FROM clip WHERE id=" + clip.ID);
					if (!rs.next())
					{
						System.out.println("Clip id " + clip.ID + "." + clip.seqNo + " has been deleted");
						rs.close();
						return clip;
					}
					SClip oldClip = readClip(rs);
					rs.close();

					if (oldClip.seqNo != clip.seqNo)
					{
						System.out.println("Clip id " + clip.ID + "." + clip.seqNo + " has been modified, new seqno " + oldClip.seqNo);
						return oldClip;
					}

					System.out.println("Old Clip: " + JSONSerializer.serialise(oldClip));
					System.out.println("New Clip: " + JSONSerializer.serialise(clip));
					throw new SQLException("unexpected error updating clip!");
				}

				return null;
			}
		};
		return tx.execute();
	}

	/**
	 * With update true, the clip's existing field rows are removed so replaceFields writes a
	 * complete set; with false, rows are only added.
	 */
	public synchronized int replaceClipFields(final int clipID, final SField[] fields, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceClipFields")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM clipField WHERE clipID=" + clipID);

				return replaceFields("clipField", "clipID", clipID, fields, fieldDefLookup);
			}
		};
		return tx.execute();
	}

	/**
	 * Rewrites all markers of one clip. With update true, existing marker fields and then markers
	 * are deleted first. Each marker gets a new ID, so marker IDs change on every save. A value is
	 * written in full at arrayIndex 0 and, for multi-value definitions, split on newline into
	 * indexes 1..n, so 'red\nblue' adds 1='red' and 2='blue'. Here empty values are written and
	 * parts are not trimmed. Only field rows are counted.
	 */
	public synchronized int replaceMarkers(final int clipID, final SMarker[] markers, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceMarkers")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
				{
					execUpdate("DELETE FROM markerField WHERE clipID=" + clipID);
					execUpdate("DELETE FROM marker WHERE clipID=" + clipID);
				}

				int numRows = 0;
				if (markers != null)
				{
					PreparedStatement insertMarkerStmt = prepareInsertObject(SMarker.class);

					String sql = "INSERT INTO markerField";
					// With partial indexes supported, the valueIdx column is left out. Otherwise
					// it is listed and gets one more placeholder, for writeMarkerField to fill.
					sql += " (clipID, markerID, fieldDefID, arrayIndex, value" + (hasPartialIndexes ? "" : ",valueIdx") + ")";
					sql += " VALUES (?,?,?,?,?" + (hasPartialIndexes ? "" : ",?") + ")";
					PreparedStatement insertMarkerFieldStmt = prepareStatement(sql);

					for (SMarker marker : markers)
					{
						if (marker == null)
							continue;

						marker.ID = getNextID();
						marker.clipID = clipID;
						insertObject(insertMarkerStmt, marker);

						if (marker.fields != null)
						{
							for (SField field : marker.fields)
							{
								if (field == null || field.value == null)
									continue;

								SFieldDefinition fieldDef = fieldDefLookup.get(field.fieldDefID);
								boolean multivalue = fieldDef != null && fieldDef.isMultivalue;

								writeMarkerField(insertMarkerFieldStmt, clipID, marker.ID, field.fieldDefID, 0, field.value);
								insertMarkerFieldStmt.executeUpdate();
								numRows++;

								if (multivalue)
								{
									String[] valueArray = field.value.split("\n");
									for (int arrayIndex = 0; arrayIndex < valueArray.length; arrayIndex++)
									{
										writeMarkerField(insertMarkerFieldStmt, clipID, marker.ID, field.fieldDefID, arrayIndex + 1, valueArray[arrayIndex]);
										insertMarkerFieldStmt.executeUpdate();
										numRows++;
									}
								}
							}
						}
					}
					insertMarkerFieldStmt.close();
					insertMarkerStmt.close();
				}

				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * With update true, the media's field rows are cleared first so replaceFields writes a full
	 * set.
	 */
	public synchronized int replaceSourceMediaFields(final int sourceMediaID, final SField[] fields, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceSourceMediaFields")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM sourceMediaField WHERE sourceMediaID=" + sourceMediaID);

				return replaceFields("sourceMediaField", "sourceMediaID", sourceMediaID, fields, fieldDefLookup);
			}
		};
		return tx.execute();
	}

	/**
	 * With update true, the import source's field rows are cleared first so replaceFields writes a
	 * full set.
	 */
	public synchronized int replaceImportSourceFields(final int importSourceID, final SField[] fields, //
			final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceImportSourceFields")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				if (update)
					execUpdate("DELETE FROM importSourceField WHERE importSourceID=" + importSourceID);

				return replaceFields("importSourceField", "importSourceID", importSourceID, fields, fieldDefLookup);
			}
		};
		return tx.execute();
	}

	/**
	 * Sets accessedDate to the current time in milliseconds without changing seq. A client that
	 * later saves with replaceClip is therefore not rejected by the seq check.
	 */
	public synchronized int touchClip(final int clipID)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("touchClip")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				int count;
				PreparedStatement stmt = prepareStatement("UPDATE clip SET accessedDate=? WHERE id=?");
				stmt.setLong(1, System.currentTimeMillis());
				stmt.setInt(2, clipID);
				count = stmt.executeUpdate();
				stmt.close();
				return count;
			}
		};
		return tx.execute();
	}

	// ===============================================================================================
	// Clip positioning
	// ===============================================================================================

	public synchronized int setClipPositions(int catalogID, int[] clipIDs)
	{
		// Renumbers clips so each one gets its index in clipIDs as pos, so [42, 7, 19] gives 42→0,
		// 7→1 and 19→2. Each clip is updated through its own setClipPosition call. The sum
		// returned counts only rows that actually changed.
		int count = 0;
		for (int i = 0; i < clipIDs.length; i++)
			count += setClipPosition(catalogID, clipIDs[i], i);
		return count;
	}

	/**
	 * The catalogID condition leaves clips of other catalogs alone, and 'pos<>new OR pos IS NULL'
	 * skips rows already in place, so the count reflects real changes only.
	 */
	private synchronized int setClipPosition(final int catalogID, final int clipID, final int pos)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("setClipPosition")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				return execUpdate("UPDATE clip SET pos=" + pos + " WHERE id=" + clipID + " AND catalogID=" + catalogID + " AND (pos<>" + pos + " OR pos IS NULL)");
			}
		};
		return tx.execute();
	}

	/**
	 * A negative sequence is shifted by 65536 before storing, so -1 becomes 65535 and a signed
	 * 16-bit value is stored as its unsigned equivalent.
	 */
	public synchronized int insertMetaclipMember(final SMetaclipMember member)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertMetaclipMember")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				PreparedStatement insertStmt = prepareStatement("INSERT INTO metaclip VALUES (?,?,?,?)");

				insertStmt.setInt(1, member.metaclipID);
				insertStmt.setInt(2, member.subclipID);
				insertStmt.setInt(3, member.sequence < 0 ? member.sequence + 65536 : member.sequence);
				insertStmt.setInt(4, member.catalogID);

				int numRows = insertStmt.executeUpdate();
				insertStmt.close();

				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Moves a metaclip's member rows, and the subclips themselves, to newCatalogID. Returns the
	 * combined count of changed metaclip and clip rows. The metaclip's own clip row is not moved
	 * here.
	 */
	public synchronized int updateMetaclipMembersCatalog(final int metaclipID, final int newCatalogID)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateMetaclipMembersCatalog")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				int result = execUpdate("UPDATE metaclip SET catalogID = " + newCatalogID + " WHERE metaclipID = " + metaclipID);
				result += execUpdate("UPDATE clip SET catalogID = " + newCatalogID + " WHERE id IN (SELECT subclipID FROM metaclip WHERE metaclipID = " + metaclipID + ")");
				return result;
			}
		};
		return tx.execute();
	}

	// ===============================================================================================
	// Catalog Retrieval
	// ===============================================================================================

	@SuppressWarnings("hiding")
	public synchronized List<SCatalog> getCatalogs(final boolean checkPermissions, final boolean extraDetails, //
			final boolean includeFields, final Map<Integer, SFieldDefinition> fieldDefLookup)
	{
		// Lists catalogs, optionally only those the current user may see, optionally with
		// arrayIndex-0 catalog fields folded in, and optionally with extra details. With
		// access-control lists, visibility is an INNER JOIN on the temporary catalog ID table,
		// skipped for the system user. Otherwise getAccessWhereClause supplies it. With fields,
		// rows are ordered by catalog ID so readFieldsOptional can gather each catalog's rows.
		DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("getCatalogs")
		{
			@Override
			protected List<SCatalog> transaction() throws Exception
			{
				String query = "SELECT catalog.* ";
				if (includeFields)
					query += ", catalogField.*";

				query += " FROM catalog";
				if (includeFields)
					query += " LEFT JOIN catalogField ON (catalogField.arrayIndex=0 AND catalogField.catalogID = catalog.id)";

				if (checkPermissions)
				{
					if (useAccessControlLists)
					{
						if (currentUserID != SUser.SYSTEM_USER.ID)
							query += " INNER JOIN " + tempCatalogIDTable + " TC ON (catalog.id = TC.catalogID)";
					}
					else
					{
						String where = getAccessWhereClause(1, true);
						// This is the only condition this variant can add, so it is written
						// straight after WHERE.
						if (where != null)
							query += " WHERE " + where;
					}
				}

				if (includeFields)
					query += " ORDER BY catalog.id";

				// Execute query, collect field values from resultset if required
				ArrayList<SCatalog> sCatalogs = new ArrayList<SCatalog>();
				ResultSet rs = execQuery(query);
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value.booleanValue())
				{
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SCatalog catalog = readCatalog(rs, offset);
					catalog.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);

					sCatalogs.add(catalog);
				}
				rs.close();

				// Extra details are computed without the temporary clips table, so they cover
				// every clip of each catalog.
				if (extraDetails)
					extraCatalogDetails(sCatalogs, false);

				return sCatalogs;
			}
		};
		return tx.execute();
	}

	@SuppressWarnings("hiding")
	public synchronized List<SCatalog> getCatalogs(final QueryDefinition query, final boolean checkPermissions, final boolean includeFields,
			final Map<Integer, SFieldDefinition> fieldDefLookup)
	{
		// Same loading as the other getCatalogs, but for catalogs picked by the query. A non-null
		// catalogName matches exactly, within catalogGroup when that is 0 or more. Otherwise the
		// catalog with catalogID is picked. Names longer than 255 characters are rejected, and no
		// extra details are added.
		DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("getCatalogs")
		{
			@Override
			protected List<SCatalog> transaction() throws Exception
			{
				String sql = "SELECT catalog.* ";
				if (includeFields)
					sql += ", catalogField.*";

				sql += " FROM catalog";
				if (includeFields)
					sql += " LEFT JOIN catalogField ON (catalogField.arrayIndex=0 AND catalogField.catalogID = catalog.id)";

				List<String> whereClauses = new ArrayList<String>();

				// Add access controls
				if (checkPermissions)
				{
					if (useAccessControlLists)
					{
						if (currentUserID != SUser.SYSTEM_USER.ID)
							sql += " INNER JOIN " + tempCatalogIDTable + " TC ON (catalog.id = TC.catalogID)";
					}
					else
					{
						String accessWhereClasuse = getAccessWhereClause(1, true);
						if (accessWhereClasuse != null)
							whereClauses.add(accessWhereClasuse);
					}
				}

				// Add the query's where clause
				if (query.catalogName != null)
				{
					if (query.catalogName.length() > 255)
						throw new RuntimeException("Bad catalog name");

					whereClauses.add("catalog.name='" + sqlEscape(query.catalogName, false) + "'");
					if (query.catalogGroup >= 0)
						whereClauses.add("catalog.groupID=" + query.catalogGroup);
				}
				else
				{
					whereClauses.add("catalog.id=" + query.catalogID);
				}

				sql += buildWhereClause(whereClauses);

				if (includeFields)
					sql += " ORDER BY catalog.id";

				ResultSet rs = execQuery(sql);
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				List<SCatalog> sCatalogs = new ArrayList<SCatalog>();
				while (hasMore.value.booleanValue())
				{
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SCatalog catalog = readCatalog(rs, offset);
					catalog.fields = readFieldsOptional(includeFields, rs, offset, hasMore, fieldDefLookup);

					sCatalogs.add(catalog);
				}
				rs.close();

				return sCatalogs;
			}
		};
		return tx.execute();
	}

    /**
     * getCatalog
     */
    public synchronized SCatalog getCatalog(final int catalogID, final boolean extraDetails) {
        // Loads one catalog by ID. Extra details go through a singleton list, so the shared detail
        // code fills the same object in place.
        DbConnection.Transaction<SCatalog> tx = new DbConnection.Transaction<SCatalog>("getCatalog") {
            @Override
            protected SCatalog transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM catalog WHERE id="+catalogID);
                SCatalog catalog = null;
                if (rs.next()) {
                    catalog = readCatalog(rs);
                    List<SCatalog> list = Collections.singletonList(catalog);
                    if (extraDetails) {
                        extraCatalogDetails(list, false);
                    }
                }
                rs.close();
                return catalog;
            }
        };
        return tx.execute();
    }

    /**
     * Loads the first catalog with that name in the group, name and group bound as parameters;
     * details are added as in getCatalog.
     */
    public synchronized SCatalog getCatalogByName(final int groupID, final String catalogName, final boolean extraDetails) {
        DbConnection.Transaction<SCatalog> tx = new DbConnection.Transaction<SCatalog>("getCatalog") {
            @Override
            protected SCatalog transaction() throws Exception {
                PreparedStatement stmt = prepareStatement("SELECT * FROM catalog WHERE groupID=? AND name=?");
                stmt.setInt(1, groupID);
                stmt.setString(2, catalogName);
                ResultSet rs = stmt.executeQuery();
                SCatalog catalog = null;
                if (rs.next()) {
                    catalog = readCatalog(rs);
                    List<SCatalog> list = Collections.singletonList(catalog);
                    if (extraDetails) {
                        extraCatalogDetails(list, false);
                    }
                }
                rs.close();
                stmt.close();
                return catalog;
            }
        };
        return tx.execute();
    }

    /**
     * getCatalogFields
     */
    public synchronized SField[] getCatalogFields(final int catalogID) {
        // Same as getClipFields but for a catalog, with values ordered by their definition's pos
        // column.
        DbConnection.Transaction<SField[]> tx = new DbConnection.Transaction<SField[]>("getCatalogFields") {
            @Override
            protected SField[] transaction() throws Exception {
                ByRef<Integer> offset = new ByRef<Integer>(0);
                ResultSet rs = execQuery("SELECT catalogField.*, fieldDefinition.*"+
                                         "  FROM catalogField"+
                                         "  INNER JOIN fieldDefinition ON (catalogField.fieldDefID = fieldDefinition.id)"+
                                         " WHERE catalogField.catalogID = "+catalogID+" AND catalogField.arrayIndex = 0"+
                                         " ORDER BY fieldDefinition.pos");
                List<SField> catalogFields = new ArrayList<SField>();
                while (rs.next()) {
                    offset.value = 0;
                    SField catalogField = readField(rs, offset);
                    catalogField.fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition(), offset); 
                    catalogFields.add(catalogField);
                }
                rs.close();
                return catalogFields.toArray(new SField[catalogFields.size()]);
            }
        };
        return tx.execute();
    }

    /**
     * insertTapeInfo
     */
    public synchronized int insertTapeInfo(final STapeInfo info) {
        // Inserts a tape with the caller's ID in column 1, then writes an audit entry naming the
        // tape.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertTapeInfo") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = prepareStatement("INSERT INTO tapeInfo VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                insertStmt.setInt(1, info.ID);
                writeTapeInfo(insertStmt, info, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                logAction(4, "Insert tape", info.tapeName, 7, info.ID);
                return numRows;
            }
        };
        return tx.execute();
    }
    
    /**
     * replaceTapeInfo - if info.seqNo matches the old value in the DB, updates the record.
     */
    public synchronized STapeInfo replaceTapeInfo(final STapeInfo info) {
        // A missing tape throws RuntimeException. A seq mismatch returns the stored tape, already
        // carrying clip counts from getTapeInfo. Success bumps seq, writes an audit entry and
        // returns null.
        DbConnection.Transaction<STapeInfo> tx = new DbConnection.Transaction<STapeInfo>("replaceTapeInfo") {
            @Override
            protected STapeInfo transaction() throws Exception {
                // getTapeInfo is a synchronized method of this same object called while this one
                // holds the lock. Java monitors are re-entrant, so the call does not block.
                STapeInfo oldInfo = getTapeInfo(info.ID);
                if (oldInfo == null) {
                    throw new RuntimeException("No such tape id="+info.ID);
                }
                if (oldInfo.seqNo != info.seqNo) {
                    return oldInfo;
                }
                PreparedStatement replaceStmt = prepareStatement("UPDATE tapeInfo SET seq=?,tapeName=?, groupID=?, description=?, notes=?, location=?, format=?, history=?, reelNumber=?, videographer=?, project=?, status=?, subject=?, media=?, whenCreated=?, whenLogged=?, whenModified=? WHERE id=? AND seq=?");
                int pos = writeTapeInfo(replaceStmt, info, 1);
                replaceStmt.setInt(1, info.seqNo+1);
                replaceStmt.setInt(pos++, info.ID);
                replaceStmt.setInt(pos++, info.seqNo);
                int success = replaceStmt.executeUpdate();
                replaceStmt.close();
                if (success != 1) {
                    throw new SQLException("update failed");
                }
                logAction(4, "Update tape", info.tapeName, 7, info.ID);
                return null;
            }
        };
        return tx.execute();
    }

    /**
     * getTapeInfo
     */
    public synchronized STapeInfo getTapeInfo(final String name) {
        // Finds a tape by exact name and fills its clip count and date range through
        // extraTapeDetails; null when absent.
        DbConnection.Transaction<STapeInfo> tx = new DbConnection.Transaction<STapeInfo>("getTapeInfoStr") {
            @Override
            protected STapeInfo transaction() throws Exception {
                PreparedStatement stmt = prepareStatement("SELECT * FROM tapeInfo WHERE tapeName=?");
                writeString(stmt, 1, name);
                ResultSet rs = stmt.executeQuery();
                STapeInfo stapeInfo = null;
                if (rs.next()) {
                    stapeInfo = readTapeInfo(rs);
                    extraTapeDetails(stapeInfo);
                }
                stmt.close();
                return stapeInfo;
            }
        };
        return tx.execute();
    }
    
    /**
     * getTapeInfo
     */
    public synchronized STapeInfo getTapeInfo(final int id) {
        // Same as the name variant, keyed on the tape ID.
        DbConnection.Transaction<STapeInfo> tx = new DbConnection.Transaction<STapeInfo>("getTapeInfoID") {
            @Override
            protected STapeInfo transaction() throws Exception {
                PreparedStatement stmt =  prepareStatement("SELECT * FROM tapeInfo WHERE id=?");
                stmt.setInt(1, id);
                ResultSet rs = stmt.executeQuery();
                STapeInfo stapeInfo = null;
                if (rs.next()) {
                    stapeInfo = readTapeInfo(rs);
                    extraTapeDetails(stapeInfo);
                }
                stmt.close();
                return stapeInfo;
            }
        };
        return tx.execute();
    }
    
    /**
     * getTapeInfos
     */
    public synchronized List<STapeInfo> getTapeInfos() {
        // Returns every tape, with details filled by one grouped query over all clips rather than
        // one query per tape.
        DbConnection.Transaction<List<STapeInfo>> tx = new DbConnection.Transaction<List<STapeInfo>>("getTapeInfos") {
            @Override
            protected List<STapeInfo> transaction() throws Exception {
                ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
                ResultSet rs = execQuery("SELECT * FROM tapeInfo");
                while (rs.next()) {
                    STapeInfo stapeInfo = readTapeInfo(rs);
                    results.add(stapeInfo);
                }
                rs.close();
                extraTapeDetails(results);
                return results;
            }
        };
        return tx.execute();
    }
    
    /**
     * findEvents
     */
    public synchronized List<SEvent> findEvents(final EventQuery query) {
        // Runs an event search in two steps: matching IDs go into the temporary IDs table, then
        // full event rows are read for those IDs. Clips are joined when query.hasClips. With free
        // text but no clip join, the plain query and the clip-joined query are combined with
        // UNION, so text found in an event or in its clips both count. An empty, non-null group
        // list throws.
        createTmpIDsTable();
        DbConnection.Transaction<List<SEvent>> tx = new DbConnection.Transaction<List<SEvent>>("findEvents") {
            @Override
            protected List<SEvent> transaction() throws Exception {
                boolean joinOnClip = (query.hasClips);
                boolean anyText = (query.anyText != null);
                String groups = getGroupsList();
                if (groups != null && groups.length() == 0) {
                    throw new RuntimeException("You're not a member of any groups");
                }
                String sql;
                if (joinOnClip) {
                    sql = buildEventQuery(query, true, groups);
                }else if (anyText) {
                    sql = buildEventQuery(query, false, groups) + " UNION "+
                          buildEventQuery(query, true, groups);
                } else {
                    sql = buildEventQuery(query, false, groups);
                }
                clearTmpIDsTable();
                sql = "INSERT INTO "+tempIDsTable+" "+sql;
                System.out.println(sql);
                
                execUpdate(sql);
                // The sub-select form applies DISTINCT to the IDs; the join form returns one event
                // row per matching ID row in the table.
                if (useSubSelects) {
                    sql = "SELECT * FROM event WHERE id IN (SELECT DISTINCT id FROM "+tempIDsTable+")";
                } else {
                    sql = "SELECT event.* FROM event,"+tempIDsTable+" WHERE event.id="+tempIDsTable+".id";
                }
                System.out.println(sql);
                ArrayList<SEvent> results = new ArrayList<SEvent>();
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    SEvent event = readEvent(rs);
                    results.add(event);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }
    
    /**
     * findTapeInfos
     */
    public synchronized List<STapeInfo> findTapeInfos(final TapeQuery query) {
        // Same two-step search for tapes. A clip name or notes filter also forces the clip join,
        // since those values are on clips. Results get clip counts and date ranges from
        // extraTapeDetails.
        createTmpIDsTable();
        DbConnection.Transaction<List<STapeInfo>> tx = new DbConnection.Transaction<List<STapeInfo>>("findTapeInfos") {
            @Override
            protected List<STapeInfo> transaction() throws Exception {
                boolean joinOnClip = (query.hasClips || query.clipName != null || query.clipNotes != null);
                boolean anyText = (query.anyText != null);
                String groups = getGroupsList();
                if (groups != null && groups.length() == 0) {
                    throw new RuntimeException("You're not a member of any groups");
                }
                String sql;
                if (joinOnClip) {
                    sql = buildTapeQuery(query, true, groups);
                }else if (anyText) {
                    sql = buildTapeQuery(query, false, groups) + " UNION "+
                          buildTapeQuery(query, true, groups);
                } else {
                    sql = buildTapeQuery(query, false, groups);
                }
                clearTmpIDsTable();
                sql = "INSERT INTO "+tempIDsTable+" "+sql;
                System.out.println(sql);
                
                execUpdate(sql);
                if (useSubSelects) {
                    sql = "SELECT * FROM tapeInfo WHERE id IN (SELECT DISTINCT id FROM "+tempIDsTable+")";
                } else {
                    sql = "SELECT tapeInfo.* FROM tapeInfo,"+tempIDsTable+" WHERE tapeInfo.id="+tempIDsTable+".id";
                }
                System.out.println(sql);
                ArrayList<STapeInfo> results = new ArrayList<STapeInfo>();
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    STapeInfo stapeInfo = readTapeInfo(rs);
                    results.add(stapeInfo);
                }
                rs.close();
                extraTapeDetails(results);
                return results;
            }
        };
        return tx.execute();
    }
    
    /**
     * deleteTapeInfo
     */
    public synchronized int deleteTapeInfo(final int id) {
        // Reads the tape name before deleting so the audit entry can name the tape; the row is
        // expected to exist.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteTapeInfo") {
             protected int updateTransaction() throws Exception {
                ResultSet rs = execQuery("SELECT tapeName FROM tapeInfo WHERE id="+id);
                rs.next();
                String tapeName = readString(rs, 1);
                rs.close();
                int numRows = execUpdate("DELETE FROM tapeInfo WHERE id="+id);
                logAction(4, "Delete tape", tapeName, 7, id);
                return numRows;
            }
        };
        return tx.execute();
    }
    
    /**
     * assignClipsToTape
     */
    public synchronized int assignClipsToTape(final String oldTape, final String oldTapeInfo, final String newTapeInfo) {
        // Sets tapeInfo to newTapeInfo on clips picked by old tape, old tapeInfo, or both ANDed;
        // with neither, IllegalArgumentException is thrown. The count comes from the same WHERE
        // before the update, and it is both returned and logged. For example, tape='A' AND
        // tapeInfo='B' matching 12 clips returns 12.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("assignClipsToTape") {
            protected Integer transaction() throws Exception {
                if (oldTape==null && oldTapeInfo==null) {
                    throw new IllegalArgumentException();
                }
                String where = null;
                if (oldTape != null) {
                    where = "tape='"+sqlEscape(oldTape, false)+"'";
                }
                if (oldTapeInfo != null) {
                    where = (where == null ? "" : where+" AND ")+"tapeInfo='"+sqlEscape(oldTapeInfo, false)+"'";
                }
                int numClips = execCountQuery("SELECT COUNT(*) FROM clip WHERE "+where);
                PreparedStatement updateStmt = prepareStatement("UPDATE clip SET tapeInfo=? WHERE "+where);
                writeString(updateStmt, 1, newTapeInfo);
                updateStmt.executeUpdate();
                updateStmt.close();
                logAction(4, "Assign tape", oldTapeInfo+" to "+newTapeInfo, numClips, -1, -1);
                return numClips;
            }
        };
        return tx.execute();
    }

    /**
     * getDistinctValues
     */
    public synchronized List<String> getDistinctValues(final int attrID, final int fieldDefinitionID, final int catalogID, final int groupID,
                                                       final Map<Integer,SFieldDefinition> fieldDefLookup) {
        // Returns the distinct values of one attribute or field over clips outside the recycle bin
        // (catalogID not 0). The scope is one catalog when catalogID > 0, else one group when
        // groupID >= 0, else whatever the current user can access. buildColumnQuery assembles the
        // SELECT and is told whether a scope clause exists.
        DbConnection.Transaction<List<String>> tx = new DbConnection.Transaction<List<String>>("getDistinctValues") {
            @Override
            protected List<String> transaction() throws Exception {
                String accessClause; 
                if (catalogID > 0) {
                    accessClause = "catalog.id="+catalogID;
                } else if (groupID >=0) {
                    accessClause = "catalog.groupID="+groupID;
                } else {
                    accessClause = getAccessWhereClause(1, true);
                }
                ArrayList<String> whereClauses = new ArrayList<String>();
                whereClauses.add("clip.catalogID!=0");
                if (accessClause != null) {
                    whereClauses.add(accessClause);
                }
                String sql = buildColumnQuery("SELECT DISTINCT ", attrID, fieldDefinitionID,
                                              whereClauses, (accessClause != null), null, null, null, fieldDefLookup);
                System.out.println(sql);
                ArrayList<String> result = new ArrayList<String>();
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    result.add(readString(rs,1));
                }
                rs.close();
                return result;
            }
        };
        return tx.execute();
    }

    /**
     * getDistinctFieldValues.
     */
    public synchronized List<String> getDistinctFieldValues(final int attrID, final int fieldDefinitionID) {
        // Maps the attribute ID to a field table: 506 user fields, 507 clip list fields, 510
        // custom object fields; any other ID throws. Every row is read, so multi-value element
        // rows appear alongside the full values.
        DbConnection.Transaction<List<String>> tx = new DbConnection.Transaction<List<String>>("getDistinctValues") {
            @Override
            protected List<String> transaction() throws Exception {
                String fieldTable;
                switch (attrID) {
                case 506:
                    fieldTable = "c_userField";
                    break;
                case 507:
                    fieldTable = "clipListField";
                    break;
                case 510:
                    fieldTable = "customObjectField";
                    break;
                default:
                    throw new RuntimeException("Attribute ID: "+attrID+" no supported by getDistinctFieldValues()");
                }
                ArrayList<String> result = new ArrayList<String>();
                ResultSet rs = execQuery("SELECT DISTINCT value FROM "+fieldTable+" WHERE fieldDefID = "+fieldDefinitionID);
                while (rs.next()) {
                    result.add(readString(rs,1));
                }
                rs.close();
                return result;
            }
        };
        return tx.execute();
    }

    /**
     * deleteCatalog - moves the catalog's clips to the recycle bin or deletes them (emptying the recycle bin
     * when given its catalog), then deletes the catalog record. Returns a message describing what was done.
     */
    public synchronized String deleteCatalog(final int catalogID, final Map<Integer,String[]> deletedClipInfo) {
        // The three codes carry the first transaction's decision to the code after it. 1 means the
        // clips are marked for full deletion, 2 means catalog 0 is being emptied, and 3 means the
        // clips moved to the recycle bin. msg, catalogName and refNumClips are final holders that
        // the anonymous transaction writes and the outer code reads.
        final int MARKED_FOR_DELETION = 1;
        final int MARKED_TRASH_FOR_DELETION = 2;
        final int MOVED_TO_TRASH = 3;
        final StringBuffer msg = new StringBuffer();
        final StringBuffer catalogName = new StringBuffer();
        final ByRef<Integer> refNumClips = new ByRef<Integer>(0);
        // The temporary clips table must exist before the transaction fills it and before
        // deleteSelectedClips reads it.
        createTmpClipsTable();
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteCatalog - clips") {
            @Override
            protected Integer transaction() throws Exception {
                // check that the user has permission to delete this catalog
                String accessClause = getAccessWhereClause(16, true);
                // Mask 16 is passed to getAccessWhereClause, and a null clause means unrestricted.
                // A catalog the user cannot reach is reported the same way as a missing one.
                String query = "SELECT name FROM catalog WHERE id="+catalogID+(accessClause!=null?" AND "+accessClause:"");
                if (SQLRepositoryCommon.DEBUG) {
                    System.out.println(query);
                }
                ResultSet rset = execQuery(query);
                if (!rset.next()) {
                    throw new RuntimeException("Catalog not found or not accessible");
                }
                // This is the outer StringBuffer; inside the loop below, a local String with the
                // same name hides it.
                catalogName.append(readString(rset,1));
                
                // catalog 0 is the recycle bin
                if (catalogID == 0) {
                    // Emptying the recycle bin marks every clip of catalog 0 for deletion; the
                    // catalog-0 row itself is kept.
                    clearTmpClipsTable();
                    execUpdate("INSERT INTO "+tempClipsTable+" (clipID, sourceMediaID, importSourceID)"+
                               " SELECT id, sourceMediaID, importSourceID FROM clip WHERE catalogID = 0");
                    return MARKED_TRASH_FOR_DELETION;
                }
                
                // record the name, catalog and media path of each clip in the selected catalog
                ResultSet rs = execQuery("SELECT clip.id, clip.name, catalog.name,"+
                                         sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName")+
                                         "\tFROM clip "+
                                         " LEFT JOIN catalog ON (clip.catalogID = catalog.id) "+
                                         " LEFT JOIN sourceMedia ON (clip.sourceMediaID = sourceMedia.id) "+
                                         " WHERE clip.catalogID = "+catalogID);
                // deletedClipInfo gets every clip of the catalog, whether it is then recycled or
                // deleted. The media path is fileDir+fileName, or an empty string when there is
                // none.
                while (rs.next()) {
                    int clipID = readInt(rs,1);
                    String clipName = readString(rs,2);
                    String catalogName = readString(rs,3);
                    String mediaPath = readString(rs,4);
                    deletedClipInfo.put(clipID, new String[] {clipName, catalogName, (mediaPath!=null?mediaPath:"")});
                }
                
                if (useRecycleBin) {
                    // Recycling moves clips, metaclip rows and usages to catalog 0 and stamps the
                    // clips' modifyDate with now, which the recycle-bin age checks compare against
                    // later. Events only lose their catalog link. seq is not bumped here, unlike
                    // in deleteClips.
                    refNumClips.value = execUpdate("UPDATE clip SET catalogID=0, modifyDate="+System.currentTimeMillis()+
                                                " WHERE catalogID="+catalogID);
                    int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE catalogID="+catalogID);
                    int usages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE catalogID="+catalogID);
                    execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);
                    msg.append("Deleted "+catalogName+", moved "+refNumClips.value+
                               " clips, "+usages+" usages and "+metaclipMembers+" metaclip members to recycle bin");
                    return MOVED_TO_TRASH;
                }
                
                // mark all clips in the selected catalog for deletion
                clearTmpClipsTable();
                // Without a recycle bin, every clip of the catalog is marked in the temporary
                // table, with its source media and import source kept for the later media cleanup.
                execUpdate("INSERT INTO "+tempClipsTable+" (clipID, sourceMediaID, importSourceID)"+
                        " SELECT id, sourceMediaID, importSourceID FROM clip WHERE catalogID = "+catalogID);
                
                // null the event.catalogID references
                execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);
                
                return MARKED_FOR_DELETION;
            }
        };
        // Runs the first transaction; the code it returns picks the follow-up steps below.
        int action = tx.execute();

        // delete the selected clips
        if (action == MARKED_FOR_DELETION || action == MARKED_TRASH_FOR_DELETION) { 
            // deleteSelectedClips runs after the transaction has finished, with deleteMedia true,
            // so thumbnails, media and import sources no longer used go as well. refNumClips
            // receives the number of clips removed.
            String result = deleteSelectedClips(true, false, refNumClips);
            if (action == MARKED_FOR_DELETION) {
                msg.append("Deleted "+catalogName+": "+result);
            } else {
                msg.append("Empty recycle bin: "+result);
            }
        } else if (action == MOVED_TO_TRASH) {
            // After clips were moved into the bin, the bin is trimmed if it now holds more than
            // 5000 clips.
            maybeCleanRecycleBin();
        }
       
        // Only a real catalog has its fields and row deleted, in a second transaction; emptying
        // the bin just logs. For a recycled catalog, refNumClips holds the number of clips moved.
        if (action == MARKED_TRASH_FOR_DELETION) {
            logAction(3, "Emptied recycle bin", null, refNumClips.value, 5, catalogID);
        } else {
            // delete the catalog record
            DbConnection.UpdateTransaction tx2 = new DbConnection.UpdateTransaction("deleteCatalog") {
                @Override
                protected int updateTransaction() throws Exception {
                    execUpdate("DELETE FROM catalogField WHERE catalogID="+catalogID);
                    return execUpdate("DELETE FROM catalog WHERE id="+catalogID);
                }
            };
            tx2.execute();
            logAction(3, "Delete catalog", catalogName.toString(), refNumClips.value, 5, catalogID);
        }

        return msg.toString();
    }

	// UPDATE CLIPS
	// ------------
	
	public synchronized int deleteClips(final int[] clipIDs, final boolean allowDeleteFromTrash, final Map<Integer, String[]> deletedClipInfo) {
		// -- Select clips to be deleted
		
		// If recycle bin is enabled, clips already in the recycle bin (catalog ID = 0)
		//  are only deleted when allowDeleteFromTrash is set
		
		// Recycled clips - set catalogID = 0, increase seq and update modifyDate,
		//  keep all other information
		
		// Temporary clips table will store IDs of clips that will be fully deleted
		createTmpClipsTable();

		// Split clips into those to be moved to recycle bin and those to be deleted
		DbConnection.Transaction<int[]> tx1 = new DbConnection.Transaction<int[]>("deleteClips") {
			@Override
			protected int[] transaction() throws Exception {
				// Each requested clip gets one of three outcomes. It is refused when it is already
				// in the bin and allowDeleteFromTrash is false. It is recycled when the bin is on
				// and the clip is in a real catalog. It is deleted when the bin is off, or when it
				// is a bin clip and deletion is allowed. Recycled and deleted clips are recorded
				// in deletedClipInfo.
				List<Integer> toDelete = new ArrayList<Integer>();
				List<Integer> toRecycle = new ArrayList<Integer>();
				int numFailed = 0, numClipsFound = 0;

				if (clipIDs.length > 0) {
					ResultSet rs = execQuery("SELECT clip.id, clip.name, clip.catalogID, catalog.name,"+sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName")+
							"\tFROM clip "+
							" LEFT JOIN catalog ON (clip.catalogID = catalog.id) "+
							" LEFT JOIN sourceMedia ON (clip.sourceMediaID = sourceMedia.id) "+
							" WHERE clip.id IN (" + SQLRepositoryCommon.idList(clipIDs) + ")");
					while (rs.next()) {
						int clipID = readInt(rs, 1);
						String clipName = readString(rs, 2);
						int catalogID = readInt(rs, 3);
						String catalogName = readString(rs, 4);
						String mediaPath = readString(rs, 5);
						++numClipsFound;
						if (useRecycleBin && catalogID == 0 && !allowDeleteFromTrash) {
							++numFailed;
							continue;
						}
						if (useRecycleBin && catalogID != 0) {
							toRecycle.add(clipID);
						}
						else {
							toDelete.add(clipID);
						}
						deletedClipInfo.put(clipID, new String[] { clipName, catalogName, mediaPath != null ? mediaPath : "" });						
					}
					// IDs that matched no clip also count as failed. Five IDs, of which four exist
					// and one of those is already in the bin, give numFailed 1 + 1 = 2.
					numFailed += clipIDs.length - numClipsFound;
					if (toRecycle.size() > 0) {
						String clipList = SQLRepositoryCommon.idList(toRecycle);
						long now = System.currentTimeMillis();
						// Recycling bumps seq, so a client still holding the old copy gets a seq
						// mismatch on its next save.
						int numClips = execUpdate("UPDATE clip SET catalogID=0, seq=seq+1, modifyDate="+now+" WHERE id IN ("+clipList+")");
						// metaclip rows match on metaclipID, which are the members of recycled
						// metaclips. Usages match on seqID, which are the usages inside recycled
						// sequences.
						int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE metaclipID IN ("+clipList+")");
						int numClipUsages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE seqID IN ("+clipList+")");
						System.out.println("deleteClips: moved "+numClips+" clips, "+numClipUsages+" usages and "+metaclipMembers+" metaclip members to recycle bin");
					}
					
					if (toDelete.size() > 0) {
						// Store list of clip IDs to be deleted, with sourceMediaID and importSourceID
						clearTmpClipsTable();
						execUpdate("INSERT INTO "+tempClipsTable+" (clipID, sourceMediaID, importSourceID) "+				   
								" SELECT id, sourceMediaID, importSourceID "+
								" FROM clip WHERE id IN ("+SQLRepositoryCommon.idList(toDelete)+")");
					}
				}
				return new int[] { toDelete.size(), numFailed };
			}			
		};
		int[] txResult = tx1.execute(); 
		int numToDelete = txResult[0];
		int numFailed = txResult[1];
		
		// Second part of the operation
		if (numToDelete > 0) {
			// Only clips listed in the temporary table are removed. deleteMedia false keeps
			// thumbnails, source media and import sources even when nothing uses them any more.
			// The method returns the failure count, not the number deleted.
			String result = deleteSelectedClips(false, false, null);
			System.out.println("deleteClips: "+result);
		}

		return numFailed;
	}
	
	/**
	 * Removes all member rows of one metaclip, leaving the member clips in place, and returns the
	 * count.
	 */
	public synchronized int deleteMetaclipMembers(final int metaclipID) {
		DbConnection.Transaction<Integer> tx1 = new DbConnection.Transaction<Integer>("deleteMetaclipMembers") {
			@Override
			protected Integer transaction() throws Exception {
				int deleted = execUpdate("DELETE FROM metaclip WHERE metaclipID="+metaclipID);
				return deleted; 
			}			
		};
		return tx1.execute();
	}
	
	
	// HOUSEKEEPING
	// ------------	

	/**
	 * Maintenance (housekeeping)
	 * 1. Mark clips for removal
	 *    - clips from recycle bin (catalogID 0) older than 14 days
	 *    - clips with catalogID that does not exist
	 * 2. Delete marked clips, sources, metadata, usages, cliplist entries and all related items 
	 * 3. Remove unused text indexes
	 * 4. Clean up multi-value field values
	 */	
	public synchronized String performHousekeeping() {
		
		// ONEDAY is 86,400,000 ms, so the 14-day cutoff lies 1,209,600,000 ms before now.
		final long ONEDAY = 24*60*60*1000L;
		
		System.out.println("Performing housekeeping...");
		
		createTmpClipsTable();
		
		// 1. Mark clips that need to be removed
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				
				clearTmpClipsTable();
				
				int marked = 0;
				// Marks bin clips not modified for 14 days, and clips whose catalogID matches no
				// catalog row. A clip with a NULL catalogID matches neither test, because both
				// comparisons then yield SQL unknown.
				marked += execUpdate("INSERT INTO "+tempClipsTable+ " (clipID, sourceMediaID, importSourceID) "+
						"SELECT id, sourceMediaID, importSourceID FROM clip WHERE (catalogID = 0 "+
						" AND modifyDate < "+(System.currentTimeMillis() - 14*ONEDAY)+") "+
						" OR catalogID NOT IN (SELECT id FROM catalog)");
				System.out.println("Marked "+marked+" clips for removal");
				return marked;
			}
		};
		tx.execute();
			
		// 2. Delete marked clips, sources, metadata, usages, cliplist entries and all related items
		ByRef<Integer> numClips = new ByRef<Integer>(0);
		// performCleanup true widens the media step from the marked clips' media to every
		// thumbnail, source media and import source in the database that nothing references.
		String msg = deleteSelectedClips(true, true, numClips);
		
		DbConnection.UpdateTransaction tx2 = new DbConnection.UpdateTransaction("performHousekeeping") {
			@Override
			protected int updateTransaction() throws Exception {
				// Remove orphaned text indexes (no clips pointing to them)
				return execUpdate("DELETE FROM indexedText WHERE id NOT IN (SELECT indexedTextID FROM indexedClip)");
			}
		};
		int numUnusedTextIndexes = tx2.execute();
		if (numUnusedTextIndexes > 0) {
			msg += ", removed "+numUnusedTextIndexes+" unused text indexes";
		}

		// Runs after clip deletion, so the field rows of removed clips are already gone before
		// element rows are checked.
		performFieldHousekeeping();

		logAction(1, "Housekeeping", msg, numClips.value, -1, -1);

		return msg;
	}

	/**
	 * Runs cleanMultiValueFields on each field table with its parent ID column; each table is
	 * processed in its own transactions.
	 */
	private void performFieldHousekeeping() {
		cleanMultiValueFields("catalogField", "catalogID");
		cleanMultiValueFields("clipField", "clipID");
		cleanMultiValueFields("markerField", "markerID");
		cleanMultiValueFields("customObjectField", "customObjectID");
		cleanMultiValueFields("c_userField", "userID");
		cleanMultiValueFields("sourceMediaField", "sourceMediaID");
		cleanMultiValueFields("importSourceField", "importSourceID");
	}

	private void cleanMultiValueFields(final String fieldTable, final String parentIDColumn) {
		
		// ensure that
		// - non multi-value fields have no array values (arrayIndex > 0)
		// - each multi-value field has its array values

		// Remove array values of fields that are not multi-value
		DbConnection.UpdateTransaction tx1 = new DbConnection.UpdateTransaction("cleanMultiValueFields - 1") {
			@Override
			protected int updateTransaction() throws Exception {
				// Deletes element rows (arrayIndex > 0) whose definition is not flagged
				// multi-value, including rows whose definition no longer exists.
				return execUpdate("DELETE FROM "+fieldTable+" WHERE arrayIndex > 0 AND fieldDefID NOT IN (SELECT id FROM fieldDefinition WHERE isMultivalue = 1)");
			}
		};
		
		int numValues = tx1.execute();
		System.out.println("Removed "  + numValues + " redundant array values from '" + fieldTable + "'");
		
		// Candidates are gathered in one read transaction. Each field is then rebuilt in its own
		// write transaction.
		DbConnection.Transaction<List<Tuple<Integer, SField>>> tx2 = new DbConnection.Transaction<List<Tuple<Integer, SField>>>("cleanMultiValueFields - 2") {
			@Override
			protected List<Tuple<Integer, SField>> transaction() throws Exception {
				
				// for each multi-value field with arrayIndex = 0, get the rows where arrayIndex = 1 does not exist
				String sql = 
						"SELECT DISTINCT F1.* FROM "+fieldTable+" F1 "
								+ " INNER JOIN fieldDefinition FD ON (F1.fieldDefID = FD.id AND FD.isMultivalue = 1)"
								+ " LEFT JOIN "+fieldTable+" F2 ON (F1."+parentIDColumn+" = F2."+parentIDColumn+" AND F1.fieldDefID = F2.fieldDefID AND F2.arrayIndex = 1)"
								+ " WHERE F1.arrayIndex = 0 "
								+ " AND F2."+parentIDColumn+" IS NULL";
				
				ResultSet rs = execQuery(sql);
				
				List<Tuple<Integer, SField>> fieldsToRebuild = new ArrayList<Tuple<Integer, SField>>();
				
				while (rs.next()) {
					
					ByRef<Integer> parentID = new ByRef<Integer>();
					ByRef<Integer> offset = new ByRef<Integer>(0);
					// The third ByRef receives the parent ID column's value alongside the field,
					// so each rebuilt row can be written under the right parent.
					SField field = readField(rs, offset, parentID);
					fieldsToRebuild.add(new Tuple<Integer, SField>(parentID.value, field));	
				}

				rs.close();
				
				return fieldsToRebuild;
			}
		};
		
		List<Tuple<Integer, SField>> fieldsToRebuild = tx2.execute();
		
		// Progress is printed only for more than 100,000 candidates, and then after every 100,000
		// processed.
		if (fieldsToRebuild.size() > 100*1000) {
			System.out.println("Rebulding missing array values on " + fieldsToRebuild.size() +" fields from '" + fieldTable + "'");
		}
		int i = 0;
		numValues = 0;
		for (Tuple<Integer, SField> fieldToRebuild : fieldsToRebuild) {
			
			final int parentID = fieldToRebuild.t1;
			final SField field = fieldToRebuild.t2;
			// Empty values are skipped, as replaceFields never writes them.
			if (field != null && field.value != null && field.value.length() > 0) {
				DbConnection.UpdateTransaction tx3 = new DbConnection.UpdateTransaction("cleanMultiValueFields - 3") {
					@Override
					protected int updateTransaction() throws Exception {
						PreparedStatement insertfieldStmt = prepareInsertFieldStmt(fieldTable, parentIDColumn);
						String[] valueArray = field.value.split("\n");
						for (int arrayIndex = 0; arrayIndex < valueArray.length; arrayIndex++) {
							// Element rows start at arrayIndex 1 and are trimmed, as replaceFields
							// writes them, so 'a \n b' gives 1='a' and 2='b'.
							writeField(insertfieldStmt, parentID, field.fieldDefID, arrayIndex+1, valueArray[arrayIndex].trim());
							insertfieldStmt.executeUpdate();
						}
						insertfieldStmt.close();
						return valueArray.length;
					}
				};
				numValues += tx3.execute();
			}
			i++;
			if (i % (100*1000) == 0) {
				System.out.println("Rebuilt " + i + " of " + fieldsToRebuild.size() + " fields from '" + fieldTable + "'");
			}
		}
		
		System.out.println("Added " + numValues + " array values to '" + fieldTable + "'"); 
	}
	
	/**
	 * Deletes every clip listed in the temporary clips table, together with the rows that depend
	 * on it, one table per step and one transaction per step. With deleteMedia or performCleanup,
	 * thumbnails, source media and import sources nothing uses any more are removed afterwards
	 * too. That cleanup is limited to the marked clips' media unless performCleanup is set.
	 * Returns a summary and stores the clip count in refNumClips when given.
	 */
	private String deleteSelectedClips(final boolean deleteMedia, final boolean performCleanup, final ByRef<Integer> refNumClips) {
		// Must run outside a transaction. Callers finish their marking transaction first and then
		// call this method.
		assertNotInATransaction();
		
		
		// Progress lines print only for media-deleting or cleanup runs.
		final boolean verbose = deleteMedia || performCleanup;
		
		// 1a. Remove selected clip fields
		int numClipFields = deleteMatchingRows("clipField", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numClipFields + " clip fields");

		// 1b. Remove selected clip usages
		int numClipUsages = deleteMatchingRows("clipUsage", "seqID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numClipUsages + " clip usages");
			
		// 1b2. Detach clips from usages where the clips are effects or source usages
		DbConnection.UpdateTransaction tx1b2 = new DbConnection.UpdateTransaction("clearClipUsages") {
			@Override
			protected int updateTransaction() throws Exception {
				// Usages in other sequences that used these clips as source keep their row but
				// lose the link to the deleted clip.
				return execUpdate("UPDATE clipUsage SET srcClipID = NULL WHERE srcClipID IN (SELECT clipID FROM " + tempClipsTable + ")");
			}
		};
		int numClipUsagesDetached = tx1b2.execute();
		if (verbose) 
			System.out.println("Detached " + numClipUsagesDetached + " clip usages");
			
		// 1c. Remove selected meta-clip entries (first as metaclip, second as subclip)
		int numMetaClipMembers = deleteMatchingRows("metaclip", "metaclipID", tempClipsTable, "clipID");
		numMetaClipMembers += deleteMatchingRows("metaclip", "subclipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numMetaClipMembers + " meta-clip members");

		// 1d. Remove marker fields
		final int numMarkerFields = deleteMatchingRows("markerField", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numMarkerFields + " marker fields");
		
		// 1e. Remove selected clip markers
		final int numMarkers = deleteMatchingRows("marker", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numMarkers + " markers");

		// 1f. Remove selected cliplist entries
		int check = deleteMatchingRows("clipListMember", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + check + " cliplist members");

		// 1g. Remove text index entries of removed clips
		final int numIndexEntries = deleteMatchingRows("indexedClip", "clipID", tempClipsTable, "clipID");
		if (verbose) 
			System.out.println("Removed " + numIndexEntries + " index entries");
			
		// 1h. Remove clips
		final int numClips = deleteMatchingRows("clip", "id", tempClipsTable, "clipID");			
		if (verbose) 
			System.out.println("Removed " + numClips + " clips");
		
		// 1i. Remove unreferenced thumbnails, media sources and import sources
		// (only for media deletion or cleanup)

		if (!deleteMedia && !performCleanup) {
			
			// Without media deletion, only the clip-level counts are reported.
			if (numClips == 0) {
				return "Nothing to remove";
			}
			return "Removed "+numClips+" clips, "+numClipFields+" clip fields, "+numMetaClipMembers+" metaclip members, "+numClipUsages+" clip usages";
		}
		
		int numThumbnails, numSourceMedia, numImportSources;
		
		// Two strategies. With useMySQLDeleteClips on and useInnoDBDelete off, the references
		// still in use are gathered into Java sets and candidates are deleted row by row with
		// periodic commits. Otherwise each kind is removed with NOT EXISTS subqueries staged
		// through the IDs2 temporary table.
		if (useMySQLDeleteClips && !useInnoDBDelete) {
			
			DbConnection.Transaction<int[]> tx2 = new DbConnection.Transaction<int[]>("deleteSelectedClips/useMySQLdelete") {
				@Override
				protected int[] transaction() throws Exception {
					
					// Get lists of items still referenced by other clips - whether they will be deleted or not
					Set<Integer> referencedSourceMedia = new HashSet<Integer>();
					Set<Integer> referencedImportSources = new HashSet<Integer>();

					// Collects every source media and import source still used by a remaining
					// clip, plus the source media of each clip's poster thumbnail. The clip rows
					// were deleted earlier, so only surviving clips count.
					ResultSet rs = execQuery("SELECT C.sourceMediaID,C.importSourceID, T.sourceMediaID "+
							" FROM clip C "+
							" LEFT JOIN thumbnail T ON (C.posterID = T.id)"); // get referenced poster clip sources
					while (rs.next()) {
						int sourceMediaID = readInt(rs, 1);
						// A value of -1 is not added to the sets.
						if (sourceMediaID != -1) {
							referencedSourceMedia.add(sourceMediaID);
						}
						int importSourceID = readInt(rs, 2);
						if (importSourceID != -1) {
							referencedImportSources.add(importSourceID);
						}
						sourceMediaID = readInt(rs, 3);
						if (sourceMediaID != -1) {
							referencedSourceMedia.add(sourceMediaID);
						}
					}
					rs.close();

					// -- First delete thumbnails associated with sources that will be deleted
					int numThumbnails = 0;
					PreparedStatement deleteThumbnailStmt = prepareStatement("DELETE FROM thumbnail WHERE ID =?");
					// Without performCleanup, only thumbnails of the marked clips' source media
					// are candidates; with it, every thumbnail is. A thumbnail is kept while its
					// source media is still referenced.
					rs = execQuery("SELECT id, sourceMediaID FROM thumbnail"+(performCleanup ? "" : ","+tempClipsTable+" WHERE thumbnail.sourceMediaID = "+tempClipsTable+".sourceMediaID"));
					while (rs.next()) {
						int thumbnailID = readInt(rs, 1);
						Integer sourceMediaID = readInteger(rs, 2);
						boolean referenced = referencedSourceMedia.contains(sourceMediaID);
						if (!referenced) {
							deleteThumbnailStmt.setInt(1, thumbnailID);
							deleteThumbnailStmt.executeUpdate();
							++numThumbnails;
							// Commits after every 1000 deletions and once more when the loop ends.
							if (numThumbnails % 1000 == 0) commit();
						}
					}
					rs.close();
					deleteThumbnailStmt.close();
					commit();
					if (verbose) System.out.println("Removed "+numThumbnails+" thumbnails");

					// -- Then delete source media connected to clips
					// The media is considered for removal if neither clip references it, nor poster frame references it
					int numSourceMedia = 0, numSourceMediaFields = 0;

					PreparedStatement deleteSourceMedia = prepareStatement("DELETE FROM sourceMedia WHERE id=?");
					PreparedStatement deleteSourceMediaFields = prepareStatement("DELETE FROM sourceMediaField WHERE sourceMediaID=?");
					// The same scoping as for thumbnails. Each deleted source media takes its
					// field rows with it.
					rs = execQuery("SELECT sourceMedia.id FROM sourceMedia "+(performCleanup ? "" : ","+tempClipsTable+" WHERE sourceMedia.id = "+tempClipsTable+".sourceMediaID"));
					while (rs.next()) {
						Integer sourceMediaID = readInteger(rs, 1);
						boolean referenced = referencedSourceMedia.contains(sourceMediaID);
						if (!referenced) {
							deleteSourceMedia.setInt(1, sourceMediaID);
							numSourceMedia += deleteSourceMedia.executeUpdate();
							deleteSourceMediaFields.setInt(1, sourceMediaID);
							numSourceMediaFields += deleteSourceMediaFields.executeUpdate();
							if (numSourceMedia % 1000 == 0) commit();
						}
					}
					rs.close();
					deleteSourceMedia.close();
					deleteSourceMediaFields.close();
					commit();
					if (verbose) System.out.println("Removed "+numSourceMediaFields+" source media fields");
					if (verbose) System.out.println("Removed "+numSourceMedia+" source media");

					// Finally remove import sources
					// The source is considered for removal if neither clip references it
					int numImportSources = 0, numImportSourceFields = 0;
					PreparedStatement deleteImportSource = prepareStatement("DELETE FROM importSource WHERE id=?");
					PreparedStatement deleteImportSourceFields = prepareStatement("DELETE FROM importSourceField WHERE importSourceID=?");
					rs = execQuery("SELECT importSource.id FROM importSource "+(performCleanup ? "" : ","+tempClipsTable+" WHERE importSource.id = "+tempClipsTable+".importSourceID"));
					while (rs.next()) {
						Integer importSourceID = readInteger(rs, 1);
						boolean referenced = referencedImportSources.contains(importSourceID);
						if (!referenced) {
							deleteImportSource.setInt(1, importSourceID);
							numImportSources += deleteImportSource.executeUpdate();
							deleteImportSourceFields.setInt(1, importSourceID);
							numImportSourceFields += deleteImportSourceFields.executeUpdate();
							if (numImportSources % 1000 == 0) commit();
						}
					}
					rs.close();
					deleteImportSource.close();
					deleteImportSourceFields.close();
					commit();
					if (verbose) System.out.println("Removed "+numImportSourceFields+" import source fields");
					if (verbose) System.out.println("Removed "+numImportSources+" import sources");
					return new int[] { numThumbnails, numSourceMedia, numSourceMediaFields, numImportSources, numImportSourceFields };
				}			
			};
			int[] nums = tx2.execute();
			numThumbnails = nums[0];
			numSourceMedia = nums[1];
			int numSourceMediaFields = nums[2];
			numImportSources = nums[3];
			int numImportSourceFields = nums[4];
			
		}
		else {
				
			// Candidates are import sources, of the marked clips or all of them when cleaning up,
			// that no clip references. deleteMatchingRowsForQuery stores their IDs in the IDs2
			// table and deletes their fields. The next line deletes the import sources whose IDs
			// are still in that table.
			String sql = "SELECT id FROM importSource ";
			if (!performCleanup) {
				sql += "INNER JOIN  " + tempClipsTable + " ON (importSource.id = " + tempClipsTable + ".importSourceID)";
			}
			sql += "WHERE NOT EXISTS (SELECT 1 FROM clip WHERE importSource.id=clip.importSourceID)";
			
			final int numImportSourceFields = deleteMatchingRowsForQuery("importSourceField", "importSourceID", sql);
			if (verbose) 
				System.out.println("Removed " + numImportSourceFields + " import source fields");

			 // Relies on the IDs2 table still holding the IDs from the previous call; running
			 // another deleteMatchingRowsForQuery in between would replace them.
			 numImportSources = deleteMatchingRows("importSource", "id", tempIDs2Table, "ID");
			if (verbose) 
				System.out.println("Removed " + numImportSources + " import sources");

			 // A thumbnail is kept when any clip uses its source media or uses it as poster, or
			 // when any usage references its media.
			 sql = "SELECT thumbnail.id FROM thumbnail ";
			if (!performCleanup) {
				sql += "INNER JOIN  " + tempClipsTable + " ON (thumbnail.sourceMediaID = " + tempClipsTable + ".sourceMediaID)";
			}
			sql += " WHERE NOT EXISTS (SELECT 1 FROM clip WHERE thumbnail.sourceMediaID=clip.sourceMediaID)"
					+ " AND NOT EXISTS (SELECT 1 FROM clip WHERE clip.posterID=thumbnail.id)"
					+ " AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE thumbnail.sourceMediaID = clipUsage.srcMediaID) ";

			numThumbnails = deleteMatchingRowsForQuery("thumbnail", "id", sql);
				if (verbose) 
					System.out.println("Removed " + numThumbnails + " thumbnails");

			 // Source media is kept when a clip uses it, when a clip's poster thumbnail belongs to
			 // it, or when a usage references it. The thumbnail step ran first, so posters of
			 // surviving clips are still present for this test.
			 sql = "SELECT sourceMedia.id FROM sourceMedia ";
			if (!performCleanup) {
				sql += "INNER JOIN  " + tempClipsTable + " ON (sourceMedia.ID = " + tempClipsTable + ".sourceMediaID)";
			}
			sql +=	" WHERE NOT EXISTS (SELECT 1 FROM clip WHERE sourceMedia.id=clip.sourceMediaID)"
					+ " AND NOT EXISTS (SELECT 1 FROM clip,thumbnail WHERE sourceMedia.id=thumbnail.sourceMediaID AND clip.posterID=thumbnail.id)"
					+ " AND NOT EXISTS (SELECT 1 FROM clipUsage WHERE sourceMedia.id=clipUsage.srcMediaID) ";

			final int numSourceMediaFields = deleteMatchingRowsForQuery("sourceMediaField", "sourceMediaID", sql);
				System.out.println("Removed " + numSourceMediaFields + " source media fields");

			// Same pattern as import sources: this deletes the source media whose IDs the previous
			// call left in the IDs2 table.
			numSourceMedia = deleteMatchingRows("sourceMedia", "id", tempIDs2Table, "ID");
			if (verbose) 
				System.out.println("Removed " + numSourceMedia + " source media");

		}
			
		
		if (refNumClips != null) {
			refNumClips.value = numClips;
		}
		// A summary is produced when anything at all was removed. The source media and import
		// source field counts are printed but not part of the message.
		if (numClips != 0 || 
			numClipFields != 0 ||
			numImportSources != 0 || 
			numClipUsages != 0 || 
			numSourceMedia != 0 || 
			numThumbnails != 0 ||
			numMetaClipMembers != 0) {
			return "Removed "+numClips+" clips, "+numImportSources+" import sources, "+numSourceMedia+" media, "+
					numThumbnails+" thumbnails, "+numClipUsages+" usages, "+numMetaClipMembers+" metaclip members";
		}
		else {
			return "Nothing to remove";
		}
	}
	
	/**
	 * Returns the number of rows deleted from table. The IDs stay in the IDs2 table until the next
	 * clear, which deleteSelectedClips relies on.
	 */
	private int deleteMatchingRowsForQuery(final String table, final String foreignKey, final String selectQuery) {
		// select matching IDs into the temporary IDs table first, then delete the rows matching it
		createTmpIDs2Table();
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMatchingRows."+table) {
			@Override
			protected Integer transaction() throws Exception {
				clearTmpIDs2Table();
				execUpdate("INSERT INTO " + tempIDs2Table +" (ID) " + selectQuery);
				return deleteMatchingRows(table, foreignKey, tempIDs2Table, "ID");
			}	
		};
		return tx.execute();

	}

        /**
         * Deletes rows of table1 whose table1Key appears in table2Key of inTable2, in one of three
         * forms chosen by dialect flags. useInnoDBDelete gives row-by-row prepared deletes with a
         * commit every 1000 rows. useMySQLdelete gives a multi-table DELETE. Otherwise a DELETE
         * with an IN sub-select runs. Returns the number of rows deleted. Its callers here already
         * hold the repository lock.
         */
        private int deleteMatchingRows(final String table1, final String table1Key, final String inTable2, final String table2Key) {
                final DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteSelectedRows."+table1) {
                        protected Integer transaction() throws Exception {
                                if (useInnoDBDelete) {
                                        PreparedStatement deleteStmt = SQLRepository.this.prepareStatement("DELETE FROM " + table1 + " WHERE " + table1Key + " = ?");
                                        int numItems = 0;
                                        int i=0;
                                        ResultSet rs = execQuery("SELECT " + table2Key + " FROM " + inTable2);
                                        while (rs.next()) {
                                                // The Integer from readInteger is unboxed for
                                                // setInt, so the key column read here must not be
                                                // NULL.
                                                deleteStmt.setInt(1, SQLRepository.this.readInteger(rs, 1));
                                                numItems += deleteStmt.executeUpdate();
                                                i++;
                                                if (i % 1000 == 0)
                                                        SQLRepository.this.commit();
                                        }
                                        rs.close();
                                        deleteStmt.close();
                                        return numItems;
                                }
                                else if (useMySQLdelete) {
                                        return SQLRepository.this.execUpdate("DELETE " + table1 + " FROM " + table1 + "," + inTable2 + " WHERE " + table1 + "." + table1Key + " = " + inTable2 + "." + table2Key);
                                }
                                else {
                                        return SQLRepository.this.execUpdate("DELETE FROM " + table1 + " WHERE " + table1Key + " IN (SELECT " + table2Key + " FROM " + inTable2 + ")");
                                }
                        }
                };
                return tx.execute();
        }


        /**
         * On enterprise servers, keeps exactly one settings row of type 2 named 'All Fields' and
         * makes its ID 0. If a row with ID 0 exists, every other such row is deleted. If not, the
         * first other row found takes ID 0 and the rest are deleted. It always returns 0, and on
         * other editions it does nothing.
         */
        public synchronized int validateFieldSetSettings() {

                if (!isEnterpriseServer)
                        return 0;

                DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("validateSettings") {
                        protected int updateTransaction() throws Exception {
                                // get all existing field set
                                boolean hasPrimaryFieldSet = false;
                                // Column five is the value, selected as NULL so only the brief
                                // fields are read, as in getSettingsBrief.
                                ResultSet rs = execQuery("SELECT id,seq,type,name,NULL,userID,groupID,modified,visibility FROM settings "
                                                + " WHERE type = 2 AND name = 'All Fields'");
                                List<SSettings> fieldSets = new ArrayList<SSettings>();
                                while (rs.next()) {
                                        SSettings fieldSet = SQLRepository.this.readSettings(rs);
                                        if (fieldSet.ID == 0)
                                                hasPrimaryFieldSet = true;
                                        else
                                                fieldSets.add(fieldSet);
                                }
                                rs.close();
                                if (fieldSets.size() > 0) {
                                        if (!hasPrimaryFieldSet) {
                                                // change ID of first field set to 0
                                                SQLRepository.this.execUpdate("UPDATE settings SET id = 0 WHERE id =" + fieldSets.get(0).ID);
                                                fieldSets.remove(0);
                                        }
                                        // delete other field sets
                                        for (SSettings fieldSet: fieldSets) {
                                                SQLRepository.this.execUpdate("DELETE FROM settings WHERE id =" + fieldSet.ID);
                                        }
                                }
                                return 0;
                        }
                };
                return tx.execute();
        }             
        
        
        /**
         * Gives every user without a role (roleID NULL or negative) a role that matches their
         * direct permissions. Each user's rows become a signature such as '2=7,5=3,', meaning
         * groupID=perms sorted by group. An existing role with the same signature is reused.
         * Otherwise a role with a unique generated name is created and its c_roleperm rows are
         * copied from the signature. Returns the number of roles created.
         */
        public synchronized int validateRoles() {
                
                DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("validateRoles") {
                        protected int updateTransaction() throws Exception {
                                
                                ArrayList<Integer> usersWithoutRole = new ArrayList<Integer>();
                                ResultSet rs = execQuery("SELECT id FROM c_user WHERE roleID IS NULL OR roleID<0");
                                while (rs.next()) {
                                        int userID = rs.getInt(1);
                                        usersWithoutRole.add(userID);
                                }
                                rs.close();
                                
                                if (usersWithoutRole.size() == 0)
                                        return 0;
                
                                System.out.println("Synthesize roles...");
                
                                Map<String,Integer> permsToRoles = new HashMap<String,Integer>();
                                int newRoles = 0;
                                
                                // Existing roles' signatures are built the same way, ordered by
                                // role and then group, so equal permission sets give equal
                                // strings.
                                rs = execQuery("SELECT * FROM c_roleperm ORDER BY roleID, groupID");
                                int lastRoleID = -1;
                                StringBuffer buff = new StringBuffer();
                                while (rs.next()) {
                                        int roleID = rs.getInt(1);
                                        int groupID = rs.getInt(2);
                                        int perms = rs.getInt(3);
                                        // When the role ID changes, the finished signature of the
                                        // previous role is stored; the last role's signature is
                                        // stored after the loop.
                                        if (lastRoleID != roleID && buff.length() > 0) {
                                                // gather
                                                permsToRoles.put(buff.toString(), lastRoleID);
                                                System.out.println("Existing: "+buff+" -> "+lastRoleID);
                                                buff.setLength(0);
                                        }
                                        lastRoleID = roleID;
                                        buff.append(groupID).append("=").append(perms).append(",");
                                }
                                rs.close();
                                if (buff.length() > 0) {
                                        // gather
                                        permsToRoles.put(buff.toString(), lastRoleID);
                                        System.out.println("Existing: "+buff+" -> "+lastRoleID);
                                }
                                
                                for (int i=0; i<usersWithoutRole.size(); i++) {
                                        int userID = usersWithoutRole.get(i);
                                        
                                        rs = execQuery("SELECT groupID,perms FROM c_permission WHERE userID="+userID+" ORDER BY groupID");
                                        buff.setLength(0);
                                        boolean isSysAdmin = false;
                                        boolean isGroupAdmin = false;
                                        while (rs.next()) {
                                                int groupID = rs.getInt(1);
                                                int perms = rs.getInt(2);
                                                // Bit 0x100 in any group gives the generated name
                                                // GROUPADMIN, and in group 0 it gives SYSADMIN;
                                                // otherwise the name uses OTHER.
                                                if ((perms & 0x100) == 0x100) {
                                                        isGroupAdmin = true;
                                                        if (groupID == 0)
                                                                isSysAdmin = true;
                                                }
                                                buff.append(groupID).append("=").append(perms).append(",");
                                        }
                                        rs.close();
                                        String permSignature = buff.toString();
                                        
                                        // Users with the same signature share one role: a role
                                        // generated for the first such user is in the map for the
                                        // next.
                                        Integer roleID = permsToRoles.get(permSignature);
                                        if (roleID == null) {
                                                // generate new role
                                                roleID = Integer.valueOf(SQLRepository.this.getNextID());
                                                // The numeric suffix starts at the map's size and
                                                // rises until no c_role row has that name, so a
                                                // taken '## OTHER-3 ##' gives '## OTHER-4 ##'.
                                                int index = permsToRoles.size();
                                                String name;
                                                while (true) {
                                                        name = "## ";
                                                        name += isSysAdmin ? "SYSADMIN" : isGroupAdmin ? "GROUPADMIN" : "OTHER";
                                                        name += "-"+index+" ##";
                                                        // ensure name is unique
                                                        rs = execQuery("SELECT 1 FROM c_role WHERE name='"+SQLRepository.this.sqlEscape(name,false)+"'");
                                                        if (rs.next()) {
                                                                System.out.println(name+" already exists, skipping");
                                                                index++;
                                                                rs.close();
                                                        }
                                                        else
                                                                break;
                                                }
                                                rs.close();
                                                SQLRepository.this.execUpdate("INSERT INTO c_role VALUES("+roleID+",'"+SQLRepository.this.sqlEscape(name,false)+"',NULL,NULL)");                                                                                                
                                                permsToRoles.put(permSignature, roleID);
                                                System.out.println("Generated: "+permSignature+" -> "+roleID+" '"+SQLRepository.this.sqlEscape(name,false)+"'");

                                                // populate role perms
                                                String[] perms = Util.split(permSignature, ',');
                                                // Each element 'g=p' is split at '=' into group ID
                                                // and perms for one c_roleperm row, so '5=3' gives
                                                // group 5 with perms 3.
                                                for (int j=0; j<perms.length-1/*split has extra last one*/; j++) {
                                                        int p = perms[j].indexOf('=');
                                                        int groupID = Integer.parseInt(perms[j].substring(0, p));
                                                        int value = Integer.parseInt(perms[j].substring(p+1));
                                                        SQLRepository.this.execUpdate("INSERT INTO c_roleperm VALUES("+roleID+","+groupID+","+value+")");
                                                }
                                                
                                                newRoles++;
                                        }
                                        
                                        // update user with role
                                        SQLRepository.this.execUpdate("UPDATE c_user SET roleID="+roleID+" WHERE id="+userID);
                                }
                                SQLRepository.this.logAction(5, "Migrate Roles", "Auto-generated "+newRoles+" role(s) for "+usersWithoutRole.size()+" user(s)");
                                return newRoles;
                        }
                };
                return tx.execute();
        }

        
        /** Maybe Clean Recycle Bin (only when it holds more than 5000 clips) */
        public synchronized void maybeCleanRecycleBin() {

                // ONEHOUR is 3,600,000 ms; only clips not modified for two hours, 7,200,000 ms,
                // can be selected.
                final long ONEHOUR = 3600000L;
                if (!useRecycleBin)
                        return;
                
                // conditionally perform complete cleanup if catalog is getting large
                System.out.println("Maybe clean recycle bin...");
                createTmpClipsTable();
                
                // select clips to expire based on age and count
                final DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("maybeCleanRecycleBin") {
                        protected Boolean transaction() throws Exception {
                                int totalCount = SQLRepository.this.execCountQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
                                // Above 5000 bin clips, the oldest are selected to bring the bin
                                // down to 4750, so 5300 clips select up to 550. Clips younger than
                                // two hours are never taken, so fewer may be selected, and
                                // selecting none leaves the bin unchanged. TOP or LIMIT is used
                                // according to useTop.
                                if (totalCount > 5000) {
                                        long cutoff = System.currentTimeMillis() - (2*ONEHOUR);
                                        int toDelete = totalCount - 4750;
                                        
                                        SQLRepository.this.clearTmpClipsTable();
                                        int numCandidates = SQLRepository.this.execUpdate(
                                                        "INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) "
                                                        + " SELECT " + (useTop ? ("TOP "+toDelete) : "") + " id, sourceMediaID, importSourceID "
                                                        + " FROM clip WHERE catalogID=0 AND modifyDate < " + cutoff // older than two hours
                                                        + " ORDER BY modifyDate "
                                                        + (useTop ? "" : (" LIMIT "+toDelete))
                                                );
                                        return numCandidates > 0; 
                                }
                                else
                                        return false;
                        }
                };
                // The deletion runs after the selection transaction has finished, as
                // deleteSelectedClips requires.
                boolean deleteSelectedClips = tx.execute();
                if (deleteSelectedClips) {
                        ByRef<Integer> numClips = new ByRef<Integer>(0);
                        String result = deleteSelectedClips(true, false, numClips);
                        System.out.println("Clean recycle bin: " + result);
                        if (numClips.value > 0)
                                logAction(0, "Recycle bin", "Cleaned "+numClips.value+" clips", numClips.value, -1, -1/*no status*/);
                }
        }


        /** Clean Recycle Bin (time based formal cleanup) */
        public synchronized void cleanRecycleBin() {

                // ONEDAY is 86,400,000 ms. Every catalog-0 clip last modified more than 14 days
                // ago is marked, whatever the bin's size, and 'Nothing to do' is logged when none
                // was removed.
                final long ONEDAY = 86400000L;
                if (!useRecycleBin)
                        return;
                
                // unconditionally perform complete cleanup, clips older than 14 days
                System.out.println("Clean recycle bin...");
                createTmpClipsTable();
                final DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("cleanRecycleBin - mark") {
                        protected int updateTransaction() throws Exception {
                                SQLRepository.this.clearTmpClipsTable();

                                int candidate = SQLRepository.this.execUpdate(
                                                "INSERT INTO " + tempClipsTable + " (clipID, sourceMediaID, importSourceID) "
                                                + " SELECT id, sourceMediaID, importSourceID FROM clip "
                                                + " WHERE catalogID=0 AND modifyDate < " + (System.currentTimeMillis()-(14*ONEDAY)) // older than 14 days
                                        );
                                return candidate;
                        }
                };
                tx.execute();
                
                ByRef<Integer> numClips = new ByRef<Integer>(0);
                String result = deleteSelectedClips(true, false, numClips);
                if (numClips.value == 0) {
                        logAction(0, "Recycle bin", "Nothing to do", 0, -1, -1/*no status*/);
                }
                else {
                        System.out.println("Cleaned Recycle Bin: " + result); // report result
                        logAction(0, "Recycle bin", "Cleaned "+numClips.value+" clips", numClips.value, -1, -1/*no status*/);
                }
        }



    /** Get members of metaclip ordered by sequence */
        public synchronized List<SMetaclipMember> getMetaclipMembers(final int metaclipID) {

                // Returns the member rows of one metaclip in sequence order.
                final DbConnection.Transaction<List<SMetaclipMember>> tx = new DbConnection.Transaction<List<SMetaclipMember>>("getMetaclipMembers") {
                        protected List<SMetaclipMember> transaction() throws Exception {
                                List<SMetaclipMember> results = new ArrayList<SMetaclipMember>();

                                ResultSet rs = execQuery("SELECT metaclip.* from metaclip WHERE metaclip.metaclipID=" + metaclipID
                                                        + " ORDER BY metaclip.sequence");
                                while (rs.next()) { 
                                        SMetaclipMember member = SQLRepository.this.readMetaclipMember(rs);
                                        results.add(member);
                                }
                                rs.close();
                                return results;
                        }
                };
                return tx.execute();
        }

        
    /** Get clip usages used in sequence */
        public synchronized List<SClipUsage> getClipUsagesForSequence(final int sequenceId) {

                // Returns the usages inside one sequence, ordered by their destination in-frame.
                final DbConnection.Transaction<List<SClipUsage>> tx = new DbConnection.Transaction<List<SClipUsage>>("getClipUsagesForSequence") {
                        protected List<SClipUsage> transaction() throws Exception {
                                List<SClipUsage> results = new ArrayList<SClipUsage>();

                                PreparedStatement stmt = SQLRepository.this.prepareStatement("SELECT * FROM clipUsage WHERE seqID = ? ORDER BY destInFrame ASC");
                                stmt.setInt(1, sequenceId);

                                ResultSet rs = stmt.executeQuery();
                                while (rs.next()) { 
                                        SClipUsage usage = SQLRepository.this.readClipUsage(rs);
                                        results.add(usage);
                                }
                                stmt.close();
                                return results;
                        }
                };
                return tx.execute();
        }

        
        /** Get source medias used in sequence */
        public synchronized List<SSourceMedia> getSourceMediaForSequence(final int sequenceId) {

                // DISTINCT makes media used by several usages of the sequence appear once.
                final DbConnection.Transaction<List<SSourceMedia>> tx = new DbConnection.Transaction<List<SSourceMedia>>("getSourceMediaForSequence") {
                        protected List<SSourceMedia> transaction() throws Exception {
                                List<SSourceMedia> results = new ArrayList<SSourceMedia>();

                                PreparedStatement stmt = SQLRepository.this.prepareStatement(
                                        "SELECT DISTINCT sourceMedia.* " +
                                        " FROM sourceMedia " +
                                        " INNER JOIN clipUsage ON (clipUsage.srcMediaID = sourceMedia.id)" +
                                        " WHERE clipUsage.seqID = ?"
                                );
                                stmt.setInt(1, sequenceId);

                                ResultSet rs = stmt.executeQuery();
                                while (rs.next()) { 
                                        SSourceMedia usage = SQLRepository.this.readSourceMedia(rs);
                                        results.add(usage);
                                }
                                stmt.close();
                                return results;
                        }
                };
                return tx.execute();
        }


        /** Return query catalogs with extra catalog details */
        public synchronized List<SCatalog> getQuerySummary() {
                // Passes a cutoff of -1 to getQueryCatalogs, then adds details using the temporary
                // clips table, so the counts and types reflect only the clips held there.
                long cutoff = -1L;                                 
                List<SCatalog> results = getQueryCatalogs(cutoff);
                extraCatalogDetails(results, true/*useTmpClips*/);                                        
                return results;
        }

 
        /** Get extra tape details */
        private int extraTapeDetails(final List<STapeInfo> tapes) {
                // Fills numClips and the min and max gmtDate of each tape from one GROUP BY over
                // all clips, matched by tape name through a map. Tapes without clips keep their
                // existing values.
                final DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("extraTapeDetails") {
                        protected int updateTransaction() throws Exception {
                                Map<String,STapeInfo> infoByName = new HashMap<String,STapeInfo>(tapes.size());
                                for (int i=0; i<tapes.size(); i++) {
                                        STapeInfo info = tapes.get(i);
                                        infoByName.put(info.tapeName, info);
                                }
                                ResultSet rs = execQuery("SELECT tapeInfo,COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip GROUP BY tapeInfo");
                                while (rs.next()) {
                                        String name = SQLRepository.this.readString(rs, 1);
                                        int count = rs.getInt(2);
                                        long minTime = rs.getLong(3);
                                        long maxTime = rs.getLong(4);
                                        STapeInfo info = infoByName.get(name);
                                        if (info != null) {
                                                info.numClips = count;
                                                info.minGMTDate = minTime;
                                                info.maxGMTDate = maxTime;
                                        }
                                }
                                rs.close();
                                return 1;
                        }
                };
                return tx.execute();
        }

        /**
         * Same as the list variant for one tape; a null tape returns 0 without a query. An
         * aggregate over no clips still returns one row, with count 0 and the dates read as 0.
         */
        private int extraTapeDetails(final STapeInfo tapeInfo) {
                final DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("extraTapeDetails1") {
                        protected int updateTransaction() throws Exception {
                                if (tapeInfo == null)
                                        return 0;
                                PreparedStatement stmt = SQLRepository.this.prepareStatement("SELECT COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip WHERE tapeInfo=?");
                                SQLRepository.this.writeString(stmt, 1, tapeInfo.tapeName);

                                ResultSet rs = stmt.executeQuery();
                                while (rs.next()) {
                                        int count = rs.getInt(1);
                                        long minTime = rs.getLong(2);
                                        long maxTime = rs.getLong(3);
                                        tapeInfo.numClips = count;
                                        tapeInfo.minGMTDate = minTime;
                                        tapeInfo.maxGMTDate = maxTime;
                                }
                                rs.close();
                                stmt.close();
                                return 1;
                        }
                };
                return tx.execute();
        }

  /**
   * get extra details for catalogs:
   * - number of clips in each catalog
   * - concatenated list of media types found in catalogs
   * - min/max dates of clips in catalogs
   */

  protected int extraCatalogDetails(final List<SCatalog> results, final boolean useTmpClips)
  {
    // Fills each catalog with numClips, the min and max gmtDate, a sorted space-separated list of
    // media type codes, a comma-separated tape list and the min and max import file mtime. Rows
    // are matched to catalogs through an ID map. Fewer than 20 catalogs limit every query to their
    // IDs. With 20 or more and no temporary clips, only counts are fetched unless a boolean system
    // property asks for full details.
    DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("extraCatalogDetails") {

      @Override
      protected int updateTransaction() throws Exception
      {
        if (results.size() == 0) {
          return 0;
        }

        long t0 = System.currentTimeMillis();
        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("Extra details for " + results.size() + " catalogs");
        }

        // Lookups by ID let each grouped row update its catalog in place; rows for catalogs not in
        // results are ignored.
        Map<Integer, SCatalog> catalogsByID = new HashMap<Integer, SCatalog>();
        for (SCatalog catalog : results) {
          catalogsByID.put(catalog.ID, catalog);
        }

        // tables is a FROM fragment that may already carry a WHERE. where holds the connector,
        // WHERE or AND, that the next condition must use, so later queries can append conditions
        // correctly.
        String tables = useTmpClips ? "clip," + tempClipsTable + " WHERE clip.id=" + tempClipsTable + ".clipID" : "clip";
        String where = useTmpClips ? " AND " : " WHERE ";
        if (results.size() < 20) {
          // Example: catalogs 3 and 8 without temporary clips give 'clip WHERE clip.catalogID IN
          // (3,8)', and where becomes ' AND '.
          tables += where + "clip.catalogID IN (";
          for (int i = 0; i < results.size(); i++) {
            SCatalog catalog = results.get(i);
            if (i > 0) {
              tables += ",";
            }
            tables += catalog.ID;
          }
          tables += ")";
          where = " AND ";
        }
        else {
          if (!useTmpClips) {
            if (!Boolean.getBoolean("catdv.extraDetails")) {
              // just get counts
              ResultSet rs = execQuery("SELECT catalogID,COUNT(*) FROM clip GROUP BY clip.catalogID");
              while (rs.next()) {
                int catalogID = rs.getInt(1);
                SCatalog catalog = catalogsByID.get(catalogID);
                if (catalog != null) {
                  catalog.numClips = rs.getInt(2);
                }
              }
              rs.close();
              long ms = System.currentTimeMillis() - t0;
              System.out.println("Concise details for " + results.size() + " catalogs took " + ms + "ms");
              return 0;
            }
          }
        }

        // get number of clips, and min and max GMT dates for each catalog
        // in a single query

        ResultSet rs = execQuery("SELECT clip.catalogID,COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM " + tables + " GROUP BY clip.catalogID");
        while (rs.next()) {
          int catalogID = rs.getInt(1);
          SCatalog catalog = catalogsByID.get(catalogID);
          if (catalog != null) {
            catalog.numClips = rs.getInt(2);
            catalog.minGMTDate = rs.getLong(3);
            catalog.maxGMTDate = rs.getLong(4);
          }
        }
        rs.close();

        // get all distinct clip/format combinations for each catalog
        // and build up the clipTypes field

        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("Get type info");
        }
        // One row per distinct catalog, type and format combination, so each combination is
        // examined once per catalog.
        rs = execQuery("SELECT DISTINCT catalogID,type,format FROM " + tables);
        while (rs.next()) {
          int catalogID = rs.getInt(1);
          SCatalog catalog = catalogsByID.get(catalogID);
          if (catalog == null)
            continue;
          short cliptype = rs.getShort(2);
          String format = readString(rs, 3);
          String type = null;
          // The code is first taken from the format text. Its first word counts when it is DV,
          // MPEG, MP3, AVI or QTVR. For 'Still ...' the text inside the last parentheses is used,
          // so 'Still Image (PNG)' gives PNG, Photoshop gives PSD, Pict gives PICT and anything
          // else gives STILL. A format starting 'QT Movie' gives MOV.
          if (format != null) {
            int p = format.indexOf(' ');
            // A format without a space gives an empty first word, which matches none of the cases.
            String t = p < 0 ? "" : format.substring(0, p);
            if (t.equals("DV") || t.equals("MPEG") || t.equals("MP3") || t.equals("AVI") || t.equals("QTVR")) {
              type = t;
            }
            else if (t.equals("Still")) {
              p = format.lastIndexOf('(');
              t = p < 0 ? "" : format.substring(p + 1, format.length() - 1);
              if (t.equals("JPEG") || t.equals("GIF") || t.equals("TIFF") || t.equals("PNG")) {
                type = t;
              }
              else if (t.equals("Photoshop")) {
                type = "PSD";
              }
              else if (t.equals("Pict")) {
                type = "PICT";
              }
              else {
                type = "STILL";
              }
            }
            else if (format.startsWith("QT Movie")) {
              type = "MOV";
            }
          }
          // Without a code from the format, the clip type's name from getTypeName is mapped
          // instead. Clips matching neither list add nothing to clipTypes.
          if (type == null) {
            String t = getTypeName(cliptype);
            if (t.startsWith("DV")) {
              type = "DV";
            }
            else if (t.equals("Source Clip")) {
              type = "LOG";
            }
            else if (t.equals("Source (EditDV)")) {
              type = "EDV";
            }
            else if (t.equals("Audio Only")) {
              type = "AUDIO";
            }
            else if (t.equals("Source (OMF)")) {
              type = "OMF";
            }
            else if (t.equals("ASF Movie")) {
              type = "ASF";
            }
            else if (t.equals("Sequence")) {
              type = "SEQ";
            }
            else if (t.equals("RAW Image")) {
              type = "RAW";
            }
            else if (t.startsWith("MXF ")) {
              type = "MXF";
            }
          }
          if (type == null)
            continue;
          // update the catalog's clipTypes string, inserting the
          // media type at the correct position in alphabetical order
          if (catalog.clipTypes == null) {
            catalog.clipTypes = type;
          }
          else {
            // Inserts the code into clipTypes while keeping the list sorted and free of
            // duplicates. p walks the start of each word, and the scan stops at the first word
            // that sorts after the code. 'DV MOV' with 'JPEG' continues past 'DV' and stops at
            // 'MOV', giving 'DV JPEG MOV'.
            int p = 0;
            int len = catalog.clipTypes.length();
            boolean alreadyThere = false;
            int l = type.length();
            while (p < len) {
              String remainder = catalog.clipTypes.substring(p);
              // A word counts as present only when it matches whole, so 'MP3' is not mistaken for
              // 'MPEG' and 'DV' is not found inside a longer word.
              if (remainder.startsWith(type) && (remainder.length() == l || remainder.charAt(l) == ' ')) {
                alreadyThere = true;
                break;
              }
              else if (remainder.compareTo(type) < 0) {
                // keep going
              }
              else {
                break;
              }
              // indexOf returns -1 when no space follows, which makes p 0; that is turned into len
              // to mark the end.
              p = catalog.clipTypes.indexOf(' ', p) + 1;
              if (p == 0) {
                p = len;
              }
            }
            if (!alreadyThere) {
              // p == len appends the code, p == 0 puts it first, and anything else splices it in
              // before the word starting at p.
              if (p == len) {
                catalog.clipTypes += (" " + type);
              }
              else if (p == 0) {
                catalog.clipTypes = type + " " + catalog.clipTypes;
              }
              else {
                catalog.clipTypes = catalog.clipTypes.substring(0, p) + type + " " + catalog.clipTypes.substring(p);
              }
            }
          }
        }
        rs.close();

        // get distinct tapes

        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("Get tape info");
        }
        // Ordered by tape, so each catalog's tape list comes out alphabetically, joined with ', '.
        rs = execQuery("SELECT DISTINCT catalogID,tape FROM " + tables + " ORDER BY tape");
        while (rs.next()) {
          int catalogID = rs.getInt(1);
          SCatalog catalog = catalogsByID.get(catalogID);
          if (catalog == null)
            continue;
          String tape = readString(rs, 2);
          if (tape != null) {
            if (catalog.tapes == null) {
              catalog.tapes = tape;
            }
            else {
              catalog.tapes += ", " + tape;
            }
          }
        }
        rs.close();

        // get min/max mtime for importSources

        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("Get import source info");
        }
        // Joins import sources to the same clip set using 'where' as the connector, and takes each
        // catalog's earliest and latest file mtime.
        rs = execQuery("SELECT DISTINCT catalogID,MIN(importSource.mtime),MAX(importSource.mtime)" + " FROM importSource," + tables + where + "clip.importSourceID=importSource.id" + " GROUP by catalogID");
        while (rs.next()) {
          int catalogID = rs.getInt(1);
          SCatalog catalog = catalogsByID.get(catalogID);
          if (catalog == null)
            continue;
          catalog.minFileDate = rs.getLong(2);
          catalog.maxFileDate = rs.getLong(3);
        }
        rs.close();

        long ms = System.currentTimeMillis() - t0;
        // Timing is printed in debug mode, or whenever the run took more than 200 ms.
        if (SQLRepositoryCommon.DEBUG || ms > 200) {
          System.out.println("Extra details for " + results.size() + " catalogs took " + ms + "ms");
        }

        return 1;
      }
    };
    return tx.execute().intValue();
  }

  /**
   * get the details of a specific import source
   */

  public synchronized SImportSource getImportSource(final int importSourceID)
  {
    // Loads one import source by ID, or returns null.
    DbConnection.Transaction<SImportSource> tx = new DbConnection.Transaction<SImportSource>("getImportSource") {

      @Override
      protected SImportSource transaction() throws Exception
      {
        SImportSource importSource = null;
        ResultSet rs = execQuery("SELECT * FROM importSource WHERE id=" + importSourceID);
        if (rs.next()) {
          importSource = readImportSource(rs);
        }
        rs.close();
        return importSource;
      }
    };
    return tx.execute();
  }

  /**
   * get field information for an import source
   */

  public synchronized List<SField> getImportSourceFields(final int importSourceID)
  {
    // Returns one import source's arrayIndex-0 field values, each with its definition from the
    // same row.
    DbConnection.Transaction<List<SField>> tx = new DbConnection.Transaction<List<SField>>("getImportSourceFields") {

      @Override
      protected List<SField> transaction() throws Exception
      {
        List<SField> importSourceFields = new ArrayList<SField>();

        String sql =
          "SELECT importSourceField.*, fieldDefinition.* " +
          " FROM importSourceField " +
          " INNER JOIN fieldDefinition ON (importSourceField.fieldDefID = fieldDefinition.id)" +
          " WHERE " +
          "importSourceField.importSourceID = " + importSourceID + " AND " +
          "importSourceField.arrayIndex = 0";

        ResultSet rs = execQuery(sql);
        while (rs.next()) {
          ByRef<Integer> offset = new ByRef<Integer>(0);
          SField importSourceField = readField(rs, offset);
          importSourceField.fieldDefinition = (SFieldDefinition) readFromResultSet(rs, new SFieldDefinition(), offset);
          importSourceFields.add(importSourceField);
        }
        rs.close();

        return importSourceFields;
      }
    };
    return tx.execute();
  }

  /**
   * get all thumbnails for a context
   */

  public synchronized List<SThumbnail> getAllThumbnails(final String tape, final int mediaID, final int inFrame, final int outFrame, final int posterID)
  {
    // Returns thumbnails for a clip's context: optionally the poster by ID, OR those in the frame
    // range [inFrame, outFrame) whose source media is mediaID or, given a tape name, any media on
    // that tape. posterID 9, in 100, out 200, media 4 and no tape give 'id=9 OR (mediaFrame >= 100
    // AND mediaFrame < 200 AND (sourceMediaID=4))'. The range applies when either bound is not -1.
    DbConnection.Transaction<List<SThumbnail>> tx = new DbConnection.Transaction<List<SThumbnail>>("getAllThumbnails") {

      @Override
      protected List<SThumbnail> transaction() throws Exception
      {
        List<SThumbnail> results = new ArrayList<SThumbnail>();
        String query = "SELECT * FROM thumbnail WHERE ";
        if (posterID != -1) {
          query += (" id=" + posterID + " OR ");
        }
        query += "(";
        if (inFrame != -1 || outFrame != -1) {
          query += ("mediaFrame >= " + inFrame + " AND mediaFrame < " + outFrame + " AND ");
        }
        query += ("(sourceMediaID=" + mediaID);
        if (tape != null && tape.length() > 0) {
          query += (" OR sourceMediaID IN (SELECT id FROM sourceMedia WHERE tape=" + "'" + SQLRepository.this.sqlEscape(tape, false) + "')");
        }
        query += "))";
        query += " ORDER BY mediaFrame";
        if (!SQLRepositoryCommon.DEBUG)
          ;
        System.out.println(query);
        ResultSet rs = execQuery(query);
        while (rs.next()) {
          SThumbnail thumbnail = readThumbnail(rs);
          results.add(thumbnail);
        }
        rs.close();
        return results;
      }
    };
    return tx.execute();
  }

  /**
   * get a specific settings item
   */

  public synchronized SSettings getSettings(final int settingsID)
  {
    // Loads one settings row by ID, value included, or returns null.
    DbConnection.Transaction<SSettings> tx = new DbConnection.Transaction<SSettings>("getSettings") {

      @Override
      protected SSettings transaction() throws Exception
      {
        ResultSet rs = execQuery("SELECT * FROM settings WHERE id=" + settingsID);
        SSettings settings = null;
        if (rs.next()) {
          settings = readSettings(rs);
        }
        rs.close();
        return settings;
      }
    };
    return tx.execute();
  }

  /**
   * find settings items, specifying types, a name and/or group
   * 
   * @param groupID
   *          = (negative = any group)
   */

  public synchronized List<SSettings> findSettings(final short[] types, final String key, final int groupID)
  {
    // Filters settings by exact name, by a set of types and by group (negative meaning any group),
    // all ANDed and sorted by name. With every filter absent, every row is returned.
    DbConnection.Transaction<List<SSettings>> tx = new DbConnection.Transaction<List<SSettings>>("getSettings") {

      @Override
      protected List<SSettings> transaction() throws Exception
      {
        ArrayList<SSettings> results = new ArrayList<SSettings>();
        String sql = "SELECT * FROM settings";
        List<String> whereClauseTerms = new ArrayList<String>();
        if (key != null) {
          whereClauseTerms.add("name='" + SQLRepository.this.sqlEscape(key, false) + "'");
        }
        if (types != null) {
          whereClauseTerms.add("type IN (" + Util.join(types, ",") + ")");
        }
        if (groupID >= 0) {
          whereClauseTerms.add("groupID=" + groupID);
        }
        sql += buildWhereClause(whereClauseTerms);
        sql += (" ORDER BY name");
        ResultSet rs = execQuery(sql);
        while (rs.next()) {
          SSettings settings = readSettings(rs);
          results.add(settings);
        }
        rs.close();
        return results;
      }
    };
    return tx.execute();
  }

  /**
   * get shortened details for all settings items (without value)
   */

  public synchronized List<SSettings> getSettingsBrief()
  {
    // Returns an empty list on non-enterprise servers instead of throwing. Otherwise it returns
    // every settings row with the value column read as NULL.
    DbConnection.Transaction<List<SSettings>> tx = new DbConnection.Transaction<List<SSettings>>("getSettingsBrief") {

      @Override
      protected List<SSettings> transaction() throws Exception
      {
        ArrayList<SSettings> results = new ArrayList<SSettings>();
        if (!isEnterpriseServer) {
          return results; // enterprise only
        }
        String sql = "SELECT id,seq,type,name,NULL,userID,groupID,modified,visibility FROM settings";
        ResultSet rs = execQuery(sql);
        while (rs.next()) {
          SSettings settings = readSettings(rs);
          results.add(settings);
        }
        rs.close();
        return results;
      }
    };
    return tx.execute();
  }

  /**
   * get shortened details a specific settings item (without value)
   */

  public synchronized SSettings getSettingsBrief(final int settingsID)
  {
    checkEnterprise();
    // Same brief read for one row, after checkEnterprise; null when absent.
    DbConnection.Transaction<SSettings> tx = new DbConnection.Transaction<SSettings>("getSettingsBrief") {

      @Override
      protected SSettings transaction() throws Exception
      {
        ResultSet rs = execQuery("SELECT id,seq,type,name,NULL,userID,groupID,modified,visibility" + " FROM settings WHERE id=" + settingsID);
        SSettings settings = null;
        if (rs.next()) {
          settings = readSettings(rs);
        }
        rs.close();
        return settings;
      }
    };
    return tx.execute();
  }

  /**
   * insert a new settings item
   */

  public synchronized int insertSettings(final SSettings settings)
  {
    // Inserts a settings row with the caller's ID in column 1 and writeSettings filling the rest,
    // then logs name, type and group.
    DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSettings") {

      @Override
      protected int updateTransaction() throws Exception
      {
        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("insert " + settings);
        }
        PreparedStatement insertStmt = SQLRepository.this.prepareStatement("INSERT INTO settings " + "VALUES (?,?,?,?,?,?,?,?,?)");
        insertStmt.setInt(1, settings.ID);
        writeSettings(insertStmt, settings, 2);
        int numRows = insertStmt.executeUpdate();
        insertStmt.close();
        logAction(5, "Create settings", settings.name + " (type=" + settings.type + ", group=" + settings.groupID + ")", 4, settings.ID);
        return numRows;
      }
    };
    return tx.execute().intValue();
  }

  /**
   * replace an existing settings item
   * 
   * @return - null = successful update - non-null = the new version of the settings (because there was a conflict)
   */

  public synchronized SSettings replaceSettings(final SSettings settings)
  {
    checkEnterprise();
    // Compares the caller's seq with the stored one from getSettings before writing, and a
    // mismatch returns the stored version. The UPDATE also requires the old seq, so a write
    // landing between the check and the update makes it throw. The row is expected to exist.
    DbConnection.Transaction<SSettings> tx = new DbConnection.Transaction<SSettings>("replaceSettings") {

      @Override
      protected SSettings transaction() throws Exception
      {
        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("replace " + settings);
        }
        SSettings oldSettings = getSettings(settings.ID);
        if (oldSettings.seqNo != settings.seqNo) {
          return oldSettings;
        }
        PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE settings SET " + "seq=?, type=?, name=?, value=?, " + "userID=?, groupID=?, modified=?," + "visibility=? " + "WHERE id=? AND seq=?");
        int pos = writeSettings(replaceStmt, settings, 1);
        replaceStmt.setInt(1, settings.seqNo + 1);
        replaceStmt.setInt(pos++, settings.ID);
        replaceStmt.setInt(pos++, settings.seqNo);
        int success = replaceStmt.executeUpdate();
        replaceStmt.close();
        if (success != 1) {
          throw new SQLException("update failed");
        }
        logAction(5, "Update settings", settings.name + " (type=" + settings.type + ", group=" + settings.groupID + ")", 4, settings.ID);
        return null;
      }
    };
    return tx.execute();
  }

  /**
   * delete a settings item
   */

  public synchronized int deleteSettings(final int settingsID)
  {
    checkEnterprise();
    // Deletes one settings row and logs the deletion, whether or not a row existed.
    DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteSettings") {

      @Override
      protected int updateTransaction() throws Exception
      {
        int numRows = SQLRepository.this.execUpdate("DELETE FROM settings WHERE id=" + settingsID);
        logAction(5, "Delete settings", null, 4, settingsID);
        return numRows;
      }
    };
    return tx.execute().intValue();
  }

  /**
   * increments the sequence number on all settings of the specified type
   */

  public synchronized int touchSettings(final short type)
  {
    if (DEBUG) {
      System.out.println("touchSettings()");
    }
    // Bumps seq on every settings row of one type, so an older copy of any of them is then
    // rejected by replaceSettings' seq check.
    DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("touchSettings") {

      @Override
      protected int updateTransaction() throws Exception
      {
        String sql = "UPDATE settings SET seq = seq + 1" + " WHERE type = " + type;
        return SQLRepository.this.execUpdate(sql);
      }
    };
    return tx.execute().intValue();
  }

  /**
   * get the details of all clip lists
   * 
   * @param visibleOnly
   *          - if true, get only clip lists visible to the given user, if false get all
   */

  public synchronized SClipList[] getClipLists(final boolean visibleOnly, final int userID, final int catalogID, final SGroup[] groups, final boolean getMembers)
  {
    checkEnterprise();

    // Lists clip lists with their group name and, optionally, each list's ordered clip IDs. With
    // visibleOnly, a user with groups sees their own lists plus unowned lists of those groups;
    // otherwise only unowned lists of group 0 are visible. Without visibleOnly, userID > 0, the
    // first group and catalogID > 0 each add an exact filter. Members come from one query with the
    // same WHERE, ordered by list and position.
    DbConnection.Transaction<SClipList[]> tx = new DbConnection.Transaction<SClipList[]>("getFolders") {

      @Override
      protected SClipList[] transaction() throws Exception
      {
        List<SClipList> clipLists = new ArrayList<SClipList>();
        Map<Integer, SClipList> clipListLookup = getMembers ? new HashMap<Integer, SClipList>() : null;

        String sql = "SELECT clipList.*, c_group.name " +
          "FROM clipList " +
          " LEFT JOIN c_group ON (clipList.groupID  > 0 AND clipList.groupID = c_group.id) ";
        List<String> whereClauses = new ArrayList<String>();
        if (visibleOnly) {
          // Example: userID 7 with groups {0, 3} gives 'userID=7 OR (userID IS NULL AND groupID IN
          // (0,3))'.
          if (userID < 0 || groups == null || groups.length == 0) {
            whereClauses.add("userID IS NULL AND groupID=0");
          }
          else {
            String groupClause = "userID=" + userID + " OR (userID IS NULL AND groupID IN (";
            for (int i = 0; i < groups.length; i++) {
              if (i > 0) {
                groupClause += ",";
              }
              groupClause += Integer.toString(groups[i].ID);
            }
            groupClause += "))";
            whereClauses.add(groupClause);
          }
        }
        else {
          if (userID > 0) {
            whereClauses.add("userID=" + userID);
          }
          if (groups != null && groups.length > 0) {
            // Only the first group of the array is used as a filter in this mode.
            whereClauses.add("groupID=" + groups[0].ID);
          }
          if (catalogID > 0) {
            whereClauses.add("catalogID=" + catalogID);
          }
        }
        sql += buildWhereClause(whereClauses);
        ResultSet rs = execQuery(sql);
        while (rs.next()) {
          ByRef<Integer> offset = new ByRef<Integer>(0);
          SClipList clipList = (SClipList) readFromResultSet(rs, new SClipList(), offset);
          // The joined group name is the column right after the clip list's own columns.
          clipList.groupName = readString(rs, offset.value + 1);
          clipLists.add(clipList);
          if (getMembers) {
            clipListLookup.put(new Integer(clipList.ID), clipList);
          }
        }
        rs.close();
        if (getMembers) {
          sql = "SELECT clipListMember.clipListID, clipListMember.clipID " +
            " FROM clipListMember " +
            "INNER JOIN clipList ON (clipListMember.clipListID=clipList.id)" +
            buildWhereClause(whereClauses) +
            " ORDER BY clipListMember.clipListID, clipListMember.pos";
          rs = execQuery(sql);
          List<Integer> members = null;
          int currentClipListID = -1;
          // Folding loop: a change of list ID, or the end of rows (finished, with ID -1), stores
          // the collected members on the previous list. A list without members keeps clipIDs
          // unset.
          while (true) {
            boolean finished = !rs.next();
            int clipListID = finished ? -1 : rs.getInt(1);
            if (clipListID != currentClipListID) {
              if (members != null) {
                SClipList clipList = clipListLookup.get(new Integer(currentClipListID));
                clipList.clipIDs = ArrayUtils.toIntArray(members);
              }
              members = null;
              currentClipListID = clipListID;
            }
            if (finished)
              break;
            if (members == null)
              members = new ArrayList<Integer>();
            members.add(new Integer(rs.getInt(2)));
          }
          rs.close();
        }
        return clipLists.toArray(new SClipList[clipLists.size()]);
      }
    };
    return tx.execute();
  }

  /**
   * get a specific clip list
   */

  public synchronized SClipList getClipList(final int clipListID)
  {
    checkEnterprise();
    // Loads one clip list and its member IDs in position order; null when absent.
    DbConnection.Transaction<SClipList> tx = new DbConnection.Transaction<SClipList>("getFolder") {

      @Override
      protected SClipList transaction() throws Exception
      {
        ResultSet rs = execQuery("SELECT * FROM clipList WHERE id=" + clipListID);
        SClipList clipList = null;
        if (rs.next()) {
          clipList = (SClipList) readFromResultSet(rs, new SClipList());
          List<Integer> members = new ArrayList<Integer>();
          rs = execQuery("SELECT clipID FROM clipListMember WHERE clipListID=" + clipListID + " ORDER BY pos");
          while (rs.next()) {
            members.add(new Integer(rs.getInt(1)));
          }
          clipList.clipIDs = new int[members.size()];
          for (int i = 0; i < clipList.clipIDs.length; i++) {
            clipList.clipIDs[i] = members.get(i).intValue();
          }
        }
        rs.close();
        return clipList;
      }
    };
    return tx.execute();
  }

	/**
	 * Get the fields for a clip list.
	 */
	public synchronized telvabex.catdv.shared.SField[] getClipListFields(int clipListID) {
		// Returns a clip list's arrayIndex-0 field values with their definitions, ordered by the
		// definition's pos. The offset is reset for every row.
		DbConnection.Transaction<telvabex.catdv.shared.SField[]> tx = new DbConnection.Transaction<telvabex.catdv.shared.SField[]>("getClipListFields") {
			@Override
			protected telvabex.catdv.shared.SField[] transaction() throws Exception {
				ByRef<Integer> offset = new ByRef<Integer>(0);
				ResultSet rs = execQuery("SELECT clipListField.*, fieldDefinition.*  FROM clipListField "
						+ " INNER JOIN fieldDefinition ON (clipListField.fieldDefID = fieldDefinition.id)"
						+ " WHERE clipListField.clipListID = " + clipListID
						+ " AND clipListField.arrayIndex = 0 ORDER BY fieldDefinition.pos");
				List<telvabex.catdv.shared.SField> clipListFields = new ArrayList<telvabex.catdv.shared.SField>();
				while (rs.next()) {

					offset.value = 0;
					telvabex.catdv.shared.SField clipListField = SQLRepository.this.readField(rs, offset);

					clipListField.fieldDefinition = (telvabex.catdv.shared.SFieldDefinition) SQLRepository.this.readFromResultSet(rs,
							new telvabex.catdv.shared.SFieldDefinition(), offset);

					clipListFields.add(clipListField);
				}

				rs.close();

				return clipListFields.toArray(new telvabex.catdv.shared.SField[clipListFields.size()]);
			}
		};
		return tx.execute();
	}

	/**
	 * 	Insert a new cliplist and members.
	 */
	public synchronized int insertClipList(final telvabex.catdv.shared.SClipList clipList) {
		checkEnterprise();

		// Inserts the list row, then one clipListMember row per clip with its array index as pos.
		// It returns the list row plus the member rows, so a list of 3 clips returns 4.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertClipList") {
			@Override
			protected int updateTransaction() throws Exception {

				int numRows = SQLRepository.this.insertObject(clipList);
				if (clipList.clipIDs != null) {
					for (int i = 0; i < clipList.clipIDs.length; i++) {
						numRows += SQLRepository.this.execUpdate("INSERT INTO clipListMember VALUES(" + clipList.ID + "," + clipList.clipIDs[i] + "," + i + ")");
					}
				}
				SQLRepository.this.logAction(3, "Insert clipList", clipList.name, clipList.clipIDs == null ? -1 : clipList.clipIDs.length, 9, clipList.ID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Update a clip list.
	 */
	public synchronized telvabex.catdv.shared.SClipList replaceClipList(final telvabex.catdv.shared.SClipList clipList) {
		// Updates through updateObjectWithMatchingSeqNum. On failure the stored row is read and
		// returned when its seq differs; otherwise an exception is thrown, with a separate message
		// when the list is gone. Members are rewritten only when clipIDs is non-null: all old ones
		// are deleted, then reinserted in array order. A null clipIDs leaves membership untouched.
		DbConnection.Transaction<telvabex.catdv.shared.SClipList> tx = new DbConnection.Transaction<telvabex.catdv.shared.SClipList>("replaceClipList") {
			@Override
			protected telvabex.catdv.shared.SClipList transaction() throws Exception {

				int success = SQLRepository.this.updateObjectWithMatchingSeqNum(clipList);
				if (success != 1) {
					// something bad happened or object was modified, so see if we can return a new clip list
					ResultSet rs = execQuery("SELECT * FROM clipList WHERE id=" + clipList.ID);
					if (rs.next()) {
						telvabex.catdv.shared.SClipList oldClipList = (telvabex.catdv.shared.SClipList) SQLRepository.this.readFromResultSet(rs, new telvabex.catdv.shared.SClipList());
						rs.close();
						if (oldClipList.seqNo != clipList.seqNo) {
							System.out.println("ClipList id " + clipList.ID + "." + clipList.seqNo + " has been modified, new seqno " + oldClipList.seqNo);
							return oldClipList;
						}
						throw new SQLException("unexpected error updating clip list!");
					} else {
						rs.close();
						throw new SQLException("clip list not found!");
					}
				}
				if (clipList.clipIDs != null) {
					SQLRepository.this.execUpdate("DELETE FROM clipListMember WHERE clipListID=" + clipList.ID);
					for (int i = 0; i < clipList.clipIDs.length; i++) {
						SQLRepository.this.execUpdate("INSERT INTO clipListMember VALUES(" + clipList.ID + "," + clipList.clipIDs[i] + "," + i + ")");
					}
				}
				SQLRepository.this.logAction(3, "Update clipList", clipList.name, clipList.clipIDs == null ? -1 : clipList.clipIDs.length, 9, clipList.ID);
				return null;
			}
		};
		return tx.execute();
	}

	/**
	 * Update clip list fields.
	 */

	public synchronized int replaceClipListFields(final int clipListID, final telvabex.catdv.shared.SField[] fields, final Map<Integer, telvabex.catdv.shared.SFieldDefinition> fieldDefLookup, final boolean update) {
		// With update true, the list's field rows are cleared first so replaceFields writes a full
		// set.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceClipListFields") {
			@Override
			protected int updateTransaction() throws Exception {
				if (update) {
					SQLRepository.this.execUpdate("DELETE FROM clipListField WHERE clipListID=" + clipListID);
				}
				return SQLRepository.this.replaceFields("clipListField", "clipListID", clipListID, fields, fieldDefLookup);
			}
		};
		return tx.execute();
	}


	/**
	 * Delete a clip list.
	 */
	public synchronized int deleteClipList(final int clipListID) {
		checkEnterprise();

		// Removes members and fields before the list; the count returned and logged is the list
		// rows only.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteClipList") {
			@Override
			protected int updateTransaction() throws Exception {
				int count;
				SQLRepository.this.execUpdate("DELETE FROM clipListMember WHERE clipListID=" + clipListID);
				SQLRepository.this.execUpdate("DELETE FROM clipListField WHERE clipListID=" + clipListID);
				count = SQLRepository.this.execUpdate("DELETE FROM clipList WHERE id=" + clipListID);
				SQLRepository.this.logAction(3, "Delete clipList", null, count, 9, clipListID);
				return count;
			}
		};
		return tx.execute();
	}

	/**
	 * Get the smart folders. Returns null on a non-enterprise server.
	 */
	public synchronized telvabex.catdv.shared.SSmartFolder[] getSmartFolders(final boolean visibleOnly, final int userID, final telvabex.catdv.shared.SGroup[] groups) {
		// Returns null on non-enterprise servers and an empty array when there is no current user.
		// Visibility follows getClipLists: userID 7 with groups {3} gives 'userID=7 OR (userID IS
		// NULL AND groupID IN (3))'. Without groups, only unowned folders of group 0 are visible.
		if (!isEnterpriseServer) {
			return null;
		}
		// no current user, so no smart folders
		if (currentUserID < 0) {
			return new telvabex.catdv.shared.SSmartFolder[0];
		}
		DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder[]> tx = new DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder[]>("getSmartFolders") {
			@Override
			protected telvabex.catdv.shared.SSmartFolder[] transaction() throws Exception {
				List<telvabex.catdv.shared.SSmartFolder> tmp = new ArrayList<telvabex.catdv.shared.SSmartFolder>();
				String sql = "SELECT * FROM smartFolder";
				if (visibleOnly) {
					String where;
					if(userID >= 0 && groups != null && groups.length != 0) {
                        where = "userID=" + userID + " OR (userID IS NULL AND groupID IN (";
                        for(int i = 0; i < groups.length; i++) {
                            if(i > 0) {
                                where += ",";
                            }
                            where += Integer.toString(groups[i].ID);
                        }
                        where += "))";
                    } else {
                        where = " userID IS NULL AND groupID=0";
                    }
					sql += " WHERE " + where;
				}
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					telvabex.catdv.shared.SSmartFolder folder = SQLRepository.this.readSmartFolder(rs);
					tmp.add(folder);
				}
				rs.close();
				telvabex.catdv.shared.SSmartFolder[] results = new telvabex.catdv.shared.SSmartFolder[tmp.size()];
				tmp.toArray(results);
				return results;
			}
		};
		return tx.execute();
	}

	/**
	 * Get the smart Folder details. If details not available return null.
	 */
	public synchronized telvabex.catdv.shared.SSmartFolder getSmartFolder(final int folderID) {
		// Loads one smart folder by ID, or returns null.
		checkEnterprise();
		DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder> tx = new DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder>("getSmartFolder") {
			@Override
			protected telvabex.catdv.shared.SSmartFolder transaction() throws Exception {
				telvabex.catdv.shared.SSmartFolder sSmartFolder = null;

				ResultSet rs = execQuery("SELECT * FROM smartFolder WHERE id=" + folderID);
				if (rs.next()) {
					sSmartFolder = SQLRepository.this.readSmartFolder(rs);
				}
				rs.close();
				return sSmartFolder;
			}
		};
		return tx.execute();
	}

	/**
	 * Insert a new smart folder
	 */
	public synchronized int insertSmartFolder(final telvabex.catdv.shared.SSmartFolder folder) {
		checkEnterprise();
		// Inserts a smart folder with the caller's ID in column 1 and writeSmartFolder filling the
		// rest, then logs it.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSmartFolder") {
			@Override
			protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = SQLRepository.this.prepareStatement("INSERT INTO smartFolder VALUES (?,?,?,?,?,?,?,?)");
				insertStmt.setInt(1, folder.ID);
				SQLRepository.this.writeSmartFolder(insertStmt, folder, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				SQLRepository.this.logAction(3, "Insert smart folder", folder.name, 9, folder.ID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Replace the smart folder details
	 */
	public synchronized telvabex.catdv.shared.SSmartFolder replaceSmartFolder(final telvabex.catdv.shared.SSmartFolder folder) {
		// A seq-checked update that throws on a mismatch instead of returning the stored copy; on
		// success it bumps seq and returns null.
		DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder> tx = new DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder>("replaceSmartFolder") {
			@Override
			protected telvabex.catdv.shared.SSmartFolder transaction() throws Exception {
				PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE smartFolder SET seq=?,name=?,notes=?,userID=?,groupID=?,modified=?,query=? WHERE id=? AND seq=?");
				int pos = SQLRepository.this.writeSmartFolder(replaceStmt, folder, 1);
				replaceStmt.setInt(1, folder.seqNo + 1);
				replaceStmt.setInt(pos++, folder.ID);
				replaceStmt.setInt(pos++, folder.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				if (success != 1) {
					throw new SQLException("update failed");
				}
				SQLRepository.this.logAction(3, "Update smart folder", folder.name, 9, folder.ID);
				return null;
			}
		};
		return tx.execute();
	}

	/**
	 * Delete a smart folder.
	 */
	public synchronized int deleteSmartFolder(final int folderID) {
		checkEnterprise();
		// Deletes one smart folder and logs the deletion.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteSmartFolder") {
			@Override
			protected int updateTransaction() throws Exception {
				int numRows = SQLRepository.this.execUpdate("DELETE FROM smartFolder WHERE id=" + folderID);
				SQLRepository.this.logAction(3, "Delete smart folder", null, 9, folderID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Insert a new role.
	 */
	public synchronized int insertRole(final telvabex.catdv.shared.SRole role) {
		checkEnterprise();
		// Inserts a role with the caller's ID in column 1 and writeRole filling name, notes and
		// settings.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertRole") {
			@Override
			protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = SQLRepository.this.prepareStatement("INSERT INTO c_role VALUES (?,?,?,?)");
				insertStmt.setInt(1, role.ID);
				SQLRepository.this.writeRole(insertStmt, role, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				SQLRepository.this.logAction(5, "Insert role", role.name, 3, role.ID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 *	updates a role
	 */
	public synchronized int replaceRole(final telvabex.catdv.shared.SRole role) {
		checkEnterprise();
		// Updates name, notes and settings, with no seq check; the ID takes the placeholder
		// position writeRole returns.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceRole") {
			@Override
			protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE c_role SET name=?, notes=?, settings=? WHERE id=?");
				int pos = SQLRepository.this.writeRole(replaceStmt, role, 1);
				replaceStmt.setInt(pos, role.ID);
				int numRows = replaceStmt.executeUpdate();
				replaceStmt.close();
				SQLRepository.this.logAction(5, "Update role", role.name, 3, role.ID);
				return numRows;
			}
		};
		return tx.execute();
	}


	/**
	 * Delete a group from the security and other settings and the database
	 */
	public synchronized int deleteGroup(final int groupID) {
		// Refuses group 0. It detaches tapes, catalogs, smart folders, clip lists and events from
		// the group, deletes its user and role permissions, deletes its type-0 settings and its
		// type-2 settings named '*', detaches its other type-2 settings, and finally deletes the
		// group. Returns the sum of all affected rows.
		checkEnterprise();
		if (groupID == 0) {
			throw new RuntimeException("Can't delete system group");
		}
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteGroup") {
			@Override
			protected int updateTransaction() throws Exception {
				int numRows = SQLRepository.this.execUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("UPDATE catalog SET groupID=NULL WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("UPDATE smartFolder SET groupID=NULL WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("UPDATE clipList SET groupID=NULL WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("UPDATE event SET groupID=NULL WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("UPDATE tapeInfo SET groupID=NULL WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM c_permission WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM c_roleperm WHERE groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM settings WHERE ((type=0) OR (type=2 AND name='*')) AND groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("UPDATE settings SET groupID = NULL WHERE type=2 AND groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM c_group WHERE id=" + groupID);
				SQLRepository.this.logAction(5, "Delete group", null, 2, groupID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Delete a role.
	 */
	public synchronized int deleteRole(final int roleID) {
		checkEnterprise();
		// Refuses while any user still has the role; otherwise deletes its permission rows and
		// then the role.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRole") {
			@Override
			protected int updateTransaction() throws Exception {
				if (SQLRepository.this.execCountQuery("SELECT COUNT(*) FROM c_user WHERE roleID=" + roleID) > 0) {
					throw new RuntimeException("You can't delete role while users have that role");
				}
				int numRows = SQLRepository.this.execUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM c_role WHERE id=" + roleID);
				SQLRepository.this.logAction(5, "Delete role", null, 3, roleID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Delete a user.
	 */
	public synchronized int deleteUser(final int userID) {
		// Refuses user 0. Ownership in catalogs, clips, clip lists, smart folders, events, jobs,
		// settings and audit entries passes to user 0 rather than being deleted. Then the user's
		// permissions, fields and row are deleted. Returns the sum of affected rows.
		checkEnterprise();
		if (userID == 0) {
			throw new RuntimeException("Can't delete system adminsistrator");
		}
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteUser") {
			@Override
			protected int updateTransaction() throws Exception {
				int numRows = SQLRepository.this.execUpdate("UPDATE catalog SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("UPDATE clip SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("UPDATE clipList SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("UPDATE smartFolder SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("UPDATE event SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("UPDATE job SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("UPDATE settings SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("UPDATE auditLog SET userID=0 WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM c_permission WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM c_userField WHERE userID=" + userID);
				numRows += SQLRepository.this.execUpdate("DELETE FROM c_user WHERE id=" + userID);
				SQLRepository.this.logAction(5, "Delete User", null, 1, userID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/**
	 * Get a list of roles for the given group.
	 */
	public synchronized List<telvabex.catdv.shared.SRole> getRoles(final int groupID) {
		checkEnterprise();
		// Returns every role, or with groupID >= 0 only roles that have a permission row in that
		// group.
		DbConnection.Transaction<List<telvabex.catdv.shared.SRole>> tx = new DbConnection.Transaction<List<telvabex.catdv.shared.SRole>>("getRoles") {
			@Override
			protected List<telvabex.catdv.shared.SRole> transaction() throws Exception {
				ArrayList<telvabex.catdv.shared.SRole> results = new ArrayList<telvabex.catdv.shared.SRole>();
				String sql = "SELECT r.* FROM c_role r";
				if (groupID >= 0) {
					sql += ",c_roleperm p WHERE r.id=p.roleID AND p.groupID=" + groupID;
				}
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					telvabex.catdv.shared.SRole role = SQLRepository.this.readRole(rs);
					results.add(role);
				}
				rs.close();
				return results;
			}
		};
		return tx.execute();

	}

	/**
	 *	Fetch a role
	 */
	public synchronized telvabex.catdv.shared.SRole getRole(final int roleID) {
		checkEnterprise();
		// Loads one role by ID, or returns null.
		DbConnection.Transaction<telvabex.catdv.shared.SRole> tx = new DbConnection.Transaction<telvabex.catdv.shared.SRole>("getRole") {
			@Override
			protected telvabex.catdv.shared.SRole transaction() throws Exception {
				ResultSet rs = execQuery("SELECT * FROM c_role WHERE id=" + roleID);
				telvabex.catdv.shared.SRole role = null;
				if (rs.next()) {
					role = SQLRepository.this.readRole(rs);
				}
				rs.close();
				return role;
			}
		};
		return tx.execute();

	}

	/**
	 * Delete a role permissions from the settings.
	 */
	public synchronized int deleteRolePermission(final int roleID, final int groupID) {
		checkEnterprise();
		// Same parameter rules as deletePermission, applied to c_roleperm, with no cascading
		// deletes.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRolePermission") {
			@Override
			protected int updateTransaction() throws Exception {
				if (roleID < 0 && groupID < 0) {
					throw new IllegalArgumentException("Bad parameters (role=" + roleID + ",group=" + groupID + ")");
				}
				String sql = "DELETE FROM c_roleperm WHERE ";
				if (roleID >= 0) {
					sql += "roleID=" + roleID;
				}
				if (groupID >= 0) {
					if (roleID >= 0) {
						sql += " AND ";
					}
					sql += "groupID=" + groupID;
				}

				return SQLRepository.this.execUpdate(sql);
			}
		};
		return tx.execute();
	}

	/**
	 * Save the permissions of a role in a group
	 */
	public synchronized int saveRolePermission(final int roleID, final int groupID, final int permission) {
		checkEnterprise();
		// Unlike savePermission, an unchanged value returns 0 without writing anything, and no
		// extra bit is added to the stored value.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("saveRolePermission") {
			@Override
			protected int updateTransaction() throws Exception {
				int oldPerm = 0;
				ResultSet rs = execQuery("SELECT perms FROM c_roleperm WHERE roleID=" + roleID + " AND groupID=" + groupID);
				if (rs.next()) {
					oldPerm = rs.getInt(1);
					rs.close();
					if (oldPerm == permission) {
						return 0;
					}
					SQLRepository.this.execUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID + " AND groupID=" + groupID);
				} else {
					rs.close();
				}
				int numRows = SQLRepository.this.execUpdate("INSERT INTO c_roleperm VALUES(" + roleID + "," + groupID + "," + permission + ")");
				if ((permission & 0x100) != 0 && (oldPerm & 0x100) == 0) {
					SQLRepository.this.logAction(5, "Edit role", "Role " + roleID + " is administrator for group " + groupID, 3, roleID);
				} else {
					SQLRepository.this.logAction(5, "Edit role", "Role " + roleID + " has new permissions 0x" + Integer.toHexString(permission) + " in group " + groupID, 3, roleID);
				}
				return numRows;
			}
		};
		return tx.execute();
	}


	/**
	 * Find role permissions for the given id from the settings
	 */
	public synchronized List<telvabex.catdv.shared.SRolePermission> getRolePermissions(final int roleID, final int groupID) {
		checkEnterprise();
		// The WHERE is assembled as in getPermissions: each key 0 or more adds a condition, and
		// with both negative every row is returned.
		DbConnection.Transaction<List<telvabex.catdv.shared.SRolePermission>> tx = new DbConnection.Transaction<List<telvabex.catdv.shared.SRolePermission>>("getRolePermissions") {
			@Override
			protected List<telvabex.catdv.shared.SRolePermission> transaction() throws Exception {
				ArrayList<telvabex.catdv.shared.SRolePermission> results = new ArrayList<telvabex.catdv.shared.SRolePermission>();
				String sql = "SELECT * FROM c_roleperm";
				if (roleID >= 0 || groupID >= 0) {
					sql += " WHERE ";
				}
				if (roleID >= 0) {
					sql += "roleID=" + roleID;
				}
				if (roleID >= 0 && groupID >= 0) {
					sql += " AND ";
				}
				if (groupID >= 0) {
					sql += "groupID=" + groupID;
				}
				ResultSet rs = execQuery(sql);
				while (rs.next()) {
					telvabex.catdv.shared.SRolePermission perm = SQLRepository.this.readRolePermission(rs);
					results.add(perm);
				}
				rs.close();
				return results;
			}
		};
		return tx.execute();
	}


	/**
	 * Get all object classes
	 *
	 * @return List of SObjectClass
	 */
	public synchronized List<telvabex.catdv.shared.SObjectClass> getAllObjectClasses() {
		// Returns every object class ordered by ID.
		DbConnection.Transaction<List<telvabex.catdv.shared.SObjectClass>> tx = new DbConnection.Transaction<List<telvabex.catdv.shared.SObjectClass>>("getAllObjectClasses") {
			@Override
			protected List<telvabex.catdv.shared.SObjectClass> transaction() throws Exception {
				List<telvabex.catdv.shared.SObjectClass> objectClasses = new ArrayList<telvabex.catdv.shared.SObjectClass>();
				ResultSet rs = execQuery("SELECT * FROM objectClass ORDER BY id");
				while (rs.next()) {
					objectClasses.add(SQLRepository.this.readFromResultSet(rs, new telvabex.catdv.shared.SObjectClass()));
				}
				rs.close();
				return objectClasses;
			}
		};
		return tx.execute();
	}

	/**
	 * Get a SObjectClass by its ID.
	 */
	public synchronized telvabex.catdv.shared.SObjectClass getObjectClass(final int objectClassID) {
		// Loads one object class through loadObject.
		DbConnection.Transaction<telvabex.catdv.shared.SObjectClass> tx = new DbConnection.Transaction<telvabex.catdv.shared.SObjectClass>("getObjectClass") {
			@Override
			protected telvabex.catdv.shared.SObjectClass transaction() throws Exception {
				return (telvabex.catdv.shared.SObjectClass) SQLRepository.this.loadObject(new telvabex.catdv.shared.SObjectClass(), objectClassID);
			}
		};
		return tx.execute();
	}

	public synchronized int insertObjectClass(final telvabex.catdv.shared.SObjectClass sObjectClass) {

		// Inserts the class as given and returns the row count.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertObjectClass") {
			@Override
			protected int updateTransaction() throws Exception {

				return SQLRepository.this.insertObject(sObjectClass);
			}
		};
		return tx.execute();
	}

	public synchronized int updateObjectClass(final telvabex.catdv.shared.SObjectClass sObjectClass) {

		// Writes the class back and returns updateObject's row count.
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateObjectClass") {
			@Override
			protected int updateTransaction() throws Exception {

				return SQLRepository.this.updateObject(sObjectClass);
			}
		};
		return tx.execute();
	}

	public synchronized int deleteObjectClass(final int objectClassId) {

		// Deletes only the class row; definitions or custom objects of that class are not touched
		// here.
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteObjectClass") {
			@Override
			protected Integer transaction() throws Exception {

				return SQLRepository.this.execUpdate("DELETE FROM objectClass WHERE id = " + objectClassId);
			}
		};
		return tx.execute();
	}

    /*********************************************************************************************
             Custom object methods
     *********************************************************************************************/

    public synchronized List<SCustomObject> getCustomObjects(final Integer objectClassID, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        // Returns custom objects, optionally of one class, each with arrayIndex-0 fields folded in
        // from the LEFT JOIN. Rows are ordered by ID so readFields can gather each object's rows
        // and move hasMore on.
        DbConnection.Transaction<List<SCustomObject>> tx = new DbConnection.Transaction<List<SCustomObject>>("getCustomObjects")
        {
            protected List<SCustomObject> transaction() throws Exception
            {
                List<SCustomObject> sCustomObjects = new ArrayList<SCustomObject>();

                String sql = "SELECT customObject.*, customObjectField.* "
                        + " FROM customObject "
                        + " LEFT JOIN customObjectField ON (customObjectField.customObjectID = customObject.id AND customObjectField.arrayIndex = 0)"
                        + (objectClassID != null ? " WHERE customObject.objectClassID = " + objectClassID : "")
                        + " ORDER BY customObject.ID";

                ResultSet rs = execQuery(sql);
                ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
                while (hasMore.value)
                {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SCustomObject customObject = readFromResultSet(rs, new SCustomObject(), offset);
                    customObject.fields = readFields(rs, offset, hasMore, fieldDefLookup);
                    sCustomObjects.add(customObject);
                }
                rs.close();
                return sCustomObjects;
            }
        };
        return tx.execute();
    }


    public synchronized SCustomObject getCustomObject(final int customObjectID, final boolean includeFields, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        // Loads the object and, when includeFields, its arrayIndex-0 values. Definitions come from
        // fieldDefLookup, so an ID missing from the map leaves fieldDefinition null.
        DbConnection.Transaction<SCustomObject> tx = new DbConnection.Transaction<SCustomObject>("getCustomObject")
        {
            protected SCustomObject transaction() throws Exception
            {
                SCustomObject customObject = loadObject(new SCustomObject(), customObjectID);
                if (includeFields)
                {
                    List<SField> customObjectFields = new ArrayList<SField>();
                    ResultSet rs = execQuery(
                            "SELECT * FROM customObjectField "
                                    + " WHERE customObjectID = " + customObjectID
                                    + " AND arrayIndex = 0");
                    while (rs.next())
                    {
                        SField field = readField(rs);
                        field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
                        customObjectFields.add(field);
                    }
                    customObject.fields = customObjectFields.toArray(new SField[customObjectFields.size()]);
                }
                return customObject;
            }
        };
        return tx.execute();
    }


    public synchronized int insertCustomObject(final SCustomObject sCustomObject, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        // Inserts the object row, then its fields. The return value counts field rows only, not
        // the object row.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertCustomObject")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                insertObject(sCustomObject);
                return replaceFields("customObjectField", "customObjectID", sCustomObject.ID, sCustomObject.fields, fieldDefLookup);
            }
        };
        return tx.execute();
    }


    public synchronized int updateCustomObject(final SCustomObject sCustomObject, final Map<Integer, SFieldDefinition> fieldDefLookup)
    {
        // Updates the object, then always deletes and rewrites all its field rows.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateCustomObject")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                updateObject(sCustomObject);
                SQLRepository.this.execUpdate("DELETE FROM customObjectField WHERE customObjectID=" + sCustomObject.ID);
                return replaceFields("customObjectField", "customObjectID", sCustomObject.ID, sCustomObject.fields,fieldDefLookup);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteCustomObject(final int customObjectId)
    {
        // Deletes the object's field rows before the object and returns the object's count.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteCustomObject")
        {
            protected Integer transaction() throws Exception
            {
                SQLRepository.this.execUpdate("DELETE FROM customObjectField WHERE customObjectID = " + customObjectId);
                return SQLRepository.this.execUpdate("DELETE FROM customObject WHERE id = " + customObjectId);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
              Cache set methods
     *********************************************************************************************/


    public synchronized List<SCacheSet> getCacheSets()
    {
        // Returns every cache set with its current version.
        DbConnection.Transaction<List<SCacheSet>> tx = new DbConnection.Transaction<List<SCacheSet>>("getCacheSetVersion")
        {
            protected List<SCacheSet> transaction() throws Exception
            {
                List<SCacheSet> cacheSets = new ArrayList<SCacheSet>();
                ResultSet rs = execQuery("SELECT * FROM cacheSet");
                while (rs.next())
                {
                    cacheSets.add(readFromResultSet(rs, new SCacheSet()));
                }
                rs.close();
                return cacheSets;
            }
        };
        return tx.execute();
    }


    public synchronized void incrementCacheSetVersion(final int cacheSetId)
    {
        // Bumps a cache set's version, inserting it at version 1 when the UPDATE finds no row. The
        // first call for a new ID therefore gives 1, and later calls give 2, 3 and so on.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("incrementCacheSetVersion")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                int rows = SQLRepository.this.execUpdate("UPDATE cacheSet SET version = version + 1 WHERE id = " + cacheSetId);
                if (rows == 0)
                {
                    // Create cache set if it doesn't exist
                    rows = SQLRepository.this.execUpdate("INSERT INTO cacheSet (id, version) VALUES (" + cacheSetId + ",1)");
                }
                return rows;
            }
        };
        tx.execute();
    }



    /*********************************************************************************************
              Indexed word methods
     *********************************************************************************************/


    /** Empty the index tables. */
    public synchronized int clearIndexTables()
    {
        // Truncates indexedClip before indexedText and returns a constant 1.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("clearIndexTables")
        {
            protected Integer transaction() throws Exception
            {
                SQLRepository.this.execUpdate("TRUNCATE TABLE indexedClip");
                SQLRepository.this.execUpdate("TRUNCATE TABLE indexedText");
                return 1;
            }
        };
        return tx.execute();
    }


    public synchronized SIndexedText getIndexedText(final String text)
    {
        // Looks up one indexed word by exact text, or returns null.
        DbConnection.Transaction<SIndexedText> tx = new DbConnection.Transaction<SIndexedText>("getIndexedText")
        {
            protected SIndexedText transaction() throws Exception
            {
                SIndexedText indexedText = null;
                ResultSet rs = execQuery("SELECT * FROM indexedText WHERE text = '" + sqlEscape(text, false) + "'");
                if (rs.next())
                {
                    indexedText= readFromResultSet(rs, new SIndexedText());
                }
                rs.close();
                return indexedText;
            }
        };
        return tx.execute();
    }


    /** Find all words beginning with given letters */
    public synchronized List<String> findIndexedText(final String search)
    {
        // The search is escaped for LIKE and followed by %, so 'ca' matches 'cat' and 'camera'.
        DbConnection.Transaction<List<String>> tx = new DbConnection.Transaction<List<String>>("findIndexedText")
        {
            protected List<String> transaction() throws Exception
            {
                List<String> words = new ArrayList<String>();
                ResultSet rs = execQuery("SELECT text FROM indexedText WHERE text LIKE '" + sqlEscape(search,true) + "%'");
                while (rs.next())
                {
                    words.add(rs.getString(1));
                }
                rs.close();
                return words;
            }
        };
        return tx.execute();
    }


    public synchronized int insertIndexedText(final SIndexedText indexedText)
    {
        // Tries to insert the word. On any SQLException, the stored row with the same text is
        // looked up and its ID is returned. The result is a row count after a normal insert but an
        // ID after a clash.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertIndexedText")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                try
                {
                    return insertObject(indexedText);
                }
                catch (SQLException ex)
                {
                    // Probably duplicate
                    ex.printStackTrace();
                    return getIndexedText(indexedText.text).ID;
                }
            }
        };
        return tx.execute();
    }


    public synchronized int replaceClipIndexEntries(final int clipID, final SIndexedClip[] indexEntries, final boolean update)
    {
        // Writes index entries for a clip, deleting old ones first when update is set. A failing
        // insert is printed and skipped per entry, so the count includes only rows that went in.
        // Each entry carries its own clipID; the method's clipID is used only for the delete.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertIndexedClip")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                if (update)
                {
                    SQLRepository.this.execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
                }
                int numRows = 0;
                PreparedStatement stmt = SQLRepository.this.prepareStatement("INSERT INTO indexedClip (indexedTextID, indexedAttribute, clipID) VALUES (?,?,?)");
                for (SIndexedClip indexEntry: indexEntries)
                {
                    stmt.setInt(1, indexEntry.indexedTextID);
                    stmt.setInt(2, indexEntry.indexedAttribute);
                    stmt.setInt(3, indexEntry.clipID);
                    try
                    {
                        numRows += stmt.executeUpdate();
                    }
                    catch (SQLException ex)
                    {
                        // Probably duplicate
                        ex.printStackTrace();
                    }
                }
                stmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }


    public synchronized int deleteIndexEntriesForClip(final int clipID)
    {
        // Deletes all index entries of one clip and returns the count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteIndexEntriesForClip")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return SQLRepository.this.execUpdate("DELETE FROM indexedClip WHERE clipID = " + clipID);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
              WebWorkspace methods
     *********************************************************************************************/

    public synchronized List<SWebWorkspace> getWebWorkspaces()
    {
        // Returns every web workspace ordered by pos.
        DbConnection.Transaction<List<SWebWorkspace>> tx = new DbConnection.Transaction<List<SWebWorkspace>>("getAllWebWorkspace")
        {
            protected List<SWebWorkspace> transaction() throws Exception
            {
                List<SWebWorkspace> webWorkspace = new ArrayList<SWebWorkspace>();
                String sql = "SELECT * FROM webWorkspace ORDER BY pos ASC";

                ResultSet rs = execQuery(sql);
                while (rs.next())
                {
                    webWorkspace.add(readFromResultSet(rs, new SWebWorkspace()));
                }
                rs.close();
                return webWorkspace;
            }
        };
        return tx.execute();
    }


    public synchronized SWebWorkspace getWebWorkspace(final Integer webWorkspaceID)
    {
        // Loads one web workspace through loadObject.
        DbConnection.Transaction<SWebWorkspace> tx = new DbConnection.Transaction<SWebWorkspace>("getWebWorkspace")
        {
            protected SWebWorkspace transaction() throws Exception
            {
                return loadObject(new SWebWorkspace(), webWorkspaceID);
            }
        };
        return tx.execute();
    }


    public synchronized int insertWebWorkspace(final SWebWorkspace sWebWorkspace)
    {
        // Inserts the workspace as given; no ID is assigned here.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertWebWorkspace")
        {
            protected Integer transaction() throws Exception
            {
                return insertObject(sWebWorkspace);
            }
        };
        return tx.execute();
    }


    public synchronized int updateWebWorkspace(final SWebWorkspace sWebWorkspace)
    {
        // Writes the workspace back and returns updateObject's row count.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateWebWorkspace")
        {
            protected Integer transaction() throws Exception
            {
                return updateObject(sWebWorkspace);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteWebWorkspace(final int webWorkspaceID)
    {
        // Deletes one web workspace by ID.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteWebWorkspace")
        {
            protected Integer transaction() throws Exception
            {
                return SQLRepository.this.execUpdate("DELETE FROM webWorkspace WHERE id = " + webWorkspaceID);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
              SharedLink methods
     *********************************************************************************************/

    public synchronized List<SSharedLink> getSharedLinks(final String forUser)
    {
        // Returns shared links, newest first, optionally only those whose createdBy equals
        // forUser, bound as a parameter.
        DbConnection.Transaction<List<SSharedLink>> tx = new DbConnection.Transaction<List<SSharedLink>>("getSharedLinks")
        {
            protected List<SSharedLink> transaction() throws Exception
            {
                List<SSharedLink> sharedLink = new ArrayList<SSharedLink>();
                PreparedStatement stmt;
                if (forUser != null)
                {
                    stmt = SQLRepository.this.prepareStatement("SELECT * FROM sharedLink WHERE createdBy = ? ORDER BY createdDate DESC");
                    stmt.setString(1, forUser);
                }
                else
                {
                    stmt = SQLRepository.this.prepareStatement("SELECT * FROM sharedLink ORDER BY createdDate DESC");
                }

                ResultSet rs = stmt.executeQuery();
                while (rs.next())
                {
                    sharedLink.add(readFromResultSet(rs, new SSharedLink()));
                }
                rs.close();
                stmt.close();
                return sharedLink;
            }
        };
        return tx.execute();
    }


    public synchronized SSharedLink getSharedLink(final int sharedLinkID)
    {
        // Loads one shared link by ID through loadObject.
        DbConnection.Transaction<SSharedLink> tx = new DbConnection.Transaction<SSharedLink>("getSharedLink")
        {
            protected SSharedLink transaction() throws Exception
            {
                return loadObject(new SSharedLink(), sharedLinkID);
            }
        };
        return tx.execute();
    }


    public synchronized SSharedLink getSharedLinkByUID(final String uid)
    {
        // Looks a shared link up by its uid, bound as a parameter; null when absent.
        DbConnection.Transaction<SSharedLink> tx = new DbConnection.Transaction<SSharedLink>("getSharedLink")
        {
            protected SSharedLink transaction() throws Exception
            {
                PreparedStatement stmt = SQLRepository.this.prepareStatement("SELECT * FROM sharedLink WHERE uid = ?");
                stmt.setString(1, uid);
                ResultSet rs = stmt.executeQuery();
                SSharedLink sSharedLink = null;
                if (rs.next())
                {
                    sSharedLink = readFromResultSet(rs, new SSharedLink());
                }
                rs.close();
                stmt.close();
                return sSharedLink;
            }
        };
        return tx.execute();
    }


    public synchronized int insertSharedLink(final SSharedLink sSharedLink)
    {
        // Assigns a fresh ID from getNextID before inserting, overwriting the caller's.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertSharedLink")
        {
            protected Integer transaction() throws Exception
            {
                sSharedLink.ID = getNextID();
                return insertObject(sSharedLink);
            }
        };
        return tx.execute();
    }


    public synchronized int updateSharedLink(final SSharedLink sSharedLink)
    {
        // Writes the link back and returns updateObject's row count.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateSharedLink")
        {
            protected Integer transaction() throws Exception
            {
                return updateObject(sSharedLink);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteSharedLink(final int sharedLinkID)
    {
        // Deletes one shared link through deleteObject.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteSharedLink")
        {
            protected Integer transaction() throws Exception
            {
                return deleteObject(SSharedLink.class, sharedLinkID);
            }
        };
        return tx.execute();
    }



    /*********************************************************************************************
             Service methods
     *********************************************************************************************/

    public synchronized List<SService> getServices(final String serviceType, final String serviceUID)
    {
        // Returns services filtered by exact type and/or UID when given; with both null, every
        // service is returned.
        DbConnection.Transaction<List<SService>> tx = new DbConnection.Transaction<List<SService>>("getServices")
        {
            protected List<SService> transaction() throws Exception
            {
                // Put together a list of where clauses
                List<String> whereClauses = new ArrayList<String>();
                if (serviceType != null)
                {
                    whereClauses.add(" serviceType = '" + sqlEscape(serviceType, false) + "' ");
                }
                if (serviceUID != null)
                {
                    whereClauses.add(" serviceUID = '" + sqlEscape(serviceUID, false) + "' ");
                }

                List<SService> sServices = new ArrayList<SService>();
                ResultSet rs = execQuery("SELECT * FROM service " + buildWhereClause(whereClauses));
                while (rs.next())
                {
                    sServices.add(readFromResultSet(rs, new SService()));
                }
                rs.close();
                return sServices;
            }
        };
        return tx.execute();
    }


    public synchronized SService getService(final int serviceID)
    {
        // Loads one service through loadObject.
        DbConnection.Transaction<SService> tx = new DbConnection.Transaction<SService>("getService")
        {
            protected SService transaction() throws Exception
            {
                return loadObject(new SService(), serviceID);
            }
        };
        return tx.execute();
    }


    public synchronized int insertService(final SService service)
    {
        // Inserts the service as given and returns the row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertService")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return insertObject(service);
            }
        };
        return tx.execute();
    }


    public synchronized int updateService(final SService service)
    {
        // Writes the service back and returns updateObject's row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateService")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return updateObject(service);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteService(final int serviceId)
    {
        // Deletes one service by ID.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteService")
        {
            protected Integer transaction() throws Exception
            {
                return SQLRepository.this.execUpdate("DELETE FROM service WHERE id = " + serviceId);
            }
        };
        return tx.execute();
    }


    /*********************************************************************************************
              Job methods
     *********************************************************************************************/

    public synchronized List<SJob> getJobs()
    {
        // Returns every job row, unordered.
        DbConnection.Transaction<List<SJob>> tx = new DbConnection.Transaction<List<SJob>>("getJobs")
        {
            protected List<SJob> transaction() throws Exception
            {
                List<SJob> sJobs = new ArrayList<SJob>();
                ResultSet rs = execQuery("SELECT * FROM job");
                while (rs.next())
                {
                    sJobs.add(readFromResultSet(rs, new SJob()));
                }
                rs.close();
                return sJobs;
            }
        };
        return tx.execute();
    }


    /** Find jobs, optionally filtering by status.
     * @param statusFilters An array of allowed statuses - prefix with "!" to exclude */
    public synchronized List<SJob> findJobs(final String jobType, final String serviceType, final Integer parentJobID, final Integer clipID,
        final Integer statusCode, final Long newerThan, final Long olderThan, final String[] statusFilters, final String[] sortByFields, final String[] sortDirs)
    {

        // Each non-null filter adds an ANDed clause. DbNull.Integer passed as parentJobID or
        // clipID selects rows where that column IS NULL; the test uses ==, so only that exact
        // Integer object triggers it. newerThan and olderThan are ages in ms turned into absolute
        // cutoffs, so newerThan 3,600,000 keeps jobs modified in the last hour.
        DbConnection.Transaction<List<SJob>> tx = new DbConnection.Transaction<List<SJob>>("getJobs")
        {
            protected List<SJob> transaction() throws Exception
            {
                // Put together a list of where clauses
                List<String> whereClauses = new ArrayList<String>();
                if (jobType != null)
                {
                    whereClauses.add(" jobType = '" + sqlEscape(jobType, false) + "' ");
                }
                if (serviceType != null)
                {
                    whereClauses.add(" serviceType = '" + sqlEscape(serviceType, false) + "' ");
                }
                if (parentJobID != null)
                {
                    whereClauses.add(" parentJobID" + (parentJobID == DbNull.Integer ? " IS NULL " : " = " + parentJobID + " "));
                }
                if (clipID != null)
                {
                    whereClauses.add(" clipID" + (clipID == DbNull.Integer ? " IS NULL " : " = " + clipID + " "));
                }
                if (statusCode != null)
                {
                    whereClauses.add(" statusCode = " + statusCode);
                }
                if (statusFilters != null)
                {
                    // Build list of clauses for each status to include or exclude
                    List<String> statusClauses = new ArrayList<String>();
                    // Status entries are ORed inside one clause: {'running', '!failed'} gives
                    // status = 'running' OR status <> 'failed'.
                    for (String status : statusFilters)
                    {
                        if (status.startsWith("!"))
                        {
                            statusClauses.add(" status <> '" + sqlEscape(status.substring(1), false) + "' ");
                        }
                        else
                        {
                            statusClauses.add(" status = '" + sqlEscape(status, false) + "' ");
                        }
                    }
                    // Add these clauses OR'ed together
                    whereClauses.add(buildWhereClause(statusClauses, "OR", true));
                }
                if (newerThan != null)
                {
                    whereClauses.add(" lastModifiedDate > " + (System.currentTimeMillis() - newerThan) + " ");
                }
                if (olderThan != null)
                {
                    whereClauses.add(" lastModifiedDate < " + (System.currentTimeMillis() - olderThan) + " ");
                }

                // Execute query and return results
                List<SJob> sJobs = new ArrayList<SJob>();
                String sql = "SELECT * FROM job " + buildWhereClause(whereClauses);

                sql += " ORDER BY ";
                // Each sort field takes the direction at the same index, or ASC when the
                // directions array is shorter. Without sort fields, the highest IDs come first.
                if (sortByFields != null)
                {
                    for (int i=0; i<sortByFields.length; i++)
                    {
                        if (i > 0)
                        {
                            sql += ", ";
                        }
                        String sortBy = sortByFields[i];
                        String sortDir = sortDirs != null && i < sortDirs.length ? sortDirs[i] : "ASC";
                        sql += safeIdentifier(sortBy) + safeSortDir(sortDir);
                    }
                }
                else
                {
                    sql += "id DESC";
                }

                ResultSet rs = execQuery(sql);
                while (rs.next())
                {
                    sJobs.add(readFromResultSet(rs, new SJob()));
                }
                rs.close();
                return sJobs;
            }
        };
        return tx.execute();
    }


    public synchronized SJob getJob(final int jobID)
    {
        // Loads one job through loadObject.
        DbConnection.Transaction<SJob> tx = new DbConnection.Transaction<SJob>("getJob")
        {
            protected SJob transaction() throws Exception
            {
                return loadObject(new SJob(), jobID);
            }
        };
        return tx.execute();
    }


    public synchronized int insertJob(final SJob job)
    {
        // Inserts the job as given and returns the row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertJob")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return insertObject(job);
            }
        };
        return tx.execute();
    }


    public synchronized int updateJob(final SJob job)
    {
        // Writes the job back and returns updateObject's row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateJob")
        {
            @Override
            protected int updateTransaction() throws Exception
            {
                return updateObject(job);
            }
        };
        return tx.execute();
    }


    public synchronized int deleteJob(final int jobId)
    {
        // Deletes the job's results before the job and returns the combined count.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteJob")
        {
            protected Integer transaction() throws Exception
            {
                int numRows = SQLRepository.this.execUpdate("DELETE FROM jobResult WHERE jobID = " + jobId);
                numRows += SQLRepository.this.execUpdate("DELETE FROM job WHERE id = " + jobId);
                return numRows;
            }
        };
        return tx.execute();
    }

    // job results
    
    public synchronized List<SJobResult> getJobResults(final int jobId) {
        // Returns all results of one job in database order.
        DbConnection.Transaction<List<SJobResult>> tx = new DbConnection.Transaction<List<SJobResult>>("getJobResults") {
            @Override
            protected List<SJobResult> transaction() throws Exception {
                List<SJobResult> sJobResults = new ArrayList<SJobResult>();
                ResultSet rs = execQuery("SELECT * FROM jobResult WHERE jobID = " + jobId);
                while (rs.next())
                    sJobResults.add(readFromResultSet(rs, new SJobResult()));
                rs.close();
                return(sJobResults);
            }
            
        };
        return(tx.execute());
        
    }

	public synchronized SJobResult getJobResult(final int jobResultID) {
        // Loads one job result through loadObject.
        DbConnection.Transaction<SJobResult> tx = new DbConnection.Transaction<SJobResult>("getJobResult") {
            @Override
            protected SJobResult transaction() throws Exception {
                return loadObject(new SJobResult(), jobResultID);
            }
        };
        return tx.execute();
	}

    public synchronized int insertJobResult(final SJobResult jobResult) {
        // Inserts the result as given and returns the row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertJobResult") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(jobResult);
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateJobResult(final SJobResult jobResult) {
        // Writes the result back and returns updateObject's row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateJobResult") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(jobResult);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteJobResult(final int jobId, final int jobResultId) {
        // Both IDs must match, so a result cannot be removed through another job's ID.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteJobResult") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM jobResult WHERE id = " + jobResultId + " AND jobID = " + jobId);
            }
        };
        return tx.execute();
    }

    // chat channels
    
    public synchronized List<SChatChannel> getChatChannels(final String channelName, final Integer linkedObjectClassID, final Integer linkedObjectID) {
        // Filters by exact name when one is given. With both linked IDs given, only channels
        // linked to that object match; otherwise, even when only one of them is given, only
        // unlinked channels match.
        DbConnection.Transaction<List<SChatChannel>> tx = new DbConnection.Transaction<List<SChatChannel>>("getChatChannels") {
            @Override
            protected List<SChatChannel> transaction() throws Exception {
                List<SChatChannel> sChannels = new ArrayList<SChatChannel>();
                String sql ="SELECT * FROM chatChannel";
                List<String> whereClauses = new ArrayList<String>();
                                
                if (channelName != null)
                    whereClauses.add("name='" + sqlEscape(channelName, false) + "'");
                
                if (linkedObjectClassID != null && linkedObjectID != null)
                    whereClauses.add("linkedObjectClassID = " + linkedObjectClassID + " AND linkedObjectID = " + linkedObjectID);
                else
                    whereClauses.add("linkedObjectClassID IS NULL AND linkedObjectID IS NULL");
                
                sql += buildWhereClause(whereClauses);
                
                ResultSet rs = execQuery(sql);
                while (rs.next())
                    sChannels.add(readFromResultSet(rs, new SChatChannel()));
                rs.close();
                return(sChannels);
            }
            
        };
        return(tx.execute());
    }
    
    public synchronized SChatChannel getChatChannel(final int chatChannelID) {
        // Loads one chat channel through loadObject.
        DbConnection.Transaction<SChatChannel> tx = new DbConnection.Transaction<SChatChannel>("getChannel") {
            @Override
            protected SChatChannel transaction() throws Exception {
                return loadObject(new SChatChannel(), chatChannelID);
            }
        };
        return tx.execute();
    }

    public synchronized int insertChatChannel(final SChatChannel chatChannel) {
        // Inserts the channel as given and returns the row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertChannel") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(chatChannel);
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateChatChannel(final SChatChannel chatChannel) {
        // Writes the channel back and returns updateObject's row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateChannel") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(chatChannel);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteChatChannel(final int chatChannelId) {
        // Deletes the channel's messages and message boxes before the channel and returns the
        // combined count.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteChannel") {
            @Override
            protected Integer transaction() throws Exception {
                int numRows = execUpdate("DELETE FROM chatMessage WHERE toChannelID = " + chatChannelId);
                numRows += execUpdate("DELETE FROM chatMessageBox WHERE chatChannelID = " + chatChannelId);
                numRows += execUpdate("DELETE FROM chatChannel WHERE id = " + chatChannelId);
                return numRows;
            }
        };
        return tx.execute();
    }

    // chat messages
    
    public synchronized List<SChatMessage> getChannelMessages(final int chatChannelId) {
        // Returns a channel's messages, newest first.
        DbConnection.Transaction<List<SChatMessage>> tx = new DbConnection.Transaction<List<SChatMessage>>("getChatMessages") {
            @Override
            protected List<SChatMessage> transaction() throws Exception {
                List<SChatMessage> sChatMessages = new ArrayList<SChatMessage>();
                ResultSet rs = execQuery("SELECT * FROM chatMessage WHERE toChannelID = " + chatChannelId + " ORDER BY chatMessage.postedDate DESC");
                while (rs.next())
                    sChatMessages.add(readFromResultSet(rs, new SChatMessage()));
                rs.close();
                return(sChatMessages);
            }
            
        };
        return(tx.execute());
    }

    /**
     * Returns direct messages in both directions between the two users, newest first; channel
     * messages are excluded.
     */
    public synchronized List<SChatMessage> getDirectMessages(final int userID, final int chatUserID) {
        DbConnection.Transaction<List<SChatMessage>> tx = new DbConnection.Transaction<List<SChatMessage>>("getChatMessages") {
            @Override
            protected List<SChatMessage> transaction() throws Exception {
                List<SChatMessage> sChatMessages = new ArrayList<SChatMessage>();
                String sql = "SELECT * FROM chatMessage WHERE toChannelID IS NULL AND ((fromUserID = " + userID + " AND toUserID = " + chatUserID + ")" +
                                                                                "OR (fromUserID = " + chatUserID + " AND toUserID = " + userID + "))" + 
                                                                                " ORDER BY chatMessage.postedDate DESC";
                ResultSet rs = execQuery(sql);
                while (rs.next())
                    sChatMessages.add(readFromResultSet(rs, new SChatMessage()));
                rs.close();
                return(sChatMessages);
            }
            
        };
        return(tx.execute());
    }

    public synchronized SChatMessage getChatMessage(final int chatMessageID) {
        // Loads one chat message through loadObject.
        DbConnection.Transaction<SChatMessage> tx = new DbConnection.Transaction<SChatMessage>("getChatMessage") {
            @Override
            protected SChatMessage transaction() throws Exception {
                return loadObject(new SChatMessage(), chatMessageID);
            }
        };
        return tx.execute();
    }

    public synchronized int postChatMessage(final SChatMessage chatMessage) {
        // Inserts the message, then raises the unread count of matching message boxes. For a
        // direct message that is the recipient's box for the sender; for a channel message it is
        // every box of that channel. With neither target set, the UPDATE has no WHERE and raises
        // every box.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertChatMessage") {
            @Override
            protected int updateTransaction() throws Exception {
                // insert chat message
                int result = insertObject(chatMessage);
                // post message to message boxes
                String sql = "UPDATE chatMessageBox SET unread = unread + 1 ";
                if (chatMessage.toUserID != null) 
                    sql += "WHERE userID = " + chatMessage.toUserID + " AND chatUserID = " + chatMessage.fromUserID;
                else if (chatMessage.toChannelID != null) 
                    sql += "WHERE chatChannelID = " + chatMessage.toChannelID;
                    
                execUpdate(sql);
                
                return result;
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateChatMessage(final SChatMessage chatMessage) {
        // Writes the message back and returns updateObject's row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateChatMessage") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(chatMessage);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteChatMessage(final int chatMessageId) {
        // Deletes one message through deleteObject; message box counters are left as they are.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteChatMessage") {
            @Override
            protected Integer transaction() throws Exception {
                return deleteObject(SChatMessage.class, chatMessageId);
            }
        };
        return tx.execute();
    }

    // chat message boxes
    
    public synchronized List<SChatMessageBox> getChatMessageBoxes(final int userID, final boolean includeLinked) {
        // Each box row carries the joined channel name and chat user name after its own columns.
        // With includeLinked false, boxes of channels linked to an object are left out, while
        // direct-message boxes without a channel stay.
        DbConnection.Transaction<List<SChatMessageBox>> tx = new DbConnection.Transaction<List<SChatMessageBox>>("getChatMessageBoxs") {
            @Override
            protected List<SChatMessageBox> transaction() throws Exception {
                List<SChatMessageBox> sChatMessageBoxs = new ArrayList<SChatMessageBox>();
                String sql = "SELECT chatMessageBox.*, chatChannel.name, c_user.name " +
                                        " FROM chatMessageBox" +
                                        " LEFT JOIN chatChannel ON (chatMessageBox.chatChannelID = chatChannel.id)" +
                                        " LEFT JOIN c_user ON (chatMessageBox.chatUserID = c_user.id)" +
                                        " WHERE userID = " + userID;
                if (!includeLinked)
                    sql += " AND ((chatChannel.id IS NULL) OR (chatChannel.linkedObjectClassID IS NULL AND chatChannel.linkedObjectID IS NULL))";
                
                ResultSet rs = execQuery(sql);
               while (rs.next()) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SChatMessageBox sChatMessageBox = (SChatMessageBox)readFromResultSet(rs, new SChatMessageBox(), offset);
                    // ++offset.value moves to the first column after the box's own, then to the
                    // next, reading channel name and user name in turn.
                    sChatMessageBox.chatChannelName = readString(rs, ++offset.value);
                    sChatMessageBox.chatUserName = readString(rs, ++offset.value);
                    sChatMessageBoxs.add(sChatMessageBox);
                }
                rs.close();
                return(sChatMessageBoxs);
            }
            
        };
        return(tx.execute());
        
    }

    public synchronized  SChatMessageBox getChatMessageBox(final int messageBoxID) {
        // Loads one message box by ID with the same two joined names; null when absent.
        DbConnection.Transaction<SChatMessageBox> tx = new DbConnection.Transaction<SChatMessageBox>("getChatMessageBox") {
            @Override
            protected SChatMessageBox transaction() throws Exception {
                SChatMessageBox sChatMessageBox = null;
                    ResultSet rs = execQuery("SELECT chatMessageBox.*, chatChannel.name, c_user.name " +
                            " FROM chatMessageBox" +
                            " LEFT JOIN chatChannel ON (chatMessageBox.chatChannelID = chatChannel.id)" +
                            " LEFT JOIN c_user ON (chatMessageBox.chatUserID = c_user.id)" +
                            " WHERE chatMessageBox.id = " + messageBoxID);
                if (rs.next()) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    sChatMessageBox = (SChatMessageBox)readFromResultSet(rs, new SChatMessageBox(), offset);
                    sChatMessageBox.chatChannelName = readString(rs, ++offset.value);
                    sChatMessageBox.chatUserName = readString(rs, ++offset.value);
                }
                rs.close();
                return sChatMessageBox;
            }

            
        };
        return tx.execute();
    }


    public synchronized  SChatMessageBox getChatMessageBox(final int userID, final Integer chatUserID, final Integer chatChannelID) {
        // Finds a user's box for a chat partner or, failing that, for a channel; chatUserID takes
        // precedence. With both null, the user's first box is returned.
        DbConnection.Transaction<SChatMessageBox> tx = new DbConnection.Transaction<SChatMessageBox>("getChatDirectMessageBox") {
            @Override
            protected SChatMessageBox transaction() throws Exception {
                SChatMessageBox sChatMessageBox = null;
                String sql = "SELECT chatMessageBox.*, chatChannel.name, c_user.name " +
                        " FROM chatMessageBox" +
                        " LEFT JOIN chatChannel ON (chatMessageBox.chatChannelID = chatChannel.id)" +
                        " LEFT JOIN c_user ON (chatMessageBox.chatUserID = c_user.id)" +
                        " WHERE chatMessageBox.userID = " + userID;
                if (chatUserID != null)
                    sql += " AND  chatMessageBox.chatUserID = " + chatUserID;
                else if (chatChannelID != null)
                    sql += " AND  chatMessageBox.chatChannelID = " + chatChannelID;

                ResultSet rs = execQuery(sql);
                if (rs.next()) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    sChatMessageBox = (SChatMessageBox)readFromResultSet(rs, new SChatMessageBox(), offset);
                    sChatMessageBox.chatChannelName = readString(rs, ++offset.value);
                    sChatMessageBox.chatUserName = readString(rs, ++offset.value);
                }
                
                rs.close();
                return sChatMessageBox;
            }
            
        };
        return tx.execute();
    }

    public synchronized int insertChatMessageBox(final SChatMessageBox sMessageBox) {
        // Inserts the message box as given and returns the row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertChatMessageBox") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(sMessageBox);
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateChatMessageBox(final SChatMessageBox sMessageBox) {
        // Writes the box back, unread counter included, and returns updateObject's row count.
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateChatMessageBox") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(sMessageBox);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteChatMessageBox(final int chatMessageBoxId) {
        // Deletes one message box through deleteObject.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteChatMessage") {
            @Override
            protected Integer transaction() throws Exception {
                return deleteObject(SChatMessageBox.class, chatMessageBoxId);
            }
        };
        return tx.execute();
    }

    // report / analysis queries
    
    public synchronized DataSet runReport(final String reportSQL) throws Exception {
        // Runs the given SQL text as it is and returns its rows as a DataSet.
        DbConnection.Transaction<DataSet> tx = new DbConnection.Transaction<DataSet>("runReport") {
            @Override
            protected DataSet transaction() throws Exception {
                return execDataSetQuery(reportSQL);
            }
        };
        return tx.execute();
    }

    // misc methods	
    
    public synchronized int getNextValue(final int sequence) {
        // Returns one more than the highest viewSetOrder (sequence 1) or viewDefOrder (sequence
        // 2); any other code throws. This gives a new item an order value after every existing
        // one.
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getNextValue") {
            @Override
            protected Integer transaction() throws Exception {
                switch (sequence) {
                case 1: // viewSet:
                    return execCountQuery("SELECT MAX(viewSetOrder) FROM viewSet") + 1;
                case 2: // viewDefinition:
                    return execCountQuery("SELECT MAX(viewDefOrder) FROM viewDefinition") + 1;
                default:
                    throw new Exception("Unknown sequence");
                }
            }
        };
        return tx.execute();
    }
    
    
    /**
     * Size classes in ascending order; ordinal() follows the declaration, from Small = 0 to XLarge
     * = 3.
     */
    public enum SystemSize {
        Small, Medium, Large, XLarge,
    }
 

    
    /**
     * Builds the shared insert for any field table: parent ID, definition ID, array index and
     * value, plus valueIdx when the database lacks partial indexes. The statement therefore has
     * four or five placeholders.
     */
    private PreparedStatement prepareInsertFieldStmt(final String fieldTable, final String parentIDColumn) throws SQLException {
        return prepareStatement("INSERT INTO " + fieldTable + " (" + parentIDColumn + ", fieldDefID, arrayIndex, value" +
                                    (hasPartialIndexes ? ""  : ",valueIdx") + 
                                    ") VALUES (?,?,?,?" + (hasPartialIndexes ? "" : ",?") + ")");
        
    }
    
    /**
     * Writes fields for one parent into fieldTable and returns the number of rows written. Null
     * fields, null values and empty values are skipped. Each value is written in full at
     * arrayIndex 0. For multi-value definitions, each newline-separated part is also written,
     * trimmed, at 1..n, so 'a\n b' writes three rows. An unknown definition ID counts as
     * single-value. An SQLException is printed with parent, table and field and then rethrown.
     */
    private int replaceFields(final String fieldTable, final String parentIDColumn, 
                                    final int parentID, final SField[] fields, final Map<Integer, SFieldDefinition> fieldDefLookup) throws SQLException {
        int numRows = 0;
        if (fields != null) {
            PreparedStatement insertfieldStmt = prepareInsertFieldStmt(fieldTable, parentIDColumn);
            for (SField field : fields) {
                if (field != null && field.value != null && field.value.length() > 0) {
                    SFieldDefinition fieldDef = fieldDefLookup.get(field.fieldDefID);
                    
                    try {
                        boolean multivalue = fieldDef != null && fieldDef.isMultivalue;
                        
                        writeField(insertfieldStmt,  parentID, field.fieldDefID, 0, field.value);
                        insertfieldStmt.executeUpdate();
                        numRows++;
                        
                        // multivalue fields also store each line as its own array element
                        if (multivalue) {
                            String[] valueArray = field.value.split("\n");
                            for (int arrayIndex = 0; arrayIndex < valueArray.length; arrayIndex++) {
                                writeField(insertfieldStmt, parentID, field.fieldDefID, arrayIndex + 1, valueArray[arrayIndex].trim());
                                insertfieldStmt.executeUpdate();
                                numRows++;
                            }
                        }
                    } catch (SQLException ex) {
                        System.out.println("Failed to write field '" + parentID + "." + fieldTable +  "[" + (fieldDef != null ? fieldDef.identifier : field.fieldDefID) + "]'" +
                                            " Exception:'" + ex.getMessage() + "'");
                        throw ex;
                    }
                }
            }
            
            insertfieldStmt.close();
        }
        return numRows;
    }

}
