/*
 * Writes the highlight slider's value into its label with the HL: prefix and repaints the slider.
 * The preview is refreshed only after the drag ends, so positions passed during a drag only change
 * the label.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class HighlightSliderUpdateTask implements Runnable {
    final HighlightSliderChangeListener listener;
    final ChangeEvent event;

    HighlightSliderUpdateTask(final HighlightSliderChangeListener reference, final ChangeEvent create) {
        this.listener = reference;
        this.event = create;
    }

    @Override
    public void run() {
        listener.owner.highlightLabel.setText("HL:" + listener.owner.decimalFormat.format(listener.owner.highlightSlider.getValue()));

        listener.owner.highlightSlider.repaint();

        // refresh only once the slider value is no longer adjusting
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            PreviewStretchWorker.refreshPreview(false);
        }
    }
}
