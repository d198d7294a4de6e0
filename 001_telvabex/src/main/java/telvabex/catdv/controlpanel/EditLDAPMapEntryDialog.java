/*
 * Modal dialog that edits one mapping from LDAP groups to a role. It is prefilled from the given
 * entry. OK builds a new entry from the trimmed fields; Cancel leaves none. The caller reads
 * getMapEntry after the dialog closes.
 */
package telvabex.catdv.controlpanel;

import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

import telvabex.catdv.controlpanel.ServerPreferences.LDAPMapEntry;
import telvabex.util.ButtonPanel;
import telvabex.util.GridBagHelper;

/** Edits one mapping from LDAP groups (joined by " && ") to a role. */
public class EditLDAPMapEntryDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JTextField txtGroups = new JTextField(30);
	private JTextField txtRole = new JTextField(30);
	private LDAPMapEntry mapEntry;

	public EditLDAPMapEntryDialog(JDialog parent, LDAPMapEntry entry) {
		super(parent, "LDAP Group Mapping", true);
		// The passed entry is only read, so the caller must replace its entry with the one
		// getMapEntry returns.
		txtGroups.setText(entry.ldapGroups);
		txtGroups.setToolTipText("Users in all of these LDAP groups get the role, e.g. 'Editors && Staff'");
		txtRole.setText(entry.catdvRole);

		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(e -> {
			// Both fields are trimmed but not checked, so an empty group or role comes back as
			// typed.
			mapEntry = new LDAPMapEntry(txtGroups.getText().trim(), txtRole.getText().trim());
			dispose();
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(e -> dispose());
		ButtonPanel buttons = new ButtonPanel();
		buttons.add(btnCancel);
		buttons.add(btnOK);

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagHelper gbh = new GridBagHelper(panel);
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.add("LDAP groups:");
		gbh.constraints.weightx = 1;
		gbh.add(txtGroups);
		gbh.nextRow();
		gbh.add("Role:");
		gbh.add(txtRole);
		gbh.nextRow();
		gbh.addRow(buttons);
		setContentPane(panel);
		// Pressing Enter in either field acts as OK.
		getRootPane().setDefaultButton(btnOK);
		pack();
	}

	/** The edited entry, or null when the dialog was cancelled. */
	public LDAPMapEntry getMapEntry() {
		return mapEntry;
	}
}
