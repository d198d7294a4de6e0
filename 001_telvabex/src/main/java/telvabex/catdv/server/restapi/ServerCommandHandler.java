/*
 * Routes REST requests for server commands to ServerCommandManager. A GET with no selector lists
 * commands, a GET ending in argumentForm returns a command's argument form, a GET with a numeric
 * or "chained" selector runs a command from query parameters, and a GET with any other selector
 * looks a command up by UID. POST runs the same commands from a JSON body, first turning a UID
 * selector into its ID and name. A POST ending in "events" goes to processEvent instead of
 * executeCommand. Both methods build a CommandParams and pass it on, and the handler keeps no
 * state between requests.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.restapi.dto.plugins.CommandParams;
import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;
import telvabex.catdv.server.restapi.logic.ServerCommandManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

/**
 * REST API handler for built in commands
 **/
public class ServerCommandHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String commandSelector = context.getFirstSelector();
		String[] pathElements = context.getPathElements();
		StdQueryParams stdParams=new StdQueryParams(context);

		if (commandSelector == null)
		{
			// The "all" include changes the filter value passed to getCommands from 512 to 0.
			boolean includeAll = stdParams.includes("all");
			return ServerCommandManager.getCommands(context, includeAll? 0 : 512);
		}
		else if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("argumentForm"))
		{
			int commandID = context.getFirstSelectorAsInteger();
			return ServerCommandManager.getArgumentForm(context, commandID);
		}
		else if (commandSelector.matches("-*[0-9]+") || commandSelector.equalsIgnoreCase("chained"))
		{
			CommandParams params = new CommandParams();
			params.commandName = context.getParameter("name");
			if (context.getParameter("clipID") != null && context.getIntegerParameter("clipID") != -1)
			{
				params.clipIDs = new int[] { context.getIntegerParameter("clipID") };
			}

			// Arguments arrive as args=N plus arg0 to argN-1; with args=2 the loop reads arg0 and
			// arg1, and a missing argK leaves null in its slot. With no args parameter the array
			// is empty, not null.
			int numArguments = context.getIntegerParameter("args", 0);
			params.arguments = new String[numArguments];
			for (int i = 0; i < numArguments; i++)
			{
				params.arguments[i] = context.getParameter("arg" + i);
			}

			// "chained" maps to command ID -1, the same ID that POST uses for chained commands.
			int commandID = commandSelector.equalsIgnoreCase("chained")? -1 : Integer.parseInt(commandSelector);
			return ServerCommandManager.executeCommand(context, commandID, params);
		}
		else
		{
			return ServerCommandManager.getCommandByUID(context, commandSelector);
		}
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		String commandSelector = context.getFirstSelector();
		String[] pathElements = context.getPathElements();
		if (commandSelector == null) throw new IllegalArgumentException("Missing command id");

		JSONObject jsonCommandParams = postData.getJSONObject();

		// A selector alone gives two path elements; with fewer, the request is answered as not
		// found.
		if (pathElements.length >= 2)
		{
			int commandID;
			String commandName;
			if (commandSelector.matches("-*[0-9]+")) // numeric or negative id
			{
				commandID = Integer.parseInt(commandSelector);
				commandName = jsonCommandParams.getString("commandName");
			}
			else if (commandSelector.equalsIgnoreCase("chained"))
			{
				commandID = -1;
				commandName = jsonCommandParams.getString("commandName");
			}
			else // command selector is a command uid
			{
				ServerCommand serverCommand=ServerCommandManager.getCommandByUID(context, commandSelector);
				if (serverCommand == null) throw new NotFoundException(context);
				commandID = serverCommand.id;
				commandName = serverCommand.name;
			}

			CommandParams params = new CommandParams();
			params.commandName = commandName;
			params.event = jsonCommandParams.getString("event", "");
			params.clipIDs = jsonCommandParams.getIntArray("clipIDs");
			params.arguments = jsonCommandParams.getStringArray("arguments");
			// The licence-warning flag is read from the query string, not from the JSON body.
			if (context.getBooleanParameter("supressLicenceWarning",false))
				ServerCommandManager.supressLicenceWarning(context);

			if (pathElements.length == 3 && pathElements[2].equalsIgnoreCase("events"))
				return ServerCommandManager.processEvent(context, commandID, params.commandName, params);
			else
				return ServerCommandManager.executeCommand(context, commandID, params);
		}
		else
		{
			throw new NotFoundException(context);
		}
	}
}
