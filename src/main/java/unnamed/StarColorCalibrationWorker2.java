/*
 * Computes a 3x3 color correction matrix and an offset vector from star RGB measurements on a
 * Swing background thread, and builds two scatter chart panels that plot the calibrated stars
 * against model lines. doInBackground runs compute, which picks a path by modelName. Balance RGB
 * chains normalizeStars and whiteBalanceMatrix. The two black body models add computeRange and
 * fitBlackBody, which hands the fit to a second worker and waits for it; the adaptive model then
 * repeatedly reselects stars with selectStars and refits. Each step re-applies the current matrix
 * and offset to the raw stars through transformStars, whose optional outlier filter
 * (filterOutliers) also depends on modelName, so every step reads the same constructor-set fields.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

/**
 * Raw SwingWorker: the background result is the Object[] built by compute, and no intermediate
 * values are published.
 */
public class StarColorCalibrationWorker2 extends SwingWorker
{
	/**
	 * These strings are the keys that compute, filterOutliers and both chart builders compare with
	 * equals, so renaming one changes which branch runs.
	 */
	public static String			BALANCE_RGB_MODEL			= "Balance RGB";
	public static String			BLACK_BODY_EXTINCTION_MODEL	= "Black Body & Extinction";
	public static String			ADAPTIVE_BLACK_BODY_MODEL	= "Adaptive Black Body & Extinction";
	/**
	 * Legend captions for the two line series of each chart; they are not in MODEL_NAMES and never
	 * select a branch.
	 */
	protected static String			DEFAULT_BLACK_BODY_MODEL	= "default Black Body model";
	protected static String			BLACK_BODY_MODEL			= "Black Body model";
	/**
	 * The three names a caller may pass as modelName; any other value leaves compute's calibration
	 * branches and the model line samples untouched.
	 */
	public static String[]			MODEL_NAMES					= { BALANCE_RGB_MODEL, BLACK_BODY_EXTINCTION_MODEL,
								ADAPTIVE_BLACK_BODY_MODEL };
	/**
	 * Each element's first three entries are read as R, G, B. A null or empty list, or one with 12
	 * or fewer stars, skips calibration entirely.
	 */
	private ArrayList<double[]>		stars;
	/**
	 * Intercept of the Balance RGB model lines in the charts, and the percentile handed to
	 * whiteBalanceMatrix in that model.
	 */
	private double					balanceOffset;
	/**
	 * Percentile handed to normalizeStars in the Balance RGB model.
	 */
	private double					balanceScale;
	/**
	 * slopeRed/interceptRed define the model line of B - G against G - R, and
	 * slopeBlue/interceptBlue that of B - R against G - R; selectStars, filterOutliers and the
	 * charts all measure residuals from these lines.
	 */
	private double					slopeRed;
	private double					interceptRed;
	private double					slopeBlue;
	private double					interceptBlue;
	/**
	 * Only passed on to the fit workers.
	 */
	private double					extinctionLimit;
	/**
	 * Must be non-null: every path of compute reaches an equals call on it, at least inside the
	 * chart builders.
	 */
	private String					modelName;
	/**
	 * Besides its own meaning, this value is passed as the sigma coefficient of outlier removal in
	 * the Balance RGB steps, in fitBlackBody and in the first transform of createCharts.
	 */
	private double					exposure;

	/**
	 * worker for automatic color calibration of stars in a given image
	 */
	public StarColorCalibrationWorker2(
			ArrayList<double[]> stars,
			double balanceOffset,
			double balanceScale,
			double slopeRed,
			double interceptRed,
			double slopeBlue,
			double interceptBlue,
			double extinctionLimit,
			String modelName,
			double exposure )
	{
		// The list is kept by reference, so compute sees the caller's list as it is when the
		// background run reads it.
		this.stars = stars;
		this.balanceOffset = balanceOffset;
		this.balanceScale = balanceScale;
		this.slopeRed = slopeRed;
		this.interceptRed = interceptRed;
		this.slopeBlue = slopeBlue;
		this.interceptBlue = interceptBlue;
		this.extinctionLimit = extinctionLimit;
		this.modelName = modelName;
		this.exposure = exposure;
	}

	/**
	 * calculates a color correction matrix and an offset vector for the stars with the selected model.
	 * @return an array containing, in the following order:
	 * 		a 3x3 color correction matrix
	 * 		an offset vector
	 * 		the B - G vs. G - R chart panel
	 * 		the B - R vs. G - R chart panel
	 */
	protected Object[] compute()
	{
		// initizialize color transformation matrix
		double[][] M = new double[3][3];
		// Start from the identity matrix so that every later factor is combined with a neutral
		// transform.
		M[0][0] = 1.0;
		M[1][1] = 1.0;
		M[2][2] = 1.0;
		// initizialize offset vector
		double[] offset = new double[3];
		// The offset stays zero unless a black body fit adds extinction offsets.
		offset[0] = 0.0;
		offset[1] = 0.0;
		offset[2] = 0.0;
		// Result layout: [0] matrix, [1] offset, [2] B - G chart, [3] B - R chart.
		Object[] resultsArray = new Object[4];
		ChartPanel[] chartPanels = null;
		// Null and empty lists both return the identity transform with charts that hold only model
		// lines.
		if ( stars == null )
		{
			chartPanels = createDefaultCharts( M, offset, exposure, 8.0 );
			resultsArray[0] = M;
			resultsArray[1] = offset;
			resultsArray[2] = chartPanels[0];
			resultsArray[3] = chartPanels[1];
			return resultsArray;
		}
		else if ( stars.size() == 0 )
		{
			chartPanels = createDefaultCharts( M, offset, exposure, 8.0 );
			resultsArray[0] = M;
			resultsArray[1] = offset;
			resultsArray[2] = chartPanels[0];
			resultsArray[3] = chartPanels[1];
			return resultsArray;
		}
		else if ( stars.size() <= 12 )
		{
			// too few stars for a calibration: only the charts are built
			chartPanels = createCharts( stars, M, offset, exposure, 8.0 );
			resultsArray[0] = M;
			resultsArray[1] = offset;
			resultsArray[2] = chartPanels[0];
			resultsArray[3] = chartPanels[1];
			return resultsArray;
		}
		// modelName must be one of the three MODEL_NAMES here, since only these branches assign
		// chartPanels, which the final packing reads.
		if ( modelName.equals( BLACK_BODY_EXTINCTION_MODEL ) )
		{
			// sigma 2.0 for outliers removal
			M = this.normalizeStars( stars, M, offset, 2.0, 0.0 );
			M = this.whiteBalanceMatrix( stars, M, offset, 2.0, 0.0 );
			// The B - R range is taken after normalization and white balance, so it describes the
			// stars as the fit will see them.
			double[] range = computeRange( stars, M, offset );
			// useExtinction is true, so the fit goes through the extinction worker; iteration 0
			// marks the single-pass model.
			Object[] resultsBlackBody = fitBlackBody( stars, M, offset, exposure, true, range, 0 );
			M = (double[][]) resultsBlackBody[0];
			offset = (double[]) resultsBlackBody[1];
			chartPanels = createCharts( stars, M, offset, exposure, 8.0 );
		}
		else if ( modelName.equals( ADAPTIVE_BLACK_BODY_MODEL ) )
		{
			// sigma 2.0 for outliers removal
			M = this.normalizeStars( stars, M, offset, 2.0, 0.0 );
			M = this.whiteBalanceMatrix( stars, M, offset, 2.0, 0.0 );
			double[] range = computeRange( stars, M, offset );
			// The first adaptive fit is iteration 1; each reselection pass below fits with
			// iteration + 1, i.e. 2 to 6.
			Object[] resultsBlackBody = fitBlackBody( stars, M, offset, exposure, true, range, 1 );
			double[][] MCurrentIteration = (double[][]) resultsBlackBody[0];
			double[] offsetCurrentIteration = (double[]) resultsBlackBody[1];
			// A separate list, so the shrinking selections never modify the caller's star list.
			ArrayList<double[]> starsLastIteration = new ArrayList<double[]>();
			for ( int i = 0; i < stars.size(); i++ )
			{
				starsLastIteration.add( stars.get( i ) );
			}
			int iteration = 0;
			boolean isIterating = true;
			while ( isIterating )
			{
				iteration++;
				// Reaching 6 ends the loop with the latest fit, so at most five reselection passes
				// run.
				if ( iteration == 6 )
				{
					isIterating = false;
					M = MCurrentIteration;
					offset = offsetCurrentIteration;
					break;
				}
				// select a balanced subset of the stars closest to the model lines
				ArrayList<double[]> starsIn = selectStars( starsLastIteration, MCurrentIteration, offsetCurrentIteration, exposure, true, range );
				// Example: with 14 stars selectStars targets 14, so as long as it can fill all
				// places the count stays above 13 and the loop runs until the pass limit; with
				// exactly 13 stars at most 13 are returned, so one more fit runs and the loop
				// ends; fewer than 13 keeps the previous fit without refitting.
				if ( starsIn.size() > 13 )
				{
					isIterating = true;
				}
				else if ( starsIn.size() == 13 )
				{
					isIterating = false;
				}
				else
				{
					isIterating = false;
					M = MCurrentIteration;
					offset = offsetCurrentIteration;
					break;
				}
				// The refit starts again from the white-balanced M and the zero offset, not from
				// the previous fit, so each pass fits only the reselected subset.
				resultsBlackBody = fitBlackBody( starsIn, M, offset, exposure, true, range, iteration + 1 );
				MCurrentIteration = (double[][]) resultsBlackBody[0];
				offsetCurrentIteration = (double[]) resultsBlackBody[1];
				if ( !isIterating )
				{
					// last iteration: keep its fit
					M = MCurrentIteration;
					offset = offsetCurrentIteration;
				}
				// The next pass selects from this pass's selection; selectStars returns fresh
				// arrays holding the original, untransformed RGB values, so they can be
				// transformed again.
				starsLastIteration = new ArrayList<double[]>();
				for ( int i = 0; i < starsIn.size(); i++ )
				{
					starsLastIteration.add( starsIn.get( i ) );
				}
				starsIn = null;
			}
			// Charts always show the whole original star list under the final transform.
			chartPanels = createCharts( stars, M, offset, exposure, 8.0 );
		}
		else if ( modelName.equals( BALANCE_RGB_MODEL ) )
		{
			// white balance matrix
			M = this.normalizeStars( stars, M, offset, exposure, balanceScale );
			// Here the exposure value is the sigma, balanceScale the normalization percentile and
			// balanceOffset the white balance percentile; the offset stays zero.
			M = this.whiteBalanceMatrix( stars, M, offset, exposure, balanceOffset );
			chartPanels = createCharts( stars, M, offset, exposure, 8.0 );
		}
		resultsArray[0] = M;
		resultsArray[1] = offset;
		resultsArray[2] = chartPanels[0];
		resultsArray[3] = chartPanels[1];
		return resultsArray;
	}

	/**
	 * applies the color correction matrix and the offset to the stars
	 * 
	 * @param sigma sigma coefficient for outliers removal
	 * @return transformed array of the inputStars, with outliers removed if requested
	 */
	public double[][] transformStars( ArrayList<double[]> inputStars, double[][] M, double[] offset, boolean vectorsInColumn, boolean removeOutliers, double sigma )
	{
		// Each output vector is M times the star's RGB plus offset; with the identity matrix and a
		// zero offset the output equals the input.
		int nStars = inputStars.size();
		// Column layout gives three rows of nStars values; row layout gives nStars rows of three
		// values.
		if ( vectorsInColumn )
		{
			// one RGB vector per column
			double[][] vectors = new double[3][nStars];
			for ( int j = 0; j < nStars; j++ )
			{
				double[] star = inputStars.get( j );
				vectors[0][j] = M[0][0] * star[0] + M[0][1] * star[1] + M[0][2] * star[2] + offset[0];
				vectors[1][j] = M[1][0] * star[0] + M[1][1] * star[1] + M[1][2] * star[2] + offset[1];
				vectors[2][j] = M[2][0] * star[0] + M[2][1] * star[1] + M[2][2] * star[2] + offset[2];
				star = null;
			}
			// If filtering would leave nothing, the unfiltered vectors are returned, so a caller
			// never receives an empty result only because of filtering.
			if ( removeOutliers )
			{
				double[][] vectorsFiltered = filterOutliers( vectors, sigma, vectorsInColumn );
				// filterOutliers keeps the column layout, so its row 0 always exists and its
				// length is the number of surviving stars.
				if ( vectorsFiltered[0].length == 0 )
				{
					return vectors;
				}
				else
				{
					vectors = null;
					return vectorsFiltered;
				}
			}
			return vectors;
		}
		else
		{
			// one RGB vector per row
			double[][] vectors = new double[nStars][3];
			for ( int j = 0; j < nStars; j++ )
			{
				double[] star = inputStars.get( j );
				vectors[j][0] = M[0][0] * star[0] + M[0][1] * star[1] + M[0][2] * star[2] + offset[0];
				vectors[j][1] = M[1][0] * star[0] + M[1][1] * star[1] + M[1][2] * star[2] + offset[1];
				vectors[j][2] = M[2][0] * star[0] + M[2][1] * star[1] + M[2][2] * star[2] + offset[2];
				star = null;
			}
			if ( removeOutliers )
			{
				double[][] vectorsFiltered = filterOutliers( vectors, sigma, vectorsInColumn );
				// In row layout the outer length is the number of surviving stars.
				if ( vectorsFiltered.length == 0 )
				{
					return vectors;
				}
				else
				{
					vectors = null;
					return vectorsFiltered;
				}
			}
			return vectors;
		}
	}

	/**
	 * normalization of each color channel
	 * @param sigma sigma coefficient for outliers removal
	 * @param percentile offset of the red and blue sample index from the median, as a fraction of half the number of stars
	 * @return matrix
	 */
	private double[][] normalizeStars(
			ArrayList<double[]> inputStars,
			double[][] M,
			double[] offset,
			double sigma,
			double percentile
			)
	{
		// correct values with color correction matrix and remove outliers
		double[][] vectors = transformStars( inputStars, M, offset, true, true, sigma );
		// Column layout, so the star count is the length of a row, after outliers were dropped.
		int nStars = vectors[0].length;
		// build array of normalized data: each value is divided by the maximum of its RGB vector
		double redBright[] = new double[nStars];
		double greenBright[] = new double[nStars];
		double blueBright[] = new double[nStars];
		for ( int j = 0; j < nStars; j++ )
		{
			// Filtering keeps only vectors with all channels positive, so currentMax is positive
			// unless filtering removed every star and the unfiltered vectors came back.
			double currentMax = 0.0;
			if ( vectors[0][j] > currentMax )
			{
				currentMax = vectors[0][j];
			}
			if ( vectors[1][j] > currentMax )
			{
				currentMax = vectors[1][j];
			}
			if ( vectors[2][j] > currentMax )
			{
				currentMax = vectors[2][j];
			}
			// After the division each star's brightest channel is 1.0, e.g. (2, 4, 1) becomes
			// (0.5, 1.0, 0.25).
			vectors[0][j] = vectors[0][j] / currentMax;
			redBright[j] = vectors[0][j];
			vectors[1][j] = vectors[1][j] / currentMax;
			greenBright[j] = vectors[1][j];
			vectors[2][j] = vectors[2][j] / currentMax;
			blueBright[j] = vectors[2][j];
		}
		double[] maxBright = new double[3];
		// Each channel is sorted on its own, so the indices below pick a quantile per channel
		// rather than one star.
		Arrays.sort( redBright );
		Arrays.sort( greenBright );
		Arrays.sort( blueBright );
		int length = redBright.length;
		if ( length > 1 )
		{
			// Example with 10 stars and percentile 0.2: red index round(-1 + 5) = 4, green 5, blue
			// round(1 + 5) = 6; with percentile 0 all three use index 5. A percentile of 1.0
			// already puts the blue index at length, past the end of the array.
			int redDarkIndex = (int) Math.round( ( -percentile * ( 0.5 * (double) length ) ) + 0.5 * (double) length );
			int greenDarkIndex = (int) Math.round( 0.5 * (double) length );
			int blueDarkIndex = (int) Math.round( ( percentile * ( 0.5 * (double) length ) ) + 0.5 * (double) length );
			maxBright[0] = redBright[redDarkIndex];
			maxBright[1] = greenBright[greenDarkIndex];
			maxBright[2] = blueBright[blueDarkIndex];
			redBright = null;
			greenBright = null;
			blueBright = null;
		}
		else if ( length == 1 )
		{
			maxBright[0] = redBright[0];
			maxBright[1] = greenBright[0];
			maxBright[2] = blueBright[0];
			redBright = null;
			greenBright = null;
			blueBright = null;
		}
		// find the smallest of the channel values
		vectors = null;
		// The smallest of the three channel references becomes the common target.
		double darkestCurrentMax = maxBright[0];
		if ( maxBright[1] < darkestCurrentMax )
		{
			darkestCurrentMax = maxBright[1];
		}
		if ( maxBright[2] < darkestCurrentMax )
		{
			darkestCurrentMax = maxBright[2];
		}
		// scale each channel to the smallest channel value
		double[][] normalizingFactor = new double[3][3];
		// Each factor is at most 1, so channels are only scaled down. Example: references (0.8,
		// 1.0, 0.5) give factors 0.625, 0.5 and 1.0, and every channel's reference then equals
		// 0.5.
		normalizingFactor[0][0] = darkestCurrentMax / maxBright[0];
		normalizingFactor[1][1] = darkestCurrentMax / maxBright[1];
		normalizingFactor[2][2] = darkestCurrentMax / maxBright[2];
		maxBright = null;
		// The diagonal factor is combined with M in the same argument order the fit steps use, and
		// the product replaces M.
		M = MatrixOperations.multiplyMatrices( normalizingFactor, M, false, false );
		normalizingFactor = null;
		return M;
	}

	/**
	 * calculation of white balance matrix from the stars with a hue between 60 and 210
	 * @param sigma sigma coefficient for outliers removal
	 * @param percentile offset of the sample index from the median, as a fraction of half the number of stars
	 * @return matrix
	 */
	private double[][] whiteBalanceMatrix(
			ArrayList<double[]> inputStars,
			double[][] M,
			double[] offset,
			double sigma,
			double percentile
			)
	{
		// correct values with color correction matrix and remove outliers
		double[][] vectors = transformStars( inputStars, M, offset, false, true, sigma );
		// Row layout, one filtered vector per star.
		int nStars = vectors.length;
		int nStarsInHcy = 0;
		double[] hcy = null;
		// First pass only counts the stars with hue from 60 to 210, so the ratio arrays can be
		// sized exactly.
		for ( int j = 0; j < nStars; j++ )
		{
			hcy = ColorSpaceMatrices.rgbToHcy( vectors[j] );
			if ( hcy[0] >= 60.0 && hcy[0] <= 210.0 )
			{
				nStarsInHcy++;
			}
		}
		// Defaults of 1.0 make the white balance factor the identity when no star falls in the hue
		// window.
		double redBright = 1.0;
		double blueBright = 1.0;
		if ( nStarsInHcy > 0 )
		{
			double redMax[] = new double[nStarsInHcy];
			double blueMax[] = new double[nStarsInHcy];
			int index = 0;
			for ( int j = 0; j < nStars; j++ )
			{
				hcy = ColorSpaceMatrices.rgbToHcy( vectors[j] );
				if ( hcy[0] >= 60.0 && hcy[0] <= 210.0 )
				{
					// fill red and blue max vector with ratios to G
					redMax[index] = vectors[j][0] / vectors[j][1];
					blueMax[index] = vectors[j][2] / vectors[j][1];
					index++;
				}
			}
			hcy = null;
			index = 0;
			// The two ratio lists are sorted separately, so the chosen red and blue ratios may
			// come from different stars.
			Arrays.sort( redMax );
			Arrays.sort( blueMax );
			int length = redMax.length;
			if ( length > 1 )
			{
				// Math.round rounds half up: with 7 ratios and percentile 0 the index is
				// round(3.5) = 4, and with 2 ratios it is 1.
				int intermIndex = (int) Math.round( percentile * ( 0.5 * (double) length ) + 0.5 * (double) length );
				redBright = redMax[intermIndex];
				blueBright = blueMax[intermIndex];
			}
			else if ( length == 1 )
			{
				redBright = redMax[0];
				blueBright = blueMax[0];
			}
			redMax = null;
			blueMax = null;
		}
		vectors = null;
		// divide red and blue channels by their ratios to G
		double[][] whiteBalanceFactor = new double[3][3];
		// fill diagonal elements of matrix
		whiteBalanceFactor[0][0] = 1.0 / redBright;
		whiteBalanceFactor[0][1] = 0.0;
		whiteBalanceFactor[0][2] = 0.0;
		whiteBalanceFactor[1][0] = 0.0;
		whiteBalanceFactor[1][1] = 1.0;
		whiteBalanceFactor[1][2] = 0.0;
		whiteBalanceFactor[2][0] = 0.0;
		whiteBalanceFactor[2][1] = 0.0;
		whiteBalanceFactor[2][2] = 1.0 / blueBright;
		hcy = null;
		// The balance factor is applied after the normalization already held in M.
		M = MatrixOperations.multiplyMatrices( whiteBalanceFactor, M, false, false );
		whiteBalanceFactor = null;
		return M;
	}

	/**
	 * @return minimum and maximum B - R magnitude difference of the transformed stars
	 */
	private double[] computeRange(
			ArrayList<double[]> inputStars,
			double[][] M,
			double[] offset
			)
	{
		// transform stars and remove outliers
		double[][] vectors = transformStars( inputStars, M, offset, false, true, 2.0 );
		// Outliers are removed with a fixed sigma of 2.0, independent of the caller's sigma.
		int nStars = vectors.length;
		// With no vectors the range stays [+infinity, -infinity]; compute only calls this with
		// more than 12 stars.
		double maxDeltaBR = Double.NEGATIVE_INFINITY;
		double minDeltaBR = Double.POSITIVE_INFINITY;
		double blueMinusRed;
		double deltaBR;
		for ( int i = 0; i < nStars; i++ )
		{
			// magnitudeDifference(B, R), the same B - R value the second chart plots.
			blueMinusRed = magnitudeDifference( vectors[i][2], vectors[i][0] );
			deltaBR = blueMinusRed;
			if ( deltaBR > maxDeltaBR )
			{
				maxDeltaBR = deltaBR;
			}
			if ( deltaBR < minDeltaBR )
			{
				minDeltaBR = deltaBR;
			}
		}
		double[] range = new double[2];
		range[0] = minDeltaBR;
		range[1] = maxDeltaBR;
		return range;
	}

	/**
	 * selects the stars closest to the model lines, balancing the stars with a negative and a non-negative
	 * value of column 4 (R vs. B magnitude difference).
	 * At most 92% of the stars (at least 13, rounded up to an even number) are selected.
	 * 
	 * @return selected stars
	 */
	public ArrayList<double[]> selectStars( ArrayList<double[]> inputStars, double[][] M, double[] offset, double sigma, boolean vectorsInColumn, double[] range )
	{
		// No outlier removal here, so row i of vectors belongs to inputStars.get(i), which the
		// loop below relies on when it copies the original RGB values.
		double[][] vectors = transformStars( inputStars, M, offset, false, false, sigma );
		int nStars = vectors.length;
		double[] blueMinusRed = new double[nStars];
		double[] greenMinusRed = new double[nStars];
		double[] greenMinusBlue = new double[nStars];
		for ( int i = 0; i < nStars; i++ )
		{
			// The same three differences the charts plot: blueMinusRed holds G - R (the x axis),
			// greenMinusRed holds B - G and greenMinusBlue holds B - R.
			blueMinusRed[i] = magnitudeDifference( vectors[i][1], vectors[i][0] );
			greenMinusRed[i] = magnitudeDifference( vectors[i][2], vectors[i][1] );
			greenMinusBlue[i] = magnitudeDifference( vectors[i][2], vectors[i][0] );
		}
		// Columns: 0 sort key, 1 B - G, 2 red line prediction, 3 its residual, 4 B - R, 5 blue
		// line prediction, 6 its residual, 7 to 9 the untransformed RGB.
		double[][] deltaBlueVectors = new double[nStars][10];
		double greenMinusBlueSum = 0.0;
		for ( int i = 0; i < nStars; i++ )
		{
			deltaBlueVectors[i][1] = greenMinusRed[i];
			deltaBlueVectors[i][2] = slopeRed * blueMinusRed[i] + interceptRed;
			deltaBlueVectors[i][3] = deltaBlueVectors[i][2] - greenMinusRed[i];
			deltaBlueVectors[i][4] = greenMinusBlue[i];
			deltaBlueVectors[i][5] = slopeBlue * blueMinusRed[i] + interceptBlue;
			deltaBlueVectors[i][6] = deltaBlueVectors[i][5] - greenMinusBlue[i];
			greenMinusBlueSum += greenMinusBlue[i];
			// root mean square of the residuals from both model lines
			deltaBlueVectors[i][0] = Math.sqrt( ( deltaBlueVectors[i][3] * deltaBlueVectors[i][3] + deltaBlueVectors[i][6] * deltaBlueVectors[i][6] ) / 2.0 );
			double[] star = inputStars.get( i );
			// star color coordinates
			deltaBlueVectors[i][7] = star[0];
			deltaBlueVectors[i][8] = star[1];
			deltaBlueVectors[i][9] = star[2];
			star = null;
		}
		// Rows are ordered by FirstValueComparator3, and the loops below take rows in this order,
		// so the order decides which stars fill the places first.
		Arrays.sort( deltaBlueVectors, new FirstValueComparator3( this ) );
		// count negative and non-negative values of column 4
		int nNegativeStars = 0;
		int nPositiveStars = 0;
		for ( int i = 0; i < nStars; i++ )
		{
			if ( deltaBlueVectors[i][4] < 0.0 )
			{
				nNegativeStars++;
			}
			else
			{
				nPositiveStars++;
			}
		}
		// size of the smaller group
		boolean negativeSignMajority = true;
		// disequilibriumCount is the size of the smaller group; on a tie negatives are treated as
		// the smaller one.
		int disequilibriumCount = nNegativeStars;
		if ( nPositiveStars < disequilibriumCount )
		{
			disequilibriumCount = nPositiveStars;
			negativeSignMajority = false;
		}
		// total number of selected stars: 92% of nStars, at least 13, rounded up to an even number
		int balancedStarsCount = (int) ( 0.92 * nStars );
		if ( balancedStarsCount < 13 )
		{
			balancedStarsCount = 13;
		}
		if ( ( balancedStarsCount & 1 ) != 0 )
		{
			++balancedStarsCount;
		}
		double[][] deltaBlueVectorsLimited = new double[balancedStarsCount][10];
		int positiveStarCount = 0;
		int negativeStarCount = 0;
		double[] blueStar = null;
		// The returned list holds new three-element arrays with the untransformed RGB values, in
		// selection order.
		ArrayList<double[]> blueStars = new ArrayList<double[]>();
		if ( negativeSignMajority )
		{
			// negatives are not more than positives
			if ( 2 * disequilibriumCount <= balancedStarsCount )
			{
				int majorityLimit = balancedStarsCount - disequilibriumCount;
				for ( int i = 0; i < nStars; i++ )
				{
					// Once the target is reached, no further rows are taken.
					if ( negativeStarCount + positiveStarCount < balancedStarsCount )
					{
						if ( deltaBlueVectors[i][4] < 0.0 )
						{
							// select all negatives
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
							blueStar = new double[3];
							blueStar[0] = deltaBlueVectors[i][7];
							blueStar[1] = deltaBlueVectors[i][8];
							blueStar[2] = deltaBlueVectors[i][9];
							blueStars.add( blueStar );
							negativeStarCount++;
						}
						else // positives fill up the remaining places
						if ( positiveStarCount < majorityLimit )
						{
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
							blueStar = new double[3];
							blueStar[0] = deltaBlueVectors[i][7];
							blueStar[1] = deltaBlueVectors[i][8];
							blueStar[2] = deltaBlueVectors[i][9];
							blueStars.add( blueStar );
							positiveStarCount++;
						}
					}
				}
				blueStar = null;
			}
			else
			{
				// both groups are limited to half of the selection
				int maxPairCardinality = balancedStarsCount / 2;
				for ( int i = 0; i < nStars; i++ )
				{
					if ( negativeStarCount + positiveStarCount < balancedStarsCount )
					{
						if ( deltaBlueVectors[i][4] < 0.0 )
						{
							if ( negativeStarCount < maxPairCardinality )
							{
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
								blueStar = new double[3];
								blueStar[0] = deltaBlueVectors[i][7];
								blueStar[1] = deltaBlueVectors[i][8];
								blueStar[2] = deltaBlueVectors[i][9];
								blueStars.add( blueStar );
								negativeStarCount++;
							}
						}
						else if ( positiveStarCount < maxPairCardinality )
						{
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
							blueStar = new double[3];
							blueStar[0] = deltaBlueVectors[i][7];
							blueStar[1] = deltaBlueVectors[i][8];
							blueStar[2] = deltaBlueVectors[i][9];
							blueStars.add( blueStar );
							positiveStarCount++;
						}
					}
				}
				blueStar = null;
			}
		}
		else // positives are fewer than negatives
		{
			// Mirror of the first branch, with the positives as the smaller group.
			if ( 2 * disequilibriumCount <= balancedStarsCount )
			{
				// all positives, negatives fill up the remaining places
				int maxPairCardinality = balancedStarsCount - disequilibriumCount;
				for ( int i = 0; i < nStars; i++ )
				{
					if ( negativeStarCount + positiveStarCount < balancedStarsCount )
					{
						if ( deltaBlueVectors[i][4] < 0.0 )
						{
							if ( negativeStarCount < maxPairCardinality )
							{
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
								blueStar = new double[3];
								blueStar[0] = deltaBlueVectors[i][7];
								blueStar[1] = deltaBlueVectors[i][8];
								blueStar[2] = deltaBlueVectors[i][9];
								blueStars.add( blueStar );
								negativeStarCount++;
							}
						}
						else // all positive stars selected
						{
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
							blueStar = new double[3];
							blueStar[0] = deltaBlueVectors[i][7];
							blueStar[1] = deltaBlueVectors[i][8];
							blueStar[2] = deltaBlueVectors[i][9];
							blueStars.add( blueStar );
							positiveStarCount++;
						}
					}
				}
				blueStar = null;
			}
			else
			{
				// both groups are limited to half of the selection
				int maxPairCardinality = balancedStarsCount / 2;
				for ( int i = 0; i < nStars; i++ )
				{
					if ( negativeStarCount + positiveStarCount < balancedStarsCount )
					{
						if ( deltaBlueVectors[i][4] < 0.0 )
						{
							if ( negativeStarCount < maxPairCardinality )
							{
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
								deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
								blueStar = new double[3];
								blueStar[0] = deltaBlueVectors[i][7];
								blueStar[1] = deltaBlueVectors[i][8];
								blueStar[2] = deltaBlueVectors[i][9];
								blueStars.add( blueStar );
								negativeStarCount++;
							}
						}
						else if ( positiveStarCount < maxPairCardinality )
						{
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][0] = deltaBlueVectors[i][0];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][1] = deltaBlueVectors[i][1];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][2] = deltaBlueVectors[i][2];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][3] = deltaBlueVectors[i][3];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][4] = deltaBlueVectors[i][4];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][5] = deltaBlueVectors[i][5];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][6] = deltaBlueVectors[i][6];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][7] = deltaBlueVectors[i][7];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][8] = deltaBlueVectors[i][8];
							deltaBlueVectorsLimited[negativeStarCount + positiveStarCount][9] = deltaBlueVectors[i][9];
							blueStar = new double[3];
							blueStar[0] = deltaBlueVectors[i][7];
							blueStar[1] = deltaBlueVectors[i][8];
							blueStar[2] = deltaBlueVectors[i][9];
							blueStars.add( blueStar );
							positiveStarCount++;
						}
					}
				}
				blueStar = null;
			}
		}
		deltaBlueVectors = null;
		// At most balancedStarsCount stars, fewer when a group runs out or nStars is below the
		// target.
		return blueStars;
	}

	/**
	 * finds the color calibration using the black body model, with or without the extinction model
	 * 
	 * @param sigma sigma coefficient for outliers removal
	 * @param useExtinction use or ignore extinction when calculating the RGB correction
	 * @return array of
	 * RGB correction matrix
	 * RGB offsets
	 * or null if the worker was cancelled
	 */
	private Object[] fitBlackBody(
			ArrayList<double[]> inputStars
			, double[][] M
			, double[] offset
			, double sigma
			, boolean useExtinction
			, double[] range
			, int iteration
			)
	{
		// Filtered vectors are what the fit worker sees, so outliers never reach the fit.
		double[][] vectors = transformStars( inputStars, M, offset, false, true, sigma );
		// compute always passes true, so from compute only the extinction branch runs.
		if ( !useExtinction )
		{
			RotationFitWorker rotationFitThread = new RotationFitWorker(
					vectors, slopeRed,
					interceptRed, slopeBlue, interceptBlue, extinctionLimit
					);
			// The child worker runs on its own thread while this thread polls every 50 ms; when
			// reached from doInBackground this blocks the background thread, not the event
			// dispatch thread.
			rotationFitThread.execute();
			while ( !rotationFitThread.isDone() )
			{
				try
				{
					Thread.sleep( 50 );
				}
				catch ( InterruptedException e )
				{
					// Interrupting this thread, for example by cancel(true) on this worker,
					// cancels the child; cancellation makes isDone true, so the loop ends.
					rotationFitThread.cancel( true );
				}
			}
			// initialize return arrays
			double[][] MrotationFit = null;
			// explicit worker result pickup
			try
			{
				// A cancelled child makes get throw CancellationException.
				MrotationFit = (double[][]) rotationFitThread.get();
			}
			catch ( InterruptedException e )
			{
				// Each failure path cancels this worker, so the isCancelled check below returns
				// null instead of using a missing matrix.
				this.cancel( true );
			}
			catch ( ExecutionException e )
			{
				WorkerErrorDialog.showWorkerError( e, new String( "StarColorCalibrationBlackBodyWorkerWithoutExtiction" ) );
				this.cancel( true );
			}
			catch ( CancellationException e )
			{
				this.cancel( true );
			}
			rotationFitThread = null;
			// check for cancellation
			if ( isCancelled() )
			{
				return null;
			}
			// build final color correction matrix: premultiply M by MrotationFit matrix
			M = MatrixOperations.multiplyMatrices( MrotationFit, M, false, false );
			MrotationFit = null;
			// build return array
			Object[] results = new Object[2];
			results[0] = M;
			results[1] = offset;
			return results;
		}
		else
		{
			// calculate extinction coefficients
			CalibrationWorker5 calibrationThread = new CalibrationWorker5(
					vectors, slopeRed,
					interceptRed, slopeBlue, interceptBlue, extinctionLimit, range, iteration
					);

			// Same wait-and-poll pattern as the rotation branch.
			calibrationThread.execute();
			while ( !calibrationThread.isDone() )
			{
				try
				{
					Thread.sleep( 50 );
				}
				catch ( InterruptedException e )
				{
					calibrationThread.cancel( true );
				}
			}
			// initialize return arrays
			Object[] results = null;
			// explicit worker result pickup
			try
			{
				// The extinction worker returns [0] a 3x3 matrix and [1] three offsets.
				results = (Object[]) calibrationThread.get();
			}
			catch ( InterruptedException e )
			{
				this.cancel( true );
			}
			catch ( ExecutionException e )
			{
				// The dialog reports the child's failure before this worker cancels itself.
				WorkerErrorDialog.showWorkerError( e, new String( "StarColorCalibrationBlackBodyWorkerWithExtinction" ) );
				this.cancel( true );
			}
			catch ( CancellationException e )
			{
				this.cancel( true );
			}
			calibrationThread = null;
			// check for cancellation
			if ( isCancelled() )
			{
				return null;
			}
			double[][] MdifferentialExtinction = (double[][]) results[0];
			double[] uminusgExtinctionOffsets = (double[]) results[1];
			results = null;
			// color transformation matrix: premultiply M by MdifferentialExtinction matrix
			double[][] Mfinal = MatrixOperations.multiplyMatrices( MdifferentialExtinction, M, false, false );
			M = null;
			MdifferentialExtinction = null;
			// add extinction offsets to the offset vector
			double[] finalOffset = new double[3];
			// Offsets are added per channel, not passed through the matrix; compute always passes
			// the zero offset here, so the result equals the worker's offsets.
			finalOffset[0] = offset[0] + uminusgExtinctionOffsets[0];
			finalOffset[1] = offset[1] + uminusgExtinctionOffsets[1];
			finalOffset[2] = offset[2] + uminusgExtinctionOffsets[2];
			offset = null;
			uminusgExtinctionOffsets = null;
			// wrap output data to array of objects
			results = new Object[2];
			results[0] = Mfinal;
			results[1] = finalOffset;
			Mfinal = null;
			finalOffset = null;
			return results;
		}
	}

	private ChartPanel[] createCharts(
			ArrayList<double[]> inputStars
			, double[][] M
			, double[] offset
			, double exposure
			, double sigma
	)
	{
		// calibrated stars, outliers removed with the exposure as sigma coefficient
		double[][] vectors = transformStars( inputStars, M, offset, false, true, exposure );
		int nStars = vectors.length;
		double[] X = new double[nStars];
		double[] BminYr = new double[nStars];
		double[] BminYg = new double[nStars];
		// build x, y vectors from the calibrated data
		for ( int i = 0; i < nStars; i++ )
		{
			BminYg[i] = magnitudeDifference( vectors[i][2], vectors[i][1] );
			BminYr[i] = magnitudeDifference( vectors[i][2], vectors[i][0] );
			X[i] = magnitudeDifference( vectors[i][1], vectors[i][0] );
		}
		nStars = vectors.length;
		vectors = null;
		// star population and x limits of plots
		double[][] actualData = null;
		// The second transform uses the caller's sigma (8.0 from compute), a wider window, and
		// gives the star population series and the x range.
		actualData = transformStars( inputStars, M, offset, false, true, sigma );
		int actualNStars = actualData.length;
		double[] actualXvector = new double[actualNStars];
		double[] actualBminYrVector = new double[actualNStars];
		double[] actualBminYgVector = new double[actualNStars];
		double maxX = Double.NEGATIVE_INFINITY;
		double minX = Double.POSITIVE_INFINITY;
		for ( int i = 0; i < actualNStars; i++ )
		{
			actualBminYgVector[i] = magnitudeDifference( actualData[i][2], actualData[i][1] );
			actualBminYrVector[i] = magnitudeDifference( actualData[i][2], actualData[i][0] );
			actualXvector[i] = magnitudeDifference( actualData[i][1], actualData[i][0] );
			if ( actualXvector[i] > maxX )
			{
				maxX = actualXvector[i];
			}
			if ( actualXvector[i] < minX )
			{
				minX = actualXvector[i];
			}
		}
		// Legend counts come from these two filtered sets.
		actualNStars = actualData.length;
		actualData = null;
		// check x limits
		if ( minX > -0.05 )
		{
			minX = -0.05;
		}
		double limit = 0.1 * ( maxX - minX );
		maxX = maxX + limit;
		minX = minX - limit;
		// model lines
		int fittingLineSamples = 200;
		double[] XFittingLine = new double[fittingLineSamples];
		double[] BminYrFittingLine = new double[fittingLineSamples];
		double[] BminYgFittingLine = new double[fittingLineSamples];
		// black body correlation lines
		double[] DeltaGYLine = new double[fittingLineSamples];
		double[] DeltaRYLine = new double[fittingLineSamples];
		double[] XYBBReferenceLine = new double[fittingLineSamples];
		// 200 samples starting at minX; the last sample is maxX - increment, one step short of
		// maxX.
		double increment = ( maxX - minX ) / (double) fittingLineSamples;
		for ( int j = 0; j < fittingLineSamples; j++ )
		{
			// calculate line of correlation of offsets
			XYBBReferenceLine[j] = minX + j * increment;
			// Reference lines with slopes 1 and 2 through the origin, the same for every model.
			DeltaGYLine[j] = 1.0 * XYBBReferenceLine[j] + 0.0;
			DeltaRYLine[j] = 2.0 * XYBBReferenceLine[j] + 0.0;
			// For a name outside the three models the model line arrays stay all zeros.
			if ( modelName.equals( BALANCE_RGB_MODEL ) )
			{
				XFittingLine[j] = minX + j * increment;
				// calculate line of correlation with balance offset
				BminYgFittingLine[j] = 1.0 * XFittingLine[j] + balanceOffset;
				BminYrFittingLine[j] = 2.0 * XFittingLine[j] + balanceOffset;
			}
			else if ( modelName.equals( BLACK_BODY_EXTINCTION_MODEL ) || modelName.equals( ADAPTIVE_BLACK_BODY_MODEL ) )
			{
				XFittingLine[j] = minX + j * increment;
				BminYgFittingLine[j] = slopeRed * XFittingLine[j] + interceptRed;
				BminYrFittingLine[j] = slopeBlue * XFittingLine[j] + interceptBlue;
			}
		}
		String legendCaption2 = "calibrated stars (" + nStars + ")";
		String legendCaption1 = "star population (" + actualNStars + ")";
		ChartPanel[] chartPanels = new ChartPanel[2];
		// The first chart plots B - G and the second B - R, both against G - R, each with
		// calibrated stars, population, model line and reference line.
		chartPanels[0] = new ScatterChartPanel().createFourSeriesChart(
				"B - G  vs.  G - R", legendCaption2, X, BminYg
				, legendCaption1, actualXvector, actualBminYgVector
				, BLACK_BODY_MODEL, XFittingLine, BminYgFittingLine, DEFAULT_BLACK_BODY_MODEL
				, XYBBReferenceLine, DeltaGYLine, "G - R", "B - G"
				, true
				);
		ChartPanel chartPanel = new ScatterChartPanel().createFourSeriesChart(
				"B - R  vs.  G - R", legendCaption2, X, BminYr
				, legendCaption1, actualXvector, actualBminYrVector
				, BLACK_BODY_MODEL, XFittingLine, BminYrFittingLine, DEFAULT_BLACK_BODY_MODEL
				, XYBBReferenceLine, DeltaRYLine, "G - R", "B - R"
				, false
				);
		chartPanels[1] = chartPanel;
		return chartPanels;
	}

	private ChartPanel[] createDefaultCharts( double[][] M, double[] offset, double exposure, double sigma )
	{
		// A fixed x range from -2 to 3, widened by 10% to -2.5 to 3.5, so each of the 200 steps is
		// 0.03.
		double maxX = 3.0;
		double minX = -2.0;
		// get x limits of plots
		double limit = 0.1 * ( maxX - minX );
		maxX = maxX + limit;
		minX = minX - limit;
		// model lines
		int fittingLineSamples = 200;
		double[] XFittingLine = new double[fittingLineSamples];
		double[] BminYrFittingLine = new double[fittingLineSamples];
		double[] BminYgFittingLine = new double[fittingLineSamples];
		// black body correlation lines
		double[] DeltaGYLine = new double[fittingLineSamples];
		double[] DeltaRYLine = new double[fittingLineSamples];
		double[] XYBBReferenceLine = new double[fittingLineSamples];
		double increment = ( maxX - minX ) / (double) fittingLineSamples;
		for ( int j = 0; j < fittingLineSamples; j++ )
		{
			// calculate line of correlation of offsets
			XYBBReferenceLine[j] = minX + j * increment;
			DeltaGYLine[j] = 1.0 * XYBBReferenceLine[j] + 0.0;
			DeltaRYLine[j] = 2.0 * XYBBReferenceLine[j] + 0.0;
			if ( modelName.equals( BALANCE_RGB_MODEL ) )
			{
				XFittingLine[j] = minX + j * increment;
				// calculate line of correlation with balance offset
				BminYgFittingLine[j] = 1.0 * XFittingLine[j] + balanceOffset;
				BminYrFittingLine[j] = 2.0 * XFittingLine[j] + balanceOffset;
			}
			else if ( modelName.equals( BLACK_BODY_EXTINCTION_MODEL ) || modelName.equals( ADAPTIVE_BLACK_BODY_MODEL ) )
			{
				XFittingLine[j] = minX + j * increment;
				BminYgFittingLine[j] = slopeRed * XFittingLine[j] + interceptRed;
				BminYrFittingLine[j] = slopeBlue * XFittingLine[j] + interceptBlue;
			}
		}
		String legendCaption2 = "calibrated stars";
		String legendCaption1 = "star population";
		ChartPanel[] chartPanels = new ChartPanel[2];
		// Two-series charts: only the model and reference lines are drawn, with no star data.
		chartPanels[0] = new ScatterChartPanel().createTwoSeriesChart(
				"B - G  vs.  G - R", legendCaption2
				, legendCaption1
				, BLACK_BODY_MODEL, XFittingLine, BminYgFittingLine, DEFAULT_BLACK_BODY_MODEL
				, XYBBReferenceLine, DeltaGYLine, "G - R", "B - G"
				, true
				);
		chartPanels[1] = new ScatterChartPanel().createTwoSeriesChart(
				"B - R  vs.  G - R", legendCaption2
				, legendCaption1
				, BLACK_BODY_MODEL, XFittingLine, BminYrFittingLine, DEFAULT_BLACK_BODY_MODEL
				, XYBBReferenceLine, DeltaRYLine, "G - R", "B - R"
				, false
				);
		return chartPanels;
	}

	/**
	 * @return magnitude difference m(a) - m(b), or 0.0 if a or b is not positive
	 */
	private static double magnitudeDifference( double a, double b )
	{
		// Both values must be positive to take the logarithm; otherwise 0.0 is returned. Example:
		// a = 1, b = 10 gives 2.5, and equal values give 0.
		if ( a > 0.0 && b > 0.0 )
		{
			return ( 2.5 * Math.log10( b / a ) );
		}
		else
		{
			return 0.0;
		}
	}

	/**
	 * keeps the RGB vectors whose color indices (Balance RGB model) or residuals from the model lines
	 * (black body models) lie within kSigmaLimit standard deviations of their median
	 * and whose channels are all positive
	 * 
	 * @return filtered array, in the same layout as the input array
	 */
	public double[][] filterOutliers(
			double[][] array
			, double kSigmaLimit
			, boolean vectorsInColumns
			)
	{
		// Both layouts are read in place; only the star count depends on the layout.
		int nStars = -1;
		double[][] inputArray = null;
		if ( vectorsInColumns )
		{
			nStars = array[0].length;
			inputArray = array;
		}
		else
		{
			nStars = array.length;
			inputArray = array;
		}
		ArrayList<double[]> vectors = new ArrayList<double[]>();
		// For Balance RGB a star must lie strictly inside the median ± kSigmaLimit times the
		// spread of all three color indices.
		if ( modelName.equals( BALANCE_RGB_MODEL ) )
		{
			double[] UminusG = new double[nStars];
			double[] GminusR = new double[nStars];
			double[] UminusR = new double[nStars];
			for ( int i = 0; i < nStars; i++ )
			{
				if ( vectorsInColumns )
				{
					UminusG[i] = magnitudeDifference( inputArray[1][i], inputArray[0][i] );
					GminusR[i] = magnitudeDifference( inputArray[2][i], inputArray[1][i] );
					UminusR[i] = magnitudeDifference( inputArray[2][i], inputArray[0][i] );
				}
				else
				{
					UminusG[i] = magnitudeDifference( inputArray[i][1], inputArray[i][0] );
					GminusR[i] = magnitudeDifference( inputArray[i][2], inputArray[i][1] );
					UminusR[i] = magnitudeDifference( inputArray[i][2], inputArray[i][0] );
				}
			}
			// The spread about each median comes from Statistics.stdDevAroundCenter.
			double median = Statistics.median( GminusR, true );
			double stdDevL = Statistics.stdDevAroundCenter( GminusR, median, false );
			double limitL1 = median - kSigmaLimit * stdDevL;
			double limitL2 = median + kSigmaLimit * stdDevL;
			median = Statistics.median( UminusR, true );
			stdDevL = Statistics.stdDevAroundCenter( UminusR, median, false );
			double limitL3 = median - kSigmaLimit * stdDevL;
			double limitL4 = median + kSigmaLimit * stdDevL;
			median = Statistics.median( UminusG, true );
			stdDevL = Statistics.stdDevAroundCenter( UminusG, median, false );
			double limitL5 = median - kSigmaLimit * stdDevL;
			double limitL6 = median + kSigmaLimit * stdDevL;
			for ( int i = 0; i < nStars; i++ )
			{
				// The bounds are strict, so a zero spread rejects every star; transformStars then
				// falls back to the unfiltered vectors.
				if ( GminusR[i] > limitL1 && GminusR[i] < limitL2 && UminusR[i] > limitL3 && UminusR[i] < limitL4 && UminusG[i] > limitL5 && UminusG[i] < limitL6 )
				{
					if ( vectorsInColumns )
					{
						// Even inside the bounds, a vector with any non-positive channel is
						// dropped; later ratios and logarithms rely on this.
						if ( inputArray[0][i] > 0.0 && inputArray[1][i] > 0.0 && inputArray[2][i] > 0.0 )
						{
							double[] vector = new double[3];
							vector[0] = inputArray[0][i];
							vector[1] = inputArray[1][i];
							vector[2] = inputArray[2][i];
							vectors.add( vector );
							vector = null;
						}
					}
					else
					{
						if ( inputArray[i][0] > 0.0 && inputArray[i][1] > 0.0 && inputArray[i][2] > 0.0 )
						{
							double[] vector = new double[3];
							vector[0] = inputArray[i][0];
							vector[1] = inputArray[i][1];
							vector[2] = inputArray[i][2];
							vectors.add( vector );
							vector = null;
						}
					}
				}
			}
			inputArray = null;
			median = 0.0;
			stdDevL = 0.0;
			limitL1 = 0.0;
			limitL2 = 0.0;
			limitL3 = 0.0;
			limitL4 = 0.0;
			limitL5 = 0.0;
			limitL6 = 0.0;
		}
		else if ( modelName.equals( BLACK_BODY_EXTINCTION_MODEL )|| modelName.equals( ADAPTIVE_BLACK_BODY_MODEL ) )
		{
			double[] uMinusG = new double[nStars];
			double[] gMinusR = new double[nStars];
			double[] uMinusR = new double[nStars];
			double[] rrL = new double[nStars];
			double[] rbL = new double[nStars];
			for ( int i = 0; i < nStars; i++ )
			{
				if ( vectorsInColumns )
				{
					uMinusG[i] = magnitudeDifference( inputArray[1][i], inputArray[0][i] );
					gMinusR[i] = magnitudeDifference( inputArray[2][i], inputArray[1][i] );
					uMinusR[i] = magnitudeDifference( inputArray[2][i], inputArray[0][i] );
				}
				else
				{
					uMinusG[i] = magnitudeDifference( inputArray[i][1], inputArray[i][0] );
					gMinusR[i] = magnitudeDifference( inputArray[i][2], inputArray[i][1] );
					uMinusR[i] = magnitudeDifference( inputArray[i][2], inputArray[i][0] );
				}
				// residuals from the model lines
				rrL[i] = slopeRed * uMinusG[i] + interceptRed - gMinusR[i];
				rbL[i] = slopeBlue * uMinusG[i] + interceptBlue - uMinusR[i];
			}
			double median = Statistics.median( rrL, false );
			double stdDevL = Statistics.stdDevAroundCenter( rrL, median, false );
			double limitRefLRl1 = median - kSigmaLimit * stdDevL;
			double limitRefLRl2 = median + kSigmaLimit * stdDevL;
			median = Statistics.median( rbL, false );
			stdDevL = Statistics.stdDevAroundCenter( rbL, median, false );
			double limitRefLbl3 = median - kSigmaLimit * stdDevL;
			double limitRefLbl4 = median + kSigmaLimit * stdDevL;
			for ( int i = 0; i < nStars; i++ )
			{
				// Recomputed with the same formulas as rrL and rbL, so each test uses the same
				// values that set the limits.
				double redResidualL = slopeRed * uMinusG[i] + interceptRed - gMinusR[i];
				double blueResidualL = slopeBlue * uMinusG[i] + interceptBlue - uMinusR[i];
				if ( redResidualL > limitRefLRl1 && redResidualL < limitRefLRl2 && blueResidualL > limitRefLbl3 && blueResidualL < limitRefLbl4 )
				{
					if ( vectorsInColumns )
					{
						if ( inputArray[0][i] > 0.0 && inputArray[1][i] > 0.0 && inputArray[2][i] > 0.0 )
						{
							double[] vector = new double[3];
							vector[0] = inputArray[0][i];
							vector[1] = inputArray[1][i];
							vector[2] = inputArray[2][i];
							vectors.add( vector );
							vector = null;
						}
					}
					else
					{
						if ( inputArray[i][0] > 0.0 && inputArray[i][1] > 0.0 && inputArray[i][2] > 0.0 )
						{
							double[] vector = new double[3];
							vector[0] = inputArray[i][0];
							vector[1] = inputArray[i][1];
							vector[2] = inputArray[i][2];
							vectors.add( vector );
							vector = null;
						}
					}
				}
			}
			inputArray = null;
			median = 0.0;
			stdDevL = 0.0;
			limitRefLRl1 = 0.0;
			limitRefLRl2 = 0.0;
			limitRefLbl3 = 0.0;
			limitRefLbl4 = 0.0;
			rrL = null;
			rbL = null;
		}
		// Output keeps the input layout, so callers index it the same way; for an unknown model
		// name no vector is kept and the output is empty.
		double[][] outputArray = null;
		if ( vectorsInColumns )
		{
			outputArray = new double[3][vectors.size()];
			for ( int i = 0; i < vectors.size(); i++ )
			{
				double[] inputVector = vectors.get( i );
				outputArray[0][i] = inputVector[0];
				outputArray[1][i] = inputVector[1];
				outputArray[2][i] = inputVector[2];
				inputVector = null;
			}
		}
		else
		{
			outputArray = new double[vectors.size()][3];
			for ( int i = 0; i < vectors.size(); i++ )
			{
				double[] inputVector = vectors.get( i );
				outputArray[i][0] = inputVector[0];
				outputArray[i][1] = inputVector[1];
				outputArray[i][2] = inputVector[2];
				inputVector = null;
			}
		}
		vectors = null;
		return outputArray;
	}

	@Override
	protected Object doInBackground()
	{
		// The Object[] from compute becomes this worker's result; if fitBlackBody cancelled the
		// worker, a caller's get throws CancellationException instead.
		return compute();
	}
}
