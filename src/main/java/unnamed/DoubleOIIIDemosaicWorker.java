/*
 * Does the same two-sweep fill as the byte worker, but over the shared image's doubleData, passing
 * each result through clampToDouble. The constructor keeps the band two rows from each edge, and
 * doInBackground runs compute. The first sweep fills the elements beside the B and D positions by
 * gradient-weighted averaging, and the second sweep then uses them to build ratio-corrected values
 * at A, C and B. Cancellation is polled after each row pair, and any exception from compute
 * surfaces in done.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Void result and Void chunks: output goes straight into image.doubleData, and only progress 1 and
 * 100 is reported.
 */
class DoubleOIIIDemosaicWorker extends SwingWorker <Void, Void>
{
	/**
	 * Source of doubleData, doubleEpsilon, height, rowStride, cellSize and offsets for every index
	 * computed in compute.
	 */
	final DemosaicOIIIWorker image;
	
	/**
	 * Band of rows to process, start inclusive and end exclusive, after the constructor's
	 * clamping.
	 */
	private int startRow;
	private int endRow;

	/**
	 * Raises sr to 2 and lowers er to height-2. Rows advance by 2 from startRow, so the clamped
	 * start decides which row parity is visited, and a start at or past the end leaves compute
	 * with nothing to do.
	 */
	DoubleOIIIDemosaicWorker(DemosaicOIIIWorker m,int sr,int er)
	{
		super();
		image=m;
		startRow=sr;
		if(startRow<2)
		{
			startRow=2;
		}
		endRow=er;
		if(endRow>m.height-2)
		{
			endRow=m.height-2;
		}
	}
	
	
	
	// main computation
	protected Void compute()
	{
		if(isCancelled())
		{
			return(null);
		}
		
		int row;
		int col;
		
		double var1;
		double var2;
		double diagonalSum;
		
		double deltaH;
		double deltaV;
		double deltaSum;
		
		// Set before any work; it reaches 100 only if both sweeps finish uncancelled.
		setProgress(1);
		// first pass: gradient-weighted interpolation next to the B and D locations
		for(row=startRow;row<endRow;row+=2)
		{
			// Starts and stops two pixels (2*cellSize elements) from the row ends so the
			// ±2*cellSize reads stay within the row.
			for(col=2*image.cellSize;col<image.rowStride-2*image.cellSize;col+=2*image.cellSize)
			{
				
			    int indexB=image.rowStride*row+col+image.offsetB;
			    int indexC=image.rowStride*row+col+image.offsetC;
			    int indexA=image.rowStride*row+col+image.offsetA;
			    int indexD=image.rowStride*row+col+image.offsetD;
			    
				// the direction with the smaller gradient gets the larger weight
				deltaH=(Math.abs(image.doubleData[indexB-image.cellSize+1]-image.doubleData[indexB+image.cellSize+1])+Math.abs(2*image.doubleData[indexB]-
						image.doubleData[indexB-2*image.cellSize]-image.doubleData[indexB+2*image.cellSize]));
				// Vertical counterpart of deltaH: the neighbours one row above and below B, plus
				// B's second difference two rows away.
				deltaV=(Math.abs(image.doubleData[indexB-image.rowStride+1]-image.doubleData[indexB+image.rowStride+1])+Math.abs(2*image.doubleData[indexB]-
						image.doubleData[indexB-2*image.rowStride]-image.doubleData[indexB+2*image.rowStride]));
				deltaSum=deltaH+deltaV;
				// Handles the flat case where deltaSum is zero and the weighted division below
				// would be 0/0.
				if(deltaH==0 && deltaV==0)
				{
					// hue conservation in flat area
					image.doubleData[indexB+1]=DemosaicOIIIWorker.clampToDouble((image.doubleData[indexB-image.cellSize+1]+image.doubleData[indexB+image.cellSize+1]+image.doubleData[indexB-image.rowStride+1]+image.doubleData[indexB+image.rowStride+1])/(4.0),1);
								
				}
				else if(deltaH==0 && deltaV!=0)
				{
					image.doubleData[indexB+1]=DemosaicOIIIWorker.clampToDouble((image.doubleData[indexB-image.cellSize+1]+image.doubleData[indexB+image.cellSize+1])/(2.0),1);
				}
				else if(deltaH!=0 && deltaV==0)
				{
					image.doubleData[indexB+1]=DemosaicOIIIWorker.clampToDouble((image.doubleData[indexB-image.rowStride+1]+image.doubleData[indexB+image.rowStride+1])/(2.0),1);
				}
				else
				{
					// Weights swap with the gradients, so the direction with the smaller change
					// counts more: deltaH 0.1 and deltaV 0.3 give 0.75 of the horizontal average
					// plus 0.25 of the vertical one.
					image.doubleData[indexB+1]=DemosaicOIIIWorker.clampToDouble(( (deltaSum-deltaH)*((image.doubleData[indexB-image.cellSize+1]+image.doubleData[indexB+image.cellSize+1])/2.0) +
									  ((deltaSum-deltaV)*((image.doubleData[indexB-image.rowStride+1]+image.doubleData[indexB+image.rowStride+1])/2.0)) )/deltaSum,1);
				}
				
				// Repeats the scheme around D, reading and writing the element one before each
				// position instead of one after.
				deltaH=(Math.abs(image.doubleData[indexD-image.cellSize-1]-image.doubleData[indexD+image.cellSize-1])+Math.abs(2*image.doubleData[indexD]-
						image.doubleData[indexD-2*image.cellSize]-image.doubleData[indexD+2*image.cellSize]));
				deltaV=(Math.abs(image.doubleData[indexD-image.rowStride-1]-image.doubleData[indexD+image.rowStride-1])+Math.abs(2*image.doubleData[indexD]-
						image.doubleData[indexD-2*image.rowStride]-image.doubleData[indexD+2*image.rowStride]));
				deltaSum=deltaH+deltaV;
				if(deltaH==0&&deltaV==0)
				{
					image.doubleData[indexD-1]=DemosaicOIIIWorker.clampToDouble((image.doubleData[indexD-image.cellSize-1]+image.doubleData[indexD+image.cellSize-1]+image.doubleData[indexD-image.rowStride-1]+image.doubleData[indexD+image.rowStride-1])/(4.0),1);
				}
				else if(deltaH==0&&deltaV!=0)
				{
					image.doubleData[indexD-1]=DemosaicOIIIWorker.clampToDouble((image.doubleData[indexD-image.cellSize-1]+image.doubleData[indexD+image.cellSize-1])/(2.0),1);
				}
				else if(deltaH!=0&&deltaV==0)
				{
					image.doubleData[indexD-1]=DemosaicOIIIWorker.clampToDouble((image.doubleData[indexD-image.rowStride-1]+image.doubleData[indexD+image.rowStride-1])/2.0,1);
				}
				else
				{
					image.doubleData[indexD-1]=DemosaicOIIIWorker.clampToDouble(( (deltaSum-deltaH)*((image.doubleData[indexD-image.cellSize-1]+image.doubleData[indexD+image.cellSize-1])/2.0) +
							          (deltaSum-deltaV)*((image.doubleData[indexD-image.rowStride-1]+image.doubleData[indexD+image.rowStride-1])/2.0) )/deltaSum,1);
				}
			}
			// Polled once per row pair; returning here leaves earlier rows already modified.
			if(isCancelled())
			{
				return(null);
			}
		}
	
		// Unlike the byte version's fixed 1, epsilon comes from the image. Denominators stay
		// nonzero only if doubleEpsilon is positive and the data is non-negative.
		double epsilon=image.doubleEpsilon;
		// second pass: ratio-corrected interpolation from horizontal, vertical and diagonal neighbours
		for(row=startRow;row<endRow;row+=2)
		{
			for(col=2*image.cellSize;col<image.rowStride-2*image.cellSize;col+=2*image.cellSize)
			{
				
			    int indexB=image.rowStride*row+col+image.offsetB;
			    int indexC=image.rowStride*row+col+image.offsetC;
			    int indexA=image.rowStride*row+col+image.offsetA;
			    int indexD=image.rowStride*row+col+image.offsetD;
	
			    
			    // horizontal neighbours
				var1=image.doubleData[indexA-1*image.cellSize+1];
				var2=image.doubleData[indexA+1*image.cellSize+1];
				// Unlike the byte version, the correction uses a plain factor of 1.0, and epsilon
				// enters only the sums. With epsilon 0.01, var1 0.4, var2 0.6, A 0.3, left 0.2,
				// right 0.4: 0.4+0.1*1.01/0.61 ≈ 0.566 and 0.6-0.1*1.01/0.61 ≈ 0.434, averaging
				// 0.5.
				image.doubleData[indexA+1]=DemosaicOIIIWorker.clampToDouble(((var1+1.0*(image.doubleData[indexA]-image.doubleData[indexA-image.cellSize])/
						      (image.doubleData[indexA-image.cellSize]+image.doubleData[indexA+image.cellSize]+epsilon)*(var1+var2+epsilon))+
						      (var2+1.0*(image.doubleData[indexA]-image.doubleData[indexA+image.cellSize])/
						      (image.doubleData[indexA-image.cellSize]+image.doubleData[indexA+image.cellSize]+epsilon)*(var1+var2+epsilon)))/(2.0),1);
				
				// vertical neighbours
				var1=image.doubleData[indexC-image.rowStride+1];
				var2=image.doubleData[indexC+image.rowStride+1];
				// Same correction down the column at C, with rowStride in place of cellSize.
				image.doubleData[indexC+1]=DemosaicOIIIWorker.clampToDouble(((var1+1.0*(image.doubleData[indexC]-image.doubleData[indexC-image.rowStride])/
						      (image.doubleData[indexC-image.rowStride]+image.doubleData[indexC+image.rowStride]+epsilon)*(var1+var2+epsilon))+
						      (var2+1.0*(image.doubleData[indexC]-image.doubleData[indexC+image.rowStride])/
						      (image.doubleData[indexC-image.rowStride]+image.doubleData[indexC+image.rowStride]+epsilon)*(var1+var2+epsilon)))/(2.0),1);
				
				// diagonal neighbours, using the values filled in by the first pass
				var1=image.doubleData[indexB-image.cellSize-image.rowStride+2];
				var2=image.doubleData[indexB+image.cellSize+image.rowStride+2];
				// Corrects the up-left and down-right diagonal neighbours against indexB+1, the
				// element the first sweep filled.
				diagonalSum=(var1+1.0*(image.doubleData[indexB+1]-image.doubleData[indexB-image.cellSize-image.rowStride+1])/
					  (image.doubleData[indexB-image.cellSize-image.rowStride+1]+image.doubleData[indexB+image.cellSize+image.rowStride+1]+epsilon)*(var1+var2+epsilon))+
					  (var2+1.0*(image.doubleData[indexB+1]-image.doubleData[indexB+image.cellSize+image.rowStride+1])/
					  (image.doubleData[indexB-image.cellSize-image.rowStride+1]+image.doubleData[indexB+image.cellSize+image.rowStride+1]+epsilon)*(var1+var2+epsilon));
				var1=image.doubleData[indexB-image.cellSize+image.rowStride+2];
				var2=image.doubleData[indexB+image.cellSize-image.rowStride+2];
				// Adds the other diagonal pair and averages all four corrected values.
				image.doubleData[indexB+2]=DemosaicOIIIWorker.clampToDouble((diagonalSum+
					  (var1+1.0*(image.doubleData[indexB+1]-image.doubleData[indexB-image.cellSize+image.rowStride+1])/
					  (image.doubleData[indexB-image.cellSize+image.rowStride+1]+image.doubleData[indexB+image.cellSize-image.rowStride+1]+epsilon)*(var1+var2+epsilon))+
					  (var2+1.0*(image.doubleData[indexB+1]-image.doubleData[indexB+image.cellSize-image.rowStride+1])/
					  (image.doubleData[indexB-image.cellSize+image.rowStride+1]+image.doubleData[indexB+image.cellSize-image.rowStride+1]+epsilon)*(var1+var2+epsilon)))/4.0,1);
				
			}
			if(isCancelled())
			{
				return(null);
			}
		}

		if(isCancelled())
		{
			return(null);
		}
		setProgress(100);
		return(null);
	}
	
	
	@Override
	public void done()
	{
		// get() surfaces a failure in compute as an ExecutionException, shown with this class
		// name; cancellation and interruption are ignored. done runs on the Swing event thread.
		try
		{
			get();
		}
		catch (InterruptedException e)
		{
			// ignore
		}
		catch (ExecutionException e)
		{
			WorkerErrorDialog.showWorkerError(e,new String("DoubleOIIIDemosaicWorker"));
		}
		catch (CancellationException e)
		{
			// ignore
		}
	}
	
	// Main task. Must be in Worker subclass.
	@Override
	protected Void doInBackground()
	{
		// SwingWorker calls this on its background thread once the worker is executed; it
		// delegates to compute.
		return(compute());
	}
}
