/*
 * Builds the main control window and keeps it in step with the status monitor. The monitor calls
 * update() on its polling thread. update() reads four statuses and hands them to showStatus() on
 * the event thread, which sets the lights, texts, buttons and database menu items. A one-second
 * Swing timer separately refreshes the startup bar and the Web menu, since those can change with
 * no notification. Menu actions pass through item(), so a runtime failure becomes a message box.
 * Slow actions pass through runTask(), which wraps a Job in a Task and routes its messages to the
 * task window.
 */
package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.logic.RebuildTextIndexTask;
import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.ButtonPanel;
import telvabex.util.GridBagHelper;
import telvabex.util.InlineWorker;
import telvabex.util.MessageBox;
import telvabex.util.SmallButton;
import telvabex.util.Task;
import telvabex.util.Util;

/**
 * The control panel's main window: the installation/licence, database, server and web server
 * status rows, kept current from the StatusMonitor, with buttons and menus for every control
 * panel job. Slow jobs run in a Task off the event thread. Closing the window ends the program.
 */
public class ControlFrame extends JFrame implements Observer {

	private static final long serialVersionUID = 1L;

	/**
	 * Index i here matches lights[i], messages[i], details[i] and statuses[i] in showStatus, and
	 * showDetails picks its status read by the same index: 0 installation, 1 database, 2 server, 3
	 * web server.
	 */
	static final String[] ROWS = { "Installation", "Database", "CatDV Server", "Web Server" };
	/**
	 * Indexed directly by Status.status, so every status code reaching showStatus must lie in
	 * 0..3.
	 */
	private static final Color[] COLOURS = { Color.LIGHT_GRAY, new Color(0, 170, 0), Color.ORANGE, Color.RED };

	/** A slow job run by runTask; progress messages go to the task window. */
	private interface Job {
		/**
		 * The returned string becomes the Task's result text; the start and stop jobs below return
		 * null.
		 */
		public String run(ProgressListener listener) throws Exception;
	}

	private ServerConfiguration serverConfig;
	/**
	 * May be null, in which case the Control Panel Log item is disabled.
	 */
	private File logfile;

	/**
	 * Sized 4 to match ROWS, and filled in the constructor.
	 */
	final JLabel[] lights = new JLabel[4];
	final JLabel[] messages = new JLabel[4];
	final JLabel[] details = new JLabel[4];
	/**
	 * Scale 0..100; showStartupProgress clamps the monitor's value to 100.
	 */
	final JProgressBar startupProgress = new JProgressBar(0, 100);
	final JButton btnStart = new JButton("Start");
	final JButton btnStop = new JButton("Stop");
	final JButton btnRestart = new JButton("Restart");
	final JButton btnHousekeeping = new JButton("Housekeeping");
	final JMenu webMenu = new JMenu("Web");
	/**
	 * Kept as fields so showStatus can enable them from the current database manager and status.
	 */
	JMenuItem miBackup, miRestore, miStartDb, miStopDb, miSchema, miLog;

	public ControlFrame(ServerConfiguration serverConfig, File logfile) {
		super("CatDV Server Control Panel");
		this.serverConfig = serverConfig;
		this.logfile = logfile;

		JPanel rows = new JPanel();
		GridBagHelper gbh = new GridBagHelper(rows);
		// Each row takes two grid lines. The first holds the light, label, bold message and
		// Details button. The second skips two columns and puts the first line of details across
		// two.
		for (int i = 0; i < ROWS.length; i++) {
			// Copied to a final local so each Details button's lambda captures its own row index.
			final int row = i;
			lights[i] = new JLabel();
			lights[i].setOpaque(true);
			lights[i].setPreferredSize(new Dimension(16, 16));
			// Minimum equals preferred so the 16x16 light is not squeezed when the window narrows.
			lights[i].setMinimumSize(lights[i].getPreferredSize());
			lights[i].setBorder(BorderFactory.createLineBorder(Color.GRAY));
			// A single space rather than empty text keeps the label's height before the first
			// status arrives.
			messages[i] = new JLabel(" ");
			messages[i].setFont(messages[i].getFont().deriveFont(Font.BOLD));
			details[i] = new JLabel(" ");
			JButton btnDetails = new SmallButton("Details...");
			btnDetails.addActionListener(e -> showDetails(row));
			gbh.constraints.weightx = 0;
			gbh.add(lights[i]);
			gbh.add(ROWS[i] + ":");
			gbh.constraints.weightx = 1;
			gbh.add(messages[i]);
			gbh.constraints.weightx = 0;
			gbh.add(btnDetails);
			gbh.nextRow();
			gbh.nextColumn();
			gbh.nextColumn();
			gbh.add(details[i], 2, 1);
			gbh.nextRow();
		}
		startupProgress.setStringPainted(true);
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.addRow(startupProgress);

		JButton btnWizard = new JButton("Setup Wizard...");
		JButton btnConfig = new JButton("Server Config...");
		btnStart.addActionListener(e -> startServer());
		btnStop.addActionListener(e -> stopServer());
		btnRestart.addActionListener(e -> restartServer());
		btnWizard.addActionListener(e -> showSetupWizard());
		btnConfig.addActionListener(e -> editConfiguration());
		btnHousekeeping.addActionListener(e -> performHousekeeping());
		ButtonPanel buttons = new ButtonPanel();
		buttons.add(btnStart);
		buttons.add(btnStop);
		buttons.add(btnRestart);
		buttons.addSeparator();
		buttons.add(btnWizard);
		buttons.add(btnConfig);
		buttons.add(btnHousekeeping);

		JMenu dbMenu = new JMenu("Database");
		miBackup = item(dbMenu, "Backup Database...", this::backupDatabase);
		miRestore = item(dbMenu, "Restore Database...", this::restoreDatabase);
		dbMenu.addSeparator();
		miStartDb = item(dbMenu, "Start Database Server", this::startDatabaseServer);
		miStopDb = item(dbMenu, "Stop Database Server", this::stopDatabaseServer);
		dbMenu.addSeparator();
		miSchema = item(dbMenu, "Install/Update Schema...", this::installOrUpdateSchema);
		item(dbMenu, "Migrate Data from Another Database...", this::migrateData);
		// The schema checks are part of the database row's full details, which showDetails(1)
		// reads with getDbServerStatus(true, true).
		item(dbMenu, "Schema Checks", () -> showDetails(1));
		dbMenu.addSeparator();
		item(dbMenu, "Empty Recycle Bin", this::emptyRecycleBin);
		item(dbMenu, "Copy Archive Status", this::copyArchiveStatus);
		item(dbMenu, "Rebuild Text Index", this::rebuildTextIndex);

		item(webMenu, "Install/Update Web Client", this::installWebApp);
		item(webMenu, "Start Tomcat", this::startTomcat);
		item(webMenu, "Stop Tomcat", this::stopTomcat);
		item(webMenu, "Tomcat Logs", this::showTomcatLogs);

		JMenu viewMenu = new JMenu("View");
		miLog = item(viewMenu, "Control Panel Log", () -> showLog(this.logfile));
		miLog.setEnabled(logfile != null);
		item(viewMenu, "Server Log...", this::showServerLog);

		JMenu settingsMenu = new JMenu("Settings");
		item(settingsMenu, "Install Path...", this::editInstallPath);
		item(settingsMenu, "Server Address...", this::editServerAddress);
		settingsMenu.addSeparator();
		item(settingsMenu, "About...", this::showAbout);
		item(settingsMenu, "Quit", () -> System.exit(0));

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(dbMenu);
		menuBar.add(webMenu);
		menuBar.add(viewMenu);
		menuBar.add(settingsMenu);
		setJMenuBar(menuBar);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(rows, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		// Registering first means no notification is missed. update(null, null) then fills the
		// rows at once rather than waiting for the monitor's next change.
		StatusMonitor.getInstance().addObserver(this);
		update(null, null);
		// The timer is never stopped and lives as long as the frame. Swing timers fire on the
		// event thread, so both calls run where components may be touched.
		new Timer(1000, e -> {
			showStartupProgress();
			showWebMenu();
		}).start();
	}

	/**
	 * Wraps the action so a RuntimeException is printed and shown in an error box titled with the
	 * item's name. Runnable declares no checked exceptions, so only unchecked ones arrive here.
	 */
	private JMenuItem item(JMenu menu, final String name, final Runnable action) {
		JMenuItem item = new JMenuItem(name);
		item.addActionListener(e -> {
			try {
				action.run();
			}
			catch (RuntimeException ex) {
				ex.printStackTrace();
				MessageBox.reportError(this, name, ex);
			}
		});
		menu.add(item);
		return item;
	}

	/** Called on the polling thread: reads the statuses there and shows them on the event thread. */
	@Override
	public void update(Observable o, Object arg) {
		StatusMonitor monitor = StatusMonitor.getInstance();
		// All four reads pass false. showDetails passes true for rows 1 and 2 when the user asks
		// for the full text.
		final Status[] statuses = { monitor.getInstallationAndLicenceStatus(false), monitor.getDbServerStatus(false, false),
				monitor.getServerStatus(false, false), monitor.getWebServerStatus(false) };
		// The array is filled before invokeLater, so the event thread gets one snapshot of all
		// four statuses.
		SwingUtilities.invokeLater(() -> showStatus(statuses));
	}

	void showStatus(Status[] statuses) {
		for (int i = 0; i < statuses.length; i++) {
			Status s = statuses[i];
			// Null details become empty. The label gets only the first line, while the tooltip
			// gets all lines as HTML. Example: "a<b\nc" shows "a<b" with tooltip
			// "<html>a&lt;b<br>c".
			String text = s.details != null ? s.details : "";
			lights[i].setBackground(COLOURS[s.status]);
			messages[i].setText(s.message);
			details[i].setText(text.length() > 0 ? text.split("\n")[0] : " ");
			// & is replaced first; replacing it after < would turn the inserted &lt; into
			// &amp;lt;.
			details[i].setToolTipText(text.length() > 0 ? "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") : null);
		}
		// Code 0 disables Start, Stop and Restart; 1 and 2 enable only Stop and Restart; 3 enables
		// all three.
		int server = statuses[2].status;
		btnStart.setEnabled(server == 3);
		btnStop.setEnabled(server != 0);
		btnRestart.setEnabled(server != 0);
		// only a running server has the data context that housekeeping needs
		btnHousekeeping.setEnabled(server == 1);

		// Built again on every refresh, so the capability flags follow the current connection
		// settings.
		DbManager dbMgr = dbManager();
		// The cast relies on getDbServerStatus returning a DbServerStatus, which carries the
		// schema flags.
		StatusMonitor.DbServerStatus db = (StatusMonitor.DbServerStatus) statuses[1];
		miBackup.setEnabled(dbMgr.supportsBackupRestore);
		miRestore.setEnabled(dbMgr.supportsBackupRestore);
		miStartDb.setEnabled(dbMgr.supportsStartStop);
		miStopDb.setEnabled(dbMgr.supportsStartStop);
		miSchema.setEnabled(db.requiresInstall || db.requiresUpdate);
		// Repeated here so a status change shows at once instead of waiting up to a second for the
		// timer.
		showWebMenu();
		showStartupProgress();
	}

	/** Runs every second too: the wizard changes the web server setting without a status change. */
	private void showWebMenu() {
		// Every item in this menu acts on that Tomcat installation, so it is enabled only for the
		// Tomcat type with a known path.
		webMenu.setEnabled(serverConfig.getWebServerType() == ServerConfiguration.WEB_TOMCAT && serverConfig.getTomcatInstallPath() != null);
	}

	private void showStartupProgress() {
		StatusMonitor monitor = StatusMonitor.getInstance();
		boolean starting = monitor.getServerIsStarting();
		// Example: a reported progress of 130 shows as 100. When the server is not starting, the
		// bar reads 0 with an empty string.
		startupProgress.setValue(starting ? Math.min(100, monitor.getServerStartupProgress()) : 0);
		startupProgress.setString(starting ? "Starting CatDV Server..." : "");
	}

	/** A fresh manager per use, as the wizard may change the connection. */
	private DbManager dbManager() {
		return DbManager.create(this, serverConfig.getDbConnectionInfo());
	}

	/** Runs the job in a Task; its result, or its error, is shown when it ends. */
	private void runTask(String title, String message, final Job job) {
		new Task(title, message) {
			@Override
			public String perform() throws Exception {
				// Progress codes are not passed on; every message reaches the task with code 0, so
				// a -1 from a job shows only as its text.
				return job.run((statusCode, msg) -> updateProgress(0, msg));
			}
		}.performInThread(this);
	}

	//------------------------------------------------------------------------
	// Server

	void startServer() {
		// The lambda is the Job: ProcessUtils reports through l, and returning null leaves no
		// result text.
		runTask("Start CatDV Server", "Starting CatDV Server...", l -> {
			ProcessUtils.startCatDVServer(this, l);
			return null;
		});
	}

	void stopServer() {
		runTask("Stop CatDV Server", "Stopping CatDV Server...", l -> {
			ProcessUtils.stopCatDVServer(this, l);
			return null;
		});
	}

	void restartServer() {
		// Called directly rather than through runTask, so any progress display is left to
		// restartCatDVServer.
		ProcessUtils.restartCatDVServer(this);
	}

	void performHousekeeping() {
		// The string performHousekeeping returns becomes the Task's result.
		runTask("Housekeeping", "Performing housekeeping...", l -> serverConfig.performHousekeeping());
	}

	void showSetupWizard() {
		// A new wizard each time. It is a separate, non-modal frame, so this returns at once and
		// the control panel stays usable.
		SetupForm form = new SetupForm();
		form.setLocationRelativeTo(this);
		form.setVisible(true);
	}

	void editConfiguration() {
		Util.showDialog(this, new ConfigEditor(this, serverConfig));
	}

	//------------------------------------------------------------------------
	// Database

	void backupDatabase() {
		// Backup, restore, schema and migrate call DbManager directly on the event thread rather
		// than through runTask.
		dbManager().backupDatabase();
	}

	void restoreDatabase() {
		dbManager().restoreDatabase();
	}

	void startDatabaseServer() {
		runTask("Start Database Server", "Starting database server...", l -> {
			dbManager().startDatabaseServer(l);
			return null;
		});
	}

	void stopDatabaseServer() {
		runTask("Stop Database Server", "Stopping database server...", l -> {
			dbManager().stopDatabaseServer(l);
			return null;
		});
	}

	void installOrUpdateSchema() {
		// Hands DbManager the installed schema from a fresh status read, not from the last
		// displayed one.
		dbManager().installOrUpdateSchema(StatusMonitor.getInstance().getDbServerStatus(false, false).installedSchema);
	}

	void migrateData() {
		dbManager().migrateSQLData();
	}

	void emptyRecycleBin() {
		// Nothing runs unless the user confirms; the string emptyRecycleBin returns is the Task's
		// result.
		if (MessageBox.askOKCancel(this, "Empty Recycle Bin", "Permanently delete all clips in the recycle bin?"))
			runTask("Empty Recycle Bin", "Deleting clips in the recycle bin...", l -> dbManager().emptyRecycleBin());
	}

	void copyArchiveStatus() {
		runTask("Copy Archive Status", "Copying archive status...", l -> dbManager().copyArchiveStatus());
	}

	void rebuildTextIndex() {
		// Uses its own Task subclass with the current connection info instead of runTask.
		new RebuildTextIndexTask(serverConfig.getDbConnectionInfo()).performInThread(this);
	}

	//------------------------------------------------------------------------
	// External Tomcat

	void installWebApp() {
		// Only its questions and messages need the event thread, and MessageBox moves them there
		new Thread(() -> ProcessUtils.installOrUpdateWebApps(this, null, null), "InstallWebApp").start();
	}

	void startTomcat() {
		runTask("Start Tomcat", "Starting Tomcat...", l -> {
			ProcessUtils.startTomcat(this, l);
			return null;
		});
	}

	void stopTomcat() {
		runTask("Stop Tomcat", "Stopping Tomcat...", l -> {
			ProcessUtils.stopTomcat(this, l);
			return null;
		});
	}

	//------------------------------------------------------------------------
	// Details, logs and settings

	/** Fetches the row's full details (server status, schema checks, web server info) off the event thread. */
	void showDetails(final int row) {
		// InlineWorker runs doInBackground off the event thread and then taskComplete. The text
		// opens in a non-modal window titled with the row name.
		new InlineWorker<String>() {
			@Override
			protected String doInBackground() throws Exception {
				StatusMonitor monitor = StatusMonitor.getInstance();
				// Rows 1 and 2 pass true for the full status, unlike the periodic refresh; rows 0
				// and 3 use the same reads as update.
				Status s = row == 0 ? monitor.getInstallationAndLicenceStatus(false) : row == 1 ? monitor.getDbServerStatus(true, true)
						: row == 2 ? monitor.getServerStatus(true, true) : monitor.getWebServerStatus(false);
				// The text is the message, a blank line and the details, then the extended details
				// when present.
				StringBuilder text = new StringBuilder(s.message).append("\n\n").append(s.details != null ? s.details : "");
				if (s.extendedDetails != null && s.extendedDetails.length() > 0)
					text.append("\n\n").append(s.extendedDetails);
				// Web server info is fetched only when row 3 reports code 1. Each member is
				// appended as "name: value" on its own line.
				if (row == 3 && s.status == 1) {
					JSONObject info = serverConfig.getWebServerInfo(true);
					text.append("\n");
					for (String name : info.getMemberNames())
						text.append("\n").append(name).append(": ").append(info.get(name));
				}
				return text.toString();
			}

			@Override
			protected void taskComplete(boolean success, String result, Exception error) {
				// On failure the window shows the exception's toString in place of the details.
				showText(ROWS[row], success ? result : error.toString());
			}
		}.execute();
	}

	void showText(String title, String text) {
		// 25 rows by 90 columns sets the preferred size that pack uses. The dialog is modeless, so
		// several can stay open side by side.
		JTextArea area = new JTextArea(text, 25, 90);
		area.setEditable(false);
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JDialog dlg = new JDialog(this, title, false);
		dlg.getContentPane().add(new JScrollPane(area));
		dlg.pack();
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
	}

	/** Shows the end of a log file (its last MB). */
	void showLog(File file) {
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			// Keeps the last 1,048,576 bytes. A 3,000,000-byte log shows bytes 1,951,424 onward; a
			// smaller file shows in full.
			int from = Math.max(0, bytes.length - 1024 * 1024);
			// Decoded with the platform default charset.
			showText(file.getName(), new String(bytes, from, bytes.length - from));
		}
		catch (IOException ex) {
			MessageBox.reportError(this, "View Log", ex);
		}
	}

	void showServerLog() {
		// Opens in the server's log folder; cancelling the chooser does nothing.
		JFileChooser chooser = new JFileChooser(serverConfig.getLogDir());
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			showLog(chooser.getSelectedFile());
	}

	void showTomcatLogs() {
		// Each file opens in its own window. With none found, a message says so and the loop does
		// not run.
		File[] files = serverConfig.getTomcatLogFiles();
		if (files.length == 0)
			MessageBox.showMessage(this, "Tomcat Logs", "No Tomcat log files found");
		for (File file : files)
			showLog(file);
	}

	void editInstallPath() {
		String path = JOptionPane.showInputDialog(this, "CatDV Server install folder:", serverConfig.getInstallPath());
		// Cancel (null) and blank input leave the setting unchanged; otherwise the trimmed text is
		// stored.
		if (path != null && path.trim().length() > 0)
			serverConfig.setInstallPath(path.trim());
	}

	void editServerAddress() {
		String url = JOptionPane.showInputDialog(this, "CatDV Server address (rmi://host:1099/CatDVServer or a host name):", serverConfig.getServerURL());
		// Same rule as editInstallPath: cancel or blank keeps the current address.
		if (url != null && url.trim().length() > 0)
			serverConfig.setServerURL(url.trim());
	}

	void showAbout() {
		StringBuilder text = new StringBuilder("CatDV Server Control Panel\nVersion ").append(serverConfig.getVersion())
				.append("\n\nInstall path: ").append(serverConfig.getInstallPath())
				.append("\nSettings file: ").append(serverConfig.getPropertiesFile())
				.append("\nDatabase: ").append(serverConfig.getDisplayDatabaseURL())
				.append("\nServer address: ").append(serverConfig.getServerURL())
				.append("\n\nSystem properties:\n");
		String[] props = serverConfig.getSystemProperties();
		// The array holds name/value pairs in turn, and i + 1 < length drops an odd trailing name.
		// Example: 5 elements give two lines, from indices 0-1 and 2-3.
		for (int i = 0; i + 1 < props.length; i += 2)
			text.append(props[i]).append(" = ").append(props[i + 1]).append("\n");
		showText("About", text.toString());
	}
}
