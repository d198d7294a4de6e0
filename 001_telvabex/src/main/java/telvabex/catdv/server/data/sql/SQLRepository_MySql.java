/*
 * Adapts the shared SQL repository to MySQL. The constructor sets the base-class flags and then
 * calls init. The overrides create and empty indexed temporary tables, optionally using the MEMORY
 * engine, and return MySQL-specific SQL fragments such as IF, GREATEST, CONCAT and BINARY
 * comparisons. Both getDatabaseSize and appendTableSizes read SHOW TABLE STATUS. The first sums
 * the data lengths of all tables; the second builds a per-table report of row counts and sizes,
 * warns when storage engines are mixed, and returns the clip row count. The literal builders pass
 * user text through sqlEscape, which follows MySQL's backslash escaping.
 */
package telvabex.catdv.server.data.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import telvabex.common.data.DbConnectionInfo;

public class SQLRepository_MySql extends SQLRepository {

	/**
	 * Temporary tables use the MEMORY engine unless the catdv.inMemoryTables property is set to
	 * anything other than "true".
	 */
	private boolean useInMemoryTempTables = System.getProperty("catdv.inMemoryTables","true").equals("true");

	public SQLRepository_MySql(DbConnectionInfo dbConnectionInfo,
			String logUser, String logHost, boolean isClient,
			int serverEdition) {

		super(dbConnectionInfo);
		// Boolean.getBoolean is true only when the catdv.subselects property equals "true",
		// ignoring case, so sub-selects are off by default.
		useSubSelects = Boolean.getBoolean("catdv.subselects");
		allowUnsafe = true;
		hasPartialIndexes = true;
		useMySQLdelete = true;

		Properties props = new Properties();
		props.setProperty("characterEncoding","UTF-8");

		init(logUser, logHost, isClient, serverEdition);
	}

	@Override
	public void flushTables() {
		try
        {
			// A failed flush or commit is passed to reportError instead of being thrown.
			execUpdate("FLUSH TABLES");
			commit();
        }
        catch ( SQLException se ) {
        	reportError(se,"flushTables");
        }
	}

	@Override
	protected void createTmpClipsTable() {
        // The KEY clause declares the index inside CREATE TABLE, and the optional ENGINE MEMORY
        // suffix holds the table in memory for the session.
        String stmt = "CREATE TEMPORARY TABLE IF NOT EXISTS " + tempClipsTable +
                " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT, KEY (clipID) )"
                + (useInMemoryTempTables ? " ENGINE MEMORY" : "");
        safeExecUpdate(stmt);
    }

    @Override
	protected void clearTmpClipsTable() throws SQLException
    {
        // The table is emptied with DELETE, which leaves it and its key in place for reuse.
        execUpdate("DELETE FROM  " + tempClipsTable);
    }

    @Override
	protected void createTmpClips2Table() {
        String stmt = "CREATE TEMPORARY TABLE IF NOT EXISTS  " + tempClips2Table +
                " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT, KEY (clipID) )"
                + (useInMemoryTempTables ? " ENGINE MEMORY" : "");
        safeExecUpdate(stmt);
    }

    @Override
	protected void clearTmpClips2Table() throws SQLException
    {
        execUpdate("DELETE FROM " + tempClips2Table);
    }
    @Override
	protected void createTmpIDsTable() {
        String stmt = "CREATE TEMPORARY TABLE IF NOT EXISTS " + tempIDsTable + " ( id INT UNSIGNED, KEY (id) )"
        			+ (useInMemoryTempTables ? " ENGINE MEMORY" : "");
        safeExecUpdate(stmt);
    }

    @Override
	protected void clearTmpIDsTable() throws SQLException
    {
        execUpdate("DELETE FROM " + tempIDsTable);
    }

    @Override
	protected void createTmpIDs2Table() {
        String stmt = "CREATE TEMPORARY TABLE IF NOT EXISTS " + tempIDs2Table + " ( id INT UNSIGNED, KEY(id) )"
        			+ (useInMemoryTempTables ? " ENGINE MEMORY" : "");
        safeExecUpdate(stmt);
    }

    @Override
	protected void clearTmpIDs2Table() throws SQLException
    {
        execUpdate("DELETE FROM " + tempIDs2Table);
    }

    @Override
	protected void createTmpCatalogIDTable() {
        String stmt = "CREATE TEMPORARY TABLE IF NOT EXISTS " + tempCatalogIDTable + " ( catalogID INT UNSIGNED, KEY(catalogID) )"
        			+ (useInMemoryTempTables ? " ENGINE MEMORY" : "");
        safeExecUpdate(stmt);
    }

    @Override
	protected void clearTmpCatalogIDTable() throws SQLException
    {
        execUpdate("DELETE FROM " + tempCatalogIDTable);
    }

    @Override
	public String getDatabaseSize() {

        try {
            final Statement stmt = getConnection().createStatement();
            // SHOW TABLE STATUS returns one row per table; only Data_length is summed, so index
            // sizes are left out.
            final ResultSet rs = stmt.executeQuery("SHOW TABLE STATUS");
            long total = 0;
            while ( rs.next() ) {
                total += rs.getLong("Data_length");
            }
            rs.close();
            stmt.close();
            // Formatted as in H2: 5,000,000 bytes gives "4.7 MB". On any failure this returns
            // null.
            return (((long)((total / 1024L) / 102.4)) / 10F) + " MB";
        }
        catch ( Exception ex ) {
            System.err.println("*** Failed to append mysql stats: " + ex );
            return null;
        }
    }

    @Override
	protected int appendTableSizes( StringBuffer buff ) throws SQLException {
    	// Maps each lower-cased table name to text such as "~ 12000 (3MB)".
    	final Map<String,String> stats = new HashMap<String,String>();
        final Statement stmt = getConnection().createStatement();
        ResultSet rs = stmt.executeQuery("SHOW TABLE STATUS");
        String commonEngine = null;
        int numClips = 0;
        while ( rs.next() ) {
            final String table = rs.getString("Name").toLowerCase();
            final String engine = rs.getString("Engine");
            int rows = rs.getInt("Rows");

            // numClips keeps the exact figure reported for the clip table, before any InnoDB
            // rounding.
            if ( table.equalsIgnoreCase("clip") )
                numClips = rows;

            long length = rs.getLong("Data_length");
            String desc = "";

            if ( engine == null )
                throw new RuntimeException("Table '" + table + "' appears corrupt");

            // The first table's engine becomes the baseline. A later table with a different engine
            // marks the set as "Mixed" unless that table uses MEMORY.
            if ( commonEngine == null )
                commonEngine = engine;
            else if ( !commonEngine.equals(engine) && !engine.equalsIgnoreCase("MEMORY") )
                commonEngine = "Mixed";

            // The factor grows by tens until factor*100 reaches rows, which leaves two or three
            // significant digits. For rows = 12345 the factor stops at 1000, and (12345 + 500) /
            // 1000 * 1000 gives 12000.
            if ( engine.equals("InnoDB") ) {
                // InnoDB row counts are only an estimate, so round them
                desc = "~ ";
                int factor = 1;
                while ( (factor * 100) < rows )
                    factor *= 10;

                rows = ( (rows + (factor / 2)) / factor ) * factor;
            }
            desc += rows;
            desc += " (" + (length / 1024L / 1024L) + "MB)";
            stats.put(table, desc );
        }
        rs.close();

        if ( commonEngine.equals("Mixed") )
            buff.append("** WARNING: You shouldn't mix different MySQL database engines **\n");

        // A table missing from the status output has no map entry, so the report shows "null" for
        // it.
        buff.append("Catalogs: ").append(stats.get("catalog")).append("\n");
        buff.append("Clips: ").append(stats.get("clip"));

        if ( useRecycleBin ) {
            // Clips with catalogID 0 are counted as the recycle bin. The newline after the clip
            // line is written in both branches.
            rs = stmt.executeQuery("SELECT COUNT(*) FROM clip WHERE catalogID=0");
            rs.next();
            final int numTrash = rs.getInt(1);
            buff.append(", recycle bin: " + numTrash + "\n");
        }
        else
            buff.append("\n");

        buff.append("ClipFields: ").append(stats.get("clipfield")).append("\n");
        buff.append("Clip Usages: ").append(stats.get("clipusage")).append("\n");
        buff.append("Tapes: ").append(stats.get("tapeinfo")).append("\n");
        buff.append("Thumbnails: ").append(stats.get("thumbnail")).append("\n");
        buff.append("SourceMedias: ").append(stats.get("sourcemedia")).append("\n");
        buff.append("SourceMediaFields: ").append(stats.get("sourcemediafield")).append("\n");
        buff.append("ImportSources: ").append(stats.get("importsource")).append("\n");
        buff.append("ImportSourceFields: ").append(stats.get("importsourcefield")).append("\n");
        buff.append("FieldDefinitions: ").append(stats.get("fielddefinition")).append("\n");
        buff.append("Audit Log: ").append(stats.get("auditlog")).append("\n");
        stmt.close();

        return numClips;
    }

    @Override
	protected String trunc255( String s ) {
        // Strings of 255 characters or more are cut to their first 255 characters; null and
        // shorter strings are returned unchanged.
        return (s != null && s.length() >= 255 ) ? s.substring(0,255) : s;
    }

    @Override
	protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
        String clause = "";
        if ( queryMostRecentFirst )
            clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";

        clause += " LIMIT " + maxRowsToFetch;
        return clause;
	}

	@Override
	protected String sqlStringOperand(String operand, boolean ignoreCase) {
		return operand;		// MySQL strings are not case sensitive by default
	}

	@Override
	protected String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase) {
		final String escaped = "'" + prefix + sqlEscape(string != null ? string : "", true) + suffix + "'";
		// With case mattering, BINARY makes the comparison byte-wise; otherwise the plain literal
		// uses the default comparison.
		return ignoreCase ? escaped : " BINARY " + escaped;
	}

	@Override
	protected String sqlStringLiteral(String string, boolean ignoreCase) {
		final String escaped = "'" + sqlEscape(string != null ? string : "", false) + "'";
		return ignoreCase ? escaped : " BINARY " + escaped;
	}

	@Override
	protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
        // MySQL's IF(condition, then, else) takes the place of a CASE expression.
        return " IF(" + conditionClause + "," + trueClause + "," + falseClause + ") ";
	}

	@Override
	protected String sqlMax(String value1, String value2) {
		return "GREATEST(" + value1 + "," + value2 + ")";
	}

	@Override
	protected String sqlConcat(String[] strings) {
		final StringBuilder sb = new StringBuilder();
		sb.append("CONCAT(");
		for ( int i = 0 ; i < strings.length ; i++ ) {
			if ( i > 0 )
				sb.append( ", ");

            // MySQL's CONCAT returns NULL if any argument is NULL. COALESCE turns each NULL part
            // into an empty string, so {"a","b"} gives "CONCAT(COALESCE(a,''), COALESCE(b,''))".
            sb.append( "COALESCE(" + strings[i] + ",'')" );
		}
		sb.append(")");
		return sb.toString();
	}

	@Override
	protected String sqlRegExp(SQLRepositorySearch.QueryColumn column, String escValue, boolean matchWord, boolean ignoreCase) {
    	if ( matchWord )
    		return column + " REGEXP " + (!ignoreCase ? "BINARY " : "") + "'[[:<:]]" + escValue + "[[:>:]]'";
    	else
    		return column + " REGEXP " + (!ignoreCase ? "BINARY " : "") + "'" + escValue + "'";
	}

	@Override
	protected String sqlEscape(String s, boolean likeOperator) {
        if (s == null) {
            return null;
        }
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // In LIKE mode a backslash becomes four backslashes. The string literal halves them to
            // two, and LIKE then reads that as one literal backslash.
            if (c == '\\' && likeOperator ) {
                buff.append("\\\\\\");
            }
            else if ( c == '\\' || c == '\'' || c == '"' || (likeOperator && (c == '%' || c == '_') )) {
                buff.append('\\');
            }
            buff.append(c);
        }
        return buff.toString();
	}

	@Override
	protected String sqlConvertToNumber(String column) {
    	return "CONVERT(" + column + ",DECIMAL)";
	}
}
