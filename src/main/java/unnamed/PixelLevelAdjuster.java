/*
 * Offers clamped arithmetic helpers for 16-bit and float samples. It also has three entry points
 * that apply a black level or four normalization factors to a CFA sample buffer by splitting its
 * rows among worker tasks on the shared executor. Each entry point builds row bands with even
 * starts, submits one worker per band and then blocks on each worker in order. The class has no
 * fields, and each worker receives this instance.
 */
package unnamed;

import talbeVik.TalbeVik;

public class PixelLevelAdjuster
    {
    // subtract with clipping at 0 to avoid negative wraparounds
    static short subtractClamped(short sample, int dark)
        {
        // Masking reads the short as unsigned, so (short)-1 becomes 65535 and 65535 - 100 = 65435.
        // A sample of 50 with dark 100 gives -50, which is clipped to 0.
        int v = (sample & 0xffff) - dark;
        if (v < 0) v = 0;
        return (short)v;
        }
        
    // apply a gain to an unsigned 16-bit sample, clamped at 65535
    static short scaleShort(short sample, double gain)
        {
        // Example: 40000 with gain 2.0 gives 80000, clipped to 65535. The int cast truncates the
        // product toward zero.
        int v = (int)((sample & 0xffff) * gain);
        if (v > 0xffff) v = 0xffff;
        return (short)v;
        }

    // apply a gain to a 32-bit float sample, clamped at 1.0
    static float scaleFloat(float f, double gain)
        {
        // Example: 0.6 with gain 2.0 gives 1.2, clipped to 1.0. Only the upper bound is applied.
        float v = (float)(f * gain);
        if (v > 1.0f) v = 1.0f;
        return v;
        }

    // subtract a black level from the buffer, split over worker threads
    public void subtractBlack(String pattern, short[] buf, int width, int rowStride, int yBase, int height, int dark)
        {
        int threads = TalbeVik.threadCount;
        // Rounding rowsPer up to an even number makes every row band start on an even row, so the
        // 2x2 CFA phase inside a band matches the whole image. Example: height 100 with 8 threads
        // gives 13, bumped to 14, for bands 0-14, 14-28 and so on up to 98-112.
        int rowsPer = (height / threads) + 1;
        if (rowsPer % 2 != 0) rowsPer++;

        int[][] bands = new int[threads][2];
        for (int i = 0; i < threads; i++)
            {
            bands[i][0] = i * rowsPer;
            // End rows aren't limited to height here; height goes to each worker as a separate
            // argument.
            bands[i][1] = i * rowsPer + rowsPer;
            }

        ShortBayerGainWorker[] workers = new ShortBayerGainWorker[threads];
        for (int i = 0; i < threads; i++)
            {
            workers[i] = new ShortBayerGainWorker(this, bands[i][0], bands[i][1], height, pattern, width, rowStride, buf, dark);
            TalbeVik.executor.submit(workers[i]);
            }

        // Blocks on each worker in submission order. An ExecutionException is shown in the error
        // dialog and the loop moves on to the next worker; interrupts and cancellations are
        // ignored.
        for (int i = 0; i < threads; i++)
            {
            try { workers[i].get(); workers[i] = null; }
            catch (java.lang.InterruptedException ignore) {}
            catch (java.util.concurrent.ExecutionException e)
                { WorkerErrorDialog.showWorkerError(e, new String("SubtractBlackWorker")); }
            catch (java.util.concurrent.CancellationException ignore) {}
            }
        bands = null;
        }

    // normalize the short buffer with four factors, split over worker threads
    public void normalizeShorts(String pattern, short[] buf, int width, int rowStride, int yBase, int height, double grr, double ggr, double gbl, double gbb)
        {
        int threads = TalbeVik.threadCount;
        int rowsPer = (height / threads) + 1;
        // Uses the same even-start row bands as subtractBlack, with the four factors passed
        // unchanged to every band worker.
        if (rowsPer % 2 != 0) rowsPer++;

        int[][] bands = new int[threads][2];
        for (int i = 0; i < threads; i++)
            {
            bands[i][0] = i * rowsPer;
            bands[i][1] = i * rowsPer + rowsPer;
            }

        ShortBayerBandWorker[] workers = new ShortBayerBandWorker[threads];
        for (int i = 0; i < threads; i++)
            {
            workers[i] = new ShortBayerBandWorker(this, bands[i][0], bands[i][1], pattern, buf, width, rowStride, height, grr, ggr, gbl, gbb);
            TalbeVik.executor.submit(workers[i]);
            }

        for (int i = 0; i < threads; i++)
            {
            try { workers[i].get(); workers[i] = null; }
            catch (java.lang.InterruptedException ignore) {}
            catch (java.util.concurrent.ExecutionException e)
                { WorkerErrorDialog.showWorkerError(e, new String("NormalizeWorker")); }
            catch (java.util.concurrent.CancellationException ignore) {}
            }
        bands = null;
        }

    // normalize the float buffer with four factors, split over worker threads
    public void normalizeFloats(String pattern, float[] buf, int width, int rowStride, int yBase, int height, double grr, double ggr, double gbl, double gbb)
        {
        int threads = TalbeVik.threadCount;
        int rowsPer = (height / threads) + 1;
        // Same banding and waiting as normalizeShorts, but over a float buffer with
        // FloatBayerBandWorker.
        if (rowsPer % 2 != 0) rowsPer++;

        int[][] bands = new int[threads][2];
        for (int i = 0; i < threads; i++)
            {
            bands[i][0] = i * rowsPer;
            bands[i][1] = i * rowsPer + rowsPer;
            }

        FloatBayerBandWorker[] workers = new FloatBayerBandWorker[threads];
        for (int i = 0; i < threads; i++)
            {
            workers[i] = new FloatBayerBandWorker(this, bands[i][0], bands[i][1], pattern, buf, width, rowStride, height, grr, ggr, gbl, gbb);
            TalbeVik.executor.submit(workers[i]);
            }

        for (int i = 0; i < threads; i++)
            {
            try { workers[i].get(); workers[i] = null; }
            catch (java.lang.InterruptedException ignore) {}
            catch (java.util.concurrent.ExecutionException e)
                { WorkerErrorDialog.showWorkerError(e, new String("NormalizeFloatWorker")); }
            catch (java.util.concurrent.CancellationException ignore) {}
            }
        bands = null;
        }
    }
