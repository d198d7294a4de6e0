/*
 * Adds an API version number to the server context.
 */
package telvabex.catdv.plugin;

/**
 * Version 2 of the ServerContext API
 */
public interface ServerContext2 extends ServerContext {

	public int getAPIVersion();

}
