/*
 * Adapts the shared SQL repository to an H2 database. The constructor sets the base-class feature
 * flags and then calls init. The other overrides either create and empty the per-connection
 * temporary tables used while querying, or return H2-specific SQL fragments as text for the caller
 * to splice into larger statements. The literal builders pass user text through sqlEscape and wrap
 * the result in single quotes. getDatabaseSize measures the on-disk store file directly rather
 * than asking the database.
 */
package telvabex.catdv.server.data.sql;

import java.io.File;
import java.sql.SQLException;

import telvabex.common.data.DbConnectionInfo;

public class SQLRepository_H2 extends SQLRepository {

    public SQLRepository_H2(DbConnectionInfo dbConnInfo,
            String logUser, String logHost,
            boolean isClient, int serverEdition) {

        // The flags are assigned before init is called: sub-selects on, no TOP keyword, no partial
        // indexes.
        super(dbConnInfo);

        useSubSelects = true;
        useTop = false;
        hasPartialIndexes = false;

        init(logUser, logHost, isClient, serverEdition);
    }

    @Override
    public String getDatabaseSize() {
        try {
            DbConnectionInfo dbConnInfo = getDbConnectionInfo();
            // The database file is the Database path with ".mv.db" on the end. Failures come back
            // as text instead of being thrown.
            File f = new File(dbConnInfo.Database + ".mv.db");
            if ( !f.exists() )
                return "File not found";

            long total = f.length();

            // The size is shown in megabytes with one decimal place, truncated rather than
            // rounded. For example, 5,000,000 bytes gives 4882 KB, then 47.67 truncated to 47,
            // then 4.7, so the result is "4.7 MB".
            return (((long)((total / 1024L) / 102.4)) / 10F) + " MB";
        }
        catch ( Exception ex ) {
            System.err.println("*** Failed to get h2 file size: " + ex );
            return ex.toString();
        }
    }

    @Override
    protected void createTmpClipsTable() {
        // A LOCAL TEMPORARY table is visible only to this connection, and IF NOT EXISTS lets the
        // method run again on the same connection without an error.
        String stmt = "CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS "
                    + tempClipsTable + " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT )";
        safeExecUpdate(stmt);
    }

    @Override
    protected void clearTmpClipsTable() throws SQLException {
        // TRUNCATE empties the rows but keeps the table, so it can be reused without calling the
        // create method again.
        execUpdate("TRUNCATE TABLE  " + tempClipsTable);
    }

    @Override
    protected void createTmpClips2Table() {
        String stmt = "CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS  " + tempClips2Table
                    + " ( clipID INT UNSIGNED NOT NULL, sourceMediaID INT UNSIGNED, importSourceID INT UNSIGNED, modifyDate BIGINT )";
        safeExecUpdate(stmt);
    }

    @Override
    protected void clearTmpClips2Table() throws SQLException {
        execUpdate("TRUNCATE TABLE " + tempClips2Table);
    }

    @Override
    protected void createTmpIDsTable() {
        String stmt = "CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempIDsTable + " ( id INT UNSIGNED)";
        safeExecUpdate(stmt);

        // The index also uses IF NOT EXISTS, so repeated create calls leave exactly one index on
        // id.
        stmt = "CREATE INDEX IF NOT EXISTS tmpIDs_idx1 ON " + tempIDsTable + " (id)";
        safeExecUpdate(stmt);
    }

    @Override
    protected void clearTmpIDsTable() throws SQLException {
        execUpdate("TRUNCATE TABLE " + tempIDsTable);
    }

    @Override
    protected void createTmpIDs2Table() {
        String stmt = "CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempIDs2Table + " ( id INT UNSIGNED)";
        safeExecUpdate(stmt);

        stmt = "CREATE INDEX IF NOT EXISTS tmpIDs2_idx1 ON " + tempIDs2Table + " (id)";
        safeExecUpdate(stmt);
    }

    @Override
    protected void clearTmpIDs2Table() throws SQLException {
        execUpdate("TRUNCATE TABLE " + tempIDs2Table);
    }

    @Override
    protected void createTmpCatalogIDTable() {
        String stmt = "CREATE LOCAL TEMPORARY TABLE IF NOT EXISTS " + tempCatalogIDTable + " ( catalogID INT UNSIGNED )";
        safeExecUpdate(stmt);

        stmt = "CREATE INDEX IF NOT EXISTS tmpCatalogID_idx1 ON " + tempCatalogIDTable + " (catalogID)";
        safeExecUpdate(stmt);
    }

    @Override
    protected void clearTmpCatalogIDTable() throws SQLException {
        execUpdate("TRUNCATE TABLE " + tempCatalogIDTable);
    }

    @Override
    protected String sqlMax(String value1, String value2) {
        // If either value is NULL the comparison is not true, so value2 is returned.
        return "(CASE WHEN " + value1 + ">" + value2 + " THEN " + value1 + " ELSE " + value2 + " END)";
    }

    @Override
    protected String sqlStringOperand(String operand, boolean ignoreCase) {
        // Case-insensitive matching works only when the literal side is upper-cased too, as
        // sqlLikeLiteral and sqlStringLiteral do with the same flag.
        return ignoreCase ? "UPPER(" + operand + ")" : operand;
    }

    @Override
    protected String sqlLikeLiteral(String prefix, String string, String suffix, boolean ignoreCase) {
        // Null input becomes an empty string. For example, prefix "%", string "a_b" and suffix "%"
        // give '%a\_b%', so the underscore matches only itself.
        final String escaped = "'" + prefix + sqlEscape(string != null ? string : "", true) + suffix + "'";
        return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
    }

    @Override
    protected String sqlStringLiteral(String string, boolean ignoreCase) {
        final String escaped = "'" + sqlEscape(string != null ? string : "", false) + "'";
        return ignoreCase ? "UPPER(" + escaped + ")" : escaped;
    }

    @Override
    protected String sqlRegExp(SQLRepositorySearch.QueryColumn column, String escValue,
            boolean matchWord, boolean ignoreCase) {

        if ( matchWord )
            escValue = "\\b" + escValue + "\\b";

        return column + " REGEXP '" + escValue + "'";
    }

    @Override
    protected String sqlCase(String conditionClause, String trueClause, String falseClause) {
        return " (CASE WHEN (" + conditionClause + ") THEN (" + trueClause + ") ELSE (" + falseClause + ") END)";
    }

    @Override
    protected String sqlConcat(String[] strings) {
        final StringBuilder sb = new StringBuilder();
        sb.append("(");
        // Parts are joined with the || operator, so {"a","b"} gives "(a || b)".
        for ( int i = 0 ; i < strings.length ; i++ ) {
            if ( i > 0 )
                sb.append( " || " );

            sb.append( strings[i] );
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    protected String limitClause(int maxRowsToFetch, boolean queryMostRecentFirst) {
        String clause = "";

        // Sorting by id after modifyDate breaks ties, so clips with equal dates keep a stable
        // order when LIMIT cuts the list. For example, (100, true) gives " ORDER BY
        // clip.modifyDate DESC,clip.id DESC LIMIT 100".
        if ( queryMostRecentFirst )
            clause += " ORDER BY clip.modifyDate DESC,clip.id DESC";

        clause += " LIMIT " + maxRowsToFetch;
        return clause;
    }

    @Override
    protected String sqlEscape(String s, boolean match) {
        if (s == null) {
            return null;
        }
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote is always doubled, whatever the match flag. With match set, "it's 5%"
            // becomes "it''s 5\%".
            if (c == '\'') {
                buff.append('\'');
            }
            if (match && (c == '%' || c == '_' || c == '\\')) {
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
