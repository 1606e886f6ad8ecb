/*
 * Keeps PreviewStretchWorker.autoStretchEnabled in step with the neutralize-background check box.
 * Only an actual change of the flag clears the cached backgroundStats, so repeated change events
 * with the box in the same state, such as rollover or press events, keep the cache.
 */
package unnamed;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ModeToggleListener implements ChangeListener {

    final WorkerPools owner;

    public ModeToggleListener(WorkerPools owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        if (PreviewStretchWorker.neutralizeBgCheckBox.isSelected()) {

            if (PreviewStretchWorker.autoStretchEnabled == false) {
                // On toggle reset cached background stats
                PreviewStretchWorker.backgroundStats = null;
                PreviewStretchWorker.autoStretchEnabled = true;
            }

        } else {

            if (PreviewStretchWorker.autoStretchEnabled) {
                PreviewStretchWorker.backgroundStats = null;
                PreviewStretchWorker.autoStretchEnabled = false;
            }

        }
    }

} // End class ModeToggleListener
