/*
 * The plugin's entry point: it describes itself and its vendor, receives the server context
 * through init, lists its commands, and is ended through shutdown.
 */
package telvabex.catdv.plugin;

public interface Plugin {

	public String getPluginName();

	public String getPluginVersion();

	public String getVendorName();

	public String getVendorDetails();

	/**
	 * Null leaves the plugin uncertified; it still runs, but users are warned.
	 */
	public String getActivationCode();

	public void init(ServerContext context) throws Exception;

	public void shutdown();

	public Command[] getCommands();

}
