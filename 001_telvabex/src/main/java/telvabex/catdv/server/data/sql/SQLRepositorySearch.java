/*
 * Translates query definitions into SQL that fills a temporary clips table, then reads clips and
 * their related catalogs, markers, fields, media, thumbnails and other rows by joining against
 * that table. A search starts with prepareSearch or prepareSearchById, which clear and refill
 * tempClipsTable. Every getQuery* method afterwards reads from that table, or from tempClips2Table
 * when its cutoff flag asks for the rows that applyQueryCutOff copied there. Query terms pass
 * through getTermWhereClause or getTermListWhereClause, then getTermExpression and
 * getSingleColumnExpression, while a per-query QueryState collects the joins that
 * getAttributeColumns asks for. Free-text terms can be answered first from the indexed text tables
 * into tempIDsTable, which several getQuery* methods also reuse, so the order of calls matters.
 */
package telvabex.catdv.server.data.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import telvabex.catdv.server.data.TextIndexData;
import telvabex.catdv.shared.EventQuery;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SClipUsage;
import telvabex.catdv.shared.SCustomObject;
import telvabex.catdv.shared.SEvent;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SImportSource;
import telvabex.catdv.shared.SMarker;
import telvabex.catdv.shared.SMetaclipMember;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.STapeInfo;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.shared.SUser;
import telvabex.catdv.shared.TapeQuery;
import telvabex.common.data.DbConnection;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;
import telvabex.util.Util;

/**
 * Search and query-result methods shared by the SQL repository implementations.
 */
public abstract class SQLRepositorySearch extends SQLRepositoryCommon {


    /**
     * Shared by every isoDateTime call; all access goes through a synchronized block on this
     * object because a Calendar carries mutable state between setTimeInMillis and getTime.
     */
    protected static final Calendar GMT_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * Used only inside the GMT_CALENDAR lock, since SimpleDateFormat keeps mutable state and is
     * not thread-safe. The first 10 characters of its output form the 'yyyy-MM-dd' date-only
     * prefix that the date operators compare on user-defined fields.
     */
    protected static final SimpleDateFormat ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected SQLRepositorySearch(DbConnectionInfo dbConnInfo) {
        super(dbConnInfo);
    }

    /**
     * Describes one SQL expression a term can be compared against, plus bit flags that decide how
     * getSingleColumnExpression quotes, casts and compares it. Flags combine with |. The is* tests
     * each check a single bit, except isMultiValueUserField, which needs every bit of its mask.
     */
    protected class QueryColumn {
        // Column types:
        public static final int STRING          = 0x0001;
        public static final int BOOLEAN         = 0x0002;
        public static final int NUMBER          = 0x0004;
        public static final int BIG             = 0x0008;
        public static final int DATE            = 0x0010;
        public static final int DATETIME        = 0x0020;
        /**
         * 0x0009 is STRING | BIG, so a text column is compared as a string and is also cast with
         * sqlCastToString before comparison or selection.
         */
        public static final int TEXT            = 0x0009;
        public static final int USERID          = 0x0040;
        public static final int HAS_INDEX_COLUMN= 0x0080;   // Filter uses index column
        public static final int USER_DEFINED_FIELD  = 0x0100;
        public static final int ONE_TO_MANY_JOIN = 0x0200;
        /**
         * 0x700 covers USER_DEFINED_FIELD (0x100), ONE_TO_MANY_JOIN (0x200) and 0x400, so a
         * multi-value column also answers true to isUserDefined and isOneToManyJoin.
         */
        public static final int MULTI_VALUE_USER_FIELD = 0x700;

        /**
         * SQL text of the column, already qualified with its table name or alias, and pasted into
         * conditions as it stands.
         */
        final String expr;
        final String table; // may contain the table alias if set
        /**
         * Kept so negated one-to-many and multi-value terms can rebuild a NOT IN subquery from the
         * join template's joinClause, foreignKey and fieldDefinitionID.
         */
        final JoinedTable joinedTable;
        final int flags;

        public QueryColumn(JoinedTable joinedTable, String expr) {
            this(joinedTable, expr, 0);
        }
        
        public QueryColumn(JoinedTable joinedTable, String expr, int flags) {
            this.joinedTable = joinedTable;
            this.table = joinedTable.alias != null ? joinedTable.alias : joinedTable.name;
            // A leading dot marks a column relative to the table: with alias CF1, '.value' becomes
            // 'CF1.value'. Any other expression is taken verbatim, so callers that already pass
            // 'CF1.value' get the same text.
            this.expr = expr.startsWith(".") ? this.table + expr : expr;
            this.flags = flags;
        }

        public boolean isString() {
            return (flags&STRING) != 0;
        }

        public boolean isBoolean() {
            return (flags&BOOLEAN) != 0;
        }

        public boolean isNumber() {
            return (flags&NUMBER) != 0;
        }
        
        public boolean isDate() {
            return (flags&DATE) != 0;
        }

        public boolean isDateTime() {
            return (flags&DATETIME) != 0;
        }

        public boolean isBig() {
            return (flags&BIG) != 0;
        }

        public boolean isUserID() {
            return (flags&USERID) != 0;
        }

        public boolean isUserDefined() {
            return (flags&USER_DEFINED_FIELD) != 0;
        }

        public boolean isBuiltIn() {
            // Built-in date columns hold numeric milliseconds, so the date operators compare them
            // with numbers instead of ISO date strings.
            return (flags&USER_DEFINED_FIELD) == 0;
        }

        public boolean isMultiValueUserField() {
            // All three bits of the mask must be set, so a plain user-defined column with only
            // USER_DEFINED_FIELD does not qualify.
            return  (flags&MULTI_VALUE_USER_FIELD) == MULTI_VALUE_USER_FIELD;
        }
        
        public boolean  isOneToManyJoin() {
            return (flags&ONE_TO_MANY_JOIN) != 0;
        }
        
        public boolean hasIndexColumn() {
            // The index column is the column expression with 'Idx' appended and is compared
            // against the first 12 characters of an argument. It is ignored whenever
            // hasPartialIndexes is set, even when the flag is present.
            return (flags&HAS_INDEX_COLUMN) != 0 && !hasPartialIndexes;
        }

        @Override
        public String toString() {
            // Lets a column be concatenated straight into SQL text.
            return expr;
        }
    }

    /**
     * Join template. name is the table joined, and foreignKey is its column, matched against
     * joinClause, an expression on a table already in the query. The code here only reads the
     * static TABLE_* templates; QueryState copies them with the second constructor whenever it
     * needs an alias or a field definition filter.
     */
    private static class JoinedTable {
        public String name;
        public String foreignKey;
        /**
         * Right-hand side of the ON equality. For clipField it is 'clip.id', so the join reads
         * clipField.clipID=clip.id.
         */
        public String joinClause;
        /**
         * Start of generated aliases. addAliasedTable appends a per-prefix counter, so repeated
         * clipField joins become CF1, CF2 and so on.
         */
        public String aliasPrefix;
        
        public String alias;
        /**
         * True for catalog, catalogField and the temp tables joined for access control and full
         * text, which must drop clips without a match. All other templates use LEFT JOIN.
         */
        public boolean innerJoin;
        /**
         * Set when a negated multi-value field is matched through a NOT IN subquery instead of a
         * join. Such copies get no alias and are never added to the join list.
         */
        public boolean useSubQuery;
        /**
         * When set, getJoinClause adds 'AND alias.fieldDefID = n', so the join only picks rows of
         * that one user field.
         */
        public Integer fieldDefinitionID;

        public JoinedTable(
                        String tableName,
                        String foreignKey,
                        String joinClause, 
                        String aliasPrefix,
                        boolean innerJoin) {
            this.name = tableName;
            this.foreignKey = foreignKey;
            this.joinClause = joinClause; 
            this.aliasPrefix = aliasPrefix; 

            this.alias = null;
            this.innerJoin = innerJoin;
            this.useSubQuery = false;
            this.fieldDefinitionID = null;
        }

        /**
         * Copies name, foreign key, alias prefix and join kind from the template, and takes the
         * join clause, alias, field definition and subquery flag from the arguments.
         */
        public JoinedTable(
                        JoinedTable table, 
                        String joinClause,
                        String alias, 
                        Integer fieldDefinitionID,
                        boolean useSubQuery) {
            this.name = table.name;
            this.foreignKey = table.foreignKey;
            this.joinClause = joinClause; 
            this.aliasPrefix = table.aliasPrefix; 
            
            this.alias = alias;
            this.innerJoin = table.innerJoin;
            this.useSubQuery = useSubQuery;
            this.fieldDefinitionID = fieldDefinitionID;
        }
    }

    /**
     * Join templates for every table a term can reach from clip. The root tables clip and
     * customObject have no keys because statements start FROM them. catalogField joins on
     * catalog.ID, so catalog must be joined ahead of it; that is why attribute 504 adds
     * TABLE_CATALOG first. The media and import source field tables join on the clip's own
     * sourceMediaID and importSourceID, not through sourceMedia or importSource.
     */
    private final static JoinedTable TABLE_CATALOG              = new JoinedTable("catalog",            "id",           "clip.catalogID",    "CT", true);
    private final static JoinedTable TABLE_CATALOG_FIELD        = new JoinedTable("catalogField",       "catalogID",    "catalog.ID",        "CTF", true);
    private final static JoinedTable TABLE_CLIP                 = new JoinedTable("clip",               null,           null,                "C",  false);
    private final static JoinedTable TABLE_CLIP_FIELD           = new JoinedTable("clipField",          "clipID",       "clip.id",           "CF", false);
    private final static JoinedTable TABLE_MEDIA                = new JoinedTable("sourceMedia",        "id",           "clip.sourceMediaID","ME", false);
    private final static JoinedTable TABLE_MEDIA_FIELD          = new JoinedTable("sourceMediaField",   "sourceMediaID","clip.sourceMediaID","MEF",false);
    private final static JoinedTable TABLE_SOURCE               = new JoinedTable("importSource",       "id",           "clip.importSourceID","SR", false);
    private final static JoinedTable TABLE_SOURCE_FIELD         = new JoinedTable("importSourceField",  "importSourceID", "clip.importSourceID","SRF",false);
    private final static JoinedTable TABLE_MARKER               = new JoinedTable("marker",             "clipID",       "clip.id",           "MK", false);
    private final static JoinedTable TABLE_MARKER_FIELD         = new JoinedTable("markerField",        "clipID",       "clip.id",           "MKF", false);
    private final static JoinedTable TABLE_CLIPLIST             = new JoinedTable("clipListMember",     "clipID",       "clip.id",           "CL", false);
    private final static JoinedTable TABLE_EVENT                = new JoinedTable("event",              "id",           "clip.eventID",      "EV", false);
    private final static JoinedTable TABLE_TAPEINFO             = new JoinedTable("tapeInfo",           "tapeName",     "clip.tapeInfo",     "TP", false);
    private final static JoinedTable TABLE_USER_FIELD           = new JoinedTable("c_userField",        "userID",       "clip.userID",       "US", false);
    private final static JoinedTable TABLE_CUSTOM_OBJECT        = new JoinedTable("customObject",       null,           null,                "CO",  false);
    private final static JoinedTable TABLE_CUSTOM_OBJECT_FIELD  = new JoinedTable("customObjectField",  "customObjectID","customObject.ID",  "COF", false);
    

    /**
     * Per-query store of joins and flags. Callers translate all terms first, letting
     * getAttributeColumns and getTermExpression register tables here, and only then call
     * getJoinClause, because joins registered later would be missing from the SQL. One instance
     * serves a single SQL statement.
     */
    private class QueryState {
        /**
         * Name of the table the statement selects FROM. addJoinedTable skips it, so catalog
         * queries never join catalog onto itself.
         */
        private String rootTable = null;
        /**
         * Joins in the order they are emitted. Order matters because a joinClause can refer to a
         * table joined earlier.
         */
        private List<JoinedTable> joinedTables = new ArrayList<JoinedTable>();
        /**
         * Names of unaliased joins, so each shared table is added at most once however many terms
         * need it.
         */
        private Set<String> joinedTableNames = new HashSet<String>();
        /**
         * Last numeric suffix issued per alias prefix. For example CF maps to 2 after CF1 and CF2
         * were handed out.
         */
        private Map<String,Integer> tableAliases = new HashMap<String,Integer>();
        /**
         * Set by the first free-text term answered from the text index. Later free-text terms fall
         * back to LIKE matching.
         */
        private QueryTerm fullTextQueryTerm = null;
        /**
         * Field definitions by ID, read for type and multi-value flags. It must be non-null
         * whenever a user-defined field is looked up.
         */
        private Map<Integer,SFieldDefinition> fieldDefLookup;
        /**
         * Set when a term names clip.hidden (attribute 20). prepareClipQuery then leaves out its
         * default hidden filter.
         */
        public boolean explicitHiddenQuery = false; 

        public QueryState(Map<Integer,SFieldDefinition> fieldDefLookup) {
            this.fieldDefLookup = fieldDefLookup;
        }

        public QueryState(JoinedTable rootTable, Map<Integer,SFieldDefinition> fieldDefLookup) {
            this.rootTable = rootTable.name;
            this.fieldDefLookup = fieldDefLookup;
        }

        /**
         * Unaliased join shared by every term that needs this table. A second request for the same
         * name, or a request for the root table, is ignored. The template is copied with alias and
         * field definition cleared, so all its columns refer to the table by its plain name.
         */
        public void addJoinedTable(JoinedTable table) {
            if (!joinedTableNames.contains(table.name) && !table.name.equals(rootTable)) {
                joinedTables.add(new JoinedTable(table, getJoinClause(table.joinClause), null, null, false));
                joinedTableNames.add(table.name);
            }
        }

        /**
         * Issues a separately aliased join on each call, so two user-field terms get independent
         * rows: the first clipField request yields CF1, the next CF2. With useSubQuery the copy is
         * returned without an alias and without being joined, and the caller's NOT IN subquery
         * uses the plain table name instead.
         */
        public JoinedTable addAliasedTable(JoinedTable table, Integer fieldDefinitionID, boolean useSubQuery) {
            if (useSubQuery) {
                return new JoinedTable(table, getJoinClause(table.joinClause), null, fieldDefinitionID, useSubQuery);
            } else {
                int aliasSuffix = tableAliases.containsKey(table.aliasPrefix) ?
                                    tableAliases.get(table.aliasPrefix) + 1 : 1;
                String alias = table.aliasPrefix + aliasSuffix;
                JoinedTable joinedTable = new JoinedTable(table, getJoinClause(table.joinClause), alias, fieldDefinitionID, useSubQuery);
                joinedTables.add(joinedTable);
                tableAliases.put(table.aliasPrefix, aliasSuffix);
                return joinedTable;
            }
        }

        /**
         * Emits the joins in insertion order. For an aliased clipField with field definition 12
         * the result is 'LEFT JOIN clipField CF1  ON (CF1.clipID=clip.id AND CF1.fieldDefID = 12)
         * '. Unaliased joins use the table name on both sides of the ON clause. Returns an empty
         * string when nothing was joined.
         */
        public String getJoinClause() {
            StringBuilder sql = new StringBuilder();
            for(JoinedTable joinedTable: joinedTables) {
                if (joinedTable.innerJoin) {
                    sql.append("INNER JOIN ");
                } else {
                    sql.append("LEFT JOIN ");
                }
                sql.append(joinedTable.name).append(" ");

                String aliasedTableName = joinedTable.name;
                if (joinedTable.alias != null) {
                    aliasedTableName = joinedTable.alias;
                    sql.append(joinedTable.alias).append(" ");
                }                    
                sql.append(" ON (").append(aliasedTableName).append(".").append(joinedTable.foreignKey)
                    .append("=").append(joinedTable.joinClause);
                if (joinedTable.fieldDefinitionID != null) {
                    sql.append(" AND ").append(aliasedTableName)
                        .append(".fieldDefID = ").append(joinedTable.fieldDefinitionID);
                }
                sql.append(") ");
            }
            return sql.toString();
        }

        /**
         * Reports only unaliased joins added by addJoinedTable; aliased joins are never recorded
         * in joinedTableNames.
         */
        public boolean includes(JoinedTable table) {
            return  joinedTableNames.contains(table.name);
        }

        public void setFullTextQueryTerm(QueryTerm fullTextQueryTerm) {
            this.fullTextQueryTerm = fullTextQueryTerm;
        }

        public QueryTerm getFullTextQueryTerm() {
            return fullTextQueryTerm;
        }

        /**
         * Unknown field definitions count as single-valued.
         */
        public boolean isMultiValue(int fieldDefinitionID) {
            SFieldDefinition fieldDef = fieldDefLookup.get(fieldDefinitionID);
            return fieldDef != null ? fieldDef.isMultivalue : false;
        }

        /**
         * Maps field type 5 to DATE, 7 to NUMBER, 27 to DATETIME and every other type to STRING,
         * always with USER_DEFINED_FIELD, and adds the multi-value mask for multi-valued fields.
         * An unknown ID yields USER_DEFINED_FIELD alone, so the column is treated as neither a
         * string nor a date.
         */
        public int getColumnType(int fieldDefinitionID) {
            int type = QueryColumn.USER_DEFINED_FIELD;
            SFieldDefinition fieldDef = fieldDefLookup.get(fieldDefinitionID);
            if (fieldDef != null) {
                switch(fieldDef.fieldType) {
                    case 5:
                            type |= QueryColumn.DATE;
                        break;
                    case 7:
                            type |= QueryColumn.NUMBER;
                        break;
                    case 27:
                            type |= QueryColumn.DATETIME;
                        break;
                    default:
                        type |= QueryColumn.STRING;
                        break;
                }
                if (fieldDef.isMultivalue) {
                    type |= QueryColumn.MULTI_VALUE_USER_FIELD;
                }
            }
            return type;
        }

        /**
         * Every join clause passes through here and comes back unchanged.
         */
        private String getJoinClause(String joinClause) {
            return joinClause;
        }
    }

    /**
     * Prepare a temporary clips table for subsequent queries using TempClip. This method performs the
     * corresponding SQL query and the returned row count indicates the number of clips it found.
     * @param query The query defintion.
     * @param fieldDefLookup
     * @return
     */

    public synchronized int prepareSearch(final QueryDefinition query, final Map<Integer,SFieldDefinition> fieldDefLookup) {
        // The temp tables are created before the transaction and only cleared inside it. The
        // returned count is taken after any fetchRelated expansion, so it includes related clips.
        // A missing or inaccessible catalog arrives as CatalogNotFoundException from
        // prepareCatalogQuery and is rethrown as a RuntimeException.
        createTmpClipsTable();
        createTmpClips2Table();
        createTmpIDsTable();
        createTmpIDs2Table();
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("prepareSearch") {
            @Override
            protected Integer transaction() throws Exception {
                try {
                    clearTmpClipsTable();
                    // Catalog queries select whole catalogs by ID or name; all other queries are
                    // built from their terms.
                    if (query.isCatalogQuery()) {
                        prepareCatalogQuery(query);
                    } else {
                        prepareClipQuery(query, fieldDefLookup);
                    }
                    int numClips = execCountQuery("SELECT COUNT(*) from "+tempClipsTable+"");
                    return numClips;

                }
                catch (SQLRepositoryCommon.CatalogNotFoundException ex) {
                    throw new RuntimeException("Catalog not found or not accessible");
                }
            }
        };
        return tx.execute();
    }

    /**
     * Fill the temporary clips table from an explicit list of clip IDs.
     * @param clipIds List of clip IDs.
     * @return The clip count.
     */

    public synchronized int prepareSearchById(final int[] clipIds) {
        // Only tempClipsTable is created here. The IDs are written straight into an IN list, so
        // [3, 7] gives 'WHERE id IN (3,7)'. IDs without a clip row are skipped, so the returned
        // count can be smaller than the array length.
        createTmpClipsTable();
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("prepareSearchById") {
            @Override
            protected int updateTransaction() throws Exception {
                int numRows = 0;
                clearTmpClipsTable();


                // An empty IN list is not valid SQL, so with no IDs the insert is skipped, the
                // table stays empty and 0 is returned.
                if (clipIds.length > 0) {

                    StringBuilder clipIdList = new StringBuilder();
                    for(int i = 0; i < clipIds.length; i++) {
                        if (i > 0) {
                            clipIdList.append(",");
                        }
                        clipIdList.append(Integer.toString(clipIds[i]));
                    }

                    numRows = execUpdate("INSERT INTO " + tempClipsTable +
                            " (clipID, sourceMediaID, importSourceID, modifyDate ) " +
                            " SELECT id, sourceMediaID, importSourceID, modifyDate FROM clip WHERE id IN (" + clipIdList + ")");
                }
                return numRows;
            }
        };
        return tx.execute();
    }

    /**
     * Core query implementation for prepareSearch(). Queries the catalog table and
     * inserts matching IDs into the tmpclips table.
     * @param query The query defintion.
     */
    private void prepareCatalogQuery(QueryDefinition query) throws Exception {

        // A non-negative catalogID takes priority. Otherwise the name is required and limited to
        // 255 characters, and a non-negative catalogGroup narrows the name match.
        List<String> whereClauses = new ArrayList<String>();

        if (query.catalogID >= 0) {
            whereClauses.add( "catalog.id=" + query.catalogID);
        } else {
            if (query.catalogName == null || query.catalogName.length() > 255) {
                throw new RuntimeException("Bad catalog name");
            }
            whereClauses.add("catalog.name='" + sqlEscape(query.catalogName,false) + "'");
            if (query.catalogGroup >= 0) {
                whereClauses.add("catalog.groupID=" + query.catalogGroup);
            }
        }

        // Hidden clips are excluded unless isClient is set.
        if (!isClient) {
            whereClauses.add("clip.hidden=0");
        }

        String sql = "INSERT INTO " + tempClipsTable
            + " SELECT DISTINCT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate "
            + " FROM clip INNER JOIN catalog ON (catalog.id = clip.catalogID)";

        // Add permission stuff:
        if (usePermissions) {
            // With access control lists, non-system users are restricted by an inner join on
            // tempCatalogIDTable; otherwise getAccessWhereClause may supply a condition. The
            // system user is never restricted by the join.
            if (useAccessControlLists) {
                if (currentUserID != SUser.SYSTEM_USER.ID) {
                    sql += " INNER JOIN " + tempCatalogIDTable + " TC ON (TC.catalogID = catalog.id)";
                }
            } else {
                String accessWhereClause = getAccessWhereClause(1, true);
                if (accessWhereClause != null) {
                    whereClauses.add(accessWhereClause);
                }
            }
        }

        sql += buildWhereClause(whereClauses);
        int count = execUpdate(sql);

        // An empty result is ambiguous, because the catalog may exist with no visible clips. The
        // recount drops only the hidden-clip filter, keeping the ID or name and any access
        // condition, and only a zero count raises CatalogNotFoundException. The removed string
        // must match the one added above exactly.
        if (count == 0) {
            // Check if catalog exists:

            List<String> catalogWhereClauses = new ArrayList<String>(whereClauses);
            catalogWhereClauses.remove("clip.hidden=0");
            int numCatalogs = execCountQuery("SELECT COUNT(*) FROM catalog " +
                buildWhereClause(catalogWhereClauses));
            if (numCatalogs == 0) {
                throw new CatalogNotFoundException();
            }
        }
    }

    /**
     * Core query implementation for prepareSearch(). Queries the clip table and
     * inserts matching IDs into the tmpclips table.
     * @param query The query defintion.
     */
    private void prepareClipQuery(QueryDefinition query, Map<Integer,SFieldDefinition> fieldDefLookup)
        throws SQLException {
        // Term translation must come first: it fills queryState with joins and with the free-text
        // term, and both the join clause and the free-text pass below read that state.
        QueryState queryState = new QueryState(fieldDefLookup);

        List<String> whereClauses = new ArrayList<String>();

        // Translate The query terms into a where clause plus list of additional joined tables:
        String whereClause = null;

        // A term tree in rootTerm takes precedence over a flat terms array.
        if (query.rootTerm != null) {
            whereClause = getTermWhereClause(query.rootTerm, queryState, query.isCatalogQuery(), true);
        } else if (query.terms != null && query.terms.length > 0) {
            whereClause = getTermListWhereClause(query.terms, queryState, query.isCatalogQuery());
        }

        if (!StringUtils.isNullOrEmpty(whereClause)) {
            whereClauses.add(whereClause);
        }

        // -1 means any catalog. With no catalog restriction and no catalog join, clips whose
        // catalogID is 0 are left out.
        if (query.catalogID != -1) {
            whereClauses.add("clip.catalogID=" + query.catalogID);
        } else if (!queryState.includes(TABLE_CATALOG)) {
            whereClauses.add("clip.catalogID!=0");
        }

        // The access joins are added after term translation, so addJoinedTable drops the catalog
        // join when a term already added it.
        if (usePermissions) {
            if (useAccessControlLists) {
                if (currentUserID != SUser.SYSTEM_USER.ID) {
                    queryState.addJoinedTable(TABLE_CATALOG);
                    queryState.addJoinedTable(new JoinedTable(tempCatalogIDTable, "catalogID", "catalog.id", "TC", true));
                }
            } else {
                queryState.addJoinedTable(TABLE_CATALOG);
                String accessWhereClause = getAccessWhereClause(1, true);
                if (accessWhereClause != null) {
                    whereClauses.add(accessWhereClause);
                }
            }
        }

        // Only a term on clip.hidden turns off the default filter, which lets such a query find
        // hidden clips.
        if (!isClient && !queryState.explicitHiddenQuery ) {
            whereClauses.add("clip.hidden = 0");
        }
        // Clips listed as subclips in metaclip are excluded unless the query asks for members, is
        // an extended catalog query, or the catdv.searchMembers system property is 'true' in any
        // case.
        if (!query.searchMembers && !query.isExtendedCatalogQuery() && !System.getProperty("catdv.searchMembers", "false").equalsIgnoreCase("true")) {
            whereClauses.add("clip.id NOT IN (SELECT subclipID FROM metaclip)");
        }

        // Perform free text query first if required:
        QueryTerm fullTextQueryTerm = queryState.getFullTextQueryTerm();
        // The free-text pass must fill tempIDsTable before the insert, because the main statement
        // either inner-joins that table as FTI or filters on it with IN.
        if (fullTextQueryTerm != null) {
            long t0 = System.currentTimeMillis();
            int count = runFullTextQueryTerm(fullTextQueryTerm);
            System.out.println("free text query took " + (System.currentTimeMillis()-t0)/1000.0 +"s, returned " + count + " rows");
        }

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO " + tempClipsTable + " SELECT DISTINCT ");
        // The row limit is expressed through TOP where useTop is set and also through limitClause
        // after the WHERE clause; both are skipped when maxRowsToFetch is 0 or less.
        if (query.maxRowsToFetch > 0 && useTop) {
            sql.append("TOP " + query.maxRowsToFetch + " ");
        }
        sql.append(" clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate");

        sql.append(" FROM clip ").append(queryState.getJoinClause());

        if (whereClauses.size() > 0) {
            sql.append(buildWhereClause(whereClauses));
        }
        if (query.maxRowsToFetch > 0) {
            sql.append(limitClause(query.maxRowsToFetch, query.sortByLastModified()));
        }

        String sqlQuery = sql.toString();

        if (!DEBUG) {
            System.out.println(sqlQuery);
        }

        long t0 = System.currentTimeMillis();
        int count = execUpdate(sqlQuery);

        System.out.println("prepare took " + (System.currentTimeMillis()-t0)/1000.0 +"s, returned " + count + " rows");

        if (allowUnsafe) {
            execUpdate("SET sql_mode = ''");
        }

        // send query related if needed
        if (query.fetchRelated || query.isExtendedCatalogQuery())
            fetchRelated(query);
    }

    /**
     * Core query implementation for getQueryColumn().
     */
    protected String buildColumnQuery(
        String prefix,
        int attrID,
        int fieldDefinitionID,
        List<String> whereClauses,
        boolean joinCatalog,
        String extraJoin,
        String suffix,
        ByRef<Boolean> isString,
        Map<Integer,SFieldDefinition> fieldDefLookup ) {
            
        // Only the first column of the attribute is selected, so attribute 23 yields clip.name
        // alone, and attribute 28, which adds no column, makes get(0) throw. Columns are resolved
        // with notTerm false, so a user field always gets its own join alias. The caller's
        // whereClauses list is changed: a multi-valued field adds 'alias.arrayIndex > 0',
        // selecting array entries rather than row 0.
        QueryState queryState = new QueryState(fieldDefLookup);
        if (joinCatalog) {
            queryState.addJoinedTable(TABLE_CATALOG);
        }
        QueryColumn column = getAttributeColumns(attrID, fieldDefinitionID, 
                                queryState, false, false, false).get(0);
        if (isString != null) {
            isString.value = column.isString();
        }
        StringBuffer sql = new StringBuffer();
        if (prefix != null) {
            sql.append(prefix);
        }

        // BIG columns, TEXT included, are cast to strings before selection.
        sql.append(column.isBig()? sqlCastToString(column.expr) : column.expr);
        sql.append(" FROM clip ").append(queryState.getJoinClause());
        if (extraJoin != null) {
            sql.append(extraJoin);
        }
        if (queryState.isMultiValue(fieldDefinitionID)) {
            whereClauses.add(column.table + ".arrayIndex > 0");
        }
        sql.append(buildWhereClause(whereClauses));
        if (suffix != null) {
            sql.append(suffix);
        }
        return sql.toString();
    }

    /**
     * Plain terms are ANDed first, then all OR-flagged terms form one parenthesised OR group ANDed
     * to them: terms A, B(or) and C(or) give 'A AND  (B OR C)'. Terms that return null, such as a
     * free-text term turned into a join, are skipped. OR terms are translated with
     * isTopLevelAndTerm false, so a free-text term among them becomes an IN subquery, not a join
     * that would demand a match. With no plain terms and no OR terms the result is an empty
     * string.
     */
    private String getTermListWhereClause(QueryTerm[] terms, QueryState queryState, boolean isCatalogQuery) {
        StringBuilder whereClause = new StringBuilder();

        boolean firstAndTerm = true;
        boolean hasOrTerms = false;

        for(int i = 0; i < terms.length; i++) {
            if (!terms[i].logicalOR) {
                String termExpr = getTermExpression(terms[i], queryState, isCatalogQuery, true);
                if (termExpr != null) {
                    if (!firstAndTerm) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append(termExpr);
                    firstAndTerm = false;
                }
            } else {
                hasOrTerms = true;
            }
        }

        if (hasOrTerms) {
            if (!firstAndTerm) {
                whereClause.append(" AND ");
            }

            boolean firstOrTerm = true;
            whereClause.append(" (");
            for(int i = 0; i < terms.length; i++) {
                if (terms[i].logicalOR) {
                    String termExpr = getTermExpression(terms[i], queryState, isCatalogQuery, false);
                    if (termExpr != null) {
                        if (!firstOrTerm) {
                            whereClause.append(" OR ");
                        }
                        whereClause.append(termExpr);
                        firstOrTerm = false;
                    }
                }
            }
            whereClause.append(")");
        }

        return whereClause.toString();
    }

    /**
     * Walks the term tree recursively. Op 4097 marks an AND node; any other inner node is an OR.
     * isTopLevelTerm stays true only along an unbroken chain of AND nodes from the root, since
     * only there may a free-text term be replaced by an inner join. A child that yields null is
     * dropped and the other child returned unwrapped; if both are null the result is null.
     */
    private String getTermWhereClause(QueryTerm term, QueryState queryState, boolean isCatalogQuery, boolean isTopLevelTerm) {
        if (term.isInnerExpressionNode()) {
            boolean isAndTerm = term.op == 4097;
            String lhsClause = getTermWhereClause(term.lhs, queryState, isCatalogQuery, isTopLevelTerm && isAndTerm);
            String rhsClause = getTermWhereClause(term.rhs, queryState, isCatalogQuery, isTopLevelTerm && isAndTerm);
            if (lhsClause == null) {
                return rhsClause;
            } else if (rhsClause == null) {
                return lhsClause;
            } else {
                return "(" + lhsClause + (isAndTerm? " AND ": " OR ") + rhsClause + ")";
            }
        } else {
            return getTermExpression(term, queryState, isCatalogQuery, isTopLevelTerm);
        }
    }

    /**
     * Maps an attribute ID to the SQL column or columns a term compares, registering whatever
     * joins those columns need in queryState. Several columns mean that a match in any one of them
     * counts. notTerm and isBlankTerm decide whether one-to-many tables are joined or left to a
     * NOT IN subquery, and findCatalogs adds the catalog comment to the broad text attributes.
     * Unknown IDs throw.
     */
    private List<QueryColumn> getAttributeColumns(int attributeID, int fieldDefinitionID, QueryState queryState, 
            boolean notTerm, boolean isBlankTerm, boolean findCatalogs) 
    {
        List<QueryColumn> columns = new ArrayList<QueryColumn>();
        switch(attributeID) {
        case 1:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.name", QueryColumn.STRING));
            break;
        case 2:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.tape", QueryColumn.STRING));
            break;
        case 3:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.notes", QueryColumn.TEXT));
            break;
        case 4:
            // Timecode attributes divide frame numbers by abs(fps), giving seconds, which is why
            // getSingleColumnExpression converts timecode arguments from frames to seconds.
            columns.add(new QueryColumn(TABLE_CLIP, "clip.inFrame/abs(clip.fps)"));
            break;
        case 5:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.outFrame/abs(clip.fps)"));
            break;
        case 6:
            columns.add(new QueryColumn(TABLE_CLIP, "(clip.outFrame-clip.inFrame)/abs(clip.fps)", 0));
            break;
        case 7:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.in2Frame/abs(clip.fps)"));
            break;
        case 8:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.out2Frame/abs(clip.fps)"));
            break;
        case 9:
            columns.add(new QueryColumn(TABLE_CLIP, "(clip.out2Frame-clip.in2Frame)/abs(clip.fps)", 0));
            break;
        case 10:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.bin", QueryColumn.STRING));
            break;
        case 11:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.good", QueryColumn.STRING));
            break;
        case 12:
            columns.add(new QueryColumn(TABLE_CLIP, sqlMax("clip.recDate","clip.dvRecdate"), QueryColumn.DATE));
            break;
        case 13:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.error", QueryColumn.TEXT));
            break;
        case 14:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.type"));
            break;
        case 15:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.seqNum", QueryColumn.STRING));
            break;
        case 16:
            columns.add(new QueryColumn(TABLE_CLIP,"clip.transition", QueryColumn.STRING));
            break;
        case 17:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.modifyDate", QueryColumn.DATE));
            break;
        case 18:
            columns.add(new QueryColumn(TABLE_CLIP,"clip.gmtDate", QueryColumn.DATE));
            break;
        case 19:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.mark", QueryColumn.BOOLEAN));
            break;
        case 20:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.hidden", QueryColumn.BOOLEAN));
            // Recorded so prepareClipQuery leaves out its default hidden filter.
            queryState.explicitHiddenQuery = true;
            break;

        case 21:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.format", QueryColumn.STRING));
            break;
        case 23:
            // Attribute 23 searches name and notes together, plus the catalog comment when
            // catalogs are wanted.
            columns.add(new QueryColumn(TABLE_CLIP, "clip.name", QueryColumn.STRING));
            columns.add(new QueryColumn(TABLE_CLIP, "clip.notes", QueryColumn.TEXT));
            if (findCatalogs) {
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog."+quote("comment"), QueryColumn.TEXT));
            }
            break;

        case 24:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.clockAdjust", QueryColumn.STRING));
            break;

        case 25:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.tapeInfo", QueryColumn.STRING));
            break;

        case 26:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.id"));
            break;

        case 27:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.clipref", QueryColumn.STRING));
            break;

        case 28:
           break;

        case 29:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.status", QueryColumn.STRING));
            break;

        case 30:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.history", QueryColumn.TEXT));
            break;

        case 31:
            // One-to-many join on list membership; a clip in several lists gives several rows,
            // which the DISTINCT in the prepare insert collapses.
            queryState.addJoinedTable(TABLE_CLIPLIST);
             columns.add(new QueryColumn(TABLE_CLIPLIST, "clipListMember.clipListID"));
           break;

        case 32:
            // Negated non-blank marker terms skip the join. getSingleColumnExpression turns them
            // into 'clip.id NOT IN (SELECT clipID FROM marker WHERE ...)', so a clip with any
            // matching marker is excluded rather than kept through some other, non-matching
            // marker.
            if (!notTerm || isBlankTerm) {
                queryState.addJoinedTable(TABLE_MARKER);
            }
            columns.add(new QueryColumn(TABLE_MARKER, sqlConcat("marker.name","marker.description"), 
                            QueryColumn.TEXT | QueryColumn.ONE_TO_MANY_JOIN));
            break;

        case 33:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.bigNotes", QueryColumn.TEXT));
            break;
            
        case 34:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.userID", QueryColumn.USERID));
            break;
            
        case 35:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.rating"));
            break;

        case 37:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.createdDate", QueryColumn.DATE));
            break;

        case 38:
            columns.add(new QueryColumn(TABLE_CLIP, "clip.accessedDate", QueryColumn.DATE));
            break;

            // media Terms
            case 100:
                {
                    // Searches every field value of the clip's media through a fresh alias with no
                    // field definition filter.
                    JoinedTable aliasedTable = queryState.addAliasedTable(TABLE_MEDIA_FIELD, null, false);
                    columns.add(new QueryColumn(aliasedTable,".value", 
                            QueryColumn.USER_DEFINED_FIELD | QueryColumn.TEXT));
                }
                break;
            case 101:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.mtime", QueryColumn.DATE));
                break;
            case 102:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.audio", QueryColumn.STRING));
                break;
            case 103:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.video", QueryColumn.STRING));
                break;
            case 104:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.importer", QueryColumn.STRING));
                break;
            case 105:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.tracks", QueryColumn.STRING));
                break;
            case 106:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.fileName", QueryColumn.STRING));
                break;
            case 107:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA, sqlConcat("sourceMedia.fileDir", "sourceMedia.fileName"), QueryColumn.STRING));
                break;
            case 108:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.fileDir", QueryColumn.STRING));
                break;
            case 109:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.id"));
                break;
            case 110:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.archiveStatus", QueryColumn.STRING));
                break;
            case 111:
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.aspectRatio"));
                break;
            case 112:
                queryState.addJoinedTable(TABLE_MEDIA);
                // fileSizeInKb switches the compared value to kilobytes, so a term of 2048 matches
                // a file of 2097152 bytes (2097152 / 1024).
                columns.add(new QueryColumn(TABLE_MEDIA,
                            fileSizeInKb ?  "sourceMedia.fileSize/1024.0" : "sourceMedia.fileSize" ));
                break;

            // catalog terms

            case 200:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.name", QueryColumn.STRING));
                break;
            case 201:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog."+quote("comment"), QueryColumn.TEXT));
                break;
            case 202:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.userID", QueryColumn.USERID));
                break;
            case 203:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.groupID"));
                break;
            case 204:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.whenCreated", QueryColumn.DATE));
                 break;
            case 205:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.whenExtended", QueryColumn.DATE));
                 break;

            case 206:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.whenSaved", QueryColumn.DATE));
                 break;

            case 207:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.whenPublished", QueryColumn.DATE));
                 break;
            case 208:
                queryState.addJoinedTable(TABLE_CATALOG);
                columns.add(new QueryColumn(TABLE_CATALOG,"catalog.id", 0));
                 break;

            // TapeInfo  terms
            case 250:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.description", QueryColumn.TEXT));
                 break;
            case 251:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.notes", QueryColumn.TEXT));
                 break;
            case 252:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.location", QueryColumn.STRING));
                 break;
            case 253:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.format", QueryColumn.STRING));
                 break;
            case 254:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.history", QueryColumn.TEXT));
                 break;
            case 255:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.reelNumber", QueryColumn.STRING));
                 break;
            case 256:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.videographer", QueryColumn.STRING));
                 break;
            case 257:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.project", QueryColumn.STRING));
                 break;
            case 258:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.status", QueryColumn.STRING));
                 break;
            case 259:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.subject", QueryColumn.STRING));
                 break;
            case 260:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.media", QueryColumn.STRING));
                 break;
            case 261:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.whenCreated", QueryColumn.DATE));
                 break;
            case 262:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.whenLogged", QueryColumn.DATE));
                 break;
            case 263:
                queryState.addJoinedTable(TABLE_TAPEINFO);
                columns.add(new QueryColumn(TABLE_TAPEINFO,"tapeInfo.whenModified", QueryColumn.DATE));
                 break;

            // importSource terms:

            case 300:
                {
                    JoinedTable aliasedTable = queryState.addAliasedTable(TABLE_SOURCE_FIELD, null, false);
                    columns.add(new QueryColumn(aliasedTable,".value",
                            QueryColumn.USER_DEFINED_FIELD | QueryColumn.TEXT));
                }
                break;

            case 301:
                queryState.addJoinedTable(TABLE_SOURCE);
                columns.add(new QueryColumn(TABLE_SOURCE,"importSource."+quote("file"), QueryColumn.STRING));
                break;
            case 302:
                queryState.addJoinedTable(TABLE_SOURCE);
                columns.add(new QueryColumn(TABLE_SOURCE,"importSource.imported", QueryColumn.DATE));
                break;
            case 303:
                queryState.addJoinedTable(TABLE_SOURCE);
                columns.add(new QueryColumn(TABLE_SOURCE,"importSource.id"));
                break;
            case 304:
                queryState.addJoinedTable(TABLE_SOURCE);
                columns.add(new QueryColumn(TABLE_SOURCE,"importSource.mtime", QueryColumn.DATE));
                break;

            // Event Terms

            case 350:
                queryState.addJoinedTable(TABLE_EVENT);
                columns.add(new QueryColumn(TABLE_EVENT,"event.name", QueryColumn.STRING));
                break;
            case 351:
                queryState.addJoinedTable(TABLE_EVENT);
                columns.add(new QueryColumn(TABLE_EVENT,"event.notes", QueryColumn.TEXT));
                break;
            case 352:
                queryState.addJoinedTable(TABLE_EVENT);
                columns.add(new QueryColumn(TABLE_EVENT,"event.metadata", QueryColumn.TEXT));
                break;
            case 353:
                queryState.addJoinedTable(TABLE_EVENT);
                columns.add(new QueryColumn(TABLE_EVENT,"event.history", QueryColumn.TEXT));
                break;
            case 354:
                queryState.addJoinedTable(TABLE_EVENT);
                columns.add(new QueryColumn(TABLE_EVENT,"event.startTime", QueryColumn.DATE));
                break;
            case 355:
                queryState.addJoinedTable(TABLE_EVENT);
                columns.add(new QueryColumn(TABLE_EVENT,"event.endTime", QueryColumn.DATE));
                break;

            // Custom Objects:
            case 400:
                queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
                columns.add(new QueryColumn(TABLE_CUSTOM_OBJECT,"customObject.id"));
                break;
            case 401:
                queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
                columns.add(new QueryColumn(TABLE_CUSTOM_OBJECT,"customObject.objectClassID"));
                break;
            case 402:
                queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
                columns.add(new QueryColumn(TABLE_CUSTOM_OBJECT,"customObject.name", QueryColumn.STRING));
                break;
            case 403:
                queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
                columns.add(new QueryColumn(TABLE_CUSTOM_OBJECT,"customObject.lastModifiedDate", QueryColumn.DATE));
                break;
            case 404:
                queryState.addJoinedTable(TABLE_CUSTOM_OBJECT);
                columns.add(new QueryColumn(TABLE_CUSTOM_OBJECT,"customObject.createdDate", QueryColumn.DATE));
                break;

            // User defined:
            case 501:
                {
                    // User fields join clipField once per term under a new alias filtered by
                    // fieldDefID. For a negated, non-blank term on a multi-valued field no join is
                    // made, and the column uses the plain table name for the NOT IN subquery built
                    // in getSingleColumnExpression.
                    JoinedTable aliasedField = queryState.addAliasedTable(TABLE_CLIP_FIELD, fieldDefinitionID, notTerm && !isBlankTerm && queryState.isMultiValue(fieldDefinitionID));
                    columns.add(new QueryColumn(aliasedField,".value", queryState.getColumnType(fieldDefinitionID)));
                }
                break;

            case 502:
                {
                    JoinedTable aliasedField = queryState.addAliasedTable(TABLE_MEDIA_FIELD, fieldDefinitionID, notTerm && !isBlankTerm && queryState.isMultiValue(fieldDefinitionID));
                    columns.add(new QueryColumn(aliasedField,".value", queryState.getColumnType(fieldDefinitionID)));
                }
                break;

            case 503:
                {
                    JoinedTable aliasedField = queryState.addAliasedTable(TABLE_SOURCE_FIELD, fieldDefinitionID, notTerm && !isBlankTerm && queryState.isMultiValue(fieldDefinitionID));
                    columns.add(new QueryColumn(aliasedField,".value", queryState.getColumnType(fieldDefinitionID)));
                }
                break;

           case 504:
                {
                    // catalogField joins on catalog.ID, so catalog is joined first.
                    queryState.addJoinedTable(TABLE_CATALOG);
                    JoinedTable aliasedField = queryState.addAliasedTable(TABLE_CATALOG_FIELD, fieldDefinitionID, notTerm && !isBlankTerm && queryState.isMultiValue(fieldDefinitionID));
                    columns.add(new QueryColumn(aliasedField,".value", queryState.getColumnType(fieldDefinitionID)));
                }
                break;
            case 505:
                {
                    JoinedTable aliasedField = queryState.addAliasedTable(TABLE_MARKER_FIELD, fieldDefinitionID, notTerm && !isBlankTerm && queryState.isMultiValue(fieldDefinitionID));
                    columns.add(new QueryColumn(aliasedField,".value", queryState.getColumnType(fieldDefinitionID)));
                }
                break;

            case 506:
                {
                    JoinedTable aliasedField = queryState.addAliasedTable(TABLE_USER_FIELD, fieldDefinitionID, notTerm && !isBlankTerm && queryState.isMultiValue(fieldDefinitionID));
                    columns.add(new QueryColumn(aliasedField,".value", queryState.getColumnType(fieldDefinitionID)));
                }
                break;

            case 510:
                {
                    JoinedTable aliasedField = queryState.addAliasedTable(TABLE_CUSTOM_OBJECT_FIELD, fieldDefinitionID, notTerm && !isBlankTerm && queryState.isMultiValue(fieldDefinitionID));
                    columns.add(new QueryColumn(aliasedField,".value", queryState.getColumnType(fieldDefinitionID)));
                }
                break;

            // Free text terms; each id widens the set of searched columns
            case 995:
            case 998:
            case 999:
            {
                // Attribute 995 searches clip columns, clip user fields and media names. 998 and
                // 999 add markers and marker user fields, and 999 also adds media user fields, the
                // import source file and import source user fields. Each user-field table gets a
                // fresh alias.
                columns.add(new QueryColumn(TABLE_CLIP, "clip.name", QueryColumn.STRING));
                columns.add(new QueryColumn(TABLE_CLIP, "clip.notes", QueryColumn.TEXT));
                columns.add(new QueryColumn(TABLE_CLIP, "clip.bigNotes", QueryColumn.TEXT));
                columns.add(new QueryColumn(TABLE_CLIP, "clip.bin", QueryColumn.STRING));
                columns.add(new QueryColumn(TABLE_CLIP, "clip.tape", QueryColumn.TEXT));

                JoinedTable aliasedTable = queryState.addAliasedTable(TABLE_CLIP_FIELD, null, false);
                // The alias is spelled out here, so the QueryColumn constructor does not prefix it
                // a second time.
                columns.add(new QueryColumn(aliasedTable, aliasedTable.alias + ".value", QueryColumn.USER_DEFINED_FIELD | QueryColumn.STRING));
                if (attributeID != 995) {
                    queryState.addJoinedTable(TABLE_MARKER);
                    columns.add(new QueryColumn(TABLE_MARKER, "marker.name", QueryColumn.STRING));
                    columns.add(new QueryColumn(TABLE_MARKER, "marker.category", QueryColumn.STRING));
                    columns.add(new QueryColumn(TABLE_MARKER, "marker.description", QueryColumn.TEXT));

                    aliasedTable = queryState.addAliasedTable(TABLE_MARKER_FIELD, null, false);
                    columns.add(new QueryColumn(aliasedTable, aliasedTable.alias + ".value", QueryColumn.USER_DEFINED_FIELD | QueryColumn.STRING));
                }
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.fileDir", QueryColumn.STRING));
                columns.add(new QueryColumn(TABLE_MEDIA, "sourceMedia.fileName", QueryColumn.STRING));
                if (attributeID == 999) {
                    aliasedTable = queryState.addAliasedTable(TABLE_MEDIA_FIELD, null, false);
                    columns.add(new QueryColumn(aliasedTable, aliasedTable.alias + ".value", QueryColumn.USER_DEFINED_FIELD | QueryColumn.STRING));

                    queryState.addJoinedTable(TABLE_SOURCE);
                    columns.add(new QueryColumn(TABLE_SOURCE,"importSource.file", QueryColumn.STRING));

                    aliasedTable = queryState.addAliasedTable(TABLE_SOURCE_FIELD, null, false);
                    columns.add(new QueryColumn(aliasedTable, aliasedTable.alias + ".value", QueryColumn.USER_DEFINED_FIELD | QueryColumn.STRING));
                }

                if (findCatalogs) {
                    queryState.addJoinedTable(TABLE_CATALOG);
                    columns.add(new QueryColumn(TABLE_CATALOG,"catalog."+quote("comment"), QueryColumn.TEXT));
                 }
            }
                break;

            case 996:
                // Attribute 996 searches media and clip columns only, without user fields or
                // markers; getTermExpression maps the wider free-text attributes onto it on XLarge
                // systems.
                queryState.addJoinedTable(TABLE_MEDIA);
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.fileDir", QueryColumn.STRING));
                columns.add( new QueryColumn(TABLE_MEDIA,"sourceMedia.fileName", QueryColumn.STRING));

                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.video", QueryColumn.STRING));
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.audio", QueryColumn.STRING));
                columns.add(new QueryColumn(TABLE_MEDIA,"sourceMedia.archiveStatus" , QueryColumn.STRING));

                columns.add( new QueryColumn(TABLE_CLIP,"clip.name", QueryColumn.STRING));
                columns.add( new QueryColumn(TABLE_CLIP,"clip.notes", QueryColumn.TEXT));
                columns.add( new QueryColumn(TABLE_CLIP,"clip.bin", QueryColumn.STRING));
                columns.add( new QueryColumn(TABLE_CLIP,"clip.tape", QueryColumn.STRING));
                columns.add( new QueryColumn(TABLE_CLIP,"clip.status", QueryColumn.STRING));
                columns.add( new QueryColumn(TABLE_CLIP,"clip.clipref", QueryColumn.STRING));
                columns.add( new QueryColumn(TABLE_CLIP,"clip.transition", QueryColumn.STRING));
            break;

            case 997:
            {
                // Non-negated terms join a fresh clipField alias; negated ones use the unaliased
                // template and add no join.
                JoinedTable aliasedTable = notTerm ? TABLE_CLIP_FIELD
                        : queryState.addAliasedTable(TABLE_CLIP_FIELD, null, false);
                columns.add(new QueryColumn(aliasedTable, aliasedTable.alias + ".value", QueryColumn.USER_DEFINED_FIELD | QueryColumn.STRING));
            }
            break;

            default:
                throw new RuntimeException("Column not supported for remote queries (" + attributeID + ")");
        }
        return columns;
    }

    /**
     * Builds the SQL condition for one leaf term, or returns null when the term was absorbed into
     * a join. Free-text terms may be answered from the text index or narrowed by system size
     * before columns are resolved. The columns are then matched word by word (op 9), by signature
     * (op 153) or through getSingleColumnExpression, and the result is negated unless that method
     * already folded the negation in.
     */
    private String getTermExpression(QueryTerm term, QueryState queryState, boolean isCatalogQuery, boolean isTopLevelAndTerm) {

        // Only op 9 on the free-text attributes takes this path.
        if (term.op == 9 &&
            (term.attributeID == 23
                || term.attributeID == 996
                || term.attributeID == 997
                || term.attributeID == 995
                || term.attributeID == 998
                || term.attributeID == 999)) {

            // Only the first such term uses the index, since tempIDsTable holds a single result. A
            // top-level non-negated term becomes an inner join on tempIDsTable aliased FTI and
            // adds no WHERE text; any other placement uses an IN or NOT IN subquery.
            if (useFulltextIndexes && queryState.getFullTextQueryTerm() == null) {
                queryState.setFullTextQueryTerm(term);
                if (isTopLevelAndTerm && !term.logicalNOT) {
                    queryState.addJoinedTable(
                        new JoinedTable(tempIDsTable, "ID", "clip.id", "FTI", true));
                    return null;
                } else {
                    return "clip.id " + (term.logicalNOT ? "NOT " : "") + "IN (SELECT id FROM "+tempIDsTable+") ";
                }
            } else {
                // Tune free text terms based on database size
                 switch (getSystemSize()) {
                    // On XLarge systems the wider attributes shrink to 996 and only the first 2
                    // words are kept; Large maps 998 and 999 to 995 and Medium maps 999 to 998,
                    // both keeping 3 words. The term object itself is changed, so the caller sees
                    // the narrowed attribute and words.
                    case XLarge:
                        if (term.attributeID == 997
                            || term.attributeID == 995
                            || term.attributeID == 998
                            || term.attributeID == 999) {
                            term.attributeID = 996;
                         }
                        term.params = limitWords(term.params, 2);
                        break;

                    case Large:
                        if (term.attributeID == 998
                            || term.attributeID == 999) {
                            term.attributeID = 995;
                        }
                        term.params = limitWords(term.params, 3);
                        break;

                    case Medium:
                        if (term.attributeID == 999) {
                            term.attributeID = 998;
                        }
                        term.params = limitWords(term.params, 3);
                        break;

                    default:
                        break;
                 }
            }
        }

        if (term.op == 154) {
            // Matches every row, or none when negated, without touching any column.
            return term.logicalNOT ? "1 = 0" : "1 = 1";
        }

        StringBuilder expr = new StringBuilder();
        List<QueryColumn> columns = null;
        // Set by getSingleColumnExpression when it has already built a NOT IN form, so the generic
        // NOT wrapper at the end is skipped.
        ByRef<Boolean> negationHandledInExpression = new ByRef<Boolean>(false);
        
        // Full path equality (attribute 107, op 1) compares fileDir and fileName separately
        // against the same media join. term.params is overwritten with each half in turn, and a
        // null half becomes an empty string.
        if (term.attributeID == 107 &&
                term.op == 1) {
            // special case - avoid adding extra hidden media join
            // Note: we don't support term negation inside this
            String[] filePath = splitPath(term.params);
            queryState.addJoinedTable(TABLE_MEDIA);
            expr.append("(");
            term.params = filePath[0] != null ? filePath[0] : "";
            expr.append(getSingleColumnExpression(queryState, term, 
                    new QueryColumn(TABLE_MEDIA,"sourceMedia.fileDir", QueryColumn.STRING),
                    negationHandledInExpression));
            expr.append(" AND ");
            term.params = filePath[1] != null ? filePath[1] : "";
            expr.append(getSingleColumnExpression(queryState, term, 
                    new QueryColumn(TABLE_MEDIA, "sourceMedia.fileName", QueryColumn.STRING),
                    negationHandledInExpression));
            expr.append(")");
        } else {

            columns = getAttributeColumns(term.attributeID, term.fieldDefinitionID, 
                queryState, term.logicalNOT, term.isBlankOp(), isCatalogQuery);

            switch(term.op) {
            case 9:
            {
                // Every word must match (AND) in at least one column (OR), at most 16 words are
                // used, and each is wrapped in '%' for a contains match. Words 'red car' over name
                // and notes give ((name LIKE '%red%' OR notes LIKE '%red%') AND (name LIKE '%car%'
                // OR notes LIKE '%car%')).
                String[] values = Util.splitWords(term.params);
                if (values.length > 16) {
                    values = Arrays.copyOf(values, 16);
                }
                expr.append("(");
                for(int v = 0; v < values.length; v ++) {
                    if (v > 0) { 
                        expr.append(" AND ");
                    }
                    if (columns.size() > 1) {
                        expr.append("(");
                    }
                    boolean firstExpr = true;
                    for(QueryColumn column: columns) {
                        if (!firstExpr) {
                            expr.append(" OR ");
                        }
                        firstExpr = false;

                        // Support multiple occurrances of the same column
                        // by creating a new alias
                        
                        if (column.expr.startsWith("CF") && v > 0) {
                            // Aliased clipField columns start with 'CF'. From the second word on,
                            // each gets a fresh alias (CF2, CF3 and so on), so different words can
                            // match different field rows of the same clip instead of all having to
                            // hit the row joined as CF1.
                            JoinedTable aliasedClipFieldTable = queryState.addAliasedTable(TABLE_CLIP_FIELD,null,false);
                            column = new QueryColumn(aliasedClipFieldTable,
                                aliasedClipFieldTable.alias + ".value",
                                QueryColumn.STRING);
                        }
                        expr.append(sqlStringOperand(column.expr, term.ignoreCase)).append(
                            " LIKE " + sqlLikeLiteral("%", values[v], "%", term.ignoreCase));
                    }
                    if (columns.size() > 1) {
                        expr.append(")");
                    }
                }
                expr.append(")");
            }
            break;

            case 153:
            {
                // The comparand has exactly five parts: tape, media file name, media size, in
                // frame and out frame. A non-empty tape wins; otherwise the media name is required
                // and the size is optional. In and out frames of 0 or less are ignored, and
                // non-numeric frames make Integer.parseInt throw.
                String[] values = Util.split(term.params);

                if (values.length != 5) {
                    throw new RuntimeException("Bad signature comparand (len)");
                }

                String tape = values[0];
                String media = values[1];

                if (tape.length() > 0) {
                    expr.append("(clip.tape='" + sqlEscape(tape,false) +"'");
                } else {
                    if (media.length() <= 0) {
                        throw new RuntimeException("Bad signature comparand (no tape/media)");
                    }
                    expr.append("(sourceMedia.fileName='" + sqlEscape(media,false) +"'");
                    String mediaSize = values[2];
                   if (mediaSize.length() > 0) {
                        expr.append(" AND sourceMedia.fileSize=" + assertNumeric(mediaSize));
                    }
                    // The media join is only needed when matching by file name.
                    queryState.addJoinedTable(TABLE_MEDIA);
                }

                int inFrame = Integer.parseInt(values[3]);
                if (inFrame > 0) {
                    expr.append(" AND clip.inFrame=" + inFrame);
                }
                int outFrame = Integer.parseInt(values[4]);
                if (outFrame > 0) {
                    expr.append(" AND clip.outFrame=" + outFrame);
                }
                expr.append(")");
            }
            break;

            default:
                // Several columns combine with OR, so a match in any one column is enough; op 4 is
                // refused over several columns.
                if (columns.size() == 1) {
                    expr.append( getSingleColumnExpression(queryState, term, columns.get(0), negationHandledInExpression) );
                }  else {
                    if (term.op == 4) {
                        throw new RuntimeException("Combination of 'any column' and 'is blank' is unsupported");
                    }

                    expr.append("(");
                    for(int j = 0; j < columns.size(); j++) {
                        if (j > 0) {
                            expr.append(" OR ");
                        }
                        expr.append( getSingleColumnExpression(queryState, term, columns.get(j), negationHandledInExpression) );
                    }
                    expr.append(")");
                }
                break;
            }
        }

        String sqlExpr = expr.toString();

        // For a text term on one column the condition becomes NOT (expr AND col IS NOT NULL). A
        // NULL column makes the inner AND false, so NULL rows count as not matching and are
        // returned, where a plain NOT of a NULL comparison would drop them. Other expressions get
        // a NOT prefix, with parentheses added when the text does not begin with one.
        if (term.logicalNOT && !negationHandledInExpression.value) {
            if (term.isText() &&
                term.op != 4 &&
                columns != null &&
                columns.size() == 1 &&
                columns.get(0).expr.length() > 0) {
                sqlExpr = "NOT (" + sqlExpr + " AND " + columns.get(0).expr + " IS NOT NULL)";
            } else {
                if (sqlExpr.charAt(0) == '(') {
                    sqlExpr = "NOT " + sqlExpr;
                } else {
                    sqlExpr = "NOT (" + sqlExpr + ")";
                }
            }
        }

        return sqlExpr;
    }


    /**
     * Turns one term and one column into a condition. Placeholders in the argument are substituted
     * and it is split into args; string columns pass through sqlStringOperand, BIG ones through
     * sqlCastToString, numeric terms on user fields through sqlConvertToNumber. After the operator
     * switch, user-field conditions are limited to array row 0, and negated one-to-many or
     * multi-value terms become NOT IN subqueries, reported through negationHandledInExpression.
     */
    private String getSingleColumnExpression(QueryState queryState, QueryTerm term, QueryColumn column, ByRef<Boolean> negationHandledInExpression )
    {
        String arg = term.params;
        // Case folding applies only to string columns, even when the term asks for it.
        boolean ignoreCase = term.ignoreCase && column.isString();

        // On user ID columns '#' and '${userID}' become currentUserID, and on any column '${user}'
        // becomes the current user's name when a user is set.
        if (column.isUserID() && arg != null) {
            arg = Util.replace(arg, "#", Integer.toString(currentUserID));
            arg = Util.replace(arg, "${userID}", Integer.toString(currentUserID));
        }
        if (arg != null && currentUser != null) {
            arg = Util.replace(arg, "${user}", currentUser.name);
        }

        String[] args = Util.split(arg);

        String columnExpr = column.expr;
        // Derived from the raw column expression, then wrapped by sqlStringOperand just like the
        // column for string columns.
        String indexColumnExpr = column.hasIndexColumn() ? (column.expr + "Idx") : null;

        if (column.isBig()) {
            columnExpr = sqlCastToString(column.expr);
        }

        if (column.isString()) {
            columnExpr = sqlStringOperand(columnExpr, ignoreCase);
            indexColumnExpr = sqlStringOperand(indexColumnExpr, ignoreCase);
        }

        // Timecode terms carry the timecode format in args[0] and frame counts after it; each
        // count is divided by the frame rate and moved down one slot, so args[0] and args[1] hold
        // seconds. With args 2500, 250 and 500 the rate is 25.0 and the results are 10.0 and 20.0.
        // Format 3000 means 29.97, 6000 means 59.94, values above 100 are hundredths, smaller
        // values whole rates, and 0 or less throws. Op 36 keeps its arguments.
        if (term.isTime() && term.op != 36) {
            short tcFmt = Short.parseShort(args[0]);
            if (tcFmt <= 0) {
                throw new RuntimeException("bad tcfmt " +tcFmt);
            }
            double fps = tcFmt == 3000 ? 29.97 : tcFmt == 6000 ? 59.94 : tcFmt > 100 ? tcFmt/100.0 : tcFmt;
            if (args.length > 1) {
                args[0] = Double.toString(Integer.parseInt(args[1])/fps);
            }
            if (args.length > 2) {
                args[1] = Double.toString(Integer.parseInt(args[2])/fps);
            }
        }

        // Numeric terms on user fields compare converted numbers instead of text, so 9 sorts below
        // 10, which it would not as the strings '9' and '10'.
        if (
            (term.isNumeric() || term.isInteger())
            && column.isUserDefined()
            && term.op != 59   // keeps the blank-value comparison on the raw column
            && term.op != 66
        ) {
            columnExpr = sqlConvertToNumber(columnExpr);
        }

        String expr;
        switch(term.op) {
        // Contains match: the argument is wrapped in '%' on both sides.
        case 0:
            expr = columnExpr + " LIKE " + sqlLikeLiteral("%", arg, "%", ignoreCase);
            break;
        case 1:
            // With an index column, equality first matches the 12-character index value, and a
            // longer argument also checks the full column: 'SummerFestivalOpening' compares the
            // index with 'SummerFestiv' and the column with the whole text.
            if (column.hasIndexColumn()) {
                if (arg.length() <= 12) {
                    expr = "(" + indexColumnExpr + "=" + sqlStringLiteral(arg,ignoreCase) + ")";
                } else {
                    expr = "(" + indexColumnExpr + "=" + sqlStringLiteral(Util.truncate(arg,12),ignoreCase) + " AND " + columnExpr + "=" + sqlStringLiteral(arg,ignoreCase) + ")";
                }
            } else {
                expr = columnExpr + " = " + sqlStringLiteral(arg,ignoreCase);
            }
            break;
        case 2:
            // Prefix match. An argument shorter than 12 characters fits in the index column and is
            // matched there with LIKE; from 12 characters on, the index must equal the first 12
            // and the full column carries the LIKE.
            if (column.hasIndexColumn()) {
                if (arg.length() < 12) {
                    expr = "(" + indexColumnExpr + " LIKE " + sqlLikeLiteral("", arg, "%", ignoreCase) + ")";
                } else {
                    expr = "(" + indexColumnExpr + "=" + sqlStringLiteral(Util.truncate(arg,12), ignoreCase) + " AND " + columnExpr + " LIKE " + sqlLikeLiteral("", arg, "%", ignoreCase) + ")";
                }
            } else {
                expr = columnExpr + " LIKE " + sqlLikeLiteral("", arg, "%", ignoreCase);
            }
            break;
        case 3:
            // Suffix match: '%' only in front of the argument.
            expr = columnExpr + " LIKE " + sqlLikeLiteral("%", arg, "", ignoreCase);
            break;

        case 4:
            // User fields count as blank when row 0 holds an empty string or when the LEFT JOIN
            // found no field row at all, giving NULL; built-in columns count an empty string or
            // NULL.
            if (column.isUserDefined()) {
                expr = "((" + columnExpr +"=''" +
                        " AND " + column.table + ".arrayIndex=0) OR " + columnExpr + " IS NULL)";
            } else {
                expr = "(" + columnExpr + "='' OR " + columnExpr + " IS NULL)";
            }
            break;

        case 5:
            {
                // Any exact value in the list matches. With an index column each value is escaped
                // first, and long values use the index prefix plus a full comparison as for op 1.
                if (args.length == 0) {
                    throw new RuntimeException("Missing values for operator 'is one of'");
                }
                StringBuffer sb = new StringBuffer();
                sb.append(" (");

                for(int j=0;j<args.length;j++) {
                    if (j > 0) {
                        sb.append(" OR ");
                    }
                    if (column.hasIndexColumn()) {
                        String value = sqlEscape(args[j],false);
                        if (value.length() <= 12) {
                            sb.append(indexColumnExpr).append("=").append(sqlStringLiteral(value, ignoreCase));
                        } else {
                            sb.append("(").append(indexColumnExpr).append("=").append(sqlStringLiteral(Util.truncate(value, 12), ignoreCase));
                            sb.append(" AND ").append(columnExpr).append("=").append(sqlStringLiteral(value, ignoreCase)).append(")");
                        }
                    } else {
                        sb.append(columnExpr).append("=").append(sqlStringLiteral(args[j], ignoreCase));
                    }
                }
                sb.append(")");
                expr = sb.toString();
            }
            break;
        case 6:
            {
                // Matches when the column contains any one of the values.
                if (args.length == 0) {
                    throw new RuntimeException("Missing values for operator 'contains one of'");
                }
                StringBuffer sb = new StringBuffer();
                sb.append("(");
                for(int j=0;j<args.length;j++) {
                    if (j > 0) {
                        sb.append(" OR ");
                    }
                    sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%",args[j],"%", ignoreCase));
                }
                sb.append(")");
                expr = sb.toString();
            }
            break;
        case 7:
            // Ops 7 and 10 differ only in the reverse flag given to the database-specific
            // sqlRegExp.
            expr = sqlRegExp(column, sqlEscape(arg, false), false, term.ignoreCase);
            break;
        case 8:
            {
                // Every value must be contained in the column.
                StringBuffer sb = new StringBuffer();
                if (args.length == 0) {
                    throw new RuntimeException("Missing values for operator 'all words'");
                }
                sb.append("(");
                for(int j=0;j<args.length;j++) {
                    if (j > 0) {
                        sb.append(" AND ");
                    }
                    sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%",args[j],"%", ignoreCase));
                }
                sb.append(")");
                expr = sb.toString();
            }
            break;
        case 10:
            expr = sqlRegExp(column, sqlEscape(arg, false), true, term.ignoreCase);
            break;
        case 11:
            {
                // Values are split on newlines. Multi-value user fields match any array entry
                // (arrayIndex not 0) exactly; other columns are read as newline-separated lists,
                // so a value matches as the first line, a middle line, the last line or the whole
                // text through the four LIKE patterns.
                args = Util.split(arg,'\n');
                if (args.length == 0) {
                    throw new RuntimeException("Missing values for operator 'includes'");
                }
                StringBuffer sb = new StringBuffer();

                if (column.isMultiValueUserField()) {
                    // Multi-value user field: match the array entries only
                    sb.append("(" + column.table + ".arrayIndex <> 0 AND (");

                    for(int j=0;j<args.length;j++) {
                        if (j > 0) {
                            sb.append(" OR ");
                        }
                        sb.append(columnExpr).append("=").append(sqlStringLiteral(args[j], ignoreCase));
                    }
                    sb.append("))");
                } else {
                    // Single value
                    sb.append("(");
                    for(int j=0;j<args.length;j++) {
                        if (j > 0) {
                            sb.append(" OR ");
                        }
                        sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("",args[j],"\n%", ignoreCase));
                        sb.append(" OR ");
                        sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%\n",args[j],"\n%", ignoreCase));
                        sb.append(" OR ");
                        sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("%\n",args[j],"", ignoreCase));
                        sb.append(" OR ");
                        sb.append(columnExpr).append(" LIKE ").append(sqlLikeLiteral("",args[j],"", ignoreCase));
                        }
                        sb.append(")");
                    }
                expr = sb.toString();
            }
            break;

        // Built-in date columns hold milliseconds, so the same day means within 86400000 ms (24
        // hours) either side; user fields hold ISO text and match on the 'yyyy-MM-dd' prefix.
        case 16:
            if (column.isBuiltIn()) {
                expr = "ABS(" + columnExpr + "-" + assertNumeric(args[0]) + ") < 86400000";
            } else {
                expr = columnExpr + " LIKE '" + isoDateTime(arg, false) + "%'";
            }
            break;

        // User fields compare ISO strings, which sort in date order because the fixed-width format
        // runs from year down to seconds.
        case 17:
            if (column.isBuiltIn()) {
             expr = columnExpr +"<" + assertNumeric(args[0]);
            } else {
                expr = columnExpr +"<'" + isoDateTime(arg, column.isDateTime()) + "'";
            }
            break;

        case 18:
            // On or after the given date: built-in columns compare milliseconds, user fields ISO
            // strings.
            if (column.isBuiltIn()) {
                expr = columnExpr +">=" + assertNumeric(args[0]);
            } else {
                expr = columnExpr +">='" + isoDateTime(arg, column.isDateTime()) + "'";
                }
        break;

        case 19:
        {
            // A range where either bound may be empty: only a lower bound gives >=, an empty lower
            // bound gives <= upper, both give an inclusive range, and a single empty argument is
            // rejected.
            if (args.length == 1 && args[0].length() == 0) {
                throw new RuntimeException("need to specify at least one of lower or upper date");
            }
            if (args.length == 1 || args[1].length() == 0) {
                if (column.isBuiltIn()) {
                    expr = columnExpr +">=" + assertNumeric(args[0]);
                } else {
                    expr = columnExpr +">='" + isoDateTime(args[0], column.isDateTime()) + "'";
                }
            } else if (args[0].length() == 0) {
                if (column.isBuiltIn()) {
                    expr = columnExpr +"<=" + assertNumeric(args[1]);
                } else {
                    expr = columnExpr +"<='" + isoDateTime(args[1], column.isDateTime()) + "'";
                }
            } else {
                if (column.isBuiltIn()) {
                    expr = "(" + columnExpr +">=" + assertNumeric(args[0])
                    + " AND " + columnExpr +"<=" + assertNumeric(args[1]) + ")";
                } else {
                    expr = "(" + columnExpr +">='" + isoDateTime(args[0], column.isDateTime() ) + "'"
                        + " AND " + columnExpr +"<='" + isoDateTime(args[1], column.isDateTime() ) + "')";
                }
            }
        }
        break;

        case 20:
            {
                // args[0] is the target in milliseconds and args[1] a window in seconds; 5000 and
                // 60 mean within 60000 ms of 5000.
                long targetDate = Long.parseLong(assertNumeric(args[0]));
                long msRange = Long.parseLong(assertNumeric(args[1])) * 1000L;
                if (column.isBuiltIn()) {
                    expr = "ABS(" + columnExpr + "-" + targetDate + ") <= " + msRange;
                } else {
                    expr = "(" + columnExpr + ">='" + isoDateTime(targetDate - msRange, column.isDateTime() ) + "'"
                    + " AND " + columnExpr + "<='" + isoDateTime(targetDate + msRange, column.isDateTime() ) + "')";
                }
            }
            break;

        case 21:
            // Built-in columns treat -1, 0 and NULL as unset.
            if (column.isBuiltIn()) {
                expr = "(" + columnExpr +"=-1 OR " + columnExpr +"=0 OR " + columnExpr + " IS NULL)";
            } else {
                expr = "((" + columnExpr +"=''" +
                    " AND " + column.table + ".arrayIndex=0) OR " + columnExpr + " IS NULL)";
            }
            break;

        case 22:
        case 23:
            {
                // The cutoff is now minus args[1] seconds, so 3600 means one hour ago. Op 22 keeps
                // values before the cutoff, op 23 values at or after it; args[0] is not read.
                long cutoff = System.currentTimeMillis() - Long.parseLong(assertNumeric(args[1])) * 1000L;
                if (column.isBuiltIn()) {
                    expr = (term.op == 22) ?
                        columnExpr + "<" + cutoff
                        : columnExpr + ">=" + cutoff;
                } else {
                    expr = (term.op == 22) ?
                        columnExpr + "<"+" '"+isoDateTime(cutoff, column.isDateTime() ) + "'"
                        : columnExpr + " >= '" + isoDateTime(cutoff, column.isDateTime() ) +"'";
                }
            }
            break;

        case 32:
            // Equal within one frame: the tolerance is 1/abs(fps) seconds, matching the
            // frames-over-fps columns.
            expr = "abs(" + columnExpr + " - " + assertNumeric(args[0]) + ") < 1/abs(clip.fps)";
            break;

        case 33:
        case 57:
            // Strictly less than the numeric argument.
            expr = columnExpr + "<" + assertNumeric(args[0]);
            break;

        case 34:
        case 56:
            // Greater than or equal to the numeric argument.
            expr = columnExpr + ">=" + assertNumeric(args[0]);
            break;

        case 35:
        case 58:
            // Half-open range [a, b): arguments 10 and 20 match 10 but not 20.
            expr = "(" + columnExpr + ">=" +assertNumeric(args[0]) +
                    " AND " + columnExpr + "<" +assertNumeric(args[1]) + ")";
            break;

        case 36:
            // Built-in columns use -1 as the unset value here.
            if (column.isBuiltIn()) {
                expr = columnExpr + "=-1";
            } else {
                expr = "((" + columnExpr +"=''" +
                " AND " + column.table + ".arrayIndex=0) OR " + columnExpr + " IS NULL)";
            }
            break;
        case 48:
            // Boolean test, written as true/false literals when useTrueFalse is set and as a
            // comparison with 0 otherwise.
            expr = columnExpr  + (useTrueFalse ? "=true" : "<>0");
            break;
        case 49:
            expr = columnExpr  + (useTrueFalse ? "=false" : "=0");
            break;

        case 59:
        case 66:
            // Built-in columns only test for NULL; user fields also accept an empty row 0.
            if (column.isBuiltIn()) {
                expr = columnExpr + " IS NULL";
            } else {
                expr = "((" + columnExpr +"=''" +
                    " AND " + column.table + ".arrayIndex=0) OR " + columnExpr + " IS NULL)";
            }
            break;

        case 60:
            expr = columnExpr + "<=" + assertNumeric(args[0]);
            break;
        case 61:
            expr = columnExpr + ">" + assertNumeric(args[0]);
            break;

        case 64:
            // Exact numeric equality, refused on string columns. Booleans become true or false
            // literals when useTrueFalse is set, any nonzero value meaning true.
            if (column.isString()) {
                throw new RuntimeException("Bad op for string column");
            }
            if (column.isBoolean() && useTrueFalse) {
                expr = columnExpr + "=" + (Integer.parseInt(assertNumeric(arg)) == 0 ? "false" : "true");
            } else {
                expr = columnExpr + "=" + assertNumeric(args[0]);
            }
            break;

        case 65:
            {
                if (args.length == 0) {
                    throw new RuntimeException("Missing values for operator 'is one of'");
                }
                // The whole argument goes through assertNumeric and becomes the IN list.
                expr = columnExpr + " IN (" + assertNumeric(arg) + ")";
            }
            break;

            case 152:
                expr = "(" + columnExpr + " " + term.params + ")";
                break;

            default:
                throw new RuntimeException("Unsupported op");
            }

            // Op 11 and the blank operators handle arrayIndex themselves, so they are exempt from
            // the row 0 limit.
            if (column.isUserDefined() && term.op != 11 && !term.isBlankOp()) {
                // specifying a user-defined field searches only the first row by default
                expr = "((" + expr + ") AND " + column.table + ".arrayIndex=0)";
            }

            // A negated multi-value field moves its condition into 'clip.id NOT IN (SELECT clipID
            // FROM clipField WHERE clipField.fieldDefID = 12 AND((...)))', so a clip is excluded
            // when any row meets it; the inner condition keeps any arrayIndex limit added above.
            // The plain table name works because getAttributeColumns skipped the join. This branch
            // is tested first because the multi-value mask also sets the one-to-many bit.
            if (column.isMultiValueUserField() && term.logicalNOT && !term.isBlankOp()) {
                expr = "(" + column.joinedTable.joinClause + " NOT IN (SELECT " + column.joinedTable.foreignKey + 
                            " FROM " +column.table + 
                                " WHERE " + column.table + ".fieldDefID = " + column.joinedTable.fieldDefinitionID + 
                                " AND" + expr + "))";
            
                negationHandledInExpression.value = true;
            } else if (column.isOneToManyJoin() && term.logicalNOT && !term.isBlankOp()) {
                // we searched an outer join table in the full result set,
                // now want to exclude any clips with matching entries.
                
                expr = "(" + column.joinedTable.joinClause + " NOT IN (SELECT " + column.joinedTable.foreignKey + 
                        " FROM " +column.table + " WHERE " + expr + "))";

                negationHandledInExpression.value = true;
            }

        return expr;
    }

    /**
     * Perform a fulltext query using the indexed text tables, filling the temporary IDs table.
     * @param fullTextQueryTerm The free text term.
     * @return The number of rows inserted.
     * @throws SQLException
     */

    private int runFullTextQueryTerm(QueryTerm fullTextQueryTerm) throws SQLException {

        // Both strategies leave the final clip IDs in tempIDsTable, which prepareClipQuery then
        // joins or filters on. Whole-word mode matches indexedText exactly, otherwise as a prefix
        // with LIKE 'word%'. Attributes 23 and 996 limit indexedAttribute to 1, 997 and 998 to 1
        // and 2, and others add no limit. A term without usable words leaves tempIDsTable empty.
        int numRows = 0;
        String[] values = getFullTextWords(fullTextQueryTerm.params);

        // Read from the catdv.useNewFullTextQuery system property on every call.
        boolean useNewFullTextQuery = Boolean.getBoolean("catdv.useNewFullTextQuery");

        if (useNewFullTextQuery) {
            // Joins one subquery per word

            clearTmpIDsTable();

            if (values.length > 0) {
                StringBuilder sql = new StringBuilder();
                // One derived table per word, chained by inner joins on clipID, so only clips
                // containing every word remain: two words give '(...) W1 INNER JOIN (...) W2 ON
                // (W1.clipID = W2.clipID)'. The insert count is returned directly.
                sql.append("INSERT INTO " + tempIDsTable + " (ID) SELECT W1.clipID FROM\n");
                for(int v = 0; v < values.length; v++) {
                    if (v > 0) {
                        sql.append("\nINNER JOIN ");
                    }
                    sql.append("(SELECT clipID FROM indexedClip WHERE indexedClip.indexedTextID IN ");

                     if (fulltextMatchWholeWords) {
                        sql.append(" (SELECT id FROM indexedText WHERE text = '" + sqlEscape(values[v],false) + "')");
                     } else {
                        sql.append(" (SELECT id FROM indexedText WHERE text LIKE '" + sqlEscape(values[v],true) +"%')");
                    }

                    switch(fullTextQueryTerm.attributeID) {
                        case 23:
                        case 996:
                            sql.append(" AND indexedClip.indexedAttribute = 1");
                            break;
                        case 997:
                        case 998:
                            sql.append(" AND indexedClip.indexedAttribute IN (1,2)");
                           break;
                        default:
                            break;
                    }

                    sql.append(") W" + (v+1));
                    if (v > 0) {
                        sql.append(" ON (W" + (v) + ".clipID = W" + (v+1) + ".clipID)");
                    }
                }
                return execUpdate(sql.toString());
            }
        } else {

            // Filters word by word, alternating between two temp tables
            clearTmpIDsTable();
            clearTmpIDs2Table();

            // The two tables alternate per word, and the starting table is chosen by parity so the
            // last insert always lands in tempIDsTable: with one word the result goes straight
            // there; with two, the first word fills tempIDs2Table and the second fills
            // tempIDsTable filtered by it.
            boolean evenNumber = values.length % 2 == 0;
            String resultTable = evenNumber ? tempIDs2Table : tempIDsTable;
            String filterTable = evenNumber ? tempIDsTable : tempIDs2Table;

            for (int v = 0; v < values.length; v++) {
                StringBuilder sql = new StringBuilder();

                sql.append("INSERT INTO " + resultTable + " (ID) ");
                sql.append("(SELECT clipID FROM indexedClip WHERE indexedClip.indexedTextID IN ");
                if (fulltextMatchWholeWords) {
                    sql.append(" (SELECT id FROM indexedText WHERE text = '" + sqlEscape(values[v],false) + "')");
                 } else {
                    sql.append(" (SELECT id FROM indexedText WHERE text LIKE '" + sqlEscape(values[v],true) +"%')");
                 }


                switch(fullTextQueryTerm.attributeID) {
                    case 23:
                    case 996:
                        sql.append(" AND indexedClip.indexedAttribute = 1");
                        break;
                    case 997:
                    case 998:
                        sql.append(" AND indexedClip.indexedAttribute IN (1,2)");
                        break;
                    default:
                        break;
                }

                // From the second word on, only clips already found for the earlier words are
                // kept.
                if (v > 0) {
                    sql.append(" AND clipID IN (SELECT id FROM " + filterTable+") ");
                }

                sql.append(")");

                numRows = execUpdate(sql.toString());

                // Before the swap the older filter table is emptied so it can take the next
                // result. Nothing happens after the last word, so the returned count is the final
                // row count.
                if (v < values.length - 1) {
                    execUpdate("DELETE FROM " + filterTable);
                    String tmp = filterTable;
                    filterTable = resultTable;
                    resultTable = tmp;
                }
            }
        }
        return numRows;
    }

    /**
     * Process the free-text param, discarding stop words.
     * @param param
     * @return
     */

    private String[] getFullTextWords(String param) {
        // Lowercases and splits on runs of periods, commas, spaces and tabs, then drops words
        // TextIndexData reports as stop words: 'Red Car, Fast.' gives red, car and fast, less any
        // stop words. Surrounding whitespace is trimmed first so it yields no empty token.
        List<String> searchWords = new ArrayList<String>();

        String[] words = param.trim().toLowerCase().split("[., \t]+");
        for(String word: words) {
            if (!TextIndexData.isStopWord(word)) {
                searchWords.add(word);
            }
        }
        return searchWords.toArray(new String[searchWords.size()]);
    }
    

    /**
     * Widens the result in tempClipsTable in place: first clips related through the requested join
     * conditions, then clips used by sequences in the result, metaclips containing result clips,
     * and members of result metaclips, and finally duplicates are removed. tempClips2Table is
     * scratch space for every step, so a cutoff copy made earlier by applyQueryCutOff does not
     * survive.
     */
    private void fetchRelated(QueryDefinition query) throws SQLException {

        List<String> joinConditions = new ArrayList<String>();
        if (query.sameCatalog) {
            joinConditions.add("newClip.catalogID=oldClip.catalogID");
        }
        if (query.sameTape) {
            joinConditions.add("newClip.tape=oldClip.tape");
        }
        // similarDate bounds the gmtDate difference directly, in that column's units.
        if (query.similarDate > 0) {
            joinConditions.add("ABS(newClip.gmtDate-oldClip.gmtDate) <= " + query.similarDate);
        }
        // The new clip must start within similarTimecode seconds after the old one ends, or end
        // within that long before it starts; seconds become frames through the old clip's
        // abs(fps), so 2 at 25 fps allows a 50-frame gap.
        if (query.similarTimecode > 0) {
            joinConditions.add("(newClip.inFrame >= oldClip.outFrame " +
                " AND (newClip.inFrame - oldClip.outFrame) <= " + query.similarTimecode + " * abs(oldClip.fps) " +
                " OR newClip.outFrame <= oldClip.inFrame " +
                " AND (oldClip.inFrame - newClip.outFrame) <= " + query.similarTimecode + " * abs(oldClip.fps))"
            );
        }

        List<String> whereClauses = new ArrayList<String>();
        int numFieldTerms = 0;

        StringBuffer relatedClipFieldClause = new StringBuffer();
        // Each entry names an attribute that old and new clip must share. 501 consumes the
        // following entry as its field definition ID, so [10, 501, 12] means same bin and same
        // value of field 12. Each user field gets its own oldN/newN clipField join pair, compared
        // as strings, and other IDs throw.
        for(int i = 0; query.sameAttributes != null && i < query.sameAttributes.length; i++) {
            int attrId = query.sameAttributes[i];

            String column = null;
            switch(attrId) {
            case 10:		column = "bin"; break;
            case 11:	column = "good"; break;
            case 14:	column = "type"; break;
            case 19:	column = "mark";  break;
            case 20:	column = "hidden";  break;
            case 21:	column = "format";  break;
            case 22:	column = "fps";  break;
            case 29:	column = "status";  break;
            case 106:	column = "sourceMediaID";  break;
            case 501:
                // user field: the next entry holds the field definition ID
                numFieldTerms++;
                String oldu = "old"+numFieldTerms;
                String newu = "new"+numFieldTerms;
                int fieldDefinitionID = query.sameAttributes[++i];
                relatedClipFieldClause.append(" INNER JOIN clipField "+oldu+" ON (oldClip.id="+oldu+".clipID)");
                relatedClipFieldClause.append(" INNER JOIN clipField "+newu+" ON (newClip.id="+newu+".clipID)");
                whereClauses.add(oldu + ".fieldDefID = " + fieldDefinitionID );
                whereClauses.add(newu + ".fieldDefID = " + fieldDefinitionID );
                whereClauses.add(sqlCastToString(oldu + ".value") + "=" + sqlCastToString(newu + ".value"));
                break;
            default:
                throw new RuntimeException("Unsupported column for match related");
            }

            if (column != null) {
                joinConditions.add("newClip."+column+"=oldClip."+column);
            }
        }

        long t0 = System.currentTimeMillis();
        // The self-join of clip runs only when column conditions exist; otherwise the expansion
        // below starts straight from the search result.
        if (joinConditions.size() > 0) {
                clearTmpClips2Table();
                StringBuffer buff = new StringBuffer();

                buff.append("INSERT INTO "+ tempClips2Table + " SELECT DISTINCT newClip.id, newClip.sourceMediaID, newClip.importSourceID, newClip.modifyDate ");
                buff.append(" FROM " + tempClipsTable);
                buff.append(" INNER JOIN clip oldClip ON (" + tempClipsTable+".clipID=oldClip.id) " );
                buff.append(" INNER JOIN clip newClip ON (" + Util.join(joinConditions, " AND ") + ") ");
                buff.append(relatedClipFieldClause);
                if (whereClauses.size() > 0) {
                    buff.append(" WHERE " + Util.join(whereClauses, " AND "));
                }

                String sqlQuery = buff.toString();
                System.out.println(sqlQuery);

                execUpdate(sqlQuery);
                // SELECT * relies on both temp tables sharing the same four-column layout of clip
                // ID, media ID, import source ID and modifyDate.
                execUpdate("INSERT INTO "+tempClipsTable+" SELECT * FROM " + tempClips2Table +"");
        } else {
            System.out.println("Generic fetch related");
        }

        // fetch clips used by any sequence in the result set
        clearTmpClips2Table();
        // Duplicates can accumulate during these appends; the final step removes them.
        execUpdate("INSERT INTO "+tempClips2Table+" " +
                    "SELECT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate " +
                    " FROM clipUsage,"+tempClipsTable+",clip " +
                    " WHERE seqID="+tempClipsTable+".clipID AND clip.id=srcClipID");
         execUpdate("INSERT INTO "+tempClipsTable+" SELECT * FROM "+tempClips2Table+"");

        // fetch metaclips containing any clip in the result set
        clearTmpClips2Table();
        execUpdate("INSERT INTO "+tempClips2Table+" " +
                    "SELECT DISTINCT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate " +
                    " FROM metaclip," + tempClipsTable + ",clip " +
                    " WHERE subclipID="+tempClipsTable+".clipID AND clip.id=metaclipID"
        );
        execUpdate("INSERT INTO "+tempClipsTable+" SELECT * FROM "+tempClips2Table+"");

        // fetch members of any metaclip in the result set
        clearTmpClips2Table();
        // Members are added after containing metaclips, so members of metaclips found in the
        // previous step are included too.
        execUpdate("" +
                    "INSERT INTO "+tempClips2Table+" " +
                    "SELECT clip.id, clip.sourceMediaID, clip.importSourceID, clip.modifyDate " +
                    " FROM metaclip,"+tempClipsTable+",clip " +
                    " WHERE metaclipID="+tempClipsTable+".clipID AND clip.id=subclipID"
        );
        // The result is copied into the scratch table and back with DISTINCT, collapsing the
        // duplicates the appends above could create.
        execUpdate("INSERT INTO "+tempClips2Table+" SELECT * FROM "+tempClipsTable+"");

        clearTmpClipsTable();
        execUpdate("INSERT INTO "+tempClipsTable+" SELECT DISTINCT * FROM "+tempClips2Table+"");

        System.out.println("fetch related took " + (System.currentTimeMillis()-t0)/1000.0 +"s");
    }

    /**
     * Adds 'column LIKE %value%' joined with OR or AND; null or empty values add nothing, so unset
     * query fields impose no condition.
     */
    private void appendTerm(StringBuffer buffer, String value, QueryColumn column, boolean or) {
        if (value == null || value.length() == 0) {
            return;
        }
        if (buffer.length() > 0) {
            buffer.append(or ? " OR " : " AND ");
        }
        buffer.append(column.isBig()? sqlCastToString(column.expr) : column.expr);
        buffer.append(" LIKE ").append(sqlLikeLiteral("%", value, "%", false));
    }

    /**
     * Date bounds in milliseconds. Without a minimum the condition becomes col>0, which excludes
     * rows without a date, so min 0 and max 5000 give 'col>0 AND col<5000'. With both bounds unset
     * nothing is added.
     */
    private void appendTerm(StringBuffer buffer, long minDate, long maxDate, String column) {
        if (minDate <= 0 && maxDate <= 0) {
            return;
        }
        if (buffer.length() > 0) {
            buffer.append(" AND ");
        }
        if (minDate > 0) {
            buffer.append(column).append(">=").append(minDate);
        } else {
            buffer.append(column).append(">0");
        }
        if (maxDate > 0) {
            buffer.append(" AND ").append(column).append("<").append(maxDate);
        }
    }

    /**
     * NULL columns pass explicitly, because NOT LIKE on NULL would reject them.
     */
    private void appendNotTerm(StringBuffer buff, QueryColumn column, String exclude) {
        if (buff.length() > 0) {
            buff.append(" AND ");
        }
        String queryColumn = column.isBig() ? sqlCastToString(column.expr) : column.expr;
        buff.append("(").append(queryColumn).append(" IS NULL OR ");
        buff.append(queryColumn).append(" NOT LIKE ").append(sqlLikeLiteral("%", exclude, "%", false)).append(")");
    }

    /**
     * Builds a SELECT of tapeInfo ids with aliases t and c, which the column expressions spell out
     * themselves, so the table templates only supply flags. With clipQuery the tape is joined to
     * clips by tapeName=c.tapeInfo and DISTINCT removes repeats; otherwise tapes are selected
     * alone.
     */
    protected String buildTapeQuery(TapeQuery query, boolean clipQuery, String myGroups) {
        StringBuffer where = new StringBuffer();
        appendTerm(where, query.tapeName, new QueryColumn(TABLE_TAPEINFO,"t.tapeName", QueryColumn.STRING), false);
        appendTerm(where, query.description, new QueryColumn(TABLE_TAPEINFO,"t.description", QueryColumn.TEXT), false);
        appendTerm(where, query.notes, new QueryColumn(TABLE_TAPEINFO,"t.notes", QueryColumn.TEXT), false);
        appendTerm(where, query.location, new QueryColumn(TABLE_TAPEINFO,"t.location", QueryColumn.STRING), false);
        appendTerm(where, query.format, new QueryColumn(TABLE_TAPEINFO,"t.format", QueryColumn.STRING), false);
        appendTerm(where, query.history, new QueryColumn(TABLE_TAPEINFO,"t.history", QueryColumn.TEXT), false);
        appendTerm(where, query.reelNumber, new QueryColumn(TABLE_TAPEINFO,"t.reelNumber", QueryColumn.STRING), false);
        appendTerm(where, query.videographer, new QueryColumn(TABLE_TAPEINFO,"t.videographer", QueryColumn.STRING), false);
        appendTerm(where, query.project, new QueryColumn(TABLE_TAPEINFO,"t.project", QueryColumn.STRING), false);
        appendTerm(where, query.status, new QueryColumn(TABLE_TAPEINFO,"t.status", QueryColumn.STRING), false);
        appendTerm(where, query.subject, new QueryColumn(TABLE_TAPEINFO,"t.subject", QueryColumn.STRING), false);
        appendTerm(where, query.media, new QueryColumn(TABLE_TAPEINFO,"t.media", QueryColumn.STRING), false);
        appendTerm(where, query.clipName, new QueryColumn(TABLE_TAPEINFO,"c.name", QueryColumn.STRING), false);
        appendTerm(where, query.clipNotes, new QueryColumn(TABLE_TAPEINFO,"c.notes", QueryColumn.TEXT), false);

        appendTerm(where, query.createdMin, query.createdMax, "t.whenCreated");
        appendTerm(where, query.loggedMin, query.loggedMax, "t.whenLogged");
        appendTerm(where, query.modifiedMin, query.modifiedMax, "t.whenModified");
        // An explicit group wins. Otherwise myGroups, an ID list placed inside IN (...), limits
        // results to those groups or to tapes with no group.
        if (query.groupID >= 0) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("t.groupID=").append(query.groupID);
        } else if (myGroups != null) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(t.groupID IS NULL OR t.groupID IN (").append(myGroups).append("))");
        }

        if (query.anyText != null) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(");

            StringBuffer sub = new StringBuffer();
            // anyText searches clip columns when clips are joined or requested, and tape columns
            // unless it is a pure clip query; with joinOnClip both sets are searched, ORed
            // together.
            boolean joinOnClip = query.hasClips || query.clipName != null || query.clipNotes != null;
            if (joinOnClip || clipQuery) {
                appendTerm(sub, query.anyText, new QueryColumn(TABLE_CLIP,"c.name", QueryColumn.STRING), true);
                appendTerm(sub, query.anyText, new QueryColumn(TABLE_CLIP,"c.notes", QueryColumn.TEXT), true);
            }
            if (joinOnClip || !clipQuery) {
                appendTerm(sub, query.anyText, new QueryColumn(TABLE_TAPEINFO,"t.tapeName", QueryColumn.STRING), true);
                appendTerm(sub, query.anyText, new QueryColumn(TABLE_TAPEINFO,"t.description", QueryColumn.TEXT), true);
                appendTerm(sub, query.anyText, new QueryColumn(TABLE_TAPEINFO,"t.notes", QueryColumn.TEXT), true);
                appendTerm(sub, query.anyText, new QueryColumn(TABLE_TAPEINFO,"t.subject", QueryColumn.STRING), true);
                appendTerm(sub, query.anyText, new QueryColumn(TABLE_TAPEINFO,"t.project", QueryColumn.STRING), true);
            }
            where.append(sub);
            where.append(")");
        }
        // The exclusion applies to every listed column, so a tape is dropped when any one of them
        // contains the text.
        if (query.excludeText != null && query.excludeText.length() > 0) {
            appendNotTerm(where, new QueryColumn(TABLE_TAPEINFO,"t.tapeName", QueryColumn.STRING), query.excludeText);
            appendNotTerm(where, new QueryColumn(TABLE_TAPEINFO,"t.description", QueryColumn.TEXT), query.excludeText);
            appendNotTerm(where, new QueryColumn(TABLE_TAPEINFO,"t.notes", QueryColumn.TEXT), query.excludeText);
            appendNotTerm(where, new QueryColumn(TABLE_TAPEINFO,"t.subject", QueryColumn.STRING), query.excludeText);
            appendNotTerm(where, new QueryColumn(TABLE_TAPEINFO,"t.project", QueryColumn.STRING), query.excludeText);
            if (clipQuery) {
                appendNotTerm(where, new QueryColumn(TABLE_CLIP,"c.name", QueryColumn.TEXT), query.excludeText);
                appendNotTerm(where, new QueryColumn(TABLE_CLIP,"c.notes", QueryColumn.TEXT), query.excludeText);
            }
        }
        if (clipQuery) {
            String sql = "SELECT DISTINCT t.id FROM tapeInfo t, clip c WHERE t.tapeName=c.tapeInfo";
            if (where.length() > 0) {
                sql += " AND " + where;
            }
            return sql;
        } else {
            String sql = "SELECT t.id FROM tapeInfo t";
            if (where.length() > 0) {
                sql += " WHERE " + where;
            }
            return sql;
        }
    }

    /**
     * Same pattern for events: aliases e and c, optional group, user and catalog filters where
     * negative values mean no filter, and anyText searched in name, notes and metadata. clipQuery
     * limits results to events that some clip references.
     */
    protected String buildEventQuery(EventQuery query, boolean clipQuery, String myGroups) {
        StringBuffer where = new StringBuffer();
        appendTerm(where, query.name, new QueryColumn(TABLE_EVENT,"e.name", QueryColumn.STRING), false);
        appendTerm(where, query.notes, new QueryColumn(TABLE_EVENT,"e.notes", QueryColumn.TEXT), false);
        appendTerm(where, query.metadata, new QueryColumn(TABLE_EVENT,"e.metadata", QueryColumn.TEXT), false);

        appendTerm(where, query.dateMin, query.dateMax, "e.startTime");
        if (query.groupID >= 0) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("e.groupID=").append(query.groupID);
        } else if (myGroups != null) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(e.groupID IS NULL OR e.groupID IN (").append(myGroups).append("))");
        }
        if (query.userID >= 0) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("e.userID=").append(query.userID);
        }
        if (query.catalogID >= 0) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("e.catalogID=").append(query.catalogID);
        }
        if (query.anyText != null) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("(");
            StringBuffer sub = new StringBuffer();
            appendTerm(sub, query.anyText, new QueryColumn(TABLE_EVENT,"e.name", QueryColumn.STRING), true);
            appendTerm(sub, query.anyText, new QueryColumn(TABLE_EVENT,"e.notes", QueryColumn.TEXT), true);
            appendTerm(sub, query.anyText, new QueryColumn(TABLE_EVENT,"e.metadata", QueryColumn.TEXT), true);
            where.append(sub);
            where.append(")");
        }
        if (clipQuery) {
            String sql = "SELECT DISTINCT e.id FROM event e, clip c WHERE e.id=c.eventID";
            if (where.length() > 0) {
                sql += " AND " + where;
            }
            return sql;
        } else {
            String sql = "SELECT e.id FROM event e";
            if (where.length() > 0) {
                sql += " WHERE " + where;
            }
            return sql;
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    // Tables that get filled by prepareSearch:

    /**
     * Retrieve the list of catalogs matching the result of the last prepareSearch().
     * @param cutoff Required modification time (optional).
     * @return
     */

    public synchronized List<SCatalog> getQueryCatalogs(final long cutoff) {
        // Lists the catalogs of the clips in tempClipsTable. A positive cutoff keeps only catalogs
        // with a clip modified after it or with no modifyDate; useSubSelects picks the subquery
        // form or the GROUP BY join form.
        DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("getQueryCatalogs") {
            @Override
            protected List<SCatalog> transaction() throws Exception {
                List<SCatalog> results = new ArrayList<SCatalog>();
                String subq = cutoff <= 0 ? "" : " AND ("+tempClipsTable+".modifyDate>"+cutoff+" OR "+tempClipsTable+".modifyDate IS NULL)";

                String q;
                if (useSubSelects) {
                    q = "SELECT * FROM catalog WHERE id IN " +
                        "(SELECT catalogID FROM clip,"+tempClipsTable+
                        " WHERE clip.id="+tempClipsTable+".clipID" + subq + ")";
                } else {
                    q = "SELECT catalog.* FROM catalog,clip,"+tempClipsTable+
                        " WHERE catalog.id=clip.catalogID" +
                            " AND clip.id="+tempClipsTable+".clipID" + subq + "" +
                            " GROUP BY catalog.id";
                }

                ResultSet rs = execQuery(q);
                while (rs.next()) {
                    SCatalog catalog = readCatalog(rs);
                    results.add(catalog);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Returns the ID's of all clips found by the last prepareSearch().
     * @return
     */

    public synchronized int[] getQueryClipIDs() {
        // IDs are deduplicated in a HashSet, so the array follows hash order, not the temp table
        // order.
        DbConnection.Transaction<int[]> tx = new DbConnection.Transaction<int[]>("getQueryClipIDs") {
            @Override
            protected int[] transaction() throws SQLException {
                Set<Integer> clipIDs = new HashSet<Integer>();
                ResultSet rs = execQuery("SELECT clipID from "+tempClipsTable+"");
                while (rs.next()) {
                    clipIDs.add(rs.getInt(1));
                }
                rs.close();
                int uniqueClipsIDs[] = new int[clipIDs.size()];
                int i = 0;
                for (Integer clipID : clipIDs) {
                    uniqueClipsIDs[i++] = clipID;
                }
                return uniqueClipsIDs;
            }
        };
        return tx.execute();
    }

    /**
     * Apply edit cutoff filter to query table. The current query table is left unchanged;
     * the rows modified after the cutoff are copied into the second temporary table (clips2),
     * which the getQuery* methods use when their cutoff flag is set.
     * @param cutoff
     * @return
     */
    public synchronized int applyQueryCutOff(final long cutoff) {
        // The copy keeps rows modified after the cutoff or without a modifyDate;
        // getQueryOmittedClips returns the complement, modifyDate <= cutoff, from tempClipsTable.
        createTmpClips2Table();
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("applyQueryCutOff") {
            @Override
            protected Integer transaction() throws Exception {
                clearTmpClips2Table();
                return execUpdate("INSERT INTO "+tempClips2Table+" SELECT * FROM "+tempClipsTable+" WHERE "+tempClipsTable+".modifyDate > "+cutoff+" OR "+tempClipsTable+".modifyDate IS NULL");
            }
        };
        return tx.execute();
    }

    /**
     * Groups markers by clipID. The LEFT JOIN yields one row per marker field at array index 0, or
     * one row with no field, and the ordering by clip, inFrame and marker ID keeps all rows of a
     * marker adjacent. A change of marker ID starts a new marker and stores the collected fields
     * on the previous one; the last marker is flushed after the loop, and markers without fields
     * keep their default.
     */
    public synchronized Map<Integer, List<SMarker>> getQueryMarkers(final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean cutoff) {
        DbConnection.Transaction<Map<Integer,List<SMarker>>> tx = new DbConnection.Transaction<Map<Integer,List<SMarker>>>("getQueryClipMarkers") {
            @Override
            protected Map<Integer, List<SMarker>> transaction() throws Exception {
                Map<Integer,List<SMarker>> markerLookup = new HashMap<Integer,List<SMarker>>();


                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;

                String sql = "SELECT marker.*, markerField.* " +
                    " FROM marker " +
                    " INNER JOIN " + clipIDsTable + " ON (marker.clipID=" + clipIDsTable + ".clipID)" +
                    " LEFT JOIN markerField ON (markerField.markerID = marker.id AND " +
                    " markerField.arrayIndex = 0) " +    // No Arrays
                    " ORDER BY marker.clipID, marker.inFrame, marker.ID";

                ResultSet rs = execQuery(sql);

                SMarker currentMarker = null;
                List<SField> currentMarkerFields = null;
                while (rs.next()) {
                    // The same offset goes to both readers, so the field columns are read after
                    // the marker columns of the same row.
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SMarker marker = readFromResultSet(rs, new SMarker(), offset);
                    SField field = readMarkerFieldOrNull(rs, offset);

                    if (currentMarker == null || marker.ID != currentMarker.ID) {
                        if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0) {
                            currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);
                        }
                        currentMarker = marker;
                        currentMarkerFields = new ArrayList<SField>();
                        List<SMarker> clipMarkers = markerLookup.get(marker.clipID);
                        if (clipMarkers == null) {
                            clipMarkers = new ArrayList<SMarker>();
                            markerLookup.put(marker.clipID, clipMarkers);
                        }
                        clipMarkers.add(currentMarker);
                    }
                    if (field != null) {
                        field.fieldDefinition = fieldDefLookup.get(field.fieldDefID);
                       currentMarkerFields.add(field);
                    }
                }
                if (currentMarker != null && currentMarkerFields != null && currentMarkerFields.size() > 0) {
                    currentMarker.fields = currentMarkerFields.toArray(new SField[currentMarkerFields.size()]);
                }
                rs.close();

                return markerLookup;
            }
        };
        return tx.execute();
    }

    /**
     * Retrieve the list of clips matching the result of the last prepareSearch().
     * @param cutoff If true the clips returned depend on the result of applyQueryCutOff.
     * @param sortByCatalogPos If true, clips are ordered by catalog and position.
     * @param sortByLastModified Sort by last modification time, most recent first.
     * @return A list of clips matching the result of the last prepareSearch().
     */
    public synchronized List<SClip> getQueryClipsNoMetadata( final boolean cutoff, final boolean sortByCatalogPos, final boolean sortByLastModified) {
        // Loads full clip rows for the IDs in the temp table, then sorts in memory: newest
        // modifyDate first, or by catalogID and then pos ascending, with clip ID breaking ties.
        // Without either flag the database order is kept. An OutOfMemoryError is logged with
        // memory figures and the number of clips read, then rethrown.
        DbConnection.Transaction<List<SClip>> tx = new DbConnection.Transaction<List<SClip>>("getQueryClipsNoMetadata") {
            @Override
            protected List<SClip> transaction() throws Exception {
                int clipCount = 0;
                try {
                if (DEBUG) {
                    System.out.println("getQueryClips: queryMostRecentFirst=" + sortByCatalogPos + "sortByLastModified=" + sortByLastModified + " cutoff=" + cutoff);
                }

                List<SClip> results = new ArrayList<SClip>();

                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                ResultSet rs = execQuery("SELECT clip.* from clip "
                                + "INNER JOIN " + clipIDsTable +
                                    " ON (clip.id = " + clipIDsTable + ".clipID)"
                                );
                while (rs.next()) {
                    results.add(readClip(rs));
                    clipCount++;
                }

                rs.close();

                if (sortByCatalogPos || sortByLastModified) {
                    long t0 = System.currentTimeMillis();
                    Collections.sort(results, new Comparator<SClip>() {
                        public int compare(SClip o1, SClip o2) {
                            if (sortByLastModified) {
                                    if (o1.modifyDate != o2.modifyDate) {
                                    return o1.modifyDate < o2.modifyDate ? 1 : -1;
                                }
                            } else {
                                if( o1.catalogID != o2.catalogID) {
                                    return o1.catalogID < o2.catalogID ? -1 : 1;
                                }
                                if (o1.pos != o2.pos) {
                                    return o1.pos < o2.pos ? -1 : 1;
                                }
                            }
                            return o1.ID < o2.ID ? -1 : (o1.ID == o2.ID ? 0 : 1);
                        }
                    });
                    if (DEBUG) {
                        System.out.println("Sort " + results.size() + " rows took " + (System.currentTimeMillis() - t0) + "ms");
                    }
                }

                return results;
                }
                catch (OutOfMemoryError er) {
                    long total = Runtime.getRuntime().totalMemory();
                    long free = Runtime.getRuntime().freeMemory();
                    System.gc();
                    System.out.println("OutOfMemory total=" + (total/1024) + "K, free="
                                + (free/1024) + "K after " + clipCount + " items");
                    throw er;
                }
            }
        };
        return tx.execute();
    }

    /**
     * Retrieve the clip fields for the specified clips.
     * @param cutoff If true the clips returned depend on the result of applyQueryCutOff.
     * @return
     */
    public synchronized Map<Integer, List<SField>> getQueryClipFields(final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean cutoff) {
        // Maps clip ID to its fields, reading only array row 0. The clip ID comes from the first
        // result column, and each field's definition is looked up by fieldDefID, null when
        // unknown.
        DbConnection.Transaction<Map<Integer, List<SField>>>
        tx = new DbConnection.Transaction<Map<Integer, List<SField>>>("getQueryClipFields") {
            @Override
            protected Map<Integer, List<SField>> transaction() throws Exception {
                Map<Integer, List<SField>> clipFieldMap = new HashMap<Integer, List<SField>>();
                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                String sql = "SELECT clipField.* "
                                + " FROM clipField "
                                + " INNER JOIN " + clipIDsTable + " ON (clipField.clipID=" + clipIDsTable + ".clipID)"
                                + " WHERE clipField.arrayIndex = 0";
                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    int clipID = rs.getInt(1);
                    SField clipField = readField(rs);
                    clipField.fieldDefinition = fieldDefLookup.get(clipField.fieldDefID);
                    List<SField> clipFields = clipFieldMap.get(clipID);
                    if (clipFields == null) {
                        clipFields = new ArrayList<SField>();
                        clipFieldMap.put(clipID, clipFields);
                    }
                    clipFields.add(clipField);
                }
                rs.close();
                return clipFieldMap;
            }
        };
        return tx.execute();
    }

    /**
     * Retrieve the catalog fields for the catalogs of the specified clips.
     * @param cutoff If true the clips returned depend on the result of applyQueryCutOff.
     * @return
     */
    public synchronized Map<Integer, List<SField>> getQueryCatalogFields(final Map<Integer, SFieldDefinition> fieldDefLookup, final boolean cutoff) {
        // Catalog fields at array row 0 for every catalog holding a result clip, keyed by the
        // catalog ID in the first column.
        DbConnection.Transaction<Map<Integer, List<SField>>>
        tx = new DbConnection.Transaction<Map<Integer, List<SField>>>("getQueryCatalogFields") {
            @Override
            protected Map<Integer, List<SField>> transaction() throws Exception {
                Map<Integer, List<SField>> catalogFieldMap = new HashMap<Integer, List<SField>>();
                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                String sql = "SELECT catalogField.* "
                                + " FROM catalogField "
                                + " WHERE catalogField.arrayIndex = 0"
                                + " AND catalogField.catalogID IN "
                                + " (SELECT clip.catalogID FROM clip"
                                + " INNER JOIN " + clipIDsTable + " ON (clip.id=" + clipIDsTable + ".clipID))";

                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    int catalogID = rs.getInt(1);
                    SField catalogField = readField(rs);
                    catalogField.fieldDefinition = fieldDefLookup.get(catalogField.fieldDefID);
                    List<SField> catalogFields = catalogFieldMap.get(catalogID);
                    if (catalogFields == null) {
                        catalogFields = new ArrayList<SField>();
                        catalogFieldMap.put(catalogID, catalogFields);
                    }
                    catalogFields.add(catalogField);
                }
                rs.close();
                return catalogFieldMap;
            }
        };
        return tx.execute();
    }

    /**
     * Retrieve the clip usages for the specified clips.
     * @param cutoff If true the clips returned depend on the result of applyQueryCutOff.
     * @return
     */
    public synchronized List<SClipUsage> getQueryClipUsages(final boolean cutoff) {
        // Usages of sequences in the result, ordered by sequence and destination in-frame; the
        // join form also orders by track.
        DbConnection.Transaction<List<SClipUsage>> tx = new DbConnection.Transaction<List<SClipUsage>>("getQueryClipUsages") {
            @Override
            protected List<SClipUsage> transaction() throws Exception {
                List<SClipUsage> results = new ArrayList<SClipUsage>();
                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                String q;
                if (useSubSelects) {
                    q = "SELECT *" +
                        " FROM clipUsage " +
                        " WHERE seqID IN (" +
                        "SELECT clipID FROM " + clipIDsTable + ") " +
                        " ORDER BY seqID,destInFrame";
                } else {
                    q = "SELECT clipUsage.*"
                                        +" FROM clipUsage,"+ clipIDsTable +
                                        " WHERE clipUsage.seqID=" + clipIDsTable + ".clipID"
                                        +" ORDER BY seqID,track,destInFrame";
                }

                ResultSet rs = execQuery(q);
                while (rs.next()) {
                    SClipUsage usage = readClipUsage(rs);
                    results.add(usage);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Retrieve the values of the specified column for the clips matching the result of the last prepareSearch().
     * @param attrID The column to retrieve.
     * @return An array of values. The natural type of the column should be used (eg String for a string column).
     */
    public synchronized Object[] getQueryColumn(final int attrID, final int fieldDefinitionID, final Map<Integer,SFieldDefinition>fieldDefLookup) {

        // Values come back in clipID order of tempClipsTable; string columns are read with
        // readString, all others with getObject. The catalog is not joined.
        DbConnection.Transaction<Object[]> tx = new DbConnection.Transaction<Object[]>("getQueryColumn") {
            @Override
            protected Object[] transaction() throws Exception {
                List<Object> results = new ArrayList<Object>();

                ArrayList<String> whereClauses = new ArrayList<String>();
                ByRef<Boolean> isString = new ByRef<Boolean>(false);


                String sql = buildColumnQuery("SELECT ", attrID, fieldDefinitionID,
                        whereClauses, false, " JOIN " + tempClipsTable + " ON clip.id=" + tempClipsTable + ".clipID",
                        " ORDER BY " + tempClipsTable + ".clipID", isString, fieldDefLookup);

                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                     Object val = isString.value ? readString(rs,1) : rs.getObject(1);
                    results.add(val);
                }
                rs.close();
                return results.toArray();
            }
        };
        return tx.execute();
    }

    /**
     * Events referenced by result clips, plus events of the given catalog. With sub-selects any
     * catalogID >= 0 adds 'OR event.catalogID=n'; the UNION form takes NULL or 0 catalogs for 0
     * and an exact match for positive values. A negative catalogID adds nothing in either form.
     */
    public synchronized List<SEvent> getQueryEvents(final int catalogID, final boolean cutoff) {

        DbConnection.Transaction<List<SEvent>> tx = new DbConnection.Transaction<List<SEvent>>("getQueryEvents") {
            @Override
            protected List<SEvent> transaction() throws Exception {
                List<SEvent> results = new ArrayList<SEvent>();
                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                String q;
                if (useSubSelects) {
                    q = "SELECT * FROM event WHERE id IN (SELECT eventID FROM clip,"+clipIDsTable+" WHERE clip.id="
                                        +clipIDsTable+".clipID)";
                    if (catalogID >= 0) {
                        q +=  " OR event.catalogID=" + catalogID;
                    }
                    q += " ORDER BY id";
                } else {
                    q = "SELECT DISTINCT event.* FROM event,clip,"+clipIDsTable+""
                                        +" WHERE event.id=clip.eventID AND clip.id="
                                        +clipIDsTable+".clipID";
                    if (catalogID == 0) {
                        q += " UNION SELECT * FROM event WHERE catalogID=0 OR catalogID IS NULL";
                    } else if (catalogID > 0) {
                        q += " UNION SELECT * FROM event WHERE catalogID=" + catalogID;
                    }
                    q += " ORDER BY id";
                }

                ResultSet rs = execQuery(q);
                while (rs.next()) {
                    SEvent event = readEvent(rs);
                    results.add(event);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Leaves the distinct importSourceIDs in tempIDsTable, where getQueryImportSourceFields reads
     * them, so that method must follow before anything else refills tempIDsTable, such as
     * getQuerySourceMedias.
     */
    public synchronized List<SImportSource> getQueryImportSources( final boolean cutoff) {
        createTmpIDsTable();
        DbConnection.Transaction<List<SImportSource>> tx = new DbConnection.Transaction<List<SImportSource>>("getQueryImportSources") {

            @Override
            protected List<SImportSource> transaction() throws Exception {
                List<SImportSource> results = new ArrayList<SImportSource>();

                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                clearTmpIDsTable();

                execUpdate("INSERT INTO "+tempIDsTable+" " +
                        "SELECT DISTINCT importSourceID FROM " + clipIDsTable);

                String sql;
                if (useSubSelects) {
                    sql = "SELECT * FROM importSource WHERE id IN (SELECT id FROM " + tempIDsTable+")";
                } else {
                    sql = "SELECT DISTINCT importSource.* FROM importSource," + tempIDsTable +
                        " WHERE importSource.id=" + tempIDsTable + ".id";
                }

                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    SImportSource importSource = readImportSource(rs);
                    results.add(importSource);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

     /**
      * Reads tempIDsTable as left by getQueryImportSources and returns import source fields at
      * array row 0, keyed by the import source ID in the first column.
      */
     public synchronized Map<Integer, List<SField>> getQueryImportSourceFields(final Map<Integer, SFieldDefinition> fieldDefLookup) {
        DbConnection.Transaction<Map<Integer, List<SField>>>
        tx = new DbConnection.Transaction<Map<Integer, List<SField>>>("getQueryImportSourceFields") {
            @Override
            protected Map<Integer, List<SField>> transaction() throws Exception {
                Map<Integer, List<SField>> importSourceFieldMap = new HashMap<Integer, List<SField>>();

                 String sql;
                if (useSubSelects) {
                    sql = "SELECT * FROM importSourceField " +
                         " WHERE importSourceField.importSourceID IN (SELECT id FROM "+tempIDsTable+")" +
                         " AND importSourceField.arrayIndex = 0";
                } else {
                    sql = "SELECT importSourceField.*" +
                                   " FROM importSourceField " +
                                   " INNER JOIN " + tempIDsTable + " ON (" + tempIDsTable + ".id = importSourceField.importSourceID)" +
                                   " WHERE importSourceField.arrayIndex = 0";
                }

                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                        int importSourceID = rs.getInt(1);
                        SField clipField = readField(rs);
                        clipField.fieldDefinition = fieldDefLookup.get(clipField.fieldDefID);
                        List<SField> importSourceFields = importSourceFieldMap.get(importSourceID);
                        if (importSourceFields == null) {
                            importSourceFields = new ArrayList<SField>();
                            importSourceFieldMap.put(importSourceID, importSourceFields);
                        }
                        importSourceFields.add(clipField);
                    }
                    rs.close();
                    return importSourceFieldMap;
            }
        };
        return tx.execute();
    }


    /**
     * Members of every metaclip in the result, ordered by their sequence column.
     */
    public synchronized List<SMetaclipMember> getQueryMetaclipMembers(final boolean cutoff) {

        DbConnection.Transaction<List<SMetaclipMember>> tx = new DbConnection.Transaction<List<SMetaclipMember>>("getQueryMetaclipMembers") {
            @Override
            protected List<SMetaclipMember> transaction() throws Exception {

                List<SMetaclipMember> results = new ArrayList<SMetaclipMember>();
                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                ResultSet rs = execQuery("SELECT metaclip.* "
                                + " FROM metaclip," + clipIDsTable
                                + " WHERE metaclip.metaclipID = clipID " +
                                " ORDER BY metaclip.sequence");
                while (rs.next()) {
                    SMetaclipMember member = readMetaclipMember(rs);
                    results.add(member);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Returns stub clips for result rows modified at or before the cutoff, built from the four
     * temp table columns, with seqNo and catalogID set to -1.
     */
    public synchronized List<SClip> getQueryOmittedClips(final long cutoff) {

        DbConnection.Transaction<List<SClip>> tx = new DbConnection.Transaction<List<SClip>>("getQueryOmittedClips") {
            @Override
            protected List<SClip> transaction() throws Exception {
                List<SClip> results = new ArrayList<SClip>();

                ResultSet rs = execQuery("SELECT * from "+tempClipsTable+" WHERE modifyDate<="+cutoff+"");
                while (rs.next()) {
                    SClip clip = new SClip(0);
                    clip.ID = rs.getInt(1);
                    clip.sourceMediaID = rs.getInt(2);
                    clip.importSourceID = rs.getInt(3);
                    clip.modifyDate = rs.getLong(4);
                    clip.seqNo = -1;
                    clip.catalogID = -1;
                    results.add(clip);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Retrieve the list of sourceMedia items in the last prepareSearch() result.
     * @param includeIndectlyReferencedSourceMedia Include indirectly referenced sourceMedia (eg via timeline clip
     * or thumb)
     * @param cutoff If true the clips returned depend on the result of applyQueryCutOff.
     * @return A list of sourceMedia items matching the last prepareSearch() result.
     */

    public synchronized List<SSourceMedia> getQuerySourceMedias(final boolean includeIndectlyReferencedSourceMedia, final boolean cutoff) {
        // Collects media IDs into tempIDsTable, which getQuerySourceMediaFields later reads.
        // Indirect mode gathers the media of the clips, of their poster thumbnails and of clips
        // used in their sequences into tempIDs2Table, then copies the distinct IDs; the counts
        // only feed the debug message. The returned list is also deduplicated by media ID.
        createTmpIDsTable();
        if (includeIndectlyReferencedSourceMedia) {
            createTmpIDs2Table();
        }
        DbConnection.Transaction<List<SSourceMedia>> tx = new DbConnection.Transaction<List<SSourceMedia>>("getQuerySourceMedias") {
            @Override
            protected List<SSourceMedia> transaction() throws Exception {

                int count0 = 0;
                int count1 = 0;
                int count2 = 0;

                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;

                clearTmpIDsTable();
                
                if (includeIndectlyReferencedSourceMedia) {
                    clearTmpIDs2Table();

                    // get media referenced directly by clips in the last query
                    // or
                    // get media referenced via a thumbnail or timeline
                    count0 = execUpdate("INSERT INTO "+tempIDs2Table+" " +
                        "SELECT sourceMediaID FROM "+clipIDsTable);
                    count1 = execUpdate("INSERT INTO "+tempIDs2Table+" " +
                        "SELECT thumbnail.sourceMediaID " +
                        " FROM "+clipIDsTable+", clip, thumbnail " +
                        "WHERE "+clipIDsTable+".clipID = clip.id AND clip.posterID = thumbnail.id");
                    count2 = execUpdate("INSERT INTO "+tempIDs2Table+" " +
                        "SELECT clipUsage.srcMediaID " +
                        " FROM "+clipIDsTable+", clipUsage " +
                        " WHERE "+clipIDsTable+".clipID = clipUsage.seqID");
                    execUpdate("INSERT INTO "+tempIDsTable+" " +
                        "SELECT DISTINCT id FROM "+ tempIDs2Table);
                } else {
                    count0 = execUpdate("INSERT INTO "+tempIDsTable+" " +
                    "SELECT DISTINCT sourceMediaID FROM "+clipIDsTable);
                }

                if (DEBUG) {
                    int numTempTableRows = execCountQuery("SELECT COUNT(*) FROM " + tempIDsTable);
                    System.out.println(""+tempIDsTable+" has " + numTempTableRows + " rows");
                }

                String query;

                if (useSubSelects) {
                    query = "SELECT * FROM sourceMedia WHERE id IN (SELECT id FROM "+tempIDsTable+")";
                } else {
                    query = "SELECT sourceMedia.* FROM sourceMedia,"+tempIDsTable+" WHERE sourceMedia.id="+
                    tempIDsTable+".id";
                }

                ResultSet rs = execQuery(query);

                Set<Integer> mediaIDs = new HashSet<Integer>();
                List<SSourceMedia> results = new ArrayList<SSourceMedia>();

                while (rs.next()) {
                    Integer id = new Integer(rs.getInt(1));
                    if (mediaIDs.add(id)) {
                        SSourceMedia sourceMedia =  readSourceMedia(rs);
                        results.add(sourceMedia);
                    }
                }
                rs.close();
                if (DEBUG) {
                    System.out.println("Found " + count0 + "+ " + count1 +"+"+count2+" -> " + results.size() + " distinct medias");
                }
                return results;
            }
        };
        return tx.execute();

    }

    /**
     * Retrieve the media fields for the media found by the last getQuerySourceMedias().
     * @return
     */
    public synchronized Map<Integer, List<SField>> getQuerySourceMediaFields(final Map<Integer, SFieldDefinition> fieldDefLookup) {
        // Must run after getQuerySourceMedias, whose tempIDsTable contents it reads, before
        // anything else refills that table.
        DbConnection.Transaction<Map<Integer, List<SField>>>
        tx = new DbConnection.Transaction<Map<Integer, List<SField>>>("getQuerySourceMediaFields") {
            @Override
            protected Map<Integer, List<SField>> transaction() throws Exception {
                Map<Integer, List<SField>> sourceMediaFieldMap = new HashMap<Integer, List<SField>>();
                String sql;
                if (useSubSelects) {
                    sql = "SELECT * FROM sourceMediaField " +
                         " WHERE sourceMediaField.sourceMediaID IN (SELECT id FROM "+tempIDsTable+")" +
                         " AND sourceMediaField.arrayIndex = 0";
                } else {
                    sql = "SELECT sourceMediaField.*" +
                               " FROM sourceMediaField " +
                               " INNER JOIN " + tempIDsTable + " ON (" + tempIDsTable + ".id = sourceMediaField.sourceMediaID)" +
                               " WHERE sourceMediaField.arrayIndex = 0";
                }

                ResultSet rs = execQuery(sql);
                while (rs.next()) {
                    int sourceMediaID = rs.getInt(1);
                    SField sourceMediaField = readField(rs);
                    sourceMediaField.fieldDefinition = fieldDefLookup.get(sourceMediaField.fieldDefID);
                    List<SField> sourceMediaFields = sourceMediaFieldMap.get(sourceMediaID);
                    if (sourceMediaFields == null) {
                        sourceMediaFields = new ArrayList<SField>();
                        sourceMediaFieldMap.put(sourceMediaID, sourceMediaFields);
                    }
                    sourceMediaFields.add(sourceMediaField);
                }
                rs.close();
                return sourceMediaFieldMap;
            }
        };
        return tx.execute();
    }

    /**
     * Tape records for the tapes referenced by result clips, matched by tapeName against
     * clip.tapeInfo and ordered by seq.
     */
    public synchronized List<STapeInfo> getQueryTapeInfos(final boolean cutoff) {
        DbConnection.Transaction<List<STapeInfo>> tx = new DbConnection.Transaction<List<STapeInfo>>("getQueryTapeInfos") {
            @Override
            protected List<STapeInfo> transaction() throws Exception {
                List<STapeInfo> results = new ArrayList<STapeInfo>();
                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;
                String q =
                    "SELECT tapeInfo.*" +
                    " FROM tapeInfo" +
                    " INNER JOIN clip ON (tapeInfo.tapeName=clip.tapeInfo)" +
                    " INNER JOIN " + clipIDsTable + " ON (clip.id = " + clipIDsTable + ".clipID)" +
                    " ORDER BY tapeInfo.seq";

                ResultSet rs = execQuery(q);
                while (rs.next()) {
                    STapeInfo usage = readTapeInfo(rs);
                    results.add(usage);
                }
                rs.close();
                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Get thumbnails for the last prepareSearch() result.
     * @param fetchAll Include all thumbnails of the referenced media, not just the posters.
     * @param fetchData Include binary thumbnail data.
     * @param cutoff If true the clips returned depend on the result of applyQueryCutOff.
     */

    public synchronized List<SThumbnail> getQueryThumbnails(final boolean fetchAll, final boolean fetchData, final boolean cutoff) {
        // Without fetchData the binary column is replaced by a typed NULL at the same position, so
        // readThumbnail sees the same column layout. With fetchAll, every thumbnail of the clips'
        // media and of media used by their sequences is added; posters always follow. thumbIDs
        // keeps each thumbnail once across all three queries.
        DbConnection.Transaction<List<SThumbnail>> tx = new DbConnection.Transaction<List<SThumbnail>>("getQueryThumbnails") {
            @Override
            protected List<SThumbnail> transaction() throws Exception {
                List<SThumbnail> results = new ArrayList<SThumbnail>();
                HashSet<Integer> thumbIDs = new HashSet<Integer>();

                String clipIDsTable = cutoff ? tempClips2Table : tempClipsTable;

                String query;
                int count1 = 0,count2 = 0, count3 = 0;

                String columns;

                if (fetchData) {
                    columns = "thumbnail.*";
                } else {
                      columns = "thumbnail.id, thumbnail.sourceMediaID, thumbnail.mediaFrame, thumbnail.orientation, "
                            + sqlNull("BLOB") + ", thumbnail.recDate,thumbnail.tcFrame, thumbnail.tcFmt, thumbnail.dvInfo";
                }

                if (fetchAll) {
                    // Get thumbs for all clips AND all sources
                    if (useSubSelects) {
                        query =
                            "SELECT "+columns+
                            " FROM thumbnail " +
                            " WHERE sourceMediaID IN " +
                            "  (SELECT sourceMediaID FROM "+clipIDsTable+")";
                    } else {
                        query =
                            "SELECT DISTINCT "+columns+
                            " FROM thumbnail, (SELECT DISTINCT sourceMediaID FROM "+clipIDsTable+") SRC " +
                            " WHERE thumbnail.sourceMediaID=SRC.sourceMediaID";
                    }

                    ResultSet rs = execQuery(query);
                    while (rs.next()) {
                        count1++;
                        Integer id = new Integer(rs.getInt(1));
                        if (thumbIDs.add(id)) {
                            SThumbnail thumbnail = readThumbnail(rs);
                            results.add(thumbnail);
                        }
                    }
                    rs.close();

                    if (useSubSelects) {
                        query =
                        "SELECT "+columns+
                        " FROM thumbnail " +
                        " WHERE sourceMediaID IN " +
                        " (SELECT srcMediaID FROM clipUsage,"+clipIDsTable+" " +
                        " WHERE clipUsage.seqID="+clipIDsTable+".clipID)";
                    } else {
                        query =
                        "SELECT DISTINCT "+columns+
                        " FROM thumbnail,clipUsage,"+clipIDsTable+"" +
                        " WHERE thumbnail.sourceMediaID=clipUsage.srcMediaID " +
                        " AND clipUsage.seqID="+clipIDsTable+".clipID";
                    }
                    rs = execQuery(query);
                    while (rs.next()) {
                        count2++;
                        Integer id = new Integer(rs.getInt(1));
                        if (thumbIDs.add(id)) {
                            SThumbnail thumbnail = readThumbnail(rs);
                            results.add(thumbnail);
                        }
                    }
                    rs.close();
                }

                // Get poster for each clip
                if (useSubSelects) {
                    query =
                    "SELECT "+columns+" FROM thumbnail " +
                    " WHERE id IN " +
                    " (SELECT posterID FROM clip,"+clipIDsTable+" " +
                    " WHERE clip.id="+clipIDsTable+".clipID)";
                } else {
                    query =
                    "SELECT DISTINCT "+columns+
                    " FROM thumbnail,clip,"+clipIDsTable+"" +
                    " WHERE clip.id="+clipIDsTable+".clipID  AND thumbnail.id=clip.posterID";
                }
                ResultSet rs = execQuery(query);
                while (rs.next()) {
                    
                    count3++;
                    Integer id = new Integer(rs.getInt(1));
                    if (thumbIDs.add(id)) {
                        SThumbnail thumbnail = readThumbnail(rs);
                        results.add(thumbnail);
                    }
                }
                rs.close();

                System.out.println("Got " + count1 + "+" + count2 + "+" + count3 + " -> " + results.size() + " thumbnails");

                return results;
            }
        };
        return tx.execute();
    }

    /**
     * Use the passed query defintion to find matching catalogs.
     * @param query The query definition.
     * @param checkPermissions True=check permissions, False=no permissions checked.
     * @param fieldDefLookup Field definitions by ID.
     * @return The list of matching catalogs.
     */
    public synchronized List<SCatalog> queryCatalogs(final QueryDefinition query, final boolean checkPermissions, Map<Integer, SFieldDefinition> fieldDefLookup) {

        // Evaluates rootTerm with catalog as the root table, so terms that request the catalog
        // join reuse the FROM table. Matching IDs go to tempIDsTable, then catalogs and their
        // array row 0 fields are read in ID order. With checkPermissions, non-system users are
        // limited by tempCatalogIDTable under access control lists, otherwise by
        // getAccessWhereClause.
        createTmpIDsTable();

        DbConnection.Transaction<List<SCatalog>> tx = new DbConnection.Transaction<List<SCatalog>>("queryCatalogs") {
            @Override
            protected List<SCatalog> transaction() throws Exception {
               QueryState queryState = new QueryState(TABLE_CATALOG, fieldDefLookup);
               String whereClause = getTermWhereClause(query.rootTerm, queryState, false, true);

                String sql =
                    "INSERT INTO "+tempIDsTable+
                    " (SELECT catalog.id " +
                    "  FROM catalog " + queryState.getJoinClause();

                    if (checkPermissions && useAccessControlLists && currentUserID != SUser.SYSTEM_USER.ID) {
                        sql += " INNER JOIN " + tempCatalogIDTable + " TC ON (catalog.id = TC.catalogID)";
                    }
                    sql += " WHERE " + whereClause;

                    if (checkPermissions && !useAccessControlLists) {
                        String accessWhereClasuse = getAccessWhereClause(1, true);
                        if (accessWhereClasuse != null) {
                            sql += " AND " + accessWhereClasuse;
                        }
                    }
                    sql += ")";

                clearTmpIDsTable();
                execUpdate(sql);

                sql =
                        "SELECT catalog.*, catalogField.* " +
                        " FROM catalog " +
                        " LEFT JOIN catalogField ON (catalogField.catalogID = catalog.id AND " +
                        " catalogField.arrayIndex = 0) " +    // No Arrays
                        " WHERE catalog.ID IN" +
                        " (SELECT id FROM " + tempIDsTable + ")" +
                        " ORDER BY catalog.ID";

                ResultSet rs = execQuery(sql);
                List<SCatalog> sCatalogs = new ArrayList<SCatalog>();
                // The loop depends on readFields moving rs past this catalog's rows and clearing
                // hasMore at the end, so each pass starts at a new catalog row.
                ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());

                while (hasMore.value) {

                    ByRef<Integer> offset = new ByRef<Integer>(0);

                    SCatalog catalog = readCatalog(rs, offset);
                    catalog.fields = readFields(rs, offset, hasMore, fieldDefLookup);

                    sCatalogs.add(catalog);
                }
                rs.close();
                return sCatalogs;
            }
         };
         return tx.execute();
    }

    /**
     * Same two-step scheme for custom objects: matching IDs go into tempIDsTable, limited to
     * objectClassID when given, then objects with their array row 0 fields are read in ID order.
     */
    public synchronized List<SCustomObject> queryCustomObjects(final Integer objectClassID, final QueryDefinition query, Map<Integer, SFieldDefinition> fieldDefLookup) {
        createTmpIDsTable();
        DbConnection.Transaction<List<SCustomObject>> tx = new DbConnection.Transaction<List<SCustomObject>>("queryCustomObjects") {
            @Override
            protected List<SCustomObject> transaction() throws Exception {
                QueryState queryState = new QueryState(TABLE_CUSTOM_OBJECT, fieldDefLookup);
                String whereClause = getTermWhereClause(query.rootTerm, queryState, false, true);
                clearTmpIDsTable();
                String sql = "INSERT INTO " + tempIDsTable + " (SELECT customObject.id " +
                        " FROM customObject " + queryState.getJoinClause() + "WHERE " +
                        (objectClassID != null ? " customObject.objectClassID = " + objectClassID + " AND " : "") +
                        whereClause + ")";
                execUpdate(sql);

                sql =
                        "SELECT customObject.*, customObjectField.* " +
                        " FROM customObject " +
                        " LEFT JOIN customObjectField ON (customObjectField.customObjectID = customObject.id AND " +
                        " customObjectField.arrayIndex = 0) " +    // No Arrays
                        " WHERE customObject.ID IN" +
                        " (SELECT id FROM " + tempIDsTable + ")" +
                        " ORDER BY customObject.ID";

                ResultSet rs = execQuery(sql);
                List<SCustomObject> sCustomObjects = new ArrayList<SCustomObject>();
                ByRef<Boolean> hasMore = new ByRef<Boolean>(rs.next());
                while (hasMore.value) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SCustomObject customObject = readFromResultSet(rs, new SCustomObject(), offset);
                    customObject.fields = readFields(rs, offset, hasMore, fieldDefLookup);
                    sCustomObjects.add(customObject);
                }
                rs.close();
                return sCustomObjects;
            }
         };
         return tx.execute();
    }

    ///////////////////////////////////////////////////////////////////////////

    private static SQLRepository.SystemSize systemSize = null;

    /**
     * Counted once and cached in a static field for the life of the class, so later growth of the
     * clip table does not change the tuning. Under 10000 clips is Small, under 100000 Medium,
     * under 1000000 Large, otherwise XLarge; 50000 clips gives Medium.
     */
    private SQLRepository.SystemSize getSystemSize() {
        if (systemSize == null) {
            DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getSystemSize") {
                @Override
                protected Integer transaction() throws Exception {
                    return execCountQuery("SELECT COUNT(*) FROM clip");
                }
            };
            int numClips = tx.execute();
            if (numClips < 10000) {
                systemSize = SQLRepository.SystemSize.Small;
                System.out.println("System Size: Small");
            } else if (numClips < 100000) {
                systemSize = SQLRepository.SystemSize.Medium;
                System.out.println("System Size: Medium");
            } else if (numClips < 1000000) {
                systemSize = SQLRepository.SystemSize.Large;
                System.out.println("System Size: Large");
            } else {
                systemSize = SQLRepository.SystemSize.XLarge;
                System.out.println("System Size: XLarge");
            }
        }
        return systemSize;
    }

    /**
     * A null string means 0 ms; with includeTime false only the 10-character date part is kept.
     */
    private String isoDateTime(String strMilliseconds, boolean includeTime) {
        long milliseconds =  strMilliseconds != null ? Long.parseLong(strMilliseconds) : 0L;
        String isoDateTime = isoDateTime(milliseconds);
        return includeTime ? isoDateTime : isoDateTime.substring(0, 10); // DateOnly
    }

    private String isoDateTime(long milliseconds, boolean includeTime) {
        String isoDateTime = isoDateTime(milliseconds);
        return includeTime ? isoDateTime : isoDateTime.substring(0, 10); // DateOnly
    }

    /**
     * Formatting happens under the GMT_CALENDAR lock, so concurrent calls cannot interleave use of
     * the shared Calendar and SimpleDateFormat.
     */
    private String isoDateTime(long milliseconds) {
        synchronized(GMT_CALENDAR) {
            GMT_CALENDAR.setTimeInMillis(milliseconds);
            String s = ISO_DATE_FORMAT.format( GMT_CALENDAR.getTime());
            return s;
        }
    }

    /**
     * Keeps the first limit words and rejoins them with single spaces: 'red blue green' with limit
     * 2 gives 'red blue'.
     */
    private String limitWords(String params, int limit) {
        String[] values = Util.splitWords(params);
        if (values.length > limit) {
            values = Arrays.copyOf(values, limit);
        }
        return Util.join(values, " ");
    }

    /**
     * Database-specific regular expression condition for ops 7 and 10, which pass reverse false
     * and true; the pattern arrives already escaped by sqlEscape.
     */
    protected abstract String sqlRegExp(QueryColumn column, String pattern, boolean reverse, boolean ignoreCase);
}
