/*
 * Responds to the lights slider. On every change event, dragging or released, it updates the
 * percentage label and refreshes lights and stack. Only when the drag ends does it start a
 * FilterWorker, passing the sort box selection.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LightsSliderListener implements ChangeListener {

    final WorkerPools window;

    public LightsSliderListener(WorkerPools window) {
        this.window = window;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        JSlider source = (JSlider) e.getSource();
        boolean selected;

        if (source.getValueIsAdjusting() || !source.getValueIsAdjusting()) {
            TalbeVik.lightsLabel.setText("lights to stack "
                    + TalbeVik.percentFormat.format(TalbeVik.lightsSlider.getValue()) + "%");

            WorkerPools.refreshLights();
            WorkerPools.refreshStack();
        }
        if (!source.getValueIsAdjusting()) {
            selected = TalbeVik.sortFramesBox.isSelected();

            // The worker is registered as its own property listener before the filter starts.
            FilterWorker lightsSliderWorker = new FilterWorker(window);
            lightsSliderWorker.addPropertyChangeListener(lightsSliderWorker);
            lightsSliderWorker.startFilter(false, false, null, selected, false);
        }
    }
}
