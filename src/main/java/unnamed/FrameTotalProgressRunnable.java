/*
 * Writes "n of totalFrames" into the progress label, e.g. "5 of 40"; totalFrames is read when run
 * executes, not at construction.
 */
package unnamed;

import talbeVik.TalbeVik;

final class FrameTotalProgressRunnable implements Runnable {

    final int frameNumber;

    FrameTotalProgressRunnable(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    @Override
    public void run() {
        TalbeVik.progressLabel.setText(frameNumber + " of " + WorkerPools.totalFrames);
    }

} // End class FrameTotalProgressRunnable
