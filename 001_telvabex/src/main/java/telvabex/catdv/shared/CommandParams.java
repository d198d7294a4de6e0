/*
 * Plain serializable carrier with public fields and no behaviour; every field stays null unless
 * the client fills it.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** What a client sends to run a plug-in command or to report an event of its argument form. */
public class CommandParams implements Serializable {
	private static final long serialVersionUID = 1L;

	public String[] arguments;
	/** Exported clips as FCP7 XML, when the command asks for it. */
	public String xml;
	/** The form event, null when the command is run. */
	public String event;
	/** The selected clips; only their IDs count for commands that reload them. */
	public SClip[] clips;
	/** Client-side file of each clip, by position. */
	public String[] files;
	public SSourceMedia[] medias;
	public SCatalog[] catalogs;
	public SMetaclipMember[] metaclipMembers;
}
