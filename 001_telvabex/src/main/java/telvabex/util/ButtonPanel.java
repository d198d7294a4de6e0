/*
 * Lays out buttons left to right after leading glue, so they sit at the right edge, with a 6-pixel
 * gap between neighbours.
 */
package telvabex.util;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/** A row of buttons aligned to the right. */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public ButtonPanel() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
		add(Box.createHorizontalGlue());
	}

	public void add(JButton button) {
		// Component 0 is the glue, so the first button gets no gap. addSeparator's strut goes
		// through Container.add, not through this overload.
		if (getComponentCount() > 1) add(Box.createHorizontalStrut(6));
		super.add(button);
	}

	/** Adds a wider gap after the buttons added so far. */
	public void addSeparator() {
		add(Box.createHorizontalStrut(16));
	}
}
