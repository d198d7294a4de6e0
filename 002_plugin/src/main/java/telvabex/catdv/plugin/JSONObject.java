package telvabex.catdv.plugin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This interface represents a JSON object and provides methods for examining or modifying it.
 */
public interface JSONObject extends Map<String,Object> {
    
    /**
     * Return the member names (keys) of this JSONObject as a String array
     */ 
    public String[] getMemberNames();
    
    /**
     * Return an iterator over the member names (keys) of this JSONObject
     */
    public Iterator<String> getMemberNameIterator();

    /**
     * Return the member value associated with the given key as a String
     */
    public String getString(final String key);
    
    /**
     * Return the member value associated with the given key as a String
     * If there is no value with the given key, returns defaultValue
     */
    public String getString(final String key, String defaultValue);
    
    /**
     * Return the member value associated with the given key as a String
     * If there is no value with the given key, throws an exception
     */
    public String getMandatoryString(final String key) throws Exception;
    
    /**
     * Return the member value associated with the given key as an Integer
     * If there is no value with the given key, returns null
     */
    public Integer getInteger(final String key);

    /**
     * Return the member value associated with the given key as an Integer
     * If there is no value with the given key, returns defaultValue
     */
    public Integer getInteger(final String key, Integer defaultValue);

    /**
     * Return the member value associated with the given key as an int
     * If there is no value with the given key, returns defaultValue
     */
    public int getInt(final String key, int defaultValue);
    
    /**
     * Return the member value associated with the given key as an int
     * If there is no value with the given key, throws an exception
     */
    public int getMandatoryInteger(final String key) throws Exception;
    
    /**
     * Return the member value associated with the given key as a Long
     * If there is no value with the given key, returns null
     */
    public Long getLong(final String key);

    /**
     * Return the member value associated with the given key as a long
     * If there is no value with the given key, returns defaultValue
     */
    public long getLong(final String key, long defaultValue);

    /**
     * Return the member value associated with the given key as a Long
     * If there is no value with the given key, returns defaultValue
     */
    public Long getLong(final String key, Long defaultValue);

    /**
     * Return the member value associated with the given key as a Double
     * If there is no value with the given key, returns null
     */
    public Double getDouble(final String key);

    /**
     * Return the member value associated with the given key as a double
     * If there is no value with the given key, returns defaultValue
     */
    public double getDouble(final String key, double defaultValue);

    /**
     * Return the member value associated with the given key as a Boolean
     * If there is no value with the given key, returns null
     */
    public Boolean getBoolean(final String key);

    /**
     * Return the member value associated with the given key as a boolean
     * If there is no value with the given key, returns defaultValue
     */
    public boolean getBoolean(final String key, boolean defaultValue);

    /**
     * Return the member value associated with the given key as a String array
     */
    public String[] getStringArray(final String key);

    /**
     * Return the member value associated with the given key as a List<String>
     */
    public List<String> getStringArrayList(final String key);

    /**
     * Return the member value associated with the given key as an int array
     */
    public int[] getIntArray(final String key);

    /**
     * Return the member value associated with the given key as a JSONArray
     */
    public JSONArray getJSONArray(final String key);

    /**
     * Return the member value associated with the given key as a JSONObject
     */
    public JSONObject getJSONObject(final String key);

    /**
     * Return the member value associated with the given key as a JSON literal (i.e. String, Boolean or Number)
     * If there is no value with the given key, returns defaultValue
     */
    public String getJSONLiteral(final String key, String defaultValue);

}
