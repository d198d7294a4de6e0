/*
 * Acts as a server plugin that reports its name, version, vendor and API version 3, and hands the
 * server a list of test commands. init reads the "plugin.path" server property, but only when the
 * context is a ServerContext3. That value is passed into TestClientInfo whenever getCommands
 * builds the list, so commands built before init, or after a plain ServerContext, get a null path.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.Plugin3;
import telvabex.catdv.plugin.ServerContext;
import telvabex.catdv.plugin.ServerContext3;

public class ExamplePlugin implements Plugin3
{
	/**
	 * Set only by init; stays null until then or when the server context lacks the ServerContext3
	 * interface.
	 */
	private String pluginPath;
	
    @Override //Plugin
    public String getPluginName()
    {
        return "Example Plugin";
    }
    
    @Override //Plugin
    public String getPluginVersion()
    {
        return "2.0";
    }
    
    @Override //Plugin
    public String getVendorName()
    {
        return "Northwind Labs";
    }

    @Override //Plugin
    public String getVendorDetails()
    {
        return "Example plugin to show how to implement server plugins, provided by Northwind Labs http://www.vendor.example";
    }
    
    @Override //Plugin
    public void init(ServerContext context)
    {
        System.out.println("ExamplePlugin.init");
        
        if (context instanceof ServerContext3)
        {
        	pluginPath = ((ServerContext3)context).getServerProperty("plugin.path");
        }
    }

    @Override //Plugin
    public void shutdown()
    {
        System.out.println("ExamplePlugin.shutdown");
    }

    @Override //Plugin
    public Command[] getCommands()
    {
        // Delegates with a null client context, which is harmless because the two-argument form
        // never reads it.
        return getCommands(null);
    }
    
    @Override //Plugin2
    public Command[] getCommands(ClientContext context)
    {
		// Builds new command instances on every call rather than reusing them, each TestClientInfo
		// capturing the pluginPath current at that moment.
		return new Command[] {
				new TestClientInfo(pluginPath),
				new TestCommandArguments(),
				new TestArgumentForms(),
				new TestChainedActions(),
				new TestEditHTML(),
				new TestDumpClips(),
				new TestFinalCutXML(),
				new TestPrintFiles(),
				new TestQueryResults(),
				new TestDistinctValues(),
				new TestUpdateClips(),
				new TestArchiveFile(),
				new TestRestoreFile(),
				new TestCheckIn(),
				new TestCheckOut(),
				new TestCancelCheckout(),
				new TestProgress()
				};
    }

    @Override //Plugin3
    public int getAPIVersion()
    {
        return 3;
    }
    
    @Override //Plugin3
    public String getActivationCode()
    {
    	return "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";
    }
}
