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

        // The non-short-circuit | evaluates both compares; either command refreshes the preview.
        if ("applyBGNeutralization".equals(event.getActionCommand()) | "invertLuminance".equals(event.getActionCommand())) {
            if(ImageViewerState.ddpSettings.saturationBox.isSelected()) {
                ImageViewerState.newFilterQueued = true;
            }
            ImageViewerState.refreshPreview(true);
        }
        if ("saveImage".equals(event.getActionCommand())) {
            // Spinner values are copied into the shared sizes before the viewer task starts, so
            // the new task reads the current settings.
            TalbeVik.neutralizeBoxSize = TalbeVik.neutralizeBoxSpinner.getValue();
            TalbeVik.invertBoxSize = TalbeVik.invertBoxSpinner.getValue();

            if (ImageViewerState.frameData != null) {
                // Nothing happens without frame data. A finished task is simply replaced; a
                // running one is cancelled first.
                if (AppState.viewerTask.isDone()) {
                    AppState.viewerTask = new ImageViewerState(null, true, ImageViewerState.imageFile);
                    AppState.viewerTask.addPropertyChangeListener(AppState.viewerTask);
                    AppState.executor.submit(AppState.viewerTask);
                } else if (!AppState.viewerTask.isDone()) {
                    // cancel the running viewer task before starting a new one
                    AppState.viewerTask.cancel(true);
                    // The listener is detached from the cancelled task so its late property events
                    // do not reach the shared state.
                    AppState.viewerTask.removePropertyChangeListener(AppState.viewerTask);
                    AppState.viewerTask = new ImageViewerState(null, true, ImageViewerState.imageFile);
                    AppState.viewerTask.addPropertyChangeListener(AppState.viewerTask);
                    AppState.executor.submit(AppState.viewerTask);
                }
            }
        }
    }
}
