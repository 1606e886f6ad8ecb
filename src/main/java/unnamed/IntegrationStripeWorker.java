package unnamed;

import java.util.Arrays;

import javax.swing.SwingWorker;

/**
 * A SwingWorker that integrates a single stripe of the frames
 * into the shared buffers of its ImageIntegrator.
 */
class IntegrationStripeWorker extends SwingWorker {
    private int offset;
    private int row;
    private int length;
    private boolean constantFill;
    private int integrationMode;
    final ImageIntegrator owner;

    /**
     * A constructor to create a new stripe and
     * its associated thread.
     *
     * @param offset the offset (in pixels) of the stripe
     * @param row the row in stripe matrix at which this
     * stripe is located
     * @param length the length of the stripe in pixels
     */
    IntegrationStripeWorker(ImageIntegrator owner, int offset, int row, int length, boolean constantFill, int integrationMode) {
        this.owner = owner;
        this.offset = offset;
        this.row = row;
        this.length = length;
        this.constantFill = constantFill;
        this.integrationMode = integrationMode;
    }

    /**
     * A method for obtaining the stripe's length
     *
     * @return the stripe's length in pixels
     */
    final int getLength() { return this.length; }

    /**
     * A method for obtaining the stripe's offset
     *
     * @return the stripe's offset in pixels
     */
    final int getOffset() { return this.offset; }

    /**
     * A method for obtaining the row in stripe matrix
     * this stripe belongs to.
     *
     * @return the row in stripe matrix
     */
    final int getRow() {
        return this.row;
    }

    /**
     * The core integration method this kind of threads
     * were created for.
     *
     * @return null
     */
    protected Void integrate() {
        if (isCancelled()) {
            return null;
        }
        while (owner.stripeLock) {
            // sleep until the lock flag is cleared so that no other
            // stripe is writing to the shared lightBuffer array
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ie) { }
        }
        // block other threads from entering while this thread
        // accesses the array lightBuffer
        owner.stripeLock = true;
        // Frames are counted from 1 here, but every array and reader call takes i - 1. A
        // frameCount of 0 skips the loop and leaves the results untouched.
        for (int i = 1; i <= owner.frameCount; i++) {
            // interrupt if needed
            if (isCancelled()) {
                return null;
            }
            // clamp the length so that the stripe does not run past
            // the end of the pixel data
            if (ImageIntegrator.pixelsPerChannel - offset < length) {
                // The clamp changes the field itself, so the shortened length also holds for later
                // frames and for the progress formula. Example: with pixelsPerChannel 1000, offset
                // 960 and length 64, the length becomes 40.
                length = ImageIntegrator.pixelsPerChannel - offset;
            }
            // select which integration algorithm to use and call
            // for the column with the current index.
            if (integrationMode == 0) {

                // The absolute start is the channel base plus the offset. Example: row 2, offset
                // 100 and pixelsPerChannel 1000 give pixel 2100.
                ImageIntegrator.lightData.readMeanStripe(
                        offset + row * ImageIntegrator.pixelsPerChannel,
                        length,
                        i - 1,
                        owner.lightBuffer);
            }
            else if (integrationMode == 1 | integrationMode == 2) {

                ImageIntegrator.lightData.readMedianStripe(
                        offset + row * ImageIntegrator.pixelsPerChannel,
                        length,
                        i - 1,
                        owner.lightBuffer);
            }
            else if (integrationMode == 3) {

                ImageIntegrator.lightData.readSigmaClippedStripe(
                        offset + row * ImageIntegrator.pixelsPerChannel,
                        length,
                        i - 1,
                        owner.lightBuffer);
            }
            else if (integrationMode == 4) {

                ImageIntegrator.lightData.readWinsorizedStripe(
                        offset + row * ImageIntegrator.pixelsPerChannel,
                        length,
                        i - 1,
                        owner.lightBuffer);
            }
            // Only the first length values are copied into the frame's row. Values past that point
            // stay as the earlier stripe or run left them.
            System.arraycopy(owner.lightBuffer, 0, owner.lightResults[i - 1], 0, length);
            // interrupt if needed
            if (isCancelled()) {
                return null;
            }
            // fill auxiliaryResults when auxiliary data is present
            if (owner.auxiliaryConstants != null) {
                // fill the row with the constant value of this frame
                if (constantFill) {
                    // This fills the whole row of the frame, not just length values. The auxiliary
                    // reader is never called in this branch.
                    Arrays.fill(owner.auxiliaryResults[i - 1], owner.auxiliaryConstants[i - 1]);
                }
                // otherwise read the stripe from the auxiliary data
                else {
                    ImageIntegrator.auxiliaryData.readMeanStripe(
                            offset + row * ImageIntegrator.pixelsPerChannel,
                            length,
                            i - 1,
                            owner.auxiliaryBuffer);
                    System.arraycopy(
                            owner.auxiliaryBuffer,
                            0,
                            owner.auxiliaryResults[i - 1],
                            0,
                            length);
                }
            }
            // Progress runs from 25 to 95 percent. It adds earlier channels (row / channelCount)
            // and the offset already done to half of this stripe's share, scaled by the frame
            // fraction. Example: 1 channel, row 0, offset 0, length equal to pixelsPerChannel, 10
            // frames and i 5 give 25 + 70 × 0.25 = 42.
            owner.progressPercent = (int) (25.0 + 70.0 * (
                    0.5 * (
                            (double) i / owner.frameCount) *
                            (1.0 / ImageIntegrator.channelCount) * (
                            (double) length / ImageIntegrator.pixelsPerChannel) +
                            ((double) row / ImageIntegrator.channelCount) * (
                                    (double) length / ImageIntegrator.pixelsPerChannel) +
                            (double) offset / ImageIntegrator.pixelsPerChannel));
        }
        return null;
    }

    /**
     * Calls for integrate()
     *
     * @return null
     */
    @Override
    protected Object doInBackground() {
        return integrate();
    }

}
