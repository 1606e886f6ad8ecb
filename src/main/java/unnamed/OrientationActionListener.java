/*
 * Handles the "adjustOrientation" action. In flat mode with flats and darks ready, it toggles the
 * GL viewer's orientation directly. Otherwise, when stepCount is not 1, it sets
 * AppState.scaleChanged. If a preview stretch is still running, it also cancels that task and
 * submits a new PreviewStretchWorker for the same image file.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class OrientationActionListener implements ActionListener {

    final WorkerPools window;

    public OrientationActionListener(WorkerPools window) {
        this.window = window;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if ("adjustOrientation".equals(e.getActionCommand())) {

            //change orientation in flat viewing mode
            if (TalbeVik.flatMode && TalbeVik.flatsReady && TalbeVik.darksReady) {
                // The GL viewer handles the change itself, and no flag or worker is involved.
                WorkerPools.glViewer.toggleOrientation();
            } else {

                //change orientation in lights stack non-flat mode
                if (ImageViewPanel.stepCount != 1) {

                    // In non-flat mode with stepCount 1, this whole block is skipped and the
                    // action does nothing.
                    if (WorkerPools.previewWorker != null) {
                        // The flag is set before the new worker is submitted, so it is already in
                        // place when that worker runs.
                        if (!WorkerPools.previewWorker.isDone()) {

                            //cancel the running task
                            WorkerPools.cancelRunningTask();

                            //flag a pending orientation change
                            AppState.scaleChanged = true;

                            //now start new task and change orientation
                            WorkerPools.previewWorker = new PreviewStretchWorker(null, false, PreviewStretchWorker.imageFile);
                            // The worker listens to its own property changes and runs on the
                            // shared executor.
                            WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
                            WorkerPools.executor.submit(WorkerPools.previewWorker);

                        } else if (WorkerPools.previewWorker.isDone()) {
                            // The preview has finished, so only the flag is set and no worker is
                            // started.
                            System.out.println("change orientation");

                            //flag a pending orientation change
                            AppState.scaleChanged = true;
                        }
                    } else {
                        // With no preview worker yet, only the flag is set.
                        AppState.scaleChanged = true;
                    }
                }
            }
        }
    }
}
