/*
 * Gives a REST handler the details of one request: its method, its path and parsed path elements,
 * typed query parameters and any posted body.
 */
package telvabex.catdv.plugin;

public interface RestRequestContext {

    // Request info (taken from REST endpoint path)...

    public int getApiVersion();
    
    public String getRequestMethod();

    public String getPathInfo();

    public String getRequestEndpoint();

    public String[] getPathElements();

    public String getFirstSelector();

    public Integer getFirstSelectorAsInteger();

    // Parameters (taken from request)...

    public String getParameter(String name);

    public String getParameter(String name, String defaultValue);

    /**
     * Overloads that take a default value return a primitive, so a caller gets a plain int rather
     * than a possibly null Integer.
     */
    public Integer getIntegerParameter(String name);

    public int getIntegerParameter(String name, int defaultValue);

    public Long getLongParameter(String name);

    public long getLongParameter(String name, long defaultValue);

    public Boolean getBooleanParameter(String name);

    public boolean getBooleanParameter(String name, boolean defaultValue);

    /**
     * Declared to throw, unlike the plain getters.
     */
    public String getMandatoryParameter(String name) throws Exception;

    public int getMandatoryIntParameter(String name) throws Exception;

    // Post data...

    public PostData getPostData();

}
