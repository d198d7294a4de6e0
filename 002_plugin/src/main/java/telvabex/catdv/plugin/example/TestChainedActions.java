/*
 * A menu command that shows one label argument as a confirmation prompt and does no work itself.
 * Its execute returns a response with a new TestCommandArguments as chainedAction, resultMode 4
 * and a message, so that command's argument dialog follows this one.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestChainedActions implements Command 
{
	public String getName()
	{
		return ("Test Chained Actions");
	}

	public int getMenu()
	{
		return (774);
	}
	
	public int getClipMode()
	{
		return (0);
	}

	public String getShortcut()
	{
		return (null);
	}
	
	public CommandArgument[] getArguments()
	{
		CommandArgument[]	args;
		
		args = new CommandArgument[1];
		args[0] = new CommandArgument("Press OK to continue", "label", null); 
		return (args);
	}
	
	public CommandResponse execute(ClientContext context, CommandParameters params)
		throws Exception
	{
		CommandResponse	response;
		
		response = new CommandResponse();
		// Built with the no-argument constructor, so initialValues is null and every field of the
		// follow-on dialog starts with its default.
		response.chainedAction = new TestCommandArguments();
		response.message = "About to execute another command that will prompt for input";
		response.resultMode = 4;
		return (response);
	}
}
