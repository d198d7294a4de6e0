package telvabex.common.rest.serialization;

// Ready-made JSON text that the serializer inserts verbatim
public class JSONLiteral {
	private final String json;

	public JSONLiteral(String json) {
		this.json = json;
	}

	@Override
	public String toString() {
		return json;
	}
}
