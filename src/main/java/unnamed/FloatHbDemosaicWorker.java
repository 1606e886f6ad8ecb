/*
 * Fills in missing samples of a float Bayer image for one band of rows of the owner's data. For
 * each 2x2 cell starting on an even row, it fills channel 2 at the red offset from the average of
 * its four diagonal neighbours. It fills channel 1 at the green offset from the two vertical
 * neighbours and at the blue offset from the two horizontal neighbours. Results are clamped to
 * 0–1.0.
 */
package unnamed;

import javax.swing.SwingWorker;

class FloatHbDemosaicWorker extends SwingWorker {
	private int startRow, endRow;
	
	final DemosaicWorker owner;

	FloatHbDemosaicWorker(DemosaicWorker owner, int startRow,int endRow){
		this.owner = owner;
		// The band is clamped to rows 2 through imgheight-2, so a band of [-2,28] starts at row 2
		// and the reads one row up or down stay inside the image.
		this.startRow = startRow; if(this.startRow < 2) this.startRow = 2;
		this.endRow = endRow; if(this.endRow > owner.imgheight-2) this.endRow = owner.imgheight-2;
	}
	
	protected Void interpolateFloatRows(){
		if(isCancelled()) return null;
		setProgress(1);		
		// Stepping by 2 visits only the first row of each 2x2 cell; the offsets reach into the
		// cell's second row.
		for(int i=startRow; i<endRow; i+=2){
			int idx = owner.rowstride * i;
			// This skips two pixels at each edge and steps two pixels at a time. For example, with
			// stride 3 and rowstride 30, j takes the values 6, 12 and 18, which are pixel columns
			// 2, 4 and 6.
			for(int j=2*owner.stride; j<(owner.rowstride-(2*owner.stride)); j+=2*owner.stride){
				int index = j+idx;
				int redIndex = index + owner.redOffset;
				int greenIndex = index + owner.greenOffset;
				int blueIndex = index + owner.blueOffset;
				// channel 2 from the four diagonal neighbours
				owner.floatData[redIndex+2] = DemosaicWorker.clampToFloat(
						(owner.floatData[redIndex-owner.stride-owner.rowstride+2]+owner.floatData[redIndex-owner.stride+owner.rowstride+2]
						+owner.floatData[redIndex+owner.stride+owner.rowstride+2]+owner.floatData[redIndex+owner.stride-owner.rowstride+2])/4,1.0);
				// channel 1 from the two vertical neighbours
				owner.floatData[greenIndex+1] = DemosaicWorker.clampToFloat(
						(owner.floatData[greenIndex-owner.rowstride+1]+owner.floatData[greenIndex+owner.rowstride+1])/2,1.0);
				// channel 1 from the two horizontal neighbours
				owner.floatData[blueIndex+1] = DemosaicWorker.clampToFloat(
						(owner.floatData[blueIndex-owner.stride+1]+owner.floatData[blueIndex+owner.stride+1])/2,1.0);
			}
			// Cancellation is checked once per row, so a cancel stops the work within one row.
			if(isCancelled())return null;
		}
		if(isCancelled()) return null;				
        setProgress(100);
        return null;
	}
	
	public void done(){
        try{
        	get();
        }catch(java.lang.InterruptedException e){
        }catch(java.util.concurrent.ExecutionException e){
        	WorkerErrorDialog.showWorkerError(e,new String("FloatHbDemosaicWorker"));
        }catch(java.util.concurrent.CancellationException e){
        }
	}
	
	@Override
	protected Object doInBackground() {
		return interpolateFloatRows();
	}
}
