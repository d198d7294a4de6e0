/*
 * Sorts a list in place by one or more attributes, each looked up from a trimmed identifier,
 * comparing their display values through Util.compare with the flag true. The attribute list and
 * the direction list are built first, matched by index, and the comparator reads both for every
 * pair.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.model.Attribute;
import telvabex.catdv.server.model.Attributes;
import telvabex.util.Util;

/**
 * Sorts server objects (catalogs, custom objects) by their attributes, the way ClipSorter sorts
 * clips.
 */
public class ObjectSorter
{
	/**
	 * objectClassID picks the attribute family (1 catalog, 2 clip, 100 and above custom objects).
	 * Comma-separated sortBy fields pair with the comma-separated sortDir directions, and later
	 * fields only break ties. The sort is stable and in place.
	 */
	@SuppressWarnings("unchecked")
	public static <T> void sort(DataContext context, int objectClassID, List<T> objects, String sortBy, String sortDir)
	{
		String[] sortByItems = sortBy.split(",");
		// With sortDir missing every field sorts ascending, and fields past the last direction
		// also sort ascending: sortBy "name,date" with sortDir "desc" sorts name descending, then
		// date ascending.
		String[] sortDirItems = (sortDir != null ? sortDir : "asc").split(",");

		final List<Attribute<T>> attributes = new ArrayList<Attribute<T>>();
		final List<Boolean> descending = new ArrayList<Boolean>();
		for (int i = 0; i < sortByItems.length; i++)
		{
			// Identifiers are trimmed, so "name, date" finds the same attributes as "name,date".
			attributes.add((Attribute<T>)Attributes.getAttributeByFullIdentifier(context, objectClassID, sortByItems[i].trim()));
			descending.add(i < sortDirItems.length && sortDirItems[i].trim().equalsIgnoreCase("desc"));
		}

		Collections.sort(objects, new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				for (int i = 0; i < attributes.size(); i++)
				{
					int result = Util.compare(attributes.get(i).getDisplayValue(o1), attributes.get(i).getDisplayValue(o2), true);
					if (result != 0)
						return descending.get(i) ? -result : result;
				}
				// When every field ties, 0 keeps the two objects in their original order because
				// Collections.sort is stable.
				return 0;
			}
		});
	}
}
