/*
 * Applies one enabled state, fixed at construction, to the neutralize-background, save, stretch
 * and invert controls together, so the four always match.
 */
package unnamed;

final class ControlsEnabler implements Runnable {

    final boolean enabled;

    ControlsEnabler(boolean b) {
        this.enabled = b;
    }

    @Override
    public void run() {
        PreviewStretchWorker.neutralizeBgCheckBox.setEnabled(enabled);
        PreviewStretchWorker.saveButton.setEnabled(enabled);
        PreviewStretchWorker.stretchCheckBox.setEnabled(enabled);
        PreviewStretchWorker.invertDataCheckBox.setEnabled(enabled);
    }
}
