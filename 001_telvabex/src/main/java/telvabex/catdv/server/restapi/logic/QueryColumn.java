/*
 * Maps the column names that REST API queries use to column descriptors, each holding a table, a
 * property selector, a type flag and a numeric attribute ID, and maps attribute IDs back to
 * columns. Fixed columns come from a static table, which is indexed at class load both by
 * lower-cased "table.selector" and by attribute ID. User-defined fields are built on demand
 * instead. For newer clients they come from field definitions looked up through the DataContext;
 * for older clients they come from a "userFields[Un]" index mapped to attribute IDs from 1000
 * upward. Each type flag is a single bit, so the combined masks can be tested with bitwise AND,
 * which is how QueryOperation matches operators to column types.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.Hashtable;
import java.util.Map;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.shared.SFieldDefinition;

public class QueryColumn
{
	/**
	 * Each type is a distinct power of two, so sets of types can be combined with OR and tested
	 * with AND, while getTypeName recognises only a single bit.
	 */
	public static final int TYPE_INT = 1, TYPE_BOOL = 2, TYPE_CHAR = 4, TYPE_FLOAT = 8, TYPE_NUMBER = 16, TYPE_STRING = 32, TYPE_DATETIME = 64, TYPE_TEXT = 128, TYPE_MULTI_TEXT = 256, TYPE_INT_FRAMES = 512;
	/**
	 * Lists every single-bit type; QueryOperation registers operator signatures by iterating this
	 * array, so a type left out of it gets no operators.
	 */
	public static final int[] ALL_COLUMN_TYPES = new int[]{TYPE_INT, TYPE_BOOL, TYPE_CHAR, TYPE_FLOAT, TYPE_NUMBER, TYPE_STRING, TYPE_DATETIME, TYPE_TEXT, TYPE_MULTI_TEXT, TYPE_INT_FRAMES};
	public static final int TYPE_ANY = (TYPE_INT | TYPE_BOOL | TYPE_CHAR | TYPE_FLOAT | TYPE_NUMBER | TYPE_STRING | TYPE_DATETIME | TYPE_TEXT | TYPE_MULTI_TEXT | TYPE_INT_FRAMES);
	public static final int TYPE_ANY_MULTI = (TYPE_TEXT | TYPE_MULTI_TEXT);
	public static final int TYPE_ANY_TEXT = (TYPE_CHAR | TYPE_STRING | TYPE_TEXT | TYPE_MULTI_TEXT);
	public static final int TYPE_ANY_NUMBER = (TYPE_INT | TYPE_FLOAT | TYPE_NUMBER);

	private String table, propertySelector;
	/**
	 * fieldDefinitionID is -1 for columns not backed by a field definition, which is what the
	 * four-argument constructor passes.
	 */
	public int type, attributeID, fieldDefinitionID;

	public QueryColumn(String table, String propertySelector, int type, int attributeID)
	{
		this(table, propertySelector, type, attributeID, -1);
	}

	public QueryColumn(String table, String propertySelector, int type, int attributeID, int fieldDefinitionID)
	{
		this.table = table;
		this.propertySelector = propertySelector;
		this.type = type;
		this.attributeID = attributeID;
		this.fieldDefinitionID = fieldDefinitionID;
	}

	/**
	 * Several selectors share an attribute ID, for example in and inFrame on 4, events and markers
	 * on 32, and clip.tapeName and tapeInfo.name on 25; name lookup keeps all of them, but the
	 * reverse ID lookup keeps only whichever comes last in this table.
	 */
	private static final QueryColumn[] columns = {
			// clip
			new QueryColumn("clip", "text", TYPE_TEXT, 23),
			new QueryColumn("clip", "anyfield", TYPE_TEXT, 996),
			new QueryColumn("clip", "logtext", TYPE_TEXT, 998),
			new QueryColumn("clip", "anytext", TYPE_TEXT, 999),

			new QueryColumn("clip", "ID", TYPE_INT, 26),
			new QueryColumn("clip", "name", TYPE_STRING, 1),
			new QueryColumn("clip", "tape", TYPE_STRING, 2),
			new QueryColumn("clip", "notes", TYPE_TEXT, 3),
			new QueryColumn("clip", "in", TYPE_INT_FRAMES, 4),
			new QueryColumn("clip", "inFrame", TYPE_INT_FRAMES, 4),
			new QueryColumn("clip", "out", TYPE_INT_FRAMES, 5),
			new QueryColumn("clip", "outFrame", TYPE_INT_FRAMES, 5),
			new QueryColumn("clip", "duration", TYPE_INT_FRAMES, 6),
			new QueryColumn("clip", "durationFrames", TYPE_INT_FRAMES, 6),
			new QueryColumn("clip", "in2", TYPE_INT_FRAMES, 7),
			new QueryColumn("clip", "in2Frame", TYPE_INT_FRAMES, 7),
			new QueryColumn("clip", "out2", TYPE_INT_FRAMES, 8),
			new QueryColumn("clip", "out2Frame", TYPE_INT_FRAMES, 8),
			new QueryColumn("clip", "duration2", TYPE_INT_FRAMES, 9),
			new QueryColumn("clip", "duration2Frames", TYPE_INT_FRAMES, 9),
			new QueryColumn("clip", "bin", TYPE_STRING, 10),
			new QueryColumn("clip", "good", TYPE_CHAR, 11),
			new QueryColumn("clip", "recordedDate", TYPE_DATETIME, 12),
			new QueryColumn("clip", "importNotes", TYPE_TEXT, 13),
			new QueryColumn("clip", "type", TYPE_INT, 14),
			new QueryColumn("clip", "seq", TYPE_INT, 15),
			new QueryColumn("clip", "transition", TYPE_STRING, 16),
			new QueryColumn("clip", "createdDate", TYPE_DATETIME, 37),
			new QueryColumn("clip", "accessedDate", TYPE_DATETIME, 38),
			new QueryColumn("clip", "modifiedDate", TYPE_DATETIME, 17),
			new QueryColumn("clip", "gmtDate", TYPE_DATETIME, 18),
			new QueryColumn("clip", "marked", TYPE_BOOL, 19),
			new QueryColumn("clip", "hidden", TYPE_BOOL, 20),
			new QueryColumn("clip", "format", TYPE_STRING, 21),
			new QueryColumn("clip", "tcFmt", TYPE_INT, 22),
			new QueryColumn("clip", "clockAdjust", TYPE_STRING, 24),
			new QueryColumn("clip", "tapeName", TYPE_STRING, 25),
			new QueryColumn("clip", "clipref", TYPE_STRING, 27),
			new QueryColumn("clip", "status", TYPE_STRING, 29),
			new QueryColumn("clip", "history", TYPE_TEXT, 30),
			new QueryColumn("clip", "events", TYPE_TEXT, 32),
			new QueryColumn("clip", "bigNotes", TYPE_TEXT, 33),
			new QueryColumn("clip", "userID", TYPE_INT, 34),
			new QueryColumn("clip", "rating", TYPE_INT, 35),
			new QueryColumn("clip", "markers", TYPE_TEXT, 32),
			// media
			new QueryColumn("media", "ID", TYPE_INT, 109),
			new QueryColumn("media", "metadata", TYPE_TEXT, 100),
			new QueryColumn("media", "modifiedDate", TYPE_DATETIME, 101),
			new QueryColumn("media", "audioFormat", TYPE_STRING, 102),
			new QueryColumn("media", "videoFormat", TYPE_STRING, 103),
			new QueryColumn("media", "importer", TYPE_STRING, 104),
			new QueryColumn("media", "technical", TYPE_STRING, 105),
			new QueryColumn("media", "fileDir", TYPE_STRING, 108),
			new QueryColumn("media", "fileName", TYPE_STRING, 106),
			new QueryColumn("media", "filePath", TYPE_STRING, 107),
			new QueryColumn("media", "archiveStatus", TYPE_STRING, 110),
			new QueryColumn("media", "aspectRatio", TYPE_FLOAT, 111),
			new QueryColumn("media", "fileSize", TYPE_INT, 112),
			// catalog
			new QueryColumn("catalog", "ID", TYPE_INT, 208),
			new QueryColumn("catalog", "userID", TYPE_INT, 202),
			new QueryColumn("catalog", "groupID", TYPE_INT, 203),
			new QueryColumn("catalog", "name", TYPE_STRING, 200),
			new QueryColumn("catalog", "comment", TYPE_TEXT, 201),
			new QueryColumn("catalog", "createdDate", TYPE_DATETIME, 204),
			new QueryColumn("catalog", "extendedDate", TYPE_DATETIME, 205),
			new QueryColumn("catalog", "savedDate", TYPE_DATETIME, 206),
			new QueryColumn("catalog", "publishedDate", TYPE_DATETIME, 207),
			// tapeInfo
			new QueryColumn("tapeInfo", "name", TYPE_STRING, 25),
			new QueryColumn("tapeInfo", "description", TYPE_TEXT, 250),
			new QueryColumn("tapeInfo", "notes", TYPE_TEXT, 251),
			new QueryColumn("tapeInfo", "location", TYPE_STRING, 252),
			new QueryColumn("tapeInfo", "format", TYPE_STRING, 253),
			new QueryColumn("tapeInfo", "history", TYPE_TEXT, 254),
			new QueryColumn("tapeInfo", "reel", TYPE_STRING, 255),
			new QueryColumn("tapeInfo", "videographer", TYPE_STRING, 256),
			new QueryColumn("tapeInfo", "project", TYPE_STRING, 257),
			new QueryColumn("tapeInfo", "status", TYPE_STRING, 258),
			new QueryColumn("tapeInfo", "subject", TYPE_STRING, 259),
			new QueryColumn("tapeInfo", "media", TYPE_STRING, 260),
			new QueryColumn("tapeInfo", "createdDate", TYPE_DATETIME, 261),
			new QueryColumn("tapeInfo", "loggedDate", TYPE_DATETIME, 262),
			new QueryColumn("tapeInfo", "modifiedDate", TYPE_DATETIME, 263),
			// importSource
			new QueryColumn("importSource", "ID", TYPE_INT, 303),
			new QueryColumn("importSource", "metadata", TYPE_TEXT, 300),
			new QueryColumn("importSource", "file", TYPE_STRING, 301),
			new QueryColumn("importSource", "importedDate", TYPE_DATETIME, 302),
			new QueryColumn("importSource", "fileDate", TYPE_DATETIME, 304),
			// event
			new QueryColumn("event", "name", TYPE_STRING, 350),
			new QueryColumn("event", "description", TYPE_TEXT, 351),
			new QueryColumn("event", "metadata", TYPE_TEXT, 352),
			new QueryColumn("event", "history", TYPE_TEXT, 353),
			new QueryColumn("event", "startDate", TYPE_DATETIME, 354),
			new QueryColumn("event", "endDate", TYPE_DATETIME, 355),
			// cliplist
			new QueryColumn("cliplist", "id", TYPE_INT, 31),
			// custom object
			new QueryColumn("customObject", "id", TYPE_INT, 400),
			new QueryColumn("customObject", "objectClassID", TYPE_INT, 401),
			new QueryColumn("customObject", "name", TYPE_TEXT, 402),
			new QueryColumn("customObject", "lastModifiedDate", TYPE_DATETIME, 403),
			new QueryColumn("customObject", "createdDate", TYPE_DATETIME, 404),
	};

	private static final Map<String, QueryColumn> columnMap = new Hashtable<String, QueryColumn>();
	private static final Map<Integer, QueryColumn> attributeIDMap = new Hashtable<Integer, QueryColumn>();

	static
	{
		for (int i = 0; i < columns.length; i++)
		{
			QueryColumn col = columns[i];
			// Keys are lower-cased, so name lookups ignore case: "Clip.Name" and "clip.name" both
			// hit the key "clip.name".
			columnMap.put((col.table + "." + col.propertySelector).toLowerCase(), col);
			// A later entry with the same ID replaces an earlier one, which is why reverse lookup
			// of 4 yields inFrame rather than in.
			attributeIDMap.put(col.attributeID, col);
		}
	}

	/**
	 * Rebuilds the client-facing name. Bracketed selectors are appended directly ("clip" plus
	 * "[abc]" gives "clip[abc]"), and other selectors are joined with a dot. Clients below version
	 * 5 get "id" in place of "ID".
	 */
	public String getFullyQualifiedName(int clientVersion)
	{
		if (clientVersion < 5 && propertySelector.equals("ID"))
			return table + ".id"; // lower-case for backward compatibility (v4)
		return table + (propertySelector.startsWith("[") ? propertySelector : ("." + propertySelector));
	}

	/**
	 * Resolves a client-supplied column name and returns null when nothing matches. The name is
	 * normalised first: it gets a clip prefix if needed, and the importSrc, importDate and "tape."
	 * aliases are rewritten. Because a bare "tape" has already become "clip.tape" by then, only a
	 * dotted "tape." prefix is mapped to tapeInfo.
	 */
	public static QueryColumn get(DataContext context, String name)
	{
		// && binds tighter than ||, so "userFields[U2]" still gets the "clip." prefix even though
		// it contains a bracket.
		if (!name.contains("[") && !name.contains(".") || name.startsWith("userFields"))
			name = "clip." + name;
		if (name.startsWith("importSrc"))
			name = name.replace("importSrc", "importSource");
		if (name.startsWith("importSource.importDate"))
			name = name.replace("importSource.importDate", "importSource.importedDate");
		if (name.startsWith("tape."))
			name = name.replace("tape.", "tapeInfo.");

		if (name.contains("["))
		{
			// some kind of user defined field

			if (context.clientSupportsNewMetadataModel())
			{
				// The table is the text before the first "[", or before the first "." when a dot
				// comes earlier: both "clip.userFields[abc]" and "clip[abc]" give "clip".
				String table = name.substring(0, name.indexOf("["));
				if (table.contains("."))
					table = name.substring(0, name.indexOf("."));
				int memberOfClassID = ObjectClassData.getClassIDFromClassIdentifier(context, table);
				String fieldIdentifier = name.substring(name.indexOf("[") + 1, name.lastIndexOf("]"));
				SFieldDefinition fieldDef = FieldData.getFieldDefinition(context, memberOfClassID, fieldIdentifier);
				if (fieldDef != null)
				{
					int attributeID;
					// Attribute IDs 501 to 505 encode the owning object class, with 510 for any
					// other class; the ID-based get below decodes only 501 to 504.
					switch(memberOfClassID)
					{
					case 2: attributeID = 501; break;
					case 4: attributeID = 502; break;
					case 5: attributeID = 503; break;
					case 1: attributeID = 504; break;
					case 3: attributeID = 505; break;
					default: attributeID = 510;
					}

					FieldTypes.FieldType fieldType = FieldTypes.getFieldTypeByID(fieldDef.fieldType);
					int type;
					// Field types 5 and 27 are queried as dates and type 7 as a number; every
					// other field type is treated as text, with the choice between multi-text and
					// plain text depending on the field type's multi-value flag.
					if (fieldDef.fieldType == 5 || fieldDef.fieldType == 27)
						type = TYPE_DATETIME;
					else if (fieldDef.fieldType == 7)
						type = TYPE_NUMBER;
					else if (fieldType.isMultiValue)
						type = TYPE_MULTI_TEXT;
					else
						type = TYPE_TEXT;
					// The selector keeps its brackets, so getFullyQualifiedName renders this
					// column as, for example, "clip[abc]".
					return new QueryColumn(table, "[" + fieldIdentifier + "]", type, attributeID, fieldDef.ID);
				}
				else
					return null;
			}
			else
			{
				try
				{
					// Clients on the older model can address only numbered clip user fields.
					if (!name.startsWith("clip.userFields["))
						return null;
					// Parses the number between "clip.userFields[U" and the final character:
					// "clip.userFields[U3]" gives index 2 and attribute ID 1002. A non-numeric
					// value ends in the catch below and returns null.
					int index = Integer.parseInt(name.substring("clip.userFields[U".length(), name.length()-1)) - 1;
					return new QueryColumn("clip", "userFields[U" + (index+1) + "]", TYPE_TEXT, 1000 + index);
				}
				catch(NumberFormatException ex)
				{
					return null;
				}
			}
		}
		else
		{
			QueryColumn col = columnMap.get(name.toLowerCase());
			// An unmatched dotted name falls back to the custom-object columns, so "myClass.name"
			// is retried as "customobject.name". This also covers bare names, which by now carry
			// the "clip." prefix.
			if (col == null && name.contains("."))
			{
				// default to custom object
				name = name.substring(name.indexOf(".") + 1);
				col = columnMap.get("customobject." + name.toLowerCase());
			}
			return col;
		}
	}

	/**
	 * Maps an attribute ID, plus a field definition ID for user-defined fields, back to a column,
	 * reversing the name-based get. For fixed columns the map lookup may return null for an
	 * unknown ID, and for a shared ID it returns the last table entry.
	 */
	public static QueryColumn get(DataContext context, int attributeID, int fieldDefinitionID)
	{
		// IDs from 1000 upward are numbered user fields: 1002 becomes "userFields[U3]", which
		// inverts the parse in the name-based get.
		if (attributeID >= 1000)
		{
			int index = attributeID - 1000;
			return new QueryColumn("clip", "userFields[U" + (index+1) + "]", TYPE_TEXT, attributeID);
		}
		else if (attributeID >= 500 && attributeID <= 550)
		{
			// Only the definition's multi-value flag is consulted here, so every column built on
			// this path is typed as text or multi-text.
			SFieldDefinition fieldDef = FieldData.getFieldDefinition(context, fieldDefinitionID);
			int type = fieldDef.isMultivalue ? TYPE_MULTI_TEXT : TYPE_TEXT;
			// Unlike the name-based path, which stores "[identifier]" as the selector, these cases
			// build per-table selectors such as "metadata[abc]" on media.
			switch(attributeID)
			{
			case 501:
				return new QueryColumn("clip", "userFields[" + fieldDef.identifier + "]", type, attributeID, fieldDefinitionID);
			case 502:
				return new QueryColumn("media", "metadata[" + fieldDef.identifier + "]", type, attributeID, fieldDefinitionID);
			case 503:
				return new QueryColumn("importSource", "metadata[" + fieldDef.identifier + "]", type, attributeID, fieldDefinitionID);
			case 504:
				return new QueryColumn("catalog", "metadata[" + fieldDef.identifier + "]", type, attributeID, fieldDefinitionID);
			// Any other ID from 500 to 550, including 505 and 510, throws rather than returning
			// null.
			default:
				throw new IllegalArgumentException("Unsupported field attributeID " + attributeID);
			}
		}
		else
			return attributeIDMap.get(attributeID);
	}

	/**
	 * Returns "unknown" for combined masks such as TYPE_ANY_TEXT, because only single flags match
	 * a case.
	 */
	public static String getTypeName(int type)
	{
		switch(type)
		{
			case TYPE_INT: return "int";
			case TYPE_BOOL: return "bool";
			case TYPE_CHAR: return "char";
			case TYPE_FLOAT: return "float";
			case TYPE_NUMBER: return "number";
			case TYPE_STRING: return "string";
			case TYPE_DATETIME: return "datetime";
			case TYPE_TEXT: return "text";
			case TYPE_MULTI_TEXT: return "multi-text";
			case TYPE_INT_FRAMES: return "timecode";
			default: return "unknown";
		}
	}
}
