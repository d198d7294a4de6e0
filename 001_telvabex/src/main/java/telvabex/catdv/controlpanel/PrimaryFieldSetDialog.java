/*
 * Modal chooser over the given field set names. The first name starts selected. OK stores the
 * selection and closes; Cancel closes with no choice. The caller reads getPrimaryFieldSet after
 * the dialog returns.
 */
package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import telvabex.util.ButtonPanel;

/**
 * Asks which field set becomes the primary one when a schema update merges field sets. The
 * primary set's fields keep their user field positions.
 */
public class PrimaryFieldSetDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JList<String> list;
	private String primaryFieldSet;

	public PrimaryFieldSetDialog(Frame parent, String[] fieldSetNames) {
		super(parent, "Choose Primary Field Set", true);
		list = new JList<String>(fieldSetNames);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselects the first name so OK works at once. With an empty array nothing is selected,
		// and OK gives null.
		list.setSelectedIndex(0);

		final JButton btnOK = new JButton("OK");
		btnOK.addActionListener(e -> {
			primaryFieldSet = list.getSelectedValue();
			dispose();
		});
		// OK is disabled whenever the list has no selection, so OK records only a selected name.
		list.addListSelectionListener(e -> btnOK.setEnabled(list.getSelectedIndex() >= 0));
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(e -> dispose());
		ButtonPanel buttons = new ButtonPanel();
		buttons.add(btnCancel);
		buttons.add(btnOK);

		JLabel lblPrompt = new JLabel("<html>The database holds several field sets, which this update merges into one.<br>"
				+ "Choose the field set whose fields keep their positions; the others follow it.</html>");
		getContentPane().setLayout(new BorderLayout(8, 8));
		getRootPane().setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		getContentPane().add(lblPrompt, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter accepts the current selection.
		getRootPane().setDefaultButton(btnOK);
		pack();
	}

	/** The chosen field set name, or null when the dialog was cancelled. */
	public String getPrimaryFieldSet() {
		return primaryFieldSet;
	}
}
