package telvabex.catdv.server.logic;

import java.util.List;
import java.util.Map;

import telvabex.catdv.plugin.AuthPlugin;
import telvabex.catdv.plugin.Plugin;
import telvabex.catdv.server.plugin.PluginFramework;
import telvabex.catdv.shared.SAuthProvider;
import telvabex.util.ByRef;

/**
 * Provides methods for authentication via SSO
 */
public class AuthenticationManager {

    /**
     * Null means the plugin lookup has not run yet. Once set, the ByRef also caches a null result,
     * so PluginFramework is queried only once per process even when no plugin exists.
     */
    private static ByRef<AuthPlugin> refAuthPlugin = null;

    /**
     * Get the authentication provider info, iff the SAML plugin is loaded
     * @param relayState state value to pass to the authentication URL constructor
     * @return the SAuthProvider info, or null if there is no SSO auth provider configured
     */
    public static SAuthProvider getAuthProvider(String relayState) throws Exception {

        // Boolean.getBoolean is true only when the system property catdv.useSAML equals "true",
        // ignoring case. With the flag off this returns null without loading any plugin; with it
        // on, a missing plugin throws.
        if (Boolean.getBoolean("catdv.useSAML")) {

            AuthPlugin authPlugin = getAuthPlugin();
            if (authPlugin != null) {
                SAuthProvider sAuthProvider = new SAuthProvider();
                sAuthProvider.providerName = authPlugin.getAuthProviderName();
                sAuthProvider.loginButtonText = authPlugin.getLoginButtonText();
                sAuthProvider.authURL = authPlugin.getAuthenticationURL(relayState);
                return sAuthProvider;
            } else
                throw new RuntimeException("SAML Plugin not found");
        }

        return null;
    }

    /**
     * Get the authentication provider name, iff the SAML plugin is loaded
     * @return the name of the authentication provider, or null if there is no SSO authentication plugin installed
     */
    public static String getAuthProviderName() {

        // Unlike getAuthProvider, a missing plugin gives null here rather than an exception.
        if (Boolean.getBoolean("catdv.useSAML")) {

            AuthPlugin authPlugin = getAuthPlugin();
            if (authPlugin != null)
                return getAuthPlugin().getAuthProviderName();

            else
                return null;
        }
        return null;
    }

    /**
     * Get the text for the login button prompt, iff the SAML plugin is loaded
     * @return the login button text, or null if there is no SSO authentication plugin installed
     */
    public static String getLoginButtonText() {

        if (Boolean.getBoolean("catdv.useSAML")) {

            AuthPlugin authPlugin = getAuthPlugin();
            if (authPlugin != null)
                return getAuthPlugin().getLoginButtonText();

            else
                return null;
        }
        return null;
    }

    /**
     * Get the authentication URL to which the browser should redirect
     */
    public static String getAuthenticationURL(String relayState) throws Exception {

        // This does not check catdv.useSAML and uses the plugin whenever one is installed. The
        // same holds for validateAssertion.
        AuthPlugin authPlugin = getAuthPlugin();
        if (authPlugin != null)
            return authPlugin.getAuthenticationURL(relayState);

        else
            throw new RuntimeException("SAML Plugin not found");
    }

    /**
     * Get the SSO logout URL
     */
    public static String getLogoutURL() throws Exception {

        if (Boolean.getBoolean("catdv.useSAML")) {

            AuthPlugin authPlugin = getAuthPlugin();
            if (authPlugin != null)
                return authPlugin.getLogoutURL();

        }
        return null;
    }
    
    /**
     *  Validate an authentication assertion received from the SAML service
     */
    public static Map<String,Object> validateAssertion(String assertionXml) throws Exception {

        AuthPlugin authPlugin = getAuthPlugin();
        if (authPlugin != null)
            return authPlugin.validateAssertion(assertionXml);

        else
            throw new RuntimeException("SAML Plugin not found");
    }
        
    /**
     * Load the authentication plugin and cache its use
     */
    private static synchronized AuthPlugin getAuthPlugin() {

        if (refAuthPlugin == null) {

            refAuthPlugin = new ByRef<AuthPlugin>();
            
            List<Plugin> plugins = PluginFramework.getSharedInstance().getPlugins(AuthPlugin.class);
            // If several AuthPlugins are loaded, the first one returned is used.
            refAuthPlugin.value = plugins.size() > 0 ? (AuthPlugin)plugins.get(0) : null;
        }
        return refAuthPlugin.value;
    }
}
