package telvabex.catdv.plugin;

/**
 * Exposes a request body as either a JSON object or a JSON array.
 */
public interface PostData {

    public boolean isJSONObject();
    
    public boolean isJSONArray();

    public JSONObject getJSONObject();

    public JSONArray getJSONArray();

}
