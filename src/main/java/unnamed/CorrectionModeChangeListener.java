package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

class CorrectionModeChangeListener implements ItemListener {

    final TaskPanel owner;

    CorrectionModeChangeListener(TaskPanel owner) {
        this.owner = owner;
    }

    /**
     * Blocks the calling thread on get() until the current model worker finishes. The worker is
     * then rebuilt only if it produced a result.
     */
    @Override
    public void itemStateChanged(ItemEvent evt) {
        //wait for the result of a pending model task
        if (owner.taskName.equals("Remove Light Pollution/ Gradients Task")) {
            if (owner.lightPollutionWorker != null) {
                // Cleared first so a failed or cancelled get leaves null and the rebuild below is
                // skipped.
                owner.taskResult = null;
                try {
                    owner.taskResult = owner.lightPollutionWorker.get();
                } catch (InterruptedException ex) {
                } catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, new String("CreateLightPollutionModelAndShowResultTask"));
                } catch (CancellationException cancellationException) {
                }
            }//if lightPollutionWorker ≠ null 
        } else if (owner.taskName.equals("Remove Vignetting Task")) {
            if (owner.vignettingWorker != null) {
                owner.taskResult = null;
                try {
                    owner.taskResult = owner.vignettingWorker.get();
                } catch (InterruptedException ex) {
                } catch (ExecutionException executionException) {
                    WorkerErrorDialog.showWorkerError(executionException, new String("CreateVignettModelAndShowResultTask"));
                } catch (CancellationException cancellationException) {
                }
            }//if vignettingWorker ≠ null 
        }
        // update button text to show the state which will be effected if clicked next
        if (evt.getStateChange() == ItemEvent.SELECTED) { //SHOW CORRECTED IMAGE
            owner.showCorrectedToggle.setText("SHOW CORRECTED IMAGE");
            owner.showCorrectedToggle.setForeground(Color.WHITE);
            owner.showCorrectedToggle.setBackground(new Color(25, 100, 25));
        } else { //SHOW CORRECTION MODEL
            owner.showCorrectedToggle.setText("SHOW CORRECTION MODEL");
            owner.showCorrectedToggle.setForeground(new Color(25, 100, 25));
            owner.showCorrectedToggle.setBackground(Color.WHITE);
        }
        //re-construct task worker according to task name
        if (owner.taskName.equals("Remove Light Pollution/ Gradients Task")) {
            //if the previous task produced a result
            if (owner.taskResult != null) {
                //reset progress bar
                owner.progressBar.setValue(0);
                //get value of light pollution flexibility slider
                int flexibility = owner.flexibilitySlider.getValue();
                // set wait message and have the user wait
                owner.savedMessageColor = owner.messageArea.getForeground();
                // Saves the current color and text so they can be restored after the wait message.
                owner.savedMessageText = owner.messageArea.getText();
                owner.messageArea.setFont(TalbeVik.waitMessageFont);
                owner.messageArea.setForeground(TaskPanel.lightYellow);
                owner.messageArea.setText(owner.waitText);
                //re-assign new LightPollutionTask to lightPollutionWorker,
                //removing the listener from the old one first
                owner.lightPollutionWorker.removePropertyChangeListener(owner);
                owner.lightPollutionWorker = null;
                //construct a new LightPollutionTask identical to the old one
                //except for the button mode
                owner.lightPollutionWorker = new LightPollutionTask(owner, owner.taskData, flexibility, false);
                //add property change PropertyChangeListener to new lightPollutionWorker
                owner.lightPollutionWorker.addPropertyChangeListener(owner);
                //re-launch task
                owner.taskExecutor.submit(owner.lightPollutionWorker);
            }
        } else if (owner.taskName.equals("Remove Vignetting Task")) {
            //if the previous task produced a result
            if (owner.taskResult != null) {
                //reset progress bar
                owner.progressBar.setValue(0);
                // set wait message and have the user wait
                owner.savedMessageColor = owner.messageArea.getForeground();
                owner.savedMessageText = owner.messageArea.getText();
                owner.messageArea.setFont(TalbeVik.waitMessageFont);
                owner.messageArea.setForeground(TaskPanel.lightYellow);
                owner.messageArea.setText(owner.waitText);
                //re-assign new VignettingModelTask to vignettingWorker,
                //removing the listener from the old one first
                int modelIndex = owner.vignettingModelCombo.getSelectedIndex() + 1;
                owner.vignettingWorker.removePropertyChangeListener(owner);
                owner.vignettingWorker = null;
                //construct a new VignettingModelTask identical to the old one
                //except for the button mode
                owner.vignettingWorker = new VignettingModelTask(owner, owner.taskData, modelIndex, false);
                //add property change PropertyChangeListener to new vignettingWorker
                owner.vignettingWorker.addPropertyChangeListener(owner);
                //re-launch task
                owner.taskExecutor.submit(owner.vignettingWorker);
            }
        }
    }
}
