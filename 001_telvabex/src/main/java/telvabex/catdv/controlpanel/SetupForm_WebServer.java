/*
 * Builds the web server page of a setup form, where the user picks the built-in web server, an
 * external Tomcat or neither, and edits the ports and paths for that choice. load fills the fields
 * from ServerPreferences and the ServerConfiguration singleton, then runs apply without prompts.
 * apply parses the ports and writes the server type and port into ServerConfiguration. It copies
 * the other values into the preferences, which the parent saves, only when one of them differs. An
 * apply whose ports parse ends in updateStatus, which fetches a WebServerStatus on a background
 * worker and hands it to setStatus, which refreshes the labels, the cached status and the parent.
 * onNext chains these steps and, when the check fails, offers to install or update the web client
 * or to start Tomcat.
 */
package telvabex.catdv.controlpanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Observable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.InlineWorker;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.StringUtils;
import telvabex.util.Task;

/**
 * As a SetupForm.SetupPage, the page is driven by its parent through load, onNext, update and
 * getStatus. The cached webServerStatus is the state those calls share: setStatus replaces it, and
 * getStatus and onNext read it.
 */
public class SetupForm_WebServer extends JPanel implements SetupForm.SetupPage {

	/**
	 * Owning form, set only by the one-argument constructor. apply, the button handlers and
	 * setStatus all dereference it for preferences, dialogs and the onStatusUpdated notice.
	 */
	private SetupForm parent;
	private ServerConfiguration serverConfig;
	/**
	 * Last status shown on the page. onNext reads its webAppStatus to choose a follow-up action,
	 * and apply reads its status before stopping an external Tomcat.
	 */
	private StatusMonitor.WebServerStatus webServerStatus;
	/**
	 * Holds the most recent status worker; each updateStatus call replaces it with a new one.
	 */
	private telvabex.util.InlineWorker<Void> testConnectionWorker = null;

	/**
	 * Folder name joined to the default install path to form the default document root in load.
	 */
	private static final String ROOT_WAR = "ROOT";
	/**
	 * Folder name joined to the default data directory when no working directory is stored.
	 */
	private static final String WWW_WORKING_DIR = "wwwtemp";
	/**
	 * Number of refused connections StartTomcatTask accepts, one second apart, before it reports
	 * failure.
	 */
	private static final int MAX_CONNECTION_RETRIES = 4;

	private JTextField txtDocumentRoot;
	private JTextField txtBuiltInServerPort;

	private JButton btnApply;
	private JTextField txtWebServerWorkingDir;

	private JRadioButton rdoWebInternal;
	private JRadioButton rdoWebTomcat;
	private JRadioButton rdoWebDisabled;

	private JTextField txtInstallPath;
	private JTextField txtServiceName;

	private JButton btnInstallOrUpdateWebClient;
	private JButton btnStartTomcat;

	private JLabel lblStatus;
	private JLabel lblDetails;

	/**
	 * One group for the three server-type radio buttons, so selecting one clears the others.
	 */
	private final ButtonGroup serverTypeButtonGroup = new ButtonGroup();
	private JPanel embeddedWebServerDetailsPanel;
	private JPanel tomcatSettingsPanel;
	private JTextField txtTomcatPort;
	private JLabel lblPort_1;
	private JLabel lblAJP13Support;
	private JCheckBox chkEnableAjpService;
	private JLabel lblAjpPort;
	private JTextField txtAJP13Port;

	/**
	 * Create the panel.
	 */
	public SetupForm_WebServer()
	{
		initialiseComponent();
		serverConfig = ServerConfiguration.getInstance();
		// Placeholder status with status 0 and webAppStatus left at its default, so getStatus and
		// onNext never read a null status before the first refresh completes.
		webServerStatus = new StatusMonitor.WebServerStatus(0, "Waiting...", ""); 
	}

	public SetupForm_WebServer(SetupForm parent)
	{
		// Use this constructor when the page sits in a SetupForm, since the no-argument one leaves
		// parent null.
		this();
		this.parent = parent;
	}

	private void initialiseComponent()
	{
		// Two rows: the status box on top, and below it the web server box, whose row weight of
		// 1.0 gives it the spare height.
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{0, 0};
		gbl_contentPanel.rowHeights = new int[]{0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		setLayout(gbl_contentPanel);

		JPanel statusPanel = new JPanel();
		GridBagConstraints gbc_statusPanel = new GridBagConstraints();
		gbc_statusPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_statusPanel.insets = new Insets(4, 4, 8, 4);
		gbc_statusPanel.gridx = 0;
		gbc_statusPanel.gridy = 0;
		add(statusPanel, gbc_statusPanel);
		statusPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Status", TitledBorder.LEFT, TitledBorder.TOP, statusPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
		GridBagLayout gbl_statusPanel = new GridBagLayout();
		gbl_statusPanel.columnWidths = new int[]{0, 0};
		gbl_statusPanel.rowHeights = new int[]{0, 26, 0};
		gbl_statusPanel.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		gbl_statusPanel.rowWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		statusPanel.setLayout(gbl_statusPanel);

		// Placeholder text; setStatus overwrites both status labels with the message and details
		// of each refreshed status.
		lblStatus = new JLabel("Not Connected");
		GridBagConstraints gbc_lblStatustext = new GridBagConstraints();
		gbc_lblStatustext.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblStatustext.insets = new Insets(8, 8, 2, 0);
		gbc_lblStatustext.gridx = 0;
		gbc_lblStatustext.gridy = 0;
		statusPanel.add(lblStatus, gbc_lblStatustext);
		lblStatus.setFont(lblStatus.getFont().deriveFont(lblStatus.getFont().getStyle() | Font.BOLD));

		lblDetails = new JLabel("");
		lblDetails.setMinimumSize(new Dimension(10, 32));
		GridBagConstraints gbc_lblDetailedmessage = new GridBagConstraints();
		gbc_lblDetailedmessage.insets = new Insets(2, 8, 2, 0);
		gbc_lblDetailedmessage.fill = GridBagConstraints.VERTICAL;
		gbc_lblDetailedmessage.anchor = GridBagConstraints.WEST;
		gbc_lblDetailedmessage.gridx = 0;
		gbc_lblDetailedmessage.gridy = 1;
		statusPanel.add(lblDetails, gbc_lblDetailedmessage);

		JPanel webServerSelectionPanel = new JPanel();
		webServerSelectionPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Web Server", TitledBorder.LEADING, TitledBorder.TOP, webServerSelectionPanel.getFont().deriveFont(statusPanel.getFont().getStyle() | Font.BOLD), null));
		GridBagConstraints gbc_webServerSelectionPanel = new GridBagConstraints();
		gbc_webServerSelectionPanel.anchor = GridBagConstraints.NORTH;
		gbc_webServerSelectionPanel.insets = new Insets(2, 4, 0, 4);
		gbc_webServerSelectionPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_webServerSelectionPanel.gridx = 0;
		gbc_webServerSelectionPanel.gridy = 1;
		add(webServerSelectionPanel, gbc_webServerSelectionPanel);
		GridBagLayout gbl_webServerSelectionPanel = new GridBagLayout();
		gbl_webServerSelectionPanel.columnWidths = new int[]{110, 0, 0};
		gbl_webServerSelectionPanel.rowHeights = new int[]{0, 23, 0, 0, 0, 0};
		gbl_webServerSelectionPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_webServerSelectionPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		webServerSelectionPanel.setLayout(gbl_webServerSelectionPanel);

		JLabel lblInfo = new JLabel("<html><p>The Web Server is used by the Web Client, iPad apps, the Adobe Premiere Plug-In Panel, and by other Web Services. You need to restart the CatDV Server for any changes to take effect.</p></html>");
		GridBagConstraints gbc_lblInfo = new GridBagConstraints();
		gbc_lblInfo.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblInfo.gridwidth = 2;
		gbc_lblInfo.anchor = GridBagConstraints.NORTH;
		gbc_lblInfo.insets = new Insets(0, 8, 8, 0);
		gbc_lblInfo.gridx = 0;
		gbc_lblInfo.gridy = 0;
		webServerSelectionPanel.add(lblInfo, gbc_lblInfo);
		lblInfo.setPreferredSize(new Dimension(100, 35));
		lblInfo.setMaximumSize(new Dimension(400, 100));
		lblInfo.setFont(lblInfo.getFont().deriveFont(lblInfo.getFont().getStyle() | Font.ITALIC));

		JLabel lblServer = new JLabel("Server:");
		GridBagConstraints gbc_lblServer = new GridBagConstraints();
		gbc_lblServer.anchor = GridBagConstraints.EAST;
		gbc_lblServer.insets = new Insets(2, 0, 8, 8);
		gbc_lblServer.gridx = 0;
		gbc_lblServer.gridy = 1;
		webServerSelectionPanel.add(lblServer, gbc_lblServer);

		JPanel panel = new JPanel();
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.insets = new Insets(0, 0, 8, 0);
		gbc_panel.anchor = GridBagConstraints.WEST;
		gbc_panel.fill = GridBagConstraints.VERTICAL;
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 1;
		webServerSelectionPanel.add(panel, gbc_panel);

		rdoWebInternal = new JRadioButton("Built-in Web Server  ");
		rdoWebInternal.setToolTipText("Use the instance of Tomcat built into CatDV Server");
		// Each radio button calls updateForm so the matching details panel appears as soon as the
		// choice changes. Nothing is written to the configuration until apply runs.
		serverTypeButtonGroup.add(rdoWebInternal);
		panel.add(rdoWebInternal);
		rdoWebInternal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateForm();
			}
		});

		rdoWebTomcat = new JRadioButton("External Tomcat Server  ");
		rdoWebTomcat.setToolTipText("Use a separately installed instance of Tomcat");
		serverTypeButtonGroup.add(rdoWebTomcat);
		panel.add(rdoWebTomcat);
		rdoWebTomcat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateForm();
			}
		});

		rdoWebDisabled = new JRadioButton("None/Other");
		rdoWebDisabled.setToolTipText("Don't manage web server from Control Panel (no Web Server, running Tomcat on another machine, etc.)");
		serverTypeButtonGroup.add(rdoWebDisabled);
		panel.add(rdoWebDisabled);
		rdoWebDisabled.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateForm();
			}
		});

		// Built-in server settings in row 2. updateForm shows this panel only while Built-in Web
		// Server is selected.
		embeddedWebServerDetailsPanel = new JPanel();
		GridBagConstraints gbc_embeddedWebServerDetailsPanel = new GridBagConstraints();
		gbc_embeddedWebServerDetailsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_embeddedWebServerDetailsPanel.gridwidth = 2;
		gbc_embeddedWebServerDetailsPanel.insets = new Insets(0, 0, 8, 0);
		gbc_embeddedWebServerDetailsPanel.gridx = 0;
		gbc_embeddedWebServerDetailsPanel.gridy = 2;
		webServerSelectionPanel.add(embeddedWebServerDetailsPanel, gbc_embeddedWebServerDetailsPanel);
		embeddedWebServerDetailsPanel.setBorder(null);
		GridBagLayout gbl_embeddedWebServerDetailsPanel = new GridBagLayout();
		gbl_embeddedWebServerDetailsPanel.columnWidths = new int[]{110, 0, 0};
		gbl_embeddedWebServerDetailsPanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_embeddedWebServerDetailsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_embeddedWebServerDetailsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, 1.0, Double.MIN_VALUE};
		embeddedWebServerDetailsPanel.setLayout(gbl_embeddedWebServerDetailsPanel);

		JLabel lblPort = new JLabel("Port:");
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.anchor = GridBagConstraints.EAST;
		gbc_lblPort.insets = new Insets(4, 0, 8, 8);
		gbc_lblPort.gridx = 0;
		gbc_lblPort.gridy = 0;
		embeddedWebServerDetailsPanel.add(lblPort, gbc_lblPort);

		txtBuiltInServerPort = new JTextField();
		GridBagConstraints gbc_txtBuiltInServerPort = new GridBagConstraints();
		gbc_txtBuiltInServerPort.anchor = GridBagConstraints.WEST;
		gbc_txtBuiltInServerPort.insets = new Insets(4, 0, 8, 0);
		gbc_txtBuiltInServerPort.gridx = 1;
		gbc_txtBuiltInServerPort.gridy = 0;
		embeddedWebServerDetailsPanel.add(txtBuiltInServerPort, gbc_txtBuiltInServerPort);
		txtBuiltInServerPort.setToolTipText("Port built-in web server will use. Also port Control Panel will monitor web server on (if using Tomcat)");
		txtBuiltInServerPort.setMinimumSize(new Dimension(100, 20));
		txtBuiltInServerPort.setColumns(10);

		JLabel lblDocumentRoot = new JLabel("Document Root:");
		GridBagConstraints gbc_lblDocumentRoot = new GridBagConstraints();
		gbc_lblDocumentRoot.anchor = GridBagConstraints.EAST;
		gbc_lblDocumentRoot.insets = new Insets(4, 0, 8, 8);
		gbc_lblDocumentRoot.gridx = 0;
		gbc_lblDocumentRoot.gridy = 1;
		embeddedWebServerDetailsPanel.add(lblDocumentRoot, gbc_lblDocumentRoot);

		txtDocumentRoot = new JTextField();
		txtDocumentRoot.setToolTipText("Path to root of web site documents");
		GridBagConstraints gbc_txtDocumentRoot = new GridBagConstraints();
		gbc_txtDocumentRoot.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDocumentRoot.insets = new Insets(4, 0, 8, 4);
		gbc_txtDocumentRoot.gridx = 1;
		gbc_txtDocumentRoot.gridy = 1;
		embeddedWebServerDetailsPanel.add(txtDocumentRoot, gbc_txtDocumentRoot);
		txtDocumentRoot.setColumns(24);

		JLabel lblWorkingDirectory = new JLabel("Working directory:");
		GridBagConstraints gbc_lblWorkingDirectory = new GridBagConstraints();
		gbc_lblWorkingDirectory.insets = new Insets(4, 0, 8, 8);
		gbc_lblWorkingDirectory.anchor = GridBagConstraints.EAST;
		gbc_lblWorkingDirectory.gridx = 0;
		gbc_lblWorkingDirectory.gridy = 2;
		embeddedWebServerDetailsPanel.add(lblWorkingDirectory, gbc_lblWorkingDirectory);

		// Paired with the document root, this is stored in the preferences by apply and compared
		// there with the saved value.
		txtWebServerWorkingDir = new JTextField();
		txtWebServerWorkingDir.setToolTipText("Directory where web server will store working files such as logs and cached pages.");
		GridBagConstraints gbc_txtWebServerWorkingDir = new GridBagConstraints();
		gbc_txtWebServerWorkingDir.insets = new Insets(4, 0, 8, 4);
		gbc_txtWebServerWorkingDir.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtWebServerWorkingDir.gridx = 1;
		gbc_txtWebServerWorkingDir.gridy = 2;
		embeddedWebServerDetailsPanel.add(txtWebServerWorkingDir, gbc_txtWebServerWorkingDir);
		txtWebServerWorkingDir.setColumns(10);
		
		lblAJP13Support = new JLabel("AJP-13 Support:");
		GridBagConstraints gbc_lblAJP13Support = new GridBagConstraints();
		gbc_lblAJP13Support.anchor = GridBagConstraints.EAST;
		gbc_lblAJP13Support.insets = new Insets(0, 0, 8, 8);
		gbc_lblAJP13Support.gridx = 0;
		gbc_lblAJP13Support.gridy = 3;
		embeddedWebServerDetailsPanel.add(lblAJP13Support, gbc_lblAJP13Support);
		
		chkEnableAjpService = new JCheckBox("Enable AJP-13 service (for use with Apache mod_proxy)");
		GridBagConstraints gbc_chckbxEnableAjpService = new GridBagConstraints();
		gbc_chckbxEnableAjpService.anchor = GridBagConstraints.WEST;
		gbc_chckbxEnableAjpService.insets = new Insets(0, 0, 8, 0);
		gbc_chckbxEnableAjpService.gridx = 1;
		gbc_chckbxEnableAjpService.gridy = 3;
		embeddedWebServerDetailsPanel.add(chkEnableAjpService, gbc_chckbxEnableAjpService);
		
		lblAjpPort = new JLabel("     AJP-13 Port:");
		GridBagConstraints gbc_lblAjpPort = new GridBagConstraints();
		gbc_lblAjpPort.anchor = GridBagConstraints.EAST;
		gbc_lblAjpPort.insets = new Insets(0, 0, 8, 8);
		gbc_lblAjpPort.gridx = 0;
		gbc_lblAjpPort.gridy = 4;
		embeddedWebServerDetailsPanel.add(lblAjpPort, gbc_lblAjpPort);
		
		// apply parses this field whatever server type is chosen, so text that is not a number
		// makes every apply stop after reporting the error.
		txtAJP13Port = new JTextField();
		GridBagConstraints gbc_txtAJP13Port = new GridBagConstraints();
		gbc_txtAJP13Port.anchor = GridBagConstraints.WEST;
		gbc_txtAJP13Port.insets = new Insets(0, 0, 8, 0);
		gbc_txtAJP13Port.gridx = 1;
		gbc_txtAJP13Port.gridy = 4;
		embeddedWebServerDetailsPanel.add(txtAJP13Port, gbc_txtAJP13Port);
		txtAJP13Port.setColumns(10);

		// External Tomcat settings in row 3, shown by updateForm only while External Tomcat Server
		// is selected.
		tomcatSettingsPanel = new JPanel();
		GridBagConstraints gbc_tomcatSettingsPanel = new GridBagConstraints();
		gbc_tomcatSettingsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_tomcatSettingsPanel.gridwidth = 2;
		gbc_tomcatSettingsPanel.insets = new Insets(0, 0, 8, 0);
		gbc_tomcatSettingsPanel.gridx = 0;
		gbc_tomcatSettingsPanel.gridy = 3;
		webServerSelectionPanel.add(tomcatSettingsPanel, gbc_tomcatSettingsPanel);
		tomcatSettingsPanel.setBorder(null);
		GridBagLayout gbl_tomcatSettingsPanel = new GridBagLayout();
		gbl_tomcatSettingsPanel.columnWidths = new int[]{110, 0, 0};
		gbl_tomcatSettingsPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_tomcatSettingsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_tomcatSettingsPanel.rowWeights = new double[]{0.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		tomcatSettingsPanel.setLayout(gbl_tomcatSettingsPanel);

		lblPort_1 = new JLabel("Port:");
		GridBagConstraints gbc_lblPort_1 = new GridBagConstraints();
		gbc_lblPort_1.insets = new Insets(4, 0, 4, 8);
		gbc_lblPort_1.anchor = GridBagConstraints.EAST;
		gbc_lblPort_1.gridx = 0;
		gbc_lblPort_1.gridy = 0;
		tomcatSettingsPanel.add(lblPort_1, gbc_lblPort_1);

		// Port used both when saving the external Tomcat choice and by pingTomcat when probing the
		// started Tomcat.
		txtTomcatPort = new JTextField();
		GridBagConstraints gbc_txtTomcatPort = new GridBagConstraints();
		gbc_txtTomcatPort.anchor = GridBagConstraints.WEST;
		gbc_txtTomcatPort.insets = new Insets(4, 0, 4, 0);
		gbc_txtTomcatPort.gridx = 1;
		gbc_txtTomcatPort.gridy = 0;
		tomcatSettingsPanel.add(txtTomcatPort, gbc_txtTomcatPort);
		txtTomcatPort.setColumns(10);

		lblDocumentRoot = new JLabel("Install Path:");
		GridBagConstraints gbc_lblInstallPath = new GridBagConstraints();
		gbc_lblInstallPath.anchor = GridBagConstraints.EAST;
		gbc_lblInstallPath.insets = new Insets(4, 0, 4, 8);
		gbc_lblInstallPath.gridx = 0;
		gbc_lblInstallPath.gridy = 1;
		tomcatSettingsPanel.add(lblDocumentRoot, gbc_lblInstallPath);

		txtInstallPath = new JTextField();
		GridBagConstraints gbc_txtInstallPath = new GridBagConstraints();
		gbc_txtInstallPath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtInstallPath.insets = new Insets(4, 0, 4, 4);
		gbc_txtInstallPath.gridx = 1;
		gbc_txtInstallPath.gridy = 1;
		tomcatSettingsPanel.add(txtInstallPath, gbc_txtInstallPath);
		txtInstallPath.setColumns(20);

		// The field is created on every platform but added to the panel only on Windows. load and
		// apply still set and read it elsewhere, so it must never be left null.
		txtServiceName = new JTextField(12);
		txtServiceName.setToolTipText("The Windows service name of the Tomcat service");
		if (Platform.isWindows()) {
			JLabel lblServiceName = new JLabel("Service Name:");
			GridBagConstraints gbc_lblServiceName = new GridBagConstraints();
			gbc_lblServiceName.insets = new Insets(4, 0, 4, 8);
			gbc_lblServiceName.gridx = 0;
			gbc_lblServiceName.gridy = 2;
			gbc_lblServiceName.anchor = GridBagConstraints.EAST;
			tomcatSettingsPanel.add(lblServiceName, gbc_lblServiceName);
			
			GridBagConstraints gbc_txtServiceName = new GridBagConstraints();
			gbc_txtServiceName.insets = new Insets(4, 0, 4, 0);
			gbc_txtServiceName.gridx = 1;
			gbc_txtServiceName.gridy = 2;
			gbc_txtServiceName.anchor = GridBagConstraints.WEST;
			tomcatSettingsPanel.add(txtServiceName, gbc_txtServiceName);
		}

		JPanel tomcatActioBtnsPanel = new JPanel();
		FlowLayout flowLayout_actioBtnsPanel = (FlowLayout) tomcatActioBtnsPanel.getLayout();
		flowLayout_actioBtnsPanel.setAlignment(FlowLayout.RIGHT);
		GridBagConstraints gbc_tomcatActioBtnsPanel = new GridBagConstraints();
		gbc_tomcatActioBtnsPanel.anchor = GridBagConstraints.EAST;
		gbc_tomcatActioBtnsPanel.gridy = 3;
		gbc_tomcatActioBtnsPanel.gridx = 1;
		tomcatSettingsPanel.add(tomcatActioBtnsPanel, gbc_tomcatActioBtnsPanel);

		btnInstallOrUpdateWebClient = new JButton("Install/Update Web Client");
		tomcatActioBtnsPanel.add(btnInstallOrUpdateWebClient);
		btnInstallOrUpdateWebClient.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Installs or updates the web apps with no callback, so nothing is re-checked here
				// when it finishes.
				ProcessUtils.installOrUpdateWebApps(parent, SetupForm_WebServer.this, null);
			}
		});

		btnStartTomcat = new JButton("Start Tomcat");
		tomcatActioBtnsPanel.add(btnStartTomcat);
		btnStartTomcat.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Hands the start-and-ping task to the task runner, then starts a status refresh
				// with no callback, so only the labels change.
				StartTomcatTask startTomcatTask = new StartTomcatTask();
				startTomcatTask.performInThread(parent);
				updateStatus(null);
			}
		});

		JPanel embeddedWebServerBtnsPanel = new JPanel();
		GridBagConstraints gbc_embeddedWebServerBtnsPanel = new GridBagConstraints();
		gbc_embeddedWebServerBtnsPanel.anchor = GridBagConstraints.EAST;
		gbc_embeddedWebServerBtnsPanel.gridx = 1;
		gbc_embeddedWebServerBtnsPanel.gridy = 4;
		webServerSelectionPanel.add(embeddedWebServerBtnsPanel, gbc_embeddedWebServerBtnsPanel);
		FlowLayout flowLayout = (FlowLayout) embeddedWebServerBtnsPanel.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);

		btnApply = new JButton("  Apply  ");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Apply shows its prompts (suppressMessages false) and passes no callback, so only
				// the status labels reflect the result.
				apply(null, false);				
			}
		});
		embeddedWebServerBtnsPanel.add(btnApply);
	}

	/**
	 * Matches the visible details panel to the selected radio button. With None/Other selected,
	 * both panels are hidden and the built-in port field is disabled.
	 */
	protected void updateForm()
	{
		if (rdoWebInternal.isSelected()) {
			txtBuiltInServerPort.setEnabled(true);
			embeddedWebServerDetailsPanel.setVisible(true);
			tomcatSettingsPanel.setVisible(false);
		} else if (rdoWebTomcat.isSelected()) {
			txtBuiltInServerPort.setEnabled(true);
			tomcatSettingsPanel.setVisible(true);
			embeddedWebServerDetailsPanel.setVisible(false);
		} else {
			txtBuiltInServerPort.setEnabled(false);
			embeddedWebServerDetailsPanel.setVisible(false);
			tomcatSettingsPanel.setVisible(false);
		}
	}

	@Override
	public void load(ServerPreferences prefs)
	{
		// Field values come from the preferences, while the server type, Tomcat path and service
		// name come from ServerConfiguration.
		int webServerPort = prefs.webServerPort;
		String webDocumentRoot = prefs.webDocumentRoot;
		String webServerWorkingDir = prefs.webServerWorkingDir;

		boolean ajp13Enabled = prefs.ajp13Enabled;
		int ajp13Port = prefs.ajp13Port;
		
		String installPath = ServerConfiguration.getDefaultInstallPath();
		String defaultDataDirectory = ServerConfiguration.getDefaultDataDirectory();
		
		// Type 1 selects Built-in and 2 selects External Tomcat. Any other value, including the 0
		// that apply writes for None/Other, selects None/Other.
		int webServer = serverConfig.getWebServerType();
		
		switch (webServer) {
		case 1:
			rdoWebInternal.setSelected(true);
			break;
		case 2:
			rdoWebTomcat.setSelected(true);
			break;
		default:
			rdoWebDisabled.setSelected(true);
			break;
		}
		// A single stored port fills both port fields, so switching between Built-in and External
		// Tomcat keeps the same number.
		txtBuiltInServerPort.setText(Integer.toString(webServerPort));
		txtTomcatPort.setText(Integer.toString(webServerPort));
		
		chkEnableAjpService.setSelected(ajp13Enabled);
		txtAJP13Port.setText(Integer.toString(ajp13Port));

		// An empty root, or one ending in "websamples", is replaced by the ROOT folder under the
		// default install path. For example, with an install path of /opt/app, the field shows
		// /opt/app/ROOT.
		if (StringUtils.isNullOrEmpty(webDocumentRoot) || webDocumentRoot.endsWith("websamples")) {
			webDocumentRoot = new File(installPath, ROOT_WAR).getAbsolutePath();
		}
		txtDocumentRoot.setText(webDocumentRoot);
		// Falls back to the wwwtemp folder under the default data directory when no working
		// directory is stored.
		txtWebServerWorkingDir.setText(!StringUtils.isNullOrEmpty(webServerWorkingDir) ? webServerWorkingDir : new File(defaultDataDirectory, WWW_WORKING_DIR).getAbsolutePath());
		
		txtInstallPath.setText(serverConfig.getTomcatInstallPath());
		txtServiceName.setText(serverConfig.getTomcatServiceName());
		
		// updateForm runs first so the right panel is visible. apply(null, true) then skips the
		// Tomcat shutdown and restart prompts, saves any defaulted root or directory that differs
		// from the preferences, and starts a status refresh.
		updateForm();
		apply(null, true);
	}

	@Override
	public void update(Observable o, Object arg)
	{
		// Observer callback that shows the monitor's config status synchronously, without starting
		// a worker.
		setStatus(StatusMonitor.getInstance().getWebServerConfigStatus(false));
	}

	@Override
	public void onNext(final SetupForm.Callback successCallback)
	{
		// check errors, save, and check status
		// and if some action can be taken, do that then CallBack, else call CallBack with false
		apply(new SetupForm.Callback() {
			// Receives whether the refreshed status differs from 3. On false, it decides from
			// webAppStatus whether an action can be offered.
			public void complete(boolean success)
			{
				if (!success) {
					// check error message and try and work out action
					if (webServerStatus.webAppStatus == 1) {
						if (MessageBox.askOKCancel(parent, "Install Web Client", "Setup will now install the CatDV Web Client.")) {
							ProcessUtils.installOrUpdateWebApps(parent, SetupForm_WebServer.this, new SetupForm.Callback() {
								public void complete(boolean successs)
								{
									// After the install, the status is checked again with the
									// original callback, so the page reports success only if the
									// new status passes.
									updateStatus(successCallback);
								}
							});
						}
					} else if (webServerStatus.webAppStatus == 2) {
						if (MessageBox.askOKCancel(parent, "Update Web Client", "Setup will now update the CatDV Web Client.")) {
							ProcessUtils.installOrUpdateWebApps(parent, SetupForm_WebServer.this, new SetupForm.Callback() {
								public void complete(boolean successs)
								{
									updateStatus(successCallback);
								}
							});
						}
					} else if (webServerStatus.webAppStatus == 3) {
						if (MessageBox.askOKCancel(parent, "Web Server Not Running", "OK to start Web Server?")) {
							StartTomcatTask startTomcatTask = new StartTomcatTask();
							startTomcatTask.performInThread(parent);
							// Starts Tomcat in the task runner, then re-checks the status and
							// passes the result to successCallback.
							updateStatus(successCallback);
						}
					} else {
						// just show the message
						if (StringUtils.isNullOrEmpty(webServerStatus.details))
							MessageBox.showMessage(parent, "Error", webServerStatus.message);
						else
							MessageBox.showMessage(parent, webServerStatus.message, webServerStatus.details);
					}
				} else {
					// Status check passed, so the parent is told at once.
					successCallback.complete(true);
				}
			}
		}, false);
	}

	protected void apply(SetupForm.Callback callback, boolean suppressMessages)
	{
		// validate fields
		// apply config to server preferences
		ServerPreferences prefs = this.parent.getServerPreferences();
		// Both values start from the saved preferences, so None/Other keeps the stored port and a
		// failed parse below leaves the stored value in webServerPort.
		boolean webServerEnabled = prefs.webServerEnabled;
		int webServerPort = prefs.webServerPort;
		try
		{
			if (rdoWebInternal.isSelected()) {
				if (serverConfig.getWebServerType() == 2 && webServerStatus.status == 1 && !suppressMessages) {
					// switching away from a running external Tomcat, so stop it
					ProcessUtils.stopTomcat(parent, null);
					MessageBox.showMessage(parent, "Shutdown Tomcat", "Please remember to uninstall or disable Tomcat when using the built-in web server!\nYou must restart CatDV Server for changes to take effect.");
				}
				// Only the built-in choice marks the server enabled in the preferences; the
				// external Tomcat and None/Other choices store false.
				webServerEnabled = true;
				// Parsing comes before setWebServerType, so bad port text leaves the configured
				// type unchanged.
				webServerPort = Integer.parseInt(txtBuiltInServerPort.getText());
				serverConfig.setWebServerType(1);
				serverConfig.setWebServerPort(webServerPort);
			} else if (rdoWebTomcat.isSelected()) {
				webServerEnabled = false;
				webServerPort = Integer.parseInt(txtTomcatPort.getText());
				serverConfig.setWebServerType(2);
				serverConfig.setWebServerPort(webServerPort);
				serverConfig.setTomcatInstallPath(txtInstallPath.getText());
				serverConfig.setTomcatServiceName(txtServiceName.getText());
			} else {
				webServerEnabled = false;
				// None/Other sets type 0 and leaves the port as stored.
				serverConfig.setWebServerType(0);
			}
		} catch (NumberFormatException ex) {
			// error message
			MessageBox.showMessage(parent, "Error", ex.toString());
			// webServerPort still holds the saved value because the failed parse never assigned
			// it. For example, typing "80a" with 8080 saved restores 8080 in both port fields.
			txtBuiltInServerPort.setText(Integer.toString(webServerPort));
			txtTomcatPort.setText(Integer.toString(webServerPort));
			return;
		}

		String webDocumentRoot = txtDocumentRoot.getText();
		String webServerWorkingDir = txtWebServerWorkingDir.getText();
		boolean ajp13Enabled = chkEnableAjpService.isSelected();
		int ajp13Port;
		try {
			// By this point serverConfig already holds the new type and port. A failed parse here
			// skips only the preference update and the status refresh.
			ajp13Port = Integer.parseInt(txtAJP13Port.getText());
		} catch (NumberFormatException ex) {
			// error message
			MessageBox.showMessage(parent, "Error", ex.toString());
			txtAJP13Port.setText(Integer.toString(prefs.ajp13Port));
			return;
		}

		// Values are saved only when at least one of the six differs. An Apply with no changes
		// just refreshes the status. A null stored root or directory counts as changed, because
		// equals on the field text returns false.
		if (webServerEnabled != prefs.webServerEnabled
				|| webServerPort != prefs.webServerPort
				|| !webDocumentRoot.equals(prefs.webDocumentRoot)
				|| !webServerWorkingDir.equals(prefs.webServerWorkingDir)
				|| ajp13Enabled != prefs.ajp13Enabled
				|| ajp13Port != prefs.ajp13Port) {
			prefs.webServerEnabled = webServerEnabled;
			prefs.webServerPort = webServerPort;
			prefs.webDocumentRoot = webDocumentRoot;
			prefs.webServerWorkingDir = webServerWorkingDir;
			prefs.ajp13Enabled = ajp13Enabled;
			prefs.ajp13Port = ajp13Port;

			// The parent writes the updated preferences; this page only edits the shared object it
			// got from getServerPreferences.
			parent.saveServerPreferences();

			// offer a restart, depending on the current server status
			if (StatusMonitor.getInstance().getServerStatus(false, false).status != 3 && !suppressMessages) {
				if (MessageBox.askYesNo(parent, "Restart Required", "Changes will not take effect until CatDV Server is restarted. Restart Now?")) {
					ProcessUtils.restartCatDVServer(parent);
				}
			}
		}
		// Once both ports parse, the status refresh runs whether or not anything was saved, so a
		// non-null callback is answered through updateStatus.
		updateStatus(callback);
	}

	/**
	 * Starts Tomcat, then polls its port until a connection succeeds or the retry limit is
	 * reached. The task's own message is suppressed so the outcome shows only through the status
	 * refresh.
	 */
	private class StartTomcatTask extends telvabex.util.Task {

		/**
		 * Set by perform once a probe connects. It also ends the polling loop.
		 */
		public boolean connected = false;

		public StartTomcatTask()
		{
			super("Starting Tomcat", "Waiting for Tomcat to start...", false);
		}

		@Override
		public String perform() throws Exception
		{
			// Launches Tomcat and then probes it; the loop below gives it time to open its port.
			ProcessUtils.startTomcat(parent, null);

			// now ping !!
			int failedConnectionAttempts = 0;
			// Only refused connections count toward the limit, with a one-second pause after each.
			// Four refusals in a row give about four seconds of waiting and then the failure
			// exception.
			while (!connected && failedConnectionAttempts < MAX_CONNECTION_RETRIES)
			{
				try
				{
					connected = pingTomcat();
				}
				catch (ConnectException e2) {
					failedConnectionAttempts++;
					Thread.sleep(1000);
				}
			}
			if (!connected) {
				throw new Exception("Failed to start Tomcat");
			}
			return null;
		}

		@Override
		protected void showMessage(Frame parent, String message)
		{
			// don't show a message - rely on updating status
		}

	}

	private boolean pingTomcat() throws Exception
	{
		try {
			// External Tomcat listens on the Tomcat port field, which apply saves. A null host
			// makes the socket connect to the loopback address.
			int tomcatPort = Integer.parseInt(txtTomcatPort.getText());
			Socket tomcatSocket = new Socket((String) null, tomcatPort);
			// The socket only checks reachability and is closed at once. A refused connection
			// reaches the retry loop as ConnectException.
			tomcatSocket.close();
			return true;
		}
		catch (NumberFormatException e)
		{
			// Turns unparseable port text into a plain Exception, which the retry loop does not
			// catch.
			throw new Exception("Tomcat port not set");
		}
	}

	/**
	 * Starts a background status fetch and shows interim text at once. When the fetch ends, the
	 * labels and cached status are replaced. A non-null callback then gets true unless the new
	 * status is 3.
	 */
	public void updateStatus(final SetupForm.Callback callback)
	{
		testConnectionWorker = new telvabex.util.InlineWorker<Void>() {

			StatusMonitor.WebServerStatus updatedStatus;

			@Override
			protected Void doInBackground() throws Exception
			{
				// The branch uses the type last written to ServerConfiguration by apply, not the
				// current radio selection.
				if (ServerConfiguration.getInstance().getWebServerType() == 2) {
					updatedStatus = StatusMonitor.getInstance().getWebServerStatus(true);
				} else {
					// don't WebFetch if Tomcat not chosen
					updatedStatus = StatusMonitor.getInstance().getWebServerConfigStatus(true);
				}
				return null;
			}

			@Override
			protected void taskComplete(boolean success, Void result, Exception error)
			{
				// Restores the normal cursor once the fetch ends.
				setCursor(Cursor.getDefaultCursor());
				// update main window
				setStatus(updatedStatus);
				// For example, status 1 calls complete(true) and status 3 calls complete(false).
				if (callback != null) {
					// if status is failed, then don't advance, otherwise advance!
					callback.complete(updatedStatus.status != 3);
				}
			}
		};
		// The interim labels are set right after the worker starts. setStatus in taskComplete
		// replaces them when the fetch finishes.
		testConnectionWorker.execute();
		lblStatus.setText("Connecting...");
		lblDetails.setText("Trying to connect to web server.");
	}

	@Override
	public int getStatus()
	{
		// Reads the cached status, which is the placeholder 0 until the first setStatus.
		return webServerStatus.status;
	}

	private void setStatus(StatusMonitor.WebServerStatus status)
	{
		// Replaces the cached status read by getStatus and onNext, then shows its message and
		// details.
		webServerStatus = status;
		lblStatus.setText(status.message);
		lblDetails.setText(status.details);
		// Tells the parent form that this page's status changed, so it can update itself.
		parent.onStatusUpdated();
	}
}
