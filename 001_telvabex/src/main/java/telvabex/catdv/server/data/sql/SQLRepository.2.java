package telvabex.catdv.server.data.sql;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SAuditLog;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SPermission;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

/**
 * Abstract repository; every public method is synchronized and runs its body inside a DbConnection
 * transaction named after the operation.
 */
public abstract class SQLRepository extends SQLRepositorySearch {
	
	/**
	 * A filter is skipped when its value is not set: times <= 0, null strings, type < 0, objectID
	 * < 0. A null maxResults means no row cap.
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
				// details and the object match are ORed inside one parenthesised clause. An entry
				// matching either one passes the other AND filters.
				if (details != null || objectID >= 0) {
					String detailsClause = "";
					if (details != null)
						detailsClause += "details LIKE '%"+sqlEscape(details,true)+"%' OR action LIKE '%"+sqlEscape(details,true)+"%'";
					if (objectID >= 0) {
						if (detailsClause.length() > 0)
							detailsClause += " OR ";
						// objectType narrows the match only when > 0. Otherwise any object with
						// this objectID matches.
						if (objectType > 0)
							detailsClause += " (objectType="+objectType+" AND objectID="+objectID+")";
						else
							detailsClause += " objectID="+objectID;
					}
					andClauses.add("("+detailsClause+")");
				}
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT ");
				// When useTop is set, the cap goes after SELECT. limitClause is still appended
				// below whenever maxResults is set.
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
	
	public synchronized void flushTables() {
	}
	
	/**
	 * A 'Running' row in version marks the server as up. The check runs only when the system
	 * property catdv.shutdownChecks is "true". On start, a leftover row means the last stop was
	 * never recorded. On stop, a missing row means the start was never recorded. Either case logs
	 * a warning.
	 */
	public synchronized void setRunning(final boolean up) {
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("setRunning") {
			protected int updateTransaction() throws Exception {
				if (Boolean.getBoolean("catdv.shutdownChecks")) {
					ResultSet rs = execQuery("SELECT * FROM version WHERE type='Running'");
					if (rs.next() == up) {
						System.out.println("***********************************************************************************");
						System.out.println("********  WARNING: CatDV Server was not shut down / started up properly!!  ********");
						System.out.println("***********************************************************************************");
						logAction(1, "Error: "+(up?"Start":"Stop")+" server", "Server wasn't shut down/started up properly");
					}
					rs.close();
				}
				// Deleting first keeps at most one 'Running' row, so a start after an unclean stop
				// does not add a duplicate.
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
	 * Returns "<NONE>" when no 'DB Schema' row exists.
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
	 * Returns the total clip count from appendTableSizes. Driver details and table counts run in
	 * separate transactions.
	 */
	public synchronized int appendStats(final StringBuffer buff) {
		DbConnection.UpdateTransaction tx1 = new DbConnection.UpdateTransaction("appendStats - 1") {
			protected int updateTransaction() throws Exception {
				DatabaseMetaData dbInfo = getMetaData();
				buff.append("Database: ").append(dbInfo.getDatabaseProductName()).append(" ").append(dbInfo.getDatabaseProductVersion()).append("\n");
				String ver = dbInfo.getDriverVersion();
				// Drops everything from " (" onward, e.g. "1.2.3 (build 7)" gives "1.2.3". A
				// string that starts with " (" is kept whole.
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
	 * Clips with catalogID 0 count as the recycle bin. For example, 100 clips with 5 there print
	 * "Clips: 95 + 5". The return value is the full 100, trash included.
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
	 * Returns null here, so callers leave out the size line.
	 */
	public synchronized String getDatabaseSize() {
		return null;
	}

	/**
	 * A negative userID or groupID means no filter on it. With roles, permissions come from the
	 * user's role rather than per-user rows.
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
					if (userID >= 0 || groupID >= 0)
						sql += " WHERE ";
					if (userID >= 0)
						sql += "userID="+userID;
					// AND only when both filters are present, so the WHERE clause stays valid with
					// just one.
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
	 * readFieldsOptional is the only code that updates hasMore, so it must move the cursor on even
	 * when includeFields is false. Otherwise this loop never ends.
	 */
	public synchronized List<SUser> getUsers(final int groupID, final boolean includeFields, final boolean includeInactive, final Map<Integer, SFieldDefinition> fieldDefLookup) {
		checkEnterprise();
		DbConnection.Transaction<List<SUser>> tx = new DbConnection.Transaction<List<SUser>>("getUsers") {
			protected List<SUser> transaction() throws Exception {
				String sql = "SELECT U.*, R.name " + (includeFields ? ",UF.*" : "") +
					         "FROM c_user U LEFT JOIN c_role R ON (U.roleID = R.id) ";
				// An inner join keeps only users with a permission on groupID, via their role or
				// directly.
				if (useRoles && groupID >= 0)
					sql += "INNER JOIN c_roleperm RP ON (U.roleID=RP.roleID AND RP.groupID="+groupID+") ";
				else if (groupID >= 0)
					sql += "INNER JOIN c_permission P ON (U.id=P.userID AND P.groupID="+groupID+") ";
				if (includeFields)
					sql += "LEFT JOIN c_userField UF ON (UF.arrayIndex = 0 AND UF.userID = U.id) ";
				if (!includeInactive)		// a user is active when inactive is null or 0
					sql += "WHERE U.inactive IS NULL OR U.inactive = 0 ";
				// With fields joined, each user can span several rows. Ordering by id keeps one
				// user's rows together, so readFieldsOptional can consume them before the next
				// user starts.
				if (includeFields)
					sql += "ORDER BY U.id ASC";
				ArrayList<SUser> sUsers = new ArrayList<SUser>();
				ResultSet rs = execQuery(sql);
				ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
				while (hasMore.value) {
					// Column offset starts at 0 for each user. The user and role-name readers
					// advance it, so the field columns are read from where they stop.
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
	 * Id 0 is read as the system user. Unlike getUser, there is no checkEnterprise call.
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
	
	public synchronized SUser getUser(final String userName, final boolean includeInactive) {
		checkEnterprise();
		DbConnection.Transaction<SUser> tx = new DbConnection.Transaction<SUser>("getUser(userName)") {
			protected SUser transaction() throws Exception {
				PreparedStatement stmt = prepareStatement("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.name=? "
						                                    + (!includeInactive ? "AND (u.inactive IS NULL OR u.inactive = 0)" : "") );
				writeString(stmt, 1, userName);
				ResultSet rs = stmt.executeQuery();
				SUser user = rs.next() ? readUserAndRoleName(rs) : null;
				// Closing the statement also closes its ResultSet.
				stmt.close();
				return user;
			}
		};
		return tx.execute();
	}
	
	public synchronized SUser getLinkedUser(final String userName, final boolean onlyIfUnique, final boolean includeInactive) {
		checkEnterprise();
		DbConnection.Transaction<SUser> tx = new DbConnection.Transaction<SUser>("getLinkedUser(userName)") {
			protected SUser transaction() throws Exception {
				// Matches names of the form userName@... and returns only the first row. When
				// onlyIfUnique is false, a match is returned only if no user is named exactly
				// userName.
				ResultSet rs = execQuery("SELECT u.*,r.name FROM c_user u LEFT JOIN c_role r ON (u.roleID = r.id) WHERE u.name LIKE '"+sqlEscape(userName,true)+"@%' "
						                   +(!onlyIfUnique ? "AND '"+sqlEscape(userName,false)+"' NOT IN (SELECT name FROM c_user) " : "")
						                   + (!includeInactive ? "AND (u.inactive IS NULL OR u.inactive = 0)" : ""));
				return rs.next() ? readUserAndRoleName(rs) : null;
			}
		};
		return tx.execute();
	}

	/**
	 * Only arrayIndex 0 values are read. The shared offset lets the field definition be read from
	 * the columns that follow the field's own.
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
	 * A negative userID returns every group. Otherwise it returns the groups the user holds
	 * permissions on, through the user's role when roles are in use.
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
				// Membership of group 0 grants the full list of groups, replacing the user's own
				// list.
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
	 * Returns the highest userFieldIndex plus one, e.g. max 4 gives 5. With no index set, MAX
	 * yields NULL, getInt gives 0 and wasNull is true, so the result is 0 rather than 1.
	 */
	public synchronized int getNextUserFieldIndex() {
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getAllFieldDefinitions") {
			protected Integer transaction() throws Exception {
				ResultSet rs = execQuery("SELECT MAX(userFieldIndex) FROM fieldDefinition WHERE userFieldIndex IS NOT NULL");
				// An aggregate without GROUP BY always returns one row, so the result of next() is
				// not checked.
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
	 * A definition with no fieldGroupID counts as orphaned.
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
}
