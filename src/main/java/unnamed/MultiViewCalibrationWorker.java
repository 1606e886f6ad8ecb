/*
 * Calibrates several cameras at once from matched star picks in pairs of images, as a Swing
 * background task: doInBackground calls computeCalibration, and done drops the input reference
 * afterwards. computeCalibration multiplies all pixel data by one scale factor and seeds six
 * intrinsic values per image: two focal lengths, a centre and two radial coefficients. A separate
 * worker supplies three starting rotation angles for each image pair. A trust-region dogleg loop
 * over numerically differentiated reprojection residuals then refines all intrinsics and angles
 * together, using computeCost for the accept test and computeRmsError for progress and the final
 * error. The result is an Object[3] of per-image distortion arrays, per-image 3x3 camera matrices
 * and an RMS value; the result is null when the task is cancelled or when a remapped image appears
 * in no pair.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker whose background result is the Object[] built by computeCalibration, or null.
 * Each row of calibrationData describes one image pair. Columns 0 and 1 hold the two image
 * numbers, columns 2-3 the width and height of the column-0 image, and columns 4-5 those of the
 * column-1 image. Column 6 holds the picks in the column-0 image and column 7 the matching picks
 * in the column-1 image, both as double[][] rows whose first two entries are x and y.
 */
public class MultiViewCalibrationWorker extends SwingWorker {

	// input
	private Object[][] calibrationData;
	/**
	 * Passed unchanged to FrameSelector.remapStarIndices, which decides which images take part and
	 * how they are numbered.
	 */
	private int minPointCount;
	/**
	 * Seed focal length in pixels; it is used for fx and fy of every image, both scaled for the
	 * solver and unscaled in the fallback outputs.
	 */
	private double focalLength;
	/**
	 * When true, the refinement stops at the first accepted step whose RMS, converted back to
	 * pixels, is below 10.
	 */
	private boolean stopWhenPrecise;

	/**
	 * Only stores the inputs; all the work happens in doInBackground on a worker thread.
	 */
	public MultiViewCalibrationWorker(Object[][] calibrationData, int minPointCount, double focalLength, boolean stopWhenPrecise) { 

		this.calibrationData = calibrationData;
		this.minPointCount = minPointCount;
		this.focalLength = focalLength;
		this.stopWhenPrecise = stopWhenPrecise;

	}

	/**
	 * Runs the whole calibration in a fixed order: remap images, scale the data, seed the
	 * intrinsics, fetch initial angles per pair, optimise, descale, then pack the results. Every
	 * isCancelled check returns null at once, so a cancelled run yields no partial output.
	 */
	protected Object[] computeCalibration() {

		ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: starting");

		// The remap result is unpacked by position: an int[] mapping each original image number to
		// a 1-based compact index (0 means the image is not used), then the compact image count,
		// then the highest original image number.
		Object[] starIndicesArrayImageCountLastImageNo = FrameSelector.remapStarIndices(calibrationData, minPointCount);
		int[] starIndices = (int[])starIndicesArrayImageCountLastImageNo[0];
		int imageCount = (Integer) starIndicesArrayImageCountLastImageNo[1];
		int lastImageNumber = (Integer) starIndicesArrayImageCountLastImageNo[2];
		// Each row of calibrationData is one view pair and gets its own three rotation angles.
		int viewPairCount = calibrationData.length;
		
		// Counts only the column-6 picks. Every later loop indexes column 7 with the same counter,
		// so each pair must have at least as many column-7 picks as column-6 picks, in matching
		// order.
		int totalPointCount = 0;
		for (int p=0;p<calibrationData.length;p++) {
			totalPointCount += ((double[][])calibrationData[p][6]).length;
		}

		int cameraParameters = 6; // params[0] focal length fx ; params[1] focal length fy ; params[2] x0 ; params[3] y0 ; params[4] r2 ; params[5] r4

		// the three rotation angles of each view pair follow the camera parameters of all images
		int rotationOffset = imageCount*cameraParameters;

		// Example: 3 compact images and 4 pairs give 3*6 = 18 intrinsic slots (indices 0-17)
		// followed by 4*3 = 12 angles (indices 18-29), so 30 parameters in all.
		int parameterCount = viewPairCount*3+rotationOffset;

		// Parameters are kept as a single column (n x 1) so they can go straight into the matrix
		// products of the solver step.
		double [][] params = new double[parameterCount][1];

		// Every pixel-sized quantity (picks, focal lengths, centres, half diagonals) is multiplied
		// by this factor before solving and divided by it afterwards, so the solver works in
		// normalised units.
		double scale = 1 / DistanceUtils.meanFrameResidual(calibrationData);

		// Pure scaling about the origin: the zero third column means no translation, and the 1 in
		// the corner keeps the homogeneous w unchanged.
		double[][] scalingMatrix1 = new double[3][3];

		scalingMatrix1[0][0] = scale;
		scalingMatrix1[1][1] = scale;
		scalingMatrix1[2][2] = 1;

		scalingMatrix1[0][2] = 0.0;
		scalingMatrix1[1][2] = 0.0;

		double[][][] p_int1 = new double[calibrationData.length][][];
		double[][][] p_scaled1 = new double[calibrationData.length][][];
		// Each column-6 pick becomes a homogeneous point (x, y, 1) before scaling; later code
		// reads only the first two entries of the scaled points.
		for (int p=0;p<calibrationData.length;p++) {
			double [][] picks1 = (double[][]) calibrationData[p][6];
			p_int1[p] = new double[picks1.length][3];
			for (int v=0;v<picks1.length;v++) {
				p_int1[p][v][0] = picks1[v][0];
				p_int1[p][v][1] = picks1[v][1];
				p_int1[p][v][2] = 1;
			}
			p_scaled1[p] = MatrixOperations.transformPoints(scalingMatrix1, p_int1[p]);
		}

		// Built the same way as scalingMatrix1, so both images of a pair share one scale factor.
		double[][] scalingMatrix2 = new double[3][3];

		scalingMatrix2[0][0] = scale;
		scalingMatrix2[1][1] = scale;
		scalingMatrix2[2][2] = 1;

		scalingMatrix2[0][2] = 0.0;
		scalingMatrix2[1][2] = 0.0;

		double[][][] p_int2 = new double[calibrationData.length][][];
		double[][][] p_scaled2 = new double[calibrationData.length][][];
		for (int p=0;p<calibrationData.length;p++) {
			double [][] picks2 = (double[][]) calibrationData[p][7];
			p_int2[p] = new double[picks2.length][3];
			for (int v=0;v<picks2.length;v++) {
				p_int2[p][v][0] = picks2[v][0];
				p_int2[p][v][1] = picks2[v][1];
				p_int2[p][v][2] = 1;
			}
			p_scaled2[p] = MatrixOperations.transformPoints(scalingMatrix2, p_int2[p]);
		}

		// Per-pair seed camera matrices in scaled units. K1 comes from the column-1 image size
		// (columns 4-5) and K2 from the column-0 image size (columns 2-3). These matrices are used
		// only to start the angle estimation; the half diagonals are used throughout.
		double[][][] K1 = new double[calibrationData.length][3][3];
		double[] halfDiagonals1 = new double[calibrationData.length];			
		double[][][] K2 = new double[calibrationData.length][3][3];
		double[] halfDiagonals2 = new double[calibrationData.length];		
		double halfDiagonal;
		for (int p=0; p<calibrationData.length; p++) {
			double[] imageCenter1 = DistanceUtils.imageCenter((Integer)calibrationData[p][4],(Integer)calibrationData[p][5]);
			K1[p][0][0] = scale * focalLength;
			K1[p][1][1] = scale * focalLength;
			K1[p][0][2] = scale * imageCenter1[0];
			K1[p][1][2] = scale * imageCenter1[1];
			K1[p][2][2] = 1;
			// The half diagonal is scaled like the picks, so the normalised radius used by the
			// distortion model is a ratio that is independent of the scale factor.
			halfDiagonal = DistanceUtils.halfDiagonal((Integer)calibrationData[p][4], (Integer)calibrationData[p][5]);
			halfDiagonals1[p] = scale * halfDiagonal;
			double[] imageCenter2 = DistanceUtils.imageCenter((Integer)calibrationData[p][2],(Integer)calibrationData[p][3]);
			K2[p][0][0] = scale * focalLength;
			K2[p][1][1] = scale * focalLength;
			K2[p][0][2] = scale * imageCenter2[0];
			K2[p][1][2] = scale * imageCenter2[1];
			K2[p][2][2] = 1;
			halfDiagonal = DistanceUtils.halfDiagonal((Integer)calibrationData[p][2], (Integer)calibrationData[p][3]);
			halfDiagonals2[p] = scale * halfDiagonal;
		}		

		// Unscaled copy of the seed intrinsics. It is used as the fallback output when the problem
		// is underdetermined; images whose remap entry is 0 get only the seed focal length.
		double[][] aReserve = new double[parameterCount][1];

		// Seeds the six intrinsics of each compact image from the first pair that mentions it. The
		// image size is taken from the columns that belong to whichever side of that pair matched.
		for (int imageNumber=0;imageNumber<imageCount;imageNumber++) {

			double[] imageCenter = null;

			for (int p=0;p<calibrationData.length;p++) {

				// Compact indices are 1-based in starIndices, so subtracting 1 gives the block
				// number in params; an unused image gives -1.
				int image2 = starIndices[(Integer)calibrationData[p][1]]-1;

				if (starIndices[(Integer)calibrationData[p][0]]-1 == imageNumber) {

					imageCenter = DistanceUtils.imageCenter((Integer)calibrationData[p][2], (Integer)calibrationData[p][3]);
					break;

				} else if (image2 == imageNumber) {

					imageCenter = DistanceUtils.imageCenter((Integer)calibrationData[p][4], (Integer)calibrationData[p][5]);
					break;

				}

			} // calibrationData.length

			// A compact image that no pair refers to cannot be seeded, so the whole calibration
			// gives up with null.
			if (imageCenter == null) {
				return null;
			}

			params[0+imageNumber*cameraParameters][0] = scale*focalLength;
			params[1+imageNumber*cameraParameters][0] = scale*focalLength;
			params[2+imageNumber*cameraParameters][0] = scale*imageCenter[0];
			params[3+imageNumber*cameraParameters][0] = scale*imageCenter[1];
			// The two coefficients are equal and opposite, so the constant term 1 - k1 - k2 used
			// throughout the model is exactly 1 at the start. For example, at normalised radius
			// 0.5 the factor is 1 + 0.00001*0.25 - 0.00001*0.0625, or about 1.0000019, which is
			// almost no distortion.
			params[4+imageNumber*cameraParameters][0] = 0.00001;
			params[5+imageNumber*cameraParameters][0] = -0.00001;

			// The unscaled copy keeps the seed in pixels, with zero distortion coefficients, for
			// the underdetermined return below.
			aReserve[0+imageNumber*cameraParameters][0] = focalLength;
			aReserve[1+imageNumber*cameraParameters][0] = focalLength;
			aReserve[2+imageNumber*cameraParameters][0] = imageCenter[0];
			aReserve[3+imageNumber*cameraParameters][0] = imageCenter[1];
			aReserve[4+imageNumber*cameraParameters][0] = 0;
			aReserve[5+imageNumber*cameraParameters][0] = 0;

		} // imageCount

		// Compares the number of picked points with the number of unknowns; each point gives two
		// residuals, but that is not counted here. Example: 3 images and 4 pairs have 30
		// parameters, so 30 or fewer column-6 picks in total skip the optimisation.
		if (totalPointCount <= parameterCount) {

			Object[] splineParametersLayoutRMS = new Object[3];
			// Each used and unused image gets the same IDENTITY_PARAMS array object, not a copy.
			double[][] identityParams = new double[lastImageNumber+1][];
			for (int i=0; i < lastImageNumber+1; i++) {
				identityParams[i] = LensDistortion.IDENTITY_PARAMS;
			}
			splineParametersLayoutRMS[0] = identityParams;
			double [][][] correctedAlmagest = new double[lastImageNumber+1][3][3];
			for (int i=0; i < lastImageNumber+1; i++) {
				// Images that the remap left out (index 0, so c = -1) get only the seed focal
				// length and a zero centre.
				int c = starIndices[i]-1;
				if (c < 0) {
					correctedAlmagest[i][0][0] = focalLength;
					correctedAlmagest[i][1][1] = focalLength;
					correctedAlmagest[i][2][2] = 1;
					continue;
				}
				correctedAlmagest[i][0][0] = aReserve[0+c*cameraParameters][0];
				correctedAlmagest[i][1][1] = aReserve[1+c*cameraParameters][0];
				correctedAlmagest[i][2][2] = 1;
				correctedAlmagest[i][0][2] = aReserve[2+c*cameraParameters][0];
				correctedAlmagest[i][1][2] = aReserve[3+c*cameraParameters][0];
			}					
			splineParametersLayoutRMS[1] = correctedAlmagest;
			// In this branch slot 2 holds a boxed Integer, whereas the normal path stores a
			// Double, so readers of slot 2 must accept either type.
			int royalityFreeRMS = 999999;
			splineParametersLayoutRMS[2] = royalityFreeRMS;

			return splineParametersLayoutRMS;

		} // parameterCount vs. totalPointCount ?

		// For each pair, undistorts both pick sets with the seed intrinsics and asks
		// ColorCoefficientWorker for the pair's three starting angles.
		for (int p=0;p<p_scaled1.length;p++) {

			// In this code image1 is the compact index of the column-1 image and image2 that of
			// the column-0 image. Column-6 picks therefore use image2 parameters and
			// halfDiagonals2, while column-7 picks use image1 parameters and halfDiagonals1.
			int image1 = starIndices[(Integer)calibrationData[p][1]]-1;
			int image2 = starIndices[(Integer)calibrationData[p][0]]-1;
			// Constant term 1 - k1 - k2 of the radial factor. It makes the factor equal 1 at
			// normalised radius 1, the half diagonal: 1 - k1 - k2 + k1*1 + k2*1 = 1.
			double residual1 = 1 - params[4+image1*cameraParameters][0] - params[5+image1*cameraParameters][0];	
			double residual2 = 1 - params[4+image2*cameraParameters][0] - params[5+image2*cameraParameters][0];
			double [][] points1 = new double[p_scaled1[p].length][2];
			double [][] points2 = new double[p_scaled2[p].length][2];
			double r2,r4;
			double x,y;
			// Each point is moved radially about its image centre by the factor residual + k1*r^2
			// + k2*r^4, where r is the distance from the centre divided by the half diagonal.
			for (int v=0;v<p_scaled1[p].length;v++) {
				x = (p_scaled1[p][v][0] - params[2+image2*cameraParameters][0]);
				y = (p_scaled1[p][v][1] - params[3+image2*cameraParameters][0]);
				r2 = Math.sqrt(x*x + y*y) / halfDiagonals2[p];
				r4 = residual2 + params[4+image2*cameraParameters][0] * r2 * r2 + params[5+image2*cameraParameters][0] * r2*r2*r2*r2;
				points1[v][0] = r4 * x + params[2+image2*cameraParameters][0];
				points1[v][1] = r4 * y + params[3+image2*cameraParameters][0];
				x = (p_scaled2[p][v][0] - params[2+image1*cameraParameters][0]);
				y = (p_scaled2[p][v][1] - params[3+image1*cameraParameters][0]);
				r2 = Math.sqrt(x*x + y*y) / halfDiagonals1[p];
				r4 = residual1 + params[4+image1*cameraParameters][0]*r2*r2 + params[5+image1*cameraParameters][0]*r2*r2*r2*r2;
				points2[v][0] = r4 * x + params[2+image1*cameraParameters][0];
				points2[v][1] = r4 * y + params[3+image1*cameraParameters][0];
			} // v

			double [] angles = null;

			// The column-0 picks and K2 are passed first and the column-1 picks and K1 second,
			// matching the order the optimisation later uses (column 0 mapped onto column 1).
			ColorCoefficientWorker nar = new ColorCoefficientWorker(points1, points2, K2[p], K1[p]);
			WorkerPools.executor.submit(nar);
			// Busy-waits in 50 ms steps instead of blocking. An interrupt of this thread cancels
			// the child worker and abandons the whole calibration.
			while (!nar.isDone()) {
				try {Thread.sleep(50);} catch(InterruptedException ie) {nar.cancel(true);return null;}						
			}

			// Any failure from the child cancels this worker, and the isCancelled check below then
			// returns null. Only an ExecutionException is also reported through the error dialog.
			try {
				angles = (double[]) nar.get(); 
			} catch(InterruptedException ignore) {
				cancel(true);
			} catch(ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("TwoViewNotSameCameraRotationAlignmentEstimateWorker")); 
				this.cancel(true); 
			} catch (CancellationException ce) { 
				cancel(true);
			}

			if (this.isCancelled()) {
				return null;
			}

			// The first three returned values become the pair's x, y and z angles, in that order,
			// in the slots after rotationOffset.
			params[rotationOffset+(p*3)][0] = angles[0];
			params[rotationOffset+1+(p*3)][0] = angles[1];
			params[rotationOffset+2+(p*3)][0] = angles[2];

		} // p_scaled1.length

		// Starting RMS in scaled units; it is the baseline for the first relative-change
		// convergence test.
		double rmsError = computeRmsError(p_scaled1, p_scaled2, params, halfDiagonals1, halfDiagonals2, calibrationData, starIndices, rotationOffset);
		// P0 and P1 are reused across pairs and iterations. Only their diagonal 1 at [2][2] is set
		// once; the other entries are overwritten before each use.
		double [][] P0 = new double[3][3];
		double [][] P1 = new double[3][3];
		double [] nabbedasKapitan = new double[2];
		double [] veresctorkapitan = new double[2];
		// Relative step for the numerical derivatives, and the fallback absolute step when a
		// parameter is exactly zero.
		double interval = 0.00001;
		// Initial trust-region radius in scaled parameter units. It is doubled after very good
		// steps and quartered after rejected ones.
		double trustRegionSize = 0.001;
		double rmsErrorCurrent = rmsError;
		if (this.isCancelled()) {
			return null;
		}
		// At most 1000 trust-region iterations. Each one builds the residual vector, the Jacobian
		// and a dogleg step, then accepts or rejects the step by comparing actual with predicted
		// cost reduction.
		for (int step=0; step<1000; step++) {

			if (this.isCancelled()) {
				return null;
			}

			double previousResidual = rmsErrorCurrent;

			int p=0;
			// Two rows per column-6 pick: x residual at an even index and y residual at the
			// following odd index.
			double[][] r = new double[totalPointCount*2][1];
			double [][] rx = new double[3][3];
			double [][] ry = new double[3][3];
			double [][] rz = new double[3][3];
			// Sets the constant 1 entries of the three rotation matrices; their cosine and sine
			// entries are filled per pair below, and other entries stay zero.
			P1[2][2] = 1;
			P0[2][2] = 1;
			rx[0][0] = 1;
			ry[1][1] = 1;
			rz[2][2] = 1;

			for (int f=0;f<p_scaled1.length;f++) {

				int image1 = starIndices[(Integer)calibrationData[f][1]]-1;
				int image2 = starIndices[(Integer)calibrationData[f][0]]-1;
				double residual1 = 1 - params[4+image1*cameraParameters][0] - params[5+image1*cameraParameters][0];	
				double residual2 = 1 - params[4+image2*cameraParameters][0] - params[5+image2*cameraParameters][0];

				// P1 is the current camera matrix of the column-0 image (image2); its inverse
				// turns distorted column-0 pixels into ray directions.
				P1[0][0] = params[0+image2*cameraParameters][0];
				P1[1][1] = params[1+image2*cameraParameters][0];
				P1[0][2] = params[2+image2*cameraParameters][0];
				P1[1][2] = params[3+image2*cameraParameters][0];

				SimpleMatrix invertMePlease2 = new SimpleMatrix(P1);
				SimpleMatrix ergebnis2 = invertMePlease2.invert();
				double [][] K1Inverse = MatrixOperations.simpleMatrixToArray(ergebnis2);

				P0[0][0] = params[0+image1*cameraParameters][0];
				P0[1][1] = params[1+image1*cameraParameters][0];
				P0[0][2] = params[2+image1*cameraParameters][0];
				P0[1][2] = params[3+image1*cameraParameters][0];
				// rx rotates about x as [[1,0,0],[0,c,s],[0,-s,c]], ry about y as
				// [[c,0,-s],[0,1,0],[s,0,c]] and rz about z as [[c,s,0],[-s,c,0],[0,0,1]], with
				// each angle read from the pair's three slots.
				rx[1][1] = Math.cos(params[rotationOffset+(f*3)][0]);
				rx[2][2] =  Math.cos(params[rotationOffset+(f*3)][0]);
				rx[1][2] = Math.sin(params[rotationOffset+(f*3)][0]);
				rx[2][1] = - Math.sin(params[rotationOffset+(f*3)][0]);
				ry[0][0] =  Math.cos(params[rotationOffset+1+(f*3)][0]);
				ry[2][2] =  Math.cos(params[rotationOffset+1+(f*3)][0]);
				ry[0][2] = - Math.sin(params[rotationOffset+1+(f*3)][0]);
				ry[2][0] = Math.sin(params[rotationOffset+1+(f*3)][0]);
				rz[0][0] =  Math.cos(params[rotationOffset+2+(f*3)][0]);
				rz[1][1] =  Math.cos(params[rotationOffset+2+(f*3)][0]);
				rz[0][1] = Math.sin(params[rotationOffset+2+(f*3)][0]);
				rz[1][0] = - Math.sin(params[rotationOffset+2+(f*3)][0]);
				// The rotation is composed as rz * (rx * ry). The Jacobian and the cost functions
				// rebuild it in the same order, and changing the order in only one place would
				// make them disagree.
				double [][] temp = MatrixOperations.multiplyMatrices(rz,MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
				// The homography maps column-0 pixels to column-1 pixels: K(image1) * R *
				// K(image2)^-1.
				double[][] heil = MatrixOperations.multiplyMatrices(P0,MatrixOperations.multiplyMatrices(temp, K1Inverse, false, false), false, false);

				if (this.isCancelled()) {
					return null;
				}

				for (int v=0;v<p_scaled1[f].length;v++) {

					if (this.isCancelled()) {
						return null;
					}

					// Forward step of the model: the column-0 pick is distorted about the image2
					// centre before the homography is applied.
					double x2 = (p_scaled1[f][v][0] - params[2+image2*cameraParameters][0]);
					double y2 = (p_scaled1[f][v][1] - params[3+image2*cameraParameters][0]);
					double r2 = Math.sqrt(x2*x2 + y2*y2) / halfDiagonals2[f];
					double r4 = residual2 + params[4+image2*cameraParameters][0]*r2*r2 + params[5+image2*cameraParameters][0]*r2*r2*r2*r2;
					veresctorkapitan[0] = r4 * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = r4 * y2 + params[3+image2*cameraParameters][0];

					double x1 = (p_scaled2[f][v][0] - params[2+image1*cameraParameters][0]);
					double y1 = (p_scaled2[f][v][1] - params[3+image1*cameraParameters][0]);

					// The image1 factor is evaluated at the observed column-7 pick, not at the
					// projected point, so the inverse distortion below is a division by a factor
					// known in advance.
					r2 = Math.sqrt(x1*x1 + y1*y1) / halfDiagonals1[f];
					r4 = residual1 + params[4+image1*cameraParameters][0]*r2*r2 + params[5+image1*cameraParameters][0]*r2*r2*r2*r2;

					HomographyUtil.applyHomographyPoint(heil, veresctorkapitan, nabbedasKapitan);
					// Undoes the image1 radial factor about the image1 centre: (h - c) / factor +
					// c.
					double projectedX = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / r4 + params[2+image1*cameraParameters][0];
					double projectedY = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / r4 + params[3+image1*cameraParameters][0];

					// Residual is observed minus projected. Example: if pair 0 has 5 picks, pick 2
					// of pair 1 uses p = 5 and writes rows 14 and 15.
					r[(p+v)*2][0] = p_scaled2[f][v][0] - projectedX;
					r[1+(p+v)*2][0] = p_scaled2[f][v][1] - projectedY;

				} // v

				// p accumulates the picks of earlier pairs so each pair writes its own block of
				// residual rows.
				p += p_scaled1[f].length;

			} // p_scaled1.length

			if (this.isCancelled()) {
				return null;
			}

			// numerical jacobian by central differences
			double[][] jacobian = new double[totalPointCount*2][parameterCount];

			// Each row pair gets non-zero entries only in the six intrinsic columns of each image
			// of its pair and in that pair's three angle columns. Every other column stays zero
			// from the allocation.
			double xn,yn;
			double xm,ym;
			double dx,dy,radius,distortion;
			double deltaJsubI;
			p=0;

			for (int f=0;f<p_scaled1.length;f++) {

				if (this.isCancelled()) {
					return null;
				}

				// Index computation and matrix rebuilding happen inside the pick loop, so the
				// shared matrices start each pick from the current parameters.
				for (int v=0;v<p_scaled1[f].length;v++) {

					int image1 = starIndices[(Integer)calibrationData[f][1]]-1;
					int image2 = starIndices[(Integer)calibrationData[f][0]]-1;

					double residual1 = 1 - params[4+image1*cameraParameters][0] - params[5+image1*cameraParameters][0];	
					double residual2 = 1 - params[4+image2*cameraParameters][0] - params[5+image2*cameraParameters][0];

					P1[0][0] = params[0+image2*cameraParameters][0];
					P1[1][1] = params[1+image2*cameraParameters][0];
					P1[0][2] = params[2+image2*cameraParameters][0];
					P1[1][2] = params[3+image2*cameraParameters][0];

					// Inverse of the unperturbed image2 camera matrix, reused by all image1 and
					// image2-distortion perturbations below.
					double [][] K1Inverse = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert());

					P0[0][0] = params[0+image1*cameraParameters][0];
					P0[1][1] = params[1+image1*cameraParameters][0];
					P0[0][2] = params[2+image1*cameraParameters][0];
					P0[1][2] = params[3+image1*cameraParameters][0];

					rx[1][1] = Math.cos(params[rotationOffset+(f*3)][0]);
					rx[2][2] =  Math.cos(params[rotationOffset+(f*3)][0]);
					rx[1][2] = Math.sin(params[rotationOffset+(f*3)][0]);
					rx[2][1] = - Math.sin(params[rotationOffset+(f*3)][0]);
					ry[0][0] =  Math.cos(params[rotationOffset+1+(f*3)][0]);
					ry[2][2] =  Math.cos(params[rotationOffset+1+(f*3)][0]);
					ry[0][2] = - Math.sin(params[rotationOffset+1+(f*3)][0]);
					ry[2][0] = Math.sin(params[rotationOffset+1+(f*3)][0]);
					rz[0][0] =  Math.cos(params[rotationOffset+2+(f*3)][0]);
					rz[1][1] =  Math.cos(params[rotationOffset+2+(f*3)][0]);
					rz[0][1] = Math.sin(params[rotationOffset+2+(f*3)][0]);
					rz[1][0] = - Math.sin(params[rotationOffset+2+(f*3)][0]);
					double [][] rotation = MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
					// Unperturbed homography for this pair; the perturbation sections below
					// replace u2 with perturbed versions.
					double [][] u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false);

					double x2 = p_scaled1[f][v][0] - params[2+image2*cameraParameters][0];
					double y2 = p_scaled1[f][v][1] - params[3+image2*cameraParameters][0];
					double r2 = Math.sqrt(x2*x2 + y2*y2) / halfDiagonals2[f];
					double distortion2 = residual2 + params[4+image2*cameraParameters][0]*r2*r2 + params[5+image2*cameraParameters][0]*r2*r2*r2*r2;
					veresctorkapitan[0] = distortion2 * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion2 * y2 + params[3+image2*cameraParameters][0];

					double x1 = p_scaled2[f][v][0] - params[2+image1*cameraParameters][0];
					double y1 = p_scaled2[f][v][1] - params[3+image1*cameraParameters][0];
					double r1 = Math.sqrt(x1*x1 + y1*y1) / halfDiagonals1[f];
					double distortion1 = residual1 + params[4+image1*cameraParameters][0]*r1*r1 + params[5+image1*cameraParameters][0]*r1*r1*r1*r1;

					// Baseline projection of the distorted column-0 pick. veresctorkapitan keeps
					// the unperturbed distorted point for the image1 sections that follow.
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);

					// fx of image1
					deltaJsubI = params[0+image1*cameraParameters][0]*interval;
					// The step is relative to the value, with an absolute fallback at zero.
					// Example: fx = 2.0 in scaled units gives a step of 0.00002, while fx = 0
					// gives 0.00001.
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// Perturbs the shared P0 in place. Each section restores the entry changed by
					// the previous section before perturbing its own, so the sections must stay in
					// this order.
					P0[0][0] = params[0+image1*cameraParameters][0] + deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					P0[0][0] = params[0+image1*cameraParameters][0] - deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					// Central difference: (f(x+h) - f(x-h)) / 2h of the projected coordinate. This
					// is the derivative of the projection, which is minus the derivative of the
					// residual.
					jacobian[(p+v)*2][0+image1*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][0+image1*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// fy of image1
					deltaJsubI = params[1+image1*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}							
					// Restores the fx entry left at its minus value by the fx section before
					// perturbing fy.
					P0[0][0] = params[0+image1*cameraParameters][0];
					P0[1][1] = params[1+image1*cameraParameters][0] + deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					P0[1][1] = params[1+image1*cameraParameters][0] - deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][1+image1*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][1+image1*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// x0 of image1
					deltaJsubI = params[2+image1*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}									
					// Restores fy. Moving the image1 centre changes P0 and also the radius and
					// centre used in the inverse distortion, so both are recomputed with the
					// shifted centre.
					P0[1][1] = params[1+image1*cameraParameters][0];					
					P0[0][2] = params[2+image1*cameraParameters][0] + deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false);
					dx = p_scaled2[f][v][0] - (params[2+image1*cameraParameters][0] + deltaJsubI);
					// Only the x offset is shifted; y1 from the unperturbed centre is still the
					// right y offset because only x0 moves here.
					radius = Math.sqrt(dx*dx + y1*y1) / halfDiagonals1[f];
					distortion = residual1 + params[4+image1*cameraParameters][0]*radius*radius + params[5+image1*cameraParameters][0]*radius*radius*radius*radius;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - (params[2+image1*cameraParameters][0] + deltaJsubI)) / distortion + (params[2+image1*cameraParameters][0] + deltaJsubI);
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion + params[3+image1*cameraParameters][0];
					P0[0][2] = params[2+image1*cameraParameters][0] - deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false);
					dx = p_scaled2[f][v][0] - (params[2+image1*cameraParameters][0] - deltaJsubI);
					radius = Math.sqrt(dx*dx + y1*y1) / halfDiagonals1[f];
					distortion = residual1 + params[4+image1*cameraParameters][0]*radius*radius + params[5+image1*cameraParameters][0]*radius*radius*radius*radius;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - (params[2+image1*cameraParameters][0] - deltaJsubI)) / distortion + (params[2+image1*cameraParameters][0] - deltaJsubI);
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][2+image1*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][2+image1*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// y0 of image1
					deltaJsubI = params[3+image1*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}							
					// Restores x0 before perturbing y0; the y0 case mirrors the x0 case with x1
					// unchanged.
					P0[0][2] = params[2+image1*cameraParameters][0];
					P0[1][2] = params[3+image1*cameraParameters][0] + deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false);
					dy = p_scaled2[f][v][1] - (params[3+image1*cameraParameters][0] + deltaJsubI);
					radius = Math.sqrt(x1*x1 + dy*dy) / halfDiagonals1[f];
					distortion = residual1 + params[4+image1*cameraParameters][0]*radius*radius + params[5+image1*cameraParameters][0]*radius*radius*radius*radius;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - (params[3+image1*cameraParameters][0] + deltaJsubI)) / distortion + (params[3+image1*cameraParameters][0] + deltaJsubI);
					P0[1][2] = params[3+image1*cameraParameters][0] - deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false);
					dy = p_scaled2[f][v][1] - (params[3+image1*cameraParameters][0] - deltaJsubI);
					radius = Math.sqrt(x1*x1 + dy*dy) / halfDiagonals1[f];
					distortion = residual1 + params[4+image1*cameraParameters][0]*radius*radius + params[5+image1*cameraParameters][0]*radius*radius*radius*radius;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - (params[3+image1*cameraParameters][0] - deltaJsubI)) / distortion + (params[3+image1*cameraParameters][0] - deltaJsubI);
					jacobian[(p+v)*2][3+image1*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][3+image1*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// r2 coefficient of image1
					deltaJsubI = params[4+image1*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// Restores y0 so that u2 below is the unperturbed homography again, and it
					// stays valid for both coefficient sections.
					P0[1][2] = params[3+image1*cameraParameters][0];
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1Inverse, false, false), false, false);
					// The constant term 1 - k1 - k2 is written out so that it moves together with
					// k1; the factor stays 1 at the half diagonal for every perturbed value.
					distortion = 1 - (params[4+image1*cameraParameters][0] + deltaJsubI) - params[5+image1*cameraParameters][0] + (params[4+image1*cameraParameters][0] + deltaJsubI)*r1*r1 + params[5+image1*cameraParameters][0]*r1*r1*r1*r1;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion + params[3+image1*cameraParameters][0];
					distortion = 1 - (params[4+image1*cameraParameters][0] - deltaJsubI) - params[5+image1*cameraParameters][0] + (params[4+image1*cameraParameters][0] - deltaJsubI)*r1*r1 + params[5+image1*cameraParameters][0]*r1*r1*r1*r1;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][4+image1*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][4+image1*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// r4 coefficient of image1
					deltaJsubI = params[5+image1*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// Same as the k1 case for k2; r1 is the unperturbed normalised radius of the
					// column-7 pick.
					distortion = 1 - params[4+image1*cameraParameters][0] - (params[5+image1*cameraParameters][0] + deltaJsubI) + params[4+image1*cameraParameters][0]*r1*r1 + (params[5+image1*cameraParameters][0] + deltaJsubI)*r1*r1*r1*r1;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion + params[3+image1*cameraParameters][0];
					distortion = 1 - params[4+image1*cameraParameters][0] - (params[5+image1*cameraParameters][0] - deltaJsubI) + params[4+image1*cameraParameters][0]*r1*r1 + (params[5+image1*cameraParameters][0] - deltaJsubI)*r1*r1*r1*r1;
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][5+image1*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][5+image1*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// fx of image2
					deltaJsubI = params[0+image2*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}							
					// Image2 perturbations act through the inverse of P1, which is inverted again
					// for every perturbed value.
					P1[0][0] = params[0+image2*cameraParameters][0] + deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					P1[0][0] = params[0+image2*cameraParameters][0] - deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][0+image2*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][0+image2*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// fy of image2
					deltaJsubI = params[1+image2*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// Restores fx of image2 before perturbing fy.
					P1[0][0] = params[0+image2*cameraParameters][0];							
					P1[1][1] = params[1+image2*cameraParameters][0] + deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];							
					P1[1][1] = params[1+image2*cameraParameters][0] - deltaJsubI;
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][1+image2*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][1+image2*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// x0 of image2
					deltaJsubI = params[2+image2*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}									
					// Restores fy. Moving the image2 centre changes the inverse camera matrix and
					// also the distortion of the column-0 pick, so the distorted point is rebuilt
					// about the shifted centre.
					P1[1][1] = params[1+image2*cameraParameters][0];
					P1[0][2] = params[2+image2*cameraParameters][0] + deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false);
					dx = p_scaled1[f][v][0] - (params[2+image2*cameraParameters][0] + deltaJsubI);
					radius = Math.sqrt(dx*dx + y2*y2) / halfDiagonals2[f];
					distortion = residual2 + params[4+image2*cameraParameters][0]*radius*radius + params[5+image2*cameraParameters][0]*radius*radius*radius*radius;
					// The distorted point is recomputed in veresctorkapitan, which overwrites the
					// baseline value; the rotation sections rebuild it before use.
					veresctorkapitan[0] = distortion * dx + (params[2+image2*cameraParameters][0] + deltaJsubI);
					veresctorkapitan[1] = distortion * y2 + params[3+image2*cameraParameters][0];
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					P1[0][2] = params[2+image2*cameraParameters][0] - deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false);
					dx = p_scaled1[f][v][0] - (params[2+image2*cameraParameters][0] - deltaJsubI);
					radius = Math.sqrt(dx*dx + y2*y2) / halfDiagonals2[f];
					distortion = residual2 + params[4+image2*cameraParameters][0]*radius*radius + params[5+image2*cameraParameters][0]*radius*radius*radius*radius;
					veresctorkapitan[0] = distortion * dx + (params[2+image2*cameraParameters][0] - deltaJsubI);
					veresctorkapitan[1] = distortion * y2 + params[3+image2*cameraParameters][0];
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][2+image2*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][2+image2*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// y0 of image2
					deltaJsubI = params[3+image2*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}							
					// Restores x0 of image2 before perturbing y0; this mirrors the x0 case with x2
					// unchanged.
					P1[0][2] = params[2+image2*cameraParameters][0];
					P1[1][2] = params[3+image2*cameraParameters][0] + deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false);
					dy = p_scaled1[f][v][1] - (params[3+image2*cameraParameters][0] + deltaJsubI);
					radius = Math.sqrt(x2*x2 + dy*dy) / halfDiagonals2[f];
					distortion = residual2 + params[4+image2*cameraParameters][0]*radius*radius + params[5+image2*cameraParameters][0]*radius*radius*radius*radius;
					veresctorkapitan[0] = distortion * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion * dy + (params[3+image2*cameraParameters][0] + deltaJsubI);
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					P1[1][2] = params[3+image2*cameraParameters][0] - deltaJsubI;
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert()), false, false), false, false);
					dy = p_scaled1[f][v][1] - (params[3+image2*cameraParameters][0] - deltaJsubI);
					radius = Math.sqrt(x2*x2 + dy*dy) / halfDiagonals2[f];
					distortion = residual2 + params[4+image2*cameraParameters][0]*radius*radius + params[5+image2*cameraParameters][0]*radius*radius*radius*radius;
					veresctorkapitan[0] = distortion * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion * dy + (params[3+image2*cameraParameters][0] - deltaJsubI);
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][3+image2*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][3+image2*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// r2 coefficient of image2
					deltaJsubI = params[4+image2*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// Restores y0, so K1InverseRestored is the unperturbed image2 inverse that the
					// remaining sections reuse.
					P1[1][2] = params[3+image2*cameraParameters][0];
					double [][] K1InverseRestored = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(P1).invert());
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(rotation, K1InverseRestored, false, false), false, false);
					// Here r2 is the unperturbed normalised radius of the column-0 pick computed
					// above, and the constant term moves with k1 as in the image1 case.
					distortion = 1 - (params[4+image2*cameraParameters][0] + deltaJsubI) - params[5+image2*cameraParameters][0] + (params[4+image2*cameraParameters][0] + deltaJsubI)*r2*r2 + params[5+image2*cameraParameters][0]*r2*r2*r2*r2;
					veresctorkapitan[0] = distortion * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion * y2 + params[3+image2*cameraParameters][0];
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					distortion = 1 - (params[4+image2*cameraParameters][0] - deltaJsubI) - params[5+image2*cameraParameters][0] + (params[4+image2*cameraParameters][0] - deltaJsubI)*r2*r2 + params[5+image2*cameraParameters][0]*r2*r2*r2*r2;
					veresctorkapitan[0] = distortion * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion * y2 + params[3+image2*cameraParameters][0];
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][4+image2*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][4+image2*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// r4 coefficient of image2
					deltaJsubI = params[5+image2*cameraParameters][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// u2 is still the unperturbed homography from the k1 section, so only the
					// distorted point changes.
					distortion = 1 - params[4+image2*cameraParameters][0] - (params[5+image2*cameraParameters][0] + deltaJsubI) + params[4+image2*cameraParameters][0]*r2*r2 + (params[5+image2*cameraParameters][0] + deltaJsubI)*r2*r2*r2*r2;
					veresctorkapitan[0] = distortion * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion * y2 + params[3+image2*cameraParameters][0];
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					distortion = 1 - params[4+image2*cameraParameters][0] - (params[5+image2*cameraParameters][0] - deltaJsubI) + params[4+image2*cameraParameters][0]*r2*r2 + (params[5+image2*cameraParameters][0] - deltaJsubI)*r2*r2*r2*r2;
					veresctorkapitan[0] = distortion * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion * y2 + params[3+image2*cameraParameters][0];
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][5+image2*cameraParameters] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][5+image2*cameraParameters] = (yn - ym) / (2*deltaJsubI);

					// rotation about x
					deltaJsubI = params[rotationOffset+(f*3)][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// Angle perturbations rebuild the full rotation rz*(rx*ry) for each side of
					// the difference.
					rx[1][1] = Math.cos(params[rotationOffset+(f*3)][0] + deltaJsubI);
					rx[2][2] =  Math.cos(params[rotationOffset+(f*3)][0] + deltaJsubI);
					rx[1][2] = Math.sin(params[rotationOffset+(f*3)][0] + deltaJsubI);
					rx[2][1] = - Math.sin(params[rotationOffset+(f*3)][0] + deltaJsubI);
					u2 = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), K1InverseRestored, false, false), false, false);
					// Restores the unperturbed distorted point, because the image2 centre and
					// coefficient sections left a perturbed one in veresctorkapitan.
					veresctorkapitan[0] = distortion2 * x2 + params[2+image2*cameraParameters][0];
					veresctorkapitan[1] = distortion2 * y2 + params[3+image2*cameraParameters][0];
					HomographyUtil.applyHomographyPoint(u2, veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					rx[1][1] = Math.cos(params[rotationOffset+(f*3)][0] - deltaJsubI);
					rx[2][2] =  Math.cos(params[rotationOffset+(f*3)][0] - deltaJsubI);
					rx[1][2] = Math.sin(params[rotationOffset+(f*3)][0] - deltaJsubI);
					rx[2][1] = - Math.sin(params[rotationOffset+(f*3)][0] - deltaJsubI);
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), K1InverseRestored, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][rotationOffset+(f*3)] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][rotationOffset+(f*3)] = (yn - ym) / (2*deltaJsubI);

					// rotation about y
					deltaJsubI = params[rotationOffset+1+(f*3)][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}							
					// Restores rx from the current angle before perturbing ry.
					rx[1][1] = Math.cos(params[rotationOffset+(f*3)][0]);
					rx[2][2] =  Math.cos(params[rotationOffset+(f*3)][0]);
					rx[1][2] = Math.sin(params[rotationOffset+(f*3)][0]);
					rx[2][1] = - Math.sin(params[rotationOffset+(f*3)][0]);
					ry[0][0] =  Math.cos(params[rotationOffset+1+(f*3)][0] + deltaJsubI);
					ry[2][2] =  Math.cos(params[rotationOffset+1+(f*3)][0] + deltaJsubI);
					ry[0][2] = - Math.sin(params[rotationOffset+1+(f*3)][0] + deltaJsubI);
					ry[2][0] = Math.sin(params[rotationOffset+1+(f*3)][0] + deltaJsubI);
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), K1InverseRestored, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					ry[0][0] =  Math.cos(params[rotationOffset+1+(f*3)][0] - deltaJsubI);
					ry[2][2] =  Math.cos(params[rotationOffset+1+(f*3)][0] - deltaJsubI);
					ry[0][2] = - Math.sin(params[rotationOffset+1+(f*3)][0] - deltaJsubI);
					ry[2][0] = Math.sin(params[rotationOffset+1+(f*3)][0] - deltaJsubI);
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), K1InverseRestored, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][rotationOffset+1+(f*3)] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][rotationOffset+1+(f*3)] = (yn - ym) / (2*deltaJsubI);

					// rotation about z
					deltaJsubI = params[rotationOffset+2+(f*3)][0]*interval;
					if (deltaJsubI == 0) {
						deltaJsubI = interval / 1;
					}
					// Restores ry before perturbing rz. rz is left at its minus value after this
					// section, but the next pick and the next iteration rebuild all three matrices
					// first.
					ry[0][0] =  Math.cos(params[rotationOffset+1+(f*3)][0]);
					ry[2][2] =  Math.cos(params[rotationOffset+1+(f*3)][0]);
					ry[0][2] = - Math.sin(params[rotationOffset+1+(f*3)][0]);
					ry[2][0] = Math.sin(params[rotationOffset+1+(f*3)][0]);
					rz[0][0] =  Math.cos(params[rotationOffset+2+(f*3)][0] + deltaJsubI);
					rz[1][1] =  Math.cos(params[rotationOffset+2+(f*3)][0] + deltaJsubI);
					rz[0][1] = Math.sin(params[rotationOffset+2+(f*3)][0] + deltaJsubI);
					rz[1][0] = - Math.sin(params[rotationOffset+2+(f*3)][0] + deltaJsubI);
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), K1InverseRestored, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xn = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					yn = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					rz[0][0] =  Math.cos(params[rotationOffset+2+(f*3)][0] - deltaJsubI);
					rz[1][1] =  Math.cos(params[rotationOffset+2+(f*3)][0] - deltaJsubI);
					rz[0][1] = Math.sin(params[rotationOffset+2+(f*3)][0] - deltaJsubI);
					rz[1][0] = - Math.sin(params[rotationOffset+2+(f*3)][0] - deltaJsubI);
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), K1InverseRestored, false, false), false, false), veresctorkapitan, nabbedasKapitan);
					xm = (nabbedasKapitan[0] - params[2+image1*cameraParameters][0]) / distortion1 + params[2+image1*cameraParameters][0];
					ym = (nabbedasKapitan[1] - params[3+image1*cameraParameters][0]) / distortion1 + params[3+image1*cameraParameters][0];
					jacobian[(p+v)*2][rotationOffset+2+(f*3)] = (xn - xm) / (2*deltaJsubI);
					jacobian[1+(p+v)*2][rotationOffset+2+(f*3)] = (yn - ym) / (2*deltaJsubI);

				} // v

				// Advances the row offset exactly as the residual loop does, so Jacobian rows line
				// up with residual rows.
				p += p_scaled1[f].length;

			} // p_scaled1.length

			if (this.isCancelled()) {
				return null;
			}

			// g = J^T r. Because J differentiates the projection and r is observed minus
			// projected, g is the negative of the gradient of the cost 0.5*|r|^2.
			double [][] residuenzungeLeichteSprache = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jacobian),r, false, false);
			double [][] transposedGradient = MatrixOperations.transpose(residuenzungeLeichteSprache);
			// Numerator of the steepest-descent step length, g^T g, as a 1x1 matrix.
			double [][] residuenzungeLeichteSpracheTransposedZaehler = MatrixOperations.multiplyMatrices(transposedGradient,residuenzungeLeichteSprache, false, false);
			// This product of the Jacobian is the matrix B used below as the Gauss-Newton
			// curvature, in g^T B g, in B^-1 g and in the predicted reduction.
			double [][] transposedJacobianCurrentJ = MatrixOperations.multiplyMatrices(jacobian,(double[][]) null, true, false);
			// Denominator of the step length, g^T B g, as a 1x1 matrix.
			double [][] residuenzungeLeichteSpracheTransposedNenner = MatrixOperations.multiplyMatrices(transposedGradient,MatrixOperations.multiplyMatrices(transposedJacobianCurrentJ,residuenzungeLeichteSprache, false, false), false, false);
			double [][] currentCameraParamZeroDelta = new double[params.length][1];
			for (int c=0;c<params.length;c++) {
				// Cauchy (steepest-descent) step pU = -(g^T g / g^T B g) g. It is subtracted from
				// params later, so the move is along +g, which lowers the cost.
				currentCameraParamZeroDelta[c][0] = -(residuenzungeLeichteSpracheTransposedZaehler[0][0]/residuenzungeLeichteSpracheTransposedNenner[0][0])*residuenzungeLeichteSprache[c][0];
			}
			// Length of the Cauchy step, compared with the trust-region radius to choose between
			// the two step types.
			double normOfFirstColumnOfGradientDescendP = DistanceUtils.normOfFirstColumn(currentCameraParamZeroDelta);
			boolean runCurrentCameraStepForI = true;
			// A null result means no Gauss-Newton step can be formed, so only the scaled Cauchy
			// step is used.
			double [][] invertedTransposedJacobianCurrentJ = MatrixOperations.invertMatrix(transposedJacobianCurrentJ);
			if (invertedTransposedJacobianCurrentJ == null) { 
				runCurrentCameraStepForI = false;
			}
			double [][] Dstep = new double[params.length][1];
			double gradientLength;
			if (runCurrentCameraStepForI) {
				// Gauss-Newton step pB = -B^-1 g, in the same sign convention as pU.
				double [][] DparamstepDampedZaehler = MatrixOperations.multiplyMatrices(invertedTransposedJacobianCurrentJ,residuenzungeLeichteSprache, false, false);
				for (int c=0;c<params.length;c++) {
					DparamstepDampedZaehler[c][0] = -DparamstepDampedZaehler[c][0];
				}
				if (this.isCancelled()) {
					return null;
				}
				// If the Cauchy step alone reaches the boundary, it is shortened to length
				// trustRegionSize.
				if (normOfFirstColumnOfGradientDescendP >= trustRegionSize) {
					gradientLength = trustRegionSize / normOfFirstColumnOfGradientDescendP;
					for (int c=0;c<params.length;c++) {
						Dstep[c][0] = gradientLength * currentCameraParamZeroDelta[c][0];
					}
				} else {
					double [][] gradientDescendP = new double[params.length][1];
					for (int c=0;c<params.length;c++) {
						gradientDescendP[c][0] = DparamstepDampedZaehler[c][0] - currentCameraParamZeroDelta[c][0];
					}
					// Dogleg: lamda - 1 is the leftover radius divided by the length of pB - pU.
					// Example: radius 0.001, |pU| = 0.0004, |pB - pU| = 0.0012 gives lamda 1.5 and
					// step pU + 0.5(pB - pU).
					double lamda = (trustRegionSize - normOfFirstColumnOfGradientDescendP) / DistanceUtils.normOfFirstColumn(gradientDescendP) + 1;
					// Capping at 2 limits the step to pU + (pB - pU), which is exactly the
					// Gauss-Newton step.
					if (lamda > 2) {
						lamda = 2.0;
					}
					for (int c=0;c<params.length;c++) {
						Dstep[c][0] = currentCameraParamZeroDelta[c][0] + (lamda-1.0)*gradientDescendP[c][0];
					}		
				}
			} else { 
				if (this.isCancelled()) {
					return null;
				}
				// Without a Gauss-Newton step the Cauchy step is used whole inside the region, or
				// scaled to the boundary otherwise.
				if (normOfFirstColumnOfGradientDescendP >= trustRegionSize) {
					gradientLength = trustRegionSize / normOfFirstColumnOfGradientDescendP;
					for (int c=0;c<params.length;c++) {
						Dstep[c][0] = gradientLength * currentCameraParamZeroDelta[c][0];
					}
				} else {
					gradientLength = 1.0;
					for (int c=0;c<params.length;c++) {
						Dstep[c][0] = gradientLength * currentCameraParamZeroDelta[c][0];
					}
				}
			}
			double [][] transposedDstep = MatrixOperations.transpose(Dstep);
			// Dstep^T g, which is used with a minus sign in the predicted reduction.
			double [][] deltaJR = MatrixOperations.multiplyMatrices(transposedDstep,residuenzungeLeichteSprache, false, false);
			// Dstep^T B Dstep, the curvature term of the quadratic model.
			double [][] transposedDeltaNenner = MatrixOperations.multiplyMatrices(transposedDstep,MatrixOperations.multiplyMatrices(transposedJacobianCurrentJ,Dstep, false, false), false, false);
			// predicted reduction of the cost
			double rho = -deltaJR[0][0] - 0.5 * transposedDeltaNenner[0][0]; 
			// Candidate parameters are params minus the step. Because g is the negative cost
			// gradient, the model cost of the candidate is cost + Dstep^T g + 0.5 Dstep^T B Dstep,
			// which matches the predicted reduction above.
			double [][] currentCameraParamIllegalAngles = new double[params.length][params[0].length];
			for(int j=0; j<Dstep.length; j++) {
				currentCameraParamIllegalAngles[j][0] = params[j][0] - Dstep[j][0];  
			} 	
			if (this.isCancelled()) {
				return null;
			}
			// Actual reduction: computeCost at the current parameters minus computeCost at the
			// candidate, both in scaled units.
			double rhoDenominator = computeCost(p_scaled1, p_scaled2, params, halfDiagonals1, halfDiagonals2, calibrationData, starIndices, rotationOffset) - computeCost(p_scaled1, p_scaled2, currentCameraParamIllegalAngles, halfDiagonals1, halfDiagonals2, calibrationData, starIndices, rotationOffset);
			// Ratio of actual to predicted reduction. A value near 1 means the quadratic model
			// fits well; a negative value means the cost went up.
			double dangerFlowDiagnostics = rhoDenominator / rho;
			// Accepts the step when the ratio is above 0.25; between 0.25 and 0.75 the radius
			// stays the same.
			if (dangerFlowDiagnostics > 0.25) {
				rmsErrorCurrent = computeRmsError(p_scaled1, p_scaled2, currentCameraParamIllegalAngles, halfDiagonals1, halfDiagonals2, calibrationData, starIndices, rotationOffset);
				if (dangerFlowDiagnostics > 0.75) {
					trustRegionSize *= 2;
				}
				// The RMS is divided by scale only for the message, so the log shows pixels.
				ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration "+step+" RMS "+((TalbeVik.numberFormat).format(rmsErrorCurrent/scale)));
				// The candidate array replaces params, so the next iteration works from the
				// accepted values.
				params = currentCameraParamIllegalAngles;				
				// Stops when the accepted step changed the RMS by less than 0.001 percent of the
				// new value. Example: 0.500000 to 0.499996 gives about 8e-6, which stops the loop.
				if(Math.abs((rmsErrorCurrent-previousResidual)/(rmsErrorCurrent)) < 0.00001) {
					// convergence criterium reached
					ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration "+step+" convergence criterium reached");
					break;
				}
				// Converts to pixels before comparing with 10, so the threshold does not depend on
				// the scale factor.
				if ((stopWhenPrecise == true) && (rmsErrorCurrent/scale < 10.0)) {
					ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration "+step+" stopping, enough precision for initial parameters...");
					break;
				} // stopWhenPrecise
			} else {
				ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration "+step+" decreasing trust region size");
				// A rejected step leaves params and the RMS unchanged. Example: from 0.001, four
				// rejections in a row give 0.00025, 6.25e-5, 1.5625e-5 and then about 3.9e-6,
				// which ends the loop.
				trustRegionSize /= 4.0;
				if (trustRegionSize < 1.0e-5) {
					// convergence criterium reached
					ConsolePanel.writeLine("Multiple View Full Camera Calibration Simple DDC, initial parameters, Not Same Camera: iteration "+step+" convergence criterium reached");
					break;
				} // trustRegion < 1.0e-5
			}
		} // for step=0;...

		// Converts the solution back to pixel units; entries not written in the loops below stay
		// zero.
		double [][] currentCameraParamDescaled = new double[params.length][1];
		// Undoes the scaling of the half diagonals in place, so the values used in the final RMS
		// and written to the output are in pixels.
		for (int i=0;i<p_scaled1.length;i++) {
			halfDiagonals1[i] /= scale;
			halfDiagonals2[i] /= scale;
		} // p_scaled1.length
		// Focal lengths and centres are lengths, so they are divided by scale.
		for (int i=0;i<imageCount;i++) {
			currentCameraParamDescaled[0+i*cameraParameters][0] = params[0+i*cameraParameters][0] / scale; 
			currentCameraParamDescaled[1+i*cameraParameters][0] = params[1+i*cameraParameters][0] / scale; 
			currentCameraParamDescaled[2+i*cameraParameters][0] = params[2+i*cameraParameters][0] / scale; 
			currentCameraParamDescaled[3+i*cameraParameters][0] = params[3+i*cameraParameters][0] / scale;
			// The radial coefficients multiply a radius normalised by the half diagonal, so they
			// do not depend on the scale and are copied unchanged.
			currentCameraParamDescaled[4+i*cameraParameters][0] = params[4+i*cameraParameters][0];
			currentCameraParamDescaled[5+i*cameraParameters][0] = params[5+i*cameraParameters][0];
		} // imageCount
		// Angles do not depend on the pixel scale and are copied unchanged.
		for (int p=0;p<p_scaled1.length;p++) {
			currentCameraParamDescaled[rotationOffset+(p*3)][0] = params[rotationOffset+(p*3)][0];
			currentCameraParamDescaled[rotationOffset+1+(p*3)][0] = params[rotationOffset+1+(p*3)][0];
			currentCameraParamDescaled[rotationOffset+2+(p*3)][0] = params[rotationOffset+2+(p*3)][0];
		} // p_scaled

		// The raw column-6 and column-7 arrays are used directly; computeRmsError reads only the
		// first two entries of each pick, so the missing homogeneous 1 does not matter.
		double [][][] p_int12 = new double[calibrationData.length][][];
		double [][][] p_int22 = new double[calibrationData.length][][];
		for (int p=0;p<calibrationData.length;p++) {
			p_int12[p] = (double[][]) calibrationData[p][6];
			p_int22[p] = (double[][]) calibrationData[p][7];
		} // calibrationData.length		
		// Final RMS in pixels, computed with the descaled parameters on the unscaled picks; it is
		// stored as slot 2 of the result.
		double dangerAngle = computeRmsError(p_int12, p_int22, currentCameraParamDescaled, halfDiagonals1, halfDiagonals2, calibrationData, starIndices, rotationOffset);

		// Slot 0 holds one double[11] per original image number, slot 1 one 3x3 camera matrix per
		// original image number, and slot 2 the pixel RMS.
		Object[] splineParametersLayoutRMS = new Object[3];
		double[][] correctedAlmagest = new double[lastImageNumber+1][];
		double[][][] correctedAlmagestErrorInvert = new double[lastImageNumber+1][3][3];
		for (int i=0; i < lastImageNumber+1; i++) {

			// The loop runs over original image numbers; a starIndices entry of 0 marks an image
			// the remap left out.
			if (starIndices[i] != 0) {

				// Stays -1.0 if no pair names this image directly in column 0 or 1.
				double halfDiagonalAlmagest = -1.0;
				for (int f=0; f<calibrationData.length; f++) {
					// Compares the original image number with columns 0 and 1, and takes the half
					// diagonal of the matching side (halfDiagonals2 for column 0, halfDiagonals1
					// for column 1).
					if ((Integer)calibrationData[f][0] == i) {
						halfDiagonalAlmagest = halfDiagonals2[f];
						break;
					} else if ((Integer)calibrationData[f][1] == i) {
						halfDiagonalAlmagest = halfDiagonals1[f];
						break;
					}
				} // calibrationData.length
				int c = starIndices[i]-1;
				correctedAlmagest[i] = new double[11];
				correctedAlmagest[i][0] = currentCameraParamDescaled[2+c*cameraParameters][0];
				correctedAlmagest[i][1] = currentCameraParamDescaled[3+c*cameraParameters][0];
				// Slot 2 holds the constant term 1 - k1 - k2; slots 4 and 6 hold k1 and k2, and
				// the unwritten slots 3, 5, 7 and 8 stay zero.
				correctedAlmagest[i][2] = 1 - currentCameraParamDescaled[4+c*cameraParameters][0] - currentCameraParamDescaled[5+c*cameraParameters][0];
				// Read from the scaled params, which hold the same coefficient values as the
				// descaled copy.
				correctedAlmagest[i][4] = params[4+c*cameraParameters][0];
				correctedAlmagest[i][6] = params[5+c*cameraParameters][0];
				// Slot 9 holds the half diagonal in pixels, and slot 10 the original image number.
				correctedAlmagest[i][9] = halfDiagonalAlmagest;
				correctedAlmagest[i][10] = i;
				// The camera matrix is [[fx,0,x0],[0,fy,y0],[0,0,1]] in pixels.
				correctedAlmagestErrorInvert[i][0][0] = currentCameraParamDescaled[0+c*cameraParameters][0];
				correctedAlmagestErrorInvert[i][1][1] = currentCameraParamDescaled[1+c*cameraParameters][0];
				correctedAlmagestErrorInvert[i][2][2] = 1;
				correctedAlmagestErrorInvert[i][0][2] = currentCameraParamDescaled[2+c*cameraParameters][0];
				correctedAlmagestErrorInvert[i][1][2] = currentCameraParamDescaled[3+c*cameraParameters][0];
			} else {
				correctedAlmagest[i] = new double[11];
				// Unused images copy only slots 0, 1, 2, 4, 6 and 9 of IDENTITY_PARAMS into a new
				// array, so the output does not share that array.
				correctedAlmagest[i][0] = LensDistortion.IDENTITY_PARAMS[0];
				correctedAlmagest[i][1] = LensDistortion.IDENTITY_PARAMS[1];
				correctedAlmagest[i][2] = LensDistortion.IDENTITY_PARAMS[2];
				correctedAlmagest[i][4] = LensDistortion.IDENTITY_PARAMS[4];
				correctedAlmagest[i][6] = LensDistortion.IDENTITY_PARAMS[6];
				correctedAlmagest[i][9] = LensDistortion.IDENTITY_PARAMS[9];
				correctedAlmagest[i][10] = i;
				int c = starIndices[i]-1;
				// Unused images get the seed focal length and a zero centre, as in the
				// underdetermined branch.
				correctedAlmagestErrorInvert[i][0][0] = focalLength;
				correctedAlmagestErrorInvert[i][1][1] = focalLength;
				correctedAlmagestErrorInvert[i][2][2] = 1;
				correctedAlmagestErrorInvert[i][0][2] = 0.0;
				correctedAlmagestErrorInvert[i][1][2] = 0.0;
			}

		} // lastImageNumber+1

		splineParametersLayoutRMS[0] = correctedAlmagest;
		splineParametersLayoutRMS[1] = correctedAlmagestErrorInvert;
		splineParametersLayoutRMS[2] = dangerAngle;

		return splineParametersLayoutRMS;

	} // computeCalibration

	/**
	 * Root-mean-square reprojection error over all column-6 picks, using the same model as the
	 * optimisation loop: distort the column-0 pick, map it with K(image1)*R*K(image2)^-1, undo the
	 * image1 factor, and compare with the column-7 pick. The units follow the inputs: scaled
	 * during the loop and pixels for the final value.
	 */
	private double computeRmsError(double [][][] scaledPicksPickCalibration1, double [][][] scaledPicksPick2, double [][] params, double[] halfDiagonal1, double[] halfDiagonal2, Object[][] starIndicesData, int[] starIndices, int startFromIndex) {

		double errorb=0;
		double [][] P0 = new double[3][3];
		double [][] P1 = new double[3][3];
		double [] nabbedas = new double[2];
		double [] distortedPoint = new double[2];
		// p counts the picks of all pairs and becomes the divisor of the mean.
		int p=0;
		for (int f=0;f<scaledPicksPickCalibration1.length;f++) {

			// Same column convention as computeCalibration: image1 comes from column 1 and image2
			// from column 0. The literal 6 is the per-image block size.
			int image1 = starIndices[(Integer)starIndicesData[f][1]]-1;
			int image2 = starIndices[(Integer)starIndicesData[f][0]]-1;
			// Constant terms of the radial factor for both images, so each factor is 1 at the half
			// diagonal.
			double residual1 = 1 - params[4+image1*6][0] - params[5+image1*6][0];
			double residual2 = 1 - params[4+image2*6][0] - params[5+image2*6][0];

			P1[0][0] = params[0+image2*6][0];
			P1[1][1] = params[1+image2*6][0];
			P1[2][2] = 1.0;
			P1[0][2] = params[2+image2*6][0];
			P1[1][2] = params[3+image2*6][0];

			// Inverse of the column-0 image camera matrix; P1 has its [2][2] entry set here
			// because this method allocates its own matrices.
			SimpleMatrix ergebnis2 = new SimpleMatrix(P1).invert();
			double [][] K1Inverse = MatrixOperations.simpleMatrixToArray(ergebnis2);

			P0[0][0] = params[0+image1*6][0];
			P0[1][1] = params[1+image1*6][0];
			P0[2][2] = 1.0;
			P0[0][2] = params[2+image1*6][0];
			P0[1][2] = params[3+image1*6][0];
			
			// The rotation matrices are allocated fresh for each pair, with the same layout and
			// angle slots as in the optimisation loop.
			double [][] rx = new double[3][3];
			rx[0][0] = 1.0;
			rx[1][1] = Math.cos(params[startFromIndex+(f*3)][0]);
			rx[2][2] =  Math.cos(params[startFromIndex+(f*3)][0]);
			rx[1][2] = Math.sin(params[startFromIndex+(f*3)][0]);
			rx[2][1] = - Math.sin(params[startFromIndex+(f*3)][0]);
			double [][] ry = new double[3][3];
			ry[1][1] = 1.0;
			ry[0][0] =  Math.cos(params[startFromIndex+(f*3)+1][0]);
			ry[2][2] =  Math.cos(params[startFromIndex+(f*3)+1][0]);
			ry[0][2] = - Math.sin(params[startFromIndex+(f*3)+1][0]);
			ry[2][0] = Math.sin(params[startFromIndex+(f*3)+1][0]);
			double [][] rz = new double[3][3];
			rz[2][2] = 1.0;
			rz[0][0] =  Math.cos(params[startFromIndex+(f*3)+2][0]);
			rz[1][1] =  Math.cos(params[startFromIndex+(f*3)+2][0]);
			rz[0][1] = Math.sin(params[startFromIndex+(f*3)+2][0]);
			rz[1][0] = - Math.sin(params[startFromIndex+(f*3)+2][0]);
			// The same composition order rz*(rx*ry) as in the optimisation loop, so the errors
			// agree with the residuals there.
			double [][] temp = MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
			double [][] heil = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(temp, K1Inverse, false, false), false, false);

			for (int v=0;v<scaledPicksPickCalibration1[f].length;v++) {

				// Forward distortion of the column-0 pick about the image2 centre.
				double x2 = (scaledPicksPickCalibration1[f][v][0] - params[2+image2*6][0]);
				double y2 = (scaledPicksPickCalibration1[f][v][1] - params[3+image2*6][0]);
				double r2 = Math.sqrt(x2*x2 + y2*y2) / halfDiagonal2[f];
				double r4 = residual2 + params[4+image2*6][0]*r2*r2 + params[5+image2*6][0]*r2*r2*r2*r2;
				distortedPoint[0] = r4 * x2 + params[2+image2*6][0];
				distortedPoint[1] = r4 * y2 + params[3+image2*6][0];

				double x1 = (scaledPicksPick2[f][v][0] - params[2+image1*6][0]);
				double y1 = (scaledPicksPick2[f][v][1] - params[3+image1*6][0]);

				// The image1 factor is evaluated at the observed column-7 pick, as in the residual
				// loop.
				double r1 = Math.sqrt(x1*x1 + y1*y1) / halfDiagonal1[f];
				double r3 = residual1 + params[4+image1*6][0]*r1*r1 + params[5+image1*6][0]*r1*r1*r1*r1;
				HomographyUtil.applyHomographyPoint(heil, distortedPoint, nabbedas);
				// The image1 distortion is undone by dividing the offset from the centre by the
				// factor.
				double projectedX = (nabbedas[0] - params[2+image1*6][0]) / r3 + params[2+image1*6][0];
				double projectedY = (nabbedas[1] - params[3+image1*6][0]) / r3 + params[3+image1*6][0];

				double errorX = scaledPicksPick2[f][v][0] - projectedX;
				double errorY = scaledPicksPick2[f][v][1] - projectedY;

				// Adds the squared distance per point, so x and y together count as one term.
				errorb += errorX*errorX + errorY*errorY;

			} // v

			p += scaledPicksPickCalibration1[f].length;

		} // scaledPicksPickCalibration1.length

		// Divides by the number of points, not coordinates. Example: errors (3,4) and (0,0) give
		// sqrt(25/2), about 3.54. With no points the result is NaN (0/0).
		return Math.sqrt(errorb/p);

	} // computeRmsError
	
	/**
	 * Half the sum of squared reprojection errors for a given parameter vector, with the same
	 * model as computeRmsError. The 0.5 factor matches the 0.5 in the predicted reduction, so the
	 * actual and predicted reductions in the trust-region test are on the same scale.
	 */
	private double computeCost(double[][][] scaledPicksPickCalibration1, double[][][] scaledPicksPickCalibration2, double[][] currentCameraParameters, double[] halfDiagonal1, double[] halfDiagonal2, Object[][] starIndicesData, int[] starIndices, int startFromIndex) {

		double [][] P0 = new double[3][3];
		double [][] P1 = new double[3][3];
		double[] dummy2 = new double[2];
		double[] dummy1 = new double[2];
		double error = 0.0;
		// No point counter is needed here because the cost is a plain sum, not a mean.
		for (int f=0;f<scaledPicksPickCalibration1.length;f++) {

			int image1 = starIndices[(Integer)starIndicesData[f][1]]-1;
			int image2 = starIndices[(Integer)starIndicesData[f][0]]-1;
			double residual1 = 1 - currentCameraParameters[4+image1*6][0] - currentCameraParameters[5+image1*6][0];
			double residual2 = 1 - currentCameraParameters[4+image2*6][0] - currentCameraParameters[5+image2*6][0];

			P1[0][0] = currentCameraParameters[0+image2*6][0];
			P1[1][1] = currentCameraParameters[1+image2*6][0];
			P1[2][2] = 1.0;
			P1[0][2] = currentCameraParameters[2+image2*6][0];
			P1[1][2] = currentCameraParameters[3+image2*6][0];

			SimpleMatrix ergebnis2 = new SimpleMatrix(P1).invert();
			double [][] K1Inverse = MatrixOperations.simpleMatrixToArray(ergebnis2);

			P0[0][0] = currentCameraParameters[0+image1*6][0];
			P0[1][1] = currentCameraParameters[1+image1*6][0];
			P0[2][2] = 1.0;
			P0[0][2] = currentCameraParameters[2+image1*6][0];
			P0[1][2] = currentCameraParameters[3+image1*6][0];
			
			double [][] rx = new double[3][3];
			rx[0][0] = 1.0;
			rx[1][1] = Math.cos(currentCameraParameters[startFromIndex+(f*3)][0]);
			rx[2][2] =  Math.cos(currentCameraParameters[startFromIndex+(f*3)][0]);
			rx[1][2] = Math.sin(currentCameraParameters[startFromIndex+(f*3)][0]);
			rx[2][1] = - Math.sin(currentCameraParameters[startFromIndex+(f*3)][0]);
			double [][] ry = new double[3][3];
			ry[1][1] = 1.0;
			ry[0][0] =  Math.cos(currentCameraParameters[startFromIndex+(f*3)+1][0]);
			ry[2][2] =  Math.cos(currentCameraParameters[startFromIndex+(f*3)+1][0]);
			ry[0][2] = - Math.sin(currentCameraParameters[startFromIndex+(f*3)+1][0]);
			ry[2][0] = Math.sin(currentCameraParameters[startFromIndex+(f*3)+1][0]);
			double [][] rz = new double[3][3];
			rz[2][2] = 1.0;
			rz[0][0] =  Math.cos(currentCameraParameters[startFromIndex+(f*3)+2][0]);
			rz[1][1] =  Math.cos(currentCameraParameters[startFromIndex+(f*3)+2][0]);
			rz[0][1] = Math.sin(currentCameraParameters[startFromIndex+(f*3)+2][0]);
			rz[1][0] = - Math.sin(currentCameraParameters[startFromIndex+(f*3)+2][0]);
			double [][] temp = MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
			double [][] heil = MatrixOperations.multiplyMatrices(P0, MatrixOperations.multiplyMatrices(temp, K1Inverse, false, false), false, false);

			for (int v=0;v<scaledPicksPickCalibration1[f].length;v++) {

				double x2 = (scaledPicksPickCalibration1[f][v][0] - currentCameraParameters[2+image2*6][0]);
				double y2 = (scaledPicksPickCalibration1[f][v][1] - currentCameraParameters[3+image2*6][0]);
				double r2 = Math.sqrt(x2*x2 + y2*y2) / halfDiagonal2[f];
				double r3 = residual2 + currentCameraParameters[4+image2*6][0]*r2*r2 + currentCameraParameters[5+image2*6][0]*r2*r2*r2*r2;
				dummy1[0] = r3 * x2 + currentCameraParameters[2+image2*6][0];
				dummy1[1] = r3 * y2 + currentCameraParameters[3+image2*6][0];

				double x1 = (scaledPicksPickCalibration2[f][v][0] - currentCameraParameters[2+image1*6][0]);
				double y1 = (scaledPicksPickCalibration2[f][v][1] - currentCameraParameters[3+image1*6][0]);

				double r1 = Math.sqrt(x1*x1 + y1*y1) / halfDiagonal1[f];
				double r5 = residual1 + currentCameraParameters[4+image1*6][0]*r1*r1 + currentCameraParameters[5+image1*6][0]*r1*r1*r1*r1;

				// dummy1 holds the distorted column-0 pick and dummy2 receives its image under the
				// homography.
				HomographyUtil.applyHomographyPoint(heil, dummy1, dummy2);

				double projectedX = (dummy2[0] - currentCameraParameters[2+image1*6][0]) / r5 + currentCameraParameters[2+image1*6][0];
				double projectedY = (dummy2[1] - currentCameraParameters[3+image1*6][0]) / r5 + currentCameraParameters[3+image1*6][0];

				double errorX = scaledPicksPickCalibration2[f][v][0] - projectedX;
				double errorY = scaledPicksPickCalibration2[f][v][1] - projectedY;

				error = error + errorX*errorX + errorY*errorY;

			} //v

		} // scaledPicksPickCalibration1.length

		// Example: squared errors summing to 25 give a cost of 12.5.
		return error/2;

	} // method computeCost
	
	/**
	 * Runs after the background work ends, whether it completed or was cancelled. It only releases
	 * the input array; the result is still available through get().
	 */
	@Override
	public void done() {

		calibrationData = null;

	} // SwingWorker method done

	@Override
	protected Object doInBackground() {

		// The whole calibration runs on the worker thread; a null result means cancellation, an
		// image without any pair, or an aborted angle estimation.
		return computeCalibration();

	} // doInBackground

}
