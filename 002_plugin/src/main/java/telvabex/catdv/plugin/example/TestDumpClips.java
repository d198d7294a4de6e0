/*
 * Writes one line for each clip passed in, giving its name, in and out points, type, format
 * summary, recording date and media path, and returns the lines as the response message.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestDumpClips implements Command
{
	public String getName()
	{
		return ("Test Dump Clips");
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
		Clip				clip;
		CommandResponse		response;
		StringBuffer		buff;
		
        response = new CommandResponse();
        buff = new StringBuffer();
        for (int i=0; i<params.clips.length; i++)
        {
        	clip = params.clips[i];
        	// The newline goes before every line except the first, so there is no trailing
        	// newline; e.g. two clips give "name=A ...\nname=B ...".
        	if (i > 0) buff.append("\n");
        	buff.append("name="+clip.getName()+" inout="+clip.getIn()+"-"+clip.getOut()+" type="+clip.getType()+" format="+clip.getFormatSummary()+
        			" recdate="+clip.getRecDate()+" mediapath="+clip.getMediaPath());
        }
        response.message = buff.toString();
        return (response);
	}
}
