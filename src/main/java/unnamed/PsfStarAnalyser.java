/*
 * Finds how stars are shaped in one image and turns that into a report, a model point spread
 * function (PSF), charts and a star map. One of the two init methods sets the image size, the
 * luminosity normaliser, the star-limit grid and the border margin. Luminosity then comes from
 * extractLuminosity, extractChannel or the passed array. The flood-fill methods label connected
 * starMask pixels in starLabels, one label per detections row, and analyseStars uses those rows to
 * clear rejected pixels, drop duplicates, build fittedStars and take the median sigma, FWHM and
 * theta. Charts, the PSF model, the star map and the final details all read that state, and
 * release drops it and cancels pending workers.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTextArea;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYSeries;

// Star analysis of an image: star labelling, duplicate removal, PSF statistics, profile charts and a star map
public class PsfStarAnalyser {

    /**
     * gridSize is derived from the star limit in the init methods and never drops below 4; margin
     * is gridSize + 2 pixels, so with no limit it is 6.
     */
    public int margin, gridSize;
    double sigmaX, sigmaY;
    /**
     * With limiting on, maxStarCount is twice starLimit; without it maxStarCount is 100000 and
     * starLimit is 200000.
     */
    int maxStarCount, starLimit;
    boolean limitStars;
    private Object[] imageData;
    int width, height;
    private int bandCount;
    /**
     * Divisor that maps background-subtracted luminosity to roughly 0 to 1 in createStarMap; it
     * includes the band count whenever luminosity is a sum over bands.
     */
    double normFactor;
    /**
     * A nonzero starMask entry marks a star pixel. A starLabels entry l > 0 ties the pixel to
     * detections row l - 1, and 0 means unlabelled. Both are indexed x + y * width.
     */
    int[] starLabels, starMask;
    private float[] outputMap;
    /**
     * Row-major pixel values at index x + y * width, filled by the extract methods or passed to
     * initFromArrays.
     */
    double[] luminosity;
    double threshold;
    double[] buffer;
    double[][] colorData;
    /**
     * Reported as it stands by createProfileCharts and getFinalDetails.
     */
    double qualityScore = 0;
    /**
     * starTotal is the star count after duplicate removal. labelCount must be at least the highest
     * label in starLabels, because getStarColors sizes its per-label counters with it.
     */
    int rowCount, starTotal, labelCount, gapSize, spanSize;
    /**
     * Shared state of labelPeakRegion: the brightest 3x3 sum seen so far and the pixel where it
     * was found. These persist across calls, so they must be reset before each new region.
     */
    double maxBlobSum;
    int peakX, peakY;
    /**
     * One row per labelled detection. A zero in column 0 marks a rejected detection, and columns
     * 26 to 28 hold the colour values read by getStarColors.
     */
    double[][] detections;
    /**
     * Deduplicated copy of detections built by analyseStars and renumbered from 1 in column 0; the
     * column layout is listed in analyseStars.
     */
    private double[][] fittedStars;
    boolean fromArrays; // flag to indicate which init was used
    private String report;
    /**
     * Set at the end of analyseStars from the fitted stars and read by buildPsfModel,
     * createProfileCharts and getFinalDetails; they stay 0 until analyseStars returns true.
     */
    private double medianSigmaX, medianSigmaY, minSigma, maxSigma, fwhmX, fwhmY, maxFwhm, minFwhm, medianTheta;
    /**
     * Counts pixels added by labelRegion. It is only ever incremented there, so it must be reset
     * before each region for the 2000-pixel cap to apply per star.
     */
    int fillCount;
    /**
     * Background tasks that release cancels and clears.
     */
    public StarMapWorker pendingTaskA;
    public StarCandidateWorker pendingTaskB;
    public StarProbingWorker pendingTaskC;
    public StarNoiseAndFwhmWorker pendingTaskD;
    public RemoveStarsTooCloseWorker pendingTaskE;
    public StarProfileWorker pendingTaskF;
    String label;
    /**
     * Receives the index of each pixel that labelRegion labels, in labelling order; it must be
     * non-null before labelRegion runs.
     */
    ArrayList<Integer> floodQueue;
    int progressId;

    public PsfStarAnalyser() { // constructor
    }

    /**
     * Prepares analysis of an image held in an array whose slot 1 is a BufferedImage. Luminosity
     * is not read here and must come from extractLuminosity or extractChannel afterwards.
     */
    public void initFromImages(Object[] inputImage, boolean squaredPixels, String progressLabel, boolean limitStars, int starLimit, int progressId) {
        this.progressId = progressId;
        label = progressLabel;
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": starting...");
        imageData = inputImage;

        width = ((BufferedImage) imageData[1]).getWidth();
        height = ((BufferedImage) imageData[1]).getHeight();
        bandCount = ((BufferedImage) imageData[1]).getRaster().getNumBands();
        // With squaredPixels the maximum pixel value alone is the normaliser. Otherwise it is
        // multiplied by the band count, to match luminosity summed over all bands by
        // extractLuminosity.
        if (squaredPixels) {
            normFactor = Statistics.maxPixelValue(imageData);
        } else {
            normFactor = Statistics.maxPixelValue(imageData) * bandCount;
        }

        // star limiter
        this.limitStars = limitStars;
        if (this.limitStars) {
            this.maxStarCount = 2 * starLimit;
            this.starLimit = starLimit;
            // The grid cell grows as the limit shrinks: a 4000 x 3000 image with starLimit 500
            // gives ceil(0.5 * sqrt(12000000 / 1000)) = ceil(54.77) = 55, so margin becomes 57.
            gridSize = (int) Math.ceil(0.5 * Math.sqrt((double) width * height / (2 * starLimit)));
            if (gridSize < 4) {
                gridSize = 4;
            }
        } else {
            // Without a limit the caps are effectively out of reach, and the smallest grid of 4 is
            // used.
            this.maxStarCount = 100000;
            this.starLimit = 2 * this.maxStarCount;
            gridSize = 4;
        }

        margin = gridSize + 2; // border margin that is excluded from star processing

        // Records which initialiser ran. Only this path sets imageData, which extractLuminosity,
        // extractChannel and createStarMap read.
        fromArrays = false;
    }

    /**
     * Array variant: luminosity and colour data are supplied ready-made, so no extract call is
     * needed; the star-limit logic matches initFromImages.
     */
    public void initFromArrays(double[] inputArray1, double[][] inputArray2, int channelCount, int pixelWidth, int pixelHeight, double maxVal, String progressLabel, boolean limitStars, int starLimit, int progressId) {

        this.progressId = progressId;
        label = progressLabel;
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": starting...");
        luminosity = inputArray1;
        colorData = inputArray2;

        width = pixelWidth;
        height = pixelHeight;
        bandCount = channelCount;
        // The normaliser always includes the band count here, so the passed luminosity is treated
        // as a sum over channelCount bands, each with maximum maxVal.
        normFactor = maxVal * bandCount;

        this.limitStars = limitStars;
        if (limitStars) {
            this.maxStarCount = 2 * starLimit;
            this.starLimit = starLimit;
            gridSize = (int) Math.ceil(0.5 * Math.sqrt((double) width * height / (2 * starLimit)));
            if (gridSize < 4) {
                gridSize = 4;
            }
        } else {
            this.maxStarCount = 100000;
            this.starLimit = 2 * this.maxStarCount;
            gridSize = 4;
        }

        margin = gridSize + 2; // border margin that is excluded from star processing

        fromArrays = true;
    }

    public void extractLuminosity() {
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": getting luminosity channel...");
        // A fresh zero-filled array is allocated on every call, so the sum over bands starts from
        // zero and earlier luminosity is replaced, not added to.
        luminosity = new double[width * height];
        for (int p = 0; p < bandCount; p++) {
            for (int y = 0, yWidth = 0; y < height; y++, yWidth += width) {
                for (int x = 0; x < width; x++) {
                    luminosity[yWidth + x] += ((BufferedImage) imageData[1]).getRaster().getSampleDouble(x, y, p);
                }
            }
        }
    }

    /**
     * Like extractLuminosity, but keeps only the zero-based band channel (the log shows it plus
     * one).
     */
    public void extractChannel(int channel) {
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": getting channel " + (channel + 1));
        luminosity = new double[width * height];
        for (int y = 0, yWidth = 0; y < height; y++, yWidth += width) {
            for (int x = 0; x < width; x++) {
                luminosity[yWidth + x] += ((BufferedImage) imageData[1]).getRaster().getSampleDouble(x, y, channel);
            }
        }
    }

    // recursive 4-neighbour flood fill that labels the connected pixels of a star
    final void labelRegion(int p, int x, int y, int label) {
        // limits the recursion depth to avoid stack problems
        if (fillCount > 2000) {
            return;
        }

        // Neighbours are reached as p - width, p - 1, p + 1 and p + width with no bounds checks,
        // so p must lie at least one pixel inside every image edge. The x and y arguments are
        // carried along but not used to index.
        int pos;
        pos = p - width; // TOP
        // A pixel is taken only if it is a star pixel and still unlabelled, which stops the fill
        // from visiting a pixel twice; label must therefore be nonzero.
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                fillCount++;
                floodQueue.add(pos);
                // The label is written before recursing, so the recursive call sees this pixel as
                // done and does not come back to it.
                starLabels[pos] = label;
                labelRegion(pos, x, y - 1, label);
            }
        }
        pos = p - 1; // LEFT
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                fillCount++;
                floodQueue.add(pos);
                starLabels[pos] = label;
                labelRegion(pos, x - 1, y, label);
            }
        }
        pos = p + 1; // RIGHT
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                fillCount++;
                floodQueue.add(pos);
                starLabels[pos] = label;
                labelRegion(pos, x + 1, y, label);
            }
        }
        pos = p + width; // BOTTOM
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                fillCount++;
                floodQueue.add(pos);
                starLabels[pos] = label; // label for a star
                labelRegion(pos, x, y + 1, label);
            }
        }
    } // labelRegion(p, x, y, label);

    // recursive flood fill that labels the pixels of a star and keeps the position with the brightest 3x3 sum as its peak
    final void labelPeakRegion(int p, int x, int y, int label) { //find the grid with the highest values = center of the star

        // Walks the region the same way as labelRegion, but with no depth cap, and scores each new
        // pixel by the 3x3 luminosity sum around it. That sum reads pos plus or minus width plus
        // or minus 1, so the whole region must stay two pixels clear of every image edge. The seed
        // pixel p itself is not scored here.
        int pos;
        double tempSum;
        pos = p - width; // TOP
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                starLabels[pos] = label; // label for a star
                // Sum of the 3x3 block centred on the new pixel; for example, nine values of 10
                // give 90.
                tempSum = 0.0;
                for (int a = -1; a <= 1; a++) {
                    int row = a * width;
                    for (int b = -1; b <= 1; b++) {
                        tempSum += luminosity[pos + b + row];
                    }
                }
                // Only a strictly larger sum moves the peak, so among equal sums the first pixel
                // reached keeps it.
                if (tempSum > maxBlobSum) {
                    maxBlobSum = tempSum;
                    peakX = x;
                    peakY = y - 1;
                } //stores the position with the peak value
                // Recursion continues from the new pixel with coordinates shifted to match, so
                // peakX and peakY stay in image coordinates as long as the seed's x and y were.
                labelPeakRegion(pos, x, y - 1, label);
            }
        }
        pos = p - 1; // LEFT
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                starLabels[pos] = label; // label for a star
                tempSum = 0.0;
                for (int a = -1; a <= 1; a++) {
                    int row = a * width;
                    for (int b = -1; b <= 1; b++) {
                        tempSum += luminosity[pos + b + row];
                    }
                }
                if (tempSum > maxBlobSum) {
                    maxBlobSum = tempSum;
                    peakX = x - 1;
                    peakY = y;
                } //stores the position with the peak value
                labelPeakRegion(pos, x - 1, y, label);
            }
        }
        pos = p + 1; // RIGHT
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                starLabels[pos] = label; // label for a star
                tempSum = 0.0;
                for (int a = -1; a <= 1; a++) {
                    int row = a * width;
                    for (int b = -1; b <= 1; b++) {
                        tempSum += luminosity[pos + b + row];
                    }
                }
                if (tempSum > maxBlobSum) {
                    maxBlobSum = tempSum;
                    peakX = x + 1;
                    peakY = y;
                } //stores the position with the peak value
                labelPeakRegion(pos, x + 1, y, label);
            }
        }
        pos = p + width; // BOTTOM
        if (starMask[pos] != 0) {
            if (starLabels[pos] == 0) {
                starLabels[pos] = label; // label for a star
                tempSum = 0.0;
                for (int a = -1; a <= 1; a++) {
                    int row = a * width;
                    for (int b = -1; b <= 1; b++) {
                        tempSum += luminosity[pos + b + row];
                    }
                }
                if (tempSum > maxBlobSum) {
                    maxBlobSum = tempSum;
                    peakX = x;
                    peakY = y + 1;
                } //stores the position with the peak value
                labelPeakRegion(pos, x, y + 1, label);
            }
        }
    } // labelPeakRegion(int p, int x, int y, int label)

    // correction of star map and list for bad star detections, followed by the report and the median star shape
    public boolean analyseStars(boolean testMode) {

        // first make sure stars are within the needed margins:
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": correcting star map and star list for possible bad star detections...");
        //outer for loop: exclude margins
        for (int y = margin; y < height - margin; y++) {

            int yWidth = y * width;
            //mid for loop: exclude margins
            for (int x = margin; x < width - margin; x++) {
                int pos = x + yWidth;

                int tempLabel = starLabels[pos];

                //remove labelled pixels of rejected detections
                if (tempLabel > 0) {
                    // Label l belongs to detections row l - 1, and a zero in column 0 of that row
                    // marks it rejected, so its pixels leave both the mask and the label map. Only
                    // pixels inside the margin are cleared; labelled pixels in the border stay.
                    if (detections[tempLabel - 1][0] == 0.0) {
                        starMask[pos] = 0;
                        starLabels[pos] = 0;
                    }
                }
            } //mid for loop
        } // outer for loop

        // correction of star list for multiple point sources per star:
        int count = 0;
        // n is the length of detections, including rejected rows, and bounds the duplicate pass
        // below.
        int n = detections.length;
        for (int i = 0; i < detections.length; i++) { //find only detected stars in array

            if (detections[i][0] != 0.0) {
                count++;
            }
        }

        // sort a copy of all detections
        double[][] tempDetections0 = MatrixOperations.copyDoubles2D(detections);
        int median = (tempDetections0.length - 1) / 2;

        // The sorted copy decides which detection survives: the pass below keeps the first of any
        // close group in this order and drops later ones. Sorting a copy leaves detections in
        // label order for getStarColors.
        Arrays.sort(tempDetections0, new DescendingFluxComparator(this));

        // remove detections that lie within the size of an already accepted star:
        ArrayList allStars = new ArrayList();
        int multipleDetections = 0;
        for (int i = 0; i < n; i++) {

            // NOTE: tempDetections0 contains (0.0) for all non-stars
            if (tempDetections0[i][0] != 0) {

                boolean detectedBefore = false;

                // Only columns 1 to 28 are copied; column 0 stays 0 and is given the new sequence
                // number later.
                double[] tempStar = new double[29];
                System.arraycopy(tempDetections0[i], 1, tempStar, 1, 28);

                double maxStarSigma;
                // The exclusion radius is the larger of columns 18 and 19 of the candidate, and
                // comparing squared distances avoids a square root.
                if (tempStar[18] >= tempStar[19]) {
                    maxStarSigma = tempStar[18];
                } else {
                    maxStarSigma = tempStar[19];
                }
                double boostRadius2 = maxStarSigma * maxStarSigma; //squared for speed
                for (int j = 0; j < allStars.size(); j++) {
                    double[] tempStar2 = (double[]) allStars.get(j);
                    double xDistance = tempStar[1] - tempStar2[1];
                    double yDistance = tempStar[2] - tempStar2[2];

                    // Example: a candidate at (100, 100) with columns 18 and 19 of 4 and 3 gets
                    // radius squared 16. An accepted star at (102, 103) lies at squared distance 4
                    // + 9 = 13 < 16, so the candidate is counted as a duplicate and dropped. Only
                    // the candidate's size is used, not the accepted star's.
                    if ((xDistance * xDistance) + (yDistance * yDistance) < boostRadius2) { //squared for speed
                        detectedBefore = true;
                        multipleDetections++;
                        tempStar = null;
                        tempStar2 = null;
                        break;
                    }
                    tempStar2 = null;
                }

                if (!detectedBefore) {
                    allStars.add(tempStar);
                }

                tempStar = null;
            }
        }

        tempDetections0 = null;

        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": number of removed duplicate stars " + multipleDetections);

        // convert the arraylist into an array
        fittedStars = new double[allStars.size()][29];

        for (int i = 0; i < allStars.size(); i++) {

            System.arraycopy((double[]) allStars.get(i), 1, fittedStars[i], 1, 28);
            // Numbers run 1, 2, 3 in the sorted order, so they differ from the labels in
            // starLabels.
            fittedStars[i][0] = i + 1; //add a sequence to the sorted list of stars
        }

        allStars = null;

        // starTotal can be 0 here. The median code further down then returns false (no stars).
        starTotal = fittedStars.length;

        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": final number of identified and fully analysed stars " + starTotal);

        String tableHeader = "    #      x-pos      y-pos    peak-lum    3x3-lum  luminosity  background   half-max   bg-noise  quality fitted >>>>>  peak FWHM-x FWHM-y    theta    RMS/BG iterations" + System.lineSeparator();
        // The report always starts with the count and the header; rows are appended only in test
        // mode.
        report = "Number of stars: " + starTotal + System.lineSeparator() + tableHeader;
        tableHeader = null;

        // fittedStars columns:
        //    0     - star index
        //    1,2   - x, y position
        //    3     - peak luminosity
        //    4     - 3x3 luminosity
        //    5     - luminosity
        //    6     - background
        //    7     - half maximum
        //    8     - background noise
        //    9     - quality
        //    10    - fitted peak
        //    16,17 - sigma x, y
        //    18,19 - FWHM x, y
        //    20    - theta
        //    21    - fit RMS
        //    22    - fit iterations
        //    26-28 - star colour values
        double twoPi = 6.283185307179586;

        // Normalises each theta in two steps. It is first wrapped into 0 to 2 pi, so -0.5 becomes
        // 5.783. It is then folded into -pi/4 to pi/4: an odd number of quarter turns exchanges
        // the x and y sigmas and FWHMs, while a half turn keeps them.
        for (int i = 0; i < starTotal; i++) {

            // theta: angle between an axis of the star ellipse and the x-axis
            // bring theta into the [0 - 2pi] range
            if (fittedStars[i][20] < 0) {
                while (fittedStars[i][20] < 0) {
                    fittedStars[i][20] = fittedStars[i][20] + twoPi;
                }
            } else if (fittedStars[i][20] > twoPi) {
                while (fittedStars[i][20] > twoPi) {
                    fittedStars[i][20] = fittedStars[i][20] - twoPi;
                }
            }

            // fold theta into the [-pi/4, pi/4] range, exchanging the axes where needed
            if (fittedStars[i][20] > Math.PI / 4 && fittedStars[i][20] <= 3 * Math.PI / 4) {
                // Example: theta 1.0 lies between pi/4 (0.785) and 3 pi/4 (2.356), so it becomes
                // 1.0 - 1.571 = -0.571. Columns 16/17 and 18/19 are exchanged so that the rotated
                // ellipse describes the same shape.
                fittedStars[i][20] = fittedStars[i][20] - Math.PI / 2;
                double temp = fittedStars[i][16];
                fittedStars[i][16] = fittedStars[i][17]; // exchange sigma's
                fittedStars[i][17] = temp;
                // exchange fwhm
                temp = fittedStars[i][18];
                fittedStars[i][18] = fittedStars[i][19];
                fittedStars[i][19] = temp;
            } else if (fittedStars[i][20] > 3 * Math.PI / 4 && fittedStars[i][20] <= 5 * Math.PI / 4) {

                // A half turn maps the ellipse onto itself, so only the angle changes.
                fittedStars[i][20] = fittedStars[i][20] - Math.PI;
            } else if (fittedStars[i][20] > 5 * Math.PI / 4 && fittedStars[i][20] <= 7 * Math.PI / 4) {

                // The range 5 pi/4 to 7 pi/4 is three quarter turns from the target range, which
                // again swaps the axes.
                fittedStars[i][20] = fittedStars[i][20] - 3 * Math.PI / 2;
                double temp = fittedStars[i][16];
                fittedStars[i][16] = fittedStars[i][17]; // exchange sigma's
                fittedStars[i][17] = temp;
                // exchange fwhm
                temp = fittedStars[i][18];
                fittedStars[i][18] = fittedStars[i][19];
                fittedStars[i][19] = temp;
            } else if (fittedStars[i][20] > 7 * Math.PI / 4 && fittedStars[i][20] < 2 * Math.PI) {

                // Example: 6.0 lies above 7 pi/4 (5.498) and below 2 pi, so it becomes 6.0 - 6.283
                // = -0.283 with the axes unchanged.
                fittedStars[i][20] = fittedStars[i][20] - 2 * Math.PI;
            }
        }

        // build the report table
        if (testMode) {

            // The table is built only in test mode. The mean background of all fitted stars
            // divides column 21 for the RMS/BG column.
            double backgroundSum = 0;
            for (int i = 0; i < fittedStars.length; i++) {
                backgroundSum += fittedStars[i][6];
            }
            double avgBackground = backgroundSum / fittedStars.length;

            // Rows are appended in blocks of 250 in fittedStars order, and the check at the start
            // of each block stops at 2500 rows. For example, 2600 stars give ten full blocks, and
            // then the block starting at 2500 adds the notice instead.
            int blockSize = 250;
            for (int blockStart = 0; blockStart < fittedStars.length; blockStart = blockStart + blockSize) {

                if (blockStart >= 2500) {
                    report += System.lineSeparator() + " Only showing the 2500 brightest stars... ";
                    break;
                }

                // The last block is shortened to what is left; for example, 600 stars give blocks
                // of 250, 250 and 100.
                int tempBlockSize = blockSize;
                if (blockStart + tempBlockSize > fittedStars.length) {
                    tempBlockSize = (fittedStars.length) - blockStart;
                }

                for (int tempIdx = 0; tempIdx < tempBlockSize; tempIdx++) {

                    int i = blockStart + tempIdx;

                    //column1:
                    String index = TalbeVik.integerFormat.format(fittedStars[i][0]);
                    // Each field is padded to the width of its header label, so the rows line up
                    // under tableHeader.
                    index = LeftPadUtil.padLeft(index, "    # ".length());

                    //column2:
                    String xPos = TalbeVik.decimalFormat.format(fittedStars[i][1]);
                    xPos = LeftPadUtil.padLeft(xPos, "     x-pos ".length());

                    //column3:
                    String yPos = TalbeVik.decimalFormat.format(fittedStars[i][2]);
                    yPos = LeftPadUtil.padLeft(yPos, "     y-pos ".length());

                    //column4:
                    String PeakLum = ScientificFormatter.formatScientific(fittedStars[i][3], "  peak-lum".length());
                    PeakLum = LeftPadUtil.padLeft(PeakLum, "  peak-lum".length());

                    //column5:
                    String BoostRadiusSum = ScientificFormatter.formatScientific(fittedStars[i][4], "   3x3-lum".length());
                    BoostRadiusSum = LeftPadUtil.padLeft(BoostRadiusSum, "   3x3-lum".length());

                    //column6:
                    String Luminosity = ScientificFormatter.formatScientific(fittedStars[i][5], "luminosity".length());
                    Luminosity = LeftPadUtil.padLeft(Luminosity, "luminosity".length());

                    //column7:
                    String background = ScientificFormatter.formatScientific(fittedStars[i][6], "background".length());
                    background = LeftPadUtil.padLeft(background, "background".length());

                    //column8:
                    String halfMax = ScientificFormatter.formatScientific(fittedStars[i][7], "  half-max".length());
                    halfMax = LeftPadUtil.padLeft(halfMax, "  half-max".length());

                    //column9:
                    String bgNoiseFlux = ScientificFormatter.formatScientific(fittedStars[i][8], "  bg-noise".length());
                    bgNoiseFlux = LeftPadUtil.padLeft(bgNoiseFlux, "  bg-noise".length());

                    //column10:
                    String quality = TalbeVik.qualityFormat.format(fittedStars[i][9]);
                    quality = LeftPadUtil.padLeft(quality, " quality".length());

                    //column11:
                    String fitted = ScientificFormatter.formatScientific(fittedStars[i][10], 10);
                    // The value is formatted for 10 characters but padded to the wider label,
                    // which spans the fitted marker and the peak heading.
                    fitted = LeftPadUtil.padLeft(fitted, " fitted >>>>>  peak".length());

                    //column12:
                    String sigx = TalbeVik.decimalFormat.format(fittedStars[i][18]);
                    sigx = LeftPadUtil.padLeft(sigx, " FWHM-x".length());

                    //column13:
                    String sigy = TalbeVik.decimalFormat.format(fittedStars[i][19]);
                    sigy = LeftPadUtil.padLeft(sigy, " FWHM-y".length());

                    //column14:
                    String theta = TalbeVik.decimalFormat.format((fittedStars[i][20] / twoPi) * 360); //degrees;
                    // The angle was turned into degrees above; for example, -0.5 rad becomes
                    // -28.65.
                    theta = LeftPadUtil.padLeft(theta, "    theta".length());

                    //column15:
                    String optimizerIterations = ScientificFormatter.formatScientific(fittedStars[i][21] / avgBackground, "   RMS/BG".length());
                    // Fit RMS from column 21 divided by the mean background, so the value is
                    // relative to the background level rather than in luminosity units.
                    optimizerIterations = LeftPadUtil.padLeft(optimizerIterations, "   RMS/BG".length());

                    //column16:
                    String OptimIterations = TalbeVik.integerFormat.format(fittedStars[i][22]);
                    OptimIterations = LeftPadUtil.padLeft(OptimIterations, " iterations".length() - 3);

                    // Each padding width is taken from a header label's text, so changing a label
                    // in tableHeader changes the width of its column here.
                    String temp0 = index + xPos + yPos + " " + PeakLum + " " + BoostRadiusSum + "  " + Luminosity + "  " + background + " " + halfMax + " " + bgNoiseFlux + " " + quality + fitted + sigx + sigy + theta + " " + optimizerIterations + OptimIterations + System.lineSeparator();
                    report = report + temp0;

                    index = null;
                    xPos = null;
                    yPos = null;
                    PeakLum = null;
                    BoostRadiusSum = null;
                    Luminosity = null;
                    background = null;
                    halfMax = null;
                    bgNoiseFlux = null;
                    quality = null;
                    fitted = null;
                    sigx = null;
                    sigy = null;
                    theta = null;
                    optimizerIterations = null;
                    OptimIterations = null;
                    temp0 = null;
                } // for stars in block
            } // for blocks
        }

        // get the medians of sigma's and theta for further use:
        tempDetections0 = MatrixOperations.copyDoubles2D(fittedStars);
        // With no fitted stars the medians cannot be taken, so the method returns false and the
        // median fields keep their earlier values.
        if (tempDetections0.length == 0) {
            return false;
        }
        // median is the lower middle index: 5 rows give 2, and 4 rows give 1, so the even case
        // averages rows 1 and 2.
        median = (tempDetections0.length - 1) / 2;

        // The middle row of the copy supplies the median only if Column16Comparator orders rows by
        // column 16; the two later sorts rely on their comparators in the same way.
        Arrays.sort(tempDetections0, new Column16Comparator(this));
        // Tests the lowest bit for an odd length.
        if ((tempDetections0.length & 1) != 0) {
            medianSigmaX = tempDetections0[median][16];
        } else {
            medianSigmaX = (tempDetections0[median + 1][16] + tempDetections0[median][16]) / 2.0;
        }

        Arrays.sort(tempDetections0, new Column17Comparator(this));
        if ((tempDetections0.length & 1) != 0) {
            medianSigmaY = tempDetections0[median][17];
        } else {
            medianSigmaY = (tempDetections0[median + 1][17] + tempDetections0[median][17]) / 2.0;
        } // average the two middle values for even lists

        // 2.35482 is 2 * sqrt(2 ln 2), the ratio of FWHM to sigma for a Gaussian, so a median
        // sigma of 2 gives an FWHM of 4.71.
        fwhmX = medianSigmaX * 2.35482;
        fwhmY = medianSigmaY * 2.35482;
        // maxFwhm and minFwhm take the larger and the smaller of the two median FWHM values,
        // whichever axis they come from.
        if (fwhmX >= fwhmY) {
            maxFwhm = fwhmX;
            minFwhm = fwhmY;
            minSigma = medianSigmaX;
            maxSigma = medianSigmaY;
        } else {
            minFwhm = fwhmX;
            maxFwhm = fwhmY;
            maxSigma = medianSigmaX;
            minSigma = medianSigmaY;
        }

        // The theta median is taken after the folding above, so it works on the folded angles.
        Arrays.sort(tempDetections0, new Column20Comparator(this));
        if ((tempDetections0.length & 1) != 0) {
            medianTheta = tempDetections0[median][20];
        } else {
            medianTheta = (tempDetections0[median + 1][20] + tempDetections0[median][20]) / 2.0;
        } // average the two middle values for even lists

        tempDetections0 = null;

        // true means the medians are set, and the chart, model and detail methods can use them.
        return true;
    } // analyzeStars()

    // used in color calibration
    public double[][] getStarColors() {

        // count the labelled star pixels per star
        double[] pixelsTotalPerStar = new double[labelCount];

        // Counts labelled star pixels per label inside the margin only. A label whose pixels were
        // all cleared or lie in the border gets a count of 0 and is skipped. starMask must still
        // be present, so this has to run before createStarMap, which drops it.
        for (int y = margin; y < this.height - margin; y++) { // outer for loop: exclude margins
            int yWidth = y * width;

            for (int x = margin; x < width - margin; x++) { // mid for loop: exclude margins

                int test;
                test = x + yWidth;

                if (starMask[test] != 0) {       // starMask[test] != 0 means that it is a star
                    if (starLabels[test] != 0) { // not zero means that it was assigned a label

                        // Label l is counted at index l - 1, so labels must not exceed labelCount.
                        pixelsTotalPerStar[starLabels[test] - 1] += 1.0;
                    }
                } // for test
            } // mid for loop

        } // outer for loop

        // check how many stars are found (labels assigned)
        int nrOfStars = 0;
        for (int r = 0; r < pixelsTotalPerStar.length; r++) {
            if (pixelsTotalPerStar[r] > 0.0) {

                nrOfStars++;
            }
        }

        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": collecting luminosities of all stars"
                + System.lineSeparator() + "3) ANALYSE STARS: " + label + ": Calibrating using " + nrOfStars + " stars");

        // now build the star color table
        if (nrOfStars > 0) {
            // The result is 3 rows by nrOfStars columns, one column per star with pixels, in label
            // order; the rows come from detections columns 26, 27 and 28.
            double[][] starColors = new double[3][nrOfStars];
            for (int m = 0, q = 0; m < pixelsTotalPerStar.length; m++) {
                if (pixelsTotalPerStar[m] > 0.0) {
                    // build the output matrix for the selected stars
                    starColors[0][q] = detections[m][26];
                    starColors[1][q] = detections[m][27];
                    starColors[2][q] = detections[m][28];
                    q++;
                }
            }
            pixelsTotalPerStar = null;
            ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": recieved star colors per star");

            return starColors;
        } else {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": getting star colors per star: no stars found!");
        }

        // null when no labelled pixel was found inside the margin.
        return null;
    }

    /**
     * null before analyseStars runs, and after clearReport or release.
     */
    public String getReport() {

        return report;
    }

    public void clearReport() {

        report = null;
    }

    /**
     * Builds a summary text area and two charts: slot 0 holds the PSF map, slot 1 the cross
     * sections and slot 2 the text. analyserOutput must have the layout of buildPsfModel's result,
     * and its entries are set to null as they are read, so one array serves only one call.
     */
    public Object[] createProfileCharts(Object[] analyserOutput) {
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": creating star luminosity profile charts...");

        Object[] starProfileCharts = new Object[3]; // 2 charts + textarea

        Object[] modelResults;
        //null triggers creation of the model
        if (analyserOutput == null) {
            // Building the model needs the medians set by a successful analyseStars.
            modelResults = buildPsfModel();
        } else {
            modelResults = analyserOutput;
        }

        // The FWHM min and max come from the median star shape.
        String textData = ("Number of stars: " + starTotal) + System.getProperty("line.separator")
            + "FWHM min, max: " + TalbeVik.decimalFormat.format(minFwhm) + " " + TalbeVik.decimalFormat.format(maxFwhm) + System.getProperty("line.separator")
            + "Quality score: " + TalbeVik.decimalFormat.format(qualityScore) + "";

        JTextArea textArea = new JTextArea(textData);
        textData = null;
        textArea.setFont(TalbeVik.reportFont);
        textArea.setBackground(Color.BLACK);
        textArea.setForeground(Color.WHITE);
        textArea.setEditable(false);

        starProfileCharts[2] = textArea; // star summary text

        textArea = null;

        DefaultXYZDataset xyzDataset = new DefaultXYZDataset();
        double[][] fixedStarMap;

        fixedStarMap = ((double[][]) modelResults[0]);
        modelResults[0] = null; // free for gc
        xyzDataset.addSeries("", fixedStarMap); // add the data in a 3 x n array: x-values, y-values, z-values

        // The first x in the model grid is -bounding, so negating it gives the half-width of the
        // display; with bounding 5, both axes show -5 to 5.
        int xMax = (int) -fixedStarMap[0][0]; // first value in x-arrays

        Range range = new Range(-xMax, xMax); // display from -xMax to xMax
        fixedStarMap = null;

        NumberAxis xAxis = new NumberAxis();
        xAxis.setTickLabelsVisible(true);
        xAxis.setTickMarksVisible(true);
        xAxis.setTickLabelPaint(Color.WHITE);
        xAxis.setRange(range);
        xAxis.setLabelFont(TalbeVik.axisFont);
        xAxis.setLabel("x distance (pixels)");
        xAxis.setLabelPaint(Color.WHITE);

        NumberAxis yAxis = new NumberAxis();
        yAxis.setTickLabelsVisible(true);
        yAxis.setTickMarksVisible(true);
        yAxis.setTickLabelPaint(Color.WHITE);
        yAxis.setLabelFont(TalbeVik.axisFont);
        yAxis.setRange(range);
        yAxis.setLabel("y distance (pixels)");
        yAxis.setLabelPaint(Color.WHITE);
        // Inverted so that y grows downward, as image rows do.
        yAxis.setInverted(true);

        XYBlockRenderer renderer1 = new XYBlockRenderer();
        // The model's z values peak at 1, so a 0 to 1 grey scale maps the peak to white and zero
        // to black.
        renderer1.setPaintScale(new GrayPaintScale(0.0, 1.0)); // floor, ceiling

        XYPlot plot1 = new XYPlot(xyzDataset, xAxis, yAxis, renderer1);
        plot1.setBackgroundPaint(Color.BLACK);

        xAxis = null;
        yAxis = null;

        JFreeChart plotChart1 = new JFreeChart(null, plot1);
        renderer1 = null;
        plot1 = null;

        TextTitle chartTitle1 = new TextTitle("PSF contour map", TalbeVik.titleFont);
        chartTitle1.setPaint(Color.WHITE);
        chartTitle1.setFont(TalbeVik.titleFont);
        plotChart1.setTitle(chartTitle1);
        plotChart1.removeLegend();
        plotChart1.setBackgroundPaint(Color.BLACK);

        starProfileCharts[0] = plotChart1;
        plotChart1 = null;

        // Now build the two cross sections of the model PSF

        DefaultTableXYDataset tableXYDataset = new DefaultTableXYDataset();
        // Neither series sorts or allows repeated x values, as DefaultTableXYDataset expects; the
        // cross-section x values are distinct because they step by a fixed amount.
        XYSeries seriesX = new XYSeries("min", false, false);
        XYSeries seriesY = new XYSeries("max", false, false);

        double[][] crossSections;

        // Slot 1 goes into series "min" and slot 2 into series "max".
        crossSections = ((double[][]) modelResults[1]);
        modelResults[1] = null; // free for gc

        for (int i = 0; i < crossSections[0].length; i++) {
            seriesX.add(crossSections[0][i], crossSections[1][i]);
        }
        crossSections = null;

        tableXYDataset.addSeries(seriesX);
        seriesX = null;

        crossSections = ((double[][]) modelResults[2]);
        modelResults[2] = null; // free for gc
        modelResults = null;

        for (int i = 0; i < crossSections[0].length; i++) {
            seriesY.add(crossSections[0][i], crossSections[1][i]);
        }
        // to determine the range
        xMax = (int) -(crossSections[0][0]);
        range = new Range(-xMax, xMax);
        crossSections = null;

        tableXYDataset.addSeries(seriesY);
        seriesY = null;


        // The legend is on here so the two series can be told apart, unlike the map chart, whose
        // legend is removed.
        JFreeChart plotChart2 = ChartFactory.createXYLineChart(null, "radial distance (pixels)", "normalized PSF", tableXYDataset, PlotOrientation.VERTICAL, true, false, false);
        tableXYDataset = null;

        TextTitle chartTitle2 = new TextTitle("PSF cross sections", TalbeVik.titleFont);
        chartTitle2.setPaint(Color.WHITE);
        chartTitle2.setFont(TalbeVik.titleFont);
        plotChart2.setTitle(chartTitle2);
        chartTitle2 = null;
        plotChart2.setBackgroundPaint(Color.BLACK);
        plotChart2.setTextAntiAlias(true);
        plotChart2.setAntiAlias(true);

        XYPlot xyPlot = plotChart2.getXYPlot();
        xyPlot.setBackgroundPaint(Color.BLACK);

        // The axis ceiling is the central value of the cross section built from maxSigma plus
        // 0.005 of headroom: maxSigma 2 gives 1 / (8 pi) + 0.005 = 0.0448.
        double yMax = 1.0 / (2.0 * Math.PI * maxSigma * maxSigma) + 0.005;
        ValueAxis yAxis2 = xyPlot.getRangeAxis();
        yAxis2.setAxisLinePaint(Color.WHITE);
        yAxis2.setTickLabelFont(TalbeVik.axisFont);
        yAxis2.setTickLabelPaint(Color.WHITE);
        yAxis2.setRange(new Range(0, yMax)); // floor, ceiling
        yAxis2.setLabelPaint(Color.WHITE);
        yAxis2.setLabelFont(TalbeVik.axisFont);

        ValueAxis xAxis2 = xyPlot.getDomainAxis();
        xAxis2.setTickLabelFont(TalbeVik.axisFont);
        xAxis2.setTickLabelPaint(Color.WHITE);
        xAxis2.setAxisLinePaint(Color.WHITE);
        xAxis2.setRange(range);
        xAxis2.setLabelPaint(Color.WHITE);
        xAxis2.setLabelFont(TalbeVik.axisFont);

        starProfileCharts[1] = plotChart2;
        plotChart2 = null;

        range = null;
        xyPlot = null;

        return starProfileCharts;
    }

    // builds the model PSF grid and its two cross sections from the median star shape
    public Object[] buildPsfModel() {

        // Returns, in slot 0, a 3 x n array of x, y and z for the map, and in slots 1 and 2 the
        // cross sections from maxSigma and minSigma as rows of x and value. It needs the median
        // fields from analyseStars.
        Object[] modelData = new Object[3];

        double boostFactor = 1.25;

        // Half-width of the model in pixels: maxFwhm 4 gives round(5.0) = 5, and anything below 3
        // is raised to 3.
        double bounding = Math.round(boostFactor * maxFwhm);
        if (bounding < 3) {
            bounding = 3.0;
        }

        int nrOfGrids = (int) (bounding * 2.0 + 1.0);
        // 999 / (nrOfGrids - 1) is integer division, so density is a whole number and the last
        // sample lands exactly on +bounding. Bounding 5 gives 11 grid lines, density 99 and 991
        // samples from -5 to 5 in steps of 1/99; bounding 3 gives density 166 and 997 samples.
        double density = 999 / (nrOfGrids - 1);
        int spaceSize = (int) ((nrOfGrids - 1) * density + 1);
        int capacity = spaceSize * spaceSize;
        double[][] crossSections = new double[2][spaceSize];
        double[][] crossSections2 = new double[2][spaceSize];

        for (int i = 0; i < spaceSize; i++) {
            crossSections[0][i] = -bounding + i / density; // goes from negative to zero to positive grid values
            // A 2D Gaussian normalised to unit volume, cut along one axis; at x = 0 it equals 1 /
            // (2 pi sigma squared).
            crossSections[1][i] = (1 / (2 * Math.PI * maxSigma * maxSigma)) * Math.exp(-0.5 * (crossSections[0][i] / maxSigma) * (crossSections[0][i] / maxSigma));

            crossSections2[0][i] = -bounding + i / density; // goes from negative to zero to positive grid values
            crossSections2[1][i] = (1 / (2 * Math.PI * minSigma * minSigma)) * Math.exp(-0.5 * (crossSections2[0][i] / minSigma) * (crossSections2[0][i] / minSigma));
        }

        // move only by reference
        modelData[1] = crossSections;
        modelData[2] = crossSections2;

        crossSections = null;
        crossSections2 = null;

        // Keeps the map grid just under 100000 cells whatever bounding is: (sqrt(100000) - 1) / 2
        // = 157.61, so boundingGood is 157 and the grid is 315 x 315 = 99225 cells, with a step of
        // bounding / 157.61 pixels.
        double mostReachingEpsilon = (Math.sqrt(100000.0) - 1.0) / 2.0 / bounding;
        int boundingGood = (int) (bounding * mostReachingEpsilon);
        int spaceSizeGood = boundingGood * 2 + 1;
        double[][] model = new double[3][spaceSizeGood * spaceSizeGood]; // [x, y, z]

        double flatten = 0.5;
        double min = 0.9 * flatten;
        double max = 1.1 * flatten;

        // The centre lines extend bounding / 20 to each side, which is 0.25 for bounding 5.
        double shift = bounding / 20;
        // The model peak sits at (0.5, 0.5), half a pixel off the origin on both axes.
        double xShift = 0.5;
        double yShift = 0.5;
        double s1 = Math.cos(medianTheta) * Math.cos(medianTheta);
        double s2 = Math.sin(medianTheta) * Math.sin(medianTheta);
        double s3 = Math.sin(2 * medianTheta);
        // Coefficients of a Gaussian rotated by medianTheta, so exp(-(A dx^2 + B dx dy + C dy^2))
        // traces the ellipse with the median sigmas. With theta 0, A = 1/(2 sigmaX^2), B = 0 and C
        // = 1/(2 sigmaY^2).
        double A = (s1) / (2 * medianSigmaX * medianSigmaX) + s2 / (2 * medianSigmaY * medianSigmaY);
        double B = 2 * (-(s3 / (4 * medianSigmaX * medianSigmaX)) + (s3 / (4 * medianSigmaY * medianSigmaY)));
        double C = (s2) / (2 * medianSigmaX * medianSigmaX) + s1 / (2 * medianSigmaY * medianSigmaY);

        for (int y = 0; y < spaceSizeGood; y++) {

            // y runs from -bounding to about +bounding in steps of 1/mostReachingEpsilon.
            double yy = (-bounding * mostReachingEpsilon + y) / mostReachingEpsilon;
            double dy = yy - yShift;
            double yyy = C * (yy - yShift) * (yy - yShift);
            int ySpaceSizeGood = y * spaceSizeGood;
            for (int x = 0; x < spaceSizeGood; x++) {

                double xx = (-bounding * mostReachingEpsilon + x) / mostReachingEpsilon;

                model[0][x + ySpaceSizeGood] = xx;
                model[1][x + ySpaceSizeGood] = yy;
                double dx = xx - xShift;
                // Unnormalised, so the value is 1 at the model centre, which suits the 0 to 1 grey
                // scale.
                model[2][x + ySpaceSizeGood] = 1.0 * Math.exp(-((A) * (xx - xShift) * (xx - xShift) + B * (yy - yShift) * (xx - xShift) + yyy));

                // darken a band around half maximum to draw a contour
                if (model[2][x + ySpaceSizeGood] >= min && model[2][x + ySpaceSizeGood] <= flatten) {
                    // Values from 0.45 to 0.55 are dimmed, most of all at 0.5, to mark half
                    // maximum. At 0.5 the factor is 1 - 5 * 0.05 / 0.5 = 0.5, giving 0.25, while
                    // at 0.45 and 0.55 the factor is 1, so the dark band fades in smoothly on both
                    // sides.
                    model[2][x + ySpaceSizeGood] = ((1 - 5 * ((model[2][x + ySpaceSizeGood] - min) / model[2][x + ySpaceSizeGood])) * model[2][x + ySpaceSizeGood]);
                }
                else if (model[2][x + ySpaceSizeGood] > flatten && model[2][x + ySpaceSizeGood] <= max) {
                    // Mirror of the branch above, approaching 0.5 from the high side to give the
                    // same 0.25 at the midpoint.
                    model[2][x + ySpaceSizeGood] = ((1 - 5 * ((max - model[2][x + ySpaceSizeGood]) / model[2][x + ySpaceSizeGood])) * model[2][x + ySpaceSizeGood]);
                }
                // darken thin lines through the model centre:
                if (dy >= -shift && dy < 0.0) {
                    // Within shift of the centre row, brightness is cut by up to 33%: dy 0 gives a
                    // factor of 0.67, and dy equal to shift gives 1. The column test below applies
                    // on top, so the crossing of both lines is darkest.
                    model[2][x + ySpaceSizeGood] = ((1 - 0.33 * ((shift + dy) / shift)) * model[2][x + ySpaceSizeGood]);
                } else if (dy >= 0.0 && dy <= shift) {
                    model[2][x + ySpaceSizeGood] = ((1 - 0.33 * ((shift - dy) / shift)) * model[2][x + ySpaceSizeGood]);
                }
                if (dx >= -shift && dx < 0.0) {
                    model[2][x + ySpaceSizeGood] = ((1 - 0.33 * ((shift + dx) / shift)) * model[2][x + ySpaceSizeGood]);
                } else if (dx >= 0.0 && dx <= shift) {
                    model[2][x + ySpaceSizeGood] = ((1 - 0.33 * ((shift - dx) / shift)) * model[2][x + ySpaceSizeGood]);
                }
            } // y, x for loops
        }

        modelData[0] = model;

        model = null;

        return modelData;
    } // BuildPsfModel

    // draws every fitted star into a new single band image, scaled by the brightest pixel near its centre
    public Object[] createStarMap() {

        // starMask is dropped at the start, so getStarColors and the flood fills cannot run after
        // this and must be called first.
        starMask = null; //free for gc
        outputMap = new float[width * height];

        // Stars are drawn in fittedStars order and each writes its pixels directly, so where
        // windows overlap, the later star's value replaces the earlier one.
        for (int s = 0; s < fittedStars.length; s++) {

            double starIntensity;

            double xStar = fittedStars[s][1];
            double yStar = fittedStars[s][2];

            // Holds the larger of columns 18 and 19, which sets both the window size and the
            // radius of the peak search.
            double maxSigma;
            if (fittedStars[s][18] >= fittedStars[s][19]) {
                maxSigma = fittedStars[s][18];
            }
            else {
                maxSigma = fittedStars[s][19];
            }

            // The drawing ellipse uses three times the fitted sigmas, so the 0.1 cut-off below
            // reaches well past the star core.
            double sigmaX = 3 * fittedStars[s][16];
            double sigmaY = 3 * fittedStars[s][17];
            double tilt = fittedStars[s][20];

            // presets
            double s1 = Math.cos(tilt) * Math.cos(tilt);
            double s2 = Math.sin(tilt) * Math.sin(tilt);
            double s3 = Math.sin(2 * tilt);
            double A = (s1) / (2 * sigmaX * sigmaX) + s2 / (2 * sigmaY * sigmaY);
            double B = 2 * (-(s3 / (4 * sigmaX * sigmaX)) + (s3 / (4 * sigmaY * sigmaY)));
            double C = (s2) / (2 * sigmaX * sigmaX) + s1 / (2 * sigmaY * sigmaY);

            double clippingLimit = 0.1;
            double multiplier4Sigma = maxSigma * 3;

            // The window spans the centre plus or minus 3 times that value, rounded up and clipped
            // to the image: a centre of 50.4 with a value of 4 gives 39 to 63.
            int starCapacityX0 = (int) Math.ceil(xStar - multiplier4Sigma);
            int starCapacityY0 = (int) Math.ceil(yStar - multiplier4Sigma);
            int starCapacityX1 = (int) Math.ceil(xStar + multiplier4Sigma);
            int starCapacityY1 = (int) Math.ceil(yStar + multiplier4Sigma);

            if (starCapacityX0 < 0) {
                starCapacityX0 = 0;
            }
            if (starCapacityY0 < 0) {
                starCapacityY0 = 0;
            }
            if (starCapacityX1 > width - 1) {
                starCapacityX1 = width - 1;
            }
            if (starCapacityY1 > height - 1) {
                starCapacityY1 = height - 1;
            }

            double radiusLimit = maxSigma;

            // the highest value near the star centre sets the scaling of the star
            double maxIntensity = 0.0;
            // Upper bounds are exclusive, so the last window row and column are not visited.
            for (int y = starCapacityY0; y < starCapacityY1; y++) {
                int yWidth = y * width;
                double yy = y - yStar;
                double yyy = C * yy * yy;

                for (int x = starCapacityX0; x < starCapacityX1; x++) {
                    double xx = x - xStar;
                    double xy = B * yy * xx;
                    double xxx = A * xx * xx;
                    double rSqr = xx * xx + yy * yy;
                    starIntensity = (1.0) * Math.exp(-(xxx + xy + yyy));
                    if (starIntensity > clippingLimit) {
                        // The background from column 6 is subtracted, the result is divided by
                        // normFactor, and it is clamped to 0 to 1.
                        double localValue = (luminosity[x + yWidth] - fittedStars[s][6]) / normFactor;
                        if (localValue > 1) {
                            localValue = 1;
                        } else if (localValue < 0.0) {
                            localValue = 0.0;
                        }
                        // Only pixels whose squared distance from the centre is below radiusLimit
                        // count toward the peak; with radiusLimit 4, that means a distance under 2
                        // pixels.
                        if (rSqr < radiusLimit) {
                            if (localValue > maxIntensity) {
                                maxIntensity = localValue;
                            }
                        }
                    }
                } // for x

            } // for y

            // Scales each star so that its peak maps to 5.5 before clamping. For example,
            // maxIntensity 0.2 gives a factor of 25, so a pixel 0.01 above background maps to
            // 0.75, background maps to 0.5, and anything 0.02 or more above background maps to 1.
            double compresFactor = (5.0 / (maxIntensity));
            for (int y = starCapacityY0; y < starCapacityY1; y++) {

                int yWidth = y * width;
                double yy = y - yStar;
                double yyy = C * yy * yy;

                for (int x = starCapacityX0; x < starCapacityX1; x++) {

                    double xx = x - xStar;
                    double xy = B * yy * xx;
                    double xxx = A * xx * xx;
                    starIntensity = (1.0) * Math.exp(-(xxx + xy + yyy));
                    double rSqr = xx * xx + yy * yy;
                    if (starIntensity > clippingLimit) {

                        // background subtracted and scaled value:
                        double localValue = compresFactor * (luminosity[x + yWidth] - fittedStars[s][6]) / normFactor + 0.5;
                        if (localValue > 1) {
                            localValue = 1;
                        } else if (localValue < 0.0) {
                            localValue = 0.0;
                        }

                        // Pixels outside every star ellipse keep the 0 of the fresh array, so only
                        // stars are drawn.
                        outputMap[x + yWidth] = (float) (localValue);
                    } // if clippingLimit
                } // for x

            } // for y
        } // for stars

        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": creating star map image");

        // The output image is derived from imageData, which only initFromImages sets. Band 0 of
        // its raster is then overwritten with the star map over the whole width x height area.
        Object[] imageOut = ImageFrames.copyScaledAndCrop(imageData, 4, false);

        ((BufferedImage) imageOut[1]).getRaster().setSamples(0, 0, width, height, 0, outputMap);

        outputMap = null;

        imageOut[23] = 1.0;

        return imageOut;
    }

    /**
     * Returns starTotal, qualityScore, the median FWHM min and max with the median theta in
     * degrees, fittedStars, width, height and true in slots 0 to 6; slot 7 stays null.
     */
    public Object[] getFinalDetails() {
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": receiving final details...");
        Object[] starDetails = new Object[8];

        starDetails[0] = starTotal;
        starDetails[1] = qualityScore;
        // Converts radians to degrees, so -0.5 becomes -28.65.
        starDetails[2] = new double[]{minFwhm, maxFwhm, (medianTheta / (2*Math.PI)) * 360}; // THETA
        starDetails[3] = fittedStars;
        starDetails[4] = width;
        starDetails[5] = height;
        starDetails[6] = true;

        return starDetails;
    }

    /**
     * Uses the same layout for the case with no stars, with -1 and "not available" as fillers and
     * false in slot 6. Slot 2 holds two values here instead of three, so slot 6 is the field to
     * test before reading the others.
     */
    public Object[] getEmptyDetails() {
        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": no final details to receive");
        Object[] starDetails = new Object[8];

        starDetails[0] = -1;
        starDetails[1] = -1.0;
        starDetails[2] = new double[]{-1.0, -1.0};
        starDetails[3] = "not available";
        starDetails[4] = "not available";
        starDetails[5] = "not available";
        starDetails[6] = false;

        return starDetails;
    }

    /**
     * Cancels and drops any pending worker, then clears the image, pixel maps, detections, fitted
     * stars, report and buffers; getters called later see null.
     */
    public void release() {

        imageData = null;

        // Each worker is cancelled with true passed and its field is cleared, so a second release
        // does nothing more for it.
        if (pendingTaskA != null) {
            pendingTaskA.cancel(true);
            pendingTaskA = null;
        }
        if (pendingTaskB != null) {
            pendingTaskB.cancel(true);
            pendingTaskB = null;
        }
        if (pendingTaskC != null) {
            pendingTaskC.cancel(true);
            pendingTaskC = null;
        }
        if (pendingTaskD != null) {
            pendingTaskD.cancel(true);
            pendingTaskD = null;
        }
        if (pendingTaskE != null) {
            pendingTaskE.cancel(true);
            pendingTaskE = null;
        }
        if (pendingTaskF != null) {
            pendingTaskF.cancel(true);
            pendingTaskF = null;
        }

        ConsolePanel.writeLine("3) ANALYSE STARS: " + label + ": closed");

        starMask = null;
        starLabels = null;
        imageData = null;
        detections = null;
        fittedStars = null;
        report = null;
        buffer = null;
        luminosity = null;
        colorData = null;
    }
}
