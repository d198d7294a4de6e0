/*
 * Selects the Oracle driver for every URL, keeping all other defaults.
 */
package telvabex.common.data.providers;

public class OracleProvider extends DataProvider {

	@Override
	public String getDriverClass(String url) {
		return "oracle.jdbc.OracleDriver";
	}
}
