package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class StretchSliderChangeListener implements ChangeListener {
    final ControlPanel owner;

    StretchSliderChangeListener(final ControlPanel reference) {
        this.owner = reference;
    }

    @Override
    public void stateChanged(final ChangeEvent event) {
        // refreshes the slider range and preview when the slider value is changed
        if (!PreviewStretchWorker.busyFlagD) {
            SwingUtilities.invokeLater(new StretchSliderUpdateTask(this, event));
        }
    }
}
