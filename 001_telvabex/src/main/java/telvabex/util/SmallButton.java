/*
 * Starts from the current look-and-feel font and shrinks it by two points, with margins of 1
 * vertically and 4 horizontally.
 */
package telvabex.util;

import java.awt.Insets;

import javax.swing.JButton;

/** A compact button with a smaller font and narrow margins, for +/- style actions. */
public class SmallButton extends JButton {

	private static final long serialVersionUID = 1L;

	public SmallButton(String text) {
		super(text);
		setFont(getFont().deriveFont(getFont().getSize2D() - 2));
		setMargin(new Insets(1, 4, 1, 4));
	}
}
