/*
 * Wraps a database connection with table-level reads and writes for groups, catalogs, clips,
 * settings and field sets, field definitions and groups, picklists, view sets, smart folders and
 * per-object field rows. Plain SELECTs go through execQuery, which keeps one shared Statement and
 * closes the previous one on each call, so a ResultSet must be fully read before the next
 * execQuery. New row IDs come from getNextID, which reserves blocks from the maxId table and hands
 * them out locally. Writes use the inherited insertObject, updateObject, deleteObject and
 * execUpdate. Three static fields cache the IDs of automatically created field groups.
 */
package telvabex.catdv.controlpanel.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import telvabex.catdv.controlpanel.data.DAO.ClipInfo;
import telvabex.catdv.controlpanel.data.DAO.FieldSetAndGroup;
import telvabex.catdv.controlpanel.data.DAO.FieldSetField;
import telvabex.catdv.controlpanel.data.DAO.GroupSettings;
import telvabex.catdv.controlpanel.data.DAO.LField;
import telvabex.catdv.controlpanel.data.DAO.LFieldDefinition;
import telvabex.catdv.controlpanel.data.DAO.LFieldGroup;
import telvabex.catdv.controlpanel.data.DAO.LGroup;
import telvabex.catdv.controlpanel.data.DAO.LMarker;
import telvabex.catdv.controlpanel.data.DAO.LPicklist;
import telvabex.catdv.controlpanel.data.DAO.LSettings;
import telvabex.catdv.controlpanel.data.DAO.LSmartFolder;
import telvabex.catdv.controlpanel.data.DAO.LViewDefinition;
import telvabex.catdv.controlpanel.data.DAO.LViewField;
import telvabex.catdv.controlpanel.data.DAO.LViewSet;
import telvabex.common.data.DataSet;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;

/**
 * Database wrapper for CatDV control panel. This class is used both to read
 * and to update the CatDV database.
 * 
 */

public class DAL extends DbConnection
{
	/**
	 * Read once at class load; true when either system property is set to "true", and then
	 * execUpdate and execQuery print each SQL string before running it.
	 */
	private static boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");

	/*
	 * Allocate IDs in groups of 1000.
	 */
	private static final int ID_ALLOC_NUM = 1000;

	/**
	 * The one Statement behind every execQuery call; it is replaced on each call and closed in
	 * close().
	 */
	private Statement queryStmt = null;

	/**
	 * Together with nextID this is the local block of reserved IDs; a negative count after
	 * decrementing triggers a new reservation in getNextID.
	 */
	private int remainingIDs = 0;
	private int nextID = 0;

	public DAL(DbConnectionInfo dbConnectionInfo) throws RuntimeException
	{
		super(dbConnectionInfo);
	}

	@Override
	public void close()
	{
		try
		{
			// The shared query statement is closed before the connection; an SQLException from
			// either is printed and not rethrown.
			if (this.queryStmt != null)
				this.queryStmt.close();
			super.close();
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}

	// MySQL-specific code
	public boolean schemaExists(String databaseName)
	{
		try
		{
			boolean exists = false;

			// The name is bound as a parameter; any matching row means the schema exists, and an
			// SQLException is printed and reported as false, so a failed lookup reads the same as
			// a missing schema.
			PreparedStatement selectStmt = prepareStatement("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?");
			selectStmt.setString(1, databaseName);
			ResultSet rs = selectStmt.executeQuery();
			if (rs.next())
			{
				exists = true;
			}
			rs.close();

			return exists;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public List<LGroup> getGroups() throws Exception
	{
		List<LGroup> groupList = new ArrayList<LGroup>();

		ResultSet rs = execQuery("SELECT * FROM c_group");
		while (rs.next())
		{
			groupList.add(readFromResultSet(rs, new LGroup()));
		}
		rs.close();

		return groupList;
	}

	public Map<Integer, Integer> getCatalogGroupMap() throws SQLException
	{
		Map<Integer, Integer> catalogGroupMap = new HashMap<Integer, Integer>();

		ResultSet rs = execQuery("SELECT id, groupID FROM catalog");
		while (rs.next())
		{
			int catalogID = rs.getInt(1);
			int groupID = rs.getInt(2);
			// A NULL groupID is stored as 0, so catalogs without a group map to 0 rather than
			// being left out.
			if (rs.wasNull())
				groupID = 0;
			catalogGroupMap.put(catalogID, groupID);
		}
		rs.close();

		return catalogGroupMap;
	}

	/**
	 * Growth step for the ID arrays built by getAllClipIDs, getSourceMediaIDs and
	 * getImportSourceIDs.
	 */
	private static final int ALLOC_SIZE = 100000;

	public int[] getAllClipIDs() throws Exception
	{
		// Starts with 100000 slots, grows by 100000 whenever full, and is trimmed to the row count
		// at the end; for 250001 clips the capacity goes 100000, 200000, 300000 and the result has
		// length 250001, while an empty table yields a zero-length array.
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

	public ClipInfo getClip(int id) throws Exception
	{
		// The clip row is loaded first and its user fields attached afterwards; userFields stays
		// null when the clip has no userData rows.
		ClipInfo clipInfo = loadObject(new ClipInfo(), id);
		clipInfo.userFields = getUserFields(id);
		return clipInfo;
	}

	public GroupSettings[] getGroupSettings() throws Exception
	{
		String sql = "SELECT c_group.id AS groupId, c_group.name AS groupName, " +
				" settings.id AS settingsID,  " +
				" settings.name AS settingsName," +
				" settings.value as settings" +
				" FROM c_group " +
				" LEFT JOIN settings ON (c_group.id = settings.groupID and settings.type = 0) " +
				" WHERE groupID <> 0";
				
		ResultSet rs = execQuery(sql);

		List<GroupSettings> fieldSetUsage = new ArrayList<GroupSettings>();
		while (rs.next())
		{
			fieldSetUsage.add(readFromResultSet(rs, new GroupSettings()));
		}
		rs.close();

		return fieldSetUsage.toArray(new GroupSettings[fieldSetUsage.size()]);
	}

	public FieldSetAndGroup[] getFieldSetsAndGroups() throws Exception
	{
		// Returns each type-2 settings row that some settings row with a nonzero groupID points
		// to; the GROUP_PREFS join only matches for a field set named '*', giving one row per
		// settings row that references it, and other field sets come back with a null groupName.
		ResultSet rs = execQuery(" SELECT FIELDSET.id AS fieldSetID,"
				+ " FIELDSET.name AS fieldSetName, GROUP_PREFS.name AS groupName "
				+ "  FROM settings FIELDSET "
				+ " LEFT JOIN settings GROUP_PREFS ON (FIELDSET.name = '*' AND FIELDSET.id = GROUP_PREFS.fieldSetID)"
				+ " WHERE FIELDSET.type = 2 AND FIELDSET.id IN (SELECT fieldSetID FROM settings WHERE groupID <> 0)");

		List<FieldSetAndGroup> fieldSets = new ArrayList<FieldSetAndGroup>();
		while (rs.next())
		{
			fieldSets.add(readFromResultSet(rs, new FieldSetAndGroup()));
		}
		rs.close();

		return fieldSets.toArray(new FieldSetAndGroup[fieldSets.size()]);
	}

	public List<LSettings> getFieldSets() throws Exception
	{
		// Type 2 is the same settings type that getFieldSetID and getFieldSetsAndGroups treat as a
		// field set.
		return findSettings((short)2);
	}

	public List<LSettings> findSettings(short type) throws Exception
	{
		ArrayList<LSettings> results = new ArrayList<LSettings>();

		String sql = "SELECT * FROM settings";

		List<String> whereClauseTerms = new ArrayList<String>();
		// A negative type adds no type term, so every settings row is read, still ordered by name.
		if (type >= 0)
			whereClauseTerms.add("type=" + type);

		sql += buildWhereClause(whereClauseTerms);
		sql += " ORDER BY name";

		ResultSet rs = execQuery(sql);

		while (rs.next())
		{
			results.add(readFromResultSet(rs, new LSettings()));
		}
		rs.close();

		return results;
	}

	public void insertSettings(LSettings settings) throws Exception
	{
		insertObject(settings);
	}

	public void updateSettings(LSettings settings) throws Exception
	{
		updateObject(settings);
	}

	public void deleteSettings(int settingsID) throws Exception
	{
		deleteObject(LSettings.class, settingsID);
	}

	public int getFieldSetID(String fieldSetName) throws Exception
	{
		PreparedStatement selectStmt = prepareStatement("SELECT settings.id FROM settings WHERE settings.type = 2 AND name = ?");

		selectStmt.setString(1, fieldSetName);
		ResultSet rs = selectStmt.executeQuery();

		// Only the first matching row is used if several field sets share the name; no match
		// throws instead of returning -1.
		int fieldSetID = -1;
		if (rs.next())
		{
			fieldSetID = rs.getInt(1);
			rs.close();
		}
		else
		{
			throw new Exception("Can't find field set '" + fieldSetName + "'");
		}

		return fieldSetID;
	}

	public FieldSetField[] getFieldSetFields() throws Exception
	{
		ResultSet rs = execQuery(
				"SELECT fieldSetField.*," +
				"fieldDefinition.*" +
				" FROM fieldSetField " +
				" LEFT JOIN fieldDefinition ON (fieldSetField.fieldDefID = fieldDefinition.id)" +
				" ORDER BY fieldSetID, userFieldIdx" // must preserve order to support userFieldIdx correctly
				);

		List<FieldSetField> fieldSetFields = new ArrayList<FieldSetField>();
		while (rs.next())
		{
			// A fresh offset per row starts at 0 and is shared by both reads, so the definition
			// read continues from where the fieldSetField read stopped; with no matching
			// definition the LEFT JOIN leaves those columns NULL.
			ByRef<Integer> offset = new ByRef<Integer>(0);

			FieldSetField fieldSetField = readFromResultSet(rs, new FieldSetField(), offset);
			fieldSetField.fieldDefinition = readFromResultSet(rs, new LFieldDefinition(), offset);

			fieldSetFields.add(fieldSetField);
		}
		rs.close();

		return fieldSetFields.toArray(new FieldSetField[fieldSetFields.size()]);
	}

	private String[] getUserFields(int clipID) throws Exception
	{
		// Can assume a certain degree of sanity for user fields: If the highest
		// index is N then we'll assume that all indices in 0 .. N are valid
		// entries.
		ResultSet rs = execQuery("SELECT * from userData WHERE clipID=" + clipID + " ORDER BY userData.idx DESC");

		String[] userFields = null;
		while (rs.next())
		{
			// Rows arrive in descending idx order, so the first row sizes the array to idx + 1;
			// for indices 4, 2 and 0 the array has length 5 with slots 1 and 3 null, and no rows
			// at all returns null.
			short idx = rs.getShort(2);
			if (userFields == null)
				userFields = new String[idx + 1];
			userFields[idx] = rs.getString(3);
		}
		rs.close();

		return userFields;
	}

	private LFieldGroup findFieldGroup(int objectClassID, int originType, String originInfo) throws Exception
	{
		List<String> whereClauses = new ArrayList<String>();
		whereClauses.add(" objectClassID = " + objectClassID);
		whereClauses.add(" originType = " + originType);
		// originInfo is escaped and quoted into the SQL; only the first matching group is read,
		// and null is returned when none matches.
		whereClauses.add(" originInfo = '" + sqlEscape(originInfo, false) + "'");

		LFieldGroup fieldGroup = null;

		ResultSet rs = execQuery("SELECT * FROM fieldGroup " + buildWhereClause(whereClauses));
		if (rs.next())
			fieldGroup = readFromResultSet(rs, new LFieldGroup());
		rs.close();

		return fieldGroup;
	}

	public int insertFieldGroup(LFieldGroup fieldGroup) throws Exception
	{
		return insertObject(fieldGroup);
	}

	// field definition...
	public void insertOrUpdateFieldDefinition(LFieldDefinition sFieldDefinition) throws Exception
	{
		// A negative ID marks a new definition, which takes an ID from getNextID before the
		// insert; any other ID updates the existing row.
		if (sFieldDefinition.ID < 0)
		{
			sFieldDefinition.ID = getNextID();
			insertObject(sFieldDefinition);
		}
		else
		{
			updateObject(sFieldDefinition);
		}
	}

	public LFieldDefinition[] getAllFieldDefinitions() throws Exception
	{
		ResultSet rs = execQuery("SELECT * FROM fieldDefinition");

		List<LFieldDefinition> fieldDefinitions = new ArrayList<LFieldDefinition>();
		while (rs.next())
		{
			fieldDefinitions.add(readFromResultSet(rs, new LFieldDefinition()));
		}
		rs.close();

		return fieldDefinitions.toArray(new LFieldDefinition[fieldDefinitions.size()]);
	}

	public LFieldDefinition[] getFieldDefinitionsWithNoUserFieldIndex() throws Exception
	{
		ResultSet rs = execQuery(
				"SELECT * FROM fieldDefinition " +
						" WHERE memberOfClassID = 2 AND userFieldIndex IS NULL " + // 2 == clip
						" ORDER BY fieldDefinition.id");

		List<LFieldDefinition> fieldDefinitions = new ArrayList<LFieldDefinition>();
		while (rs.next())
		{
			fieldDefinitions.add(readFromResultSet(rs, new LFieldDefinition()));
		}
		rs.close();

		return fieldDefinitions.toArray(new LFieldDefinition[fieldDefinitions.size()]);
	}

	public int insertFieldDefinition(LFieldDefinition fieldDefinition) throws Exception
	{
		return insertObject(fieldDefinition);
	}

	public void setFieldOriginaAndUserFieldIndex(int fieldDefID, String origin, int userFieldIdx) throws Exception
	{
		// Only origin is escaped and quoted; the two integers are concatenated directly.
		execUpdate("UPDATE fieldDefinition SET origin = '" + sqlEscape(origin, false)
				+ "', userFieldIndex = " + userFieldIdx
				+ " WHERE id = " + fieldDefID);
	}

	public void clearFieldDefinitions() throws SQLException
	{
		execUpdate("DELETE FROM fieldDefinition");
	}

	public void clearFieldGroups() throws SQLException
	{
		execUpdate("DELETE FROM fieldGroup");
	}

	public void cleanDatabase() throws SQLException
	{
		// The delete must run first: it removes orphaned settings that are not field sets, or are
		// named '*', and needs groupID to still be set, so running the next update first would
		// null those groupIDs and leave them in place. Remaining orphans, which are field sets,
		// keep their row with a NULL groupID, and smart folders of missing groups move to group 0.
		execUpdate("DELETE FROM settings WHERE (type <> 2 OR name = '*') AND groupID IS NOT NULL AND groupID NOT IN (SELECT id FROM c_group)");
		execUpdate("UPDATE settings SET groupID = NULL WHERE groupID NOT IN (SELECT id FROM c_group)");
		execUpdate("UPDATE smartFolder SET groupID = 0 WHERE groupID NOT IN (SELECT id FROM c_group)");
	}

	public int insertMarker(LMarker marker) throws Exception
	{
		return insertObject(marker);
	}

	public void clearClipFields() throws SQLException
	{
		execUpdate("DELETE FROM clipField");
	}

	public int insertPicklist(LPicklist picklist) throws Exception
	{
		// The values array is packed into one newline-separated string before writing; a null
		// array gives null packedValues.
		picklist.packedValues = picklist.values != null ?
				StringUtils.join(picklist.values, "\n") : null;
		return insertObject(picklist);
	}

	public void insertOrUpdatePicklist(LPicklist picklist) throws Exception
	{
		picklist.packedValues = picklist.values != null ?
				StringUtils.join(picklist.values, "\n") : null;

		ResultSet rs;

		// An existing picklist is found by fieldDefID when that is set, otherwise by the bound
		// attributeID; a match reuses its ID and updates it, and no match takes a new ID and
		// inserts. Only the first match is used.
		if (picklist.fieldDefID != null)
			rs = execQuery("SELECT id FROM picklist WHERE fieldDefID = " + picklist.fieldDefID);
		else
		{
			PreparedStatement selectStmt = prepareStatement("SELECT id FROM picklist WHERE attributeID = ?");
			selectStmt.setString(1, picklist.attributeID);
			rs = selectStmt.executeQuery();
		}

		if (rs.next())
		{
			picklist.ID = rs.getInt(1);
			updateObject(picklist);
		}
		else
		{
			picklist.ID = getNextID();
			insertObject(picklist);
		}

		rs.close();
	}

	public void clearPicklists() throws SQLException
	{
		execUpdate("DELETE FROM picklist");
	}

	public void cleanupPicklistEntries(Integer primaryFieldSetID) throws Exception
	{
		// With a primary field set, attribute picklists of that field set are kept, and rows whose
		// fieldSetID is NULL also survive because the comparison is unknown for them; with null,
		// every picklist with an attributeID is deleted.
		execUpdate("DELETE FROM picklist WHERE attributeID IS NOT NULL" + (primaryFieldSetID != null ? " AND fieldSetID <> " + primaryFieldSetID : ""));
	}

	public void cleanupFieldSets() throws SQLException
	{
		execUpdate("DELETE FROM  settings WHERE groupID = 0");
	}

	public void clearViewDefinitions() throws SQLException
	{
		// Rows are cleared in the order viewField, viewDefinition, viewSet.
		execUpdate("DELETE FROM viewField");
		execUpdate("DELETE FROM viewDefinition");
		execUpdate("DELETE FROM viewSet");
	}

	public int[] getSourceMediaIDs() throws Exception
	{
		// Same grow-then-trim pattern as getAllClipIDs.
		int[] srcMediaIds = new int[ALLOC_SIZE];
		int numItems = 0;

		ResultSet rs = execQuery("SELECT id FROM sourceMedia");
		while (rs.next())
		{
			if (numItems >= srcMediaIds.length)
				srcMediaIds = Arrays.copyOf(srcMediaIds, srcMediaIds.length + ALLOC_SIZE);
			srcMediaIds[numItems++] = rs.getInt(1);
		}
		rs.close();

		srcMediaIds = Arrays.copyOf(srcMediaIds, numItems);

		return srcMediaIds;
	}

	public String getSourceMediaUserdata(int srcMediaID) throws Exception
	{
		// Returns null both when no row has this ID and when the stored userData is NULL.
		ResultSet rs = execQuery("SELECT userData FROM sourceMedia WHERE id = " + srcMediaID);

		return rs.next() ? rs.getString(1) : null;
	}

	public void clearSourceMediaFields() throws SQLException
	{
		execUpdate("DELETE FROM sourceMediaField");
	}

	public int[] getImportSourceIDs() throws Exception
	{
		int[] importSrcIds = new int[ALLOC_SIZE];
		int numItems = 0;

		ResultSet rs = execQuery("SELECT id FROM importSource");
		while (rs.next())
		{
			if (numItems >= importSrcIds.length)
				importSrcIds = Arrays.copyOf(importSrcIds, importSrcIds.length + ALLOC_SIZE);
			importSrcIds[numItems++] = rs.getInt(1);
		}
		rs.close();

		importSrcIds = Arrays.copyOf(importSrcIds, numItems);

		return importSrcIds;
	}

	public String getImportSourceUserData(int importSrcID) throws Exception
	{
		ResultSet rs = execQuery("SELECT userData FROM importSource WHERE id = " + importSrcID);

		return rs.next() ? rs.getString(1) : null;
	}

	// Exposes a PreparedStatement so that many field values can be inserted
	// with a single statement.
	public PreparedStatement prepareInsertFieldStatment(String fieldTable, String parentID) throws SQLException
	{
		// Table and parent column names are concatenated, not bound; the valueIdx column and its
		// fourth placeholder are added only when the database lacks partial indexes, so the
		// parameter count always matches insertField.
		String sql = "INSERT INTO " + fieldTable;
		sql += " (" + parentID + ", fieldDefID, value" + (supportsPartialIndexes() ? "" : ",valueIdx") + ")";
		sql += " VALUES (?,?,?" + (supportsPartialIndexes() ? ")" : ",?)");

		return prepareStatement(sql);
	}

	public void insertField(PreparedStatement stmt, int parentID, LField field) throws SQLException
	{
		int index = 1;

		stmt.setInt(index++, parentID);
		stmt.setInt(index++, field.fieldDefID);
		stmt.setString(index++, field.value);

		if (!supportsPartialIndexes())
		{
			// valueIdx holds at most the first 12 characters, so a 16-character value
			// "abcdefghijklmnop" stores "abcdefghijkl", while shorter or null values are stored as
			// they are. The statement must come from prepareInsertFieldStatment so this fourth
			// parameter exists.
			String partialValue = field.value != null && field.value.length() > 12 ?
					field.value.substring(0, 12) : field.value;
			stmt.setString(index++, partialValue);
		}

		// Each call writes a single row, so one prepared statement can be reused across many
		// fields.
		stmt.executeUpdate();
	}

	public void clearImportSourceFields() throws SQLException
	{
		execUpdate("DELETE FROM importSourceField");
	}

	public void insertViewDefinition(LViewDefinition sViewDefinition) throws Exception
	{
		insertObject(sViewDefinition);
	}

	public void insertViewField(LViewField sViewField) throws Exception
	{
		insertObject(sViewField);
	}

	public void insertOrUpdateViewSet(LViewSet sViewSet) throws Exception
	{
		// Rules are packed into the visibility string before writing; when visibilityRules is null
		// the current visibility string is written unchanged. The ID handling matches
		// insertOrUpdateFieldDefinition.
		if (sViewSet.visibilityRules != null)
			sViewSet.visibility = sViewSet.visibilityRules.toPackedString();

		if (sViewSet.ID < 0)
		{
			sViewSet.ID = getNextID();
			insertObject(sViewSet);
		}
		else
		{
			updateObject(sViewSet);
		}
	}

	public void insertOrUpdateViewDefinition(LViewDefinition sViewDefinition) throws Exception
	{
		if (sViewDefinition.visibilityRules != null)
			sViewDefinition.visibility = sViewDefinition.visibilityRules.toPackedString();

		if (sViewDefinition.ID < 0)
		{
			sViewDefinition.ID = getNextID();
			insertObject(sViewDefinition);
		}
		else
		{
			updateObject(sViewDefinition);
		}
	}

	public void insertViewVisibility(LViewSet viewVisibility) throws Exception
	{
		insertObject(viewVisibility);
	}

	/**
	 * Returns every smartFolder row regardless of the arguments passed.
	 */
	public LSmartFolder[] getSmartFolders(boolean separateAdminSetts, int descendants, Object f) throws Exception
	{
		List<LSmartFolder> smartFolders = new ArrayList<LSmartFolder>();

		ResultSet rs = execQuery("SELECT * FROM smartFolder");
		while (rs.next())
		{
			smartFolders.add(readFromResultSet(rs, new LSmartFolder()));
		}
		rs.close();

		return smartFolders.toArray(new LSmartFolder[smartFolders.size()]);
	}

	public void updateSmartFolder(LSmartFolder sSmartFolder) throws Exception
	{
		updateObject(sSmartFolder);
	}

	public void removeEmptyFieldGroups() throws Exception
	{
		// Deletes groups that no field definition references; under SQL NOT IN rules, a single
		// NULL fieldGroupID in fieldDefinition makes the condition unknown for every row, and
		// nothing is deleted.
		execUpdate("DELETE FROM fieldGroup WHERE id NOT IN (SELECT fieldGroupID from fieldDefinition)");
	}

	public void updateSchema(String version) throws SQLException
	{
		execUpdate("UPDATE version SET version='" + sqlEscape(version, false) + "' WHERE type='DB Schema'");
	}

	// MySQL-specific code

	public static class MySQLColumnInfo
	{
		public String name;
		public String type;
		public String collation;
		public boolean notNull;

		/**
		 * Reads the keys of one SHOW FULL COLUMNS row; notNull is true only when the Null column
		 * is exactly "NO".
		 */
		public MySQLColumnInfo(Map<String, Object> info)
		{
			name = (String) info.get("Field");
			type = (String) info.get("Type");
			collation = (String) info.get("Collation");
			notNull = "NO".equals(info.get("Null"));
		}

		@Override
		public String toString()
		{
			return "COLUMN " + name + " " + type + " COLLATION " + collation;
		}
	}

	public static class MySQLTableInfo
	{
		public String name;
		public String engine;
		public String collation;

		public List<MySQLColumnInfo> columns = new ArrayList<MySQLColumnInfo>();

		/**
		 * Reads the keys of one SHOW TABLE STATUS row; columns starts empty and is filled by
		 * getMySQLTables.
		 */
		public MySQLTableInfo(Map<String, Object> info)
		{
			name = (String) info.get("Name");
			engine = (String) info.get("Engine");
			collation = (String) info.get("Collation");
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("TABLE " + name + " ENGINE " + engine + " COLLATION " + collation + "\n");
			for (MySQLColumnInfo column : columns)
			{
				sb.append("  ").append(column.toString()).append("\n");
			}
			return sb.toString();
		}
	}

	public List<MySQLTableInfo> getMySQLTables() throws Exception
	{
		List<MySQLTableInfo> tables = new ArrayList<MySQLTableInfo>();

		// Issues one SHOW FULL COLUMNS query per table, with the table name concatenated unquoted
		// into the SQL.
		DataSet dsTables = execDataSetQuery("SHOW TABLE STATUS");
		for (Map<String, Object> dsTable : dsTables.rows)
		{
			MySQLTableInfo tableInfo = new MySQLTableInfo(dsTable);

			DataSet dsColumns = execDataSetQuery("SHOW FULL COLUMNS FROM " + tableInfo.name);
			for (Map<String, Object> dsColumn : dsColumns.rows)
			{
				tableInfo.columns.add(new MySQLColumnInfo(dsColumn));
			}

			tables.add(tableInfo);
		}

		return tables;
	}

	// == Debug ==

	@Override
	public int execUpdate(String sql) throws SQLException
	{
		if (DEBUG)
			System.out.println(sql);
		return super.execUpdate(sql);
	}

	private ResultSet execQuery(String sql) throws SQLException
	{
		// Closing the previous statement also closes any ResultSet it produced, so a caller still
		// iterating an earlier result must not call execQuery in between.
		if (queryStmt != null)
			queryStmt.close();
		queryStmt = getConnection().createStatement();

		if (DEBUG)
			System.out.println(sql);
		return queryStmt.executeQuery(sql);
	}

	public synchronized int getNextID() throws SQLException
	{
		// With remainingIDs at 0 and maxId at 5000, the first call reads 5000, writes 6000, sets
		// the count to 999 and returns 5001; the next 999 calls return 5002 through 6000 without
		// touching the database. maxId is advanced before any ID of the block is handed out, and
		// synchronized keeps callers sharing this instance from receiving the same ID.
		if (--remainingIDs < 0)
		{
			nextID = execCountQuery("SELECT maxId FROM maxId");
			execUpdate("UPDATE maxId SET maxId=" + (nextID + ID_ALLOC_NUM));
			remainingIDs = ID_ALLOC_NUM - 1;
		}
		return ++nextID;
	}

	@Override
	protected RuntimeException reportError(Exception ex, String op)
	{
		// Errors reported by the base class are printed and wrapped in an unchecked
		// RuntimeException, which is returned rather than thrown here.
		ex.printStackTrace();
		return new RuntimeException(ex);
	}

	/**
	 * Static, so each ID is looked up or created once and then shared by every DAL instance in the
	 * JVM; nothing resets them.
	 */
	private static Integer miscUserFieldGroupID;
	private static Integer miscSourceMediaFieldGroupID;
	private static Integer miscImportSourceFieldGroupID;

	public int getMiscUserFieldGroupID() throws Exception
	{
		if (miscUserFieldGroupID == null)
		{
			miscUserFieldGroupID = getOrCreateFieldGroup(
					"Misc User Fields",
					"Automatically created user fields",
					2, // clip
					1,
					"Misc").ID;
		}
		return miscUserFieldGroupID;
	}

	public int getMiscSourceMediaFieldGroupID() throws Exception
	{
		if (miscSourceMediaFieldGroupID == null)
		{
			miscSourceMediaFieldGroupID = getOrCreateFieldGroup(
					"Media File Metadata",
					"Media file metadata",
					4,
					2,
					"Misc").ID;
		}
		return miscSourceMediaFieldGroupID;
	}

	public int getMiscImportSourceFieldGroupID() throws Exception
	{
		if (miscImportSourceFieldGroupID == null)
		{
			miscImportSourceFieldGroupID = getOrCreateFieldGroup(
					"Source File Metadata",
					"Source file metadata",
					5,
					2,
					"Misc").ID;
		}
		return miscImportSourceFieldGroupID;
	}

	private LFieldGroup getOrCreateFieldGroup(String name, String description, int objectClassID, int originType,
			String originInfo) throws Exception
	{
		// The lookup matches on class, origin type and origin info only, so an existing group is
		// returned as stored even if its name or description differ; name and description are used
		// only when a new group is created with a fresh ID and an empty identifierPrefix.
		LFieldGroup fieldGroup = findFieldGroup(objectClassID, originType, originInfo);

		if (fieldGroup == null)
		{
			fieldGroup = new LFieldGroup();

			fieldGroup.ID = getNextID();
			fieldGroup.name = name;
			fieldGroup.description = description;
			fieldGroup.objectClassID = objectClassID;
			fieldGroup.identifierPrefix = "";
			fieldGroup.originType = originType;
			fieldGroup.originInfo = originInfo;

			insertFieldGroup(fieldGroup);
		}

		return fieldGroup;
	}
}
