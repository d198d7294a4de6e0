package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.server.plugin.PluginRestRequestContext;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.dto.plugins.ArgumentForm;
import telvabex.catdv.server.restapi.dto.plugins.CommandParams;
import telvabex.catdv.server.restapi.dto.plugins.CommandResults;
import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;

/**
 * Class to implement REST API on ServerCommands
 */
public class ServerCommandManager {
	
	/**
	 * Get visible server commands for context
	 * @param context
	 * @param commandTypeMask - bit mask that a command's menu must match (0 matches all commands)
	 * @return array of available commands
	 */
	public static ServerCommand[] getCommands(CatDVRestRequestContext context, int commandTypeMask) {
		// Filtering by type mask and clip mode is done in the loop below rather than by the
		// framework call.
		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(context);

		telvabex.catdv.shared.ServerCommand[] sServerCommands = pluginFramework.getCommands(pluginContext, 0);
		
		List<ServerCommand> serverCommands = new ArrayList<ServerCommand>();
		
		// A command passes if the mask is 0 or shares at least one bit with its menu, e.g. mask
		// 0x3 matches menu 0x2 but not 0x4.
		for (int i = 0; i < sServerCommands.length; i++) {
			// check that the command matches the type mask and is not in clip mode 1, 2 or 3
			if (((commandTypeMask == 0) || ((sServerCommands[i].menu & commandTypeMask) != 0)) &&
					(sServerCommands[i].clipmode != 1 && 
					 sServerCommands[i].clipmode != 2 &&
					 sServerCommands[i].clipmode != 3))
				serverCommands.add(new ServerCommand(sServerCommands[i]));
		}
		
		return serverCommands.toArray(new ServerCommand[serverCommands.size()]);
	}

	
	/**
	 * Get server command details for CommandUID
	 * @param context
	 * @param commandUID - UID of command to be returned
	 * @return server command details
	 */
	public static ServerCommand getCommandByUID(CatDVRestRequestContext context, String commandUID) {
		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(context);

		telvabex.catdv.shared.ServerCommand sServerCommand = pluginFramework.getServerCommand(pluginContext, commandUID, 0);
		// Returns null when no command has this UID.
		return (sServerCommand != null) ? new ServerCommand(sServerCommand) : null;
	}
	
	
	/**
	 * @param context
	 * @param commandID - ID of command to be returned
	 * @return argument form for command (e.g. form to allow user to enter custom arguments)
	 */
	public static ArgumentForm getArgumentForm(CatDVRestRequestContext context, int commandID) {
		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(context);
		
		// The command is resolved by ID and session, then its own id and name are used to fetch
		// the form.
		telvabex.catdv.shared.ServerCommand sServerCommand = pluginFramework.getServerCommand(commandID, context.getSessionKey());
		telvabex.catdv.shared.ServerCommand.ArgumentForm sArgumentForm = pluginFramework.getArgumentForm(pluginContext, sServerCommand.id, sServerCommand.name);
		return (sArgumentForm != null) ? new ArgumentForm(sArgumentForm) : null;
	}

	
	/**
	 * Passes an argument form event for the command to the plugin framework
	 * @param context
	 * @param commandID - ID of command to be returned
	 * @param commandName - name of command to process
	 * @param params - parameters supplied by user
	 * @return updated argument form, or null
	 */
	public static ArgumentForm processEvent(CatDVRestRequestContext context, int commandID, String commandName, CommandParams params) {
		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(context);
		
		// Absent params are passed on to the plugin as null.
		telvabex.catdv.shared.CommandParams sCommandParams = (params != null) ? params.toSCommandParams() : null;
		telvabex.catdv.shared.ServerCommand.ArgumentForm sArgumentForm = pluginFramework.processEvent(pluginContext, commandID, commandName, sCommandParams);
		
		return (sArgumentForm != null) ? new ArgumentForm(sArgumentForm) : null;
	}
	
	
	/**
	 * Execute the command for context with parameters, and return result
	 * @param context
	 * @param commandID ID of command to be executed
	 * @param params
	 * @return results of command execution
	 * @throws Exception
	 */
	public static CommandResults executeCommand(CatDVRestRequestContext context, int commandID, CommandParams params) throws Exception {
		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		PluginRestRequestContext pluginContext = new PluginRestRequestContext(context);
		
		// Lookup uses both the ID and the commandName from the request.
		telvabex.catdv.shared.ServerCommand sServerCommand = (params != null)
				? pluginFramework.getServerCommand(commandID, params.commandName, context.getSessionKey())
				: pluginFramework.getServerCommand(commandID, context.getSessionKey());
		telvabex.catdv.shared.CommandParams sCommandParams = (params != null) ? params.toSCommandParams() : null;
		
		telvabex.catdv.shared.CommandResults sResponse = pluginFramework.perform(pluginContext, sServerCommand, sCommandParams);
		// This check runs after perform, so the command has already executed when these result
		// modes are rejected.
		if (sResponse.resultMode == 5 || sResponse.resultMode == 7 || sResponse.resultMode == 6)
			throw new Exception("Passing clips by value not supported in REST API");
		
		return new CommandResults(sResponse);
	}
	
	
	/**
	 * Supress licence warnings for a plugin
	 * @param context
	 */
	public static void supressLicenceWarning(CatDVRestRequestContext context) {
		PluginFramework pluginFramework = PluginFramework.getSharedInstance();
		// The suppression is keyed by the session, not by a particular command.
		Object session = context.getSessionKey();
		
		pluginFramework.supressLicenceWarning(session);
	}
}
