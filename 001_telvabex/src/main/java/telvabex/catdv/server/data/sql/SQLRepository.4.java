package telvabex.catdv.server.data.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SPicklist;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

/**
 * Every public method is synchronized on the repository, so calls on one instance run one at a
 * time. The check-then-insert steps in savePicklist and getOrCreateFormsViewSet depend on this
 * within an instance.
 */
public abstract class SQLRepository extends SQLRepositorySearch {

	 ////////// picklist

    public synchronized SPicklist getPickList(int fieldDefinitionID)
	{
		DbConnection.Transaction<SPicklist> tx = new DbConnection.Transaction<SPicklist>("getPickList(fieldDefinitionID)") {
			protected SPicklist transaction() throws Exception {
		    	SPicklist picklist = null;
		    	ResultSet rs = execQuery("SELECT * FROM picklist WHERE fieldDefID = "+fieldDefinitionID);
		    	if (rs.next()) {
		    		picklist = (SPicklist)readFromResultSet(rs,new SPicklist());
		    		// Callers get the unpacked list; packedValues is cleared so only one form is
		    		// carried.
		    		picklist.values = SPicklist.unpackValues(picklist.packedValues);
		    		picklist.packedValues = null;
		    	}
		    	rs.close();
		    	return picklist;
			}
		};
		return tx.execute();
	}
    
    public synchronized SPicklist getPickList(String attributeID)
	{
		DbConnection.Transaction<SPicklist> tx = new DbConnection.Transaction<SPicklist>("getPickList(attributeID)") {
			protected SPicklist transaction() throws Exception {
		    	SPicklist picklist = null;
		    	PreparedStatement stmt = prepareStatement("SELECT * FROM picklist WHERE attributeID = ?");
		    	stmt.setString(1, attributeID);
		    	ResultSet rs = stmt.executeQuery();
		    	if (rs.next()) {
		    		picklist = (SPicklist)readFromResultSet(rs,new SPicklist());
		    		picklist.values = SPicklist.unpackValues(picklist.packedValues);
		    		picklist.packedValues = null;
		    	}
		    	rs.close();
		    	stmt.close();
		    	return picklist;
			}
		};
		return tx.execute();
    }
 
    public synchronized int savePicklist(final SPicklist picklist) {
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("savePicklist") {
			protected Integer transaction() throws Exception {
				ResultSet rs;
				// Values are packed before either write path, because the stored row holds only
				// the packed form.
				picklist.packedValues = SPicklist.packValues(picklist.values);
				// A negative ID marks an unsaved picklist. An existing row for the same field
				// definition, or for the same attribute when fieldDefID is null, is reused and
				// overwritten, so each key keeps a single picklist.
				if (picklist.ID<0) {
					if (picklist.fieldDefID!=null)
						rs = execQuery("SELECT id FROM picklist WHERE fieldDefID = "+picklist.fieldDefID);
					else
						rs = execQuery("SELECT id FROM picklist WHERE attributeID='"+sqlEscape(picklist.attributeID,false)+"'");
					if (rs.next()) {
						picklist.ID = rs.getInt(1);
						updateObject(picklist);
					}
					else {
						picklist.ID = getNextID();
						insertObject(picklist);
					}
					rs.close();
				}
				else {
					updateObject(picklist);
				}
				return picklist.ID;
			}
		};
		return tx.execute();
    }

    public synchronized int deletePicklist(final int fieldDefinitionID) {
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deletePicklist") {
			protected Integer transaction() throws Exception {
		    	return execUpdate("DELETE FROM picklist WHERE fieldDefID ="+fieldDefinitionID);
			}
		};
		return tx.execute();
    }

	///////// view sets

	public synchronized List<SViewSet> getViewSets(final int objectClassID, final int viewSetType, final boolean includeViewDefinitions) {
		DbConnection.Transaction<List<SViewSet>> tx = new DbConnection.Transaction<List<SViewSet>>("getViewSets") {
			protected List<SViewSet> transaction() throws Exception {
		    	List<SViewSet> viewSets = new ArrayList<SViewSet>();
				String sql = "SELECT viewSet.*";
				if (includeViewDefinitions) {
					sql += ", viewDefinition.* "
						+ " FROM viewSet "
						+ " LEFT JOIN viewDefinition ON (viewSet.id = viewDefinition.viewSetID)";
				}
				else {
					sql += " FROM viewSet ";
				}
				// A negative objectClassID selects every other class: -3 becomes "<> 3", while 3
				// becomes "= 3". A negative viewSetType leaves the type unfiltered.
				sql += " WHERE viewSet.objectClassID "+(objectClassID<0? "<>"+(-objectClassID) : "="+objectClassID);

				if (viewSetType>=0)
						sql += " AND viewSet.viewSetType = "+viewSetType;
				sql	 += " ORDER BY viewSet.viewSetOrder, viewSet.id ";
				if (includeViewDefinitions)
					sql += ", viewDefinition.viewDefOrder, viewDefinition.id ";
				final ResultSet rs = execQuery(sql);
				SViewSet currentViewSet = null;
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SViewSet viewSet = (SViewSet)readFromResultSet(rs, new SViewSet(), offset);
					SViewDefinition viewDefinition = includeViewDefinitions ? (SViewDefinition)readFromResultSetOrNull(rs, new SViewDefinition(), offset) : null;
	
					// Rows arrive grouped by viewSet.id, which is why an ID change marks a new
					// set. The LEFT JOIN gives a set with no definitions a single row, whose
					// definition reads as null. That set keeps viewDefinitions null rather than
					// getting an empty list.
					if (currentViewSet==null || viewSet.ID!=currentViewSet.ID) {
						currentViewSet = viewSet;
						viewSets.add(currentViewSet);
					}
					if (viewDefinition!=null) {
						if (currentViewSet.viewDefinitions==null)
							currentViewSet.viewDefinitions = new ArrayList<SViewDefinition>();
						currentViewSet.viewDefinitions.add(viewDefinition);
					}
				}
				rs.close();
				return viewSets;
			}
		};
		return tx.execute();
	}
	
	public synchronized SViewSet getViewSet(final int viewSetID) {
		DbConnection.Transaction<SViewSet> tx = new DbConnection.Transaction<SViewSet>("getViewSet") {
			protected SViewSet transaction() throws Exception {
				SViewSet sSViewSet = null;
				final ResultSet rs = execQuery("SELECT * FROM viewSet WHERE id = "+viewSetID);
				if (rs.next())
					sSViewSet = (SViewSet)readFromResultSet(rs, new SViewSet());
				rs.close();
				return sSViewSet;
			}
		};
		return tx.execute();
	}
	
	public synchronized SViewSet getOrCreateFormsViewSet(final int objectClassID, final String viewSetName, final int formViewDefType) {
		DbConnection.Transaction<SViewSet> tx = new DbConnection.Transaction<SViewSet>("getViewSet") {
			protected SViewSet transaction() throws Exception {
				SViewSet sSViewSet = null;
				// formViewDefType is matched against viewSetType, and the first match wins.
				// viewSetName is used only when a new set is created.
				final ResultSet rs = execQuery("SELECT * FROM viewSet WHERE objectClassID="+objectClassID+" AND viewSetType = "+formViewDefType);
				if (rs.next())
					sSViewSet = (SViewSet)readFromResultSet(rs, new SViewSet());
				else {
					sSViewSet = new SViewSet(getNextID(),objectClassID,formViewDefType,viewSetName);
					insertObject(sSViewSet);
				}
				rs.close();
				return sSViewSet;
			}
		};
		return tx.execute();
	}
	
	public synchronized int insertViewSet(final SViewSet viewSet)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertViewSet") {
			protected Integer transaction() throws Exception {
				return insertObject(viewSet);
			}
		};
		return tx.execute();
	}

	public synchronized int updateViewSet(final SViewSet viewSet)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateViewSet") {
			protected Integer transaction() throws Exception {
				return updateObject(viewSet);
			}
		};
		return tx.execute();
	}
	
	public synchronized int deleteViewSet(final int viewSetID)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteViewSet") {
			protected Integer transaction() throws Exception {
				// Children are deleted before their parents: fields, then definitions, then the
				// set. Only the count of viewSet rows is returned.
				execUpdate("DELETE FROM viewField WHERE viewDefID IN (SELECT id FROM viewDefinition WHERE viewSetID ="+viewSetID+")");
				execUpdate("DELETE FROM viewDefinition WHERE viewSetID ="+viewSetID);
				return execUpdate("DELETE FROM viewSet WHERE id="+viewSetID);
			}
		};
		return tx.execute();
	}
	
    ///////////////////////////////////////// viewDefinition

	public synchronized List<SViewDefinition> getViewSetViewDefinitions(final int viewSetID,
																			final boolean includeBuiltinViews,
																			final boolean includeFields,
																			final boolean includeFieldDefs,
																			final boolean includePicklists,
																			final boolean includePicklistValues) {
		DbConnection.Transaction<List<SViewDefinition>> tx = new DbConnection.Transaction<List<SViewDefinition>>("getViewSetViewDefinitions") {
			protected List<SViewDefinition> transaction() throws Exception {
				List<SViewDefinition> viewDefinitions = new ArrayList<SViewDefinition>();
				String sql = "SELECT viewDefinition.*";
				if (includeFields) {
					sql += ",viewField.*";
					if (includeFieldDefs) {
						sql += ",fieldDefinition.* ";
						if (includePicklists || includePicklistValues)
							sql += ",picklist.* ";
					}
				}
				sql += " FROM viewDefinition ";
				if (includeFields) {
					sql += " LEFT JOIN viewField ON (viewField.viewDefID = viewDefinition.id)";
					if (includeFieldDefs) {
						sql += " LEFT JOIN fieldDefinition ON (fieldDefinition.id = viewField.fieldDefID)";
						if (includePicklists || includePicklistValues)
							sql += " LEFT JOIN picklist ON (picklist.fieldDefID = viewField.fieldDefID OR picklist.attributeID = viewField.attributeID)";
					}
				}
				sql += " WHERE viewSetID = "+viewSetID;
				if (!includeBuiltinViews)
					sql  += " AND viewDefinition.isPredefined = 0 ";
				
				sql += " ORDER BY viewDefinition.viewDefOrder";
				sql += ", viewDefinition.id ";
				if (includeFields)
					sql += ", viewField.fieldOrder";
				
				final ResultSet rs = execQuery(sql);
				SViewDefinition currenViewDefinition = null;
				SViewField currenFieldViewField = null;
				
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					// One offset is shared across the reads, so each object takes the next block
					// of columns. The read order must match the column order built into the SELECT
					// above.
					SViewDefinition viewDefinition = (SViewDefinition)readFromResultSet(rs, new SViewDefinition(), offset);
					SViewField viewField = includeFields ? (SViewField)readFromResultSetOrNull(rs, new SViewField(), offset) : null;
					SFieldDefinition fieldDefinition = includeFields && includeFieldDefs ? (SFieldDefinition)readFromResultSetOrNull(rs, new SFieldDefinition(), offset) : null;
					if (includePicklists || includePicklistValues) {
						SPicklist picklist = (SPicklist)readFromResultSetOrNull(rs, new SPicklist(), offset);
						// Without includePicklistValues, the picklist keeps its packed form and
						// values stays unset.
						if (picklist!=null && includePicklistValues) {
							picklist.values = SPicklist.unpackValues(picklist.packedValues);
							picklist.packedValues = null;
						}
						// A picklist belongs to the field definition when there is one; otherwise
						// it is kept on the view field as a builtin field's picklist.
						if (fieldDefinition!=null)
							fieldDefinition.picklist = picklist;
						else if (viewField!=null)
							viewField.builtinFieldPicklist = picklist;
					}
					// Rows arrive grouped by view definition because the ORDER BY ends on
					// viewDefinition.id, so a change of ID starts a new definition. Without that
					// ordering, one definition would be split into several entries.
					if (currenViewDefinition==null || viewDefinition.ID!=currenViewDefinition.ID) {
						currenViewDefinition = viewDefinition;
						viewDefinitions.add(currenViewDefinition);
					}
					if (viewField!=null) {
						if (currenViewDefinition.fields==null)
							currenViewDefinition.fields = new ArrayList<SViewField>();
						viewField.fieldDefinition = fieldDefinition;
						// The OR in the picklist join can return one view field on more than one
						// row. Only consecutive repeats of the same field ID are dropped, so this
						// relies on the field rows of a definition staying adjacent.
						if (currenFieldViewField==null || viewField.ID!=currenFieldViewField.ID) {
							currenFieldViewField = viewField;
							currenViewDefinition.fields.add(viewField);
						}
					}
				}
				rs.close();
				
				return viewDefinitions;
			}
		};
		return tx.execute();
	}

	public synchronized SViewDefinition getViewDefinition(final int viewDefinitionID) {
		DbConnection.Transaction<SViewDefinition> tx = new DbConnection.Transaction<SViewDefinition>("getViewDefinition") {
			protected SViewDefinition transaction() throws Exception {
				PreparedStatement stmt = prepareStatement("SELECT * FROM viewDefinition WHERE id = ?");
				stmt.setInt(1, viewDefinitionID);
				final ResultSet rs = stmt.executeQuery();
				// Returns null when no view definition has that ID.
				SViewDefinition sViewDefinition = rs.next() ? (SViewDefinition)readFromResultSet(rs, new SViewDefinition()) : null;
				stmt.close();
				return sViewDefinition;
			}
		};
		return tx.execute();
	}

	public synchronized int insertViewDefinition(final SViewDefinition sViewDefinition) {
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertViewDefinition") {
			protected Integer transaction() throws Exception {
				return insertObject(sViewDefinition);
			}
		};
		return tx.execute();
	}
	
	public synchronized int updateViewDefinition(final SViewDefinition sViewDefinition)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("updateViewDefinition") {
			protected Integer transaction() throws Exception {
		    	return updateObject(sViewDefinition);
			}
		};
		return tx.execute();
	}

	public synchronized int deleteViewDefinition(final Integer viewDefinitionID)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteViewDefinition") {
			protected Integer transaction() throws Exception {
		    	// Fields go before their definition; only the result of the definition delete is
		    	// returned.
		    	execUpdate("DELETE FROM viewField WHERE viewDefID = " + viewDefinitionID);
		    	return deleteObject(SViewDefinition.class, viewDefinitionID);
			}
		};
		return tx.execute();
	}
	
	
	

    ///////////////////////////////////////// view field
		   
	public synchronized List<SViewField> getViewFields(final int viewDefinitionID) {
		DbConnection.Transaction<List<SViewField>> tx = new DbConnection.Transaction<List<SViewField>>("getViewFields") {
			protected List<SViewField> transaction() throws Exception {
				PreparedStatement stmt = prepareStatement(	" SELECT viewField.*, fieldDefinition.* "+
															" FROM viewField "+
															" LEFT JOIN fieldDefinition ON (viewField.fieldDefID = fieldDefinition.id) "+
															" WHERE viewField.viewDefID = ? ORDER BY fieldOrder ASC");
				stmt.setInt(1,viewDefinitionID);
				List<SViewField> viewFields = new ArrayList<SViewField>();
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					ByRef<Integer> offset = new ByRef<Integer>(0);
					SViewField viewField = (SViewField)readFromResultSet(rs, new SViewField(), offset);
					// Only rows with a fieldDefID carry field definition columns worth reading.
					// Others come back with fieldDefinition null.
					if (viewField.fieldDefID!=null) {
						viewField.fieldDefinition = (SFieldDefinition)readFromResultSet(rs, new SFieldDefinition(), offset);
					}
					viewFields.add(viewField);
				}
				stmt.close();
				return viewFields;
			}
		};
		return tx.execute();
	}

	public synchronized int insertViewField(final SViewField viewField)
	{
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("insertViewField") {
			protected Integer transaction() throws Exception {
		    	return insertObject(viewField);
			}
		};
		return tx.execute();
	}

	public synchronized int replaceViewFields(final int viewDefinitionID, final SViewField[] viewFields, final boolean update) {
		DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("replaceViewFields") {
			protected Integer transaction() throws Exception {
				// Without update, the new fields are added next to the existing ones rather than
				// replacing them.
				if (update)
					execUpdate("DELETE FROM viewField WHERE viewDefID="+viewDefinitionID);
				PreparedStatement insertfieldStmt = prepareInsertObject(SViewField.class);
				// The index is a short, so arrays beyond 32767 entries are out of range.
				for (short i = 0; i < viewFields.length; i++) {
					SViewField sViewField = viewFields[i];
					if (sViewField!=null) {
						sViewField.ID = getNextID();
						// fieldOrder is the array index, so null entries leave gaps in the order.
						// The return value counts null entries too. Every stored field gets a
						// fresh ID, whatever it had before.
						sViewField.fieldOrder = i;
						insertObject(insertfieldStmt,sViewField);
					}
				}
				insertfieldStmt.close();
				return viewFields.length;
			}
		};
		return tx.execute();
	}

	
	////////// permissions

	public synchronized int savePermission(final int userID, final int groupID, final int permission){
    	checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("savePermission") {
			protected int updateTransaction() throws SQLException {
				int oldPerm = 0;
				final ResultSet rset = execQuery("SELECT perms FROM c_permission WHERE userID="+userID+" AND groupID="+groupID);
				if (rset.next())
					{
					oldPerm = rset.getInt(1);
					// A permission is replaced by a delete followed by an insert, so at most one
					// row exists per user and group.
					execUpdate("DELETE FROM c_permission WHERE userID="+userID+" AND groupID="+groupID);
					}
				final int AnyEditCatalogPermission = 0x806;
		    	// Any bit of the 0x806 mask also sets 0x40. For example, 0x002 is stored as 0x042,
		    	// while 0x001 is stored unchanged.
		    	int perms = (permission & AnyEditCatalogPermission) != 0 ? permission | 0x40 : permission;
				int numRows = execUpdate("INSERT INTO c_permission VALUES("+userID+","+groupID+","+perms+")");
				// oldPerm is read before the delete so that only a newly set 0x100 gets the
				// administrator entry. Any other change logs the full mask in hex.
				if ((perms & 0x100) != 0 && (oldPerm & 0x100) == 0)
					logAction(5,"Edit permission","User "+userID+" is administrator for group "+groupID,1,userID);
				else
					logAction(5,"Edit permission","User "+userID+" has new permissions 0x" + Integer.toHexString(perms)+" in group "+groupID,1,userID);
				return numRows;
			}
		};
		return tx.execute();
	}

	/** 
	 * userID < 0 and groupID > 0: delete group
	 * userID >= 0 and groupID < 0: delete user
	 * userID and groupID >= 0: delete that permission
	 * userID < 0 and groupID < 0: illegal
	 */
	public synchronized int deletePermission(final int userID, final int groupID){
		checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("deletePermission") {
			protected int updateTransaction() throws Exception {
		    	if (userID<0 && groupID<0) throw new IllegalArgumentException("Bad parameters (user="+userID+",group="+groupID+")");
		    	String sql = "DELETE FROM c_permission WHERE ";
		    	if (userID>=0) sql += "userID="+userID;
				if (groupID>=0) {
					if (userID>=0) sql += " AND ";
					sql += "groupID=" + groupID;
				}
				final int numRows = execUpdate(sql);
				// Group cleanup needs groupID > 0, so a call with groupID 0 removes only
				// permission rows. Catalog references are cleared before the group or user row is
				// deleted.
				if (userID<0 && groupID>0) {	// deleting group
					execUpdate("UPDATE catalog SET groupID=NULL WHERE groupID="+groupID);
					execUpdate("DELETE FROM c_group WHERE id="+groupID);
					execUpdate("DELETE FROM settings WHERE groupID="+groupID);
					logAction(5,"Delete group",null,2,groupID);
				}
				if (userID>=0 && groupID<0) { 	// deleting user
					execUpdate("UPDATE catalog SET userID=NULL WHERE userID="+userID);
					execUpdate("DELETE FROM c_user WHERE id="+userID);
					logAction(5,"Delete user",null,1,userID);
				}
				return numRows;
			}
		};
		return tx.execute();
	}

    ////////////////////////////////////////// user
    
	public synchronized int insertUser(final SUser user){
		checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertUser") {
			protected int updateTransaction() throws Exception {
				PreparedStatement insertStmt = prepareStatement("INSERT INTO c_user VALUES (?,?,?,?,?,?,?,?)");
				// The ID fills the first placeholder and writeUser fills the seven that follow.
				// The VALUES order must match the c_user column order.
				insertStmt.setInt(1,user.ID);
				writeUser(insertStmt,user,2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();
				logAction(5,"Insert user",user.name,1,user.ID);
				return numRows;
			}
		};
		return tx.execute();
	}
	
	public synchronized int replaceUser(final SUser user) {
		checkEnterprise();
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceUser") {
			protected int updateTransaction() throws Exception {
				PreparedStatement replaceStmt = prepareStatement("UPDATE c_user SET name=?, notes=?, password=?, roleID=?, realname=?, email=?, inactive=? "+
																" WHERE id=?");
				// Here the user columns start at 1, and the returned position is the one after
				// them, which is used for the WHERE id.
				int pos = writeUser(replaceStmt,user,1);
				replaceStmt.setInt(pos,user.ID);
				int numRows = replaceStmt.executeUpdate();
				replaceStmt.close();
				logAction(5,"Update user",user.name,1,user.ID);
				return numRows;
			}
		};
		return tx.execute();
	}

	public synchronized int replaceUserFields(final int userID, final SField[] fields, final Map<Integer,SFieldDefinition> fieldDefLookup, final boolean update){
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("replaceUserFields") {
			protected int updateTransaction() throws Exception {
				if (update)
					execUpdate("DELETE FROM c_userField WHERE userID="+userID);
				return replaceFields("c_userField","userID",userID,fields,fieldDefLookup);
			}
		};
		return tx.execute();
	}

}
