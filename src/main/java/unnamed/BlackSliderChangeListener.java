/*
 * Reacts to a change of the black slider by queuing a BlackSliderUpdateTask on the event dispatch
 * thread. The change is dropped while PreviewStretchWorker.busyFlagE is set.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BlackSliderChangeListener implements ChangeListener {
    final ControlPanel owner;

    BlackSliderChangeListener(final ControlPanel reference) {
        this.owner = reference;
    }

    @Override
    public void stateChanged(final ChangeEvent event) {
        if (!PreviewStretchWorker.busyFlagE) {
            SwingUtilities.invokeLater(new BlackSliderUpdateTask(this, event));
        }
    }
}
