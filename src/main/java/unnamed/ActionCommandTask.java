/*
 * Runs on the event dispatch thread and carries out one action command. The background
 * neutralization and luminance inversion commands lead to a full preview refresh. A save command
 * copies the two box sizes from their spinners and then submits a new PreviewStretchWorker to the
 * shared executor. Any worker that is still running is cancelled and unhooked first, so only the
 * worker held in WorkerPools.previewWorker stays registered as its own listener.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.event.ActionEvent;

class ActionCommandTask implements Runnable {
    final ProcessingActionListener listener;
    final ActionEvent event;

    ActionCommandTask(final ProcessingActionListener reference, final ActionEvent eventRef) {
        this.listener = reference;
        this.event = eventRef;
    }

    @Override
    public void run() {

        // Both commands share one path. When the saturation box is ticked, newFilterQueued is
        // raised before refreshPreview(true) is called.
        if ("applyBGNeutralization".equals(event.getActionCommand()) | "invertLuminance".equals(event.getActionCommand())) {
            if(PreviewStretchWorker.ddpSettings.saturationBox.isSelected()) {
                PreviewStretchWorker.newFilterQueued = true;
            }
            PreviewStretchWorker.refreshPreview(true);
        }
        if ("saveImage".equals(event.getActionCommand())) {
            // The spinner values are copied into the static sizes before any worker is created or
            // submitted.
            TalbeVik.neutralizeBoxSize = TalbeVik.neutralizeBoxSpinner.getValue();
            TalbeVik.invertBoxSize = TalbeVik.invertBoxSpinner.getValue();

            // Nothing is started while no frame data has been loaded.
            if (PreviewStretchWorker.frameData != null) {
                if (WorkerPools.previewWorker.isDone()) {
                    // A new instance is built, added as its own property change listener and
                    // submitted to AppState.executor.
                    WorkerPools.previewWorker = new PreviewStretchWorker(null, true, PreviewStretchWorker.imageFile);
                    WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
                    AppState.executor.submit(WorkerPools.previewWorker);
                } else if (!WorkerPools.previewWorker.isDone()) {
                    // cancel the running viewer task before starting a new one
                    WorkerPools.previewWorker.cancel(true);
                    // The cancelled worker stops listening to itself before the shared reference
                    // is replaced.
                    WorkerPools.previewWorker.removePropertyChangeListener(WorkerPools.previewWorker);
                    WorkerPools.previewWorker = new PreviewStretchWorker(null, true, PreviewStretchWorker.imageFile);
                    WorkerPools.previewWorker.addPropertyChangeListener(WorkerPools.previewWorker);
                    AppState.executor.submit(WorkerPools.previewWorker);
                }
            }
        }
    }
}
