/*
 * Builds a bad pixel map for a colour filter array (CFA) master frame as a background SwingWorker
 * task. doInBackground runs createBadPixelMap, which reads the image in frames[1] and picks a 2x2
 * cell offset for each of red, green1, green2 and blue from the cfaPattern string. It then
 * analyses each sub-sampled channel either as a dark frame, looking for hot pixels and optionally
 * hot or cold columns, or as a flat frame, looking for cold/defect pixels, when fromMasterDark is
 * false and fromMasterFlat is true. All marks go into one full-resolution double array that starts
 * at 127, with 255 for hot and 0 for cold, and that array is copied into an 8-bit grey
 * BufferedImage that becomes the worker's result. Heavy filtering and noise steps are handed to
 * shared worker pools and polled, stages check isCancelled so a cancelled run returns null, and
 * done() reports failures and drops the input references.
 */
package unnamed;

import talbeVik.TalbeVik;
import talbeVik.ConsolePanel;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Raw SwingWorker whose background result is the BufferedImage built by createBadPixelMap, or null
 * when a cancellation is seen; the constructor only stores settings, and no work starts until the
 * caller executes the worker.
 */
class BadPixelMapCfaCreator
  extends SwingWorker {
  /**
   * Input frames; only index 1 is read here, cast to BufferedImage and treated as the CFA master,
   * so the array must hold at least two entries with a BufferedImage at index 1. Cleared in
   * done().
   */
  private Object[] frames;
  /**
   * Must equal one of RGGB, GBRG, BGGR or GRBG to set channel offsets; any other string leaves all
   * four offsets at 0, so every channel then reads the top-left pixel of each 2x2 cell.
   */
  private String cfaPattern;
  /**
   * Multiplier on a channel's estimated noise: a flattened dark sample above baseline + hotSigma ×
   * noise is marked as a hot pixel.
   */
  private double hotSigma;
  /**
   * Fraction of a channel's flat level below which a flat pixel is marked 0, for example 0.5 with
   * a level of 20000 gives a limit of 10000.
   */
  private double scaleFactor;
  /**
   * Selects the dark analysis; it is tested before fromMasterFlat, so when both flags are true
   * only the dark path runs.
   */
  private boolean fromMasterDark;
  /**
   * Selects the flat analysis only when fromMasterDark is false; with both flags false the map
   * stays at 127 everywhere and the image is still returned.
   */
  private boolean fromMasterFlat;
  /**
   * Dark path only: replaces the single median background with a
   * median/horizontal/median/horizontal/median chain and adds the column scan after hot pixel
   * marking in every channel.
   */
  private boolean rejectBadColumns;
  /**
   * Number of lower semi-deviations below the baseline that seven stacked plane samples must all
   * fall under for their column to be marked 0.
   */
  private double coldColumnKappa;
  /**
   * Number of upper semi-deviations above the baseline that seven stacked plane samples must all
   * exceed for their column to be marked 255.
   */
  private double hotColumnKappa;
  final CalibrationPanel owner;

  /**
   * Stores references to the arguments as given, without copying the frames array; the heavy work
   * happens later on the worker thread.
   */
  BadPixelMapCfaCreator(CalibrationPanel owner, Object[] frames, String cfaPattern, double hotSigma, double scaleFactor, boolean fromMasterDark, boolean fromMasterFlat, boolean rejectBadColumns, double coldColumnKappa, double hotColumnKappa) {
    this.owner = owner;
    this.frames = frames;
    this.cfaPattern = cfaPattern;
    this.hotSigma = hotSigma;
    this.scaleFactor = scaleFactor;
    this.fromMasterDark = fromMasterDark;
    this.fromMasterFlat = fromMasterFlat;
    this.rejectBadColumns = rejectBadColumns;
    this.coldColumnKappa = coldColumnKappa;
    this.hotColumnKappa = hotColumnKappa;
  }
  
  /**
   * Runs the whole analysis and returns an image the same size as frames[1], or null at the first
   * cancellation check that fires. The four channels of the dark path go through the same sequence
   * of extract, background filter, flatten, clip, noise estimate and threshold, so a change to one
   * channel block usually has to be mirrored in the other three.
   */
  protected BufferedImage createBadPixelMap() {
    if (isCancelled()) { return null;

    }
    // Progress messages are written to the console panel and repeated with identical text to the
    // progress dialog through sendToConsole.
    ConsolePanel.writeLine("2) CALIBRATE: starting BadPixelMap creator for CFA frame...");
    ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: starting BadPixelMap creator for CFA frame...",null,0,0);

    // Size comes from frames[1]; the 2x2 stepping below relies on even width and height so that
    // each cell's +1 and +width offsets stay inside the array.
    int width = ((BufferedImage)this.frames[1]).getWidth();
    int height = ((BufferedImage)this.frames[1]).getHeight();
    // Each channel plane holds pixelCount / 4 samples, for example 6000 × 4000 gives 24,000,000
    // pixels and 6,000,000 samples per channel.
    int pixelCount = width * height;
    
    // Pattern-dependent offsets of each channel within a 2x2 CFA cell
    int redOffset = 0, green1Offset = 0, green2Offset = 0, blueOffset = 0;

    // get indices for different channels
    if (this.cfaPattern.equals("RGGB")) {
      // Offsets are relative to a cell's top-left pixel in the row-major array, where +1 is the
      // right neighbour and +width the pixel below. Example with RGGB, width 6 and a cell at x=2,
      // y=4: the base is 26, so red is 26, green1 27, green2 32 and blue 33.
      redOffset = 0; green1Offset = 1; green2Offset = width; blueOffset = width + 1;
    }
    else {
      if (this.cfaPattern.equals("GBRG")) {
        // GBRG puts red bottom-left and blue top-right, so red uses +width and blue +1, and green2
        // is the cell's top-left pixel.
        redOffset = width; green1Offset = width + 1; green2Offset = 0; blueOffset = 1;
      }
      else {
        if (this.cfaPattern.equals("BGGR")) {
          // BGGR mirrors RGGB: blue sits at the base and red at +width+1.
          redOffset = width + 1; green1Offset = width; green2Offset = 1; blueOffset = 0;
        }
        else {
          if (this.cfaPattern.equals("GRBG")) {
            // GRBG: red is the top-right pixel, blue the bottom-left, and green1 the top-left.
            redOffset = 1; green1Offset = 0; green2Offset = width + 1; blueOffset = width;
          }
        }
      }
    }

    // get the raw data of the CFA master frame
    double[] cfaData = new double[pixelCount];
    ((BufferedImage)this.frames[1]).getRaster().getSamples(0, 0, width, height, 0, cfaData);    

    // per-channel levels of the MasterFlat, used for cold/defect pixel detection
    double redsigma = 0;
    double green1sigma = 0;
    double green2sigma = 0;
    double bluesigma = 0;

    // start with a neutral value for every pixel of the bad pixel map
    double[] badPixelMap = new double[pixelCount];
    // Every pixel starts at 127, so any pixel that no later step sets to 0 or 255 keeps a value
    // distinct from both marks.
    for (int p = 0; p < pixelCount; p++) {
      // Cancellation is checked once per pixel during this fill.
      if (isCancelled()) {return null;
      }
      badPixelMap[p] = 127.0D;
    }

    if (isCancelled()) { return null;
    }
    
    // The dark path handles red, green1, green2 and blue in that order, and each channel writes
    // its marks back only at its own full-resolution sites.
    if (this.fromMasterDark == true) {
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: " + (!this.rejectBadColumns ? "detecting hot pixels from MasterDark..." : "detecting hot pixels and bad columns from MasterDark..."));
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: " + (!this.rejectBadColumns ? "detecting hot pixels from MasterDark..." : "detecting hot pixels and bad columns from MasterDark..."),null,0,0);
      
      // Channel planes are treated as halfWidth × halfHeight images by the filters and the noise
      // worker; for even dimensions that equals pixelCount / 4 samples.
      int halfWidth = width / 2;
      int halfHeight = height / 2;
      double[] redsample = new double[pixelCount / 4];
      int redCount = 0;
      // Sub-sampling is row-major over cells: sample k holds cell (x/2, y/2) with k = x/2 + (y/2)
      // × halfWidth, the same index the column scan rebuilds later.
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          redsample[redCount] = cfaData[(x + rowOffset + redOffset)];
          redCount++;
        }
      }
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : filtering masterdark Red channel 9x with a 9x9 median filter...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : filtering masterdark Red channel 9x with a 9x9 median filter...",null,0,0);
      
      // The filter gets a copy so that redsample stays untouched for the flattening step, which
      // subtracts the filtered background from the original samples.
      double[] medianarray = MatrixOperations.copyDoubles(redsample);
      // A 9x9 median over the half-size red plane serves as the local background; the same window
      // size is used for every median stage in every channel.
      MedianFilterWorker2 medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
      // The filter is submitted to a shared pool and polled rather than awaited, so this worker
      // can still react to its own cancellation while the filter runs.
      WorkerPools.filterPool.submit(medianFilterWorker); 
      // Polls every 50 ms and swallows an interrupt from sleep, so the loop simply continues. On
      // cancellation the child filter is cancelled and its buffers released before null is
      // returned.
      while (!medianFilterWorker.isDone()) {
        try { Thread.sleep(50L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          medianFilterWorker.cancel(true);
          medianFilterWorker.releaseBuffers();
          medianarray = null;
          return null;
        }
      }
      
      try
      {
        // get() is called only to surface failures: an ExecutionException shows a dialog and
        // cancels this worker, and the isCancelled check below turns that into a null result. The
        // filtered plane itself is read through getResult.
        medianFilterWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      medianarray = medianFilterWorker.getResult();
      medianFilterWorker.releaseBuffers();
      medianFilterWorker = null;
      if (isCancelled()) { return null;
      }
      
      // In bad column mode the background comes from five stages: median, horizontal 50, median,
      // horizontal 50, median, each consuming the array produced by the stage before it.
      if (this.rejectBadColumns) { 
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Red channel : additional filtering with a horizontal median filter for improved bad column detection, first run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Red channel : additional filtering with a horizontal median filter for improved bad column detection, first run...",null,0,0);
        
        // Horizontal stage with size 50 on the half-size plane; unlike the median worker, its
        // output comes back as the value of get() rather than through a separate result accessor.
        HorizontalDoubleFilter horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        // Cleared before get so that a failed stage leaves medianarray null instead of holding the
        // previous stage's array.
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        // Second 9x9 median, applied to the horizontally filtered plane.
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
        
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Red channel : additional filtering with a horizontal median filter for improved bad column detection, second run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Red channel : additional filtering with a horizontal median filter for improved bad column detection, second run...",null,0,0);
        
        // The second horizontal pass and the following third median repeat the first pair on that
        // pair's output.
        horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
        
      }
      
      // Median of the final background. It is added back during flattening so that the flattened
      // plane keeps the channel's overall level instead of centring on zero.
      double median = Statistics.median(medianarray, true);

      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Red channel: creating a flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Red channel: creating a flattened MasterDark...",null,0,0);
 
      // subtract the median filtered background and restore the overall level
      double[] redHpImage = new double[pixelCount / 4];
      // Flattening example: a sample of 130 with a local background of 110 and a background median
      // of 100 gives 120; any sample equal to its local background maps exactly to the median.
      for (int k = 0; k < pixelCount / 4; k++) {
        redHpImage[k] = (redsample[k] - medianarray[k] + median);
      }

      // sigma-clip the flattened MasterDark and take the median of the remaining samples
      double[] redSigmaArray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], redHpImage, 40, 3.0D, false, true);
      // The median of the clipped flattened samples is the channel baseline, and the hot pixel
      // target and both column limits are measured from it.
      double redgaussianupperlimit = Statistics.median(redSigmaArray, true);
      if (isCancelled()) { return null;
      }
      
      // analyse and estimate the amount of noise in this channel
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Red Channel: analysing noise in flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Red Channel: analysing noise in flattened MasterDark...",null,0,0);

      // Noise is estimated on the flattened red plane at half size, after the background has been
      // removed; the worker is polled every 100 ms, twice the filter polling interval.
      MultiResolutionNoiseWorker noiseWorker = new MultiResolutionNoiseWorker(null, redHpImage, halfWidth, halfHeight, 0, true);
      WorkerPools.noisePool.submit(noiseWorker); 
      while (!noiseWorker.isDone()) {
        try { Thread.sleep(100L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          noiseWorker.cancel(true);
          noiseWorker = null;
          return null;
        }
      }
      
      Object[] noiseEstimate = null;
      try
      {
        noiseEstimate = (Object[])noiseWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      noiseWorker = null;
      if (isCancelled()) { return null;
      }
      
      // Only element 0 of the first returned array is read as sigma. Hot target example: baseline
      // 100, hotSigma 5 and noise 2 give 110, so a flattened sample of 111 is marked 255 and one
      // of exactly 110 is not, because the test is strictly greater.
      double redsigmanoise = ((double[])noiseEstimate[0])[0];
      double redtarget = redgaussianupperlimit + this.hotSigma * redsigmanoise;

      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Red channel: detecting hot pixels...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Red channel: detecting hot pixels...",null,0,0);
     
      // Walks the cells in the same order as the extraction loop, so redHotIndex lines up with
      // each cell's red pixel at x + rowOffset + redOffset.
      int redHotIndex = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          int pixel = x + rowOffset + redOffset;
          if (redHpImage[redHotIndex] > redtarget) badPixelMap[pixel] = 255.0D;
          redHotIndex++;
        }
      }

      if (this.rejectBadColumns) {
        // Both semi-deviations are taken about the baseline from the clipped samples and then
        // divided by 0.974; the lower one sets the cold limit and the upper one the hot limit, so
        // the two limits need not be symmetric.
        double lowerDeviation = Statistics.lowerSemiDeviation(redSigmaArray, redgaussianupperlimit, false);
        double upperDeviation = Statistics.upperSemiDeviation(redSigmaArray, redgaussianupperlimit, false);
        lowerDeviation /= 0.974D;
        upperDeviation /= 0.974D;

        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Red Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Red Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Red Channel: using a  hot column kappa of: " + this.hotColumnKappa);
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Red Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Red Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Red Channel: using a  hot column kappa of: " + this.hotColumnKappa,null,0,0);
        
        // Example: baseline 100, upper deviation 4 and hotColumnKappa 3 give a hotLimit of 112;
        // lower deviation 5 and coldColumnKappa 2 give a coldLimit of 90.
        double hotLimit = redgaussianupperlimit + this.hotColumnKappa * upperDeviation;
        double coldLimit = redgaussianupperlimit - this.coldColumnKappa * lowerDeviation;
        // a column is marked when a sample and its three neighbours above and below all exceed the limit
        for (int x = 0; x < width; x += 2) {
          // y runs from 6 up to height - 7 so that the reads at y - 6 and y + 6 stay inside the
          // plane; with height 20, y takes 6, 8, 10 and 12, and y = 12 reads half-row 9, the last
          // of 10.
          for (int y = 6; y < height - 6; y += 2) {
            if (isCancelled()) {
              return null;
            }
            int rowOffset = width * y;
            double up3;
            double up2;
            double up1;
            double down1;
            double down2;
            double down3;
            // The cold test comes first: the centre sample and the three plane rows above and
            // below it in the same plane column, seven samples in all, must each be below
            // coldLimit.
            if (redHpImage[(x / 2 + y / 2 * halfWidth)] < coldLimit) {
              up3 = redHpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = redHpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = redHpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = redHpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = redHpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = redHpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 < coldLimit) && (down1 < coldLimit) && (up2 < coldLimit) && (down2 < coldLimit) && (up3 < coldLimit) && (down3 < coldLimit)) {
                // A matched column is written over full-resolution rows 2 to height - 3 at the red
                // offset, overwriting earlier hot pixel marks there. The break then ends the scan
                // of this column, so its remaining rows are not examined.
                for (int row = 2; row < height - 2; row++) {
                  badPixelMap[(x + row * width + redOffset)] = 0.0D;
                }
                break;
              }
            }
            // The hot test runs only if the cold test at this y did not match, and both tests
            // break on a match, so a column receives at most one column mark.
            if (redHpImage[(x / 2 + y / 2 * halfWidth)] > hotLimit) {
              up3 = redHpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = redHpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = redHpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = redHpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = redHpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = redHpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 > hotLimit) && (down1 > hotLimit) && (up2 > hotLimit) && (down2 > hotLimit) && (up3 > hotLimit) && (down3 > hotLimit)) {
                for (int row = 2; row < height - 2; row++) {
                  badPixelMap[(x + row * width + redOffset)] = 255.0D;
                }
                break;
              }
            }
          }
        }
        
      }

      // Green1 is extracted with the same cell walk, using green1Offset in place of redOffset.
      double[] green1sample = new double[pixelCount / 4];
      int green1Count = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          green1sample[green1Count] = cfaData[(x + rowOffset + green1Offset)];
          green1Count++;
        }
      }

      // medianarray is reassigned to a fresh green1 copy, so from here on it no longer refers to
      // the red background.
      medianarray = MatrixOperations.copyDoubles(green1sample);
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : filtering masterdark Green1 channel 9x with a 9x9 median filter...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : filtering masterdark Green1 channel 9x with a 9x9 median filter...",null,0,0);
    
      medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
      WorkerPools.filterPool.submit(medianFilterWorker); 
      while (!medianFilterWorker.isDone()) {
        try { Thread.sleep(50L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          medianFilterWorker.cancel(true);
          medianFilterWorker.releaseBuffers();
          medianarray = null;
          return null;
        }
      }
      
      try
      {
        medianFilterWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      // The median result becomes the green1 background even when rejectBadColumns is false; the
      // block below only refines it further.
      medianarray = medianFilterWorker.getResult();
      medianFilterWorker.releaseBuffers();
      medianFilterWorker = null;
      
      // The same five-stage chain as for red, with horizontal size 50 and 9x9 medians.
      if (this.rejectBadColumns) { 
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Green1 channel : additional filtering with a horizontal median filter for improved bad column detection, first run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Green1 channel : additional filtering with a horizontal median filter for improved bad column detection, first run...",null,0,0);
        
        HorizontalDoubleFilter horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
        
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Green1 channel : additional filtering with a horizontal median filter for improved bad column detection, second run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Green1 channel : additional filtering with a horizontal median filter for improved bad column detection, second run...",null,0,0);
        
        horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
      }
      
      // median is reused from the red channel and now holds the green1 background median.
      median = Statistics.median(medianarray, true);

      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green1 channel: creating a flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green1 channel: creating a flattened MasterDark...",null,0,0);
 
      double[] green1HpImage = new double[pixelCount / 4];
      for (int k = 0; k < pixelCount / 4; k++) {
        // Each green site gets its own background and level, so a difference between the two green
        // sites of a cell does not shift the other site's thresholds.
        green1HpImage[k] = (green1sample[k] - medianarray[k] + median);
      }
      
      // sigma-clip the flattened MasterDark and take the median of the remaining samples
      double[] green1SigmaArray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], green1HpImage, 40, 3.0D, false, true);
      // The green1 baseline is compared only against green1 samples later.
      double green1gaussianupperlimit = Statistics.median(green1SigmaArray, true);
      if (isCancelled()) { return null;
      }

      // analyse and estimate the amount of noise in this channel
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green1 Channel: analysing noise in flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green1 Channel: analysing noise in flattened MasterDark...",null,0,0);
 
      // The noiseWorker variable is reused; the red worker reference was set to null once its
      // estimate had been read.
      noiseWorker = new MultiResolutionNoiseWorker(null, green1HpImage, halfWidth, halfHeight, 0, true);
      WorkerPools.noisePool.submit(noiseWorker); 
      while (!noiseWorker.isDone()) {
        try { Thread.sleep(100L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          noiseWorker.cancel(true);
          noiseWorker = null;
          return null;
        }
      }
      
      noiseEstimate = null;
      try
      {
        noiseEstimate = (Object[])noiseWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      noiseWorker = null;
      if (isCancelled()) { return null;
      }
      
      // Green1 uses the shared hotSigma with its own baseline and noise, for example baseline 80,
      // noise 3 and hotSigma 5 give a target of 95.
      double green1sigmanoise = ((double[])noiseEstimate[0])[0];
      double green1target = green1gaussianupperlimit + this.hotSigma * green1sigmanoise;

      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green1 channel: detecting hot pixels...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green1 channel: detecting hot pixels...",null,0,0);
 
      // The index advances in step with the extraction order and maps back to the image through
      // green1Offset.
      int green1HotIndex = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          int pixel = x + rowOffset + green1Offset;
          if (green1HpImage[green1HotIndex] > green1target) badPixelMap[pixel] = 255.0D;
          green1HotIndex++;
        }
      }

      if (this.rejectBadColumns) {
        // Green1 column limits use the red formulas applied to green1SigmaArray and the green1
        // baseline.
        double lowerDeviation = Statistics.lowerSemiDeviation(green1SigmaArray, green1gaussianupperlimit, false);
        double upperDeviation = Statistics.upperSemiDeviation(green1SigmaArray, green1gaussianupperlimit, false);
        lowerDeviation /= 0.974D;
        upperDeviation /= 0.974D;
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green1 Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a  hot column kappa of: " + this.hotColumnKappa);
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green1 Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a  hot column kappa of: " + this.hotColumnKappa,null,0,0);
 
        double hotLimit = green1gaussianupperlimit + this.hotColumnKappa * upperDeviation;
        double coldLimit = green1gaussianupperlimit - this.coldColumnKappa * lowerDeviation;
        // x steps over cell columns, and the plane column is x/2; for RGGB, green1Offset 1 places
        // a marked column on image column x + 1.
        for (int x = 0; x < width; x += 2) {
          for (int y = 6; y < height - 6; y += 2) {
            if (isCancelled()) {
              return null;
            }
            int rowOffset = width * y;
            double up3;
            double up2;
            double up1;
            double down1;
            double down2;
            double down3;
            if (green1HpImage[(x / 2 + y / 2 * halfWidth)] < coldLimit) {
              up3 = green1HpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = green1HpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = green1HpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = green1HpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = green1HpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = green1HpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 < coldLimit) && (down1 < coldLimit) && (up2 < coldLimit) && (down2 < coldLimit) && (up3 < coldLimit) && (down3 < coldLimit)) {
                for (int row = 2; row < height - 2; row++) {
                  // Writes go to x + row × width + green1Offset; with BGGR, where that offset is
                  // width, the column shifts one row down and covers rows 3 to height - 2.
                  badPixelMap[(x + row * width + green1Offset)] = 0.0D;
                }
                break;
              }
            }
            if (green1HpImage[(x / 2 + y / 2 * halfWidth)] > hotLimit) {
              up3 = green1HpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = green1HpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = green1HpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = green1HpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = green1HpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = green1HpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 > hotLimit) && (down1 > hotLimit) && (up2 > hotLimit) && (down2 > hotLimit) && (up3 > hotLimit) && (down3 > hotLimit)) {
                for (int row = 2; row < height - 2; row++) {
                  badPixelMap[(x + row * width + green1Offset)] = 255.0D;
                }
                break;
              }
            }
          }
        }
      }

      // Green2 reads the other green site of each cell, for RGGB the pixel at +width directly
      // below red.
      double[] green2sample = new double[pixelCount / 4];
      int green2Count = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          green2sample[green2Count] = cfaData[(x + rowOffset + green2Offset)];
          green2Count++;
        }
      }

      medianarray = MatrixOperations.copyDoubles(green2sample);
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : filtering masterdark Green2 channel 9x with a 9x9 median filter...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : filtering masterdark Green2 channel 9x with a 9x9 median filter...",null,0,0);
    
      medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
      WorkerPools.filterPool.submit(medianFilterWorker); 
      while (!medianFilterWorker.isDone()) {
        try { Thread.sleep(50L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          medianFilterWorker.cancel(true);
          medianFilterWorker.releaseBuffers();
          medianarray = null;
          return null;
        }
      }
      
      try
      {
        medianFilterWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      medianarray = medianFilterWorker.getResult();
      medianFilterWorker.releaseBuffers();
      medianFilterWorker = null;
      
      // The same background chain again; the filter sizes are written out literally in each
      // channel block, so a change must be made in all four.
      if (this.rejectBadColumns) { 
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Green2 channel : additional filtering with a horizontal median filter for improved bad column detection, first run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Green2 channel : additional filtering with a horizontal median filter for improved bad column detection, first run...",null,0,0);
        
        HorizontalDoubleFilter horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
        
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Green2 channel : additional filtering with a horizontal median filter for improved bad column detection, second run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Green2 channel : additional filtering with a horizontal median filter for improved bad column detection, second run...",null,0,0);
 
        horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
      }
      
      // median now holds the green2 background median.
      median = Statistics.median(medianarray, true);
      
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green2 channel: creating a flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green2 channel: creating a flattened MasterDark...",null,0,0);
 
      double[] green2HpImage = new double[pixelCount / 4];
      for (int k = 0; k < pixelCount / 4; k++) {
        // Example: a sample of 95 with a background of 97 and a median of 96 flattens to 94,
        // slightly below the level of its neighbourhood.
        green2HpImage[k] = (green2sample[k] - medianarray[k] + median);
      }
      
      // sigma-clip the flattened MasterDark and take the median of the remaining samples
      double[] green2SigmaArray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], green2HpImage, 40, 3.0D, false, true);
      // Green2 baseline, taken from the clipped flattened green2 plane.
      double green2gaussianupperlimit = Statistics.median(green2SigmaArray, true);
      if (isCancelled()) { return null;
      }

      // analyse and estimate the amount of noise in this channel
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green2 Channel: analysing noise in flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green2 Channel: analysing noise in flattened MasterDark...",null,0,0);
      
      // Noise for green2 is estimated on its own flattened plane, so each green site gets its own
      // sigma.
      noiseWorker = new MultiResolutionNoiseWorker(null, green2HpImage, halfWidth, halfHeight, 0, true);
      WorkerPools.noisePool.submit(noiseWorker); 
      while (!noiseWorker.isDone()) {
        try { Thread.sleep(100L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          noiseWorker.cancel(true);
          noiseWorker = null;
          return null;
        }
      }
      
      noiseEstimate = null;
      try
      {
        noiseEstimate = (Object[])noiseWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      noiseWorker = null;
      if (isCancelled()) { return null;
      }
      
      // As for the other channels, only element 0 of the first returned array is read as sigma.
      double green2sigmanoise = ((double[])noiseEstimate[0])[0];
      double green2target = green2gaussianupperlimit + this.hotSigma * green2sigmanoise;

      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green2 channel: detecting hot pixels...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green2 channel: detecting hot pixels...",null,0,0);
 
      // Green2 hot marks are set before the green2 column scan, so a column mark can later
      // overwrite them.
      int green2HotIndex = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          int pixel = x + rowOffset + green2Offset;
          if (green2HpImage[green2HotIndex] > green2target) badPixelMap[pixel] = 255.0D;
          green2HotIndex++;
        }
      }

      if (this.rejectBadColumns) {
        // Green2 limits follow the red formulas, using green2SigmaArray and the green2 baseline.
        double lowerDeviation = Statistics.lowerSemiDeviation(green2SigmaArray, green2gaussianupperlimit, false);
        double upperDeviation = Statistics.upperSemiDeviation(green2SigmaArray, green2gaussianupperlimit, false);
        lowerDeviation /= 0.974D;
        upperDeviation /= 0.974D;
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green1 Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a  hot column kappa of: " + this.hotColumnKappa);
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green1 Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a  hot column kappa of: " + this.hotColumnKappa,null,0,0);

        double hotLimit = green2gaussianupperlimit + this.hotColumnKappa * upperDeviation;
        double coldLimit = green2gaussianupperlimit - this.coldColumnKappa * lowerDeviation;
        // At each y the cold test is evaluated before the hot test, and the first run that matches
        // ends the scan of that column.
        for (int x = 0; x < width; x += 2) {
          for (int y = 6; y < height - 6; y += 2) {
            if (isCancelled()) {
              return null;
            }
            int rowOffset = width * y;
            double up3;
            double up2;
            double up1;
            double down1;
            double down2;
            double down3;
            if (green2HpImage[(x / 2 + y / 2 * halfWidth)] < coldLimit) {
              up3 = green2HpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = green2HpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = green2HpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = green2HpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = green2HpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = green2HpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 < coldLimit) && (down1 < coldLimit) && (up2 < coldLimit) && (down2 < coldLimit) && (up3 < coldLimit) && (down3 < coldLimit)) {
                for (int row = 2; row < height - 2; row++) {
                  // For GBRG green2Offset is 0, so the written column is image column x itself,
                  // rows 2 to height - 3.
                  badPixelMap[(x + row * width + green2Offset)] = 0.0D;
                }
                break;
              }
            }
            if (green2HpImage[(x / 2 + y / 2 * halfWidth)] > hotLimit) {
              up3 = green2HpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = green2HpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = green2HpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = green2HpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = green2HpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = green2HpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 > hotLimit) && (down1 > hotLimit) && (up2 > hotLimit) && (down2 > hotLimit) && (up3 > hotLimit) && (down3 > hotLimit)) {
                for (int row = 2; row < height - 2; row++) {
                  badPixelMap[(x + row * width + green2Offset)] = 255.0D;
                }
                break;
              }
            }
          }
        }
      }

      // Blue is the last channel, and after it the map holds hot and column marks for all four
      // sites.
      double[] bluesample = new double[pixelCount / 4];
      int blueCount = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          bluesample[blueCount] = cfaData[(x + rowOffset + blueOffset)];
          blueCount++;
        }
      }

      medianarray = MatrixOperations.copyDoubles(bluesample);
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : filtering masterdark Blue channel 9x with a 9x9 median filter...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : filtering masterdark Blue channel 9x with a 9x9 median filter...",null,0,0);
    
      medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
      WorkerPools.filterPool.submit(medianFilterWorker); 
      while (!medianFilterWorker.isDone()) {
        try { Thread.sleep(50L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          medianFilterWorker.cancel(true);
          medianFilterWorker.releaseBuffers();
          medianarray = null;
          return null;
        }
      }
      
      try
      {
        medianFilterWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      medianarray = medianFilterWorker.getResult();
      medianFilterWorker.releaseBuffers();
      medianFilterWorker = null;
      
      // The blue background chain uses the same five stages as the other channels.
      if (this.rejectBadColumns) { 
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Blue channel : additional filtering with a horizontal median filter for improved bad column detection, first run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Blue channel : additional filtering with a horizontal median filter for improved bad column detection, first run...",null,0,0);
        
        HorizontalDoubleFilter horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
        
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA : Blue channel : additional filtering with a horizontal median filter for improved bad column detection, second run...");
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA : Blue channel : additional filtering with a horizontal median filter for improved bad column detection, second run...",null,0,0);
 
        horizontalDoubleFilter = new HorizontalDoubleFilter(medianarray, halfWidth, halfHeight, 50);
        WorkerPools.filterPool.submit(horizontalDoubleFilter); 
        while (!horizontalDoubleFilter.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            horizontalDoubleFilter.cancel(true);
            horizontalDoubleFilter.release();
            horizontalDoubleFilter = null;
            return null;
          }
        }
        
        medianarray = null;
        try
        {
          medianarray = (double[])horizontalDoubleFilter.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        horizontalDoubleFilter.release();
        horizontalDoubleFilter = null;
        
        medianFilterWorker = new MedianFilterWorker2(medianarray, halfWidth, halfHeight, 9, 9, false);
        WorkerPools.filterPool.submit(medianFilterWorker); 
        while (!medianFilterWorker.isDone()) {
          try { Thread.sleep(50L);
          } catch (InterruptedException ie) {}
          if (isCancelled()) {
            medianFilterWorker.cancel(true);
            medianFilterWorker.releaseBuffers();
            medianarray = null;
            return null;
          }
        }
        
        try
        {
          medianFilterWorker.get();
        } catch (InterruptedException ie) { cancel(true);
        } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MedianDoubleFilter"));
          cancel(true);
        } catch (CancellationException ce) { cancel(true); }
        medianarray = medianFilterWorker.getResult();
        medianFilterWorker.releaseBuffers();
        medianFilterWorker = null;
        if (isCancelled()) { return null;
        }
      }
      
      // median4 plays for blue the role that median played for the other channels.
      double median4 = Statistics.median(medianarray, true);
      
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Blue channel: creating a flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Blue channel: creating a flattened MasterDark...",null,0,0);
 
      double[] blueHpImage = new double[pixelCount / 4];
      for (int k = 0; k < pixelCount / 4; k++) {
        // The flattened blue plane corresponds one to one with bluesample.
        blueHpImage[k] = (bluesample[k] - medianarray[k] + median4);
      }
      
      // sigma-clip the flattened MasterDark and take the median of the remaining samples
      double[] blueSigmaArray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], blueHpImage, 40, 3.0D, false, true);
      // Blue baseline, taken from the clipped flattened blue plane.
      double bluegaussianupperlimit = Statistics.median(blueSigmaArray, true);
      
      // analyse and estimate the amount of noise in this channel
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Blue Channel: analysing noise in flattened MasterDark...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Blue Channel: analysing noise in flattened MasterDark...",null,0,0);

      noiseWorker = new MultiResolutionNoiseWorker(null, blueHpImage, halfWidth, halfHeight, 0, true);
      WorkerPools.noisePool.submit(noiseWorker); 
      while (!noiseWorker.isDone()) {
        try { Thread.sleep(100L);
        } catch (InterruptedException ie) {}
        if (isCancelled()) {
          noiseWorker.cancel(true);
          noiseWorker = null;
          return null;
        }
      }
     
      Object[] bluenoiseEstimate = null;
      try
      {
        bluenoiseEstimate = (Object[])noiseWorker.get();
      } catch (InterruptedException ie) { cancel(true);
      } catch (ExecutionException ee) { WorkerErrorDialog.showWorkerError(ee, new String("MultiResolutionSupportGaussianNoiseEstimateWorker"));
        cancel(true);
      } catch (CancellationException ce) { cancel(true); }
      noiseWorker = null;
      if (isCancelled()) { return null;
      }
      
      // bluenoiseEstimate is a separate variable but is read the same way, with element 0 of the
      // first array taken as sigma.
      double[] bluesigmanoiseArray = (double[])bluenoiseEstimate[0];
      double bluesigmanoise = bluesigmanoiseArray[0];
      // Example: baseline 120, hotSigma 4 and noise 2.5 give a blue target of 130.
      double bluetarget = bluegaussianupperlimit + this.hotSigma * bluesigmanoise;

      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Blue channel: detecting hot pixels...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Blue channel: detecting hot pixels...",null,0,0);
 
      int blueHotIndex = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          int pixel = x + rowOffset + blueOffset;
          if (blueHpImage[blueHotIndex] > bluetarget) badPixelMap[pixel] = 255.0D;
          blueHotIndex++;
        }
      }
      
      if (this.rejectBadColumns) {
        // Blue column limits use the red formulas with blueSigmaArray and the blue baseline.
        double lowerDeviation = Statistics.lowerSemiDeviation(blueSigmaArray, bluegaussianupperlimit, false);
        double upperDeviation = Statistics.upperSemiDeviation(blueSigmaArray, bluegaussianupperlimit, false);
        lowerDeviation /= 0.974D;
        upperDeviation /= 0.974D;
        ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap: Green1 Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a  hot column kappa of: " + this.hotColumnKappa);
        ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap: Green1 Channel: rejecting bad columns..." + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a cold column kappa of: " + this.coldColumnKappa + System.lineSeparator() + "2) CALIBRATE: BadPixelMap: Green1 Channel: using a  hot column kappa of: " + this.hotColumnKappa,null,0,0);

        double hotLimit = bluegaussianupperlimit + this.hotColumnKappa * upperDeviation;
        double coldLimit = bluegaussianupperlimit - this.coldColumnKappa * lowerDeviation;
        for (int x = 0; x < width; x += 2) {
          for (int y = 6; y < height - 6; y += 2) {
            if (isCancelled()) {
              return null;
            }
            int rowOffset = width * y;
            double up3;
            double up2;
            double up1;
            double down1;
            double down2;
            double down3;
            if (blueHpImage[(x / 2 + y / 2 * halfWidth)] < coldLimit) {
              up3 = blueHpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = blueHpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = blueHpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = blueHpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = blueHpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = blueHpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 < coldLimit) && (down1 < coldLimit) && (up2 < coldLimit) && (down2 < coldLimit) && (up3 < coldLimit) && (down3 < coldLimit)) {
                for (int row = 2; row < height - 2; row++) {
                  // For RGGB blueOffset is width + 1, so the written column is image column x + 1,
                  // rows 3 to height - 2.
                  badPixelMap[(x + row * width + blueOffset)] = 0.0D;
                }
                break;
              }
            }
            if (blueHpImage[(x / 2 + y / 2 * halfWidth)] > hotLimit) {
              up3 = blueHpImage[(x / 2 + (y - 6) / 2 * halfWidth)];
              up2 = blueHpImage[(x / 2 + (y - 4) / 2 * halfWidth)];
              up1 = blueHpImage[(x / 2 + (y - 2) / 2 * halfWidth)];
              down1 = blueHpImage[(x / 2 + (y + 2) / 2 * halfWidth)];
              down2 = blueHpImage[(x / 2 + (y + 4) / 2 * halfWidth)];
              down3 = blueHpImage[(x / 2 + (y + 6) / 2 * halfWidth)];
              if ((up1 > hotLimit) && (down1 > hotLimit) && (up2 > hotLimit) && (down2 > hotLimit) && (up3 > hotLimit) && (down3 > hotLimit)) {
                for (int row = 2; row < height - 2; row++) {
                  badPixelMap[(x + row * width + blueOffset)] = 255.0D;
                }
                break;
              }
            }
          }
        }
      }      

      // End of the dark path; the flat branch below is skipped whenever this branch ran.
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: " + (!this.rejectBadColumns ? "finished detecting hot pixels from MasterDark..." : "finished detecting hot pixels and bad columns from MasterDark..."));
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: " + (!this.rejectBadColumns ? "finished detecting hot pixels from MasterDark..." : "finished detecting hot pixels and bad columns from MasterDark..."),null,0,0);
    }
    else if (this.fromMasterFlat == true) {
      
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: Red Channel: detecting cold/defect pixels from MasterFlat...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: Red Channel: detecting cold/defect pixels from MasterFlat...",null,0,0);
      // Flat path: each channel's sites are sampled with the same cell walk and clipped, and the
      // median of what remains becomes that channel's level.
      double[] sample = new double[pixelCount / 4];
      int index = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          sample[index] = cfaData[(x + rowOffset + redOffset)];
          index++;
        }
      }
      // Clipped with different arguments from the dark path; a level is taken only when more than
      // 4096 samples remain, otherwise it stays 0.
      double[] medianarray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], sample, 3, 3.0D, false, false);
      if ((medianarray != null) && (medianarray.length > 4096)) {
        // Example: if clipping leaves 5000 samples, redsigma is their median; with 4096 or fewer
        // it stays 0, and then the marking step below is skipped for every channel.
        redsigma = Statistics.median(medianarray, false);
      }

      // sample is dropped and a new array is allocated for each channel.
      sample  = null;
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: Green1 Channel: detecting cold/defect pixels from MasterFlat...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: Green1 Channel: detecting cold/defect pixels from MasterFlat...",null,0,0);
 
      sample = new double[pixelCount / 4];
      index = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          sample[index] = cfaData[(x + rowOffset + green1Offset)];
          index++;
        }
      }
      // Green1 gets its own level from its own sites, so the two greens can end up with different
      // limits.
      medianarray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], sample, 3, 3.0D, false, false);
      if ((medianarray != null) && (medianarray.length > 4096)) {
        green1sigma = Statistics.median(medianarray, false);
      }

      sample = null;
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: Green2 Channel: detecting cold/defect pixels from MasterFlat...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: Green2 Channel: detecting cold/defect pixels from MasterFlat...",null,0,0);
 
      sample = new double[pixelCount / 4];
      index = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          sample[index] = cfaData[(x + rowOffset + green2Offset)];
          index++;
        }
      }
      // Green2 level, with the same 4096-sample condition.
      medianarray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], sample, 3, 3.0D, false, false);
      if ((medianarray != null) && (medianarray.length > 4096)) {
        green2sigma = Statistics.median(medianarray, false);
      }

      sample = null;
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: Blue Channel: detecting cold/defect pixels from MasterFlat...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: Blue Channel: detecting cold/defect pixels from MasterFlat...",null,0,0);
    
      sample = new double[pixelCount / 4];
      index = 0;
      for (int y = 0; y < height; y += 2) {
        if (isCancelled()) {
          return null;
        }
        int rowOffset = width * y;
        for (int x = 0; x < width; x += 2) {
          sample[index] = cfaData[(x + rowOffset + blueOffset)];
          index++;
        }
      }
      // Blue level, the last of the four that must all be non-zero for marking to happen.
      medianarray = SigmaClipper.clipDoubleArray(TalbeVik.executors[1], sample, 3, 3.0D, false, false);
      if ((medianarray != null) && (medianarray.length > 4096)) {
        bluesigma = Statistics.median(medianarray, false);
      }

      sample = null;
      medianarray = null;
      ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: assigning cold/defect pixels from MasterFlat to Bad Pixel Map...");
      ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: assigning cold/defect pixels from MasterFlat to Bad Pixel Map...",null,0,0);
 
      // pixels below a fraction of their channel level are marked as cold/defect
      if ((redsigma != 0.0D) && (green1sigma != 0.0D) && (green2sigma != 0.0D) && (bluesigma != 0.0D)) {
        // Limit example: a level of 20000 with scaleFactor 0.5 gives 10000, so a raw value of 9000
        // at that site becomes 0, while exactly 10000 does not because the test is strict.
        double redLimit = redsigma * this.scaleFactor;
        double green1Limit = green1sigma * this.scaleFactor;
        double green2Limit = green2sigma * this.scaleFactor;
        double blueLimit = bluesigma * this.scaleFactor;
        for (int y = 0; y < height; y += 2) {
          if (isCancelled()) {
            return null;
          }
          int rowOffset = width * y;
          for (int x = 0; x < width; x += 2) {
            // Raw values in cfaData are compared directly; no background is removed on this path,
            // and each cell's four sites are tested against their own channel limits.
            int cellBase = x + rowOffset;
            int redPixel = cellBase + redOffset;
            int green1Pixel = cellBase + green1Offset;
            int green2Pixel = cellBase + green2Offset;
            int bluePixel = cellBase + blueOffset;
            if (cfaData[redPixel] < redLimit) { badPixelMap[redPixel] = 0.0D;
            }
            if (cfaData[green1Pixel] < green1Limit) { badPixelMap[green1Pixel] = 0.0D;
            }
            if (cfaData[green2Pixel] < green2Limit) { badPixelMap[green2Pixel] = 0.0D;
            }
            if (cfaData[bluePixel] < blueLimit) { badPixelMap[bluePixel] = 0.0D;
            }
          }
        }
      }
    }
    

    // Destroy the cfa data array
    cfaData = null;
    
    // Type 10 is BufferedImage.TYPE_BYTE_GRAY, so the values 0, 127 and 255 all fit the 8-bit
    // samples.
    BufferedImage image = new BufferedImage(width, height, 10);
    // setSamples takes the double array in row-major order, matching every index written above.
    image.getRaster().setSamples(0, 0, width, height, 0, badPixelMap);
    
    // Destroy the badPixelMap
    badPixelMap = null;
    
    ConsolePanel.writeLine("2) CALIBRATE: BadPixelMap CFA: finished detecting cold/defect pixels from MasterFlat...");
    ConsoleLogger.progressDialog.sendToConsole("writeLineToConsoleString",0,0,"2) CALIBRATE: BadPixelMap CFA: finished detecting cold/defect pixels from MasterFlat...",null,0,0);
   
    // This return always yields a non-null image; null results come only from the cancellation
    // exits above.
    return image;
  }
  
  /**
   * Runs on the event dispatch thread after the background work ends. get() is called only to
   * surface a failure: an ExecutionException opens the error dialog, while interruption and
   * cancellation are ignored, and the image is not used here.
   */
  @Override
  public void done() {
    try { get();
    } catch (InterruptedException ex) {}
    catch (ExecutionException ex) { WorkerErrorDialog.showWorkerError(ex, new String("BadPixelMapCFACreator"));
    } catch (CancellationException ex) {}
    // Cleared after get, so a finished worker no longer holds the input frames or the pattern.
    this.frames = null;
    this.cfaPattern = null;
  }
  
  /**
   * Background entry point; the image or null returned here becomes the worker's value for get().
   */
  @Override
  protected Object doInBackground() {
    return createBadPixelMap();
  }
}
