/*
 * Serializable pairing whose toString returns only the name, so a list of pairs shows names while
 * the IDs travel along with them.
 */
package telvabex.catdv.shared;

import java.io.Serializable;

/** An ID (a number or an identifier) with its display name. */
public class IDNamePair implements Serializable {
	private static final long serialVersionUID = 1L;

	public Object ID;
	public String name;

	public IDNamePair(Object ID, String name) {
		this.ID = ID;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
