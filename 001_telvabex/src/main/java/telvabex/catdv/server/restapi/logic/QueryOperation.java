/*
 * Catalogue of query operators, each pairing a numeric operation ID with an operator name and a
 * mask of the QueryColumn types it applies to. At class load the table is indexed twice: by
 * operation ID, and by a signature key made of the lower-cased name plus one single type flag.
 * Because of the signature key, one name such as "eq" resolves to different IDs for text, date,
 * timecode and numeric columns. A name is resolved against a column's type with get(String, int),
 * and a stored ID with get(int).
 */
package telvabex.catdv.server.restapi.logic;

import java.util.Hashtable;
import java.util.Map;

public class QueryOperation
{
	public int operationID;
	public String op;
	/**
	 * Bitmask of the QueryColumn type flags this operator accepts.
	 */
	public int types;

	public QueryOperation(int operationID, String op, int types)
	{
		this.operationID = operationID;
		this.op = op;
		this.types = types;
	}

	/**
	 * Several names share one ID as aliases, such as has and contains, or le and before; ID 8 is
	 * shared by hasAll and includesAll. Both numeric isBlank entries register the same signatures,
	 * so name lookup finds the later one, 59.
	 */
	private static final QueryOperation[] queryOps = {
		new QueryOperation(0, "has", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(0, "contains", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(1, "eq", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(2, "startsWith", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(3, "endsWith", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(4, "isBlank", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(5, "isOneOf", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(6, "hasOneOf", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(7, "regex", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(8, "hasAll", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(9, "like", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(10, "word", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(10, "hasWord", QueryColumn.TYPE_ANY_TEXT),
		new QueryOperation(11, "multi", QueryColumn.TYPE_ANY_MULTI),
		new QueryOperation(11, "includes", QueryColumn.TYPE_ANY_MULTI),
		new QueryOperation(8, "includesAll", QueryColumn.TYPE_ANY_MULTI),

		new QueryOperation(16, "eq", QueryColumn.TYPE_DATETIME),
		new QueryOperation(17, "le", QueryColumn.TYPE_DATETIME),
		new QueryOperation(17, "before", QueryColumn.TYPE_DATETIME),
		new QueryOperation(18, "ge", QueryColumn.TYPE_DATETIME),
		new QueryOperation(18, "after", QueryColumn.TYPE_DATETIME),
		new QueryOperation(19, "between", QueryColumn.TYPE_DATETIME),
		new QueryOperation(20, "near", QueryColumn.TYPE_DATETIME),
		new QueryOperation(21, "isBlank", QueryColumn.TYPE_DATETIME),
		new QueryOperation(22, "older", QueryColumn.TYPE_DATETIME),
		new QueryOperation(23, "newer", QueryColumn.TYPE_DATETIME),

		new QueryOperation(32, "eq", QueryColumn.TYPE_INT_FRAMES),
		new QueryOperation(33, "le", QueryColumn.TYPE_INT_FRAMES),
		new QueryOperation(33, "before", QueryColumn.TYPE_INT_FRAMES),
		new QueryOperation(34, "ge", QueryColumn.TYPE_INT_FRAMES),
		new QueryOperation(34, "after", QueryColumn.TYPE_INT_FRAMES),
		new QueryOperation(35, "between", QueryColumn.TYPE_INT_FRAMES),
		new QueryOperation(36, "isBlank", QueryColumn.TYPE_INT_FRAMES),

		new QueryOperation(48, "isTrue", QueryColumn.TYPE_BOOL),
		new QueryOperation(49, "isFalse", QueryColumn.TYPE_BOOL),

		new QueryOperation(64, "eq", QueryColumn.TYPE_ANY_NUMBER),
		new QueryOperation(65, "isOneOf", QueryColumn.TYPE_ANY_NUMBER),
		new QueryOperation(66, "isBlank", QueryColumn.TYPE_ANY_NUMBER),

		new QueryOperation(61, "gt", QueryColumn.TYPE_ANY_NUMBER),
		new QueryOperation(56, "ge", QueryColumn.TYPE_ANY_NUMBER),
		new QueryOperation(57, "lt", QueryColumn.TYPE_ANY_NUMBER),
		new QueryOperation(60, "le", QueryColumn.TYPE_ANY_NUMBER),
		new QueryOperation(58, "between", QueryColumn.TYPE_ANY_NUMBER),
		new QueryOperation(59, "isBlank", QueryColumn.TYPE_ANY_NUMBER),

		new QueryOperation(152, "sql", QueryColumn.TYPE_ANY),
		new QueryOperation(153, "sig", QueryColumn.TYPE_ANY_TEXT),
	};

	private static final Map<Integer, QueryOperation> operationIDMap = new Hashtable<Integer, QueryOperation>();
	private static final Map<String, QueryOperation> opSignatureMap = new Hashtable<String, QueryOperation>();

	static
	{
		for (int i = 0; i < queryOps.length; i++)
		{
			QueryOperation op = queryOps[i];
			// Duplicate IDs overwrite each other, so get(int) returns the last alias listed: 0
			// gives "contains" and 8 gives "includesAll".
			operationIDMap.put(op.operationID, op);
			// Registers one key per single type bit: the text "eq" registers "eq.4", "eq.32",
			// "eq.128" and "eq.256", while the date "eq" registers "eq.64".
			for(int type : QueryColumn.ALL_COLUMN_TYPES)
				if ((op.types & type) != 0)
					opSignatureMap.put(op.op.toLowerCase() + "." + Integer.toString(type), op);
		}
	}

	public static QueryOperation get(int operationID)
	{
		return operationIDMap.get(operationID);
	}

	/**
	 * The type must be a single flag, because keys are built per bit; a combined mask finds
	 * nothing and returns null. Matching ignores case: get("Before_2", 64) looks up "before.64"
	 * and yields operation 17.
	 */
	public static QueryOperation get(String opName, int type)
	{
		int start = opName.indexOf('_'); // ignore any "_suffix" on the op name, e.g. "eq_1"
		if (start != -1)
			opName = opName.substring(0, start);
		return opSignatureMap.get(opName.toLowerCase() + "." + Integer.toString(type));
	}
}
