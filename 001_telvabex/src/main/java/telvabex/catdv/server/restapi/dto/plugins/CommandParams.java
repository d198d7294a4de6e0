/*
 * Turns a client's command request into the shared CommandParams that the plug-in layer takes.
 */
package telvabex.catdv.server.restapi.dto.plugins;

import telvabex.catdv.shared.SClip;

/**
 * What a client sends to run a command or pass it a form event.
 */
public class CommandParams
{
	public String commandName;
	public String event;
	public int[] clipIDs;
	public String[] arguments;

	/**
	 * The selected clips go as ID-only clips; the plug-in framework reloads them.
	 */
	public telvabex.catdv.shared.CommandParams toSCommandParams()
	{
		// commandName is not copied; only the event, the arguments and the clips are passed on.
		telvabex.catdv.shared.CommandParams params = new telvabex.catdv.shared.CommandParams();
		params.event = event;
		params.arguments = arguments;
		// Without clipIDs the clips array is left unset.
		if (clipIDs != null)
		{
			params.clips = new SClip[clipIDs.length];
			for (int i = 0; i < clipIDs.length; i++)
				params.clips[i] = new SClip(clipIDs[i]);
		}
		return params;
	}
}
