package unnamed;

import javax.swing.SwingWorker;

/**
 * Marks the blink controller visible for its delay,
 * then marks it invisible again
 */
class DelayWorker extends SwingWorker {

    final BlinkController blinker;

    public DelayWorker(BlinkController blinker) {
        this.blinker = blinker;
    }

    protected Void pause() {
        blinker.visible = true;

        try {
            // The controller stays visible for delayMillis before being hidden again.
            Thread.sleep(blinker.delayMillis);
        } catch (InterruptedException e) {

            // On interrupt the method returns at once and visible is left true.
            return null;
        }

        blinker.visible = false;

        return null;
    }

    @Override
    protected Object doInBackground() {

        return pause();

    }
}
