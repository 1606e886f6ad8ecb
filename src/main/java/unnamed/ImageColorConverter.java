/*
 * Builds a colour composite from one to six input images of equal size on a background thread,
 * then either shows it as a temporary preview or saves it as a FITS file. combineImages copies
 * each input's image, numeric entries and the RatioPanel settings into fields. It splits the image
 * rows into one band per thread and hands this object, with those fields filled, to one
 * ColorTransformWorker per band. It polls the band workers every 100 ms and stops any still
 * running when this worker is cancelled. In the preview path the frame goes to
 * ImageLoaderTask.displayFrame; in the save path a FrameSaver writes it and done() passes the
 * saved File to a FrameDetailsUpdater.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * As a SwingWorker, combineImages runs on a background thread through doInBackground, and done()
 * runs afterwards on the Swing event thread. A SwingWorker instance executes only once, so every
 * field here describes a single run. Fields for image slots that a run does not use keep their
 * default of 0.0 or null.
 */
class ImageColorConverter extends SwingWorker {

    /**
     * Each element is an Object[] whose slot 2 holds the per-image entry array that the branches
     * below unpack; the list size alone selects the branch, and done() drops the reference at the
     * end.
     */
    private ArrayList inputs;
    /**
     * False makes combineImages show the result as a temporary preview and return null; true saves
     * it through FrameSaver and returns the save result for done().
     */
    private boolean saveFinal;

    /**
     * Result image from ImageFactory.createRgbImage; combineImages resets it to null first, so a
     * null value after the branches means this run produced no composite.
     */
    BufferedImage combinedImage;

    /**
     * Number of inputs; 1 to 6 each select a branch, 0 returns at once, and any other count falls
     * through with combinedImage still null.
     */
    int imageCount;

    /**
     * Per-image entry arrays in input order; only slot 1 (a BufferedImage), slot 6 (a double[])
     * and slot 23 (a boxed Double) are read here. They are fields, so the band workers that
     * receive this object can reach them.
     */
    Object[] firstEntry;
    Object[] secondEntry;
    Object[] thirdEntry;
    Object[] fourthEntry;
    Object[] fifthEntry;
    Object[] sixthEntry;

    /**
     * Image width, set only by the one-, two- and three-image branches; the four- to six-image
     * branches record dimensions in the widths array instead.
     */
    int width;
    /**
     * Widths of the second and third images, used only in the compatibility test against width.
     */
    private int secondWidth;
    private int thirdWidth;

    /**
     * Largest slot 23 value across the inputs, found by successive comparisons; with one image it
     * is simply that image's value.
     */
    double maxValue;
    /**
     * Colour weights, three per image: the red, green and blue percentages of image 0, then of
     * image 1, and so on. Each is the RatioPanel percentage divided by 100, so a setting of 75
     * becomes 0.75.
     */
    double weightRed;
    double weightGreen;
    double weightBlue;
    double weightCyan;
    double weightMagenta;
    double weightYellow;
    double weightGray;
    double weightSecondary;
    double weightTertiary;
    double weightQuaternary;
    double weightQuinary;
    double weightSenary;
    double weightSeptenary;
    double weightOctonary;
    double weightNonary;
    double weightDenary;
    double weightUndenary;
    double weightDuodenary;
    /**
     * Per-image levels, each the Statistics.mean result for slot 6 of that image's entry, in input
     * order.
     */
    double channelLevel1;
    double channelLevel2;
    double channelLevel3;
    double channelLevel4;
    double channelLevel5;
    double channelLevel6;
    /**
     * With one image this equals channelLevel1; with more it is what RatioPanel.maxOf returns for
     * the per-image levels.
     */
    double combinedLevel;
    /**
     * Per-image scale values: the RatioPanel scale settings divided by 1000, so a setting of 250
     * gives 0.25.
     */
    double smoothA;
    double smoothB;
    double smoothC;
    double smoothD;
    double smoothE;
    double smoothF;
    /**
     * Per-image luminance shares: the RatioPanel lum percentages divided by 100, one per image in
     * input order.
     */
    double fractionG;
    double fractionH;
    double fractionI;
    double fractionJ;
    double fractionK;
    double fractionL;
    /**
     * What is left of 1.0 after all luminance shares are subtracted, floored at 0. For example, 30
     * and 50 percent leave 0.2, while 70 and 50 percent give -0.2, which is stored as 0.
     */
    double residualFraction;
    /**
     * Per-image background values: the RatioPanel bg settings divided by 1000.
     */
    double offset1;
    double offset2;
    double offset3;
    double offset4;
    double offset5;
    double offset6;
    /**
     * True when at least one image has a nonzero luminance percentage; it is tested on the integer
     * settings, not on the derived fractions.
     */
    boolean hasFractions;

    /**
     * Dimension and data-type buffers for the four- to six-image branches, sized to the image
     * count and set to null again after the band workers finish without a cancel.
     */
    int[] widths;
    int[] heights;
    int[] dataTypes;

    /**
     * Progress window opened at the start of combineImages; several early returns leave it open,
     * and done() closes whatever is still referenced.
     */
    ProgressDialog progress;

    /**
     * Source of every weight, scale, luminance and background setting copied into the fields
     * above; combineImages reads it once per run.
     */
    final RatioPanel settings;

    /**
     * Only stores the arguments and prepares shared state; no image work starts until the worker
     * is executed and doInBackground runs.
     */
    protected ImageColorConverter(RatioPanel ratioP, ArrayList data,
            boolean saveThis) {

        settings = ratioP;

        inputs = data;

        saveFinal = saveThis;

        // Paired with scheduleUpdate(true) at the end of done(), so the two calls bracket the
        // whole combine run whatever its outcome.
        PreviewStretchWorker.scheduleUpdate(false);

        // Called before any saver or details updater is submitted to WorkerPools later in the run.
        WorkerPools.initPools();

    }

    /**
     * Limits value1 to the range 0 to maxRange. The upper bound is applied first and the lower
     * bound second, so 1.4 with maxRange 1.0 gives 1.0 and -0.2 gives 0.0. If maxRange is itself
     * negative the result is 0.0, because the lower check overrides it.
     */
    final double clampToRange(double value1, double maxRange) {

        double rangedValue;

        rangedValue = value1;

        if (rangedValue > maxRange) {
            rangedValue = maxRange;
        }

        if (rangedValue < 0.0) {
            rangedValue = 0.0;
        }

        return rangedValue;

    }

    /**
     * Does the whole combine on the worker thread and returns null in every outcome except a
     * completed save, where it returns the FrameSaver result with the ID and key arrays. Each
     * branch sets the fields before creating the band workers, because the workers get this object
     * and the values must be in place when they start.
     */
    protected Object[] combineImages() {

        // Opened before any checks, so the dialog also appears for the runs that end early; it is
        // parented to TalbeVik.mainFrame.
        progress = new ProgressDialog("Creating temporary RGB combined image, please wait...", TalbeVik.mainFrame);

        // Cleared so that the null test after the branches reflects only this run.
        combinedImage = null;

        imageCount = inputs.size();

        /**
         * if we have no image at all...
         */
        if (imageCount == 0) {

            // With no input there is nothing to combine, so the dialog is closed here instead of
            // being left for done().
            progress.close();

            progress = null;

            return null;

        } else if (imageCount == 1) {

            // Each input wraps its entry array in slot 2. A list element or entry value of another
            // type throws ClassCastException, which reaches done() as an ExecutionException and
            // shows the error dialog.
            firstEntry = (Object[]) ((Object[]) inputs.get(0))[2];

            width = ((BufferedImage) firstEntry[1]).getWidth();

            int height = ((BufferedImage) firstEntry[1]).getHeight();

            int type1 = ((BufferedImage) firstEntry[1]).getRaster().getDataBuffer().getDataType();

            // With a single image there is nothing to compare, so the result image is created
            // directly from its width, height and data-buffer type.
            combinedImage = ImageFactory.createRgbImage(width, height, type1);
            
            /**
             * factors
             */
            maxValue = (double) firstEntry[23];

            // Only the first weight triplet is filled in this branch; the triplets for images 2 to
            // 6 keep 0.0.
            weightRed = (double) settings.redPercentValue0 / 100.0;

            weightGreen = (double) settings.greenPercentValue0 / 100.0;

            weightBlue = (double) settings.bluePercentValue0 / 100.0;

            // Level of the single image from slot 6; it also serves as combinedLevel, since there
            // is no second level to pass to maxOf.
            channelLevel1 = Statistics.mean((double[]) firstEntry[6]);

            combinedLevel = channelLevel1;

            /**
             * smoothing factor
             */
            smoothA = (double) settings.scaleValue0 / 1000.0;

            /**
             * percentage of image0 to combined
             */
            fractionG = (double) settings.lumPercentValue0 / 100.0;

            // Reset before the test so the flag reflects only the current settings.
            hasFractions = false;

            if (settings.lumPercentValue0 != 0) {
                hasFractions = true;
            }

            // With one image the residual is 1 minus its share, so a luminance setting of 40
            // leaves 0.6 and any setting above 100 leaves 0.
            residualFraction = 1.0 - fractionG;

            if (residualFraction < 0.0) {
                residualFraction = 0.0;
            }

            /**
             * our background value...
             */
            offset1 = (double) settings.bgValue0 / 1000.0;

            /**
             * Prepare lists of sub-matrices boundaries...
             */
            int h = height / TalbeVik.threadCount + 1;

            // Row bands: h is height divided by the thread count, plus one, so the bands reach the
            // last row even when the division truncates. For height 1000 and 8 threads, h is 126
            // and the bands run 0-126, 126-252 up to 882-1008, which is clamped to 1000. Without
            // the plus one, 1000 rows and 3 threads would give h 333, and row 999 would belong to
            // no band.
            int[][] boundaries = new int[TalbeVik.threadCount][2];

            for (int z = 0; z < TalbeVik.threadCount; z++) {
                
                boundaries[z][0] = z * h;

                boundaries[z][1] = (z * h) + h;

                // Only the band end is clamped. With very few rows, later bands start at or past
                // height: height 10 with 8 threads gives h 2, so band 5 is 10-10 and band 6 is
                // 12-10. The workers receive these ranges unchanged.
                if (boundaries[z][1] > height) {
                    boundaries[z][1] = height;
                }

            }

            // Last point at which a cancel stops the run before any band worker is submitted.
            if (isCancelled()) {
                return null;
            }

            ColorTransformWorker[] getCombined
                    = new ColorTransformWorker[TalbeVik.threadCount];

            // One worker per band, each given this object so that it can read the fields set
            // above, plus its own start and end row.
            for (int s = 0; s < TalbeVik.threadCount; s++) {

                getCombined[s] = new ColorTransformWorker(this, boundaries[s][0], boundaries[s][1]);

                // The bands run on the shared TalbeVik.threadPool, not on this SwingWorker's own
                // thread.
                TalbeVik.threadPool.submit(getCombined[s]);

            }

            // Collects the bands in submission order; a band that finishes early is collected when
            // the loop reaches it.
            for (int s = 0; s < TalbeVik.threadCount; s++) {

                while (!getCombined[s].isDone()) {

                    // An interrupt, including the one cancel(true) sends to this thread, is
                    // swallowed here; the isCancelled test just below is what ends the wait.
                    try {
                        //sleep for 0.1 sec
                        Thread.sleep(100);
                    } catch (InterruptedException exc) {
                    }

                    if (isCancelled()) {

                        // On cancel, every band still running is cancelled and every reference is
                        // dropped before returning null. The progress dialog stays open on this
                        // path and done() closes it.
                        for (int p = 0; p < getCombined.length; p++) {

                            if (getCombined[p] != null
                                    && !getCombined[p].isDone()) {
                                getCombined[p].cancel(true);
                            }

                            getCombined[p] = null;

                        }

                        return null;

                    }

                }

                try {

                    // Reached only after isDone, so get returns at once; its purpose is to rethrow
                    // any exception or cancellation from the band.
                    getCombined[s].get();

                    // The slot is cleared only after a successful get, so a failed band keeps its
                    // reference until the whole array is dropped.
                    getCombined[s] = null;

                } catch (InterruptedException exc) {

                    // An interrupt while collecting a band cancels the whole run.
                    cancel(true);

                } catch (ExecutionException exc) {

                    // A band that threw is reported with its cause, and the whole run is
                    // cancelled. Bands still running are then stopped by the isCancelled test in
                    // their own wait loop. Bands that have already finished are collected, and the
                    // test after the loop returns null.
                    WorkerErrorDialog.showWorkerError(exc, new String("CombineNewBufferedImageWorker"));

                    cancel(true);

                } catch (CancellationException exc) {

                    // A band that was cancelled elsewhere also cancels this run.
                    cancel(true);

                }

            }

            // Drops the references to the workers and bands before the display or save step.
            getCombined = null;

            boundaries = null;

            // Catches a cancel issued by the exception handlers above, since they do not return
            // themselves.
            if (isCancelled()) {
                return null;
            }

        } // MONO END
        /**
         * if we have two images or more...
         */ else if (imageCount == 2) {

            /**
             * 0 index
             */
            firstEntry = (Object[]) ((Object[]) inputs.get(0))[2];

            // Each image's dimensions and data-buffer type are read first so that they can be
            // compared before any result image is created.
            width = ((BufferedImage) firstEntry[1]).getWidth();

            int height = ((BufferedImage) firstEntry[1]).getHeight();

            int type1 = ((BufferedImage) firstEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 1 index
             */
            secondEntry = (Object[]) ((Object[]) inputs.get(1))[2];

            secondWidth = ((BufferedImage) secondEntry[1]).getWidth();

            int height2 = ((BufferedImage) secondEntry[1]).getHeight();

            int type2 = ((BufferedImage) secondEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * if images are not compatible...
             */
            if (width != secondWidth | height != height2 | type1 != type2) {

                // A mismatch in width, height or data type shows a warning and creates no result
                // image. combinedImage stays null, and the run ends at the null test after the
                // branches. The test above uses the non-short-circuit |, so every comparison is
                // evaluated.
                JTextArea area = new JTextArea();

                area.append("     " + System.lineSeparator());
                area.append("      The images aren't compatible!       ");
                area.append("     " + System.lineSeparator());
                area.append("        please make sure that the         ");
                area.append("     " + System.lineSeparator());
                area.append("  data has same dimensions and bit depth  ");
                area.append("     " + System.lineSeparator());

                WarningDialog warning = new WarningDialog();

                warning.showWarning(area);

            } else {

                // The image is created from the first image's values, which the check above has
                // made equal for both images.
                combinedImage = ImageFactory.createRgbImage(width, height, type1);

                // A null result is reported as an unsupported data type, naming the raw DataBuffer
                // type code; the run then ends through the same null test as a mismatch.
                if (combinedImage == null) {

                    JTextArea area = new JTextArea();

                    area.append("     " + System.lineSeparator());
                    area.append("      The images aren't compatible!       ");
                    area.append("     " + System.lineSeparator());
                    area.append("    datatype " + type1 + " unsupported    ");
                    area.append("     " + System.lineSeparator());

                    WarningDialog warning = new WarningDialog();

                    warning.showWarning(area);

                } else {

                    /**
                     * factors
                     */
                    double maxValue1;
                    // Each slot 23 value is unboxed from a Double; a null or non-Double entry
                    // throws, and the run ends through done()'s error dialog.
                    double maxValue2;
                    maxValue1 = (double) firstEntry[23];
                    maxValue2 = (double) secondEntry[23];

                    // maxValue starts at the first image's value and is replaced by any larger
                    // one, so slot 23 values of 255 and 65535 give 65535.
                    maxValue = maxValue1;
                    if (maxValue2 > maxValue) {
                        maxValue = maxValue2;
                    }

                    weightRed = (double) settings.redPercentValue0 / 100.0;

                    weightGreen = (double) settings.greenPercentValue0 / 100.0;

                    weightBlue = (double) settings.bluePercentValue0 / 100.0;

                    // The second image's red, green and blue percentages fill the second triplet.
                    weightCyan = (double) settings.redPercentValue1 / 100.0;

                    weightMagenta = (double) settings.greenPercentValue1 / 100.0;

                    weightYellow = (double) settings.bluePercentValue1 / 100.0;

                    channelLevel1 = Statistics.mean((double[]) firstEntry[6]);

                    channelLevel2 = Statistics.mean((double[]) secondEntry[6]);

                    // Both levels go to RatioPanel.maxOf, and the temporary array is dropped right
                    // after.
                    double[] val = {channelLevel1, channelLevel2};

                    combinedLevel = RatioPanel.maxOf(val);

                    val = null;

                    /**
                     * smoothing factor
                     */
                    smoothA = (double) settings.scaleValue0 / 1000.0;

                    smoothB = (double) settings.scaleValue1 / 1000.0;

                    /**
                     * percentage of image0 to image1
                     */
                    fractionG = (double) settings.lumPercentValue0 / 100.0;

                    // fractionH is the second image's share; fractionI to fractionL keep 0.0 in
                    // this branch.
                    fractionH = (double) settings.lumPercentValue1 / 100.0;

                    // Set if either image has a nonzero luminance setting.
                    hasFractions = false;

                    if (settings.lumPercentValue0 != 0 | settings.lumPercentValue1 != 0) {
                        hasFractions = true;
                    }

                    // Both shares come out of the single residual; for example, 20 and 30 percent
                    // leave 0.5.
                    residualFraction = 1.0 - fractionG - fractionH;

                    if (residualFraction < 0.0) {
                        residualFraction = 0.0;
                    }

                    /**
                     * our background value...
                     */
                    offset1 = (double) settings.bgValue0 / 1000.0;

                    // offset2 is the second image's background value; the offsets of images not
                    // present keep 0.0.
                    offset2 = (double) settings.bgValue1 / 1000.0;

                    /**
                     * Prepare lists of sub-matrices boundaries...
                     */
                    int h = height / TalbeVik.threadCount + 1;

                    // Banding, polling and cancel handling follow the single-image branch step for
                    // step; only the fields the workers read differ.
                    int[][] boundaries = new int[TalbeVik.threadCount][2];

                    for (int z = 0; z < TalbeVik.threadCount; z++) {
                        
                        boundaries[z][0] = z * h;

                        boundaries[z][1] = (z * h) + h;

                        if (boundaries[z][1] > height) {
                            boundaries[z][1] = height;
                        }

                    }

                    if (isCancelled()) {
                        return null;
                    }

                    ColorTransformWorker[] getCombined
                            = new ColorTransformWorker[TalbeVik.threadCount];

                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        getCombined[s] = new ColorTransformWorker(this, boundaries[s][0], boundaries[s][1]);

                        TalbeVik.threadPool.submit(getCombined[s]);

                    }

                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        // The same 100 ms poll as above: a cancel stops every unfinished band and
                        // returns null, leaving the dialog for done().
                        while (!getCombined[s].isDone()) {

                            try {
                                //sleep for 0.1 sec
                                Thread.sleep(100);
                            } catch (InterruptedException exc) {
                            }

                            if (isCancelled()) {

                                for (int p = 0; p < getCombined.length; p++) {

                                    if (getCombined[p] != null
                                            && !getCombined[p].isDone()) {
                                        getCombined[p].cancel(true);
                                    }

                                    getCombined[p] = null;

                                }

                                return null;

                            }

                        }

                        try {

                            getCombined[s].get();

                            getCombined[s] = null;

                        } catch (InterruptedException exc) {

                            cancel(true);

                        } catch (ExecutionException exc) {

                            // The reported name is the same in every branch, so the error dialog
                            // does not show which image count was running.
                            WorkerErrorDialog.showWorkerError(exc, new String("CombineNewBufferedImageWorker"));

                            cancel(true);

                        } catch (CancellationException exc) {

                            cancel(true);

                        }

                    }

                    getCombined = null;

                    boundaries = null;

                    // Returns null after any handled failure; otherwise control goes on to the
                    // shared display or save step after the branches.
                    if (isCancelled()) {
                        return null;
                    }

                }

            } //DYAD END

        } else if (imageCount == 3) {

            /**
             * 0 index
             */
            firstEntry = (Object[]) ((Object[]) inputs.get(0))[2];

            // Same unpacking as the two-image branch, extended to a third entry.
            width = ((BufferedImage) firstEntry[1]).getWidth();

            int height = ((BufferedImage) firstEntry[1]).getHeight();

            int type1 = ((BufferedImage) firstEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 1 index
             */
            secondEntry = (Object[]) ((Object[]) inputs.get(1))[2];

            secondWidth = ((BufferedImage) secondEntry[1]).getWidth();

            int height2 = ((BufferedImage) secondEntry[1]).getHeight();

            int type2 = ((BufferedImage) secondEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 2 index
             */
            thirdEntry = (Object[]) ((Object[]) inputs.get(2))[2];

            thirdWidth = ((BufferedImage) thirdEntry[1]).getWidth();

            int height3 = ((BufferedImage) thirdEntry[1]).getHeight();

            int type3 = ((BufferedImage) thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * if images are not compatible...
             */
            if (width != secondWidth | width != thirdWidth
                    | height != height2 | height != height3
                    | type1 != type2 | type1 != type3) {

                // Each image is compared with the first on width, height and data type; a single
                // mismatch is enough to skip creating the result image.
                JTextArea area = new JTextArea();

                area.append("     " + System.lineSeparator());
                area.append("      The images aren't compatible!       ");
                area.append("     " + System.lineSeparator());
                area.append("        please make sure that the         ");
                area.append("     " + System.lineSeparator());
                area.append("  data has same dimensions and bit depth  ");
                area.append("     " + System.lineSeparator());

                WarningDialog warning = new WarningDialog();

                warning.showWarning(area);

            } else {

                // Created from the first image's values once all three match.
                combinedImage = ImageFactory.createRgbImage(width, height, type1);

                if (combinedImage == null) {

                    JTextArea area = new JTextArea();

                    area.append("     " + System.lineSeparator());
                    area.append("      The images aren't compatible!       ");
                    area.append("     " + System.lineSeparator());
                    area.append("    datatype " + type1 + " unsupported    ");
                    area.append("     " + System.lineSeparator());

                    WarningDialog warning = new WarningDialog();

                    warning.showWarning(area);

                } else {

                    /**
                     * factors
                     */
                    double maxValue1;
                    // Three slot 23 values feed maxValue through two successive comparisons; a tie
                    // keeps the earlier value, which gives the same result.
                    double maxValue2;
                    double maxValue3;
                    maxValue1 = (double) firstEntry[23];
                    maxValue2 = (double) secondEntry[23];
                    maxValue3 = (double) thirdEntry[23];

                    maxValue = maxValue1;
                    if (maxValue2 > maxValue) {
                        maxValue = maxValue2;
                    }
                    if (maxValue3 > maxValue) {
                        maxValue = maxValue3;
                    }

                    weightRed = (double) settings.redPercentValue0 / 100.0;

                    weightGreen = (double) settings.greenPercentValue0 / 100.0;

                    weightBlue = (double) settings.bluePercentValue0 / 100.0;

                    weightCyan = (double) settings.redPercentValue1 / 100.0;

                    weightMagenta = (double) settings.greenPercentValue1 / 100.0;

                    weightYellow = (double) settings.bluePercentValue1 / 100.0;

                    // The third triplet takes image 2's red, green and blue percentages.
                    weightGray = (double) settings.redPercentValue2 / 100.0;

                    weightSecondary = (double) settings.greenPercentValue2 / 100.0;

                    weightTertiary = (double) settings.bluePercentValue2 / 100.0;

                    channelLevel1 = Statistics.mean((double[]) firstEntry[6]);

                    channelLevel2 = Statistics.mean((double[]) secondEntry[6]);

                    channelLevel3 = Statistics.mean((double[]) thirdEntry[6]);

                    // The three levels go to RatioPanel.maxOf to give combinedLevel.
                    double[] val = {channelLevel1, channelLevel2, channelLevel3};

                    combinedLevel = RatioPanel.maxOf(val);

                    val = null;

                    /**
                     * smoothing factor
                     */
                    smoothA = (double) settings.scaleValue0 / 1000.0;

                    smoothB = (double) settings.scaleValue1 / 1000.0;

                    smoothC = (double) settings.scaleValue2 / 1000.0;

                    /**
                     * percentage of each image to combined
                     */
                    fractionG = (double) settings.lumPercentValue0 / 100.0;

                    fractionH = (double) settings.lumPercentValue1 / 100.0;

                    fractionI = (double) settings.lumPercentValue2 / 100.0;

                    hasFractions = false;

                    // Set if any of the three luminance settings is nonzero.
                    if (settings.lumPercentValue0 != 0 | settings.lumPercentValue1 != 0
                            | settings.lumPercentValue2 != 0) {
                        hasFractions = true;
                    }

                    // Shares of 40, 40 and 30 percent sum to 1.1, giving -0.1 before the floor
                    // sets the residual to 0.
                    residualFraction = 1.0 - fractionG - fractionH - fractionI;

                    if (residualFraction < 0.0) {
                        residualFraction = 0.0;
                    }

                    /**
                     * our background value...
                     */
                    offset1 = (double) settings.bgValue0 / 1000.0;

                    offset2 = (double) settings.bgValue1 / 1000.0;

                    // offset3 belongs to the third image; offset4 to offset6 keep 0.0.
                    offset3 = (double) settings.bgValue2 / 1000.0;

                    /**
                     * Prepare lists of sub-matrices boundaries...
                     */
                    int h = height / TalbeVik.threadCount + 1;

                    // Same banding as the earlier branches, covering rows 0 up to height.
                    int[][] boundaries = new int[TalbeVik.threadCount][2];

                    for (int z = 0; z < TalbeVik.threadCount; z++) {
                        
                        boundaries[z][0] = z * h;

                        boundaries[z][1] = (z * h) + h;

                        if (boundaries[z][1] > height) {
                            boundaries[z][1] = height;
                        }

                    }

                    if (isCancelled()) {
                        return null;
                    }

                    ColorTransformWorker[] getCombined
                            = new ColorTransformWorker[TalbeVik.threadCount];

                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        getCombined[s] = new ColorTransformWorker(this, boundaries[s][0], boundaries[s][1]);

                        TalbeVik.threadPool.submit(getCombined[s]);

                    }

                    // The bands are collected in submission order, with the same cancel handling
                    // as before.
                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        while (!getCombined[s].isDone()) {

                            try {
                                //sleep for 0.1 sec
                                Thread.sleep(100);
                            } catch (InterruptedException exc) {
                            }

                            if (isCancelled()) {

                                for (int p = 0; p < getCombined.length; p++) {

                                    if (getCombined[p] != null
                                            && !getCombined[p].isDone()) {
                                        getCombined[p].cancel(true);
                                    }

                                    getCombined[p] = null;

                                }

                                return null;

                            }

                        }

                        try {

                            getCombined[s].get();

                            getCombined[s] = null;

                        } catch (InterruptedException exc) {

                            cancel(true);

                        } catch (ExecutionException exc) {

                            // A failure inside a band is reported, then this run is cancelled so
                            // that the remaining waits return.
                            WorkerErrorDialog.showWorkerError(exc, new String("CombineNewBufferedImageWorker"));

                            cancel(true);

                        } catch (CancellationException exc) {

                            cancel(true);

                        }

                    }

                    getCombined = null;

                    boundaries = null;

                    // A cancel from the handlers above ends the run here with null.
                    if (isCancelled()) {
                        return null;
                    }

                }

            } //TRIAD END

        } else if (imageCount == 4) {

            // From four images on, dimensions and types go into arrays sized to the count, so that
            // a nested loop can compare them.
            widths = new int[4];

            heights = new int[4];

            dataTypes = new int[4];

            /**
             * 0 index
             */
            firstEntry = (Object[]) ((Object[]) inputs.get(0))[2];

            // Index 0 of each array belongs to the first entry, index 1 to the second, and so on,
            // matching input order.
            widths[0] = ((BufferedImage) firstEntry[1]).getWidth();

            heights[0] = ((BufferedImage) firstEntry[1]).getHeight();

            dataTypes[0] = ((BufferedImage) firstEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 1 index
             */
            secondEntry = (Object[]) ((Object[]) inputs.get(1))[2];

            widths[1] = ((BufferedImage) secondEntry[1]).getWidth();

            heights[1] = ((BufferedImage) secondEntry[1]).getHeight();

            dataTypes[1] = ((BufferedImage) secondEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 2 index
             */
            thirdEntry = (Object[]) ((Object[]) inputs.get(2))[2];

            widths[2] = ((BufferedImage) thirdEntry[1]).getWidth();

            heights[2] = ((BufferedImage) thirdEntry[1]).getHeight();

            dataTypes[2] = ((BufferedImage) thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 3 index
             */
            fourthEntry = (Object[]) ((Object[]) inputs.get(3))[2];

            widths[3] = ((BufferedImage) fourthEntry[1]).getWidth();

            heights[3] = ((BufferedImage) fourthEntry[1]).getHeight();

            dataTypes[3] = ((BufferedImage) fourthEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * do all images share dimensions and data type ?
             */
            boolean imagesOk = true;

            // Compares every pair f < g, which is six pairs for four images. A mismatch breaks the
            // inner loop, and the test after it stops the outer loop as well, so checking ends at
            // the first failing pair.
            for (int f = 0; f < 4; f++) {
                for (int g = f + 1; g < 4; g++) {

                    if (widths[f] != widths[g]) {
                        imagesOk = false;
                        break;
                    }

                    if (heights[f] != heights[g]) {
                        imagesOk = false;
                        break;
                    }

                    // Data type is the raw DataBuffer type code, so two images of the same size
                    // but with different sample types fail here.
                    if (dataTypes[f] != dataTypes[g]) {
                        imagesOk = false;
                        break;
                    }

                } // END g

                // Needed because the break inside the inner loop leaves only that loop.
                if (imagesOk == false) {
                    break;
                }

            } // END f

            /**
             * if images are not compatible...
             */
            if (imagesOk == false) {

                // Same warning and null outcome as in the smaller branches.
                JTextArea area = new JTextArea();

                area.append("     " + System.lineSeparator());
                area.append("      The images aren't compatible!       ");
                area.append("     " + System.lineSeparator());
                area.append("        please make sure that the         ");
                area.append("     " + System.lineSeparator());
                area.append("  data has same dimensions and bit depth  ");
                area.append("     " + System.lineSeparator());

                WarningDialog warning = new WarningDialog();

                warning.showWarning(area);

            } else {

                // All arrays agree at this point, so index 0 stands for every image.
                combinedImage = ImageFactory.createRgbImage(widths[0], heights[0], dataTypes[0]);

                if (combinedImage == null) {

                    JTextArea area = new JTextArea();

                    area.append("     " + System.lineSeparator());
                    area.append("      The images aren't compatible!       ");
                    area.append("     " + System.lineSeparator());
                    area.append("    datatype " + dataTypes[0] + " unsupported    ");
                    area.append("     " + System.lineSeparator());

                    WarningDialog warning = new WarningDialog();

                    warning.showWarning(area);

                } else {

                    /**
                     * factors
                     */
                    double maxValue1;
                    // Four slot 23 values; maxValue is raised step by step to the largest of them.
                    double maxValue2;
                    double maxValue3;
                    double maxValue4;
                    maxValue1 = (double) firstEntry[23];
                    maxValue2 = (double) secondEntry[23];
                    maxValue3 = (double) thirdEntry[23];
                    maxValue4 = (double) fourthEntry[23];

                    maxValue = maxValue1;
                    if (maxValue2 > maxValue) {
                        maxValue = maxValue2;
                    }
                    if (maxValue3 > maxValue) {
                        maxValue = maxValue3;
                    }
                    if (maxValue4 > maxValue) {
                        maxValue = maxValue4;
                    }

                    weightRed = (double) settings.redPercentValue0 / 100.0;

                    weightGreen = (double) settings.greenPercentValue0 / 100.0;

                    weightBlue = (double) settings.bluePercentValue0 / 100.0;

                    weightCyan = (double) settings.redPercentValue1 / 100.0;

                    weightMagenta = (double) settings.greenPercentValue1 / 100.0;

                    weightYellow = (double) settings.bluePercentValue1 / 100.0;

                    weightGray = (double) settings.redPercentValue2 / 100.0;

                    weightSecondary = (double) settings.greenPercentValue2 / 100.0;

                    weightTertiary = (double) settings.bluePercentValue2 / 100.0;

                    // The fourth triplet comes from image 3's settings.
                    weightQuaternary = (double) settings.redPercentValue3 / 100.0;

                    weightQuinary = (double) settings.greenPercentValue3 / 100.0;

                    weightSenary = (double) settings.bluePercentValue3 / 100.0;

                    channelLevel1 = Statistics.mean((double[]) firstEntry[6]);

                    channelLevel2 = Statistics.mean((double[]) secondEntry[6]);

                    channelLevel3 = Statistics.mean((double[]) thirdEntry[6]);

                    channelLevel4 = Statistics.mean((double[]) fourthEntry[6]);

                    // The four levels feed combinedLevel through RatioPanel.maxOf.
                    double[] val = {channelLevel1, channelLevel2, channelLevel3, channelLevel4};

                    combinedLevel = RatioPanel.maxOf(val);

                    val = null;

                    /**
                     * smoothing factor
                     */
                    smoothA = (double) settings.scaleValue0 / 1000.0;

                    smoothB = (double) settings.scaleValue1 / 1000.0;

                    smoothC = (double) settings.scaleValue2 / 1000.0;

                    // smoothD completes the scale values for four images; smoothE and smoothF keep
                    // 0.0.
                    smoothD = (double) settings.scaleValue3 / 1000.0;

                    /**
                     * percentage of each image to combined
                     */
                    fractionG = (double) settings.lumPercentValue0 / 100.0;

                    fractionH = (double) settings.lumPercentValue1 / 100.0;

                    fractionI = (double) settings.lumPercentValue2 / 100.0;

                    fractionJ = (double) settings.lumPercentValue3 / 100.0;

                    hasFractions = false;

                    // Set if any of the four luminance settings is nonzero.
                    if (settings.lumPercentValue0 != 0 | settings.lumPercentValue1 != 0
                            | settings.lumPercentValue2 != 0
                            | settings.lumPercentValue3 != 0) {
                        hasFractions = true;
                    }

                    // With four shares of 25 percent each, the residual is 1 - 4 × 0.25 = 0, so
                    // the floor is not needed.
                    residualFraction = 1.0 - fractionG - fractionH - fractionI - fractionJ;

                    if (residualFraction < 0.0) {
                        residualFraction = 0.0;
                    }

                    /**
                     * our background value...
                     */
                    offset1 = (double) settings.bgValue0 / 1000.0;

                    offset2 = (double) settings.bgValue1 / 1000.0;

                    offset3 = (double) settings.bgValue2 / 1000.0;

                    offset4 = (double) settings.bgValue3 / 1000.0;

                    /**
                     * Prepare lists of sub-matrices boundaries...
                     */
                    int h = heights[0] / TalbeVik.threadCount + 1;

                    // Banding uses heights[0], which equals every input's height after the check.
                    int[][] boundaries = new int[TalbeVik.threadCount][2];

                    for (int z = 0; z < TalbeVik.threadCount; z++) {
                        
                        boundaries[z][0] = z * h;

                        boundaries[z][1] = (z * h) + h;

                        if (boundaries[z][1] > heights[0]) {
                            boundaries[z][1] = heights[0];
                        }

                    }

                    if (isCancelled()) {
                        return null;
                    }

                    ColorTransformWorker[] getCombined
                            = new ColorTransformWorker[TalbeVik.threadCount];

                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        getCombined[s] = new ColorTransformWorker(this, boundaries[s][0], boundaries[s][1]);

                        TalbeVik.threadPool.submit(getCombined[s]);

                    }

                    // Polling, collection and cancel handling follow the pattern of the
                    // single-image branch.
                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        while (!getCombined[s].isDone()) {

                            try {
                                //sleep for 0.1 sec
                                Thread.sleep(100);
                            } catch (InterruptedException exc) {
                            }

                            if (isCancelled()) {

                                for (int p = 0; p < getCombined.length; p++) {

                                    if (getCombined[p] != null
                                            && !getCombined[p].isDone()) {
                                        getCombined[p].cancel(true);
                                    }

                                    getCombined[p] = null;

                                }

                                return null;

                            }

                        }

                        try {

                            getCombined[s].get();

                            getCombined[s] = null;

                        } catch (InterruptedException exc) {

                            cancel(true);

                        } catch (ExecutionException exc) {

                            // A failed band is reported, and this run is cancelled so that the
                            // later waits unwind.
                            WorkerErrorDialog.showWorkerError(exc, new String("CombineNewBufferedImageWorker"));

                            cancel(true);

                        } catch (CancellationException exc) {

                            cancel(true);

                        }

                    }

                    getCombined = null;

                    boundaries = null;

                    // A cancelled run returns before the arrays are cleared, so widths, heights
                    // and dataTypes stay set on this instance.
                    if (isCancelled()) {
                        return null;
                    }

                    // Once the bands have finished, the dimension arrays are no longer used by
                    // this method.
                    widths = null;

                    heights = null;

                    dataTypes = null;

                }

            } //4 END

        } else if (imageCount == 5) {

            // Five-image branch: the same steps as the four-image branch, with a fifth entry and
            // one more weight triplet, level, scale, share and offset.
            widths = new int[5];

            heights = new int[5];

            dataTypes = new int[5];

            /**
             * 0 index
             */
            firstEntry = (Object[]) ((Object[]) inputs.get(0))[2];

            widths[0] = ((BufferedImage) firstEntry[1]).getWidth();

            heights[0] = ((BufferedImage) firstEntry[1]).getHeight();

            dataTypes[0] = ((BufferedImage) firstEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 1 index
             */
            secondEntry = (Object[]) ((Object[]) inputs.get(1))[2];

            widths[1] = ((BufferedImage) secondEntry[1]).getWidth();

            heights[1] = ((BufferedImage) secondEntry[1]).getHeight();

            dataTypes[1] = ((BufferedImage) secondEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 2 index
             */
            thirdEntry = (Object[]) ((Object[]) inputs.get(2))[2];

            widths[2] = ((BufferedImage) thirdEntry[1]).getWidth();

            heights[2] = ((BufferedImage) thirdEntry[1]).getHeight();

            dataTypes[2] = ((BufferedImage) thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 3 index
             */
            fourthEntry = (Object[]) ((Object[]) inputs.get(3))[2];

            widths[3] = ((BufferedImage) fourthEntry[1]).getWidth();

            heights[3] = ((BufferedImage) fourthEntry[1]).getHeight();

            dataTypes[3] = ((BufferedImage) fourthEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 4 index
             */
            fifthEntry = (Object[]) ((Object[]) inputs.get(4))[2];

            // The fifth entry supplies index 4 of each array.
            widths[4] = ((BufferedImage) fifthEntry[1]).getWidth();

            heights[4] = ((BufferedImage) fifthEntry[1]).getHeight();

            dataTypes[4] = ((BufferedImage) fifthEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * do all images share dimensions and data type ?
             */
            boolean imagesOk = true;

            // Ten pairs for five images, stopping at the first mismatch.
            for (int f = 0; f < 5; f++) {
                for (int g = f + 1; g < 5; g++) {

                    if (widths[f] != widths[g]) {
                        imagesOk = false;
                        break;
                    }

                    if (heights[f] != heights[g]) {
                        imagesOk = false;
                        break;
                    }

                    if (dataTypes[f] != dataTypes[g]) {
                        imagesOk = false;
                        break;
                    }

                } // END g

                if (imagesOk == false) {
                    break;
                }

            } // END f

            /**
             * if images are not compatible...
             */
            if (imagesOk == false) {

                JTextArea area = new JTextArea();

                area.append("     " + System.lineSeparator());
                area.append("      The images aren't compatible!       ");
                area.append("     " + System.lineSeparator());
                area.append("        please make sure that the         ");
                area.append("     " + System.lineSeparator());
                area.append("  data has same dimensions and bit depth  ");
                area.append("     " + System.lineSeparator());

                WarningDialog warning = new WarningDialog();

                warning.showWarning(area);

            } else {

                // Created from index 0 once all five images agree.
                combinedImage = ImageFactory.createRgbImage(widths[0], heights[0], dataTypes[0]);

                if (combinedImage == null) {

                    JTextArea area = new JTextArea();

                    area.append("     " + System.lineSeparator());
                    area.append("      The images aren't compatible!       ");
                    area.append("     " + System.lineSeparator());
                    area.append("    datatype " + dataTypes[0] + " unsupported    ");
                    area.append("     " + System.lineSeparator());

                    WarningDialog warning = new WarningDialog();

                    warning.showWarning(area);

                } else {

                    /**
                     * factors
                     */
                    double maxValue1;
                    double maxValue2;
                    double maxValue3;
                    double maxValue4;
                    double maxValue5;
                    maxValue1 = (double) firstEntry[23];
                    maxValue2 = (double) secondEntry[23];
                    maxValue3 = (double) thirdEntry[23];
                    maxValue4 = (double) fourthEntry[23];
                    maxValue5 = (double) fifthEntry[23];

                    // maxValue ends as the largest of the five slot 23 values.
                    maxValue = maxValue1;
                    if (maxValue2 > maxValue) {
                        maxValue = maxValue2;
                    }
                    if (maxValue3 > maxValue) {
                        maxValue = maxValue3;
                    }
                    if (maxValue4 > maxValue) {
                        maxValue = maxValue4;
                    }
                    if (maxValue5 > maxValue) {
                        maxValue = maxValue5;
                    }

                    weightRed = (double) settings.redPercentValue0 / 100.0;

                    weightGreen = (double) settings.greenPercentValue0 / 100.0;

                    weightBlue = (double) settings.bluePercentValue0 / 100.0;

                    weightCyan = (double) settings.redPercentValue1 / 100.0;

                    weightMagenta = (double) settings.greenPercentValue1 / 100.0;

                    weightYellow = (double) settings.bluePercentValue1 / 100.0;

                    weightGray = (double) settings.redPercentValue2 / 100.0;

                    weightSecondary = (double) settings.greenPercentValue2 / 100.0;

                    weightTertiary = (double) settings.bluePercentValue2 / 100.0;

                    weightQuaternary = (double) settings.redPercentValue3 / 100.0;

                    weightQuinary = (double) settings.greenPercentValue3 / 100.0;

                    weightSenary = (double) settings.bluePercentValue3 / 100.0;

                    // The fifth triplet comes from image 4's red, green and blue percentages.
                    weightSeptenary = (double) settings.redPercentValue4 / 100.0;

                    weightOctonary = (double) settings.greenPercentValue4 / 100.0;

                    weightNonary = (double) settings.bluePercentValue4 / 100.0;

                    channelLevel1 = Statistics.mean((double[]) firstEntry[6]);

                    channelLevel2 = Statistics.mean((double[]) secondEntry[6]);

                    channelLevel3 = Statistics.mean((double[]) thirdEntry[6]);

                    channelLevel4 = Statistics.mean((double[]) fourthEntry[6]);

                    channelLevel5 = Statistics.mean((double[]) fifthEntry[6]);

                    // The five levels go to RatioPanel.maxOf.
                    double[] val = {channelLevel1, channelLevel2, channelLevel3, channelLevel4, channelLevel5};

                    combinedLevel = RatioPanel.maxOf(val);

                    val = null;

                    /**
                     * smoothing factor
                     */
                    smoothA = (double) settings.scaleValue0 / 1000.0;

                    smoothB = (double) settings.scaleValue1 / 1000.0;

                    smoothC = (double) settings.scaleValue2 / 1000.0;

                    smoothD = (double) settings.scaleValue3 / 1000.0;

                    // smoothE covers the fifth image; smoothF keeps 0.0 in this branch.
                    smoothE = (double) settings.scaleValue4 / 1000.0;

                    /**
                     * percentage of each image to combined
                     */
                    fractionG = (double) settings.lumPercentValue0 / 100.0;

                    fractionH = (double) settings.lumPercentValue1 / 100.0;

                    fractionI = (double) settings.lumPercentValue2 / 100.0;

                    fractionJ = (double) settings.lumPercentValue3 / 100.0;

                    fractionK = (double) settings.lumPercentValue4 / 100.0;

                    hasFractions = false;

                    // Set if any of the five luminance settings is nonzero.
                    if (settings.lumPercentValue0 != 0 | settings.lumPercentValue1 != 0
                            | settings.lumPercentValue2 != 0
                            | settings.lumPercentValue3 != 0
                            | settings.lumPercentValue4 != 0) {
                        hasFractions = true;
                    }

                    // Five shares of 20 percent leave a residual near 0, but floating-point
                    // rounding may leave a tiny nonzero value instead of exactly 0.
                    residualFraction = 1.0 - fractionG - fractionH - fractionI - fractionJ - fractionK;

                    if (residualFraction < 0.0) {
                        residualFraction = 0.0;
                    }

                    /**
                     * our background value...
                     */
                    offset1 = (double) settings.bgValue0 / 1000.0;

                    offset2 = (double) settings.bgValue1 / 1000.0;

                    offset3 = (double) settings.bgValue2 / 1000.0;

                    offset4 = (double) settings.bgValue3 / 1000.0;

                    offset5 = (double) settings.bgValue4 / 1000.0;

                    /**
                     * Prepare lists of sub-matrices boundaries...
                     */
                    int h = heights[0] / TalbeVik.threadCount + 1;

                    // Same banding over heights[0] as the four-image branch.
                    int[][] boundaries = new int[TalbeVik.threadCount][2];

                    for (int z = 0; z < TalbeVik.threadCount; z++) {
                        
                        boundaries[z][0] = z * h;

                        boundaries[z][1] = (z * h) + h;

                        if (boundaries[z][1] > heights[0]) {
                            boundaries[z][1] = heights[0];
                        }

                    }

                    if (isCancelled()) {
                        return null;
                    }

                    ColorTransformWorker[] getCombined
                            = new ColorTransformWorker[TalbeVik.threadCount];

                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        getCombined[s] = new ColorTransformWorker(this, boundaries[s][0], boundaries[s][1]);

                        TalbeVik.threadPool.submit(getCombined[s]);

                    }

                    // Same polling and cancel handling as in the other branches.
                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        while (!getCombined[s].isDone()) {

                            try {
                                //sleep for 0.1 sec
                                Thread.sleep(100);
                            } catch (InterruptedException exc) {
                            }

                            if (isCancelled()) {

                                for (int p = 0; p < getCombined.length; p++) {

                                    if (getCombined[p] != null
                                            && !getCombined[p].isDone()) {
                                        getCombined[p].cancel(true);
                                    }

                                    getCombined[p] = null;

                                }

                                return null;

                            }

                        }

                        try {

                            getCombined[s].get();

                            getCombined[s] = null;

                        } catch (InterruptedException exc) {

                            cancel(true);

                        } catch (ExecutionException exc) {

                            // Reports a failed band and cancels this run.
                            WorkerErrorDialog.showWorkerError(exc, new String("CombineNewBufferedImageWorker"));

                            cancel(true);

                        } catch (CancellationException exc) {

                            cancel(true);

                        }

                    }

                    getCombined = null;

                    boundaries = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // The dimension arrays are released after the bands finish without a cancel.
                    widths = null;

                    heights = null;

                    dataTypes = null;

                }

            } //5 END

        } else if (imageCount == 6) {

            // Six-image branch, the largest count handled; a seventh input falls through all
            // branches and ends with no result.
            widths = new int[6];

            heights = new int[6];

            dataTypes = new int[6];

            /**
             * 0 index
             */
            firstEntry = (Object[]) ((Object[]) inputs.get(0))[2];

            widths[0] = ((BufferedImage) firstEntry[1]).getWidth();

            heights[0] = ((BufferedImage) firstEntry[1]).getHeight();

            dataTypes[0] = ((BufferedImage) firstEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 1 index
             */
            secondEntry = (Object[]) ((Object[]) inputs.get(1))[2];

            widths[1] = ((BufferedImage) secondEntry[1]).getWidth();

            heights[1] = ((BufferedImage) secondEntry[1]).getHeight();

            dataTypes[1] = ((BufferedImage) secondEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 2 index
             */
            thirdEntry = (Object[]) ((Object[]) inputs.get(2))[2];

            widths[2] = ((BufferedImage) thirdEntry[1]).getWidth();

            heights[2] = ((BufferedImage) thirdEntry[1]).getHeight();

            dataTypes[2] = ((BufferedImage) thirdEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 3 index
             */
            fourthEntry = (Object[]) ((Object[]) inputs.get(3))[2];

            widths[3] = ((BufferedImage) fourthEntry[1]).getWidth();

            heights[3] = ((BufferedImage) fourthEntry[1]).getHeight();

            dataTypes[3] = ((BufferedImage) fourthEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 4 index
             */
            fifthEntry = (Object[]) ((Object[]) inputs.get(4))[2];

            widths[4] = ((BufferedImage) fifthEntry[1]).getWidth();

            heights[4] = ((BufferedImage) fifthEntry[1]).getHeight();

            dataTypes[4] = ((BufferedImage) fifthEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * 5 index
             */
            sixthEntry = (Object[]) ((Object[]) inputs.get(5))[2];

            // The sixth entry fills index 5 of each array.
            widths[5] = ((BufferedImage) sixthEntry[1]).getWidth();

            heights[5] = ((BufferedImage) sixthEntry[1]).getHeight();

            dataTypes[5] = ((BufferedImage) sixthEntry[1]).getRaster().getDataBuffer().getDataType();

            /**
             * do all images share dimensions and data type ?
             */
            boolean imagesOk = true;

            // Fifteen pairs for six images, stopping at the first mismatch.
            for (int f = 0; f < 6; f++) {
                for (int g = f + 1; g < 6; g++) {

                    if (widths[f] != widths[g]) {
                        imagesOk = false;
                        break;
                    }

                    if (heights[f] != heights[g]) {
                        imagesOk = false;
                        break;
                    }

                    if (dataTypes[f] != dataTypes[g]) {
                        imagesOk = false;
                        break;
                    }

                } // END g

                if (imagesOk == false) {
                    break;
                }

            } // END f

            /**
             * if images are not compatible...
             */
            if (imagesOk == false) {

                JTextArea area = new JTextArea();

                area.append("     " + System.lineSeparator());
                area.append("      The images aren't compatible!       ");
                area.append("     " + System.lineSeparator());
                area.append("        please make sure that the         ");
                area.append("     " + System.lineSeparator());
                area.append("  data has same dimensions and bit depth  ");
                area.append("     " + System.lineSeparator());

                WarningDialog warning = new WarningDialog();

                warning.showWarning(area);

            } else {

                // Created from index 0 once all six images agree.
                combinedImage = ImageFactory.createRgbImage(widths[0], heights[0], dataTypes[0]);

                if (combinedImage == null) {

                    JTextArea area = new JTextArea();

                    area.append("     " + System.lineSeparator());
                    area.append("      The images aren't compatible!       ");
                    area.append("     " + System.lineSeparator());
                    area.append("    datatype " + dataTypes[0] + " unsupported    ");
                    area.append("     " + System.lineSeparator());

                    WarningDialog warning = new WarningDialog();

                    warning.showWarning(area);

                } else {

                    /**
                     * factors
                     */
                    double maxValue1;
                    double maxValue2;
                    double maxValue3;
                    double maxValue4;
                    double maxValue5;
                    double maxValue6;
                    maxValue1 = (double) firstEntry[23];
                    maxValue2 = (double) secondEntry[23];
                    maxValue3 = (double) thirdEntry[23];
                    maxValue4 = (double) fourthEntry[23];
                    maxValue5 = (double) fifthEntry[23];
                    maxValue6 = (double) sixthEntry[23];

                    // maxValue ends as the largest of the six slot 23 values.
                    maxValue = maxValue1;
                    if (maxValue2 > maxValue) {
                        maxValue = maxValue2;
                    }
                    if (maxValue3 > maxValue) {
                        maxValue = maxValue3;
                    }
                    if (maxValue4 > maxValue) {
                        maxValue = maxValue4;
                    }
                    if (maxValue5 > maxValue) {
                        maxValue = maxValue5;
                    }
                    if (maxValue6 > maxValue) {
                        maxValue = maxValue6;
                    }

                    weightRed = (double) settings.redPercentValue0 / 100.0;

                    weightGreen = (double) settings.greenPercentValue0 / 100.0;

                    weightBlue = (double) settings.bluePercentValue0 / 100.0;

                    weightCyan = (double) settings.redPercentValue1 / 100.0;

                    weightMagenta = (double) settings.greenPercentValue1 / 100.0;

                    weightYellow = (double) settings.bluePercentValue1 / 100.0;

                    weightGray = (double) settings.redPercentValue2 / 100.0;

                    weightSecondary = (double) settings.greenPercentValue2 / 100.0;

                    weightTertiary = (double) settings.bluePercentValue2 / 100.0;

                    weightQuaternary = (double) settings.redPercentValue3 / 100.0;

                    weightQuinary = (double) settings.greenPercentValue3 / 100.0;

                    weightSenary = (double) settings.bluePercentValue3 / 100.0;

                    weightSeptenary = (double) settings.redPercentValue4 / 100.0;

                    weightOctonary = (double) settings.greenPercentValue4 / 100.0;

                    weightNonary = (double) settings.bluePercentValue4 / 100.0;

                    // The sixth triplet comes from image 5's settings, so all eighteen weight
                    // fields are in use only in this branch.
                    weightDenary = (double) settings.redPercentValue5 / 100.0;

                    weightUndenary = (double) settings.greenPercentValue5 / 100.0;

                    weightDuodenary = (double) settings.bluePercentValue5 / 100.0;

                    channelLevel1 = Statistics.mean((double[]) firstEntry[6]);

                    channelLevel2 = Statistics.mean((double[]) secondEntry[6]);

                    channelLevel3 = Statistics.mean((double[]) thirdEntry[6]);

                    channelLevel4 = Statistics.mean((double[]) fourthEntry[6]);

                    channelLevel5 = Statistics.mean((double[]) fifthEntry[6]);

                    channelLevel6 = Statistics.mean((double[]) sixthEntry[6]);

                    // All six levels go to RatioPanel.maxOf.
                    double[] val = {channelLevel1, channelLevel2, channelLevel3, channelLevel4, channelLevel5, channelLevel6};

                    combinedLevel = RatioPanel.maxOf(val);

                    val = null;

                    /**
                     * smoothing factor
                     */
                    smoothA = (double) settings.scaleValue0 / 1000.0;

                    smoothB = (double) settings.scaleValue1 / 1000.0;

                    smoothC = (double) settings.scaleValue2 / 1000.0;

                    smoothD = (double) settings.scaleValue3 / 1000.0;

                    smoothE = (double) settings.scaleValue4 / 1000.0;

                    // smoothF is set only in this branch.
                    smoothF = (double) settings.scaleValue5 / 1000.0;

                    /**
                     * percentage of each image to combined
                     */
                    fractionG = (double) settings.lumPercentValue0 / 100.0;

                    fractionH = (double) settings.lumPercentValue1 / 100.0;

                    fractionI = (double) settings.lumPercentValue2 / 100.0;

                    fractionJ = (double) settings.lumPercentValue3 / 100.0;

                    fractionK = (double) settings.lumPercentValue4 / 100.0;

                    // fractionL is set only in this branch.
                    fractionL = (double) settings.lumPercentValue5 / 100.0;

                    hasFractions = false;

                    // Set if any of the six luminance settings is nonzero.
                    if (settings.lumPercentValue0 != 0 | settings.lumPercentValue1 != 0
                            | settings.lumPercentValue2 != 0
                            | settings.lumPercentValue3 != 0
                            | settings.lumPercentValue4 != 0
                            | settings.lumPercentValue5 != 0) {
                        hasFractions = true;
                    }

                    // All six shares are subtracted from 1.0, and the result is floored at 0
                    // below.
                    residualFraction = 1.0 - fractionG - fractionH - fractionI - fractionJ - fractionK - fractionL;

                    if (residualFraction < 0.0) {
                        residualFraction = 0.0;
                    }

                    /**
                     * our background value...
                     */
                    offset1 = (double) settings.bgValue0 / 1000.0;

                    offset2 = (double) settings.bgValue1 / 1000.0;

                    offset3 = (double) settings.bgValue2 / 1000.0;

                    offset4 = (double) settings.bgValue3 / 1000.0;

                    offset5 = (double) settings.bgValue4 / 1000.0;

                    // offset6 is set only in this branch.
                    offset6 = (double) settings.bgValue5 / 1000.0;

                    /**
                     * Prepare lists of sub-matrices boundaries...
                     */
                    int h = heights[0] / TalbeVik.threadCount + 1;

                    // Same banding over heights[0].
                    int[][] boundaries = new int[TalbeVik.threadCount][2];

                    for (int z = 0; z < TalbeVik.threadCount; z++) {
                        
                        boundaries[z][0] = z * h;

                        boundaries[z][1] = (z * h) + h;

                        if (boundaries[z][1] > heights[0]) {
                            boundaries[z][1] = heights[0];
                        }

                    }

                    if (isCancelled()) {
                        return null;
                    }

                    ColorTransformWorker[] getCombined
                            = new ColorTransformWorker[TalbeVik.threadCount];

                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        getCombined[s] = new ColorTransformWorker(this, boundaries[s][0], boundaries[s][1]);

                        TalbeVik.threadPool.submit(getCombined[s]);

                    }

                    // Same polling and cancel handling as in the other branches.
                    for (int s = 0; s < TalbeVik.threadCount; s++) {

                        while (!getCombined[s].isDone()) {

                            try {
                                //sleep for 0.1 sec
                                Thread.sleep(100);
                            } catch (InterruptedException exc) {
                            }

                            if (isCancelled()) {

                                for (int p = 0; p < getCombined.length; p++) {

                                    if (getCombined[p] != null
                                            && !getCombined[p].isDone()) {
                                        getCombined[p].cancel(true);
                                    }

                                    getCombined[p] = null;

                                }

                                return null;

                            }

                        }

                        try {

                            getCombined[s].get();

                            getCombined[s] = null;

                        } catch (InterruptedException exc) {

                            cancel(true);

                        } catch (ExecutionException exc) {

                            // Reports a failed band and cancels this run.
                            WorkerErrorDialog.showWorkerError(exc, new String("CombineNewBufferedImageWorker"));

                            cancel(true);

                        } catch (CancellationException exc) {

                            cancel(true);

                        }

                    }

                    getCombined = null;

                    boundaries = null;

                    if (isCancelled()) {
                        return null;
                    }

                    // The dimension arrays are released after the bands finish without a cancel.
                    widths = null;

                    heights = null;

                    dataTypes = null;

                }

            } //6 END

        }

        /**
         * if combined image is null...
         */
        if (combinedImage == null) {

            // Reached after a mismatch, an unsupported type or an unhandled image count; the
            // dialog is closed here and the run ends with null, so done() only does its cleanup.
            progress.close();

            progress = null;

            return null;
        }

        // set attributes
        if (!saveFinal) {

            // A 47-slot frame array, of which this code fills slot 0 (label), slot 1 (image),
            // slots 2 and 3, and slot 16 (a File naming the frame); the other slots stay null.
            Object[] combinedFrame = new Object[47];
            combinedFrame[0] = "temporary result of RGB combine";
            combinedFrame[1] = combinedImage;
            // The field is cleared once the frame holds the image, so this worker no longer
            // references it.
            combinedImage = null;

            combinedFrame[2] = 0;
            combinedFrame[3] = "RGB";

            // Only a File object; constructing it does not create anything on disk.
            combinedFrame[16] = new File(("current-combine-RGB-tool-image"));

            // Reset before the display call, so that the wait below cannot end on a true value
            // left over from an earlier update.
            PreviewStretchWorker.finished = false;

            ImageLoaderTask.displayFrame(combinedFrame);

            combinedFrame = null;

            // Waits in 100 ms steps until PreviewStretchWorker.finished becomes true; unlike the
            // band waits, only this flag ends the loop, and interrupts are swallowed.
            while (!PreviewStretchWorker.finished) {

                try {
                    //sleep for 0.1 sec
                    Thread.sleep(100);
                } catch (InterruptedException exc) {
                }

            }

            progress.close();

            progress = null;

            // The preview path returns null, so done() starts no details update.
            return null;

        } else {

            Object[] combinedFrame = new Object[47];
            // Save path: the same frame layout, plus the ID and key slots 43 and 44, which are
            // also passed to FrameSaver as arguments.
            combinedFrame[0] = "final result of RGB combine";
            combinedFrame[1] = combinedImage;
            combinedImage = null;

            combinedFrame[2] = 0;
            combinedFrame[3] = "RGB";

            // get filename of combined image
            String combinedFilename = "combine-RGB-image.fits";

            // A fixed relative filename, so every save run uses the same name.
            combinedFrame[16] = new File(combinedFilename);

            String[] ID = new String[1];

            ID[0] = "RGB composite";

            // No FITS keys are passed, so results[2] reaches done() as null.
            String[] fitsKeys = null;

            combinedFrame[43] = ID;
            combinedFrame[44] = fitsKeys;

            String formatExtension = "FITS";

            // Saves as FITS with TalbeVik.appSettings[4], the same filename, the frame, and the ID
            // and key arrays; the other arguments are null, zero or fixed flags.
            FrameSaver imageSaver = new FrameSaver(formatExtension,
                    0,
                    null,
                    null,
                    combinedFilename,
                    true,
                    combinedFrame,
                    TalbeVik.appSettings[4],
                    "no",
                    "",
                    null,
                    0.0,
                    null,
                    0.0,
                    null,
                    null,
                    null,
                    null,
                    null,
                    (double[][]) null,
                    false,
                    true,
                    (Object[][]) null,
                    (Object[][]) null,
                    null,
                    null,
                    (double[][]) null,
                    null,
                    ID,
                    fitsKeys);

            // The saver listens to its own property changes; the listener is removed again after
            // the result has been read.
            imageSaver.addPropertyChangeListener(imageSaver);

            // Runs on WorkerPools.imageSaverPool while this thread polls it.
            WorkerPools.imageSaverPool.submit(imageSaver);

            while (!imageSaver.isDone()) {

                try {
                    //sleep for 0.1 sec
                    Thread.sleep(100);
                } catch (InterruptedException exc) {
                }

                // A cancel during the save stops the saver and returns null without reading its
                // result.
                if (isCancelled()) {

                    imageSaver.cancel(true);

                    imageSaver = null;

                    return null;

                }

            }

            // Three slots, read by done(): slot 0 holds the saver's result, which done() casts to
            // File; slot 1 holds the ID array; slot 2 holds the key array.
            Object[] combinedResult = new Object[3];

            try {

                // If get throws, the slots stay null, and the cancel in the handler makes the run
                // return null below.
                combinedResult[0] = imageSaver.get();

                combinedResult[1] = ID;

                combinedResult[2] = fitsKeys;

            } catch (InterruptedException exc) {

                cancel(true);

            } catch (ExecutionException exc) {

                WorkerErrorDialog.showWorkerError(exc, new String("GeneralImageSaver"));

                cancel(true);

            } catch (CancellationException exc) {

                cancel(true);

            }

            // Releases the saver's stored results and its self-listener once the value has been
            // copied out.
            imageSaver.clearResults();

            imageSaver.removePropertyChangeListener(imageSaver);

            imageSaver = null;

            fitsKeys = null;

            ID = null;

            // Turns any failure in the get above into a null result; the open dialog is then
            // closed by done().
            if (isCancelled()) {
                return null;
            }

            progress.close();

            progress = null;

            // Only a save that completed without a cancel reaches this return with a non-null
            // array.
            return combinedResult;

        }

    }

    /**
     * Runs on the Swing event thread after combineImages ends, in any way. A saved file starts a
     * FrameDetailsUpdater, and a cancelled run resets the worker pools and refreshes the UI. Every
     * path then restores preview updates, closes a progress dialog left open and releases the
     * input list.
     */
    @Override
    public void done() {

        try {

            // get rethrows a failure of combineImages as ExecutionException and throws
            // CancellationException when this worker was cancelled.
            Object[] results = (Object[]) get();

            if (results != null) {

                // results[0] is the FrameSaver's return value; a saved file exists to describe
                // only when it is non-null.
                if (results[0] != null) {

                    // The updater takes an array of files, so the single File is wrapped in one.
                    File[] id = new File[1];

                    id[0] = (File) results[0];

                    // The ID and key arrays are passed through as given; with the save path above,
                    // the keys are null.
                    String[] editID = null;
                    if (results[1] != null) {

                        editID = (String[]) results[1];

                    }

                    String[] editKeys = null;
                    if (results[2] != null) {

                        editKeys = (String[]) results[2];

                    }

                    // Built with TalbeVik.appSettings[4] and the ID and keys from the save. It
                    // gets its own listener and runs on frameDetailsPool, and this method does not
                    // wait for it.
                    FrameDetailsUpdater firacBG = new FrameDetailsUpdater(false, id,
                            TalbeVik.appSettings[4],
                            false, false, false, false,
                            true,
                            editID,
                            editKeys);

                    firacBG.addPropertyChangeListener(firacBG);

                    WorkerPools.frameDetailsPool.submit(firacBG);

                    id = null;

                }

                results = null;

            }

        } catch (InterruptedException ignore) {
        } catch (ExecutionException exc) {

            // Reports an exception thrown inside combineImages, such as a failed cast of an entry
            // value.
            WorkerErrorDialog.showWorkerError(exc, new String("CombineNewBufferedImage"));

        } catch (CancellationException ignore) {

            // A cancelled run resets the worker pools and refreshes the UI; an interrupt is
            // ignored.
            WorkerPools.resetPools();

            UiRefresher.refresh(true);

        }

        // Runs whatever the outcome, undoing the scheduleUpdate(false) call made in the
        // constructor.
        PreviewStretchWorker.scheduleUpdate(true);

        // Closes the dialog left open by the early returns in combineImages.
        if (progress != null) {
            progress.close();
            progress = null;
        }

        // The worker cannot run again, so the input list is released.
        inputs = null;

    }

    /**
     * SwingWorker entry point on the background thread; the value returned is what get yields in
     * done().
     */
    @Override
    protected Object doInBackground() {

        return combineImages();

    }

}
