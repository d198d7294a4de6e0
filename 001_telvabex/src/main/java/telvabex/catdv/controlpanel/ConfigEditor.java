/*
 * Shows a modal dialog that edits the server's stored preferences across tabs for general options,
 * web interfaces, LDAP, Pegasus features and the client license server. The constructor builds
 * every control and then copies the values of the ServerPreferences singleton into them. Save
 * copies the controls back into that same object, saves it and asks the database manager to drop
 * its cached settings. The LDAP tab exists only for some server editions, so each use of its panel
 * checks for null. Pasting a license parses clipboard text into the user and code fields and
 * refreshes the read-only description.
 */
package telvabex.catdv.controlpanel;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import telvabex.catdv.controlpanel.data.DbManager;
import telvabex.catdv.controlpanel.logic.LicenceManager;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.catdv.server.model.UserMessageException;
import telvabex.common.laf.CatDVLookAndFeel;
import telvabex.util.ButtonPanel;
import telvabex.util.GridBagHelper;
import telvabex.util.MessageBox;
import telvabex.util.Platform;
import telvabex.util.Timestamp;

public class ConfigEditor extends JDialog {

	/**
	 * Supplies the database connection details that savePropsFile uses to clear the server's
	 * cached settings after a save.
	 */
	private ServerConfiguration	serverConfig;
	/**
	 * Set in loadPropsFile from ServerPreferences.getInstance(); savePropsFile writes the controls
	 * back into this same object and then saves it.
	 */
	private ServerPreferences	prefs;

	private JTabbedPane tabPane;
	private	JTextArea otherArea;
    private JButton okBtn;
    private JButton cancelBtn;
    private JCheckBox anonymousChk;
    private JCheckBox recycleChk;
    private JCheckBox extraDetailsChk;
    private JCheckBox housekeepingChk;
    private JCheckBox rolesChk;
    private JCheckBox webDownloadProxiesChk;
    private JCheckBox webDownloadOriginalsChk;
    private JCheckBox webUploadsChk;
    private JComboBox timestampCombo;
    /**
     * Both radios share one ButtonGroup, so only one can be selected; loadPropsFile always selects
     * one of them.
     */
    private JRadioButton timestamp12Radio,timestamp24Radio;
    /**
     * Stays null when the server edition is 1, because buildPanel then never creates the LDAP tab.
     */
    private LDAPConfigPanel ldapPanel;
    private JTextField webUploadPathField;
    private JTextField webProxyPathField;
    private JTextField ffmpegPathField;
    private JTextField sharedLinkUrlField;
    private JCheckBox fullTextIndexingChk;
    private JCheckBox fullTextMatchWholeWordsChk;
    private JCheckBox detailedLogginsChk;
    private JCheckBox accessControlListsChk;
    private JTextField clientUserField;
    private JTextField clientRegField;
    private JTextField	clientDetailsField;

    /**
     * Kept only so savePropsFile can pass it to DbManager.create.
     */
    private Frame	parent;
    
    /**
     * Labels for the date-format combo. A label's index is the value stored in the low bits of the
     * timestamp format, so reordering them would change what saved values mean.
     */
    private String[] dateFormats = new String[5];

	public ConfigEditor ( Frame parent, ServerConfiguration serverConfig ) {
		// Modal, so the caller blocks until okPressed or Cancel disposes the dialog.
		super ( parent, "Edit Server Config", true );

		dateFormats[0] = "Day/Month/Year";
		dateFormats[1] = "Month/Day/Year";
		dateFormats[2] = "Year/Month/Day";
		dateFormats[3] = "Month Day, Year";
		dateFormats[4] = "YYYY-MM-DD";
		
		this.parent = parent;
		
		Timestamp.setFormat ( 19 );
		
		this.serverConfig = serverConfig;
		
		// buildPanel must run before loadPropsFile, because loading writes into the controls that
		// buildPanel creates.
		buildPanel();
		loadPropsFile();
		

		setMinimumSize ( new Dimension(620,512) );
	}

	/**
	 * The defaults set here, such as recycle bin and roles checked, only last until loadPropsFile
	 * overwrites them with the saved values.
	 */
	private void buildPanel() {
		
		anonymousChk = new JCheckBox ( "Allow anonymous access (requires 'Anonymous' user)" );
		anonymousChk.setToolTipText ( "Enable auto-login as 'Anonymous' user (You must create a user called 'Anonymous' and set appropriate permissions on that user)" );
		
		housekeepingChk = new JCheckBox ( "Perform housekeeping" );
		housekeepingChk.setToolTipText ( "Automatically perform housekeeping when server starts up" );
		
		recycleChk = new JCheckBox ( "Use recycle bin" );
		recycleChk.setSelected ( true );
		recycleChk.setToolTipText ( "Automatically move deleted clips and catalogs to a special 'recycle bin' catalog" );
		
		extraDetailsChk = new JCheckBox ( "Extra catalog details" );
		extraDetailsChk.setSelected (false );
		extraDetailsChk.setToolTipText ( "Show date range and type of clips when listing catalogs (but at cost of reduced performance)" );
		
		rolesChk = new JCheckBox ( "Use roles" );
		rolesChk.setToolTipText ( "Use new role-based permissions (requires CatDV 9 client)" );
		rolesChk.setSelected ( true );
		
		otherArea = new JTextArea ( 2, 35 );

		timestampCombo = new JComboBox(dateFormats);
		timestamp12Radio = new JRadioButton ( "12 hour" );
		timestamp24Radio = new JRadioButton ( "24 hour" );
		ButtonGroup grp = new ButtonGroup();
		grp.add ( timestamp12Radio );
		grp.add ( timestamp24Radio );
		
		webDownloadProxiesChk = new JCheckBox ( "Allow Proxy Downloads" );
		webDownloadProxiesChk.setToolTipText ( "Allow web clients to download proxies files" );
		webDownloadOriginalsChk = new JCheckBox ( "Allow Original Downloads" );
		webDownloadOriginalsChk.setToolTipText ( "Allow web clients to download original media files if available" );
		webUploadsChk = new JCheckBox ( "Allow Uploads" );
		webUploadsChk.setToolTipText ( "Allow web clients to upload media files to server" );
		// Keeps the upload folder editable only while uploads are allowed. enableFields repeats
		// this after loading, because setSelected does not fire action events.
		webUploadsChk.addActionListener ( new ActionListener() {
			public void actionPerformed ( ActionEvent e ) { webUploadPathField.setEnabled(webUploadsChk.isSelected()); }
		});
		webUploadPathField = new JTextField ( 35 );
		webUploadPathField.setToolTipText ( "Folder where files from the WebClient will be uploaded" );
		webProxyPathField = new JTextField ( 35 );
		webProxyPathField.setToolTipText ( "Root folder of desktop streaming proxy media" );
		ffmpegPathField = new JTextField ( 35 );
		ffmpegPathField.setToolTipText ( "Path to ffmpeg executable. Enables subclip media download" );
		sharedLinkUrlField = new JTextField ( 35 );
		sharedLinkUrlField.setToolTipText ( "URL of publicly visible CatDV website where external users can view shared links" );
		
		fullTextIndexingChk  = new JCheckBox ( "Enable Full-text Indexing to accelerate free-text searches" );
		fullTextIndexingChk.setToolTipText ( "Enable Full-text Indexing to accelerate free-text searches" );
		fullTextMatchWholeWordsChk  = new JCheckBox ( "Full-text searches only matches against complete words" );
		fullTextMatchWholeWordsChk.setToolTipText ( "Make full-text searches only match against whole words (if not set searches include words that begin with the search term)." );
		detailedLogginsChk = new JCheckBox ( "Enable more detailed logging including field-level change logging" );
		detailedLogginsChk.setToolTipText ( "Enable more detailed logging including field-level change logging" );
		accessControlListsChk = new JCheckBox ( "Enable Access Control List based security" );
		accessControlListsChk.setToolTipText ( "Enable Access Control List based security" );
		
		clientUserField = new JTextField(28);
		clientUserField.setToolTipText ( "User name for client license, if using server as a license server" );
		clientRegField = new JTextField(28);
		clientRegField.setToolTipText ( "CatDV Pro client registration code, if using server as a license server" );
		clientDetailsField = new JTextField ( 36 );
		// Read-only; it is filled only with the description that LicenceManager builds from the
		// user and code fields.
		clientDetailsField.setEditable ( false );

		okBtn = new JButton("Save");
		okBtn.addActionListener ( new ActionListener() { 
			public void actionPerformed ( ActionEvent ev ) { okPressed(); } 
		} );
		
		cancelBtn = new JButton("Cancel");
		cancelBtn.addActionListener ( new ActionListener() { 
			public void actionPerformed ( ActionEvent ev ) { dispose(); } 
		} );
		// Pressing Enter anywhere in the dialog triggers Save.
		getRootPane().setDefaultButton ( okBtn );
		
		tabPane = new JTabbedPane();

		JPanel advancedPanel = new JPanel();
		tabPane.add ( "CatDV Server", advancedPanel );
		GridBagHelper gbh = new GridBagHelper ( advancedPanel );
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.constraints.anchor = GridBagConstraints.NORTHWEST;
		gbh.add ( "Options:" );
		gbh.constraints.weightx = 1;
		gbh.flowLeft();
		gbh.addFlowed ( anonymousChk );
		gbh.addFlowed ( recycleChk );
		gbh.addFlowed ( extraDetailsChk );
		gbh.nextRow();
		gbh.nextColumn();
		// Places the second row of options under the first with no top gap; the inset goes back to
		// 4 before the Other row.
		gbh.constraints.insets.top = 0;
		gbh.flowLeft();
		gbh.addFlowed ( housekeepingChk );
		gbh.addFlowed ( rolesChk );
		gbh.nextRow();
		gbh.constraints.insets.top = 4;
		gbh.constraints.weightx = 0;
		gbh.add ( "Other:" );
		JScrollPane sp = new JScrollPane ( otherArea );
		sp.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS );
		gbh.constraints.fill = GridBagConstraints.BOTH;
		gbh.constraints.weightx = 1;
		gbh.constraints.weighty = 1;
		// The text area gets both weights so it takes the spare space; the weights are reset right
		// after so later rows do not stretch.
		gbh.addRow ( sp );
		gbh.constraints.weightx = 0;
		gbh.constraints.weighty = 0;

		JPanel webAppPanel = new JPanel();
		tabPane.add ( "Web Interfaces", webAppPanel );
		gbh = new GridBagHelper ( webAppPanel );
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.constraints.anchor = GridBagConstraints.NORTHWEST;
		gbh.add ( "Date format:" );
		gbh.constraints.weightx = 1;
		gbh.flowLeft();
		gbh.addFlowed ( timestampCombo );
		gbh.addFlowed ( timestamp12Radio );
		gbh.addFlowed ( timestamp24Radio );
		gbh.nextRow();
		gbh.add ( "Media Options:" );
		gbh.flowLeft();
		gbh.addFlowed ( webDownloadProxiesChk );
		gbh.addFlowed ( webDownloadOriginalsChk );
		gbh.addFlowed ( webUploadsChk );
		gbh.nextRow();
		gbh.add ( "Upload Folder:" );
		gbh.constraints.weightx = 1;
		gbh.add ( webUploadPathField );
		gbh.nextRow();
		gbh.add ( "Desktop Streaming Proxies:" );
		gbh.constraints.weightx = 1;
		gbh.add ( webProxyPathField );
		gbh.nextRow();
		gbh.add ( "FFMPEG Executable:" );
		gbh.constraints.weightx = 1;
		gbh.add ( ffmpegPathField );
		gbh.nextRow();
		gbh.add ( "Shared Link URL:" );
		gbh.constraints.weightx = 1;
		gbh.add ( sharedLinkUrlField );
		gbh.nextRow();
		// An empty last row with vertical weight takes the spare height, which keeps the fields
		// above it together at the top.
		gbh.constraints.weighty = 1;
		gbh.add ( "" );

		// The LDAP tab is added for every server edition except 1.
		if ( StatusMonitor.getInstance().getServerEdition() != 1 ) {
			ldapPanel = new LDAPConfigPanel(this);
			tabPane.add ( "LDAP", ldapPanel );
		}
		
		JButton pasteBtn = new JButton("Paste");
		pasteBtn.addActionListener ( new ActionListener() {
			public void actionPerformed ( ActionEvent ev ) { pasteClientLicense(); }
		});

		JPanel pegasusPanel = new JPanel();
		tabPane.add ( "Pegasus Features", pegasusPanel );
		gbh = new GridBagHelper ( pegasusPanel );
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.constraints.anchor = GridBagConstraints.NORTHWEST;
		gbh.add ( "Full-text Indexing:" );
		gbh.constraints.weightx = 2;
		gbh.add ( fullTextIndexingChk );
		gbh.nextRow();
		gbh.add ( "Match Whole Words:" );
		gbh.constraints.weightx = 2;
		gbh.add ( fullTextMatchWholeWordsChk );
		gbh.nextRow();
		gbh.add ( "Enhanced Logging:" );
		gbh.constraints.weightx = 2;
		gbh.add ( detailedLogginsChk );
		gbh.nextRow();
		gbh.add ( "Access Contol Lists:" );
		gbh.constraints.weightx = 2;
		gbh.add ( accessControlListsChk );
		gbh.nextRow();
		gbh.constraints.weighty = 1;
		gbh.add ( "" );
		// At this point the last tab is the Pegasus tab just added, whether or not the LDAP tab
		// exists. It is enabled only for edition 3, but its controls are still loaded and saved.
		tabPane.setEnabledAt( tabPane.getTabCount()-1, StatusMonitor.getInstance().getServerEdition()==3 );

		JPanel licensePanel = new JPanel();
		tabPane.add ( "License Server", licensePanel );
		gbh = new GridBagHelper ( licensePanel );
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.constraints.anchor = GridBagConstraints.NORTHWEST;
		gbh.addRow ( new JLabel ( "<html>This panel is for when you want to use the CatDV Server as a client license server<br>(use the Setup Wizard to enter the main CatDV Server and Web Client license)</html>" ) );
		gbh.add ( "CatDV Pro user name:" );
		gbh.add ( clientUserField );
		gbh.nextRow();
		gbh.add ( "CatDV Pro registration:" );
		gbh.constraints.weightx = 1;
		gbh.add ( clientRegField );
		gbh.constraints.weightx = 0;
		gbh.add ( pasteBtn );
		gbh.nextRow();
		gbh.add ( "License details:" );
		gbh.add ( clientDetailsField, 2,1 );
		gbh.constraints.weighty = 1;
		gbh.add ( "" );

		ButtonPanel btnPanel = new ButtonPanel();
		btnPanel.add ( okBtn );
		btnPanel.add ( cancelBtn );
		btnPanel.addSeparator();
		
		JPanel contentPane = new JPanel();
		contentPane.setBorder ( BorderFactory.createEmptyBorder(8,8,8,8) );
		gbh = new GridBagHelper ( contentPane );
		gbh.constraints.weightx = 1;
		gbh.constraints.weighty = 1;
		gbh.constraints.fill = GridBagConstraints.BOTH;
		gbh.addRow ( tabPane );
		gbh.constraints.weighty = 0;
		gbh.addRow ( btnPanel );

		setContentPane ( contentPane );
	}

	/**
	 * Reads the clipboard and, if it finds license details, copies them into the user and
	 * registration fields and updates the description; otherwise it shows a message and changes
	 * nothing.
	 */
	private void pasteClientLicense() {
		String text = SetupForm_Licensing.getClipboardText();
		if ( text == null ) text = "";
		text = text.trim();

		String user = null;
		String code = null;
		
		// Looks for the registered-to label; the user is the text after it, up to the end of that
		// line.
		int p = text.indexOf("Registered to     : ");
		int offset = "Registered to     : ".length();
		if ( p >= 0 ) {
			user = text.substring(p+offset);
			p = user.indexOf('\n');
			int q = user.indexOf('\r');
			// Cuts at whichever line break comes first. For example, "Bob\r\nRegistration..."
			// gives p=4 for '\n' and q=3 for '\r', so the user becomes "Bob". A '\r' at index 0 is
			// never used as the cut point.
			if ( p < 0 || ( q > 0 && q < p ) )
				p = q;
			if ( p >= 0 )
				user = user.substring(0,p);
		}
		// Same line extraction for the registration code label; both labels may be present in one
		// paste.
		p = text.indexOf("Registration code : ");
		offset = "Registration code : ".length();
		if ( p >= 0 ) {
			code = text.substring(p+offset);
			p = code.indexOf('\n');
			int q = code.indexOf('\r');
			if ( p < 0 || ( q > 0 && q < p ) )
				p = q;
			if ( p >= 0 )
				code = code.substring(0,p);
		}
		
		// With no labels found, a single line with no tabs or line breaks is taken as a code if it
		// has 39 characters and a '-' at index 4, or else as a user name if it is shorter than 50
		// characters.
		if ( user == null && code == null ) {
			if ( text.indexOf('\n') < 0 && text.indexOf('\t') < 0 && text.indexOf('\r') < 0 ) {
				if ( text.length() == 39 && text.charAt(4) == '-' )
					code = text;
				else if ( text.length() < 50 )
					user = text;
			}
		}

		if ( user != null )
			clientUserField.setText(user);
		if ( code != null )
			clientRegField.setText(code);
		
		// The description is built from the current text of both fields, so a pasted code alone is
		// described together with the user name already in its field.
		if ( user == null && code == null )
			MessageBox.showMessage ( this, "Paste code", "No valid license details found in clipboard" );
		else
			clientDetailsField.setText ( LicenceManager.getClientLicenceDescription(clientUserField.getText(),clientRegField.getText()) );
	}

	/**
	 * Copies every saved preference into its control. Any failure is printed and reported, and the
	 * dialog stays open with whatever was filled before the error.
	 */
	private void loadPropsFile() {
		try {
			prefs = ServerPreferences.getInstance();
			anonymousChk.setSelected ( prefs.allowAnonymous );
			recycleChk.setSelected  ( prefs.useRecycleBin );
			extraDetailsChk.setSelected  ( prefs.extraDetails );
			housekeepingChk.setSelected ( prefs.performHousekeeping );
			rolesChk.setSelected  ( prefs.useRoles );
			otherArea.setText ( prefs.otherProperties );
			// The low three bits select the date-format index and a value of 16 or more selects
			// 24-hour time. For example, 18 gives index 2 ("Year/Month/Day") with 24 hour.
			timestampCombo.setSelectedIndex ( prefs.timestampFormat & 7 );
			if ( prefs.timestampFormat >= 16 ) {
				timestamp24Radio.setSelected ( true );
			} else {
				timestamp12Radio.setSelected ( true );
			}
			webDownloadProxiesChk.setSelected ( prefs.enableWebDownloadProxies  );
			webDownloadOriginalsChk.setSelected ( prefs.enableWebDownloadOriginals  );
			webUploadsChk.setSelected ( prefs.enableWebUploads );
			webUploadPathField.setText ( prefs.webUploadPath );
			webProxyPathField.setText ( prefs.webProxyPath );
			ffmpegPathField.setText ( prefs.ffmpegPath );
			sharedLinkUrlField.setText ( prefs.sharedLinkUrl );
			fullTextIndexingChk.setSelected ( prefs.useFullTextIndexing );
			fullTextMatchWholeWordsChk.setSelected ( prefs.fullTextMatchWholeWords );
			accessControlListsChk.setSelected ( prefs.useAccessControlLists );
			detailedLogginsChk.setSelected ( prefs.useEnhancedLogging );
			// Only filled when the LDAP tab was created.
			if ( ldapPanel != null ) {
				ldapPanel.setLDAPUrl ( prefs.ldapUrl );
				ldapPanel.setDirectoryTyp ( prefs.ldapServerType );
				ldapPanel.setRequiredGroup ( prefs.ldapRequiredGroup );
				ldapPanel.setRootDNOptions ( prefs.ldapUseFirstRoot, prefs.ldapRootDN );
				DefaultListModel<ServerPreferences.LDAPMapEntry> ldapGroupMapModel = ldapPanel.getGroupMapModel();
				// Cleared first so the saved mappings are not added after entries that are already
				// in the model.
				ldapGroupMapModel.clear();
				for ( ServerPreferences.LDAPMapEntry entry : prefs.ldapGroupMappings ) {
					ldapGroupMapModel.addElement ( entry );
				}
			}
			clientUserField.setText ( prefs.clientRegUser );
			clientRegField.setText ( prefs.clientRegCode );
			clientDetailsField.setText ( LicenceManager.getClientLicenceDescription(prefs.clientRegUser,prefs.clientRegCode) );
			// Sets the upload folder's enabled state to match the loaded uploads checkbox.
			enableFields();
		} catch ( Throwable ex ) {
			ex.printStackTrace();
			showMessage ( "Error", "Failed to load catdv.properties:\n" + ex  );
		}
	}
	
	/**
	 * Writes every control back into prefs and saves them. Errors from prefs.save propagate to
	 * okPressed, which keeps the dialog open.
	 */
	private void savePropsFile() throws Exception {
		prefs.allowAnonymous = anonymousChk.isSelected();
		prefs.useRecycleBin = recycleChk.isSelected();
		prefs.extraDetails = extraDetailsChk.isSelected();
		prefs.performHousekeeping = housekeepingChk.isSelected();
		prefs.useRoles = rolesChk.isSelected();
		prefs.otherProperties = otherArea.getText();
		// Encodes the timestamp as the combo index plus 16 for 24-hour time. For example, index 1
		// with 24 hour stores 17; loadPropsFile decodes it with &7 and >=16.
		int fmt = timestampCombo.getSelectedIndex(); 
		if ( timestamp24Radio.isSelected() )
			fmt += 16;
		prefs.timestampFormat = fmt;
		prefs.enableWebDownloadProxies = webDownloadProxiesChk.isSelected();
		prefs.enableWebDownloadOriginals = webDownloadOriginalsChk.isSelected();
		prefs.enableWebUploads = webUploadsChk.isSelected();
		prefs.webUploadPath = webUploadPathField.getText();
		prefs.webProxyPath = webProxyPathField.getText();
		prefs.ffmpegPath = ffmpegPathField.getText();
		prefs.sharedLinkUrl = sharedLinkUrlField.getText();
		prefs.useFullTextIndexing = fullTextIndexingChk.isSelected();
		prefs.fullTextMatchWholeWords = fullTextMatchWholeWordsChk.isSelected();
		prefs.useAccessControlLists = accessControlListsChk.isSelected();
		prefs.useEnhancedLogging = detailedLogginsChk.isSelected();
		if ( ldapPanel != null ) {
			prefs.ldapUrl = ldapPanel.getLDAPUrl();
			// When the panel returns a null URL, only ldapUrl is changed and the other LDAP
			// preferences keep their previous values.
			if ( prefs.ldapUrl != null ) {
				prefs.ldapUseFirstRoot = ldapPanel.getUseFirstRoot();
				prefs.ldapRootDN = ldapPanel.getRootDN();
				prefs.ldapServerType = ldapPanel.getDirectoryType();
				prefs.ldapRequiredGroup = ldapPanel.getRequiredGroup();
				// Replaces the whole mapping list with the model's current entries, in model
				// order.
				prefs.ldapGroupMappings.clear();
				for ( int i=0; i<ldapPanel.getGroupMapModel().size(); i++ ) {
					prefs.ldapGroupMappings.add(ldapPanel.getGroupMapModel().get(i));
				}
			}
		}
		prefs.clientRegUser = clientUserField.getText();
		prefs.clientRegCode = clientRegField.getText();
		
		prefs.save(this);

		// Tells the server to drop its cached settings so the new values are read again. Any
		// failure here is ignored, so the save still counts as successful.
		try {
			DbManager dbMgr = DbManager.create(parent, serverConfig.getDbConnectionInfo());
			dbMgr.invalidateSettingsCache();
		} catch (Exception ex ) {
			// ignore
		}
	}

    /**
     * Applies to the upload folder field the same rule the uploads checkbox listener applies.
     */
    private void enableFields() {
		webUploadPathField.setEnabled ( webUploadsChk.isSelected() );
	}

    /**
     * Closes the dialog only when saving succeeds; otherwise it reports the error and leaves the
     * edits in place to retry.
     */
    private void okPressed() {
		try {
			savePropsFile();
			dispose();
		} catch ( Throwable ex ) {
			ex.printStackTrace();
			String msg = "Failed to save: ";
			// A UserMessageException's own message is shown as it is. Other errors show their
			// toString, plus an administrator hint on Windows.
			if ( ex instanceof UserMessageException )
				msg += ex.getMessage();
			else {
				msg += ex.toString();
				if ( Platform.isWindows() )
					msg += "\n(Try running the control panel as administrator.)";
			}
			showMessage ( "Error", msg );
		}
	}

	/**
	 * Shows the native file dialog, starting at the given path when it is not blank, and returns
	 * null if the user cancels.
	 */
	private File chooseFile ( String prompt, String path ) {
		File defaultFile = ( path != null && path.trim().length() > 0 ) ? new File(path) : null;
		
		// Makes the native dialog on macOS pick files, not folders.
		System.setProperty ( "apple.awt.fileDialogForDirectories", "false" );
		FileDialog dlg = new FileDialog ( (Frame)getOwner(), prompt, FileDialog.LOAD );
		if ( defaultFile != null ) {
			dlg.setDirectory(defaultFile.getParent() );
			dlg.setFile ( defaultFile.getName() );
		} else
			dlg.setDirectory ( "" );
		dlg.show();
		String dir = dlg.getDirectory();
		String file = dlg.getFile();
		// A null file name means the dialog was cancelled.
		if ( file == null )
			return null;
		else
			return new File(dir,file);
	}

	
	/**
	 * On macOS, uses the native dialog with the folder-picking property set from the directory
	 * flag. Elsewhere it uses a JFileChooser that accepts both files and folders whatever the flag
	 * is.
	 */
	private File chooseFile ( String prompt, String path, boolean directory ) {
		File defaultFile = ( path != null && path.trim().length() > 0 ) ? new File(path) : null;
		if ( Platform.isMacOS() ) {
			System.setProperty ( "apple.awt.fileDialogForDirectories", ( directory ) ? "true" : "false" );
			FileDialog dlg = new FileDialog ( (Frame)getOwner(), prompt, FileDialog.LOAD );
			if ( defaultFile != null ) {
				dlg.setDirectory(defaultFile.getParent() );
				dlg.setFile ( defaultFile.getName() );
			}
			dlg.show();
			String dir = dlg.getDirectory();
			String file = dlg.getFile();
			if ( file == null )
				return null;
			else
				return new File(dir,file);
		}
		
		// If the CatDV look and feel is not installed, the system look and feel is set only while
		// the chooser is created and shown, and the previous one is restored afterwards.
		LookAndFeel oldLAF = null;
		if ( ! CatDVLookAndFeel.isInstalled() ) {
			oldLAF = UIManager.getLookAndFeel();
			try { UIManager.setLookAndFeel ( UIManager.getSystemLookAndFeelClassName() ); } catch ( Throwable e ) { System.out.println ( "Failed to set LAF: " + e ); }
		}
		JFileChooser chooser = new JFileChooser ( defaultFile );
		chooser.setDialogType ( JFileChooser.OPEN_DIALOG );
		chooser.setFileSelectionMode ( JFileChooser.FILES_AND_DIRECTORIES );
		chooser.setDialogTitle ( prompt );
		int result = chooser.showDialog ( (Frame)getOwner(), "Choose" );
		// Restores the previous look and feel before the result is checked, so the rest of the
		// interface is not left in the system look and feel.
		try { if ( oldLAF != null ) UIManager.setLookAndFeel ( oldLAF ); } catch ( Throwable e ) { System.out.println ( "Failed to restore LAF: " + e ); }
		if ( result == JFileChooser.CANCEL_OPTION )
			return null;
		else
			return chooser.getSelectedFile();
	}

    /**
     * Shows title and message in a dialog placed over this one.
     */
    private void showMessage ( String title, String msg ) {
		JOptionPane.showMessageDialog ( this, msg, title, JOptionPane.INFORMATION_MESSAGE );
	}
}
