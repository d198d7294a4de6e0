/*
 * Bundles what one poll returns: catalogs, settings, clip lists, saved queries and messages, each
 * as an array.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** What a client picks up when it polls the server. */
public class SPollResults implements Serializable {
	private static final long serialVersionUID = 1L;

	public SCatalog[] catalogs;
	public SSettings[] settings;
	public SFolder[] folders;
	public SSmartFolder[] smartFolders;
	public SMessage[] messages;
}
