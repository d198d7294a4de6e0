/*
 * A modal dialog that collects the connection details of a source database for a data migration.
 * Picking a server type builds a DbConnectionInfo for type index + 1 and copies its default host,
 * port, user, password and database into the fields, disabling host and port for type 1.
 * showDialog blocks until Migrate or Cancel disposes the window and reports which was pressed.
 * getConnectionInfo then reads the fields back into a new DbConnectionInfo of the selected type,
 * so it belongs after showDialog has returned true.
 */
package telvabex.catdv.controlpanel.logic;

import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import telvabex.common.data.DbConnectionInfo;
import telvabex.util.ButtonPanel;
import telvabex.util.GridBagHelper;

/**
 * Asks for the database to migrate data from. The server type list follows the ServerType codes
 * (index + 1); choosing a type fills in that type's defaults.
 */
public class DataMigrationDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * The order of these entries matters: getSelectedIndex() + 1 is the server type code, so the
	 * second entry, at index 1, gives type 2.
	 */
	private JComboBox<String> comboType = new JComboBox<String>(new String[] { "Built-in database", "MySQL", "Oracle", "Microsoft SQL Server" });
	private JTextField txtHost = new JTextField(24);
	private JTextField txtPort = new JTextField(8);
	private JTextField txtUser = new JTextField(16);
	private JPasswordField txtPassword = new JPasswordField(16);
	private JTextField txtDatabase = new JTextField(24);
	/**
	 * Set only by the Migrate button, so closing the window or pressing Cancel leaves it false.
	 */
	private boolean ok = false;

	public DataMigrationDialog() {
		setTitle("Migrate Data From");
		setModal(true);
		// Any selection change, including the programmatic one at the end of the constructor,
		// overwrites whatever was typed in the fields with that type's defaults.
		comboType.addActionListener(e -> fill(new DbConnectionInfo(comboType.getSelectedIndex() + 1)));

		JButton btnOK = new JButton("Migrate");
		btnOK.addActionListener(e -> {
			ok = true;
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
		gbh.addRow(new JLabel("<html>All data in the current database will be replaced by the data<br>"
				+ "in this source database, which must have the same schema version.</html>"));
		gbh.add("Server type:");
		gbh.constraints.weightx = 1;
		gbh.add(comboType);
		gbh.nextRow();
		gbh.add("Host:");
		gbh.add(txtHost);
		gbh.nextRow();
		gbh.add("Port:");
		gbh.add(txtPort);
		gbh.nextRow();
		gbh.add("Username:");
		gbh.add(txtUser);
		gbh.nextRow();
		gbh.add("Password:");
		gbh.add(txtPassword);
		gbh.nextRow();
		gbh.add("Database:");
		gbh.add(txtDatabase);
		gbh.nextRow();
		gbh.addRow(buttons);
		setContentPane(panel);

		// Runs after the listener is registered, and the index changes from 0 to 1, so the
		// listener fires and the dialog opens with the defaults of type 2 filled in rather than
		// empty fields.
		comboType.setSelectedIndex(1);
	}

	/** Shows the dialog modally; true when the user chose to migrate. */
	public boolean showDialog() {
		pack();
		setLocationRelativeTo(null);
		// Because the dialog is modal, setVisible(true) blocks until a button disposes it, so ok
		// already holds the outcome when it is returned.
		setVisible(true);
		return ok;
	}

	/** The source database entered. */
	public DbConnectionInfo getConnectionInfo() {
		// Starting from a fresh info of the selected type and then overwriting every field means
		// the typed values replace its defaults. The password is taken as typed, without the
		// trimming the other fields get.
		DbConnectionInfo info = new DbConnectionInfo(comboType.getSelectedIndex() + 1);
		info.Host = txtHost.getText().trim();
		info.Port = txtPort.getText().trim();
		info.Username = txtUser.getText().trim();
		info.Password = new String(txtPassword.getPassword());
		info.Database = txtDatabase.getText().trim();
		return info;
	}

	private void fill(DbConnectionInfo info) {
		txtHost.setText(info.Host);
		txtPort.setText(info.Port);
		txtUser.setText(info.Username);
		txtPassword.setText(info.Password);
		txtDatabase.setText(info.Database);
		// The built-in database is a local file, named by the Database field
		txtHost.setEnabled(info.ServerType != 1);
		txtPort.setEnabled(info.ServerType != 1);
	}
}
