package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;
import telvabex.util.Util;

public abstract class SQLRepository extends SQLRepositorySearch {

        /**
         * Deletes every row of table1 whose table1Key matches a table2Key value in inTable2, and
         * returns the number of rows removed. The SQL form used depends on which dialect flag is
         * set.
         */
        private int deleteMatchingRows(final String table1, final String table1Key, final String inTable2, final String table2Key) {
                final DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteSelectedRows."+table1) {
                        protected Integer transaction() throws Exception {
                                // Row-by-row path. Each key read from inTable2 is deleted through
                                // one prepared statement, and a commit is issued every 1000 keys
                                // so no single transaction grows too large. Deletes made before a
                                // later exception are therefore already committed.
                                if (useInnoDBDelete) {
                                        PreparedStatement deleteStmt = SQLRepository.this.prepareStatement("DELETE FROM " + table1 + " WHERE " + table1Key + " = ?");
                                        int numItems = 0;
                                        int i=0;
                                        ResultSet rs = execQuery("SELECT " + table2Key + " FROM " + inTable2);
                                        while (rs.next()) {
                                                deleteStmt.setInt(1, SQLRepository.this.readInteger(rs, 1));
                                                // executeUpdate may return 0 or more than 1 per key,
                                                // so numItems counts rows deleted rather than keys
                                                // read.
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
                                        // Multi-table DELETE ... FROM a, b join form, used when
                                        // useMySQLdelete is set.
                                        return SQLRepository.this.execUpdate("DELETE " + table1 + " FROM " + table1 + "," + inTable2 + " WHERE " + table1 + "." + table1Key + " = " + inTable2 + "." + table2Key);
                                }
                                else {
                                        // Portable fallback using an IN subquery.
                                        return SQLRepository.this.execUpdate("DELETE FROM " + table1 + " WHERE " + table1Key + " IN (SELECT " + table2Key + " FROM " + inTable2 + ")");
                                }
                        }
                };
                return tx.execute();
        }


        /**
         * Makes sure at most one 'All Fields' field set (type 2) remains, and that it has ID 0.
         * Non-enterprise servers are left untouched and return 0.
         */
        public synchronized int validateFieldSetSettings() {

                if (!isEnterpriseServer)
                        return 0;

                DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("validateSettings") {
                        protected int updateTransaction() throws Exception {
                                // get all existing field set
                                boolean hasPrimaryFieldSet = false;
                                // The fifth column is returned as NULL instead of being read from
                                // the table.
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
                                // If the only match already has ID 0, fieldSets is empty and
                                // nothing changes. If none match, nothing changes either.
                                if (fieldSets.size() > 0) {
                                        // With no ORDER BY, the row promoted to ID 0 is whichever
                                        // one the database returned first.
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
         * Gives a role to every user whose roleID is NULL or negative. Users with identical
         * permission rows share a role: an existing one if its permission signature matches,
         * otherwise one created here. Returns the number of roles created.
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
                                
                                // Returns early when every user already has a role, so roles are
                                // read and the action is logged only when there is work to do.
                                if (usersWithoutRole.size() == 0)
                                        return 0;
                
                                System.out.println("Synthesize roles...");
                
                                Map<String,Integer> permsToRoles = new HashMap<String,Integer>();
                                int newRoles = 0;
                                
                                rs = execQuery("SELECT * FROM c_roleperm ORDER BY groupID");
                                int lastRoleID = -1;
                                StringBuffer buff = new StringBuffer();
                                while (rs.next()) {
                                        int roleID = rs.getInt(1);
                                        int groupID = rs.getInt(2);
                                        int perms = rs.getInt(3);
                                        // A signature is stored only when the roleID changes
                                        // between consecutive rows and something has been
                                        // collected. The last one is flushed after the loop.
                                        if (lastRoleID != roleID && buff.length() > 0) {
                                                // gather
                                                permsToRoles.put(buff.toString(), lastRoleID);
                                                System.out.println("Existing: "+buff+" -> "+lastRoleID);
                                                buff.setLength(0);
                                        }
                                        lastRoleID = roleID;
                                        // Signature format is "groupID=perms," repeated. For
                                        // example, rows (0,256) and (5,3) give "0=256,5=3,". The
                                        // trailing comma is why the split further down ends with
                                        // an extra element.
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
                                        
                                        // ORDER BY groupID keeps a user's signature in the same
                                        // group order as the role signatures, so equal permission
                                        // sets compare equal as strings.
                                        rs = execQuery("SELECT groupID,perms FROM c_permission WHERE userID="+userID+" ORDER BY groupID");
                                        buff.setLength(0);
                                        boolean isSysAdmin = false;
                                        boolean isGroupAdmin = false;
                                        while (rs.next()) {
                                                int groupID = rs.getInt(1);
                                                int perms = rs.getInt(2);
                                                // The 0x100 bit on any group marks the user as a
                                                // group admin. On group 0 it also marks them as a
                                                // sys admin. These flags only affect the generated
                                                // role name.
                                                if ((perms & 0x100) == 0x100) {
                                                        isGroupAdmin = true;
                                                        if (groupID == 0)
                                                                isSysAdmin = true;
                                                }
                                                buff.append(groupID).append("=").append(perms).append(",");
                                        }
                                        rs.close();
                                        String permSignature = buff.toString();
                                        
                                        // A user with no c_permission rows has the empty signature
                                        // "". No existing role is stored under "", so the first
                                        // such user gets a new role with no c_roleperm rows, and
                                        // later such users reuse it.
                                        Integer roleID = permsToRoles.get(permSignature);
                                        if (roleID == null) {
                                                // generate new role
                                                roleID = Integer.valueOf(SQLRepository.this.getNextID());
                                                // Name numbering starts at the current map size and
                                                // moves up until no c_role row has that name. For
                                                // example, with 3 signatures known it tries "##
                                                // GROUPADMIN-3 ##", then "## GROUPADMIN-4 ##".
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
                                                // The new role is added to the map, so later users
                                                // with the same signature in this run reuse it
                                                // instead of creating another.
                                                permsToRoles.put(permSignature, roleID);
                                                System.out.println("Generated: "+permSignature+" -> "+roleID+" '"+SQLRepository.this.sqlEscape(name,false)+"'");

                                                // populate role perms
                                                String[] perms = Util.split(permSignature, ',');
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

                // One hour in milliseconds.
                final long ONEHOUR = 3600000L;
                if (!useRecycleBin)
                        return;
                
                // conditionally perform complete cleanup if catalog is getting large
                System.out.println("Maybe clean recycle bin...");
                // The temp clips table is created outside the transaction that fills it.
                createTmpClipsTable();
                
                // select clips to expire based on age and count
                final DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("maybeCleanRecycleBin") {
                        protected Boolean transaction() throws Exception {
                                int totalCount = SQLRepository.this.execCountQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
                                // Runs only when the recycle bin (catalogID 0) holds more than
                                // 5000 clips. It then aims to bring the bin down to 4750. For
                                // example, 5200 clips give toDelete = 450.
                                if (totalCount > 5000) {
                                        // Only clips unmodified for at least two hours qualify,
                                        // taken oldest first. numCandidates can therefore be
                                        // smaller than toDelete, or 0.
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
                // Staging is committed in its own transaction before the delete step starts. Clips
                // are deleted only when at least one candidate was staged.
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

                // One day in milliseconds. 14 days is 1209600000.
                final long ONEDAY = 86400000L;
                if (!useRecycleBin)
                        return;
                
                // unconditionally perform complete cleanup, clips older than 14 days
                System.out.println("Clean recycle bin...");
                // Unlike maybeCleanRecycleBin, this version has no size threshold or row limit.
                // Every recycle-bin clip older than 14 days is staged.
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
                // deleteSelectedClips is called even when nothing was staged. A zero count is
                // still logged, as "Nothing to do".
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

                final DbConnection.Transaction<List<SMetaclipMember>> tx = new DbConnection.Transaction<List<SMetaclipMember>>("getMetaclipMembers") {
                        protected List<SMetaclipMember> transaction() throws Exception {
                                List<SMetaclipMember> results = new ArrayList<SMetaclipMember>();

                                // metaclipID is an int, so concatenating it into the SQL cannot
                                // change the query's structure.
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

                final DbConnection.Transaction<List<SClipUsage>> tx = new DbConnection.Transaction<List<SClipUsage>>("getClipUsagesForSequence") {
                        protected List<SClipUsage> transaction() throws Exception {
                                List<SClipUsage> results = new ArrayList<SClipUsage>();

                                // Results are in timeline order by destInFrame.
                                PreparedStatement stmt = SQLRepository.this.prepareStatement("SELECT * FROM clipUsage WHERE seqID = ? ORDER BY destInFrame ASC");
                                stmt.setInt(1, sequenceId);

                                ResultSet rs = stmt.executeQuery();
                                while (rs.next()) { 
                                        SClipUsage usage = SQLRepository.this.readClipUsage(rs);
                                        results.add(usage);
                                }
                                // Closing the statement also closes its ResultSet, per JDBC.
                                stmt.close();
                                return results;
                        }
                };
                return tx.execute();
        }

        
        /** Get source medias used in sequence */
        public synchronized List<SSourceMedia> getSourceMediaForSequence(final int sequenceId) {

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
                // A cutoff of -1 is passed to getQueryCatalogs.
                long cutoff = -1L;                                 
                List<SCatalog> results = getQueryCatalogs(cutoff);
                extraCatalogDetails(results, true/*useTmpClips*/);                                        
                return results;
        }

 
        /** Get extra tape details */
        private int extraTapeDetails(final List<STapeInfo> tapes) {
                final DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("extraTapeDetails") {
                        protected int updateTransaction() throws Exception {
                                Map<String,STapeInfo> infoByName = new HashMap<String,STapeInfo>(tapes.size());
                                for (int i=0; i<tapes.size(); i++) {
                                        STapeInfo info = tapes.get(i);
                                        // If two tapes share a name, only the last one in the list
                                        // is updated. Tapes with no clips keep their existing
                                        // values.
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
         * Single-tape version. Returns 0 for null input, otherwise 1.
         */
        private int extraTapeDetails(final STapeInfo tapeInfo) {
                final DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("extraTapeDetails1") {
                        protected int updateTransaction() throws Exception {
                                if (tapeInfo == null)
                                        return 0;
                                PreparedStatement stmt = SQLRepository.this.prepareStatement("SELECT COUNT(*),MIN(gmtDate),MAX(gmtDate) FROM clip WHERE tapeInfo=?");
                                SQLRepository.this.writeString(stmt, 1, tapeInfo.tapeName);

                                ResultSet rs = stmt.executeQuery();
                                // The aggregate always returns exactly one row. If no clip uses
                                // the tape, the count is 0, and getLong turns the NULL MIN and MAX
                                // into 0.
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

        
}
