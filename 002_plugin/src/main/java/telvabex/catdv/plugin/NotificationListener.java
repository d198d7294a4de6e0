/*
 * Receives each notification as a map of its properties.
 */
package telvabex.catdv.plugin;

import java.util.Map;

public interface NotificationListener {

    public void onNotification(Map<String,Object> details);

}
