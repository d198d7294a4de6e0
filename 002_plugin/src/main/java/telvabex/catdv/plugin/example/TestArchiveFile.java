/*
 * Marks the media files behind the selected clips as being archived, then marks them again with a
 * later status two minutes afterwards on a background thread. Paths come from
 * ArchiveUtils.collectFiles, and each file is tagged with a shared volume name and its own asset
 * ID. The command returns result mode 8 straight away while the thread finishes the work later. If
 * collection fails, the exception message is returned with mode 2 and nothing is updated.
 */
package telvabex.catdv.plugin.example;

import java.io.File;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;
import telvabex.catdv.plugin.ServerContext;

public class TestArchiveFile implements Command
{
	@Override
	public String getName()
	{
		return "Test Archive Files";
	}

	@Override
	public int getMenu()
	{
		return 774;
	}

	@Override
	public int getClipMode()
	{
		return 6;
	}
	
    @Override //Command
    public String getShortcut() 
	{
		return null;
	}

	@Override
	public CommandArgument[] getArguments()
	{
		return null;
	}

	@Override
	public CommandResponse execute(ClientContext userContext, CommandParameters params) throws Exception
	{
	    final ServerContext serverContext = userContext.getServerContext();
        final int userId = userContext.getUserID();
        
	    CommandResponse response = new CommandResponse();
	    
		String[] mediaPaths;
        try
        {
        	mediaPaths = ArchiveUtils.collectFiles(params.clips, true);
        }
        catch (Exception ex)
        {
            response.message = ex.getMessage();
            response.resultMode = 2;
            return response;
        }

        // The remainder is 0 to 99, so names run "Tape 1" to "Tape 100"; a clock ending in 42 ms
        // gives "Tape 43".
        String volumeId = "Tape " + (System.currentTimeMillis() % 100 + 1);
		
        for (String path : mediaPaths)
        {
        	// Every file in one run shares volumeId, but each gets its own asset ID.
        	String assetID = getAssetID(path);
			ArchiveUtils.setArchiveDetails(serverContext, userId, path, 1, volumeId, assetID);
        }

		response.resultMode = 8;
		response.message = "Initiated archive of " + mediaPaths.length + " file(s)";
        
        // simulate the archive completing after two minutes
        Thread updater = new Thread()
        {
	    	@Override
	    	public void run()
	    	{
	    		try
	    		{
	    			Thread.sleep(2 * 60 * 1000);
	    			
	    	        // Reuses the paths, context and user captured from execute, long after the
	    	        // response has been returned.
	    	        for (String path : mediaPaths)
	    	        {
	  					// Passes null volume and asset ID in this second update.
	  					ArchiveUtils.setArchiveDetails(serverContext, userId, path, 2, null, null);
	    	        }
	    		}
	    		catch (Exception ex)
	    		{
	    			// Errors are only printed, since no response can still be sent.
	    			ex.printStackTrace();
	    		}
	    	}
        };
        updater.start();
        
		return response;
	}

	private String getAssetID(String mediaPath)
	{
		File file = new File(mediaPath);
		// Joins the path's hash in hex, the file length in hex and the file name; a 4096-byte
		// "a.mov" gives something like "…-1000-a.mov", with length 0 for a missing file.
		return Integer.toHexString(mediaPath.hashCode()) + "-" + Long.toHexString(file.length()) + "-" + file.getName();
	}
}
