/*
 * Adds a clip list to the version 3 command parameters.
 */
package telvabex.catdv.plugin;

public class CommandParameters4 extends CommandParameters3 {
	
    public ClipList clipList;

}
