/*
 * Keeps the index of the row under the last mouse press and, while the mouse is dragged, moves
 * that entry in the shared model each time the pointer reaches another row, following it with the
 * selection. The release resets the index. With reordering off, no listener is installed.
 */
package telvabex.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;

/** A list whose entries can be reordered by dragging them with the mouse. */
public class DragAndDropList<E> extends JList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Row being dragged, or -1 when no drag is in progress.
	 */
	private int dragIndex = -1;

	public DragAndDropList(final DefaultListModel<E> model, boolean reorderable) {
		super(model);
		if (!reorderable) return;

		MouseAdapter dragger = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				dragIndex = locationToIndex(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				int index = locationToIndex(e.getPoint());
				// Moves the dragged entry one step at a time as the mouse passes other rows
				if (dragIndex >= 0 && index >= 0 && index != dragIndex) {
					// Example: for [A, B, C], dragging A over row 2 removes A, which gives [B, C],
					// then inserts it at 2, which gives [B, C, A].
					E entry = model.remove(dragIndex);
					model.add(index, entry);
					dragIndex = index;
					setSelectedIndex(index);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragIndex = -1;
			}
		};
		addMouseListener(dragger);
		addMouseMotionListener(dragger);
	}
}
