/*
 * Result that execute fills in; resultMode decides which other fields matter, such as clips for
 * modes 3 and 8 or chainedAction for the chained modes.
 */
package telvabex.catdv.plugin;

import java.io.File;

/**
 * resultMode: 0 message, 1 information, 2 error, 3 show clips as results, 4 and 12 chained action,
 * 5 and 11 modified clips back to the client, 6 and 7 all clips, 8 save clips on the server,
 * 9 chained action with an upload directory, 10 download files relative to downloadDir.
 */
public class CommandResponse {

	public String message;
	public int resultMode;
	public Clip[] clips;
	public Command chainedAction;
	public File downloadDir;

}
