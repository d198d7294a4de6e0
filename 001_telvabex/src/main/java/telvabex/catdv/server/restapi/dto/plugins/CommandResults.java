/*
 * Converts shared command results into REST form, keeping only the IDs of the result clips and
 * wrapping any chained command as a REST ServerCommand.
 */
package telvabex.catdv.server.restapi.dto.plugins;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * The outcome of a command: its result mode, a message, the IDs of result clips and any command
 * to run next.
 */
public class CommandResults
{
	public int resultMode;
	@DoNotSerializeIfNull
	public String message;
	@DoNotSerializeIfNull
	public int[] clipIDs;
	@DoNotSerializeIfNull
	public ServerCommand chainedCommand;
	@DoNotSerializeIfNull
	public String fileRoot;

	public CommandResults(telvabex.catdv.shared.CommandResults results)
	{
		resultMode = results.resultMode;
		message = results.message;
		// The clip IDs keep the order of the result clips; with no clips the array stays null and
		// is left out.
		if (results.clips != null)
		{
			clipIDs = new int[results.clips.length];
			for (int i = 0; i < clipIDs.length; i++)
				clipIDs[i] = results.clips[i].ID;
		}
		chainedCommand = results.chainedCommand != null ? new ServerCommand(results.chainedCommand) : null;
		fileRoot = results.fileRoot;
	}
}
