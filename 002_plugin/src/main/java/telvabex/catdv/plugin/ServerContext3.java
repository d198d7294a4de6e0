package telvabex.catdv.plugin;

/**
 * Version 3 of the ServerContext API
 */

public interface ServerContext3 extends ServerContext2 {

    /**
     * Call the CatDV Server REST API
     * @param method One of GET (obtain a resource), POST (create a new resource), PUT (update an existing resource) or DELETE (delete a resource)
     * @param endpoint The API endpoint (i.e. "category/431600")
     * @param body The POST body (typically XML)
     */
    public String callRESTAPI(String method, String endpoint, String body) throws Exception;

    /**
     * Return the value of a CatDV Server Server property
     * @param property The property name
     */
    public String getServerProperty(String property);

}
