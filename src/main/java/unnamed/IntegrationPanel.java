/*
 * Gathers every integration setting from the shared controls into this panel's fields when the
 * stackLights command arrives, then starts an IntegrationWorker built with this panel and listens
 * to its progress. actionPerformed first resets flags of the other step panels and prepares the
 * frame table. It then reads the controls and derives combined values such as the weighting name,
 * drizzle, correction and comet settings. It may ask whether local normalization correction should
 * run again on the final integration, and it triggers normalization when a selected light fails
 * the check. Only after that does it cancel any earlier worker and submit the new one to the
 * shared executor. propertyChange forwards the worker's progress to the static progressMonitor and
 * cancels or stops as the monitor and worker report, and showFullCompositionWarning can switch the
 * composition mode after a registrationModes[1] registration.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * One instance is both the action listener that starts a worker and the property listener of that
 * worker, so diskTask and the settings fields are shared between the two callbacks.
 */
public class IntegrationPanel extends JPanel implements ActionListener, PropertyChangeListener {
    /**
     * Shared by all instances; it must be assigned before a worker reports progress, because
     * propertyChange uses it without a null check.
     */
    public static ProgressPanel progressMonitor;

    String normalizationMode;
    String rejectionMethod;

    boolean registrationFlag;

    String stackMode;

    boolean integrationSucceeded;
    boolean lightsAvailable;

    /**
     * Set to slider positions divided by 1000 on each stackLights action; the 1.0 defaults only
     * last until the first one.
     */
    double thresholdOne = 1.0;
    double thresholdTwo = 1.0;
    double thresholdThree = 1.0;

    boolean outputEnabled;
    String demosaicMethod;
    String filterName;
    boolean calibrated;

    boolean cosmeticEnabled;
    boolean equalizeEnabled;
    String stackingAlgorithm;

    int pixelWindowSize;
    double sigmaValue;

    String alignmentMode;
    /**
     * Both flags keep their previous values if the selected drizzle mode matches none of the first
     * three drizzleModes entries, because actionPerformed sets them only in those branches.
     */
    boolean drizzleEnabled = false;
    boolean narrowbandDrizzle = false;

    double rejectionPercent;

    /**
     * Updated only when drizzle mode 1 or 2 is chosen, so with drizzle off it keeps the scale of
     * the last drizzle run, or 1.0 if there was none.
     */
    double drizzleScale = 1.0;

    String outputFormat;
    boolean correctionEnabled;
    String integrationMode;

    String compositionMode;
    String weightingName;
    boolean nuosSelected;
    String bitDepth;

    /**
     * The worker of the latest stackLights action; propertyChange reads its state, and a new
     * action cancels and detaches it before replacing it.
     */
    private IntegrationWorker diskTask;
    String pixelFormat;
    boolean lncActive;
    double lncStrength;
    boolean cometCorrection;
    boolean autoCrop;

    /**
     * True whenever the chosen LNC degree is not the first lncDegreeOptions entry.
     */
    boolean lncIterated;
    String lncDegreeName;
    Integer lncIterations;
    /**
     * lncConfirmed, lncDegreeSelection and lncIterationSelection are reset on every action to true
     * and copies of the main LNC controls, and change only when the final-integration dialog is
     * shown.
     */
    boolean lncConfirmed;
    String lncDegreeSelection;
    Integer lncIterationSelection;
    /**
     * Holds the multi-channel choice, or the sentinel noMultiChannel when that combo box is
     * disabled; sessionSelection works the same way with noMultiSession.
     */
    String channelSelection;
    String sessionSelection;
    ArrayList pendingItems;

    /**
     * DiskSpaceLabelUpdater2 formats this value into the disk space label through its worker's
     * owner, and the label text calls it GBs.
     */
    double requiredDiskGb = 0.0;
    
    /**
     * The demosaic entry that bayer drizzle loads the lights with, in place of the chosen one.
     * Narrowband drizzle replaces the chosen demosaic entry with a fixed internal name per filter
     * group. Any demosaic entry outside the listed indices falls back to the first method.
     */
    static String bayerDrizzleDemosaic(String demosaicMethod) {
        // The groups are tested in order and the first match wins; for example demosaicMethods[12]
        // fails the first three tests and yields dualHaOIIIBayerDrizzleDemosaicString. The single
        // | still evaluates every equals in a group but gives the same result as ||, and a null
        // argument throws NullPointerException at the first equals.
        if ((demosaicMethod.equals(TalbeVik.demosaicMethods[5]))|(demosaicMethod.equals(TalbeVik.demosaicMethods[7]))|(demosaicMethod.equals(TalbeVik.demosaicMethods[9]))) {
            demosaicMethod = "haSIINIIBayerDrizzleDemosaicString";
        } else if (demosaicMethod.equals(TalbeVik.demosaicMethods[8])) {
            demosaicMethod = "OIIIBayerDrizzleDemosaicString";
        } else if (demosaicMethod.equals(TalbeVik.demosaicMethods[6])) {
            demosaicMethod = "hBetaBayerDrizzleDemosaicString";
        } else if ((demosaicMethod.equals(TalbeVik.demosaicMethods[11])) |
                   (demosaicMethod.equals(TalbeVik.demosaicMethods[12])) |
                   (demosaicMethod.equals(TalbeVik.demosaicMethods[13]))) {
            demosaicMethod = "dualHaOIIIBayerDrizzleDemosaicString";
        } else {
            demosaicMethod = TalbeVik.demosaicMethods[0];
        }
        return demosaicMethod;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only events named progress are handled; their new value must be an Integer percentage,
        // which the cast unboxes.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            progressMonitor.setProgress(progress);
            // For a value of 42 the subtask text becomes Completed 42% followed by a line break.
            String message =
                    String.format("Completed %d%% \n", progress);
            progressMonitor.setSubTask(message);
            message = null;

            // Cancellation is only noticed here, when the next progress event arrives. If the
            // monitor is cancelled, the worker is cancelled and stop is not called on this path;
            // otherwise stop runs once the worker reports done.
            if (progressMonitor.isCancelled() || diskTask.isDone()) {
                if (progressMonitor.isCancelled()) {
                    diskTask.cancel(true);

                } else {
                    if (diskTask.isDone()) {
                        progressMonitor.stop();
                    }
                }
            }
        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // Every other action command is ignored.
        if ("stackLights".equals(e.getActionCommand())) {
            // Without a frame table there is nothing to integrate, and none of the state below is
            // changed.
            if (WorkerPools.frameRows == null)
                return;
            // These static flags of the other step panels are set to fixed values before each
            // integration, whatever earlier steps left in them.
            CalibrationPanel.calibrationEnabled = true;
            CalibrationPanel.calibrationCancelled = false;

            StarAnalysisPanel.stopRequested = true;
            StarAnalysisPanel.skipRequested = false;

            RegistrationPanel.skipSameCamera = true;
            RegistrationPanel.skipScaleStop = false;

            NormalizationPanel.stretchEnabled = true;
            NormalizationPanel.clipEnabled = false;

            // Marks the current step with the same 6) INTEGRATE prefix that
            // showFullCompositionWarning writes to the console.
            WorkerPools.setCurrentStep(new String("6) INTEGRATE"));

            // State is refreshed, frames are prepared and the run is finished before any control
            // is read; the prepareFrames result is kept in integrationSucceeded.
            WorkerPools.refreshState();
            integrationSucceeded = WorkerPools.prepareFrames(false, false, false, true, true);
            WorkerPools.finishRun();

            // Each slider value is divided by 1000, so a position of 1500 becomes 1.5.
            thresholdOne = WorkerPools.settingsPanel.scaleSliderA.getValue()/1000.0;
            thresholdTwo = WorkerPools.settingsPanel.scaleSliderB.getValue()/1000.0;
            thresholdThree = WorkerPools.settingsPanel.scaleSliderC.getValue()/1000.0;

            if (TalbeVik.outputCheckBox.isSelected()) {
                outputEnabled = true;
            } else {
                outputEnabled = false;
            }

            // If the third drizzle mode is chosen further down, this value is replaced by the
            // result of bayerDrizzleDemosaic.
            demosaicMethod = TalbeVik.demosaicComboBox.getItemAt(TalbeVik.demosaicComboBox.getSelectedIndex());
            filterName = TalbeVik.filterComboBox.getItemAt(TalbeVik.filterComboBox.getSelectedIndex());

            //calibrate the light frames
            if (TalbeVik.calibrateLightsCheckBox.isSelected()) {
                calibrated = true;
            } else {
                calibrated = false;
            }

            stackingAlgorithm = TalbeVik.stackingAlgorithmComboBox.getItemAt(TalbeVik.stackingAlgorithmComboBox.getSelectedIndex());

            // The selected item is unboxed into the primitive field, so a null item would throw
            // NullPointerException; the same holds for sigmaValue and rejectionPercent.
            pixelWindowSize = TalbeVik.pixelWindowComboBox.getItemAt(TalbeVik.pixelWindowComboBox.getSelectedIndex());

            sigmaValue = TalbeVik.sigmaComboBox.getItemAt(TalbeVik.sigmaComboBox.getSelectedIndex());

            alignmentMode = TalbeVik.alignmentModeComboBox.getItemAt(TalbeVik.alignmentModeComboBox.getSelectedIndex());

            equalizeEnabled = false;
            if (TalbeVik.equalizeCheckBox.isSelected()) {
                equalizeEnabled = true;
            } else {
                equalizeEnabled = false;
            }

            integrationMode = TalbeVik.integrationModeComboBox.getItemAt(TalbeVik.integrationModeComboBox.getSelectedIndex());

            if (TalbeVik.cosmeticCheckBox.isSelected()) {
                cosmeticEnabled = true;
            } else {
                cosmeticEnabled = false;
            }

            compositionMode = TalbeVik.compositionModeComboBox.getItemAt(TalbeVik.compositionModeComboBox.getSelectedIndex());

            String weighting = TalbeVik.weightingComboBox.getItemAt(TalbeVik.weightingComboBox.getSelectedIndex());

            // nuos holds the suffix only while the checkbox is selected, while nuosSelected
            // records the checkbox either way.
            String nuos = "";
            if (TalbeVik.nuosCheckBox.isSelected()) {
                nuos = "-NUOS";
                nuosSelected = true;
            } else {
                nuosSelected = false;
            }
            // The first two weighting options never get the suffix; with NUOS ticked any other
            // option W becomes W-NUOS, and without it weightingName equals the selection. A null
            // selection would throw here.
            if (weighting.equals(TalbeVik.weightingOptions[0])|weighting.equals(TalbeVik.weightingOptions[1])) {
                weightingName = weighting;
            } else {
                weightingName = weighting + nuos;
            }

            rejectionPercent = TalbeVik.rejectionPercentComboBox.getItemAt(TalbeVik.rejectionPercentComboBox.getSelectedIndex());

            String currentDrizzleMethod = TalbeVik.drizzleModeComboBox.getItemAt(TalbeVik.drizzleModeComboBox.getSelectedIndex());
            // Mode 0 turns drizzle off, mode 1 turns it on with the chosen scale, and mode 2 also
            // sets narrowbandDrizzle and swaps the demosaic entry; the scale is read only in modes
            // 1 and 2.
            if (currentDrizzleMethod.equals(TalbeVik.drizzleModes[0])) {
                narrowbandDrizzle = false;
                drizzleEnabled = false;

            } else if (currentDrizzleMethod.equals(TalbeVik.drizzleModes[1])) {
                narrowbandDrizzle = false;
                drizzleEnabled = true;
                drizzleScale = TalbeVik.drizzleScaleComboBox.getItemAt(TalbeVik.drizzleScaleComboBox.getSelectedIndex());
            } else if (currentDrizzleMethod.equals(TalbeVik.drizzleModes[2])) {
                narrowbandDrizzle = true;
                drizzleEnabled = true;
                drizzleScale = TalbeVik.drizzleScaleComboBox.getItemAt(TalbeVik.drizzleScaleComboBox.getSelectedIndex());
                // This overrides the demosaic entry read above, so in mode 2 the demosaic combo
                // box only decides which fixed name is used.
                demosaicMethod = bayerDrizzleDemosaic(demosaicMethod);
            }

            if (drizzleEnabled) {
                //drizzle always uses the first stacking algorithm, ignoring the user's choice
                stackingAlgorithm = TalbeVik.stackingAlgorithms[0];
            }

            bitDepth = TalbeVik.bitDepthComboBox.getItemAt(TalbeVik.bitDepthComboBox.getSelectedIndex());
            pixelFormat = TalbeVik.pixelFormatComboBox.getItemAt(TalbeVik.pixelFormatComboBox.getSelectedIndex());

            // Unlike the thresholds, the slider value is stored unscaled; with LNC off the
            // strength is forced to 0.0.
            if (TalbeVik.lncActiveCheckBox.isSelected()) {
                lncActive = true;
                lncStrength = TalbeVik.lncStrengthSlider.getValue();
            } else {
                lncActive = false;
                lncStrength = 0.0;
            }

            // Correction needs the checkbox and at least one of drizzle or LNC, so the checkbox
            // alone with both off still gives false. Drizzle and LNC must be decided above for
            // this test to see this action's values.
            if (TalbeVik.correctionCheckBox.isSelected()) {
                if (drizzleEnabled|lncActive) {
                    correctionEnabled = true;
                } else {
                    correctionEnabled = false;
                }
            } else {
                correctionEnabled = false;
            }

            outputFormat = TalbeVik.outputFormatComboBox.getItemAt(TalbeVik.outputFormatComboBox.getSelectedIndex());

            normalizationMode = TalbeVik.normalizationModeComboBox.getItemAt(TalbeVik.normalizationModeComboBox.getSelectedIndex());
            rejectionMethod = TalbeVik.rejectionMethodComboBox.getItemAt(TalbeVik.rejectionMethodComboBox.getSelectedIndex());

            // registrationFlag is reset to false on every action.
            registrationFlag = false;

            stackMode = TalbeVik.stackModeComboBox.getItemAt(TalbeVik.stackModeComboBox.getSelectedIndex());
            // Comet correction can only be enabled when the integration mode is not the first
            // integrationModes entry; in that mode the checkbox is ignored.
            if (!integrationMode.equals(TalbeVik.integrationModes[0])) {

                if (TalbeVik.cometCorrectionCheckBox.isSelected()) {
                    cometCorrection = true;
                } else {
                    cometCorrection = false;
                }
            } else {
                cometCorrection = false;
            }

            if (TalbeVik.autoCropCheckBox.isSelected()) {
                autoCrop = true;
            } else {
                autoCrop = false;
            }

            lncDegreeName = TalbeVik.lncDegreeComboBox.getItemAt(TalbeVik.lncDegreeComboBox.getSelectedIndex());

            if (lncDegreeName.equals(IntegrationMethods.lncDegreeOptions[0])) {
                lncIterated = false;
            } else {
                lncIterated = true;
            }
            // Unlike the other numeric combos, the iteration count stays boxed as Integer, so a
            // null item is stored without error.
            lncIterations = TalbeVik.lncIterationsComboBox.getItemAt(TalbeVik.lncIterationsComboBox.getSelectedIndex());

            // Defaults for the final integration: LNC confirmed with the same degree and
            // iterations as the main controls, unless the dialog below changes them.
            lncConfirmed = true;
            lncDegreeSelection = lncDegreeName;
            lncIterationSelection = lncIterations;

            // The option lists are only read when the matching combo box is enabled.
            channelSelection = "noMultiChannel";
            if (TalbeVik.multiChannelComboBox.isEnabled()) {
                channelSelection = TalbeVik.multiChannelComboBox.getItemAt(TalbeVik.multiChannelComboBox.getSelectedIndex());
            }

            sessionSelection = "noMultiSession";
            if (TalbeVik.multiSessionComboBox.isEnabled()) {
                sessionSelection = TalbeVik.multiSessionComboBox.getItemAt(TalbeVik.multiSessionComboBox.getSelectedIndex());
            }

            // The dialog appears only when option 2 is chosen for channels or sessions and
            // lncIterated is true; for example multi-session option 2 with the first degree
            // selected shows no dialog.
            if ((channelSelection.equals(TalbeVik.multiChannelOptions[2])|sessionSelection.equals(TalbeVik.multiSessionOptions[2])) && lncIterated) {

                String questionString = "Do you want to apply Local Normalization Correction again on the integration of all data?";

                JTextArea textArea = new JTextArea();
                textArea.setFont(TalbeVik.defaultFont);
                textArea.setBackground(Color.DARK_GRAY);
                textArea.setForeground(new Color(204, 255, 255));
                textArea.append(
                        "We are going to integrate individual" + System.lineSeparator() +
                                "channels and/or sessions." + System.lineSeparator() + System.lineSeparator() +
                                "And we are going to apply Local Normalization Correction (LNC)" + System.lineSeparator() +
                                "on these individual integrations." + System.lineSeparator() + System.lineSeparator() +
                                "The last step will be to integrate all data" + System.lineSeparator() +
                                "into one integration and this data is already" + System.lineSeparator() +
                                "corrected by LNC then." + System.lineSeparator() + System.lineSeparator() +
                                "Do you want to apply LNC again on the final integration?" + System.lineSeparator() + System.lineSeparator() +
                                "If YES, provide the LNC degree and the number of iterations" + System.lineSeparator() +
                                "for the integration of all data and click on YES." + System.lineSeparator() + System.lineSeparator() +
                                "If NO, click on NO."
                );

                // The array places the explanation, the degree combo and the iteration combo in
                // the dialog in that order.
                Object[] msg = new Object[3];
                msg[0] = textArea;

                JComboBox jc1 = new JComboBox(IntegrationMethods.lncDegreeOptions);
                jc1.setFont(TalbeVik.defaultFont);
                jc1.setToolTipText(
                        "<html>" +
                        "<table cellpadding=\"20\">" +
                        "<tr><td width=\"800\" bgcolor=\"#404040\">" +
                        "<font color=\"ccffff\">" +
                                "Choose the degree of Local Normalization Correction (LNC)" +
                                "<br><br>" +
                                "LNC will correct the illumination in your frames in such a manner " +
                                "that the illumination differences of the separate frames in your stack " +
                                "will be matched locally instead of globally.<br><br>" +
                                "Normally, normalization is only calculated globally per frame. " +
                                "With LNC, the gradients in your data will be matched per frame while " +
                                "maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>" +
                                "If you are combining data shot at 1 single night then LNC will still help, " +
                                "but the improvement will probably be very little and visually hard to see, " +
                                "because locally, the frames already match pretty well.<br><br>" +
                                "If you are combining data with deviating gradients (multiple imaging sessions, " +
                                "data from different setups and/or photographers) then LNC should give a " +
                                "very clear improvement.<br><br>" +
                                "For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. " +
                                "Then improve from there if needed. First increase iterations to 3. " +
                                "If that doesn't change the outcome, increase the degree. For regular integrations " +
                                "normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
                                "For mosaics, it really depends on the data which degree and the amount of " +
                                "iterations that are needed. The user should experiment, but just like for " +
                                "regular integrations, start with 1st degree and 1 iteration and then improve " +
                                "from there." +
                        "</font>" +
                        "</td></tr>" +
                        "</table>" +
                        "</html>");
                // Both dialog combos start at the same index as the main LNC controls, so
                // answering YES without changes keeps the main settings.
                jc1.setSelectedIndex(TalbeVik.lncDegreeComboBox.getSelectedIndex());

                JComboBox jc2 = new JComboBox(TalbeVik.lncIterationOptions);
                jc2.setFont(TalbeVik.defaultFont);
                jc2.setToolTipText(
                        "<html>" +
                                "<table cellpadding=\"20\">" +
                                "<tr><td width=\"800\" bgcolor=\"#404040\">" +
                                "<font color=\"ccffff\">" +
                                "Choose the amount of Local Normalization Correction (LNC) iterations" +
                                "<br><br>" +
                                "LNC will correct the illumination in your frames in such a manner " +
                                "that the illumination differences of the separate frames in your stack " +
                                "will be matched locally instead of globally.<br><br>" +
                                "Normally, normalization is only calculated globally per frame. " +
                                "With LNC, the gradients in your data will be matched per frame while " +
                                "maintaining a solution for all frames at once that is stable and as flat as possible.<br><br>" +
                                "If you are combining data shot at 1 single night then LNC will still help, " +
                                "but the improvement will probably be very little and visually hard to see, " +
                                "because locally, the frames already match pretty well.<br><br>" +
                                "If you are combining data with deviating gradients (multiple imaging sessions, " +
                                "data from different setups and/or photographers) then LNC should give a " +
                                "very clear improvement.<br><br>" +
                                "For regular integrations (i.e. not a mosaic), start with 1st degree and 1 iteration. " +
                                "Then improve from there if needed. First increase iterations to 3. " +
                                "If that doesn't change the outcome, increase the degree. For regular integrations " +
                                "normally 2nd or 4th degree with 3 iterations gives a very nice improvement.<br><br>" +
                                "For mosaics, it really depends on the data which degree and the amount of " +
                                "iterations that are needed. The user should experiment, but just like for " +
                                "regular integrations, start with 1st degree and 1 iteration and then improve " +
                                "from there." +
                                "</font>" +
                                "</td></tr>" +
                                "</table>" +
                                "</html>");
                jc2.setSelectedIndex(TalbeVik.lncIterationsComboBox.getSelectedIndex());

                msg[1] = jc1;
                msg[2] = jc2;

                // Closing the dialog returns CLOSED_OPTION, which falls into the else branch like
                // a NO answer.
                int n = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, msg, questionString, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.questionIcon);

                // Only YES replaces the defaults with the dialog's choices; NO keeps the copied
                // degree and iterations but sets lncConfirmed to false.
                if (n == JOptionPane.YES_OPTION) {
                    lncConfirmed = true;
                    lncDegreeSelection = (String) jc1.getItemAt(jc1.getSelectedIndex());
                    lncIterationSelection = (Integer) jc2.getItemAt(jc2.getSelectedIndex());
                } else {
                    lncConfirmed = false;
                }

                jc1 = null;
                jc2 = null;
                msg = null;
                textArea = null;

            }

            //check if normalization is consistent with the already normalized light frames,
            //this has to be checked for every selected light frame

            boolean requiredNormalization = true;
            // Frame list columns used here: 0 is the selection Boolean, 1 is the type text that
            // must contain the light type, and 7 is a status text. A selected light is accepted
            // only if column 1 contains " NORM" and column 7 does not contain "not selected".
            lightsAvailable = false;
            // The casts need column 0 to hold a Boolean and columns 1 and 7 to hold Strings in
            // every row, or a cast or a null throws. If no light is selected requiredNormalization
            // stays true; with two selected lights where one lacks NORM in column 1, it becomes
            // false.
            for (int i = 0; i < WorkerPools.frameRows.length; i++) {
                if (((String) WorkerPools.frameRows[i][1]).contains(TalbeVik.frameTypes[0]) && ((Boolean) WorkerPools.frameRows[i][0])) {
                    lightsAvailable = true;
                    if (!((String) WorkerPools.frameRows[i][1]).contains(" NORM") || ((String) WorkerPools.frameRows[i][7]).contains("not selected")) {
                        requiredNormalization = false;
                    }
                }
            }

            // The message only informs; execution continues to the normalization check and the
            // worker creation below.
            if (!lightsAvailable) {
                JOptionPane.showMessageDialog(TalbeVik.mainFrame, "No lights available, so nothing to do");
            }

            if (requiredNormalization == false) {
                //if any of them does not match, automatically trigger the normalization button
                TalbeVik.normalizeButton.setEnabled(true);
                // doClick fires nothing on a disabled button, so the button is enabled just for
                // the click. The click runs the normalize listener on this thread before the code
                // continues, and the button is left disabled afterwards whatever its earlier
                // state.
                TalbeVik.normalizeButton.doClick();
                TalbeVik.normalizeButton.setEnabled(false);
            }

            //cancel potentially existing old task

            if (diskTask != null) {
                // Only an unfinished worker is cancelled; a finished one is just detached.
                if (!diskTask.isDone()) {
                    diskTask.cancel(true);
                }
                // Removing the listener keeps late events of the old worker from reaching
                // propertyChange, which then works on the new diskTask.
                diskTask.removePropertyChangeListener(this);
                // The new worker is built with this panel only after every setting field is
                // filled, and it gets this listener before it is submitted, so its first progress
                // event is not missed; actionPerformed then returns without waiting for it.
                diskTask = null;
            }


            //create new task
            diskTask = new IntegrationWorker(this);

            //add property change listener
            diskTask.addPropertyChangeListener(this);

            //execute the task
            WorkerPools.executor.submit(diskTask);
        }
    }

    /**
     * Asks only when the last registration message equals registrationModes[1] and the composition
     * is not compositionModes[0]. compositionMode must already be set, as actionPerformed does, or
     * equals throws NullPointerException; a null lastMessage throws too.
     */
    final void showFullCompositionWarning() {
        if ((RegistrationPanel.lastMessage.equals(TalbeVik.registrationModes[1])) && (!(compositionMode.equals(TalbeVik.compositionModes[0])))) {
            //warn the user the frames were registered in mosaic mode, but the composition still isn't set on "full"
            JTextArea textArea = new JTextArea();
            textArea.setFont(TalbeVik.defaultFont);
            textArea.setBackground(Color.DARK_GRAY);
            textArea.setForeground(new Color(204, 255, 255));
            textArea.setEditable(false);
            textArea.append("" + System.lineSeparator());
            textArea.append("This is a warning!" + System.lineSeparator() + System.lineSeparator());
            textArea.append("Your light frames were registered in the \"mosaic mode\"," + System.lineSeparator());
            textArea.append("and the integration composition mode isn't set at \"full\" " + System.lineSeparator() + System.lineSeparator());
            textArea.append("Do you want to use the \"full\" composition mode, so the" + System.lineSeparator());
            textArea.append("entire field of view of the mosaic is integrated?" + System.lineSeparator() + System.lineSeparator());
            JComponent[] options = {textArea};
            // Closing the dialog is treated like NO: the mode stays and the unchanged value is
            // logged.
            int n = JOptionPane.showConfirmDialog(TalbeVik.mainFrame, options, "Use \"full\" integration composition mode?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, TalbeVik.questionIcon);
            if (n == JOptionPane.YES_OPTION) {
                // YES sets the mode to compositionModes[0] and logs the new value to the console.
                compositionMode = TalbeVik.compositionModes[0];
                ConsolePanel.writeLine("6) INTEGRATE: adjusted composition mode to: " + compositionMode);
            } else {
                ConsolePanel.writeLine("6) INTEGRATE: did not adjust composition mode: " + compositionMode);
            }

            textArea = null;
            options = null;
        }
    }

}
