/*
 * Adapts the shared SQL repository to Oracle by overriding its dialect hooks with Oracle syntax
 * (GREATEST, || concatenation, REGEXP_INSTR, TO_CHAR, TO_NUMBER, FETCH FIRST) and by drawing new
 * ids from the maxId sequence. Thumbnails are stored in two steps. writeThumbnail binds an empty
 * BLOB into the row. insertThumbnail or replaceThumbnail then reselects the image column and
 * streams jpegData into it through the Oracle driver's BLOB. readThumbnail reads the columns back
 * in the same order writeThumbnail binds them.
 */
package telvabex.catdv.server.data.sql;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

import telvabex.catdv.shared.SThumbnail;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbConnectionInfo;

public class SQLRepository_Oracle extends SQLRepository
{
	SQLRepository_Oracle(DbConnectionInfo dbConnectionInfo, String logUser, String logHost, boolean isClient, int serverEdition)
	{		
		super(dbConnectionInfo);
		
		// Dialect flags are set after the superclass constructor but before init, so whatever init
		// runs already sees the Oracle settings.
		useSubSelects = true;

		hasPartialIndexes = false;
		
		init(logUser, logHost, isClient, serverEdition);		
	}
	
	/**
	 * Reads maxId.nextVal from the dual pseudo-table; every call advances the sequence, so
	 * consecutive calls never return the same value.
	 */
	public int getNextID()
	{
		try
		{
			Statement stmt = getConnection().createStatement();
			
			ResultSet rs = stmt.executeQuery("SELECT maxId.nextVal FROM dual");
			rs.next();
			int nextVal = rs.getInt(1);
			rs.close();
			
			stmt.close();
			return nextVal;
		}
		catch (SQLException se)
		{
			// reportError hands back the exception to throw, so every failure leaves the method by
			// an exception rather than by returning a value.
			throw reportError(se, "getNextID");
		}
	}
	
	protected String sqlMax(String value1, String value2)
	{
		return "GREATEST(" + value1 + "," + value2 + ")";
	}
	
	protected String sqlCase(String conditionClause, String trueClause, String falseClause)
	{
		return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)";
	}
	
	/**
	 * Joins the fragments with Oracle's || operator inside one pair of parentheses, e.g.
	 * {"a","'-'","b"} gives (a || '-' || b); an empty array gives ().
	 */
	protected String sqlConcat(String[] strings)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < strings.length; i++)
		{
			if (i > 0)
				sb.append(" || ");
			sb.append(strings[i]);
		}
		sb.append(")");
		return sb.toString();
	}
	
	protected String sqlRegExp(SQLRepositorySearch.QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase)
	{
		// REGEXP_INSTR's extra arguments are start position 1, first occurrence, return the match
		// start (0), and the 'i' case-insensitive flag; the function returns 0 when nothing
		// matches, hence the > 0 test.
		String matchParam = ignoreCase ? ",1,1,0,'i'" : "";
		if (matchWord)
			return "REGEXP_INSTR(" + column + ",'\\b" + escValue + "\\b'" + matchParam + ") > 0";
		else
			return "REGEXP_INSTR(" + column + ",'" + escValue + "'" + matchParam + ") > 0";
	}
	
	/**
	 * Takes a fresh sequence value, so calling this consumes an id exactly as getNextID does.
	 */
	public Integer getCurrentMaxID()
	{
		return Integer.valueOf(getNextID());
	}
	
	public int insertThumbnail(final SThumbnail sThumbnail)
	{
		DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertThumbnail")
		{
			@Override
			protected int updateTransaction() throws Exception
			{
				// Insert row, with empty BLOB, then populate the blob using OracleResultSet.getBLOB
				PreparedStatement insertStmt = SQLRepository_Oracle.this.prepareStatement("INSERT INTO thumbnail VALUES (?,?,?,?,?,?,?,?,?)");
				// The nine placeholders are the id followed by the eight columns that
				// writeThumbnail binds from index 2, ending at dvInfo in position 9.
				insertStmt.setInt(1, sThumbnail.ID);
				SQLRepository_Oracle.this.writeThumbnail(insertStmt, sThumbnail, 2);
				int numRows = insertStmt.executeUpdate();
				insertStmt.close();

				// Oracle-specific code to set the BLOB:
				ResultSet rs = execQuery("SELECT image FROM thumbnail WHERE id=" + sThumbnail.ID);
				rs.next();
				BLOB blob = ((OracleResultSet)rs).getBLOB(1);
				// Writing starts at position 1 (BLOB offsets are 1-based), so jpegData replaces
				// the empty content from the start.
				OutputStream outstream = blob.setBinaryStream(1L);
				outstream.write(sThumbnail.jpegData);
				outstream.close();

				rs.close();
				
				return numRows;
			}
		};
		return tx.execute().intValue();
	}

	public boolean replaceThumbnail(final SThumbnail sThumbnail)
	{
		// The base class rewrites the row first; if that reports failure, the image is left
		// untouched and false is returned.
		if (!super.replaceThumbnail(sThumbnail))
			return false;

		DbConnection.Transaction<Boolean> tx = new DbConnection.Transaction<Boolean>("replaceThumbnail")
		{
			@Override
			protected Boolean transaction() throws Exception
			{
				// Oracle-specific code to set the BLOB:
				ResultSet rs = execQuery("SELECT image FROM thumbnail WHERE id=" + sThumbnail.ID + " FOR UPDATE");
				boolean success = rs.next();
				if (success)
				{
					BLOB blob = ((OracleResultSet)rs).getBLOB(1);
					OutputStream outstream = blob.setBinaryStream(1L);
					outstream.write(sThumbnail.jpegData);
					outstream.close();
				}
				rs.close();
				
				return success;
			}
		};
		return tx.execute().booleanValue();
	}
	
	protected SThumbnail readThumbnail(ResultSet rset) throws SQLException
	{
		// Columns are read positionally in the table's order: id, mediaID, mediaFrame,
		// orientation, image, recDate, tcFrame, tcFmt, dvInfo.
		SThumbnail tb = new SThumbnail(0);

		int index = 1;
		tb.ID = rset.getInt(index++);
		tb.mediaID				= rset.getInt(index++);
		tb.mediaFrame			= rset.getInt(index++);
		tb.orientation			= rset.getShort(index++);

		java.sql.Blob blob		= rset.getBlob(index++);
		if (blob != null)
		{
			long len = blob.length();
			// The length is narrowed to int for getBytes, whose position argument is 1-based; a
			// null image leaves jpegData as the constructor set it.
			tb.jpegData = blob.getBytes(1, (int)len);
			if (DEBUG)
				System.out.println(tb + ", blob len=" + len);
		}

		tb.recDate				= rset.getLong(index++);
		tb.tcFrame 				= rset.getInt(index++);
		tb.tcFmt				= rset.getShort(index++);
		tb.dvInfo				= rset.getString(index++);
		
		return tb;
	}

	protected int writeThumbnail(PreparedStatement stmt, SThumbnail tb, int index) throws SQLException
	{
		// The image column gets an empty BLOB placeholder here; the real bytes are streamed in
		// after the row exists.
		BLOB blob = BLOB.getEmptyBLOB();

		stmt.setInt(index++, tb.mediaID);
		stmt.setInt(index++, tb.mediaFrame);
		stmt.setShort(index++, tb.orientation);
		stmt.setBlob(index++, blob);
		stmt.setLong(index++, tb.recDate);
		stmt.setInt(index++, tb.tcFrame);
		stmt.setShort(index++, tb.tcFmt);
		stmt.setString(index++, tb.dvInfo);

		// Returns the next free placeholder index, e.g. a start of 2 binds eight values and
		// returns 10.
		return index;
	}

	/**
	 * The create methods do nothing on Oracle; each clear method empties its table with TRUNCATE.
	 */
	protected void createTmpClipsTable()
	{
	}
	protected void clearTmpClipsTable() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempClipsTable);
	}

	protected void createTmpClips2Table()
	{
	}
	protected void clearTmpClips2Table() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempClips2Table);
	}

	protected void createTmpIDsTable()
	{
	}
	protected void clearTmpIDsTable() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempIDsTable);
	}

	protected void createTmpIDs2Table()
	{
	}
	protected void clearTmpIDs2Table() throws SQLException
	{
		execUpdate("TRUNCATE TABLE " + tempIDs2Table);
	}

	protected void createTmpCatalogIDTable()
	{
	}
	protected void clearTmpCatalogIDTable() throws SQLException 
	{
		execUpdate("TRUNCATE TABLE " + tempCatalogIDTable);
	}

	protected String sqlStringOperand(String operand, boolean ignoreCase)
	{
		return ignoreCase ? "UPPER(" + operand + ")" : operand;
	}
	protected String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase)
	{
		// prefix and suffix are added outside escaping, so wildcards in them stay active, e.g.
		// "%", "50%", "%" gives '%50\%%'; a null string counts as empty.
		String escaped = "'" + prefix + sqlEscape(string != null ? string : "", true) + suffix + "'";
		return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
	}
	protected String sqlStringLiteral(String string, boolean ignoreCase)
	{
		String escaped = "'" + sqlEscape(string != null ? string : "", false) + "'";
		return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
	}
	protected String sqlCastToString(String column)
	{
		return "TO_CHAR(" + column + ")";
	}
	protected String quote(String string)
	{
		return "\"" + string + "\"";
	}
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst)
	{
		// Note the space at the start. The row cap follows any ordering, so the rows kept are the
		// first ones in that order.
		String clause = "";

		if (queryMostRecentFirst)
			clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";

		// The row cap is appended even when no ordering was requested.
		clause += " FETCH FIRST " + maxRowsToFetch + " ROWS ONLY";
		return clause;
	}
	protected String sqlEscape(String s, boolean match)
	{
		// A quote is doubled, and in match mode %, _ and \ get a leading backslash, so "it's_x"
		// becomes it''s\_x.
		if (s == null)
			return null;
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\'')
				buff.append('\'');
			if (match && (c == '%' || c == '_' || c == '\\'))
				buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}
	protected String sqlConvertToNumber(String column)
	{
		return "TO_NUMBER(" + column + ")";
	}
}
