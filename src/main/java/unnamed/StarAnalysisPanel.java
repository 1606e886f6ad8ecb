/*
 * Starts a star analysis run when the "startStarAnalysis" action arrives: it resets static flags
 * held by several panels, copies analysis settings from UI controls into its own fields, scans the
 * frame table for selected light frames, and submits a new StarAnalysisWorker, built with this
 * panel, to the analysis pool. The panel also listens to that worker and forwards each "progress"
 * event to the run's progress dialog. A cancelled dialog cancels the worker and a finished worker
 * stops the dialog, so actionPerformed must create the dialog before the worker can report
 * progress.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class StarAnalysisPanel
extends JPanel
implements ActionListener,
PropertyChangeListener {
    ProgressDialog progressDialog;
    private StarAnalysisWorker analysisWorker;
    /**
     * Static, so all instances share them; both are reset to false at the start of each run.
     */
    public static boolean stopRequested;
    public static boolean skipRequested;
    boolean framesLoaded;
    boolean lightsFound;
    boolean useBias;
    boolean useFlat;
    /**
     * These defaults of 1.0 hold only until a run starts, when the spinners overwrite all three.
     */
    double thresholdMin = 1.0;
    double thresholdMax = 1.0;
    double thresholdStep = 1.0;
    boolean useMedianMode;
    String filterName;
    String projection;
    boolean useCentroid;
    boolean showResults;
    Object[] lastResults;
    String targetName;
    String outputPath;
    boolean saveProfiles;
    int minStarArea;

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "progress" events are handled; the new value is the worker's 0 to 100 percentage,
        // so 42 shows "Completed 42%".
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer)evt.getNewValue();
            this.progressDialog.setProgress(progress);
            String prog = String.format("Completed %d%% \n", progress);
            this.progressDialog.setSubTask(prog);
            prog = null;
            // Cancellation is tested first, so a user cancel takes priority over stopping the
            // dialog; either case is acted on only when a progress event arrives.
            if (this.progressDialog.isCancelled() || this.analysisWorker.isDone()) {
                if (this.progressDialog.isCancelled()) {
                    this.analysisWorker.cancel(true);
                } else if (this.analysisWorker.isDone()) {
                    this.progressDialog.stop();
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        boolean allCalibrated;
        // Nothing happens unless the command matches and the frame table exists.
        if ("startStarAnalysis".equals(e.getActionCommand()) && WorkerPools.frameRows != null) {
            CalibrationPanel.calibrationEnabled = true;
            CalibrationPanel.calibrationCancelled = false;
            stopRequested = false;
            skipRequested = false;
            RegistrationPanel.skipSameCamera = false;
            RegistrationPanel.skipScaleStop = false;
            NormalizationPanel.stretchEnabled = false;
            NormalizationPanel.clipEnabled = false;
            FrameManager.setStatus(new String("3) ANALYSE STARS"));
            FrameManager.clearResults();
            // The result of preparing the frames is kept in framesLoaded; the cached light, dark
            // and selected-path data are then cleared for the new run.
            this.framesLoaded = FrameManager.prepareFrames(false, false, false, true, true);
            FrameManager.lightData = null;
            FrameManager.darkData = null;
            FrameManager.selectedPath = null;
            // Spinner values are in thousandths, e.g. 1500 becomes 1.5.
            this.thresholdMin = FrameManager.analysisOptions.thresholdMinSpinner.getValue() / 1000.0;
            this.thresholdMax = FrameManager.analysisOptions.thresholdMaxSpinner.getValue() / 1000.0;
            this.thresholdStep = FrameManager.analysisOptions.thresholdStepSpinner.getValue() / 1000.0;
            if (TalbeVik.useMedianCheck.isSelected()) {
                this.useMedianMode = true;
            } else {
                this.useMedianMode = false;
            }
            this.filterName = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());
            this.projection = TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
            this.showResults = false;
            if (TalbeVik.showResultsCheck.isSelected()) {
                this.showResults = true;
            } else {
                this.showResults = false;
            }
            if (TalbeVik.forceCfaCheckBox.isSelected()) {
                this.useCentroid = true;
            } else {
                this.useCentroid = false;
            }
            this.lastResults = null;
            this.targetName = TalbeVik.targetNames[0];
            this.outputPath = null;
            this.useBias = false;
            this.useFlat = false;
            if (TalbeVik.saveProfilesCheck.isSelected()) {
                this.saveProfiles = true;
            } else {
                this.saveProfiles = false;
            }
            // The spinner value is scaled by 100, e.g. 5 gives 500.
            this.minStarArea = TalbeVik.minAreaSpinner.getValue() * 100;
            // Created before the worker is submitted, because propertyChange uses it for every
            // progress event.
            this.progressDialog = new ProgressDialog(TalbeVik.mainFrame, "3) ANALYSE STARS", "3) ANALYSE STARS: loading and analysing frames", true, true, TalbeVik.mainPanel);
            allCalibrated = true;
            this.lightsFound = false;
            // Each row holds a Boolean selection flag in column 0 and a name in column 1; a
            // selected row whose name contains the first light folder name is a light, and it
            // counts as calibrated only if its name also contains " CA".
            int row = 0;
            while (row < WorkerPools.frameRows.length) {
                if (((String)WorkerPools.frameRows[row][1]).contains(TalbeVik.lightFolderNames[0]) && ((Boolean)WorkerPools.frameRows[row][0]).booleanValue()) {
                    this.lightsFound = true;
                    if (!((String)WorkerPools.frameRows[row][1]).contains(" CA")) {
                        allCalibrated = false;
                    }
                }
                ++row;
            }
            // The message only informs the user; the method still goes on to submit the worker.
            if (!this.lightsFound) {
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, "No lights available, so nothing to do");
            }
            // The run button is enabled just long enough for doClick to fire its action, since a
            // disabled Swing button ignores doClick, and is then disabled again.
            if (!allCalibrated) {
                TalbeVik.runButton.setEnabled(true);
                TalbeVik.runButton.doClick();
                TalbeVik.runButton.setEnabled(false);
            }
            if (this.analysisWorker != null) {
                this.analysisWorker = null;
            }
            this.analysisWorker = new StarAnalysisWorker(this);
            // The listener is attached before submission so the first progress events reach
            // propertyChange.
            this.analysisWorker.addPropertyChangeListener(this);
            FrameManager.analysisPool.submit(this.analysisWorker);
        }
    }
}
