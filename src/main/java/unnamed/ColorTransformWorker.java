/*
 * Converts band 0 of one to six grayscale source images into the three RGB bands of
 * owner.combinedImage, for rows startRow up to but not including endRow. The owning
 * ImageColorConverter supplies every input: the source images held in element 1 of firstEntry
 * through sixthEntry, per-image scale, offset and level values, per-image red, green and blue
 * weights, optional fraction weights, maxValue and the output image. doInBackground runs
 * processRows on the SwingWorker background thread, and done then calls get to surface any
 * exception from that run. owner.imageCount picks how many sources are read. For each pixel, the
 * code scales each sample, weights it into three channel sums, may adjust the third component
 * through a round trip via ColorSpaceMatrices and HcyColorConverter, and writes each band through
 * clampToRange.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** 
 * Implements a worker to perform the color transforms for a range of rows
 * in the image.
 */

class ColorTransformWorker extends SwingWorker
{
    /**
     * First image row this worker converts; every branch of processRows starts its row loop here,
     * inclusively.
     */
    private int startRow;
    /**
     * Exclusive row bound: the loops stop before endRow, so start 0 and end 100 converts rows 0
     * through 99, and an end not greater than the start converts nothing. Only rows in this range
     * are written to owner.combinedImage.
     */
    private int endRow;
    
    /**
	 * The converter whose images and parameters this worker uses.
	 */
	final ImageColorConverter owner;

    /**
     * ColorTransformWorker constructor.  Creates a worker that
     * processes rows "startRow" to "endRow".
     */

    ColorTransformWorker(ImageColorConverter owner, int startRow, int endRow)
    {
    	// Only the reference is stored. Every image, parameter and the output raster are read from
    	// owner's fields at the moment each pixel is processed, so the worker sees whatever values
    	// owner holds while processRows runs, not values captured here.
    	this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        
    }

    /**
     * Worker process for converting rows startRow to endRow.
     */
    protected Void processRows() {
    	
        /* Check which mode we are called with, ints are from 0 to 6. */
        if (owner.imageCount == 0) {
        /* Nothing to do for mode 0 */
        }
        else if (owner.imageCount == 1) {

            /* Create storage for three color components of the pixel */
            double[] rgb = new double[3];

            /* One input image. */

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns */

                for (int col = 0; col < owner.width; col++) {

                    /* Read the source pixel values */
                    double sample1 = ((BufferedImage)owner.firstEntry[1]).
                      getRaster().getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        // Scaling is skipped when a sample is exactly 0, so an empty pixel stays 0
                        // instead of becoming -smoothA*offset1*channelLevel1. Example: sample 100,
                        // offset1 0.5, channelLevel1 20 and smoothA 2 give 2*(100-10) = 180. A
                        // nonzero sample can still scale to 0 or below, and that result is kept as
                        // is.
                        sample1 = owner.smoothA*(sample1 - owner.offset1*owner.channelLevel1);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.weightRed;
                    // A zero product, whether from a zero sample or a zero weightRed, leaves red
                    // at 0 with no level added, and any other product is shifted up by
                    // channelLevel1. Continuing the example with weightRed 0.5: 180*0.5 = 90, then
                    // 90+20 = 110.
                    if (r1 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        r1 = r1 + owner.channelLevel1;
                    }

                    // Green follows the same zero rule with weightGreen, so one pixel can end with
                    // some channels at 0 and others lifted by channelLevel1, for instance when
                    // weightGreen is 0 but weightRed is not.
                    double g1 = sample1 * owner.weightGreen;
                    if (g1 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1 + owner.channelLevel1;
                    }

                    // Blue uses weightBlue under the same rule; the three channel values are
                    // complete after this step and are not changed again before clamping.
                    double b1 = sample1 * owner.weightBlue;
                    if (b1 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1 + owner.channelLevel1;
                    }

                    /*
                      If a CTF is to be applied, add the weighted luma to the
                      intensity of the HCY color coordinates.
                    */

                    if (owner.hasFractions) {

                        // The fraction term is the scaled sample times fractionG. Unlike the color
                        // channels, it gets no level added here; the level is added once after the
                        // adjustment below, so adding it here as well would count it twice.
                        double y1 = sample1 * owner.fractionG;
                        if (y1 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1;
                        }

                        /* Clamp the components before converting to HCY. */
                        rgb[0] = owner.clampToRange(r1, owner.maxValue);
                        rgb[1] = owner.clampToRange(g1, owner.maxValue);
                        rgb[2] = owner.clampToRange(b1, owner.maxValue);

                        // Only element 2 of the array returned by rgbToHcy is changed before the
                        // reverse call; elements 0 and 1 pass through untouched. The array fed in
                        // holds the clampToRange results of r1, g1 and b1, the same values the
                        // non-fraction branch would write.
                        rgb = ColorSpaceMatrices.rgbToHcy(rgb);
                        // The new third component is the fraction term plus residualFraction times
                        // the old component measured from channelLevel1. Example: fraction term
                        // 30, old component 80, channelLevel1 20 and residualFraction 0.5 give 30
                        // + 0.5*60 = 60. A residualFraction of 0 makes the fraction term alone
                        // decide it.
                        y1 = y1 + owner.residualFraction*(rgb[2]-owner.channelLevel1);
                        // The level subtracted above is added back before clampToRange with
                        // maxValue, so the example stores 60+20 = 80 as the third component.
                        rgb[2] = owner.clampToRange(y1+owner.channelLevel1, owner.maxValue);

                        // The adjusted triple goes back through HcyColorConverter.xyzToRgb with
                        // maxValue, and rgb is rebound to whatever array that call returns, which
                        // the three writes below then read.
                        rgb = HcyColorConverter.xyzToRgb(rgb, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(rgb[0], owner.maxValue));
                        // Bands 0, 1 and 2 of owner.combinedImage receive the channels in the order the
                        // inverse conversion returns them.
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(rgb[1], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(rgb[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(r1, owner.maxValue));
                        // Each band gets its own clampToRange call with maxValue: band 0 above
                        // took r1, and this line and the next take g1 and b1 in that order.
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(g1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(b1, owner.maxValue));
                    }
                }
            }
        }
        /* Now the color mode with two input images. */

        else if (owner.imageCount == 2) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.width; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.firstEntry[1]).getRaster().
                     getSampleDouble(col,row,0);
                    // The second source is read at the same column and row as the first, so every
                    // source image must cover at least the rows and the owner.width columns this
                    // worker visits. Otherwise the raster read throws, processRows stops partway,
                    // and done reports the error.
                    double sample2 = ((BufferedImage)owner.secondEntry[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.smoothA*(sample1 - owner.offset1*owner.channelLevel1);
                    }
                    if (sample2 != 0.0)
                    {
                        // The second image has its own scale smoothB, offset2 and channelLevel2,
                        // under the same skip-on-zero rule as the first image.
                        sample2 = owner.smoothB*(sample2 - owner.offset2*owner.channelLevel2);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.weightRed;
                    // From two images on, each channel sums one weighted term per image; the
                    // second image adds to red through weightCyan, to green through weightMagenta
                    // and to blue through weightYellow.
                    double r2 = sample2 * owner.weightCyan;
                    // The channel stays 0 only when every weighted term is exactly 0. Otherwise
                    // the terms are summed and owner.combinedLevel is added once, in place of any
                    // per-image level. Example: terms 40 and -10 with combinedLevel 25 give 55,
                    // and terms 40 and -40 give 25 because neither term alone is 0.
                    if (r1 == 0.0 && r2 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        r1 = r1+r2+owner.combinedLevel;
                    }

                    double g1 = sample1 * owner.weightGreen;
                    double g2 = sample2 * owner.weightMagenta;
                    if (g1 == 0.0 && g2 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+owner.combinedLevel;
                    }

                    double b1 = sample1 * owner.weightBlue;
                    double b2 = sample2 * owner.weightYellow;
                    if (b1 == 0.0 && b2 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+owner.combinedLevel;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.hasFractions) {
                        // The fraction term sums the fractionG and fractionH products and is left
                        // at 0 only when both products are exactly 0, matching the rule used for
                        // the channel sums.
                        double y1 = sample1 * owner.fractionG;
                        double y2 = sample2 * owner.fractionH;
                        if (y1 == 0.0 && y2 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampToRange(r1, owner.maxValue);
                        xyz[1] = owner.clampToRange(g1, owner.maxValue);
                        xyz[2] = owner.clampToRange(b1, owner.maxValue);

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        // From two images on, the third component is measured from combinedLevel
                        // and restored with it, the same level that was added to the channel sums.
                        // Example: old component 75, combinedLevel 25, residualFraction 0.4 and
                        // fraction term 10 give 10 + 0.4*50 = 30, stored as 55.
                        y1 = y1 + owner.residualFraction*(xyz[2]-owner.combinedLevel);
                        xyz[2] = owner.clampToRange(y1+owner.combinedLevel, owner.maxValue);

                        // xyz is rebound to the arrays that rgbToHcy and xyzToRgb return, and the
                        // writes below read from the array returned here.
                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(xyz[0], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(xyz[1], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(r1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(g1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(b1, owner.maxValue));
                    }
                }
            }
        }

        else if (owner.imageCount == 3) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.width; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.firstEntry[1]).getRaster().
                     getSampleDouble(col,row,0);
                    double sample2 = ((BufferedImage)owner.secondEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    // The third source comes from thirdEntry and, below, is scaled with smoothC,
                    // offset3 and channelLevel3.
                    double sample3 = ((BufferedImage)owner.thirdEntry[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.smoothA*(sample1 - owner.offset1*owner.channelLevel1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.smoothB*(sample2 - owner.offset2*owner.channelLevel2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.smoothC*(sample3 - owner.offset3*owner.channelLevel3);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.weightRed;
                    double r2 = sample2 * owner.weightCyan;
                    // The third image adds to red through weightGray, to green through
                    // weightSecondary and to blue through weightTertiary, each joining the sums
                    // under the all-zero rule.
                    double r3 = sample3 * owner.weightGray;
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        // Three terms plus combinedLevel. For example, 30, 0 and 12 with
                        // combinedLevel 25 give 67, while three exact zeros leave 0 with no level
                        // added.
                        r1 = r1+r2+r3+owner.combinedLevel;
                    }

                    double g1 = sample1 * owner.weightGreen;
                    double g2 = sample2 * owner.weightMagenta;
                    double g3 = sample3 * owner.weightSecondary;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+owner.combinedLevel;
                    }

                    double b1 = sample1 * owner.weightBlue;
                    double b2 = sample2 * owner.weightYellow;
                    double b3 = sample3 * owner.weightTertiary;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+owner.combinedLevel;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.hasFractions) {
                        double y1 = sample1 * owner.fractionG;
                        double y2 = sample2 * owner.fractionH;
                        // fractionI brings the third image into the fraction term, which again
                        // stays 0 only if all three products are 0.
                        double y3 = sample3 * owner.fractionI;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampToRange(r1, owner.maxValue);
                        xyz[1] = owner.clampToRange(g1, owner.maxValue);
                        xyz[2] = owner.clampToRange(b1, owner.maxValue);

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        // The three-image branch adjusts the third component exactly as the
                        // two-image branch does, through residualFraction and combinedLevel.
                        y1 = y1 + owner.residualFraction*(xyz[2]-owner.combinedLevel);
                        xyz[2] = owner.clampToRange(y1+owner.combinedLevel, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(xyz[0], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(xyz[1], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(r1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(g1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(b1, owner.maxValue));
                    }
                }
            }
        }
        else if (owner.imageCount == 4) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.widths[0]; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.firstEntry[1]).getRaster().
                     getSampleDouble(col,row,0);
                    // From four images on, the column loop runs to owner.widths[0] rather than
                    // owner.width, so every source raster read in these branches must span that
                    // many columns.
                    double sample2 = ((BufferedImage)owner.secondEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample3 = ((BufferedImage)owner.thirdEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    // The fourth source comes from fourthEntry, read at the same coordinates as
                    // the other three.
                    double sample4 = ((BufferedImage)owner.fourthEntry[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.smoothA*(sample1 - owner.offset1*owner.channelLevel1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.smoothB*(sample2 - owner.offset2*owner.channelLevel2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.smoothC*(sample3 - owner.offset3*owner.channelLevel3);
                    }
                    if (sample4 != 0.0)
                    {
                        // The fourth image uses smoothD, offset4 and channelLevel4, under the same
                        // skip-on-zero rule.
                        sample4 = owner.smoothD*(sample4 - owner.offset4*owner.channelLevel4);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.weightRed;
                    double r2 = sample2 * owner.weightCyan;
                    double r3 = sample3 * owner.weightGray;
                    // The fourth image adds to red through weightQuaternary, to green through
                    // weightQuinary and to blue through weightSenary.
                    double r4 = sample4 * owner.weightQuaternary;
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0 && r4 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        // Four terms plus combinedLevel. For example, 10, 20, 0 and 5 with
                        // combinedLevel 25 give 60, and only four exact zeros leave the channel at
                        // 0.
                        r1 = r1+r2+r3+r4+owner.combinedLevel;
                    }

                    double g1 = sample1 * owner.weightGreen;
                    double g2 = sample2 * owner.weightMagenta;
                    double g3 = sample3 * owner.weightSecondary;
                    double g4 = sample4 * owner.weightQuinary;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0 && g4 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+g4+owner.combinedLevel;
                    }

                    double b1 = sample1 * owner.weightBlue;
                    double b2 = sample2 * owner.weightYellow;
                    double b3 = sample3 * owner.weightTertiary;
                    double b4 = sample4 * owner.weightSenary;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0 && b4 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+b4+owner.combinedLevel;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.hasFractions) {
                        double y1 = sample1 * owner.fractionG;
                        double y2 = sample2 * owner.fractionH;
                        double y3 = sample3 * owner.fractionI;
                        // fractionJ adds the fourth image to the fraction term under the same
                        // all-zero rule.
                        double y4 = sample4 * owner.fractionJ;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0 && y4 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3+y4;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampToRange(r1, owner.maxValue);
                        xyz[1] = owner.clampToRange(g1, owner.maxValue);
                        xyz[2] = owner.clampToRange(b1, owner.maxValue);

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        y1 = y1 + owner.residualFraction*(xyz[2]-owner.combinedLevel);
                        // The level is added back after the residual blend and before
                        // clampToRange, as in the branches with fewer images.
                        xyz[2] = owner.clampToRange(y1+owner.combinedLevel, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(xyz[0], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(xyz[1], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(r1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(g1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(b1, owner.maxValue));
                    }
                }
            }
        }
        else if (owner.imageCount == 5) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image. */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.widths[0]; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.firstEntry[1]).getRaster().
                     getSampleDouble(col,row,0);
                    double sample2 = ((BufferedImage)owner.secondEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample3 = ((BufferedImage)owner.thirdEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample4 = ((BufferedImage)owner.fourthEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    // The fifth source comes from fifthEntry; this branch reads five rasters per
                    // pixel before any arithmetic.
                    double sample5 = ((BufferedImage)owner.fifthEntry[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.smoothA*(sample1 - owner.offset1*owner.channelLevel1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.smoothB*(sample2 - owner.offset2*owner.channelLevel2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.smoothC*(sample3 - owner.offset3*owner.channelLevel3);
                    }
                    if (sample4 != 0.0)
                    {
                        sample4 = owner.smoothD*(sample4 - owner.offset4*owner.channelLevel4);
                    }
                    if (sample5 != 0.0)
                    {
                        // The fifth image uses smoothE, offset5 and channelLevel5.
                        sample5 = owner.smoothE*(sample5 - owner.offset5*owner.channelLevel5);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.weightRed;
                    double r2 = sample2 * owner.weightCyan;
                    double r3 = sample3 * owner.weightGray;
                    double r4 = sample4 * owner.weightQuaternary;
                    // The fifth image adds to red through weightSeptenary, to green through
                    // weightOctonary and to blue through weightNonary.
                    double r5 = sample5 * owner.weightSeptenary;
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0 && r4 == 0.0 && r5 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        // Five terms plus combinedLevel. For example, 5, 5, 5, 5 and 5 with
                        // combinedLevel 25 give 50, while five exact zeros leave 0.
                        r1 = r1+r2+r3+r4+r5 + owner.combinedLevel;
                    }

                    double g1 = sample1 * owner.weightGreen;
                    double g2 = sample2 * owner.weightMagenta;
                    double g3 = sample3 * owner.weightSecondary;
                    double g4 = sample4 * owner.weightQuinary;
                    double g5 = sample5 * owner.weightOctonary;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0 && g4 == 0.0 && g5 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+g4+g5 + owner.combinedLevel;
                    }

                    double b1 = sample1 * owner.weightBlue;
                    double b2 = sample2 * owner.weightYellow;
                    double b3 = sample3 * owner.weightTertiary;
                    double b4 = sample4 * owner.weightSenary;
                    double b5 = sample5 * owner.weightNonary;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0 && b4 == 0.0 && b5 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+b4+b5 + owner.combinedLevel;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.hasFractions) {
                        double y1 = sample1 * owner.fractionG;
                        double y2 = sample2 * owner.fractionH;
                        double y3 = sample3 * owner.fractionI;
                        double y4 = sample4 * owner.fractionJ;
                        // fractionK adds the fifth image to the fraction term, which stays 0 only
                        // if all five products are 0.
                        double y5 = sample5 * owner.fractionK;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0 && y4 == 0.0 && y5 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3+y4+y5;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampToRange(r1, owner.maxValue);
                        xyz[1] = owner.clampToRange(g1, owner.maxValue);
                        xyz[2] = owner.clampToRange(b1, owner.maxValue);

                        /* Adjust the intensity and convert back to RGB */

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        // The residual blend again uses combinedLevel, so changing the level in
                        // one branch without the others would make outputs for different image
                        // counts inconsistent.
                        y1 = y1 + owner.residualFraction*(xyz[2]-owner.combinedLevel);
                        xyz[2] = owner.clampToRange(y1+owner.combinedLevel, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(xyz[0], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(xyz[1], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */


                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(r1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(g1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(b1, owner.maxValue));
                    }
                }
            }
        }
        else if (owner.imageCount == 6) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image. */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns */

                for (int col = 0; col < owner.widths[0]; col++) {

                    /* Read the source pixel values. */
                   double sample1 = ((BufferedImage)owner.firstEntry[1]).getRaster().
                     getSampleDouble(col,row,0);
                    double sample2 = ((BufferedImage)owner.secondEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample3 = ((BufferedImage)owner.thirdEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample4 = ((BufferedImage)owner.fourthEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample5 = ((BufferedImage)owner.fifthEntry[1]).getRaster().
                      getSampleDouble(col,row,0);
                    // The sixth source comes from sixthEntry; it is read only when imageCount is
                    // 6.
                    double sample6 = ((BufferedImage)owner.sixthEntry[1]).getRaster().
                     getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.smoothA*(sample1 - owner.offset1*owner.channelLevel1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.smoothB*(sample2 - owner.offset2*owner.channelLevel2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.smoothC*(sample3 - owner.offset3*owner.channelLevel3);
                    }
                    if (sample4 != 0.0)
                    {
                        sample4 = owner.smoothD*(sample4 - owner.offset4*owner.channelLevel4);
                    }
                    if (sample5 != 0.0)
                    {
                        sample5 = owner.smoothE*(sample5 - owner.offset5*owner.channelLevel5);
                    }
                    if (sample6 != 0.0)
                    {
                        // The sixth image uses smoothF, offset6 and channelLevel6, under the same
                        // skip-on-zero rule as the others.
                        sample6 = owner.smoothF*(sample6 - owner.offset6*owner.channelLevel6);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.weightRed;
                    double r2 = sample2 * owner.weightCyan;
                    double r3 = sample3 * owner.weightGray;
                    double r4 = sample4 * owner.weightQuaternary;
                    double r5 = sample5 * owner.weightSeptenary;
                    // The sixth image adds to red through weightDenary, to green through
                    // weightUndenary and to blue through weightDuodenary.
                    double r6 = sample6 * owner.weightDenary;
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0 && r4 == 0.0 && r5 == 0.0 && r6 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        // Six terms plus combinedLevel, added once. For example, terms summing to
                        // 90 with combinedLevel 25 give 115, and all six exact zeros leave 0.
                        r1 = r1+r2+r3+r4+r5+r6 + owner.combinedLevel;
                    }

                    double g1 = sample1 * owner.weightGreen;
                    double g2 = sample2 * owner.weightMagenta;
                    double g3 = sample3 * owner.weightSecondary;
                    double g4 = sample4 * owner.weightQuinary;
                    double g5 = sample5 * owner.weightOctonary;
                    double g6 = sample6 * owner.weightUndenary;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0 && g4 == 0.0 && g5 == 0.0 && g6 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+g4+g5+g6 + owner.combinedLevel;
                    }

                    double b1 = sample1 * owner.weightBlue;
                    double b2 = sample2 * owner.weightYellow;
                    double b3 = sample3 * owner.weightTertiary;
                    double b4 = sample4 * owner.weightSenary;
                    double b5 = sample5 * owner.weightNonary;
                    double b6 = sample6 * owner.weightDuodenary;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0 && b4 == 0.0 && b5 == 0.0 && b6 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+b4+b5+b6 + owner.combinedLevel;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.hasFractions) {
                        double y1 = sample1 * owner.fractionG;
                        double y2 = sample2 * owner.fractionH;
                        double y3 = sample3 * owner.fractionI;
                        double y4 = sample4 * owner.fractionJ;
                        double y5 = sample5 * owner.fractionK;
                        // fractionL adds the sixth image, completing a fraction term made of six
                        // products under the all-zero rule.
                        double y6 = sample6 * owner.fractionL;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0 && y4 == 0.0 && y5 == 0.0 && y6 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3+y4+y5+y6;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampToRange(r1, owner.maxValue);
                        xyz[1] = owner.clampToRange(g1, owner.maxValue);
                        xyz[2] = owner.clampToRange(b1, owner.maxValue);

                        /* Adjust the intensity and convert back to RGB */
                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        // Same residual blend as the other branches. With residualFraction 1 and a
                        // fraction term of 0, the third component comes back unchanged apart from
                        // the clampToRange call below.
                        y1 = y1 + owner.residualFraction*(xyz[2]-owner.combinedLevel);
                        xyz[2] = owner.clampToRange(y1+owner.combinedLevel, owner.maxValue);

                        // The returned triple supplies bands 0, 1 and 2, each passed through
                        // clampToRange once more before it is written.
                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(xyz[0], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(xyz[1], owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.combinedImage.getRaster().setSample(col, row, 0, owner.clampToRange(r1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 1, owner.clampToRange(g1, owner.maxValue));
                        owner.combinedImage.getRaster().setSample(col, row, 2, owner.clampToRange(b1, owner.maxValue));
                    }
                }
            }
        }

        // Always returns null, including when imageCount is outside 0 to 6, in which case no pixel
        // is written. The result carries no data; done uses get only to rethrow failures.
        return null;
    }

    /**
     * Reports errors thrown by the background computation.
     */

    @Override
    public void done() {
        // get rethrows anything processRows threw, wrapped in ExecutionException, such as an
        // out-of-bounds raster read, a null or non-BufferedImage entry, or a null combinedImage.
        // Interruption and cancellation are caught and dropped with no message.
        try {
            get();
        }
        catch (InterruptedException e){
        }
        catch (ExecutionException e) {
            // The dialog receives the wrapping ExecutionException together with a fixed label
            // string, not the name of the class or the rows that failed.
            WorkerErrorDialog.showWorkerError(e,
                                              new String("CombineNewBufferedImageWorker"));
        }
        catch (CancellationException e){
        }
    }

    /**
     * Runs the row conversion in the background.
     * @return null
     */
	@Override
	protected Object doInBackground() {
		// Only this call runs on the SwingWorker background thread. processRows touches no Swing
		// component, only owner's images and fields, and the null it returns becomes the result
		// that get reads in done.
		return this.processRows();
	}
}
