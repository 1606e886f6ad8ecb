/*
 * Adjusts the colors of a band of image rows in place, as a background SwingWorker task. For each
 * pixel it reads three bands from the image in caller.data[1] and converts them to an hcY vector.
 * HueWeightTable supplies five hue-index and weight pairs, and the worker sums red-cyan,
 * green-magenta, blue-yellow, saturation and luma adjustments from the panel settings of each
 * active matching channel. RGB shifts are applied first; saturation and luma are then scaled in
 * hcY and converted back. Only pixels touched by some setting are written back, and cancellation
 * is polled between steps.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

class PixelAdjustWorker
extends SwingWorker {

    private int startRow;
    private int endRow;
    /**
     * Shared source of the image, its width, the per-channel panel settings, activeChannels and
     * amount. This worker writes only its own rows into that image, so workers given disjoint row
     * ranges modify disjoint pixels.
     */
    final SelectiveColorWorker caller;

    /* processes the rows from startRow (inclusive) to endRow (exclusive) */
    PixelAdjustWorker(SelectiveColorWorker caller, int startRow, int endRow) {
        super();
        this.caller = caller;
        this.startRow = startRow;
        this.endRow = endRow;
    }

    protected File[] processRows() {

        double rgb[] = new double[3];
        /**
         * color space conversion result
         */
        double hcY[];
        int targetHue = 0;
        int interpretedTargetHue = 0;
        int nextHue = 0;
        int interpretedNextHue = 0;
        double thirdHue = 0;
        double samples = 0;
        /**
         * pairs of hue index and hue weight
         */
        Object result[] = null;

        // Rows are visited in order, and each row is processed across the full width given by
        // caller.imageWidth.
        for (int row = startRow; row < endRow; row++) {
            for (int column = 0; column < caller.imageWidth; column++) {
                // Returning on cancel leaves the pixels already written in earlier rows and
                // columns modified.
                if (isCancelled()) {
                    return null;
                }
                rgb[0] = ((BufferedImage) caller.data[1]).getRaster()
                .getSampleDouble(column, row, 0);
                rgb[1] = ((BufferedImage) caller.data[1]).getRaster()
                .getSampleDouble(column, row, 1);
                rgb[2] = ((BufferedImage) caller.data[1]).getRaster()
                .getSampleDouble(column, row, 2);
                if (isCancelled()) {
                    return null;
                }
                // The code below reads this array at index 0 (hue in degrees, compared against 0
                // to 360), 1 (the term scaled by saturation settings), 2 (the luma term) and 5
                // (the magnitude used for RGB shifts).
                hcY = ColorSpaceMatrices.rgbToHcy(rgb);
                if (isCancelled()) {
                    return null;
                }
                // Even positions hold hue indices, which are matched against channels 0 to 7; odd
                // positions hold their double weights. Five pairs are read, so at least ten
                // entries are expected.
                result = HueWeightTable.hueWeights(hcY);
                if (isCancelled()) {
                    return null;
                }
                // Hue falloff factors default to 1.0, meaning full strength. They are declared per
                // pixel, so a value set for one hue entry carries over into later entries of the
                // same pixel.
                double redCyanMod = 1.0;

                double greenMagentaMod = 1.0;

                double blueYellowMod = 1.0;

                double fullSat = 0.0;
                double fullLum = 0.0;

                double redCyanAdjustment = 0.0;

                double greenMagentaAdjustment = 0.0;

                double blueYellowAdjustment = 0.0;

                /* fades the adjustment in and out at the edges of the luma range */
                double targetWeight = 0.0;

                // pixelChanged gates the write-back at the end; the other three flags choose which
                // of the RGB and hcY steps run below.
                boolean pixelChanged = false;

                boolean rgbChanged = false;

                boolean satChanged = false;

                boolean lumChanged = false;

                if (isCancelled()) {
                    return null;
                }
                // Zero-weight pairs are skipped. For a nonzero pair, the inner loop finds the
                // channel whose number equals the hue index; the break ends that loop once an
                // active channel has been handled.
                for (int w = 0; w < 5; w++) {
                    if ((double) (result[w*2 + 1]) != 0) {
                        for (int c = 0; c < 8; c++) {/*c for colors*/
                            if ((int) (result[w*2]) == c) {
                                if (caller.activeChannels[c]) {

                                    // Luma outside the range from low*amount to high*amount gives
                                    // weight 0. Inside the range the weight is 1, except within
                                    // 0.000001*amount of either bound, where it ramps linearly.
                                    // With low 0.2, high 0.8 and amount 1, a luma of 0.2000005
                                    // gives 0.5 and a luma of 0.5 gives 1. The weight is
                                    // reassigned for each matched entry, so the last entry wins.
                                    if ((hcY[2] < caller.panel.lowValues[c]*caller.amount
                                         | hcY[2] > caller.panel.highValues[c]*caller.amount)) {
                                        targetWeight = 0.0;
                                    } else if (hcY[2] >= caller.panel.lowValues[c]*caller.amount
                                    & hcY[2] <= caller.panel.highValues[c]*caller.amount) {
                                        targetWeight = 1.0;
                                        if (hcY[2] < caller.panel.lowValues[c]*caller.amount
                                        + 0.000001*caller.amount) {
                                            targetWeight = (hcY[2] - caller.panel.lowValues[c]*caller.amount)
                                            / (0.000001*caller.amount);
                                        } else if (hcY[2] > caller.panel.highValues[c]*caller.amount
                                        - 0.000001*caller.amount) {
                                            targetWeight = 1 - (hcY[2] - (caller.panel.highValues[c]*caller.amount
                                            - 0.000001*caller.amount)) / (0.000001*caller.amount);
                                        }
                                    }

                                    if (caller.panel.redCyanValues[c] != 0.0) {
                                        rgbChanged = true;
                                        pixelChanged = true;
                                        // A positive setting scales hues between 120 and 240 by
                                        // their distance from 180 over 60: hue 150 gives 0.5 and
                                        // hue 180 gives 0. A negative setting scales hues below 60
                                        // or above 300 by their distance from 0 or 360, so hue 30
                                        // gives 0.5.
                                        if (caller.panel.redCyanValues[c] > 0.0
                                        && hcY[0] > 120.0 && hcY[0] < 240.0) {
                                            /*intensity between 0 and 1 for hue closer to 180.0*/
                                            redCyanMod = Math.abs((180.0 - hcY[0])/60.0);
                                        } else if (caller.panel.redCyanValues[c] < 0.0
                                        && (hcY[0] < 60.0 || hcY[0] > 300.0)) {
                                            if (hcY[0] < 60.0) {
                                                /*intensity between 0 and 1 for hue closer to 0.0*/
                                                redCyanMod = Math.abs(hcY[0]/60.0);
                                            } else if (hcY[0] > 300.0) {
                                                redCyanMod = Math.abs((360.0 - hcY[0])/60.0);
                                            }
                                        }
                                        // The shift is subtracted, so a positive setting lowers
                                        // band 0. With |hcY[5]| 0.4, setting 0.5, factor 1 and
                                        // weight 0.6, the sum drops by 0.12.
                                        redCyanAdjustment = redCyanAdjustment
                                        - Math.abs(hcY[5])
                                        * caller.panel.redCyanValues[c]
                                        * redCyanMod*(double) result[w*2 + 1];
                                    }
                                    // Twice cos 60° is 1 and 2/√3 times sin 60° is 1, so the
                                    // square root below equals √2·|hcY[5]·setting·factor·weight|.
                                    // Squaring drops the sign, which comes only from the negated
                                    // signum of the setting. With that product at 0.12, the sum
                                    // moves by about 0.17.
                                    if (caller.panel.greenMagentaValues[c] != 0.0) {
                                        rgbChanged = true;
                                        pixelChanged = true;
                                        // A positive setting scales hues above 240 by |300 −
                                        // hue|/60, so hue 270 gives 0.5. A negative setting scales
                                        // hues between 60 and 180 by |120 − hue|/60.
                                        if (caller.panel.greenMagentaValues[c] > 0.0 && hcY[0] > 240.0) {
                                            greenMagentaMod = Math.abs((300.0 - hcY[0])/60.0);
                                        } else if (caller.panel.greenMagentaValues[c] < 0.0
                                        && hcY[0] > 60.0 && hcY[0] < 180.0) {
                                            /*intensity between 0 and 1 for a hue closer to 120.0*/
                                            greenMagentaMod = Math.abs((120.0 - hcY[0])/60.0);
                                        }
                                        /* length of the adjustment split along the 60 degree axis */
                                        greenMagentaAdjustment = greenMagentaAdjustment
                                        - Math.signum(caller.panel.greenMagentaValues[c])
                                        * Math.sqrt(
                                        (2.0 * hcY[5]
                                        * caller.panel.greenMagentaValues[c]
                                        * Math.cos(2.0 * Math.PI/6.0)
                                        * greenMagentaMod
                                        * (double) result[w*2 + 1])
                                        * (2.0 * hcY[5]
                                        * caller.panel.greenMagentaValues[c]
                                        * Math.cos(2.0 * Math.PI/6.0)
                                        * greenMagentaMod
                                        * (double) result[w*2 + 1])
                                        +
                                        (2.0/(Math.sqrt(3.0))
                                        * hcY[5]
                                        * caller.panel.greenMagentaValues[c]
                                        * Math.sin(2.0 * Math.PI/6.0)
                                        * greenMagentaMod
                                        * (double) result[w*2 + 1])
                                        * (2.0/(Math.sqrt(3.0))
                                        * hcY[5]
                                        * caller.panel.greenMagentaValues[c]
                                        * Math.sin(2.0 * Math.PI/6.0)
                                        * greenMagentaMod
                                        * (double) result[w*2 + 1])
                                        );
                                    }
                                    // The −60° terms also square to the same √2 multiple, so for
                                    // equal inputs a blue-yellow shift has the same size as a
                                    // green-magenta one, with its direction set by the setting's
                                    // sign.
                                    if (caller.panel.blueYellowValues[c] != 0.0) {
                                        rgbChanged = true;
                                        pixelChanged = true;
                                        // A positive setting scales hues below 120 by |60 −
                                        // hue|/60; a negative setting scales hues between 180 and
                                        // 300 by |240 − hue|/60.
                                        if (caller.panel.blueYellowValues[c] > 0.0 && hcY[0] < 120) {
                                            /*intensity between 0 and 1 for a hue closer to 60.0*/
                                            blueYellowMod = Math.abs((60 - hcY[0])/60.0);
                                        } else if (caller.panel.blueYellowValues[c] < 0.0
                                        && hcY[0] > 180.0 && hcY[0] < 300.0) {
                                            /*intensity between 0 and 1 for a hue closer to 240.0*/
                                            blueYellowMod = Math.abs((240.0 - hcY[0])/60.0);
                                        }
                                        /* length of the adjustment split along the -60 degree axis */
                                        blueYellowAdjustment = blueYellowAdjustment
                                        - Math.signum(caller.panel.blueYellowValues[c])
                                        * Math.sqrt(
                                        (2.0
                                        * hcY[5]
                                        * caller.panel.blueYellowValues[c]
                                        * Math.cos(-2.0 * Math.PI/6.0)
                                        * blueYellowMod
                                        * (double) result[w*2 + 1])
                                        * (2.0 * hcY[5]
                                        * caller.panel.blueYellowValues[c]
                                        * Math.cos(-2.0 * Math.PI/6.0)
                                        * blueYellowMod
                                        * (double) result[w*2 + 1])
                                        +
                                        (2.0/(Math.sqrt(3.0))
                                        * hcY[5]
                                        * caller.panel.blueYellowValues[c]
                                        * Math.sin(-2.0 * Math.PI/6.0)
                                        * blueYellowMod
                                        * (double) result[w*2 + 1])
                                        * (2.0/(Math.sqrt(3.0))
                                        * hcY[5]
                                        * caller.panel.blueYellowValues[c]
                                        * Math.sin(-2.0 * Math.PI/6.0)
                                        * blueYellowMod
                                        * (double) result[w*2 + 1])
                                        );
                                    }
                                    // Saturation and luma settings accumulate as weight-scaled
                                    // sums over the matched hue entries and are applied to hcY
                                    // after the RGB shifts.
                                    if (caller.panel.satValues[c] != 0.0) {
                                        satChanged = true;
                                        pixelChanged = true;
                                        fullSat = (
                                        caller.panel.satValues[c]*(double) result[w*2 + 1]
                                        ) + fullSat;
                                    }
                                    if (caller.panel.lumValues[c] != 0.0) {
                                        fullLum = (
                                        caller.panel.lumValues[c]*(double) result[w*2 + 1]
                                        )
                                        + fullLum;
                                        lumChanged = true;
                                        pixelChanged = true;
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // Each accumulated shift is scaled by targetWeight and applied to one band
                // (red-cyan to band 0, green-magenta to band 1, blue-yellow to band 2), then
                // passed through ColorBalancePanel.clamp with caller.amount.
                if (rgbChanged) {
                    rgb[0] = ColorBalancePanel
                    .clamp(rgb[0] + targetWeight*redCyanAdjustment, caller.amount);
                    rgb[1] = ColorBalancePanel
                    .clamp(rgb[1] + targetWeight*greenMagentaAdjustment, caller.amount);
                    rgb[2] = ColorBalancePanel
                    .clamp(rgb[2] + targetWeight*blueYellowAdjustment, caller.amount);
                }
                if (isCancelled()) {
                    return null;
                }
                if (satChanged | lumChanged) {
                    // the rgb values changed above, so the hcY values have to be recomputed
                    if (rgbChanged) {
                        hcY = ColorSpaceMatrices.rgbToHcy(rgb);
                    }
                    // The saturation change is relative: with hcY[1] 0.5, targetWeight 1, fullSat
                    // 0.2 and amount 1, it becomes 0.6 before clamping.
                    if (satChanged & !lumChanged) {
                        hcY[1] =
                        ColorBalancePanel
                        .clamp(hcY[1]
                        + (hcY[1]
                        * targetWeight
                        * fullSat * caller.amount), caller.amount);
                    } else if (!satChanged & lumChanged) {
                        // Luma is scaled only by fullLum and amount; targetWeight is not applied
                        // to it.
                        hcY[2] = ColorBalancePanel
                        .clamp(hcY[2]
                        + (hcY[2] *
                        fullLum * caller.amount), caller.amount);
                    } else if (satChanged & lumChanged) {

                        // With both flags set, the same two updates as in the single cases run one
                        // after the other.
                        hcY[1] =
                        ColorBalancePanel
                        .clamp(hcY[1] + (hcY[1]
                        * targetWeight*fullSat * caller.amount), caller.amount);

                        hcY[2] =
                        ColorBalancePanel.clamp(
                        hcY[2] + (hcY[2] *
                        fullLum * caller.amount), caller.amount);

                    }

                    // Converting back replaces rgb with the returned array, which later pixels
                    // then reuse as their read buffer.
                    rgb = HcyColorConverter.hcyToRgb(hcY, caller.amount);
                }
                if (isCancelled()) {
                    return null;
                }
                // Untouched pixels are never written, so their samples stay exactly as read.
                if (pixelChanged) {
                    ((BufferedImage)caller.data[1]).getRaster()
                    .setSample(column,row,0,rgb[0]);
                    ((BufferedImage)caller.data[1]).getRaster()
                    .setSample(column,row,1,rgb[1]);
                    ((BufferedImage)caller.data[1]).getRaster()
                    .setSample(column,row,2,rgb[2]);
                }
            }

        }

        result = null;
        hcY = null;
        rgb = null;
        return null;

    }

    /**
     * get rethrows a failure inside processRows as an ExecutionException and reports cancellation
     * as a CancellationException; those and interruption all end here with no further action.
     */
    @Override
    public void done(){
        try {
            get();
        } catch (InterruptedException | ExecutionException
                | CancellationException e) {
        }
    }

    /**
     * Runs processRows off the event thread; its result is null on every path shown.
     */
    @Override
    protected Object doInBackground() {
        return(processRows());
    }

}
