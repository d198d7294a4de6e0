/*
 * Copies the checked-in files of the selected clips from the permanent directory into a client
 * download directory and marks the clips as checked out. execute first checks every clip's status
 * and, before copying anything, returns resultMode 2 with a message if any clip is not checked in
 * or is already checked out. It then reads, for each clip or metaclip member, the relative path
 * TestCheckIn stored in user field 0 and copies that file with copyFile, which picks nativeCopy or
 * javaCopy by OS name. Status strings, user indexes and formatSize come from TestCheckIn.
 */
package telvabex.catdv.plugin.example;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import telvabex.catdv.plugin.ClientContext;
import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.CommandArgument;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.catdv.plugin.CommandResponse;

/**
 * Example of using the CatDV client APIs to implement a "Check Out" function.
 * Supports single clips and metaclips. Uses custom clip status "Checked In"
 * and "Checked Out". A given clip could exist in multiple physical 
 * files. Uses user field 2 to record who checked out. The files are copied
 * to a download area on the client.
 */
public class TestCheckOut implements Command
{
    public String getName()
    {
        return ("Test Check Out (Downoad)");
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
    	Clip			clip;
    	String			status;
    	Clip			failed;
    	int				unavailable;
    	int				checkedout;
    	CommandResponse	response;
    	String			path;
    	File			permanentDir;
    	File			src;
    	File			dest;
    	boolean			f;
    	String			checkoutMessage;
    	int				j;
    	Clip			c;
    	int				fileCount;
    	int				numClips;
    	long			fileLength;
    	
        /*
         * Check nothing is already checked out
         */
        failed = null;
        unavailable = checkedout = 0;
        for (int i=0; i<params.clips.length; i++)
        {
        	clip = params.clips[i];
        	status = clip.getStatus();
        	// A null or unrecognised status counts as unavailable, and only the first such clip is
        	// remembered; a checked-out clip replaces failed every time, so the last one wins.
        	// E.g. for [A unknown, B checked out] the message names B.
        	if (status == null || !(status.equals(TestCheckIn.STATUS_CHECKEDIN) || status.equals(TestCheckIn.STATUS_CHECKEDOUT)))
        	{
        		if (failed == null)
        		{
        			failed = clip;
        		}
        		unavailable++;
        	}
        	else if (status.equals(TestCheckIn.STATUS_CHECKEDOUT))
        	{
        		failed = clip;
        		checkedout++;
        	}
        }
        response = new CommandResponse();
        if (failed != null)
        {
        	// Already checked-out clips take priority in the message over clips that were never
        	// checked in.
        	if (checkedout > 0)
        	{
        		// The last-checkout user field holds the "user IP date" string written by a
        		// previous check-out.
        		response.message = checkedout+" clip(s) are already checked out, including '"+failed.getName()+"' by\n"+failed.getUser(TestCheckIn.USERINDEX_LASTCHECKOUT);
        	}
        	else
        	{
                response.message = unavailable+" clip(s) aren't checked in to system, including '"+failed.getName()+"'";
        	}
            response.resultMode = 2;
        	return(response);
        }
        // Built once, so every clip checked out in this call records the same timestamp.
        checkoutMessage = context.getUserName()+" "+context.getIPAddress()+" "+new Date();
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
        /*
         * Request download dir
         */
        response.resultMode = 10;
        // The download directory is obtained before copying starts; each error return below
        // replaces resultMode 10 with 2.
        response.downloadDir = context.createDownloadDir();
        fileCount = 0;
        fileLength = 0;
        for (int i=0; i<params.clips.length; i++)
        {
        	clip = params.clips[i];
        	numClips = (clip.getMetaclipMembers() == null) ? 1 : clip.getMetaclipMembers().length;
        	for (j=0; j<numClips; j++)
        	{
        		c = (clip.getMetaclipMembers() == null) ? clip : clip.getMetaclipMembers()[j];
	        	// The path is read from the member, not the parent, while error messages name the
	        	// parent clip.
	        	path = c.getUser(TestCheckIn.USERINDEX_PATH);
	        	if (path == null)
	            {
	                response.message = "Clip '"+clip.getName()+"' has no checkin file";
	                response.resultMode = 2;
	                return(response);
	            }
	            // Same relative path under both directories, so subdirectories stored at check-in
	            // are recreated in the download area.
	            src = new File(permanentDir, path);
	            dest = new File(response.downloadDir, path);
	            // A path whose canonical form falls outside either directory, e.g. one containing
	            // "../", ends with an error response; files already copied in this run remain in
	            // the download directory.
	            if (!isWithin(permanentDir, src) || !isWithin(new File(response.downloadDir, "."), dest))
	            {
	                response.message = "Clip '"+clip.getName()+"' has an invalid checkin file "+path;
	                response.resultMode = 2;
	                return(response);
	            }
	            // copyFile also returns true without copying when dest already matches src in
	            // length and modification time, so a repeated check-out of a partly copied set
	            // goes through.
	            f = copyFile(src, dest);
	            if (!f)
	            {
	                response.message = "Failed to copy "+src;
	                response.resultMode = 2;
	                return(response);
	            }
	            // The clip's file is set to the relative path, not the absolute destination.
	            c.setFile(path);
	            fileLength += dest.length();
	            fileCount++;
        	}
            /*
             * Mark as checked out
             */
            clip.setStatus(TestCheckIn.STATUS_CHECKEDOUT);
            clip.setUser(TestCheckIn.USERINDEX_LASTCHECKOUT, checkoutMessage);
        }
        /*
         * Return the clips with their updated FILE field
         */
        response.clips = params.clips;
        // E.g. two files totalling 3,145,728 bytes report "Copied 2 files, total 3.0 MB".
        response.message = "Copied "+fileCount+" files, total "+TestCheckIn.formatSize(fileLength);
        return(response);
    }
    /*
     * Copy one file to another, keeping the last modified date. Uses /bin/cp on Mac,
     * otherwise a pure Java copy. An existing destination is never overwritten.
     */
    public static boolean copyFile(File src, File dest)
    {
    	boolean	useNativeCopy;
    	
        // Bad arguments throw; every other failure returns false after printing a line.
        if (src == null || dest == null || src.equals(dest))
        {
            throw new IllegalArgumentException("bad args to copyFile");
        }
        if (!src.exists())
        {
            System.out.println(src+" doesn't exist");
            return(false);
        }
        // Length and modification time identify an earlier copy; both copy paths keep the source's
        // modification time (cp -p and setLastModified), so this match holds after a normal copy.
        if (dest.exists() && dest.length() == src.length() && dest.lastModified() == src.lastModified())
        {
        	System.out.println(src+" already copied to "+dest);
        	return(true);
        }
        // Any other existing destination is left alone and reported as a failure.
        if (dest.exists())
        {
            System.out.println(dest+" exists, not overwriting");
            return(false);
        }
        // Parent directories are created here for both copy paths.
        dest.getParentFile().mkdirs();
        // Chosen from the os.name system property: values starting with "Mac" use /bin/cp.
        useNativeCopy = System.getProperty("os.name").startsWith("Mac");
        if (useNativeCopy)
        {
        	return(nativeCopy(src, dest));
        }
        return(javaCopy(src, dest));
    }
    /*
     * Check that a file lies inside the given directory
     */
    private static boolean isWithin(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return (path.startsWith(prefix));
    }
    /*
     * Use native file copy utils
     */
    private static boolean nativeCopy(File src, File dest)
    {
    	int	s;
    	
		try
		{
			System.out.println("/bin/cp -p "+src+" "+dest);
	        // The array form of exec runs cp directly with each path as one argument and no shell,
	        // so spaces in paths need no quoting; -p keeps the source's modification time.
	        Process proc = Runtime.getRuntime().exec(new String[] { "/bin/cp","-p",src.getPath(),dest.getPath() });
	        // Blocks until cp exits; a non-zero status is logged and becomes a false result, and a
	        // failed exec or interrupted wait also returns false.
	        s = proc.waitFor();
	        if (s != 0)
	        {
	        	System.out.println("exit status "+s);
	        }
		}
		catch (Exception ex)
		{
			System.out.println(ex);
			return(false);
		}
		// Only reached when the try block completed, so s always holds the exit status here.
		return(s == 0);
    }
    /*
     * Pure Java copy
     */
    private static boolean javaCopy(File src, File dest)
    {
        // The same 128 KB size is used for the read buffer and the output stream's buffer.
        int 			BUFFER_SIZE = 128*1024;
        OutputStream	os;
        byte			[]buffer;
        int				p;
        FileInputStream	is;
        int 			totalK;
        long			totalCopied;
        
        System.out.println("Copy "+src+" to "+dest);
        if (!src.exists())
        {
        	System.err.println("Copy: Source file "+src+" doesn't exist");
            return (false);
        }
        // Directories and other non-plain files are rejected.
        if (!src.isFile())
        {
        	System.err.println("Copy: Source file "+src+" isn't a plain file");
            return (false);
        }
        if (dest.exists())
        {
        	System.err.println("Copy: Destination file "+dest+" exists");
            return (false);
        }
        System.out.println("Copy length "+src.length());
        try
        {
            buffer = new byte[BUFFER_SIZE];
            is = new FileInputStream(src);
            os = new BufferedOutputStream(new FileOutputStream(dest), BUFFER_SIZE);
            totalK = (int)(src.length()/1024);
            totalCopied = 0;
            p = 0;
            // read returns -1 at end of file, which ends the loop; e.g. a 300 KB file is read as
            // 128, 128 and 44 KB chunks.
            while ((p = is.read(buffer)) > 0)
            {
                os.write(buffer, 0, p);
                totalCopied += p;
            }
            // Closing first flushes the last buffered bytes, which would otherwise change the
            // modification time after it was set below.
            os.close();
            is.close();
            /*
             * Set file modified date to that of original 
             */
            dest.setLastModified(src.lastModified());
            System.out.println("Copy complete");
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Deleting the partial file keeps a retry from being refused by the "exists, not
            // overwriting" check in copyFile.
            dest.delete();
            return (false);
        }
        return (true);
    }
}
