/*
 * Adds the form event and the named values that Command3 commands receive in execute.
 */
package telvabex.catdv.plugin;

import java.util.Map;

public class CommandParameters3 extends CommandParameters {

	/**
	 * The submit button pressed, and the form values by item name.
	 */
	public String event;

	public Map<String,String> parameters;

}
