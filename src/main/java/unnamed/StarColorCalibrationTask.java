/*
 * Runs star color calibration of an image off the Swing event thread: it copies the current frame,
 * gathers RGB triplets of stars found inside the user's area select boxes, derives a 3x3 color
 * matrix and offset vector from them, applies them and hands the result to the image viewer.
 * Triplets go into a TreeSet ordered by ColorTripletComparator, which drops exact duplicates, and
 * are cached in the dialog's boxList so a rerun with unchanged boxes skips detection. Every
 * analysis stage and helper worker is started and then polled with short sleeps, so progress and
 * cancellation are handled on this thread. Status text travels through the static
 * TaskPanel.sharedMessage, which the small Runnable message classes append to the output area on
 * the event thread. The constructor disables the undo button; done re-enables it, closes the
 * progress dialog and restores the saved message area.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.jfree.chart.ChartPanel;

/**
 * The result is the frame array built by calibrateStarColors, or null after cancellation or
 * interruption; progress is reported only through setProgress, so nothing is published.
 */
class StarColorCalibrationTask extends SwingWorker<Object, Void>
{

	/**
	 * Source frame array: slot 1 holds the BufferedImage analysed, slot 30 the per-channel
	 * reference vector subtracted from star colors, and slots 34 and 35 receive chart panels in
	 * the processed copy.
	 */
	private Object[] frames;
	/**
	 * These settings, through tolerance, are not read by this class; they are passed unchanged to
	 * StarColorCalibrationWorker2 on both the sufficient-stars and too-few-stars paths.
	 */
	private double minMagnitude;
	private double maxMagnitude;
	private double gammaValue;
	private double skyLevel;
	private double threshold;

	private double tiling;
	private double ratioY;

	private String outputLabel;

	private double tolerance;

	/**
	 * Owning panel: supplies the box coordinates, the cached boxList and the boxesChanged flag
	 * that decide whether stars are extracted again, plus the undo button and message area
	 * restored in done.
	 */
	final TaskPanel dialog;
	
	StarColorCalibrationTask(TaskPanel dialog, Object[] frames, double minMagnitude, double maxMagnitude, double gammaValue, double skyLevel,
		double threshold, double tiling, double ratioY, String outputLabel, double tolerance) 
	{
			
		super();
		this.dialog = dialog;
		this.frames = frames;
		this.minMagnitude = minMagnitude;
		this.maxMagnitude = maxMagnitude;
		this.gammaValue = gammaValue;
		this.skyLevel = skyLevel;
		this.threshold = threshold;
		this.tiling = tiling;
		this.ratioY = ratioY;
		this.outputLabel = outputLabel;
		this.tolerance = tolerance;
		// Preview updating is switched off and the worker pools are reset before any stage is
		// submitted to the WorkerPools executors.
		PreviewStretchWorker.scheduleUpdate(false); 
		WorkerPools.resetWorkers();
		// Undo stays disabled for the whole run; done re-enables it whether the run succeeded,
		// failed or was cancelled.
		dialog.undoButton.setEnabled(false);  
		dialog.undoButton.setForeground(Color.LIGHT_GRAY);  
	}

	
	/**
	 * Called from doInBackground on the worker thread. Returns the processed frame copy carrying
	 * chart panels in slots 34 and 35, or null when cancelled or interrupted while waiting; with
	 * fewer than 13 stars the returned copy is the uncalibrated image.
	 */
	protected Object[] calibrateStarColors() 
	{

		// Kept in a static so done can close it later; its message is updated from this worker
		// thread as each phase starts.
		TaskPanel.currentHandle = new ProgressDialog("Please wait, calibrating star colors...", TalbeVik.progressIcon); 

		// SwingWorker.setProgress throws IllegalArgumentException for values outside 0 to 100,
		// which is why each value passes through Math.min.
		setProgress(Math.min(1, 100));
		
		//coordinates of the area select boxes
		int[][] boxLimits = dialog.getBoxCoordinates();

		// Read before the field is cleared; these per-channel values are subtracted from every
		// star's RGB and are also handed to the converter.
		double[] referenceImageVector = (double[]) frames[30];
		double maxValue = Statistics.maxPixelValue(frames);

		if(isCancelled()) {  return null; }

		//just make a copy of this frame to process
		Object[] frame = ImageFrames.copyAndCrop(frames, false);
		// The chart slots are emptied in the copy; both result paths below fill them with the new
		// plot panels before the frame is displayed.
		frame[34] = null;
		frame[35] = null;
		// Dropping the field reference leaves only the copy referenced by this worker; done clears
		// the field again.
		frames = null;
			
		setProgress(Math.min(5, 100));


		int numStars;

		// Stays 0 only when more than 12 stars are available; 1 routes to the warning path that
		// shows plots without applying calibration.
		int lessStarsThanRequired; //set to 1 if too few stars are available for calibration

		double progress = 0;

		// True means the boxes differ from those of the cached boxList, so detection runs per box;
		// false reuses the cached triplets.
		if (dialog.boxesChanged == true) //need to extract stars from the boxes
		{
			//within each of the area select boxes
			//extract the RGB values of the stars

			SwingUtilities.invokeLater(new ShowIntensityMessageTask(this));

			ColorTripletComparator comparator = new ColorTripletComparator(this);
			// Triplets are ordered by red, then green, then blue; a triplet comparing equal to one
			// already present is not added, so the set size counts distinct colors.
			TreeSet<double[]> combinedStarRGBvalues = new TreeSet<double[]>(comparator);

			// Boxes share the span from 5 to 50 percent. With 3 boxes the step is 15, and progress
			// after boxes 0, 1 and 2 is 6, 21 and 36, because 1.0 is added rather than one step.
			// With no boxes the loop never runs.
			double step = 45.0/boxLimits.length; 

			// Labelled so that an interrupt while polling any stage leaves all remaining boxes; a
			// failing get also ends the loop through its plain break. Stars collected from earlier
			// boxes stay in the set either way.
			boxLoop:
			for (int boxIndex = 0; boxIndex < boxLimits.length; boxIndex++)
			{
				TaskPanel.currentHandle.setMessage("Please wait, analysing stars of area select box " + (boxIndex+1));
					
				// Each box row is {x start, x end, y start, y end}, inclusive, so columns 10 to 19
				// give a width of 10.
				int boxWidth = boxLimits[boxIndex][1]-boxLimits[boxIndex][0]+1;
				int boxHeight = boxLimits[boxIndex][3]-boxLimits[boxIndex][2]+1;
					
				//create double array for analysis of luminance of the frames
				double[] singleSourceLuminance = SampleExtractor.extractLuminance(boxLimits[boxIndex][0], boxLimits[boxIndex][1],
					boxLimits[boxIndex][2], boxLimits[boxIndex][3], (BufferedImage) frame[1]);
		
				// extract and store sample arrays for the three channels,
				// store them in a double array
				double[][] sampleCubeRGB = SampleExtractor.extractChannels(boxLimits[boxIndex][0], boxLimits[boxIndex][1],
					boxLimits[boxIndex][2], boxLimits[boxIndex][3], (BufferedImage) frame[1]);

				boolean autoStretch = true;

				// determine the order based on the area of the box
				// 24, 48, 72, 100, 200, 300, 400
				double subFrameArea = (double) boxWidth * boxHeight;

				// Order grows with area at powers of four: a 100x100 box (10000) falls in 4096 to
				// 16383 and gets 48, while a 600x600 box (360000) gets 200. The branches cover
				// every area, so this starting value is always replaced.
				int splineOrder = 200;

				if (subFrameArea < 4096) {
					splineOrder = 24;
				} else if (subFrameArea >= 4096 && subFrameArea < 16384) {
					splineOrder = 48;
				} else if (subFrameArea >= 16384 && subFrameArea < 65536) {
					splineOrder = 72;
				} else if (subFrameArea >= 65536 && subFrameArea < 262144) {
					splineOrder = 100;
				} else if (subFrameArea >= 262144 && subFrameArea < 1048576) {
					splineOrder = 200;
				} else if (subFrameArea >= 1048576 && subFrameArea < 4194304) {
					splineOrder = 300;
				} else if (subFrameArea >= 4194304) {
					splineOrder = 400;
				}

				// sample extraction complete per box
				PsfStarAnalyser starAnalysis = new PsfStarAnalyser();

				// One PsfStarAnalyser per box holds the state shared by all stages; every stage
				// worker below is built on this instance, and release is called once its colors
				// are read or a stage fails.
				starAnalysis.initFromArrays(singleSourceLuminance, sampleCubeRGB, 1, boxWidth, boxHeight, 
					maxValue, dialog.sourceName, autoStretch, splineOrder, 0);
					
				// Pattern repeated for each stage: submit, poll isDone every 50 ms so interrupts
				// are noticed, call get to surface the stage's exception, then clear the pending
				// slot.
				starAnalysis.pendingTaskA = new StarMapWorker(starAnalysis);
				WorkerPools.starAnalysisExecutor.submit(starAnalysis.pendingTaskA);

				while (!starAnalysis.pendingTaskA.isDone()) 
				{
					try { Thread.sleep(50); } 

					catch (InterruptedException e)
					{ 
						// An interrupt while waiting cancels the running stage, releases the
						// analyser and abandons every remaining box.
						starAnalysis.pendingTaskA.cancel(true);
						starAnalysis.release(); 
						starAnalysis = null; 
						break boxLoop;
					}
				}

				try { starAnalysis.pendingTaskA.get(); }

				catch (InterruptedException e)
				{
					starAnalysis.pendingTaskA = null;
					starAnalysis.release(); 
					starAnalysis = null;
					break;
				}

				catch (ExecutionException e) 
				{ 
					// ExecutionException wraps an exception thrown inside the stage; the label
					// names the stage in the error dialog.
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
					starAnalysis.pendingTaskA = null; 
					starAnalysis.release(); 
					starAnalysis = null;
					break;
				}

				catch (CancellationException e)
				{
					starAnalysis.pendingTaskA = null;
					starAnalysis.release();
					starAnalysis = null;
					break;
				}

				starAnalysis.pendingTaskA = null;

				//identify stars 
				starAnalysis.pendingTaskB = new StarCandidateWorker(starAnalysis);
				WorkerPools.starAnalysisExecutor.submit(starAnalysis.pendingTaskB);

				while (!starAnalysis.pendingTaskB.isDone()) 
				{
					try { Thread.sleep(50); } 

					catch (InterruptedException e)
					{ 
						starAnalysis.pendingTaskB.cancel(true);
						starAnalysis.release();
						
						starAnalysis = null; 
						
						break boxLoop;
					}
				}

				// Set by candidate detection and overwritten by the noise/FWHM and profile stages;
				// each later stage runs only while it remains true.
				boolean starsFound;
					
				try { starsFound = (Boolean) starAnalysis.pendingTaskB.get(); }

				catch (InterruptedException e)
				{
					starAnalysis.pendingTaskB = null; 
					starAnalysis.release();
					starAnalysis = null;
					break;
				}

				catch (ExecutionException e) 
				{	

					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
					starAnalysis.pendingTaskB = null;
					starAnalysis.release();
					starAnalysis = null;
					break;
				}

				catch (CancellationException e) 
				{ 
					starAnalysis.pendingTaskB = null;
					starAnalysis.release();
					starAnalysis = null;
					break;
				}

				starAnalysis.pendingTaskB = null;

				if (starsFound == true) 
				{
					starAnalysis.pendingTaskC = new StarProbingWorker(starAnalysis);
					WorkerPools.starAnalysisExecutor.submit(starAnalysis.pendingTaskC);

					while (!starAnalysis.pendingTaskC.isDone()) 
					{
						try { Thread.sleep(50); } 

						catch (InterruptedException e)
						{ 
							starAnalysis.pendingTaskC.cancel(true);
							starAnalysis.release();
							starAnalysis = null;
							
							break boxLoop;
						}
					}

					try
					{
						starAnalysis.pendingTaskC.get();
					}

					catch (InterruptedException e)
					{
						starAnalysis.pendingTaskC = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					catch (ExecutionException e ) 
					{ 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.probingStarPositionsWorker"));
						starAnalysis.pendingTaskC = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					catch (CancellationException e) 
					{ 
						starAnalysis.pendingTaskC = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					starAnalysis.pendingTaskC = null;
					
					starAnalysis.pendingTaskD = new StarNoiseAndFwhmWorker(starAnalysis);
					WorkerPools.starAnalysisExecutor.submit(starAnalysis.pendingTaskD);

					while (!starAnalysis.pendingTaskD.isDone()) 
					{
						try { Thread.sleep(50); } 

						catch (InterruptedException e)
						{ 
							starAnalysis.pendingTaskD.cancel(true);
							starAnalysis.release();
							starAnalysis = null; 
							break boxLoop;
						}
					}

					//
					// variable is reused here
					//
		
					try { starsFound = starAnalysis.pendingTaskD.get(); }

					catch (InterruptedException e)
					{
						starAnalysis.pendingTaskD = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					catch (ExecutionException e) 
					{ 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
						starAnalysis.pendingTaskD = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					catch (CancellationException e) 
					{ 
						starAnalysis.pendingTaskD = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					starAnalysis.pendingTaskD = null;
				}

				// Also reached when candidate detection found nothing, in which case the profile
				// stage and all later steps for this box are skipped.
				if (starsFound == true)
				{
					starAnalysis.pendingTaskF = new StarProfileWorker(starAnalysis, false);
					WorkerPools.starAnalysisExecutor.submit(starAnalysis.pendingTaskF);

					while (!starAnalysis.pendingTaskF.isDone()) 
					{
						try { Thread.sleep(50); } 

						catch (InterruptedException e) 
						{ 
							starAnalysis.pendingTaskF.cancel(true);
							starAnalysis.release();
							starAnalysis = null; 
							break boxLoop;
						}
					}

					try { starsFound = (Boolean) starAnalysis.pendingTaskF.get(); }

					catch (InterruptedException e)
					{
						starAnalysis.pendingTaskF = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					catch (ExecutionException e) 
					{ 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
						starAnalysis.pendingTaskF = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					catch (CancellationException e) 
					{
						starAnalysis.pendingTaskF = null;
						starAnalysis.release();
						starAnalysis = null; 
						break;
					}

					starAnalysis.pendingTaskF = null;
				}

				if (starsFound == true)
				{
					//We found stars, now remove stars that are too close

					starAnalysis.pendingTaskE = new RemoveStarsTooCloseWorker(starAnalysis);
					WorkerPools.starAnalysisExecutor.submit(starAnalysis.pendingTaskE);
						
					while(!starAnalysis.pendingTaskE.isDone())
					{
						try { Thread.sleep(50); } 

						catch (InterruptedException e)
						{ 
							starAnalysis.pendingTaskE.cancel(true);
							starAnalysis.release();
							starAnalysis = null; 
							break boxLoop;
						}
					}

					try { starAnalysis.pendingTaskE.get(); }

					catch (InterruptedException e)
					{
						starAnalysis.pendingTaskE = null;
						starAnalysis.release();
						starAnalysis = null;
						break;
					}

					catch (ExecutionException e) 
					{ 
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
						starAnalysis.pendingTaskE = null;
						starAnalysis.release();
						starAnalysis = null; 
						break;
					}

					catch (CancellationException e) 
					{ 
						starAnalysis.pendingTaskE = null;
						starAnalysis.release();
						starAnalysis = null; 
						break;
					}

					starAnalysis.pendingTaskE = null;
			
					// Works on the results of the preceding stages; on success getStarColors
					// returns channel-major data indexed [channel][star].
					boolean success =  starAnalysis.analyseStars(false);

					if (success == true) 
					{
						//here we get all the star colors that were determined previously

						double[][] starRGBvalues = starAnalysis.getStarColors();
						
						starAnalysis.release(); //no longer needed

						starAnalysis = null;
						
						if (starRGBvalues != null) 
						{
							// Each star is stored minus the reference vector: star (1200, 1100,
							// 900) with reference (200, 150, 100) is stored as (1000, 950, 800).
							for (int n = 0; n < starRGBvalues[0].length; n++) //for each star
							{
								double[] starRGB = new double[3];
								starRGB[0] = starRGBvalues[0][n] - referenceImageVector[0];
								starRGB[1] = starRGBvalues[1][n] - referenceImageVector[1];
								starRGB[2] = starRGBvalues[2][n] - referenceImageVector[2];

								//here we simply add the RGB values to the Set, duplicates are skipped
								combinedStarRGBvalues.add(starRGB);

								starRGB = null;
							}
						}
						
						else
						{
							// Analysis succeeded but gave no color array, so this box contributes
							// no stars.
							SwingUtilities.invokeLater(new ColorFailureMessageTask(this));
						}

						starRGBvalues = null;
					}
					
					else
					{
						SwingUtilities.invokeLater(new NoStarsMessageTask(this));
					}
				}

				else
				{
					// Candidate detection, noise/FWHM or profile stage reported no stars for this
					// box.
					SwingUtilities.invokeLater(new NoStarsFoundMessageTask(this));
				}
					
				progress = 5 + step*boxIndex+1.0;
				
				setProgress(Math.min((int)progress, 100));

			} //end of for loop

			System.gc();

			setProgress(Math.min(50, 100));

			// Count of distinct triplets across all boxes processed before the loop ended.
			numStars = combinedStarRGBvalues.size();
			
			TaskPanel.sharedMessage = new String("Number of stars available " + System.lineSeparator() + "for calibration: " + numStars
				+ System.lineSeparator() + System.lineSeparator());
			
			// At least 13 stars are needed. boxList is cached either way, but boxesChanged stays
			// true on too few stars so the next run extracts again.
			if(numStars > 12)
			{
				lessStarsThanRequired = 0;
				dialog.boxList = new ArrayList<double[]>(combinedStarRGBvalues);
				dialog.boxesChanged = false;
			}

			else
			{
				lessStarsThanRequired = 1;
				dialog.boxList = new ArrayList<double[]>(combinedStarRGBvalues);
				dialog.boxesChanged = true;				
			}
		}
		
		else
		{
			// Boxes unchanged: reuse the triplets cached by an earlier run instead of repeating
			// detection.
			numStars = dialog.boxList.size();
			
			if(numStars <= 12)
			{
				lessStarsThanRequired = 1;
				dialog.boxesChanged = true;	
				
				// For 6 to 12 cached stars neither branch runs, so sharedMessage keeps whatever
				// text it held before.
				if(numStars == 0)
				{
					TaskPanel.sharedMessage = new String("no stars detected..." + System.lineSeparator() + "please place more area select boxes"
						+ System.lineSeparator() + System.lineSeparator());					
				}
				
				else if(numStars > 0 && numStars < 6)
				{
					TaskPanel.sharedMessage = new String("only " + numStars + " stars detected..." + System.lineSeparator()
						+ "please place more area select boxes" + System.lineSeparator() + System.lineSeparator());
				}
			}
			
			else
			{
				lessStarsThanRequired = 0;
				// The next assignment replaces this text before anything reads it, so only the
				// star count reaches the output area.
				TaskPanel.sharedMessage = new String("no change in area select boxes," + System.lineSeparator() + "using previously found stars"
					+ System.lineSeparator() + System.lineSeparator());
				TaskPanel.sharedMessage = new String("Number of stars available " + System.lineSeparator() + "for calibration: "
					+ dialog.boxList.size() + System.lineSeparator() + System.lineSeparator());				
				dialog.boxesChanged = false;
			}		
		}

		// The Runnable reads sharedMessage when the event thread runs it, not when it is posted,
		// so later assignments by this worker can change the text shown.
		SwingUtilities.invokeLater(new ShowStatusMessageTask(this));
		
		// Too few stars: warn, still compute plots from the available stars, and display the
		// uncalibrated frame.
		if (lessStarsThanRequired == 1)
		{
	
			WarningDialog warningDialog = new WarningDialog();

			JTextArea textArea = new JTextArea();

			textArea.append(System.lineSeparator()); 
			textArea.append("Star Color Calibration is not possible..." + System.lineSeparator() + System.lineSeparator());

			if(numStars == 0)
			{
				textArea.append("There were no stars detected in the area select boxes" + System.lineSeparator() + System.lineSeparator());
			}
			
			else
			{
				textArea.append("There were only " + numStars + " stars detected in the area select boxes" + System.lineSeparator() + System.lineSeparator());
			}
			
			textArea.append("Please, provide more and/or larger area select boxes" + System.lineSeparator() + System.lineSeparator());

			warningDialog.showWarning(textArea);

			//free resources
			textArea = null;
			
			// Only the chart panels in slots 2 and 3 of this worker's result are used here; its
			// matrix and offsets are not applied.
			StarColorCalibrationWorker2 starColorCalibrationWorkerFinal 
				= new StarColorCalibrationWorker2(dialog.boxList, minMagnitude, maxMagnitude, gammaValue, skyLevel,
				threshold, tiling, ratioY, outputLabel, tolerance);

			// Started with execute rather than through a WorkerPools executor, then polled like
			// the star stages.
			starColorCalibrationWorkerFinal.execute();

			while (!starColorCalibrationWorkerFinal.isDone())
			{
				try { Thread.sleep(50); }

				catch (InterruptedException e)
				{
					// After cancel, isDone becomes true, so the loop ends and get below throws
					// CancellationException, which cancels this task and returns null.
					starColorCalibrationWorkerFinal.cancel(true);
				}
			}

			Object[] array = null;

			try { array = (Object[]) starColorCalibrationWorkerFinal.get(); }
			
			catch (InterruptedException e)
			{
				this.cancel(true);
			}
			
			catch (ExecutionException e)
			{
				WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationWorkerFinal"));
				this.cancel(true);
			}
			
			catch (CancellationException e)
			{
				this.cancel(true);
			}

			starColorCalibrationWorkerFinal = null;

			if(isCancelled())
			{
				return null; 
			}

			
			ChartPanel postCalibrationStarColorsPlotterPanel = (ChartPanel) array[2];
			ChartPanel postCalibrationColorDistributionPlotterPanel = (ChartPanel) array[3];

			setProgress(Math.min(60, 100));

			frame[34] = postCalibrationStarColorsPlotterPanel;
			frame[35] = postCalibrationColorDistributionPlotterPanel;

			postCalibrationStarColorsPlotterPanel = null;
			postCalibrationColorDistributionPlotterPanel = null;
			
			TaskPanel.currentHandle.setMessage("Please wait, forwarding UNcalibrated image to image viewer... ");

			// This local shadows the field; the viewer gets a further copy while frame itself is
			// returned.
			Object[] frames = ImageFrames.copyAndCrop(frame, false);
			// Cleared before display so the loop below waits until it becomes true again.
			PreviewStretchWorker.finished = false; 
			ImageLoaderTask.displayFrame(frames);
			frames = null;
			
			// here we need to wait until image creation has finished
			while (PreviewStretchWorker.finished == false)
			{
				try { Thread.sleep(100); } 
				
				catch (InterruptedException e)
				{ return null; }
				
				progress = 80;
				// Maps preview progress onto 80 to 99: preview at 50 gives 80 + 0.5 * 19 = 89.5,
				// set as 89.
				progress = progress + ((WorkerPools.previewWorker.getProgress()) / 100.0) * 19;

				setProgress(Math.min((int) (progress), 100));
			}

			setProgress(Math.min(100, 100));

			// The uncalibrated copy, now carrying the new chart panels.
			return frame;
		}
		
		// Enough stars: compute the matrix and offsets, apply them and display the calibrated
		// image.
		TaskPanel.currentHandle.setMessage("Please wait, calculating calibration parameters... ");

		//RGB Correction based on selected area select boxes

		StarColorCalibrationWorker2 starColorCalibrationWorkerFinal 
			= new StarColorCalibrationWorker2(dialog.boxList, minMagnitude, maxMagnitude, gammaValue, skyLevel,
			threshold, tiling, ratioY, outputLabel, tolerance);

		starColorCalibrationWorkerFinal.execute();

		while (!starColorCalibrationWorkerFinal.isDone())
		{
			try { Thread.sleep(50); }

			catch (InterruptedException e)
			{
				starColorCalibrationWorkerFinal.cancel(true);
			}
		}

		Object[] array = null;
		
		try { array = (Object[]) starColorCalibrationWorkerFinal.get(); }
		
		catch (InterruptedException e)
		{
			this.cancel(true);
		}
		
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationWorkerFinal"));
			this.cancel(true);
		}
		
		catch (CancellationException e)
		{
			this.cancel(true);
		}

		starColorCalibrationWorkerFinal = null;

		if(isCancelled())
		{
			return null; 
		}

		// Result layout: [0] the 3x3 matrix, [1] red, green and blue offsets, [2] and [3] chart
		// panels; a null array cannot reach here because every failed get cancels this task.
		double[][] calibratedMatrix = (double[][]) array[0];
		double[] offsetVector = (double[]) array[1];
		ChartPanel postCalibrationStarColorsPlotterPanel = (ChartPanel) array[2];
		ChartPanel postCalibrationColorDistributionPlotterPanel = (ChartPanel) array[3];

		setProgress(Math.min(60, 100));

		// The report is assembled piece by piece and posted once by ShowMultiplierMessageTask.
		TaskPanel.sharedMessage = new String(" multiplicative factors: " + System.lineSeparator());

		TaskPanel.sharedMessage = TaskPanel.sharedMessage + new String(" 3x3 color calibration matrix: "
				+ System.lineSeparator() + System.lineSeparator() + "( " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[0][0]) + " " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[0][1]) + " " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[0][2]) + " )" + System.lineSeparator() + "( "
				+ TalbeVik.decimalFormat.format(calibratedMatrix[1][0]) + " " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[1][1]) + " " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[1][2]) + " )" + System.lineSeparator() + "( " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[2][0]) + " " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[2][1]) + " " 
				+ TalbeVik.decimalFormat.format(calibratedMatrix[2][2]) + " )" + System.lineSeparator() + System.lineSeparator());

		TaskPanel.sharedMessage = TaskPanel.sharedMessage + new String(" additive factors: " + System.lineSeparator());

		TaskPanel.sharedMessage = TaskPanel.sharedMessage + new String(" sky background correction: " 
				+ System.lineSeparator() + System.lineSeparator() + "Red   : " 
				+ TalbeVik.decimalFormat.format(offsetVector[0]) + System.lineSeparator() + "Green : " 
				+ TalbeVik.decimalFormat.format(offsetVector[1]) + System.lineSeparator() + "Blue  : " 
				+ TalbeVik.decimalFormat.format(offsetVector[2]) + System.lineSeparator() + System.lineSeparator());

		TaskPanel.sharedMessage = TaskPanel.sharedMessage
				+ new String("applying calibration to original data..." + System.lineSeparator() + System.lineSeparator());

		SwingUtilities.invokeLater(new ShowMultiplierMessageTask(this));


		TaskPanel.currentHandle.setMessage("Please wait, applying calibration parameters... ");

		setProgress(Math.min(70, 100));

		if(isCancelled())
		{

			return null;
		}

		// Applies the matrix and offsets to the frame copy, also given the reference vector and
		// the maximum pixel value measured on the source frames.
		StarColorCalibrationWorker converterWorker = new StarColorCalibrationWorker(frame, calibratedMatrix, offsetVector, referenceImageVector, maxValue);

		WorkerPools.converterExecutor.submit(converterWorker);

		while (!converterWorker.isDone()) 
		{
			try { Thread.sleep(100); } 
			
			catch (InterruptedException e)
			{ }
			
			if (isCancelled()) 
			{ 
				converterWorker.cancel(true); 
				
				return null; 
			}

			//scale this progress percentage
			progress = 5 + (0.9*converterWorker.getProgress());
			setProgress((int)progress);

		}

		// If get throws, the assignment is skipped and frame stays the unconverted copy.
		try { frame = (Object[]) converterWorker.get(); }
		
		catch (InterruptedException e)
		{
			this.cancel(true);
		}
		
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e, new String("StarColorCalibrationImageConverter"));
			this.cancel(true);
		}
		
		catch (CancellationException e)
		{
			this.cancel(true);
		}

		converterWorker = null;

		setProgress(Math.min(80, 100));

		TaskPanel.sharedMessage = "sending star color calibrated image to image viewer..." + System.lineSeparator();

		SwingUtilities.invokeLater(new ShowCalibratedMessageTask(this));

		// Charts are attached after conversion so they sit in the frame array the converter
		// returned.
		frame[34] = postCalibrationStarColorsPlotterPanel;
		frame[35] = postCalibrationColorDistributionPlotterPanel;

		postCalibrationStarColorsPlotterPanel = null;
		postCalibrationColorDistributionPlotterPanel = null;

		TaskPanel.currentHandle.setMessage("Please wait, forwarding calibrated image to image viewer... ");

		Object[] calibratedFrames = ImageFrames.copyAndCrop(frame, false);
		PreviewStretchWorker.finished = false; 
		ImageLoaderTask.displayFrame(calibratedFrames);
		calibratedFrames = null;
		
		// here we need to wait until image creation has finished
		while (PreviewStretchWorker.finished == false)
		{
			// An interrupt here returns null at once, leaving the viewer to finish on its own.
			try { Thread.sleep(100); } 
			
			catch (InterruptedException e)
			{ return null; }
			
			progress = 80;
			progress = progress + ((WorkerPools.previewWorker.getProgress()) / 100.0) * 19;

			setProgress(Math.min((int) (progress), 100));
		}

		setProgress(Math.min(100, 100));
		
		return frame;

	}
	
	
	/**
	 * Runs on a SwingWorker background thread, never on the event thread.
	 */
	@Override
	protected Object doInBackground() 
	{ 
		return calibrateStarColors();
	}

	/**
	 * Runs on the event thread once the background work finished, failed or was cancelled.
	 */
	@Override
	public void done()
	{
		// get rethrows the background outcome: ExecutionException wraps an exception from
		// calibrateStarColors and CancellationException follows cancel.
		try { get(); } 
		
		catch (InterruptedException e)
		{ 
		} 
		
		catch (ExecutionException e)  
		{ 
			WorkerErrorDialog.showWorkerError(e, new String("CalibrateStarColorsAndShowResultTask"));
		} 
		
		catch (final CancellationException e)
		{ 
			//
			// user can cancel here, so no need to show error dialog
			//
		}

		// Covers a cancel before calibrateStarColors created the progress dialog.
		if(TaskPanel.currentHandle != null)
		{
			TaskPanel.currentHandle.close();
			TaskPanel.currentHandle = null;
		}

		dialog.undoButton.setEnabled(true);
		dialog.undoButton.setForeground(Color.BLACK);
		
		frames = null;

		// Restores the message area text and color the panel saved, if it saved any.
		if(dialog.savedMessageText != null)
		{
			dialog.messageArea.setText(dialog.savedMessageText);
			dialog.messageArea.setForeground(dialog.savedMessageColor);
		}

		System.gc();

	}
}
