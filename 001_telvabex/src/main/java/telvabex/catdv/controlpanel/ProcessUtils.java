/*
 * Starts and stops the CatDV Server and Tomcat, and copies the web application war into Tomcat.
 * Each platform has its own path: Windows services via net, launchctl run with administrator
 * rights on macOS, and scripts elsewhere. Commands go through exec, which logs the command line
 * and can drain output and check the exit status, or through authExec, which runs them privileged
 * and reports failures in a dialog. The server is asked to stop through a termination file from
 * ServerConfiguration, and StatusMonitor is told when a start is under way. restartCatDVServer
 * chains the stop and start calls inside a background Task.
 */
package telvabex.catdv.controlpanel;

import glguerin.authkit.Authorization;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Task;
import telvabex.util.Util;

public class ProcessUtils
{
    private static final int MAX_SERVER_START_TIME = 30000; // 30 second maximum
    public static final String CATDV_WEB2 = "catdv.war";

    /**
     * Same as the exec below, but any failure is shown in an error dialog and becomes a false
     * result instead of an exception.
     */
    public static boolean exec(String cmd[], boolean waitFor, Component parent)
	{
		try
		{
			return exec(cmd, waitFor);
		}
		catch (Exception ex)
		{
			MessageBox.showError(parent, "Error", ex.getMessage());
			return false;
		}
	}

	/**
	 * When waitFor is false, this returns true as soon as the process is launched; only with
	 * waitFor does a non-zero exit status count as failure, with the collected stderr in the
	 * message. Every error is rethrown as an Exception whose message starts with the command line.
	 */
	public static boolean exec(String cmd[], boolean waitFor) throws Exception
	{
		StringBuffer cmdline = new StringBuffer();
		try
		{
			for (int i = 0; i < cmd.length; i++)
				cmdline.append(cmd[i].contains(" ") ? "\"" + cmd[i] + "\"" : cmd[i]).append(" ");
			System.out.println("exec: " + cmdline);
			final Process proc = Runtime.getRuntime().exec(cmd);
			if (waitFor)
			{
	    		// read the output streams, so that the process can complete...
				final StringBuffer stderr = new StringBuffer();
          		final BufferedReader stderrReader = new BufferedReader(new InputStreamReader(proc.getErrorStream(),"utf-8"));
				// stderr is drained on its own thread while stdout is read here, so the child
				// cannot stall on a full pipe for either stream before waitFor returns.
				new Thread("StdErrReader(" + proc + ")")
				{
					public void run()
					{
						try
						{
				    		for (String line; (line = stderrReader.readLine()) != null;)
				    		{
					    		System.out.println("STDERR " + line);
				    			if (stderr.length() > 0)
				    				stderr.append("\n");
				    			stderr.append(line);
				    		}
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
			    		System.out.println("EOF");
					}
				}.start();

				final StringBuffer stdout = new StringBuffer();
          		final BufferedReader stdoutReader = new BufferedReader(new InputStreamReader(proc.getInputStream(),"utf-8"));
				for (String line; (line = stdoutReader.readLine()) != null;)
				{
		    		System.out.println("STDOUT " + line);
	    			if (stdout.length() > 0)
	    				stdout.append("\n");
	    			stdout.append(line);
				}

				int status = proc.waitFor();
				System.out.println("exit status = " + status);
				if (status != 0)
					throw new Exception("Command '" + cmdline.toString() + "' failed.\nStatus: " + status + "\n" + stderr);
			}
			return true;
		}
		catch (Throwable ex)
		{
			System.out.println(ex);
			String msg = ex.getMessage();
			// An exception without a message falls back to toString, so the reported reason is
			// never empty.
			if (msg == null || msg.length() == 0)
				msg = ex.toString();
			throw new Exception("Command '" + cmdline.toString() + "' failed: " + msg);
		}
	}

    /**
     * Created on the first authExec call and reused for every later privileged call.
     */
    private static Authorization authorization = null;

    public static boolean authExec(String cmd[], Component parent)
	{
		try
		{
			System.out.println("TMPDIR = " + System.getenv("TMPDIR") + " java.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
			// The directory named by TMPDIR is created if it is missing before the privileged
			// call.
			File f = new File(System.getenv("TMPDIR"));
			if (!f.exists())
				System.out.println("Temp dir doesn't exist, creating " + f.mkdirs());

			if (authorization == null)
				authorization = (Authorization) Class.forName("glguerin.authkit.imp.macosx.MacOSXAuthorization").newInstance();
			for (int i = 0; i < cmd.length; i++)
				System.out.println("auth[" + i + "]: " + cmd[i]);
			authorization.execPrivileged(cmd);
			// Each privileged call is followed by a fixed three-second pause. installWebApp checks
			// file timestamps right after its authExec calls, so those checks run after this
			// pause.
			Thread.sleep(3000);
			System.out.println("auth ok");
			return true;
		}
		catch (Throwable ex)
		{
			System.out.println("auth failed");
			ex.printStackTrace();
			String msg = ex.getMessage();
			if (msg == null || msg.length() == 0)
				msg = ex.toString();
			// An error containing -60008 gets a hint to relaunch the control panel from
			// /Applications.
			if (msg.indexOf("-60008") >= 0)
				msg += "\nPlease quit the control panel and relaunch it from /Applications";
			MessageBox.showError(parent, "Error", "Execution failed: " + msg);
			return false;
		}
	}

    /**
     * Runs stop, then start, on the Task's worker thread. Stop messages are reported at progress
     * 90 and start messages at 45; the status codes passed by the inner calls are ignored.
     */
    private static class WaitForServerRetartTask extends Task
    {
    	private Component parent;

    	public WaitForServerRetartTask(Component parent)
    	{
            super("Restarting CatDV Server", "Waiting for CatDV Server to restart...", true);
            this.parent = parent;
    	}

    	public String perform() throws Exception
    	{
            stopCatDVServer(parent, new ProgressListener()
            {
                public void updateProgress(int statusCode, String progressMessage)
                {
                    WaitForServerRetartTask.this.updateProgress(90, progressMessage);
                }
            });
            startCatDVServer(parent, new ProgressListener()
            {
                public void updateProgress(int statusCode, String progressMessage)
                {
                    WaitForServerRetartTask.this.updateProgress(45, progressMessage);
                }
            });
            return "Restarted";
    	}

    	/**
    	 * Overridden to do nothing, so finishing the restart shows no message from here.
    	 */
    	protected void showMessage(Frame parent, String message)
    	{
    	}
	}

    public static void restartCatDVServer(Frame parent)
    {
        WaitForServerRetartTask waitForServerStartTask = new WaitForServerRetartTask(parent);
        waitForServerStartTask.performInThread(parent);
    }

    /**
     * Despite its name, this first asks any running server to stop by creating the termination
     * file, waits, then launches the server with the platform command. It returns true once the
     * launch command is issued, not when the server is up; the launch is never awaited.
     */
    public static boolean startCatDVServer(Component parent, final ProgressListener statusListener)
	{
		boolean ok;
		try
		{
			ServerConfiguration serverConfig = ServerConfiguration.getInstance();
			StatusMonitor.getInstance().setServerIsStarting(true);

			if (statusListener != null)
				statusListener.updateProgress("Stopping...");

			String origStatus = serverConfig.readStatusMessage();

			// ask the running server to stop by creating the termination file
			boolean success = false;
			File f = serverConfig.getTerminationFile();
			try {
				// createNewFile returns false when the file already exists, and that still counts
				// as a stop request.
				success = f.createNewFile() || f.exists();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// If the file cannot be created on macOS, it is created with touch under administrator
			// rights.
			if (!success && Platform.isMacOS())
                success = authExec(new String[] { "/usr/bin/touch", f.getPath() }, parent);

			// wait until shutdown actually starts
			Thread.sleep(6000);

			// wait if already shutting down...
			String status = serverConfig.readStatusMessage();
			// The shutdown wait applies only if the status message changed during the six-second
			// pause. The status is then polled every 2 s for up to 60 s, until it no longer starts
			// with "Shutting down" or becomes null.
			if (!Util.equals(origStatus, status))
			{
				long waitUntil = System.currentTimeMillis() + 60000;
				while (status != null && status.startsWith("Shutting down") && System.currentTimeMillis() < waitUntil)
				{
					Thread.sleep(2000);
					status = serverConfig.readStatusMessage();
				}
			}

            if (statusListener != null)
    			statusListener.updateProgress("Starting...");
			if (Platform.isWindows())
				ok = exec(new String[] { "net", "start", "CatDV Server" }, false, parent);
			else if (Platform.isMacOS())
                ok = authExec(new String[] { serverConfig.getLaunchCtl(), "load" }, parent);
			else
                ok = exec(new String[] { serverConfig.getLaunchServer() }, false, parent);
			// StatusMonitor was already marked as starting above. On failure the flag is cleared,
			// and the listener gets -1 with the last status read.
			if (ok)
			{
	            if (statusListener != null)
	                statusListener.updateProgress(0, "Starting");
                StatusMonitor.getInstance().setServerIsStarting(true);
			}
			else
			{
	            if (statusListener != null)
	                statusListener.updateProgress(-1, status);
	            StatusMonitor.getInstance().setServerIsStarting(false);
			}
			return ok;
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		    // With a parent, the error goes to a dialog; the listener hears about it only when
		    // there is no parent.
		    if (parent != null)
		        MessageBox.reportError(parent, "Failed to start server", ex);
		    else if (statusListener != null)
		        statusListener.updateProgress(-1, "Failed to start server: " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Tries launchctl unload with administrator rights on macOS, or net stop on Windows. If that
	 * fails, or on other platforms, it falls back to the termination file. net stop is not
	 * awaited, so success there only means the command was launched.
	 */
	public static void stopCatDVServer(Component parent, final ProgressListener statusListener)
	{
		try
		{
			ServerConfiguration serverConfig = ServerConfiguration.getInstance();

            if (statusListener != null)
    			statusListener.updateProgress("Stopping...");
            boolean success = false;

			if (Platform.isMacOS())
                success = authExec(new String[] { serverConfig.getLaunchCtl(), "unload" }, parent);
            else if (Platform.isWindows())
            	success = exec(new String[] { "net", "stop", "CatDV Server" }, false, parent);

            if (!success)
    		{
                File f = serverConfig.getTerminationFile();
    			success = f.createNewFile() || f.exists();
    			if (!success)
                    MessageBox.showMessage(parent, "Error", "Failed to create " + f);
    		}

			// Only the listener hears the outcome; a failure to create the file has already been
			// shown in a dialog.
			if (success)
			{
                if (statusListener != null)
    				statusListener.updateProgress("Stopped");
			}
			else
			{
				if (statusListener != null)
					statusListener.updateProgress("Error");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			MessageBox.showMessage(parent, "Error", "Failed to stop server: " + ex);
		}

	}

	/**
	 * Does nothing when no Tomcat path is configured. On Windows the named service is started and
	 * awaited, and exec shows any failure in a dialog. Elsewhere, bin/startup.sh under the Tomcat
	 * path is launched without waiting.
	 */
	public static void startTomcat(Frame parent, ProgressListener statusListener)
	{
		String path = ServerConfiguration.getInstance().getTomcatInstallPath();
		if (path == null)
			return;

		if (Platform.isWindows())
		{
            if (statusListener != null)
				statusListener.updateProgress(0, "Starting...");
			exec(new String[] { "net", "start", ServerConfiguration.getInstance().getTomcatServiceName() }, true, parent);
		}
		else
		{
			File f = new File(path, "bin");
			if (f.isDirectory())
			{
				if (Platform.isWindows())
					f = new File(f, "startup.bat");
				else
					f = new File(f, "startup.sh");
				if (f.exists())
				{
	                if (statusListener != null)
						statusListener.updateProgress(0, "Starting...");
					if (Platform.isMacOS())
                        ;
					exec(new String[] { f.getPath() }, false, parent);
					return;
				}
			}
			// Reached when bin is not a directory or the script is missing.
			MessageBox.showMessage(parent, "Error", "Unable to locate Tomcat startup script");
		}
	}

	/**
	 * Mirrors startTomcat, using net stop or bin/shutdown.sh.
	 */
	public static void stopTomcat(Frame parent, ProgressListener statusListener)
	{
		String path = ServerConfiguration.getInstance().getTomcatInstallPath();
		if (path == null)
			return;

		if (Platform.isWindows())
		{
            if (statusListener != null)
				statusListener.updateProgress(0, "Stopping...");
			exec(new String[] { "net", "stop", ServerConfiguration.getInstance().getTomcatServiceName() }, true, parent);
		}
		else
		{
			File f = new File(path, "bin");
			if (f.isDirectory())
			{
				if (Platform.isWindows())
					f = new File(f, "shutdown.bat");
				else
					f = new File(f, "shutdown.sh");
				if (f.exists())
				{
	                if (statusListener != null)
						statusListener.updateProgress(0, "Stopping...");
					if (Platform.isMacOS())
                        ;
					exec(new String[] { f.getPath() }, false, parent);
					return;
				}
			}
			MessageBox.showMessage(parent, "Error", "Unable to locate Tomcat shutdown script");
        }
	}

	/**
	 * A null setupForm means a prompt-driven call: a missing Tomcat path or webapps directory
	 * returns silently, and a fresh install is confirmed first. With a setup form, errors are
	 * shown, a fresh install proceeds without asking, and the form's status is refreshed at the
	 * end. An update always asks, with a stronger warning when the installed war is newer than the
	 * source.
	 */
	public static void installOrUpdateWebApps(Frame parent, SetupForm_WebServer setupForm, SetupForm.Callback callback)
	{
		ServerConfiguration serverConfig = ServerConfiguration.getInstance();
		String tomcatPath = serverConfig.getTomcatInstallPath();
		if (tomcatPath == null && setupForm != null)
			MessageBox.showMessage(parent, "Update Web Client", "Error: the Tomcat install path is not set (press Apply first)");
		if (tomcatPath == null)
			return;

		File tomcatDir = new File(tomcatPath);
		File webappsDir = new File(tomcatDir, "webapps");
		if (setupForm == null && !webappsDir.isDirectory())
			return;

        boolean writable = webappsDir.canWrite();
        // On macOS an unwritable webapps folder is still handled, because installWebApp then
        // copies with administrator rights.
        if (!writable && !Platform.isMacOS())
        {
			MessageBox.showMessage(parent, "Update Web Client", "Error: can't modify '" + webappsDir + "'");
			if (setupForm != null)
				setupForm.updateStatus(callback);
			return;
		}

		File installDir = new File(serverConfig.getInstallPath());
		boolean isUpdate;
		if (!isInstalled(CATDV_WEB2,webappsDir))
		{
			if (setupForm == null && !MessageBox.askYesNo(parent,"Install CatDV Web Applications",
					"Do you want to install the CatDV Web Applications in the Tomcat webapps folder?"))
				return;
			isUpdate = false;
		}
		else
		{
			if (isNewer(CATDV_WEB2,installDir,webappsDir))
			{
				if (!MessageBox.askYesNo(parent, "Warning: Installed Version Newer",
						"Warning: Installed CatDV Web Applications are newer than source!\nAre you sure you want to reinstall them?"))
					return;
			}
			else
			{
				if (!MessageBox.askYesNo(parent,"Update CatDV Web Applications",
					"Do you want to update the CatDV Web Applications in the Tomcat webapps folder?"))
					return;
			}
			isUpdate = true;
		}

        boolean success = installWebApp(CATDV_WEB2, installDir, webappsDir,writable,parent);
		if (success)
			MessageBox.showMessage(parent, (isUpdate ? "Update" : "Install") + " CatDV Web Application",
					"Successfully " + (isUpdate ? "updated" : "installed") + " CatDV Web Applications");
		else
		{
			MessageBox.showMessage(parent,"Fail", "Failed to copy 'war' files to Tomcat webapps directory!");
		}
		if (setupForm!=null)
			setupForm.updateStatus(callback);
	}

	private static boolean isInstalled(String webApp, File webappsDir)
	{
		return new File(webappsDir, webApp).exists();
	}

	/**
	 * Compares modification times only. If the source war is missing, its time reads as 0, so any
	 * installed copy counts as newer.
	 */
	private static boolean isNewer(String webApp, File installDir, File webappsDir)
	{
		File srcWebApp = new File(installDir, webApp);
		File installedWebApp = new File(webappsDir, webApp);
		return installedWebApp.exists() && installedWebApp.lastModified() > srcWebApp.lastModified();
	}

	/**
	 * Copies the war into webapps and, when a war was already there, moves its unpacked directory
	 * aside. For catdv.war the unpacked directory webapps/catdv moves to webapps/catdvold, and any
	 * previous catdvold is removed first. The branch is chosen by rechecking webappsDir.canWrite.
	 */
	private static boolean installWebApp(String webApp, File installDir, File webappsDir, boolean writable, Frame parent)
	{
		boolean success = true;

		File srcWar = new File(installDir, webApp);
		File destWar = new File(webappsDir, webApp);
		File deployedDir = new File(webappsDir, webApp.replace(".war", ""));
		File oldDeployedDir = new File(webappsDir, webApp.replace(".war", "old"));
		boolean shouldRedeploy = destWar.exists();

		if (!webappsDir.canWrite())
		{
			if (oldDeployedDir.exists())
                success = success && authExec(new String[] { "/bin/rm", "-fr", oldDeployedDir.getPath() }, parent);
            // cp -p keeps the source timestamp, so equal lastModified values confirm that the
            // privileged copy completed.
            success = success && authExec(new String[] { "/bin/cp", "-p", srcWar.getPath(), destWar.getPath() }, parent);
			success = success && destWar.lastModified() == srcWar.lastModified();
			System.out.println("dest=" + destWar.lastModified() + " src=" + srcWar.lastModified() + " success=" + success);
			if (shouldRedeploy && deployedDir.exists())
			{
                // The rename result is only logged and does not change success.
                boolean mvOk = authExec(new String[] { "/bin/mv", deployedDir.getPath(), oldDeployedDir.getPath() }, parent);
                System.out.println("Rename " + deployedDir + " to " + oldDeployedDir + ": " + mvOk);
			}
        }
		else
		{
			if (oldDeployedDir.exists())
				recursiveDelete(oldDeployedDir);

			// The old war is deleted before copying, and the rename below runs only if the copy
			// succeeded.
			destWar.delete();
			success = Util.copyFile(srcWar, destWar);
			if (shouldRedeploy && deployedDir.exists())
			{
				boolean renamedOk = success && deployedDir.renameTo(oldDeployedDir);
				System.out.println("Rename " + deployedDir + " to " + oldDeployedDir + ": " + renamedOk);
            }
		}
		return success;
	}

	/**
	 * Deletes children depth-first, because File.delete removes a directory only once it is empty.
	 * A null listing leaves just the final delete attempt.
	 */
	private static void recursiveDelete(File dir)
	{
		if (dir == null || !dir.exists())
			return;
		System.out.println("delete " + dir);
		File[] contents = dir.isDirectory() ? dir.listFiles() : null;
		if (contents != null)
			for (int i = 0; i < contents.length; i++)
				recursiveDelete(contents[i]);
		dir.delete();
	}
}
