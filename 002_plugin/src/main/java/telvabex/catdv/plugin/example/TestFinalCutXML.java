/*
 * Returns the XML the command receives in params.fcp7xml as the response message, or the text "xml
 * is null" when that field is null, so the caller sees exactly what was passed in.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestFinalCutXML implements Command
{
	public String getName()
	{
		return ("Test Final Cut 7 XML");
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
		return (null);
	}
	
	public CommandResponse execute(ClientContext context, CommandParameters params)
		throws Exception
	{
		CommandResponse	response;
		
        response = new CommandResponse();
        response.message = params.fcp7xml == null ? "xml is null" : params.fcp7xml;
        return (response);
	}
}
