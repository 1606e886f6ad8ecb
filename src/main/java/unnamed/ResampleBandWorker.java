package unnamed;

import javax.swing.SwingWorker;

/**
 * Resamples a range of destination rows for an ImageResamplerWorker
 * and writes them into its output raster.
 */
class ResampleBandWorker extends SwingWorker {

    /**
     * Final, so the worker always reads and writes the resampler it was created for.
     */
    final ImageResamplerWorker resampler;

    int startRow, endRow;
    double maxValue;
    boolean multiBand;

    /**
     * Creates new worker thread
     *
     * @param resampler the resampler holding source data and output raster
     * @param startRow  the first pixel row to resample
     * @param endRow the row after the last pixel row to resample
     * @param maxValue largest allowed output value
     * @param multiBand true if every band has its own transform
     */
    ResampleBandWorker(ImageResamplerWorker resampler, int startRow, int endRow, 
            double maxValue, boolean multiBand) {

        this.resampler = resampler;
        this.multiBand = multiBand;

        this.startRow = startRow;
        this.endRow = endRow;
        // Rows past the destination height are dropped; the caller's even split can overshoot the
        // last band.
        if (this.endRow > resampler.dstHeight)
            this.endRow = resampler.dstHeight;

        this.maxValue = maxValue;
    }

    /**
     * Fills interpolated pixel values of the assigned rows into the output raster.
     */
    protected Void resampleBand() {
        if (isCancelled())
            return null;

        double[] pointDst = new double[2];
        double[] pointSrc = new double[2];
        double interpolated;
        double dx, dy, fractDx, fractDy, kernelVal;
        int src_i, src_j;
        int[][] coordWindow = new int[resampler.kernelSize][2];
        double[][] extractWindow = new double[resampler.kernelSize][resampler.kernelSize];
        double[][] resampleData = new double[resampler.bandCount][resampler.dstWidth];

        // Progress starts at 5 and rows cover 5 to 95.
        setProgress(Math.min(5, 100));

        // With a single shared transform, the source point is computed once per pixel for all
        // bands.
        if (!multiBand) {
            for (int line = startRow; line < endRow; line++) {
                for (int dst_i = 0; dst_i < resampler.dstWidth; dst_i++) {
                    if (isCancelled())
                        return null;
                    pointDst[0] = dst_i; pointDst[1] = line; /* inverse transform of destination pixel */
                    DistortionUtils.inverseTransformPoint(resampler.sources[0],pointDst,pointSrc, resampler.projection, 
                            resampler.scaleX, resampler.scaleY, resampler.shiftX,	resampler.projectionParams);   
                    /* only sample points inside the source image */
                    if ((pointSrc[0] >= 0.0) && (pointSrc[0] <= resampler.srcWidth - 1) &&
                            (pointSrc[1] >= 0.0) && (pointSrc[1] <= resampler.srcHeight - 1))
                        /* generate interpolated pixel */

                    {
                        /* source sample at column src_i */
                        src_i = (int) pointSrc[0];
                        /* source sample at row src_j */
                        src_j = (int) pointSrc[1];
                        // The window centre sits at the truncated source coordinate, with
                        // centerIndex neighbours on each side.
                        coordWindow[resampler.centerIndex][0] = src_i; /* floor(sourceX) */
                        for (int x = resampler.centerIndex-1;x >= 0;x--) {/* fills coords window with neighbouring columns */
                            coordWindow[x][0] = coordWindow[x+1][0] - 1;
                            // Edge columns are repeated rather than read outside the source.
                            if (coordWindow[x][0] < 0)															/* performs bounds checking */
                                coordWindow[x][0] = 0;
                        }
                        for (int x = resampler.centerIndex+1;x < resampler.kernelSize; x++) {
                            coordWindow[x][0] = coordWindow[x-1][0] + 1;
                            // Columns beyond the right edge repeat srcWidth-1.
                            if (coordWindow[x][0] > resampler.srcWidth-1)
                                coordWindow[x][0] = resampler.srcWidth-1;
                        }
                        coordWindow[resampler.centerIndex][1] = src_j; /* floor(sourceY) */ 
                        for (int y=resampler.centerIndex-1; y>=0; y--) {/* bounds checking see above */
                            coordWindow[y][1] = coordWindow[y+1][1] - 1;
                            if (coordWindow[y][1] < 0)
                                coordWindow[y][1] = 0;
                        }
                        for (int y=resampler.centerIndex+1; y<resampler.kernelSize; y++) {
                            coordWindow[y][1] = coordWindow[y-1][1] + 1;
                            if (coordWindow[y][1] > resampler.srcHeight-1)
                                coordWindow[y][1] = resampler.srcHeight-1;
                        }
                        // dx and dy are in [0,1) since the point is non-negative here.
                        dx = pointSrc[0] - src_i;	/* distance between interpolated value and rounded point in x direction */ 
                        dy = pointSrc[1] - src_j;	/* dito in y direction */
                        for (int s=0; s<resampler.bandCount; s++) {
                            interpolated = 0;
                            kernelVal = 0;
                            for (int y=1; y<extractWindow.length; y++) {
                                // Table index example: y=2, dy=0.3 and 100 samples per unit give
                                // index 170.
                                fractDy = resampler.kernelWeights[(int) ((y-dy)*resampler.kernelSamplesPerUnit)]; /* kernel weight in y */
                                for (int x=1; x<extractWindow[0].length; x++) {
                                    /* transfer interpolation window, omit all zero values */
                                    extractWindow[y][x] = resampler.samples[s][coordWindow[y][1]][coordWindow[x][0]];
                                    // Zero samples contribute no weight, so the division averages
                                    // only non-zero neighbours.
                                    if (extractWindow[y][x] != 0) {
                                        fractDx = resampler.kernelWeights[(int) ((x-dx)*resampler.kernelSamplesPerUnit)]; /* kernel weight in x */
                                        kernelVal += fractDx*fractDy;
                                        interpolated += extractWindow[y][x]*fractDx*fractDy;
                                    } 				
                                }
                            }
                            /* normalise and clamp to [0, maxValue] */
                            if (kernelVal != 0)
                                resampleData[s][dst_i] = ImageResamplerWorker.clamp(interpolated/kernelVal, maxValue);
                            else
                                resampleData[s][dst_i] = 0;
                        }
                    }
                    /* set pixel to black since it lies off the image */
                    else 
                        for (int s=0; s<resampler.bandCount; s++)
                            resampleData[s][dst_i] = 0;
                }

                // Bands are written a whole row at a time once the row is complete.
                for (int s=0; s<resampler.bandCount; s++)
                    resampler.output.setSamples(0, line, resampler.dstWidth, 1, s, resampleData[s]);

                // Maps row progress to 5..95, e.g. a quarter of the way through gives 27.
                setProgress(Math.min((int) ((((double) line-startRow)/(double ) (endRow-startRow)) * 90 + 5), 100));
            }
        }

        else {
            // Per-band transforms: the source point is recomputed for each band because bands may
            // map differently.
            for (int line = startRow; line < endRow; line++) {
                for (int dst_i = 0; dst_i < resampler.dstWidth; dst_i++) {
                    for (int s=0; s<resampler.bandCount; s++) {
                        if (isCancelled())
                            return null;
                        pointDst[0] = dst_i; pointDst[1] = line; /* inverse transform of destination pixel */
                        // sources[s] must exist for each band index s.
                        DistortionUtils.inverseTransformPoint(resampler.sources[s],pointDst,pointSrc, resampler.projection, 
                                resampler.scaleX, resampler.scaleY, resampler.shiftX,	resampler.projectionParams);   
                        /* only sample points inside the source image */
                        if ((pointSrc[0] >= 0.0) && (pointSrc[0] <= resampler.srcWidth - 1) &&
                                (pointSrc[1] >= 0.0) && (pointSrc[1] <= resampler.srcHeight - 1))
                            /* generate interpolated pixel */

                        {
                            /* source sample at column src_i */
                            src_i = (int) pointSrc[0];
                            /* source sample at row src_j */
                            src_j = (int) pointSrc[1];
                            coordWindow[resampler.centerIndex][0] = src_i; /* floor(sourceX) */
                            for (int x = resampler.centerIndex-1;x >= 0;x--) {/* fills coords window with neighbouring columns */
                                coordWindow[x][0] = coordWindow[x+1][0] - 1;
                                if (coordWindow[x][0] < 0)															/* performs bounds checking */
                                    coordWindow[x][0] = 0;
                            }
                            for (int x = resampler.centerIndex+1;x < resampler.kernelSize; x++) {
                                coordWindow[x][0] = coordWindow[x-1][0] + 1;
                                if (coordWindow[x][0] > resampler.srcWidth-1)
                                    coordWindow[x][0] = resampler.srcWidth-1;
                            }
                            coordWindow[resampler.centerIndex][1] = src_j; /* floor(sourceY) */ 
                            for (int y=resampler.centerIndex-1; y>=0; y--) {/* bounds checking see above */
                                coordWindow[y][1] = coordWindow[y+1][1] - 1;
                                if (coordWindow[y][1] < 0)
                                    coordWindow[y][1] = 0;
                            }
                            for (int y=resampler.centerIndex+1; y<resampler.kernelSize; y++) {
                                coordWindow[y][1] = coordWindow[y-1][1] + 1;
                                if (coordWindow[y][1] > resampler.srcHeight-1)
                                    coordWindow[y][1] = resampler.srcHeight-1;
                            }
                            dx = pointSrc[0] - src_i;	/* distance between interpolated value and rounded point in x direction */ 
                            dy = pointSrc[1] - src_j;	/* dito in y direction */
                            interpolated = 0;
                            kernelVal = 0;
                            for (int y=1; y<extractWindow.length; y++) {
                                fractDy = resampler.kernelWeights[(int) ((y-dy)*resampler.kernelSamplesPerUnit)]; /* kernel weight in y */
                                for (int x=1; x<extractWindow[0].length; x++) {
                                    /* transfer interpolation window, omit all zero values */
                                    extractWindow[y][x] = resampler.samples[s][coordWindow[y][1]][coordWindow[x][0]];
                                    if (extractWindow[y][x] != 0) {
                                        fractDx = resampler.kernelWeights[(int) ((x-dx)*resampler.kernelSamplesPerUnit)]; /* kernel weight in x */
                                        kernelVal += fractDx*fractDy;
                                        interpolated += extractWindow[y][x]*fractDx*fractDy;
                                    } 				
                                }
                            }
                            /* normalise and clamp to [0, maxValue] */
                            if (kernelVal != 0)
                                resampleData[s][dst_i] = ImageResamplerWorker.clamp(interpolated/kernelVal, maxValue);
                            else
                                resampleData[s][dst_i] = 0;
                        }
                        /* set pixel to black since it lies off the image */
                        else 
                            resampleData[s][dst_i] = 0;
                    }
                }

                // Written after all bands of the row are filled.
                for (int s=0; s<resampler.bandCount; s++)
                    resampler.output.setSamples(0, line, resampler.dstWidth, 1, s, resampleData[s]);

                setProgress(Math.min((int) ((((double) line-startRow)/(double ) (endRow-startRow)) * 90 + 5), 100));
            }
        }
        if (isCancelled())
            return null;
        // Full progress is reported only when the run was not cancelled.
        setProgress(Math.min(100, 100));

        extractWindow = null;
        coordWindow = null;
        pointDst = null;
        pointSrc = null;
        resampleData = null;
        return null;
    }

    @Override
    protected Object doInBackground() {
        return resampleBand();
    }

}
