/*
 * Adds a minimum client API version and a command list built for each client context.
 */
package telvabex.catdv.plugin;

/**
 * Version 2 of the Plugin API
 */
public interface Plugin2 extends Plugin {

	/**
	 * Commands are not offered to clients whose API version is lower than this.
	 */
	public int getAPIVersion();

	public Command[] getCommands(ClientContext context);

}
