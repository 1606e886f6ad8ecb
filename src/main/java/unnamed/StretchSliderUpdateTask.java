/*
 * Recomputes the stretch slider's window after a change that passed StretchSliderChangeListener's
 * busyFlagD check. The window is centred on the current position, its width is divided by 16 for
 * each step of stepFlagD, and it is clamped between 0 and maxValue / stretchScale. The labels and
 * tick keys are then rebuilt for the display mode.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class StretchSliderUpdateTask implements Runnable {
    final StretchSliderChangeListener listener;
    final ChangeEvent event;

    StretchSliderUpdateTask(final StretchSliderChangeListener reference, final ChangeEvent create) {
        this.listener = reference;
        this.event = create;
    }

    @Override
    public void run() {
        double oldLevel = PreviewStretchWorker.ddpSettings.stretchLevel();
        int oldLevelPosition = listener.owner.stretchSlider.getValue();

        // This is the width for modes 0 to 2. With stepFlagD 1, it is maxValue itself, for example
        // 65535.
        double newRange = (listener.owner.maxValue / Math.pow(16, (PreviewStretchWorker.stepFlagD - 1)));

        // width of the slider range around the current position, depending on the display mode
        int newStep = -1;

        if (listener.owner.displayMode == 0) {
            newStep = (int) Math.round(newRange);
        }
        else if (listener.owner.displayMode == 1 | listener.owner.displayMode == 2) {
            newStep = (int) Math.round(newRange);
        }
        else if (listener.owner.displayMode == 4) {
            // Mode 4 ignores maxValue, so stepFlagD 3 gives 1000000 / 256 = 3906.25, which is
            // rounded to 3906.
            newStep = (int) Math.round(1000000.0 / (Math.pow(16, (PreviewStretchWorker.stepFlagD - 1))));
        }

        // int for each position in the slider, centered on the current value
        int newLower = (int) Math.round(oldLevelPosition - (0.50d * newStep));
        // For example, position 60000 with width 65535 gives 27233 to 92768, since Math.round
        // rounds halves up.
        int newUpper = (int) Math.round(oldLevelPosition + (0.50d * newStep));

        // normalize lower end limit to non-negative values
        if (newLower < 0) {
            newLower = 0;
            // Moving the window to start at 0 keeps its full width instead of cutting it short.
            newUpper = newStep;
        }

        // clamp the upper end limit and shift the lower end with it
        if (newUpper > ((listener.owner.maxValue) / listener.owner.stretchScale)) {
            // Continuing the example with stretchScale 1, the upper end 92768 is capped to 65535
            // and the lower end becomes 65535 - 65535 = 0.
            newUpper = (int) Math.round((listener.owner.maxValue) / listener.owner.stretchScale);
            newLower = newUpper - newStep;
        }

        // trash all of the tick and value mapping so the ticks can be redrawn
        listener.owner.stretchLabels.clear();

        listener.owner.stretchSlider.setMaximum(newUpper);
        listener.owner.stretchSlider.setMinimum(newLower);

        listener.owner.lowerBound = newLower;
        // These are the same owner fields that BlackSliderUpdateTask writes, so they hold
        // whichever slider was updated last.
        listener.owner.upperBound = newUpper;

        if (listener.owner.displayMode == 0) {
            listener.owner.stretchLabel.setText("ST:" + listener.owner.decimalFormat.format(oldLevel));
            listener.owner.lowerLabel.setText(listener.owner.decimalFormat.format(listener.owner.lowerBound));
            listener.owner.upperLabel.setText(listener.owner.decimalFormat.format(listener.owner.upperBound));
        } else if (listener.owner.displayMode == 1 | listener.owner.displayMode == 2) {
            listener.owner.stretchLabel.setText("ST:" + listener.owner.shortFormat.format(oldLevel));
            listener.owner.lowerLabel.setText(listener.owner.shortFormat.format(listener.owner.lowerBound));
            listener.owner.upperLabel.setText(listener.owner.shortFormat.format(listener.owner.upperBound));
        } else if (listener.owner.displayMode == 4) {
            listener.owner.stretchLabel.setText("ST:" + listener.owner.levelFormat.format(oldLevel));
            // In mode 4 the end labels show the bounds multiplied by stretchScale, while the
            // middle label shows the stretch level read before the update.
            listener.owner.lowerLabel.setText(listener.owner.pixelFormat.format(listener.owner.lowerBound * listener.owner.stretchScale));
            listener.owner.upperLabel.setText(listener.owner.pixelFormat.format(listener.owner.upperBound * listener.owner.stretchScale));
        }

        listener.owner.stretchLabels.put(Integer.valueOf((int) (listener.owner.lowerBound + 0.0d)), listener.owner.lowerLabel);
        // The middle key is the truncated midpoint, for example 32767 for a window of 0 to 65535,
        // so the ST label sits between the two end labels.
        listener.owner.stretchLabels.put(Integer.valueOf((int) (listener.owner.lowerBound + ((listener.owner.upperBound - listener.owner.lowerBound) / 2.0d))), listener.owner.stretchLabel);
        listener.owner.stretchLabels.put(Integer.valueOf((int) (listener.owner.upperBound - 0.0d)), listener.owner.upperLabel);

        listener.owner.stretchSlider.repaint();

        // refresh only once the slider value is no longer adjusting
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            // Dragging only reshapes the window and labels. The preview refresh waits until the
            // drag ends.
            PreviewStretchWorker.refreshPreview(false);
        }
    }
}
