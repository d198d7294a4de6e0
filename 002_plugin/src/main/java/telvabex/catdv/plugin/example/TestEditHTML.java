/*
 * Shows an editable field of HTML source beside a rendered preview of the same text. On submit,
 * execute chains a new TestEditHTML holding the edited source with resultMode 4, so the dialog is
 * shown again with both the editor and the preview updated. The no-argument constructor starts
 * from the SAMPLE table.
 */
package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

public class TestEditHTML implements Command
{
	/**
	 * Text shown both in the editor and in the preview.
	 */
	private String		currentHTML;
	
	private static final String SAMPLE = 
		"<table>\n" +
		"<tr><th>Tape</th><th>Date</th><th>Contents</th></tr>\n" +
		"<tr><td>1214</td><td>Jan 2013</td><td>Las Vegas photo shoot</td></tr>\n" +
		"<tr><td>1219</td><td>Mar 2013</td><td>Project masterclass</td></tr>\n" +
		"<tr><td>1233</td><td>Dec 2013</td><td>Miscellaneous</td></tr>\n" +
		"</table>";
	
	TestEditHTML()
	{
		this(SAMPLE);
	}
	
	TestEditHTML(String currentHTML)
	{
		this.currentHTML = currentHTML;
	}
	
	public String getName()
	{
		return ("Test Edit HTML");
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
		CommandArgument[]	args;
		
        args = new CommandArgument[] 
        {
        	new CommandArgument("<h2>This shows use of HTML for a <i>styled</i> two column label</h2>", "html"), 
        	new CommandArgument("Please note that HTML support in the CatDV client especially is very limited, " +
        			"so please test your HTML here first before relying on any features.", "label"), 
        	new CommandArgument("Edit raw HTML here:", "multiline"), 
            new CommandArgument("See the results here:", "html")
        };
        // Index 2 is the multiline editor and index 3 the HTML preview; both start from the same
        // text.
        args[2].initialValue = currentHTML;
        args[3].initialValue = currentHTML;
		return (args);
	}
	public CommandResponse execute(ClientContext context, CommandParameters params)
		throws Exception
	{
		CommandResponse		response;
		String html;
		
        response = new CommandResponse();
        // Only the editor's value is read; the values of the label and HTML items are ignored.
        html = params.arguments[2];
        response.chainedAction = new TestEditHTML(html);
        response.resultMode = 4;
        return (response);
	}
}
