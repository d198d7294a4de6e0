/*
 * Drains the source enumeration into a list at construction, sorts it by String.valueOf of each
 * element, then serves the elements through that list's iterator.
 */
package telvabex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Enumerates the elements of another enumeration in ascending order of their text (for example
 * property names).
 */
public class SortedEnumeration<T> implements Enumeration<T> {

	private final Iterator<T> iter;

	@SuppressWarnings("unchecked")
	public SortedEnumeration(Enumeration<?> e) {
		List<T> items = new ArrayList<T>();
		// The source is consumed here, so later changes to it are not seen.
		while (e.hasMoreElements())
			items.add((T) e.nextElement());
		// Order is case-sensitive String order, so "Z" comes before "a"; a null element sorts as
		// "null".
		Collections.sort(items, (a, b) -> String.valueOf(a).compareTo(String.valueOf(b)));
		iter = items.iterator();
	}

	@Override
	public boolean hasMoreElements() {
		return iter.hasNext();
	}

	@Override
	public T nextElement() {
		return iter.next();
	}
}
