/*
 * Copies every row of a fixed list of tables from a source database into a target database that
 * reports the same schema version, as a cancellable Task with two-level progress. perform() runs
 * the steps in a fixed order. It compares schema versions, then warns and offers a backup if the
 * target already holds clips. Next it empties the target tables in reverse list order and
 * permanently cleans orphaned rows in the source. Finally it counts rows for progress and copies
 * table by table through one positional INSERT per table. During the copy it adds or drops the
 * valueIdx column between server types and renames duplicate catalog names. Failures come back as
 * a status string rather than an exception, except failures from closing the connections.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.Frame;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.MessageBox;
import telvabex.util.Task;
import telvabex.util.Util;

public class DataMigrationTask extends Task
{
    /**
     * The order matters: the copy loop walks this list forward and the delete loop walks it
     * backward, so a parent table must come before its children here. Tables whose names start
     * with "indexed" are emptied in the target but never copied.
     */
    private static final String[] tables = {
        "c_user", "c_group", "c_role", "c_permission", "c_roleperm", 
        "objectClass", "fieldGroup", "fieldDefinition", "clipTypes", 
        "fieldType", "c_userField",             
        "catalog", "catalogField",
        "customObject", "customObjectField",        
        "importSource", "importSourceField",
        "sourceMedia", "sourceMediaField", "thumbnail",
        "clip", "clipUsage",
        "metaclip", "clipField",
        "event", "marker", "markerField",
        "indexedClip", "indexedText",
        "clipList", "clipListField", "clipListMember", "smartFolder",
        "tapeInfo", "viewSet", "viewDefinition", "viewField", "sharedLink", 
        "mediaStore", "mediaStorePathType", "mediaStorePath",
        "webWorkspace", "service", "job", "jobResult", 
        "chatChannel", "chatMessage", "chatMessageBox",
        "picklist", "settings", "auditLog", "maxId"
    };

    /**
     * Tables whose value column may be paired with a valueIdx column, depending on the server
     * type; only these get a column added or dropped during the copy.
     */
    private static final String[] partialIndexTableList = {
        "catalogField", "customObjectField", "clipField", "importSourceField", "sourceMediaField", "markerField", "clipListField", "c_userField"
    };

    private Frame parent;
    private DbConnectionInfo sourceDatabase;
    private DbConnectionInfo targetDatabase;
    /**
     * Keyed by "<groupId>-<name>" (using "null" when there is no group) and holding the next
     * duplicate suffix. For example, the first "Rushes" in group 7 stores 1, the second is
     * inserted as "Rushes (1)" and stores 2, and the third becomes "Rushes (2)".
     */
    private Map<String,Integer> catalogNameCount = new HashMap<String,Integer>();

    public DataMigrationTask(Frame parent, DbConnectionInfo sourceDatabase, DbConnectionInfo targetDatabase)
    {
        super("Migrating Data", "Migrating data", true, true);
        this.parent = parent;
        this.sourceDatabase = sourceDatabase;
        this.targetDatabase = targetDatabase;
    }
    
    /**
     * Exceptions from the steps below are caught and turned into a "Data Migration Failed"
     * message, but an exception thrown by close() in the finally block still leaves this method.
     */
    @Override
    public String perform() throws Exception
    {
        Connection srcConnection = null;
        Connection destConnection = null;

        try {
        
            // Open the source database:
            String srcUrl = sourceDatabase.getUrl();
            srcConnection = DriverManager.getConnection(srcUrl);
            Statement srcStmt = srcConnection.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
            // Server type 2 streams result rows one at a time
            if(sourceDatabase.ServerType == 2) {
                srcStmt.setFetchSize(Integer.MIN_VALUE);
            }

            // Open the target database:
            String targetUrl = targetDatabase.getUrl();
            destConnection = DriverManager.getConnection(targetUrl);
            // With auto-commit off, inserts are committed in blocks of 1000 rows and at the end of
            // each table, and each delete is committed separately.
            destConnection.setAutoCommit(false);
            
            // Check database schema is the same on both source and destination:
            String sourceSchema = "";
            String targetSchema = "";
            // A missing version row leaves the value as "", so two databases that both lack the
            // row pass this check.
            ResultSet rs = srcStmt.executeQuery("SELECT version FROM version WHERE type = 'DB Schema'");
            if(rs.next()) {
                sourceSchema = rs.getString(1);
            }
            rs.close();
            Statement targetStmt = destConnection.createStatement();
            rs = targetStmt.executeQuery("SELECT version FROM version WHERE type = 'DB Schema'");
            if(rs.next()) {
                targetSchema = rs.getString(1);
            }
            targetStmt.close();
            if(!sourceSchema.equals(targetSchema)) {
                throw new Exception("Source and destination schemas do not match. (src " + sourceSchema + ", dest " + targetSchema +")");
            }

            // Now see if the destination is empty and deal with it appropriately:
            Statement checkDataStmt = destConnection.createStatement();
            // Only the clip table decides whether the target counts as non-empty; a target with
            // data only in other tables is cleared without a prompt.
            rs = checkDataStmt.executeQuery("SELECT COUNT(*) FROM clip");
            if(rs.next()) {
                int numClips = rs.getInt(1);
                if(numClips > 0) {
                    // Give the user a chance to abort the operation -- it is not recoverable, and the user
                    // should back up their target database first if they want to (or maybe choose a different one).
                    if(!MessageBox.askOKCancel(parent, "Database Not Empty", 
                        "The target database '" + targetDatabase.toFriendlyString() + "' is not empty!\n"
                        + "Are you absolutely sure you want to overwrite the data in this datebase "
                        + "with the data from '" + sourceDatabase.toFriendlyString() + "'?\n"
                        + "This will DELETE ALL THE DATA in '" + targetDatabase.toFriendlyString() + "' permanently. It cannot be undone\n"
                        + "Are you sure you want to continue?"))
                    {
                        checkDataStmt.close();
                        // Returned before anything has been deleted; the finally block still
                        // closes both connections.
                        return "Aborted";
                    }

                    // Server types 1 and 2 support a database backup:
                    if((targetDatabase.ServerType == 2 || 
                       targetDatabase.ServerType == 1) && 
                       MessageBox.askYesNo(parent, "Backup Now", "Would you at least like to back up the data in the target database that is going to be irrevocably erased?"))
                    {
                        // Clearing the target starts only after DbManager.waitForBackup returns.
                        DbManager dbMgr = DbManager.create(parent, targetDatabase);
                        dbMgr.backupDatabase();
                        DbManager.waitForBackup();
                    }
                }
            }
            checkDataStmt.close();

            // Delete data from the target database (reverse order of tables so FKs don't fail):
            Statement deleteStmt = destConnection.createStatement();
            // The progress figure counts down as tables are cleared: with 52 tables the first step
            // reports 51*100/52 = 98 and the last reports 0.
            for(int i = tables.length - 1; i >= 0; i--) {
                String table = tables[i];

                // Server type 3 keeps maxId as a sequence rather than a table, skip over it:
                if(targetDatabase.ServerType == 3 && table.equalsIgnoreCase("maxId")) {
                    continue;
                }
                
                updateProgress(0, "Clearing target database", i * 100 / tables.length, "Clearing table " + table);
                System.out.println("DELETE FROM " + table);
                deleteStmt.execute("DELETE FROM " + table);
                // Each table is committed as soon as it is emptied, so if a later delete fails,
                // the tables already emptied stay empty.
                destConnection.commit();
            }
            deleteStmt.close();

            //
            // Housekeeping - delete invalid records from child tables in source database (so that we don't get FK errors on copy)
            //

            Statement housekeepingStmt = srcConnection.createStatement();

            // Reset references to users that no longer exist:
            updateProgress(0, "Checking source database", 0, "Cleaning user references");
            // Dangling user references are set to 0 instead of deleting the row, so chat, catalog,
            // settings and job rows survive the copy.
            housekeepingStmt.executeUpdate("UPDATE chatMessage SET fromUserID = 0 WHERE fromUserID NOT IN (SELECT id FROM c_user)");
            housekeepingStmt.executeUpdate("UPDATE chatMessage SET toUserID = 0 WHERE toUserID NOT IN (SELECT id FROM c_user)");
            housekeepingStmt.executeUpdate("UPDATE chatMessageBox SET userID = 0 WHERE userID NOT IN (SELECT id FROM c_user)");
            housekeepingStmt.executeUpdate("UPDATE chatMessageBox SET chatUserID = 0 WHERE chatUserID NOT IN (SELECT id FROM c_user)");
            housekeepingStmt.executeUpdate("UPDATE chatChannel SET createdByUserID = 0 WHERE createdByUserID NOT IN (SELECT id FROM c_user)");
            housekeepingStmt.executeUpdate("UPDATE catalog SET userID = 0 WHERE userID NOT IN (SELECT id FROM c_user)");
            housekeepingStmt.executeUpdate("UPDATE settings SET userID = 0 WHERE userID NOT IN (SELECT id FROM c_user)");
            housekeepingStmt.executeUpdate("UPDATE job SET userID = 0 WHERE userID NOT IN (SELECT id FROM c_user)");
            srcConnection.commit();
                        
            // Delete invalid records from fieldDefinition table:
            updateProgress(0, "Checking source database", 1, "Cleaning table 'fieldDefinition'");
            // fieldDefinition is cleaned before the child tables below check fieldDefID. This
            // means rows that point at definitions deleted here are removed as well; marker is
            // cleaned before markerField for the same reason.
            housekeepingStmt.executeUpdate("DELETE FROM fieldDefinition WHERE memberOfClassID NOT IN (SELECT id FROM objectClass)");
            srcConnection.commit();
                        
            // Delete invalid records from clipField table:
            updateProgress(0, "Checking source database", 5, "Cleaning table 'clipField'");
            // Rows with a NULL value are dropped as well as orphans.
            housekeepingStmt.executeUpdate("DELETE FROM clipField WHERE value IS NULL OR clipID NOT IN (SELECT id FROM clip)");
            housekeepingStmt.executeUpdate("DELETE FROM clipField WHERE fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
            srcConnection.commit();

            // Delete invalid records from sourceMediaField table:
            updateProgress(0, "Checking source database", 10, "Cleaning table 'sourceMediaField'");
            housekeepingStmt.executeUpdate("DELETE FROM sourceMediaField WHERE value IS NULL OR sourceMediaID NOT IN (SELECT id FROM sourceMedia)");
            housekeepingStmt.executeUpdate("DELETE FROM sourceMediaField WHERE fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
            srcConnection.commit();

            // Delete invalid records from importSourceField table:
            updateProgress(0, "Checking source database", 15, "Cleaning table 'importSourceField'");
            housekeepingStmt.executeUpdate("DELETE FROM importSourceField WHERE value IS NULL OR importSourceID NOT IN (SELECT id FROM importSource)");
            housekeepingStmt.executeUpdate("DELETE FROM importSourceField WHERE fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
            srcConnection.commit();

            // Delete invalid records from marker table:
            updateProgress(0, "Checking source database", 20, "Cleaning table 'marker'");
            housekeepingStmt.executeUpdate("DELETE FROM marker WHERE clipID NOT IN (SELECT id FROM clip)");
            srcConnection.commit();

            // Delete invalid records from markerField table:
            updateProgress(0, "Checking source database", 25, "Cleaning table 'markerField'");
            housekeepingStmt.executeUpdate("DELETE FROM markerField WHERE markerID NOT IN (SELECT id FROM marker)");
            housekeepingStmt.executeUpdate("DELETE FROM markerField WHERE fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
            srcConnection.commit();

            // Delete invalid records from catalogField table:
            updateProgress(0, "Checking source database", 30, "Cleaning table 'catalogField'");
            housekeepingStmt.executeUpdate("DELETE FROM catalogField WHERE catalogID NOT IN (SELECT id FROM catalog)");
            housekeepingStmt.executeUpdate("DELETE FROM catalogField WHERE fieldDefID NOT IN (SELECT id FROM fieldDefinition)");
            srcConnection.commit();

            // Delete invalid records from viewField table:
            updateProgress(0, "Checking source database", 35, "Cleaning table 'viewField'");
            // viewField, picklist and jobResult are not committed on their own; they are committed
            // together with clipUsage further down.
            housekeepingStmt.executeUpdate("DELETE FROM viewField WHERE viewDefID NOT IN (SELECT id FROM viewDefinition)");
            housekeepingStmt.executeUpdate("DELETE FROM viewField WHERE fieldDefID NOT IN (SELECT id FROM fieldDefinition)");

            // Delete invalid records from picklist table:
            updateProgress(0, "Checking source database", 40, "Cleaning table 'picklist'");
            housekeepingStmt.executeUpdate("DELETE FROM picklist WHERE fieldDefID NOT IN (SELECT id FROM fieldDefinition)");

            // Delete invalid records from jobResult table:
            updateProgress(0, "Checking source database", 45, "Cleaning table 'jobResult'");
            housekeepingStmt.executeUpdate("DELETE FROM jobResult WHERE jobID NOT IN (SELECT id FROM job)");

            // Delete invalid source references from clipUsage table
            updateProgress(0, "Checking source database", 50, "Cleaning table 'clipUsage'");
            housekeepingStmt.executeUpdate("DELETE FROM clipUsage WHERE seqID not in (select id from clip)");
            // Unlike rows with a missing seqID, clipUsage rows with a dangling source clip or
            // media reference are kept, and only the reference is set to NULL.
            housekeepingStmt.executeUpdate("UPDATE clipUsage SET srcClipID = NULL WHERE srcClipID not in (select id from clip)");
            housekeepingStmt.executeUpdate("UPDATE clipUsage SET srcMediaID = NULL WHERE srcMediaID not in (select id from sourceMedia)");
            srcConnection.commit();

            // Delete invalid records from thumbnail table:
            updateProgress(0, "Checking source database", 75, "Cleaning table 'thumbnail'");
            housekeepingStmt.executeUpdate("DELETE FROM thumbnail WHERE sourceMediaID not in (select id from sourceMedia)");
            srcConnection.commit();

            housekeepingStmt.close();

            // Restore data into the target database
            // First count table rows for progress display and identify tables for special treatment:
            int errorCount = 0;
            long totalRows = 0;
            // Indexed like tables; entries for skipped tables stay 0.
            long[] tableRows = new long[tables.length];
            Statement countStmt = srcConnection.createStatement();
            for(int i = 0; i < tables.length; i++) {
                String table = tables[i];
                // maxId table not copied to server type 3
                // indexed tables are not copied
                if((targetDatabase.ServerType == 3 && table.equalsIgnoreCase("maxId")) || table.startsWith("indexed")) {
                    continue;
                }
                rs = countStmt.executeQuery("SELECT COUNT(*) FROM " + table);
                if(rs.next()) {
                    tableRows[i] = rs.getInt(1);
                    totalRows += tableRows[i];
                }
            }
            countStmt.close();

            // Tables whose value column may have an accompanying valueIdx column, depending on the server type
            Set<String> partialIndexTables = new HashSet<String>();
            for(int i = 0; i < partialIndexTableList.length; i++) 
                partialIndexTables.add(partialIndexTableList[i]);

            // Copy data:
            int currentRow = 0;
            long startTime = System.currentTimeMillis();
            for(int i = 0; i < tables.length; i++) {
                String table = tables[i];
                
                // maxId and indexed tables are skipped as above
                if((targetDatabase.ServerType == 3 && table.equalsIgnoreCase("maxId")) || table.startsWith("indexed")) {
                    continue;
                }
                
                // currentRow counts rows inserted so far across all tables, so this gives the
                // overall percentage at the start of each table.
                updateProgress( (int)(currentRow * 100 / totalRows), "Migrating data" );
                
                System.out.println("SELECT * FROM " + table);
                rs = srcStmt.executeQuery("SELECT * FROM " + table);
                ResultSetMetaData metadata = rs.getMetaData();
                int cols = metadata.getColumnCount();
                
                // Log the source column types:
                boolean ignoreErrors = false;
                System.out.println("Table:" + table);                
                for(int c = 1; c <= cols; c++) {
                    System.out.println("Col[" + c + "] - type: " + metadata.getColumnTypeName(c));                              
                }

                // Determine whether to handle columns specially
                int indexCols = 0;
                // indexCols is -1 when the source has valueIdx and the target does not, +1 in the
                // opposite case, and 0 otherwise. For example, a three-column clipField copied
                // from a non-type-2 server to a type-2 server gets two placeholders.
                if(partialIndexTables.contains(table)) {
                    if(usesIndexColumns(sourceDatabase.ServerType) && !usesIndexColumns(targetDatabase.ServerType)) {
                        indexCols = -1;
                    }
                    else if(!usesIndexColumns(sourceDatabase.ServerType) && usesIndexColumns(targetDatabase.ServerType)) {
                        indexCols = 1;
                    }
                }
                
                // Build up insert SQL stub with one placeholder per column:
                String insertSql = "INSERT INTO " + table + " VALUES(";
                // The INSERT has no column list, so target columns are filled by position and must
                // follow the same order as the source columns.
                for(int c = 1; c <= cols + indexCols; c++) {
                    if(c > 1) {
                        insertSql += ",";
                    }
                    insertSql += "?";
                }
                insertSql += ")";
                System.out.println(insertSql);
                
                PreparedStatement destStmt = destConnection.prepareStatement(insertSql);
                int row = 0;
                // Each row is handled in its own try block, so a failing row is counted and
                // reported without leaving the table loop unless the user chooses Abort.
                while(rs.next()) {
                    Integer id = null;
                    try {
                        String catalogName = null;
                        if(table.equals("catalog")) {
                            // Catalog columns are read by position: column 4 is taken as the group
                            // ID and column 5 as the name, and column 5 is replaced when
                            // catalogName is set.
                            String groupId = rs.getString(4);
                            String name = rs.getString(5);
                            String key = (groupId != null ? groupId : "null") + "-" + name;
                            if(catalogNameCount.containsKey(key)) {
                                int count = catalogNameCount.get(key);
                                catalogName = name + " (" + count + ")";
                                catalogNameCount.put(key, count + 1);
                            }
                            else {
                                catalogNameCount.put(key, 1);
                            }
                        }                        

                        // Deal with each column in order rather than getString, setString because we want to handle other data types natively:

                        int indexColumnOffset = 0;
                        // Source column c goes to target position c + columnOffset. columnOffset
                        // is the shift caused by earlier columns only: a skipped valueIdx moves
                        // later columns left by one, and an inserted valueIdx moves them right by
                        // one.
                        for(int c = 1; c <= cols; c++) {
                            Object val = rs.getObject(c);
                            // id is the first Integer or Long column in the row (a Long is
                            // narrowed to int) and is used only in the error messages.
                            if(id == null && val instanceof Integer)
                                id = (Integer)val;
                            if(id == null && val instanceof Long)
                                id = (int)((Long)val).longValue();
                            System.out.println("col:" + c + " val: " + (val != null ? val.toString() : "null") + " type: " + (val != null ? val.getClass().getCanonicalName() : "n/a"));
                            int colType = metadata.getColumnType(c);
                            int columnOffset = indexColumnOffset; // columns may be shifted to the left if we're not using index columns for target type
                            if(metadata.getColumnName(c).equalsIgnoreCase("valueIdx") && !usesIndexColumns(targetDatabase.ServerType)) {
                                // If we're not using index column then we need to shift other columns *left* by one by omitting valueIdx
                                // We also want to omit the index column value if it's present in the src database
                                if(metadata.getColumnName(c).equalsIgnoreCase("valueIdx")) 
                                    indexColumnOffset--;
                            }
                            else if(catalogName != null && c == 5) {
                                destStmt.setObject(c + columnOffset, catalogName);
                            }
                            else if(rs.wasNull()) {
                                destStmt.setNull(c + columnOffset, colType);
                            }
                            else if((colType == Types.LONGVARBINARY || colType == Types.BLOB) && val instanceof Blob) {
                                destStmt.setBlob(c + columnOffset, (Blob)val);
                            }
                            else if(colType == Types.CLOB) {
                                destStmt.setClob(c + columnOffset, (Clob)val);
                            }
                            else {
                                destStmt.setObject(c + columnOffset, val);
                            }
                            // Deal with tables where source DB has no index column and target DB has one
                            if(partialIndexTables.contains(table) && metadata.getColumnName(c).equalsIgnoreCase("value") && !usesIndexColumns(sourceDatabase.ServerType) && usesIndexColumns(targetDatabase.ServerType)) {
                                String value = rs.getString(c);
                                destStmt.setString(c + 1, Util.truncate(value, 20));
                                indexColumnOffset = 1;
                            }
                        }

                        // Insert to destination
                        destStmt.execute();
                        
                        // Update progress display every 10 (or 100 in big tables) rows or so...
                        row++;
                        // Progress is refreshed on the first row and then every 100 rows for
                        // tables over 1000 rows, or every 10 rows otherwise. The +1 keeps the
                        // divisor above zero. For example, 5000 rows after 10000 ms gives
                        // 5000000/10001 = 499 rows per second, and 50000 rows still to copy give
                        // an estimate of 100 seconds.
                        if((row % (tableRows[i] > 1000 ? 100 : 10) == 0 || row == 1)) {
                            long rowsPerSecond = (currentRow * 1000) / (System.currentTimeMillis() + 1 - startTime);
                            long estTimeSecs = rowsPerSecond != 0 ? (totalRows - currentRow)/rowsPerSecond : 0;                        
                            updateProgress( (int)(currentRow * 100 / totalRows), "Migrating data - estimated time remaining " + formatTime(estTimeSecs), 
                                (int)(row * 100 / tableRows[i]), "Table '" + table + "' row " + row + " of " + tableRows[i]);
                        }
                        // row only grows after a successful insert, so this commits after every
                        // 1000 inserted rows; the remainder is committed when the table ends.
                        if(row % 1000 == 0) {
                            destConnection.commit();
                        }
                        // Failed rows are not counted, so the overall progress and time estimate
                        // reflect inserted rows only.
                        currentRow++;
                    }
                    catch(Exception ex) {
                        // Option 1 skips this row, and option 2 also sets ignoreErrors for the
                        // rest of the current table only, since the flag is reset for each table.
                        // Any other result rethrows the exception to the outer handler. Rows
                        // committed before that point remain in the target.
                        errorCount++;
                        System.out.println("table=" + table + " id=" + id + " row=" + row);
                        if(ignoreErrors) {
                            System.out.println(ex);
                        }
                        else {
                            ex.printStackTrace();                            
                            String[] opts = { "Abort", "Ignore", "Ignore All" };
                            int res = MessageBox.showOptionDialog(parent, "Database Migration", 
                                "An error occurred in the " + table + " table (id " + id +  "). (Have you tried running housekeeping on the old database?)\n" 
                                + ex.getMessage(), opts, 0);
                            if(res == 2)
                                ignoreErrors = true;
                            else if(res != 1)
                                throw ex;
                        }
                    }
                }
                rs.close();
                destStmt.close();
                destConnection.commit();
            }
            
            // Server type 3 keeps maxId as a sequence, which has to be advanced to the source value:
            if(targetDatabase.ServerType == 3) {
                rs = srcStmt.executeQuery("SELECT maxid FROM maxId");
                int maxId = rs.next() ? rs.getInt(1) : 1;
            
                // Increment the sequence by the source value with a single select, then set it back to increment by 1
                if(maxId > 1) {
                    Statement stmt = destConnection.createStatement();
                    stmt.execute("alter sequence maxid increment by " + maxId + " nocache");
                    stmt.executeQuery("select maxid.nextval from dual");
                    stmt.execute("alter sequence maxid increment by 1 nocache");
                    stmt.close();
                }
                rs.close();
            }
            
            srcStmt.close();
            
            // Errors that were ignored do not fail the migration; they only change the status
            // text.
            if(errorCount > 0)
                return "Migration completed with " + errorCount + " errors (some data may be missing)";
            else
                return "Migration completed";
                
        }
        catch(Exception e) {
            e.printStackTrace();
            String err = e.getMessage();
            // Falls back to toString() when the exception has no message, so the status always
            // names the exception.
            if(err == null || err.length() == 0)
                err = e.toString();
            return "Data Migration Failed: " + err;
        }
        finally {
            if(srcConnection != null) srcConnection.close();
            if(destConnection != null) destConnection.close();
        }
    }
        
    /**
     * Whole minutes and hours are obtained by integer division, and the smallest unit is dropped
     * when hours are shown. For example, 3725 s gives "1h 2m", 125 s gives "2m 5s" and 45 s gives
     * "45s".
     */
    private String formatTime(long estTimeSecs)
    {
        long estTimeMins = estTimeSecs/60;
        long estTimeHours = estTimeMins/60;
        if(estTimeHours > 0) {
            return Long.toString(estTimeHours) + "h " + Long.toString(estTimeMins % 60) + "m";
        }
        else if(estTimeMins > 0) {
            return Long.toString(estTimeMins) + "m " + Long.toString(estTimeSecs % 60) + "s";
        }
        else {
            return Long.toString(estTimeSecs) + "s";            
        }
    }    
    
    /**
     * Every server type except 2 is treated as having the valueIdx column.
     */
    private boolean usesIndexColumns(int serverType)
    {
        return serverType != 2;
    }
}
