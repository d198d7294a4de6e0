package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

/**
 * Clip list, smart folder, role, group, user and object class storage. Every public method is
 * synchronized on the repository and runs its statements through a DbConnection transaction named
 * after the method.
 */
public abstract class SQLRepository extends SQLRepositorySearch {

	/**
	 * Get the fields for a clip list.
	 */
	public synchronized telvabex.catdv.shared.SField[] getClipListFields(int clipListID) {
		DbConnection.Transaction<telvabex.catdv.shared.SField[]> tx = new DbConnection.Transaction<telvabex.catdv.shared.SField[]>("getClipListFields") {
			@Override
			protected telvabex.catdv.shared.SField[] transaction() throws Exception {
				ByRef<Integer> offset = new ByRef<Integer>(0);
				// Only rows with arrayIndex 0 are read, ordered by the field definition's pos.
				ResultSet rs = execQuery("SELECT clipListField.*, fieldDefinition.*  FROM clipListField "
						+ " INNER JOIN fieldDefinition ON (clipListField.fieldDefID = fieldDefinition.id)"
						+ " WHERE clipListField.clipListID = " + clipListID
						+ " AND clipListField.arrayIndex = 0 ORDER BY fieldDefinition.pos");
				List<telvabex.catdv.shared.SField> clipListFields = new ArrayList<telvabex.catdv.shared.SField>();
				while (rs.next()) {

					// The offset is reset for each row. readField advances it past the
					// clipListField columns, so the field definition is read from the columns that
					// follow. This relies on the SELECT listing clipListField.* before
					// fieldDefinition.*.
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

		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertClipList") {
			@Override
			protected int updateTransaction() throws Exception {

				// The total counts the clipList row plus one row per member.
				int numRows = SQLRepository.this.insertObject(clipList);
				if (clipList.clipIDs != null) {
					for (int i = 0; i < clipList.clipIDs.length; i++) {
						numRows += SQLRepository.this.execUpdate("INSERT INTO clipListMember VALUES(" + clipList.ID + "," + clipList.clipIDs[i] + "," + i + ")");
					}
				}
				// The logged count is -1 when clipIDs is null, so that case can be told apart from
				// an empty list.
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
		DbConnection.Transaction<telvabex.catdv.shared.SClipList> tx = new DbConnection.Transaction<telvabex.catdv.shared.SClipList>("replaceClipList") {
			@Override
			protected telvabex.catdv.shared.SClipList transaction() throws Exception {

				// Optimistic update: one row changes only when both the ID and the stored sequence
				// number still match clipList. Any other count means the row was changed by
				// someone else or is missing.
				int success = SQLRepository.this.updateObjectWithMatchingSeqNum(clipList);
				if (success != 1) {
					// something bad happened or object was modified, so see if we can return a new clip list
					ResultSet rs = execQuery("SELECT * FROM clipList WHERE id=" + clipList.ID);
					if (rs.next()) {
						telvabex.catdv.shared.SClipList oldClipList = (telvabex.catdv.shared.SClipList) SQLRepository.this.readFromResultSet(rs, new telvabex.catdv.shared.SClipList());
						rs.close();
						// A differing sequence number means a concurrent edit, so the stored copy
						// is returned instead of throwing. The caller can tell this from success,
						// because success returns null.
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
				// A null clipIDs leaves the existing members untouched, while an empty array
				// removes them all. The members are deleted and then reinserted with their array
				// index, so stored order follows the array.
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
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceClipListFields") {
			@Override
			protected int updateTransaction() throws Exception {
				// When update is true, existing rows for the clip list are cleared before
				// replaceFields writes the new set.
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

		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteClipList") {
			@Override
			protected int updateTransaction() throws Exception {
				int count;
				// Member and field rows are deleted before the clip list row. The returned and
				// logged count covers only the clipList table, so it is 0 or 1.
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
		// Unlike the other methods, a non-enterprise server returns null rather than failing in
		// checkEnterprise. With no current user, the result is an empty array.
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
					// With a user and at least one group, the result is the user's own folders
					// plus folders that have no user and belong to one of the groups. For example,
					// user 7 in groups 2 and 5 gives "userID=7 OR (userID IS NULL AND groupID IN
					// (2,5))". Otherwise only folders with no user in group 0 are returned.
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
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSmartFolder") {
			@Override
			protected int updateTransaction() throws Exception {
				// The ID binds to parameter 1, and writeSmartFolder fills the remaining seven
				// placeholders from parameter 2.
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
		DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder> tx = new DbConnection.Transaction<telvabex.catdv.shared.SSmartFolder>("replaceSmartFolder") {
			@Override
			protected telvabex.catdv.shared.SSmartFolder transaction() throws Exception {
				// Parameter 1 takes the new sequence number, and the last two parameters take the
				// ID and the expected old sequence number. With seqNo 4, the row is written with
				// seq 5 only if it still holds 4.
				PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE smartFolder SET seq=?,name=?,notes=?,userID=?,groupID=?,modified=?,query=? WHERE id=? AND seq=?");
				// writeSmartFolder starts at parameter 1 and returns the next free index. The line
				// below then overwrites parameter 1 with seqNo + 1, and the caller's folder.seqNo
				// is not changed here.
				int pos = SQLRepository.this.writeSmartFolder(replaceStmt, folder, 1);
				replaceStmt.setInt(1, folder.seqNo + 1);
				replaceStmt.setInt(pos++, folder.ID);
				replaceStmt.setInt(pos++, folder.seqNo);
				int success = replaceStmt.executeUpdate();
				replaceStmt.close();
				// A stale sequence number or a missing ID both end here as an exception, unlike
				// replaceClipList, which returns the newer copy.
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
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertRole") {
			@Override
			protected int updateTransaction() throws Exception {
				// The ID binds to parameter 1, and writeRole fills the remaining three
				// placeholders from parameter 2.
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
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceRole") {
			@Override
			protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE c_role SET name=?, notes=?, settings=? WHERE id=?");
				// writeRole fills name, notes and settings, then returns the index of the id
				// placeholder.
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
		checkEnterprise();
		// Group 0 is refused before any transaction is opened, so nothing is changed.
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
				// This delete must run before the detaching update below. Otherwise the type 2
				// rows named '*' would be detached to NULL instead of removed.
				numRows += SQLRepository.this.execUpdate("DELETE FROM settings WHERE ((type=0) OR (type=2 AND name='*')) AND groupID=" + groupID);
				numRows += SQLRepository.this.execUpdate("UPDATE settings SET groupID = NULL WHERE type=2 AND groupID=" + groupID);
				// The group row goes last, after every reference to it has been nulled or deleted.
				// numRows sums the rows touched in all tables, so it is not a count of groups.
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
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRole") {
			@Override
			protected int updateTransaction() throws Exception {
				// The check runs inside the same transaction as the deletes. A role still held by
				// any user is never removed, and its permission rows go before the role row.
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
		checkEnterprise();
		// User 0 is refused before any transaction starts, because line 374 reassigns records to
		// that ID.
		if (userID == 0) {
			throw new RuntimeException("Can't delete system adminsistrator");
		}
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteUser") {
			@Override
			protected int updateTransaction() throws Exception {
				// Ownership of the user's records passes to user 0 so that those rows survive. The
				// permissions and user fields are then removed, and the user row is deleted last.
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
		DbConnection.Transaction<List<telvabex.catdv.shared.SRole>> tx = new DbConnection.Transaction<List<telvabex.catdv.shared.SRole>>("getRoles") {
			@Override
			protected List<telvabex.catdv.shared.SRole> transaction() throws Exception {
				ArrayList<telvabex.catdv.shared.SRole> results = new ArrayList<telvabex.catdv.shared.SRole>();
				String sql = "SELECT r.* FROM c_role r";
				// A negative groupID returns every role. Otherwise only roles with a c_roleperm
				// row for that group are returned.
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
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteRolePermission") {
			@Override
			protected int updateTransaction() throws Exception {
				// With both IDs negative, the statement would end in "WHERE " with no condition,
				// so at least one ID must be zero or greater. A negative ID means that column is
				// not filtered.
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
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("saveRolePermission") {
			@Override
			protected int updateTransaction() throws Exception {
				int oldPerm = 0;
				ResultSet rs = execQuery("SELECT perms FROM c_roleperm WHERE roleID=" + roleID + " AND groupID=" + groupID);
				if (rs.next()) {
					oldPerm = rs.getInt(1);
					rs.close();
					// An identical permission changes nothing and writes no log entry. A differing
					// one is replaced by delete then insert, so each role and group pair keeps a
					// single row.
					if (oldPerm == permission) {
						return 0;
					}
					SQLRepository.this.execUpdate("DELETE FROM c_roleperm WHERE roleID=" + roleID + " AND groupID=" + groupID);
				} else {
					rs.close();
				}
				int numRows = SQLRepository.this.execUpdate("INSERT INTO c_roleperm VALUES(" + roleID + "," + groupID + "," + permission + ")");
				// oldPerm stays 0 when no row existed. So the first save that has bit 0x100 set
				// logs the administrator message, and so does any save that newly turns that bit
				// on.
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
		DbConnection.Transaction<List<telvabex.catdv.shared.SRolePermission>> tx = new DbConnection.Transaction<List<telvabex.catdv.shared.SRolePermission>>("getRolePermissions") {
			@Override
			protected List<telvabex.catdv.shared.SRolePermission> transaction() throws Exception {
				ArrayList<telvabex.catdv.shared.SRolePermission> results = new ArrayList<telvabex.catdv.shared.SRolePermission>();
				String sql = "SELECT * FROM c_roleperm";
				// A negative ID drops its condition. With both negative, every c_roleperm row is
				// returned.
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
		DbConnection.Transaction<telvabex.catdv.shared.SObjectClass> tx = new DbConnection.Transaction<telvabex.catdv.shared.SObjectClass>("getObjectClass") {
			@Override
			protected telvabex.catdv.shared.SObjectClass transaction() throws Exception {
				return (telvabex.catdv.shared.SObjectClass) SQLRepository.this.loadObject(new telvabex.catdv.shared.SObjectClass(), objectClassID);
			}
		};
		return tx.execute();
	}

	public synchronized int insertObjectClass(final telvabex.catdv.shared.SObjectClass sObjectClass) {

		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertObjectClass") {
			@Override
			protected int updateTransaction() throws Exception {

				return SQLRepository.this.insertObject(sObjectClass);
			}
		};
		return tx.execute();
	}

	public synchronized int updateObjectClass(final telvabex.catdv.shared.SObjectClass sObjectClass) {

		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateObjectClass") {
			@Override
			protected int updateTransaction() throws Exception {

				return SQLRepository.this.updateObject(sObjectClass);
			}
		};
		return tx.execute();
	}

	public synchronized int deleteObjectClass(final int objectClassId) {

		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteObjectClass") {
			@Override
			protected Integer transaction() throws Exception {

				// The result is the number of objectClass rows deleted, which is 0 when the ID
				// does not exist.
				return SQLRepository.this.execUpdate("DELETE FROM objectClass WHERE id = " + objectClassId);
			}
		};
		return tx.execute();
	}

}
