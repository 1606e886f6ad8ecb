/*
 * Queues a HighlightSliderUpdateTask on the event dispatch thread for every highlight slider
 * change. Unlike the black slider listener, it checks no busy flag first.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class HighlightSliderChangeListener implements ChangeListener {
    final ControlPanel owner;

    HighlightSliderChangeListener(final ControlPanel reference) {
        this.owner = reference;
    }

    @Override
    public void stateChanged(final ChangeEvent event) {
        SwingUtilities.invokeLater(new HighlightSliderUpdateTask(this, event));
    }
}
