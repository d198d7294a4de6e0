/*
 * Modal login dialog for an LDAP server. Log In calls LDAPManager.authenticate on the event thread
 * with the trimmed user name and the password, showing a wait cursor meanwhile. The dialog closes
 * only when that call returns. A failure shows the error and leaves the dialog open for another
 * try. Cancel closes it with dialogResult still false. Callers read dialogResult and ldapContext
 * after the modal dialog returns.
 */
package telvabex.catdv.controlpanel;

import java.awt.Cursor;
import java.awt.GridBagConstraints;

import javax.naming.directory.DirContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import telvabex.catdv.server.logic.LDAPManager;
import telvabex.util.ButtonPanel;
import telvabex.util.GridBagHelper;
import telvabex.util.MessageBox;

/**
 * Asks for an LDAP account and binds with it. On success dialogResult is true and ldapContext
 * holds the bound directory context. An empty user name binds anonymously.
 */
public class LDAPLogin extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays false on Cancel or window close; it is set only after authenticate returns.
	 */
	public boolean dialogResult = false;
	public DirContext ldapContext;

	private JTextField txtUser = new JTextField(24);
	private JPasswordField txtPassword = new JPasswordField(24);

	public LDAPLogin(JDialog parent, final String ldapUrl, final boolean isActiveDirectory) {
		super(parent, "LDAP Login", true);

		JButton btnLogin = new JButton("Log In");
		btnLogin.addActionListener(e -> {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			try {
				// The user name is trimmed but the password is passed exactly as typed;
				// isActiveDirectory is passed through and here changes only the field label.
				ldapContext = LDAPManager.authenticate(ldapUrl, txtUser.getText().trim(), new String(txtPassword.getPassword()), isActiveDirectory);
				dialogResult = true;
				dispose();
			}
			catch (Exception ex) {
				MessageBox.reportError(this, "LDAP Login Failed", ex);
			}
			finally {
				// Restores the normal cursor on both success and failure.
				setCursor(Cursor.getDefaultCursor());
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(e -> dispose());
		ButtonPanel buttons = new ButtonPanel();
		buttons.add(btnCancel);
		buttons.add(btnLogin);

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		GridBagHelper gbh = new GridBagHelper(panel);
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.addRow(new JLabel("Log in to " + ldapUrl));
		gbh.add(isActiveDirectory ? "User (name@domain):" : "User:");
		gbh.constraints.weightx = 1;
		gbh.add(txtUser);
		gbh.nextRow();
		gbh.add("Password:");
		gbh.add(txtPassword);
		gbh.nextRow();
		gbh.addRow(buttons);
		setContentPane(panel);
		getRootPane().setDefaultButton(btnLogin);
		pack();
		setLocationRelativeTo(parent);
	}
}
