/*
 * Selects the H2 driver for every URL, keeping all other defaults.
 */
package telvabex.common.data.providers;

public class H2Provider extends DataProvider {

	@Override
	public String getDriverClass(String url) {
		return "org.h2.Driver";
	}
}
