/*
 * Builds a plain text message with one line for each media clip of the selection and returns it
 * without setting a result mode, so the mode stays 0. It only reads the clip data passed in and
 * checks whether the files exist on the server; no clip is changed.
 */
package telvabex.catdv.plugin.example;

import java.io.File;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Lists the files of the selected clips (metaclip members each on their own line): the media path,
 * the file the client passed, and the media and proxy files as found on the server.
 */
public class TestPrintFiles implements Command
{
	public String getName()
	{
		return ("Test Print Files");
	}

	public int getMenu()
	{
		return (774);
	}

	public int getClipMode()
	{
		return (3);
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
		CommandResponse		response;
		StringBuffer		buff;
		Clip[]				members;

		response = new CommandResponse();
		buff = new StringBuffer();
		for (int i=0; i<params.clips.length; i++)
		{
			members = params.clips[i].getMetaclipMembers();
			// A clip that is not a metaclip is printed as itself.
			if (members == null) members = new Clip[] { params.clips[i] };
			for (Clip c : members)
			{
				// The newline goes only between entries, so the message never starts with a blank
				// line.
				if (buff.length() > 0) buff.append("\n");
				buff.append("name="+c.getName()+" mediapath="+c.getMediaPath()+" file="+c.getFile()
						+" media="+describe(c.getMediaFile())+" proxy="+describe(c.getProxyFile()));
			}
		}
		// An empty selection leaves the buffer empty, which gives the fallback text.
		response.message = buff.length() > 0 ? buff.toString() : "No clips selected";
		return (response);
	}

	private static String describe(File file)
	{
		if (file == null) return ("none");
		// A file that exists shows its size, formatted by TestCheckIn.formatSize, in parentheses;
		// a file that does not exist is marked missing, and a null file prints as none.
		return (file.exists() ? file+" ("+TestCheckIn.formatSize(file.length())+")" : file+" (missing)");
	}
}
