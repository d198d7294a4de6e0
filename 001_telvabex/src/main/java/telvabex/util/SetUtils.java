/*
 * Treats null and empty as the same set, then compares by Set.equals, which ignores order and the
 * set implementation.
 */
package telvabex.util;

import java.util.Set;

/**
 * Static set helpers.
 */
public class SetUtils {

	/** Null-safe: a null set equals an empty one. */
	public static boolean areEqual(Set<?> a, Set<?> b) {
		if (a == null || a.isEmpty())
			return b == null || b.isEmpty();
		return a.equals(b);
	}
}
