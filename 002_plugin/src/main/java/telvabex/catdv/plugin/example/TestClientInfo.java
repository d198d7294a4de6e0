/*
 * Builds a multi-line text report of the client context, covering client software, API version, IP
 * address, logged-on user, role and group names and IDs, plus the plugin path given at
 * construction. It returns that report as the response message and needs no clips or arguments.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestClientInfo implements Command 
{
    /**
     * Set once by the constructor and only echoed in the report.
     */
    private String  pluginPath;

    TestClientInfo(String pluginPath)
    {
        this.pluginPath = pluginPath;
    }
    public String getName()
    {
        return ("Test Client Info");
    }
    public int getMenu()
    {
        return (774);
    }
    public int getClipMode()
    {
        return (0);
    }
    public String getShortcut()
    {
        return (null);
    }
    public CommandArgument[] getArguments()
    {
        return (null);
    }
    public CommandResponse execute(ClientContext context, CommandParameters params)
    {
    	CommandResponse	response;
    	StringBuffer	buff;
    	
        response = new CommandResponse();
        buff = new StringBuffer();
        buff.append("Client Software: "+context.getClientSoftware()+"\n");
        buff.append("Supported API Version: "+ context.getAPIVersion()+"\n");
        buff.append("Client IP Address: "+context.getIPAddress()+"\n");
        buff.append("Logged On User Name: "+context.getUserName()+"\n");
        buff.append("Logged On User ID: "+context.getUserID()+"\n");
        // Role name and ID need the ClientContext3 interface; a context that does not implement it
        // makes execute throw ClassCastException.
        buff.append("Logged On Role Name: "+((ClientContext3)context).getRoleName()+"\n");
        buff.append("Logged On Role ID: "+((ClientContext3)context).getRoleID()+"\n");
        buff.append("Logged On Group Name: "+context.getGroupName()+"\n");
        buff.append("Logged On Group ID: "+context.getGroupID()+"\n");
        buff.append("Plugin Path: "+pluginPath+"\n");
        response.message = buff.toString();
        return (response);
    }
}
