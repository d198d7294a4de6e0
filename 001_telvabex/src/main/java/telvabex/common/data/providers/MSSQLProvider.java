/*
 * Picks the jTDS driver for jdbc:jtds: URLs and the Microsoft driver for any other.
 */
package telvabex.common.data.providers;

public class MSSQLProvider extends DataProvider {

	@Override
	public String getDriverClass(String url) {
		return url.startsWith("jdbc:jtds:") ? "net.sourceforge.jtds.jdbc.Driver" : "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	}
}
