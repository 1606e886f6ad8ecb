package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

/**
 * Removes other-processed rows (frameTypes[4]) whose checkbox is cleared, then refreshes the frame
 * details.
 */
public class RemoveDeselectedOtherProcessedListener implements ActionListener {

	public RemoveDeselectedOtherProcessedListener(WorkerPools wt) {
		this.owner = wt;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if ("removeDeselectedOtherProcessed".equals(evt.getActionCommand())) {
			int nRemove = 0;
			if (WorkerPools.tableData != null) {
				if (WorkerPools.otherProcessedCache != null) {
					int nTable = WorkerPools.tableData.length;
					for (int i = 0; i < WorkerPools.tableData.length; i++) {
						String nameFrame = ((String) WorkerPools.tableData[i][1]).toString();
						String frameType = WorkerPools.frameTypeOf(nameFrame);
						// Only rows of this type can be removed; all other rows are copied
						// unchanged.
						if (frameType.equals(TalbeVik.frameTypes[4])) {
							if (((Boolean) WorkerPools.tableData[i][0]).booleanValue() == false) {
								nRemove = nRemove + 1;
							}
						}
					}
					// The other-processed count drops by the number of removed rows.
					WorkerPools.otherProcessedCount = WorkerPools.otherProcessedCount - nRemove;
					// Removing every row clears all shared state and installs an empty table model
					// instead.
					if (nRemove != nTable) {
						int nColumns = TalbeVik.tableColumnNames.length;
						Object[][] newTable = new Object[nTable - nRemove][nColumns];
						int nFrame = 0;
						for (int i = 0; i < WorkerPools.tableData.length; i++) {
							String nameFrame = ((String) WorkerPools.tableData[i][1]).toString();
							String frameType = WorkerPools.frameTypeOf(nameFrame);
							if (frameType.equals(TalbeVik.frameTypes[4])) {
								if (((Boolean) WorkerPools.tableData[i][0]).booleanValue() == true) {
									for (int j = 0; j < nColumns; j++) {
										newTable[nFrame][j] = WorkerPools.tableData[i][j];
									}
									nFrame = nFrame + 1;
								}
							} else {
								for (int j = 0; j < nColumns; j++) {
									newTable[nFrame][j] = WorkerPools.tableData[i][j];
								}
								nFrame = nFrame + 1;
							}
						}
						WorkerPools.tableData = newTable;
						newTable = null;
						// Indices are recomputed by file because the row positions changed; a
						// removed selection becomes -1.
						WorkerPools.selectedMasterIndex = -1;
						for (int i = 0; i < WorkerPools.tableData.length; i++) {
							if (((File) WorkerPools.tableData[i][2]).equals(WorkerPools.selectedMasterFile) == true) {
								WorkerPools.selectedMasterIndex = i;
								break;
							}
						}
						WorkerPools.selectedOtherIndex = -1;
						for (int i = 0; i < WorkerPools.tableData.length; i++) {
							if (((File) WorkerPools.tableData[i][2]).equals(WorkerPools.selectedOtherFile) == true) {
								WorkerPools.selectedOtherIndex = i;
								break;
							}
						}
					} else {
						WorkerPools.selectedOtherIndex = -1;
						WorkerPools.selectedMasterIndex = -1;
						WorkerPools.selectedMasterFile = null;
						WorkerPools.selectedOtherFile = null;
						WorkerPools.tableData = null;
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
						WorkerPools.masterFlatCache = null;
						WorkerPools.masterFlatScale = null;
						WorkerPools.otherProcessedCache = null;
						WorkerPools.resampledData = null;
						WorkerPools.workTable.removeAll();
						WorkerPools.workTable.setModel(new DefaultTableModel(null, TalbeVik.tableColumnNames));
						WorkerPools.configureTable(WorkerPools.workTable);
					}
					evt = null;
				}
			}
			// Runs whether or not any rows were removed, so the view is always refreshed.
			FrameDetailsUpdater task = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null,
					null);
			task.addPropertyChangeListener(task);
			WorkerPools.executor.submit(task);
		}
	}

	final WorkerPools owner;
}
