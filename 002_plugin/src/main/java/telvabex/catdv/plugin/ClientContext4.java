/*
 * Adds the current user's details, as a map, to the version 3 client context.
 */
package telvabex.catdv.plugin;

import java.util.Map;

public interface ClientContext4 extends ClientContext3 {
    
	public Map<String,Object> getCurrentUserInfo() throws Exception;

}
