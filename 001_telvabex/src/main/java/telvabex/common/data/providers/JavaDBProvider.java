/*
 * Derby support; only the driver choice differs from the defaults, and toString yields JavaDB.
 */
package telvabex.common.data.providers;

public class JavaDBProvider extends DataProvider {

	/** A URL naming a host (jdbc:derby://...) needs the network client, any other the embedded driver. */
	@Override
	public String getDriverClass(String url) {
		return url.startsWith("jdbc:derby://") ? "org.apache.derby.jdbc.ClientDriver" : "org.apache.derby.jdbc.EmbeddedDriver";
	}
}
