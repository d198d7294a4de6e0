/*
 * Sends console output to a log file or to timestamped stdout, logs the version, arguments and
 * system properties, then builds the server configuration and opens the control panel window.
 * ServerConfiguration.createInstance runs before DbManager.initialise and before preferences are
 * read. The look and feel is installed before ControlFrame is created. The log file, or null when
 * output is not redirected to a file, is handed to the frame.
 */
package telvabex.catdv.controlpanel;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.util.TimestampPrintStream;
import telvabex.util.Util;

public class Main
{
	public static void main(String args[]) throws Exception
	{
		File logfile = null;
		try
		{
		    // If unset, output goes to a new temp file named CatDVControlPanel...log; a path sends
		    // it to that file; "none" keeps the console but adds timestamps.
		    String f  = System.getProperty("catdv.redirect"); // set to none to not redirect
		    if (f == null)
				logfile = File.createTempFile("CatDVControlPanel",".log");
		    else if (!f.equals("none"))
		        logfile = new File(f);
			else {
				// send both stdout and stderr to the existing stdout, with timestamps
				PrintStream out = new TimestampPrintStream(System.out, true);
				System.setOut(out);
				System.setErr(out);
			}
			if (logfile != null)
			{
				TimestampPrintStream out = new TimestampPrintStream(new FileOutputStream(logfile),true);
				// The original stdout is kept so the log location still reaches the console after
				// redirection.
				PrintStream orig = System.out;
				System.setOut(out);
				System.setErr(out);
                orig.println("Redirected control panel output to " + logfile);
			}
		}
		catch (Exception ex)
		{
			// if it failed for some reason, carry on without the logfile
			ex.printStackTrace();
			// Any redirection failure keeps logging on the console and passes a null log file to
			// the frame.
			logfile = null;
		}

		System.out.println(new Date());
		System.out.println("CatDV Server Control Panel 7.4.3");
		for (int i = 0; i < args.length; i++)
			System.out.println("args[" + i + "] = " + args[i]);
		Util.dumpProperties(System.out);

		// Positional arguments are the install directory, then the database URL; either may be
		// null.
		String installDir = args.length > 0 ? args[0] : null;
		String dbUrl = args.length > 1 ? args[1] : null;

		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "CatDV Control Panel");
		System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("catdv.inMemoryTables", "true");

		String propertiesFile = System.getProperty("catdv.properties");  // allow user to specify -Dcatdv.properties=file
		ServerConfiguration serverConfig = ServerConfiguration.createInstance(installDir, propertiesFile, dbUrl);
		DbManager.initialise();

		// use catdv laf unless otherProperties specify otherwise
		boolean catdvLAF = true;
		try
		{
			ServerPreferences prefs = ServerPreferences.getInstance();
			prefs.load();
			// This is a plain substring test, so the setting must be written exactly as "catdv.laf
			// = false"; if loading fails, the CatDV look and feel is used.
			if (prefs.otherProperties.indexOf("catdv.laf = false") >= 0)
				catdvLAF = false;
		}
		catch (Exception ex)
		{
		}

		if (catdvLAF)
			CatDVLookAndFeel.install();

		ControlFrame frame = new ControlFrame(serverConfig, logfile);
		frame.setLocation(50, 50);
		frame.pack();
		Dimension d = frame.getPreferredSize();
		System.out.println(d);
		// For example, a preferred size of 480x700 becomes 600x700; the height is kept.
		if (d.width < 600)
			d.width = 600;
		frame.setSize(d);
		frame.show();
	}
}
