/*
 * Does the same per-band fill as the float worker, but on the owner's int data, reading each
 * sample as an unsigned 32-bit value. Each cell on an even row gets channel 2 from four diagonal
 * neighbours and channel 1 from two vertical or two horizontal neighbours. The averages are passed
 * to DemosaicWorker.clampToInt with DemosaicWorker.MAX_32BIT.
 */
package unnamed;

import javax.swing.SwingWorker;

class IntegerHbDemosaicWorker extends SwingWorker {
	private int startRow, endRow;
	
	final DemosaicWorker owner;
	
	IntegerHbDemosaicWorker(DemosaicWorker owner, int startRow,int endRow){
		this.owner = owner;
		// The band is clamped to rows 2 through imgheight-2, so the reads one row above and below
		// the cell stay inside the image.
		this.startRow = startRow; if(this.startRow < 2) this.startRow = 2;
		this.endRow = endRow; if(this.endRow > owner.imgheight-2) this.endRow = owner.imgheight-2;
	}
	
	protected Void interpolateIntegerRows(){
		if(isCancelled()) return null;
		setProgress(1);		
		for(int i=startRow; i<endRow; i+=2){
			int idx = owner.rowstride * i;
			// The loop starts and ends two pixels in from each edge and steps one 2x2 cell at a
			// time.
			for(int j=2*owner.stride; j<(owner.rowstride-(2*owner.stride)); j+=2*owner.stride){
				int index = j+idx;
				int redIndex = index + owner.redOffset;
				int greenIndex = index + owner.greenOffset;
				int blueIndex = index + owner.blueOffset;
				// channel 2 from the four diagonal neighbours
				owner.intData[redIndex+2] = DemosaicWorker.clampToInt(
						((owner.intData[redIndex-owner.stride-owner.rowstride+2]&0xffffffffL)+(owner.intData[redIndex-owner.stride+owner.rowstride+2]&0xffffffffL)
						+(owner.intData[redIndex+owner.stride+owner.rowstride+2]&0xffffffffL)+(owner.intData[redIndex+owner.stride-owner.rowstride+2]&0xffffffffL))/4,DemosaicWorker.MAX_32BIT);
				// channel 1 from the two vertical neighbours
				owner.intData[greenIndex+1] = DemosaicWorker.clampToInt(
						((owner.intData[greenIndex-owner.rowstride+1]&0xffffffffL)+(owner.intData[greenIndex+owner.rowstride+1]&0xffffffffL))/2,DemosaicWorker.MAX_32BIT);
				// channel 1 from the two horizontal neighbours
				owner.intData[blueIndex+1] = DemosaicWorker.clampToInt(
						((owner.intData[blueIndex-owner.stride+1]&0xffffffffL)+(owner.intData[blueIndex+owner.stride+1]&0xffffffffL))/2,DemosaicWorker.MAX_32BIT);
			}
			// Cancellation is checked after each row.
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
        	WorkerErrorDialog.showWorkerError(e,new String("IntegerHbDemosaicWorker"));
        }catch(java.util.concurrent.CancellationException e){
        }
	}
	
	@Override
	protected Object doInBackground() {
		return interpolateIntegerRows();
	}
}
