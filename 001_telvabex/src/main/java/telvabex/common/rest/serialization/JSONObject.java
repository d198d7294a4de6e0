/*
 * Stores JSON members in insertion order and layers typed getters over the plain map, each reading
 * one member and converting it on the way out. The numeric getters share getNumber, which also
 * accepts numeric text. The variants taking a default return it only when the converted value is
 * null, and the mandatory variants check with mandatory() first. The array and object getters also
 * accept plain Collections, arrays and Maps, wrapping them in fresh copies.
 */
package telvabex.common.rest.serialization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A JSON object: an ordered map of member names to values (String, Long, Double, Boolean, JSONObject, JSONArray or null)
public class JSONObject extends LinkedHashMap<String, Object> implements telvabex.catdv.plugin.JSONObject {
	private static final long serialVersionUID = 1L;

	public JSONObject() {
	}

	public JSONObject(Map<String, ?> map) {
		super(map);
	}

	@Override
	public String[] getMemberNames() {
		return keySet().toArray(new String[size()]);
	}

	@Override
	public Iterator<String> getMemberNameIterator() {
		return keySet().iterator();
	}

	@Override
	public String getString(String key) {
		Object value = get(key);
		return value != null ? value.toString() : null;
	}

	@Override
	public String getString(String key, String defaultValue) {
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public String getMandatoryString(String key) throws Exception {
		return getString(mandatory(key));
	}

	@Override
	public Integer getInteger(String key) {
		Number value = getNumber(key);
		// intValue narrows without a range check, so a stored Long 5000000000 comes back as
		// 705032704.
		return value != null ? value.intValue() : null;
	}

	@Override
	public Integer getInteger(String key, Integer defaultValue) {
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public int getInt(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public int getMandatoryInteger(String key) throws Exception {
		return getInteger(mandatory(key));
	}

	@Override
	public Long getLong(String key) {
		Number value = getNumber(key);
		return value != null ? value.longValue() : null;
	}

	@Override
	public long getLong(String key, long defaultValue) {
		Long value = getLong(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public Long getLong(String key, Long defaultValue) {
		Long value = getLong(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public Double getDouble(String key) {
		Number value = getNumber(key);
		return value != null ? value.doubleValue() : null;
	}

	@Override
	public double getDouble(String key, double defaultValue) {
		Double value = getDouble(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public Boolean getBoolean(String key) {
		Object value = get(key);
		// Non-Boolean values go through their trimmed text, so "TRUE" gives true, but "yes" and
		// the number 1 give false.
		return value == null || value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString().trim());
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		Boolean value = getBoolean(key);
		return value != null ? value : defaultValue;
	}

	@Override
	public String[] getStringArray(String key) {
		JSONArray array = getJSONArray(key);
		return array != null ? array.toStringArray() : null;
	}

	@Override
	public List<String> getStringArrayList(String key) {
		String[] values = getStringArray(key);
		return values != null ? new ArrayList<String>(Arrays.asList(values)) : null;
	}

	@Override
	public int[] getIntArray(String key) {
		JSONArray array = getJSONArray(key);
		return array != null ? array.toIntArray() : null;
	}

	// null when the member is absent or not an array
	@Override
	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (value instanceof JSONArray) return (JSONArray) value;
		// Collections and Object arrays come back as new JSONArray copies, so changes to the
		// result are not stored in this object. A primitive array such as int[] is not an Object[]
		// and gives null.
		if (value instanceof Collection) return new JSONArray(((Collection<?>) value).toArray());
		if (value instanceof Object[]) return new JSONArray((Object[]) value);
		return null;
	}

	// null when the member is absent or not an object
	@Override
	@SuppressWarnings("unchecked")
	public JSONObject getJSONObject(String key) {
		Object value = get(key);
		if (value instanceof JSONObject) return (JSONObject) value;
		// A plain Map is likewise copied into a new JSONObject and is not replaced in this map.
		return value instanceof Map ? new JSONObject((Map<String, ?>) value) : null;
	}

	// The member written as JSON text, e.g. "\"abc\"", "12" or "true"
	@Override
	public String getJSONLiteral(String key, String defaultValue) {
		// A key present with a null value gives "null", not the default, because only absence is
		// tested.
		return containsKey(key) ? JSONSerializer.serialise(get(key)) : defaultValue;
	}

	private Number getNumber(String key) {
		Object value = get(key);
		if (value == null || value instanceof Number) return (Number) value;
		String text = value.toString().trim();
		if (text.length() == 0) return null;
		// Whole-number text becomes a Long and anything else a Double, so " 42 " gives 42 and
		// "3.5" gives 3.5. Text that is not a number makes Double.valueOf throw
		// NumberFormatException.
		return text.matches("-?\\d+") ? (Number) Long.valueOf(text) : (Number) Double.valueOf(text);
	}

	private String mandatory(String key) {
		// An absent member and a member present with null are treated alike.
		if (get(key) == null) throw new IllegalArgumentException("Missing value for '" + key + "'");
		return key;
	}
}
