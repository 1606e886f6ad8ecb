/*
 * When the "removeDeselectedOtherProcessed" command fires, removes from the shared
 * WorkerPools.frameRows every unticked row whose frame type equals TalbeVik.frameTypes[4]. It
 * counts those rows, subtracts the count from WorkerPools.processedCount and copies the surviving
 * rows into a new array. It then locates the selected master and other files again through column
 * 2. If every row would be removed, it resets the shared WorkerPools state and installs an empty
 * table model instead. In every case with that command, it finally submits a FrameDetailsUpdater
 * to WorkerPools.executor.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

public class RemoveDeselectedOtherProcessedListener implements ActionListener {

	public RemoveDeselectedOtherProcessedListener(WorkerPools wt) {
		this.owner = wt;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Any other command is ignored. With this command, the final updater runs even if
		// frameRows or processedFiles is null.
		if ("removeDeselectedOtherProcessed".equals(evt.getActionCommand())) {
			int nRemove = 0;
			if (WorkerPools.frameRows != null) {
				if (WorkerPools.processedFiles != null) {
					// Column 0 is read as a Boolean tick box, column 1 as the frame name passed to
					// frameTypeOf, and column 2 as a File.
					int nTable = WorkerPools.frameRows.length;
					for (int i = 0; i < WorkerPools.frameRows.length; i++) {
						String nameFrame = ((String) WorkerPools.frameRows[i][1]).toString();
						String frameType = WorkerPools.frameTypeOf(nameFrame);
						if (frameType.equals(TalbeVik.frameTypes[4])) {
							if (((Boolean) WorkerPools.frameRows[i][0]).booleanValue() == false) {
								nRemove = nRemove + 1;
							}
						}
					}
					WorkerPools.processedCount = WorkerPools.processedCount - nRemove;
					// The two counts are equal only when every row is an unticked row of this
					// type. For example, 6 rows with 1 unticked row of this type leave 5 rows.
					if (nRemove != nTable) {
						int nColumns = TalbeVik.frameTableColumns.length;
						Object[][] newTable = new Object[nTable - nRemove][nColumns];
						int nFrame = 0;
						// Rows keep their original order, and rows of any other type are copied
						// regardless of their tick box.
						for (int i = 0; i < WorkerPools.frameRows.length; i++) {
							String nameFrame = ((String) WorkerPools.frameRows[i][1]).toString();
							String frameType = WorkerPools.frameTypeOf(nameFrame);
							if (frameType.equals(TalbeVik.frameTypes[4])) {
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
						// Indexes are recomputed because rows moved; a selected file that was
						// removed leaves its index at -1.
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
						// An empty table makes the dependent shared state meaningless, so
						// everything is reset and the view gets a new model with the same column
						// headers.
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
			// The refresh is handed to the executor, and the task is registered to receive its own
			// property changes.
			FrameDetailsUpdater task = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null,
					null);
			task.addPropertyChangeListener(task);
			WorkerPools.executor.submit(task);
		}
	}

	final WorkerPools owner;
}
