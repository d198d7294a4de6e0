package telvabex.catdv.plugin;

import java.util.List;

/**
 * This interface represents a JSON array and provides methods for manipulating it.
 */

public interface JSONArray extends List<Object> {
    
    public String[] toStringArray();
    
    public int[] toIntArray();
    
    /**
     * Returns the element at index as a JSONObject.
     */
    public JSONObject getJsonObject(int index);
    
}
