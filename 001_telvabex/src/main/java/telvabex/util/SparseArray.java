/*
 * Only set is overridden; get beyond size() still throws as in ArrayList.
 */
package telvabex.util;

import java.util.ArrayList;

/**
 * A list indexed by position where set() may go past the end: the gap is filled with nulls, so
 * size() is the highest index set plus one and toArray keeps each element at its index.
 */
public class SparseArray<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	@Override
	public T set(int index, T value) {
		// Example: set(3, x) on an empty list adds four nulls, then replaces the one at index 3.
		while (size() <= index)
			add(null);
		return super.set(index, value);
	}
}
