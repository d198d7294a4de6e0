/*
 * Adapts the shared SQL repository to SQL Server. The temp table names start with #, which SQL
 * Server treats as temporary tables private to the session. Each create method builds its table
 * and a nonclustered index on first use and records that in a boolean flag. onConnectionClosed
 * clears every flag so the next connection rebuilds the tables. The remaining hooks emit T-SQL
 * fragments such as CASE in place of GREATEST, + concatenation, N'' Unicode literals, bracket
 * quoting and bracket escaping inside LIKE patterns.
 */
package telvabex.catdv.server.data.sql;

import java.sql.SQLException;

import telvabex.common.data.DbConnectionInfo;

public class SQLRepository_SqlServer extends SQLRepository
{
	// Temp tables
	private boolean createdTmpClipTable1 = false;
	private boolean createdTmpClipTable2 = false;
	private boolean createdTmpIDsTable = false;
	private boolean createdTmpIDs2Table = false;
	private boolean createdTmpCatalogIDTable = false;

	public SQLRepository_SqlServer(DbConnectionInfo dbConnectionInfo, String logUser, String logHost, boolean isClient, int serverEdition)
	{
		super(dbConnectionInfo);
		
		useSubSelects = true;
		useTop = true;
		
		// SqlServer treats temp tables specially...
		tempClipsTable = "#tmpClips";
		tempClips2Table = "#tmpClips2";
		tempIDsTable = "#tmpIDs";
		tempIDs2Table = "#tmpIDs2";
		tempCatalogIDTable = "#createdTmpCatalogIDTable";

		hasPartialIndexes = false;

		init(logUser, logHost, isClient, serverEdition);
	}

	/**
	 * A # table disappears along with the session that created it, so all flags reset and each
	 * create method builds its table again on next use.
	 */
	public void onConnectionClosed()
	{
		// Temp tables:
		createdTmpClipTable1 = false;
		createdTmpClipTable2 = false;
		createdTmpIDsTable = false;
		createdTmpIDs2Table = false;
		createdTmpCatalogIDTable = false;
	}

	protected void createTmpClipsTable()
	{
		if (!createdTmpClipTable1)
		{
			safeExecUpdate("CREATE TABLE " + tempClipsTable + " ( clipID INT NOT NULL, sourceMediaID INT, importSourceID INT, modifyDate BIGINT)");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpClip_idx ON " + tempClipsTable + " ( clipID)");
			// The flag is set once both statements return, so later calls on this connection skip
			// creation, and a failed create is not retried until onConnectionClosed.
			createdTmpClipTable1 = true;
		}
	}
	protected void clearTmpClipsTable() throws SQLException
	{
		// DELETE empties the table but keeps it and its index, so the create flag stays valid.
		execUpdate("DELETE FROM " + tempClipsTable);
	}

	protected void createTmpClips2Table()
	{
		if (!createdTmpClipTable2)
		{
			safeExecUpdate("CREATE TABLE " + tempClips2Table + " ( clipID INT NOT NULL, sourceMediaID INT, importSourceID INT, modifyDate BIGINT)");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpClip2_idx ON " + tempClips2Table + " ( clipID)");
			createdTmpClipTable2 = true;
		}
	}
	protected void clearTmpClips2Table() throws SQLException
	{
		execUpdate("DELETE FROM " + tempClips2Table);
	}

	protected void createTmpIDsTable()
	{
		if (!createdTmpIDsTable)
		{
			safeExecUpdate("CREATE TABLE " + tempIDsTable + " ( id INT )");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpID_idx ON " + tempIDsTable + " (id)");
			createdTmpIDsTable = true;
		}
	}
	protected void clearTmpIDsTable() throws SQLException
	{
		execUpdate("DELETE FROM " + tempIDsTable);
	}

	protected void createTmpIDs2Table()
	{
		if (!createdTmpIDs2Table)
		{
			safeExecUpdate("CREATE TABLE " + tempIDs2Table + " ( id INT )");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpID2_idx ON " + tempIDs2Table + " (id)");
			createdTmpIDs2Table = true;
		}
	}
	protected void clearTmpIDs2Table() throws SQLException
	{
		execUpdate("DELETE FROM " + tempIDs2Table);
	}

	protected void createTmpCatalogIDTable()
	{
		if (!createdTmpCatalogIDTable)
		{
			safeExecUpdate("CREATE TABLE " + tempCatalogIDTable + " ( catalogID INT )");
			safeExecUpdate("CREATE NONCLUSTERED INDEX tmpCatalogID_idx ON " + tempCatalogIDTable + " (catalogID)");
			createdTmpCatalogIDTable = true;
		}
	}
	protected void clearTmpCatalogIDTable() throws SQLException
	{
		execUpdate("DELETE FROM " + tempCatalogIDTable);
	}
	
	protected String sqlMax(String value1, String value2)
	{
		// Both values appear twice in the text, e.g. a=3, b=5 gives 3>5 false, so the ELSE branch
		// yields 5.
		return "(CASE WHEN "+value1+">"+value2+" THEN "+value1+" ELSE "+value2+" END)";
	}

	protected String sqlRegExp(SQLRepositorySearch.QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase)
	{
		// Builds a LIKE comparison on column.expr, using escValue as the pattern.
		return column.expr + " LIKE '" + escValue + "'";
	}

	/**
	 * Joins the fragments with the + operator, e.g. {"a","b"} gives (a + b).
	 */
	protected String sqlConcat(String[] strings)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < strings.length; i++)
		{
			if (i > 0)
				sb.append(" + ");
			sb.append(strings[i]);
		}
		sb.append(")");
		return sb.toString();
	}

	protected String sqlCase(String conditionClause, String trueClause, String falseClause)
	{
		return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)";
	}

	protected String sqlCastToString(String column)
	{
		// NVARCHAR(MAX) keeps Unicode and places no length limit on the converted text.
		return "CONVERT(NVARCHAR(MAX)," + column + ")";
	}

	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst)
	{
		String clause = "";

		if (queryMostRecentFirst)
			clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";

		// Only the optional ordering is returned; maxRowsToFetch does not appear in this clause.
		return clause;
	}


	protected String quote(String string)
	{
		// Brackets delimit the identifier, so names containing spaces or reserved words can be
		// used.
		return "[" + string + "]";
	}

	protected String sqlStringOperand(String operand, boolean ignoreCase)
	{
		return ignoreCase ? "UPPER(" + operand + ")" : operand;
	}

	protected String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase)
	{
		// The N prefix makes the literal Unicode; prefix and suffix are not escaped, so wildcards
		// in them stay active.
		String escaped = "N'" + prefix + sqlEscape(string != null ? string : "", true) + suffix + "'";
		return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
	}
	protected String sqlStringLiteral(String string, boolean ignoreCase)
	{
		String escaped = "N'" + sqlEscape(string != null ? string : "", false) + "'";
		return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
	}
	protected String sqlEscape(String s, boolean match)
	{
		// Quotes are doubled, and in match mode %, _ and [ are each wrapped in brackets, so
		// "50%_[a]" becomes 50[%][_][[]a].
		if (s == null)
			return null;
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\'')
				buff.append("''");
			else if (match && c == '%')
				buff.append("[%]");
			else if (match && c == '_')
				buff.append("[_]");
			else if (match && c == '[')
				buff.append("[[]");
			else
				buff.append(c);
		}
		return buff.toString();
	}
	protected String sqlConvertToNumber(String column)
	{
		return "CONVERT(DECIMAL, " + column + ")";
	}
}
