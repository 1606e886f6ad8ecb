/*
 * Registers a frame's star list against a reference star list on a SwingWorker background thread.
 * It returns the surviving star pairs, the chosen distortion model name and its parameters. It
 * first filters the given pairs with RANSAC and fits a homography, optionally comparing a
 * distortion-corrected fit. It then loops: fit the current model, project unpaired frame stars
 * through the homography, pick nearby reference stars from a k-d tree, add them and rerun RANSAC.
 * Each numeric stage runs as a task on a shared TalbeVik executor and is polled every 50 ms, while
 * fields serve as scratch state for the run.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Uses the raw SwingWorker type; doInBackground yields either the three-element Object array from
 * computeRegistration or null when the run is cancelled or a stage fails, and nothing is published
 * along the way.
 */
public class RegistrationWorker2 extends SwingWorker {

	/**
	 * Reference star rows; columns 1 and 2 are read as x and y, and each row becomes one point of
	 * the k-d tree searched during expansion.
	 */
	private double[][] refStars;
	/**
	 * Frame star rows with the same layout as refStars, x in column 1 and y in column 2; those not
	 * yet paired are the ones projected onto the reference.
	 */
	private double[][] stars;
	/**
	 * Frame size; a projected star is searched only if it lands strictly between 0 and width - 1
	 * and between 0 and height - 1, and the two-camera fits also receive it.
	 */
	private int width;
	private int height;
	/**
	 * Reference size, passed to every distortion fit and to the scale estimate that decides
	 * whether two frames share a camera.
	 */
	private int refWidth;
	private int refHeight;
	/**
	 * Orders the candidate TreeSet; candidates it compares as equal are kept only once, since a
	 * TreeSet drops an element that compares as 0 with one already present.
	 */
	Comparator pairComparator;
	/**
	 * Name of the current distortion model. Every test uses == against string literals, so it must
	 * only be set from literals such as "UndistortionModelThree"; an equal string built at run
	 * time would match none of the branches.
	 */
	private String undistortionModel = "noUndistortionModel";
	/**
	 * Star pairs, each a double array with frame x, y in slots 0 and 1 and reference x, y in slots
	 * 2 and 3. The field is replaced by each RANSAC result and grown in place during expansion.
	 */
	private ArrayList pairs;
	/**
	 * Enables the distortion comparison before expansion and the distortion fits inside it; when
	 * false only plain homographies are fitted.
	 */
	private boolean useDistortion;
	/**
	 * Chooses between the one-camera and two-camera fitting paths; computeRegistration may switch
	 * it to true when the camera ids match and the homography keeps scale within two percent.
	 */
	private boolean sameCamera;
	/**
	 * Upper bound for the expansion search radius, set each pass to 12 times the safe margin; once
	 * the radius passes it the search stops with whatever it found.
	 */
	private double maxDistance;
	/**
	 * Compared with equals against refCameraId whenever sameCamera is false, so it must be
	 * non-null in that case.
	 */
	private String cameraId;
	private String refCameraId;
	/**
	 * RMS residual of the latest homography fit; -1 means not yet computed, and the first
	 * expansion pass relies on that value to compute and log an initial RMS.
	 */
	private double rmsError = -1;
	/**
	 * Scratch coordinate arrays split out of a pairs list before each homography or distortion
	 * fit, index i of both arrays belonging to the same pair; they are reallocated and nulled
	 * between stages.
	 */
	double[][] srcPoints;
    double[][] dstPoints;
    /**
     * Scratch arrays for distortion-corrected points; frame points are corrected with parameter
     * row 0 and reference points with row 1.
     */
    double[][] normSrc = null;
	double[][] normDst = null;
    /**
     * Scratch reference to the pair array being read or built; cleared after each use.
     */
    double[] pairBuffer = null;
    /**
     * Scratch output row built by matchPairs.
     */
    double[] matchBuffer = null;
    double[] unusedPoints = null;
	/**
	 * Reused output for every star projection, so its values must be copied out before the next
	 * star is projected.
	 */
	double[] projectedPoint = new double[2];
	/**
	 * Candidate pairs for the current search radius, rebuilt on every radius step.
	 */
	TreeSet sortedCandidates = null;
	/**
	 * Latest k-d tree hit: row 0 holds the reference point's x and y, and element [1][0] is copied
	 * into slot 4 of the candidate.
	 */
	double[][] candidateHypothesis = null;
	/**
	 * K-d tree of reference positions, rebuilt each expansion pass from the positions produced by
	 * the current distortion fit.
	 */
	KdTree hypothesisGrid = null;
	double[][] unusedHypothesis = null;
	ArrayList unusedList = null;
	TreeSet unusedSet = null;
    /**
     * Frame label that prefixes every console line.
     */
    private String frameName;
	
	
	/**
	 * Stores the arguments without copying them; each element of pairs must hold at least four
	 * doubles, and refStars and stars at least three columns per row.
	 */
	protected RegistrationWorker2(double[][] refStars, int width, int height, double[][] stars, int refWidth, int refHeight, Comparator pairComparator,
								  ArrayList pairs, boolean useDistortion, boolean sameCamera, String cameraId, String refCameraId, String frameName) {
		this.refStars = refStars;
		this.stars = stars;
		this.width = width;
		this.height = height;
		this.refWidth = refWidth;
		this.refHeight = refHeight;
		this.pairComparator = pairComparator;
		this.pairs = pairs;
		this.useDistortion = useDistortion;
		this.sameCamera = sameCamera;
		this.cameraId = cameraId;
		this.refCameraId = refCameraId;
		this.frameName = frameName;
	}
	
	
	/**
	 * Runs the whole registration and returns {pairs, model name, distortion parameters}, or null.
	 * An interrupt while waiting on a stage cancels that stage and returns null at once, without
	 * cancelling this worker. A failed, cancelled or null stage result calls cancel(true) on this
	 * worker, so the following isCancelled check returns null. Fewer than 5 pairs after a RANSAC
	 * pass also ends the run, except in the distortion-corrected comparison pass, which then just
	 * keeps the plain result.
	 */
	protected Object[] computeRegistration() {
		
		ArrayList retPairs = null;
		// The three slots are written only at the end of each expansion pass, so an early return
		// never hands out a partly filled array.
		Object[] ret = new Object[3];
		if(isCancelled()) return null;
		double[][] bestHomography = null;
		HomographyWorker homographyWorker = null;
		RansacOutlierWorker ransacWorker = null;

        // With distortion enabled, a plain fit and a distortion-corrected fit are compared on
        // RANSAC survivors to pick the starting model; otherwise only the plain RANSAC and
        // homography run.
        if(useDistortion) {
			
			// first perform RANSAC without distortion correction to remove gross outliers
			ArrayList ransacPairs = null;
			// Plain RANSAC on the caller's pairs with no distortion parameters; the 0.5 and 1
			// arguments match those of the no-distortion branch.
			ransacWorker = new RansacOutlierWorker(this, pairs, useDistortion, (double[][]) null, width, height, 0.5, 1 );
	        TalbeVik.ransacExecutor.submit(ransacWorker);
			// Blocks this worker thread until the task finishes, checking every 50 ms; the same
			// wait-then-get pattern repeats for every stage below.
			while (!ransacWorker.isDone()) {
				// try sleeping .05 second before checking again if done
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					ransacWorker.cancel(true);
					ransacWorker = null;
					return null;
				} 
			}
			// get() runs only once isDone is true; an InterruptedException, ExecutionException or
			// CancellationException cancels this worker, and an ExecutionException also shows an
			// error dialog naming the stage.
			try { 
				ransacPairs = (ArrayList) ransacWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("RansacOutlierWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}	
			ransacWorker = null;
			// A null result also cancels, so the isCancelled check below covers every failure path
			// before ransacPairs.size() is read.
			if (ransacPairs == null)   cancel(true);
			if(isCancelled()) return null;
			
			// Number of first-RANSAC survivors, compared later with the count from the
			// distortion-corrected RANSAC.
			int initialPairs = ransacPairs.size();
			
			// return after RANSAC if there are less than 5 points
			if(initialPairs < 5) cancel(true);
			if(isCancelled()) return null;
			
			// create two arrays for HomographyWorker
			srcPoints = new double[ransacPairs.size()][2];
            dstPoints = new double[ransacPairs.size()][2];
			// Slots 0 and 1 go to the frame array and slots 2 and 3 to the reference array at the
			// same index.
			for (int i = 0; i < ransacPairs.size(); i++) {
				pairBuffer = (double[]) ransacPairs.get(i);
		        srcPoints[i][0] = pairBuffer[0];
		        srcPoints[i][1] = pairBuffer[1];
		        dstPoints[i][0] = pairBuffer[2];
		        dstPoints[i][1] = pairBuffer[3];
		        pairBuffer = null;
		    }
			
			 // FIRST RUN: Compute Homography with all RANSAC PAIRS points
			homographyWorker = new HomographyWorker(srcPoints, dstPoints);
			TalbeVik.homographyExecutor.submit(homographyWorker);
			while (!homographyWorker.isDone()) {
				// try sleeping .05 second before checking again if done
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					homographyWorker.cancel(true);
					homographyWorker = null;
					return null;
				} 
			}
			bestHomography =  null;
			try { 
				bestHomography = (double[][]) homographyWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}	
			// A null homography cancels, and the isCancelled check two lines down ends the run
			// before it is applied.
			if (bestHomography == null)   cancel(true);
			homographyWorker = null;
			if(isCancelled()) return null;
			
	        // FIRST RUN: Compute homography error RMS
			 // Transform transformedSrc using the homography matrix
			double[][] transformedSrc = new double[srcPoints.length][2];
	        if ((bestHomography == null | srcPoints == null | transformedSrc == null))  cancel(true);
            if(isCancelled()) return null;
			// noDistRms is the RMS distance between homography-mapped frame points and their
			// reference points over the first-RANSAC survivors; only above 0.4 can the distortion
			// model be chosen below.
			HomographyUtil.applyHomography(bestHomography, srcPoints, transformedSrc);
			double noDistRms = DistortionUtils.computeRmsError(transformedSrc, dstPoints);
	        // Cleared because the arrays are rebuilt below from the full pairs list.
	        srcPoints = null;
  	        dstPoints = null;
			// If both frames come from the same camera, check whether the homography keeps the scale
	        if(!sameCamera && (cameraId.equals(refCameraId))) {
	        	double s = DistortionUtils.estimateScaleFactor(bestHomography, refWidth, refHeight);
	        	ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " checking scale relative to reference " + TalbeVik.decimalFormat.format(s));
	        	if(s > 0.98 && s < 1.02) {
	        		sameCamera = true;
	        		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " assuming same camera and optics as reference frame");
	        	}
	        }
			// If the homography between the two frames is identity skip the distortion fit
	        boolean isNoTransform = DistortionUtils.isIdentityTransform(bestHomography);
	        	 	        
	        // The distortion fit uses every pair given to the worker, not just the first-RANSAC
	        // survivors; the second RANSAC then judges the pairs with that fit applied.
	        srcPoints = new double[pairs.size()][2];
            dstPoints = new double[pairs.size()][2];
			for (int i = 0; i < pairs.size(); i++) {
				pairBuffer = (double[]) pairs.get(i);
		        srcPoints[i][0] = pairBuffer[0];
		        srcPoints[i][1] = pairBuffer[1];
		        dstPoints[i][0] = pairBuffer[2];
		        dstPoints[i][1] = pairBuffer[3];
		        pairBuffer = null;
		    }
			
	        // Distortion parameters: row 0 applies to frame points, row 1 to reference points, and
	        // row 2 holds a status value that the expansion loop treats as a failed fit when it
	        // equals 99999.
	        double[][] initialDistortion2 = new double[3][];
	        // Defaults that keep the plain model when no corrected fit is made: rmsDdc <=
	        // noDistRms holds only if noDistRms reaches 9999, and with initialPairs2 at 0 the test
	        // 2 * initialPairs < initialPairs2 is false.
	        double rmsDdc = 9999.0;
	        int initialPairs2 = 0;
	        double searchDistance2 = 1;
			  	
			if (isNoTransform) {
				
				// Identity parameters on both sides with status -1.
				initialDistortion2[0] =  LensDistortion.IDENTITY_PARAMS;
				initialDistortion2[1] =  LensDistortion.IDENTITY_PARAMS;
				initialDistortion2[2] = new double[1];
				initialDistortion2[2][0] = -1.0; // always ok
				
			} else {
				// One camera: the model is fitted with the reference size only; two cameras:
				// WarpFitTask also receives the frame size.
				if (sameCamera){	
					
					// fit a radial distortion model for one camera
					DistortionEstimator lensDistortion = new DistortionEstimator(srcPoints, dstPoints,  refWidth, refHeight);
			        TalbeVik.distortionExecutor.submit(lensDistortion);
					while (!lensDistortion.isDone()) {
						// try sleeping .05 second before checking again if done
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							lensDistortion.cancel(true);
							lensDistortion = null;
							return null;
						} 
					}
					try { 
						initialDistortion2 = (double[][]) lensDistortion.get();					
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraOne"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}	
					lensDistortion = null;
					if (isCancelled()) return null; 
			        
				} else if(!sameCamera) {
					
					// fit a radial distortion model for two cameras
					WarpFitTask warpFit = new WarpFitTask(srcPoints, dstPoints, refWidth, refHeight, width, height);
			        TalbeVik.distortionExecutor.submit(warpFit);
					while (!warpFit.isDone()) {
						// try sleeping .05 second before checking again if done
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							warpFit.cancel(true);
							warpFit = null;
							return null;
						} 
					}
					try { 
						initialDistortion2 = (double[][]) warpFit.get();					
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasOne"));
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}	
					warpFit = null;
					if (isCancelled()) return null;  
								
				}
		        
				// Cleared before the second RANSAC, which reads the pairs list itself rather than
				// these arrays.
				srcPoints = null;
		        dstPoints = null;
		        // first RANSAC done, now RANSAC with distortion
		        retPairs = null;
		        // This second RANSAC runs with the initial distortion applied and a margin of
		        // searchDistance2, so initialPairs2 can be compared with initialPairs. If it
		        // leaves fewer than 5 pairs, the distortion fit is skipped and the plain
		        // result is kept.
		        ransacWorker = new RansacOutlierWorker(this, pairs, useDistortion, initialDistortion2, width, height, 0.5, searchDistance2);
		        TalbeVik.ransacExecutor.submit(ransacWorker);
				while (!ransacWorker.isDone()) {
					// try sleeping .05 second before checking again if done
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						ransacWorker.cancel(true);
						ransacWorker = null;
						return null;
					}
				}
				try { 
					retPairs = (ArrayList) ransacWorker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("RansacOutlierWorker"));
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}	
				ransacWorker = null;
				if (retPairs == null)  cancel(true);
				if(isCancelled()) return null;
				// if there are less than 5 pairs of points left keep the distortion-free result
				if(retPairs.size() >= 5) {
				
				// Set only when at least 5 pairs survive; otherwise initialPairs2 stays 0 and
				// rmsDdc stays 9999.
				initialPairs2 = retPairs.size();
				srcPoints = new double[retPairs.size()][2];
	            dstPoints = new double[retPairs.size()][2];
				for (int i = 0; i < retPairs.size(); i++) {
					pairBuffer = (double[]) retPairs.get(i);
			        srcPoints[i][0] = pairBuffer[0];
			        srcPoints[i][1] = pairBuffer[1];
			        dstPoints[i][0] = pairBuffer[2];
			        dstPoints[i][1] = pairBuffer[3];
			        pairBuffer = null;
			    }
				// undistort the remaining pairs and compute the homography on them
				normSrc = new double[srcPoints.length][2];
				// Frame points take parameter row 0 and reference points row 1, the convention
				// every later correction follows.
				LensDistortion.distortPoints(initialDistortion2[0], srcPoints, normSrc);
				srcPoints = null;
				normDst = new double[dstPoints.length][2];
				LensDistortion.distortPoints(initialDistortion2[1], dstPoints, normDst);
				dstPoints = null;
				
				homographyWorker = new HomographyWorker(normSrc, normDst);
				TalbeVik.homographyExecutor.submit(homographyWorker);
				while (!homographyWorker.isDone()) {
					// try sleeping .05 second before checking again if done
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						homographyWorker.cancel(true);
						homographyWorker = null;
						return null;
					} 
				}
				double[][] ddcHomography = null;
				try { 
					ddcHomography = (double[][]) homographyWorker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}	
				if (ddcHomography == null)   cancel(true);
				homographyWorker = null;
				if(isCancelled()) return null;
				
				// rmsDdc is measured in corrected coordinates while noDistRms was measured on raw
				// ones, and the two are compared directly below.
				double[][] transformedSrc2 = new double[normSrc.length][2];
				HomographyUtil.applyHomography(ddcHomography, normSrc, transformedSrc2);
				normSrc = null;
				rmsDdc = DistortionUtils.computeRmsError(transformedSrc2, normDst);
				normDst = null;
				}
			}
	        // use distortion correction if it improves the RMS or keeps clearly more pairs, and the RMS without it is too large
			if(!isNoTransform && ((rmsDdc <= noDistRms && noDistRms > 0.4) | (2 * initialPairs < initialPairs2 && noDistRms > 0.4))) {
				ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC performing RANSAC # " + pairs.size() + " pairs" + System.lineSeparator() 
									   + "Best Registration Hypothesis: frame " + frameName + " no DDC      after RANSAC # " + initialPairs + " pairs" + System.lineSeparator() 
									   + "Best Registration Hypothesis: frame " + frameName + " no DDC RMS " + TalbeVik.decimalFormat.format(noDistRms) + System.lineSeparator() 
					                   + "Best Registration Hypothesis: frame " + frameName + " DDC performing RANSAC with margin " + searchDistance2 + " # " + pairs.size() + " pairs" + System.lineSeparator() 
					                   + "Best Registration Hypothesis: frame " + frameName + " DDC      after RANSAC with margin " + searchDistance2 + " # " + initialPairs2 + " pairs" + System.lineSeparator()
									   + "Best Registration Hypothesis: frame " + frameName + " DDC RMS " + TalbeVik.decimalFormat.format(rmsDdc) + System.lineSeparator() 
									   + "Best Registration Hypothesis: frame " + frameName + " choosing " + "UndistortionModelOne");
				// Example: noDistRms 0.6 with rmsDdc 0.5 chooses this model by the first test;
				// noDistRms 0.5 with 10 plain and 25 corrected survivors chooses it by the second
				// test even when rmsDdc is larger; noDistRms of 0.4 or less keeps the plain model.
				undistortionModel = "UndistortionModelOne";
				// The corrected RANSAC survivors become the pairs the expansion starts from.
				pairs = retPairs;
			} else {
				ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC performing RANSAC # " + pairs.size() + " pairs" + System.lineSeparator() 
										+ "Best Registration Hypothesis: frame " + frameName + " no DDC      after RANSAC # " + initialPairs + " pairs" + System.lineSeparator() 
										+ "Best Registration Hypothesis: frame " + frameName + " no DDC RMS " + TalbeVik.decimalFormat.format(noDistRms) + System.lineSeparator() 
										+ "Best Registration Hypothesis: frame " + frameName + " DDC performing RANSAC with margin " + searchDistance2 + " # " + pairs.size() + " pairs" + System.lineSeparator() 
					                    + "Best Registration Hypothesis: frame " + frameName + " DDC      after RANSAC with margin " + searchDistance2 + " # " + initialPairs2 + " pairs" + System.lineSeparator()
									    + "Best Registration Hypothesis: frame " + frameName + " DDC RMS " + TalbeVik.decimalFormat.format(rmsDdc) + System.lineSeparator() 
									    + "Best Registration Hypothesis: frame " + frameName + " choosing " + "noUndistortionModel");
				undistortionModel = "noUndistortionModel";
				// Otherwise the expansion starts from the first RANSAC survivors.
				pairs = ransacPairs;
			}
		} else {
			// Without distortion: one RANSAC, a minimum of 5 pairs, one homography, then the same
			// scale test as in the other branch.
			ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC performing RANSAC on # " + pairs.size() + " pairs");
			retPairs = null;
			ransacWorker = new RansacOutlierWorker(this, pairs, useDistortion, (double[][]) null, width, height, 0.5, 1);
	        TalbeVik.ransacExecutor.submit(ransacWorker);
			while (!ransacWorker.isDone()) {
				// try sleeping .05 second before checking again if done
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					ransacWorker.cancel(true);
					ransacWorker = null;
					return null;
				}
			}
			try { 
				retPairs = (ArrayList) ransacWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("RansacOutlierWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}	
			ransacWorker = null;
			if (retPairs == null)  cancel(true);
			if(isCancelled()) return null;    
			// Fewer than 5 survivors cancels the run.
			if(retPairs.size() < 5) cancel(true);
			if(isCancelled()) return null;    
			ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " no DDC after RANSAC # " + retPairs.size() + " pairs");
			srcPoints = new double[retPairs.size()][2];
		    dstPoints = new double[retPairs.size()][2];
			for (int i = 0; i < retPairs.size(); i++) {
				pairBuffer = (double[]) retPairs.get(i);
		        srcPoints[i][0] = pairBuffer[0];
		        srcPoints[i][1] = pairBuffer[1];
		        dstPoints[i][0] = pairBuffer[2];
		        dstPoints[i][1] = pairBuffer[3];
		        pairBuffer = null;
		    }
			// pairs now holds the RANSAC survivors, the list the expansion grows.
			pairs = retPairs;
			retPairs = null;
			homographyWorker = new HomographyWorker(srcPoints, dstPoints);
			TalbeVik.homographyExecutor.submit(homographyWorker);
			while (!homographyWorker.isDone()) {
				// try sleeping .05 second before checking again if done
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					homographyWorker.cancel(true);
					homographyWorker = null;
					return null;
				} 
			}
			try { 
				bestHomography =  (double[][]) homographyWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}	
			if (bestHomography == null)   cancel(true);
			homographyWorker = null;
			if(isCancelled()) return null;   
			
			srcPoints = null;
	        dstPoints = null;
	        
	        // Same exclusive 0.98 to 1.02 scale test as in the distortion branch, applied to this
	        // homography; only a match is logged.
	        if(!sameCamera) {
                if(cameraId.equals(refCameraId)) {
                	double s = DistortionUtils.estimateScaleFactor(bestHomography, refWidth, refHeight);
                	if(s > 0.98 && s < 1.02) {
                		sameCamera = true;
                		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " assuming same camera and optics as reference frame");
                	}
                }	
			}
		}
		
			
        // first homography and RANSAC done, start the recursive expansion:
        // compute distortion and homography, add new pairs and repeat until the error is small enough
		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " start actual hypothesis expansion ");
		// Set only when a pass adds no pairs and the model ladder at the end of the loop decides
		// to stop.
		boolean haveDistortion = false;
        // Set when a fit reports failure and the model steps down: 1 for one-camera model three, 2
        // for one-camera model four, 3 for two-camera model four, 4 for two-camera model five. A
        // set flag makes the ladder widen the RANSAC margin instead of retrying the failed model,
        // and widening clears it.
        boolean radialModelOneCamera1 = false;
        boolean radialModelOneCamera2 = false;
        boolean radialModelOneCamera3 = false;
        boolean radialModelOneCamera4 = false;
        // Parameters of the current fit; it stays null while the model is noUndistortionModel, is
        // passed as null to RANSAC and can be returned as null in ret[2].
        double[][] retDistortion = null;
        // One row per reference star: original x, y, then corrected x, y; with no correction both
        // halves are equal.
        double[][] ddc = new double[refStars.length][4];
        // Same layout for frame stars; matchPairs uses both tables to turn corrected coordinates
        // back into original ones.
        double[][] ddcStars = new double[stars.length][4];
        // Selects the RANSAC margin, 1.0 plus its value; every increment is guarded by iterations
        // < 3, so it stays within 0 to 3 and the margin within 1.0 to 4.0.
        int iterations = 0;
		
		// Each pass fits the model, builds the tree, grows the pairs, reruns RANSAC and refits. A
		// pass that ends with more pairs than it began with repeats; otherwise the ladder changes
		// the model or margin, or stops.
		while (!haveDistortion) {
			// keep the state of the previous iteration in case this one is no improvement
			ArrayList previousPairs = new ArrayList();
			// Copies references to the same pair arrays into a new list, so later additions to
			// pairs do not reach the snapshot.
			for (int i = 0; i < pairs.size(); i++) {
				pairBuffer = (double[]) pairs.get(i);
				previousPairs.add(pairBuffer);
				pairBuffer = null;
			}
			double[][] previousDistortion = MatrixOperations.copyDoubles2D(retDistortion);
			// Snapshot of model, parameters and RMS, returned instead of this pass's result if the
			// pass adds no pairs; curRMS is thus the previous pass's rmsError, or -1 on the first
			// pass.
			String curModel = undistortionModel;
			double curRMS = rmsError;
            if(isCancelled()) return null;    
	        srcPoints = new double[pairs.size()][2];
	        dstPoints = new double[pairs.size()][2];
			for (int i = 0; i < pairs.size(); i++) {
				pairBuffer = (double[]) pairs.get(i);
		        srcPoints[i][0] = pairBuffer[0];
		        srcPoints[i][1] = pairBuffer[1];
		        dstPoints[i][0] = pairBuffer[2];
		        dstPoints[i][1] = pairBuffer[3];
		        pairBuffer = null;
		    }
			// Rebuilt every pass because the reference positions depend on the current distortion
			// fit.
			hypothesisGrid = new KdTree();
			if(isCancelled()) return null;    
			retDistortion = null;
			double[][] homography = null;
			if (useDistortion) {
	            if (sameCamera) { 
					
					// No fit for the plain model; retDistortion stays null.
					if(undistortionModel == "noUndistortionModel") {  
						
					} else if(undistortionModel == "UndistortionModelOne") {
						
						DistortionEstimator lensDistortion = new DistortionEstimator(srcPoints, dstPoints,  refWidth, refHeight);
				        TalbeVik.distortionExecutor.submit(lensDistortion);
						while (!lensDistortion.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								lensDistortion.cancel(true);
								lensDistortion = null;
								return null;
							} 
						}	
						try { 
							retDistortion = (double[][]) lensDistortion.get();					
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraOne"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						lensDistortion = null;
						if (isCancelled()) return null; 
						
	 				 } else if(undistortionModel == "UndistortionModelTwo") {
						 
						 CalibrationWorker4 ddc2 = new CalibrationWorker4(srcPoints, dstPoints, refWidth, refHeight);
						 TalbeVik.distortionExecutor.submit(ddc2);
							while (!ddc2.isDone()) {
								// try sleeping .05 second before checking again if done
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									ddc2.cancel(true);
									ddc2 = null;
									return null;
								} 
							}
							try { 
								retDistortion = (double[][]) ddc2.get();
							} catch (InterruptedException e) {
								cancel(true);
							} catch (ExecutionException e) {
								WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraTwo"));
								cancel(true);
							} catch (CancellationException e) {
								cancel(true);
							}	
							ddc2 = null;
							if (isCancelled()) return null;
					 
					 } else if(undistortionModel == "UndistortionModelThree") {
						 
						 CalibrationWorker3 ddc2 = new CalibrationWorker3(srcPoints, dstPoints, refWidth, refHeight);
						 TalbeVik.distortionExecutor.submit(ddc2);
						while (!ddc2.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								ddc2.cancel(true);
								ddc2 = null;
								return null;
							} 
						}
						try { 
							retDistortion = (double[][]) ddc2.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraThree"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						ddc2 = null;
						if (isCancelled()) return null;
						// fit failed, fall back to the simpler model
						if (retDistortion[2][0] == 99999)  {
	            			// A failed model-three fit steps down to model two; continue restarts
	            			// the pass with the same pairs, and the flag keeps the ladder from
	            			// moving straight back to model three.
	            			undistortionModel = "UndistortionModelTwo";
							radialModelOneCamera1 = true;
							continue;
						} 					
				 
                     } else if(undistortionModel == "UndistortionModelFour") {
						
                    	 DistortionFitWorker7 ddc2 = new DistortionFitWorker7(srcPoints, dstPoints, refWidth, refHeight);
						 TalbeVik.distortionExecutor.submit(ddc2);
						while (!ddc2.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								ddc2.cancel(true);
								ddc2 = null;
								return null;
							} 
						}
						try { 
							retDistortion = (double[][]) ddc2.get();
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelOneCameraFour"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						ddc2 = null;
						if (isCancelled()) return null;
						// Same fallback one step lower: a failed model four steps down to model
						// three and sets flag 2.
						if (retDistortion[2][0] == 99999) {
	            			undistortionModel = "UndistortionModelThree";
							radialModelOneCamera2 = true;
							continue;
						} 					

                    }
	            } else if(!sameCamera) {
					
	            	// Two-camera path with five models, each fitted with both image sizes; models
	            	// four and five step down on failure.
	            	if(undistortionModel == "noUndistortionModel") {  
						
					} else if(undistortionModel == "UndistortionModelOne") {
						
						WarpFitTask warpFit = new WarpFitTask(srcPoints, dstPoints, refWidth, refHeight, width, height);
						TalbeVik.distortionExecutor.submit(warpFit);
						while (!warpFit.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								warpFit.cancel(true);
								warpFit = null;
								return null;
							} 
						}
						try { 
							retDistortion = (double[][]) warpFit.get();					
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasOne"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						warpFit = null;
						if (isCancelled()) return null;
						
					} else if(undistortionModel == "UndistortionModelTwo") {
						
						DistortionFitWorker3 warpFit = new DistortionFitWorker3(srcPoints, dstPoints, refWidth, refHeight,width, height);
						TalbeVik.distortionExecutor.submit(warpFit);
						while (!warpFit.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								warpFit.cancel(true);
								warpFit = null;
								return null;
							} 
						}
						try { 
							retDistortion = (double[][]) warpFit.get();					
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasTwo"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						warpFit = null;
						if (isCancelled()) return null;
						
					} else if(undistortionModel == "UndistortionModelThree") {
						
						DistortionFitTask warpFit = new DistortionFitTask(srcPoints, dstPoints, refWidth, refHeight, width, height);
						TalbeVik.distortionExecutor.submit(warpFit);
						while (!warpFit.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								warpFit.cancel(true);
								warpFit = null;
								return null;
							} 
						}
						try { 
							retDistortion = (double[][]) warpFit.get();					
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasThree"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						warpFit = null;
						if (isCancelled()) return null;
						
					} else if(undistortionModel == "UndistortionModelFour") {
						
						DistortionFitWorker2 warpFit = new DistortionFitWorker2(srcPoints, dstPoints, refWidth, refHeight, width, height);
						TalbeVik.distortionExecutor.submit(warpFit);
						while (!warpFit.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								warpFit.cancel(true);
								warpFit = null;
								return null;
							} 
						}
						try { 
							retDistortion = (double[][]) warpFit.get();					
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasFour"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						warpFit = null;
						if (isCancelled()) return null;
						// A failed two-camera model four steps down to model three and sets flag
						// 3.
						if (retDistortion[2][0] == 99999) {
	            			undistortionModel = "UndistortionModelThree";
							radialModelOneCamera3 = true;
							continue;
						} 
			
					} else if(undistortionModel == "UndistortionModelFive") {
						
						LensDistortionFitter warpFit = new LensDistortionFitter(srcPoints, dstPoints, refWidth, refHeight, width, height);
						TalbeVik.distortionExecutor.submit(warpFit);
						while (!warpFit.isDone()) {
							// try sleeping .05 second before checking again if done
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								warpFit.cancel(true);
								warpFit = null;
								return null;
							} 
						}
						try { 
							retDistortion = (double[][]) warpFit.get();					
						} catch (InterruptedException e) {
							cancel(true);
						} catch (ExecutionException e) {
							WorkerErrorDialog.showWorkerError(e, new String("RadialModelTwoCamerasFive"));
							cancel(true);
						} catch (CancellationException e) {
							cancel(true);
						}	
						warpFit = null;
						if (isCancelled()) return null;
						
						// A failed model five steps down to model four and sets flag 4; models
						// one, two and three here use their result without a status check.
						if (retDistortion[2][0] == 99999) {
	            			undistortionModel = "UndistortionModelFour";
							radialModelOneCamera4 = true;
							continue;
						} 
					}
				}
				if(isCancelled()) return null;    
				
	            // apply the computed distortion to the reference stars and the frame stars
	            if(undistortionModel != "noUndistortionModel") { 
					
	            	// Corrects every reference star and later every frame star with the current
	            	// fit, so the search below runs in corrected coordinates.
	            	normSrc = new double[refStars.length][2];
					for (int i = 0; i < refStars.length; i++) {
						// Columns 1 and 2 of each star row are its x and y.
						normSrc[i][0] = refStars[i][1];
						normSrc[i][1] = refStars[i][2];
					}
					normDst = new double[normSrc.length][2];
					LensDistortion.distortPoints(retDistortion[1], normSrc, normDst);
					normSrc = null;
					
					// ddc columns 2 and 3 receive the same corrected positions that go into the
					// tree, and matchPairs later finds reference stars by exact equality on them.
					for (int i = 0; i < refStars.length; i++) {
						ddc[i][0]  = refStars[i][1];
						ddc[i][1]  = refStars[i][2];
						ddc[i][2]  = normDst[i][0];
						ddc[i][3]  = normDst[i][1];
					}
					// insert reference star positions into KdTree for faster search
					hypothesisGrid.buildTree(normDst, 2);
                    normDst = null;
					
					normSrc = new double[stars.length][2];
					for (int i = 0; i < stars.length; i++) {
						normSrc[i][0] = stars[i][1];
						normSrc[i][1] = stars[i][2];
					}
					normDst = new double[normSrc.length][2];
					LensDistortion.distortPoints(retDistortion[0], normSrc, normDst);
					normSrc = null;
										
					for (int i = 0; i < stars.length; i++) {
						ddcStars[i][0]  = stars[i][1];
						ddcStars[i][1]  = stars[i][2];
						ddcStars[i][2]  = normDst[i][0];
                        ddcStars[i][3]  = normDst[i][1];
                    }
					normDst =  null;
					
					// needed for initial RMS before hypothesis expansion
					normSrc =  new double[srcPoints.length][2];
					// The pair arrays are corrected with the same parameters, so this homography
					// maps corrected frame positions to corrected reference positions, matching
					// the projections made below.
					LensDistortion.distortPoints(retDistortion[0], srcPoints, normSrc);
					
					normDst = new double[srcPoints.length][2];
					LensDistortion.distortPoints(retDistortion[1], dstPoints, normDst);
					
					// Compute homography on distortion corrected points
					homographyWorker = new HomographyWorker(normSrc, normDst);
					TalbeVik.homographyExecutor.submit(homographyWorker);
					while (!homographyWorker.isDone()) {
						// try sleeping .05 second before checking again if done
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							homographyWorker.cancel(true);
							homographyWorker = null;
							return null;
						}
					}
					try { 
						homography = (double[][]) homographyWorker.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					
					// Only on the first pass; later passes take curRMS from the previous pass's
					// rmsError.
					if(curRMS == -1) {
						// Compute initial homography error RMS for reference
						double[][] transformedSrc2 = new double[normSrc.length][2];
		                HomographyUtil.applyHomography(homography, normSrc, transformedSrc2);
				        curRMS = DistortionUtils.computeRmsError(transformedSrc2, normDst);
				        ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " initial RMS " + TalbeVik.rmsFormat.format(curRMS) + " on " + srcPoints.length + " star pairs");
					}
					normSrc = null;
		            normDst = null;
		            
				} else {
					
					// DDC not needed, use the star positions as they are
					normDst = new double[refStars.length][2];
					// Corrected columns equal the originals here, so matchPairs maps coordinates
					// to themselves.
					for (int i = 0; i < refStars.length; i++) {
						ddc[i][0]  = refStars[i][1];
						ddc[i][1]  = refStars[i][2];
						ddc[i][2]  = refStars[i][1];
						ddc[i][3]  = refStars[i][2];
						normDst[i][0] = refStars[i][1];
						normDst[i][1] = refStars[i][2];
					}
					// insert reference star positions into KdTree for faster search
					hypothesisGrid.buildTree(normDst, 2);
                    normDst = null;
					
					for (int i = 0; i < stars.length; i++) {
						ddcStars[i][0]  = stars[i][1];
						ddcStars[i][1]  = stars[i][2];
						ddcStars[i][2]  = stars[i][1];
                        ddcStars[i][3]  = stars[i][2];
                    }
					
					// Fitted on raw pair coordinates, since no correction applies.
					homographyWorker = new HomographyWorker(srcPoints, dstPoints);
					TalbeVik.homographyExecutor.submit(homographyWorker);
					while (!homographyWorker.isDone()) {
						// try sleeping .05 second before checking again if done
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							homographyWorker.cancel(true);
							homographyWorker = null;
							return null;
						}
					}
					try { 
						homography = (double[][]) homographyWorker.get();
					} catch (InterruptedException e) {
						cancel(true);
					} catch (ExecutionException e) {
						cancel(true);
					} catch (CancellationException e) {
						cancel(true);
					}
					if (curRMS == -1) {
					  double[][] transformedSrc2 = new double[srcPoints.length][2];
		              HomographyUtil.applyHomography(homography, srcPoints, transformedSrc2);
	                  curRMS = DistortionUtils.computeRmsError(transformedSrc2, dstPoints);
					  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " initial RMS " + TalbeVik.rmsFormat.format(curRMS) + " on " + srcPoints.length + " star pairs");
					}
				}
			} else {
				
				// no distortion correction, use the star positions as they are
				normDst = new double[refStars.length][2];
				for (int i = 0; i < refStars.length; i++) {
					ddc[i][0]  = refStars[i][1];
					ddc[i][1]  = refStars[i][2];
					ddc[i][2]  = refStars[i][1];
					ddc[i][3]  = refStars[i][2];
					normDst[i][0] = refStars[i][1];
					normDst[i][1] = refStars[i][2];
				}
				// insert reference star positions into KdTree for faster search
				hypothesisGrid.buildTree(normDst, 2);
                normDst = null;
				
				for (int i = 0; i < stars.length; i++) {
					ddcStars[i][0]  = stars[i][1];
					ddcStars[i][1]  = stars[i][2];
					ddcStars[i][2]  = stars[i][1];
                    ddcStars[i][3]  = stars[i][2];
                }
				
				homographyWorker = new HomographyWorker(srcPoints, dstPoints);
				TalbeVik.homographyExecutor.submit(homographyWorker);
				while (!homographyWorker.isDone()) {
					// try sleeping .05 second before checking again if done
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						homographyWorker.cancel(true);
						homographyWorker = null;
						return null;
					}
				}
				try { 
					homography = (double[][]) homographyWorker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				if (curRMS == -1) {
				  double[][] transformedSrc2 = new double[srcPoints.length][2];
	              HomographyUtil.applyHomography(homography, srcPoints, transformedSrc2);
                  curRMS = DistortionUtils.computeRmsError(transformedSrc2, dstPoints);
				  ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " initial RMS " + TalbeVik.rmsFormat.format(curRMS) + " on " + srcPoints.length + " star pairs");
				}
			}
			// A failed homography fit ends the run before any star is projected.
			if (homography == null)   cancel(true);
            if(isCancelled()) return null;   
            if(isCancelled()) return null;   
						
			// frame stars which are not part of a pair yet
			ArrayList unusedStarList  = new ArrayList();
			// A frame star counts as paired when its original x and y equal a pair's frame
			// coordinates exactly; unpaired stars are kept in corrected coordinates ready for
			// projection.
			for (int i = 0; i < stars.length; i++) {
				boolean found = false;
				for (int j = 0; j < srcPoints.length; j++) {
					if (ddcStars[i][0] == srcPoints[j][0] && ddcStars[i][1] == srcPoints[j][1] ) {
						found = true;
						break;
					}
				}
				if(found) continue;
				double[] unusedStar = new double[2];
				unusedStar[0] = ddcStars[i][2];
				unusedStar[1] = ddcStars[i][3];
				unusedStarList.add(unusedStar);
			}
			srcPoints = null;
			dstPoints = null;
			if(isCancelled()) return null;     
			// extent of the paired stars
	        double maxX = 0, maxY = 0, minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
	        // Extent of the paired reference positions, slots 2 and 3, with the maxima starting at
	        // 0.
	        for (int i = 0; i < pairs.size(); i++) {
	        	pairBuffer = (double[]) pairs.get(i);
	            if (pairBuffer[2] > maxX)
	                maxX = pairBuffer[2];
	            if (pairBuffer[2] < minX)
	                minX = pairBuffer[2];
	            if (pairBuffer[3] > maxY)
	                maxY = pairBuffer[3];
	            if (pairBuffer[3] < minY)
	                minY = pairBuffer[3];
	            pairBuffer = null;
	        }

	        // The circle's radius is half of the larger span. Example: spans of 1000 and 600 give
	        // a5 = 500 and imageArea = π × 500² ≈ 785398.
	        double a5 = 0.5 * (maxX - minX);
	        double b5 = 0.5 * (maxY - minY);
	        double imageArea;		        
	        if (a5 >= b5)  imageArea = Math.PI * a5 * a5; 
	        else   imageArea = Math.PI * b5 * b5;
            
			// crude estimate of the search radius around a star
			double safeMargin = Math.sqrt(0.0001 / (4.0 * pairs.size()) * imageArea);
			// Example: with 50 pairs and that area, 0.0001 / 200 × 785398 ≈ 0.393, so safeMargin ≈
			// 0.627 and maxDistance ≈ 7.52; more pairs give a smaller margin. pairs holds at least
			// 5 entries here, so the division above never divides by zero.
			maxDistance = 12.0 * safeMargin;
			double ransacMargin;
			// Margin is 1.0 plus iterations for values 0 to 7.
			if (iterations == 0) ransacMargin = 1.0;
			else if (iterations == 1) ransacMargin = 2.0;
			else if (iterations == 2) ransacMargin = 3.0;
			else if (iterations == 3) ransacMargin = 4.0;
			else if (iterations == 4) ransacMargin = 5.0;
			else if (iterations == 5) ransacMargin = 6.0;
			else if (iterations == 6) ransacMargin = 7.0;
			else if (iterations == 7) ransacMargin = 8.0;
			else ransacMargin = 1.0;
			ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " safe margin " + TalbeVik.rmsFormat.format(safeMargin) + " RANSAC Margin " + TalbeVik.rmsFormat.format(ransacMargin));
			// Passed to the expansion RANSAC where the earlier passes passed 0.5.
			double ransacThreshold = 0.75;
			// minimum number of new candidates for each band of the search radius
			int quarterLimit1 = pairs.size() / 4;
			// Integer division: with 50 pairs the limits are 12, 12, 6, 6, 4, 4, 3, 3 and 1 four
			// times; below 32 pairs the last four are 0, so a single candidate meets them.
			int quarterLimit2 = pairs.size() / 4;
			int eighthLimit1 = pairs.size() / 8;
			int eighthLimit2 = pairs.size() / 8;
			int twelfthLimit1 = pairs.size() / 12;
			int twelfthLimit2 = pairs.size() / 12;
			int sixteenthLimit1 = pairs.size() / 16;
			int sixteenthLimit2 = pairs.size() / 16;
			int thirtySecondLimit1 = pairs.size() / 32;
			int thirtySecondLimit2 = pairs.size() / 32;
			int thirtySecondLimit3 = pairs.size() / 32;
			int thirtySecondLimit4 = pairs.size() / 32;
			int matchingPoints = 0;
			// The radius starts at 0.05 and grows by 0.05 each step; every step rebuilds the
			// candidate set from scratch.
			double searchRadius = 0.0;
			double radiusStep = 0.05;
			boolean needMore = true;
			ArrayList candidates = null;
			// Each band of width safeMargin has its own limit, and the loop stops at the first
			// step whose count exceeds the limit of the radius's band, or once the radius passes
			// maxDistance. Example with safeMargin 0.627 and 50 pairs: up to about 0.60 more than
			// 12 candidates are needed, from 0.65 to about 1.25 also more than 12, then more than
			// 6.
			do {
				searchRadius += radiusStep;
				sortedCandidates = new TreeSet(pairComparator);
				
				// project the unused frame stars with the current homography and look for the nearest reference star
				for (int j = 0; j < unusedStarList.size(); j++) {
					double[] unusedStar = (double[]) unusedStarList.get(j);
					// projectedPoint is overwritten for every star; only projections strictly
					// inside the frame size are searched, and the rest are skipped for this step.
					HomographyUtil.applyHomographyPoint(homography, unusedStar, projectedPoint);
					// consider only stars projected within the frame
					if(projectedPoint[0] > 0 && projectedPoint[0] < width - 1 && projectedPoint[1] > 0 && projectedPoint[1] < height - 1) {
						// Returns null when no reference point lies within searchRadius, and the
						// star is then skipped.
						candidateHypothesis = hypothesisGrid.nearestNeighbor(projectedPoint, searchRadius);	
						if (candidateHypothesis != null) {
							pairBuffer = new double[5];
							pairBuffer[0] = unusedStar[0];
							pairBuffer[1] = unusedStar[1];
							pairBuffer[2] = candidateHypothesis[0][0];
							pairBuffer[3] = candidateHypothesis[0][1];
							pairBuffer[4] = candidateHypothesis[1][0];
							// Candidate: frame star and reference point, both in corrected
							// coordinates, with the tree's extra value in slot 4.
							sortedCandidates.add(pairBuffer);
							pairBuffer = null;
						} 
						candidateHypothesis = null;
					}
				}
				
				// The band tests count the collected list, not the TreeSet.
				candidates = CandidateCollector.collect(sortedCandidates);
				sortedCandidates = null;
				if (isCancelled()) return null;
				// stop as soon as enough candidates are found for the current search radius
				if(searchRadius < safeMargin && candidates.size() > quarterLimit1) {
					// continue in a do-while jumps to the condition, now false, so candidates
					// keeps the list that met the limit.
					matchingPoints = quarterLimit1;
					needMore = false;
					continue;
				} else if (searchRadius >= safeMargin && searchRadius < 2.0 * safeMargin && candidates.size() > quarterLimit2) {
					matchingPoints = quarterLimit2;
					needMore = false;
					continue;
				} else if (searchRadius >= 2.0 * safeMargin && searchRadius < 3.0 * safeMargin && candidates.size() > eighthLimit1) {
					matchingPoints = eighthLimit1;
					needMore = false;
					continue;
				} else if (searchRadius >= 3.0 * safeMargin && searchRadius < 4.0 * safeMargin && candidates.size() > eighthLimit2) {
					matchingPoints = eighthLimit2;
					needMore = false;
					continue;
				} else if (searchRadius >= 4.0 * safeMargin && searchRadius < 5.0 * safeMargin && candidates.size() > twelfthLimit1) {
					matchingPoints = twelfthLimit1;
					needMore = false;
					continue;
				} else if (searchRadius >= 5.0 * safeMargin && searchRadius < 6.0 * safeMargin && candidates.size() > twelfthLimit2) {
					matchingPoints = twelfthLimit2;
					needMore = false;
					continue;	
				} else if (searchRadius >= 6.0 * safeMargin && searchRadius < 7.0 * safeMargin && candidates.size() > sixteenthLimit1) {
					matchingPoints = sixteenthLimit1;
					needMore = false;
					continue;
				} else if (searchRadius >= 7.0 * safeMargin && searchRadius < 8.0 * safeMargin && candidates.size() > sixteenthLimit2) {
					matchingPoints = sixteenthLimit2;
					needMore = false;
					continue;
				} else if (searchRadius >= 8.0 * safeMargin && searchRadius < 9.0 * safeMargin && candidates.size() > thirtySecondLimit1) {
					matchingPoints = thirtySecondLimit1;
					needMore = false;
					continue;
				} else if (searchRadius >= 9.0 * safeMargin && searchRadius < 10.0 * safeMargin && candidates.size() > thirtySecondLimit2) {
					matchingPoints = thirtySecondLimit2;
					needMore = false;
					continue;
				} else if(searchRadius >= 10.0 * safeMargin && searchRadius < 11.0 * safeMargin && candidates.size() > thirtySecondLimit3) {
					matchingPoints = thirtySecondLimit3;
					needMore = false;
					continue;
				} else if((searchRadius >= 11.0 * safeMargin && candidates.size() > thirtySecondLimit4) | searchRadius > maxDistance) {
					// The maxDistance test ends the search even when the count is at or below the
					// limit, so fewer than matchingPoints candidates may remain; the minimum taken
					// below handles that.
					matchingPoints = thirtySecondLimit4;
					needMore = false;
					continue;
				}
				// Cleared only when no band was satisfied; the next step rebuilds it.
				candidates = null;
			} while (needMore);
			if(isCancelled()) return null;
			hypothesisGrid = null;
			
			if (candidates == null)  cancel(true);
			if(isCancelled()) return null;   
			
			// Sorted with a comparator that receives this worker; the first pairsToAdd entries
			// after sorting are the ones added.
			Collections.sort(candidates, new PairDistanceComparator(this));
			// matchingPoints is the band's limit, not the count found: 30 candidates in the first
			// band with 50 pairs still add only 12.
			int pairsToAdd = matchingPoints;
			if (candidates.size() < pairsToAdd)
				pairsToAdd = candidates.size();
			
			int before5 = pairs.size();
			if(isCancelled()) return null;
			// Turns corrected candidate coordinates back into original star positions, so pairs
			// keeps original coordinates throughout.
			ArrayList matchedPairsWithMain = matchPairs(candidates, ddcStars, ddc);
			
			// New pairs are appended to pairs itself; previousPairs is a separate list and keeps
			// the old entries only.
			for (int j = 0; j < pairsToAdd; j++) {
				pairBuffer = (double[]) matchedPairsWithMain.get(j);
				pairs.add(pairBuffer);
				pairBuffer = null;
			}
			matchedPairsWithMain = null;
			ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " performing RANSAC on " + pairs.size() + " pairs");  
			
			// RANSAC on the grown list with the current parameters, the 0.75 value and the margin
			// chosen from iterations.
			ransacWorker = new RansacOutlierWorker(this, pairs, useDistortion, retDistortion, width, height, ransacThreshold, ransacMargin);
	        TalbeVik.ransacExecutor.submit(ransacWorker);
			while (!ransacWorker.isDone()) {
				// try sleeping .05 second before checking again if done
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					ransacWorker.cancel(true);
					ransacWorker = null;
					return null;
				}
			}
			try { 
				// pairs now holds only survivors, which may be fewer than before the growth.
				pairs = (ArrayList) ransacWorker.get();
			} catch (InterruptedException e) {
				cancel(true);
			} catch (ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("RansacOutlierWorker"));
				cancel(true);
			} catch (CancellationException e) {
				cancel(true);
			}	
			ransacWorker = null;
			// A null list cancels before pairs.size() is read below.
			if (pairs == null)  cancel(true);
			if(isCancelled()) return null;
			
			// return after RANSAC if there are less than 5 points
			if(pairs.size() < 5) cancel(true);
			if(isCancelled()) return null;
			
			ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " number of pairs " + pairs.size() + " after RANSAC");  
			
			double[][] newHomography = null;
			// with distortion the homography applies to undistorted points only
			if (useDistortion && undistortionModel != "noUndistortionModel") {

				// With a fitted model the new homography and rmsError are measured on corrected
				// pair coordinates, the same basis as curRMS.
				srcPoints = new double[pairs.size()][2];
				dstPoints = new double[pairs.size()][2];
				for (int j = 0; j < pairs.size(); j++) {
					pairBuffer = (double[]) pairs.get(j);
					srcPoints[j][0] = pairBuffer[0];
					srcPoints[j][1] = pairBuffer[1];
					dstPoints[j][0] = pairBuffer[2];
					dstPoints[j][1] = pairBuffer[3];
					pairBuffer = null;
				}
				normSrc = new double[srcPoints.length][2];
		        normDst = new double[srcPoints.length][2];
				LensDistortion.distortPoints(retDistortion[0], srcPoints, normSrc);
				srcPoints = null;
				LensDistortion.distortPoints(retDistortion[1], dstPoints, normDst);
				dstPoints = null;
				
				if(isCancelled()) return null; 
				// Compute homography on distortion corrected points
				homographyWorker = new HomographyWorker(normSrc, normDst);
				TalbeVik.homographyExecutor.submit(homographyWorker);
				while (!homographyWorker.isDone()) {
					// try sleeping .05 second before checking again if done
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						homographyWorker.cancel(true);
						homographyWorker = null;
						return null;
					}
				}
				try { 
					newHomography = (double[][]) homographyWorker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				if (newHomography == null)   cancel(true);
				if(isCancelled()) return null; 
                if(isCancelled()) return null;
               
				double[][] transformedSrc2 = new double[normSrc.length][2];
				HomographyUtil.applyHomography(newHomography, normSrc, transformedSrc2);
				// rmsError becomes the next pass's curRMS through the snapshot at the top of the
				// loop.
				rmsError = DistortionUtils.computeRmsError(transformedSrc2, normDst);
				normSrc = null;
				normDst = null;
				
		    } else {

				srcPoints = new double[pairs.size()][2];
				dstPoints = new double[pairs.size()][2];
				for (int j = 0; j < pairs.size(); j++) {
					pairBuffer = (double[]) pairs.get(j);
					srcPoints[j][0] = pairBuffer[0];
					srcPoints[j][1] = pairBuffer[1];
					dstPoints[j][0] = pairBuffer[2];
					dstPoints[j][1] = pairBuffer[3];
					pairBuffer = null;
				}
				
				homographyWorker = new HomographyWorker(srcPoints, dstPoints);
				TalbeVik.homographyExecutor.submit(homographyWorker);
				while (!homographyWorker.isDone()) {
					// try sleeping .05 second before checking again if done
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						homographyWorker.cancel(true);
						homographyWorker = null;
						return null;
					}
				}
				try { 
					newHomography = (double[][]) homographyWorker.get();
				} catch (InterruptedException e) {
					cancel(true);
				} catch (ExecutionException e) {
					cancel(true);
				} catch (CancellationException e) {
					cancel(true);
				}
				if (newHomography == null)   cancel(true);
				if(isCancelled()) return null; 
				double[][] transformedSrc2 = new double[srcPoints.length][2];
				HomographyUtil.applyHomography(newHomography, srcPoints, transformedSrc2);
				srcPoints = null;
				rmsError = DistortionUtils.computeRmsError(transformedSrc2, dstPoints);
				dstPoints = null;
				
			}
			
			// after5 against before5 decides whether the pass made progress.
			int after5 = pairs.size(); 
			ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " number of pairs before " + before5 + " number of pairs after " + after5 + " RMS " + TalbeVik.decimalFormat.format(rmsError) + " DDC model " + undistortionModel);   
			
			if(isCancelled()) return null; 
            // store values in case this is the last iteration
			ret[0] = pairs;
			ret[1] = undistortionModel;
			ret[2] = retDistortion;
            // The loop ends only from inside this branch, so the returned array always holds the
            // snapshot taken at the start of the final pass; the pairs field itself keeps this
            // pass's RANSAC output for the next pass.
            if (before5 >= after5) {
            	// no new pairs survived: fall back to the previous iteration
            	ret[0] = previousPairs;
            	ret[1] = curModel;
            	ret[2] = previousDistortion;
				
            	if (useDistortion) {
            		
					ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS) + " DDC model "  + undistortionModel);
	            	if(isCancelled()) return null; 
	            	
					// The ladder judges curRMS, the fit quality at the start of this pass. It
					// stops below 0.3 for the plain model, 0.2 for model one and 0.15 above.
					// Otherwise it raises the model one step, or, when the higher model failed
					// before or none is left, widens the margin up to three times before stopping.
					// Example: plain model with curRMS 0.35 switches to model one and reruns.
					if (undistortionModel == "noUndistortionModel") {
						
						// upgrade model to radial model 1 if RMS is too large, then try again
						if(curRMS < 0.3) {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
							haveDistortion = true; 
			                continue;
						}
						ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 1");
						undistortionModel = "UndistortionModelOne";
						continue;
					
					} else if (undistortionModel == "UndistortionModelOne") {
						
						if(curRMS < 0.2) {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
							haveDistortion = true; 
			                continue;
						}
						ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 2");
						undistortionModel = "UndistortionModelTwo";
						continue;
						
					} else if (undistortionModel == "UndistortionModelTwo") {

						if(curRMS < 0.15) {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
					        haveDistortion = true; 
			                continue;
						}
						// One camera: a previous model-three failure means the margin is widened
						// instead, and clearing the flag lets the next stall try model three
						// again.
						if(sameCamera) {
							if(!radialModelOneCamera1) {
								ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 3");
								undistortionModel = "UndistortionModelThree";
								continue;
						    } else {
						    	// iterations < 3 allows three widenings, to margins 2.0, 3.0 and
						    	// 4.0, before the ladder stops.
						    	if(iterations < 3) {
						    		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + (ransacMargin + 1.0) + " pixel " );
					            	iterations++;
					            	radialModelOneCamera1 = false;
					            	continue;
						         } else {
					                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
						            haveDistortion = true; 
						            continue;
						         }
						    }
						} else {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 3");
							undistortionModel = "UndistortionModelThree";
							continue;
						 }

					} else if (undistortionModel == "UndistortionModelThree") {
					
						if(curRMS < 0.15) {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
					        haveDistortion = true; 
					        continue;
						}
						if(sameCamera) {
							if(!radialModelOneCamera2) {
								ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 4");	
								undistortionModel = "UndistortionModelFour";
								continue;
						    } else {
						    	if(iterations < 3) {
						    		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + (ransacMargin + 1.0) + " pixel " );
					            	iterations++;
					            	radialModelOneCamera2 = false;
					            	continue;
						         } else {
					                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
						            haveDistortion = true; 
						            continue;
						         }
						    }	
						} else {
							// Two cameras use flag 3 for the same decision.
							if(!radialModelOneCamera3) {
								ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 4");	
								undistortionModel = "UndistortionModelFour";
				                continue;
							} else {
								if(iterations < 3) {
						    		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + (ransacMargin + 1.0) + " pixel " );
					            	iterations++;
					            	radialModelOneCamera3 = false;
					            	continue;
						         } else {
					                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
						            haveDistortion = true; 
						            continue;
						         }
						    }
						}
						
					} else if (undistortionModel == "UndistortionModelFour") {
						
						if(curRMS < 0.15) {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
							haveDistortion = true; 
			                continue;
						}
						// One camera has no model above four, so only the margin can still change.
						if(sameCamera) {
							if(iterations < 3) {
					    		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + (ransacMargin + 1.0) + " pixel " );
				            	iterations++;
				            	continue;
					         } else {
				                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
					            haveDistortion = true; 
					            continue;
					         }
						} else {
							// Two cameras may still move up to model five unless it failed before.
							if(!radialModelOneCamera4) {
								ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " upgrading dynamic distortion model to model 5");	
								undistortionModel = "UndistortionModelFive";
				                continue;
							} else {
								if(iterations < 3) {
						    		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + (ransacMargin + 1.0) + " pixel " );
					            	iterations++;
					            	radialModelOneCamera4 = false;
					            	continue;
						         } else {
					                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
						            haveDistortion = true; 
						            continue;
						         }
						    }
						}
						
					} else if (undistortionModel == "UndistortionModelFive") {
						
						if(curRMS < 0.15) {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
	                        haveDistortion = true;
	                        continue;
						}
                        if(sameCamera) continue;
					    
						if(iterations < 3) {
							ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + (ransacMargin + 1.0) + " pixel " );
							iterations++;
	                        continue;
				         } else {
			                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
				            haveDistortion = true; 
				            continue;
				         }
						
					}

				} else {
					
					// Without distortion only the margin can change: stop below 0.3, otherwise
					// widen up to three times.
					if(curRMS < 0.3) {
						ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
                        haveDistortion = true;
                        continue;
					}
					if(iterations < 3) {
			    		ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " increasing RANSAC margin to " + (ransacMargin + 1.0) + " pixel " );
		            	iterations++;
		            	continue;
			         } else {
		                ConsolePanel.writeLine("Best Registration Hypothesis: frame " + frameName + " finished with number of pairs " + previousPairs.size() + " RMS " + TalbeVik.decimalFormat.format(curRMS));
			            haveDistortion = true; 
			            continue;
			         }
				}
			}
		}
		// Drops scratch references once the loop has finished; the result array keeps its own
		// references to pairs and parameters.
		sortedCandidates = null;
		projectedPoint = null;
		candidateHypothesis = null;
		normSrc = null;
		normDst = null;
		hypothesisGrid = null;
		srcPoints = null;
  	    dstPoints = null;
		return ret;									
	}
	

	/**
	 * Release references no longer needed.
	 */
	@Override
	public void done() {
		
		// Runs after the background work ends, also after a cancel; clearing these fields does not
		// affect the value get() returns, which SwingWorker keeps itself.
		unusedSet = null;
		sortedCandidates = null;
		normSrc = null;
		normDst = null;
		hypothesisGrid = null;
		srcPoints = null;
  	    dstPoints = null;
  	    projectedPoint = null;
		pairs = null;
		cameraId = null;
		refCameraId = null;
		refStars = null;
		stars = null;
		pairComparator = null;
		undistortionModel = null;
		pairBuffer = null;
        matchBuffer = null;
        unusedPoints = null;
		candidateHypothesis = null;
		unusedHypothesis = null;
		unusedList = null;
	}

	
	
	/**
	 * Turns candidates from corrected coordinates back into original ones. For each candidate in
	 * order, it finds every frame star whose corrected position in array columns 2 and 3 equals
	 * slots 0 and 1, then the first reference star whose corrected position in array2 equals slots
	 * 2 and 3, and emits both original positions from columns 0 and 1. Slot 4 stays 0.0, and a
	 * candidate with no exact match produces no row.
	 */
	private ArrayList matchPairs(ArrayList pairs1, double[][] array, double[][] array2) {
		
		ArrayList list = new ArrayList();
		
		for (int i = 0; i < pairs1.size(); i++) {
			pairBuffer = (double[]) pairs1.get(i);
			for (int j = 0; j < array.length; j++) {
				// break leaves only the inner loop, so a second frame star with the same corrected
				// position would emit another row.
				if (pairBuffer[0] == array[j][2] && pairBuffer[1] == array[j][3]) {
					for (int k = 0; k < array2.length; k++) {
						if (pairBuffer[2] == array2[k][2] && pairBuffer[3] == array2[k][3]) {
							matchBuffer = new double[5];
							matchBuffer[0] = array[j][0];
							matchBuffer[1] = array[j][1];
							matchBuffer[2] = array2[k][0];
							matchBuffer[3] = array2[k][1];
							// pairBuffer and matchBuffer are fields shared with
							// computeRegistration, which calls this method on the same thread.
							list.add(matchBuffer);  
							matchBuffer = null;
							break;
						}
					}
				}
			}
			pairBuffer = null;
		}
		return list;
	}
	

	/**
	 * Runs on the SwingWorker background thread; a null return signals a cancelled or failed
	 * registration.
	 */
	@Override
	protected Object doInBackground() {
		return computeRegistration();
	}	
}
