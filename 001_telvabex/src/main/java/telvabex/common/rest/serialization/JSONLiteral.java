/*
 * Wraps JSON text that JSONSerializer writes unchanged and JSONObjectSerializer passes through
 * untouched. asJSONObject parses the text back on demand.
 */
package telvabex.common.rest.serialization;

// Ready-made JSON text that the serializer inserts verbatim
public class JSONLiteral {
	private final String json;

	public JSONLiteral(String json) {
		this.json = json;
	}

	// The text read back as a JSONObject; null when it holds no JSON object
	public JSONObject asJSONObject() {
		Object value = JSONDeserializer.deserialise(json);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	@Override
	public String toString() {
		return json;
	}
}
