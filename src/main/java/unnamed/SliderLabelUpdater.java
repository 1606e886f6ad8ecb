/*
 * Recomputes gamma from the slider position, shows it in the gamma label and repaints the slider,
 * then refreshes the preview only after the user stops dragging.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

// update gamma label
class SliderLabelUpdater implements Runnable {
    final ChangeEvent finChangeEvent;
    final SliderChangeListener owner;

    SliderLabelUpdater(SliderChangeListener owner, ChangeEvent finChangeEvent) {
        this.owner = owner;
        this.finChangeEvent = finChangeEvent;
    }

    @Override
    public void run() {
        // gamma
        double gammaValue = Math.pow(10D, (-1 * owner.panel.gammaSlider.getValue() + 4000D) / 1000D) / 100D;
        // Gamma is 10^((4000 - slider) / 1000) / 100, so a slider value of 4000 gives 0.01 and a
        // value of 2000 gives 1.0.
        owner.panel.gammaLabel.setText("G:" + owner.panel.decimalFormat.format(gammaValue) + " ");
        owner.panel.gammaSlider.repaint();
        // only when edited and updated refresh preview
        if (!((JSlider) finChangeEvent.getSource()).getValueIsAdjusting()) {
            PreviewStretchWorker.refreshPreview(false);
        }
    }
}
