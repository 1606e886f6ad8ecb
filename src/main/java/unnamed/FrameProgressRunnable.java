/*
 * Writes "n of lightCount" into the progress label, e.g. "3 of 12"; lightCount is read when run
 * executes, not at construction.
 */
package unnamed;

import talbeVik.TalbeVik;

final class FrameProgressRunnable implements Runnable {

    final int frameNumber;

    FrameProgressRunnable(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    @Override
    public void run() {
        TalbeVik.progressLabel.setText(frameNumber + " of " + WorkerPools.lightCount);
    }

} // End class FrameProgressRunnable
