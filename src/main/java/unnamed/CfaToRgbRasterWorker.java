/*
 * Converts a one-band CFA raster into a new pixel-interleaved three-band raster of the same data
 * type, except that signed 16-bit input gives unsigned 16-bit output. convert maps each 2x2 cell
 * position to a band, splits the rows into one interval per thread and submits one row-copy worker
 * per interval to the shared executor. Those workers read this object's package fields and fill
 * the buffer it allocated, then convert wraps that buffer in the new raster. An interrupt, a
 * worker failure, cancellation or an unsupported data type yields null, and any workers still
 * running are cancelled.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker to convert one-banded mono Bayer array to one chunky pixel three-banded array.
 */
public class CfaToRgbRasterWorker extends SwingWorker
    {
    /**
     * Holds the one-band source until convert replaces it with the three-band result. The row
     * workers read band 0 of it, so it must not be swapped while they run. done clears it.
     */
    WritableRaster raster;
    
    private String cfaPattern;
    
    /**
     * Package-visible so the row workers can read it. convert assigns it before any worker is
     * created.
     */
    int width;
    
    private int height;
    
    /**
     * Indexed by patternIndex = (row parity * 2) + column parity, so its entries cover the
     * top-left, top-right, bottom-left and bottom-right of each 2x2 cell. Each value is an output
     * band: 0, 1 or 2.
     */
    int[] bandMap;

    /**
     * Output samples per pixel, taken from bandOffsets (3) before the workers start.
     */
    int bandCount;

    /**
     * Output elements per row, bandCount * width. It is used both in the workers' index math and
     * as the sample model's scanline stride, so the two must stay equal.
     */
    int rowStride;

    /**
     * Only the array matching the source data type is allocated. The workers fill it and convert
     * wraps it in the new raster's DataBuffer, so its length must be pixelCount * bandCount.
     */
    byte[] byteBuffer;
    short[] shortBuffer;
    int[] intBuffer;
    float[] floatBuffer;
    double[] doubleBuffer;

    /**
     * Only stores its arguments; nothing is checked until convert runs on the worker thread.
     */
    public CfaToRgbRasterWorker(WritableRaster raster, String cfaPattern)
        {
        this.raster = raster;
        this.cfaPattern = cfaPattern;
        }

    /**
     * Runs on the background thread through doInBackground. Returns the new raster, or null when
     * it is cancelled or interrupted, when a row worker fails, or when the data type is
     * unsupported.
     */
    protected WritableRaster convert()
        {
        if (isCancelled())
            return null;

        // Progress 1 marks the start; worker progress is later mapped onto 1..100.
        setProgress(1);

        // populate the band map
        bandMap = new int[] {0, 1, 1, 2};
        // Any pattern string other than the four listed keeps the RGGB mapping set just above, and
        // a null cfaPattern throws here. Example GBRG {1,2,0,1}: the G at top-left goes to band 1,
        // the B at top-right to 2 and the R at bottom-left to 0. In all four mappings band 0 gets
        // the pattern's R sites and band 2 its B sites.
        if (cfaPattern.equals("RGGB"))
            bandMap = new int[] {0, 1, 1, 2};
        else if (cfaPattern.equals("GBRG"))
            bandMap = new int[] {1, 2, 0, 1};
        else if (cfaPattern.equals("BGGR"))
            bandMap = new int[] {2, 1, 1, 0};
        else if (cfaPattern.equals("GRBG"))
            bandMap = new int[] {1, 0, 2, 1};

        width = raster.getWidth();
        height = raster.getHeight();
        int pixelCount = width * height;
        int numberOfThreads = TalbeVik.threadCount;
        // Adding 1 makes the intervals cover every row even when height isn't a multiple of the
        // thread count. Example: height 10 with 4 threads gives 3 rows each, so the intervals are
        // 0-3, 3-6, 6-9 and 9-10 after clamping. With 8 threads each gets 2 rows, and the last
        // three intervals start at or beyond 10 and stay empty.
        int rowsPerThread = (height / numberOfThreads) + 1;

        int[][] rowIntervals = new int[numberOfThreads][2];
        for (int index = 0; index < numberOfThreads; index++)
            {
            rowIntervals[index][0] = index * rowsPerThread;
            rowIntervals[index][1] = (index * rowsPerThread) + rowsPerThread;
            // Only the end is clamped; an interval whose start is past height gets a copy loop
            // that never runs.
            if (rowIntervals[index][1] > height)
                rowIntervals[index][1] = height;
            }

        // The source buffer's data type selects the buffer, the row-copy worker class and the
        // output raster's data type.
        int dataType = raster.getDataBuffer().getDataType();

        DataBuffer dataBuf;

        // Offsets 0, 1 and 2 within each pixel's slots match the bandMap values the workers write,
        // so output band n reads slot n.
        int[] bandOffsets = new int[] {0, 1, 2};

        bandCount = bandOffsets.length;

        // With width 4 this is 12, so pixel x of row y starts at y * 12 + x * 3.
        rowStride = bandCount * width;

        if (dataType == DataBuffer.TYPE_BYTE)
            {
            // A new array starts at zero, so the two bands not written for a pixel stay 0.
            byteBuffer = new byte[pixelCount * bandCount];

            ByteRowCopyWorker[] rowCopyWorkers = new ByteRowCopyWorker[numberOfThreads];
            for (int index = 0; index < numberOfThreads; index++)
                {
                // Workers must be created only after width, bandMap, bandCount, rowStride and
                // byteBuffer are set, because they read those fields when they run.
                rowCopyWorkers[index] = new ByteRowCopyWorker(this, rowIntervals[index][0], rowIntervals[index][1]);
                // submit returns at once. The workers run concurrently, and each writes only its
                // own rows of byteBuffer.
                TalbeVik.executor.submit(rowCopyWorkers[index]);
                }

            // wait for multitasked row copying to finish
            for (int index = 0; index < numberOfThreads; index++)
                {
                // Polling isDone every 50 ms lets this thread pass on progress and notice an
                // interrupt between checks. Workers are awaited in index order.
                while (rowCopyWorkers[index].isDone() == false)
                    {
                    try
                        {
                        Thread.sleep(50);
                        }
                    catch (java.lang.InterruptedException e)
                        {
                        // Reached when this thread is interrupted while sleeping, as cancel(true)
                        // on this worker does. Every worker not yet finished is cancelled, the
                        // references are dropped, and convert gives up with null.
                        if (rowCopyWorkers != null)
                            {
                            for (int index2 = 0; index2 < numberOfThreads; index2++)
                                if (rowCopyWorkers[index2] != null)
                                    {
                                    if (rowCopyWorkers[index2].isDone() == false)
                                        rowCopyWorkers[index2].cancel(true);
                                    rowCopyWorkers[index2] = null;
                                    }
                            rowCopyWorkers = null;
                            }

                        return null;
                        }

                    // Only worker 0's progress is shown, mapped onto 1..100. Worker progress 50
                    // gives 50 * 0.99 + 1 = 50.5, truncated to 50; 100 gives 100.
                    if (index == 0)
                        setProgress((int)((rowCopyWorkers[index].getProgress() * 0.99) + 1));
                    }

                try
                    {
                    // Because isDone is already true, get returns at once. It rethrows a worker
                    // exception as ExecutionException, or reports the worker's cancellation as
                    // CancellationException.
                    rowCopyWorkers[index].get();
                    rowCopyWorkers[index] = null;
                    }
                catch (java.lang.InterruptedException e)
                    {
                    // Each catch cancels this worker, so the isCancelled check below stops the
                    // remaining workers.
                    this.cancel(true);
                    }
                catch (ExecutionException e)
                    {
                    WorkerErrorDialog.showWorkerError(e, new String("ByteThreeBandedRasterWorker"));
                    this.cancel(true);
                    }
                catch (java.util.concurrent.CancellationException e)
                    {
                    this.cancel(true);
                    }

                // Runs after each worker's wait. If this worker was cancelled from outside or by a
                // catch above, unfinished workers are cancelled and null is returned.
                if (isCancelled()) // check new cancelled state
                    {
                    if (rowCopyWorkers != null)
                        {
                        for (int index2 = 0; index2 < numberOfThreads; index2++)
                            if (rowCopyWorkers[index2] != null)
                                {
                                if (rowCopyWorkers[index2].isDone() == false)
                                    rowCopyWorkers[index2].cancel(true);
                                rowCopyWorkers[index2] = null;
                                }
                        rowCopyWorkers = null;
                        }

                    return null;
                    }
                }

            // All workers have finished and their slots are already null.
            rowCopyWorkers = null;

            // Wraps the filled array as the new raster's storage; the field is cleared next.
            dataBuf = new DataBufferByte(byteBuffer, pixelCount * bandCount );
            byteBuffer = null;
            raster = null;
            // The sample model lays out 3 bands per pixel with offsets 0, 1, 2 and a scanline
            // stride of rowStride, which matches the index the workers computed. The null location
            // places the raster at 0,0.
            raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, bandCount, rowStride, bandOffsets), dataBuf, null);
            dataBuf = null;
            }
        else if (dataType == DataBuffer.TYPE_USHORT | dataType == DataBuffer.TYPE_SHORT)
            {
            // Same flow as the byte branch, with ShortRowCopyWorker writing into shortBuffer.
            shortBuffer = new short[pixelCount * bandCount];

            ShortRowCopyWorker[] rowCopyWorkers = new ShortRowCopyWorker[numberOfThreads];
            for (int index = 0; index < numberOfThreads; index++)
                {
                rowCopyWorkers[index] = new ShortRowCopyWorker(this, rowIntervals[index][0], rowIntervals[index][1]);
                TalbeVik.executor.submit(rowCopyWorkers[index]);
                }

            // wait for multitasked row copying to finish
            for (int index = 0; index < numberOfThreads; index++)
                {
                while (rowCopyWorkers[index].isDone() == false)
                    {
                    try
                        {
                        Thread.sleep(50);
                        }
                    catch (java.lang.InterruptedException e)
                        {
                        if (rowCopyWorkers != null)
                            {
                            for (int index2 = 0; index2 < numberOfThreads; index2++)
                                if (rowCopyWorkers[index2] != null)
                                    {
                                    if (rowCopyWorkers[index2].isDone() == false)
                                        rowCopyWorkers[index2].cancel(true);
                                    rowCopyWorkers[index2] = null;
                                    }
                            rowCopyWorkers = null;
                            }

                        return null;
                        }

                    if (index == 0)
                        setProgress((int)((rowCopyWorkers[index].getProgress() * 0.99) + 1));
                    }

                try
                    {
                    rowCopyWorkers[index].get();
                    rowCopyWorkers[index] = null;
                    }
                catch (java.lang.InterruptedException e)
                    {
                    this.cancel(true);
                    }
                catch (java.util.concurrent.ExecutionException e)
                    {
                    WorkerErrorDialog.showWorkerError(e, new String("ShortThreeBandedRasterWorker"));
                    this.cancel(true);
                    }
                catch (java.util.concurrent.CancellationException e)
                    {
                    this.cancel(true);
                    }

                if (isCancelled()) // check new cancelled state
                    {
                    if (rowCopyWorkers != null)
                        {
                        for (int index2 = 0; index2 < numberOfThreads; index2++)
                            if (rowCopyWorkers[index2] != null)
                                {
                                if (rowCopyWorkers[index2].isDone() == false)
                                    rowCopyWorkers[index2].cancel(true);
                                rowCopyWorkers[index2] = null;
                                }
                        rowCopyWorkers = null;
                        }

                    return null;
                    }
                }

            rowCopyWorkers = null;

            dataBuf = new DataBufferUShort(shortBuffer, pixelCount * bandCount );
            shortBuffer = null;
            raster = null;
            // The output is TYPE_USHORT for either 16-bit source type, holding the bits as the
            // workers cast them.
            raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_USHORT, width, height, bandCount, rowStride, bandOffsets), dataBuf, null);
            dataBuf = null;
            }
        else if (dataType == DataBuffer.TYPE_INT)
            {
            intBuffer = new int[pixelCount * bandCount];

            IntRowCopyWorker[] rowCopyWorkers = new IntRowCopyWorker[numberOfThreads];
            for (int index = 0; index < numberOfThreads; index++)
                {
                rowCopyWorkers[index] = new IntRowCopyWorker(this, rowIntervals[index][0], rowIntervals[index][1]);
                TalbeVik.executor.submit(rowCopyWorkers[index]);
                }

            // wait for multitasked row copying to finish
            for (int index = 0; index < numberOfThreads; index++)
                {
                while (rowCopyWorkers[index].isDone() == false)
                    {
                    try
                        {
                        Thread.sleep(50);
                        }
                    catch (java.lang.InterruptedException e)
                        {
                        if (rowCopyWorkers != null)
                            {
                            for (int index2 = 0; index2 < numberOfThreads; index2++)
                                if (rowCopyWorkers[index2] != null)
                                    {
                                    if (rowCopyWorkers[index2].isDone() == false)
                                        rowCopyWorkers[index2].cancel(true);
                                    rowCopyWorkers[index2] = null;
                                    }
                            rowCopyWorkers = null;
                            }

                        return null;
                        }

                    if (index == 0)
                        setProgress((int)((rowCopyWorkers[index].getProgress() * 0.99) + 1));
                    }

                try
                    {
                    rowCopyWorkers[index].get();
                    rowCopyWorkers[index] = null;
                    }
                catch (java.lang.InterruptedException e)
                    {
                    this.cancel(true);
                    }
                catch (java.util.concurrent.ExecutionException e)
                    {
                    WorkerErrorDialog.showWorkerError(e, new String("IntegerThreeBandedRasterWorker"));
                    this.cancel(true);
                    }
                catch (java.util.concurrent.CancellationException e)
                    {
                    this.cancel(true);
                    }

                if (isCancelled()) // check new cancelled state
                    {
                    if (rowCopyWorkers != null)
                        {
                        for (int index2 = 0; index2 < numberOfThreads; index2++)
                            if (rowCopyWorkers[index2] != null)
                                {
                                if (rowCopyWorkers[index2].isDone() == false)
                                    rowCopyWorkers[index2].cancel(true);
                                rowCopyWorkers[index2] = null;
                                }
                        rowCopyWorkers = null;
                        }

                    return null;
                    }
                }

            rowCopyWorkers = null;

            dataBuf = new DataBufferInt(intBuffer, pixelCount * bandCount );
            intBuffer = null;
            raster = null;
            // Built like the byte raster, but over the int buffer with TYPE_INT.
            raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_INT, width, height, bandCount, rowStride, bandOffsets), dataBuf, null);
            dataBuf = null;
            }
        else if (dataType == DataBuffer.TYPE_FLOAT)
            {
            floatBuffer = new float[pixelCount * bandCount];

            FloatRowCopyWorker[] rowCopyWorkers = new FloatRowCopyWorker[numberOfThreads];
            for (int index = 0; index < numberOfThreads; index++)
                {
                rowCopyWorkers[index] = new FloatRowCopyWorker(this, rowIntervals[index][0], rowIntervals[index][1]);
                TalbeVik.executor.submit(rowCopyWorkers[index]);
                }

            // wait for multitasked row copying to finish
            for (int index = 0; index < numberOfThreads; index++)
                {
                while (rowCopyWorkers[index].isDone() == false)
                    {
                    try
                        {
                        Thread.sleep(50);
                        }
                    catch (java.lang.InterruptedException e)
                        {
                        if (rowCopyWorkers != null)
                            {
                            for (int index2 = 0; index2 < numberOfThreads; index2++)
                                if (rowCopyWorkers[index2] != null)
                                    {
                                    if (rowCopyWorkers[index2].isDone() == false)
                                        rowCopyWorkers[index2].cancel(true);
                                    rowCopyWorkers[index2] = null;
                                    }
                            rowCopyWorkers = null;
                            }

                        return null;
                        }

                    if (index == 0)
                        setProgress((int)((rowCopyWorkers[index].getProgress() * 0.99) + 1));
                    }

                try
                    {
                    rowCopyWorkers[index].get();
                    rowCopyWorkers[index] = null;
                    }
                catch (java.lang.InterruptedException e)
                    {
                    this.cancel(true);
                    }
                catch (java.util.concurrent.ExecutionException e)
                    {
                    WorkerErrorDialog.showWorkerError(e, new String("FloatThreeBandedRasterWorker"));
                    this.cancel(true);
                    }
                catch (java.util.concurrent.CancellationException e)
                    {
                    this.cancel(true);
                    }

                if (isCancelled()) // check new cancelled state
                    {
                    if (rowCopyWorkers != null)
                        {
                        for (int index2 = 0; index2 < numberOfThreads; index2++)
                            if (rowCopyWorkers[index2] != null)
                                {
                                if (rowCopyWorkers[index2].isDone() == false)
                                    rowCopyWorkers[index2].cancel(true);
                                rowCopyWorkers[index2] = null;
                                }
                        rowCopyWorkers = null;
                        }

                    return null;
                    }
                }

            rowCopyWorkers = null;

            dataBuf = new DataBufferFloat(floatBuffer, pixelCount * bandCount );
            floatBuffer = null;
            raster = null;
            raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_FLOAT, width, height, bandCount, rowStride, bandOffsets), dataBuf, null);
            dataBuf = null;
            }
        else if (dataType == DataBuffer.TYPE_DOUBLE)
            {
            doubleBuffer = new double[pixelCount * bandCount];

            DoubleRowCopyWorker[] rowCopyWorkers = new DoubleRowCopyWorker[numberOfThreads];
            for (int index = 0; index < numberOfThreads; index++)
                {
                rowCopyWorkers[index] = new DoubleRowCopyWorker(this, rowIntervals[index][0], rowIntervals[index][1]);
                TalbeVik.executor.submit(rowCopyWorkers[index]);
                }

            // wait for multitasked row copying to finish
            for (int index = 0; index < numberOfThreads; index++)
                {
                while (rowCopyWorkers[index].isDone() == false)
                    {
                    try
                        {
                        Thread.sleep(50);
                        }
                    catch (java.lang.InterruptedException e)
                        {
                        if (rowCopyWorkers != null)
                            {
                            for (int index2 = 0; index2 < numberOfThreads; index2++)
                                if (rowCopyWorkers[index2] != null)
                                    {
                                    if (rowCopyWorkers[index2].isDone() == false)
                                        rowCopyWorkers[index2].cancel(true);
                                    rowCopyWorkers[index2] = null;
                                    }
                            rowCopyWorkers = null;
                            }

                        return null;
                        }

                    if (index == 0)
                        setProgress((int)((rowCopyWorkers[index].getProgress() * 0.99) + 1));
                    }

                try
                    {
                    rowCopyWorkers[index].get();
                    rowCopyWorkers[index] = null;
                    }
                catch (java.lang.InterruptedException e)
                    {
                    this.cancel(true);
                    }
                catch (java.util.concurrent.ExecutionException e)
                    {
                    WorkerErrorDialog.showWorkerError(e, new String("DoubleThreeBandedRasterWorker"));
                    this.cancel(true);
                    }
                catch (java.util.concurrent.CancellationException e)
                    {
                    this.cancel(true);
                    }

                if (isCancelled()) // check new cancelled state
                    {
                    if (rowCopyWorkers != null)
                        {
                        for (int index2 = 0; index2 < numberOfThreads; index2++)
                            if (rowCopyWorkers[index2] != null)
                                {
                                if (rowCopyWorkers[index2].isDone() == false)
                                    rowCopyWorkers[index2].cancel(true);
                                rowCopyWorkers[index2] = null;
                                }
                        rowCopyWorkers = null;
                        }

                    return null;
                    }
                }

            rowCopyWorkers = null;

            dataBuf = new DataBufferDouble(doubleBuffer, pixelCount * bandCount );
            doubleBuffer = null;
            raster = null;
            raster = Raster.createWritableRaster(new PixelInterleavedSampleModel(DataBuffer.TYPE_DOUBLE, width, height, bandCount, rowStride, bandOffsets), dataBuf, null);
            dataBuf = null;
            }
        else
            {
            // unsupported data type
            this.cancel(true);

            // Calling cancel on this running worker makes isCancelled true, so any other data type
            // returns null. get later throws CancellationException, which done ignores.
            if (isCancelled()) return null;
            }

        // Drops the interval table and every buffer field; the filled array stays reachable
        // through the new raster.
        rowIntervals = null;
        byteBuffer = null;
        shortBuffer = null;
        intBuffer = null;
        floatBuffer = null;
        doubleBuffer = null;

        // Covers a cancellation that arrives after the last worker check.
        if (isCancelled()) // check new cancelled state
            return null;

        setProgress(100);

        // The three-band raster; get still returns it after completion even though done later
        // clears the field.
        return raster;
        }

    /**
     * Runs on the Swing event thread after convert ends. get rethrows an exception thrown in
     * convert, such as one from a null cfaPattern, for the error dialog, while interrupts and
     * cancellation are ignored. It then clears every field, and the result stays available through
     * get.
     */
    @Override
    public void done()
        {
        try
            {
            get();
            }
        catch (InterruptedException ignore)
            {
            }
        catch (java.util.concurrent.ExecutionException e)
            {
            WorkerErrorDialog.showWorkerError(e, new String("ConvertMonochromeCFAToThreeBandedRaster"));
            }
        catch (java.util.concurrent.CancellationException e)
            {
            }

        raster = null;
        cfaPattern = null;
        bandMap = null;
        byteBuffer = null;
        shortBuffer = null;
        intBuffer = null;
        floatBuffer = null;
        doubleBuffer = null;
        }

    /**
     * Executes convert on the worker thread; the raster it returns becomes this worker's result.
     */
    @Override 
    protected Object doInBackground() 
        { 
        return convert();
        } 
}
