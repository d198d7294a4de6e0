/*
 * Lets the user pick an attribute, fetches that attribute's distinct values from the server, and
 * chains a second dialog in which the user multi-selects among them. The chosen values are turned
 * into an XML query and the matching clips are returned. attributeNames and attributeIDs are
 * parallel arrays: the name chosen in the autolist is matched by position to get its ID. The
 * anonymous ChainedAction captures attributeName, attributeID and values from the first step, so
 * the second step needs no lookup.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ChainedAction;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestDistinctValues implements Command
{
    public String getName()
    {
        return ("Test Search By Grouping Value");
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
    /**
     * Must stay the same length and order as attributeIDs; the name at index i maps to the ID at
     * index i.
     */
    private static String[]	attributeNames = { "Bin", "Status", "Video Format", "Audio Format", "Format Summary", "Tape", "Event", "Catalog",
    			"User 1", "User 2", "User 3"}; 
    /**
     * E.g. "Tape" is at index 5 in attributeNames, so it maps to 2 here.
     */
    private static int[]	attributeIDs = { 10, 29, 103, 102, 21, 2, 350, 200, 1000, 1001, 1002}; 
    public CommandArgument[] getArguments()
    {
        return (new CommandArgument[] 
        { 
        	new CommandArgument("Browse database by automatic grouping value", "label"), 
        	new CommandArgument("Attribute", "autolist", attributeNames),
        });
    }
    public CommandResponse execute(ClientContext context, CommandParameters params)
        throws Exception
    {
    	CommandResponse	response;
    	int				index;
    	int				attributeID;
    	String[]		values;
    	String			attributeName;
    	
    	response = new CommandResponse();
    	// Index 1 because index 0 is the label argument.
    	attributeName = params.arguments[1];
    	for (index=0; index<attributeNames.length; index++)
    	{
    		if (attributeNames[index].equals(attributeName)) break;
    	}
    	// The search loop ran off the end, so the submitted name matched no entry.
    	if (index == attributeNames.length)
    	{
    		response.message = "Bad attribute";
	        response.resultMode = 2; 
	        return (response); 
    	}
    	attributeID = attributeIDs[index];
        values = context.getServerContext().getDistinctValues(attributeID, -1, -1);
        // Both an empty array and a single null entry count as no values.
        if (values.length == 0 || (values.length == 1 && values[0] == null))
        {
        	response.message = "No values found";
	        response.resultMode = 2; 
	        return (response); 
        }
        response.resultMode = 4; 
        // Captured locals are not reassigned after this point, so the anonymous class can use
        // them.
        response.chainedAction = new ChainedAction("Distinct Values")
        {
			public int getClipMode()
			{
				return (0);
			}
			
	        public CommandArgument[] getArguments()
	        {
	            return (new CommandArgument[] 
            	{ 
            		new CommandArgument("Find all clips where "+attributeName+" is one of:", "label"), 
            		new CommandArgument(attributeName, "multiselect", values)
            	});
	        }

	        public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
	        {
	        	CommandResponse response;
	        	String values;
	        	String xml;
	        	
	        	response = new CommandResponse();
	        	// Index 1 is the multiselect; index 0 is its label. A null value ends with only
	        	// the message and no query.
	        	values = params.arguments[1];
	        	if (values != null)
	        	{
	        		// Selected values arrive one per line and are joined with commas for PARAMS;
	        		// e.g. "London\nParis" becomes "London,Paris".
	        		values = values.replace('\n', ',');
	        		/*
	        		 * Escape XML special characters so values can't break the query
	        		 */
	        		values = values.replace("&", "&amp;").replace("'", "&apos;").replace("<", "&lt;");
		        	response.resultMode = 3;
					// The term uses the attribute ID captured from the first step, and the
					// returned clips become the response's clips with resultMode 3.
					xml = "<QUERY><TERM ATTR='"+attributeID+"' OP='6' PARAMS='"+values+"'></TERM></QUERY>";
	    			response.clips = context.performQuery(xml);
	        	}
	        	else
	        	{
	        		response.message = "Missing parameter";
	        	}
	            return (response);
	        }
        };
        return (response);
    }
}
