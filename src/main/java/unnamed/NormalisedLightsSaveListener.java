/*
 * Starts the saving of normalized light frames when the "saveNormalisedLights" action arrives and
 * follows the save worker's progress. actionPerformed reads the current settings from the main
 * window controls into package fields, checks the light table for selected and normalized lights,
 * warns the user if one check fails, and then submits a NormalisedFramesSaveWorker. The worker
 * reads those fields and progressWindow while it runs, and propertyChange forwards its progress to
 * that window and cancels or stops it.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class NormalisedLightsSaveListener extends JPanel implements ActionListener, PropertyChangeListener {

    /**
     * Created anew for every save; the worker sets it to null in done().
     */
    ConsolePanel progressWindow;

    String normalizeMethod;

    String scaleMethod;

    boolean neutralizeBackground;

    boolean hasLights;

    /**
     * Set true once any selected light row exists; the worker cancels itself when this is false.
     */
    boolean noLightsAvailable;
    /**
     * False when at least one selected light's type text lacks " NORM".
     */
    boolean allLightsNormalized;

    double scaleFactorA = 1.0d;
    double scaleFactorB = 1.0d;
    double scaleFactorC = 1.0d;
    boolean useCompositionMode;
    String compositionMode;
    String interpolationMethod;

    boolean useFlag;
    boolean normalizeFlag;

    /**
     * Passed to every loader; both are reset to false before each save.
     */
    boolean cancelledFlag = false;
    boolean savingFlag = false;

    double outputScale;
    double scaleFactorD = 1.0d;

    String projectionMethod;

    String compositionModeName;
    String interpolationName;

    boolean applyRegistration;

    /**
     * The worker of the latest save; propertyChange cancels or inspects it.
     */
    private NormalisedFramesSaveWorker saveWorker;
    String projection;

    /**
     * Called when the save worker reports a property change. Passes the task
     * progress on to the progress window and cancels or stops the worker
     * when needed.
     *
     * @param evt the property change event
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // On each progress event the value updates the bar and the subtask text, e.g. 27 becomes
        // "Completed 27% " with a line break.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer) evt.getNewValue();
            progressWindow.setProgress(progress);
            String message = String.format("Completed %d%% \n", progress);
            progressWindow.setSubTask(message);
            message = null;
            // A cancel in the progress window wins over completion: the worker is cancelled;
            // otherwise a finished worker has its window stopped.
            if (progressWindow.isCancelled() || saveWorker.isDone()) {
                if (progressWindow.isCancelled()) {
                    saveWorker.cancel(true);
                } else if (saveWorker.isDone()) {
                    progressWindow.stop();
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("saveNormalisedLights".equals(e.getActionCommand())) {
            // Settings are checked under the WorkerPools lock; hasLights is later passed to the
            // frame detail updaters.
            WorkerPools.beginStep(new String("5) NORMALIZE : save normalized frames"));
            WorkerPools.lock();
            hasLights = WorkerPools.checkSettings(false, false, false, true, true);
            WorkerPools.unlock();
            // Slider values are in thousandths, e.g. 1500 gives 1.5.
            scaleFactorA = (double) WorkerPools.settingsPanel.scaleSliderA.getValue() / (double) 1000.0f;
            scaleFactorB = (double) WorkerPools.settingsPanel.scaleSliderB.getValue() / (double) 1000.0f;
            scaleFactorC = (double) WorkerPools.settingsPanel.scaleSliderC.getValue() / (double) 1000.0f;
            if (TalbeVik.compositionCheckBox.isSelected()) {
                useCompositionMode = true;
            } else {
                useCompositionMode = false;
            }
            // the worker hands these and useFlag to the loader as demosaic algorithm, CFA pattern and force CFA
            compositionMode = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());
            interpolationMethod = TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());
            normalizeFlag = false;
            if (TalbeVik.normalizeCheckBox.isSelected()) {
                normalizeFlag = true;
            } else {
                normalizeFlag = false;
            }
            if (TalbeVik.forceCfaCheckBox.isSelected()) {
                useFlag = true;
            } else {
                useFlag = false;
            }
            // The composition mode name is always the first entry of the names list, whatever the
            // combos show.
            compositionModeName = TalbeVik.compositionModeNames[0];
            String interpolationNameString = TalbeVik.interpolationNameCombo.getItemAt(TalbeVik.interpolationNameCombo.getSelectedIndex());
            String nuos = "";
            if (TalbeVik.nuosCheckBox.isSelected()) {
                nuos = "-NUOS";
            }
            // As in the integration, the first two resampling filters never get the "-NUOS" suffix.
            // Any other name gets it when the NUOS checkbox is selected, e.g. "X" becomes "X-NUOS".
            if (interpolationNameString.equals(TalbeVik.weightingOptions[0]) | interpolationNameString.equals(TalbeVik.weightingOptions[1])) {
                interpolationName = interpolationNameString;
            } else {
                interpolationName = interpolationNameString + nuos;
            }

            // clear the cached composition
            ResamplingWorker.cachedComposition = null;
            // read the panel settings
            outputScale = TalbeVik.outputScaleCombo.getItemAt(TalbeVik.outputScaleCombo.getSelectedIndex()).floatValue();

            // Reset so a previous run's values do not reach the new loaders.
            savingFlag = false;
            cancelledFlag = false;

            // Stays null; the chosen projection is read separately into projection.
            projectionMethod = null;
            projection = TalbeVik.projectionCombo.getItemAt(TalbeVik.projectionCombo.getSelectedIndex());

            if (TalbeVik.registrationCheckBox.isSelected()) {
                applyRegistration = true;
            } else {
                applyRegistration = false;
            }

            normalizeMethod = TalbeVik.normalizeMethodCombo.getItemAt(TalbeVik.normalizeMethodCombo.getSelectedIndex());
            scaleMethod = TalbeVik.scaleMethodCombo.getItemAt(TalbeVik.scaleMethodCombo.getSelectedIndex());
            if (TalbeVik.neutralizeCheckBox.isSelected()) {
                neutralizeBackground = true;
            } else {
                neutralizeBackground = false;
            }

            // A fresh window for this run, with cancelling through the main window's cancel
            // button.
            progressWindow = new ConsolePanel(TalbeVik.mainWindow, "5) NORMALIZE: Saving normalized lights...", "5) NORMALIZE: Saving normalized lights...", true, true, TalbeVik.cancelButton);

            // Without a light table the worker cancels itself, because noLightsAvailable stays
            // false.
            if (WorkerPools.frameRows == null) {
                noLightsAvailable = false;

            } else {

                Object[][] lightsTableCopy = WorkerPools.frameRows.clone();
                allLightsNormalized = true;
                noLightsAvailable = false;
                for (int k = 0; k < lightsTableCopy.length; k++) {
                    // Only selected rows whose type text contains the first light type name are
                    // checked.
                    if (((String) lightsTableCopy[k][1]).contains(TalbeVik.lightsTypeNames[0])) {
                        if ((Boolean) lightsTableCopy[k][0]) {
                            noLightsAvailable = true;
                            // Normalization is recognised by " NORM" in the row's type text.
                            if (!((String) lightsTableCopy[k][1]).contains(" NORM")) {
                                allLightsNormalized = false;
                            }
                        }
                    }
                }

                // The warnings only inform the user; the worker is still submitted below and
                // cancels itself on these same flags.
                if (noLightsAvailable == false) {

                    JTextArea jta = new JTextArea();
                    jta.setEditable(false);
                    jta.setFont(TalbeVik.consoleFont);
                    jta.setBackground(Color.DARK_GRAY);
                    jta.setForeground(new Color(204, 255, 255));
                    jta.append(System.lineSeparator() + System.lineSeparator());
                    jta.append("No light frames are available, so I can't save any normalized frames");
                    jta.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(TalbeVik.mainWindow, jta, "No lights available", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
                    jta = null;

                }

                if (allLightsNormalized == false) {
                    JTextArea jta = new JTextArea();
                    jta.setEditable(false);
                    jta.setFont(TalbeVik.consoleFont);
                    jta.setBackground(Color.DARK_GRAY);
                    jta.setForeground(new Color(204, 255, 255));
                    jta.append(System.lineSeparator() + System.lineSeparator());
                    jta.append("Please normalize all light frames before saving the normalized frames");
                    jta.append(System.lineSeparator() + System.lineSeparator());
                    JOptionPane.showMessageDialog(TalbeVik.mainWindow, jta, "Normalize all lights", JOptionPane.WARNING_MESSAGE, TalbeVik.dialogIcon);
                    jta = null;
                }
                lightsTableCopy = null;
            }
            // message the user
            talbeVik.ConsolePanel.writeLine("5) NORMALIZE: saving normalized frames with settings:" + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: apply registration parameters: " + applyRegistration + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: compostion mode: " + compositionModeName + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: interpolation method: " + interpolationName + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: scale: " + outputScale + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: projection: " + projection + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: normalize method: " + normalizeMethod + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: scale method: " + scaleMethod + System.lineSeparator()
                    + "5) NORMALIZE: saving normalized frames: neutralize background: " + neutralizeBackground);
            // instantiate saveWorker
            saveWorker = new NormalisedFramesSaveWorker(NormalisedLightsSaveListener.this);
            // The listener is registered before the worker is submitted so that it receives every
            // progress event.
            saveWorker.addPropertyChangeListener(NormalisedLightsSaveListener.this);
            // execute
            WorkerPools.saveExecutor.submit(saveWorker);

        }
    }

}
