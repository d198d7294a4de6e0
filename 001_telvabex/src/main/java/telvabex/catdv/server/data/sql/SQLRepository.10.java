package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClipList;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SGroup;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SSettings;
import telvabex.catdv.shared.SThumbnail;
import telvabex.common.data.DbConnection;
import telvabex.util.ArrayUtils;
import telvabex.util.ByRef;
import telvabex.util.Util;

public abstract class SQLRepository extends SQLRepositorySearch
{

  /**
   * get extra details for catalogs:
   * - number of clips in each catalog
   * - concatenated list of media types found in catalogs
   * - min/max dates of clips in catalogs
   */

  protected int extraCatalogDetails(final List<SCatalog> results, final boolean useTmpClips)
  {
    DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("extraCatalogDetails") {

      @Override
      protected int updateTransaction() throws Exception
      {
        // An empty list runs no queries and returns 0.
        if (results.size() == 0) {
          return 0;
        }

        long t0 = System.currentTimeMillis();
        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("Extra details for " + results.size() + " catalogs");
        }

        // Without the IN filter the queries cover every catalog, so rows for catalogs not in
        // `results` are dropped through this lookup.
        Map<Integer, SCatalog> catalogsByID = new HashMap<Integer, SCatalog>();
        for (SCatalog catalog : results) {
          catalogsByID.put(catalog.ID, catalog);
        }

        // `tables` holds the FROM target and any join condition. `where` records whether a WHERE
        // already exists, so later conditions join with AND or start with WHERE.
        String tables = useTmpClips ? "clip," + tempClipsTable + " WHERE clip.id=" + tempClipsTable + ".clipID" : "clip";
        String where = useTmpClips ? " AND " : " WHERE ";
        // With fewer than 20 catalogs, restrict every query to their IDs. For example, IDs 3 and 7
        // give "clip WHERE clip.catalogID IN (3,7)". `where` then switches to AND because the
        // string now has a WHERE.
        if (results.size() < 20) {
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
          // With 20 or more catalogs and no temp table, only clip counts are filled in unless the
          // catdv.extraDetails system property is true. Dates, types, tapes and file dates stay
          // unset, and 0 is returned instead of 1.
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
        rs = execQuery("SELECT DISTINCT catalogID,type,format FROM " + tables);
        while (rs.next()) {
          int catalogID = rs.getInt(1);
          SCatalog catalog = catalogsByID.get(catalogID);
          if (catalog == null)
            continue;
          short cliptype = rs.getShort(2);
          String format = readString(rs, 3);
          String type = null;
          if (format != null) {
            // The candidate type is the first word of the format. For example, "MPEG 2" gives
            // "MPEG"; a format with no space gives "".
            int p = format.indexOf(' ');
            String t = p < 0 ? "" : format.substring(0, p);
            if (t.equals("DV") || t.equals("MPEG") || t.equals("MP3") || t.equals("AVI") || t.equals("QTVR")) {
              type = t;
            }
            else if (t.equals("Still")) {
              // For stills, the type is the text inside the last parentheses, with the final
              // character dropped. For example, "Still (JPEG)" gives "JPEG".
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
          // Fall back to the clip type name when the format string gives no recognised type.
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
          // Rows whose type cannot be classified add nothing to clipTypes.
          if (type == null)
            continue;
          // update the catalog's clipTypes string, inserting the
          // media type at the correct position in alphabetical order
          if (catalog.clipTypes == null) {
            catalog.clipTypes = type;
          }
          else {
            // clipTypes is a space-separated list kept in alphabetical order, so walk it token by
            // token to find where this type belongs. For example, with "DV MOV" and type "JPEG":
            // "DV MOV" sorts before "JPEG", so move on; "MOV" sorts after it, so stop at p=3 and
            // get "DV JPEG MOV".
            int p = 0;
            int len = catalog.clipTypes.length();
            boolean alreadyThere = false;
            int l = type.length();
            while (p < len) {
              String remainder = catalog.clipTypes.substring(p);
              // A match needs the whole token, so "MP3" is not taken as already present just
              // because a longer token starts with the same letters.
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
              // On the last token indexOf gives -1, so p becomes 0. It is then set to len, which
              // appends the type at the end instead of going back to the start.
              p = catalog.clipTypes.indexOf(' ', p) + 1;
              if (p == 0) {
                p = len;
              }
            }
            if (!alreadyThere) {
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
        // DISTINCT with ORDER BY tape builds each catalog's tapes as a comma-separated list in
        // tape order, with each tape listed once.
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
        // `where` supplies WHERE or AND depending on whether `tables` already contains a
        // condition.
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
        // Timing is always printed when the run takes over 200ms, even without DEBUG.
        if (SQLRepositoryCommon.DEBUG || ms > 200) {
          System.out.println("Extra details for " + results.size() + " catalogs took " + ms + "ms");
        }

        // 1 means full details were gathered; the early returns give 0.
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
          // The offset restarts for each row. readField advances it, so the field definition is
          // read from the columns after importSourceField.*, which depends on the SELECT column
          // order.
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
    DbConnection.Transaction<List<SThumbnail>> tx = new DbConnection.Transaction<List<SThumbnail>>("getAllThumbnails") {

      @Override
      protected List<SThumbnail> transaction() throws Exception
      {
        List<SThumbnail> results = new ArrayList<SThumbnail>();
        String query = "SELECT * FROM thumbnail WHERE ";
        // Example with posterID 5, frames 10 and 20, mediaID 3: "id=5 OR (mediaFrame >= 10 AND
        // mediaFrame < 20 AND (sourceMediaID=3))". The poster is included regardless of the frame
        // range.
        if (posterID != -1) {
          query += (" id=" + posterID + " OR ");
        }
        query += "(";
        // The frame range applies if either bound is not -1. The upper bound is exclusive.
        if (inFrame != -1 || outFrame != -1) {
          query += ("mediaFrame >= " + inFrame + " AND mediaFrame < " + outFrame + " AND ");
        }
        query += ("(sourceMediaID=" + mediaID);
        // Thumbnails from any source media on the same tape also match. The tape is escaped
        // because it is quoted into the SQL.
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
    DbConnection.Transaction<List<SSettings>> tx = new DbConnection.Transaction<List<SSettings>>("getSettings") {

      @Override
      protected List<SSettings> transaction() throws Exception
      {
        ArrayList<SSettings> results = new ArrayList<SSettings>();
        String sql = "SELECT * FROM settings";
        List<String> whereClauseTerms = new ArrayList<String>();
        // A null key or null types, or a negative groupID, leaves that filter out. Results are
        // ordered by name.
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
    DbConnection.Transaction<List<SSettings>> tx = new DbConnection.Transaction<List<SSettings>>("getSettingsBrief") {

      @Override
      protected List<SSettings> transaction() throws Exception
      {
        ArrayList<SSettings> results = new ArrayList<SSettings>();
        // Non-enterprise servers get an empty list rather than an error, unlike the single-item
        // version, which calls checkEnterprise.
        if (!isEnterpriseServer) {
          return results; // enterprise only
        }
        // NULL stands in for the value column, so readSettings keeps the same column positions
        // without fetching the value.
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
    DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertSettings") {

      @Override
      protected int updateTransaction() throws Exception
      {
        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("insert " + settings);
        }
        // Column 1 is the ID; writeSettings fills parameters 2 to 9 from the item.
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
    DbConnection.Transaction<SSettings> tx = new DbConnection.Transaction<SSettings>("replaceSettings") {

      @Override
      protected SSettings transaction() throws Exception
      {
        if (SQLRepositoryCommon.DEBUG) {
          System.out.println("replace " + settings);
        }
        SSettings oldSettings = getSettings(settings.ID);
        // Optimistic locking: if the stored sequence number differs from the caller's, nothing is
        // written and the current stored version is returned for the caller to resolve.
        if (oldSettings.seqNo != settings.seqNo) {
          return oldSettings;
        }
        PreparedStatement replaceStmt = SQLRepository.this.prepareStatement("UPDATE settings SET " + "seq=?, type=?, name=?, value=?, " + "userID=?, groupID=?, modified=?," + "visibility=? " + "WHERE id=? AND seq=?");
        int pos = writeSettings(replaceStmt, settings, 1);
        // Parameter 1 is the stored seq. It is overwritten so the update advances it. For example,
        // seqNo 4 is written as 5.
        replaceStmt.setInt(1, settings.seqNo + 1);
        replaceStmt.setInt(pos++, settings.ID);
        // WHERE seq=? makes the update fail if another writer bumped seq after the check above.
        // Anything other than one row updated is an error.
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
    DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("touchSettings") {

      @Override
      protected int updateTransaction() throws Exception
      {
        // Bumping seq here makes any later replaceSettings made from an older copy of these items
        // come back as a conflict.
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
          // With no user or no groups, only lists with no user and group 0 are visible. Otherwise
          // the user's own lists and lists with no user in one of the given groups are visible.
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
          // Without visibleOnly, only the first group in the array is used as a filter.
          if (userID > 0) {
            whereClauses.add("userID=" + userID);
          }
          if (groups != null && groups.length > 0) {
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
          // The group name is the column right after the clipList columns, matching the
          // "clipList.*, c_group.name" order.
          clipList.groupName = readString(rs, offset.value + 1);
          clipLists.add(clipList);
          if (getMembers) {
            clipListLookup.put(new Integer(clipList.ID), clipList);
          }
        }
        rs.close();
        if (getMembers) {
          // The same where clauses limit members to the lists returned above. Ordering by list and
          // then pos keeps each list's members contiguous and in order.
          sql = "SELECT clipListMember.clipListID, clipListMember.clipID " +
            " FROM clipListMember " +
            "INNER JOIN clipList ON (clipListMember.clipListID=clipList.id)" +
            buildWhereClause(whereClauses) +
            " ORDER BY clipListMember.clipListID, clipListMember.pos";
          rs = execQuery(sql);
          List<Integer> members = null;
          int currentClipListID = -1;
          while (true) {
            // When the rows run out, the ID becomes -1, which differs from the current list, so
            // the last list's members are stored before the loop ends.
            boolean finished = !rs.next();
            int clipListID = finished ? -1 : rs.getInt(1);
            if (clipListID != currentClipListID) {
              // Lists with no member rows never have clipIDs assigned here.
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
    DbConnection.Transaction<SClipList> tx = new DbConnection.Transaction<SClipList>("getFolder") {

      @Override
      protected SClipList transaction() throws Exception
      {
        ResultSet rs = execQuery("SELECT * FROM clipList WHERE id=" + clipListID);
        SClipList clipList = null;
        if (rs.next()) {
          clipList = (SClipList) readFromResultSet(rs, new SClipList());
          List<Integer> members = new ArrayList<Integer>();
          // Members are read in pos order, so clipIDs keeps the list's stored order.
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

}
