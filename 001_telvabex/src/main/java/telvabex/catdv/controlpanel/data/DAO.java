/*
 * Defines the row objects that map database tables and joined query results to plain Java fields.
 * @DbTable names a type's table, and @DbColumn marks mapped fields, with id and seqNo flagging key
 * columns and name giving a column name that differs from the field. Unannotated fields carry
 * working data that the column mapping does not fill. Types without @DbTable, such as
 * FieldSetAndGroup and GroupSettings, hold rows of queries over several tables. Because rows are
 * matched to fields by position, inserting, removing or reordering an annotated field shifts every
 * later value.
 */
package telvabex.catdv.controlpanel.data;

import telvabex.catdv.shared.SVisibilityRules;
import telvabex.catdv.shared.annotations.DbColumn;
import telvabex.catdv.shared.annotations.DbTable;

/**
 * Rows read and written by the DAL. Fields marked @DbColumn are the table's columns, declared in
 * table column order, because rows read with SELECT * are mapped by position. Other fields are
 * working data.
 */
public class DAO {

	/** A clip, loaded by id, with the legacy user field values (index = user field number - 1). */
	@DbTable(name = "clip")
	public static class ClipInfo {
		/**
		 * id = true marks the key column, stored as "id" although the field is ID.
		 */
		@DbColumn(name = "id", id = true) public int ID;
		@DbColumn public int catalogID;
		@DbColumn public String name;
		public String[] userFields;
	}

	/** A field set with, for the group default set named '*', the group's name. */
	public static class FieldSetAndGroup {
		/**
		 * No table annotation: these three columns are the select list of a query, read in this
		 * order.
		 */
		@DbColumn public int fieldSetID;
		@DbColumn public String fieldSetName;
		@DbColumn public String groupName;
	}

	/** A group with its group settings row, if any. */
	public static class GroupSettings {
		@DbColumn public int groupId;
		@DbColumn public String groupName;
		/**
		 * Integer, so a group that has no settings row can hold null here instead of a number.
		 */
		@DbColumn public Integer settingsID;
		@DbColumn public String settingsName;
		@DbColumn public byte[] settings;
	}

	/** Legacy member of a field set: the field definition at one user field position. */
	@DbTable(name = "fieldSetField")
	public static class FieldSetField {
		@DbColumn public int fieldSetID;
		@DbColumn public int fieldDefID;
		@DbColumn public int userFieldIdx;
		/**
		 * Not mapped; stays null unless something sets it after the row is read.
		 */
		public LFieldDefinition fieldDefinition;
	}

	@DbTable(name = "fieldDefinition")
	public static class LFieldDefinition {
		/**
		 * Starts at -1 rather than 0 until a row or the caller sets it.
		 */
		@DbColumn(name = "id", id = true) public int ID = -1;
		@DbColumn public int memberOfClassID;
		/**
		 * The Integer columns here may hold null; the int and boolean ones always carry a value.
		 */
		@DbColumn public Integer fieldGroupID;
		@DbColumn public String identifier;
		@DbColumn public String name;
		@DbColumn public String origin;
		@DbColumn public int pos;
		@DbColumn public Integer userFieldIndex;
		@DbColumn public boolean isMultivalue;
		@DbColumn public int fieldType;
		@DbColumn public Integer valueClassID;
		@DbColumn public boolean isList;
		/**
		 * isEditable and isSearchable start as true for objects built in code, before any column
		 * value is assigned.
		 */
		@DbColumn public boolean isEditable = true;
		@DbColumn public boolean isSearchable = true;
		@DbColumn public boolean isMandatory;
		@DbColumn public String description;
		@DbColumn public String data;
	}

	@DbTable(name = "fieldGroup")
	public static class LFieldGroup {
		@DbColumn(name = "id", id = true) public int ID;
		@DbColumn public String name;
		@DbColumn public String description;
		@DbColumn public int objectClassID;
		@DbColumn public String identifierPrefix;
		@DbColumn public int originType;
		@DbColumn public String originInfo;
		@DbColumn public String visibility;
	}

	/** One field value; written through DAL.insertField into a field table. */
	public static class LField {
		public int fieldDefID;
		/**
		 * No annotations: a plain pair of definition id and text value with no table of its own.
		 */
		public String value;

		public LField(int fieldDefID, String value) {
			this.fieldDefID = fieldDefID;
			this.value = value;
		}
	}

	@DbTable(name = "picklist")
	public static class LPicklist {
		@DbColumn(name = "id", id = true) public int ID;
		@DbColumn public Integer fieldDefID;
		@DbColumn public String attributeID;
		@DbColumn public boolean isExtensible;
		@DbColumn public boolean isKeptSorted;
		@DbColumn public boolean isLocked;
		@DbColumn public boolean savesValues;
		@DbColumn public String linkedField;
		@DbColumn public String packedValues;
		/**
		 * Not mapped; only packedValues is a column.
		 */
		public String[] values;
	}

	@DbTable(name = "viewSet")
	public static class LViewSet {
		@DbColumn(name = "id", id = true) public int ID = -1;
		@DbColumn public String name;
		@DbColumn public String description;
		@DbColumn public int objectClassID;
		@DbColumn public int viewSetType;
		@DbColumn public int viewSetOrder;
		@DbColumn public String visibility;
		/**
		 * Not mapped; only the visibility column is stored.
		 */
		public SVisibilityRules visibilityRules;
	}

	@DbTable(name = "viewDefinition")
	public static class LViewDefinition {
		@DbColumn(name = "id", id = true) public int ID = -1;
		@DbColumn public int viewSetID;
		@DbColumn public int objectClassID;
		@DbColumn public int viewDefType;
		@DbColumn public int viewType;
		@DbColumn public String name;
		@DbColumn public String description;
		@DbColumn public int viewDefOrder;
		@DbColumn public String options;
		@DbColumn public boolean isPredefined;
		@DbColumn public String visibility;
		public SVisibilityRules visibilityRules;
	}

	@DbTable(name = "viewField")
	public static class LViewField {
		@DbColumn(name = "id", id = true) public int ID;
		@DbColumn public int viewDefID;
		@DbColumn public Integer fieldDefID;
		@DbColumn public String attributeID;
		@DbColumn public int fieldOrder;
		@DbColumn public int flags;
		@DbColumn public String options;
	}

	/** Settings rows of the schemas before 4.20, which end with the field set a row belongs to. */
	@DbTable(name = "settings")
	public static class LSettings {
		@DbColumn(name = "id", id = true) public int ID;
		/**
		 * seqNo = true flags the seq column for the mapper; the column is named seq while the
		 * field is seqNo.
		 */
		@DbColumn(name = "seq", seqNo = true) public int seqNo;
		@DbColumn public short type;
		@DbColumn public String name;
		@DbColumn public byte[] value;
		@DbColumn public int userID;
		@DbColumn public Integer groupID;
		@DbColumn public long modified;
		@DbColumn public String visibility;
		/**
		 * Must stay the last annotated field, matching the column that ends these rows.
		 */
		@DbColumn public Integer fieldSetID;
	}

	@DbTable(name = "c_group")
	public static class LGroup {
		@DbColumn(name = "id", id = true) public int ID;
		@DbColumn public String name;
		@DbColumn public String notes;
		@DbColumn public int defaultPerms;
		@DbColumn public String acl;
	}

	@DbTable(name = "marker")
	public static class LMarker {
		@DbColumn(name = "id", id = true) public int ID;
		@DbColumn public int clipID;
		@DbColumn public int inFrame;
		@DbColumn public int outFrame;
		@DbColumn public String name;
		@DbColumn public String category;
		@DbColumn public String description;
	}

	@DbTable(name = "smartFolder")
	public static class LSmartFolder {
		@DbColumn(name = "id", id = true) public int ID;
		@DbColumn(name = "seq", seqNo = true) public int seqNo;
		@DbColumn public String name;
		@DbColumn public String notes;
		/**
		 * userID and groupID are Integer, so either may be null in a stored row.
		 */
		@DbColumn public Integer userID;
		@DbColumn public Integer groupID;
		@DbColumn public long modified;
		@DbColumn public String query;
	}
}
