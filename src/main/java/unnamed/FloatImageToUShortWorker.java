/*
 * Converts a float-sample image held in slot 1 of a shared Object[] into a 16-bit unsigned image,
 * rescaling every sample so the largest value maps onto MAX_USHORT. convert() finds the maximum
 * (from slot 23 or by scanning), builds an empty USHORT raster, publishes width, band count, scale
 * and that raster in package fields, then splits the rows into strips and hands each to a
 * PixelRowRangeWorker that reads those fields. After every strip worker finishes, it wraps the
 * raster in a new image, puts it back in slot 1 and divides the numeric arrays kept in other slots
 * by the same scale.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/*
 * Converts Float values to USHORT format (16-Bit) values. Unsigned. -- images or arrays
 */
public class FloatImageToUShortWorker extends SwingWorker {

    /**
     * Upper clamp and target of the rescaling, derived from PowerUtil.power(2.0, 16.0) minus one;
     * clampToUShort and the scale formula both depend on it.
     */
    private static final double MAX_USHORT = PowerUtil.power(2.0, 16.0) - 1.0;

    /**
     * These package-private fields are read concurrently by the PixelRowRangeWorker instances, so
     * all of them must be set before any strip worker is submitted in convert().
     */
    Object[] imageObjects;
    WritableRaster outputRaster;
    int numBands;
    int width;
    float scale;
    private float maxValue;

    public FloatImageToUShortWorker(Object[] images) {
        imageObjects = images;
    }

    protected Object[] convert() {
        if (isCancelled()) return null;
        setProgress(1);

        int pixelsLength;
        // Slot 1 must hold a BufferedImage; its height, width and band count size the output
        // raster.
        int height = ((BufferedImage) imageObjects[1]).getHeight();
        width = ((BufferedImage) imageObjects[1]).getWidth();
        pixelsLength = height * width;

        numBands = ((BufferedImage) imageObjects[1]).getRaster().getNumBands();

        // Offsets 0..numBands-1 give an interleaved layout where every band of a pixel sits next
        // to the others in the buffer.
        int[] bandOffsets = new int[numBands];
        for (int e = 0; e < numBands; e++) {
            bandOffsets[e] = e;
        }

        maxValue = 0.0f;

        // A non-null slot 23 is taken as a Double and used as the maximum directly, skipping the
        // full scan over every band, row and column.
        if (imageObjects[23] != null) {
            maxValue = (float) ((Double) imageObjects[23]).doubleValue();
        } else {
            for (int z = 0; z < numBands; z++) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        float value = ((BufferedImage) imageObjects[1]).getRaster().getSampleFloat(x, y, z);
                        if (value > maxValue) {
                            maxValue = value;
                        }
                    }
                }
            }
            // Only on the scanning path, a floor of 1.0 keeps the scale positive even when every
            // sample is zero or negative, so the strip workers never divide by zero.
            if (maxValue < 1.0f) maxValue = 1.0f;
        }

        final DataBufferUShort dataOutput = new DataBufferUShort(pixelsLength * numBands);
        // The scanline stride is width * numBands because each pixel occupies numBands consecutive
        // shorts.
        final PixelInterleavedSampleModel sampleModelOutput = new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, numBands, width * numBands, bandOffsets);
        outputRaster = WritableRaster.createWritableRaster(sampleModelOutput, dataOutput, null);

        // Samples are later divided by this value; for example, a maximum of twice MAX_USHORT
        // gives scale 2, so a sample of 1000 becomes 500 and the maximum lands exactly on
        // MAX_USHORT.
        scale = maxValue / (float) MAX_USHORT;

        if (isCancelled()) return null;

        //split the available pixels to the threads that are goimg to convert
        int partitions = TalbeVik.threadCount;

        // The first `remainder` strips get one extra row; with height 10 and 4 partitions,
        // stripLength is 2 and remainder 2, giving row ranges [0,3), [3,6), [6,8) and [8,10) that
        // cover every row once without overlap.
        int stripLength = height / partitions;
        int remainder = (int) ((float) height % partitions);
        int[][] range = new int[partitions][2];
        for (int i = 0; i < partitions; i++) {
            if (i == 0) range[i][0] = 0;
            else
                range[i][0] = range[i - 1][1];
            if (remainder > 0) {
                range[i][1] = range[i][0] + stripLength + 1;
                remainder--;
            } else
                range[i][1] = range[i][0] + stripLength;
        }

        //launch the multiple convert workers
        PixelRowRangeWorker[] pixelWorkers = new PixelRowRangeWorker[partitions];
        for (int i = 0; i < partitions; i++) {
            pixelWorkers[i] = new PixelRowRangeWorker(this, range[i][0], range[i][1]);
            TalbeVik.executor.submit(pixelWorkers[i]);
        }

        //join the worker threads
        for (int i = 0; i < partitions; i++) {

            // Waits for the strips in order, polling every 100 ms; an interrupted sleep is
            // ignored, and a cancellation of this worker cancels every unfinished strip worker and
            // abandons the conversion.
            while (!pixelWorkers[i].isDone()) {
                try {
                    Thread.sleep(100);
                } //sleep for 0.1 second to ease loop and UI load
                catch (InterruptedException e) {
                }
                if (isCancelled()) {
                    for (int j = 0; j < pixelWorkers.length; j++) {
                        if (pixelWorkers[j] != null)
                            if (!pixelWorkers[j].isDone()) pixelWorkers[j].cancel(true);
                        pixelWorkers[j] = null;
                    }
                    pixelWorkers = null;
                    return null;
                }
                // Progress runs from 5 to 95 as strips complete; with 4 partitions, waiting on the
                // first strip reports 5 + 22.5, truncated to 27.
                setProgress((int) (5 + (90.0 * ((i + 1.0) / partitions))));
            }

            try {
                // get() surfaces any exception from a strip; a failure shows the error dialog and
                // cancels this worker, which is then caught by the isCancelled check after the
                // loop.
                pixelWorkers[i].get();
                pixelWorkers[i] = null;
            } catch (InterruptedException e) {
                cancel(true);
            } catch (ExecutionException e1) {
                WorkerErrorDialog.showWorkerError(e1, new String("ConvertPixelsWorker"));
                cancel(true);
            } catch (CancellationException e2) {
                cancel(true);
            }
        }

        range = null;
        pixelWorkers = null;

        if (isCancelled()) return null;

        ColorSpace cs = ((BufferedImage) imageObjects[1]).getColorModel().getColorSpace();
        boolean hasAlpha = ((BufferedImage) imageObjects[1]).getColorModel().hasAlpha();
        boolean isAlphaPremultiplied = ((BufferedImage) imageObjects[1]).getColorModel().isAlphaPremultiplied();
        int transparency = ((BufferedImage) imageObjects[1]).getColorModel().getTransparency();

        // The new color model copies the input's color space, alpha flags and transparency,
        // swapping only the data type to that of the USHORT buffer.
        ComponentColorModel ccmo = new ComponentColorModel(cs, hasAlpha, isAlphaPremultiplied, transparency, outputRaster.getDataBuffer().getDataType());
        final BufferedImage imo = new BufferedImage(ccmo, outputRaster, false, new Properties());

        imageObjects[1] = null;
        outputRaster = null;

        imageObjects[1] = imo;

        // Slot 23 now records MAX_USHORT, slot 15 receives a fresh zero-filled four-int array, and
        // the arrays in the other slots are divided by the same scale as the pixels so they stay
        // consistent with them.
        imageObjects[23] = Double.valueOf(MAX_USHORT);
        int[] additionalOffsets = new int[4];
        imageObjects[15] = additionalOffsets;

        //shrink the fits image data arrays accordingly...
        ImageConversionWorker.scaleImageData(imageObjects, scale);

        if (isCancelled()) return null;

        setProgress(100);

        return imageObjects;
    }

    @Override
    public void done() {

        try {
            // Calling get() here reports any exception thrown by convert(); the field references
            // are dropped afterwards, while the array already returned to the caller is
            // unaffected.
            Object check = get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e1) {
            WorkerErrorDialog.showWorkerError(e1, new String("FloatsToUShortImageObjectConvertorWorker"));
        } catch (CancellationException e2) {
        }
        imageObjects = null;
        outputRaster = null;
    }

    /**
     * Values above MAX_USHORT clamp to it, negatives to zero, and the rest truncate toward zero,
     * so 12.9 becomes 12.
     */
    static int clampToUShort(float value) {
        if (value > MAX_USHORT) value = (float) MAX_USHORT;
        if (value < 0.0f) value = 0.0f;
        return (int) value;
    }

    @Override
    protected Object doInBackground() {
        return convert();
    }

}
