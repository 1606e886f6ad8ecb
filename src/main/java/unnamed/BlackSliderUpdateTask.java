/*
 * Recomputes the black slider's window after a change. The window is centred on the current
 * position, narrows by a factor of 16 for each step of stepFlagE, and is pushed back between 0 and
 * maxValue / blackScale. The three labels are then rewritten for the display mode and keyed at the
 * lower end, middle and upper end of the window.
 */
package unnamed;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

class BlackSliderUpdateTask implements Runnable {
    final BlackSliderChangeListener listener;
    final ChangeEvent event;

    BlackSliderUpdateTask(final BlackSliderChangeListener reference, final ChangeEvent create) {
        this.listener = reference;
        this.event = create;
    }

    @Override
    public void run() {
        double oldLevel = PreviewStretchWorker.ddpSettings.blackLevel();
        int oldLevelPosition = listener.owner.blackSlider.getValue();

        // This gives the width for modes 0 to 2: maxValue / 16^(stepFlagE - 1). For example,
        // maxValue 65535 with stepFlagE 2 gives 4095.9375, which is rounded below to 4096.
        double newRange = (listener.owner.maxValue / Math.pow(16, (PreviewStretchWorker.stepFlagE - 1)));

        // first determine the slider range, with values only as ints
        int newStep = -1;

        if (listener.owner.displayMode == 0) {
            newStep = (int) Math.round(newRange);
        }
        else if (listener.owner.displayMode == 1 | listener.owner.displayMode == 2) {
            newStep = (int) Math.round(newRange);
        }
        else if (listener.owner.displayMode == 4) {
            // Mode 4 uses a fixed base of 1000000 instead of maxValue, so stepFlagE 1 gives
            // 1000000 and stepFlagE 2 gives 62500.
            newStep = (int) Math.round(1000000.0 / (Math.pow(16, (PreviewStretchWorker.stepFlagE - 1))));
        }

        // int for each position in the slider, centered on the current value
        int newLower = (int) Math.round(oldLevelPosition - (0.50d * newStep));
        int newUpper = (int) Math.round(oldLevelPosition + (0.50d * newStep));

        // normalize lower end limit to non-negative values
        if (newLower < 0) {
            // Moving the window to start at 0 keeps its full width. For example, position 1000
            // with width 4096 gives -1048 to 3048, which becomes 0 to 4096.
            newLower = 0;
            newUpper = newStep;
        }

        // clamp the upper end limit and shift the lower end with it
        if (newUpper > ((listener.owner.maxValue) / listener.owner.blackScale)) {
            // The top is capped at maxValue / blackScale and the bottom moves down by the same
            // width, so the window still spans newStep positions.
            newUpper = (int) Math.round((listener.owner.maxValue) / listener.owner.blackScale);
            newLower = newUpper - newStep;
        }

        // trash all of the tick and value mapping so the ticks can be redrawn
        listener.owner.blackLabels.clear();

        listener.owner.blackSlider.setMaximum(newUpper);
        listener.owner.blackSlider.setMinimum(newLower);

        // These are shared owner fields that StretchSliderUpdateTask also writes. The label texts
        // and tick keys below read them from here.
        listener.owner.lowerBound = newLower;
        listener.owner.upperBound = newUpper;

        if (listener.owner.displayMode == 0) {
            listener.owner.blackLabel.setText("BA:" + listener.owner.decimalFormat.format(oldLevel));
            listener.owner.blackLowerLabel.setText(listener.owner.decimalFormat.format(listener.owner.lowerBound));
            listener.owner.blackUpperLabel.setText(listener.owner.decimalFormat.format(listener.owner.upperBound));
        } else if (listener.owner.displayMode == 1 | listener.owner.displayMode == 2) {
            listener.owner.blackLabel.setText("BA:" + listener.owner.shortFormat.format(oldLevel));
            listener.owner.blackLowerLabel.setText(listener.owner.shortFormat.format(listener.owner.lowerBound));
            listener.owner.blackUpperLabel.setText(listener.owner.shortFormat.format(listener.owner.upperBound));
        } else if (listener.owner.displayMode == 4) {
            listener.owner.blackLabel.setText("BA:" + listener.owner.levelFormat.format(oldLevel));
            // In mode 4 the end labels show the bounds multiplied by blackScale, while the middle
            // label shows the black level read before the update.
            listener.owner.blackLowerLabel.setText(listener.owner.pixelFormat.format(listener.owner.lowerBound * listener.owner.blackScale));
            listener.owner.blackUpperLabel.setText(listener.owner.pixelFormat.format(listener.owner.upperBound * listener.owner.blackScale));
        }

        listener.owner.blackLabels.put(Integer.valueOf((int) (listener.owner.lowerBound + 0.0d)), listener.owner.blackLowerLabel);
        // The middle key is the truncated midpoint, for example 2048 for a window of 0 to 4096, so
        // the level label sits between the two end labels.
        listener.owner.blackLabels.put(Integer.valueOf((int) (listener.owner.lowerBound + ((listener.owner.upperBound - listener.owner.lowerBound) / 2.0d))), listener.owner.blackLabel);
        listener.owner.blackLabels.put(Integer.valueOf((int) (listener.owner.upperBound - 0.0d)), listener.owner.blackUpperLabel);

        listener.owner.blackSlider.repaint();

        // refresh only once the slider value is no longer adjusting
        if (!((JSlider) event.getSource()).getValueIsAdjusting()) {
            // While the slider is being dragged, only the window and labels change. The preview is
            // redrawn once the drag ends.
            PreviewStretchWorker.refreshPreview(false);
        }
    }
}
