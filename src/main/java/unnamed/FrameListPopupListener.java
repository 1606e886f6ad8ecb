package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Shows the frame list's popup menu, built anew each time for the rows selected in the list.
 */
public class FrameListPopupListener extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent e) {
		showMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showMenu(e);
	}

	private void showMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			SortPopupMenu menu = new SortPopupMenu(true, true, false);
			menu.setSelectedIndices(WorkerPools.frameTableView.getSelectedRows());
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
