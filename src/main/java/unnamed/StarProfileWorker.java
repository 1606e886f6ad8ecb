/*
 * Fits a Gaussian profile to every star held by a PsfStarAnalyser on a SwingWorker background
 * thread and writes the results back into analyser.detections. It submits a GaussianStarFitter to
 * WorkerPools.executor and polls it until it is done. For each star it then either zeroes the row
 * or copies offsets, widths and fit statistics into fixed columns, applies size limits, and adds a
 * per-star score to analyser.qualityScore. Finally it records counts on the analyser and returns
 * true only when at least 6 stars are accepted; done logs the outcome.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import talbeVik.ConsolePanel;

import javax.swing.SwingWorker;

public class StarProfileWorker extends SwingWorker
{
    /**
     * Passed through unchanged to GaussianStarFitter.
     */
    boolean refine;
    final PsfStarAnalyser analyser;
    
    public StarProfileWorker(PsfStarAnalyser analyser, boolean refine)
    {
        super();
        
        this.analyser = analyser;
        this.refine = refine;
    }
    
    protected Boolean analyseStars()
    {
        GaussianStarFitter starFitResultsGetter;
        Object[][] starFitResults;
        int removedCount;
        int count;
        int valid;
        double[][] positionFluxOffsetNoiseBackground;
        double fitResidual;
        int iterationCount;
        double temp;
        double quality;
        double averageFWHM;
        
        ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " +
                "performing 2D general gaussian star profile regression and IW centroiding on all stars...");
        
        // The score is reset here so that it sums only the stars accepted in this run.
        analyser.qualityScore = 0;
        
        // With no detections the worker cancels itself, and the check below returns false before
        // any fitting starts.
        if(analyser.detections == null)
        {
            cancel(true);
        }
        
        if(isCancelled())
        {
            return false;
        }
        
        starFitResultsGetter = new GaussianStarFitter(analyser.detections, analyser.luminosity, analyser.width, analyser.height, analyser.rowCount, refine);
        
        WorkerPools.executor.submit(starFitResultsGetter);
        
        // Polls every 100 ms instead of blocking on get(). An interrupt cancels the fitter and
        // drops the reference to it.
        while(!starFitResultsGetter.isDone())
        {
            try
            {
                Thread.sleep(100);
            } 
            catch (InterruptedException ex)
            {
                starFitResultsGetter.cancel(true);
                starFitResultsGetter = null;
            }
        }
        
        starFitResults = null;
        
        try 
        {
            // Each entry is either null for a failed fit or {parameter column, fit residual,
            // iteration count}. The parameter column is read as rows k, column 0.
            starFitResults = (Object[][])starFitResultsGetter.get();
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " +
                    "performed 2D general gaussian star profile regression and IW centroiding on all stars successfully");
        } 
        catch (InterruptedException ex) 
        {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " +
                    "performing 2D general gaussian star profile regression and centroiding on all stars was interrupted");
            // Each failure path cancels this worker, so the isCancelled check below returns false
            // and no results are read.
            cancel(true);
        } 
        catch (ExecutionException ex)
        {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " +
                    "performing 2D general gaussian star profile regression and centroiding on all stars " +
                    "encountered an execution exception");
            
            // An execution exception is also shown in a dialog labelled "StarAnalyser".
            WorkerErrorDialog.showWorkerError(ex, new String("StarAnalyser"));
            cancel(true);
        } 
        catch (CancellationException ex)
        {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " +
                    "performing 2D general gaussian star profile regression and centroiding on all stars " +
                    "encountered was cancelled");
            cancel(true);
        }
        
        starFitResultsGetter = null;
        
        if(isCancelled())
        {
            return false;
        }
        
        ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " +
                "collecting 2D general gaussian star profile regression and centroiding results...");
        
        removedCount = 0;
        count = 0;
        
        // The loop runs over analyser.starTotal entries, so both starFitResults and detections
        // need at least that many rows.
        for(int starNr = 0; starNr < analyser.starTotal; starNr ++)
        {
            if(starFitResults[starNr] == null)
            {
                // A failed fit replaces the row with 29 zeros, the same width every rejection
                // below uses.
                analyser.detections[starNr] = new double[29];
                removedCount ++;
            }
            else
            {
                valid = 1;

                positionFluxOffsetNoiseBackground = (double[][])starFitResults[starNr][0];
                fitResidual = (double)starFitResults[starNr][1];
                iterationCount = (int)starFitResults[starNr][2];
                analyser.detections[starNr][10] = positionFluxOffsetNoiseBackground[0][0];
                analyser.detections[starNr][11] = positionFluxOffsetNoiseBackground[1][0]; //dx
                analyser.detections[starNr][12] = positionFluxOffsetNoiseBackground[2][0]; //dy
                // Columns 1 and 2 are shifted by the fitted offsets in columns 11 and 12.
                analyser.detections[starNr][1] = analyser.detections[starNr][1] + analyser.detections[starNr][11];
                analyser.detections[starNr][2] = analyser.detections[starNr][2] + analyser.detections[starNr][12];
                analyser.detections[starNr][13] = 0;
                analyser.detections[starNr][14] = 0;
                analyser.detections[starNr][15] = 0;
                // Parameters 4 and 5 are treated as variances: their square roots give sigmas, and
                // 2.35482 × sigma gives FWHM. For example, variance 4 gives sigma 2 and FWHM about
                // 4.71.
                analyser.detections[starNr][16] = Math.sqrt(positionFluxOffsetNoiseBackground[4][0]); //axis 1 sigma
                analyser.detections[starNr][17] = Math.sqrt(positionFluxOffsetNoiseBackground[5][0]); //axis 2 sigma
                analyser.detections[starNr][18] = Math.sqrt(positionFluxOffsetNoiseBackground[4][0]) * 2.35482; //axis 1 FWHM
                analyser.detections[starNr][19] = Math.sqrt(positionFluxOffsetNoiseBackground[5][0]) * 2.35482; //axis2 FWHM
                analyser.detections[starNr][20] = positionFluxOffsetNoiseBackground[3][0];
                analyser.detections[starNr][21] = fitResidual;
                analyser.detections[starNr][22] = iterationCount;

                // After this branch temp holds the larger FWHM and quality the smaller one. A star
                // is zeroed if either FWHM is below 1.1 or the larger one is above 40.
                if(analyser.detections[starNr][18] >= analyser.detections[starNr][19])
                {
                    temp = analyser.detections[starNr][18];
                    quality = analyser.detections[starNr][19];
                }
                else
                {
                    quality = analyser.detections[starNr][18];
                    temp = analyser.detections[starNr][19];
                }
                
                // rejected stars skip the cancellation check below
                if(quality < 1.1 | temp < 1.1)
                {
                    analyser.detections[starNr] = new double[29];
                    valid = 0;
                    continue;
                }
                else if(temp > 40.0)
                {
                    analyser.detections[starNr] = new double[29];
                    valid = 0;
                    continue;
                }
                else
                {
                    averageFWHM = (analyser.detections[starNr][18] + analyser.detections[starNr][19]) / 2;

                    // The score is roundness (smaller FWHM over larger) times 3 over the average
                    // FWHM. FWHMs of 3 and 3 give 1 × 1 = 1, while 2 and 4 give 0.5 × 1 = 0.5.
                    analyser.detections[starNr][9] = (quality / temp) * (3 / averageFWHM);

                    if(Double.isNaN(analyser.detections[starNr][9]))
                    {
                        analyser.detections[starNr] = new double[29];
                        valid = 0;
                        continue;
                    }
                    else if(averageFWHM < 1)
                    {
                        analyser.detections[starNr] = new double[29];
                        valid = 0;
                        continue;
                    }
                    else
                    {
                        if(valid == 1)
                        {
                            count ++;
                        }

                        // Only stars that reach this branch are counted and added to qualityScore.
                        analyser.qualityScore = analyser.qualityScore + analyser.detections[starNr][9];
                    }
                }
            }
            
            if(isCancelled())
            {
                return false;
            }
        }
        
        starFitResults = null;
        
        temp = 0;
        quality = 0;
        averageFWHM = 0;
        
        ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " +
                "removed " + removedCount + " star candidates stars from the " +
                "initial star candidates" + System.lineSeparator() +  
                "3) ANALYSE STARS: " + analyser.label + ": " + 
                count + " star candidates left");
        
        // spanSize gets the number of failed fits and gapSize the number of accepted stars. Stars
        // zeroed by the size limits add to neither count.
        analyser.spanSize = removedCount;
        analyser.gapSize = count;
        // starTotal becomes the accepted count, but rejected rows stay in place as zero rows, so
        // detections keeps its original length.
        analyser.starTotal = analyser.gapSize;
        
        // Fewer than 6 accepted stars gives false, which callers read through get().
        if(analyser.starTotal < 6)
        {
            return false;
        }
        
        return true;
    }
    
    @Override
    public void done()
    {
        // Only exceptions and cancellation change the message. A false result from analyseStars is
        // logged the same way as true.
        try 
        {
            get();
            
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " + 
                    "got all star details succesfully");
        }
        catch (InterruptedException ex)
        {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " + 
                    "getting all star details was interrupted");
        }
        catch (ExecutionException ex)
        {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " + 
                    "getting all star details encountered an execution exception");
            
            // An execution exception in the worker itself is shown in a dialog labelled
            // "StarDetailsWorker".
            WorkerErrorDialog.showWorkerError(ex, new String("StarDetailsWorker"));
        }
        catch (CancellationException ex)
        {
            ConsolePanel.writeLine("3) ANALYSE STARS: " + analyser.label + ": " + 
                    "getting all star details was cancelled");
        }
    }
    
    @Override
    protected Object doInBackground() 
    {
        return analyseStars();
    }
}
