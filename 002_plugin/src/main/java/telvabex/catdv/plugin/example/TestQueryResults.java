/*
 * Shows a label and a text field, turns the trimmed text into a one-term query run as the calling
 * user, and returns the clips found with result mode 3. Blank or missing text returns an error
 * message instead.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Runs a database query for the text entered and returns the matching clips as the result.
 */
public class TestQueryResults implements Command
{
	public String getName()
	{
		return ("Test Query Results");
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
		return (new CommandArgument[]
		{
			new CommandArgument("Find all clips whose name or notes contain:", "label"),
			new CommandArgument("Text", "text")
		});
	}

	public CommandResponse execute(ClientContext context, CommandParameters params)
		throws Exception
	{
		CommandResponse	response;
		String			text;

		response = new CommandResponse();
		// Argument 0 is the label.
		text = params.arguments[1];
		if (text == null || text.trim().length() == 0)
		{
			response.message = "Missing parameter";
			response.resultMode = 2;
			return (response);
		}
		// Escaping &, ' and < keeps the text inside the single-quoted PARAMS attribute, so O'Hara
		// becomes O&apos;Hara; & goes first so the entities added after it are not escaped twice.
		text = text.trim().replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
		// Attribute 23 is name or notes, op 0 is "contains".
		response.clips = context.performQuery("<QUERY><TERM ATTR='23' OP='0' PARAMS='"+text+"'></TERM></QUERY>");
		response.resultMode = 3;
		return (response);
	}
}
