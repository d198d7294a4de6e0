/*
 * Boxes each given int into the HashSet, so duplicates collapse and passing no arguments gives an
 * empty set.
 */
package telvabex.util;

import java.util.HashSet;

/**
 * A set of integers built from a list of values.
 */
public class SetOfInts extends HashSet<Integer> {

	private static final long serialVersionUID = 1L;

	public SetOfInts(int... values) {
		for (int v : values)
			add(v);
	}
}
