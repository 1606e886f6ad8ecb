package unnamed;

import javax.swing.SwingWorker;

/**
 * Resamples a range of destination rows for a MitchellNetravaliResampler.
 *
 *<p> If the resampler has clamping to range enabled, each interpolated value
 *is clamped to the smallest and largest value of the nearest source pixels.
 *Every value is finally clamped to the range [0, maxValue].
 */
class ClampedResampleBandWorker extends SwingWorker {

	/**
	 * Kept final so every row worker reads the same resampler's source data, kernel table and
	 * output raster.
	 */
	final MitchellNetravaliResampler resampler;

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
	ClampedResampleBandWorker(MitchellNetravaliResampler resampler,
			int startRow, int endRow,double maxValue, boolean multiBand) {
		
		this.resampler = resampler;
		this.multiBand = multiBand;
		
		this.startRow = startRow;
		this.endRow = endRow;

 		// The caller may pass an end past the image, e.g. rows 882 to 1008 for a height of 1000,
 		// so the end is cut to destHeight and no row is written outside the output.
 		if (this.endRow > resampler.destHeight)
            this.endRow = resampler.destHeight;

		this.maxValue = maxValue;
	}

	/**
	 * Fills interpolated pixel values of the assigned rows into the output raster.
	 */
	protected Void resampleBand() {
		if (isCancelled())
			return null;
		double[] pointSrc = new double[2];
		double[] pointSample = new double[2];
		double interpolated;
		double dx, dy, fractDx, fractDy, kernelVal;
		int sample_i, sample_j;
		// Each entry holds a source column in [0] and a source row in [1] for one window position,
		// already clamped to the image edges.
		int[][] coordWindow = new int[resampler.kernelSize][2];
		double[][] extractWindow = new double[resampler.kernelSize][resampler.kernelSize];
		double pixel;
		double min, max, temp;
		// One row buffer per band, reused for every line and handed to the raster once the line is
		// complete.
		double[][] resampleData = new double[resampler.bandCount][resampler.destWidth];
		int startSample;
		// Progress starts at 5 and rows fill 5 to 95, so even an empty row range reports some
		// progress.
		setProgress(Math.min(5, 100));
		min = Double.MAX_VALUE;
		max = 0.0;
		startSample = 0;

		// A single transform moves every band to the same source point, so it is applied once per
		// pixel and reused for all bands.
		if (!multiBand) {
			for (int line = startRow; line < endRow; line++) {
				for (int dest_i =  startSample; dest_i < resampler.destWidth; dest_i++) {
					// Checked per pixel so that cancellation takes effect within a row rather than
					// only after it.
					if (isCancelled())
						return null;
					pointSrc[0] = dest_i; pointSrc[1] = line; /* inverse transform of destination pixel */
					DistortionUtils.inverseTransformPoint(resampler.transforms[0],pointSrc,pointSample, resampler.filterName,
							resampler.originX, resampler.originY, resampler.zoomFactor,	resampler.transformParams);   
					/* only sample points inside the source image */
					if ((pointSample[0] >= 0.0) && (pointSample[0] <= resampler.sourceWidth - 1) &&
							(pointSample[1] >= 0.0) && (pointSample[1] <= resampler.sourceHeight - 1))
						/* generate interpolated pixel */
					{
						/* source sample at column sample_i */
						sample_i = (int) pointSample[0];
						/* source sample at row sample_j */
						sample_j = (int) pointSample[1];
						// The window centre is the truncated source coordinate; neighbours spread
						// kernelRadius steps to each side.
						coordWindow[resampler.kernelRadius][0] = sample_i; /* floor(sourceX) */
						for (int x = resampler.kernelRadius-1;x >= 0;x--) {/* fills coords window with neighbouring columns */
							coordWindow[x][0] = coordWindow[x+1][0] - 1;
							// Near the left edge the window repeats column 0 instead of reading
							// before the array.
							if (coordWindow[x][0] < 0)															/* performs bounds checking */
								coordWindow[x][0] = 0;
						}
						for (int x = resampler.kernelRadius+1;x < resampler.kernelSize; x++) {
							coordWindow[x][0] = coordWindow[x-1][0] + 1;
							// Near the right edge the last column is repeated, so a window never
							// indexes past sourceWidth-1.
							if (coordWindow[x][0] > resampler.sourceWidth-1)
								coordWindow[x][0] = resampler.sourceWidth-1;
						}
						coordWindow[resampler.kernelRadius][1] = sample_j; /* floor(sourceY) */ 
						for (int y=resampler.kernelRadius-1; y>=0; y--) {/* bounds checking see above */
							coordWindow[y][1] = coordWindow[y+1][1] - 1;
							if (coordWindow[y][1] < 0)
								coordWindow[y][1] = 0;
						}
						for (int y=resampler.kernelRadius+1; y<resampler.kernelSize; y++) {
							coordWindow[y][1] = coordWindow[y-1][1] + 1;
							if (coordWindow[y][1] > resampler.sourceHeight-1)
								coordWindow[y][1] = resampler.sourceHeight-1;
						}
						// dx and dy lie in [0,1) because the point is known to be non-negative.
						dx = pointSample[0] - sample_i;	/* distance between interpolated value and rounded point in x direction */ 
						dy = pointSample[1] - sample_j;	/* dito in y direction */
						for (int s=0; s<resampler.bandCount; s++) {
							interpolated = 0.0;
							kernelVal = 0.0;
							for (int y=1; y<extractWindow.length; y++) {
								// The offset y-dy is scaled into a table index, e.g. y=2, dy=0.25
								// and a resolution of 100 give index 175.
								fractDy = resampler.kernelTable[(int) ((y-dy)*resampler.tableResolution)]; /* kernel weight in y */
								for (int x=1; x<extractWindow[0].length; x++) {
									/* transfer interpolation window, omit all zero values */
									extractWindow[y][x] = resampler.sourceData[s][coordWindow[y][1]][coordWindow[x][0]];
									// Zero samples add neither value nor weight, so dividing by
									// kernelVal averages only the non-zero neighbours.
									if (extractWindow[y][x] != 0.0) {
										fractDx = resampler.kernelTable[(int) ((x-dx)*resampler.tableResolution)]; /* kernel weight in x */
										kernelVal += fractDx*fractDy;
										interpolated += extractWindow[y][x] * fractDx*fractDy;
									} 				
								}
							}
						
							/* no clamping */
							if (!resampler.clampToRange) {
								// When every sample under the kernel is zero or unweighted,
								// kernelVal stays 0 and the pixel becomes 0 instead of a division
								// by zero.
								if (kernelVal != 0.0)
								pixel = interpolated/kernelVal;
								else
									pixel = 0.0;
							}
							/* inclusive clamping, clamp to patch smallest and largest value */
							else if (kernelVal != 0.0){
									// Limits are reset for each pixel and band so that earlier
									// patches do not widen the clamp range.
									max = 0.0; /* determine smallest and largest value in patch */
									min = Double.MAX_VALUE;
									// Only the 2x2 block at the window centre sets the limits, so
									// overshoot past the nearest source values is cut off.
									for (int y = resampler.kernelRadius; y <= resampler.kernelRadius+1; y++) {
										for (int x = resampler.kernelRadius; x <= resampler.kernelRadius+1; x++)	{
											if (extractWindow[y][x] > max)
												max = extractWindow[y][x];
											if (extractWindow[y][x] < min)
												min = extractWindow[y][x];
										}
									}
									temp = interpolated/kernelVal;
									if (temp > max)
										pixel = max;
									else {
										if (temp < min)
											pixel = min;
										else
											pixel = temp;
									}
								}
							else
								pixel = 0.0;
							// The final clamp keeps the output in [0, maxValue] whichever branch
							// produced the pixel.
							resampleData[s][dest_i] = MitchellNetravaliResampler.clampValue(pixel, maxValue);

						}
					}
					/* set pixel to black since it lies off the image */
					else 
						for (int s=0; s<resampler.bandCount; s++)
							resampleData[s][dest_i] = 0;
				}

				// The whole row is written per band in one call after all its pixels are computed.
				for (int s=0; s<resampler.bandCount; s++)
					resampler.output.setSamples(0, line, resampler.destWidth, 1, s, resampleData[s]);

				// Maps row progress to 5..95, e.g. halfway through the range gives 50.
				setProgress(Math.min((int) (((double) line-startRow)	/ ((double) endRow-startRow) * 90 + 5), 100));
			}
		}
		else {

			// Each band has its own transform here, so the source point is recomputed for every
			// band of every pixel.
			for (int line = startRow; line < endRow; line++) {
				for (int dest_i =  startSample; dest_i < resampler.destWidth; dest_i++) {
					for (int s=0; s<resampler.bandCount; s++) {
						if (isCancelled())
							return null;
						pointSrc[0] = dest_i; pointSrc[1] = line; /* inverse transform of destination pixel */
						// transforms[s] pairs the transform with band s, so transforms must hold
						// at least bandCount entries.
						DistortionUtils.inverseTransformPoint(resampler.transforms[s],pointSrc,pointSample, resampler.filterName,
								resampler.originX, resampler.originY, resampler.zoomFactor,	resampler.transformParams);   
						/* only sample points inside the source image */
						if ((pointSample[0] >= 0.0) && (pointSample[0] <= resampler.sourceWidth - 1) &&
								(pointSample[1] >= 0.0) && (pointSample[1] <= resampler.sourceHeight - 1))
							/* generate interpolated pixel */
						{
							/* source sample at column sample_i */
							sample_i = (int) pointSample[0];
							/* source sample at row sample_j */
							sample_j = (int) pointSample[1];
							coordWindow[resampler.kernelRadius][0] = sample_i; /* floor(sourceX) */
							for (int x = resampler.kernelRadius-1;x >= 0;x--) {/* fills coords window with neighbouring columns */
								coordWindow[x][0] = coordWindow[x+1][0] - 1;
								if (coordWindow[x][0] < 0)															/* performs bounds checking */
									coordWindow[x][0] = 0;
							}
							for (int x = resampler.kernelRadius+1;x < resampler.kernelSize; x++) {
								coordWindow[x][0] = coordWindow[x-1][0] + 1;
								if (coordWindow[x][0] > resampler.sourceWidth-1)
									coordWindow[x][0] = resampler.sourceWidth-1;
							}
							coordWindow[resampler.kernelRadius][1] = sample_j; /* floor(sourceY) */ 
							for (int y=resampler.kernelRadius-1; y>=0; y--) {/* bounds checking see above */
								coordWindow[y][1] = coordWindow[y+1][1] - 1;
								if (coordWindow[y][1] < 0)
									coordWindow[y][1] = 0;
							}
							for (int y=resampler.kernelRadius+1; y<resampler.kernelSize; y++) {
								coordWindow[y][1] = coordWindow[y-1][1] + 1;
								if (coordWindow[y][1] > resampler.sourceHeight-1)
									coordWindow[y][1] = resampler.sourceHeight-1;
							}
							dx = pointSample[0] - sample_i;	/* distance between interpolated value and rounded point in x direction */ 
							dy = pointSample[1] - sample_j;	/* dito in y direction */
							interpolated = 0.0;
							kernelVal = 0.0;
							// Same weighting as the single-transform path, applied to band s only.
							for (int y=1; y<extractWindow.length; y++) {
								fractDy = resampler.kernelTable[(int) ((y-dy)*resampler.tableResolution)]; /* kernel weight in y */
								for (int x=1; x<extractWindow[0].length; x++) {
									/* transfer interpolation window, omit all zero values */
									extractWindow[y][x] = resampler.sourceData[s][coordWindow[y][1]][coordWindow[x][0]];
									if (extractWindow[y][x] != 0.0) {
										fractDx = resampler.kernelTable[(int) ((x-dx)*resampler.tableResolution)]; /* kernel weight in x */
										kernelVal += fractDx*fractDy;
										interpolated += extractWindow[y][x] * fractDx*fractDy;
									} 				
								}
							}

							/* no clamping */
							if (!resampler.clampToRange) {
								if (kernelVal != 0.0)
									pixel = interpolated/kernelVal;
								else
									pixel = 0.0;
							}
							/* inclusive clamping, clamp to patch smallest and largest value */
							else if (kernelVal != 0.0){
								// Reset per pixel so that one band's limits do not carry over to
								// the next.
								max = 0.0; /* determine smallest and largest value in patch */
								min = Double.MAX_VALUE;
								for (int y = resampler.kernelRadius; y <= resampler.kernelRadius+1; y++) {
									for (int x = resampler.kernelRadius; x <= resampler.kernelRadius+1; x++)	{
										if (extractWindow[y][x] > max)
											max = extractWindow[y][x];
										if (extractWindow[y][x] < min)
											min = extractWindow[y][x];
									}
								}
								temp = interpolated/kernelVal;
								if (temp > max)
									pixel = max;
								else {
									if (temp < min)
										pixel = min;
									else
										pixel = temp;
								}
							}
							else
								pixel = 0.0;
							// The final clamp keeps the output in [0, maxValue].
							resampleData[s][dest_i] = MitchellNetravaliResampler.clampValue(pixel, maxValue);

						}
						/* set pixel to black since it lies off the image */
						else 
							resampleData[s][dest_i] = 0;
					}
				}

				// A row is written only after every band of every pixel in it is filled.
				for (int s=0; s<resampler.bandCount; s++)
					resampler.output.setSamples(0, line, resampler.destWidth, 1, s, resampleData[s]);

				setProgress(Math.min((int) (((double) line-startRow)	/ ((double) endRow-startRow) * 90 + 5), 100));
			}
		}


		if (isCancelled())
			return null;
		// Reaches 100 only when no cancellation has occurred.
		setProgress(Math.min(100, 100));

		extractWindow = null;
		coordWindow = null;
		pointSrc = null;
		pointSample = null;
		resampleData = null;
		return null;
	}


	/**
	 * Main loop of worker.
	 */
	@Override
	protected Object doInBackground() {
		return resampleBand();
	}

}
