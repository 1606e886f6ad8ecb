/*
 * Starts the background job that saves registered light frames and relays its progress to a
 * progress panel. actionPerformed runs the WorkerPools save preparation and copies the current
 * user settings into this panel's fields. It then checks the frame table, creates a
 * SaveRegisteredLightsWorker with this panel and submits it to WorkerPools.saveExecutor. The panel
 * listens to the worker's property changes, so propertyChange updates the progress panel, cancels
 * the worker when the user cancels, and stops the panel once the worker is done.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class RegisterSavePanel extends JPanel implements ActionListener, PropertyChangeListener {

   ProgressPanel progressMonitor;
   Object[] selectedFrames;
   String stackingMode;
   String outputSource;

   /**
    * Holds the result of WorkerPools.startSaveRun, which runs before any setting below is read.
    */
   boolean saveSucceeded;

   /**
    * Both flags are set from the frame table in actionPerformed. When WorkerPools.frameRows is
    * null, only hasLights is reset, and allLightsRegistered keeps its earlier value.
    */
   boolean hasLights, allLightsRegistered;

   double kappaLow = 1, kappaHigh = 1, kappaSigma = 1;
   boolean useMedian;
   String filterName;
   String stackingMethod;
   boolean useDebayer, useBias, useFlat;
   boolean registerOnly = false;
   boolean done = false;
   double scale, gain = 1.0;
   String outputPath;
   String compositionMode, interpolationMethod;

   private SaveRegisteredLightsWorker saveTask;
   String projection;

   @Override
   public void propertyChange(PropertyChangeEvent evt) {
      // Only progress events are handled, so the cancel and done checks below run only when the
      // worker reports progress.
      if ("progress" == evt.getPropertyName()) {
         int progress = (Integer) evt.getNewValue();
         this.progressMonitor.setProgress(progress);
         String message = String.format(
                 "Completed %d%% \n", progress);
         this.progressMonitor.setSubTask(message);
         message = null;
         // A cancel request interrupts the worker through cancel(true); otherwise a finished
         // worker closes the progress panel.
         if (progressMonitor.isCancelled() || saveTask.isDone()) {
            if (progressMonitor.isCancelled()) {
               saveTask.cancel(true);
            } else if (saveTask.isDone()) {
               this.progressMonitor.stop();
            }
         }
      }
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // Settings are read at click time, after the run-preparation calls, and stored in fields
      // before the worker is created with this panel.
      if ("saveRegisteredLights".equals(e.getActionCommand())) {
         WorkerPools.writeStep(new String("4) REGISTER: save registered frames"));
         WorkerPools.prepareRun();

         saveSucceeded = WorkerPools.startSaveRun(false, false, false, true, true);
         WorkerPools.finishRun();
         // Slider values are in thousandths; a slider at 2500 gives 2.5.
         kappaLow = (double) WorkerPools.kappaControls.kappaLowSlider.getValue() / 1000;
         kappaHigh = (double) WorkerPools.kappaControls.kappaHighSlider.getValue() / 1000;
         kappaSigma = (double) WorkerPools.kappaControls.kappaSigmaSlider.getValue() / 1000;
         if (TalbeVik.medianCheckBox.isSelected()) {
            useMedian = true;
         } else {
            useMedian = false;
         }
         filterName = TalbeVik.debayerComboBox.getItemAt(TalbeVik.debayerComboBox.getSelectedIndex());
         stackingMethod = TalbeVik.patternComboBox.getItemAt(TalbeVik.patternComboBox.getSelectedIndex());

         useFlat = false;
         if (TalbeVik.flatCheckBox.isSelected()) {
            useFlat = true;
         } else {
            useFlat = false;
         }
         if (TalbeVik.forceCfaCheckBox.isSelected()) {
            useDebayer = true;
         } else {
            useDebayer = false;
         }

         useBias = false;

         compositionMode = TalbeVik.compositionModes[0];

         String interpolationOption = TalbeVik.interpolationCombo.getItemAt(
                 TalbeVik.interpolationCombo.getSelectedIndex());
         String NUOSString = "";
         if (TalbeVik.nuosCheckBox.isSelected()) {
            NUOSString = "-NUOS";
         }
         // The first two interpolation choices are used unchanged; any other choice gets the -NUOS
         // suffix when the NUOS box is ticked, so option X becomes X-NUOS.
         if (interpolationOption.equals(
                 TalbeVik.interpolationNames[0])
                 | interpolationOption.equals(
                         TalbeVik.interpolationNames[1])) {
            interpolationMethod = interpolationOption;
         } else {
            interpolationMethod = interpolationOption + NUOSString;
         }

         ResamplingWorker.cachedComposition = null;//reset the cached composition

         scale = TalbeVik.scaleCombo.getItemAt(TalbeVik.scaleCombo.getSelectedIndex()).floatValue();

         done = false;
         registerOnly = false;

         outputPath = null;
         projection = TalbeVik.projectionCombo.getItemAt(TalbeVik.projectionCombo.getSelectedIndex());
         selectedFrames = null;

         stackingMode = TalbeVik.stackingModes[0];

         outputSource = null;
         progressMonitor = new ProgressPanel(
                 TalbeVik.mainFrame,
                 "4) REGISTER: Saving registered lights...",
                 "4) REGISTER: Saving registered lights...",
                 true,
                 true,
                 TalbeVik.cancelButton);

         if (WorkerPools.frameRows == null) {
            hasLights = false;
         } else {
            // clone copies only the outer array, so these are the same row arrays as in
            // WorkerPools.frameRows. Each row needs a Boolean selection flag at index 0 and a
            // String filename at index 1, or the casts fail.
            Object[][] frames = WorkerPools.frameRows.clone();
            /**
             * Determine if lights are registered
             */
            allLightsRegistered = true;
            hasLights = false;
            for (int i = 0; i < frames.length; i++) {
               String filename = (String) frames[i][1];
               // Only selected rows whose filename contains the first light filter name count as
               // lights.
               if (filename.contains(TalbeVik.lightFilters[0])
                       && (Boolean) frames[i][0]) {
                  hasLights = true;
                  //a selected light frame without " REG" in its name is not registered
                  if (!filename.contains(" REG")) {
                     allLightsRegistered = false;
                  }

               }

               filename = null;
            }
            // Both warnings only inform the user; the method does not return here and still
            // submits the worker below.
            if (!hasLights) {
               JTextArea message = new JTextArea();

               message.setEditable(false);
               message.setFont(TalbeVik.consoleFont);
               message.setBackground(Color.DARK_GRAY);
               message.setForeground(new Color(204, 255, 255));
               message.append(System.lineSeparator() + System.lineSeparator());
               message.append("No light frames are available, so I can't save any registered frames");
               message.append(System.lineSeparator() + System.lineSeparator());
               JOptionPane.showMessageDialog(TalbeVik.mainFrame, message,
                       "No lights available", JOptionPane.WARNING_MESSAGE,
                       TalbeVik.warningIcon);
               message = null;
            }
            if (!allLightsRegistered) {
               JTextArea message = new JTextArea();

               message.setEditable(false);
               message.setFont(TalbeVik.consoleFont);
               message.setBackground(Color.DARK_GRAY);
               message.setForeground(new Color(204, 255, 255));
               message.append(System.lineSeparator() + System.lineSeparator());
               message.append("Please register all light frames before saving the registered frames");
               message.append(System.lineSeparator() + System.lineSeparator());
               JOptionPane.showMessageDialog(TalbeVik.mainFrame, message,
                       "Register all lights", JOptionPane.WARNING_MESSAGE,
                       TalbeVik.warningIcon);
               message = null;
            }
            frames = null;
         }

         ConsolePanel.writeLine(
                 "4) REGISTER: saving registered frames with settings:"
                         + System.lineSeparator() + "4) REGISTER: saving registered frames: "
                         + "compostion mode: " + compositionMode
                         + System.lineSeparator() + "4) REGISTER: saving registered frames: "
                         + "interpolation method: " + interpolationMethod
                         + System.lineSeparator() + "4) REGISTER: saving registered frames: "
                         + "scale: " + scale
                         + System.lineSeparator() + "4) REGISTER: saving registered frames: "
                         + "projection: " + projection);

         // The listener is attached before submission, so the panel receives every progress event
         // the worker fires.
         saveTask = new SaveRegisteredLightsWorker(this);
         //report progress:
         saveTask.addPropertyChangeListener(this);
         WorkerPools.saveExecutor.submit(saveTask);

      }

   }
}
