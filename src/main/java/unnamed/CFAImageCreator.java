/*
 * Turns a three-band colour filter array image, where each pixel carries its value in only one
 * band, into a single-band gray image of the same size and sample type. The worker is built around
 * the source image; once started, doInBackground runs buildSingleBandImage off the event thread,
 * and SwingWorker then calls done on the event dispatch thread. buildSingleBandImage checks for
 * cancellation before each stage and before every row, and reports progress through setProgress.
 * It rejects anything but three bands by cancelling itself, then picks one of six branches by the
 * source buffer's data type. Each branch creates an empty gray image backed by a matching buffer
 * and fills it pixel by pixel with the first non-zero band sample. done reports any failure from
 * the background run and releases the source image.
 */
package unnamed;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The SwingWorker is raw, so doInBackground returns Object and the built image comes back from
 * get() as an Object that callers must cast to BufferedImage.
 */
public class CFAImageCreator extends SwingWorker {
    /**
     * Set by the constructor, read only by the background thread, and cleared in done once the
     * work has finished, whatever the outcome.
     */
    BufferedImage 
        sourceImage = null;

    /**
     * Only the reference is stored, not a copy. The source must not change while the worker runs,
     * because its pixels are read row by row during the background run.
     */
    public CFAImageCreator(BufferedImage sourceImage) {
        this.sourceImage = sourceImage;
    }

    // Collapses a three-band CFA image into a single gray band, taking for
    // each pixel the first non-zero band sample.
    protected BufferedImage buildSingleBandImage() {
        // tempImage stays null when the data type matches none of the six branches. The method
        // then still sets progress to 100 and returns null.
        BufferedImage tempImage = null;
        int dataType = 0, i = 0, j = 0, k = 0, 
            sampleDataLength = 0, width = 0, height = 0, numBands = 0;
        
        // A worker cancelled before it starts returns null here, before it touches the source
        // raster.
        if (isCancelled())
            return null;
        setProgress(1);
        
        // If the band count is not three, for example a single-band gray source, cancel(true)
        // marks the worker cancelled. The check just below then returns null, and done sees a
        // CancellationException instead of an error.
        numBands = sourceImage.getRaster().getNumBands();
        if (numBands != 3) {
            cancel(true);
        }
        if (isCancelled())
            return null;
     
        // The source buffer's type picks the branch. The result uses the same type, so samples are
        // copied across without narrowing or widening.
        dataType = sourceImage.getRaster().getDataBuffer().getDataType();

        if (isCancelled())
            return null;
        setProgress(5);

        // Create a single-band gray raster of the source's data type
        if (dataType == DataBuffer.TYPE_BYTE) {
            // Create DataBufferByte, SampleModel and Raster.
            height = sourceImage.getHeight();
            width = sourceImage.getWidth();
            
            // The assignment inside the expression fixes one sample per pixel. The buffer
            // therefore holds width times height elements, for example 640 by 480 gives 307200.
            // The product must fit in an int.
            DataBufferByte tempDBB = new DataBufferByte(width * height * (sampleDataLength = 1));
            int[] bandOff = { 0 };
            // Pixel stride 1, scanline stride width and band offset 0 place sample (x, y) at index
            // y*width+x. With width 4, pixel (1, 2) lands at index 9.
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(dataType, width, height,
                                                sampleDataLength,
                                                width * sampleDataLength,
                                                bandOff);
            WritableRaster tempRaster = null;
            // createWritableRaster is a static method of Raster. The call is resolved from the
            // variable's declared type and does not dereference the null local.
            WritableRaster destRaster =
                tempRaster.createWritableRaster(sampleModel, tempDBB, null);
            tempRaster = null;

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            // One gray component, no alpha, not premultiplied, opaque, with the raster's own data
            // type. This keeps the colour model compatible with the one-band raster, which the
            // BufferedImage constructor checks.
            ColorModel colorModel =
                new ComponentColorModel(cs, false, false,
                                        Transparency.OPAQUE,
                                        dataType);
            cs = null;
            tempImage = null;
            tempImage = new BufferedImage (colorModel, destRaster, false, new Properties());
            tempRaster = null;
            destRaster = null;
            colorModel = null;
            bandOff = null;
            sampleModel = null;
            
            int byteData;
            // Cancellation is checked once per row, so a cancel takes effect within one row of
            // work and returns null with the partly filled image discarded.
            for (j = 0; j < height; j++) {
                if (isCancelled())
                    return null;
                for (i = 0; i < width; i++) {
                    byteData = 0;
                    // Bands are tried in order 0, 1, 2 and the first non-zero sample wins. Samples
                    // (0, 37, 0) give 37 and (0, 0, 0) give 0. If more than one band is set, as in
                    // (12, 40, 0), band 0's 12 is kept.
                    for (k = 0; k < 3; k++) {
                        if ((byteData =
                             sourceImage.getRaster().getSample(i, j, k)) != 0) {
                            break;
                        }
                    }
                    // The pixel goes into the single band 0 of the new raster, at the same
                    // coordinates as in the source.
                    tempImage.getRaster().setSample(i, j, 0, byteData);
                }
                
                // Progress is reported after each completed row. setProgress accepts only 0 to
                // 100, so the value must stay in that range.
                setProgress((int)(5. + .90 * (((double)(j + 1)) / height)));
            }
        } else if (dataType == DataBuffer.TYPE_USHORT) {
            // Create DataBufferUShort, SampleModel and Raster.
            height = sourceImage.getHeight();
            width = sourceImage.getWidth();
            DataBufferUShort tempDBB = new DataBufferUShort(width * height * (sampleDataLength = 1));            
            int[] bandOff = { 0 };
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(dataType, width, height,
                                                sampleDataLength,
                                                width * sampleDataLength,
                                                bandOff);
            WritableRaster tempRaster = null;
            WritableRaster destRaster =
                tempRaster.createWritableRaster(sampleModel, tempDBB, null);
            tempRaster = null;

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel colorModel =
                new ComponentColorModel(cs, false, false,
                                        Transparency.OPAQUE,
                                        dataType);
            cs = null;
            tempImage = null;
            tempImage = new BufferedImage (colorModel, destRaster, false, new Properties());
            tempRaster = null;
            destRaster = null;
            colorModel = null;
            bandOff = null;
            sampleModel = null;
            
            int ushortData;
            for (j = 0; j < height; j++) {
                if (isCancelled())
                    return null;
                for (i = 0; i < width; i++) {
                    ushortData = 0;
                    for (k = 0; k < 3; k++) {
                        // For unsigned short data, getSample returns 0 to 65535, which fits in the
                        // int local without sign trouble.
                        if ((ushortData =
                             sourceImage.getRaster().getSample(i, j, k)) != 0) {
                            break;
                        }
                    }
                    tempImage.getRaster().setSample(i, j, 0, ushortData);
                }
                
                setProgress((int)(5. + .90 * (((double)(j + 1)) / height)));
            }
        } else if (dataType == DataBuffer.TYPE_SHORT) {
            // Create DataBufferShort, SampleModel and Raster.
            height = sourceImage.getHeight();
            width = sourceImage.getWidth();
            DataBufferShort tempDBB = new DataBufferShort(width * height * (sampleDataLength = 1));            
            int[] bandOff = { 0 };
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(dataType, width, height,
                                                sampleDataLength,
                                                width * sampleDataLength,
                                                bandOff);
            WritableRaster tempRaster = null;
            WritableRaster destRaster =
                tempRaster.createWritableRaster(sampleModel, tempDBB, null);
            tempRaster = null;

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel colorModel =
                new ComponentColorModel(cs, false, false,
                                        Transparency.OPAQUE,
                                        dataType);
            cs = null;
            tempImage = null;
            tempImage = new BufferedImage (colorModel, destRaster, false, new Properties());
            tempRaster = null;
            destRaster = null;
            colorModel = null;
            bandOff = null;
            sampleModel = null;

            int shortData;
            for (j = 0; j < height; j++) {
                if (isCancelled())
                    return null;
                for (i = 0; i < width; i++) {
                    shortData = 0;
                    for (k = 0; k < 3; k++) {
                        // For signed short data, getSample returns the stored value sign-extended
                        // to int. A negative sample therefore counts as non-zero, and setSample
                        // stores it back unchanged.
                        if ((shortData =
                             sourceImage.getRaster().getSample(i, j, k)) != 0) {
                            break;
                        }
                    }
                    tempImage.getRaster().setSample(i, j, 0, shortData);
                }
                
                setProgress((int)(5. + .90 * (((double)(j + 1)) / height)));
            }
        } else if (dataType == DataBuffer.TYPE_INT) {
            // Create DataBufferInt, SampleModel and Raster.
            height = sourceImage.getHeight();
            width = sourceImage.getWidth();
            DataBufferInt tempDBB = new DataBufferInt(width * height * (sampleDataLength = 1));
            int[] bandOff = { 0 };
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(dataType, width, height,
                                                sampleDataLength,
                                                width * sampleDataLength,
                                                bandOff);
            WritableRaster tempRaster = null;
            WritableRaster destRaster =
                tempRaster.createWritableRaster(sampleModel, tempDBB, null);
            tempRaster = null;

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel colorModel =
                new ComponentColorModel(cs, false, false,
                                        Transparency.OPAQUE,
                                        dataType);

            cs = null;
            tempImage = null;
            tempImage = new BufferedImage (colorModel, destRaster, false, new Properties());
            tempRaster = null;
            destRaster = null;
            colorModel = null;
            bandOff = null;
            sampleModel = null;

            int intData;
            for (j = 0; j < height; j++) {
                if (isCancelled())
                    return null;
                for (i = 0; i < width; i++) {
                    intData = 0;
                    for (k = 0; k < 3; k++) {
                        // Int samples are compared and written as full ints, so the test is the
                        // same exact non-zero check as in the narrower types.
                        if ((intData =
                             sourceImage.getRaster().getSample(i, j, k)) != 0) {
                            break;
                        }
                    }
                    tempImage.getRaster().setSample(i, j, 0, intData);
                }
                
                setProgress((int)(5. + .90 * (((double)(j + 1)) / height)));
            }
        } else if (dataType == DataBuffer.TYPE_FLOAT) {
            // Create DataBufferFloat, SampleModel and Raster.
            height = sourceImage.getHeight();
            width = sourceImage.getWidth();
            DataBufferFloat tempDBB = new DataBufferFloat(width * height * (sampleDataLength = 1));
            int[] bandOff = { 0 };
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(dataType, width, height,
                                                sampleDataLength,
                                                width * sampleDataLength,
                                                bandOff);
            WritableRaster tempRaster = null;
            WritableRaster destRaster =
                tempRaster.createWritableRaster(sampleModel, tempDBB, null);
            tempRaster = null;

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel colorModel =
                new ComponentColorModel(cs, false, false,
                                        Transparency.OPAQUE,
                                        dataType);
            cs = null;
            tempImage = null;
            tempImage = new BufferedImage (colorModel, destRaster, false, new Properties());
            tempRaster = null;
            destRaster = null;
            colorModel = null;
            bandOff = null;
            sampleModel = null;

            float floatData;
            for (j = 0; j < height; j++) {
                if (isCancelled())
                    return null;
                for (i = 0; i < width; i++) {
                    floatData = 0;
                    for (k = 0; k < 3; k++) {
                        // getSampleFloat keeps fractional values such as 0.25. The int getSample
                        // would truncate them to 0 and wrongly skip that band.
                        float sampleFloat =
                            sourceImage.getRaster().getSampleFloat(i, j, k);
                        if (sampleFloat != 0) {
                            floatData = sampleFloat;
                            break;
                        }
                    }
                    // The float overload of setSample writes the value into the float buffer
                    // without rounding.
                    tempImage.getRaster().setSample(i, j, 0, floatData);
                }
                
                setProgress((int)(5. + .90 * (((double)(j + 1)) / height)));
            }
        } else if (dataType == DataBuffer.TYPE_DOUBLE) {
            // Create DataBufferDouble, SampleModel and Raster.
            height = sourceImage.getHeight();
            width = sourceImage.getWidth();
            DataBufferDouble tempDBB = new DataBufferDouble(width * height * (sampleDataLength = 1));
            int[] bandOff = { 0 };
            PixelInterleavedSampleModel sampleModel =
                new PixelInterleavedSampleModel(dataType, width, height,
                                                sampleDataLength,
                                                width * sampleDataLength,
                                                bandOff);
            WritableRaster tempRaster = null;
            WritableRaster destRaster =
                tempRaster.createWritableRaster(sampleModel, tempDBB, null);
            tempRaster = null;

            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            ColorModel colorModel =
                new ComponentColorModel(cs, false, false,
                                        Transparency.OPAQUE,
                                        dataType);
            cs = null;
            tempImage = null;
            tempImage = new BufferedImage (colorModel, destRaster, false, new Properties());
            tempRaster = null;
            destRaster = null;
            colorModel = null;
            bandOff = null;
            sampleModel = null;
            
            double doubleData;
            for (j = 0; j < height; j++) {
                if (isCancelled())
                    return null;
                for (i = 0; i < width; i++) {
                    doubleData = 0;
                    for (k = 0; k < 3; k++) {
                        // getSampleDouble is used for the same reason as in the float branch: a
                        // sample like 0.004 stays non-zero instead of truncating to 0.
                        double sampleDouble =
                            sourceImage.getRaster().getSampleDouble(i, j, k);
                        if (sampleDouble != 0) {
                            doubleData = sampleDouble;
                            break;
                        }
                    }
                    // The double overload stores the chosen sample at full precision.
                    tempImage.getRaster().setSample(i, j, 0, doubleData);
                }
                
                setProgress((int)(5. + .90 * (((double)(j + 1)) / height)));
            }
        }
        // Progress reaches 100 only on a normal return, including the unmatched data type case.
        // Cancelled runs leave earlier from inside the loop or the stage checks.
        setProgress(100);
        return tempImage;
    }

    @Override
    public void done() {
        // done runs after doInBackground has ended, so get() returns at once. It rethrows a
        // failure wrapped in ExecutionException, or throws CancellationException if the worker was
        // cancelled.
        try {
            get();
        }
        catch (InterruptedException e) {
            // Do nothing, this can't happen. 
        }
        catch (ExecutionException e) {
            // Any exception thrown inside buildSingleBandImage arrives here wrapped and is shown
            // to the user on the event thread, tagged with this worker's class name.
            WorkerErrorDialog.showWorkerError(e, new String("CFAImageCreator"));
        }
        catch (CancellationException e) {
            // Do nothing, job was cancelled.
        }
        // done runs for success, failure and cancellation alike. Clearing the field here drops the
        // worker's hold on a possibly large source image in every case.
        sourceImage = null;
    }

    @Override
    protected Object doInBackground() {
        // The image, or null after a cancellation or an unmatched data type, becomes the worker's
        // result for get().
        return buildSingleBandImage();
    }
}
