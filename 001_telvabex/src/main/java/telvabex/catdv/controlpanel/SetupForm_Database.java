/*
 * A settings page that edits the server's database connection, checks it, and installs or updates
 * the database schema. load picks connection values from the stored preferences or the server
 * configuration, fills the fields and may write them back. apply copies the fields into the
 * configuration and the preferences, then calls updateStatus, which fetches the status on an
 * InlineWorker and passes it to setStatus to refresh the labels and buttons. The fields
 * serverConfig and dbServerStatus are shared by every step: installOrUpdateSchema reads the
 * installed version from the latest status, and onNext uses it to choose between install, update
 * or an error message. The parent SetupForm must be set, because saving preferences and status
 * notices go through it.
 */
package telvabex.catdv.controlpanel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.common.data.DbConnectionInfo;
import telvabex.util.InlineWorker;
import telvabex.util.MessageBox;

/**
 * The page reports success only when the database status value equals 1, and it tells the parent
 * form about each status change through onStatusUpdated.
 */
public class SetupForm_Database extends javax.swing.JPanel implements SetupForm.SetupPage  {
	
	private SetupForm parent;
	
	private ServerConfiguration serverConfig;
	/**
	 * Holds the latest fetched status. onNext, installOrUpdateSchema and getStatus all read it, so
	 * it is only as fresh as the last status check that finished.
	 */
	private StatusMonitor.DbServerStatus dbServerStatus;
	
	private JTextField txtHostname;
	private JTextField txtPort;
	private JButton btnApply;
	private JTextField txtUsername;
	/**
	 * Holds a JPasswordField under the JTextField type, so getText and setText handle the password
	 * as a plain string.
	 */
	private JTextField txtPassword;
	/**
	 * The selected index plus one is the numeric server type stored in DbConnectionInfo; for
	 * example, index 1 gives type 2.
	 */
	private JComboBox comboDatabaseType;
	private JTextField txtDatabase;
	private JButton btnInstallSchema;
	private JButton btnUpdateDatabase;
	private JTextField txtInstalledSchema;
	private JTextField txtCorrectschema;
	private JLabel lblStatusText;
	private JLabel lblDetailedMessage;
	private JTextField txtMySQLDump;
	/**
	 * Visible only for server type 2; see updateControls.
	 */
	private JPanel panelMySQLDumpPath;
	/**
	 * Set by apply when the stored preferences string changed. It is read later inside the status
	 * callback, so it holds the value from the most recent apply call.
	 */
	private boolean restartRequired;
	
	/**
	 * Create the panel.
	 */
	public SetupForm_Database() {
		initialiseComponent();
		serverConfig = ServerConfiguration.getInstance();
		// A placeholder with status 0, so getStatus and onNext see a non-null status before the
		// first check finishes.
		dbServerStatus = new StatusMonitor.DbServerStatus(0, "Waiting...");
	}
	
	/**
	 * Use this constructor for a working page: apply and setStatus call methods on parent, which
	 * the no-argument constructor leaves null.
	 */
	public SetupForm_Database(SetupForm parent) {
		this();
		this.parent = parent;
	}
	
	private void initialiseComponent() {
		GridBagLayout gbl_this = new GridBagLayout();
		gbl_this.columnWidths = new int[]{0, 0};
		gbl_this.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_this.columnWeights = new double[]{1.0, Double.MIN_VALUE};
		// Only row 3, the dump-path panel, gets a nonzero weight, so it takes up the spare height
		// and the panels above stay compact.
		gbl_this.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gbl_this);
		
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
		
		lblStatusText = new JLabel("Not Connected");
		GridBagConstraints gbc_lblStatustext = new GridBagConstraints();
		gbc_lblStatustext.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblStatustext.insets = new Insets(8, 8, 2, 0);
		gbc_lblStatustext.gridx = 0;
		gbc_lblStatustext.gridy = 0;
		statusPanel.add(lblStatusText, gbc_lblStatustext);
		lblStatusText.setFont(lblStatusText.getFont().deriveFont(lblStatusText.getFont().getStyle() | Font.BOLD));
		
		lblDetailedMessage = new JLabel("");
		// A minimum height of 48 keeps room for several lines of details even while the label is
		// empty.
		lblDetailedMessage.setMinimumSize(new Dimension(10, 48));
		GridBagConstraints gbc_lblDetailedmessage = new GridBagConstraints();
		gbc_lblDetailedmessage.insets = new Insets(2, 8, 2, 0);
		gbc_lblDetailedmessage.fill = GridBagConstraints.BOTH;
		gbc_lblDetailedmessage.anchor = GridBagConstraints.WEST;
		gbc_lblDetailedmessage.gridx = 0;
		gbc_lblDetailedmessage.gridy = 1;
		statusPanel.add(lblDetailedMessage, gbc_lblDetailedmessage);
		
		JPanel credentialsPanel = new JPanel();
		GridBagConstraints gbc_credentialsPanel = new GridBagConstraints();
		gbc_credentialsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_credentialsPanel.insets = new Insets(4, 4, 8, 4);
		gbc_credentialsPanel.gridx = 0;
		gbc_credentialsPanel.gridy = 1;
		add(credentialsPanel, gbc_credentialsPanel);
		credentialsPanel.setBorder(new TitledBorder(null, "Connection Settings", TitledBorder.LEADING, TitledBorder.TOP, credentialsPanel.getFont().deriveFont(credentialsPanel.getFont().getStyle() | Font.BOLD), null));
		GridBagLayout gbl_credentialsPanel = new GridBagLayout();
		gbl_credentialsPanel.columnWidths = new int[]{0, 0, 0};
		gbl_credentialsPanel.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
		gbl_credentialsPanel.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gbl_credentialsPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		credentialsPanel.setLayout(gbl_credentialsPanel);
		
		JLabel lblDatabaseType = new JLabel("Server Type");
		GridBagConstraints gbc_lblDatabaseType = new GridBagConstraints();
		gbc_lblDatabaseType.anchor = GridBagConstraints.EAST;
		gbc_lblDatabaseType.insets = new Insets(0, 5, 8, 8);
		gbc_lblDatabaseType.gridx = 0;
		gbc_lblDatabaseType.gridy = 0;
		credentialsPanel.add(lblDatabaseType, gbc_lblDatabaseType);
		
		comboDatabaseType = new JComboBox();
		comboDatabaseType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComboBox cb = (JComboBox)e.getSource();
				// Index 0 maps to type 1. updateServerType may replace the host, port and
				// credential fields with the defaults for the new type.
				int newServerType = cb.getSelectedIndex() + 1;
				updateServerType(newServerType);
			}
		});
		// The order of these entries defines the type numbers used everywhere else on the page, so
		// reordering them changes which type gets saved.
		comboDatabaseType.setModel(new DefaultComboBoxModel(new String[] {"CatDV Server built-in database", "MySQL", "Oracle", "Microsoft SQL Server"}));
		GridBagConstraints gbc_comboDatabaseType = new GridBagConstraints();
		gbc_comboDatabaseType.anchor = GridBagConstraints.WEST;
		gbc_comboDatabaseType.insets = new Insets(0, 5, 8, 0);
		gbc_comboDatabaseType.gridx = 1;
		gbc_comboDatabaseType.gridy = 0;
		credentialsPanel.add(comboDatabaseType, gbc_comboDatabaseType);
		
		JLabel lblHostname = new JLabel("Hostname");
		GridBagConstraints gbc_lblHostname = new GridBagConstraints();
		gbc_lblHostname.anchor = GridBagConstraints.EAST;
		gbc_lblHostname.insets = new Insets(0, 0, 8, 8);
		gbc_lblHostname.gridx = 0;
		gbc_lblHostname.gridy = 1;
		credentialsPanel.add(lblHostname, gbc_lblHostname);
		
		JPanel panelHost = new JPanel();
		FlowLayout flowLayout_2 = (FlowLayout)panelHost.getLayout();
		flowLayout_2.setVgap(2);
		flowLayout_2.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panelHost = new GridBagConstraints();
		gbc_panelHost.insets = new Insets(0, 0, 8, 0);
		gbc_panelHost.fill = GridBagConstraints.BOTH;
		gbc_panelHost.gridx = 1;
		gbc_panelHost.gridy = 1;
		credentialsPanel.add(panelHost, gbc_panelHost);
		
		txtHostname = new JTextField();
		panelHost.add(txtHostname);
		txtHostname.setColumns(24);
		
		JLabel lblPort = new JLabel("Port");
		panelHost.add(lblPort);
		
		txtPort = new JTextField();
		panelHost.add(txtPort);
		txtPort.setColumns(10);
		
		JLabel lblUsername = new JLabel("Username");
		GridBagConstraints gbc_lblUsername = new GridBagConstraints();
		gbc_lblUsername.anchor = GridBagConstraints.EAST;
		gbc_lblUsername.insets = new Insets(0, 0, 8, 8);
		gbc_lblUsername.gridx = 0;
		gbc_lblUsername.gridy = 2;
		credentialsPanel.add(lblUsername, gbc_lblUsername);
		
		JPanel panel_1 = new JPanel();
		FlowLayout flowLayout_4 = (FlowLayout)panel_1.getLayout();
		flowLayout_4.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panel_1 = new GridBagConstraints();
		gbc_panel_1.insets = new Insets(0, 0, 8, 0);
		gbc_panel_1.fill = GridBagConstraints.BOTH;
		gbc_panel_1.gridx = 1;
		gbc_panel_1.gridy = 2;
		credentialsPanel.add(panel_1, gbc_panel_1);
		
		txtUsername = new JTextField();
		panel_1.add(txtUsername);
		txtUsername.setColumns(16);
		
		JLabel lblPassword = new JLabel("Password");
		panel_1.add(lblPassword);
		
		txtPassword = new JPasswordField();
		panel_1.add(txtPassword);
		txtPassword.setColumns(10);
		
		JLabel lblDatabase = new JLabel("Database");
		GridBagConstraints gbc_lblDatabase = new GridBagConstraints();
		gbc_lblDatabase.anchor = GridBagConstraints.EAST;
		gbc_lblDatabase.insets = new Insets(0, 0, 8, 8);
		gbc_lblDatabase.gridx = 0;
		// Row 3 of this panel stays empty and has weight 1.0, so any spare space sits above the
		// database row and the buttons.
		gbc_lblDatabase.gridy = 4;
		credentialsPanel.add(lblDatabase, gbc_lblDatabase);
		
		txtDatabase = new JTextField();
		GridBagConstraints gbc_txtDatabase = new GridBagConstraints();
		gbc_txtDatabase.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtDatabase.insets = new Insets(0, 5, 8, 8);
		gbc_txtDatabase.gridx = 1;
		gbc_txtDatabase.gridy = 4;
		credentialsPanel.add(txtDatabase, gbc_txtDatabase);
		txtDatabase.setColumns(10);
		
		JPanel actioBtnsPanel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) actioBtnsPanel.getLayout();
		flowLayout.setAlignment(FlowLayout.RIGHT);
		GridBagConstraints gbc_actioBtnsPanel = new GridBagConstraints();
		gbc_actioBtnsPanel.anchor = GridBagConstraints.NORTH;
		gbc_actioBtnsPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_actioBtnsPanel.gridx = 1;
		gbc_actioBtnsPanel.gridy = 5;
		credentialsPanel.add(actioBtnsPanel, gbc_actioBtnsPanel);
		
		btnApply = new JButton("Apply");
		actioBtnsPanel.add(btnApply);
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Passes no callback and allows messages, so a changed connection can prompt for a
				// restart once the status check succeeds.
				apply(null, false);
			}
		});
		
		JPanel schemaPanel = new JPanel();
		GridBagConstraints gbc_schemaPanel = new GridBagConstraints();
		gbc_schemaPanel.anchor = GridBagConstraints.WEST;
		gbc_schemaPanel.insets = new Insets(4, 4, 8, 4);
		gbc_schemaPanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_schemaPanel.gridx = 0;
		gbc_schemaPanel.gridy = 2;
		add(schemaPanel, gbc_schemaPanel);
		schemaPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Database Schema", TitledBorder.LEADING, TitledBorder.TOP, schemaPanel.getFont().deriveFont(schemaPanel.getFont().getStyle() | Font.BOLD), null));
		GridBagLayout gbl_schemaPanel = new GridBagLayout();
		gbl_schemaPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0};
		gbl_schemaPanel.columnWidths = new int[]{0, 0, 0, 0};
		gbl_schemaPanel.rowHeights = new int[]{0, 0};
		schemaPanel.setLayout(gbl_schemaPanel);
		
		JLabel lblInstalledSchema = new JLabel("Installed Version");
		GridBagConstraints gbc_lblInstalledSchema = new GridBagConstraints();
		gbc_lblInstalledSchema.anchor = GridBagConstraints.WEST;
		gbc_lblInstalledSchema.insets = new Insets(6, 8, 8, 8);
		gbc_lblInstalledSchema.gridx = 0;
		gbc_lblInstalledSchema.gridy = 0;
		schemaPanel.add(lblInstalledSchema, gbc_lblInstalledSchema);
		
		txtInstalledSchema = new JTextField();
		// Placeholder text; setStatus replaces it with the installed version or with Unknown.
		txtInstalledSchema.setText("XXXXXXXXXXXXXX");
		txtInstalledSchema.setEditable(false);
		GridBagConstraints gbc_txtInstalledSchema = new GridBagConstraints();
		gbc_txtInstalledSchema.anchor = GridBagConstraints.WEST;
		gbc_txtInstalledSchema.insets = new Insets(6, 6, 8, 8);
		gbc_txtInstalledSchema.gridx = 1;
		gbc_txtInstalledSchema.gridy = 0;
		schemaPanel.add(txtInstalledSchema, gbc_txtInstalledSchema);
		txtInstalledSchema.setColumns(10);
		
		JLabel lblCorrectSchema = new JLabel("Correct Version");
		GridBagConstraints gbc_lblCorrectSchema = new GridBagConstraints();
		gbc_lblCorrectSchema.anchor = GridBagConstraints.WEST;
		gbc_lblCorrectSchema.insets = new Insets(6, 6, 8, 8);
		gbc_lblCorrectSchema.gridx = 2;
		gbc_lblCorrectSchema.gridy = 0;
		schemaPanel.add(lblCorrectSchema, gbc_lblCorrectSchema);
		
		txtCorrectschema = new JTextField();
		txtCorrectschema.setText("XXXXXXXXXX");
		txtCorrectschema.setEditable(false);
		GridBagConstraints gbc_txtLatestschema = new GridBagConstraints();
		gbc_txtLatestschema.anchor = GridBagConstraints.WEST;
		gbc_txtLatestschema.insets = new Insets(6, 6, 8, 0);
		gbc_txtLatestschema.gridx = 3;
		gbc_txtLatestschema.gridy = 0;
		schemaPanel.add(txtCorrectschema, gbc_txtLatestschema);
		txtCorrectschema.setColumns(10);
		
		JPanel panel = new JPanel();
		FlowLayout flowLayout_3 = (FlowLayout) panel.getLayout();
		flowLayout_3.setAlignment(FlowLayout.RIGHT);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.fill = GridBagConstraints.HORIZONTAL;
		gbc_panel.anchor = GridBagConstraints.WEST;
		gbc_panel.gridwidth = 4;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 1;
		schemaPanel.add(panel, gbc_panel);
		
		btnInstallSchema = new JButton("Install Database");
		btnInstallSchema.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// apply writes the current fields into serverConfig before the schema work starts,
				// so installOrUpdateSchema connects with the values on screen. The status check
				// that apply starts may still be running at this point.
				apply(null, false);
				installOrUpdateSchema();
			}
		});
		// Both schema buttons start disabled; setStatus enables them from the requiresInstall and
		// requiresUpdate flags.
		btnInstallSchema.setEnabled(false);
		panel.add(btnInstallSchema);
		
		btnUpdateDatabase = new JButton("Update Database");
		btnUpdateDatabase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				apply(null, false);
				installOrUpdateSchema();
			}
		});
		btnUpdateDatabase.setEnabled(false);
		panel.add(btnUpdateDatabase);
		
		panelMySQLDumpPath = new JPanel();
		panelMySQLDumpPath.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "MySQL Dump Path", TitledBorder.LEADING, TitledBorder.TOP, panelMySQLDumpPath.getFont().deriveFont(panelMySQLDumpPath.getFont().getStyle() | Font.BOLD), null));
		GridBagConstraints gbc_mysqlDumpPanel = new GridBagConstraints();
		gbc_mysqlDumpPanel.fill = GridBagConstraints.BOTH;
		gbc_mysqlDumpPanel.gridx = 0;
		gbc_mysqlDumpPanel.gridy = 3;
		add(panelMySQLDumpPath, gbc_mysqlDumpPanel);
		GridBagLayout gbl_mysqlDumpPanel = new GridBagLayout();
		gbl_mysqlDumpPanel.columnWidths = new int[]{0, 0, 0, 0};
		gbl_mysqlDumpPanel.rowHeights = new int[]{0, 0};
		gbl_mysqlDumpPanel.columnWeights = new double[]{0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_mysqlDumpPanel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		panelMySQLDumpPath.setLayout(gbl_mysqlDumpPanel);
		
		JLabel lblMysqldumpPath = new JLabel("mysqldump");
		GridBagConstraints gbc_lblMysqldumpPath = new GridBagConstraints();
		gbc_lblMysqldumpPath.anchor = GridBagConstraints.EAST;
		gbc_lblMysqldumpPath.insets = new Insets(6, 8, 6, 8);
		gbc_lblMysqldumpPath.gridx = 0;
		gbc_lblMysqldumpPath.gridy = 0;
		panelMySQLDumpPath.add(lblMysqldumpPath, gbc_lblMysqldumpPath);
		
		txtMySQLDump = new JTextField();
		// Read-only, so the path changes only through the Choose dialog.
		txtMySQLDump.setEditable(false);
		GridBagConstraints gbc_txtMysqldumppath = new GridBagConstraints();
		gbc_txtMysqldumppath.insets = new Insets(0, 0, 0, 8);
		gbc_txtMysqldumppath.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtMysqldumppath.gridx = 1;
		gbc_txtMysqldumppath.gridy = 0;
		panelMySQLDumpPath.add(txtMySQLDump, gbc_txtMysqldumppath);
		txtMySQLDump.setColumns(10);
		
		JButton btnBrowse = new JButton("Choose");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				browseForMySQLPath();
			}
		});
		GridBagConstraints gbc_btnBrowse = new GridBagConstraints();
		gbc_btnBrowse.insets = new Insets(6, 2, 6, 4);
		gbc_btnBrowse.gridx = 2;
		gbc_btnBrowse.gridy = 0;
		panelMySQLDumpPath.add(btnBrowse, gbc_btnBrowse);
		
	}

	public void load(ServerPreferences prefs) {
		// A missing prefs string gives null, which the code below treats as having no prefs.
		DbConnectionInfo prefsConnInfo = prefs.database != null ? new DbConnectionInfo(prefs.database) : null;
		DbConnectionInfo configConnInfo = serverConfig.getDbConnectionInfo();
		
		// Prefs take priority over the server config, except when they are sample prefs
		DbConnectionInfo dbConnectionInfo;
		// Sample prefs give way to the server config. When there is neither usable prefs nor
		// config, a default DbConnectionInfo is used.
		if (prefsConnInfo == null || prefs.isSample) {
			dbConnectionInfo = configConnInfo != null ? configConnInfo : new DbConnectionInfo();
		}
		else {
			dbConnectionInfo = prefsConnInfo;
		}
		
		// Type 2 selects index 1. The index is set before the text fields because any action event
		// it fires runs updateServerType and refills them; the setText calls that follow then take
		// effect.
		comboDatabaseType.setSelectedIndex(dbConnectionInfo.ServerType - 1);
		txtHostname.setText(dbConnectionInfo.Host);
		txtPort.setText(dbConnectionInfo.Port);
		txtUsername.setText(dbConnectionInfo.Username);
		txtPassword.setText(dbConnectionInfo.Password);
		txtDatabase.setText(dbConnectionInfo.Database);
		txtMySQLDump.setText(serverConfig.getMySQLDump());
		
		// Update controls
		updateControls(dbConnectionInfo);

		// If prefs and server config don't match, update the server config to match prefs
		if (prefsConnInfo == null || configConnInfo == null || !prefsConnInfo.equals(configConnInfo)) {
			// suppressMessages is true, so no restart prompt appears during loading while apply
			// pushes the displayed values into the config and the prefs.
			apply(null, true);
		}
		
		// Refreshes the status in every case, including when no sync was needed.
		updateStatus(null);
	}

	public void update(Observable observable, Object arg) {
		// Reads the status directly on the calling thread with both flags false, whereas
		// updateStatus passes true for both and runs in the background.
		setStatus(StatusMonitor.getInstance().getDbServerStatus(false, false));
	}

	/**
	 * apply runs first, and on failure the status flags choose the next step. successCallback is
	 * called only after a passing check or a successful schema install or update; a cancelled
	 * dialog or a failure leaves the user on this page.
	 */
	public void onNext(final SetupForm.Callback successCallback) {
		apply(new SetupForm.Callback() {
			public void complete(boolean successs) {
				if (!successs) {
					// Deal with pending db migration
					if (dbServerStatus.requiresInstall) {
						if (MessageBox.askOKCancel(parent, "Install database schema", "Setup will now install the CatDV database schema.")) {
							// installOrUpdateSchema returns once the schema work is done, but the
							// status refresh it starts finishes later, so the callback does not
							// wait for that refresh.
							if (installOrUpdateSchema()) {
								successCallback.complete(true);
							}
						}
					}
					else if (dbServerStatus.requiresUpdate) {
						if (MessageBox.askOKCancel(parent, "Update database schema", "Setup will now update the CatDV database schema.")) {
							if (installOrUpdateSchema()) {
								successCallback.complete(true);
							}
						}
					}
					else {
						// When neither flag is set, the status label text, for example Not
						// Connected, is shown as the error.
						MessageBox.showMessage(SetupForm_Database.this, "Error", lblStatusText.getText());
					}
				}
				else {
					successCallback.complete(true);
				}
			}
		}, false);
	}

	protected void apply(final SetupForm.Callback callback, final boolean suppressMessages) {
		// For example, index 3 is stored as type 4.
		int serverType = comboDatabaseType.getSelectedIndex() + 1;
		DbConnectionInfo dbConnInfo = new DbConnectionInfo();
		dbConnInfo.ServerType = serverType;
		dbConnInfo.Host = txtHostname.getText();
		dbConnInfo.Port = txtPort.getText();
		dbConnInfo.Username = txtUsername.getText();
		dbConnInfo.Password = txtPassword.getText();
		dbConnInfo.Database = txtDatabase.getText();
		// The config is updated before any check runs, so even a connection that fails the check
		// is stored.
		serverConfig.setDbConnectionInfo(dbConnInfo);
		serverConfig.setMySQLDump(txtMySQLDump.getText());
		
		// Reset here so that a flag left by an earlier apply cannot trigger a prompt.
		restartRequired = false;
		
		ServerPreferences prefs = parent.getServerPreferences();
		
		// Compared in its prefs-string form. A null or different string saves the preferences and
		// sets restartRequired.
		if (prefs.database == null || !prefs.database.equals(dbConnInfo.getPrefsString())) {
			prefs.database = dbConnInfo != null ? dbConnInfo.getPrefsString() : "";
			parent.saveServerPreferences();
			
			// Changing db requires a server restart
			restartRequired = true;
		}
		
		updateStatus(new SetupForm.Callback() {
			public void complete(boolean success) {
				if (success) {
					// If db connection changed, CatDV Server will need restarting
					if (restartRequired && StatusMonitor.getInstance().getServerStatus(false, false).status != 3 && !suppressMessages) {
						if (MessageBox.askYesNo(parent, "Restart Required",
								"Changes will not take effect until CatDV Server is restarted. Restart Now?")) {
							ProcessUtils.restartCatDVServer(parent);
						}
					}
				}

				if (callback != null) {
					// The callback gets true only for status 1, whatever the outcome of the
					// restart prompt.
					callback.complete(dbServerStatus.status == 1);
				}
			}
		});
	}
	
	protected void updateServerType(int newServerType) {
		DbConnectionInfo dbConnectionInfo = serverConfig.getDbConnectionInfo();
		// Keeps the configured values when the type is unchanged and the port field has text.
		// Otherwise DbConnectionInfo(newServerType) supplies the defaults, for example when
		// switching from type 1 to type 3 or when reselecting a type while the port is empty.
		if (newServerType != dbConnectionInfo.ServerType || txtPort.getText().length() == 0) {
			dbConnectionInfo = new DbConnectionInfo(newServerType);
		}
		txtHostname.setText(dbConnectionInfo.Host);
		txtPort.setText(dbConnectionInfo.Port);
		txtUsername.setText(dbConnectionInfo.Username);
		txtPassword.setText(dbConnectionInfo.Password);
		txtDatabase.setText(dbConnectionInfo.Database);
		
		// Update controls
		updateControls(dbConnectionInfo);
	}

	private void updateControls(DbConnectionInfo dbConnectionInfo) {
		// Type 1 is the built-in database, type 2 is MySQL
		txtHostname.setEnabled(dbConnectionInfo.ServerType != 1);
		txtPort.setEnabled(dbConnectionInfo.ServerType != 1);
		txtUsername.setEnabled(dbConnectionInfo.ServerType != 1);
		txtPassword.setEnabled(dbConnectionInfo.ServerType != 1);
		panelMySQLDumpPath.setVisible(dbConnectionInfo.ServerType == 2);
	}
	
	/** @return whether the schema was installed or updated; a failure has been reported */
	private boolean installOrUpdateSchema() {
		boolean installed = false;
		try {
			// Uses serverConfig rather than the fields, so callers run apply first.
			DbManager dbMgr = DbManager.create(parent, serverConfig.getDbConnectionInfo());
			// Passes the installed version from the last status check, so that status needs to be
			// current.
			dbMgr.installOrUpdateSchema(dbServerStatus.installedSchema);
			installed = true;
			// The status refresh runs in the background, so this method returns true before the
			// refresh ends.
			updateStatus(null);
		}
		catch (Exception ex) {
			// Every exception is reported here and false is returned, so callers do not report it
			// again.
			MessageBox.reportError(this, "Failed to install/update database", ex);
		}
		return installed;
	}
	
	private void browseForMySQLPath() {
		JFileChooser fileBrowser = new JFileChooser(txtMySQLDump.getText());
		fileBrowser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileBrowser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileBrowser.setDialogTitle("Locate mysqldump executatable");
		
		int result = fileBrowser.showDialog(getParent(), "Choose");
		if (result == JFileChooser.APPROVE_OPTION) {
			// Only an approved choice overwrites the path; cancelling keeps the old one.
			txtMySQLDump.setText(fileBrowser.getSelectedFile().getAbsolutePath());
		}
	}
	
	public void updateStatus(final SetupForm.Callback callback) {
		InlineWorker<Void> updateStatusWorker = new InlineWorker<Void>() {

			private StatusMonitor.DbServerStatus updatedStatus;
			
			protected Void doInBackground() throws Exception {
				// The blocking status query runs off the calling thread. If it throws,
				// updatedStatus stays null.
				updatedStatus = StatusMonitor.getInstance().getDbServerStatus(true, true);
				return null;
			}

			protected void taskComplete(boolean success, Void result, Exception error) {
				// Restores the cursor that updateStatus set to the wait cursor.
				setCursor(Cursor.getDefaultCursor());

				if (updatedStatus == null) {
					// A failed or empty query is shown as status 0, so setStatus always receives a
					// value.
					updatedStatus = new StatusMonitor.DbServerStatus(0, "Not Connected");
				}
				setStatus(updatedStatus);

				if (callback != null) {
						// Reads dbServerStatus after setStatus has run, so it tests the new
						// result.
						callback.complete(dbServerStatus.status == 1);
				}
			}
		};
		
		// Execute db access on a background thread
		updateStatusWorker.execute();
		
		// In the meantime, update UI
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Shown until taskComplete replaces it through setStatus.
		lblStatusText.setText("Connecting...");
		lblDetailedMessage.setText("");
	}

	public int getStatus() {
		// Returns 0 when no status is held.
		return dbServerStatus == null ? 0 : dbServerStatus.status;
	}

	private void setStatus(StatusMonitor.DbServerStatus status) {
		dbServerStatus = status;
		
		lblStatusText.setText(dbServerStatus.message);
		// Newlines become <br/> inside an html label so multi-line details show on separate lines;
		// for example, details with one newline display as two lines. The tooltip below keeps the
		// raw text.
		lblDetailedMessage.setText("<html>" + dbServerStatus.details.replace("\n", "<br/>") + "</html>");
		lblStatusText.setToolTipText(dbServerStatus.details); 
		btnInstallSchema.setEnabled(dbServerStatus.requiresInstall);
		btnUpdateDatabase.setEnabled(dbServerStatus.requiresUpdate);
		txtInstalledSchema.setText(dbServerStatus.installedSchema != null ? dbServerStatus.installedSchema : "Unknown");
		// The correct-version field always shows this fixed text, whatever the status says.
		txtCorrectschema.setText("4.54");
		
		// Notifies the parent form after every status change, including the fallback status from a
		// failed query.
		parent.onStatusUpdated();
	}
}
