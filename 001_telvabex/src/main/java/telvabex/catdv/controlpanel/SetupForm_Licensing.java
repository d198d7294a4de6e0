/*
 * Shows the server and web client registration fields. It saves edited values into the parent
 * form's server preferences and re-checks the licence status on a background worker. load, Apply
 * and onNext each start a check, and Apply and onNext save first so the check sees the new values.
 * Every finished check goes through setStatus, which updates both labels, stores licenceStatus for
 * getStatus and tells the parent. update instead reads a status straight from StatusMonitor,
 * passing false where the worker passes true. The Paste buttons fill a user/code pair from
 * clipboard text.
 */
package telvabex.catdv.controlpanel;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import telvabex.catdv.controlpanel.logic.Status;
import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.GridBagHelper;
import telvabex.util.InlineWorker;
import telvabex.util.MessageBox;
import telvabex.util.Util;

/**
 * Setup page for the server and web client registration details. They are saved to
 * catdv.properties and checked through the StatusMonitor's licence status.
 */
public class SetupForm_Licensing extends JPanel implements SetupForm.SetupPage {

	private static final long serialVersionUID = 1L;

	private SetupForm parent;
	/**
	 * getStatus returns 0 until the first check, update or failure replaces this through
	 * setStatus.
	 */
	private Status licenceStatus = new Status(0, "Waiting...");

	private JLabel lblStatus = new JLabel("Not checked");
	private JLabel lblDetails = new JLabel(" ");
	private JTextField txtUser = new JTextField(30);
	private JTextField txtCode = new JTextField(30);
	private JTextField txtWebUser = new JTextField(30);
	private JTextField txtWebCode = new JTextField(30);

	public SetupForm_Licensing(SetupForm parent) {
		this.parent = parent;
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		lblStatus.setFont(lblStatus.getFont().deriveFont(Font.BOLD));

		JButton btnPaste = new JButton("Paste");
		btnPaste.addActionListener(e -> paste(txtUser, txtCode));
		JButton btnPasteWeb = new JButton("Paste");
		btnPasteWeb.addActionListener(e -> paste(txtWebUser, txtWebCode));
		JButton btnApply = new JButton("Apply");
		// No callback is passed here, so the result of this check only changes the labels and the
		// stored status.
		btnApply.addActionListener(e -> {
			apply();
			updateStatus(null);
		});

		GridBagHelper gbh = new GridBagHelper(this);
		gbh.constraints.fill = GridBagConstraints.HORIZONTAL;
		gbh.addRow(lblStatus);
		gbh.addRow(lblDetails);
		gbh.addRow(new JLabel("Server license"));
		gbh.add("Registered to:");
		// weightx is 1 only while the text fields are added, so they take the spare width; it goes
		// back to 0 for the Paste buttons.
		gbh.constraints.weightx = 1;
		gbh.add(txtUser);
		gbh.nextRow();
		gbh.add("Registration code:");
		gbh.add(txtCode);
		gbh.constraints.weightx = 0;
		gbh.add(btnPaste);
		gbh.nextRow();
		gbh.addRow(new JLabel("Web client license (optional, the server license user is used if blank)"));
		gbh.add("Registered to:");
		gbh.constraints.weightx = 1;
		gbh.add(txtWebUser);
		gbh.nextRow();
		gbh.add("Registration code:");
		gbh.add(txtWebCode);
		gbh.constraints.weightx = 0;
		gbh.add(btnPasteWeb);
		gbh.nextRow();
		gbh.nextColumn();
		gbh.constraints.fill = GridBagConstraints.NONE;
		gbh.constraints.anchor = GridBagConstraints.NORTHEAST;
		// With weighty 1 the last row takes the spare height, and the NORTHEAST anchor keeps the
		// Apply button at the top right of that row.
		gbh.constraints.weighty = 1;
		gbh.add(btnApply);
	}

	/** Returns the text on the system clipboard, or null when there is none. */
	public static String getClipboardText() {
		// Any failure, such as a clipboard with no text flavour, is caught and returned as null,
		// which paste treats as empty text.
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		}
		catch (Exception ex) {
			return null;
		}
	}

	@Override
	public void load(ServerPreferences prefs) {
		txtUser.setText(prefs.registeredUser);
		txtCode.setText(prefs.registrationCode);
		txtWebUser.setText(prefs.webRegisteredUser);
		txtWebCode.setText(prefs.webRegistrationCode);
		updateStatus(null);
	}

	@Override
	public void update(Observable o, Object arg) {
		setStatus(StatusMonitor.getInstance().getInstallationAndLicenceStatus(false));
	}

	@Override
	public void onNext(final SetupForm.Callback callback) {
		apply();
		updateStatus(new SetupForm.Callback() {
			public void complete(boolean success) {
				// Setup may go on without a valid license: the server itself refuses to run
				// unlicensed, and the status stays an error here.
				if (success || MessageBox.askOKCancel(parent, "License",
						licenceStatus.message + "\n\nContinue setup without a valid license?")) {
					// Only true is ever passed on; if the check fails and the user cancels the
					// prompt, the callback is never called.
					callback.complete(true);
				}
			}
		});
	}

	@Override
	public int getStatus() {
		return licenceStatus.status;
	}

	/** Saves the fields to catdv.properties when any of them changed. */
	private void apply() {
		ServerPreferences prefs = parent.getServerPreferences();
		String user = txtUser.getText().trim(), code = txtCode.getText().trim();
		String webUser = txtWebUser.getText().trim(), webCode = txtWebCode.getText().trim();
		// Compares the trimmed text with the stored values through Util.toString, so
		// saveServerPreferences runs only when a value really changed; the trimmed text is what
		// gets stored.
		if (!user.equals(Util.toString(prefs.registeredUser)) || !code.equals(Util.toString(prefs.registrationCode))
				|| !webUser.equals(Util.toString(prefs.webRegisteredUser)) || !webCode.equals(Util.toString(prefs.webRegistrationCode))) {
			prefs.registeredUser = user;
			prefs.registrationCode = code;
			prefs.webRegisteredUser = webUser;
			prefs.webRegistrationCode = webCode;
			parent.saveServerPreferences();
		}
	}

	/** Re-reads the licence status off the event thread; the callback gets true for status 1 or 2. */
	private void updateStatus(final SetupForm.Callback callback) {
		new InlineWorker<Status>() {
			@Override
			protected Status doInBackground() throws Exception {
				return StatusMonitor.getInstance().getInstallationAndLicenceStatus(true);
			}

			@Override
			protected void taskComplete(boolean success, Status result, Exception error) {
				setCursor(Cursor.getDefaultCursor());
				// A failed check becomes a status 3 entry with the exception text as its details,
				// so the callback below receives false.
				setStatus(success ? result : new Status(3, "License check failed", error.toString()));
				if (callback != null) callback.complete(licenceStatus.status == 1 || licenceStatus.status == 2);
			}
		}.execute();
		// Set after the worker is started; taskComplete restores the default cursor and replaces
		// this text with the result.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		lblStatus.setText("Checking license...");
	}

	private void setStatus(Status status) {
		licenceStatus = status;
		lblStatus.setText(status.message);
		String details = status.details != null ? status.details : "";
		// Wrapping the details in html lets multi-line text show as separate lines in one JLabel;
		// null details give an empty label.
		lblDetails.setText("<html>" + details.replace("\n", "<br/>") + "</html>");
		parent.onStatusUpdated();
	}

	/** Fills the fields from "Registered to" / "Registration code" lines, or from a bare code or name. */
	private void paste(JTextField userField, JTextField codeField) {
		String text = getClipboardText();
		text = text != null ? text.trim() : "";
		// Each label is searched for on its own, so text holding only one of the two lines fills
		// only that field.
		String user = labelledValue(text, "Registered to     : ");
		String code = labelledValue(text, "Registration code : ");
		// Without labels, one line is classified by length: 39 characters with '-' at index 4 is
		// taken as a code, any other 1 to 49 characters as the user name, and empty or longer text
		// fills nothing.
		if (user == null && code == null && text.indexOf('\n') < 0 && text.indexOf('\r') < 0 && text.indexOf('\t') < 0) {
			if (text.length() == 39 && text.charAt(4) == '-')
				code = text;
			else if (text.length() > 0 && text.length() < 50)
				user = text;
		}
		if (user != null) userField.setText(user);
		if (code != null) codeField.setText(code);
		// Fields are overwritten only for values found; when none are found both fields keep their
		// text and the user is told.
		if (user == null && code == null) MessageBox.showMessage(this, "Paste code", "No valid license details found in clipboard");
	}

	private static String labelledValue(String text, String label) {
		// Returns the rest of the line after the first occurrence of label, trimmed, or null when
		// the label is absent; e.g. "Registered to     : ABC Ltd\r\n" gives "ABC Ltd".
		int p = text.indexOf(label);
		if (p < 0) return null;
		String value = text.substring(p + label.length());
		int end = value.indexOf('\n');
		int cr = value.indexOf('\r');
		// end becomes the earlier of the first \n and \r; when neither occurs, the value runs to
		// the end of the text.
		if (end < 0 || (cr >= 0 && cr < end)) end = cr;
		return (end >= 0 ? value.substring(0, end) : value).trim();
	}
}
