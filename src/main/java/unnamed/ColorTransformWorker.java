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
     * startRow is inclusive and endRow exclusive. Workers given ranges such as [0, 100) and [100,
     * 200) write disjoint rows of the shared output raster.
     */
    private int startRow;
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
    	// The worker reads its images and parameters from owner on every pixel. Changing owner's
    	// fields while the worker runs changes the results partway through.
    	this.owner = owner;
        this.startRow = startRow;
        this.endRow = endRow;
        
    }

    /**
     * Worker process for converting rows startRow to endRow.
     */
    protected Void processRows() {
    	
        /* Check which mode we are called with, ints are from 0 to 6. */
        if (owner.mode == 0) {
        /* Nothing to do for mode 0 */
        }
        else if (owner.mode == 1) {

            /* Create storage for three color components of the pixel */
            double[] rgb = new double[3];

            /* One input image. */

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns */

                for (int col = 0; col < owner.width; col++) {

                    /* Read the source pixel values */
                    double sample1 = ((BufferedImage)owner.sources1[1]).
                      getRaster().getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        // A sample of exactly 0.0 skips the gain and black-level step, so empty
                        // pixels stay at 0 instead of going negative. For example, with gain1 = 2,
                        // blackLevel1 = 0.1 and pedestal1 = 100, a sample of 50 becomes 2*(50 -
                        // 10) = 80, while a sample of 0 stays 0 rather than becoming -20.
                        sample1 = owner.gain1*(sample1 - owner.blackLevel1*owner.pedestal1);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.out1Coeff1;
                    // A product of exactly 0.0 leaves the channel at 0, so black input maps to
                    // black output even when pedestal1 is nonzero.
                    if (r1 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        // In the single-image mode the offset added to each channel is pedestal1,
                        // not sumOffset. A channel whose product is exactly zero gets no offset,
                        // so it stays 0 after clamping.
                        r1 = r1 + owner.pedestal1;
                    }

                    double g1 = sample1 * owner.out2Coeff1;
                    if (g1 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1 + owner.pedestal1;
                    }

                    double b1 = sample1 * owner.out3Coeff1;
                    if (b1 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1 + owner.pedestal1;
                    }

                    /*
                      If a CTF is to be applied, add the weighted luma to the
                      intensity of the HCY color coordinates.
                    */

                    if (owner.convertToRgb) {

                        // The luma term for a single image is the scaled sample times lumaWeight1.
                        // Any offset is applied only after it is combined with the HCY intensity.
                        double y1 = sample1 * owner.lumaWeight1;
                        if (y1 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1;
                        }

                        /* Clamp the components before converting to HCY. */
                        rgb[0] = owner.clampSample(r1, owner.maxValue);
                        // The channels are bounded by owner.maxValue before the forward
                        // conversion, so out-of-range sums from large gains or coefficients do not
                        // reach it.
                        rgb[1] = owner.clampSample(g1, owner.maxValue);
                        rgb[2] = owner.clampSample(b1, owner.maxValue);

                        // The result is reassigned because rgbToHcy returns an array. The next
                        // pixel writes into whatever array this returns, so the reuse depends on
                        // its length being at least three.
                        rgb = ColorSpaceMatrices.rgbToHcy(rgb);
                        // Weighted luma is combined with the HCY intensity after pedestal1 is
                        // removed from it. For example, with lumaScale = 0.5, y1 = 40, intensity
                        // 120 and pedestal1 = 20, the new y1 is 40 + 0.5*100 = 90. The pedestal is
                        // added back on the next line.
                        y1 = y1 + owner.lumaScale*(rgb[2]-owner.pedestal1);
                        // Only the intensity component, index 2, is replaced. Hue and chroma from
                        // rgbToHcy pass through unchanged to the inverse conversion.
                        rgb[2] = owner.clampSample(y1+owner.pedestal1, owner.maxValue);

                        // The inverse conversion takes maxValue as well. Its outputs are clamped
                        // again at write time, because altering intensity can push a channel
                        // outside the range.
                        rgb = HcyColorConverter.xyzToRgb(rgb, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(rgb[0], owner.maxValue));
                        // Bands 0, 1 and 2 of owner.output receive the channels in the order the
                        // inverse conversion returns them.
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(rgb[1], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(rgb[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(r1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(g1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(b1, owner.maxValue));
                    }
                }
            }
        }
        /* Now the color mode with two input images. */

        else if (owner.mode == 2) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.width; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.sources1[1]).getRaster().
                     getSampleDouble(col,row,0);
                    // Every source image is read at the same (col, row) as the first. Each one
                    // must therefore be at least as large as the range this worker loops over, or
                    // getSampleDouble will throw.
                    double sample2 = ((BufferedImage)owner.sources2[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        // Each source has its own gain, black level and pedestal. Index n of these
                        // fields always pairs with source n.
                        sample1 = owner.gain1*(sample1 - owner.blackLevel1*owner.pedestal1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.gain2*(sample2 - owner.blackLevel2*owner.pedestal2);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.out1Coeff1;
                    double r2 = sample2 * owner.out1Coeff2;
                    // The offset is added only when at least one weighted term is nonzero. If
                    // every term is exactly 0.0, the channel stays 0 and sumOffset does not lift
                    // black pixels. Terms that cancel each other, such as +5 and -5, still get the
                    // offset, because each term is tested on its own.
                    if (r1 == 0.0 && r2 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        // With sumOffset = 16, r1 = 30 and r2 = 20, the channel becomes 66 before
                        // clamping.
                        r1 = r1+r2+owner.sumOffset;
                    }

                    double g1 = sample1 * owner.out2Coeff1;
                    double g2 = sample2 * owner.out2Coeff2;
                    if (g1 == 0.0 && g2 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+owner.sumOffset;
                    }

                    double b1 = sample1 * owner.out3Coeff1;
                    double b2 = sample2 * owner.out3Coeff2;
                    if (b1 == 0.0 && b2 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+owner.sumOffset;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.convertToRgb) {
                        // The weighted luma follows the same all-zero rule as the channels: it
                        // stays 0 only when every per-image term is exactly 0.0. No offset is
                        // added to the sum at this point.
                        double y1 = sample1 * owner.lumaWeight1;
                        double y2 = sample2 * owner.lumaWeight2;
                        if (y1 == 0.0 && y2 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampSample(r1, owner.maxValue);
                        xyz[1] = owner.clampSample(g1, owner.maxValue);
                        xyz[2] = owner.clampSample(b1, owner.maxValue);

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        // In the multi-image modes, sumOffset plays the role that pedestal1 plays
                        // in mode 1. It is removed from the intensity before scaling, then
                        // restored on the next line. For example, with lumaScale = 1, y1 = 10,
                        // intensity 80 and sumOffset 16, y1 becomes 74, and the stored intensity
                        // is 90 before clamping.
                        y1 = y1 + owner.lumaScale*(xyz[2]-owner.sumOffset);
                        // Intensity is clamped here before the inverse conversion. Its three
                        // outputs are clamped again when written.
                        xyz[2] = owner.clampSample(y1+owner.sumOffset, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(xyz[0], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(xyz[1], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(r1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(g1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(b1, owner.maxValue));
                    }
                }
            }
        }

        else if (owner.mode == 3) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.width; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.sources1[1]).getRaster().
                     getSampleDouble(col,row,0);
                    double sample2 = ((BufferedImage)owner.sources2[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample3 = ((BufferedImage)owner.sources3[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.gain1*(sample1 - owner.blackLevel1*owner.pedestal1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.gain2*(sample2 - owner.blackLevel2*owner.pedestal2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.gain3*(sample3 - owner.blackLevel3*owner.pedestal3);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.out1Coeff1;
                    double r2 = sample2 * owner.out1Coeff2;
                    double r3 = sample3 * owner.out1Coeff3;
                    // This is the three-image form of the same all-zero test. The offset is
                    // skipped only when all three weighted terms are exactly zero.
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        r1 = r1+r2+r3+owner.sumOffset;
                    }

                    double g1 = sample1 * owner.out2Coeff1;
                    double g2 = sample2 * owner.out2Coeff2;
                    double g3 = sample3 * owner.out2Coeff3;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+owner.sumOffset;
                    }

                    double b1 = sample1 * owner.out3Coeff1;
                    double b2 = sample2 * owner.out3Coeff2;
                    double b3 = sample3 * owner.out3Coeff3;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+owner.sumOffset;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.convertToRgb) {
                        double y1 = sample1 * owner.lumaWeight1;
                        double y2 = sample2 * owner.lumaWeight2;
                        double y3 = sample3 * owner.lumaWeight3;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampSample(r1, owner.maxValue);
                        xyz[1] = owner.clampSample(g1, owner.maxValue);
                        xyz[2] = owner.clampSample(b1, owner.maxValue);

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        y1 = y1 + owner.lumaScale*(xyz[2]-owner.sumOffset);
                        xyz[2] = owner.clampSample(y1+owner.sumOffset, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(xyz[0], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(xyz[1], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(r1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(g1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(b1, owner.maxValue));
                    }
                }
            }
        }
        else if (owner.mode == 4) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.widths[0]; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.sources1[1]).getRaster().
                     getSampleDouble(col,row,0);
                    double sample2 = ((BufferedImage)owner.sources2[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample3 = ((BufferedImage)owner.sources3[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample4 = ((BufferedImage)owner.sources4[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.gain1*(sample1 - owner.blackLevel1*owner.pedestal1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.gain2*(sample2 - owner.blackLevel2*owner.pedestal2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.gain3*(sample3 - owner.blackLevel3*owner.pedestal3);
                    }
                    if (sample4 != 0.0)
                    {
                        sample4 = owner.gain4*(sample4 - owner.blackLevel4*owner.pedestal4);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.out1Coeff1;
                    double r2 = sample2 * owner.out1Coeff2;
                    double r3 = sample3 * owner.out1Coeff3;
                    double r4 = sample4 * owner.out1Coeff4;
                    // This is the four-image form of the all-zero test. From this mode on, columns
                    // are bounded by owner.widths[0] rather than owner.width.
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0 && r4 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        r1 = r1+r2+r3+r4+owner.sumOffset;
                    }

                    double g1 = sample1 * owner.out2Coeff1;
                    double g2 = sample2 * owner.out2Coeff2;
                    double g3 = sample3 * owner.out2Coeff3;
                    double g4 = sample4 * owner.out2Coeff4;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0 && g4 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+g4+owner.sumOffset;
                    }

                    double b1 = sample1 * owner.out3Coeff1;
                    double b2 = sample2 * owner.out3Coeff2;
                    double b3 = sample3 * owner.out3Coeff3;
                    double b4 = sample4 * owner.out3Coeff4;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0 && b4 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+b4+owner.sumOffset;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.convertToRgb) {
                        double y1 = sample1 * owner.lumaWeight1;
                        double y2 = sample2 * owner.lumaWeight2;
                        double y3 = sample3 * owner.lumaWeight3;
                        double y4 = sample4 * owner.lumaWeight4;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0 && y4 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3+y4;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampSample(r1, owner.maxValue);
                        xyz[1] = owner.clampSample(g1, owner.maxValue);
                        xyz[2] = owner.clampSample(b1, owner.maxValue);

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        y1 = y1 + owner.lumaScale*(xyz[2]-owner.sumOffset);
                        xyz[2] = owner.clampSample(y1+owner.sumOffset, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(xyz[0], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(xyz[1], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(r1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(g1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(b1, owner.maxValue));
                    }
                }
            }
        }
        else if (owner.mode == 5) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image. */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns. */

                for (int col = 0; col < owner.widths[0]; col++) {

                    /* Read the source pixel values */
                   double sample1 = ((BufferedImage)owner.sources1[1]).getRaster().
                     getSampleDouble(col,row,0);
                    double sample2 = ((BufferedImage)owner.sources2[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample3 = ((BufferedImage)owner.sources3[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample4 = ((BufferedImage)owner.sources4[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample5 = ((BufferedImage)owner.sources5[1]).getRaster().
                      getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.gain1*(sample1 - owner.blackLevel1*owner.pedestal1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.gain2*(sample2 - owner.blackLevel2*owner.pedestal2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.gain3*(sample3 - owner.blackLevel3*owner.pedestal3);
                    }
                    if (sample4 != 0.0)
                    {
                        sample4 = owner.gain4*(sample4 - owner.blackLevel4*owner.pedestal4);
                    }
                    if (sample5 != 0.0)
                    {
                        sample5 = owner.gain5*(sample5 - owner.blackLevel5*owner.pedestal5);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.out1Coeff1;
                    double r2 = sample2 * owner.out1Coeff2;
                    double r3 = sample3 * owner.out1Coeff3;
                    double r4 = sample4 * owner.out1Coeff4;
                    double r5 = sample5 * owner.out1Coeff5;
                    // This is the five-image form of the all-zero test. It is repeated separately
                    // for the green and blue channels, and for luma.
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0 && r4 == 0.0 && r5 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        r1 = r1+r2+r3+r4+r5 + owner.sumOffset;
                    }

                    double g1 = sample1 * owner.out2Coeff1;
                    double g2 = sample2 * owner.out2Coeff2;
                    double g3 = sample3 * owner.out2Coeff3;
                    double g4 = sample4 * owner.out2Coeff4;
                    double g5 = sample5 * owner.out2Coeff5;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0 && g4 == 0.0 && g5 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+g4+g5 + owner.sumOffset;
                    }

                    double b1 = sample1 * owner.out3Coeff1;
                    double b2 = sample2 * owner.out3Coeff2;
                    double b3 = sample3 * owner.out3Coeff3;
                    double b4 = sample4 * owner.out3Coeff4;
                    double b5 = sample5 * owner.out3Coeff5;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0 && b4 == 0.0 && b5 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+b4+b5 + owner.sumOffset;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.convertToRgb) {
                        double y1 = sample1 * owner.lumaWeight1;
                        double y2 = sample2 * owner.lumaWeight2;
                        double y3 = sample3 * owner.lumaWeight3;
                        double y4 = sample4 * owner.lumaWeight4;
                        double y5 = sample5 * owner.lumaWeight5;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0 && y4 == 0.0 && y5 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3+y4+y5;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampSample(r1, owner.maxValue);
                        xyz[1] = owner.clampSample(g1, owner.maxValue);
                        xyz[2] = owner.clampSample(b1, owner.maxValue);

                        /* Adjust the intensity and convert back to RGB */

                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        y1 = y1 + owner.lumaScale*(xyz[2]-owner.sumOffset);
                        xyz[2] = owner.clampSample(y1+owner.sumOffset, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(xyz[0], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(xyz[1], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */


                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(r1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(g1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(b1, owner.maxValue));
                    }
                }
            }
        }
        else if (owner.mode == 6) {

            /* Create storage for three color components of the pixel. */
            double[] xyz = new double[3];

            /* Loop over all selected rows in the source image. */

            for (int row = startRow; row < endRow; row++) {

                /* Loop over all columns */

                for (int col = 0; col < owner.widths[0]; col++) {

                    /* Read the source pixel values. */
                   double sample1 = ((BufferedImage)owner.sources1[1]).getRaster().
                     getSampleDouble(col,row,0);
                    double sample2 = ((BufferedImage)owner.sources2[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample3 = ((BufferedImage)owner.sources3[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample4 = ((BufferedImage)owner.sources4[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample5 = ((BufferedImage)owner.sources5[1]).getRaster().
                      getSampleDouble(col,row,0);
                    double sample6 = ((BufferedImage)owner.sources6[1]).getRaster().
                     getSampleDouble(col,row,0);

                    /* Scale and offset the pixel values. */

                    if (sample1 != 0.0)
                    {
                        sample1 = owner.gain1*(sample1 - owner.blackLevel1*owner.pedestal1);
                    }
                    if (sample2 != 0.0)
                    {
                        sample2 = owner.gain2*(sample2 - owner.blackLevel2*owner.pedestal2);
                    }
                    if (sample3 != 0.0)
                    {
                        sample3 = owner.gain3*(sample3 - owner.blackLevel3*owner.pedestal3);
                    }
                    if (sample4 != 0.0)
                    {
                        sample4 = owner.gain4*(sample4 - owner.blackLevel4*owner.pedestal4);
                    }
                    if (sample5 != 0.0)
                    {
                        sample5 = owner.gain5*(sample5 - owner.blackLevel5*owner.pedestal5);
                    }
                    if (sample6 != 0.0)
                    {
                        sample6 = owner.gain6*(sample6 - owner.blackLevel6*owner.pedestal6);
                    }

                    /*
                      Convert to RGB
                    */

                    double r1 = sample1 * owner.out1Coeff1;
                    double r2 = sample2 * owner.out1Coeff2;
                    double r3 = sample3 * owner.out1Coeff3;
                    double r4 = sample4 * owner.out1Coeff4;
                    double r5 = sample5 * owner.out1Coeff5;
                    double r6 = sample6 * owner.out1Coeff6;
                    // This is the six-image form of the all-zero test. Every source's weighted
                    // term must be exactly zero for the channel to stay 0.
                    if (r1 == 0.0 && r2 == 0.0 && r3 == 0.0 && r4 == 0.0 && r5 == 0.0 && r6 == 0.0) {
                        r1 = 0.0;
                    }
                    else {
                        r1 = r1+r2+r3+r4+r5+r6 + owner.sumOffset;
                    }

                    double g1 = sample1 * owner.out2Coeff1;
                    double g2 = sample2 * owner.out2Coeff2;
                    double g3 = sample3 * owner.out2Coeff3;
                    double g4 = sample4 * owner.out2Coeff4;
                    double g5 = sample5 * owner.out2Coeff5;
                    double g6 = sample6 * owner.out2Coeff6;
                    if (g1 == 0.0 && g2 == 0.0 && g3 == 0.0 && g4 == 0.0 && g5 == 0.0 && g6 == 0.0) {
                        g1 = 0.0;
                    }
                    else {
                        g1 = g1+g2+g3+g4+g5+g6 + owner.sumOffset;
                    }

                    double b1 = sample1 * owner.out3Coeff1;
                    double b2 = sample2 * owner.out3Coeff2;
                    double b3 = sample3 * owner.out3Coeff3;
                    double b4 = sample4 * owner.out3Coeff4;
                    double b5 = sample5 * owner.out3Coeff5;
                    double b6 = sample6 * owner.out3Coeff6;
                    if (b1 == 0.0 && b2 == 0.0 && b3 == 0.0 && b4 == 0.0 && b5 == 0.0 && b6 == 0.0) {
                        b1 = 0.0;
                    }
                    else {
                        b1 = b1+b2+b3+b4+b5+b6 + owner.sumOffset;
                    }

                    /* If a CTF is to be applied... */

                    if (owner.convertToRgb) {
                        double y1 = sample1 * owner.lumaWeight1;
                        double y2 = sample2 * owner.lumaWeight2;
                        double y3 = sample3 * owner.lumaWeight3;
                        double y4 = sample4 * owner.lumaWeight4;
                        double y5 = sample5 * owner.lumaWeight5;
                        double y6 = sample6 * owner.lumaWeight6;
                        if (y1 == 0.0 && y2 == 0.0 && y3 == 0.0 && y4 == 0.0 && y5 == 0.0 && y6 == 0.0) {
                            y1 = 0.0;
                        }
                        else {
                            y1 = y1+y2+y3+y4+y5+y6;
                        }

                        /* Clamp the components before converting to HCY. */
                        xyz[0] = owner.clampSample(r1, owner.maxValue);
                        xyz[1] = owner.clampSample(g1, owner.maxValue);
                        xyz[2] = owner.clampSample(b1, owner.maxValue);

                        /* Adjust the intensity and convert back to RGB */
                        xyz = ColorSpaceMatrices.rgbToHcy(xyz);
                        y1 = y1 + owner.lumaScale*(xyz[2]-owner.sumOffset);
                        xyz[2] = owner.clampSample(y1+owner.sumOffset, owner.maxValue);

                        xyz = HcyColorConverter.xyzToRgb(xyz, owner.maxValue);

                        /* Write the clamped RGB values */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(xyz[0], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(xyz[1], owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(xyz[2], owner.maxValue));
                    }
                    else {
                        /* Write output values directly -- simple case */

                        owner.output.getRaster().setSample(col, row, 0, owner.clampSample(r1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 1, owner.clampSample(g1, owner.maxValue));
                        owner.output.getRaster().setSample(col, row, 2, owner.clampSample(b1, owner.maxValue));
                    }
                }
            }
        }

        // Any mode outside 1 through 6 falls through all branches and writes nothing, just like
        // mode 0.
        return null;
    }

    /**
     * Reports errors thrown by the background computation.
     */

    @Override
    public void done() {
        // get() rethrows a failure from processRows wrapped in an ExecutionException, which is the
        // only case reported here.
        try {
            get();
        }
        catch (InterruptedException e){
        }
        catch (ExecutionException e) {
            // Interruption and cancellation are ignored silently. Only an exception thrown inside
            // the background computation reaches the error dialog.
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
		// All the work runs off the event thread. done() then runs on the event thread, where it
		// can safely show the dialog.
		return this.processRows();
	}
}
