/*
 * Copies a collection of Integers into an int array by unboxing each element in iteration order.
 */
package telvabex.util;

import java.util.Collection;

/**
 * Static array helpers.
 */
public class ArrayUtils {

	/** @return the values in iteration order (null elements are not allowed) */
	public static int[] toIntArray(Collection<Integer> values) {
		int[] result = new int[values.size()];
		int i = 0;
		for (Integer v : values)
			result[i++] = v;
		return result;
	}
}
