/*
 * Finds connected regions in the owner's star mask and prunes them in three scans over the area
 * inside the margin. Each scan seeds owner.labelRegion at an unlabelled mask pixel and reads back
 * owner.floodQueue and owner.fillCount. The first scan rejects regions under 4 or at least 2000
 * pixels and builds a histogram of square-root region sizes, which sets a minimum size. The second
 * scan sets kappa from a luminosity histogram, and the third drops regions fainter than kappa
 * times the noise. It reads the starMask, buffer and threshold that StarMapWorker fills in, and
 * leaves starLabels, starTotal and labelCount on the owner.
 */
package unnamed;

import talbeVik.ConsolePanel;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * The <b>StarCandidateWorker</b> is a <i>SwingWorker</i>
 * class that identifies cluster of related pixels surviving the noise thresholding.
 * <p>
 * In principle, each cluster represents a star.
 * However, other structures such as areas of noise fluctuations or non-stellar (e.g. nebular) radiation
 * may also have cluster forms similar to a star.
 * Clusters that are too small, too large or too faint are removed.
 */
public class StarCandidateWorker extends SwingWorker {

    final PsfStarAnalyser owner;

    /**
     * Creates the worker for the given PsfStarAnalyser.
     *
     */
    public StarCandidateWorker(PsfStarAnalyser owner) {
        super();
        this.owner = owner;
    }

    /**
     * Identifies stellar candidates.
     *
     * @return True, if the number of star candidates is greater than 5, else False.
     */
    protected Boolean identifyStarCandidates() {
        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": identifying star candidates...");
        // Regions whose fillCount reaches this size are rejected in every scan. The value is also
        // the length of the square-root size histogram, which is far more than needed, because
        // accepted regions stay under 2000 pixels.
        int maxBlobSize = 2000;  // => this is 2000 px
        int minStarSize;
        int index;
        int x;
        int y;
        int labelNr = 0;
        int rowStartIndex;
        int pixel;
        boolean stackOverflowError;
        // The labels and mask are flat row-major arrays, so pixel (x, y) sits at x + width*y.
        int bufferSize = owner.width*owner.height;

        // A fresh, zeroed label array is needed here: 0 means "not yet in any region", and the
        // scans below depend on that.
        owner.starLabels = new int[bufferSize];
        owner.floodQueue =  new ArrayList<>();

        int[] starSizeHistogram = new int[maxBlobSize];

        // Pixels within margin of the border are never used as seeds.
        for (y=owner.margin; y<owner.height-owner.margin; y++) {
            rowStartIndex = owner.width*y;
            for (x=owner.margin; x<owner.width-owner.margin; x++) {
                index = x+rowStartIndex;
                if (owner.starMask[index]!=0) {
                    // A set mask pixel that has no label starts a new region. The label is set and
                    // the index is queued before labelRegion is called, so the seed is always part
                    // of the region.
                    if (owner.starLabels[index]==0) {
                        labelNr++;
                        owner.starLabels[index] = labelNr;
                        owner.floodQueue.add(index);
                        stackOverflowError = false;
                        owner.fillCount = 0;
                        // A StackOverflowError from labelRegion is caught and the region is
                        // treated as rejected, so one huge bright structure does not abort the
                        // whole scan.
                        try { owner.labelRegion(index, x, y, labelNr); }
                        catch (StackOverflowError ignore) {
                            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": identifying star candidates: StackOverflowError probably due " +
                                                   "to large very bright structure in the data... ");
                            stackOverflowError=true;
                        }

                        int regionSize = owner.floodQueue.size();

                        // The size test uses fillCount, but erasing uses every queued pixel.
                        // Zeroing both starMask and starLabels removes the region from this scan
                        // and from every later scan.
                        if (owner.fillCount<4 || owner.fillCount>=maxBlobSize || stackOverflowError) {

                            for (int i=0; i<regionSize; i++) {
                                pixel = owner.floodQueue.get(i);
                                owner.starLabels[pixel] = 0;
                                owner.starMask[pixel] = 0;
                            }
                            // Giving back the label number keeps the labels of accepted regions
                            // consecutive from 1.
                            labelNr--;
                        }
                        else {
                            // Region sizes are stored as square roots, so 50 pixels gives (int)
                            // 7.07 = 7 and goes into bin 7.
                            starSizeHistogram[(int) Math.sqrt(regionSize)]++;
                        }
                        // The queue must be emptied here, or the next region would inherit this
                        // region's pixels when it is erased or summed.
                        owner.floodQueue.clear();
                    }
                }
            }
            // Cancellation is only checked once per row, and only in this first scan.
            if (isCancelled()) { return false; }
        }

        // Bins 0 to 2 (regions under 9 pixels) are dropped. The remaining bins are expanded into
        // one value per region, so two regions in bin 7 add 7, 7 to data.
        int[] temp = new int[starSizeHistogram.length-3];

        int total = 0;
        for (int i=3; i<starSizeHistogram.length; i++) {
            temp[i-3] = starSizeHistogram[i];
            total = total+temp[i-3];
        }

        int k = 0;
        double[] data = new double[total];
        for (int i=0; i<temp.length; i++) {
            for (int j=0; j<temp[i]; j++) {
                data[k] = i+3;
                k++;
            }
        }
        temp = null;

        // The mean and standard deviation of the square-root sizes are stored in owner.sigmaX and
        // owner.sigmaY.
        owner.sigmaX = Statistics.mean(data);
        owner.sigmaY = Statistics.stdDevAroundCenter(data, owner.sigmaX, false);

        minStarSize = 4;
        // For example, a mean of 7 and a deviation of 2 give 7 + 1 = 8, which falls into the 8 to
        // 10 band, so minStarSize is 9. A criterion below 3 keeps the default of 4.
        double criterion = owner.sigmaX+0.5*owner.sigmaY;

            if (criterion>=14) { minStarSize = 12; }
        else{
            if (criterion>=10 && criterion<14) { minStarSize = 10; }
            else {
                if (criterion>=8 && criterion<10) { minStarSize = 9; }
                else {
                    if (criterion>=6 && criterion<8) { minStarSize = 8; }
                    else {
                        if (criterion>=5 && criterion<6) { minStarSize = 7; }
                        else {
                            if (criterion>=4 && criterion<5) { minStarSize = 6; }
                            else {
                                if (criterion>=3 && criterion<4) { minStarSize = 5; }
                                else {
                                    if (criterion>=2 && criterion<3) { minStarSize = 4; }
                                    else { minStarSize = 4; }
                                }
                            }
                        }
                    }
                }
            }
        }

        int maxLogLum = 300000;
        int[] starLumHistogram = new int[maxLogLum];
        double starLum;
        int pixelIndex;
        // The labels are reset because every pixel of an accepted region still has its label from
        // the first scan, and it would never be seeded again.
        owner.starLabels = new int[bufferSize];
        labelNr = 0;
        for (y=owner.margin; y<owner.height-owner.margin; y++) {
            rowStartIndex = owner.width*y;
            for (x=owner.margin; x<owner.width-owner.margin; x++) {
                index = x+rowStartIndex;
                if (owner.starMask[index]!=0) {
                    if (owner.starLabels[index]==0) {
                        labelNr++;
                        owner.starLabels[index] = labelNr;
                        owner.floodQueue.add(index);

                        stackOverflowError = false;
                        owner.fillCount = 0;
                        try { owner.labelRegion(index, x, y, labelNr); }
                        catch (StackOverflowError ignore) { stackOverflowError=true; }

                        int regionSize = owner.floodQueue.size();

                        if (owner.fillCount<minStarSize || owner.fillCount>=maxBlobSize || stackOverflowError) {
                            for (int i=0; i<regionSize; i++) {
                                pixel = owner.floodQueue.get(i);
                                owner.starLabels[pixel] = 0;
                                owner.starMask[pixel] = 0;
                            }
                            labelNr--;
                        }
                        else {
                            starLum = 0;
                            for (int i=0; i<regionSize; i++) {
                                pixelIndex = owner.floodQueue.get(i);
                                starLum += owner.buffer[pixelIndex];
                            }
                            // The region's flux is counted in units of the noise level. For
                            // example, a sum of 1234.5 with threshold 10 gives bin 123. Anything
                            // past the last bin is clamped into it.
                            int log = (int) Math.floor(starLum/owner.threshold);
                            if (log>starLumHistogram.length-1) { log = starLumHistogram.length-1; }
                            starLumHistogram[log]++;
                        }
                        owner.floodQueue.clear();
                    }
                }
            }
        }

        double kappa = 3.0;
        int mstarsSum = 0;
        // The bins are summed from the brightest down. At the first bin where the running count
        // exceeds owner.maxStarCount, that bin becomes kappa, so about that many of the brightest
        // regions lie above kappa*threshold. If the count never gets that high before bin 3, kappa
        // stays 3.
        for (int i=starLumHistogram.length-1; i>=3; i--) {
            mstarsSum = mstarsSum+starLumHistogram[i];
            if (mstarsSum>owner.maxStarCount) {
                kappa = i;
                break;
            }
        }
        starLumHistogram = null;

        double luminosityThreshold = kappa*owner.threshold;

        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": target noise level is at kappa "+
                               kappa+System.lineSeparator()+"3) ANALYSE STARS: "+
                               owner.label+": target luminosity of stars is "+
                               ScientificFormatter.formatScientific(luminosityThreshold,10) );

        // The labels are reset again, for the same reason as before the second scan.
        owner.starLabels = new int[bufferSize];
        labelNr = 0;
        for (y=owner.margin; y<owner.height-owner.margin; y++) {
            rowStartIndex = owner.width*y;
            for (x=owner.margin; x<owner.width-owner.margin; x++) {
                index = x+rowStartIndex;
                if (owner.starMask[index]!=0) {
                    if (owner.starLabels[index]==0) {
                        labelNr++;
                        owner.starLabels[index] = labelNr;
                        owner.floodQueue.add(index);
                        stackOverflowError = false;
                        owner.fillCount = 0;
                        try { owner.labelRegion(index, x, y, labelNr); }
                        catch (StackOverflowError ignore) { stackOverflowError=true; }

                        int regionSize = owner.floodQueue.size();

                        if (owner.fillCount<minStarSize || owner.fillCount>=maxBlobSize || stackOverflowError) {
                            for (int i=0; i<regionSize; i++) {
                                pixel = owner.floodQueue.get(i);
                                owner.starLabels[pixel] = 0;
                                owner.starMask[pixel] = 0;
                            }
                            labelNr--;
                        }
                        else {
                            double lum = 0;
                            for (int i=0; i<regionSize; i++) {
                                pixelIndex = owner.floodQueue.get(i);
                                lum += owner.buffer[pixelIndex];
                            }
                            // A region can pass the size test and still be erased here if its
                            // summed flux is below luminosityThreshold.
                            if (lum<luminosityThreshold) {
                                for (int i=0; i<regionSize; i++) {
                                    pixelIndex = owner.floodQueue.get(i);
                                    owner.starLabels[pixelIndex] = 0;
                                    owner.starMask[pixelIndex] = 0;
                                }
                                labelNr--;
                            }
                        }
                        owner.floodQueue.clear();
                    }
                }
            }
        }

        // The background-subtracted buffer is released. StarProbingWorker works on
        // owner.luminosity instead.
        owner.buffer = null;
        // Since rejected labels are given back, the final labelNr equals the number of surviving
        // regions. StarProbingWorker uses it to size owner.detections.
        owner.starTotal = labelNr;
        owner.labelCount = owner.starTotal;

        ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": initially identified "+
                               owner.starTotal+" of possible star candidates");
        if (owner.starTotal >= 6) { return true; }
        else { return false; }

    }

    /**
     * Triggered on completion of the worker's task. Calls <i>get</i> to collect exceptions.
     */
    @Override
    public void done() {
        try {
            // get() rethrows any failure from identifyStarCandidates, so the branches below report
            // it. The Boolean result itself is not read here.
            this.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": identified star candidates successfully");
        }
        catch (InterruptedException ignore) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": identifying star candidates was interrupted");
        }
        catch (ExecutionException e) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": identifying star candidates encountered an execution exception");
            WorkerErrorDialog.showWorkerError(e,new String("IdentifyStarsWorker"));
        }
        catch (CancellationException ignore) {
            ConsolePanel.writeLine("3) ANALYSE STARS: "+owner.label+": identifying star candidates was cancelled");
        }
    }

    /**
     * Controls the execution of the worker's task: worker thread is created with the action method.
     * @return Boolean flag: true if at least six star candidates were found, else false.
     */
    @Override
    protected Object doInBackground() {
        // The Boolean is returned as an Object, so callers must read it back through get().
        return identifyStarCandidates();
    }
}
