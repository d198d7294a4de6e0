/*
 * Shows a status combo and a notes field, edits the selected clips in memory, and returns them
 * with result mode 8 so they are saved on the server. Empty input leaves a field as it was, and
 * notes are always appended, never replaced.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Sets the status and appends to the notes of the selected clips. The clips are loaded on the
 * server and saved there, so this works from the web client too.
 */
public class TestUpdateClips implements Command
{
	public String getName()
	{
		return ("Test Update Clips");
	}

	public int getMenu()
	{
		return (774);
	}

	public int getClipMode()
	{
		return (6);
	}

	public String getShortcut()
	{
		return (null);
	}

	public CommandArgument[] getArguments()
	{
		return (new CommandArgument[]
		{
			new CommandArgument("Status", "combo", new String[] { "", "Approved", "Rejected", "On Hold" }),
			new CommandArgument("Append to Notes", "multiline")
		});
	}

	public CommandResponse execute(ClientContext context, CommandParameters params)
		throws Exception
	{
		CommandResponse	response;
		String			status;
		String			notes;
		Clip			clip;

		// Argument values come in the order that getArguments lists them: status first, then
		// notes.
		status = params.arguments[0];
		notes = params.arguments[1];
		for (int i=0; i<params.clips.length; i++)
		{
			clip = params.clips[i];
			// Blank values leave the field unchanged.
			if (status != null && status.length() > 0)
			{
				clip.setStatus(status);
			}
			if (notes != null && notes.length() > 0)
			{
				// With existing notes "Good" and new notes "Take 2", the result is "Good\nTake 2";
				// empty or null existing notes give the new text alone.
				clip.setNotes(clip.getNotes() == null || clip.getNotes().length() == 0 ? notes : clip.getNotes()+"\n"+notes);
			}
		}
		response = new CommandResponse();
		response.resultMode = 8;
		response.clips = params.clips;
		response.message = "Updated "+params.clips.length+" clip(s)";
		return (response);
	}
}
