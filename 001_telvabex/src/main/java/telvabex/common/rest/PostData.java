/*
 * Wraps a deserialised body so handlers can test its kind before casting; SerializedRequestHandler
 * builds one only when a body was parsed.
 */
package telvabex.common.rest;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;

// The parsed body of a request: a JSON object or a JSON array
public class PostData implements telvabex.catdv.plugin.PostData {
	/**
	 * Any other value answers false to both tests and null to both getters.
	 */
	private final Object data;

	public PostData(Object data) {
		this.data = data;
	}

	@Override
	public boolean isJSONObject() {
		return data instanceof JSONObject;
	}

	@Override
	public boolean isJSONArray() {
		return data instanceof JSONArray;
	}

	// null when the body is not an object
	@Override
	public JSONObject getJSONObject() {
		return isJSONObject() ? (JSONObject) data : null;
	}

	// null when the body is not an array
	@Override
	public JSONArray getJSONArray() {
		return isJSONArray() ? (JSONArray) data : null;
	}
}
