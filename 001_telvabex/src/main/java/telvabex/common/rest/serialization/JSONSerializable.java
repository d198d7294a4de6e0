/*
 * Lets a class supply its own JSON form; both serializers call serializeToJSON and write whatever
 * it returns.
 */
package telvabex.common.rest.serialization;

// An object that chooses its own JSON form: the returned value (JSONObject, JSONArray, Map, ...) is serialized in its place
public interface JSONSerializable {
	public Object serializeToJSON();
}
