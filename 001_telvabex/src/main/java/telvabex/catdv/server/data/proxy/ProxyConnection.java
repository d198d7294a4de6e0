/*
 * Wraps a JDBC Connection for logging. Statement creation calls return dynamic proxies that time
 * each execute method and log its SQL under the label, failures included. Transaction and
 * lifecycle calls are also logged when verbose is set, while getters and the remaining settings
 * forward silently. Every call reaches the wrapped connection with its arguments unchanged, so
 * behaviour differs only by the logging.
 */
package telvabex.catdv.server.data.proxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import telvabex.util.Log;

/**
 * A connection that logs, under its label, every SQL statement run through it with the time it
 * took, and, when verbose, every other call too (commit, rollback, auto-commit changes...).
 */
public class ProxyConnection implements Connection {

	/**
	 * Every method forwards to this connection, and closing the wrapper closes it.
	 */
	private final Connection connection;
	private final String label;
	/**
	 * Controls only the trace calls; statement executes are logged either way.
	 */
	private final boolean verbose;

	public ProxyConnection(Connection connection, String label, boolean verbose) {
		this.connection = connection;
		this.label = label;
		this.verbose = verbose;
	}

	private void log(String msg) {
		Log.debug(label + ": " + msg);
	}

	private void trace(String call) {
		if (verbose) log(call);
	}

	/** Wraps a statement so that its execute calls are logged; sql is the prepared SQL, if any. */
	@SuppressWarnings("unchecked")
	private <T extends Statement> T wrap(final T stmt, Class<T> type, final String sql) {
		// The proxy implements only the requested interface, so it cannot be cast to a driver's
		// own statement class; unwrap called on it is passed to the real statement.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Every method whose name starts with execute is timed and logged: execute,
			// executeQuery, executeUpdate, executeBatch and the like.
			boolean execute = method.getName().startsWith("execute");
			// A String first argument, as in executeQuery(sql) on a plain statement, is logged;
			// otherwise the prepared SQL given to wrap, which is null for plain statements, for
			// example on executeBatch.
			String text = args != null && args.length > 0 && args[0] instanceof String ? (String)args[0] : sql;
			// Measures only the call itself in whole milliseconds; result sets are returned
			// unwrapped, so fetching rows later is not timed.
			long start = System.currentTimeMillis();
			try {
				// Results come straight from the real statement, so getConnection on a wrapped
				// statement returns the underlying connection, not this wrapper.
				Object result = method.invoke(stmt, args);
				if (execute) log(text + " (" + (System.currentTimeMillis() - start) + " ms)");
				return result;
			}
			catch (InvocationTargetException e) {
				if (execute) log("FAILED " + text + ": " + e.getCause());
				// Rethrows the exception the method threw instead of the reflection wrapper, so
				// callers see the driver's SQLException unchanged.
				throw e.getCause();
			}
		});
	}

	/**
	 * Plain statements are wrapped with no SQL; the text they log comes from the execute call's
	 * argument.
	 */
	public Statement createStatement() throws SQLException { trace("createStatement"); return wrap(connection.createStatement(), Statement.class, null); }
	public Statement createStatement(int a, int b) throws SQLException { trace("createStatement"); return wrap(connection.createStatement(a, b), Statement.class, null); }
	public Statement createStatement(int a, int b, int c) throws SQLException { trace("createStatement"); return wrap(connection.createStatement(a, b, c), Statement.class, null); }
	/**
	 * The SQL is kept with the proxy so every execute of the prepared statement logs it with its
	 * timing; in verbose mode the prepare itself is traced too.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException { trace("prepare " + sql); return wrap(connection.prepareStatement(sql), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int a) throws SQLException { trace("prepare " + sql); return wrap(connection.prepareStatement(sql, a), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int[] a) throws SQLException { trace("prepare " + sql); return wrap(connection.prepareStatement(sql, a), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, String[] a) throws SQLException { trace("prepare " + sql); return wrap(connection.prepareStatement(sql, a), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int a, int b) throws SQLException { trace("prepare " + sql); return wrap(connection.prepareStatement(sql, a, b), PreparedStatement.class, sql); }
	public PreparedStatement prepareStatement(String sql, int a, int b, int c) throws SQLException { trace("prepare " + sql); return wrap(connection.prepareStatement(sql, a, b, c), PreparedStatement.class, sql); }
	/**
	 * Proxied as CallableStatement so the out-parameter methods stay reachable through the proxy.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException { trace("prepareCall " + sql); return wrap(connection.prepareCall(sql), CallableStatement.class, sql); }
	public CallableStatement prepareCall(String sql, int a, int b) throws SQLException { trace("prepareCall " + sql); return wrap(connection.prepareCall(sql, a, b), CallableStatement.class, sql); }
	public CallableStatement prepareCall(String sql, int a, int b, int c) throws SQLException { trace("prepareCall " + sql); return wrap(connection.prepareCall(sql, a, b, c), CallableStatement.class, sql); }

	/**
	 * In verbose mode each of these calls is traced before it is forwarded, so a call that then
	 * fails still appears in the log.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException { trace("setAutoCommit " + autoCommit); connection.setAutoCommit(autoCommit); }
	public void commit() throws SQLException { trace("commit"); connection.commit(); }
	public void rollback() throws SQLException { trace("rollback"); connection.rollback(); }
	public void rollback(Savepoint savepoint) throws SQLException { trace("rollback to savepoint"); connection.rollback(savepoint); }
	public void close() throws SQLException { trace("close"); connection.close(); }
	public Savepoint setSavepoint() throws SQLException { trace("setSavepoint"); return connection.setSavepoint(); }
	public Savepoint setSavepoint(String name) throws SQLException { trace("setSavepoint " + name); return connection.setSavepoint(name); }
	public void releaseSavepoint(Savepoint savepoint) throws SQLException { trace("releaseSavepoint"); connection.releaseSavepoint(savepoint); }
	public void setTransactionIsolation(int level) throws SQLException { trace("setTransactionIsolation " + level); connection.setTransactionIsolation(level); }

	/**
	 * The methods from here on forward without any logging, including setReadOnly and setCatalog,
	 * which change connection state.
	 */
	public String nativeSQL(String sql) throws SQLException { return connection.nativeSQL(sql); }
	public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
	public boolean isClosed() throws SQLException { return connection.isClosed(); }
	public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
	public void setReadOnly(boolean readOnly) throws SQLException { connection.setReadOnly(readOnly); }
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	public void setCatalog(String catalog) throws SQLException { connection.setCatalog(catalog); }
	public String getCatalog() throws SQLException { return connection.getCatalog(); }
	public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
	public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
	public void clearWarnings() throws SQLException { connection.clearWarnings(); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { connection.setTypeMap(map); }
	public void setHoldability(int holdability) throws SQLException { connection.setHoldability(holdability); }
	public int getHoldability() throws SQLException { return connection.getHoldability(); }
	public Clob createClob() throws SQLException { return connection.createClob(); }
	public Blob createBlob() throws SQLException { return connection.createBlob(); }
	public NClob createNClob() throws SQLException { return connection.createNClob(); }
	public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
	public boolean isValid(int timeout) throws SQLException { return connection.isValid(timeout); }
	public void setClientInfo(String name, String value) throws SQLClientInfoException { connection.setClientInfo(name, value); }
	public void setClientInfo(Properties properties) throws SQLClientInfoException { connection.setClientInfo(properties); }
	public String getClientInfo(String name) throws SQLException { return connection.getClientInfo(name); }
	public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return connection.createArrayOf(typeName, elements); }
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return connection.createStruct(typeName, attributes); }
	public void setSchema(String schema) throws SQLException { connection.setSchema(schema); }
	public String getSchema() throws SQLException { return connection.getSchema(); }
	public void abort(Executor executor) throws SQLException { connection.abort(executor); }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { connection.setNetworkTimeout(executor, milliseconds); }
	public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
	/**
	 * Returns this wrapper when it matches the requested type, such as Connection or
	 * ProxyConnection, and otherwise asks the wrapped connection, so driver-specific classes stay
	 * reachable.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return iface.isInstance(this) ? iface.cast(this) : connection.unwrap(iface); }
	/**
	 * Matches unwrap: true for a type this wrapper implements or one the wrapped connection
	 * reports.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this) || connection.isWrapperFor(iface); }
}
