/*
 * Shows one argument of each control kind a command can request, then either lists the submitted
 * values or shows the same dialog again pre-filled with them. The last argument is a "submit"
 * control with two button labels, and execute reads the last submitted value to see which was
 * chosen. On "Show Again" it returns a new instance built from params.arguments as chained action
 * with resultMode 4, and that instance's getArguments copies each value back into the argument at
 * the same index.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestCommandArguments implements Command
{
	/**
	 * Null means every argument keeps its default; otherwise entry i pre-fills argument i.
	 */
	private String[]	initialValues;
	
	TestCommandArguments()
	{
		this(null);
	}
	
	TestCommandArguments(String[] initialValues)
	{
		this.initialValues = initialValues;
	}
	
	public String getName()
	{
		return ("Test Command Arguments");
	}

	public int getMenu()
	{
		return (774);
	}
	
	public String getShortcut()
	{
		return (null);
	}
	
	public CommandArgument[] getArguments()
	{
		CommandArgument[]	args;
		
        // The order of this array fixes each value's index in params.arguments, which both execute
        // and initialValues rely on.
        args = new CommandArgument[] 
        {
        	new CommandArgument("A long spanning label on its own", "label"), 
        	new CommandArgument("Text Field", "text"),
        	new CommandArgument("Multiline Text", "multiline"),
        	new CommandArgument("Fixed Pick List", "list", 
        		new String[] { "Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink", "Black"}),
        	new CommandArgument("Multiple Pick List", "multilist", 
            	new String[] { "Red", "Orange", "Yellow", "Green", "Blue", "Purple", "Pink", "Black"}),
        	new CommandArgument("Editable Combo", "combo", 
        		new String[] { "", "London", "Paris", "New York", "Frankfurt"}),
        	new CommandArgument("Password Field", "password"), 
        	new CommandArgument("Radio Buttons", "radio", 
            	new String[] {"One FM", "Radio 2", "Radio 3", "BBC 4"}),
            new CommandArgument("Single Checkbox", "checkbox"), 
            new CommandArgument("Multi Checkboxes", "checkbox", 
            	new String[] {"Red", "Green", "Blue"}),
            new CommandArgument("Immediate Submit", "autolist",
				new String[] { "Value 1", "Value 2", "Value 3"}),
			new CommandArgument("Multi Select", "multiselect", 
				new String[] { "United Kingdom", "France", "Germany", "Italy", "Japan", "Canada", "United States", "Russia"}),
            new CommandArgument("<table border=1><tr><th>Heading 1</th><th>Heading 2</th></tr><tr><td>Value 1</td><td><font color=red>Value 2</font></td></tr></table>", "html"), 
        	new CommandArgument("Custom Dialog Title", "submit", 
            	new String[] { "Print Arguments", "Show Again"})
        };
        if (initialValues != null)
        {
        	for (int i=0; i<args.length; i++)
        	{
        		// initialValues needs an entry for each of the 14 arguments; a shorter array
        		// throws ArrayIndexOutOfBoundsException here.
        		args[i].initialValue = initialValues[i];
        	}
        }
		return (args);
	}
	
	public CommandResponse execute(ClientContext context, CommandParameters params)
	{
		CommandResponse	response;
		StringBuffer	buff;
		
		response = new CommandResponse();
		// The last value is the label of the submit button the user pressed.
		if (params.arguments[params.arguments.length-1].equals("Show Again"))
		{
			response.chainedAction = new TestCommandArguments(params.arguments);
			response.resultMode = 4;
		}
		else
		{
			buff = new StringBuffer();
			// Produces one "index: value" line per argument, e.g. "0: ...\n1: Hello", with no
			// trailing newline.
			for (int i=0; i<params.arguments.length; i++)
			{
				if (i > 0) buff.append("\n");
				buff.append(i).append(": ").append(params.arguments[i]);
			}
			response.message = buff.toString();
	        response.resultMode = 0; 
	    }
		return (response);
	}
	
    public int getClipMode()
    {
        return (0);
    }
}
