/*
 * Interns tapes by name in a static map, so each name maps to a single object for as long as the
 * class is loaded. Entries are never removed.
 */
package telvabex.catdv.server.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A tape or reel, known by its name. There is one instance per name, so tapes may be compared
 * with ==.
 */
public class Tape {

	private static final Map<String, Tape> tapes = new HashMap<String, Tape>();

	private final String name;

	private Tape(String name) {
		this.name = name;
	}

	/** Null for a null or empty name. */
	public static synchronized Tape getTape(String name) {
		// Checked before the lookup, so no Tape with an empty name is ever created. The method is
		// synchronized, so two threads asking for a new name get the same instance.
		if (name == null || name.length() == 0) {
			return null;
		}
		Tape tape = tapes.get(name);
		if (tape == null) {
			tape = new Tape(name);
			tapes.put(name, tape);
		}
		return tape;
	}

	@Override
	public String toString() {
		return name;
	}
}
