/*
 * Estimates camera geometry and lens distortion for a set of registered frames on a SwingWorker
 * background thread, and returns per-frame calibration matrices and resampling parameters.
 * runAlignment first turns match indices in registrationData into point lists. It then follows one
 * of three paths: a shared-camera path when sameCamera is true, and otherwise a random-pair or a
 * neighbour-sampled path picked by registrationMode. Each path submits solver workers to shared
 * pools, polls them until done, and moves from no distortion to a simple model to a complex one
 * while the RMS stays above a threshold, keeping the lower-RMS fit. InverseUndistortionWorker then
 * turns the chosen forward parameters into inverse resampling parameters, and done releases the
 * large inputs afterwards.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker that performs multi-view alignment using optional distortion
 * correction. It selects registration pairs, estimates internal camera
 * geometry, and optionally saves an updated camera profile.
 */
public class MultipleViewDdcWorker extends SwingWorker {

	/**
	 * When true, all frames are treated as one camera, so one calibration matrix and one inverse
	 * parameter array are computed and every frame's slot points at those same objects. When
	 * false, results are filled frame by frame.
	 */
	private boolean sameCamera;
	/**
	 * Read only by the FrameSelector pair builders and set to null once the pairs are extracted. A
	 * SwingWorker instance executes once, so nothing reads it again.
	 */
	private int[][] frameIndices;
	/**
	 * Only its length is used: it sizes every per-frame result array and bounds the loops that
	 * assign them.
	 */
	private Object[][] frames;
	/**
	 * Per-frame metadata read by fixed slots: [4] width and [5] height as Integer, and [6] a
	 * Boolean that, in the per-frame paths, decides whether the frame gets inverse resampling
	 * parameters at all.
	 */
	private Object[][] frameData;
	/**
	 * Indexed [col][row][0][k] for a frame pair. k=0 and k=1 are double[][] point arrays addressed
	 * by the same match indices. In the random-pair refit, k=4 is a Boolean that admits a frame to
	 * the refit against the reference.
	 */
	private Object[][][][] registrationData;
	/**
	 * Frame whose width and height size the default principal point, the neutral parameter vector
	 * and the shared no-model inverse grid. It is also handed unchanged to the multi-view solvers.
	 */
	private int referenceIndex;
	/**
	 * Selects the calibrating solvers, which estimate an internal camera matrix, over the
	 * uncalibrated distortion-only solvers in every path.
	 */
	private boolean calibrateCamera;
	/**
	 * Can only be true together with calibrateCamera, as the constructor enforces. It takes effect
	 * only in the shared-camera path.
	 */
	private boolean saveCameraProfile;
	/**
	 * Compared with equals against TalbeVik.REGISTRATION_MODES[0] and [1] when sameCamera is
	 * false, so it must be non-null there. A value matching neither leaves every per-frame result
	 * null.
	 */
	private String registrationMode;
	/**
	 * Fixed at 9 by the constructor and used only as the limit passed to
	 * FrameSelector.buildSampledPairs.
	 */
	private int maxNeighbours;
	/**
	 * Passed unchanged to the three uncalibrated mosaic solvers of the neighbour-sampled path.
	 */
	private double[][][] mosaicParams;
	/**
	 * This and the next two fields are passed only to CameraCalibrationWorker, in the calibrated
	 * neighbour-sampled path, as its starting values.
	 */
	private double[][][] initialDistortion;
	private double[][][] initialDistortionSecond;
	private double[][] initialParams;
	/**
	 * Initial focal length in pixels. Zero means unknown, and runAlignment then replaces it with
	 * the reference image width: 0 on a 4000-pixel-wide reference becomes 4000.
	 */
	private double focalLength;

	/**
	 * Keeps references to the caller's arrays without copying them, so they stay shared with the
	 * caller until done drops them. The profile flag is forced off when calibration is off,
	 * because without calibration the shared-camera path leaves internalCalibration null, and that
	 * is what the profile store would receive.
	 */
	public MultipleViewDdcWorker(boolean sameCamera, int[][] frameIndices, Object[][] frames, Object[][] frameData,
			Object[][][][] registrationData, int referenceIndex, boolean saveCameraProfile, boolean calibrateCamera,
			String registrationMode, double[][][] mosaicParams, double focalLength, double[][][] initialDistortion,
			double[][][] initialDistortionSecond, double[][] initialParams) {
		this.sameCamera = sameCamera;
		this.frameIndices = frameIndices;
		this.frames = frames;
		this.frameData = frameData;
		this.registrationData = registrationData;
		this.referenceIndex = referenceIndex;
		this.calibrateCamera = calibrateCamera;
		this.saveCameraProfile = saveCameraProfile;
		if (!calibrateCamera)
			this.saveCameraProfile = false;
		this.registrationMode = registrationMode;
		this.maxNeighbours = 9;
		this.mosaicParams = mosaicParams;
		this.initialDistortion = initialDistortion;
		this.initialDistortionSecond = initialDistortionSecond;
		this.initialParams = initialParams;
		this.focalLength = focalLength;
	}

	/**
	 * Returns null whenever the worker ends cancelled. That includes cancellations it raises
	 * itself when a pair builder returns null or a sub-worker fails. Otherwise it returns the
	 * six-slot array built at the end. It runs on the SwingWorker thread through doInBackground
	 * and blocks that thread while each sub-worker runs.
	 */
	protected Object[] runAlignment() {
		/**
		 * Runs DDC multiview analysis on registered frames. It builds registration
		 * pairs, estimates distortion and inverse parameters, and returns per-frame
		 * solutions plus quality metrics.
		 */
		setProgress(Math.min(50, 100));
		if (isCancelled())
			return null;
		// Per-frame 3x3 internal calibration matrices, result slot 0. Entries stay null where the
		// chosen path assigns nothing.
		double[][][] distortions = new double[frames.length][][];
		// Per-frame inverse undistortion parameter arrays for resampling, result slot 1. Frames
		// whose frameData[6] flag is false keep null in the per-frame paths.
		double[][] undistortions = new double[frames.length][];
		// Per-frame extra arrays, result slot 2. Only the uncalibrated neighbour-sampled path
		// fills them, from slot 3 of its solver result.
		double[][][] extraDistortions = new double[frames.length][][];
		// Per-frame inverse 3x3 matrices, result slot 5. Only the calibrated neighbour-sampled
		// path fills them, and only when a model was accepted.
		double[][][] inverseMatrices = new double[frames.length][][];
		// Both start at -1 and only the neighbour-sampled path overwrites them, so -1 in result
		// slots 3 and 4 tells a caller that no best-frame figures were produced.
		double bestRms = -1;
		int bestIndex = -1;
		// The reference frame's size drives defaults in every path. The casts require these
		// frameData slots to hold Integer values.
		int imageWidth = (Integer) frameData[referenceIndex][4];
		int imageHeight = (Integer) frameData[referenceIndex][5];
		ConsolePanel.writeLine("Multiple View DDC: starting with params: " + System.lineSeparator()
				+ "Multiple View DDC: sameCamera = " + sameCamera + System.lineSeparator()
				+ "Multiple View DDC: calibrate camera = " + this.calibrateCamera + System.lineSeparator()
				+ "Multiple View DDC: save camera profile = " + this.saveCameraProfile + System.lineSeparator()
				+ "Multiple View DDC: registration mode = " + this.registrationMode);
		if (isCancelled())
			return null;
		if (sameCamera) {
			// Each row is {col, row, int[] matches}. A null return means no usable pairs: the
			// worker cancels itself and the next check ends the run with null.
			Object[][] allPairs = FrameSelector.pickRegistrationPairs(frameIndices);
			if (allPairs == null)
				cancel(true);
			if (isCancelled())
				return null;
			ConsolePanel.writeLine("Multiple View DDC: frames to register = " + allPairs.length);
			double[][][] src = new double[allPairs.length][][];
			double[][][] ref = new double[allPairs.length][][];
			// For pair i, the match list holds point indices valid in both coordinate arrays of
			// registrationData[col][row][0]. ref[i] receives the [0][0] points and src[i] the
			// [0][1] points, the same orientation the independent-camera paths use. Rows are
			// shared, not copied: matches {3, 7} gives ref[i] = {targetCoords[3],
			// targetCoords[7]}.
			for (int i = 0; i < allPairs.length; i++) {
				int col = (Integer) allPairs[i][0];
				int row = (Integer) allPairs[i][1];
				int[] matches = (int[]) allPairs[i][2];
				double[][] targetCoords = (double[][]) registrationData[col][row][0][0];
				double[][] refCoords = (double[][]) registrationData[col][row][0][1];
				ref[i] = new double[matches.length][];
				src[i] = new double[matches.length][];
				for (int m = 0; m < matches.length; m++) {
					ref[i][m] = targetCoords[matches[m]];
					src[i][m] = refCoords[matches[m]];
				}
				targetCoords = null;
				refCoords = null;
				matches = null;
			}
			if (isCancelled())
				return null;
			if (isCancelled())
				return null;
			// The pair table and the frameIndices field are dropped once ref and src hold the
			// point lists, so the pair structures can be collected during the long solver runs.
			allPairs = null;
			frameIndices = null;
			if (isCancelled())
				return null;
			// A zero focal length falls back to the reference width in pixels. This happens before
			// the log below and before the initial matrix is built.
			if (focalLength == 0) {
				focalLength = imageWidth;
			}
			if (isCancelled())
				return null;
			if (isCancelled())
				return null;
			double[][] initial = null;
			boolean wideField = false;
			if (calibrateCamera) {

				String s1 = "Multiple View DDC: initial camera parameters " + System.lineSeparator();
				String s2 = "Multiple View DDC: focal length (pixels) = " + ((int) Math.round(focalLength))
						+ System.lineSeparator();
				String s3 = "Multiple View DDC: principal point (pixels) x = " + Math.round((imageWidth / 2)) + " y = "
						+ Math.round((imageHeight / 2)) + System.lineSeparator();
				// wideField is true when the focal length is below eight image widths. For
				// example, the default focal of 4000 on a 4000-wide image gives 4000 < 32000. The
				// flag only appears in this log line.
				if (focalLength < (8 * imageWidth))
					wideField = true;
				String s4 = "Multiple View DDC: wideField " + wideField;
				ConsolePanel.writeLine(s1 + s2 + s3 + s4);
				s1 = null;
				s2 = null;
				s3 = null;
				s4 = null;
				// Initial pinhole matrix [[f, 0, w/2], [0, f, h/2], [0, 0, 1]]. w/2 and h/2 use
				// integer division, so a 4001-pixel width puts the principal point at 2000.
				// Math.round in the log above receives that same integer.
				initial = new double[3][3];
				initial[0][0] = focalLength;
				initial[1][1] = focalLength;
				initial[2][2] = 1;
				initial[0][1] = 0;
				initial[0][2] = imageWidth / 2;
				initial[1][2] = imageHeight / 2;
			}
			if (isCancelled())
				return null;
			// Filled only by the calibrated branch. It is then shared by every frame's distortions
			// slot and saved with the profile, so it stays null in the uncalibrated shared-camera
			// case.
			double[][] internalCalibration = null;

			if (isCancelled())
				return null;

			// newParams is the 10-slot forward distortion vector handed to
			// InverseUndistortionWorker after the model choice. simpleModel names the model that
			// worker applies to it.
			double[] newParams = null;
			String simpleModel = "radialUndistortion";
			if (calibrateCamera) {
				ConsolePanel
						.writeLine("Multiple View DDC: estimating rotation parameters for all frames using initial camera parameters");
				if (isCancelled())
					return null;
				// The rotation estimate uses only the initial intrinsics. Its output seeds
				// FullCameraCalibrationWorker below. If the get fails, the cancel is caught by the
				// isCancelled check before FullCameraCalibrationWorker runs.
				ChannelCoefficientWorker channelCoefficientWorker = new ChannelCoefficientWorker(ref, src, initial);
				// The worker is submitted, then polled every 50 ms instead of blocking in get().
				// An interrupt of this thread, such as cancel(true) on this worker delivers, then
				// wakes the sleep, cancels the child and returns null at once. Once isDone() is
				// true, get() returns without waiting. Every later solver stage repeats this
				// submit, poll and get sequence.
				WorkerPools.rotationPool.submit(channelCoefficientWorker);
				while (!channelCoefficientWorker.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						channelCoefficientWorker.cancel(true);
						return null;
					}
				}
				// Stays null if get fails. The cancel flag set in the handlers then stops the run
				// at the next isCancelled check, before the value reaches the calibration worker.
				double[] channelCoefficientsRed = null;
				try {
					// Any failure of the child becomes cancel(true) on this worker. Interruption
					// and child cancellation do so silently. An ExecutionException first shows the
					// wrapped error with a stage label. The same three-way handling follows every
					// get in this method.
					channelCoefficientsRed = (double[]) channelCoefficientWorker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("MultipleViewRotationAlignmentEstimationWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				channelCoefficientWorker = null;
				ConsolePanel
						.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix");
				if (isCancelled())
					return null;
				double[] fullTemp = null;
				// Refines the internal matrix from the initial guess and the rotation-stage
				// output. Its result feeds K through slots 0 to 3 (K[0][0], K[1][1], K[0][2],
				// K[1][2]) and carries its RMS in the last slot. It also seeds both distortion
				// solvers below.
				FullCameraCalibrationWorker fullSolver = new FullCameraCalibrationWorker(ref, src, imageWidth, imageHeight, initial,
						channelCoefficientsRed);
				WorkerPools.workerPool.submit(fullSolver);
				while (!fullSolver.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						fullSolver.cancel(true);
						return null;
					}
				}
				try {
					fullTemp = (double[]) fullSolver.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("MultipleViewFullCameraCalibration"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				fullSolver = null;
				if (isCancelled())
					return null;
				// The RMS is read from the last slot, whatever the array length. The isCancelled
				// check just above guarantees fullTemp was assigned.
				double fullRms = fullTemp[fullTemp.length - 1];
				ConsolePanel.writeLine(
						"Multiple View DDC: full camera calibration RMS " + TalbeVik.rmsFormat.format(fullRms));
				// 0.25 is the escalation cut-off. At or below it the plain calibration is kept
				// with a neutral distortion vector, and above it the simple distortion model is
				// fitted. For example, 0.40 escalates and 0.20 does not.
				if (fullRms > 0.25) {
					ConsolePanel
							.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix and simpel model optical distortion parameters");
					if (isCancelled())
						return null;
					double[] fullResult2000 = null;
					// Simple-model calibration seeded with fullTemp. The mappings below read its
					// intrinsics from slots 0 to 3, distortion values from slots 2 to 9 and two
					// values just before the trailing RMS.
					DdcCalibrationWorker fullSolver2000 = new DdcCalibrationWorker(ref, src, imageWidth, imageHeight,
							fullTemp, null);
					WorkerPools.workerPool.submit(fullSolver2000);
					while (!fullSolver2000.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							fullSolver2000.cancel(true);
							return null;
						}
					}
					try {
						fullResult2000 = (double[]) fullSolver2000.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e,
								new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrection"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					fullSolver2000 = null;
					if (isCancelled())
						return null;
					double rms2000 = fullResult2000[fullResult2000.length - 1];
					ConsolePanel.writeLine(
							"Multiple View DDC: full camera calibration with simple DDC RMS "
									+ TalbeVik.rmsFormat.format(rms2000));
					// A second use of the 0.25 cut-off. Only a simple-model RMS above it starts
					// the complex model, which is costlier.
					if (rms2000 > 0.25) {
						ConsolePanel
								.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix and complex model optical distortion parameters");
						if (isCancelled())
							return null;
						double[] fullResult;
						fullResult = null;
						// The complex solver is seeded with fullTemp, the plain calibration, not
						// with the simple-model result, so both distortion fits start from the
						// same intrinsics.
						CalibrationWorker2 finalSolver = new CalibrationWorker2(ref, src,
								imageWidth, imageHeight, fullTemp, null);
						WorkerPools.workerPool.submit(finalSolver);
						while (!finalSolver.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e1) {
								finalSolver.cancel(true);
								return null;
							}
						}
						try {
							fullResult = (double[]) finalSolver.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e,
									new String("MultipleViewFullCameraCalibrationComplexDistortionCorrection"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}
						finalSolver = null;
						if (isCancelled())
							return null;
						double rmsComplex = fullResult[fullResult.length - 1];
						ConsolePanel.writeLine(
								"Multiple View DDC: full camera calibration with complex DDC RMS "
										+ TalbeVik.rmsFormat.format(rmsComplex));
						// Strict comparison, so a tie keeps the simple model. For example, complex
						// 0.28 against simple 0.30 takes the complex branch, while 0.30 against
						// 0.30 does not.
						if (rmsComplex < rms2000) {
							ConsolePanel
									.writeLine("Multiple View DDC: saving full camera calirbation with complex DDC parameters");
							// Complex-result layout: newParams slots 0 and 1 come from slots 4 and
							// 5, slots 3 to 8 from slots 6 to 11, and slots 2 and 9 from the
							// third- and second-last entries. K comes from slots 0 to 3, and
							// newParams slot 2 is not reused.
							newParams = new double[10];
							newParams[0] = fullResult[4];
							newParams[1] = fullResult[5];
							newParams[2] = fullResult[fullResult.length - 3];
							newParams[3] = fullResult[6];
							newParams[4] = fullResult[7];
							newParams[5] = fullResult[8];
							newParams[6] = fullResult[9];
							newParams[7] = fullResult[10];
							newParams[8] = fullResult[11];
							newParams[9] = fullResult[fullResult.length - 2];
							internalCalibration = new double[3][3];
							internalCalibration[0][0] = fullResult[0];
							internalCalibration[1][1] = fullResult[1];
							internalCalibration[2][2] = 1;
							internalCalibration[0][2] = fullResult[2];
							internalCalibration[1][2] = fullResult[3];
							fullResult = null;
						} else {
							ConsolePanel
									.writeLine("Multiple View DDC: saving full camera calirbation with simple DDC parameters");
							// Simple-result layout: newParams slots 0 and 1 take the same slots 2
							// and 3 that also become K's principal point, slots 3 to 8 come from
							// slots 4 to 9, and slots 2 and 9 from the third- and second-last
							// entries.
							newParams = new double[10];
							newParams[0] = fullResult2000[2];
							newParams[1] = fullResult2000[3];
							newParams[2] = fullResult2000[fullResult2000.length - 3];
							newParams[3] = fullResult2000[4];
							newParams[4] = fullResult2000[5];
							newParams[5] = fullResult2000[6];
							newParams[6] = fullResult2000[7];
							newParams[7] = fullResult2000[8];
							newParams[8] = fullResult2000[9];
							newParams[9] = fullResult2000[fullResult2000.length - 2];
							internalCalibration = new double[3][3];
							internalCalibration[0][0] = fullResult2000[0];
							internalCalibration[1][1] = fullResult2000[1];
							internalCalibration[2][2] = 1;
							internalCalibration[0][2] = fullResult2000[2];
							internalCalibration[1][2] = fullResult2000[3];
						}
					} else {
						// Same mapping as the simple branch above, reached when the simple-model
						// RMS is already at or below 0.25 and no complex fit runs.
						ConsolePanel
								.writeLine("Multiple View DDC: saving full camera calirbation with simple DDC parameters");
						newParams = new double[10];
						newParams[0] = fullResult2000[2];
						newParams[1] = fullResult2000[3];
						newParams[2] = fullResult2000[fullResult2000.length - 3];
						newParams[3] = fullResult2000[4];
						newParams[4] = fullResult2000[5];
						newParams[5] = fullResult2000[6];
						newParams[6] = fullResult2000[7];
						newParams[7] = fullResult2000[8];
						newParams[8] = fullResult2000[9];
						newParams[9] = fullResult2000[fullResult2000.length - 2];
						internalCalibration = new double[3][3];
						internalCalibration[0][0] = fullResult2000[0];
						internalCalibration[1][1] = fullResult2000[1];
						internalCalibration[2][2] = 1;
						internalCalibration[0][2] = fullResult2000[2];
						internalCalibration[1][2] = fullResult2000[3];
					}

				} else {
					ConsolePanel.writeLine("Multiple View DDC: saving full camera calirbation without DDC parameters");
					// Neutral vector: slots 0 and 1 hold the image centre from
					// DistanceUtils.imageCenter, slot 2 is 1, and slot 9 is
					// DistanceUtils.halfDiagonal. The other slots keep Java's default 0.0. K takes
					// the plain calibration's slots 0 to 3.
					double[] center = DistanceUtils.imageCenter(imageWidth, imageHeight);
					newParams = new double[10];
					newParams[0] = center[0];
					newParams[1] = center[1];
					newParams[2] = 1;
					newParams[4] = 0;
					newParams[9] = DistanceUtils.halfDiagonal(imageWidth, imageHeight);
					center = null;
					internalCalibration = new double[3][3];
					internalCalibration[0][0] = fullTemp[0];
					internalCalibration[1][1] = fullTemp[1];
					internalCalibration[2][2] = 1;
					internalCalibration[0][2] = fullTemp[2];
					internalCalibration[1][2] = fullTemp[3];
				}
				// The intrinsics are logged in every calibrated case, because each branch above
				// assigns internalCalibration before reaching this point.
				fullTemp = null;
				ConsolePanel.writeLine(
						"Multiple View DDC: focal length along x-axis Fx = "
								+ TalbeVik.axisFormat.format(internalCalibration[0][0]) + " pixels"
								+ System.lineSeparator() + "Multiple View DDC: focal length along y-axis Fy = "
								+ TalbeVik.axisFormat.format(internalCalibration[1][1]) + " pixels"
								+ System.lineSeparator() + "Multiple View DDC: principal point on sensor = [ "
								+ TalbeVik.axisFormat.format(internalCalibration[0][2]) + " , "
								+ TalbeVik.axisFormat.format(internalCalibration[1][2]) + " ]");
			} else {

				ConsolePanel.writeLine("Multiple View DDC: calculating multiple view parameters");
				if (isCancelled())
					return null;
				double[] uncalibratedNoDistortionResult = null;
				// No-distortion fit over all pairs. Slot 0 of its result is the RMS that the later
				// models have to beat.
				UncalibratedNoDdcWorker uncalibratedNoDistortionSolver = new UncalibratedNoDdcWorker(ref, src);
				WorkerPools.workerPool.submit(uncalibratedNoDistortionSolver);
				while (!uncalibratedNoDistortionSolver.isDone()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						uncalibratedNoDistortionSolver.cancel(true);
						return null;
					}
				}
				try {
					uncalibratedNoDistortionResult = (double[]) uncalibratedNoDistortionSolver.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("MultipleViewUncalibratedNoDDCCorrection"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				uncalibratedNoDistortionSolver = null;
				if (isCancelled())
					return null;
				double uncalibratedNoDistortionRms = uncalibratedNoDistortionResult[0];
				ConsolePanel.writeLine("Multiple View DDC: no DDC RMS "
						+ TalbeVik.rmsFormat.format(uncalibratedNoDistortionRms));
				// The neutral vector is set before the threshold test. It is what
				// InverseUndistortionWorker receives when neither distortion model wins.
				double[] center = DistanceUtils.imageCenter(imageWidth, imageHeight);
				newParams = new double[10];
				newParams[0] = center[0];
				newParams[1] = center[1];
				newParams[2] = 1;
				newParams[4] = 0;
				newParams[9] = DistanceUtils.halfDiagonal(imageWidth, imageHeight);
				center = null;

				// Strict test, so an RMS of exactly 0.25 still goes on to the simple model.
				if (uncalibratedNoDistortionRms < 0.25) {
					ConsolePanel.writeLine("Multiple View DDC: saving Multiple View parameters without DDC");
				} else {
					ConsolePanel
							.writeLine("Multiple View DDC: calculating multiple view simple model optical distortion parameters");

					if (isCancelled())
						return null;
					double[] simpleDistortionResult = null;
					// Simple distortion fit without intrinsics. Result slots 0 to 9 are the
					// parameter vector and slot 10 is its RMS.
					DistortionWorker simpleDistortionSolver = new DistortionWorker(
							ref, src, imageWidth, imageHeight, null);
					WorkerPools.workerPool.submit(simpleDistortionSolver);
					while (!simpleDistortionSolver.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							simpleDistortionSolver.cancel(true);
							return null;
						}
					}
					try {
						simpleDistortionResult = (double[]) simpleDistortionSolver.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e,
								new String("MultipleViewUncalibratedSimpleDistortionCorrection"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					simpleDistortionSolver = null;
					if (isCancelled())
						return null;
					double simpleDistortionRms = simpleDistortionResult[10];
					ConsolePanel.writeLine("Multiple View DDC: simple DDC RMS "
							+ TalbeVik.rmsFormat.format(simpleDistortionRms));
					// The simple vector replaces the neutral one only when its RMS is strictly
					// lower than the no-distortion RMS.
					if (simpleDistortionRms < uncalibratedNoDistortionRms) {
						newParams = new double[10];
						newParams[0] = simpleDistortionResult[0];
						newParams[1] = simpleDistortionResult[1];
						newParams[2] = simpleDistortionResult[2];
						newParams[3] = simpleDistortionResult[3];
						newParams[4] = simpleDistortionResult[4];
						newParams[5] = simpleDistortionResult[5];
						newParams[6] = simpleDistortionResult[6];
						newParams[7] = simpleDistortionResult[7];
						newParams[8] = simpleDistortionResult[8];
						newParams[9] = simpleDistortionResult[9];

						ConsolePanel
								.writeLine("Multiple View DDC: saving Multiple View parameters with simple DDC");
					}
					simpleDistortionResult = null;
					// The complex model runs whenever the simple RMS exceeds 0.25, whether or not
					// the simple vector was adopted above.
					if (simpleDistortionRms > 0.25) {
						ConsolePanel
								.writeLine("Multiple View DDC: calculating multiple view complex model optical distortion parameters");

						if (isCancelled())
							return null;
						double[] complexDistortionResult = null;
						// Complex distortion fit, with the same 0..9 vector and slot 10 RMS layout
						// as the simple solver.
						MultiViewDistortionWorker complexDistortionSolver = new MultiViewDistortionWorker(
								ref, src, imageWidth, imageHeight, null);
						WorkerPools.workerPool.submit(complexDistortionSolver);
						while (!complexDistortionSolver.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e1) {
								complexDistortionSolver.cancel(true);
								return null;
							}
						}
						try {
							complexDistortionResult = (double[]) complexDistortionSolver.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e,
									new String("MultipleViewUncalibratedComplexDistortionCorrection"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}
						complexDistortionSolver = null;
						double complexDistortionRms = complexDistortionResult[10];
						ConsolePanel.writeLine("Multiple View DDC: complex DDC RMS "
								+ TalbeVik.rmsFormat.format(complexDistortionRms));
						// The complex vector is compared with the simple RMS. For example, simple
						// 0.40 and complex 0.31 replace newParams with the complex vector.
						if (complexDistortionRms < simpleDistortionRms) {
							newParams = new double[10];
							newParams[0] = complexDistortionResult[0];
							newParams[1] = complexDistortionResult[1];
							newParams[2] = complexDistortionResult[2];
							newParams[3] = complexDistortionResult[3];
							newParams[4] = complexDistortionResult[4];
							newParams[5] = complexDistortionResult[5];
							newParams[6] = complexDistortionResult[6];
							newParams[7] = complexDistortionResult[7];
							newParams[8] = complexDistortionResult[8];
							newParams[9] = complexDistortionResult[9];
							ConsolePanel
									.writeLine("Multiple View DDC: saving Multiple View parameters with complex DDC");
						}
						complexDistortionResult = null;
						if (isCancelled())
							return null;
					}
				}
			}
			// The point lists are no longer needed once a parameter vector is chosen, so they are
			// dropped before the inverse computation.
			ref = null;
			src = null;
			ConsolePanel.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
			if (isCancelled())
				return null;
			double[] inverse = null;
			// Converts the chosen forward vector into inverse resampling parameters on the
			// reference image size. Both the calibrated and the uncalibrated branches assign
			// newParams before this, so it is never null here.
			InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(newParams,
					imageWidth, imageHeight, simpleModel);
			WorkerPools.undistortionPool.submit(undistortionParameterWorker);
			while (!undistortionParameterWorker.isDone()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					undistortionParameterWorker.cancel(true);
					return null;
				}
			}
			try {
				inverse = (double[]) undistortionParameterWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("ForwardAndInverseUndistortionParameterWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}
			undistortionParameterWorker = null;
			newParams = null;
			simpleModel = null;
			// Every frame receives the same inverse array and the same internalCalibration object,
			// not copies, so a change made through one frame's entry shows in all. Without
			// calibration, every distortions entry is null.
			for (int i = 0; i < frames.length; i++) {
				undistortions[i] = inverse;
				distortions[i] = internalCalibration;
			}
			// Reachable only with calibration, so internalCalibration is set. If the inverse get
			// above failed, the cancel flag stops the run before the profile is saved.
			if (saveCameraProfile) {
				ConsolePanel.writeLine("Multiple View DDC: saving camera profile");
				if (isCancelled())
					return null;
				CameraProfileStore.saveProfile(internalCalibration, inverse);
			}

			inverse = null;
		} else {
			/*
			 * IF SameCamera = FALSE
			 */

			if (focalLength == 0) {
				// Independent cameras use the same focal fallback, based on the reference frame
				// width.
				focalLength = imageWidth;
			}
			if (isCancelled())
				return null;
			boolean wideField = false;
			if (calibrateCamera) {
				String s1 = "Multiple View DDC: initial camera parameters " + System.lineSeparator();
				String s2 = "Multiple View DDC: focal length (pixels) = " + ((int) Math.round(focalLength))
						+ System.lineSeparator();
				String s3 = "Multiple View DDC: principal point (pixels) x = " + Math.round((imageWidth / 2)) + " y = "
						+ Math.round((imageHeight / 2)) + System.lineSeparator();
				// Same wideField rule as the shared-camera path, used only for logging. No initial
				// matrix is built here, because the calibrating solvers take focalLength directly.
				if (focalLength < (8 * imageWidth))
					wideField = true;
				String s4 = "Multiple View DDC: wideField " + wideField + System.lineSeparator();
				ConsolePanel.writeLine(s1 + s2 + s3 + s4);
				s1 = null;
				s2 = null;
				s3 = null;
				s4 = null;
			}
			if (isCancelled())
				return null;
			// Random-pair mode. If registrationMode matches neither mode, no branch runs and every
			// per-frame slot of the result stays null.
			if (registrationMode.equals(TalbeVik.REGISTRATION_MODES[0])) {
				// Rows have the same {col, row, matches} shape as in the shared-camera path. A
				// null return cancels the run.
				Object[][] allPairs = FrameSelector.pickRandomPairs(frameIndices);
				if (allPairs == null)
					cancel(true);

				if (isCancelled())
					return null;

				int frameNumberSelectedForRegistration = allPairs.length;

				ConsolePanel
						.writeLine("Multiple View DDC: frames to register = " + frameNumberSelectedForRegistration);

				int pairCount = 0;

				double[][][] src = null;
				double[][][] ref = null;

				Object[][] cameraCalibrationData = null;

				// Calibrated solvers take only cameraCalibrationData and uncalibrated ones take
				// only src and ref, so only the needed structure is allocated and the other stays
				// null.
				if (!calibrateCamera) {
					src = new double[allPairs.length][][];
					ref = new double[allPairs.length][][];
				} else {
					cameraCalibrationData = new Object[allPairs.length][8];
				}
				int[] frameWidth = new int[allPairs.length];
				int[] frameHeight = new int[allPairs.length];
				int registratedFrameIndex = -1;

				for (int i = 0; i < allPairs.length; i++) {
					int col = ((int) allPairs[i][0]);
					// The column frame of the first pair becomes the reference for single-frame
					// distortion results and for the per-frame refit in the uncalibrated case.
					if (i == 0)
						registratedFrameIndex = col;
					int row = ((int) allPairs[i][1]);
					int[] matches = ((int[]) allPairs[i][2]);

					double[][] srcPartial = null;
					double[][] refPartial = null;
					double[][] targetCoords = ((double[][]) registrationData[col][row][0][0]);
					double[][] refCoords = ((double[][]) registrationData[col][row][0][1]);

					if (calibrateCamera) {
						// Row layout of cameraCalibrationData: [0] row frame, [1] col frame, [2]
						// and [3] row-frame width and height, [4] and [5] col-frame width and
						// height. Slots [6] and [7] receive the matched [0][0] and [0][1] points
						// after the copy loop.
						cameraCalibrationData[i][0] = row;
						cameraCalibrationData[i][1] = col;
						cameraCalibrationData[i][2] = ((int) frameData[row][4]);
						cameraCalibrationData[i][3] = ((int) frameData[row][5]);
						cameraCalibrationData[i][4] = ((int) frameData[col][4]);
						cameraCalibrationData[i][5] = ((int) frameData[col][5]);
					}

					// Per-pair size of the row frame. It is passed together with the reference
					// size to the uncalibrated distortion fits.
					frameWidth[i] = ((int) frameData[row][4]);
					frameHeight[i] = ((int) frameData[row][5]);
					srcPartial = new double[matches.length][];
					refPartial = new double[matches.length][];
					for (int m = 0; m < matches.length; m++) {
						srcPartial[m] = targetCoords[matches[m]];
						refPartial[m] = refCoords[matches[m]];
					}
					targetCoords = null;
					refCoords = null;
					matches = null;
					if (calibrateCamera) {
						cameraCalibrationData[i][6] = srcPartial;
						cameraCalibrationData[i][7] = refPartial;
					}

					// ref takes the [0][0] points and src the [0][1] points, matching the
					// shared-camera orientation expected by UncalibratedNoDdcWorker.
					if (!calibrateCamera) {
						ref[i] = srcPartial;
						src[i] = refPartial;
					}
					srcPartial = null;
					refPartial = null;
				}
				if (isCancelled())
					return null;
				allPairs = null;
				frameIndices = null;

				// distortionSimple holds a 10-slot vector per frame, or null.
				// distortionSimpleSecond is pre-filled with zero 3x3 matrices, so a frame absent
				// from the solver result gets a zero matrix rather than null.
				double[][] distortionSimple = new double[frames.length][];
				double[][][] distortionSimpleSecond = new double[frames.length][3][3];
				String simpleModel = "radialUndistortion";
				// Records which uncalibrated model won and later picks the refit worker.
				// "UndistortionModelTwo" selects DistortionFitWorker, "UndistortionModelFour"
				// selects DistortionFitWorker6, and "noUndistortionModel" leaves status 0.
				String simpleModelAlt = "noUndistortionModel";

				// Status 0 sends all frames to one shared no-model inverse. Status 1 computes
				// parameters frame by frame from distortionSimple.
				int status = 0;
				/*
				 * STATUS 0 NO DDC, STATUS 1 DISTORTION MODEL FOUND
				 */
				if (calibrateCamera) {
					ConsolePanel
							.writeLine("Multiple View DDC: calculating multiple view internal camera calibration matrix and simpel model optical distortion parameters");
					if (isCancelled())
						return null;
					Object[] cameraCalibrationResult = null;
					// Calibrated multi-view solve. Result slot 0 holds rows tagged with their
					// frame index, slot 1 one 3x3 matrix per row, and slot 2 the global RMS, which
					// is only logged.
					MultiViewCalibrationWorker multiViewCalibrationWorker = new MultiViewCalibrationWorker(
							cameraCalibrationData, referenceIndex, focalLength, false);
					WorkerPools.workerPool.submit(multiViewCalibrationWorker);
					while (!multiViewCalibrationWorker.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							multiViewCalibrationWorker.cancel(true);
							return null;
						}
					}
					try {
						cameraCalibrationResult = (Object[]) multiViewCalibrationWorker.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e,
								new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraIncomplete"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					multiViewCalibrationWorker = null;
					if (isCancelled())
						return null;

					double distortionSimpleGlobalRsm = ((double) cameraCalibrationResult[2]);
					ConsolePanel.writeLine("Multiple View DDC: Multiple View full camera parameters with simple DDC RMS "
							+ distortionSimpleGlobalRsm);

					double[][] simpleResult0Second = ((double[][]) cameraCalibrationResult[0]);
					double[][][] simpleResult1Second = ((double[][][]) cameraCalibrationResult[1]);
					ConsolePanel.writeLine(
							"Multiple View DDC: saving Multiple View full camera parameters with simple DDC ");

					// Each row names its frame in slot 10, stored as a double and rounded, so
					// 2.0000001 maps to frame 2. Only slots 0, 1, 2, 4, 6 and 9 are copied,
					// leaving 3, 5, 7 and 8 at 0.0. Of each matrix, only the diagonal and [0][2],
					// [1][2] go into the zero-filled target.
					for (int i = 0; i < simpleResult0Second.length; i++) {
						int channelNumberSecond = (int) Math.round(simpleResult0Second[i][10]);
						distortionSimple[channelNumberSecond] = new double[10];
						distortionSimple[channelNumberSecond][0] = simpleResult0Second[i][0];
						distortionSimple[channelNumberSecond][1] = simpleResult0Second[i][1];
						distortionSimple[channelNumberSecond][2] = simpleResult0Second[i][2];
						distortionSimple[channelNumberSecond][4] = simpleResult0Second[i][4];
						distortionSimple[channelNumberSecond][6] = simpleResult0Second[i][6];
						distortionSimple[channelNumberSecond][9] = simpleResult0Second[i][9];

						distortionSimpleSecond[channelNumberSecond][0][0] = simpleResult1Second[i][0][0];
						distortionSimpleSecond[channelNumberSecond][1][1] = simpleResult1Second[i][1][1];
						distortionSimpleSecond[channelNumberSecond][2][2] = simpleResult1Second[i][2][2];
						distortionSimpleSecond[channelNumberSecond][0][2] = simpleResult1Second[i][0][2];
						distortionSimpleSecond[channelNumberSecond][1][2] = simpleResult1Second[i][1][2];
					}
					simpleResult0Second = null;
					simpleResult1Second = null;
					// The calibrated path sets status 1 whatever the RMS, so it always goes on to
					// per-frame inverse parameters.
					status = 1;
				} else {
					ConsolePanel.writeLine("Multiple View DDC: calculating multiple view parameter");
					if (isCancelled())
						return null;
					double[] uncalibratedNoDistortionResult = null;
					// Uncalibrated random-pair path: a no-distortion fit over all pairs first,
					// whose slot 0 RMS sets the baseline.
					UncalibratedNoDdcWorker uncalibratedNoDistortionSolver = new UncalibratedNoDdcWorker(ref, src);
					WorkerPools.workerPool.submit(uncalibratedNoDistortionSolver);
					while (!uncalibratedNoDistortionSolver.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							uncalibratedNoDistortionSolver.cancel(true);
							return null;
						}
					}
					try {
						uncalibratedNoDistortionResult = (double[]) uncalibratedNoDistortionSolver.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("MultipleViewUncalibratedNoDDCCorrection"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					uncalibratedNoDistortionSolver = null;
					if (isCancelled())
						return null;
					double uncalibratedNoDistortionRms = uncalibratedNoDistortionResult[0];
					ConsolePanel.writeLine(
							"Multiple View DDC: Multiple View no DDC RMS " + uncalibratedNoDistortionRms);

					// Status and model tag are reset before the threshold tests. They change only
					// when a distortion model strictly beats the previous RMS.
					status = 0;
					simpleModelAlt = "noUndistortionModel";
					if (uncalibratedNoDistortionRms < 0.25) {
						status = 0;
						ConsolePanel.writeLine("Multiple View DDC: saving Multiple View no DDC parameters");
					} else {
						ConsolePanel
								.writeLine("Multiple View DDC: calculating multiple view simple model optical distortion parameters");

						if (isCancelled())
							return null;
						double[] simpleDistortionResult = null;
						// Fits one simple vector for the reference frame using per-pair frame
						// sizes and the reference size. Result slot 10 is its RMS.
						DistortionFitWorker5 simpleDistortionSolver = new DistortionFitWorker5(
								ref, src, frameWidth, frameHeight, imageWidth, imageHeight);
						WorkerPools.workerPool.submit(simpleDistortionSolver);
						while (!simpleDistortionSolver.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e1) {
								simpleDistortionSolver.cancel(true);
								return null;
							}
						}
						try {
							simpleDistortionResult = (double[]) simpleDistortionSolver.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e,
									new String("MultipleViewUncalibratedSimpleDistortionCorrectonReferenceOnly"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}
						simpleDistortionSolver = null;
						if (isCancelled())
							return null;
						double simpleDistortionRms = simpleDistortionResult[10];
						ConsolePanel.writeLine("Multiple View DDC: Multiple View simple DDC RMS "
								+ simpleDistortionRms);
						if (simpleDistortionRms < uncalibratedNoDistortionRms) {
							ConsolePanel.writeLine(
									"Multiple View DDC: saving Multiple View simple DDC parameters");
							// Only the reference frame's slot is filled, with the same 0, 1, 2, 4,
							// 6, 9 subset as the calibrated copy. The tag selects
							// DistortionFitWorker for the refit.
							distortionSimple[registratedFrameIndex] = new double[10];
							distortionSimple[registratedFrameIndex][0] = simpleDistortionResult[0];
							distortionSimple[registratedFrameIndex][1] = simpleDistortionResult[1];
							distortionSimple[registratedFrameIndex][2] = simpleDistortionResult[2];
							distortionSimple[registratedFrameIndex][4] = simpleDistortionResult[4];
							distortionSimple[registratedFrameIndex][6] = simpleDistortionResult[6];
							distortionSimple[registratedFrameIndex][9] = simpleDistortionResult[9];
							status = 1;
							simpleModelAlt = "UndistortionModelTwo";
						}
						simpleDistortionResult = null;
						// As in the shared-camera path, the complex fit runs whenever the simple
						// RMS is above 0.25, adopted or not.
						if (simpleDistortionRms > 0.25) {
							ConsolePanel
									.writeLine("Multiple View DDC: calculating multiple view complex model optical distortion parameters");

							if (isCancelled())
								return null;
							double[] complexDistortionResult = null;
							DistortionSolver complexDistortionSolver = new DistortionSolver(
									ref, src, frameWidth, frameHeight, imageWidth, imageHeight);
							WorkerPools.workerPool.submit(complexDistortionSolver);
							while (!complexDistortionSolver.isDone()) {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e1) {
									complexDistortionSolver.cancel(true);
									return null;
								}
							}
							try {
								complexDistortionResult = (double[]) complexDistortionSolver.get();
							} catch (InterruptedException e) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e,
										new String("MultipleViewUncalibratedComplexDistortionCorrectionReferenceOnly"));
								cancel(true);
							} catch (CancellationException e) {
								cancel(true);
							}
							complexDistortionSolver = null;
							double complexDistortionRms = complexDistortionResult[10];
							ConsolePanel.writeLine("Multiple View DDC: Multiple View complex DDC RMS "
									+ complexDistortionRms);
							// Strictly lower than the simple RMS overwrites the reference vector
							// and switches the refit to DistortionFitWorker6. For example, simple
							// 0.40 and complex 0.33 switch.
							if (complexDistortionRms < simpleDistortionRms) {
								ConsolePanel
										.writeLine("Multiple View DDC: saving Multiple View complex DDC parameters");
								distortionSimple[registratedFrameIndex] = new double[10];
								distortionSimple[registratedFrameIndex][0] = complexDistortionResult[0];
								distortionSimple[registratedFrameIndex][1] = complexDistortionResult[1];
								distortionSimple[registratedFrameIndex][2] = complexDistortionResult[2];
								distortionSimple[registratedFrameIndex][4] = complexDistortionResult[4];
								distortionSimple[registratedFrameIndex][6] = complexDistortionResult[6];
								distortionSimple[registratedFrameIndex][9] = complexDistortionResult[9];
								status = 1;
								simpleModelAlt = "UndistortionModelFour";
							}
							complexDistortionResult = null;
							if (isCancelled())
								return null;
						}
					}
				}
				ref = null;
				src = null;
				cameraCalibrationData = null;

				// Model choice is finished. What follows only turns the chosen forward values into
				// per-frame inverse resampling arrays and matrices.
				if (calibrateCamera) {
					if (status == 0) {
						ConsolePanel
								.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
						if (isCancelled())
							return null;
						double[] inverse = null;
						InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(null,
								imageWidth, imageHeight, "noUndistortionModel");
						WorkerPools.undistortionPool.submit(undistortionParameterWorker);
						while (!undistortionParameterWorker.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								undistortionParameterWorker.cancel(true);
								return null;
							}
						}
						try {
							inverse = (double[]) undistortionParameterWorker.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e,
									new String("ForwardAndInverseUndistortionParameterWorker"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}
						undistortionParameterWorker = null;
						if (isCancelled())
							return null;

						for (int i = 0; i < frames.length; i++) {
							undistortions[i] = inverse;
							distortions[i] = distortionSimpleSecond[i];
						}

					} else {
						// Each frame gets its own matrix, zero-filled if the solver returned
						// nothing for it. Inverse parameters are computed only for frames whose
						// frameData[6] flag is true. The rest keep null undistortions.
						for (int i = 0; i < frames.length; i++) {
							undistortions[i] = null;
							distortions[i] = distortionSimpleSecond[i];
							if ((boolean) frameData[i][6]) {

								// A frame with a fitted vector gets an inverse of its own model. A
								// flagged frame without one still gets a no-model inverse, so
								// every flagged frame ends with a non-null entry unless the run is
								// cancelled.
								if (distortionSimple[i] != null) {
									ConsolePanel
											.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");

									if (isCancelled())
										return null;
									// Sizes come from the frame itself, not from the reference, so
									// frames of different resolution get grids of their own
									// dimensions.
									int width = (int) frameData[i][4];
									int height = (int) frameData[i][5];
									double[] inverse = null;
									InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(
											distortionSimple[i], width, height, simpleModel);
									WorkerPools.undistortionPool.submit(undistortionParameterWorker);
									while (!undistortionParameterWorker.isDone()) {
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											undistortionParameterWorker.cancel(true);
											return null;
										}
									}
									try {
										inverse = (double[]) undistortionParameterWorker.get();
										ConsolePanel.writeLine(
												"Multiple View DDC: received inverse undistortion parameters for image resampling");
									} catch (InterruptedException e) {
										ConsolePanel.writeLine(
												"Multiple View DDC: inverse undistortion parameters calculation was cancelled");
										cancel(true);
									} catch (ExecutionException e) {
										ConsolePanel.writeLine(
												"Multiple View DDC: inverse undistortion parameters calculation encountered an exectuion exception");
										WorkerErrorDialog.showWorkerError(e,
												new String("ForwardAndInverseUndistortionParameterWorker"));
										cancel(true);
									} catch (CancellationException e) {
										ConsolePanel.writeLine(
												"Multiple View DDC: inverse undistortion parameters calculation encountered was cancelled");
										cancel(true);
									}
									undistortionParameterWorker = null;
									if (isCancelled())
										return null;
									undistortions[i] = inverse;
								} else {
									ConsolePanel
											.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");

									if (isCancelled())
										return null;
									double[] inverse = null;
									int width = (int) frameData[i][4];
									int height = (int) frameData[i][5];
									InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(
											null, width, height, "noUndistortionModel");
									WorkerPools.undistortionPool.submit(undistortionParameterWorker);
									while (!undistortionParameterWorker.isDone()) {
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											undistortionParameterWorker.cancel(true);
											return null;
										}
									}
									try {
										inverse = (double[]) undistortionParameterWorker.get();
									} catch (InterruptedException e) {
										cancel(true);
									} catch (ExecutionException e) {
										WorkerErrorDialog.showWorkerError(e,
												new String("ForwardAndInverseUndistortionParameterWorker"));
										cancel(true);
									} catch (CancellationException e) {
										cancel(true);
									}
									undistortionParameterWorker = null;
									if (isCancelled())
										return null;
									undistortions[i] = inverse;
								}
							}

						}
						distortionSimpleSecond = null;
						distortionSimple = null;
					}
				} else {
					// No model won, so one no-model inverse on the reference size is shared by
					// every frame, and no matrices exist to report.
					if (status == 0) {// NO PARAMETERS NO CALIBRATED CAMERA
						ConsolePanel
								.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
						if (isCancelled())
							return null;
						double[] inverse = null;
						InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(null,
								imageWidth, imageHeight, "noUndistortionModel");
						WorkerPools.undistortionPool.submit(undistortionParameterWorker);
						while (!undistortionParameterWorker.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								undistortionParameterWorker.cancel(true);
								return null;
							}
						}
						try {
							inverse = (double[]) undistortionParameterWorker.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e,
									new String("ForwardAndInverseUndistortionParameterWorker"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}
						undistortionParameterWorker = null;
						if (isCancelled())
							return null;

						for (int i = 0; i < frames.length; i++) {
							undistortions[i] = inverse;
							distortions[i] = null;
						}

					} else {

						ConsolePanel
								.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
						double[] inverse = null;

						// The reference frame's inverse is built from its fitted vector on the
						// reference size. Its result is stored before the cancel check below, and
						// the refit loop skips this frame, so the entry is kept.
						InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(
								distortionSimple[registratedFrameIndex], imageWidth, imageHeight, simpleModel);
						WorkerPools.undistortionPool.submit(undistortionParameterWorker);
						while (!undistortionParameterWorker.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								undistortionParameterWorker.cancel(true);
								return null;
							}
						}
						try {
							inverse = (double[]) undistortionParameterWorker.get();

							ConsolePanel.writeLine(
									"Multiple View DDC: received inverse undistortion parameters for image resampling");
						} catch (InterruptedException e) {
							ConsolePanel.writeLine(
									"Multiple View DDC: inverse undistortion parameters calculation was cancelled");
							cancel(true);
						} catch (ExecutionException e) {
							ConsolePanel.writeLine(
									"Multiple View DDC: inverse undistortion parameters calculation encountered an exectuion exception");
							WorkerErrorDialog.showWorkerError(e,
									new String("ForwardAndInverseUndistortionParameterWorker"));
							cancel(true);
						} catch (CancellationException e) {
							ConsolePanel.writeLine(
									"Multiple View DDC: inverse undistortion parameters calculation encountered was cancelled");
							cancel(true);
						}
						undistortionParameterWorker = null;
						undistortions[registratedFrameIndex] = inverse;

						if (isCancelled())
							return null;

						// Counting pass over the same condition as the refit loop below, so the
						// log can show "frame k of N". For example, with 5 frames, reference 0,
						// and frames 2 and 4 flagged and registered, N is 2.
						int totalFrameToRegister = 0;
						for (int i = 0; i < frames.length; i++) {
							if (i == registratedFrameIndex)
								continue;

							// && short-circuits, so registrationData[ref][i][0][4] is read only
							// for frames whose flag is true. For those, it must hold a Boolean.
							if ((boolean) frameData[i][6]
									&& ((boolean) registrationData[registratedFrameIndex][i][0][4]))
								totalFrameToRegister = totalFrameToRegister + 1;
						}
						int counter = 0;
						// Every non-reference frame is cleared first. Only frames passing the
						// two-flag test get an inverse, and distortions stays null for all of
						// them.
						for (int i = 0; i < frames.length; i++) {
							if (i == registratedFrameIndex)
								continue;
							undistortions[i] = null;
							distortions[i] = null;
							if ((boolean) frameData[i][6]
									&& ((boolean) registrationData[registratedFrameIndex][i][0][4])) {
								counter = counter + 1;

								ConsolePanel
										.writeLine(
												"Multiple View DDC: calculating optical distortion parameters "
														+ "for registration of frame " + counter + " of "
														+ totalFrameToRegister + " with reference frame");
								if (isCancelled())
									return null;

								// For the pair (reference, i), [0][0] holds frame i's points and
								// [0][1] the reference frame's points at the same index positions.
								double[][] srcCoordinates = ((double[][]) registrationData[registratedFrameIndex][i][0][0]);
								double[][] refCoordinates = ((double[][]) registrationData[registratedFrameIndex][i][0][1]);

								int width = (int) frameData[i][4];
								int height = (int) frameData[i][5];
								double[][] referenceDistorted = new double[refCoordinates.length][2];

								// apply the reference frame distortion to the reference coordinates
								LensDistortion.distortPoints(distortionSimple[registratedFrameIndex],
										refCoordinates, referenceDistorted);
								// fit2[0] is read below as frame i's forward vector. Since status
								// 1 here implies one of the two model tags, one of the branches
								// assigns fit2 unless its get fails.
								double[][] fit2 = null;

								if (simpleModelAlt.equals("UndistortionModelTwo")) {

									DistortionFitWorker fitWorker = new DistortionFitWorker(srcCoordinates,
											referenceDistorted, width, height, imageWidth, imageHeight);

									WorkerPools.workerPool.submit(fitWorker);
									while (!fitWorker.isDone()) {
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											fitWorker.cancel(true);
											return null;
										}
									}
									try {
										fit2 = (double[][]) fitWorker.get();
									} catch (InterruptedException e) {
										cancel(true);
									} catch (ExecutionException e) {
										WorkerErrorDialog.showWorkerError(e,
												new String("RadialModelSimpleTwoCamerasReferenceKnown"));
										cancel(true);
									} catch (CancellationException e) {
										cancel(true);
									}
									fitWorker = null;
								} else if (simpleModelAlt.equals("UndistortionModelFour")) {
									DistortionFitWorker6 complexFitWorker = new DistortionFitWorker6(srcCoordinates,
											referenceDistorted, width, height, imageWidth, imageHeight);

									WorkerPools.workerPool.submit(complexFitWorker);
									while (!complexFitWorker.isDone()) {
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											complexFitWorker.cancel(true);
											return null;
										}
									}
									try {
										fit2 = (double[][]) complexFitWorker.get();
										// the complex fit marks a failed solution, fall back to the simple fit
										if (fit2[2][0] == 99999.0) {
											// The fallback reuses the same inputs with
											// DistortionFitWorker and overwrites fit2. If its get
											// fails, fit2 keeps the sentinel-marked complex result
											// and the cancel flag ends the run at the next check.
											DistortionFitWorker fitWorker = new DistortionFitWorker(srcCoordinates,
													referenceDistorted, width, height, imageWidth, imageHeight);

											WorkerPools.workerPool.submit(fitWorker);
											while (!fitWorker.isDone()) {
												try {
													Thread.sleep(50);
												} catch (InterruptedException e) {
													fitWorker.cancel(true);
													return null;
												}
											}
											try {
												fit2 = (double[][]) fitWorker.get();
											} catch (InterruptedException e) {
												cancel(true);
											} catch (ExecutionException e) {
												WorkerErrorDialog.showWorkerError(e,
														new String("RadialModelSimpleTwoCamerasReferenceKnown"));
												cancel(true);
											} catch (CancellationException e) {
												cancel(true);
											}
											fitWorker = null;
										}
									} catch (InterruptedException e) {
										cancel(true);
									} catch (ExecutionException e) {
										WorkerErrorDialog.showWorkerError(e,
												new String("RadialModelComplexTwoCamerasReferenceKnown"));
										cancel(true);
									} catch (CancellationException e) {
										cancel(true);
									}
									complexFitWorker = null;

								}

								srcCoordinates = null;
								refCoordinates = null;
								referenceDistorted = null;

								ConsolePanel
										.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");

								// This check also guards fit2. A failed fit leaves it null or
								// sentinel-marked and sets the cancel flag, so the run ends before
								// fit2[0] is read.
								if (isCancelled())
									return null;
								inverse = null;

								// Reuses the method-scope inverse and worker variables. The
								// inverse is built from frame i's refitted vector on frame i's own
								// size, with the same model name as the reference.
								undistortionParameterWorker = new InverseUndistortionWorker(fit2[0], width, height,
										simpleModel);
								WorkerPools.undistortionPool.submit(undistortionParameterWorker);
								while (!undistortionParameterWorker.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										undistortionParameterWorker.cancel(true);
										return null;
									}
								}
								try {
									inverse = (double[]) undistortionParameterWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e,
											new String("ForwardAndInverseUndistortionParameterWorker"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								undistortionParameterWorker = null;

								undistortions[i] = inverse;
								inverse = null;
								fit2 = null;
							}
						}

						distortionSimple = null;
					}
				}

			} else if (registrationMode.equals(TalbeVik.REGISTRATION_MODES[1])) {
				// Neighbour-sampled mode: pairs come from buildSampledPairs with a limit of 9, and
				// the same {col, row, matches} rows.
				Object[][] allPairs = FrameSelector.buildSampledPairs(frameIndices, maxNeighbours);
				if (allPairs == null)
					cancel(true);

				if (isCancelled())
					return null;

				int frameNumberSelectedForRegistration = allPairs.length;

				ConsolePanel
						.writeLine("Multiple View DDC: frames to register = " + frameNumberSelectedForRegistration);

				int pairCount = 0;
				double[][][] src = new double[allPairs.length][][];
				double[][][] ref = new double[allPairs.length][][];
				// Every solver in this mode takes cameraCalibrationData, so it is always built
				// here with the same row layout as in the random-pair path.
				Object[][] cameraCalibrationData = new Object[allPairs.length][8];

				for (int i = 0; i < allPairs.length; i++) {
					int col = ((int) allPairs[i][0]);
					int row = ((int) allPairs[i][1]);
					int[] matches = ((int[]) allPairs[i][2]);
					double[][] srcPartial = null;
					double[][] refPartial = null;
					double[][] targetCoords = ((double[][]) registrationData[col][row][0][0]);
					double[][] refCoords = ((double[][]) registrationData[col][row][0][1]);

					cameraCalibrationData[i][0] = row;
					cameraCalibrationData[i][1] = col;
					cameraCalibrationData[i][2] = ((int) frameData[row][4]);
					cameraCalibrationData[i][3] = ((int) frameData[row][5]);
					cameraCalibrationData[i][4] = ((int) frameData[col][4]);
					cameraCalibrationData[i][5] = ((int) frameData[col][5]);
					srcPartial = new double[matches.length][];
					refPartial = new double[matches.length][];
					for (int m = 0; m < matches.length; m++) {
						srcPartial[m] = targetCoords[matches[m]];
						refPartial[m] = refCoords[matches[m]];
					}
					targetCoords = null;
					refCoords = null;
					matches = null;
					cameraCalibrationData[i][6] = srcPartial;
					cameraCalibrationData[i][7] = refPartial;

					ref[i] = srcPartial;
					src[i] = refPartial;
					srcPartial = null;
					refPartial = null;
				}
				if (isCancelled())
					return null;
				allPairs = null;
				frameIndices = null;

				double[][] distortionSimple = new double[frames.length][];
				double[][][] distortionSimpleSecond = new double[frames.length][3][3];
				// Zero-filled like the forward matrices. It receives each frame's full inverse 3x3
				// from the calibrated solver.
				double[][][] distortionSimpleSecondInverse = new double[frames.length][3][3];
				String simpleModel = "radialUndistortion";
				int status = 0;

				if (calibrateCamera) {
					Object[] cameraCalibrationResult = null;
					// Calibrated solve seeded with the initial focal length, distortion arrays and
					// parameters. Result slot 0 holds tagged rows, 1 forward matrices, 2 inverse
					// matrices, 3 global RMS and 4 best index.
					CameraCalibrationWorker multiViewCalibrationWorker = new CameraCalibrationWorker(
							cameraCalibrationData, referenceIndex, focalLength, initialDistortion,
							initialDistortionSecond, initialParams);
					WorkerPools.workerPool.submit(multiViewCalibrationWorker);
					while (!multiViewCalibrationWorker.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							multiViewCalibrationWorker.cancel(true);
							return null;
						}
					}

					try {
						cameraCalibrationResult = (Object[]) multiViewCalibrationWorker.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e,
								new String("MultipleViewFullCameraCalibrationSimpleDistortionCorrectionNotSameCameraComplete"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					multiViewCalibrationWorker = null;

					double distortionSimpleGlobalRsm = ((double) cameraCalibrationResult[3]);

					double[][] simpleResult0Second = ((double[][]) cameraCalibrationResult[0]);
					double[][][] simpleResult1Second = ((double[][][]) cameraCalibrationResult[1]);
					double[][][] simpleResult2Second = ((double[][][]) cameraCalibrationResult[2]);
					ConsolePanel.writeLine("Multiple View DDC: saving full camera calibration simple DDC");
					// Same frame-tag rounding and slot subset as the random-pair copy. The inverse
					// matrix copies all nine entries, while the forward matrix copies only the
					// diagonal and the last column.
					for (int i = 0; i < simpleResult0Second.length; i++) {
						int channelNumberSecond = (int) Math.round(simpleResult0Second[i][10]);
						distortionSimple[channelNumberSecond] = new double[10];
						distortionSimple[channelNumberSecond][0] = simpleResult0Second[i][0];
						distortionSimple[channelNumberSecond][1] = simpleResult0Second[i][1];
						distortionSimple[channelNumberSecond][2] = simpleResult0Second[i][2];
						distortionSimple[channelNumberSecond][4] = simpleResult0Second[i][4];
						distortionSimple[channelNumberSecond][6] = simpleResult0Second[i][6];
						distortionSimple[channelNumberSecond][9] = simpleResult0Second[i][9];

						distortionSimpleSecond[channelNumberSecond][0][0] = simpleResult1Second[i][0][0];
						distortionSimpleSecond[channelNumberSecond][1][1] = simpleResult1Second[i][1][1];
						distortionSimpleSecond[channelNumberSecond][2][2] = simpleResult1Second[i][2][2];
						distortionSimpleSecond[channelNumberSecond][0][2] = simpleResult1Second[i][0][2];
						distortionSimpleSecond[channelNumberSecond][1][2] = simpleResult1Second[i][1][2];

						distortionSimpleSecondInverse[channelNumberSecond][0][0] = simpleResult2Second[i][0][0];
						distortionSimpleSecondInverse[channelNumberSecond][0][1] = simpleResult2Second[i][0][1];
						distortionSimpleSecondInverse[channelNumberSecond][0][2] = simpleResult2Second[i][0][2];
						distortionSimpleSecondInverse[channelNumberSecond][1][0] = simpleResult2Second[i][1][0];
						distortionSimpleSecondInverse[channelNumberSecond][1][1] = simpleResult2Second[i][1][1];
						distortionSimpleSecondInverse[channelNumberSecond][1][2] = simpleResult2Second[i][1][2];
						distortionSimpleSecondInverse[channelNumberSecond][2][0] = simpleResult2Second[i][2][0];
						distortionSimpleSecondInverse[channelNumberSecond][2][1] = simpleResult2Second[i][2][1];
						distortionSimpleSecondInverse[channelNumberSecond][2][2] = simpleResult2Second[i][2][2];
					}

					// The calibrated solver's global RMS and best index go straight to result
					// slots 3 and 4, and status 1 sends every frame to per-frame inverse
					// parameters.
					bestRms = ((double) cameraCalibrationResult[3]);
					bestIndex = (int) cameraCalibrationResult[4];
					status = 1;
					simpleResult0Second = null;
					simpleResult1Second = null;
					simpleResult2Second = null;
					cameraCalibrationResult = null;
				} else {
					if (isCancelled())
						return null;
					ConsolePanel.writeLine(
							"Multiple View DDC: calculating multiple view parameters" + System.lineSeparator()
									+ "Multiple View DDC: starting no DDC mosaic calculation...");
					Object[] cameraCalibrationResult = null;
					// No-distortion mosaic solve. Result slot 0 holds rows tagged with their frame
					// index in slot 10, slot 1 the global RMS, slot 2 the best index and slot 3
					// per-frame extra arrays.
					HomographyOptimizer multiViewRmsWorker = new HomographyOptimizer(cameraCalibrationData,
							referenceIndex, mosaicParams);
					WorkerPools.workerPool.submit(multiViewRmsWorker);
					while (!multiViewRmsWorker.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							multiViewRmsWorker.cancel(true);
							return null;
						}
					}
					try {
						cameraCalibrationResult = (Object[]) multiViewRmsWorker.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("MultipleViewUncalibratedNoDistortionCorrection"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					multiViewRmsWorker = null;
					if (isCancelled())
						return null;
					double noDistortionGlobalRms = ((double) cameraCalibrationResult[1]);
					// A stricter 0.1 cut-off than elsewhere. Below it the no-distortion mosaic is
					// accepted outright and neither distortion solver runs.
					if (noDistortionGlobalRms < 0.1) {
						ConsolePanel.writeLine(
								"Multiple View DDC: no DDC full mosaic calculation has very low RMS, not starting simple DDC full mosaic calculation");
						double[][] noDistortionResult0 = ((double[][]) cameraCalibrationResult[0]);
						double[][][] noDistortionResult1 = ((double[][][]) cameraCalibrationResult[3]);
						// All ten slots are copied here, unlike the calibrated copies. The extra
						// arrays go to result slot 2 unchanged.
						for (int i = 0; i < noDistortionResult0.length; i++) {
							int channelNumberSecond = (int) Math.round(noDistortionResult0[i][10]);
							distortionSimple[channelNumberSecond] = new double[10];
							distortionSimple[channelNumberSecond][0] = noDistortionResult0[i][0];
							distortionSimple[channelNumberSecond][1] = noDistortionResult0[i][1];
							distortionSimple[channelNumberSecond][2] = noDistortionResult0[i][2];
							distortionSimple[channelNumberSecond][3] = noDistortionResult0[i][3];
							distortionSimple[channelNumberSecond][4] = noDistortionResult0[i][4];
							distortionSimple[channelNumberSecond][5] = noDistortionResult0[i][5];
							distortionSimple[channelNumberSecond][6] = noDistortionResult0[i][6];
							distortionSimple[channelNumberSecond][7] = noDistortionResult0[i][7];
							distortionSimple[channelNumberSecond][8] = noDistortionResult0[i][8];
							distortionSimple[channelNumberSecond][9] = noDistortionResult0[i][9];
							extraDistortions[channelNumberSecond] = noDistortionResult1[i];
						}
						noDistortionResult0 = null;
						noDistortionResult1 = null;
						bestRms = ((double) cameraCalibrationResult[1]);
						bestIndex = (int) cameraCalibrationResult[2];
						// With status 0 the rows just copied are not used for resampling, since
						// every frame shares one no-model inverse. They leave only through
						// extraDistortions.
						status = 0;
					} else {
						ConsolePanel.writeLine("Multiple View DDC: starting simple DDC full mosaic calculation");
						Object[] cameraCalibrationResultSimple = null;
						// Simple-model mosaic solve with the same result layout as the
						// no-distortion solve.
						MultiViewSolver multiViewSolverSimple = new MultiViewSolver(cameraCalibrationData,
								referenceIndex, mosaicParams);
						WorkerPools.workerPool.submit(multiViewSolverSimple);
						while (!multiViewSolverSimple.isDone()) {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e1) {
								multiViewSolverSimple.cancel(true);
								return null;
							}
						}
						try {
							cameraCalibrationResultSimple = (Object[]) multiViewSolverSimple.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e,
									new String("MultipleViewUncalibratedSimpleDistortionCorrectionNotSameCameraNew"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}
						multiViewSolverSimple = null;
						if (isCancelled())
							return null;
						double simpleDistortionGrlobalRms = ((double) cameraCalibrationResultSimple[1]);
						// Decision tree. If the simple RMS is not below the no-distortion RMS, the
						// no-distortion result is kept. Below 0.3 the simple result is taken.
						// Otherwise the complex solver decides. For example, no-distortion 0.50,
						// simple 0.35 and complex 0.32 take the complex result.
						if (simpleDistortionGrlobalRms < noDistortionGlobalRms) {
							if (simpleDistortionGrlobalRms < 0.3) {
								ConsolePanel.writeLine(
										"Multiple View DDC: simple DDC full mosaic calculation has very low RMS, not starting complex DDC full mosaic calculation");

								double[][] simpleResult0 = ((double[][]) cameraCalibrationResultSimple[0]);
								double[][][] simpleResult1 = ((double[][][]) cameraCalibrationResultSimple[3]);

								for (int i = 0; i < simpleResult0.length; i++) {
									int channelNumberSecond = (int) Math.round(simpleResult0[i][10]);
									distortionSimple[channelNumberSecond] = new double[10];
									distortionSimple[channelNumberSecond][0] = simpleResult0[i][0];
									distortionSimple[channelNumberSecond][1] = simpleResult0[i][1];
									distortionSimple[channelNumberSecond][2] = simpleResult0[i][2];
									distortionSimple[channelNumberSecond][3] = simpleResult0[i][3];
									distortionSimple[channelNumberSecond][4] = simpleResult0[i][4];
									distortionSimple[channelNumberSecond][5] = simpleResult0[i][5];
									distortionSimple[channelNumberSecond][6] = simpleResult0[i][6];
									distortionSimple[channelNumberSecond][7] = simpleResult0[i][7];
									distortionSimple[channelNumberSecond][8] = simpleResult0[i][8];
									distortionSimple[channelNumberSecond][9] = simpleResult0[i][9];
									extraDistortions[channelNumberSecond] = simpleResult1[i];
								}
								simpleResult0 = null;
								simpleResult1 = null;
								bestRms = ((double) cameraCalibrationResultSimple[1]);
								bestIndex = (int) cameraCalibrationResultSimple[2];
								status = 1;
							} else {
								Object[] cameraCalibrationResultComplex = null;
								// Seeded with the same pair data, not with the simple result, and
								// with the same result layout.
								MultiViewDdcSolver multiViewSolverComplex = new MultiViewDdcSolver(cameraCalibrationData,
										referenceIndex, mosaicParams);
								WorkerPools.workerPool.submit(multiViewSolverComplex);
								while (!multiViewSolverComplex.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e1) {
										multiViewSolverComplex.cancel(true);
										return null;
									}
								}
								try {
									cameraCalibrationResultComplex = (Object[]) multiViewSolverComplex.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e,
											new String("MultipleViewUncalibratedComplexDistortionCorrectionNotSameCameraNew"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								multiViewSolverComplex = null;
								if (isCancelled())
									return null;

								// Strict comparison, so a tie keeps the simple model. Either way,
								// status is 1 and the best RMS and index come from the chosen
								// solver.
								if (((double) cameraCalibrationResultComplex[1]) < simpleDistortionGrlobalRms) {
									ConsolePanel.writeLine(
											"Multiple View DDC: complex DDC full mosaic calculation has lower RMS then simple DDC full mosaic, using complex model parameters");

									double[][] complexResult0 = ((double[][]) cameraCalibrationResultComplex[0]);
									double[][][] complexResult1 = ((double[][][]) cameraCalibrationResultComplex[3]);
									for (int i = 0; i < complexResult0.length; i++) {
										int channelNumberSecond = (int) Math.round(complexResult0[i][10]);
										distortionSimple[channelNumberSecond] = new double[10];
										distortionSimple[channelNumberSecond][0] = complexResult0[i][0];
										distortionSimple[channelNumberSecond][1] = complexResult0[i][1];
										distortionSimple[channelNumberSecond][2] = complexResult0[i][2];
										distortionSimple[channelNumberSecond][3] = complexResult0[i][3];
										distortionSimple[channelNumberSecond][4] = complexResult0[i][4];
										distortionSimple[channelNumberSecond][5] = complexResult0[i][5];
										distortionSimple[channelNumberSecond][6] = complexResult0[i][6];
										distortionSimple[channelNumberSecond][7] = complexResult0[i][7];
										distortionSimple[channelNumberSecond][8] = complexResult0[i][8];
										distortionSimple[channelNumberSecond][9] = complexResult0[i][9];
										extraDistortions[channelNumberSecond] = complexResult1[i];
									}
									complexResult0 = null;
									complexResult1 = null;
									bestRms = ((double) cameraCalibrationResultComplex[1]);
									bestIndex = (int) cameraCalibrationResultComplex[2];
									status = 1;
								} else {
									ConsolePanel.writeLine(
											"Multiple View DDC: simple DDC full mosaic calculation has lower RMS then complex DDC full mosaic, using simpel model parameters");

									double[][] simpleResult0 = ((double[][]) cameraCalibrationResultSimple[0]);
									double[][][] simpleResult1 = ((double[][][]) cameraCalibrationResultSimple[3]);
									for (int i = 0; i < simpleResult0.length; i++) {
										int channelNumberSecond = (int) Math.round(simpleResult0[i][10]);
										distortionSimple[channelNumberSecond] = new double[10];
										distortionSimple[channelNumberSecond][0] = simpleResult0[i][0];
										distortionSimple[channelNumberSecond][1] = simpleResult0[i][1];
										distortionSimple[channelNumberSecond][2] = simpleResult0[i][2];
										distortionSimple[channelNumberSecond][3] = simpleResult0[i][3];
										distortionSimple[channelNumberSecond][4] = simpleResult0[i][4];
										distortionSimple[channelNumberSecond][5] = simpleResult0[i][5];
										distortionSimple[channelNumberSecond][6] = simpleResult0[i][6];
										distortionSimple[channelNumberSecond][7] = simpleResult0[i][7];
										distortionSimple[channelNumberSecond][8] = simpleResult0[i][8];
										distortionSimple[channelNumberSecond][9] = simpleResult0[i][9];
										extraDistortions[channelNumberSecond] = simpleResult1[i];
									}

									simpleResult0 = null;
									simpleResult1 = null;
									bestRms = ((double) cameraCalibrationResultSimple[1]);
									bestIndex = (int) cameraCalibrationResultSimple[2];
									status = 1;
								}
								cameraCalibrationResultComplex = null;
							}

							cameraCalibrationResultSimple = null;
						} else {
							// The simple model did not beat the no-distortion mosaic, so the
							// no-distortion rows are copied and status stays 0.
							ConsolePanel.writeLine(
									"Multiple View DDC: no DDC full mosaic calculation has lowest RMS");
							double[][] noDistortionResult0 = ((double[][]) cameraCalibrationResult[0]);
							double[][][] noDistortionResult1 = ((double[][][]) cameraCalibrationResult[3]);
							for (int i = 0; i < noDistortionResult0.length; i++) {
								int channelNumberSecond = (int) Math.round(noDistortionResult0[i][10]);
								distortionSimple[channelNumberSecond] = new double[10];
								distortionSimple[channelNumberSecond][0] = noDistortionResult0[i][0];
								distortionSimple[channelNumberSecond][1] = noDistortionResult0[i][1];
								distortionSimple[channelNumberSecond][2] = noDistortionResult0[i][2];
								distortionSimple[channelNumberSecond][3] = noDistortionResult0[i][3];
								distortionSimple[channelNumberSecond][4] = noDistortionResult0[i][4];
								distortionSimple[channelNumberSecond][5] = noDistortionResult0[i][5];
								distortionSimple[channelNumberSecond][6] = noDistortionResult0[i][6];
								distortionSimple[channelNumberSecond][7] = noDistortionResult0[i][7];
								distortionSimple[channelNumberSecond][8] = noDistortionResult0[i][8];
								distortionSimple[channelNumberSecond][9] = noDistortionResult0[i][9];
								extraDistortions[channelNumberSecond] = noDistortionResult1[i];
							}
							noDistortionResult0 = null;
							noDistortionResult1 = null;
							bestRms = ((double) cameraCalibrationResult[1]);
							bestIndex = (int) cameraCalibrationResult[2];
							status = 0;
						}
					}

					cameraCalibrationResult = null;
				}

				// Uncalibrated status 0: one no-model inverse on the reference size is shared by
				// every frame.
				if (status == 0) {// NO PARAMETERS
					ConsolePanel
							.writeLine("Multiple View DDC: calculating inverse undistortion parameters for image resampling");
					if (isCancelled())
						return null;
					double[] inverse = null;
					InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(null,
							imageWidth, imageHeight, "noUndistortionModel");

					WorkerPools.undistortionPool.submit(undistortionParameterWorker);
					while (!undistortionParameterWorker.isDone()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							undistortionParameterWorker.cancel(true);
							return null;
						}
					}
					try {
						inverse = (double[]) undistortionParameterWorker.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e,
								new String("ForwardAndInverseUndistortionParameterWorker"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					undistortionParameterWorker = null;
					for (int i = 0; i < frames.length; i++) {
						undistortions[i] = inverse;
						if (calibrateCamera) {
							distortions[i] = distortionSimpleSecond[i];
						} else {
							distortions[i] = null;
						}
					}
				} else {
					// Per-frame stage. Calibrated runs get each frame's forward and inverse
					// matrices, and every flagged frame gets an inverse grid from its own vector,
					// or a no-model grid if no vector was returned for it.
					for (int i = 0; i < frames.length; i++) {
						undistortions[i] = null;
						if (calibrateCamera) {
							distortions[i] = distortionSimpleSecond[i];
							inverseMatrices[i] = distortionSimpleSecondInverse[i];
						} else {
							distortions[i] = null;
							inverseMatrices[i] = null;
						}

						if ((boolean) frameData[i][6]) {
							// The frame's own size and vector are used. A flagged frame missing
							// from the solver rows still gets a no-model inverse for its size.
							if (distortionSimple[i] != null) {
								ConsolePanel
										.writeLine(
												"Multiple View DDC: calculating inverse undistortion parameters for image resampling");
								if (isCancelled())
									return null;
								int width = (int) frameData[i][4];
								int height = (int) frameData[i][5];
								double[] inverse = null;
								InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(
										distortionSimple[i], width, height, simpleModel);
								WorkerPools.undistortionPool.submit(undistortionParameterWorker);
								while (!undistortionParameterWorker.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										undistortionParameterWorker.cancel(true);
										return null;
									}
								}
								try {
									inverse = (double[]) undistortionParameterWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e,
											new String("ForwardAndInverseUndistortionParameterWorker"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								undistortionParameterWorker = null;
								undistortions[i] = inverse;
							} else {
								ConsolePanel
										.writeLine(
												"Multiple View DDC: calculating inverse undistortion parameters for image resampling");
								if (isCancelled())
									return null;
								double[] inverse = null;
								int width = (int) frameData[i][4];
								int height = (int) frameData[i][5];

								InverseUndistortionWorker undistortionParameterWorker = new InverseUndistortionWorker(
										null, width, height, "noUndistortionModel");
								WorkerPools.undistortionPool.submit(undistortionParameterWorker);
								while (!undistortionParameterWorker.isDone()) {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										undistortionParameterWorker.cancel(true);
										return null;
									}
								}
								try {
									inverse = (double[]) undistortionParameterWorker.get();
								} catch (InterruptedException e) {
									cancel(true);
								} catch (ExecutionException e) {
									WorkerErrorDialog.showWorkerError(e,
											new String("ForwardAndInverseUndistortionParameterWorker"));
									cancel(true);
								} catch (CancellationException e) {
									cancel(true);
								}
								undistortionParameterWorker = null;
								undistortions[i] = inverse;
							}
						}

					}

					distortionSimpleSecond = null;
					distortionSimple = null;
				}

			}
		}

		// This final check catches any cancellation raised after the last check inside a branch,
		// such as a failed last inverse get, so a partial result is never returned.
		ConsolePanel.writeLine("Multiple View DDC: finished");
		if (isCancelled())
			return null;

		// Slots 0 to 5: per-frame matrices, inverse resampling arrays, extra arrays, best RMS as a
		// Double, best index as an Integer, and inverse matrices. Slots 3 and 4 are -1 outside the
		// neighbour-sampled path.
		Object[] result = new Object[6];
		result[0] = distortions;
		result[1] = undistortions;
		result[2] = extraDistortions;
		result[3] = bestRms;
		result[4] = bestIndex;
		result[5] = inverseMatrices;

		// The result array already holds these arrays, so clearing the locals leaves the returned
		// data intact.
		distortions = null;
		extraDistortions = null;
		inverseMatrices = null;
		undistortions = null;

		return result;
	}

	@Override
	public void done() {
		frameIndices = null;
		frames = null;
		frameData = null;
		registrationData = null;
		mosaicParams = null;
		System.gc();
	}

	@Override
	protected Object doInBackground() {
		return runAlignment();
	}
}
