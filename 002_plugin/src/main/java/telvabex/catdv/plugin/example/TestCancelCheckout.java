package telvabex.catdv.plugin.example;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**.  test command which cancels the check out of the selected clips, returning them to "Checked In" status.
 */
public class TestCancelCheckout implements Command
{
	@Override
	public String getName()
	{
		return "Test Cancel Check Out";
	}

	
	
	@Override
	public int getMenu()
	{
		// This is the same menu value that TestArgumentForms passes to its superclass.
		return 774;
	}

	
	
	@Override
	public int getClipMode()
	{
		return 3;
	}

	
	
	@Override
	public String getShortcut()
	{
		return null;
	}

	
	
	@Override
	public CommandArgument[] getArguments()
	{
		return null;
	}

	
	
	/**.  return checked out clips to "Checked In" status and clear their check out user.
	 */
	@Override
	public CommandResponse execute(ClientContext context, CommandParameters params) throws Exception
	{
		int unavailable = 0;
		int count = 0;
		
		for (int i = 0; i < params.clips.length; i++) {
			Clip clip = params.clips[i];
			String status = clip.getStatus();
			// Only "Checked Out" clips change. Clips already "Checked In" are neither changed nor
			// counted as skipped. Any other status, including null, counts as unavailable.
			if (status != null && status.equals("Checked Out")) {
				clip.setStatus("Checked In");
				clip.setUser(2, null);
				count++;
				
			} else if (status == null || !status.equals("Checked In")) {
				unavailable++;
			}
		}
		
		// inform client of the result.
		CommandResponse response = new CommandResponse();
		// Clips are returned only when at least one was changed.
		if (count > 0) {
			response.resultMode = 5;
			response.clips = params.clips;
		}
		
		// also describe the count...
		response.message = "Cancelled check out on " + count + " clip(s)";
		if (unavailable > 0)
			response.message += ", skipped " + unavailable + " clip(s) which aren't checked in";
	
		return response;
	}

}
