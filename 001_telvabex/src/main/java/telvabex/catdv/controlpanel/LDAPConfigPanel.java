/*
 * Builds a Swing form for LDAP connection settings: server host and port, an LDAPS toggle,
 * directory type, how the root DN is chosen, an optional required group, and an ordered list of
 * group-to-role mappings. Callers load and read the form through the public getter and setter
 * pairs, and they hold the mapping list model directly. Edits to the host and port fields and
 * changes to the Manual radio button call updateControlsState. That method enables Test and Browse
 * only when a URL can be built, and enables the root DN field only in Manual mode. Test runs a
 * connection check on a background worker while an application-modal message box blocks input.
 * Browse opens a login dialog and then a directory browser, and mapping entries are edited through
 * a separate dialog.
 */
package telvabex.catdv.controlpanel;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dialog.ModalExclusionType;
import java.awt.Dialog.ModalityType;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import telvabex.catdv.controlpanel.ServerPreferences.LDAPMapEntry;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.util.DragAndDropList;
import telvabex.util.InlineWorker;
import telvabex.util.SimpleDocumentChangedListener;
import telvabex.util.SmallButton;
import telvabex.util.Util;

/**
 * Implements UI for configuring an LDAP (Active Directory or OpenDirectory) connection
 *
 */
public class LDAPConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel lblLdapServer;

	private JTextField txtLDAPServerHostname;

	private JLabel lblPort;

	private JTextField txtPort;

	private JCheckBox chkLDAPS;

	private JLabel lblGroupMappings;

	/**
	 * Backing model for the mapping list; getGroupMapModel hands out this same instance, so
	 * changes made by a caller appear in the list and edits made here are visible to the caller.
	 */
	private DefaultListModel<LDAPMapEntry> ldapGroupMapModel;

	private JPanel panelContents;

	private JScrollPane scrollPane;

	private DragAndDropList listGroupMappings;

	/**
	 * Owner and location reference for every dialog this panel opens: login, browser, test
	 * message, result boxes and the mapping editor.
	 */
	private JDialog _parentWindow;

	private JButton btnTest;

	private JLabel lblRequireGroup;

	private JTextField txtRequiredgroup;

	private JLabel lblOptional;
	
	private JPanel panel;
	
	private JButton btnBrowse;
	
	private JLabel lblServerType;
	private JRadioButton rdoActiveDirectory;
	private JRadioButton rdoOpenDirectory;
	private JPanel dirTypePanel;
	/**
	 * Puts the two server type radio buttons in one group so exactly one is selected; Active
	 * Directory is selected at construction.
	 */
	private ButtonGroup serverTypeButtonGroup;
	
	private JLabel lblRootDn;
	private JPanel rootDNOptionsPanel;
	private JRadioButton rdoRootDNAuto;
	private JRadioButton rdoRootDNUseFirst;
	private JRadioButton rdoRootDNManual;
	private JTextField txtRootDN;
	/**
	 * Groups Auto, Use First and Manual so exactly one root DN mode is selected; Auto is selected
	 * at construction.
	 */
	private ButtonGroup rootDNOptionsButtonGroup;

	/**
	 * initComponents must run first because updateControlsState reads the text fields and buttons
	 * it creates. With an empty host, Test and Browse start disabled, and with Auto selected the
	 * root DN field starts disabled.
	 */
	public LDAPConfigPanel( JDialog parentWindow )
	{
		_parentWindow = parentWindow;
		initComponents();
		updateControlsState();

	}

	/**
	 * Create the panel.
	 */
	private void initComponents() {
		// Four real columns and nine real rows; only column 1 (the input fields) takes extra
		// width, and only row 8 (the mapping list area) takes extra height. Row 6 holds no
		// component.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		lblLdapServer = new JLabel("LDAP Server:");
		GridBagConstraints gbc_lblLdapServer = new GridBagConstraints();
		gbc_lblLdapServer.insets = new Insets(8, 8, 8, 8);
		gbc_lblLdapServer.anchor = GridBagConstraints.EAST;
		gbc_lblLdapServer.gridx = 0;
		gbc_lblLdapServer.gridy = 0;
		add(lblLdapServer, gbc_lblLdapServer);

		txtLDAPServerHostname = new JTextField();
		txtLDAPServerHostname.setToolTipText("Hostname or IP address of Active Directory LDAP server");
		GridBagConstraints gbc_txtLDAPServerHostname = new GridBagConstraints();
		gbc_txtLDAPServerHostname.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtLDAPServerHostname.insets = new Insets(8, 4, 8, 8);
		gbc_txtLDAPServerHostname.gridx = 1;
		gbc_txtLDAPServerHostname.gridy = 0;
		add(txtLDAPServerHostname, gbc_txtLDAPServerHostname);
		txtLDAPServerHostname.setColumns(10);
		// Re-evaluates button enablement on every insert or removal in the hostname, so clearing
		// the field immediately disables Test and Browse.
		txtLDAPServerHostname.getDocument().addDocumentListener(new SimpleDocumentChangedListener() {
			@Override
			protected void documentChanged(DocumentEvent e) {
				updateControlsState();
			}
		});

		lblPort = new JLabel("Port:");
		lblPort.setFont(UIManager.getFont("Label.font"));
		GridBagConstraints gbc_lblPort = new GridBagConstraints();
		gbc_lblPort.anchor = GridBagConstraints.EAST;
		gbc_lblPort.insets = new Insets(8, 0, 8, 8);
		gbc_lblPort.gridx = 2;
		gbc_lblPort.gridy = 0;
		add(lblPort, gbc_lblPort);

		txtPort = new JTextField();
		txtPort.setToolTipText("TCP Port used by LDAP server.");
		txtPort.setMinimumSize(new Dimension(50, 20));
		txtPort.setFont(new Font("Dialog", Font.PLAIN, 12));
		txtPort.setHorizontalAlignment(SwingConstants.RIGHT);
		// Starts at the plain LDAP port so the checkbox listener below can recognise it as a
		// default and swap it.
		txtPort.setText("389");
		txtPort.setColumns(5);
		GridBagConstraints gbc_txtPort = new GridBagConstraints();
		gbc_txtPort.insets = new Insets(8, 8, 8, 38);
		gbc_txtPort.gridx = 3;
		gbc_txtPort.gridy = 0;
		add(txtPort, gbc_txtPort);
		txtPort.getDocument().addDocumentListener(new SimpleDocumentChangedListener() {
			@Override
			protected void documentChanged(DocumentEvent e) {
				updateControlsState();
			}
		});

		chkLDAPS = new JCheckBox("Use Secure Connection (SSL/LDAPS)");
		// Swaps the port only while it still holds the other protocol's default, so a custom port
		// survives toggling. For example, checking the box turns 389 into 636, but leaves 1389
		// unchanged. Button change events also fire on rollover and press, and the equality checks
		// make those extra calls harmless.
		chkLDAPS.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (chkLDAPS.isSelected())
				{
					if (txtPort.getText().equals("389"))
						txtPort.setText("636");
				}
				else 
				{
					if (txtPort.getText().equals("636"))
						txtPort.setText("389");
				}
			}
		});
		GridBagConstraints gbc_chkLDAPS = new GridBagConstraints();
		gbc_chkLDAPS.anchor = GridBagConstraints.WEST;
		gbc_chkLDAPS.insets = new Insets(0, 0, 8, 8);
		gbc_chkLDAPS.gridx = 1;
		gbc_chkLDAPS.gridy = 1;
		add(chkLDAPS, gbc_chkLDAPS);

		lblServerType = new JLabel("Server Type:");
		GridBagConstraints gbc_lblServerType = new GridBagConstraints();
		gbc_lblServerType.anchor = GridBagConstraints.EAST;
		gbc_lblServerType.insets = new Insets(0, 0, 8, 8);
		gbc_lblServerType.gridx = 0;
		gbc_lblServerType.gridy = 2;
		add(lblServerType, gbc_lblServerType);

		dirTypePanel = new JPanel();
		FlowLayout flowLayout_1 = (FlowLayout) dirTypePanel.getLayout();
		flowLayout_1.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_dirTypePanel = new GridBagConstraints();
		gbc_dirTypePanel.gridwidth = 3;
		gbc_dirTypePanel.insets = new Insets(0, 0, 8, 0);
		gbc_dirTypePanel.fill = GridBagConstraints.BOTH;
		gbc_dirTypePanel.gridx = 1;
		gbc_dirTypePanel.gridy = 2;
		add(dirTypePanel, gbc_dirTypePanel);

		serverTypeButtonGroup = new ButtonGroup();
		rdoActiveDirectory = new JRadioButton("Active Directory (Windows)");
		serverTypeButtonGroup.add(rdoActiveDirectory);
		rdoActiveDirectory.setName("");
		rdoActiveDirectory.setSelected(true);
		dirTypePanel.add(rdoActiveDirectory);

		rdoOpenDirectory = new JRadioButton("Open Directory (MacOS)");
		serverTypeButtonGroup.add(rdoOpenDirectory);
		rdoOpenDirectory.setName("");
		dirTypePanel.add(rdoOpenDirectory);

		// Created before its radio buttons so each can be added to the group as it is built in row
		// 4.
		rootDNOptionsButtonGroup = new ButtonGroup();
		
		panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setVgap(4);
		flowLayout.setHgap(4);
		flowLayout.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridwidth = 3;
		gbc_panel.insets = new Insets(0, 0, 8, 0);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 1;
		gbc_panel.gridy = 3;
		add(panel, gbc_panel);

		btnTest = new JButton("  Test  ");
		panel.add(btnTest);
		btnTest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testLDAPConnection();
			}
		});
		btnTest.setToolTipText("Attempt to connect to specified LDAP server.");

		btnBrowse = new JButton("Browse");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseDirectory();
			}
		});
		panel.add(btnBrowse);

		lblRootDn = new JLabel("Root DN");
		GridBagConstraints gbc_lblRootDn = new GridBagConstraints();
		gbc_lblRootDn.insets = new Insets(0, 0, 8, 8);
		gbc_lblRootDn.gridx = 0;
		gbc_lblRootDn.gridy = 4;
		add(lblRootDn, gbc_lblRootDn);

		rootDNOptionsPanel = new JPanel();
		FlowLayout fl_rootDNOptionsPanel = (FlowLayout) rootDNOptionsPanel.getLayout();
		fl_rootDNOptionsPanel.setHgap(8);
		fl_rootDNOptionsPanel.setAlignment(FlowLayout.LEFT);
		GridBagConstraints gbc_rootDNOptionsPanel = new GridBagConstraints();
		gbc_rootDNOptionsPanel.gridwidth = 3;
		gbc_rootDNOptionsPanel.insets = new Insets(0, 0, 8, 0);
		gbc_rootDNOptionsPanel.fill = GridBagConstraints.BOTH;
		gbc_rootDNOptionsPanel.gridx = 1;
		gbc_rootDNOptionsPanel.gridy = 4;
		add(rootDNOptionsPanel, gbc_rootDNOptionsPanel);

		rdoRootDNAuto = new JRadioButton("Auto");
		rootDNOptionsButtonGroup.add(rdoRootDNAuto);
		rdoRootDNAuto.setSelected(true);
		rootDNOptionsPanel.add(rdoRootDNAuto);

		rdoRootDNUseFirst = new JRadioButton("Use First");
		rootDNOptionsButtonGroup.add(rdoRootDNUseFirst);
		rootDNOptionsPanel.add(rdoRootDNUseFirst);

		rdoRootDNManual = new JRadioButton("Manual");
		// Only Manual gets a listener. Because the group deselects Manual when Auto or Use First
		// is chosen, Manual's state change also fires then. That means the root DN field is
		// re-enabled or disabled on every switch into or out of Manual.
		rdoRootDNManual.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateControlsState();
			}
		});
		rootDNOptionsButtonGroup.add(rdoRootDNManual);
		rootDNOptionsPanel.add(rdoRootDNManual);

		txtRootDN = new JTextField();
		rootDNOptionsPanel.add(txtRootDN);
		txtRootDN.setColumns(15);

		lblRequireGroup = new JLabel("Required Group:");
		GridBagConstraints gbc_lblRequireGroup = new GridBagConstraints();
		gbc_lblRequireGroup.anchor = GridBagConstraints.EAST;
		gbc_lblRequireGroup.insets = new Insets(4, 8, 8, 8);
		gbc_lblRequireGroup.gridx = 0;
		gbc_lblRequireGroup.gridy = 5;
		add(lblRequireGroup, gbc_lblRequireGroup);

		txtRequiredgroup = new JTextField();
		txtRequiredgroup.setToolTipText("The user must be a member of this group to log in to CatDV Server");
		GridBagConstraints gbc_txtRequiredgroup = new GridBagConstraints();
		gbc_txtRequiredgroup.insets = new Insets(4, 4, 8, 8);
		gbc_txtRequiredgroup.fill = GridBagConstraints.HORIZONTAL;
		gbc_txtRequiredgroup.gridx = 1;
		gbc_txtRequiredgroup.gridy = 5;
		add(txtRequiredgroup, gbc_txtRequiredgroup);
		txtRequiredgroup.setColumns(10);

		lblOptional = new JLabel("(optional)");
		lblOptional.setFont(new Font("Dialog", Font.PLAIN, 12));
		GridBagConstraints gbc_lblOptional = new GridBagConstraints();
		gbc_lblOptional.anchor = GridBagConstraints.WEST;
		gbc_lblOptional.gridwidth = 2;
		gbc_lblOptional.insets = new Insets(4, 0, 8, 0);
		gbc_lblOptional.gridx = 2;
		gbc_lblOptional.gridy = 5;
		add(lblOptional, gbc_lblOptional);

		lblGroupMappings = new JLabel("Group Mappings:");
		GridBagConstraints gbc_lblGroupMappings = new GridBagConstraints();
		gbc_lblGroupMappings.anchor = GridBagConstraints.WEST;
		gbc_lblGroupMappings.gridwidth = 3;
		gbc_lblGroupMappings.insets = new Insets(8, 8, 8, 8);
		gbc_lblGroupMappings.gridx = 0;
		gbc_lblGroupMappings.gridy = 7;
		add(lblGroupMappings, gbc_lblGroupMappings);

		panelContents = new JPanel();
		GridBagConstraints gbc_panelContents = new GridBagConstraints();
		gbc_panelContents.gridwidth = 4;
		gbc_panelContents.fill = GridBagConstraints.BOTH;
		gbc_panelContents.gridx = 0;
		gbc_panelContents.gridy = 8;
		add(panelContents, gbc_panelContents);
		GridBagLayout gbl_panelContents = new GridBagLayout();
		gbl_panelContents.columnWidths = new int[]{0, 0, 0};
		gbl_panelContents.rowHeights = new int[]{0, 0, 0, 0};
		gbl_panelContents.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gbl_panelContents.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		panelContents.setLayout(gbl_panelContents);

		ldapGroupMapModel = new DefaultListModel<LDAPMapEntry>();
		// The list view and the model share indices, so the selected index can be used directly
		// against ldapGroupMapModel.
		listGroupMappings = new DragAndDropList(ldapGroupMapModel, true);
		listGroupMappings.setToolTipText("Set of mappings from LDAP user group to CatDV role. ");
		listGroupMappings.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listGroupMappings.setVisibleRowCount(5);
		listGroupMappings.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) 
			{
				// Uses the current selection rather than the clicked point. A double click on an
				// empty area below the rows still edits whichever row is selected, and does
				// nothing when no row is selected.
				int row = listGroupMappings.getSelectedIndex();
				if (ev.getClickCount() == 2 && row >= 0)
				{
					LDAPMapEntry entry = ldapGroupMapModel.get(row);
					entry = editMapEntry(entry);
					// A null result from the editor leaves the existing row unchanged; otherwise
					// the returned entry replaces it in place, keeping its position.
					if (entry != null)
						ldapGroupMapModel.set(row, entry);
				}
			}
		});

		scrollPane = new JScrollPane(listGroupMappings);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		GridBagConstraints gbc_scrollPane = new GridBagConstraints();
		gbc_scrollPane.gridheight = 3;
		gbc_scrollPane.insets = new Insets(0, 8, 8, 0);
		gbc_scrollPane.fill = GridBagConstraints.BOTH;
		gbc_scrollPane.gridx = 0;
		gbc_scrollPane.gridy = 0;
		panelContents.add(scrollPane, gbc_scrollPane);

		JButton btnAddMapping = new SmallButton("+");
		btnAddMapping.setMinimumSize(new Dimension(22, 22));
		GridBagConstraints gbc_btnAddMapping = new GridBagConstraints();
		gbc_btnAddMapping.insets = new Insets(8, 8, 8, 8);
		gbc_btnAddMapping.gridx = 1;
		gbc_btnAddMapping.gridy = 0;
		panelContents.add(btnAddMapping, gbc_btnAddMapping);
		btnAddMapping.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) 
			{
				addMapEntry();
			}
		});

		// Labelled with the Unicode minus sign so it matches the width of the plus button.
		JButton btnRemoveMapping = new SmallButton("\u2212");
		btnRemoveMapping.setMinimumSize(new Dimension(22, 22));
		GridBagConstraints gbc_btnRemoveMapping = new GridBagConstraints();
		gbc_btnRemoveMapping.insets = new Insets(8, 8, 8, 8);
		gbc_btnRemoveMapping.gridx = 1;
		gbc_btnRemoveMapping.gridy = 1;
		panelContents.add(btnRemoveMapping, gbc_btnRemoveMapping);
		btnRemoveMapping.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) 
			{
				removeMapEntry();
			}
		});
	}

	protected void browseDirectory() {
		// The login dialog gets the current URL, which is null when host or port is empty; the
		// button that calls this is disabled in that case. The server type is passed as a flag so
		// the dialog knows whether to expect Active Directory.
		LDAPLogin loginDialog = new LDAPLogin( _parentWindow, getLDAPUrl(), rdoActiveDirectory.isSelected() );
		loginDialog.setVisible(true);
		// The dialogResult and ldapContext fields are read after setVisible returns. Only a true
		// result opens the browser, reusing the context the login dialog produced.
		if (loginDialog.dialogResult)
		{
			LDAPBrowser ldapBrowser = new LDAPBrowser( _parentWindow, getLDAPUrl(), loginDialog.ldapContext );
			// Excludes the browser from application-modal blocking, so it stays usable even while
			// a modal dialog such as the test message is open.
			ldapBrowser.setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
			ldapBrowser.setVisible(true);
		}
	}

	/**
	 *  Show modal message dialog and attempt to connect to LDAP server in background  
	 */
	protected void testLDAPConnection()
	{
		final Dialog msgDialog = new Dialog(_parentWindow);
		JLabel lblMsg = new JLabel("Attempting to connect to: " + getLDAPUrl() + "...");
		lblMsg.setHorizontalAlignment(JLabel.CENTER);
		lblMsg.setBorder(new LineBorder(new Color(0, 0, 0)));
		msgDialog.add(lblMsg);
		msgDialog.setMinimumSize(new Dimension(480, 60));
		msgDialog.setLocationRelativeTo(_parentWindow);
		// Application-modal, so setVisible(true) at the end of this method blocks and stops
		// interaction with the rest of the application until the worker hides the box.
		msgDialog.setModalityType(ModalityType.APPLICATION_MODAL);
		msgDialog.setUndecorated(true);

		InlineWorker<Void> testConnectionWorker = new InlineWorker<Void>() {


			@Override
			protected Void doInBackground() throws Exception {

				// Any exception thrown here reaches taskComplete as the error with success set to
				// false; a normal return means the connection succeeded.
				LDAPManager.testConnection( getLDAPUrl() );
				return null;
			}

			@Override
			protected void taskComplete(boolean success, Void result, Exception error) {

				// Hiding the message box releases the blocked setVisible call in the enclosing
				// method before the result box is shown.
				msgDialog.setVisible(false);

				if (success)
				{
					JOptionPane.showMessageDialog(_parentWindow, "Successfully connected to LDAP server", "Success", JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(_parentWindow, "Failed to connect to LDAP server: " + error.getMessage(), "Failed", JOptionPane.ERROR_MESSAGE);
				}

			}

		};

		// The worker must start before the modal box is shown, because setVisible(true) does not
		// return until taskComplete hides the box; reversing the order would leave the box open
		// with nothing to close it.
		testConnectionWorker.execute();
		msgDialog.setVisible(true);
	}

	private void addMapEntry()
	{
		// Opens the editor on a blank entry. A null result adds nothing; otherwise the entry is
		// appended and selected so it is visible as the newest row.
		LDAPMapEntry entry = editMapEntry(new LDAPMapEntry("",""));
		if (entry != null)
		{
			ldapGroupMapModel.addElement(entry);
			listGroupMappings.setSelectedIndex(ldapGroupMapModel.getSize()-1);
		}
	}

	/**
	 * Shows the edit dialog through Util.showDialog, then returns whatever entry it reports. Both
	 * callers treat a null return as "leave the list unchanged".
	 */
	private LDAPMapEntry editMapEntry(LDAPMapEntry entry) {
		EditLDAPMapEntryDialog editMapEntryDialog = new EditLDAPMapEntryDialog(_parentWindow, entry);
		Util.showDialog(_parentWindow, editMapEntryDialog);
		return editMapEntryDialog.getMapEntry();
	}

	private void removeMapEntry()
	{
		// After removal the selection moves to the row that took the removed one's place, or to
		// the new last row. Example: removing index 2 of 3 entries leaves 2 entries, so the row is
		// clamped to 1. Removing the only entry gives -1, and nothing is selected.
		int row = listGroupMappings.getSelectedIndex();
		if (row >= 0)
		{
			ldapGroupMapModel.remove(row);
			if (row >= ldapGroupMapModel.getSize()) row =  ldapGroupMapModel.getSize()-1;
			if (row >= 0 ) listGroupMappings.setSelectedIndex(row);
		}
	}

	public String getLDAPUrl() {
		if (txtLDAPServerHostname.getText().length() > 0 && txtPort.getText().length() > 0)
		{
			String protocol = chkLDAPS.isSelected() ? "ldaps" : "ldap";
			return protocol + "://" + txtLDAPServerHostname.getText() + ":" + txtPort.getText();
		}
		return null;
	}

	public void setLDAPUrl(String ldapUrl) 
	{
		if (ldapUrl != null && ldapUrl.length() > 0 && (ldapUrl.startsWith("ldap://") || ldapUrl.startsWith("ldaps://")))
		{
			boolean ldaps = ldapUrl.startsWith("ldaps://");
			String[] urlFields = ldapUrl.substring(ldaps ? "ldaps://".length() : "ldap://".length()).split(":");
			txtLDAPServerHostname.setText(urlFields[0]);
			if (urlFields.length > 1) txtPort.setText(urlFields[1]);
			else txtPort.setText(ldaps ? "636" : "389");
			chkLDAPS.setSelected(ldaps);
		}
		else
		{
			txtLDAPServerHostname.setText("");
			chkLDAPS.setSelected(false);
			txtPort.setText("389");
		}
	}

	/**
	 * Use First takes priority over a stored DN. A non-empty DN selects Manual and fills the
	 * field; anything else falls back to Auto. The text is cleared in the non-Manual branches so a
	 * stale DN is not shown. Selecting Manual fires its listener, which enables the text field.
	 */
	public void setRootDNOptions( boolean ldapUseFirstRoot, String ldapRootDN ) 
	{
		if (ldapUseFirstRoot)
		{
			rdoRootDNUseFirst.setSelected(true);
			txtRootDN.setText("");
		}
		else if (ldapRootDN != null && ldapRootDN.length() > 0)
		{
			rdoRootDNManual.setSelected(true);
			txtRootDN.setText(ldapRootDN);
		}
		else 
		{
			rdoRootDNAuto.setSelected(true);
			txtRootDN.setText("");
		}
	}
	
	public boolean getUseFirstRoot()
	{
		return rdoRootDNUseFirst.isSelected();
	}

	/**
	 * Returns a DN only in Manual mode with non-empty text, and null otherwise. Auto is therefore
	 * read back as getUseFirstRoot false plus getRootDN null, which setRootDNOptions maps back to
	 * Auto.
	 */
	public String getRootDN() 
	{
		return rdoRootDNManual.isSelected() && txtRootDN.getText().length() > 0 ? txtRootDN.getText() : null;
	}

	/**
	 * Returns the code AD for Active Directory and OD for Open Directory; setDirectoryTyp accepts
	 * the same codes.
	 */
	public String getDirectoryType() {
		return rdoActiveDirectory.isSelected() ? "AD" : "OD";
	}

	public void setDirectoryTyp(String directoryType) {
		// Null or AD selects Active Directory; any other string, including unknown codes, selects
		// Open Directory.
		if (directoryType == null || directoryType.equals("AD"))
			rdoActiveDirectory.setSelected(true);
		else 
			rdoOpenDirectory.setSelected(true);
	}

	/**
	 * Returns the raw text, which is an empty string rather than null when no group is required.
	 */
	public String getRequiredGroup() {
		return txtRequiredgroup.getText();
	}

	public void setRequiredGroup(String requiredGroup) {
		// Null is shown as an empty field, so getRequiredGroup afterwards returns an empty string.
		txtRequiredgroup.setText(requiredGroup != null ? requiredGroup : "");
	}

	public DefaultListModel<LDAPMapEntry> getGroupMapModel() {
		return ldapGroupMapModel;
	}

	/**
	 * Called from constructor, document listeners and the Manual radio listener. It keeps the
	 * button state consistent with whether getLDAPUrl can build a URL, and disables the root DN
	 * field outside Manual mode without clearing its text.
	 */
	protected void updateControlsState() 
	{
		if (txtLDAPServerHostname.getText().length() > 0 && txtPort.getText().length() > 0)
		{
			btnTest.setEnabled(true);
			btnBrowse.setEnabled(true);
		}
		else
		{
			btnTest.setEnabled(false);
			btnBrowse.setEnabled(false);
		}
		txtRootDN.setEnabled( rdoRootDNManual.isSelected() );
	}

}
