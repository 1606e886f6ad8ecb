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
        while (owner.buffersReset) {
            // sleep until the lock flag is cleared so that no other
            // stripe is writing to the shared stripes array
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException ie) { }
        }
        // block other threads from entering while this thread
        // accesses the array stripes
        owner.buffersReset = true;
        // Frames are counted from 1 here, but every array and reader call takes i - 1. A
        // frameCount of 0 skips the loop and leaves the results untouched.
        for (int i = 1; i <= owner.frameCount; i++) {
            // interrupt if needed
            if (isCancelled()) {
                return null;
            }
            // clamp the length so that the stripe does not run past
            // the end of the pixel data
            if (ImageIntegrator.pixelCount - offset < length) {
                // The clamp changes the field itself, so the shortened length also holds for later
                // frames and for the progress formula. Example: with pixelCount 1000, offset
                // 960 and length 64, the length becomes 40.
                length = ImageIntegrator.pixelCount - offset;
            }
            // select which integration algorithm to use and call
            // for the column with the current index.
            if (integrationMode == 0) {

                // The absolute start is the channel base plus the offset. Example: row 2, offset
                // 100 and pixelCount 1000 give pixel 2100.
                ImageIntegrator.integrationMap.readBytesAsFloats(
                        offset + row * ImageIntegrator.pixelCount,
                        length,
                        i - 1,
                        owner.stripes);
            }
            else if (integrationMode == 1 | integrationMode == 2) {

                ImageIntegrator.integrationMap.readShortsAsFloats(
                        offset + row * ImageIntegrator.pixelCount,
                        length,
                        i - 1,
                        owner.stripes);
            }
            else if (integrationMode == 3) {

                ImageIntegrator.integrationMap.readIntsAsFloats(
                        offset + row * ImageIntegrator.pixelCount,
                        length,
                        i - 1,
                        owner.stripes);
            }
            else if (integrationMode == 4) {

                ImageIntegrator.integrationMap.readFloats(
                        offset + row * ImageIntegrator.pixelCount,
                        length,
                        i - 1,
                        owner.stripes);
            }
            // Only the first length values are copied into the frame's row. Values past that point
            // stay as the earlier stripe or run left them.
            System.arraycopy(owner.stripes, 0, owner.readPixelStacks[i - 1], 0, length);
            // interrupt if needed
            if (isCancelled()) {
                return null;
            }
            // fill readWeightStacks when auxiliary data is present
            if (owner.frameWeightScales != null) {
                // fill the row with the constant value of this frame
                if (constantFill) {
                    // This fills the whole row of the frame, not just length values. The auxiliary
                    // reader is never called in this branch.
                    Arrays.fill(owner.readWeightStacks[i - 1], owner.frameWeightScales[i - 1]);
                }
                // otherwise read the stripe from the auxiliary data
                else {
                    ImageIntegrator.previewProfile.readShorts(
                            offset + row * ImageIntegrator.pixelCount,
                            length,
                            i - 1,
                            owner.areaStripes);
                    System.arraycopy(
                            owner.areaStripes,
                            0,
                            owner.readWeightStacks[i - 1],
                            0,
                            length);
                }
            }
            // Progress runs from 25 to 95 percent. It adds earlier channels (row / bandCount)
            // and the offset already done to half of this stripe's share, scaled by the frame
            // fraction. Example: 1 channel, row 0, offset 0, length equal to pixelCount, 10
            // frames and i 5 give 25 + 70 × 0.25 = 42.
            owner.pixelProgress = (int) (25.0 + 70.0 * (
                    0.5 * (
                            (double) i / owner.frameCount) *
                            (1.0 / ImageIntegrator.bandCount) * (
                            (double) length / ImageIntegrator.pixelCount) +
                            ((double) row / ImageIntegrator.bandCount) * (
                                    (double) length / ImageIntegrator.pixelCount) +
                            (double) offset / ImageIntegrator.pixelCount));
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
