package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

/**
 * Shows the frame list's popup menu, built anew each time for the rows selected in the list. A
 * double click on a row shows its frame in the image viewer: the row is selected again with the
 * selection flagged, so SelectionHandler loads it in the chosen view mode.
 */
public class FrameListPopupListener extends MouseAdapter {

	@Override
	public void mousePressed(MouseEvent e) {
		// The popup trigger comes on press on some platforms and on release on others, so both
		// events check it.
		showMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showMenu(e);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int row = WorkerPools.frameTableView.rowAtPoint(e.getPoint());
		if (e.getClickCount() == 2 && row != -1 && WorkerPools.frameRows != null) {
			AppState.selectedRowIndex = row;
			// Column 2 of the frame rows holds the frame's File.
			AppState.selectedFile = (File) WorkerPools.frameRows[row][2];
			// The flag is set before the selection changes, because the selection listener reads
			// it.
			AppState.selectionPending = true;
			// Clearing first ensures a selection event fires even when this row was already the
			// only one selected.
			WorkerPools.frameTableView.clearSelection();
			WorkerPools.frameTableView.setRowSelectionInterval(row, row);
		}
	}

	private void showMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			SortPopupMenu menu = new SortPopupMenu(true, true, false);
			menu.setSelectedIndices(WorkerPools.frameTableView.getSelectedRows());
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
