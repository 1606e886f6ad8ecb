package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.table.DefaultTableModel;

/**
 * Removes master-flat rows (frameTypes[7]) whose checkbox is cleared, then refreshes the frame
 * details.
 */
public class RemoveDeselectedMasterFlatListener implements ActionListener {

	public RemoveDeselectedMasterFlatListener(WorkerPools wt) {
		this.owner = wt;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		if ("removeDeselectedMasterFlat".equals(evt.getActionCommand())) {
			int nRemove = 0;
			if (WorkerPools.tableData != null) {
				if (WorkerPools.masterFlatCache != null) {
					int nTable = WorkerPools.tableData.length;
					for (int i = 0; i < WorkerPools.tableData.length; i++) {
						String nameFrame = ((String) WorkerPools.tableData[i][1]).toString();
						String frameType = WorkerPools.frameTypeOf(nameFrame);
						// Only rows of this type are counted; rows of other types are always kept.
						if (frameType.equals(TalbeVik.frameTypes[7])) {
							if (((Boolean) WorkerPools.tableData[i][0]).booleanValue() == false) {
								nRemove = nRemove + 1;
							}
						}
					}
					// The flat count drops by the number of removed rows.
					WorkerPools.flatCount = WorkerPools.flatCount - nRemove;
					// If every row would be removed, all shared state is reset instead of building
					// an empty table.
					if (nRemove != nTable) {
						int nColumns = TalbeVik.tableColumnNames.length;
						Object[][] newTable = new Object[nTable - nRemove][nColumns];
						int nFrame = 0;
						for (int i = 0; i < WorkerPools.tableData.length; i++) {
							String nameFrame = ((String) WorkerPools.tableData[i][1]).toString();
							String frameType = WorkerPools.frameTypeOf(nameFrame);
							if (frameType.equals(TalbeVik.frameTypes[7])) {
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
						// Rows have shifted, so the selections are located again by file; a
						// selected file that was removed ends up at -1.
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
			// Submitted even when nothing changed, so the details view always refreshes.
			FrameDetailsUpdater task = new FrameDetailsUpdater(true, null, null, false, false, false, true, false, null,
					null);
			task.addPropertyChangeListener(task);
			WorkerPools.executor.submit(task);
		}
	}

	final WorkerPools owner;
}
