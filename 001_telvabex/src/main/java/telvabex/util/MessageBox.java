/*
 * Each public method wraps a JOptionPane call in a Callable and passes it to onEventThread. That
 * method runs the call inline on the event dispatch thread, or otherwise hands it over with
 * invokeAndWait and blocks until the user answers. Answers come back as JOptionPane ints and are
 * compared with its YES/OK constants, so closing a box counts as no or cancel.
 */
package telvabex.util;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Modal message and question boxes. Every method may be called from a worker thread: the box is
 * then shown on the event dispatch thread and the call waits for the answer.
 */
public class MessageBox {

	public static void showMessage(Component parent, String title, String msg) {
		show(parent, title, msg, JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showError(Component parent, String title, String msg) {
		show(parent, title, msg, JOptionPane.ERROR_MESSAGE);
	}

	/** Shows the exception's message, or the exception itself when it has none. */
	public static void reportError(Component parent, String title, Exception ex) {
		String msg = ex.getMessage();
		showError(parent, title, msg == null || msg.length() == 0 ? ex.toString() : msg);
	}

	public static boolean askYesNo(Component parent, String title, String msg) {
		return confirm(parent, title, msg, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static boolean askOKCancel(Component parent, String title, String msg) {
		return confirm(parent, title, msg, JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/** Returns the index of the chosen option, or -1 when the box is closed. */
	public static int showOptionDialog(Component parent, String title, String msg, String[] options, int defaultOption) {
		// defaultOption must be a valid index into options, since the default is looked up before
		// the box opens.
		return onEventThread(() -> JOptionPane.showOptionDialog(parent, msg, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[defaultOption]));
	}

	private static void show(Component parent, String title, String msg, int type) {
		onEventThread(() -> {
			JOptionPane.showMessageDialog(parent, msg, title, type);
			return null;
		});
	}

	private static int confirm(Component parent, String title, String msg, int optionType) {
		return onEventThread(() -> JOptionPane.showConfirmDialog(parent, msg, title, optionType));
	}

	private static <T> T onEventThread(Callable<T> call) {
		try {
			// invokeAndWait throws an Error when called from the dispatch thread itself, so the
			// call runs directly there.
			if (SwingUtilities.isEventDispatchThread()) return call.call();
			// A one-element array carries the result out of the lambda, because captured locals
			// must be effectively final.
			Object[] result = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = call.call();
				}
				catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			});
			@SuppressWarnings("unchecked")
			T value = (T) result[0];
			return value;
		}
		catch (RuntimeException ex) {
			throw ex;
		}
		catch (Exception ex) {
			// Checked exceptions, such as InvocationTargetException or InterruptedException from
			// invokeAndWait, reach callers wrapped as unchecked.
			throw new RuntimeException(ex);
		}
	}
}
