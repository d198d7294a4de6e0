/*
 * Orders a list in place by the value of a public field named in the request, reading each value
 * by reflection on every comparison.
 */
package telvabex.common.rest;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;

// Sorts result objects by one of their public fields
public class ResultSorter {

	// Uses the "sortBy" and "sortDir" request parameters
	public static void sort(RestRequestContext context, List<?> results) {
		sort(results, context.getParameter("sortBy"), context.getParameter("sortDir"));
	}

	// Nothing happens when sortBy is null. Strings compare ignoring case; nulls come first.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sort(List<?> results, String sortBy, String sortDir) {
		if (sortBy == null) return;
		Comparator<Object> comparator = (a, b) -> {
			Object va = getValue(a, sortBy), vb = getValue(b, sortBy);
			// Nulls sort first when ascending; reversed for desc, they come last.
			if (va == null || vb == null) return va == null ? (vb == null ? 0 : -1) : 1;
			if (va instanceof String && vb instanceof String) return ((String) va).compareToIgnoreCase((String) vb);
			// Non-string values must be Comparable with each other; for example, Integer fields
			// compare numerically.
			return ((Comparable) va).compareTo(vb);
		};
		((List<Object>) results).sort("desc".equalsIgnoreCase(sortDir) ? comparator.reversed() : comparator);
	}

	private static Object getValue(Object obj, String fieldName) {
		try {
			// getField finds only public fields, including inherited ones; any other name is
			// rejected with an IllegalArgumentException, which RestService answers with 400.
			Field field = obj.getClass().getField(fieldName);
			return field.get(obj);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new IllegalArgumentException("Cannot sort by '" + fieldName + "'");
		}
	}
}
