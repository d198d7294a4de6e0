/*
 * Forwards insert, remove and attribute-change events alike to documentChanged, so a subclass
 * reacts to any edit of a document. The event's type still tells the kinds of change apart.
 */
package telvabex.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Reports every kind of document change through one method. */
public abstract class SimpleDocumentChangedListener implements DocumentListener {

	protected abstract void documentChanged(DocumentEvent e);

	@Override
	public void insertUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		documentChanged(e);
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		documentChanged(e);
	}
}
