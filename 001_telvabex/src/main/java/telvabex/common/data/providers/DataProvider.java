/*
 * Base class for per-database behaviour. Subclasses supply the JDBC driver class for a URL and may
 * override escaping, connection properties and partial-index support. toString derives a short
 * name from the class, so H2Provider prints H2.
 */
package telvabex.common.data.providers;

import java.util.Properties;

/**
 * What DbConnection needs to know about one kind of database server.
 */
public abstract class DataProvider {

	public abstract String getDriverClass(String url);

	/** Extra connection properties, or null when the URL carries everything. */
	public Properties getConnectionProperties() {
		return null;
	}

	/**
	 * Escapes a string for use inside a '...' literal by doubling single quotes. In a LIKE pattern
	 * the wildcards % and _ and the backslash are also prefixed with a backslash.
	 */
	public String sqlEscape(String s, boolean isInLikeClause) {
		if (s == null) return null;
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') buff.append('\'');
			// Example: O'Neil becomes O''Neil, and in a LIKE pattern 50%_ becomes 50\%\_.
			if (isInLikeClause && (c == '%' || c == '_' || c == '\\')) buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}

	/** Whether an index may cover just a prefix of a text column, e.g. KEY (value(20)). */
	public boolean supportsPartialIndexes() {
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName().replace("Provider", "");
	}
}
