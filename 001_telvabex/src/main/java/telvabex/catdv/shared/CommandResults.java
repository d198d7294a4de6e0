/*
 * Plain serializable reply with public fields and no behaviour; fields that are not set stay null,
 * and resultMode stays 0.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** What a plug-in command gives back; resultMode says how the client is to use it. */
public class CommandResults implements Serializable {
	private static final long serialVersionUID = 1L;

	public String message;
	public int resultMode;
	public SClip[] clips;
	public SSourceMedia[] medias;
	/** Files to download, relative to the transfer directory fileRoot. */
	public String[] files;
	public String fileRoot;
	/** Command to run next, with the same session. */
	public ServerCommand chainedCommand;
}
