/*
 * Uses backslash escaping for literals and allows prefix indexes on text columns, keeping the
 * default connection properties.
 */
package telvabex.common.data.providers;

/**
 * MySQL and MariaDB, both served by the MariaDB driver.
 */
public class MySQLProvider extends DataProvider {

	@Override
	public String getDriverClass(String url) {
		return "org.mariadb.jdbc.Driver";
	}

	/**
	 * MySQL literals use backslash escapes: \, ' and " get a backslash, and in a LIKE pattern so do
	 * % and _, while a backslash there becomes four (halved by the literal, then read by LIKE).
	 */
	@Override
	public String sqlEscape(String s, boolean isInLikeClause) {
		if (s == null) return null;
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Three backslashes plus the original make four: a\b becomes a\\\\b, which the literal
			// reads as a\\b and LIKE as a\b.
			if (c == '\\' && isInLikeClause) buff.append("\\\\\\");
			else if (c == '\\' || c == '\'' || c == '"' || (isInLikeClause && (c == '%' || c == '_'))) buff.append('\\');
			buff.append(c);
		}
		return buff.toString();
	}

	@Override
	public boolean supportsPartialIndexes() {
		return true;
	}

	@Override
	public String toString() {
		return "MySQL";
	}
}
