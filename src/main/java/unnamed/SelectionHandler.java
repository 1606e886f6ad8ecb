/*
 * Reprocesses the chosen frame when the table selection settles, but only if another action such
 * as NextRecordAction has flagged a selection as pending. It saves edits and the spinner values
 * first. It then calls the run method on the AppState instance whose mode name matches the current
 * view mode.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.io.File;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionHandler implements ListSelectionListener {

    /**
     * Used only to call the run methods; all other state is read statically from AppState.
     */
    final AppState panel;

    /**
     * Constructs a SelectionHandler object.
     */
    public SelectionHandler(AppState panel) {

        this.panel = panel;


    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // The row comes from selectedRowIndex, not the event, and the flag is cleared at once. So
        // the first settled event after the flag is set, even one fired by clearSelection, handles
        // the new row, and later events do nothing.
        if (!e.getValueIsAdjusting() && AppState.selectionPending) {
            AppState.selectionPending = false;

            if (AppState.selectedFile != null) {
                AppState.commitEdits();

                TalbeVik.lowValue = TalbeVik.lowSpinner.getValue();
                TalbeVik.highValue = TalbeVik.highSpinner.getValue();

                // Settings count as changed if any one of the three calibration inputs is missing.
                if ((!TalbeVik.hasCalibration) || (!TalbeVik.hasDarkFrames) || (!TalbeVik.hasFlats)) {
                    AppState.settingsChanged = true;
                }

                // Column 1 gives the format name, column 2 the file and column 16 the string
                // passed to each run method; all read the row at selectedRowIndex.
                String format = AppState.formatName(AppState.frameRows[AppState.selectedRowIndex][1].toString());

                // process the newly selected file according to the selected mode
                if (WorkerPools.viewMode.equals(TalbeVik.modeNames[0])) {
                    // The first two modes get only the file and column 16; the other four also get
                    // the format name. A view mode matching none of the six names runs nothing.
                    panel.runRaw((File) AppState.frameRows[AppState.selectedRowIndex][2], AppState.frameRows[AppState.selectedRowIndex][16].toString());
                } else if (WorkerPools.viewMode.equals(TalbeVik.modeNames[1])) {
                    panel.runFlat((File) AppState.frameRows[AppState.selectedRowIndex][2], AppState.frameRows[AppState.selectedRowIndex][16].toString());
                } else if (WorkerPools.viewMode.equals(TalbeVik.modeNames[2])) {
                    panel.runBayer((File) AppState.frameRows[AppState.selectedRowIndex][2], AppState.frameRows[AppState.selectedRowIndex][16].toString(), format);
                } else if (WorkerPools.viewMode.equals(TalbeVik.modeNames[3])) {
                    panel.runSigma((File) AppState.frameRows[AppState.selectedRowIndex][2], AppState.frameRows[AppState.selectedRowIndex][16].toString(), format);
                } else if (WorkerPools.viewMode.equals(TalbeVik.modeNames[4])) {
                    panel.runMedian((File) AppState.frameRows[AppState.selectedRowIndex][2], AppState.frameRows[AppState.selectedRowIndex][16].toString(), format);
                } else if (WorkerPools.viewMode.equals(TalbeVik.modeNames[5])) {
                    panel.runScale((File) AppState.frameRows[AppState.selectedRowIndex][2], AppState.frameRows[AppState.selectedRowIndex][16].toString(), format);
                }
            }
        }
    }
}
