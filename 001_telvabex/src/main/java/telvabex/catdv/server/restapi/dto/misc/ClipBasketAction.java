/*
 * Reduces a ServerCommand to the ID, UID and name a client needs to list it as a basket action.
 */
package telvabex.catdv.server.restapi.dto.misc;

import telvabex.catdv.server.restapi.dto.plugins.ServerCommand;

/**
 * A server command that can be run on the clips in the basket.
 */
public class ClipBasketAction
{
	public int commandID;
	public String uid;
	public String name;

	public ClipBasketAction(ServerCommand command)
	{
		commandID = command.id;
		uid = command.uid;
		name = command.name;
	}
}
