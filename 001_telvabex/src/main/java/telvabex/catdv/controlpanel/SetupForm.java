/*
 * Shows the wizard pages as cards in a separate frame. showPage reloads the page from the shared
 * ServerPreferences. Pages call onStatusUpdated as their checks progress; it sets the status label
 * and enables Next. Next hands the page a Callback, and success shows the following page or, after
 * the last, closes the wizard. The monitor observer is added in the constructor and removed when
 * the window closes.
 */
package telvabex.catdv.controlpanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import telvabex.catdv.controlpanel.logic.StatusMonitor;
import telvabex.util.ButtonPanel;
import telvabex.util.MessageBox;

/**
 * The Setup Wizard: licence, database and web server pages, walked through with Back and Next.
 * Next asks the page to apply and check its settings, and moves on only when the page reports
 * success. Status changes from the StatusMonitor reach the current page on the event thread.
 */
public class SetupForm extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Given to SetupPage.onNext; the page may answer later, after the user has moved on.
	 */
	public interface Callback {
		public void complete(boolean success);
	}

	/** One wizard page; pages are JPanels built with the SetupForm constructor. */
	public interface SetupPage extends Observer {
		/** Fills the page from the preferences each time the page is entered. */
		public void load(ServerPreferences prefs);

		/** Applies the page; the callback gets true when the wizard may move on. */
		public void onNext(Callback callback);

		/** The page's current status: 0 waiting, 1 OK, 2 warning, 3 error. */
		public int getStatus();
	}

	private static final String[] TITLES = { "License", "Database", "Web Server" };
	/**
	 * Indexed by SetupPage.getStatus; a value outside 0..3 shows an empty label.
	 */
	private static final String[] STATUS_TEXT = { "Checking...", "OK", "Warning", "Error" };

	private ServerPreferences prefs;
	private SetupPage[] pages;
	/**
	 * Stays -1 until the first showPage, so the observer and onStatusUpdated ignore calls made
	 * while the pages are built.
	 */
	private int currentPage = -1;

	private CardLayout cards = new CardLayout();
	private JPanel pagePanel = new JPanel(cards);
	private JLabel lblTitle = new JLabel();
	private JLabel lblStatus = new JLabel(" ");
	private JButton btnBack = new JButton("< Back");
	private JButton btnNext = new JButton("Next >");

	/**
	 * A separate object so exactly this observer can be removed on close; it forwards each
	 * notification to the current page only.
	 */
	private Observer statusObserver = new Observer() {
		public void update(final Observable o, final Object arg) {
			SwingUtilities.invokeLater(() -> {
				if (currentPage >= 0) pages[currentPage].update(o, arg);
			});
		}
	};

	public SetupForm() {
		super("Setup Wizard");
		prefs = ServerPreferences.getInstance();
		try {
			// A load failure is reported, and the wizard still opens with whatever the preferences
			// hold.
			prefs.load();
		}
		catch (Exception ex) {
			MessageBox.reportError(null, "Failed to load server settings", ex);
		}

		// Order must match TITLES: card names and step titles come from the same index.
		pages = new SetupPage[] { new SetupForm_Licensing(this), new SetupForm_Database(this), new SetupForm_WebServer(this) };
		for (int i = 0; i < pages.length; i++) {
			pagePanel.add((Component) pages[i], TITLES[i]);
		}

		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, lblTitle.getFont().getSize2D() + 4));
		JPanel header = new JPanel(new BorderLayout());
		header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		header.add(lblTitle, BorderLayout.WEST);
		header.add(lblStatus, BorderLayout.EAST);

		JButton btnClose = new JButton("Close");
		btnBack.addActionListener(e -> showPage(currentPage - 1));
		btnNext.addActionListener(e -> next());
		btnClose.addActionListener(e -> dispose());
		ButtonPanel buttons = new ButtonPanel();
		buttons.add(btnBack);
		buttons.add(btnNext);
		buttons.addSeparator();
		buttons.add(btnClose);
		buttons.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(pagePanel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Unregisters on dispose, so a closed wizard receives no further status
				// notifications.
				StatusMonitor.getInstance().deleteObserver(statusObserver);
			}
		});
		StatusMonitor.getInstance().addObserver(statusObserver);

		// Loads the first page before pack sizes the frame.
		showPage(0);
		pack();
	}

	public ServerPreferences getServerPreferences() {
		return prefs;
	}

	/** Writes catdv.properties, reporting any failure. */
	public void saveServerPreferences() {
		try {
			prefs.save(this);
		}
		catch (Exception ex) {
			MessageBox.reportError(this, "Failed to save server settings", ex);
		}
	}

	/** Called by the pages whenever their status changes. */
	public void onStatusUpdated() {
		if (currentPage < 0) return;
		int status = pages[currentPage].getStatus();
		lblStatus.setText(status >= 0 && status < STATUS_TEXT.length ? STATUS_TEXT[status] : "");
		// Next stays disabled while the page is checking (0). Warning and error still allow it,
		// leaving the decision to the page's onNext.
		btnNext.setEnabled(status != 0);
	}

	private void showPage(int page) {
		currentPage = page;
		cards.show(pagePanel, TITLES[page]);
		lblTitle.setText("Step " + (page + 1) + " of " + pages.length + ": " + TITLES[page]);
		// Back is disabled on page 0, so showPage is never asked for -1.
		btnBack.setEnabled(page > 0);
		btnNext.setText(page == pages.length - 1 ? "Finish" : "Next >");
		pages[page].load(prefs);
		onStatusUpdated();
	}

	private void next() {
		// Captured so the callback can tell whether the user moved to another page before it
		// answered.
		final int page = currentPage;
		pages[page].onNext(new Callback() {
			public void complete(boolean success) {
				// Ignores a late answer from a page the user has already left
				if (!success || page != currentPage) return;
				// Finish on the last page closes the wizard instead of advancing.
				if (page == pages.length - 1)
					dispose();
				else
					showPage(page + 1);
			}
		});
	}
}
