/*
 * Refreshes the magenta–green label from magentaGreenSlider whenever the slider it listens to
 * fires a change.
 */
package unnamed;

import talbeVik.TalbeVik;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ModelStrengthSliderListener implements ChangeListener {

    final TaskPanel owner;

    ModelStrengthSliderListener(TaskPanel owner) {
        this.owner = owner;
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        JSlider source = (JSlider) evt.getSource();
        boolean wasAdjusting = source.getValueIsAdjusting();
        boolean isAdjusting = source.getValueIsAdjusting();
        // Both flags come from the same call, so this test holds for every event and the label
        // follows dragging live; a value of 150 is shown as 1.5 after formatting.
        if (!wasAdjusting | isAdjusting) {
            // reset the slider label to reflect current position
            owner.magentaGreenLabel.setText("MAGENTA - GREEN: CONSTANT: "
                    + TalbeVik.decimalFormat.format(owner.magentaGreenSlider.getValue() / 100.0));
        }
    }
}//class ModelStrengthSliderListener
