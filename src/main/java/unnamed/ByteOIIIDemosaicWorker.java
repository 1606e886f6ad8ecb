/*
 * Fills in the missing samples of an interleaved mosaic image, stored as unsigned bytes in a
 * shared DemosaicOIIIWorker, for one band of rows on a SwingWorker thread. The constructor narrows
 * the band away from the image edges, and doInBackground calls compute. compute makes two sweeps
 * over blocks of two rows by two pixels whose positions come from the image's offsetA to offsetD.
 * The first sweep writes gradient-weighted neighbour averages next to the B and D positions, and
 * the second reads those results to write ratio-corrected values at A, C and B, so the sweeps must
 * run in that order. Results go in place into byteData, and done reports failures.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Void result and Void chunks: all output is written in place into image.byteData, and only
 * progress is reported.
 */
class ByteOIIIDemosaicWorker extends SwingWorker <Void, Void>
{
	/**
	 * Shared image whose byteData, rowStride, cellSize, height and offsetA to offsetD drive all
	 * index arithmetic in compute; writes go straight into its buffer.
	 */
	final DemosaicOIIIWorker image;
	
	private int startRow;
	private int endRow;

	/**
	 * Keeps at least two rows between the band and each image edge, leaving room for the
	 * ±2*rowStride gradient reads; endRow is exclusive, and if sr is at or past the clamped endRow
	 * the loops do nothing.
	 */
	ByteOIIIDemosaicWorker(DemosaicOIIIWorker m,int sr,int er)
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

		// Progress jumps from 1 here to 100 at the end with no steps between; a cancelled run
		// returns early and leaves it at 1.
		setProgress(1);
		
		double var1;
		double var2;
		double diagonalSum;
		
		double deltaH;
		double deltaV;
		double deltaSum;
		
		// first pass: gradient-weighted interpolation next to the B and D locations
		for(row=startRow;row<endRow;row+=2)
		{
			// col counts array elements, not pixels: it starts two pixels in, stops two pixels
			// before rowStride and steps two pixels of cellSize elements each, which keeps the
			// ±2*cellSize reads inside the row.
			for(col=2*image.cellSize;col<image.rowStride-2*image.cellSize;col+=2*image.cellSize)
			{
				
			    // The four sample positions of a block share the base rowStride*row+col and differ
			    // only by the image's offsets.
			    int indexB=image.rowStride*row+col+image.offsetB;
			    int indexC=image.rowStride*row+col+image.offsetC;
			    int indexA=image.rowStride*row+col+image.offsetA;
			    int indexD=image.rowStride*row+col+image.offsetD;
				   
				// the direction with the smaller gradient gets the larger weight
				deltaH=(Math.abs((image.byteData[indexB-image.cellSize+1] & 0xFF)-(image.byteData[indexB+image.cellSize+1] & 0xFF))+
						Math.abs(2*(image.byteData[indexB] & 0xFF)-(image.byteData[indexB-2*image.cellSize] & 0xFF)-(image.byteData[indexB+2*image.cellSize] & 0xFF)));
				// deltaV repeats deltaH with rowStride in place of cellSize, taking neighbours one
				// row above and below instead of one pixel left and right; & 0xFF reads each
				// signed byte as 0 to 255.
				deltaV=(Math.abs((image.byteData[indexB-image.rowStride+1] & 0xFF)-(image.byteData[indexB+image.rowStride+1] & 0xFF))+
						Math.abs(2*(image.byteData[indexB] & 0xFF)-(image.byteData[indexB-2*image.rowStride] & 0xFF)-(image.byteData[indexB+2*image.rowStride] & 0xFF)));
				deltaSum=deltaH+deltaV;
				// Both gradients zero would make deltaSum zero, so this branch averages all four
				// neighbours instead of dividing by it.
				if(deltaH==0 && deltaV==0)
				{
					// hue conservation in flat area
					image.byteData[indexB+1]=DemosaicOIIIWorker.clampToByte(((image.byteData[indexB-image.cellSize+1] & 0xFF)+(image.byteData[indexB+image.cellSize+1] & 0xFF)+
							             (image.byteData[indexB-image.rowStride+1] & 0xFF)+(image.byteData[indexB+image.rowStride+1] & 0xFF))/(4.0));
							
				}
				else if(deltaH==0 && deltaV!=0)
				{
					// Only the horizontal direction is flat, so the horizontal pair alone is
					// averaged; the weighted formula below would give the same value here.
					image.byteData[indexB+1]=DemosaicOIIIWorker.clampToByte(((image.byteData[indexB-image.cellSize+1] & 0xFF)+(image.byteData[indexB+image.cellSize+1] & 0xFF))/(2.0));
				}
				else if(deltaH!=0 && deltaV==0)
				{
					image.byteData[indexB+1]=DemosaicOIIIWorker.clampToByte(((image.byteData[indexB-image.rowStride+1] & 0xFF)+(image.byteData[indexB+image.rowStride+1] & 0xFF))/(2.0));
				}
				else
				{
					// Each average is weighted by the other direction's gradient: with deltaH 10,
					// deltaV 30, horizontal average 100 and vertical average 140, the result is
					// (30*100+10*140)/40 = 110.
					image.byteData[indexB+1]=DemosaicOIIIWorker.clampToByte(( (deltaSum-deltaH)*(((image.byteData[indexB-image.cellSize+1] & 0xFF)+(image.byteData[indexB+image.cellSize+1] & 0xFF))/2.0) +
						              (deltaSum-deltaV)*(((image.byteData[indexB-image.rowStride+1] & 0xFF)+(image.byteData[indexB+image.rowStride+1] & 0xFF))/2.0) )/deltaSum);
				}
				
				
			    // Same scheme at D, but the filled element and all neighbour reads sit one element
			    // before the position rather than one after.
			    deltaH=(Math.abs((image.byteData[indexD-image.cellSize-1] & 0xFF)-(image.byteData[indexD+image.cellSize-1] & 0xFF))+
			    		Math.abs(2*(image.byteData[indexD] & 0xFF)-(image.byteData[indexD-2*image.cellSize] & 0xFF)-(image.byteData[indexD+2*image.cellSize] & 0xFF)));
				deltaV=(Math.abs((image.byteData[indexD-image.rowStride-1] & 0xFF)-(image.byteData[indexD+image.rowStride-1] & 0xFF))+
						Math.abs(2*(image.byteData[indexD] & 0xFF)-(image.byteData[indexD-2*image.rowStride] & 0xFF)-(image.byteData[indexD+2*image.rowStride] & 0xFF)));
				deltaSum=deltaH+deltaV;
				if(deltaH==0 && deltaV==0)
				{
					// hue conservation in flat area
					image.byteData[indexD-1]=DemosaicOIIIWorker.clampToByte(((image.byteData[indexD-image.cellSize-1] & 0xFF)+(image.byteData[indexD+image.cellSize-1] & 0xFF)+
							             (image.byteData[indexD-image.rowStride-1] & 0xFF)+(image.byteData[indexD+image.rowStride-1] & 0xFF))/(4.0));
							
				}
				else if(deltaH==0 && deltaV!=0)
				{
					image.byteData[indexD-1]=DemosaicOIIIWorker.clampToByte(((image.byteData[indexD-image.cellSize-1] & 0xFF)+(image.byteData[indexD+image.cellSize-1] & 0xFF))/(2.0));
				}
				else if(deltaH!=0 && deltaV==0)
				{
					image.byteData[indexD-1]=DemosaicOIIIWorker.clampToByte(((image.byteData[indexD-image.rowStride-1] & 0xFF)+(image.byteData[indexD+image.rowStride-1] & 0xFF))/(2.0));
				}
				else
				{
					image.byteData[indexD-1]=DemosaicOIIIWorker.clampToByte(( (deltaSum-deltaH)*(((image.byteData[indexD-image.cellSize-1] & 0xFF)+(image.byteData[indexD+image.cellSize-1] & 0xFF))/2.0) +
						              (deltaSum-deltaV)*(((image.byteData[indexD-image.rowStride-1] & 0xFF)+(image.byteData[indexD+image.rowStride-1] & 0xFF))/2.0) )/deltaSum);
				}				
			}
			// Cancellation is checked once per row pair, so a cancelled worker can leave the band
			// partly filled.
			if(isCancelled())
			{
				return(null);
			}
		}
	
		// Fixed at 1 for byte data; since values read through & 0xFF are never negative, every
		// denominator below is at least 1.
		double epsilon=1;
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
				var1=(image.byteData[indexA-1*image.cellSize+1] & 0xFF);
				var2=(image.byteData[indexA+1*image.cellSize+1] & 0xFF);
				// Each side's neighbour value is shifted by the difference between A and that
				// side's sample, scaled by (var1+var2+1)/(1+left+right), and the two shifted
				// values are averaged. With var1 100, var2 120, A 60, left 40, right 60:
				// 100+20*221/101 ≈ 143.76 and 120+0, giving about 131.88 before clampToByte.
				image.byteData[indexA+1]=DemosaicOIIIWorker.clampToByte(((var1+epsilon*((image.byteData[indexA]&0xFF)-(image.byteData[indexA-image.cellSize]&0xFF))/
													(epsilon+(image.byteData[indexA-image.cellSize]&0xFF)+(image.byteData[indexA+image.cellSize]&0xFF))*
													(var1+var2+epsilon))+
													(var2+epsilon*((image.byteData[indexA]&0xFF)-(image.byteData[indexA+image.cellSize]&0xFF))/
													(epsilon+(image.byteData[indexA-image.cellSize]&0xFF)+(image.byteData[indexA+image.cellSize]&0xFF))*
													(var1+var2+epsilon)))/2.0);
				
				// vertical neighbours
				var1=(image.byteData[indexC-image.rowStride+1] & 0xFF);
				var2=(image.byteData[indexC+image.rowStride+1] & 0xFF);
				// The same correction along the column at C, using the samples one row above and
				// below.
				image.byteData[indexC+1]=DemosaicOIIIWorker.clampToByte(((var1+epsilon*((image.byteData[indexC]&0xFF)-(image.byteData[indexC-image.rowStride]&0xFF))/
													(epsilon+(image.byteData[indexC-image.rowStride]&0xFF)+(image.byteData[indexC+image.rowStride]&0xFF))*
													(var1+var2+epsilon))+
													(var2+epsilon*((image.byteData[indexC]&0xFF)-(image.byteData[indexC+image.rowStride]&0xFF))/
													(epsilon+(image.byteData[indexC-image.rowStride]&0xFF)+(image.byteData[indexC+image.rowStride]&0xFF))*
													(var1+var2+epsilon)))/2.0);
				
				// diagonal neighbours, using the values filled in by the first pass
				var1=(image.byteData[indexB-image.cellSize-image.rowStride+2] & 0xFF);
				var2=(image.byteData[indexB+image.cellSize+image.rowStride+2] & 0xFF);
				// First half of the B estimate: the up-left and down-right diagonal pixels, each
				// corrected against indexB+1, which the first sweep wrote.
				diagonalSum=(var1+epsilon*((image.byteData[indexB+1]&0xFF)-(image.byteData[indexB-image.cellSize-image.rowStride+1]&0xFF))/
					  (epsilon+(image.byteData[indexB-image.cellSize-image.rowStride+1]&0xFF)+(image.byteData[indexB+image.cellSize+image.rowStride+1]&0xFF))*(var1+var2+epsilon))+
					  (var2+epsilon*((image.byteData[indexB+1]&0xFF)-(image.byteData[indexB+image.cellSize+image.rowStride+1]&0xFF))/
					  (epsilon+(image.byteData[indexB-image.cellSize-image.rowStride+1]&0xFF)+(image.byteData[indexB+image.cellSize+image.rowStride+1]&0xFF))*(var1+var2+epsilon));
				var1=(image.byteData[indexB-image.cellSize+image.rowStride+2] & 0xFF);
				var2=(image.byteData[indexB+image.cellSize-image.rowStride+2] & 0xFF);
				// Adds the up-right and down-left pair and divides the four corrected diagonal
				// values by 4.
				image.byteData[indexB+2]=DemosaicOIIIWorker.clampToByte((diagonalSum+
					  (var1+epsilon*((image.byteData[indexB+1]&0xFF)-(image.byteData[indexB-image.cellSize+image.rowStride+1]&0xFF))/
					  (epsilon+(image.byteData[indexB-image.cellSize+image.rowStride+1]&0xFF)+(image.byteData[indexB+image.cellSize-image.rowStride+1]&0xFF))*(var1+var2+epsilon))+
					  (var2+epsilon*((image.byteData[indexB+1]&0xFF)-(image.byteData[indexB+image.cellSize-image.rowStride+1]&0xFF))/
					  (epsilon+(image.byteData[indexB-image.cellSize+image.rowStride+1]&0xFF)+(image.byteData[indexB+image.cellSize-image.rowStride+1]&0xFF))*(var1+var2+epsilon)))/4.0);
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
		// Reached only when no cancellation was seen in either sweep.
		setProgress(100);
		return(null);
	}
	
	
	@Override
	public void done()
	{
		// get() rethrows any exception from compute as an ExecutionException, which is shown in a
		// dialog labelled with this class name; interruption and cancellation are ignored.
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
			WorkerErrorDialog.showWorkerError(e,new String("ByteOIIIDemosaicWorker"));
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
		// Runs on the SwingWorker background thread; all work happens in compute.
		return(compute());
	}
}
