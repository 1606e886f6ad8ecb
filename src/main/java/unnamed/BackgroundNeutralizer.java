package unnamed;

import talbeVik.TalbeVik;

import java.awt.image.BufferedImage;

import javax.swing.SwingWorker;

//------------------------------------------------------------------------------
/**
 *  worker class for background calibration and neutralization
 */
//------------------------------------------------------------------------------ 

public class BackgroundNeutralizer extends SwingWorker {

	Object[] imageData;
	int bandCount;
	int imageWidth;
	private double backgroundLevel;	// the target level.
	private double[] channelLevels; // the estimated level in each channel.
	double scaleEstimate;
	double[] channelScales;
	
	/**
	 * Constructor for the BackgroundNeutralize thread method parameters
	 * @param imageData image data
	 */
    public BackgroundNeutralizer(Object[] imageData) {
    	
		this.imageData = imageData;
	}	
    //---------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected Object doInBackground(){
    	
    	return neutralizeBackground();
    }
    
    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    
    //---------------------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * method containing the neutralization tasks for the SwingWorker thread 
     * 
     * @return Object[] - the image data, or null if cancelled
     */
    protected Object[] neutralizeBackground() {
		
		if (this.isCancelled()) {
			return null;
		}	
		
		setProgress(1);
		
		bandCount = ((BufferedImage)imageData[1]).getRaster().getNumBands(); //number of color bands

		/* 
		 * scale each channel of an RGB image to a common background level,
		 * based on the location and scale estimates of the channels.
		 */

		if(bandCount == 3) {
			//get the image size
			int imageHeight = ((BufferedImage)imageData[1]).getHeight(); // == no of rows
			imageWidth = ((BufferedImage)imageData[1]).getWidth(); // == no of pixels in a row
			
			scaleEstimate = Statistics.maxPixelValue(imageData);
			
			String sourceFileName = TalbeVik.processingOptions[1];
			String targetFileName = TalbeVik.estimatorOptions[0];

			if (this.isCancelled()) {
				return null;
			}	
			setProgress(5);

			// 1. find the background reference for each of the channels
			
			LocationScaleEstimateWorker medianWorker = new LocationScaleEstimateWorker(imageData, 
					null, sourceFileName, targetFileName, false, -1, -1, -1, true, 8, null, true); //all channels
			
			WorkerPools.estimateExecutor.submit(medianWorker);	
			while (!medianWorker.isDone()){
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore){}
				if (this.isCancelled()) {
					medianWorker.cancel(true);
					medianWorker = null;
					return null;
				}	
				setProgress((int)(5 + 0.45 * medianWorker.getProgress()));
			}
			
			// Store the estimated background reference values for each channel.
			double[][] locScaleData = null;
			
			try {					
				locScaleData = (double[][])medianWorker.get(); //all channels
			} catch (InterruptedException e) {			
				this.cancel(true);
			} catch (java.util.concurrent.ExecutionException e) {
				WorkerErrorDialog.showWorkerError(e, new String("LokationAndScaleEstimateWorker"));

				this.cancel(true);
			} catch (java.util.concurrent.CancellationException e) {
				this.cancel(true);
			}
			medianWorker = null;
			
			// If the estimate failed, locScaleData is null and this line throws, as the cancel
			// above does not return.
			channelLevels = locScaleData[0]; //all channels
			locScaleData = null;
			
			if (this.isCancelled()) {
				return null;
			}
			
			// 2. calculate the scale of each channel relative to the highest channel level
			setProgress(50);		//progress of background calculation at 50%
			
			channelScales = new double[3];
			// Each channel is scaled up to the brightest background; levels 0.1, 0.2 and 0.25 give
			// factors 2.5, 1.25 and 1.0. A level of zero gives an infinite factor.
			backgroundLevel = maxValue(channelLevels);
			
			for (int k = 0; k < bandCount; k++) { //scale each channel to the highest level
				channelScales[k] = backgroundLevel / channelLevels[k]; 
			}
			
			//split the image rows into blocks for parallel processing
			final int parallelProcesses = TalbeVik.numberOfThreads;
			// Each block is one row taller than height divided by thread count, so the blocks
			// cover every row; the last is clipped to the height. With 100 rows and 8 threads the
			// blocks are 13 rows and the last spans 91 to 100.
			int blockSize = imageHeight / parallelProcesses;
			int blockHeight = blockSize +1;

			int[][] blockLimits = new int[parallelProcesses][2];
			
			for (int t = 0; t < parallelProcesses; ++t) { //populate the matrix containing the row indices
				blockLimits[t][0] = t * blockHeight;
				blockLimits[t][1] = t * blockHeight + blockHeight;
				if (blockLimits[t][1] > imageHeight) {
					blockLimits[t][1] = imageHeight;
				}
			}
			
			if (this.isCancelled()) {
				return null;
			}
			setProgress(55);		//calibration starting
			
			NeutralizeInBlockWorker[] calibrationWorker = new NeutralizeInBlockWorker[parallelProcesses];
			
			//start the block workers
			for (int k = 0; k < parallelProcesses; ++k) {
				// Block workers read this neutralizer's fields, so channelScales must be set
				// before they start.
				calibrationWorker[k] = new NeutralizeInBlockWorker(this, blockLimits[k][0], blockLimits[k][1]);	
				TalbeVik.blockExecutor.submit(calibrationWorker[k]);
			}
			
			//progress indication
			for (int k = 0; k < parallelProcesses; ++k) {
				while (!calibrationWorker[k].isDone()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ignore){}
					if (this.isCancelled()) {					
						
						for (int i = 0; i < calibrationWorker.length; ++i) {
							if(calibrationWorker[i] != null) {
								if (!calibrationWorker[i].isDone()){
									calibrationWorker[i].cancel(true);
								}
								calibrationWorker[i] = null;
								continue;
							}
							calibrationWorker[i] = null; 
						}
						
						calibrationWorker = null;
						return null;
					} 

					// Only the first block reports progress, mapped to 55 to 95 percent.
					if(k == 0) {
						/*
						 * progress from 55% to 95% for the calibration
						 */
						setProgress((int)(55 + 0.4 * calibrationWorker[k].getProgress()));
					}	
				}
				//dereference the large data arrays and threads for enabling the garbage collector to free the memory
				try {					
					calibrationWorker[k].get(); //wait for the worker thread to finish
					
					calibrationWorker[k] = null;
					continue;
				} catch (InterruptedException e) {			
					this.cancel(true);
				} catch (java.util.concurrent.ExecutionException e) {
					WorkerErrorDialog.showWorkerError(e, new String("NeutralizeInBlockWorker"));

					this.cancel(true);
				} catch (java.util.concurrent.CancellationException e) {
					this.cancel(true);
				}
			}
			calibrationWorker = null;
			blockLimits = null;
	
			channelLevels = null;

			if (this.isCancelled()) {
				return null;
			}
		}
				
		if (this.isCancelled()) {
			return null;
		}
		
		setProgress(100); //progress of background calculation at 100%
		
		return imageData;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * clamps a value to the range from 0 to highest
	 * 
	 * @param value value to clamp
	 * @param highest possible value to check against
	 * @return  double value
	 */
	
    static double clamp(double value, double highest) {
		
		if (0 > value) { 
			value = 0;
		}
		
		if (value > highest) {
			value = highest;
		}
		return value;
	}  
    
    //---------------------------------------------------------------------------------------------------------------------------------------------------------
	//**************************************************************************************
	// Return maximum element from array
	//**************************************************************************************
	
	private static double maxValue(double[] arr) {
		
		int len = arr.length;
		double max = arr[0];

		for (int i = 1; i < len; i++) {
			if (arr[i] > max) {
				max = arr[i];
			}
		}
		return max;
	}   
    @Override
    public void done() {

		try{
			get(); //the calibrated data
		} catch (InterruptedException ignore){
					
		} catch (java.util.concurrent.ExecutionException e) {
			WorkerErrorDialog.showWorkerError(e, new String("BackgroundNeutralizerWorker"));
			
		} catch (java.util.concurrent.CancellationException e) {
		}
	
		// References are dropped so the large image arrays can be garbage collected.
		imageData = null;
		channelLevels = null;
		channelScales = null;
    }

}
