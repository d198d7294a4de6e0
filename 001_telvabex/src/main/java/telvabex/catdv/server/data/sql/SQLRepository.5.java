package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.common.data.DbConnection;
import telvabex.common.data.PermissionException;
import telvabex.util.ByRef;
import telvabex.util.Util;

/**
 * Performs database interactions, both queries and updates.
 */
public abstract class SQLRepository extends SQLRepositorySearch {

    /**
     * Every public method here is synchronized on the repository and runs its statements inside a
     * single DbConnection transaction.
     */
    public synchronized int insertGroup(final SGroup group) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertGroup") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO c_group VALUES (?,?,?,?,?)");
                // The id takes position 1 and writeGroup fills the other four, so the five
                // placeholders must follow the c_group column order.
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

    public synchronized int replaceGroup(final SGroup group) {
        checkEnterprise();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceGroup") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement(
                        "UPDATE c_group SET name=?, notes=?, defaultPerms=?, acl=?"
                        + " WHERE id=?");
                // writeGroup fills the four SET columns from 1 and returns 5, the position of the
                // id in the WHERE clause.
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

    public synchronized List<SCatalog> findExistingCatalogs(final SCatalog catalog, final int id) {
        DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("findExistingCatalogs") {
            @Override
            protected List<SCatalog> transaction() throws Exception {
                List<SCatalog> results = new ArrayList<SCatalog>();
                PreparedStatement chkStmt;
                // With id > 0, a catalog with that id is also matched. The result can hold zero,
                // one or several catalogs.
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

    public synchronized int insertCatalog(final SCatalog catalog) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertCatalog") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO catalog VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                // Position 1 is the id and writeCatalog fills positions 2 to 17 in catalog column
                // order.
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
     * Optimistic update keyed on id and seq. Returns null on success or the stored catalog when
     * another writer got there first.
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
                // writeCatalog fills the SET columns from position 1 and returns the next free
                // index, so seq is then overwritten with seqNo + 1 to advance the stored sequence.
                // For example, seqNo 7 writes seq=8 with WHERE id=? AND seq=7, so the row only
                // matches if nobody else has bumped it since it was read.
                replaceStmt.setInt(1, catalog.seqNo + 1);
                replaceStmt.setInt(pos++, catalog.ID);
                replaceStmt.setInt(pos++, catalog.seqNo);
                int success = replaceStmt.executeUpdate();
                replaceStmt.close();
                // Zero rows changed means either the row is gone or its seq moved on. The current
                // row is re-read to tell these apart: a missing row throws, a different seq
                // returns the stored version, and the same seq with no update throws.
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
                // Null means the update went through. A non-null result is the newer stored
                // catalog, which the caller has to reconcile before trying again.
                return null;
            }
        };
        return tx.execute();
    }

    public synchronized int replaceCatalogFields(final int catalogID, final SField[] fields,
            final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean update) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceCatalogFields") {
            @Override
            protected int updateTransaction() throws Exception {
                // The existing field rows are deleted first in the same transaction, so
                // replaceFields writes the complete set. When update is false, nothing is deleted.
                if (update) {
                    SQLRepository.this.execUpdate("DELETE FROM catalogField WHERE catalogID=" + catalogID);
                }
                return replaceFields("catalogField", "catalogID", catalogID, fields, fieldDefLookup);
            }
        };
        return tx.execute();
    }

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

    public synchronized int replaceImportSource(final SImportSource importSource) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("replaceImportSource") {
            @Override
            protected Integer transaction() throws Exception {
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement(
                        "UPDATE importSource SET file=?,mtime=?,size=?,imported=? WHERE id=?");
                writeImportSource(replaceStmt, importSource, 1);
                // Positions 1 to 5 are set explicitly after writeImportSource, so these are the
                // values that get stored.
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

    public synchronized int insertEvent(final SEvent ev) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertEvent") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO event VALUES (?,?,?,?,?,?,?,?,?,?,?)");
                // The id comes first and writeEvent fills the other ten columns in event column
                // order.
                insertStmt.setInt(1, ev.ID);
                writeEvent(insertStmt, ev, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized SEvent replaceEvent(final SEvent event) {
        DbConnection.Transaction<SEvent> tx = new DbConnection.Transaction<SEvent>("replaceEvent") {
            @Override
            protected SEvent transaction() throws Exception {
                // The row is read before the update. If it is missing, the event passed in is
                // returned to tell the caller to insert it. If its seq differs, the stored event
                // is returned instead. Null means the update succeeded.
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
                // The row is stored with seq = seqNo + 1 and the WHERE clause still requires the
                // old seq, so a change made between the read and this update matches no rows and
                // throws.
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

    public synchronized boolean deleteEvent(final int eventID) {
        DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("deleteEvent") {
            @Override
            protected Boolean transaction() throws Exception {
                // reset clip event, don't delete material
                SQLRepository.this.execUpdate("UPDATE clip SET eventID=NULL WHERE eventID=" + eventID);
                int count = SQLRepository.this.execUpdate("DELETE FROM event WHERE id=" + eventID);
                // false when no event row had this id; clips are still unlinked in that case.
                return count > 0; // count=0 -> event not found
            }
        };
        return tx.execute();
    }

    public synchronized SSourceMedia getSourceMedia(final int id, final boolean checkAccess) {
        DbConnection.Transaction<SSourceMedia> tx = new DbConnection.Transaction<SSourceMedia>("getSourceMedia") {
            @Override
            protected SSourceMedia transaction() throws Exception {
                String sql;
                // ensure access rights if required
                if (checkAccess && currentUserID != SUser.SYSTEM_USER.ID) {
                    if (useAccessControlLists) {
                        // With access control lists, the media counts as visible if some clip
                        // using it sits in a catalog listed in tempCatalogIDTable. sqlCase turns
                        // the EXISTS into 1 or 0.
                        sql = "SELECT " + sqlCase(
                                "EXISTS (SELECT 1 FROM " + tempCatalogIDTable + " TC, catalog, clip "
                                + " WHERE TC.catalogID=catalog.id AND catalog.id=clip.catalogID AND clip.sourceMediaID="
                                + id + ")", "1", "0");
                        if (SQLRepository.this.execCountQuery(sql) != 1) {
                            throw new PermissionException("You don't have access to that media");
                        }
                    } else {
                        String access = getAccessWhereClause(1, true);
                        // A null clause means no restriction applies, so no check is run.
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
                // Null when no sourceMedia row has this id, once any access check has passed.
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

    public synchronized List<SSourceMedia> getSourceMediaByPath(final String filePath, final boolean checkAccess) {
        DbConnection.Transaction<List<SSourceMedia>> tx = new DbConnection.Transaction<List<SSourceMedia>>("getSourceMediaByPath") {
            @Override
            protected List<SSourceMedia> transaction() throws Exception {
                // Element 0 is matched against fileDir and element 1 against fileName.
                String[] dirFile = splitPath(filePath);

                String sql = "SELECT * FROM sourceMedia WHERE fileDir=? AND fileName=?";
                if (checkAccess) {
                    String access = getAccessWhereClause(1, true);
                    if (access != null) {
                        // Limits results to media referenced by at least one clip in a catalog the
                        // access clause allows. Media used by no clip is then excluded.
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
                    // The offset restarts at 0 for every row. readField advances it past the
                    // sourceMediaField columns, so the field definition is read from the columns
                    // after them. This relies on the SELECT listing sourceMediaField.* before
                    // fieldDefinition.*.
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

    public synchronized int insertSourceMedia(final SSourceMedia sm) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSourceMedia") {
            @Override
            protected int updateTransaction() throws Exception {
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement("INSERT INTO sourceMedia VALUES "
                        + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                // The id comes first and writeSourceMedia fills the remaining 23 placeholders in
                // sourceMedia column order.
                insertStmt.setInt(1, sm.ID);
                writeSourceMedia(insertStmt, sm, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized SSourceMedia replaceSourceMedia(final SSourceMedia media) {
        DbConnection.Transaction<SSourceMedia> tx = new DbConnection.Transaction<SSourceMedia>("replaceSourceMedia") {
            @Override
            protected SSourceMedia transaction() throws Exception {
                // Same protocol as replaceEvent. The media passed in is returned when no row
                // exists, the stored media when seq differs, and null on success.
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
                // seq advances by one; for example, seqNo 3 is stored as 4 only if the row still
                // holds 3.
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

    public synchronized int bulkUpdateMediaLocation(final String fromDirectory, final String toDirectory) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("bulkUpdateMediaLocation") {
            @Override
            protected int updateTransaction() throws Exception {
                if (SQLRepositoryCommon.DEBUG) {
                    System.out.println("bulkUpdateMediaLocation()");
                }
                PreparedStatement updateStmt = SQLRepository.this.prepareStatement("UPDATE sourceMedia SET fileDir = ? WHERE id = ?");
                int numRows = 0;

                // Only rows whose fileDir begins with fromDirectory are read; fileName is fetched
                // only for the debug output.
                ResultSet rs = execQuery("SELECT id,fileDir,fileName FROM sourceMedia WHERE fileDir LIKE '"
                        + sqlEscape(fromDirectory, true) + "%'");
                while (rs.next()) {
                    int sourceMediaID = rs.getInt(1);
                    String fileDir = rs.getString(2);
                    String fileName = rs.getString(3);
                    // wasNull reports on the last column read, fileName, so rows with a null
                    // fileName are left unchanged.
                    if (rs.wasNull()) {
                        continue;
                    }
                    // The matched prefix is cut by length and replaced. For example, from "/old/"
                    // and to "/new/" turn fileDir "/old/clips/" into "/new/clips/". The LIKE
                    // prefix match is what makes the substring start past fromDirectory.
                    String updatedDir = toDirectory + fileDir.substring(fromDirectory.length());
                    if (SQLRepositoryCommon.DEBUG) {
                        System.out.println("[" + sourceMediaID + "] - '" + fileDir + fileName
                                + "' -> '" + updatedDir + fileName + "'");
                    }
                    updateStmt.setString(1, updatedDir);
                    updateStmt.setInt(2, sourceMediaID);
                    // Each matching row gets its own update within the one transaction, and the
                    // total rows changed is returned.
                    numRows += updateStmt.executeUpdate();
                }
                rs.close();
                updateStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized int insertThumbnail(final SThumbnail tb) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertThumbnail") {
            @Override
            protected int updateTransaction() throws Exception {
                if (SQLRepositoryCommon.DEBUG) {
                    System.out.println("insert " + tb);
                }
                PreparedStatement insertStmt = SQLRepository.this.prepareStatement(
                        "INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
                // The id comes first and writeThumbnail fills the other eight columns in thumbnail
                // column order.
                insertStmt.setInt(1, tb.ID);
                writeThumbnail(insertStmt, tb, 2);
                int numRows = insertStmt.executeUpdate();
                insertStmt.close();
                return numRows;
            }
        };
        return tx.execute();
    }

    public synchronized boolean replaceThumbnail(final SThumbnail tb) {
        DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("replaceThumbnail") {
            @Override
            protected Boolean transaction() throws Exception {
                PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE thumbnail"
                        + " SET sourceMediaID=?, mediaFrame=?, orientation=?, image=?, recDate=?, tcFrame=?, tcFmt=?, dvInfo=?"
                        + " WHERE id=?");
                // writeThumbnail fills the eight SET columns from 1 and returns 9, the position of
                // the id.
                int pos = writeThumbnail(replaceStmt, tb, 1);
                replaceStmt.setInt(pos++, tb.ID);
                int count = replaceStmt.executeUpdate();
                replaceStmt.close();
                // false when no thumbnail row had this id.
                return count > 0;
            }
        };
        return tx.execute();
    }

    public synchronized int deleteThumbnails(final int[] thumbnailIDs) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteThumbnails") {
            @Override
            protected Integer transaction() throws Exception {
                // Null or empty input returns 0 without running any statement, which also avoids
                // building an empty IN () list.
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
                // Rows come back in database order, not the order of ids. Ids with no row are
                // simply absent, so the result may be shorter than ids.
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

}
