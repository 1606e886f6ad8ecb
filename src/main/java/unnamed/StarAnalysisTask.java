/*
 * Runs a star-detection pipeline off the event dispatch thread and shows its progress on a shared
 * progress bar. doInBackground hands control to analyzeStars. That method builds a PsfStarAnalyser
 * either once on the extracted luminosity or once per raster band. It then submits a chain of
 * workers to WorkerPools.executor, waiting for each before the next starts, and skips later steps
 * when a step reports no stars. The workers share state through the analyser, and a worker failure
 * shows an error dialog and cancels this task, after which analyzeStars returns null.
 */
package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * propertyChange only runs if this instance is registered as a listener, for example on itself
 * through addPropertyChangeListener.
 */
public class StarAnalysisTask extends SwingWorker implements PropertyChangeListener {
	/**
	 * When true, each raster band is analysed separately and the result gets one row per band;
	 * when false, one row is computed from the luminosity.
	 */
	private boolean perBand;
	/**
	 * Source images handed to every PsfStarAnalyser; element 1 must be a BufferedImage because its
	 * band count drives the per-band loop.
	 */
	private Object[] images;
	private String fileName;
	private boolean saveResults;
	/**
	 * sensitivity and bandIndex are passed unchanged to PsfStarAnalyser.initFromImages; nothing
	 * else in this class reads them.
	 */
	private int sensitivity;
	private int bandIndex;
	
	
	public StarAnalysisTask(Object[] images, boolean perBand, String fileName, boolean saveResults, int sensitivity, int bandIndex) {
		this.bandIndex = bandIndex;
		this.images = images;
		this.perBand = perBand;
		this.fileName = fileName;
		this.saveResults = saveResults;
		this.sensitivity = sensitivity;
	}
		
	/**
	 * Invoked when task's progress property changes.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only progress events are forwarded; SwingWorker notifies listeners on the event dispatch
		// thread, so the bar can be updated directly.
		if ("progress" == evt.getPropertyName()) {
			int progress = ((Integer) evt.getNewValue()).intValue();
			TalbeVik.progressBar.setValue(progress);
		}
	}
    
    /**
    * Runs the star analysis steps, on the luminosity or on each band.
    *
    * @return result details, one entry per analysed image
    */
    protected Object[][] analyzeStars() {
    // One row of details per analysed image: one row per band in per-band mode, a single row
    // otherwise.
    Object[][] result;
    int bands;
    
    	// Each isCancelled check returns null at once, so a cancelled task yields no partial
    	// result.
    	if (isCancelled())
    		return null;
			setProgress(1);

		// The band count comes from the raster of images[1] and sizes both the result array and
		// the loop.
		bands = ((BufferedImage) images[1]).getRaster().getNumBands();
			
    	if (isCancelled())
    		return null;
		setProgress(5);
		
		if (perBand)
		{
    		result = new Object[bands][];			
			for (int i = 0; i < bands; i++)
			{
				if (isCancelled())
					return null;
				// Each band owns an equal slice of the 90 points between 5 and 95, and the
				// fraction marks the step inside it: with 3 bands, band 1 at fraction 0.5 gives 5
				// + 0.5*30 + 90*(1/3) = 50. The last band at fraction 1 reaches 95, and the int
				// cast truncates.
				setProgress((int) (5 + 0.05 * (90.0 / bands) + 90 * ((double) i / bands)));

				// A fresh analyser per band, so no star data carries over between bands; it is
				// initialised from the full image set and then reduced to channel i.
				PsfStarAnalyser starAnalyser = new PsfStarAnalyser();
				starAnalyser.initFromImages(images, perBand, fileName, saveResults, sensitivity, bandIndex);
				
				
				starAnalyser.extractChannel(i);
						
				
				if (isCancelled())
					return null;
				setProgress((int) (5+ 0.1 * (90.0 / bands) + 90 * ((double) i / bands)));					
				
				if (isCancelled())
					return null;
				setProgress((int) (5+ 0.2 * (90.0 / bands) + 90 * ((double) i / bands)));					
				// Every step follows one pattern: store the worker on the analyser, submit it to
				// the shared executor, poll isDone every 50 ms, then call get() to collect its
				// value or failure.
				starAnalyser.pendingTaskA = new StarMapWorker(starAnalyser);
				WorkerPools.executor.submit(starAnalyser.pendingTaskA);
				// An interrupt while sleeping cancels the step instead of leaving the loop; the
				// loop only ends once the step reports done.
				while (!starAnalyser.pendingTaskA.isDone())
						try {Thread.sleep(50);} 
						catch(InterruptedException ignore) 
						{starAnalyser.pendingTaskA.cancel(true);}
	
				try {
					// Called only for its exceptions; the value is discarded. Any failure cancels
					// this whole task, so the next isCancelled check returns null.
					starAnalyser.pendingTaskA.get();
					} 
				catch(InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e) {
					// Show error message
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
					cancel(true);
				}
				catch (CancellationException e) {cancel(true);}
				
				// Each pendingTask field is reset once its step is finished, so in this method a
				// non-null field means that step is still running.
				starAnalyser.pendingTaskA = null;

				if (isCancelled())
					return null;
				setProgress((int) (5+ 0.25 * (90.0 / bands) + 90 * ((double) i / bands)));							
										
	
				starAnalyser.pendingTaskB = new StarCandidateWorker(starAnalyser);
				WorkerPools.executor.submit(starAnalyser.pendingTaskB);
				while (!starAnalyser.pendingTaskB.isDone())
						try {Thread.sleep(50);} 
						catch(InterruptedException ignore) 
						{starAnalyser.pendingTaskB.cancel(true);}
	
				// The flag passes the outcome from step to step: false here, whether reported or
				// caused by a failure, skips probing and noise/FWHM and ends in empty details.
				boolean starsFound = false;
				try {
					starsFound = ((Boolean) starAnalyser.pendingTaskB.get()).booleanValue();
					} 
				catch(InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e) {
					// Show error message
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
					cancel(true);
				}
				catch (CancellationException e) {cancel(true);}
				
				starAnalyser.pendingTaskB = null;
				// Probing and the noise/FWHM step only run when candidates were found.
				if (starsFound)
				{
					if (isCancelled())
						return null;
					setProgress((int) (5+  0.3 * (90.0 / bands) + 90 * ((double) i / bands)));

					starAnalyser.pendingTaskC = new StarProbingWorker(starAnalyser);
					WorkerPools.executor.submit(starAnalyser.pendingTaskC);
					while (!starAnalyser.pendingTaskC.isDone())
							try {Thread.sleep(50);} 
							catch(InterruptedException ignore) 
							{starAnalyser.pendingTaskC.cancel(true);}
		
					try {
						starAnalyser.pendingTaskC.get();
						} 
					catch(InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e) {
						// Show error message
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.probingStarPositionsWorker"));
						cancel(true);
					}
					catch (CancellationException e) {cancel(true);}
					
					starAnalyser.pendingTaskC = null;
	
					if (isCancelled())
						return null;
					setProgress((int) (5+ 0.4 * (90.0 / bands) + 90 * ((double) i / bands)));
					
					starAnalyser.pendingTaskD = new StarNoiseAndFwhmWorker(starAnalyser);
	
					WorkerPools.executor.submit(starAnalyser.pendingTaskD);
					while (!starAnalyser.pendingTaskD.isDone())
							try {Thread.sleep(50);} 
							catch(InterruptedException ignore) 
							{starAnalyser.pendingTaskD.cancel(true);}
		
					// Reset before get() so a failed noise/FWHM step counts as no stars; its value
					// replaces the candidate result.
					starsFound = false;
					try {
						starsFound = starAnalyser.pendingTaskD.get().booleanValue();
						} 
					catch(InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e) {
						// Show error message
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
						cancel(true);
					}
					catch (CancellationException e) {cancel(true);}
					
					starAnalyser.pendingTaskD = null;
				}
				if (isCancelled())
					return null;
				setProgress((int) (5+ 0.5 * (90.0 / bands) + 90 * ((double) i / bands)));					
				// Profiles are computed only if stars remain after noise/FWHM, and the profile
				// step's value then decides whether close stars are removed.
				if (starsFound)
				{
					starAnalyser.pendingTaskF = new StarProfileWorker(starAnalyser, true);
					WorkerPools.executor.submit(starAnalyser.pendingTaskF);
					while (!starAnalyser.pendingTaskF.isDone())
							try {Thread.sleep(50);} 
							catch(InterruptedException ignore) 
							{starAnalyser.pendingTaskF.cancel(true);}
		
					starsFound = false;
					try {
						starsFound = ((Boolean) starAnalyser.pendingTaskF.get()).booleanValue();
						} 
					catch(InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e) {
						// Show error message
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
						cancel(true);
					}
					catch (CancellationException e) {cancel(true);}
					
					starAnalyser.pendingTaskF = null;
												
				}
				if (starsFound)
				{
		
					starAnalyser.pendingTaskE = new RemoveStarsTooCloseWorker(starAnalyser);
	
					WorkerPools.executor.submit(starAnalyser.pendingTaskE);
					while (!starAnalyser.pendingTaskE.isDone())
							try {Thread.sleep(50);} 
							catch(InterruptedException ignore) 
							{starAnalyser.pendingTaskE.cancel(true);}
		
					try {
						starAnalyser.pendingTaskE.get();
						} 
					catch(InterruptedException ignore) {cancel(true);}
					catch (ExecutionException e) {
						// Show error message
						WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
						cancel(true);
					}
					catch (CancellationException e) {cancel(true);}
					
					starAnalyser.pendingTaskE = null;
					if (isCancelled())
						return null;
					setProgress((int) (5+ 0.7 * (90.0 / bands) + 90 * ((double) i / bands)));
	
					// analyseStars runs directly on this background thread, not through the
					// executor; false leaves the band with empty details.
					boolean profilesDone = starAnalyser.analyseStars(false);
					
					if (profilesDone)
					{
						if (isCancelled())
							return null;
						setProgress((int) (5+ 0.8 * (90.0 / bands) + 90 * ((double) i / bands)));
						if (isCancelled())
							return null;
						// The two updates come back to back; this one marks the band's slice as
						// complete before its details are stored.
						setProgress((int) (5+ 1 * (90.0 / bands) + 90 * ((double) i / bands)));
	
						result[i] = starAnalyser.getFinalDetails();
					}
					else {
						// Empty details still fill the row, so row i always belongs to band i
						// whether or not stars were found.
						result[i] = starAnalyser.getEmptyDetails();
					}
				}
				else
				{
					result[i] = starAnalyser.getEmptyDetails();
				}
				// Released once its row is stored, then the reference is dropped before the next
				// band starts.
				starAnalyser.release();
	
				starAnalyser = null;
			}
			// Cleared only after the loop, because every band's analyser is initialised from the
			// same images.
			images = null;
			if (isCancelled())
				return null;
			setProgress(100);
			return result;

		}
		else //Not *perBand*
		{
    		// Luminosity mode: one analyser, one result row, and fixed progress marks of 10, 25,
    		// 30, 40, 50, 70, 90 and 100 instead of per-band slices.
    		result = new Object[1][];

			if (isCancelled())
				return null;
			PsfStarAnalyser starAnalyser = new PsfStarAnalyser();
			starAnalyser.initFromImages(images, perBand, fileName, saveResults, sensitivity, bandIndex);
			// Cleared right after initialisation, since only this one analyser uses the images in
			// this mode.
			images = null;

			starAnalyser.extractLuminosity();
			if (isCancelled())
				return null;
			setProgress(10);
			starAnalyser.pendingTaskA = new StarMapWorker(starAnalyser);
			WorkerPools.executor.submit(starAnalyser.pendingTaskA);
			while (!starAnalyser.pendingTaskA.isDone())
					try {Thread.sleep(50);} 
					catch(InterruptedException ignore) 
					{starAnalyser.pendingTaskA.cancel(true);}

			try {
				starAnalyser.pendingTaskA.get();
				} 
			catch(InterruptedException ignore) {cancel(true);}
			catch (ExecutionException e) {
				// Show error message
				WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.createInitialStarMapWorker"));
				cancel(true);
			}
			catch (CancellationException e) {cancel(true);}
			
			starAnalyser.pendingTaskA = null;
			if (isCancelled())
				return null;
			setProgress(25);
			starAnalyser.pendingTaskB = new StarCandidateWorker(starAnalyser);
			WorkerPools.executor.submit(starAnalyser.pendingTaskB);
			while (!starAnalyser.pendingTaskB.isDone())
					try {Thread.sleep(50);} 
					catch(InterruptedException ignore) 
					{starAnalyser.pendingTaskB.cancel(true);}

			boolean starsFound = false;
			try {
				starsFound = ((Boolean) starAnalyser.pendingTaskB.get()).booleanValue();
				} 
			catch(InterruptedException ignore) {cancel(true);}
			catch (ExecutionException e) {
				// Show error message
				WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.identifyStarsWorker"));
				cancel(true);
			}
			catch (CancellationException e) {cancel(true);}
			
			starAnalyser.pendingTaskB = null;
			if (isCancelled())
				return null;
			setProgress(30);
			if (starsFound)
			{
				starAnalyser.pendingTaskC = new StarProbingWorker(starAnalyser);
				WorkerPools.executor.submit(starAnalyser.pendingTaskC);
				while (!starAnalyser.pendingTaskC.isDone())
						try {Thread.sleep(50);} 
						catch(InterruptedException ignore) 
						{starAnalyser.pendingTaskC.cancel(true);}

				try {
					starAnalyser.pendingTaskC.get();
					} 
				catch(InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e) {
					// Show error message
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.probingStarPositionsWorker"));
					cancel(true);
				}
				catch (CancellationException e) {cancel(true);}
				
				starAnalyser.pendingTaskC = null;

				if (isCancelled())
					return null;
				setProgress(40);
				starAnalyser.pendingTaskD = new StarNoiseAndFwhmWorker(starAnalyser);
				WorkerPools.executor.submit(starAnalyser.pendingTaskD);
				while (!starAnalyser.pendingTaskD.isDone())
						try {Thread.sleep(50);} 
						catch(InterruptedException ignore) 
						{starAnalyser.pendingTaskD.cancel(true);}
	
				starsFound = false;
				try {
					starsFound = starAnalyser.pendingTaskD.get().booleanValue();
					} 
				catch(InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e) {
					// Show error message
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starLuminosityBackGroundProfilesNoiseAndFHWMWorker"));
					cancel(true);
				}
				catch (CancellationException e) {cancel(true);}
				
				starAnalyser.pendingTaskD = null;
				if (isCancelled())
					return null;
			}
			// Unlike the per-band branch, the 50 mark is reported only when stars remain.
			if (starsFound)
			{
				setProgress(50);
				starAnalyser.pendingTaskF = new StarProfileWorker(starAnalyser, true);
				WorkerPools.executor.submit(starAnalyser.pendingTaskF);
				while (!starAnalyser.pendingTaskF.isDone())
						try {Thread.sleep(50);} 
						catch(InterruptedException ignore) 
						{starAnalyser.pendingTaskF.cancel(true);}
	
				starsFound = false;
				try {
					starsFound = ((Boolean) starAnalyser.pendingTaskF.get()).booleanValue();
					} 
				catch(InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e) {
					// Show error message
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.starDetailsWorker"));
					cancel(true);
				}
				catch (CancellationException e) {cancel(true);}
				
				starAnalyser.pendingTaskF = null;
											
			}
			if (starsFound)
			{
				starAnalyser.pendingTaskE = new RemoveStarsTooCloseWorker(starAnalyser);
				WorkerPools.executor.submit(starAnalyser.pendingTaskE);
				while (!starAnalyser.pendingTaskE.isDone())
						try {Thread.sleep(50);} 
						catch(InterruptedException ignore) 
						{starAnalyser.pendingTaskE.cancel(true);}
	
				try {
					starAnalyser.pendingTaskE.get();
					} 
				catch(InterruptedException ignore) {cancel(true);}
				catch (ExecutionException e) {
					// Show error message
					WorkerErrorDialog.showWorkerError(e, new String("starAnalysis.removeStarsThatAreTooCloseWorker"));
					cancel(true);
				}
				catch (CancellationException e) {cancel(true);}
				
				starAnalyser.pendingTaskE = null;
				if (isCancelled())
					return null;
				setProgress(70);

				// A false result gives row 0 empty details rather than leaving it null.
				boolean profilesDone = starAnalyser.analyseStars(false);
		
				if (profilesDone)
				{
					if (isCancelled())
						return null;
					setProgress(90);
					result[0] = starAnalyser.getFinalDetails();
				}
				else {
					result[0] = starAnalyser.getEmptyDetails();
				}
			}
			else
			{
				result[0] = starAnalyser.getEmptyDetails();
			}
			starAnalyser.release();

			starAnalyser = null;
    
			// A cancellation after row 0 is filled still discards the whole result.
			if (isCancelled())
				return null;
			setProgress(100);
			
			return result;

		}   

    }
    
    /**
     * Executed in event dispatch thread (EDT): 
     */
	@Override
	public void done() {
		
		// get() rethrows any exception thrown by doInBackground; only an ExecutionException is
		// shown, while cancellation and interruption end quietly.
		try {
			get();
		} 
		catch(InterruptedException ignore) {}
		catch (ExecutionException e) {
			// Show error message
			WorkerErrorDialog.showWorkerError(e, new String("StarAnalysisTask"));
		}
		catch (CancellationException ignore) {}
		// Drops the image references in every outcome, including a cancellation before
		// analyzeStars cleared them.
		images = null;
		return;
	}
	
	/**
	 * Computes a result in a background thread: 
	 */
	@Override
	protected Object doInBackground() {

		// The array from analyzeStars, or null if cancelled, becomes the value that done()
		// retrieves with get().
		return analyzeStars();
	}
}
