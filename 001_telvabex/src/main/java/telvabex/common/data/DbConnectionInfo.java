/*
 * Holds the database server type, host, port, credentials and database name, and converts them
 * between JDBC URLs (parseUrl reads them, getUrl writes them), a prefs string of URL-encoded
 * pairs, and a readable summary. The String constructor applies MySQL defaults first and then
 * overwrites them from the input. A prefs string clears every field before reading, while a URL
 * keeps the defaults for anything it does not set. equals and hashCode ignore AutoCreate, and
 * toString masks the password.
 */
package telvabex.common.data;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Where and how to reach the database. ServerType is 1 for the built-in H2 database, 2 for MySQL
 * or MariaDB, 3 for Oracle and 4 for SQL Server. It is read from a JDBC URL or from the string
 * made by getPrefsString, and getUrl gives a JDBC URL that carries the credentials.
 */
public class DbConnectionInfo {

	/** Settings that the H2 database needs to run the MySQL flavoured SQL of the repository. */
	public static final String H2_FLAGS = ";MODE=MySQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE";

	/**
	 * These arrays are indexed by ServerType - 1, so their order must match the type numbers 1 to
	 * 4.
	 */
	private static final String[] TYPE_NAMES = { "H2", "MYSQL", "ORACLE", "SQLSERVER" };
	private static final String[] DEFAULT_PORTS = { "", "3306", "1521", "1433" };

	public int ServerType;
	public String Host;
	public String Port;
	public String Username;
	public String Password;
	public String Database;
	/** For H2: false makes the connection fail rather than create a missing database. */
	public boolean AutoCreate = true;

	public DbConnectionInfo() {
		this(2);
	}

	/** The defaults for one server type; the built-in database lives in the user's home folder. */
	public DbConnectionInfo(int serverType) {
		ServerType = serverType;
		Host = serverType == 1 ? "" : "localhost";
		Port = serverType >= 1 && serverType <= 4 ? DEFAULT_PORTS[serverType - 1] : "";
		Username = "catdv";
		Password = "catdv";
		// For type 1 the database is a file path named catdv under the home folder; Oracle
		// defaults to XE and the other types to catdv.
		Database = serverType == 1 ? new File(System.getProperty("user.home"), "catdv").getPath() : serverType == 3 ? "XE" : "catdv";
	}

	public DbConnectionInfo(DbConnectionInfo other) {
		ServerType = other.ServerType;
		Host = other.Host;
		Port = other.Port;
		Username = other.Username;
		Password = other.Password;
		Database = other.Database;
		AutoCreate = other.AutoCreate;
	}

	/** Takes a JDBC URL or a prefs string; null or blank gives the MySQL defaults. */
	public DbConnectionInfo(String s) {
		this(2);
		// A blank string leaves the type 2 defaults from this(2) in place.
		if (s == null || s.trim().length() == 0) return;
		s = s.trim();
		if (s.startsWith("jdbc:")) {
			parseUrl(s);
		}
		else {
			// Prefs strings start from nulls, so any key they omit stays null; getPrefsString
			// leaves null values out, so a round trip keeps them null.
			Host = Port = Username = Password = Database = null;
			for (String pair : s.split(";")) {
				int eq = pair.indexOf('=');
				// Pairs without '=' and unknown keys are ignored, and a non-numeric type throws
				// NumberFormatException.
				if (eq < 0) continue;
				// Only the first '=' splits the pair, so a value may itself contain '='. Decoding
				// undoes getPrefsString's encoding.
				String key = pair.substring(0, eq), value = decode(pair.substring(eq + 1));
				if (key.equals("type")) ServerType = Integer.parseInt(value);
				else if (key.equals("host")) Host = value;
				else if (key.equals("port")) Port = value;
				else if (key.equals("user")) Username = value;
				else if (key.equals("password")) Password = value;
				else if (key.equals("database")) Database = value;
			}
		}
	}

	private void parseUrl(String url) {
		if (url.startsWith("jdbc:h2:")) {
			ServerType = 1;
			Host = Port = "";
			// substring(8) drops "jdbc:h2:"; the first part is the database path and the rest are
			// settings. For example, jdbc:h2:/data/catdv;MODE=MySQL;USER=sa;PASSWORD=x gives
			// Database /data/catdv, Username sa and Password x.
			String[] parts = url.substring(8).split(";");
			StringBuilder database = new StringBuilder(parts[0]);
			for (int i = 1; i < parts.length; i++) {
				// Keys are upper-cased for matching, but a part without '=' is used whole as its
				// key, with an empty value.
				String key = parts[i].contains("=") ? parts[i].substring(0, parts[i].indexOf('=')).toUpperCase() : parts[i];
				String value = parts[i].substring(key.length() + (parts[i].contains("=") ? 1 : 0));
				if (key.equals("USER")) Username = value;
				else if (key.equals("PASSWORD")) Password = value;
				else if (key.equals("IFEXISTS")) AutoCreate = !value.equalsIgnoreCase("TRUE");
				else if (!H2_FLAGS.contains(";" + key + "=") && !key.equals("AUTO_SERVER")) database.append(';').append(parts[i]);
			}
			Database = database.toString();
		}
		else if (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:")) {
			ServerType = 2;
			parseHostAndPath(url, "?", "&");
		}
		else if (url.startsWith("jdbc:oracle:")) {
			// jdbc:oracle:thin:[user/password]@//host:port/service or ...@host:port:sid
			ServerType = 3;
			// "jdbc:oracle:" is 12 characters, so this colon follows the driver kind. For example,
			// jdbc:oracle:thin:app/pw@//db:1521/orcl leaves rest as app/pw@//db:1521/orcl.
			String rest = url.substring(url.indexOf(':', 12) + 1);
			int at = rest.lastIndexOf('@');
			if (at > 0) {
				// A split limit of 2 keeps any '/' inside the password. With no '@' (at is -1), or
				// with '@' at the start, the credentials keep their defaults.
				String[] credentials = rest.substring(0, at).split("/", 2);
				Username = credentials[0];
				Password = credentials.length > 1 ? credentials[1] : "";
			}
			rest = rest.substring(at + 1);
			if (rest.startsWith("//")) rest = rest.substring(2);
			// Both address forms split into the same parts: db:1521/orcl and db:1521:orcl each
			// give host db, port 1521 and database orcl. db/orcl gives an empty port, and a bare
			// host gives a null database.
			String[] parts = rest.split("[:/]");
			Host = parts[0];
			Port = parts.length > 2 ? parts[1] : "";
			Database = parts.length > 1 ? parts[parts.length - 1] : null;
		}
		else if (url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:jtds:sqlserver:")) {
			ServerType = 4;
			parseHostAndPath(url, ";", ";");
		}
		else {
			throw new IllegalArgumentException("Unsupported database URL: " + url);
		}
	}

	/** Reads //host[:port][/database] then user, password and databaseName properties. */
	private void parseHostAndPath(String url, String propertiesStart, String separator) {
		// Everything after the first // is host, port, path and properties. MySQL properties
		// follow '?' joined by '&', and SQL Server's follow ';' joined by ';'.
		String rest = url.substring(url.indexOf("//") + 2);
		int propsIndex = rest.indexOf(propertiesStart);
		String properties = propsIndex >= 0 ? rest.substring(propsIndex + 1) : "";
		rest = propsIndex >= 0 ? rest.substring(0, propsIndex) : rest;
		int slash = rest.indexOf('/');
		Database = slash >= 0 && slash < rest.length() - 1 ? rest.substring(slash + 1) : null;
		String hostPort = slash >= 0 ? rest.substring(0, slash) : rest;
		int colon = hostPort.indexOf(':');
		Host = colon >= 0 ? hostPort.substring(0, colon) : hostPort;
		Port = colon >= 0 ? hostPort.substring(colon + 1) : "";
		// The credentials reset to empty strings, so a URL without user or password yields empty
		// values rather than the constructor defaults.
		Username = Password = "";
		for (String pair : properties.split(separator)) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			String key = pair.substring(0, eq), value = pair.substring(eq + 1);
			if (key.equalsIgnoreCase("user")) Username = value;
			else if (key.equalsIgnoreCase("password")) Password = value;
			else if (key.equalsIgnoreCase("databaseName")) Database = value;
		}
	}

	public String getUrl() {
		return getUrl(false);
	}

	/**
	 * MySQL URLs use the MariaDB driver's own scheme. A MySQL URL without a database (Database
	 * null) connects to the server only. H2 URLs get the MySQL compatibility flags, IFEXISTS when
	 * AutoCreate is off, and AUTO_SERVER for a file database, so that the server and the control
	 * panel can open it at the same time.
	 */
	public String getUrl(boolean hidePassword) {
		// Only the returned string is masked; the Password field itself is not changed.
		String password = hidePassword ? "*****" : Password;
		switch (ServerType) {
		case 1:
			// Database must be non-null here. For example, mem:test with AutoCreate on and an
			// empty Username gives jdbc:h2:mem:test followed by H2_FLAGS only, since an in-memory
			// database gets no AUTO_SERVER.
			return "jdbc:h2:" + Database + H2_FLAGS + (AutoCreate ? "" : ";IFEXISTS=TRUE") + (Database.startsWith("mem:") ? "" : ";AUTO_SERVER=TRUE")
					+ (Username != null && Username.length() > 0 ? ";USER=" + Username + ";PASSWORD=" + password : "");
		case 3:
			// Always writes the //host:port/database form, so a URL parsed from the host:port:sid
			// form comes back in this form.
			return "jdbc:oracle:thin:" + Username + "/" + password + "@//" + Host + ":" + Port + "/" + Database;
		case 4:
			return "jdbc:sqlserver://" + Host + (isSet(Port) ? ":" + Port : "") + (Database != null ? ";databaseName=" + Database : "")
					+ ";user=" + Username + ";password=" + password;
		default:
			return "jdbc:mariadb://" + Host + (isSet(Port) ? ":" + Port : "") + "/" + (Database != null ? Database : "")
					+ "?user=" + Username + "&password=" + password;
		}
	}

	/** type=..;host=..;port=..;user=..;password=..;database=.. with URL-encoded values; null values are left out. */
	public String getPrefsString() {
		// This is the counterpart of the String constructor: values are encoded here and decoded
		// there, so ';' and '=' inside values survive. For example, type 2 with host db starts
		// type=2;host=db.
		StringBuilder sb = new StringBuilder("type=" + ServerType);
		String[] keys = { "host", "port", "user", "password", "database" };
		String[] values = { Host, Port, Username, Password, Database };
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) sb.append(';').append(keys[i]).append('=').append(encode(values[i]));
		}
		return sb.toString();
	}

	public String toFriendlyString() {
		switch (ServerType) {
		case 1: return "built-in database " + Database;
		case 3: return "Oracle database '" + Database + "' on " + Host;
		case 4: return "SQL Server database '" + Database + "' on " + Host;
		default: return "MySQL database '" + Database + "' on " + Host;
		}
	}

	/** 'H' H2, 'M' MySQL, 'O' Oracle, 'S' SQL Server. */
	public char getShortType() {
		// ServerType 3 gives 'O', and anything outside 1 to 4 gives '?'.
		return ServerType >= 1 && ServerType <= 4 ? "HMOS".charAt(ServerType - 1) : '?';
	}

	/** The server type for a name as used by the schema scripts: H2, MYSQL, ORACLE or SQLSERVER. */
	public static int getServerType(String name) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			// Matching ignores case and surrounding spaces, so " mysql " gives 2; a null name
			// throws NullPointerException from trim.
			if (TYPE_NAMES[i].equalsIgnoreCase(name.trim())) return i + 1;
		}
		throw new IllegalArgumentException("Unknown database server type '" + name + "'");
	}

	private static boolean isSet(String s) {
		return s != null && s.length() > 0;
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	@Override
	public boolean equals(Object obj) {
		// AutoCreate is left out of both equals and hashCode, so two infos that differ only in it
		// are equal, and the two methods stay consistent.
		if (!(obj instanceof DbConnectionInfo)) return false;
		DbConnectionInfo other = (DbConnectionInfo)obj;
		return ServerType == other.ServerType && Objects.equals(Host, other.Host) && Objects.equals(Port, other.Port)
				&& Objects.equals(Username, other.Username) && Objects.equals(Password, other.Password) && Objects.equals(Database, other.Database);
	}

	@Override
	public int hashCode() {
		return Objects.hash(ServerType, Host, Port, Username, Password, Database);
	}

	@Override
	public String toString() {
		return getUrl(true);
	}
}
