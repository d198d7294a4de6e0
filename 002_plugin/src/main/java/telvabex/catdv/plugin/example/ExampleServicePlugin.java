/*
 * Describes a service plugin with API version 1 and, in init, registers an ExampleRequestHandler
 * under the endpoint name "plugin.users". The handler gets the same service context, which it
 * later uses for its own outgoing REST calls. Apart from that registration, the constructor, init
 * and shutdown only log to standard output.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ServiceContext;
import telvabex.catdv.plugin.ServicePlugin;

public class ExampleServicePlugin implements ServicePlugin {
    @Override
    public String getPluginName() {
        return "Example Service Plugin";
    }

    @Override
    public String getPluginDetails() {
        return "Illustrates how to create a service plugin, provided by Northwind Labs http://www.vendor.example";
    }

    @Override
    public String getPluginVersion() {
        return "0.1";
    }
    
    @Override
    public String getVendorName()
    {
        return "Northwind Labs";
    }

    @Override
    public String getVendorDetails()
    {
        return "Copyright (C) 2019 Northwind Labs http://www.vendor.example";
    }
    
    @Override
    public int getAPIVersion()
    {
        return 1;
    }
    
    @Override
    public String getActivationCode()
    {
    	return null; // !! return plugin vendor's activation code
    }


    public ExampleServicePlugin() {
        System.out.println("ExampleServicePlugin - constructor");
    }


    @Override
    public void init(ServiceContext context) throws Exception {
        System.out.println("ExampleServicePlugin.init");

        // Any exception from building the handler or registering propagates out of init, so the
        // endpoint is then never registered.
        context.registerRESTEndpoint("plugin.users", new ExampleRequestHandler(context));

    }

    @Override
    public void shutdown() {
        System.out.println("ExampleServicePlugin.shutdown");
    }

}
