/*
 * Moves each selected clip's media files from the client upload directory into a permanent
 * directory and records check-in details on the clip. execute does no file work; it returns
 * DoCheckInCommand as the chained action with resultMode 9, and that inner command's execute
 * receives params.uploadDir and params.clips and does the moves. The public user-field indexes and
 * status strings are shared with TestCheckOut, which reads the stored path and status to copy the
 * files back out. formatSize is also used there for its summary message.
 */
package telvabex.catdv.plugin.example;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import telvabex.catdv.plugin.ChainedAction;
import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Example of using the CatDV client APIs to implement a "Check In" function that uploads clips.
 * Supports single clips and metaclips. Files are taken from params.uploadDir, and clip user
 * field 0 is used to store the path of each checked in file. A given clip could exist in two
 * (or more) physical files. User 1 and 2 are used to record who checked in and who checked out.
 * The checked in files are stored to a permanent area.
 */
public class TestCheckIn implements Command
{
    /**
     * User field index holding each clip's or metaclip member's file path relative to the upload
     * directory; check-out resolves the same relative path against the permanent directory.
     */
    public static final int		USERINDEX_PATH = 0;

    /**
     * User field index that receives a "user IP date" string on check-in.
     */
    public static final int		USERINDEX_LASTCHECKIN = 1;

    /**
     * User field index cleared on check-in and set to a "user IP date" string on check-out.
     */
    public static final int		USERINDEX_LASTCHECKOUT = 2;

    /**
     * Check-out only accepts clips whose status equals one of these two strings.
     */
    public static final String	STATUS_CHECKEDIN = "Checked In";

    public static final String	STATUS_CHECKEDOUT = "Checked Out";
    
	/*
	 *  Format bytes nicely
	 */
	public static String formatSize(long size)
	{
		if (size < 1024) return(size + " bytes");
		if (size < 1024*1024) return("" + (int)(size / 1024.0 + 0.5) + " KB");
		// Integer division to whole KB, then dividing by 102.4 gives tenths of a MB, rounded and
		// scaled back; e.g. 5,000,000 bytes gives 4882 KB, 47.68 + 0.5 truncates to 48, shown as
		// "4.8 MB".
		if (size < 1024L*1024*1024) return("" + (int)(size / 1024 / 102.4 + 0.5) / 10.0 + " MB");
		// Whole MB divided by 10.24 gives hundredths of a GB; e.g. 3 GB is 3072 MB, 300 + 0.5
		// truncates to 300, shown as "3.0 GB".
		return("" + (int)(size / 1024 / 1024 / 10.24 + 0.5) / 100.0 + " GB");
	}
	/*
	 * Check that a file lies inside the given directory
	 */
	private static boolean isWithin(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
		// stops a sibling such as "/data/up2" from matching base "/data/up".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return (path.startsWith(prefix));
	}
    public String getName()
    {
        return ("Test Check In (Upload)");
    }
    public int getMenu()
    {
        return (774);
    }
    public int getClipMode()
    {
        return (3);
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
        throws Exception
    {
    	CommandResponse		response;
    	
    	response = new CommandResponse();
    	// All moving and clip updates happen in DoCheckInCommand.execute, returned here as the
    	// chained action.
    	response.resultMode = 9;
    	response.chainedAction = new DoCheckInCommand();
    	return(response);
    }
    
    /**
     * Uses clip mode 3 and takes no arguments, the same as the outer command.
     */
    private class DoCheckInCommand extends ChainedAction
    {
        DoCheckInCommand()
        {
            super("Check In");
        }
        public int getClipMode()
        {
            return (3);
        }
        public CommandArgument[] getArguments()
        {
            return (null);
        }
        public CommandResponse execute(ClientContext context, CommandParameters params)
            throws Exception
        {
        	String			path;
        	File			permanentDir;
        	String			checkinMessage;
        	int				success;
        	int				skipped;
        	long			totalSize;
        	CommandResponse	response;
        	Clip			clip;
        	int				numClips;
        	Clip			c;
        	String			file;
        	File			src;
        	File			dest;
        	boolean			f;
        	Clip[]			members;
        	int				count;
        	int				j;
        	
            path = System.getProperty("catdv.sampledir");
            /*
             * System property may override the permanent storage location
             */
            if (path != null)
            {
            	permanentDir = new File(path);
            }
            else
            {
                permanentDir = new File(System.getProperty("user.home"), 
                    "CatDV-Sample-Dir");
            }
            // Built once per run, so every clip checked in by this call records the same
            // timestamp.
            checkinMessage = context.getUserName()+" "+context.getIPAddress()+" "+new Date();
            success = 0;
            skipped = 0;
            totalSize = 0;
            for (int i=0; i<params.clips.length; i++)
            {
            	clip = params.clips[i];
            	count = 0;
            	// A metaclip is handled member by member; a clip whose members are null is treated
            	// as a single member that is the clip itself.
            	numClips = (clip.getMetaclipMembers() == null) ? 1 : clip.getMetaclipMembers().length;
            	for (j=0; j<numClips; j++)
            	{
            		c = (clip.getMetaclipMembers() == null) ? clip : clip.getMetaclipMembers()[j];
	            	file = c.getFile();
	            	if (file != null)
	            	{
	            		/*
	            		 * Stash this so we don't lose it
	            		 */
	            		c.setUser(USERINDEX_PATH, file);
		                // The same relative path is used under both directories, so any
		                // subdirectories in the file name are reproduced in permanent storage.
		                src = new File(params.uploadDir, file);
		                dest = new File(permanentDir, file);
		                // A relative name such as "../x" resolves outside its directory and
		                // throws, ending the whole run; files of clips processed before it stay
		                // moved.
		                if (!isWithin(new File(params.uploadDir, "."), src) || !isWithin(permanentDir, dest))
		                {
		                	throw new Exception("Invalid file path "+file);
		                }
		                if (!src.exists())
		                {
		                	throw new Exception("File not found "+file);
		                }
		                // Creates the subdirectories of the relative path first. renameTo moves
		                // rather than copies and reports failure by returning false, not by
		                // throwing, hence the explicit check.
		                dest.getParentFile().mkdirs();
		                f = src.renameTo(dest);
		                System.out.println("Move "+src+" to "+dest+": "+f);
		                if (!f)
		                {
		                	throw new Exception("Failed to move "+file);
		                }
		                // Length is read from dest because src no longer exists after a successful
		                // move.
		                totalSize += dest.length();
		                count++;
	            	}
            	}
            	// No member had a file, so the clip counts as skipped and its status and user
            	// fields stay unchanged.
            	if (count == 0)
            	{
            		/*
            		 * No files found, so the clip is offline
            		 */
            		skipped++;
            	}
            	else
            	{
	            	/*
	            	 * Check we got them all if a metaclip
	            	 */
	            	members = clip.getMetaclipMembers();
	            	// A member with a null file lowers count below the member total, so a partly
	            	// offline metaclip throws after its other members were already moved.
	            	if (members != null && count != members.length)
	            	{
	            		throw new Exception("Wrong file count for metaclip "+clip.getName()+", got "+count+", expected "+members.length);
	            	}
	            	// Status and check-in fields are set on the parent clip only; members received
	            	// just the path in the user field above.
	            	clip.setStatus(STATUS_CHECKEDIN);
	            	clip.setUser(USERINDEX_LASTCHECKIN, checkinMessage);
	            	clip.setUser(USERINDEX_LASTCHECKOUT, null);
	            	// Counts files, not clips; e.g. a metaclip with 3 members adds 3.
	            	success += count;
            	}
            }
            response = new CommandResponse();
            response.message = "Checked in "+success+" files, total "+formatSize(totalSize)+", skipped "+skipped+" offline clips.";
            if (success > 0)
            {
                response.message += "\nYou can now delete these files from your local storage.";
            }
            response.resultMode = 11;
            // Returns the same clip objects, now carrying the updated status and user fields, with
            // resultMode 11.
            response.clips = params.clips;
            return(response);
        }
    }
}
