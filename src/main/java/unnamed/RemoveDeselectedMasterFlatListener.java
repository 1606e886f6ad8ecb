/*
 * When the "removeDeselectedMasterFlat" command fires, drops from the shared WorkerPools.frameRows
 * every unticked row whose frame type equals TalbeVik.frameTypes[7]. It counts those rows, lowers
 * WorkerPools.flatCount by that number and copies the remaining rows into a new array. It then
 * finds the selected master and other files again by comparing column 2. If the removal would
 * leave no rows, it resets the shared WorkerPools state and installs an empty table model instead.
 * After handling that command, it always submits a FrameDetailsUpdater to WorkerPools.executor.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

public class RemoveDeselectedMasterFlatListener implements ActionListener {

	public RemoveDeselectedMasterFlatListener(WorkerPools wt) {
		this.owner = wt;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Other commands do nothing. With this command, the updater at the end runs even when
		// frameRows or masterFlatFiles is null.
		if ("removeDeselectedMasterFlat".equals(evt.getActionCommand())) {
			int nRemove = 0;
			if (WorkerPools.frameRows != null) {
				if (WorkerPools.masterFlatFiles != null) {
					// Column 0 holds the tick box as a Boolean, column 1 the frame name whose type
					// is looked up, and column 2 the File.
					int nTable = WorkerPools.frameRows.length;
					for (int i = 0; i < WorkerPools.frameRows.length; i++) {
						String nameFrame = ((String) WorkerPools.frameRows[i][1]).toString();
						String frameType = WorkerPools.frameTypeOf(nameFrame);
						if (frameType.equals(TalbeVik.frameTypes[7])) {
							if (((Boolean) WorkerPools.frameRows[i][0]).booleanValue() == false) {
								nRemove = nRemove + 1;
							}
						}
					}
					WorkerPools.flatCount = WorkerPools.flatCount - nRemove;
					// nRemove equals nTable only when every row is an unticked row of this type.
					// For example, 5 rows with 2 unticked rows of this type produce a 3-row table.
					if (nRemove != nTable) {
						int nColumns = TalbeVik.frameTableColumns.length;
						Object[][] newTable = new Object[nTable - nRemove][nColumns];
						int nFrame = 0;
						// The copy keeps the original order; rows of other types are always kept,
						// whatever their tick box says.
						for (int i = 0; i < WorkerPools.frameRows.length; i++) {
							String nameFrame = ((String) WorkerPools.frameRows[i][1]).toString();
							String frameType = WorkerPools.frameTypeOf(nameFrame);
							if (frameType.equals(TalbeVik.frameTypes[7])) {
								if (((Boolean) WorkerPools.frameRows[i][0]).booleanValue() == true) {
									for (int j = 0; j < nColumns; j++) {
										newTable[nFrame][j] = WorkerPools.frameRows[i][j];
									}
									nFrame = nFrame + 1;
								}
							} else {
								for (int j = 0; j < nColumns; j++) {
									newTable[nFrame][j] = WorkerPools.frameRows[i][j];
								}
								nFrame = nFrame + 1;
							}
						}
						WorkerPools.frameRows = newTable;
						newTable = null;
						WorkerPools.selectedMasterIndex = -1;
						// Removal shifts rows, so both indexes are searched again; a file no
						// longer present leaves its index at -1.
						for (int i = 0; i < WorkerPools.frameRows.length; i++) {
							if (((File) WorkerPools.frameRows[i][2]).equals(WorkerPools.selectedMasterFile) == true) {
								WorkerPools.selectedMasterIndex = i;
								break;
							}
						}
						WorkerPools.selectedOtherIndex = -1;
						for (int i = 0; i < WorkerPools.frameRows.length; i++) {
							if (((File) WorkerPools.frameRows[i][2]).equals(WorkerPools.selectedOtherFile) == true) {
								WorkerPools.selectedOtherIndex = i;
								break;
							}
						}
					} else {
						// Removing every row empties the table, so all dependent shared state is
						// reset and the view gets a fresh model with the same column headers.
						WorkerPools.selectedOtherIndex = -1;
						WorkerPools.selectedMasterIndex = -1;
						WorkerPools.selectedMasterFile = null;
						WorkerPools.selectedOtherFile = null;
						WorkerPools.frameRows = null;
						WorkerPools.processedRows = null;
						WorkerPools.rawRows = null;
						WorkerPools.cubeData = null;
						WorkerPools.frameNames = null;
						WorkerPools.stackedImages = null;
						WorkerPools.masterDarks = null;
						WorkerPools.masterBiases = null;
						WorkerPools.flatSettings = null;
						WorkerPools.flatResults = null;
						WorkerPools.registeredFrames = null;
						WorkerPools.normalizedFrames = null;
						WorkerPools.masterFlatFiles = null;
						WorkerPools.masterFlatScale = null;
						WorkerPools.processedFiles = null;
						WorkerPools.resampledData = null;
						WorkerPools.frameTableView.removeAll();
						WorkerPools.frameTableView.setModel(new DefaultTableModel(null, TalbeVik.frameTableColumns));
						WorkerPools.configureTable(WorkerPools.frameTableView);
					}
					evt = null;
				}
			}
			// The refresh runs on the executor rather than the calling thread, and the task is
			// registered as a listener on its own property changes.
			FrameDetailsUpdater task = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null,
					null);
			task.addPropertyChangeListener(task);
			WorkerPools.executor.submit(task);
		}
	}

	final WorkerPools owner;
}
