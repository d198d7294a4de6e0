/*
 * Keeps elements in the member types the JSON reader and writers use. The overridden add wraps a
 * plain Map in a JSONObject copy, and the array constructor goes through that add. The indexed add
 * and set are not overridden and store Maps unchanged.
 */
package telvabex.common.rest.serialization;

import java.util.ArrayList;
import java.util.Map;

// A JSON array. Plain Maps given to it are held as JSONObjects.
public class JSONArray extends ArrayList<Object> implements telvabex.catdv.plugin.JSONArray {
	private static final long serialVersionUID = 1L;

	public JSONArray() {
	}

	public JSONArray(Object[] items) {
		for (Object item : items) add(item);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean add(Object item) {
		return super.add(item instanceof Map && !(item instanceof JSONObject) ? new JSONObject((Map<String, ?>) item) : item);
	}

	@Override
	public String[] toStringArray() {
		String[] values = new String[size()];
		for (int i = 0; i < values.length; i++) {
			Object item = get(i);
			values[i] = item != null ? item.toString() : null;
		}
		return values;
	}

	@Override
	public int[] toIntArray() {
		int[] values = new int[size()];
		for (int i = 0; i < values.length; i++) {
			Object item = get(i);
			// Numbers are truncated by intValue, so 2.9 gives 2. Other elements are parsed from
			// their trimmed text, so " 7 " gives 7, while a null element or non-integer text
			// throws.
			values[i] = item instanceof Number ? ((Number) item).intValue() : Integer.parseInt(item.toString().trim());
		}
		return values;
	}

	@Override
	public JSONObject getJsonObject(int index) {
		return (JSONObject) get(index);
	}
}
