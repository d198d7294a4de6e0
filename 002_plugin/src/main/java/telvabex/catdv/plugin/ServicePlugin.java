/*
 * Describes a service plugin's identity and vendor, and its lifecycle: init with a service
 * context, then shutdown.
 */
package telvabex.catdv.plugin;

public interface ServicePlugin {

    String getPluginName();

    String getPluginDetails();

    String getPluginVersion();

    String getVendorName();

    String getVendorDetails();

    int getAPIVersion();

    String getActivationCode();

    void init(ServiceContext context) throws Exception;

    void shutdown();

}
