/*
 * Estimates, for several cameras at once, focal lengths, principal point and two radial distortion
 * coefficients, plus three rotation angles for every camera block except the last, from matched
 * points between image pairs, and runs this on a SwingWorker background thread. calibrate scales
 * every pixel quantity by one factor b and seeds a parameter vector of nine rows per camera block
 * (six for the last) from the supplied intrinsics, rotation matrices and distortion arrays. It
 * then repeats residual evaluation, a central-difference Jacobian and a trust-region step that
 * blends a Cauchy step with a Gauss-Newton step. computeCost and computeRmsError rebuild the same
 * pairwise mapping as the residual loop and drive step acceptance and reporting, so a change to
 * the model has to be made in all three places. On exit the parameters are divided back into
 * pixels and packed into tables indexed by camera id, and done then drops the pair data.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

import org.ejml.simple.SimpleMatrix;

/**
 * Background task whose result is the Object[] returned by calibrate, or null when that method
 * stops early. The constructor keeps the caller's arrays themselves, not copies, so calibrate sees
 * any change made to them while it runs. The result tables also hand back the same intrinsics and
 * points arrays for cameras outside the calibration.
 */
public class CameraCalibrationWorker extends SwingWorker {

	/**
	 * One row per image pair. calibrate reads [0] and [1] as the camera ids of the first and
	 * second entry, and [2],[3] and [4],[5] as the two Integer size values of the first and second
	 * entry's image, which are passed to imageCenter and halfDiagonal. [6] and [7] are double[][]
	 * point lists with x in column 0 and y in column 1. Point k of [6] is matched with point k of
	 * [7], so [7] needs at least as many rows as [6].
	 */
	private Object[][] edgePairs;
	/**
	 * Camera id whose rotation is not seeded from points during initialisation; it is also handed
	 * to remapStarIndices together with edgePairs.
	 */
	private int referenceCamera;
	/**
	 * Focal length in pixels, used for both fx and fy of any calibrated camera whose intrinsics
	 * entry is null; it is multiplied by b before use.
	 */
	private double initialFocal;
	/**
	 * Per camera id a 3x3 matrix, read as fx at [0][0], fy at [1][1] and the center at
	 * [0][2],[1][2]. A null entry falls back to initialFocal and the image center. Cameras without
	 * a block get their entry returned unchanged in result[1].
	 */
	private double[][][] intrinsics;
	/**
	 * Per camera id a 3x3 rotation matrix, turned into start angles by matrixToEuler; a null entry
	 * starts from the identity matrix and logs a warning. The entry is also returned as is in
	 * result[2] for the camera of the fixed block and for cameras without a block.
	 */
	private double[][][] points;
	/**
	 * Per camera id a distortion parameter array whose slots [4] and [6] seed k1 and k2, the same
	 * slots calibrate fills in the result table. A null entry starts from small default
	 * coefficients.
	 */
	private double[][] distortions;

	/**
	 * Only stores the references; nothing is checked or copied until calibrate runs on the worker
	 * thread.
	 */
	public CameraCalibrationWorker(Object[][] edgePairs, int referenceCamera, double initialFocal, double[][][] intrinsics, double[][][] points, double[][] distortions) {
		this.edgePairs = edgePairs;
		this.referenceCamera = referenceCamera;
		this.initialFocal = initialFocal;
		this.intrinsics = intrinsics;
		this.points = points;
		this.distortions = distortions;
	}

	/** Full camera calibration over image pairs that may come from different cameras. For every camera the focal lengths,
	 * the optical center and two radial distortion coefficients are estimated, and for every camera except the fixed one
	 * also three rotation angles, using a trust region (dogleg) least squares optimisation with a numerical Jacobian.
	 * <br>
	 * @return null if cancelled or if a camera has no connected frame; otherwise {distortion table per camera id,
	 * intrinsic matrices, rotation matrices, final error, number of point pairs}
	 */
	protected Object[] calibrate(){

		ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: Not Same Camera: starting");

		// remapStarIndices returns four values in this order: an array mapping each camera id to a
		// 1-based block index, where 0 marks a camera with no block; the number of blocks; the
		// largest camera id; and the 0-based block index treated as fixed. That block index is
		// compared with block indices throughout, never with camera ids.
		Object[] sel = FrameSelector.remapStarIndices(edgePairs, referenceCamera);
		int[] indexMap = (int[]) sel[0];
		int cameraCount = (Integer) sel[1];
		int maxCameraId = (Integer) sel[2];
		int fixedCamera = (Integer) sel[3];

		// Counts point pairs, one per row of each [6] list. Every pair later yields two residual
		// rows, x and y, so dx and J get 2 * totalPoints rows.
		int totalPoints = 0;
		for (int k = 0; k < edgePairs.length; k++)
			totalPoints += ((double[][]) edgePairs[k][6]).length;
		//nine parameters per camera (fx, fy, cx, cy, k1, k2, three rotation angles), the last camera block has no rotation
		int paramCount = (cameraCount - 1) * 9 + 6;

		//degrees of freedom must > 0
		if (totalPoints <= paramCount) {
			// Too few correspondences to determine the parameters. The check compares point pairs
			// with parameters, so for three camera blocks, with (3 - 1) * 9 + 6 = 24 parameters,
			// at least 25 point pairs are needed. Instead of optimising, the method returns a
			// result that leaves every camera undistorted.
			Object[] result = new Object[5];
			//by default use identity (no rotation, no shift no distortion) for all cameras
			double[][] paramTable = new double[maxCameraId+1][];
			// Every row refers to the one array held in LensDistortion.IDENTITY_PARAMS, not to a
			// copy. Writing into any row of this table therefore writes into that shared array,
			// and so into every other row.
			for (int id=0; id<=maxCameraId; id++) paramTable[id] = LensDistortion.IDENTITY_PARAMS;
			result[0] = paramTable;
			result[1] = null;
			result[2] = null;
			// The result keeps the slot order of the normal path. [1] and [2] are left null
			// instead of matrix tables, [3] holds this fixed error value and [4] the point count.
			result[3] = 99999.0;
			result[4] = totalPoints;
			return result;
		}

		//initialize parameters
		double[][] params = new double[paramCount][1];

		//normalize scale of coordinates
		double a = 1.;
		// b is the factor applied to every pixel-valued quantity: points, radii, focal lengths and
		// centers. All of them are divided by b again after the loop, and the printed RMS is
		// divided by b, so reported numbers are in pixels. a also sets the fallback derivative
		// step eps / a. A zero from meanFrameResidual makes b infinite.
		double b = a / DistanceUtils.meanFrameResidual(edgePairs);
		// K is diag(b, b, 1). As a matrix it maps the homogeneous point (640, 480, 1) with b =
		// 0.01 to (6.4, 4.8, 1), scaling x and y and keeping the third coordinate at 1.
		double[][] K = new double[3][3];
		K[0][0] = b;
		K[1][1] = b;
		K[2][2] = 1;
		K[0][2] = 0;
		K[1][2] = 0;

		// Points of the first pair entry are copied into homogeneous rows (x, y, 1) so the 3x3
		// matrix can be applied. Later code reads only columns 0 and 1 of the scaled result.
		double[][][] imagePtsA = new double[edgePairs.length][][];
		double[][][] scaledImagePtsA = new double[edgePairs.length][][];
		for (int i = 0; i < edgePairs.length; i++) {
			double[][] pts2d = ((double[][]) edgePairs[i][6]);
			imagePtsA[i] = new double[pts2d.length][3];
			for (int j = 0; j < pts2d.length; j++) {
				imagePtsA[i][j][0] = pts2d[j][0];
				imagePtsA[i][j][1] = pts2d[j][1];
				imagePtsA[i][j][2] = 1;
			}
			scaledImagePtsA[i] = MatrixOperations.transformPoints(K, imagePtsA[i]);
		}

		//normalize scale of coordinates
		K = new double[3][3];
		K[0][0] = b;
		K[1][1] = b;
		K[2][2] = 1;
		K[0][2] = 0;
		K[1][2] = 0;

		double[][][] imagePtsB = new double[edgePairs.length][][];
		double[][][] scaledImagePtsB = new double[edgePairs.length][][];
		for (int i = 0; i < edgePairs.length; i++) {
			// [7] holds the points of the second pair entry; scaledImagePtsB[i][k] is the match of
			// scaledImagePtsA[i][k].
			double[][] pts2d = ((double[][]) edgePairs[i][7]);
			imagePtsB[i] = new double[pts2d.length][3];
			for (int j = 0; j < pts2d.length; j++) {
				imagePtsB[i][j][0] = pts2d[j][0];
				imagePtsB[i][j][1] = pts2d[j][1];
				imagePtsB[i][j][2] = 1;
			}
			scaledImagePtsB[i] = MatrixOperations.transformPoints(K, imagePtsB[i]);
		}

		//precompute radial distortion normalization radius for each image (scaled)
		double[] radA = new double[edgePairs.length];
		double[] radB = new double[edgePairs.length];
		for (int i = 0; i < edgePairs.length; i++) {
			// radA is built from [4],[5], the second entry's size, and serves scaledImagePtsB;
			// radB is built from [2],[3] and serves scaledImagePtsA. Both are scaled by b like the
			// points, so the ratio r = distance / radius is unchanged. A 100 pixel offset with a
			// 500 pixel radius gives r = 0.2 before and after scaling, which is why k1 and k2 need
			// no rescaling at the end.
			radA[i] = b * DistanceUtils.halfDiagonal(((Integer) edgePairs[i][4]), ((Integer) edgePairs[i][5]));
			radB[i] = b * DistanceUtils.halfDiagonal(((Integer) edgePairs[i][2]), ((Integer) edgePairs[i][3]));
		}

		//set initial values for intrinsics, distortions and rotations
		for (int i = 0; i < indexMap.length; i++) {
			// idx is the 0-based block of camera id i, or -1 when indexMap marks the camera as
			// having no block. Block idx owns params rows idx * 9 to idx * 9 + 8.
			int idx = indexMap[i] - 1;
			//find a connected frame
			double[] halfDims = null;
			// Looks for the first pair that contains camera i and takes the image center from that
			// entry's size values. The first match wins, so a camera that appears with different
			// image sizes is seeded from whichever pair comes first.
			for (int j = 0; j < edgePairs.length; j++) {
				int bidx = ((Integer) edgePairs[j][1]);
				if (((Integer) edgePairs[j][0]) == i) {
					halfDims = DistanceUtils.imageCenter((Integer) edgePairs[j][2], (Integer) edgePairs[j][3]);
					break;
				}
				if (bidx == i) {
					halfDims = DistanceUtils.imageCenter((Integer) edgePairs[j][4], (Integer) edgePairs[j][5]);
					break;
				}
			}
			// A calibrated camera that appears in no pair cannot be seeded, so the whole
			// calibration returns null. Cameras with idx < 0 are exempt from this check and are
			// skipped next.
			if (halfDims == null && idx >= 0) {
				return null;
			}
			if (idx < 0) {
				//camera with identity passthrough
				continue;
			}

			//initial rotation angles for cameras other than the reference camera
			if (i != referenceCamera) {
				// The writes below use rows 6 to 8 of block idx. These rows exist only when idx is
				// below cameraCount - 1, since the last block has six rows.
				double[] mainrot;
				// With no start matrix, the angles come from the identity matrix and a warning is
				// logged.
				if (points[i] == null) {
					ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: WARNING initial rotation matrix is null...");
					mainrot = RotationMath.matrixToEuler(MatrixOperations.identityMatrix(3), true);
				} else {
					mainrot = RotationMath.matrixToEuler(points[i], true);
				}
				params[6 + idx * 9][0] = mainrot[0]; //x
				params[7 + idx * 9][0] = mainrot[1]; //y
				params[8 + idx * 9][0] = mainrot[2]; //z
			}

			//initial focal and center values
			double[][] mat = intrinsics[i];
			// Start values are scaled by b to match the points. For example, initialFocal = 1000
			// pixels with b = 0.01 gives fx = fy = 10. mat is only dereferenced in the else
			// branch.
			if (intrinsics[i] == null) {
				params[0 + idx * 9][0] = b * initialFocal; //fx
				params[1 + idx * 9][0] = b * initialFocal; //fy
				params[2 + idx * 9][0] = b * halfDims[0]; //cx
				params[3 + idx * 9][0] = b * halfDims[1]; //cy
			} else {
				params[0 + idx * 9][0] = b * mat[0][0]; //fx
				params[1 + idx * 9][0] = b * mat[1][1]; //fy
				params[2 + idx * 9][0] = b * mat[0][2]; //cx
				params[3 + idx * 9][0] = b * mat[1][2]; //cy
			}

			//^2 and ^4 coefficients initial values
			if (distortions[i] == null) {
				// Nonzero defaults matter for the Jacobian: derivative steps are the parameter
				// times eps, so a zero coefficient would drop to the fixed step eps / a. With
				// equal magnitude and opposite sign, the constant term 1 - k1 - k2 starts at 1 up
				// to rounding.
				params[4 + idx * 9][0] = 0.00001;
				params[5 + idx * 9][0] = -0.00001;
			} else {
				// Slots [4] and [6] are where the result table stores k1 and k2, so a row of a
				// returned table has the layout read here.
				params[4 + idx * 9][0] = distortions[i][4];
				params[5 + idx * 9][0] = distortions[i][6];
			}
		}

		// RMS of the start parameters in scaled units. It becomes the first oldError, so the first
		// accepted step's relative change is measured against it.
		double initialError = computeRmsError(scaledImagePtsA, scaledImagePtsB, params, radA, radB, edgePairs, indexMap, fixedCamera);

		// Scratch matrices reused for every pair, point and perturbation. rA, rB and rC start all
		// zero, and only their cosine, sine and unit entries are ever written, so each stays a
		// rotation about one axis: rA about x with row 6, rB about y with row 7, rC about z with
		// row 8. The Jacobian rewrites only the trigonometric entries and relies on the unit
		// entries set in the residual pass.
		double[][] dB = new double[3][3];
		double[][] dA = new double[3][3];
		double[][] rA = new double[3][3];
		double[][] rB = new double[3][3];
		double[][] rC = new double[3][3];
		// R holds the relative rotation for the pair being processed; each of the three cases
		// below assigns it before use.
		double[][] R = null;
		// correctedImagePtsB receives the corrected point of the first pair entry and is the input
		// of applyHomographyPoint. correctedImagePtsA receives the mapped point in the second
		// entry's image.
		double[] correctedImagePtsA = new double[2];
		double[] correctedImagePtsB = new double[2];
		//relative step for the numerical derivatives
		double eps = 1.E-5;
		//trust region radius
		double radius = 1.E-3;
		// error holds the RMS, in scaled units, of the currently accepted params.
		double error = initialError;

		if (isCancelled()) {
			return null;
		}

		// Besides this cap, the loop ends on the relative-change test or when the trust radius
		// falls below 1e-6.
		int maxIterations = 10000;
		for (int i = 0; i < maxIterations; i++) {
			if (isCancelled()) {
				return null;
			}
			// Rejected steps leave error unchanged, so oldError only matters on accepted steps.
			double oldError = error;

			// Midx is the index of the pair's first point among all points. Point k of pair j
			// therefore owns dx row 2 * (Midx + k) for x and 2 * (Midx + k) + 1 for y.
			int Midx = 0;

			//vector of reprojection errors of correspondence pairs
			double[][] dx = new double[totalPoints * 2][1];
			for (int j = 0; j < scaledImagePtsA.length; j++) {
				// idxtA is the block of the second entry's camera and idxrA the block of the first
				// entry's. Both ids must have a block: an indexMap value of 0 gives -1 and then a
				// negative params row, which throws.
				int idxtA = indexMap[((Integer) edgePairs[j][1])] - 1;
				int idxrA = indexMap[((Integer) edgePairs[j][0])] - 1;
				// f(r) = (1 - k1 - k2) + k1 r^2 + k2 r^4 is the radial factor used on both sides,
				// and correDist is its constant term. At r = 1, f = 1, so points at the
				// normalization radius stay put. Example: k1 = 0.1, k2 = -0.02, r = 0.5 gives 0.92
				// + 0.025 - 0.00125 = 0.94375.
				double correDistA = 1.0 - params[4 + idxtA * 9][0] - params[5 + idxtA * 9][0];
				double correDistB = 1.0 - params[4 + idxrA * 9][0] - params[5 + idxrA * 9][0];
				// Case where the first entry's camera is the fixed block. dB gets that camera's
				// matrix, dA the second entry's, and R the inverse of the second entry's rotation
				// rC * (rA * rB). The other two cases put the second entry's matrix in dB. The
				// Jacobian follows the same split when choosing which of dA and dB to perturb.
				if (idxrA == fixedCamera) {
					dB[0][0] = params[0 + idxrA * 9][0];
					dB[1][1] = params[1 + idxrA * 9][0];
					dB[2][2] = 1.;
					dB[0][2] = params[2 + idxrA * 9][0];
					dB[1][2] = params[3 + idxrA * 9][0];
					dA[0][0] = params[0 + idxtA * 9][0];
					dA[1][1] = params[1 + idxtA * 9][0];
					dA[2][2] = 1.;
					dA[0][2] = params[2 + idxtA * 9][0];
					dA[1][2] = params[3 + idxtA * 9][0];
					rA[0][0] = 1.;
					// rA is [[1,0,0],[0,c,s],[0,-s,c]] for the angle in row 6. Below, rB is
					// [[c,0,-s],[0,1,0],[s,0,c]] for row 7 and rC is [[c,s,0],[-s,c,0],[0,0,1]]
					// for row 8. They are combined as rC * (rA * rB).
					rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
					rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
					rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
					rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
					rB[1][1] = 1.;
					rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
					rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
					rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
					rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
					rC[2][2] = 1.;
					rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
					rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
					rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
					rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
					R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
				} else if (idxtA == fixedCamera) {
					dB[0][0] = params[0 + idxtA * 9][0];
					dB[1][1] = params[1 + idxtA * 9][0];
					dB[2][2] = 1.;
					dB[0][2] = params[2 + idxtA * 9][0];
					dB[1][2] = params[3 + idxtA * 9][0];
					dA[0][0] = params[0 + idxrA * 9][0];
					dA[1][1] = params[1 + idxrA * 9][0];
					dA[2][2] = 1.;
					dA[0][2] = params[2 + idxrA * 9][0];
					dA[1][2] = params[3 + idxrA * 9][0];
					rA[0][0] = 1.;
					rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
					rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
					rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
					rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
					rB[1][1] = 1.;
					rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
					rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
					rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
					rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
					rC[2][2] = 1.;
					rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
					rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
					rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
					rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
					R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
				} else if ((idxtA != fixedCamera) && (idxrA != fixedCamera)) {
					dB[0][0] = params[0 + idxtA * 9][0];
					dB[1][1] = params[1 + idxtA * 9][0];
					dB[2][2] = 1.;
					dB[0][2] = params[2 + idxtA * 9][0];
					dB[1][2] = params[3 + idxtA * 9][0];
					dA[0][0] = params[0 + idxrA * 9][0];
					dA[1][1] = params[1 + idxrA * 9][0];
					dA[2][2] = 1.;
					dA[0][2] = params[2 + idxrA * 9][0];
					dA[1][2] = params[3 + idxrA * 9][0];
					rA[0][0] = 1.;
					rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
					rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
					rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
					rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
					rB[1][1] = 1.;
					rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
					rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
					rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
					rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
					rC[2][2] = 1.;
					rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
					rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
					rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
					rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
					double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
					rA[0][0] = 1.;
					rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
					rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
					rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
					rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
					rB[1][1] = 1.;
					rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
					rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
					rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
					rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
					rC[2][2] = 1.;
					rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
					rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
					rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
					rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
					R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
				}
				// H = dB * R * dA^-1 is built once per pair, since all points of the pair share
				// the same two cameras. dA is upper triangular with diagonal fx, fy, 1, so it can
				// be inverted as long as both focal rows are nonzero.
				double[][] invDA = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
				double[][] H = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDA, false, false), false, false);
				R = null;
				if (isCancelled()) {
					return null;
				}
				// isCancelled is checked for every point, so a cancel request is honoured within
				// one point's work.
				for (int k = 0; k < scaledImagePtsA[j].length; k++) {
					if (isCancelled()) {
						return null;
					}
					//^2 and ^4 distortions for the reference image
					double refX = scaledImagePtsA[j][k][0] - params[2 + idxrA * 9][0];
					// The first entry's point is moved radially about its camera's center by f(r),
					// with r taken against radB. The result is the input to H.
					double refY = scaledImagePtsA[j][k][1] - params[3 + idxrA * 9][0];
					double refRadius = Math.sqrt(refX * refX + refY * refY) / radB[j];
					double refDist = correDistB + params[4 + idxrA * 9][0] * refRadius * refRadius + params[5 + idxrA * 9][0] * refRadius * refRadius * refRadius * refRadius;
					correctedImagePtsB[0] = refDist * refX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refDist * refY + params[3 + idxrA * 9][0];
					//^2 and ^4 distortions for the target image
					double tgtX = scaledImagePtsB[j][k][0] - params[2 + idxtA * 9][0];
					// The second entry's factor is computed from its observed point, not from the
					// mapped one. The mapped point is then divided by this factor, the inverse of
					// the scaling applied on the first entry's side.
					double tgtY = scaledImagePtsB[j][k][1] - params[3 + idxtA * 9][0];
					double tgtRadius = Math.sqrt(tgtX * tgtX + tgtY * tgtY) / radA[j];
					double tgtDist = correDistA + params[4 + idxtA * 9][0] * tgtRadius * tgtRadius + params[5 + idxtA * 9][0] * tgtRadius * tgtRadius * tgtRadius * tgtRadius;
					//apply homography between images and undo the target distortion
					HomographyUtil.applyHomographyPoint(H, correctedImagePtsB, correctedImagePtsA);
					// Example: center x 5, mapped x 7 and tgtDist 0.8 give (7 - 5) / 0.8 + 5 =
					// 7.5.
					double projX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / tgtDist + params[2 + idxtA * 9][0];
					double projY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / tgtDist + params[3 + idxtA * 9][0];
					// dx stores observed minus predicted, the negative of the usual residual. G
					// and the step below are signed to match, which is why the step vector is
					// subtracted from params.
					dx[(Midx + k) * 2][0] = scaledImagePtsB[j][k][0] - projX;
					dx[(Midx + k) * 2 + 1][0] = scaledImagePtsB[j][k][1] - projY;
				}
				// Advances the offset past this pair's points; a pair with no points leaves it
				// unchanged.
				Midx += scaledImagePtsA[j].length;
			}
			if (isCancelled()) {
				return null;
			}

			//Jacobian matrix by central differences
			double[][] J = new double[totalPoints * 2][paramCount];
			// Jidx plays the same role for J that Midx plays for dx.
			int Jidx = 0;
			for (int j = 0; j < scaledImagePtsA.length; j++) {
				if (isCancelled()) {
					return null;
				}
				for (int k = 0; k < scaledImagePtsA[j].length; k++) {
					// Block indices, camera matrices and R are recomputed for every point. The
					// derivative blocks below leave dA, dB, R, rA, rB and rC in perturbed states,
					// and rebuilding them here returns each point to the unperturbed parameters.
					int idxtA = indexMap[((Integer) edgePairs[j][1])] - 1;
					int idxrA = indexMap[((Integer) edgePairs[j][0])] - 1;
					double correDistA = 1.0 - params[4 + idxtA * 9][0] - params[5 + idxtA * 9][0];
					double correDistB = 1.0 - params[4 + idxrA * 9][0] - params[5 + idxrA * 9][0];
					if (idxrA == fixedCamera) {
						dB[0][0] = params[0 + idxrA * 9][0];
						dB[1][1] = params[1 + idxrA * 9][0];
						dB[2][2] = 1.;
						dB[0][2] = params[2 + idxrA * 9][0];
						dB[1][2] = params[3 + idxrA * 9][0];
						dA[0][0] = params[0 + idxtA * 9][0];
						dA[1][1] = params[1 + idxtA * 9][0];
						dA[2][2] = 1.;
						dA[0][2] = params[2 + idxtA * 9][0];
						dA[1][2] = params[3 + idxtA * 9][0];
						rA[0][0] = 1.;
						rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
						rB[1][1] = 1.;
						rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
						rC[2][2] = 1.;
						rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
						R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
					} else if (idxtA == fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0];
						dB[1][1] = params[1 + idxtA * 9][0];
						dB[2][2] = 1.;
						dB[0][2] = params[2 + idxtA * 9][0];
						dB[1][2] = params[3 + idxtA * 9][0];
						dA[0][0] = params[0 + idxrA * 9][0];
						dA[1][1] = params[1 + idxrA * 9][0];
						dA[2][2] = 1.;
						dA[0][2] = params[2 + idxrA * 9][0];
						dA[1][2] = params[3 + idxrA * 9][0];
						rA[0][0] = 1.;
						rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
						rB[1][1] = 1.;
						rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
						rC[2][2] = 1.;
						rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
						R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
					} else if ((idxtA != fixedCamera) && (idxrA != fixedCamera)) {
						dB[0][0] = params[0 + idxtA * 9][0];
						dB[1][1] = params[1 + idxtA * 9][0];
						dB[2][2] = 1.;
						dB[0][2] = params[2 + idxtA * 9][0];
						dB[1][2] = params[3 + idxtA * 9][0];
						dA[0][0] = params[0 + idxrA * 9][0];
						dA[1][1] = params[1 + idxrA * 9][0];
						dA[2][2] = 1.;
						dA[0][2] = params[2 + idxrA * 9][0];
						dA[1][2] = params[3 + idxrA * 9][0];
						rA[0][0] = 1.;
						rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
						rB[1][1] = 1.;
						rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
						rC[2][2] = 1.;
						rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
						double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						rA[0][0] = 1.;
						rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
						rB[1][1] = 1.;
						rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
						rC[2][2] = 1.;
						rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
						R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
					}
					double[][] invDA = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] H = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDA, false, false), false, false);
					//^2 and ^4 distortions for the reference image
					double refX = scaledImagePtsA[j][k][0] - params[2 + idxrA * 9][0];
					// Base evaluation for this point, repeated so that correctedImagePtsB holds
					// the unperturbed first-entry point that the second entry's derivatives map.
					double refY = scaledImagePtsA[j][k][1] - params[3 + idxrA * 9][0];
					double refRadius = Math.sqrt(refX * refX + refY * refY) / radB[j];
					double refDist = correDistB + params[4 + idxrA * 9][0] * refRadius * refRadius + params[5 + idxrA * 9][0] * refRadius * refRadius * refRadius * refRadius;
					correctedImagePtsB[0] = refDist * refX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refDist * refY + params[3 + idxrA * 9][0];
					//^2 and ^4 distortions for the target image
					double tgtX = scaledImagePtsB[j][k][0] - params[2 + idxtA * 9][0];
					double tgtY = scaledImagePtsB[j][k][1] - params[3 + idxtA * 9][0];
					double tgtRadius = Math.sqrt(tgtX * tgtX + tgtY * tgtY) / radA[j];
					double tgtDist = correDistA + params[4 + idxtA * 9][0] * tgtRadius * tgtRadius + params[5 + idxtA * 9][0] * tgtRadius * tgtRadius * tgtRadius * tgtRadius;
					HomographyUtil.applyHomographyPoint(H, correctedImagePtsB, correctedImagePtsA);

					//d/dfx of the target camera
					double deltaFx = params[0 + idxtA * 9][0] * eps;
					// Relative step: fx = 10 gives deltaFx = 1e-4. A zero fx falls back to eps / a
					// = 1e-5, so the quotient below never divides by zero.
					if (deltaFx == 0.0) {
						deltaFx = eps / a;
					}
					// The second entry's focal length sits in dA when the first entry is the fixed
					// block and in dB otherwise, mirroring how dA and dB were filled above. The
					// last two branches do the same thing.
					if (idxrA == fixedCamera) {
						dA[0][0] = params[0 + idxtA * 9][0] + deltaFx;
					} else if (idxtA == fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0] + deltaFx;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0] + deltaFx;
					}
					// dA is inverted again even when only dB changed, so one code path serves all
					// cases. The divisor stays tgtDist because fx does not enter the radial
					// factor.
					double[][] invDAFxPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDAFxPlus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double fxPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / tgtDist + params[2 + idxtA * 9][0];
					double fxPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / tgtDist + params[3 + idxtA * 9][0];
					// The minus step overwrites the same entry, so no separate restore is needed
					// between plus and minus.
					if (idxrA == fixedCamera) {
						dA[0][0] = params[0 + idxtA * 9][0] - deltaFx;
					} else if (idxtA == fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0] - deltaFx;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0] - deltaFx;
					}
					double[][] invDAFxMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDAFxMinus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double fxMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / tgtDist + params[2 + idxtA * 9][0];
					double fxMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / tgtDist + params[3 + idxtA * 9][0];
					// Central difference (f(p + d) - f(p - d)) / (2d), with truncation error of
					// order d^2. For example, outputs 7.5002 and 7.4998 with d = 1e-4 give 2.
					J[(Jidx + k) * 2][0 + idxtA * 9] = (fxPlusX - fxMinusX) / (2.0 * deltaFx);
					J[(Jidx + k) * 2 + 1][0 + idxtA * 9] = (fxPlusY - fxMinusY) / (2.0 * deltaFx);

					//d/dfy of the target camera
					double deltaFy = params[1 + idxtA * 9][0] * eps;
					if (deltaFy == 0.0) {
						deltaFy = eps / a;
					}
					// Before fy is moved, [0][0] is set back to fx, because the fx block left it
					// at fx - deltaFx. Each of the blocks fx, fy, cx, cy and k1 restores the entry
					// the block before it moved, so their order cannot change without adding
					// restores.
					if (idxrA == fixedCamera) {
						dA[0][0] = params[0 + idxtA * 9][0];
						dA[1][1] = params[1 + idxtA * 9][0] + deltaFy;
					} else if (idxtA == fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0];
						dB[1][1] = params[1 + idxtA * 9][0] + deltaFy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0];
						dB[1][1] = params[1 + idxtA * 9][0] + deltaFy;
					}
					double[][] invDAFyPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDAFyPlus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double fyPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / tgtDist + params[2 + idxtA * 9][0];
					double fyPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / tgtDist + params[3 + idxtA * 9][0];
					if (idxrA == fixedCamera) {
						dA[0][0] = params[0 + idxtA * 9][0];
						dA[1][1] = params[1 + idxtA * 9][0] - deltaFy;
					} else if (idxtA == fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0];
						dB[1][1] = params[1 + idxtA * 9][0] - deltaFy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[0][0] = params[0 + idxtA * 9][0];
						dB[1][1] = params[1 + idxtA * 9][0] - deltaFy;
					}
					double[][] invDAFyMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDAFyMinus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double fyMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / tgtDist + params[2 + idxtA * 9][0];
					double fyMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / tgtDist + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][1 + idxtA * 9] = (fyPlusX - fyMinusX) / (2.0 * deltaFy);
					J[(Jidx + k) * 2 + 1][1 + idxtA * 9] = (fyPlusY - fyMinusY) / (2.0 * deltaFy);

					//d/dcx of the target camera
					double deltaCx = params[2 + idxtA * 9][0] * eps;
					// Same relative step with fallback as for fx, here on the second entry's cx.
					if (deltaCx == 0.0) {
						deltaCx = eps / a;
					}
					// cx enters both the camera matrix and the radial factor. The plus and minus
					// evaluations rebuild the offset, radius, factor and back-projection with the
					// shifted center, after first setting [1][1] back to fy.
					if (idxrA == fixedCamera) {
						dA[1][1] = params[1 + idxtA * 9][0];
						dA[0][2] = params[2 + idxtA * 9][0] + deltaCx;
					} else if (idxtA == fixedCamera) {
						dB[1][1] = params[1 + idxtA * 9][0];
						dB[0][2] = params[2 + idxtA * 9][0] + deltaCx;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[1][1] = params[1 + idxtA * 9][0];
						dB[0][2] = params[2 + idxtA * 9][0] + deltaCx;
					}
					double[][] invDACxPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hCxPlus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDACxPlus, false, false), false, false);
					// Only the x offset moves; tgtY is reused because cy is not perturbed. The
					// first entry's corrected point is unchanged, since it uses the first entry's
					// camera center.
					double cxPlusOffsetX = scaledImagePtsB[j][k][0] - (params[2 + idxtA * 9][0] + deltaCx);
					double cxPlusRadius = Math.sqrt(cxPlusOffsetX * cxPlusOffsetX + tgtY * tgtY) / radA[j];
					double cxPlusDist = correDistA + params[4 + idxtA * 9][0] * cxPlusRadius * cxPlusRadius + params[5 + idxtA * 9][0] * cxPlusRadius * cxPlusRadius * cxPlusRadius * cxPlusRadius;
					HomographyUtil.applyHomographyPoint(hCxPlus, correctedImagePtsB, correctedImagePtsA);
					// Both the subtracted and the re-added center are the shifted one, matching
					// how the residual moves points about the center.
					double cxPlusX = (correctedImagePtsA[0] - (params[2 + idxtA * 9][0] + deltaCx)) / cxPlusDist + (params[2 + idxtA * 9][0] + deltaCx);
					double cxPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / cxPlusDist + params[3 + idxtA * 9][0];
					if (idxrA == fixedCamera) {
						dA[1][1] = params[1 + idxtA * 9][0];
						dA[0][2] = params[2 + idxtA * 9][0] - deltaCx;
					} else if (idxtA == fixedCamera) {
						dB[1][1] = params[1 + idxtA * 9][0];
						dB[0][2] = params[2 + idxtA * 9][0] - deltaCx;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[1][1] = params[1 + idxtA * 9][0];
						dB[0][2] = params[2 + idxtA * 9][0] - deltaCx;
					}
					double[][] invDACxMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hCxMinus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDACxMinus, false, false), false, false);
					double cxMinusOffsetX = scaledImagePtsB[j][k][0] - (params[2 + idxtA * 9][0] - deltaCx);
					double cxMinusRadius = Math.sqrt(cxMinusOffsetX * cxMinusOffsetX + tgtY * tgtY) / radA[j];
					double cxMinusDist = correDistA + params[4 + idxtA * 9][0] * cxMinusRadius * cxMinusRadius + params[5 + idxtA * 9][0] * cxMinusRadius * cxMinusRadius * cxMinusRadius * cxMinusRadius;
					HomographyUtil.applyHomographyPoint(hCxMinus, correctedImagePtsB, correctedImagePtsA);
					double cxMinusX = (correctedImagePtsA[0] - (params[2 + idxtA * 9][0] - deltaCx)) / cxMinusDist + (params[2 + idxtA * 9][0] - deltaCx);
					double cxMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / cxMinusDist + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][2 + idxtA * 9] = (cxPlusX - cxMinusX) / (2.0 * deltaCx);
					J[(Jidx + k) * 2 + 1][2 + idxtA * 9] = (cxPlusY - cxMinusY) / (2.0 * deltaCx);

					//d/dcy of the target camera
					double deltaCy = params[3 + idxtA * 9][0] * eps;
					// Same relative step with fallback, on the second entry's cy.
					if (deltaCy == 0.0) {
						deltaCy = eps / a;
					}
					// Sets [0][2] back to cx and shifts [1][2]. As for cx, the radial factor and
					// the back-projection use the shifted center.
					if (idxrA == fixedCamera) {
						dA[0][2] = params[2 + idxtA * 9][0];
						dA[1][2] = params[3 + idxtA * 9][0] + deltaCy;
					} else if (idxtA == fixedCamera) {
						dB[0][2] = params[2 + idxtA * 9][0];
						dB[1][2] = params[3 + idxtA * 9][0] + deltaCy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[0][2] = params[2 + idxtA * 9][0];
						dB[1][2] = params[3 + idxtA * 9][0] + deltaCy;
					}
					double[][] invDACyPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hCyPlus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDACyPlus, false, false), false, false);
					double cyPlusOffsetX = scaledImagePtsB[j][k][0] - params[2 + idxtA * 9][0];
					double cyPlusOffsetY = scaledImagePtsB[j][k][1] - (params[3 + idxtA * 9][0] + deltaCy);
					double cyPlusRadius = Math.sqrt(cyPlusOffsetX * cyPlusOffsetX + cyPlusOffsetY * cyPlusOffsetY) / radA[j];
					double cyPlusDist = correDistA + params[4 + idxtA * 9][0] * cyPlusRadius * cyPlusRadius + params[5 + idxtA * 9][0] * cyPlusRadius * cyPlusRadius * cyPlusRadius * cyPlusRadius;
					HomographyUtil.applyHomographyPoint(hCyPlus, correctedImagePtsB, correctedImagePtsA);
					double cyPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / cyPlusDist + params[2 + idxtA * 9][0];
					double cyPlusY = (correctedImagePtsA[1] - (params[3 + idxtA * 9][0] + deltaCy)) / cyPlusDist + (params[3 + idxtA * 9][0] + deltaCy);
					if (idxrA == fixedCamera) {
						dA[0][2] = params[2 + idxtA * 9][0];
						dA[1][2] = params[3 + idxtA * 9][0] - deltaCy;
					} else if (idxtA == fixedCamera) {
						dB[0][2] = params[2 + idxtA * 9][0];
						dB[1][2] = params[3 + idxtA * 9][0] - deltaCy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[0][2] = params[2 + idxtA * 9][0];
						dB[1][2] = params[3 + idxtA * 9][0] - deltaCy;
					}
					double[][] invDACyMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hCyMinus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDACyMinus, false, false), false, false);
					double cyMinusOffsetX = scaledImagePtsB[j][k][0] - params[2 + idxtA * 9][0];
					double cyMinusOffsetY = scaledImagePtsB[j][k][1] - (params[3 + idxtA * 9][0] - deltaCy);
					double cyMinusRadius = Math.sqrt(cyMinusOffsetX * cyMinusOffsetX + cyMinusOffsetY * cyMinusOffsetY) / radA[j];
					double cyMinusDist = correDistA + params[4 + idxtA * 9][0] * cyMinusRadius * cyMinusRadius + params[5 + idxtA * 9][0] * cyMinusRadius * cyMinusRadius * cyMinusRadius * cyMinusRadius;
					HomographyUtil.applyHomographyPoint(hCyMinus, correctedImagePtsB, correctedImagePtsA);
					double cyMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / cyMinusDist + params[2 + idxtA * 9][0];
					double cyMinusY = (correctedImagePtsA[1] - (params[3 + idxtA * 9][0] - deltaCy)) / cyMinusDist + (params[3 + idxtA * 9][0] - deltaCy);
					J[(Jidx + k) * 2][3 + idxtA * 9] = (cyPlusX - cyMinusX) / (2.0 * deltaCy);
					J[(Jidx + k) * 2 + 1][3 + idxtA * 9] = (cyPlusY - cyMinusY) / (2.0 * deltaCy);

					//d/dk1 of the target camera
					double deltaK1 = params[4 + idxtA * 9][0] * eps;
					// Same relative step with fallback, on the second entry's k1. A coefficient of
					// 1e-5 gives a step of only 1e-10, and the difference quotient divides by
					// twice that.
					if (deltaK1 == 0.0) {
						deltaK1 = eps / a;
					}
					// The constant term moves with k1, so the perturbed factor still satisfies
					// f(1) = 1.
					double k1PlusBase = 1.0 - (params[4 + idxtA * 9][0] + deltaK1) - params[5 + idxtA * 9][0];
					// Restores [1][2] after the cy block, so dA and dB hold the unperturbed
					// matrices again. baseInvDA and baseH built from them are reused by every
					// later derivative of this point.
					if (idxrA == fixedCamera) {
						dA[1][2] = params[3 + idxtA * 9][0];
					} else if (idxtA == fixedCamera) {
						dB[1][2] = params[3 + idxtA * 9][0];
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dB[1][2] = params[3 + idxtA * 9][0];
					}
					double[][] baseInvDA = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] baseH = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, baseInvDA, false, false), false, false);
					double baseOffsetX = scaledImagePtsB[j][k][0] - params[2 + idxtA * 9][0];
					double baseOffsetY = scaledImagePtsB[j][k][1] - params[3 + idxtA * 9][0];
					// Same radius as tgtRadius: the observed second-entry point measured against
					// the unperturbed center.
					double baseRadius = Math.sqrt(baseOffsetX * baseOffsetX + baseOffsetY * baseOffsetY) / radA[j];
					double k1PlusTerm = (params[4 + idxtA * 9][0] + deltaK1) * baseRadius * baseRadius;
					double k2Term = params[5 + idxtA * 9][0] * baseRadius * baseRadius * baseRadius * baseRadius;
					double k1PlusDist = k1PlusBase + k1PlusTerm + k2Term;
					// H does not depend on k1, so the mapped point is the same for plus and minus;
					// only the divisor differs.
					HomographyUtil.applyHomographyPoint(baseH, correctedImagePtsB, correctedImagePtsA);
					double k1PlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / k1PlusDist + params[2 + idxtA * 9][0];
					double k1PlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / k1PlusDist + params[3 + idxtA * 9][0];
					// Minus factor, with k1 - deltaK1 in both the constant term and the r^2 term
					// and an unchanged r^4 term.
					double k1MinusDist = 1.0 - (params[4 + idxtA * 9][0] - deltaK1) - params[5 + idxtA * 9][0]
							+ (params[4 + idxtA * 9][0] - deltaK1) * baseRadius * baseRadius + k2Term;
					HomographyUtil.applyHomographyPoint(baseH, correctedImagePtsB, correctedImagePtsA);
					double k1MinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / k1MinusDist + params[2 + idxtA * 9][0];
					double k1MinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / k1MinusDist + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][4 + idxtA * 9] = (k1PlusX - k1MinusX) / (2.0 * deltaK1);
					J[(Jidx + k) * 2 + 1][4 + idxtA * 9] = (k1PlusY - k1MinusY) / (2.0 * deltaK1);

					//d/dk2 of the target camera
					double deltaK2 = params[5 + idxtA * 9][0] * eps;
					// Same relative step with fallback, on the second entry's k2.
					if (deltaK2 == 0.0) {
						deltaK2 = eps / a;
					}
					// The constant term moves with k2 for the same reason as with k1, and k1Term
					// is shared by the plus and minus factors.
					double k2PlusBase = 1.0 - params[4 + idxtA * 9][0] - (params[5 + idxtA * 9][0] + deltaK2);
					double k1Term = params[4 + idxtA * 9][0] * baseRadius * baseRadius;
					double k2PlusDist = k2PlusBase + k1Term + (params[5 + idxtA * 9][0] + deltaK2) * baseRadius * baseRadius * baseRadius * baseRadius;
					HomographyUtil.applyHomographyPoint(baseH, correctedImagePtsB, correctedImagePtsA);
					double k2PlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / k2PlusDist + params[2 + idxtA * 9][0];
					double k2PlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / k2PlusDist + params[3 + idxtA * 9][0];
					//divisor of the target distortion, later also used by the remaining derivatives
					double distDivisor = 1.0 - params[4 + idxtA * 9][0] - (params[5 + idxtA * 9][0] - deltaK2) + k1Term
							+ (params[5 + idxtA * 9][0] - deltaK2) * baseRadius * baseRadius * baseRadius * baseRadius;
					// distDivisor here holds the factor with k2 - deltaK2. When the second entry's
					// block has rotation rows, the block below replaces it with the unperturbed
					// factor before the remaining derivatives divide by it.
					HomographyUtil.applyHomographyPoint(baseH, correctedImagePtsB, correctedImagePtsA);
					double k2MinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double k2MinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][5 + idxtA * 9] = (k2PlusX - k2MinusX) / (2.0 * deltaK2);
					J[(Jidx + k) * 2 + 1][5 + idxtA * 9] = (k2PlusY - k2MinusY) / (2.0 * deltaK2);

					//the fixed camera has no rotation parameters
					if (idxtA != fixedCamera) {
						//d/drx of the target camera
						double deltaRx = params[6 + idxtA * 9][0] * eps;
						// Angles are in radians; an angle of 0.3 gives a step of 3e-6, and a zero
						// angle falls back to 1e-5.
						if (deltaRx == 0.0) {
							deltaRx = eps / a;
						}
						// baseCorrection is the unperturbed constant term 1 - k1 - k2, used to
						// rebuild distDivisor below.
						double baseCorrection = 1.0 - params[4 + idxtA * 9][0] - params[5 + idxtA * 9][0];
						// Only row 6 of the second entry moves, so only rA takes the shifted
						// angle. rB and rC are rewritten from the stored angles because, in the
						// case where neither camera is fixed, they were last filled with the first
						// entry's angles.
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0] + deltaRx);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0] + deltaRx);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0] + deltaRx);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0] + deltaRx);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							// Neither camera is fixed: the shifted angle goes into the inverted
							// factor, then rA, rB and rC are refilled with the first entry's
							// angles for the second factor.
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0] + deltaRx);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0] + deltaRx);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0] + deltaRx);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0] + deltaRx);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						// dB and baseInvDA hold the unperturbed camera matrices here, so only R
						// differs from the base homography.
						double[][] hRxPlus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, baseInvDA, false, false), false, false);
						// distDivisor becomes the unperturbed second-entry factor (1 - k1 - k2) +
						// k1 r^2 + k2 r^4, which the rotation steps and all first-entry
						// derivatives divide by.
						distDivisor = baseCorrection + k1Term + params[5 + idxtA * 9][0] * baseRadius * baseRadius * baseRadius * baseRadius;
						HomographyUtil.applyHomographyPoint(hRxPlus, correctedImagePtsB, correctedImagePtsA);
						double rxPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double rxPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						// The minus step repeats the same construction with the angle shifted by
						// -deltaRx. rB and rC are rewritten again because the branch for two
						// non-fixed cameras left them with the first entry's angles.
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0] - deltaRx);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0] - deltaRx);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0] - deltaRx);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0] - deltaRx);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0] - deltaRx);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0] - deltaRx);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0] - deltaRx);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0] - deltaRx);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						// The divisor is the same as for the plus step, since rotation does not
						// change the radial factor.
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, baseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double rxMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double rxMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						J[(Jidx + k) * 2][6 + idxtA * 9] = (rxPlusX - rxMinusX) / (2.0 * deltaRx);
						J[(Jidx + k) * 2 + 1][6 + idxtA * 9] = (rxPlusY - rxMinusY) / (2.0 * deltaRx);

						//d/dry of the target camera
						double deltaRy = params[7 + idxtA * 9][0] * eps;
						// Same relative step with fallback, on the second entry's y angle.
						if (deltaRy == 0.0) {
							deltaRy = eps / a;
						}
						// rA goes back to the stored angle, undoing the rx minus step, and rB
						// takes the shifted angle. The rz block repeats this pattern, putting rB
						// back and shifting rC.
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0] + deltaRy);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0] + deltaRy);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0] + deltaRy);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0] + deltaRy);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0] + deltaRy);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0] + deltaRy);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0] + deltaRy);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0] + deltaRy);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						// Uses baseInvDA and dB unchanged; only R carries the perturbation.
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, baseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double ryPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double ryPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0] - deltaRy);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0] - deltaRy);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0] - deltaRy);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0] - deltaRy);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0] - deltaRy);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0] - deltaRy);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0] - deltaRy);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0] - deltaRy);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, baseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double ryMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double ryMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						J[(Jidx + k) * 2][7 + idxtA * 9] = (ryPlusX - ryMinusX) / (2.0 * deltaRy);
						J[(Jidx + k) * 2 + 1][7 + idxtA * 9] = (ryPlusY - ryMinusY) / (2.0 * deltaRy);

						//d/drz of the target camera
						double deltaRz = params[8 + idxtA * 9][0] * eps;
						// Same relative step with fallback, on the second entry's z angle. After
						// this block R is left at the minus step.
						if (deltaRz == 0.0) {
							deltaRz = eps / a;
						}
						// rA and rB go back to their stored angles and rC takes the shifted angle.
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0] + deltaRz);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0] + deltaRz);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0] + deltaRz);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0] + deltaRz);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0] + deltaRz);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0] + deltaRz);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0] + deltaRz);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0] + deltaRz);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, baseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double rzPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double rzPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0] - deltaRz);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0] - deltaRz);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0] - deltaRz);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0] - deltaRz);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0] - deltaRz);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0] - deltaRz);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0] - deltaRz);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0] - deltaRz);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, baseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double rzMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double rzMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						J[(Jidx + k) * 2][8 + idxtA * 9] = (rzPlusX - rzMinusX) / (2.0 * deltaRz);
						J[(Jidx + k) * 2 + 1][8 + idxtA * 9] = (rzPlusY - rzMinusY) / (2.0 * deltaRz);
					}

					//d/dfx of the reference camera
					double deltaRefFx = params[0 + idxrA * 9][0] * eps;
					// Same relative step with fallback, on the first entry's fx.
					if (deltaRefFx == 0.0) {
						deltaRefFx = eps / a;
					}
					// Derivatives for the first entry's camera begin by rebuilding R from the
					// stored angles of both cameras, since the rz block may have left R at its
					// minus step. The first entry's focal length sits in dB when it is the fixed
					// block and in dA otherwise.
					if (idxrA == fixedCamera) {
						dB[0][0] = params[0 + idxrA * 9][0] + deltaRefFx;
						rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
						rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
						rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
						R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
					} else if (idxtA == fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0] + deltaRefFx;
						rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
						rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
						rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
						R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0] + deltaRefFx;
						rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
						rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
						rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
						double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
						rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
						rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
						rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
						rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
						rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
						rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
						rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
						rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
						rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
						rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
						rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
						R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
					}
					// Every first-entry derivative divides by distDivisor, the second entry's
					// factor, which depends only on the second entry's parameters and observed
					// point.
					double[][] invDARefFxPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefFxPlus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double refFxPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refFxPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					// The minus step overwrites the same entry, so the plus value needs no
					// restore.
					if (idxrA == fixedCamera) {
						dB[0][0] = params[0 + idxrA * 9][0] - deltaRefFx;
					} else if (idxtA == fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0] - deltaRefFx;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0] - deltaRefFx;
					}
					double[][] invDARefFxMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefFxMinus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double refFxMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refFxMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][0 + idxrA * 9] = (refFxPlusX - refFxMinusX) / (2.0 * deltaRefFx);
					J[(Jidx + k) * 2 + 1][0 + idxrA * 9] = (refFxPlusY - refFxMinusY) / (2.0 * deltaRefFx);

					//d/dfy of the reference camera
					double deltaRefFy = params[1 + idxrA * 9][0] * eps;
					// Same relative step with fallback, on the first entry's fy.
					if (deltaRefFy == 0.0) {
						deltaRefFy = eps / a;
					}
					// Sets [0][0] back to the stored fx before shifting fy, undoing the fx minus
					// step.
					if (idxrA == fixedCamera) {
						dB[0][0] = params[0 + idxrA * 9][0];
						dB[1][1] = params[1 + idxrA * 9][0] + deltaRefFy;
					} else if (idxtA == fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0];
						dA[1][1] = params[1 + idxrA * 9][0] + deltaRefFy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0];
						dA[1][1] = params[1 + idxrA * 9][0] + deltaRefFy;
					}
					double[][] invDARefFyPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefFyPlus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double refFyPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refFyPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					if (idxrA == fixedCamera) {
						dB[0][0] = params[0 + idxrA * 9][0];
						dB[1][1] = params[1 + idxrA * 9][0] - deltaRefFy;
					} else if (idxtA == fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0];
						dA[1][1] = params[1 + idxrA * 9][0] - deltaRefFy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[0][0] = params[0 + idxrA * 9][0];
						dA[1][1] = params[1 + idxrA * 9][0] - deltaRefFy;
					}
					double[][] invDARefFyMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefFyMinus, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
					double refFyMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refFyMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][1 + idxrA * 9] = (refFyPlusX - refFyMinusX) / (2.0 * deltaRefFy);
					J[(Jidx + k) * 2 + 1][1 + idxrA * 9] = (refFyPlusY - refFyMinusY) / (2.0 * deltaRefFy);

					//d/dcx of the reference camera
					double deltaRefCx = params[2 + idxrA * 9][0] * eps;
					// Same relative step with fallback, on the first entry's cx.
					if (deltaRefCx == 0.0) {
						deltaRefCx = eps / a;
					}
					// Sets [1][1] back to fy and shifts the first entry's cx in its matrix.
					if (idxrA == fixedCamera) {
						dB[1][1] = params[1 + idxrA * 9][0];
						dB[0][2] = params[2 + idxrA * 9][0] + deltaRefCx;
					} else if (idxtA == fixedCamera) {
						dA[1][1] = params[1 + idxrA * 9][0];
						dA[0][2] = params[2 + idxrA * 9][0] + deltaRefCx;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[1][1] = params[1 + idxrA * 9][0];
						dA[0][2] = params[2 + idxrA * 9][0] + deltaRefCx;
					}
					double[][] invDARefCxPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hRefCxPlus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefCxPlus, false, false), false, false);
					// The center shift also changes the first entry's radial correction, so
					// correctedImagePtsB is rebuilt with the shifted center, new radius and new
					// factor. refY stays, since cy is not moved.
					double refCxPlusOffsetX = scaledImagePtsA[j][k][0] - (params[2 + idxrA * 9][0] + deltaRefCx);
					double refCxPlusRadius = Math.sqrt(refCxPlusOffsetX * refCxPlusOffsetX + refY * refY) / radB[j];
					double refCxPlusDist = correDistB + params[4 + idxrA * 9][0] * refCxPlusRadius * refCxPlusRadius + params[5 + idxrA * 9][0] * refCxPlusRadius * refCxPlusRadius * refCxPlusRadius * refCxPlusRadius;
					correctedImagePtsB[0] = refCxPlusDist * refCxPlusOffsetX + (params[2 + idxrA * 9][0] + deltaRefCx);
					correctedImagePtsB[1] = refCxPlusDist * refY + params[3 + idxrA * 9][0];
					HomographyUtil.applyHomographyPoint(hRefCxPlus, correctedImagePtsB, correctedImagePtsA);
					double refCxPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refCxPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					if (idxrA == fixedCamera) {
						dB[1][1] = params[1 + idxrA * 9][0];
						dB[0][2] = params[2 + idxrA * 9][0] - deltaRefCx;
					} else if (idxtA == fixedCamera) {
						dA[1][1] = params[1 + idxrA * 9][0];
						dA[0][2] = params[2 + idxrA * 9][0] - deltaRefCx;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[1][1] = params[1 + idxrA * 9][0];
						dA[0][2] = params[2 + idxrA * 9][0] - deltaRefCx;
					}
					double[][] invDARefCxMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hRefCxMinus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefCxMinus, false, false), false, false);
					double refCxMinusOffsetX = scaledImagePtsA[j][k][0] - (params[2 + idxrA * 9][0] - deltaRefCx);
					double refCxMinusRadius = Math.sqrt(refCxMinusOffsetX * refCxMinusOffsetX + refY * refY) / radB[j];
					double refCxMinusDist = correDistB + params[4 + idxrA * 9][0] * refCxMinusRadius * refCxMinusRadius + params[5 + idxrA * 9][0] * refCxMinusRadius * refCxMinusRadius * refCxMinusRadius * refCxMinusRadius;
					correctedImagePtsB[0] = refCxMinusDist * refCxMinusOffsetX + (params[2 + idxrA * 9][0] - deltaRefCx);
					correctedImagePtsB[1] = refCxMinusDist * refY + params[3 + idxrA * 9][0];
					HomographyUtil.applyHomographyPoint(hRefCxMinus, correctedImagePtsB, correctedImagePtsA);
					double refCxMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refCxMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][2 + idxrA * 9] = (refCxPlusX - refCxMinusX) / (2.0 * deltaRefCx);
					J[(Jidx + k) * 2 + 1][2 + idxrA * 9] = (refCxPlusY - refCxMinusY) / (2.0 * deltaRefCx);

					//d/dcy of the reference camera
					double deltaRefCy = params[3 + idxrA * 9][0] * eps;
					// Same relative step with fallback, on the first entry's cy.
					if (deltaRefCy == 0.0) {
						deltaRefCy = eps / a;
					}
					// Sets [0][2] back to cx and shifts [1][2]; the corrected point is rebuilt
					// with the shifted y center as for cx.
					if (idxrA == fixedCamera) {
						dB[0][2] = params[2 + idxrA * 9][0];
						dB[1][2] = params[3 + idxrA * 9][0] + deltaRefCy;
					} else if (idxtA == fixedCamera) {
						dA[0][2] = params[2 + idxrA * 9][0];
						dA[1][2] = params[3 + idxrA * 9][0] + deltaRefCy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[0][2] = params[2 + idxrA * 9][0];
						dA[1][2] = params[3 + idxrA * 9][0] + deltaRefCy;
					}
					double[][] invDARefCyPlus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hRefCyPlus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefCyPlus, false, false), false, false);
					// refOffsetX is the unperturbed x offset and is reused by the k1, k2 and
					// rotation blocks below.
					double refOffsetX = scaledImagePtsA[j][k][0] - params[2 + idxrA * 9][0];
					double refCyPlusOffsetY = scaledImagePtsA[j][k][1] - (params[3 + idxrA * 9][0] + deltaRefCy);
					double refCyPlusRadius = Math.sqrt(refOffsetX * refOffsetX + refCyPlusOffsetY * refCyPlusOffsetY) / radB[j];
					double refCyPlusDist = correDistB + params[4 + idxrA * 9][0] * refCyPlusRadius * refCyPlusRadius + params[5 + idxrA * 9][0] * refCyPlusRadius * refCyPlusRadius * refCyPlusRadius * refCyPlusRadius;
					correctedImagePtsB[0] = refCyPlusDist * refOffsetX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refCyPlusDist * refCyPlusOffsetY + (params[3 + idxrA * 9][0] + deltaRefCy);
					HomographyUtil.applyHomographyPoint(hRefCyPlus, correctedImagePtsB, correctedImagePtsA);
					double refCyPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refCyPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					if (idxrA == fixedCamera) {
						dB[0][2] = params[2 + idxrA * 9][0];
						dB[1][2] = params[3 + idxrA * 9][0] - deltaRefCy;
					} else if (idxtA == fixedCamera) {
						dA[0][2] = params[2 + idxrA * 9][0];
						dA[1][2] = params[3 + idxrA * 9][0] - deltaRefCy;
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[0][2] = params[2 + idxrA * 9][0];
						dA[1][2] = params[3 + idxrA * 9][0] - deltaRefCy;
					}
					double[][] invDARefCyMinus = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] hRefCyMinus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, invDARefCyMinus, false, false), false, false);
					double refCyMinusOffsetY = scaledImagePtsA[j][k][1] - (params[3 + idxrA * 9][0] - deltaRefCy);
					double refCyMinusRadius = Math.sqrt(refOffsetX * refOffsetX + refCyMinusOffsetY * refCyMinusOffsetY) / radB[j];
					double refCyMinusDist = correDistB + params[4 + idxrA * 9][0] * refCyMinusRadius * refCyMinusRadius + params[5 + idxrA * 9][0] * refCyMinusRadius * refCyMinusRadius * refCyMinusRadius * refCyMinusRadius;
					correctedImagePtsB[0] = refCyMinusDist * refOffsetX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refCyMinusDist * refCyMinusOffsetY + (params[3 + idxrA * 9][0] - deltaRefCy);
					HomographyUtil.applyHomographyPoint(hRefCyMinus, correctedImagePtsB, correctedImagePtsA);
					double refCyMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refCyMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][3 + idxrA * 9] = (refCyPlusX - refCyMinusX) / (2.0 * deltaRefCy);
					J[(Jidx + k) * 2 + 1][3 + idxrA * 9] = (refCyPlusY - refCyMinusY) / (2.0 * deltaRefCy);

					//d/dk1 of the reference camera
					double deltaRefK1 = params[4 + idxrA * 9][0] * eps;
					// Same relative step with fallback, on the first entry's k1.
					if (deltaRefK1 == 0.0) {
						deltaRefK1 = eps / a;
					}
					// The constant term moves with k1, keeping f(1) = 1 for the perturbed
					// coefficient.
					double refK1PlusBase = 1.0 - (params[4 + idxrA * 9][0] + deltaRefK1) - params[5 + idxrA * 9][0];
					// Restores [1][2] after the cy block, so refBaseInvDA and refBaseH hold the
					// unperturbed matrices. The k1 and k2 steps change only correctedImagePtsB,
					// not H.
					if (idxrA == fixedCamera) {
						dB[1][2] = params[3 + idxrA * 9][0];
					} else if (idxtA == fixedCamera) {
						dA[1][2] = params[3 + idxrA * 9][0];
					} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
						dA[1][2] = params[3 + idxrA * 9][0];
					}
					double[][] refBaseInvDA = MatrixOperations.simpleMatrixToArray(new SimpleMatrix(dA).invert());
					double[][] refBaseH = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, refBaseInvDA, false, false), false, false);
					// Unperturbed y offset, reused with refOffsetX by the remaining first-entry
					// derivatives.
					double refOffsetY = scaledImagePtsA[j][k][1] - params[3 + idxrA * 9][0];
					double refBaseRadius = Math.sqrt(refOffsetX * refOffsetX + refOffsetY * refOffsetY) / radB[j];
					double refK1PlusTerm = (params[4 + idxrA * 9][0] + deltaRefK1) * refBaseRadius * refBaseRadius;
					double refK2Term = params[5 + idxrA * 9][0] * refBaseRadius * refBaseRadius * refBaseRadius * refBaseRadius;
					double refK1PlusDist = refK1PlusBase + refK1PlusTerm + refK2Term;
					// The first entry's point is corrected with the k1 + deltaRefK1 factor before
					// mapping.
					correctedImagePtsB[0] = refK1PlusDist * refOffsetX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refK1PlusDist * refOffsetY + params[3 + idxrA * 9][0];
					HomographyUtil.applyHomographyPoint(refBaseH, correctedImagePtsB, correctedImagePtsA);
					double refK1PlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refK1PlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					double refK1MinusDist = 1.0 - (params[4 + idxrA * 9][0] - deltaRefK1) - params[5 + idxrA * 9][0]
							+ (params[4 + idxrA * 9][0] - deltaRefK1) * refBaseRadius * refBaseRadius + refK2Term;
					correctedImagePtsB[0] = refK1MinusDist * refOffsetX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refK1MinusDist * refOffsetY + params[3 + idxrA * 9][0];
					HomographyUtil.applyHomographyPoint(refBaseH, correctedImagePtsB, correctedImagePtsA);
					double refK1MinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refK1MinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][4 + idxrA * 9] = (refK1PlusX - refK1MinusX) / (2.0 * deltaRefK1);
					J[(Jidx + k) * 2 + 1][4 + idxrA * 9] = (refK1PlusY - refK1MinusY) / (2.0 * deltaRefK1);

					//d/dk2 of the reference camera
					double deltaRefK2 = params[5 + idxrA * 9][0] * eps;
					// Same relative step with fallback, on the first entry's k2.
					if (deltaRefK2 == 0.0) {
						deltaRefK2 = eps / a;
					}
					// As with k1, the constant term moves with k2, and refK1Term is shared by the
					// plus and minus factors.
					double refK2PlusBase = 1.0 - params[4 + idxrA * 9][0] - (params[5 + idxrA * 9][0] + deltaRefK2);
					double refK1Term = params[4 + idxrA * 9][0] * refBaseRadius * refBaseRadius;
					double refK2PlusDist = refK2PlusBase + refK1Term + (params[5 + idxrA * 9][0] + deltaRefK2) * refBaseRadius * refBaseRadius * refBaseRadius * refBaseRadius;
					correctedImagePtsB[0] = refK2PlusDist * refOffsetX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refK2PlusDist * refOffsetY + params[3 + idxrA * 9][0];
					HomographyUtil.applyHomographyPoint(refBaseH, correctedImagePtsB, correctedImagePtsA);
					double refK2PlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refK2PlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					double refK2MinusDist = 1.0 - params[4 + idxrA * 9][0] - (params[5 + idxrA * 9][0] - deltaRefK2) + refK1Term
							+ (params[5 + idxrA * 9][0] - deltaRefK2) * refBaseRadius * refBaseRadius * refBaseRadius * refBaseRadius;
					correctedImagePtsB[0] = refK2MinusDist * refOffsetX + params[2 + idxrA * 9][0];
					correctedImagePtsB[1] = refK2MinusDist * refOffsetY + params[3 + idxrA * 9][0];
					HomographyUtil.applyHomographyPoint(refBaseH, correctedImagePtsB, correctedImagePtsA);
					double refK2MinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
					double refK2MinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
					J[(Jidx + k) * 2][5 + idxrA * 9] = (refK2PlusX - refK2MinusX) / (2.0 * deltaRefK2);
					J[(Jidx + k) * 2 + 1][5 + idxrA * 9] = (refK2PlusY - refK2MinusY) / (2.0 * deltaRefK2);

					//the fixed camera has no rotation parameters
					if (idxrA != fixedCamera) {
						//d/drx of the reference camera
						double deltaRefRx = params[6 + idxrA * 9][0] * eps;
						// Same relative step with fallback, on the first entry's x angle.
						if (deltaRefRx == 0.0) {
							deltaRefRx = eps / a;
						}
						// refBaseCorrection is the unperturbed constant term of the first entry's
						// factor, used for refBaseDist below.
						double refBaseCorrection = 1.0 - params[4 + idxrA * 9][0] - params[5 + idxrA * 9][0];
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							// With the second entry fixed, R is the first entry's rotation itself,
							// so the shifted angle goes straight into rA.
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0] + deltaRefRx);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0] + deltaRefRx);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0] + deltaRefRx);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0] + deltaRefRx);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							// Neither camera is fixed: the second entry's rotation is inverted
							// from stored angles, then the first entry's is rebuilt with the
							// shifted angle as the right-hand factor.
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0] + deltaRefRx);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0] + deltaRefRx);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0] + deltaRefRx);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0] + deltaRefRx);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						double[][] hRefRxPlus = MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, refBaseInvDA, false, false), false, false);
						// correctedImagePtsB is reset to the unperturbed first-entry point,
						// because the k2 minus step left it corrected with a shifted coefficient.
						// The ry and rz steps reuse it as set here.
						double refBaseDist = refBaseCorrection + refK1Term + params[5 + idxrA * 9][0] * refBaseRadius * refBaseRadius * refBaseRadius * refBaseRadius;
						correctedImagePtsB[0] = refBaseDist * refOffsetX + params[2 + idxrA * 9][0];
						correctedImagePtsB[1] = refBaseDist * refOffsetY + params[3 + idxrA * 9][0];
						HomographyUtil.applyHomographyPoint(hRefRxPlus, correctedImagePtsB, correctedImagePtsA);
						double refRxPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double refRxPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0] - deltaRefRx);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0] - deltaRefRx);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0] - deltaRefRx);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0] - deltaRefRx);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0] - deltaRefRx);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0] - deltaRefRx);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0] - deltaRefRx);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0] - deltaRefRx);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						// Only R differs from the base: dB, refBaseInvDA and correctedImagePtsB
						// are unperturbed.
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, refBaseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double refRxMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double refRxMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						J[(Jidx + k) * 2][6 + idxrA * 9] = (refRxPlusX - refRxMinusX) / (2.0 * deltaRefRx);
						J[(Jidx + k) * 2 + 1][6 + idxrA * 9] = (refRxPlusY - refRxMinusY) / (2.0 * deltaRefRx);

						//d/dry of the reference camera
						double deltaRefRy = params[7 + idxrA * 9][0] * eps;
						// Same relative step with fallback, on the first entry's y angle.
						if (deltaRefRy == 0.0) {
							deltaRefRy = eps / a;
						}
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							// rA goes back to the stored angle and rB takes the shifted one; the
							// same pattern holds in the case below where neither camera is fixed.
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0] + deltaRefRy);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0] + deltaRefRy);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0] + deltaRefRy);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0] + deltaRefRy);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0] + deltaRefRy);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0] + deltaRefRy);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0] + deltaRefRy);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0] + deltaRefRy);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, refBaseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double refRyPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double refRyPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0] - deltaRefRy);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0] - deltaRefRy);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0] - deltaRefRy);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0] - deltaRefRy);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0] - deltaRefRy);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0] - deltaRefRy);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0] - deltaRefRy);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0] - deltaRefRy);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0]);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, refBaseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double refRyMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double refRyMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						J[(Jidx + k) * 2][7 + idxrA * 9] = (refRyPlusX - refRyMinusX) / (2.0 * deltaRefRy);
						J[(Jidx + k) * 2 + 1][7 + idxrA * 9] = (refRyPlusY - refRyMinusY) / (2.0 * deltaRefRy);

						//d/drz of the reference camera
						double deltaRefRz = params[8 + idxrA * 9][0] * eps;
						// Same relative step with fallback, on the first entry's z angle.
						if (deltaRefRz == 0.0) {
							deltaRefRz = eps / a;
						}
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							// rA and rB use stored angles and rC takes the shifted angle.
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0] + deltaRefRz);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0] + deltaRefRz);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0] + deltaRefRz);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0] + deltaRefRz);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0] + deltaRefRz);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0] + deltaRefRz);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0] + deltaRefRz);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0] + deltaRefRz);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, refBaseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double refRzPlusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double refRzPlusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						if (idxrA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							R = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
						} else if (idxtA == fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0] - deltaRefRz);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0] - deltaRefRz);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0] - deltaRefRz);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0] - deltaRefRz);
							R = MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false);
						} else if (idxtA != fixedCamera && idxrA != fixedCamera) {
							rA[1][1] = Math.cos(params[6 + idxtA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxtA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxtA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxtA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxtA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxtA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxtA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxtA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxtA * 9][0]);
							rC[1][1] = Math.cos(params[8 + idxtA * 9][0]);
							rC[0][1] = Math.sin(params[8 + idxtA * 9][0]);
							rC[1][0] = -Math.sin(params[8 + idxtA * 9][0]);
							double[][] tgtRotationInv = MatrixOperations.invertMatrix(MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false));
							rA[1][1] = Math.cos(params[6 + idxrA * 9][0]);
							rA[2][2] = Math.cos(params[6 + idxrA * 9][0]);
							rA[1][2] = Math.sin(params[6 + idxrA * 9][0]);
							rA[2][1] = -Math.sin(params[6 + idxrA * 9][0]);
							rB[0][0] = Math.cos(params[7 + idxrA * 9][0]);
							rB[2][2] = Math.cos(params[7 + idxrA * 9][0]);
							rB[0][2] = -Math.sin(params[7 + idxrA * 9][0]);
							rB[2][0] = Math.sin(params[7 + idxrA * 9][0]);
							rC[0][0] = Math.cos(params[8 + idxrA * 9][0] - deltaRefRz);
							rC[1][1] = Math.cos(params[8 + idxrA * 9][0] - deltaRefRz);
							rC[0][1] = Math.sin(params[8 + idxrA * 9][0] - deltaRefRz);
							rC[1][0] = -Math.sin(params[8 + idxrA * 9][0] - deltaRefRz);
							R = MatrixOperations.multiplyMatrices(tgtRotationInv, MatrixOperations.multiplyMatrices(rC, MatrixOperations.multiplyMatrices(rA, rB, false, false), false, false), false, false);
						}
						HomographyUtil.applyHomographyPoint(MatrixOperations.multiplyMatrices(dB, MatrixOperations.multiplyMatrices(R, refBaseInvDA, false, false), false, false), correctedImagePtsB, correctedImagePtsA);
						double refRzMinusX = (correctedImagePtsA[0] - params[2 + idxtA * 9][0]) / distDivisor + params[2 + idxtA * 9][0];
						double refRzMinusY = (correctedImagePtsA[1] - params[3 + idxtA * 9][0]) / distDivisor + params[3 + idxtA * 9][0];
						J[(Jidx + k) * 2][8 + idxrA * 9] = (refRzPlusX - refRzMinusX) / (2.0 * deltaRefRz);
						J[(Jidx + k) * 2 + 1][8 + idxrA * 9] = (refRzPlusY - refRzMinusY) / (2.0 * deltaRefRz);
					}
				}
				// Advances the row offset past this pair's points, in step with Midx in the
				// residual pass.
				Jidx += scaledImagePtsA[j].length;
			}
			if (isCancelled()) {
				return null;
			}

			//gradient and approximated Hessian
			double[][] G = MatrixOperations.multiplyMatrices(MatrixOperations.transpose(J), dx, false, false);
			// G = J^T * dx. Since dx is observed minus predicted and J differentiates the
			// prediction, G is the negative gradient of the cost 0.5 * sum(dx^2).
			double[][] Gt = MatrixOperations.transpose(G);
			// NUM = G^T * G, a 1x1 matrix read as [0][0].
			double[][] NUM = MatrixOperations.multiplyMatrices(Gt, G, false, false);
			// D is multiplied with G and hh and inverted below, so it is square, with one row and
			// one column per parameter.
			double[][] D = MatrixOperations.multiplyMatrices(J, null, true, false);
			// DTA = G^T * D * G, the curvature of the quadratic model along G; a zero gradient
			// makes NUM and DTA both 0 and the ratio below NaN.
			double[][] DTA = MatrixOperations.multiplyMatrices(Gt, MatrixOperations.multiplyMatrices(D, G, false, false), false, false);

			//take Cauchy point
			double[][] h = new double[params.length][1];
			// Cauchy step h = -(G^T G / G^T D G) * G, the minimiser of the quadratic model along
			// G. Because params - h is applied later, params move along +G, which is downhill.
			for (int k = 0; k < params.length; k++) {
				h[k][0] = -(NUM[0][0] / DTA[0][0]) * G[k][0];
			}
			// phi is the length of the Cauchy step, compared with the trust radius below.
			double phi = DistanceUtils.normOfFirstColumn(h);

			boolean DTAinvertible = true;
			// D^-1 is needed for the Gauss-Newton step; when invertMatrix returns null, only the
			// Cauchy step is used.
			double[][] DTAinv = MatrixOperations.invertMatrix(D);
			if (DTAinv == null) {
				//D is singular
				DTAinvertible = false;
			}
			double[][] hh = new double[params.length][1];
			if (DTAinvertible) {
				//Gauss-Newton step
				double[][] Dt = MatrixOperations.multiplyMatrices(DTAinv, G, false, false);
				// Dt becomes -D^-1 * G, with the same sign convention as h, so params - Dt equals
				// params + D^-1 * G, the Gauss-Newton point.
				for (int k = 0; k < params.length; k++) {
					Dt[k][0] = -Dt[k][0];
				}
				if (isCancelled()) {
					return null;
				}
				// The Cauchy step already reaches past the radius, so it is shortened to the
				// radius: phi = 4e-3 with radius = 1e-3 gives t = 0.25.
				if (phi >= radius) {
					double t = radius / phi;
					for (int k = 0; k < params.length; k++) {
						hh[k][0] = t * h[k][0];
					}
				} else {
					//dogleg
					double[][] U = new double[params.length][1];
					// U runs from the Cauchy point to the Gauss-Newton point.
					for (int k = 0; k < params.length; k++) {
						U[k][0] = Dt[k][0] - h[k][0];
					}
					// t - 1 = (radius - phi) / |U| is the fraction of U added to h, capped at 1 so
					// the step never passes the Gauss-Newton point. Example: phi = 4e-4, radius =
					// 1e-3, |U| = 1e-3 gives t = 1.6 and hh = h + 0.6 U, whose length is at most
					// 4e-4 + 6e-4 = 1e-3.
					double t = (radius - phi) / DistanceUtils.normOfFirstColumn(U) + 1.0;
					if (t > 2.0) {
						t = 2.0;
					}
					for (int k = 0; k < params.length; k++) {
						hh[k][0] = h[k][0] + (t - 1.0) * U[k][0];
					}
				}
			} else {
				if (isCancelled()) {
					return null;
				}
				//take the step along the gradient only
				if (phi >= radius) {
					// Without D^-1 the step stays on the Cauchy direction: shortened to the
					// radius, or taken in full (t = 1) when it already fits.
					double t = radius / phi;
					for (int k = 0; k < params.length; k++) {
						hh[k][0] = t * h[k][0];
					}
				} else {
					double t = 1.0;
					for (int k = 0; k < params.length; k++) {
						hh[k][0] = t * h[k][0];
					}
				}
			}

			//predicted reduction of the cost
			double[][] ht = MatrixOperations.transpose(hh);
			// num = hh^T * G, a 1x1 value.
			double[][] num = MatrixOperations.multiplyMatrices(ht, G, false, false);
			double[][] quad = MatrixOperations.multiplyMatrices(ht, MatrixOperations.multiplyMatrices(D, hh, false, false), false, false);
			// den is the decrease the quadratic model predicts for moving params by -hh: -hh^T G -
			// 0.5 hh^T D hh.
			double den = -num[0][0] - 0.5 * quad[0][0];

			// The trial parameters go into a new array, so params stay unchanged if the step is
			// rejected.
			double[][] pp = new double[params.length][params[0].length];
			for (int k = 0; k < hh.length; k++) {
				pp[k][0] = params[k][0] - hh[k][0];
			}
			if (isCancelled()) {
				return null;
			}
			// gain is the actual decrease of computeCost divided by the predicted decrease. Both
			// use the 0.5 * sum of squares scale and the same scaled units.
			double gain = (computeCost(scaledImagePtsA, scaledImagePtsB, params, radA, radB, edgePairs, indexMap, fixedCamera)
					- computeCost(scaledImagePtsA, scaledImagePtsB, pp, radA, radB, edgePairs, indexMap, fixedCamera)) / den;
			// Gain 0.8 accepts the step and doubles the radius; 0.5 accepts it with the radius
			// kept; 0.1 rejects it, and the radius is divided by 4.
			if (gain > 0.25) {
				error = computeRmsError(scaledImagePtsA, scaledImagePtsB, pp, radA, radB, edgePairs, indexMap, fixedCamera);
				if (gain > 0.75) {
					radius *= 2.;
				}
				// error / b converts the scaled RMS back into pixels for the log.
				ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration " + i + " RMS " + TalbeVik.decimalFormat.format((error / b)));
				// params takes over the trial array only on acceptance, so the next iteration
				// linearises around the accepted point.
				params = pp;
				//convergence criterium: relative error improvement less than 1.E-5
				if (Math.abs((error - oldError) / error) < 1.E-5) {
					// Relative change test: an RMS going from 2.0 to 1.99999 changes by about
					// 5e-6, below 1e-5, so the loop stops.
					ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration " + i + " convergence criterium reached");
					break;
				}
			} else {
				ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration " + i + " decreasing trust region size");
				// A radius of 1e-3 shrinks to 2.5e-4, 6.25e-5, 1.5625e-5, 3.9e-6 and then 9.8e-7.
				// Five rejections in a row, with no doubling in between, therefore end the loop,
				// and each rejected iteration recomputes the residuals and Jacobian at the same
				// params.
				radius /= 4;
				if (radius < 1.E-6) {
					ConsolePanel.writeLine("Multiple View Full Camera Calibration simple DDC, Not Same Camera: iteration " + i + " convergence criterium reached");
					break;
				}
			}
		}

		//undo the coordinate normalization
		double[][] e = new double[params.length][1];
		// radA and radB are divided by b in place. Both the final RMS and the result table then
		// use radii in pixels.
		for (int i = 0; i < scaledImagePtsA.length; i++) {
			radA[i] /= b;
			radB[i] /= b;
		}
		// e is the pixel-unit copy of params: focal lengths and centers are divided by b, while k1
		// and k2 are dimensionless because r is a ratio of two scaled lengths. Rows 6 to 8 are
		// copied for every block except the last, which has no rotation rows.
		for (int i = 0; i < cameraCount; i++) {
			e[0 + i * 9][0] = params[0 + i * 9][0] / b;
			e[1 + i * 9][0] = params[1 + i * 9][0] / b;
			e[2 + i * 9][0] = params[2 + i * 9][0] / b;
			e[3 + i * 9][0] = params[3 + i * 9][0] / b;
			e[4 + i * 9][0] = params[4 + i * 9][0];
			e[5 + i * 9][0] = params[5 + i * 9][0];
			if (i != (cameraCount - 1)) {
				e[6 + i * 9][0] = params[6 + i * 9][0];
				e[7 + i * 9][0] = params[7 + i * 9][0];
				e[8 + i * 9][0] = params[8 + i * 9][0];
			}
		}
		// The unscaled point lists from edgePairs are used directly. computeRmsError reads only
		// columns 0 and 1, so the homogeneous copies are not needed.
		double[][][] rawPtsA = new double[edgePairs.length][][];
		double[][][] rawPtsB = new double[edgePairs.length][][];
		for (int i = 0; i < edgePairs.length; i++) {
			rawPtsA[i] = (double[][]) edgePairs[i][6];
			rawPtsB[i] = (double[][]) edgePairs[i][7];
		}
		// With e, the points and the radii all in pixels, finalError is in pixels, the same unit
		// as the logged error / b.
		double finalError = computeRmsError(rawPtsA, rawPtsB, e, radA, radB, edgePairs, indexMap, fixedCamera);

		//load into result tables, indexed by camera id
		Object[] result = new Object[5];
		// Tables are indexed by camera id, not by block, and sized to the largest id plus one;
		// indexMap must cover every id up to maxCameraId.
		double[][] paramTable = new double[maxCameraId+1][];
		double[][][] Krot = new double[maxCameraId+1][3][3];
		double[][][] Rrot = new double[maxCameraId+1][3][3];
		for (int i=0; i<=maxCameraId; i++) {
			// A nonzero indexMap entry marks a camera that has a block and so was optimised.
			if (indexMap[i] != 0) {
				//normalization radius of an image of this camera (-1 if not found)
				double rad = -1;
				// Takes the radius of the first pair containing camera i. radB belongs to first
				// entries and radA to second entries, matching the size values each was built
				// from. -1 remains only if no pair contains i.
				for (int j = 0; j < edgePairs.length; j++) {
					if (((Integer) edgePairs[j][0]) == i) {
						rad = radB[j];
						break;
					}
					if (((Integer) edgePairs[j][1]) == i) {
						rad = radA[j];
						break;
					}
				}
				int idx = indexMap[i] - 1;
				// Eleven slots per camera; slots 3, 5, 7 and 8 stay 0 for calibrated cameras.
				paramTable[i] = new double[11];
				paramTable[i][0] = e[2 + idx * 9][0];//x
				paramTable[i][1] = e[3 + idx * 9][0];//y
				// [2] stores the constant term 1 - k1 - k2, so f(r) can be evaluated from [2], [4]
				// and [6] at r = distance / [9]. For k1 = 0.1 and k2 = -0.02, [2] = 0.92.
				paramTable[i][2] = 1. - e[4 + idx * 9][0] - e[5 + idx * 9][0];
				// params and e hold the same k1 and k2 values, since those rows are not scaled.
				paramTable[i][4] = params[4 + idx * 9][0];
				paramTable[i][6] = params[5 + idx * 9][0];
				paramTable[i][9] = rad;
				paramTable[i][10] = i; //camera id
				// Camera matrix in pixels, built from e with the same layout as the input
				// intrinsics.
				Krot[i][0][0] = e[0 + idx * 9][0]; //fx
				Krot[i][1][1] = e[1 + idx * 9][0]; //fy
				Krot[i][2][2] = 1.;
				Krot[i][0][2] = e[2 + idx * 9][0]; //cx
				Krot[i][1][2] = e[3 + idx * 9][0]; //cy
				// The fixed block has no optimised angles. Its rotation stays the points array
				// that was passed in, while every other block's angles are turned back into a
				// matrix.
				if (idx != fixedCamera) {
					double[] angles = new double[3];
					angles[0] = e[6 + idx * 9][0];
					angles[1] = e[7 + idx * 9][0];
					angles[2] = e[8 + idx * 9][0];
					double[][] rot2 = RotationMath.eulerToMatrix(angles);
					Rrot[i] = rot2;
				} else {
					Rrot[i] = points[i];
				}
			} else {
				//camera not part of the calibration: identity distortion and the initial matrices
				paramTable[i] = new double[11];
				paramTable[i][0] = LensDistortion.IDENTITY_PARAMS[0]; //x center
				paramTable[i][1] = LensDistortion.IDENTITY_PARAMS[1]; //y center
				paramTable[i][2] = LensDistortion.IDENTITY_PARAMS[2];
				paramTable[i][4] = LensDistortion.IDENTITY_PARAMS[4];
				paramTable[i][6] = LensDistortion.IDENTITY_PARAMS[6];
				paramTable[i][9] = LensDistortion.IDENTITY_PARAMS[9];
				paramTable[i][10] = i; //camera id
				Krot[i] = intrinsics[i];
				Rrot[i] = points[i];
			}
		}

		// Slot order matches the early exit: distortion table, camera matrices, rotation matrices,
		// final RMS in pixels and point-pair count.
		result[0] = paramTable;
		result[1] = Krot;
		result[2] = Rrot;
		result[3] = finalError;
		result[4] = totalPoints;
		return result;
	}

    /**
     * Computes RMS re-projection error.
     *
     * @param x_v1v2 - points per pair, undistorted with the camera of the first pair entry
     * @param y_v1v2 - points per pair, compared in the camera of the second pair entry
     * @param params - camera parameters, 9 rows per camera
     * @param p1s - radial normalization per pair for the second pair entry
     * @param p2s - radial normalization per pair for the first pair entry
     * @param pairsToWeights - pairs of view keys
     * @param indXY - maps a view key to its 1-based camera index
     * @param i - index of the reference camera
     * @return - RMS re-projection error
     */
    private double computeRmsError(
            double [][][] x_v1v2,
            double [][][] y_v1v2,
            double [][] params,
            double [] p1s,
            double [] p2s,
            Object[][] pairsToWeights,
            int[] indXY,
            int i) {

        // Scratch arrays; k1 and k2 here are 3x3 camera matrices, not distortion coefficients. rx,
        // ry and rz keep their zero entries across pairs in the same way as rA, rB and rC in
        // calibrate.
        double[][] k1 = new double[3][3];
        double[][] k2 = new double[3][3];
        double[] pn21 = new double[2];
        double[] irpvcurr = new double[2];
        double rms = 0;
        double[][] rx = new double[3][3];
        double[][] ry = new double[3][3];
        double[][] rz = new double[3][3];
        double[][] rmat = null;

        int counter = 0;
        // Per pair, f1 is the block of the second entry's camera and f2 the block of the first
        // entry's, like idxtA and idxrA in calibrate.
        for (int pn = 0; pn < x_v1v2.length; pn++) {

            int f1 = indXY[((Integer)pairsToWeights[pn][1]).intValue()] - 1;
            int f2 = indXY[((Integer)pairsToWeights[pn][0]).intValue()] - 1;

            // base radial correction terms of both cameras
            double bk1c = 1.0 - params[4+f1*9][0] - params[5+f1*9][0];
            // Constant terms of both radial factors, computed once per pair since they depend only
            // on the cameras.
            double bk2c = 1.0 - params[4+f2*9][0] - params[5+f2*9][0];

            // The same three cases as the residual loop, with i in the role of fixedCamera: k1
            // plays dB and k2 plays dA. Rows 6 to 8 of block i are never read in any case, so
            // block i needs no rotation rows.
            if (f2 == i) {
                k1[0][0] = params[0+f2*9][0];
                k1[1][1] = params[1+f2*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f2*9][0];
                k1[1][2] = params[3+f2*9][0];

                k2[0][0] = params[0+f1*9][0];
                k2[1][1] = params[1+f1*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f1*9][0];
                k2[1][2] = params[3+f1*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                rmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );

            } else
            if (f1 == i) {
                // Second entry fixed: k1 is that camera's matrix and rmat is the first entry's
                // rotation, not inverted.
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
            } else
            if (f1 != i && f2 != i)
            {
                // Neither camera fixed: the second entry's rotation is inverted first, then rx, ry
                // and rz are overwritten for the first entry, so the inverse must be taken before
                // that overwrite.
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                double[][] tempmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(tempmat, MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), false, false);
            }

            // k2 is upper triangular with diagonal fx, fy, 1, so its inverse exists while both
            // focal rows are nonzero.
            SimpleMatrix sh2 = new SimpleMatrix(k2).invert();
            double[][] ik21 = MatrixOperations.simpleMatrixToArray(sh2);
            // h21 = k1 * rmat * k2^-1, the same homography H the residual loop builds.
            double[][] h21 = MatrixOperations.multiplyMatrices(k1, MatrixOperations.multiplyMatrices(rmat, ik21, false, false), false, false);
            rmat = null; // done

            for (int i1 = 0; i1 < x_v1v2[pn].length; i1++) {

                // undistort the point with the camera of the first pair entry
                double dx2 = x_v1v2[pn][i1][0] - params[2+f2*9][0];
                // The first entry's point is corrected about its own center with r measured
                // against p2s, which calibrate fills from radB.
                double dy2 = x_v1v2[pn][i1][1] - params[3+f2*9][0];
                double r2 = Math.sqrt(dx2*dx2 + dy2*dy2) / p2s[pn];
                double k_rad2 = bk2c + params[4+f2*9][0]*r2*r2 + params[5+f2*9][0]*r2*r2*r2*r2;
                irpvcurr[0] = k_rad2*dx2 + params[2+f2*9][0];
                irpvcurr[1] = k_rad2*dy2 + params[3+f2*9][0];

                double dx1 = y_v1v2[pn][i1][0] - params[2+f1*9][0];
                double dy1 = y_v1v2[pn][i1][1] - params[3+f1*9][0];
                double r1 = Math.sqrt(dx1*dx1 + dy1*dy1) / p1s[pn];
                // The factor comes from the observed second-entry point, as in the residual loop,
                // with r measured against p1s.
                double k_rad1 = bk1c + params[4+f1*9][0]*r1*r1 + params[5+f1*9][0]*r1*r1*r1*r1;

                // map into the other view and distort there
                HomographyUtil.applyHomographyPoint(h21, irpvcurr, pn21);
                // The mapped point is moved back about the second entry's center by dividing its
                // offset by k_rad1.
                double px = (pn21[0] - params[2+f1*9][0]) / k_rad1 + params[2+f1*9][0];
                double py = (pn21[1] - params[3+f1*9][0]) / k_rad1 + params[3+f1*9][0];

                double dx = y_v1v2[pn][i1][0] - px;
                double dy = y_v1v2[pn][i1][1] - py;
                // Adds the squared 2D distance between observed and predicted points.
                rms += dx*dx + dy*dy;
            }

            // counter counts points, not coordinates, so the result is the RMS of the 2D distance:
            // errors (3,4) and (0,0) give sqrt(25 / 2), about 3.54.
            counter += x_v1v2[pn].length;
        }

        // With no points at all, counter is 0 and the result is NaN.
        return Math.sqrt(rms/counter);
    }

    /**
     * Computes half of the summed squared re-projection error.
     *
     * @param x_v1v2 - points per pair, undistorted with the camera of the first pair entry
     * @param y_v1v2 - points per pair, compared in the camera of the second pair entry
     * @param params - camera parameters, 9 rows per camera
     * @param p1s - radial normalization per pair for the second pair entry
     * @param p2s - radial normalization per pair for the first pair entry
     * @param pairsToWeights - pairs of view keys
     * @param indXY - maps a view key to its 1-based camera index
     * @param i - index of the reference camera
     * @return - cost function
     */
    private double computeCost(
            double [][][] x_v1v2,
            double [][][] y_v1v2,
            double [][] params,
            double [] p1s,
            double [] p2s,
            Object[][] pairsToWeights,
            int[] indXY,
            int i) {

        // Same model and scratch layout as computeRmsError, only the reduction differs.
        double[][] k1 = new double[3][3];
        double[][] k2 = new double[3][3];
        double[] pn21 = new double[2];
        double[] irpvcurr = new double[2];
        double cost = 0;
        double[][] rx = new double[3][3];
        double[][] ry = new double[3][3];
        double[][] rz = new double[3][3];
        double[][] rmat = null;

        // Pairs are visited in the same order and with the same roles as in computeRmsError and
        // the residual loop.
        for (int pn = 0; pn < x_v1v2.length; pn++) {

            int f1 = indXY[((Integer)pairsToWeights[pn][1]).intValue()] - 1;
            int f2 = indXY[((Integer)pairsToWeights[pn][0]).intValue()] - 1;

            // base radial correction terms of both cameras
            double bk1c = 1.0 - params[4+f1*9][0] - params[5+f1*9][0];
            double bk2c = 1.0 - params[4+f2*9][0] - params[5+f2*9][0];

            // The same three-way split on the fixed block, producing the same k1, k2 and rmat as
            // computeRmsError for identical params.
            if (f2 == i) {
                k1[0][0] = params[0+f2*9][0];
                k1[1][1] = params[1+f2*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f2*9][0];
                k1[1][2] = params[3+f2*9][0];

                k2[0][0] = params[0+f1*9][0];
                k2[1][1] = params[1+f1*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f1*9][0];
                k2[1][2] = params[3+f1*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                rmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );
            }
            else
            if (f1 == i) {
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false);
            }
            else
            if (f1 != i && f2 != i)
            {
                k1[0][0] = params[0+f1*9][0];
                k1[1][1] = params[1+f1*9][0];
                k1[2][2] = 1;
                k1[0][2] = params[2+f1*9][0];
                k1[1][2] = params[3+f1*9][0];

                k2[0][0] = params[0+f2*9][0];
                k2[1][1] = params[1+f2*9][0];
                k2[2][2] = 1;
                k2[0][2] = params[2+f2*9][0];
                k2[1][2] = params[3+f2*9][0];

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f1*9][0]);
                rx[2][2] = Math.cos(params[6+f1*9][0]);
                rx[1][2] = Math.sin(params[6+f1*9][0]);
                rx[2][1] = -Math.sin(params[6+f1*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f1*9][0]);
                ry[2][2] = Math.cos(params[7+f1*9][0]);
                ry[0][2] = -Math.sin(params[7+f1*9][0]);
                ry[2][0] = Math.sin(params[7+f1*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f1*9][0]);
                rz[1][1] = Math.cos(params[8+f1*9][0]);
                rz[0][1] = Math.sin(params[8+f1*9][0]);
                rz[1][0] = -Math.sin(params[8+f1*9][0]);

                double[][] tempmat = MatrixOperations.invertMatrix( MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false) );

                rx[0][0] = 1;
                rx[1][1] = Math.cos(params[6+f2*9][0]);
                rx[2][2] = Math.cos(params[6+f2*9][0]);
                rx[1][2] = Math.sin(params[6+f2*9][0]);
                rx[2][1] = -Math.sin(params[6+f2*9][0]);

                ry[1][1] = 1;
                ry[0][0] = Math.cos(params[7+f2*9][0]);
                ry[2][2] = Math.cos(params[7+f2*9][0]);
                ry[0][2] = -Math.sin(params[7+f2*9][0]);
                ry[2][0] = Math.sin(params[7+f2*9][0]);

                rz[2][2] = 1;
                rz[0][0] = Math.cos(params[8+f2*9][0]);
                rz[1][1] = Math.cos(params[8+f2*9][0]);
                rz[0][1] = Math.sin(params[8+f2*9][0]);
                rz[1][0] = -Math.sin(params[8+f2*9][0]);

                rmat = MatrixOperations.multiplyMatrices(tempmat, MatrixOperations.multiplyMatrices(rz, MatrixOperations.multiplyMatrices(rx, ry, false, false), false, false), false, false);
            }

            SimpleMatrix sh2 = new SimpleMatrix(k2).invert();
            double[][] ik21 = MatrixOperations.simpleMatrixToArray(sh2);
            // h21 = k1 * rmat * k2^-1, rebuilt per pair because each pair can involve different
            // cameras.
            double[][] h21 = MatrixOperations.multiplyMatrices(k1, MatrixOperations.multiplyMatrices(rmat, ik21, false, false), false, false);
            rmat = null; // done

            for (int k = 0; k < x_v1v2[pn].length; k++) {

                // undistort the point with the camera of the first pair entry
                double dx2 = x_v1v2[pn][k][0] - params[2+f2*9][0];
                // First-entry point corrected with its camera's factor, r measured against p2s.
                double dy2 = x_v1v2[pn][k][1] - params[3+f2*9][0];
                double r2 = Math.sqrt(dx2*dx2 + dy2*dy2) / p2s[pn];
                double k_rad2 = bk2c + params[4+f2*9][0]*r2*r2 + params[5+f2*9][0]*r2*r2*r2*r2;
                irpvcurr[0] = k_rad2*dx2 + params[2+f2*9][0];
                irpvcurr[1] = k_rad2*dy2 + params[3+f2*9][0];

                double dx1 = y_v1v2[pn][k][0] - params[2+f1*9][0];
                double dy1 = y_v1v2[pn][k][1] - params[3+f1*9][0];
                double r1 = Math.sqrt(dx1*dx1 + dy1*dy1) / p1s[pn];
                // Second-entry factor from the observed point, r measured against p1s.
                double k_rad1 = bk1c + params[4+f1*9][0]*r1*r1 + params[5+f1*9][0]*r1*r1*r1*r1;

                // map into the other view and distort there
                HomographyUtil.applyHomographyPoint(h21, irpvcurr, pn21);
                // Back-projection about the second entry's center, matching the residual loop.
                double px = (pn21[0] - params[2+f1*9][0]) / k_rad1 + params[2+f1*9][0];
                double py = (pn21[1] - params[3+f1*9][0]) / k_rad1 + params[3+f1*9][0];

                double dx = y_v1v2[pn][k][0] - px;
                double dy = y_v1v2[pn][k][1] - py;
                // Sums plain squared distances, with no division by the point count.
                cost = cost + dx*dx + dy*dy;
            }
        }

        // The 0.5 factor puts the cost on the same scale as the quadratic model in den, so their
        // ratio gain compares like with like.
        return 0.5*cost;
    }

    /**
     * SwingWorker calls done on the event dispatch thread once doInBackground has returned or the
     * worker was cancelled. It only clears edgePairs and does not read the result.
     */
    @Override
    public void done() {
        // Drops the worker's reference to the pair data; anything that still needs it must hold
        // its own reference.
        edgePairs = null;
    }

    /**
     * Runs on SwingWorker's background thread. The returned value, including null from a cancelled
     * run or an unconnected camera, is what get() yields.
     */
    @Override
    protected Object doInBackground() {
        // All work happens inside calibrate, which polls isCancelled throughout and returns null
        // once cancellation is seen.
        return calibrate();
    }
}
