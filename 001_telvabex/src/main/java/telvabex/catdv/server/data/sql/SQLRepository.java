package telvabex.catdv.server.data.sql;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import telvabex.catdv.shared.CatalogQueryTerm;
import telvabex.catdv.shared.SMediaStore;
import telvabex.catdv.shared.SMediaStorePath;
import telvabex.catdv.shared.SMediaStorePathType;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ByRef;
import telvabex.util.Log;
import telvabex.util.StringUtils;

public abstract class SQLRepository extends SQLRepositorySearch {

	protected SQLRepository(DbConnectionInfo dbConnInfo) {
		super(dbConnInfo);
	}

	/**
	 * ServerType 1 builds the H2 repository with AutoCreate forced off, changing the caller's info
	 * object. Codes 3 and 4 pick Oracle and SQL Server, and any other value falls back to MySql.
	 */
	public static SQLRepository newInstance(DbConnectionInfo dbConnectionInfo, String logUser, String logHost, boolean isClient, int serverEdition) {

		Log.debug("SQLRepository url=" + dbConnectionInfo + " user=" + logUser);

		switch (dbConnectionInfo.ServerType) {
		case 1:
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
	 * Returns -1 when permissions are off and 0 when no row matches. isOwnClip, if given, must
	 * have at least one slot. It is written only when a row is found, so callers should preset it.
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
				
				if (useRoles) {
					rs = execQuery("SELECT p.perms,clip.userID FROM c_roleperm p,catalog,clip WHERE p.roleID=" + currentUserRoleID + 
							" AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" + clipID);
				}
				else {
					rs = execQuery("SELECT p.perms,clip.userID FROM c_permission p,catalog,clip WHERE p.userID=" + currentUserID + 
							" AND catalog.groupID=p.groupID AND catalog.id=clip.catalogID and clip.id=" + clipID);
				}			

				if (rs.next()) {
					perms = rs.getInt(1);
					int uid = rs.getInt(2);
					if (isOwnClip != null) {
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
	 * Returns -1 when permissions are off and 0 when the catalog's group has no permission row for
	 * the user or role.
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
	 * Returns -1 when permissions are off and 0 when there is no row for this group.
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
	 * Returns true only if one permission row holds every bit of mask. A group-0 row grants the
	 * mask for any group. A row for a specific group counts only when groupID is above zero.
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
					if ((perms & mask) == mask) {
						if (gid == 0) {
							return true;
						}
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
	 * Fills the temp table with the IDs of catalogs the current user may see. Each map key is a
	 * group ID, and a catalog qualifies if it matches any group's clause. An empty map leaves the
	 * table empty and returns 0.
	 */
	public synchronized int preparePermissions(final Map<Integer, List<CatalogQueryTerm>> permissionQuery) {

		// The temp table is created before the transaction starts and is cleared inside it, so
		// rows from an earlier call never remain.
		createTmpCatalogIDTable();

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("preparePermissions") {

			@Override
			protected Integer transaction() throws Exception {
						
				boolean joinUserTable = false;
				boolean joinRoleTable = false;
						
				List<String> joins = new ArrayList<String>();
				List<String> whereClauses = new ArrayList<String>();
						
				for (Map.Entry<Integer, List<CatalogQueryTerm>> groupID_groupQueries : permissionQuery.entrySet()) {
		
					int groupID = groupID_groupQueries.getKey();
					List<CatalogQueryTerm> groupQueries = groupID_groupQueries.getValue();

					List<String> catalogClauses = new ArrayList<String>();
					// Terms within one group are ORed together. A group with no terms matches
					// every catalog in that group.
					for (CatalogQueryTerm queryTerm : groupQueries) {
						String sqlColumn;
						switch (queryTerm.catalogField) {
						case 2:
							sqlColumn = "C.notes";
							break;
						case 3:
							sqlColumn = "C.userID";
							break;
						case 4:
							sqlColumn = "C.groupID";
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
						switch (queryTerm.operator) {
						case 2:
							sqlOperator = " LIKE ";
							break;
						default:
							sqlOperator = "=";
							break;
						}
		
						List<String> valueList = new ArrayList<String>();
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
							// Field 0 is a literal value and is escaped and quoted. Fields 1 to 3
							// refer to columns of the current user's row, or of that user's role
							// or fields.
							case 0:
								valueList.add("'" + sqlEscape(valueItem.value, false) + "'");
								break;
							}
						}
		
						String[] values = valueList.toArray(new String[valueList.size()]);
		
						// A single value is compared directly. Several values are first joined
						// with sqlConcat, so a term can compare against, for example, a prefix
						// plus the user name.
						catalogClauses.add(sqlColumn + sqlOperator + (values.length > 1 ? sqlConcat(values) : values[0]));
					}
			
					whereClauses.add(" (C.groupID = " + groupID + (catalogClauses.size() > 0 ? (" AND " + buildWhereClause(catalogClauses, "OR", true)) : "") + ") ");
				}
	
				clearTmpCatalogIDTable();
				
				if (joins.size() > 0 || whereClauses.size() > 0) {
		
					String sql = "INSERT INTO " + tempCatalogIDTable + " SELECT C.id FROM catalog C ";

					if (joinUserTable) {
						// c_user is limited to the current user's row, so every user-based value
						// refers to the caller. The role join depends on this join, which is why
						// field 2 also sets joinUserTable.
						sql += "INNER JOIN c_user ON (c_user.id = " + currentUserID + ") ";
					}
					if (joinRoleTable) {
						sql += "INNER JOIN c_role ON (c_user.roleID = c_role.id) ";
					}
					
					sql += StringUtils.join(joins, " ");
					
					sql += buildWhereClause(whereClauses, "OR", false);
					
					return SQLRepository.this.execUpdate(sql);
				}
				else {
					return 0;
				}
			}
		};
	
		return tx.execute();
	}
	

	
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
	
					// The offset moves past each object's columns, so the three reads must follow
					// the SELECT's table order: store, path, then path type.
					ByRef<Integer> offset = new ByRef<Integer>(0);
	
					SMediaStore mediaStore = (SMediaStore)readFromResultSet(rs, new SMediaStore(), offset);
					SMediaStorePath path = (SMediaStorePath)readFromResultSetOrNull(rs, new SMediaStorePath(), offset);
					SMediaStorePathType pathType = (SMediaStorePathType)readFromResultSetOrNull(rs, new SMediaStorePathType(), offset);
					
					// A new list entry starts whenever the store ID differs from the previous
					// row's. This relies on the ORDER BY keeping each store's rows together.
					if ((currentMediaStore == null) || (mediaStore.ID != currentMediaStore.ID)) {
						currentMediaStore = mediaStore;
						mediaStores.add(currentMediaStore);
					}
					
					// A store with no paths still yields one row with null path columns. Its paths
					// list then stays null, whereas getMediaStore always sets a list.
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
	 * Returns null if the store does not exist. Otherwise paths is always a list, empty when the
	 * store has none.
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
		
						// The path is read with readFromResultSet because each row comes from
						// mediaStorePath itself. Only the type part can be null, from the LEFT
						// JOIN.
						SMediaStorePath path = (SMediaStorePath)readFromResultSet(rs,new SMediaStorePath(), offset);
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

	public synchronized SMediaStore insertMediaStore(final SMediaStore sMediaStore) {
		
		DbConnection.Transaction<SMediaStore> tx = new DbConnection.Transaction<SMediaStore>("insertMediaStore") {
			@Override
			protected SMediaStore transaction() throws Exception {


				// Any ID already set on the object is overwritten before the insert.
				sMediaStore.ID = getNextID();
				insertObject(sMediaStore);
				
				return sMediaStore;
			}
		};
	
		return tx.execute();
	}

	public synchronized SMediaStore updateMediaStore(final SMediaStore sMediaStore) {

		DbConnection.Transaction<SMediaStore> tx = new DbConnection.Transaction<SMediaStore>("updateMediaStore") {
			@Override
			protected SMediaStore transaction() throws Exception {

				// Returns null when no row was updated, for example when the ID does not exist.
				int result = updateObject(sMediaStore);
				
				return result > 0 ? sMediaStore : null;
			}
		};
	
		return tx.execute();
	}	
	
	public synchronized int deleteMediaStore(final int mediaStoreID) {

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMediaStore") {
			@Override
			protected Integer transaction() throws Exception {
				
				// Paths are removed before the store so that no path row is left referring to a
				// deleted store. Both deletes share one transaction.
				SQLRepository.this.execUpdate("DELETE FROM mediaStorePath WHERE mediaStoreID = " + mediaStoreID);
				return SQLRepository.this.execUpdate("DELETE FROM mediaStore WHERE id = " + mediaStoreID);
			}
		};
	
		return tx.execute();
	}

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

	public synchronized SMediaStorePath insertMediaStorePath(final SMediaStorePath sMediaPath) {
		
		DbConnection.Transaction<SMediaStorePath> tx = new DbConnection.Transaction<SMediaStorePath>("insertMediaPath") {
			@Override
			protected SMediaStorePath transaction() throws Exception {

				// The caller's object receives the new ID and is returned as it is.
				sMediaPath.ID = getNextID();
				insertObject(sMediaPath);
				
				return sMediaPath;
			}
		};
	
		return tx.execute();
	}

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
	 * Replaces all of a store's paths in one transaction. Each passed object gets a new ID and
	 * this store's ID written into it. The method always reports 1, whatever the number of paths.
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
	
	public synchronized int deleteMediaStorePath(final int mediaPathId) {

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMediaPath") {
			@Override
			protected Integer transaction() throws Exception {
				return SQLRepository.this.execUpdate("DELETE FROM mediaStorePath WHERE id = " + mediaPathId);
			}
		};
	
		return tx.execute();
	}
	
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

	public synchronized SMediaStorePathType getMediaStorePathType(final int mediaStorePathTypeID) {

		DbConnection.Transaction<SMediaStorePathType> tx = new DbConnection.Transaction<SMediaStorePathType>("getMediaStorePathType") {
			@Override
			protected SMediaStorePathType transaction() throws Exception {

				return (SMediaStorePathType)loadObject(new SMediaStorePathType(), mediaStorePathTypeID);
			}
		};
	
		return tx.execute();
	}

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
	
	public synchronized int deleteMediaPathType(final int mediaStorePathTypeID) {

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteMediaPathType") {
			@Override
			protected Integer transaction() throws Exception {
				// The type is deleted only while no path uses it. Otherwise the call returns 0 and
				// nothing changes.
				return SQLRepository.this.execUpdate("DELETE FROM mediaStorePathType WHERE id = " + mediaStorePathTypeID +
						" AND mediaStorePathType.id NOT IN (SELECT mediaStorePathTypeID FROM mediaStorePath)");
			}
		};
	
		return tx.execute();
	}

}
