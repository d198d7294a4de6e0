package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SFieldGroup;
import telvabex.catdv.shared.SPicklist;
import telvabex.common.data.DataSet;
import telvabex.common.data.DbConnection;
import telvabex.util.ArrayUtils;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;
import telvabex.util.Util;

/**
 * Every public method is synchronized on the repository and runs its SQL inside a DbConnection
 * transaction. Calls therefore never overlap on one instance.
 */
public abstract class SQLRepository extends SQLRepositorySearch
{

	/*
	 * Object fields
	 */
	
	public synchronized List<SFieldDefinition> getAllUserFieldDefinitions()
	{
		// Returns only definitions that have a userFieldIndex, in ascending index order. The INNER
		// JOIN drops any definition whose group row is absent.
		DbConnection.Transaction<List<SFieldDefinition>> tx = new DbConnection.Transaction<List<SFieldDefinition>>("getAllUserFieldDefinitions")
		{
			protected List<SFieldDefinition> transaction() throws Exception
			{
				List<SFieldDefinition> fieldDefinitions = new ArrayList<SFieldDefinition>();
				ResultSet rs = execQuery("SELECT fieldDefinition.*, fieldGroup.*   FROM fieldDefinition INNER JOIN fieldGroup ON (fieldDefinition.fieldGroupID = fieldGroup.ID) WHERE userFieldIndex IS NOT NULL ORDER BY userFieldIndex ASC");
				while (rs.next()) {
					// The offset is shared across the reads in a row, so the group columns are
					// read after the definition columns. The read order must match the column
					// order in the SELECT. It is reset to 0 for every row.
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
				// A LEFT JOIN keeps definitions that have no picklist. For those rows
				// readFromResultSetOrNull gives null rather than an empty picklist.
				if (includePicklists || includePicklistValues) sql += " LEFT JOIN picklist ON (picklist.fieldDefID = fieldDefinition.id) ";
				
				List<String> whereTerms = new ArrayList<String>();
				if (fieldGroupID != null) whereTerms.add(" fieldGroupID = ? ");
				boolean applyFilter = !StringUtils.isNullOrEmpty(filter);
				if (applyFilter) whereTerms.add(" (fieldDefinition.identifier LIKE ? OR fieldDefinition.origin LIKE ? OR fieldDefinition.name LIKE ?)");
				if (memberOfClassIDs != null && memberOfClassIDs.length > 0) {
					String memberOfTerm = " memberOfClassID IN (";
					for (int i = 0; i < memberOfClassIDs.length; ++i) memberOfTerm += ((i > 0) ? "," : "") + Integer.toString(memberOfClassIDs[i]);
					memberOfTerm += ")";
					whereTerms.add(memberOfTerm);
				}
				sql += buildWhereClause(whereTerms);
				
				// With the group joined, rows sort by group name and then field name. Otherwise
				// they sort by field name only.
				sql += " ORDER BY " + ((includeFieldGroup) ? " fieldGroup.name," : "") + " fieldDefinition.name";
				
				PreparedStatement stmt = prepareStatement(sql);
				// Parameters are bound in the same order the WHERE terms were added: fieldGroupID
				// first, then the three LIKE patterns. The memberOf IDs are written into the SQL,
				// so they take no parameter.
				int param = 0;
				if (fieldGroupID != null) { ++param; stmt.setInt(param, fieldGroupID); }
				if (applyFilter) {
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
							// Values are stored newline-separated; for example "A\nB" becomes
							// {"A","B"}. packedValues is cleared so only the split form is
							// returned. With includePicklists alone, packedValues is left as read.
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
	 * Returns null when no row has that id.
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
	 * Matches on class and identifier. If several rows match, the first row read is returned.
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
	 * Returns null when no definition holds that index.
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
				// The count comes from the clearing UPDATE, which is the number of existing
				// definitions among the map keys. The per-row reassignments are not counted.
				return rows;
			}
		};
		return tx.execute();
	}
	
	
	/**
	 * Finds clips where the kept definition already has a value at arrayIndex 0 and the merged
	 * definition has any value. These clips would hold values from both definitions once merged.
	 */
	public synchronized int[] getMergeConflicts(final String fieldTable, final String parentIDColumn, final int keepFieldDefinitionID, final int mergeFieldDefinitionID)
	{
		DbConnection.Transaction<int[]> tx = new DbConnection.Transaction<int[]>("getMergeConflicts()")
		{
			protected int[] transaction() throws Exception
			{
				PreparedStatement stmt = prepareStatement("SELECT clipID "
						+ " FROM " + fieldTable
						+ " WHERE fieldDefID = ? "
						+ " AND arrayIndex = 0 "
						+ " AND clipID IN (SELECT clipID FROM  " + fieldTable + " WHERE fieldDefID = ?)"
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
	 * Values are repointed before the merged definition is deleted. Without that step the delete
	 * would find references in fieldTable and refuse, returning a negative count. Returns -1 if
	 * the first UPDATE throws.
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
	 * Moves only clipField values, and only for clips whose catalog belongs to one of forGroupIDs.
	 * Values in other groups keep the original definition.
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
	
	
	public synchronized int deleteFieldDefinition(final String fieldTable, final int fieldDefinitionId, final boolean forceDeleteIfInUse)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteFieldDefinition")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				// Only fieldTable is counted. With force set, references are still removed from
				// every field table listed below.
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
				// View fields and the picklist are removed before the definition row they refer
				// to.
				execUpdate("DELETE FROM viewField WHERE fieldDefID =" + fieldDefinitionId);
				execUpdate("DELETE FROM picklist WHERE fieldDefID =" + fieldDefinitionId);
				
				return execUpdate("DELETE FROM fieldDefinition WHERE id=" + fieldDefinitionId);
			}
		};
		return tx.execute();
	}
	
	
	public synchronized int replaceFieldDefinition(final String fieldTable, final int oldFieldDefID, final int newFieldDefID, final int groupID)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("replaceFieldDefinition")
		{
			protected Integer transaction() throws Exception
			{
				String sql = "UPDATE " + fieldTable + " SET fieldDefID=" + newFieldDefID + " WHERE fieldDefID=" + oldFieldDefID;
				// A negative groupID applies the change to all groups. Otherwise only clips in
				// catalogs of that group are changed, because a clip with no catalog fails the
				// groupID test.
				if (groupID >= 0) sql += " AND clipID IN (SELECT clip.id FROM clip LEFT JOIN catalog ON clip.catalogID=catalog.ID WHERE catalog.groupID=" + groupID + ")";
				return execUpdate(sql);
			}
		};
		return tx.execute();
	}
	
	
	public synchronized int[] getFieldUsages(final String fieldTable, final String columnName, final int fieldDefinitionID, final int groupID)
	{
		DbConnection.Transaction<int[]> tx = new DbConnection.Transaction<int[]>("getFieldUsages")
		{
			protected int[] transaction() throws Exception
			{
				// The buffer grows by ALLOC_SIZE when full and is trimmed to the row count at the
				// end. An empty result gives a zero-length array.
				final int ALLOC_SIZE = 65535;
				int[] ids = new int[65535];
				int numClips = 0;
				String sql = "SELECT " + columnName + " FROM " + fieldTable + " WHERE fieldDefID=" + fieldDefinitionID;
				// Same group rule as replaceFieldDefinition: a negative groupID means no group
				// filter.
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
	 * One row per group, including groups where the count is 0. A clip with several clipField rows
	 * for the definition is counted once per row.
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
	 * Only non-null arguments become criteria. With all three null, any fieldGroup row may match.
	 * When several rows match, the first row read is returned.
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
	
	
	public synchronized int deleteFieldGroup(final int fieldGroupId)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteFieldGroup")
		{
			@Override
			protected Integer transaction() throws Exception
			{
				int refs = execCountQuery("SELECT COUNT(*) FROM fieldDefinition WHERE fieldGroupID = " + fieldGroupId);
				// Returns -1 and deletes nothing while any field definition still belongs to the
				// group.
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
		DbConnection.Transaction<List<SPicklist>> tx = new DbConnection.Transaction<List<SPicklist>>("getPicklists")
		{
			protected List<SPicklist> transaction() throws Exception
			{
				List<SPicklist> picklists = new ArrayList<SPicklist>();
				// onlyBuiltinFields keeps picklists with an attributeID. Picklists without one are
				// left out.
				ResultSet rs = execQuery("SELECT picklist.* FROM picklist" + ((onlyBuiltinFields) ? " WHERE picklist.attributeID IS NOT NULL" : ""));
				while (rs.next()) {
					SPicklist picklist = (SPicklist)readFromResultSet(rs, new SPicklist());
					// packedValues is always cleared. Values stay null when includeValues is false
					// or nothing was stored.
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
	
}
