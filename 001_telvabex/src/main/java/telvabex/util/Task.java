/*
 * Splits each job across three threads. The caller blocks until the progress dialog is built on
 * the event thread. A worker thread named after the title runs perform. The event thread then
 * applies progress updates and finally disposes the dialog and calls showMessage. Across threads
 * only the volatile running flag is shared; the Swing fields are touched only from the event
 * thread. Subclasses implement perform and may call updateProgress from it any number of times.
 */
package telvabex.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A job run on its own thread while a progress window is shown. performInThread returns at once;
 * when perform ends, the window closes and showMessage receives the result (or the error text).
 * Stop only clears isRunning, which jobs that can stop part way check.
 */
public abstract class Task {

	private String title;
	private String message;
	private boolean showPercentage;
	private boolean showSecondaryProgress;
	/**
	 * Set true when the job starts and false when perform returns or Stop is pressed; volatile
	 * because the worker thread and the event thread both write and read it.
	 */
	private volatile boolean running;

	private JDialog dialog;
	private JLabel messageLabel;
	private JProgressBar progressBar;
	private JLabel secondaryLabel;
	private JProgressBar secondaryBar;

	public Task(String title, String message) {
		this(title, message, false, false);
	}

	public Task(String title, String message, boolean showPercentage) {
		this(title, message, showPercentage, false);
	}

	/**
	 * @param showPercentage a bar with a percentage rather than an indefinite one
	 * @param showSecondaryProgress a second bar for the current step
	 */
	public Task(String title, String message, boolean showPercentage, boolean showSecondaryProgress) {
		this.title = title;
		this.message = message;
		this.showPercentage = showPercentage;
		this.showSecondaryProgress = showSecondaryProgress;
	}

	/** Does the work on the worker thread; returns the message to show, or null for none. */
	public abstract String perform() throws Exception;

	public boolean isRunning() {
		return running;
	}

	/**
	 * Returns once the dialog is showing and the worker has been started; the dialog is not modal,
	 * so setVisible does not block. perform then runs with running already true.
	 */
	public void performInThread(final Frame parent) {
		running = true;
		// Built before the thread starts, so the dialog and bars exist by the time perform can
		// post progress and the closing task disposes the dialog.
		onEventThread(() -> buildDialog(parent));
		new Thread(title) {
			@Override
			public void run() {
				String result;
				try {
					result = perform();
				}
				catch (Exception ex) {
					ex.printStackTrace();
					// Errors become the message text; an exception without a message, such as a
					// bare NullPointerException, shows as its class name through toString.
					result = "Error: " + (ex.getMessage() != null ? ex.getMessage() : ex.toString());
				}
				// Cleared before the closing task is queued, so isRunning is false whether perform
				// finished, failed or was stopped.
				running = false;
				final String msg = result;
				SwingUtilities.invokeLater(() -> {
					dialog.dispose();
					showMessage(parent, msg);
				});
			}
		}.start();
	}

	/** A null message keeps the current text. */
	public void updateProgress(final int percentage, final String msg) {
		// Callable from the worker: the change is posted to the event thread, and does nothing if
		// no dialog was built. The bar's model keeps values within 0 to 100, and on an
		// indeterminate bar only the label change is visible.
		SwingUtilities.invokeLater(() -> {
			if (progressBar == null) return;
			progressBar.setValue(percentage);
			if (msg != null) messageLabel.setText(msg);
		});
	}

	public void updateProgress(int percentage, String msg, final int secondaryPercentage, final String secondaryMsg) {
		updateProgress(percentage, msg);
		// Posted after the main update, and the event thread runs the two in that order; without a
		// secondary bar this part does nothing.
		SwingUtilities.invokeLater(() -> {
			if (secondaryBar == null) return;
			secondaryBar.setValue(secondaryPercentage);
			if (secondaryMsg != null) secondaryLabel.setText(secondaryMsg);
		});
	}

	/** Called on the event dispatch thread with the result of perform. */
	protected void showMessage(Frame parent, String message) {
		if (message != null) MessageBox.showMessage(parent, title, message);
	}

	private void buildDialog(Frame parent) {
		dialog = new JDialog(parent, title, false);
		JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		messageLabel = new JLabel(message);
		progressBar = new JProgressBar(0, 100);
		// Without percentages the bar animates instead of showing a value.
		progressBar.setIndeterminate(!showPercentage);
		progressBar.setStringPainted(showPercentage);
		// Fixes the width at 400 pixels and keeps the look's own height.
		progressBar.setPreferredSize(new Dimension(400, progressBar.getPreferredSize().height));
		panel.add(messageLabel);
		panel.add(progressBar);
		if (showSecondaryProgress) {
			secondaryLabel = new JLabel(" ");
			secondaryBar = new JProgressBar(0, 100);
			secondaryBar.setStringPainted(true);
			panel.add(secondaryLabel);
			panel.add(secondaryBar);
		}
		final JButton stopButton = new JButton("Stop");
		// Stop only asks: the dialog stays open until perform returns, and the disabled button
		// shows the request was taken.
		stopButton.addActionListener(e -> {
			running = false;
			stopButton.setEnabled(false);
		});
		JPanel buttons = new JPanel();
		buttons.add(stopButton);
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// The close box does nothing, so the dialog goes away only through the worker's closing
		// task.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	private static void onEventThread(Runnable r) {
		// invokeAndWait may not be called from the event thread itself, so there the job runs in
		// place.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception ex) {
			// An interruption, or an exception thrown while building the dialog, reaches the
			// caller unchecked.
			throw new RuntimeException(ex);
		}
	}
}
