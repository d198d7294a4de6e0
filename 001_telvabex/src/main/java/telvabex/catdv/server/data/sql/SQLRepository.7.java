package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

public abstract class SQLRepository extends SQLRepositorySearch {

    /**
     * getCatalog
     */
    public synchronized SCatalog getCatalog(final int catalogID, final boolean extraDetails) {
        DbConnection.Transaction<SCatalog> tx = new DbConnection.Transaction<SCatalog>("getCatalog") {
            @Override
            protected SCatalog transaction() throws Exception {
                ResultSet rs = execQuery("SELECT * FROM catalog WHERE id="+catalogID);
                SCatalog catalog = null;
                if (rs.next()) {
                    catalog = readCatalog(rs);
                    // extraCatalogDetails takes a list, so the single catalog is wrapped. With no
                    // matching row, null is returned and no details are loaded.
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
     * Returns the first catalog with this name in the group, or null if none matches.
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
        DbConnection.Transaction<SField[]> tx = new DbConnection.Transaction<SField[]>("getCatalogFields") {
            @Override
            protected SField[] transaction() throws Exception {
                ByRef<Integer> offset = new ByRef<Integer>(0);
                // Only rows with arrayIndex 0 are selected, and the result follows
                // fieldDefinition.pos.
                ResultSet rs = execQuery("SELECT catalogField.*, fieldDefinition.*"+
                                         "  FROM catalogField"+
                                         "  INNER JOIN fieldDefinition ON (catalogField.fieldDefID = fieldDefinition.id)"+
                                         " WHERE catalogField.catalogID = "+catalogID+" AND catalogField.arrayIndex = 0"+
                                         " ORDER BY fieldDefinition.pos");
                List<SField> catalogFields = new ArrayList<SField>();
                while (rs.next()) {
                    // The offset restarts at 0 on every row. readField advances it past the
                    // catalogField columns, so the fieldDefinition read picks up where they end,
                    // matching the catalogField.*, fieldDefinition.* select order.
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
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertTapeInfo") {
            @Override
            protected int updateTransaction() throws Exception {
                // The 18 placeholders are the id plus the 17 values writeTapeInfo writes from
                // position 2. The count must track writeTapeInfo and the table's column order.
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
        DbConnection.Transaction<STapeInfo> tx = new DbConnection.Transaction<STapeInfo>("replaceTapeInfo") {
            @Override
            protected STapeInfo transaction() throws Exception {
                STapeInfo oldInfo = getTapeInfo(info.ID);
                if (oldInfo == null) {
                    throw new RuntimeException("No such tape id="+info.ID);
                }
                // A stale seqNo is not an error. The current record is returned so the caller can
                // see what changed, and null means the update was applied.
                if (oldInfo.seqNo != info.seqNo) {
                    return oldInfo;
                }
                // The WHERE seq=? guard makes the update match no row if another writer bumped seq
                // after getTapeInfo read it. That case then fails below instead of overwriting.
                PreparedStatement replaceStmt = prepareStatement("UPDATE tapeInfo SET seq=?,tapeName=?, groupID=?, description=?, notes=?, location=?, format=?, history=?, reelNumber=?, videographer=?, project=?, status=?, subject=?, media=?, whenCreated=?, whenLogged=?, whenModified=? WHERE id=? AND seq=?");
                // writeTapeInfo fills the parameters from position 1 and returns the next free
                // index. Here that covers the 17 SET columns, so pos is 18 and the WHERE id and
                // seq take 18 and 19.
                int pos = writeTapeInfo(replaceStmt, info, 1);
                // This replaces the value writeTapeInfo put at position 1, so the stored seq moves
                // one step past the caller's (seqNo 5 is written as 6).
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
        DbConnection.Transaction<STapeInfo> tx = new DbConnection.Transaction<STapeInfo>("getTapeInfoStr") {
            @Override
            protected STapeInfo transaction() throws Exception {
                PreparedStatement stmt = prepareStatement("SELECT * FROM tapeInfo WHERE tapeName=?");
                // The name goes through writeString rather than setString, the same helper the
                // insert and update paths use.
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
                // Extra details are loaded once for the whole list after all rows are read, not
                // per row.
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
        // The temp IDs table is shared by every search on this repository. The synchronized
        // methods keep one search from clearing another's results mid-query.
        createTmpIDsTable();
        DbConnection.Transaction<List<SEvent>> tx = new DbConnection.Transaction<List<SEvent>>("findEvents") {
            @Override
            protected List<SEvent> transaction() throws Exception {
                boolean joinOnClip = (query.hasClips);
                boolean anyText = (query.anyText != null);
                String groups = getGroupsList();
                // A null groups list is passed on to the query builder unchanged. Only an empty
                // list is rejected.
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
                // Ids left from a previous search are cleared before the new insert.
                clearTmpIDsTable();
                sql = "INSERT INTO "+tempIDsTable+" "+sql;
                System.out.println(sql);
                
                execUpdate(sql);
                // The sub-select form reads each event once through DISTINCT. The join form
                // returns one row per matching temp-table row.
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
        createTmpIDsTable();
        DbConnection.Transaction<List<STapeInfo>> tx = new DbConnection.Transaction<List<STapeInfo>>("findTapeInfos") {
            @Override
            protected List<STapeInfo> transaction() throws Exception {
                // Any clip-level condition forces the clip-joined query, not just hasClips.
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
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deleteTapeInfo") {
             protected int updateTransaction() throws Exception {
                // The tape name is read before the delete so it can still be logged once the row
                // is gone.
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
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("assignClipsToTape") {
            protected Integer transaction() throws Exception {
                // At least one of the old tape or old tapeInfo must be given. When both are given,
                // a clip must match both.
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
                // The count is taken before the update changes tapeInfo, and that count is what is
                // logged and returned.
                int numClips = execCountQuery("SELECT COUNT(*) FROM clip WHERE "+where);
                // The WHERE text is built from values escaped with sqlEscape. Only newTapeInfo
                // goes in as a bound parameter.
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
        DbConnection.Transaction<List<String>> tx = new DbConnection.Transaction<List<String>>("getDistinctValues") {
            @Override
            protected List<String> transaction() throws Exception {
                String accessClause; 
                // Scope precedence: a positive catalogID wins, then a non-negative groupID, then
                // the caller's access rules. A catalogID of 0 therefore never selects a single
                // catalog.
                if (catalogID > 0) {
                    accessClause = "catalog.id="+catalogID;
                } else if (groupID >=0) {
                    accessClause = "catalog.groupID="+groupID;
                } else {
                    accessClause = getAccessWhereClause(1, true);
                }
                ArrayList<String> whereClauses = new ArrayList<String>();
                // Clips in catalog 0, the recycle bin, are always left out.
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
        DbConnection.Transaction<List<String>> tx = new DbConnection.Transaction<List<String>>("getDistinctValues") {
            @Override
            protected List<String> transaction() throws Exception {
                String fieldTable;
                // Only these three attribute IDs map to a value table. Any other ID throws before
                // a query runs.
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
        // These local codes carry the path taken inside the transaction out to the steps that run
        // after it.
        final int MARKED_FOR_DELETION = 1;
        final int MARKED_TRASH_FOR_DELETION = 2;
        final int MOVED_TO_TRASH = 3;
        final StringBuffer msg = new StringBuffer();
        final StringBuffer catalogName = new StringBuffer();
        final ByRef<Integer> refNumClips = new ByRef<Integer>(0);
        // The temp clips table is created before the transaction opens. It is cleared inside it
        // before each fill, so earlier contents never mix in.
        createTmpClipsTable();
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteCatalog - clips") {
            @Override
            protected Integer transaction() throws Exception {
                // check that the user has permission to delete this catalog
                String accessClause = getAccessWhereClause(16, true);
                // The name lookup doubles as the permission check. When the access clause excludes
                // the catalog, no row comes back and the delete stops before anything changes.
                String query = "SELECT name FROM catalog WHERE id="+catalogID+(accessClause!=null?" AND "+accessClause:"");
                if (SQLRepositoryCommon.DEBUG) {
                    System.out.println(query);
                }
                ResultSet rset = execQuery(query);
                if (!rset.next()) {
                    throw new RuntimeException("Catalog not found or not accessible");
                }
                catalogName.append(readString(rset,1));
                
                // catalog 0 is the recycle bin
                if (catalogID == 0) {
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
                while (rs.next()) {
                    int clipID = readInt(rs,1);
                    String clipName = readString(rs,2);
                    String catalogName = readString(rs,3);
                    String mediaPath = readString(rs,4);
                    // A clip with no source media gets an empty path rather than null.
                    deletedClipInfo.put(clipID, new String[] {clipName, catalogName, (mediaPath!=null?mediaPath:"")});
                }
                
                // With the recycle bin on, clips, metaclip members and usages are moved to catalog
                // 0 rather than queued for deletion. refNumClips then holds the number of clips
                // moved.
                if (useRecycleBin) {
                    refNumClips.value = execUpdate("UPDATE clip SET catalogID=0, modifyDate="+System.currentTimeMillis()+
                                                " WHERE catalogID="+catalogID);
                    int metaclipMembers = execUpdate("UPDATE metaclip SET catalogID=0 WHERE catalogID="+catalogID);
                    int usages = execUpdate("UPDATE clipUsage SET catalogID=0 WHERE catalogID="+catalogID);
                    // Events keep existing but lose their catalog link in both the trash and
                    // delete paths.
                    execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);
                    msg.append("Deleted "+catalogName+", moved "+refNumClips.value+
                               " clips, "+usages+" usages and "+metaclipMembers+" metaclip members to recycle bin");
                    return MOVED_TO_TRASH;
                }
                
                // mark all clips in the selected catalog for deletion
                clearTmpClipsTable();
                execUpdate("INSERT INTO "+tempClipsTable+" (clipID, sourceMediaID, importSourceID)"+
                        " SELECT id, sourceMediaID, importSourceID FROM clip WHERE catalogID = "+catalogID);
                
                // null the event.catalogID references
                execUpdate("UPDATE event SET catalogID = NULL WHERE catalogID="+catalogID);
                
                return MARKED_FOR_DELETION;
            }
        };
        // The clip phase commits on its own. Clip deletion and the catalog record removal below
        // run afterwards in separate steps, so a failure there leaves the clip changes in place.
        int action = tx.execute();

        // delete the selected clips
        if (action == MARKED_FOR_DELETION || action == MARKED_TRASH_FOR_DELETION) { 
            // This runs outside the first transaction and acts on whatever that phase left in the
            // temp clips table.
            String result = deleteSelectedClips(true, false, refNumClips);
            if (action == MARKED_FOR_DELETION) {
                msg.append("Deleted "+catalogName+": "+result);
            } else {
                msg.append("Empty recycle bin: "+result);
            }
        } else if (action == MOVED_TO_TRASH) {
            maybeCleanRecycleBin();
        }
       
        // The recycle bin catalog record is never deleted. Emptying it only removes its clips.
        if (action == MARKED_TRASH_FOR_DELETION) {
            logAction(3, "Emptied recycle bin", null, refNumClips.value, 5, catalogID);
        } else {
            // delete the catalog record
            DbConnection.UpdateTransaction tx2 = new DbConnection.UpdateTransaction("deleteCatalog") {
                @Override
                protected int updateTransaction() throws Exception {
                    // catalogField rows refer to the catalog by catalogID, so they are removed
                    // before the catalog row.
                    execUpdate("DELETE FROM catalogField WHERE catalogID="+catalogID);
                    return execUpdate("DELETE FROM catalog WHERE id="+catalogID);
                }
            };
            tx2.execute();
            logAction(3, "Delete catalog", catalogName.toString(), refNumClips.value, 5, catalogID);
        }

        return msg.toString();
    }
}
