/*
 * Wraps one JDBC connection for a subclass that supplies error reporting. The constructor picks a
 * database-specific DataProvider from the URL prefix, loads the driver class and connects at once.
 * Work that must be atomic runs through Transaction, which turns auto-commit off, commits or rolls
 * back, retries on deadlock, and joins an enclosing transaction instead of starting a new one. The
 * other helpers use DataObjectReflector column lists to build INSERT, UPDATE, SELECT and DELETE
 * statements and to copy between object fields and result sets. All methods share the single
 * _connection field, which getConnection creates lazily and close clears.
 */
package telvabex.common.data;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import telvabex.common.data.providers.DataProvider;
import telvabex.common.data.providers.H2Provider;
import telvabex.common.data.providers.JavaDBProvider;
import telvabex.common.data.providers.MSSQLProvider;
import telvabex.common.data.providers.MySQLProvider;
import telvabex.common.data.providers.OracleProvider;
import telvabex.util.ByRef;
import telvabex.util.Log;

public abstract class DbConnection {
	
	/**
	 * Read from JVM system properties when each instance is created. DEBUG logs connect steps and
	 * counts and makes getConnection wrap the connection through createDebugProxyConnection;
	 * TXDEBUG logs each begin and commit.
	 */
	private boolean DEBUG = Boolean.getBoolean("catdv.debug") || Boolean.getBoolean("catdv.jdbcdebug");
	private boolean TXDEBUG = Boolean.getBoolean("catdv.txdebug");
	
	/**
	 * Together with the standard 40001 and 41000 states, this SQLState paired with either error
	 * code below marks a failure as a deadlock or lock timeout that Transaction.execute retries.
	 */
	private static final String MYSQL_SQLSTATE_GENERIC_ERROR = "HY000";
	private static final int MYSQL_ERROR_DEADLOCK = 1213;
	private static final int MYSQL_ERROR_LOCK_TIMEOUT = 1205;
	
	private DbConnectionInfo _dbConnInfo;
	private String _databaseUrl;

	private Connection _connection;
	
	private DataProvider _dataProvider = null;
	
	private Exception _lastError = null;
	
	/**
	 * The provider must be chosen before the driver lookup, since it supplies the default driver
	 * class. A missing driver is only logged, but a failed connect is rethrown as
	 * RuntimeException, so a constructed instance has connected once.
	 */
	protected DbConnection(DbConnectionInfo dbConnectionInfo) throws RuntimeException {
	
		_dbConnInfo = dbConnectionInfo;
		_databaseUrl = dbConnectionInfo.getUrl();
		
		if (DEBUG) Log.debug("DbConnection(" + dbConnectionInfo.getUrl(true) + ")");
		
		if (_databaseUrl.startsWith("jdbc:h2")) {
			_dataProvider = new H2Provider();
		}
		else if (_databaseUrl.startsWith("jdbc:oracle")) {
			_dataProvider = new OracleProvider();
		}
		else if (_databaseUrl.startsWith("jdbc:sqlserver") || _databaseUrl.startsWith("jdbc:jtds:sqlserver")) {
			_dataProvider = new MSSQLProvider();
		}
		else if (_databaseUrl.startsWith("jdbc:derby")) {
			_dataProvider = new JavaDBProvider();
		}
		else {
			// Any other URL falls back to the MySQL provider.
			_dataProvider = new MySQLProvider();
		}
		
		// Create an instance of the JDBC driver class.
		String driverClass = System.getProperty("catdv.jdbc.class", _dataProvider.getDriverClass(_databaseUrl));
		
		// If loading fails, construction still goes on to open(), where DriverManager throws if no
		// registered driver accepts the URL.
		try {
			Class.forName(driverClass).newInstance();
		}
		catch (Exception ex) {
			Log.error("JDBC driver '" + driverClass + "' not found");
		}
		
		try {
			open();
		}
		catch (SQLException e) {
			e.printStackTrace();
			// The message prints the provider's toString, not the database URL.
			Log.error("Failed to open connection to database (url:" + _dataProvider.toString() + ")");
			throw new RuntimeException("Failed to open connection to database", e);
		}
	
	} 
	
	/**
	 * Connects only when no connection is held, so after close() it reconnects, but on a live
	 * connection it keeps the existing one and just clears the last error.
	 */
	public void open() throws SQLException {
		
		_lastError = null;
		_connection = getConnection();
	}
	
	/**
	 * Can be called repeatedly. onConnectionClosed fires only when an open connection is actually
	 * closed, and the field is nulled either way so the next getConnection reconnects.
	 */
	public void close() throws SQLException {
		if (_connection != null) {
			if (!_connection.isClosed()) {
				_connection.close();
				onConnectionClosed();
			}
			_connection = null;
		}
	}
	
	/**
	 * A failure while checking isClosed counts as no valid connection.
	 */
	protected boolean hasValidConnection() {
		try {
			return (_connection != null && !_connection.isClosed());
		}
		catch (SQLException e) {
			return false;
		}
	}
	
	public Exception getLastError() {
		return _lastError;
	}
	
	protected DbConnectionInfo getDbConnectionInfo() {
		return _dbConnInfo;
	}
	
	/**
	 * The debug wrapper is applied before setAutoCommit, so the stored and returned connection is
	 * the wrapped one. Auto-commit on is the baseline state, which Transaction.execute and
	 * assertNotInATransaction read as meaning no transaction is running.
	 */
	protected Connection getConnection() throws SQLException {
		// Connect if a connection has not been obtained yet.
		if (_connection == null) {
			if (DEBUG) Log.debug("DbConnection.getConnection() - connect");
			
			Properties properties = _dataProvider.getConnectionProperties();
			
			if (properties != null) {
				_connection = DriverManager.getConnection(_databaseUrl, properties);
			}
			else {
				_connection = DriverManager.getConnection(_databaseUrl);
			}
			
			if (DEBUG) Log.debug("DbConnection.getConnection() - connected");
			
			if (DEBUG) {
				_connection = createDebugProxyConnection(_connection);
			}
			
			_connection.setAutoCommit(true);
		}
		return _connection;
	}
	
	
	/**
	 * Auto-commit off means a Transaction is in progress, which raises an Error. An SQLException
	 * while reading the state is printed and ignored, so the check passes.
	 */
	protected void assertNotInATransaction() {
		
		try {
			if (_connection != null && !_connection.getAutoCommit()) {
				throw new Error("Method must not be called inside a transaction");
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Carries an SQLException unchecked out of a nested Transaction, so it can pass through the
	 * outer transaction() body and be unwrapped by the outer execute for rollback and deadlock
	 * handling.
	 */
	private class NestedSQLException extends RuntimeException {
		
		private static final long serialVersionUID = 1L;
		
		public SQLException sqlException;
		
		public NestedSQLException(SQLException sqlException) {
			this.sqlException = sqlException;
		}
	};
	
	/**
	 * Subclasses put their work in transaction() and call execute(). Statements opened through
	 * execQuery are tracked and closed after each attempt.
	 */
	protected abstract class Transaction<T> {
		
		private String name;
		
		private Stack<Statement> _openStatements = null;
		
		public Transaction(String name) {
			this.name = name;
		}
		
		/**
		 * Runtime exceptions propagate unchanged. Any other exception is stored as the last error
		 * and converted by reportError, whose returned exception is thrown.
		 */
		public T execute() {
	
			try {
				
				// Auto-commit on means there is no enclosing transaction, so this call owns the
				// commit and rollback.
				if (getConnection().getAutoCommit()) {
					// Start transaction mode. Retry as necessary in the event of a deadlock.
					int retries = 0;
					// The loop ends only by return or throw, with no cap on retries. The pause is
					// 200 ms times the retry count before increment: 0 ms before the first retry,
					// 200 ms before the second, 400 ms before the third.
					do {
						try {
							
							try {
								if (TXDEBUG) Log.debug("BEGIN TRANSACTION - '" + name + "'");
								_connection.setAutoCommit(false);
								T result = transaction();
								if (TXDEBUG) Log.debug("COMMIT TRANSACTION - '" + name + "'");
								_connection.commit();
								return result;
							}
							
							catch (NestedSQLException nestedException) {
								throw nestedException.sqlException;
							}
						}
						
						catch (SQLException ex) {
							ex.printStackTrace();
							
							String sqlState = ex.getSQLState();
							
							Log.error("SQL Exception [" + name + "] - '" + ex.getMessage() + "',SQLState:'" + sqlState + "',ErrorCode:" + ex.getErrorCode());
							
							// Rolled back before deciding whether to retry, so a retried attempt
							// starts with none of the failed attempt's changes.
							if (_connection != null) {
								_connection.rollback();
							}
							
							// Only these states are retried: 40001, 41000, or HY000 with error
							// code 1213 or 1205. Any other SQLException is rethrown after the
							// rollback.
							if (sqlState != null && (sqlState.equals("40001") || sqlState.equals("41000") || (sqlState.equals(MYSQL_SQLSTATE_GENERIC_ERROR) && (ex.getErrorCode() == MYSQL_ERROR_DEADLOCK || ex.getErrorCode() == MYSQL_ERROR_LOCK_TIMEOUT)))) {
								Log.error("DEADLOCK DETECTED! - [" + name + "] - pause and retry");
								try { Thread.sleep(200 * retries++); } catch (InterruptedException e) { }
							}
							else {
								throw ex;
							}
						}
						
						catch (Exception ex) {
							if (_connection != null) {
								_connection.rollback();
							}
							throw ex;
						}
						
						finally {
							closeOpenStatements();
							if (_connection != null) {
								_connection.setAutoCommit(true);
							}
						}
					}
					while (true);
				}
				else {
					// Already inside a transaction so run within it.
					try {
						// Nested case: there is no commit or rollback here, because the outermost
						// execute decides the outcome. SQL errors are wrapped so they reach that
						// execute unchecked.
						return transaction();
					}
					catch (SQLException ex) {
						throw new NestedSQLException(ex);
					}
					finally {
						closeOpenStatements();
					}
				}
			}
			catch (Exception ex) {
				// A NestedSQLException escapes only from the nested branch, and it is rethrown so
				// it reaches the enclosing transaction.
				if (ex instanceof NestedSQLException) {
					throw (NestedSQLException)ex;
				}
				else if (ex instanceof RuntimeException) {
					throw (RuntimeException)ex;
				}
				else {
					_lastError = ex;
					throw reportError(ex, name);
				}
			}
		}
		
		/**
		 * The statement is tracked and closed at the end of execute, which also closes this
		 * ResultSet, so results must be read inside transaction().
		 */
		protected ResultSet execQuery(String sql) throws SQLException {
			
			return createStatement().executeQuery(sql);
		}
		
		private java.sql.Statement createStatement() throws SQLException {
			
			// Create a statement and add it to the list of open statements for this transaction.
			java.sql.Statement stmt = getConnection().createStatement();
			if (_openStatements == null) {
				_openStatements = new Stack<Statement>();
			}
			_openStatements.push(stmt);
			return stmt;
		}
		
		/**
		 * A close that throws stops the loop, and its exception replaces whatever the try block
		 * was throwing.
		 */
		private void closeOpenStatements() throws SQLException {
			if (_openStatements != null) {
				for (Statement stmt : _openStatements) {
					stmt.close();
				}
			}
		}
		
		protected abstract T transaction() throws Exception;
	}
	
	/**
	 * Wraps an int-returning body so it can run as a Transaction<Integer>.
	 */
	protected abstract class UpdateTransaction extends Transaction<Integer> {
	
		public UpdateTransaction(String name) {
			super(name);
		}
		
		@Override
		protected Integer transaction() throws Exception {
			return updateTransaction();
		}
		
		protected abstract int updateTransaction() throws Exception;
	}
	
	/**
	 * Uses the field directly without connecting first, so it needs a connection that is already
	 * open.
	 */
	protected void commit() throws SQLException {
		_connection.commit();
	}
	
	/**
	 * Unlike execQuery, these statements are not tracked; the caller must close them.
	 */
	protected PreparedStatement prepareStatement(String sql) throws SQLException {
		
		return getConnection().prepareStatement(sql);
	}
	
	protected int execUpdate(String sql) throws SQLException {
		
		Statement stmt = getConnection().createStatement();
	
		int result = stmt.executeUpdate(sql);
		stmt.close();
		return result;
	}
	
	protected int execCountQuery(String sql) throws SQLException {
		
		Statement stmt = getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		
		// Returns the first column of the first row, or 0 when the query returns no rows, as for
		// "SELECT COUNT(*) ...".
		int count = rs.next() ? rs.getInt(1) : 0;
		
		if (DEBUG) Log.debug("Count: " + count);
		
		rs.close();
		stmt.close();
		
		return count;
	}
	
	protected DatabaseMetaData getMetaData() throws SQLException {
		
		return getConnection().getMetaData();
	}
	
	/**
	 * Reads the whole result into memory as one map per row, keyed by column label. JDBC columns
	 * are 1-based, hence i + 1. If two columns share a label, the later one overwrites the earlier
	 * in each row map.
	 */
	protected DataSet execDataSetQuery(String sql) throws Exception {
		
		Statement stmt = getConnection().createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		
		ResultSetMetaData metadata = rs.getMetaData();
		int numColumns = metadata.getColumnCount();

		DbTableColumn[] columns = new DbTableColumn[numColumns];
		for (int i = 0; i < numColumns; ++i) {
			String columnName = metadata.getColumnLabel(i + 1);
			int columnType = metadata.getColumnType(i + 1);
			String columnTypeName = metadata.getColumnTypeName(i + 1);
			columns[i] = new DbTableColumn(columnName, columnType, columnTypeName);
		}

		List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
		
		while (rs.next()) {
			Map<String,Object> rowObject = new HashMap<String,Object>();
			for (int i = 0; i < numColumns; ++i) {
				rowObject.put(columns[i].columnName, columns[i].getResultSetValue(rs, i + 1));
			}
			rows.add(rowObject);
		}
		
		rs.close();
		stmt.close();
		
		DataSet ds = new DataSet(columns, rows);
		return ds;
	}
	
	/**
	 * Binds every column from the object's fields, with parameter numbers starting at 1 in the
	 * order the columns are listed, and returns the affected row count.
	 */
	protected int insertObject(Object obj) throws Exception {

		String table = DataObjectReflector.getTableName(obj.getClass());
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(obj.getClass(), null);
		String sql = buildInsertStatment(table, columns);
		
		// Execute the query.
		PreparedStatement stmt = null;
		try {
			stmt = prepareStatement(sql);
			
			int col = 0;
			for (int i = 0; i < columns.length; ++i) {
				DbTableColumn column = columns[i];
				column.setStatementParameter(stmt, ++col, obj);
			}
			
			int count = stmt.executeUpdate();
			return count;
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}
	
	/**
	 * Intended for batches of inserts with insertObject(stmt, obj). Objects must be of this class
	 * so their column order matches the placeholders, and the caller closes the statement.
	 */
	protected PreparedStatement prepareInsertObject(Class<?> objectClass) throws Exception {
		
		String table = DataObjectReflector.getTableName(objectClass);
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(objectClass, null);
		String sql = buildInsertStatment(table, columns);
		return getConnection().prepareStatement(sql);
	}
	
	protected int insertObject(PreparedStatement stmt, Object obj) throws Exception {

		DbTableColumn[] columns = DataObjectReflector.getAllColumns(obj.getClass(), null);

		int col = 0;
		for (int i = 0; i < columns.length; ++i) {
			DbTableColumn column = columns[i];
			column.setStatementParameter(stmt, ++col, obj);
		}
		
		int count = stmt.executeUpdate();
		return count;
	}
	
	/**
	 * For example, table T with columns a and b gives "INSERT INTO T (a,b) VALUES (?,?)". Zero
	 * columns is an error.
	 */
	private String buildInsertStatment(String table, DbTableColumn[] columns) throws Exception {

		StringBuilder columnsClause = new StringBuilder();
		StringBuilder valuesClausee = new StringBuilder();
		
		boolean firstColumn = true;
		for (int i = 0; i < columns.length; ++i) {
			DbTableColumn column = columns[i];
			if (!firstColumn) {
				columnsClause.append(",");
				valuesClausee.append(",");
			}
			columnsClause.append(column.columnName);
			valuesClausee.append("?");
			firstColumn = false;		
		}
		
		if (firstColumn) throw new Exception("No values to insert");
		
		// Build the SQL statement.
		String sql = "INSERT INTO " + table + " (" + columnsClause + ") VALUES (" + valuesClausee + ")";
		return sql;
	}

	protected int updateObject(Object obj) throws Exception {
		return updateObject(obj, false);
	}
	
	/**
	 * Optimistic check: the row is updated only if its stored seq equals the object's seq field,
	 * otherwise 0 is returned.
	 */
	protected int updateObjectWithMatchingSeqNum(Object obj) throws Exception {
		return updateObject(obj, true);
	}
	
	/**
	 * For example, columns name and seq with ID column id, checking seq, give "UPDATE T SET name =
	 * ?,seq = ? WHERE id = ? AND seq = ?". The WHERE seq value is bound from the same field the
	 * SET writes. With no non-ID columns it returns 0 without touching the database.
	 */
	private int updateObject(Object obj, boolean checkSequenceNumber) throws Exception {

		String table = DataObjectReflector.getTableName(obj.getClass());
		
		ByRef<DbTableColumn> idColumn = new ByRef<DbTableColumn>();
		DbTableColumn[] columns = DataObjectReflector.getNonIDColumns(obj.getClass(), idColumn);
		
		if (idColumn.value == null) throw new Exception("No 'id' column defined for table '" + table + "'");
		
		DbTableColumn seqNumColumn = null;
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(table).append(" SET ");
		
		boolean firstColumn = true;
		for (int i = 0; i < columns.length; ++i) {
			DbTableColumn column = columns[i];
			if (!firstColumn) sql.append(",");
			sql.append(column.columnName).append(" = ?");
			firstColumn = false;
			
			if (checkSequenceNumber && column.isSeqNo) {
				seqNumColumn = column;
			}
		}
		
		if (firstColumn) return 0;  // no columns to update
				
		sql.append(" WHERE ").append(idColumn.value.columnName).append(" = ?");
		
		if (checkSequenceNumber) {
			if (seqNumColumn == null)  throw new Exception("No 'seq' column defined for table '" + table + "'");
			sql.append(" AND ").append(seqNumColumn.columnName).append(" = ?");
		}
		
		// Execute the query.
		PreparedStatement stmt = null;
		
		try {
			stmt = prepareStatement(sql.toString());
			
			int col = 0;
			// Parameters must be bound in SQL order: the SET columns, then the ID, then seq.
			for (int i = 0; i < columns.length; ++i) {
				DbTableColumn column = columns[i];
				if (!column.isID) {
					column.setStatementParameter(stmt, ++col, obj);
				}
			}
			
			idColumn.value.setStatementParameter(stmt, ++col, obj);
			
			if (checkSequenceNumber) {
				seqNumColumn.setStatementParameter(stmt, ++col, obj);
			}
			
			int count = stmt.executeUpdate();
			return count;
		}
		finally {
			if (stmt != null) stmt.close();
		}
	}
	
	protected <T> T loadObject(T obj, int id) throws Exception {
		return loadObject(obj, null, Integer.valueOf(id));
	}
	
	protected <T> T loadObject(T obj, String whereColumnName, Object whereValue) throws Exception {
		return loadObject(obj, whereColumnName, whereValue, null);
	}
	
	protected <T> T loadObjectWhere(T obj, int id, String whereClause) throws Exception {
		return loadObject(obj, null, Integer.valueOf(id), whereClause);
	}
	
	/**
	 * Selects every column where the chosen column (the ID by default) equals whereValue. Any
	 * extra clause is appended verbatim in parentheses. Only the first row is copied into obj, and
	 * the same instance is returned, or null when nothing matches.
	 */
	protected <T> T loadObject(T obj, String whereColumnName, Object whereValue, String additionalWhereClause) throws Exception {
		
		String table = DataObjectReflector.getTableName(obj.getClass());
		ByRef<DbTableColumn> idColumn = new ByRef<DbTableColumn>();
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(obj.getClass(), idColumn);
		
		DbTableColumn whereColumn;
		if (whereColumnName != null) {
			whereColumn = DataObjectReflector.findColumn(columns, whereColumnName);
		}
		else {
			// Where on ID column by default.
			whereColumn = idColumn.value;
		}
		
		StringBuilder columnsClause = new StringBuilder();
		for (int i = 0; i < columns.length; ++i) {
			DbTableColumn column = columns[i];
			if (i > 0) {
				columnsClause.append(",");
			}
			columnsClause.append(column.columnName);
		}

		// Build the SQL statement.
		String sql = "SELECT " + columnsClause + " FROM " + table + " WHERE " + whereColumn.columnName + " = ?";
		if (additionalWhereClause != null) {
			sql += " AND (" + additionalWhereClause + ")";
		}
		
		// Execute the query.
		PreparedStatement stmt = null;
		
		try {
			stmt = prepareStatement(sql);
			// Binds the supplied value rather than reading a field of obj.
			whereColumn.setStatementParameterToValue(stmt, 1, whereValue);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				for (int i = 0; i < columns.length; ++i) {
					DbTableColumn column = columns[i];
					column.assignResultSetValueToObjectField(rs, i+1, obj); 
				}
				return obj;
			}
		}
		finally {
			if (stmt != null) stmt.close();
		}
		
		return null;
	}
	/**
	 * Returns the number of rows deleted, 0 when no row has that ID.
	 */
	protected int deleteObject(Class<?> clazz, int objectID) throws Exception {
		
		String table = DataObjectReflector.getTableName(clazz);
		DbTableColumn idColumn = DataObjectReflector.getIDColumn(clazz);
		
		PreparedStatement stmt = prepareStatement("DELETE FROM " + table + " WHERE " + idColumn.columnName + " = ?");
		stmt.setInt(1, objectID);
		int result = stmt.executeUpdate();
		stmt.close();
		return result;
	}
	
	protected <T> T readFromResultSet(ResultSet rs, T obj) throws RuntimeException {
		return readFromResultSet(rs, obj, null);
	}
	
	/**
	 * Reads one column per mapped field, starting just after the offset. With refOffset, several
	 * objects can be read from one joined row: starting at 0 with three columns reads columns 1 to
	 * 3 and leaves the offset at 3, so the next object starts at column 4.
	 */
	protected <T> T readFromResultSet(ResultSet rs, T obj, ByRef<Integer> refOffset) throws RuntimeException {
		
		DbTableColumn[] columns = DataObjectReflector.getAllColumns(obj.getClass(), null);
		
		int offset = refOffset != null ? refOffset.value : 0;
		for (int i = 0; i < columns.length; ++i) {
			DbTableColumn column = columns[i];
			try {
				offset++;
				column.assignResultSetValueToObjectField(rs, offset, obj); 
			}
			catch (Exception e) {
				throw new RuntimeException("Error reading column '" + column.columnName + "'", e);
			}
		}
		if (refOffset != null) {
			refOffset.value = offset;
		}
		return obj;
	}
	
	protected <T> T readFromResultSetOrNull(ResultSet rs, T obj) throws RuntimeException {
		return readFromResultSetOrNull(rs, obj, null);
	}
	
	/**
	 * Tests the first column of this object's block for SQL NULL, as an outer join produces. When
	 * it is null, the offset still advances by the object's column count so later objects stay
	 * aligned.
	 */
	protected <T> T readFromResultSetOrNull(ResultSet rs, T obj, ByRef<Integer> refOffset) throws RuntimeException {
		
		int offset = refOffset != null ? refOffset.value : 0;
		boolean idColumnValueIsNull = idColumnIsNull(rs, offset);
		
		if (!idColumnValueIsNull) {
			return readFromResultSet(rs, obj, refOffset);
		}
		else {
			if (refOffset != null) {
				refOffset.value += DataObjectReflector.getAllColumns(obj.getClass(), null).length;
			}
			return null;
		}
	}
	
	/**
	 * Reads the first generated key as an int, and throws when the driver returns none.
	 */
	protected int getGeneratedKey(PreparedStatement stmt) throws Exception {
		
		ResultSet rs = null;
		try {
			rs = stmt.getGeneratedKeys();
			
			if (rs.next()) {
				return rs.getInt(1);
			}
			else {
				throw new Exception("Failed to retrieve id");
			}
		}
		finally {
			if (rs != null) rs.close();
		}
	}
	
	/**
	 * A NULL or failed read must use wasNull after getInt, because getInt returns 0 for NULL. An
	 * SQLException counts as not null, so the caller tries to read the object.
	 */
	protected boolean idColumnIsNull(ResultSet rs, int offset) {
		
		try {
			rs.getInt(offset+1);
			return rs.wasNull();
		}
		catch (SQLException e) {
			return false;
		}
	}
	
	protected String sqlEscape(String str, boolean isInLikeClause) {
		return _dataProvider.sqlEscape(str, isInLikeClause);
	}

	protected boolean supportsPartialIndexes() {
		return _dataProvider.supportsPartialIndexes();
	}
	
	protected String buildWhereClause(List<String> andClauses) {
		return buildWhereClause(andClauses, "AND", false);
	}
	
	/**
	 * An empty list gives "". A top-level clause is prefixed with " WHERE ", and a subclause with
	 * more than one term is wrapped in parentheses: ["a=1","b=2"], "OR", true gives " (a=1 OR b=2)
	 * ".
	 */
	protected String buildWhereClause(List<String> clauses, String operator, boolean subClause) {
		
		StringBuilder sb = new StringBuilder();
		if (clauses.size() > 0) {
			if (!subClause) sb.append(" WHERE ");
			if (subClause && clauses.size() > 1) sb.append(" (");
			for (int i = 0; i < clauses.size(); ++i) {
				if (i > 0) sb.append(" ").append(operator).append(" ");
				sb.append(clauses.get(i));
			}
			if (subClause && clauses.size() > 1) sb.append(") ");
		}
		return sb.toString();
	}
		
	/**
	 * Conditions are joined in call order without parentheses, so SQL precedence applies. Adding
	 * "a", then "b" as OR, then "c" gives " WHERE  a  OR  b  AND  c ", which the database reads as
	 * a OR (b AND c).
	 */
	protected class WhereClause {
		
		StringBuilder whereClause = new StringBuilder();
		
		public WhereClause() {
		}
		
		public void addCondition(String condition) {
			addCondition(condition, false);
		}
		
		public void addCondition(String condition, boolean orCondition) {
			if (whereClause.length() > 0) whereClause.append(orCondition ? " OR " : " AND ");
			whereClause.append(" ").append(condition).append(" ");
		}
		
		@Override
		public String toString() {
			return (whereClause.length() > 0) ? (" WHERE " + whereClause.toString()) : whereClause.toString();
		}
	}
	
	/**
	 * Called only when DEBUG is set. This default returns the connection unchanged.
	 */
	protected Connection createDebugProxyConnection(Connection connection) {
		return connection; 
	}
	
	/**
	 * Hook that runs after close() has actually closed an open connection.
	 */
	protected void onConnectionClosed() {
	}
	
	/**
	 * Returns, rather than throws, the exception that Transaction.execute throws, with the
	 * transaction name as the message.
	 */
	protected abstract RuntimeException reportError(Exception e, String msg);
}
