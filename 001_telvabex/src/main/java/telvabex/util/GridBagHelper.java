/*
 * Uses a single GridBagConstraints as a cursor over a GridBagLayout. Each add places a component
 * at the current gridx/gridy and advances gridx by its width, and nextRow returns to column 0 of
 * the next row. GridBagLayout copies the constraints on each add, so later changes to the public
 * field affect only later components. flowLeft opens a nested left-aligned panel in the current
 * cell, which addFlowed fills until nextRow.
 */
package telvabex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Fills a container cell by cell with a GridBagLayout. The public constraints apply to every
 * following add; the helper only moves gridx and gridy.
 */
public class GridBagHelper {

	public GridBagConstraints constraints = new GridBagConstraints();

	private Container container;
	private JPanel flowPanel;

	public GridBagHelper(Container container) {
		this.container = container;
		container.setLayout(new GridBagLayout());
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(4, 4, 4, 4);
	}

	/** Adds a label, which takes no extra width. */
	public void add(String label) {
		// weightx is saved and restored so that a caller's stretch setting still applies to the
		// next non-label component.
		double weightx = constraints.weightx;
		constraints.weightx = 0;
		add(new JLabel(label));
		constraints.weightx = weightx;
	}

	public void add(Component comp) {
		add(comp, 1, 1);
	}

	public void add(Component comp, int width, int height) {
		constraints.gridwidth = width;
		constraints.gridheight = height;
		container.add(comp, constraints);
		// REMAINDER is 0, so a full-row add leaves gridx unchanged; addRow resets it through
		// nextRow. The span then goes back to 1 so that a wide add does not carry over.
		constraints.gridx += width;
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
	}

	/** Adds a component spanning a whole row, then moves to the next row. */
	public void addRow(Component comp) {
		constraints.gridx = 0;
		add(comp, GridBagConstraints.REMAINDER, 1);
		nextRow();
	}

	/** Starts a cell in which the following addFlowed calls line up from the left. */
	public void flowLeft() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		add(panel);
		flowPanel = panel;
	}

	public void addFlowed(Component comp) {
		// flowPanel is null before any flowLeft and after nextRow, so addFlowed must follow a
		// flowLeft in the same row.
		flowPanel.add(comp);
	}

	public void nextRow() {
		constraints.gridy++;
		constraints.gridx = 0;
		flowPanel = null;
	}

	public void nextColumn() {
		constraints.gridx++;
	}
}
